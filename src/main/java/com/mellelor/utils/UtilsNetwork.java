/*
 * Keeps the app's in-memory copies of products, stores, suppliers, accounts, clients, staff,
 * registers and locals in static maps keyed by id, plus a current store, supplier and client. The
 * set* methods replace a whole collection from a list or a map, while putProduct and putLocal add
 * one entry. Each writer can send a broadcast to the app package whose key_type extra names the
 * changed collection. Product writes also rebuild two code indexes, recompute stock and cost of
 * every kit product from its components, and rebuild the set of all product categories. Kit stock
 * is written only for stores already in the store map at that moment.
 */
package com.mellelor.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeAccount;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class UtilsNetwork {

    private static final String logTag = UtilsNetwork.class.getSimpleName();

    /**
     * Product cache keyed by product id. It is also the lock for every product write, and the
     * getters hand out this map itself.
     */
    private static ConcurrentHashMap products = new ConcurrentHashMap();
    /**
     * Maps each non-empty getBarcode() value to a product id; getProductByCode reads it.
     */
    private static HashMap productCodeIndex = new HashMap();
    /**
     * Maps each non-empty getPluCode() value to a product id; getProductByBarcode and
     * hasProductBarcode read it.
     */
    private static HashMap productBarcodeIndex = new HashMap();
    private static HashMap stores = new HashMap();
    private static HashMap suppliers = new HashMap();
    private static HashMap accounts = new HashMap();
    private static HashMap clients = new HashMap();
    /**
     * Union of the categories of every cached product, rebuilt by refreshProductComponentsNotify.
     */
    private static HashSet productComponents = new HashSet();
    private static HashMap staff = new HashMap();
    private static HashMap registers = new HashMap();
    private static HashMap locals = new HashMap();
    /**
     * The current selections change only through the setCurrent* methods, the store, supplier and
     * client loaders, and clearAll; a reload never resets them to null.
     */
    private static CstObjStore currentStore = null;
    private static CstObjSupplier currentSupplier = null;
    private static CstObjClient currentClient = null;

    public UtilsNetwork() {
    }

    /**
     * Returns the shared category set itself, so changes made by the caller alter the cache.
     */
    public static HashSet getProductComponentsLogged(boolean log) {
        return productComponents;
    }

    /**
     * True when the value is a key of the PLU-code index, which putProduct and setProductMap fill
     * from getPluCode().
     */
    public static boolean hasProductBarcode(String barcode) {
        return productBarcodeIndex.containsKey(barcode);
    }

    /**
     * Adds or replaces one product by id. A null or deleted product is ignored, and any cached
     * entry with that id stays. Kit stock and the category set are rebuilt before the new
     * product's codes are indexed, all under the products lock.
     */
    public static void putProduct(CstObjProduct product, boolean notify) {
        if ((product != null) && !product.isDeleted()) {
            synchronized(products) {
                products.put(product.getId(), product);
                // Runs computeKitStock over the whole cache, so both a newly added kit and any kit
                // that uses this product get fresh stock and cost.
                updateProductKits();

                if (!TextUtils.isEmpty(product.getBarcode())) {
                    productCodeIndex.put(product.getBarcode(), product.getId());
                }

                if (!TextUtils.isEmpty(product.getPluCode())) {
                    productBarcodeIndex.put(product.getPluCode(), product.getId());
                }
            }

            // The broadcast is sent after the lock is released.
            if (notify) {
                sendUpdateBroadcast(5);
            }
        }

    }

    /**
     * Unknown ids leave the map unchanged but still broadcast when notify is set.
     */
    public static void removeLocal(String objectId, boolean notify) {
        if (objectId == null) {
            return;
        }

        UtilsNetwork.locals.remove(objectId);

        if (notify) {
            sendUpdateBroadcast(10);
        }
    }

    /**
     * Every change broadcast uses status 2 and action 5, and only the type differs: 1 accounts, 2
     * clients, 5 products, 6 stores, 7 suppliers, 8 staff, 9 categories, 10 locals, 12 registers.
     */
    private static void sendUpdateBroadcast(int objType) {
        sendSyncBroadcast(objType, 2, 5);
    }

    /**
     * Builds an explicit broadcast with action com.mellelor.utils, limited by setPackage to the
     * package named in the pckg_app_main string resource. Receivers read the three int extras to
     * tell what changed.
     */
    private static void sendSyncBroadcast(int objType, int status, int actionCode) {
        Intent intent = new Intent("com.mellelor.utils");
        intent.setPackage(App.getAppResources().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", objType);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", actionCode);
        App.getContext().sendBroadcast(intent);
    }

    /**
     * Stores a new CstObjClient built from the argument rather than the argument itself; null
     * keeps the current client.
     */
    public static void setCurrentClient(CstObjClient client) {
        if (client != null) {
            CstObjClient copy = new CstObjClient(client);
            currentClient = copy;
        }
    }

    /**
     * Same rule as setCurrentClient: a null store keeps the current one.
     */
    public static void setCurrentStore(CstObjStore store) {
        if (store != null) {
            CstObjStore copy = new CstObjStore(store);
            currentStore = copy;
        }
    }

    /**
     * Same rule as setCurrentClient: a null supplier keeps the current one.
     */
    public static void setCurrentSupplier(CstObjSupplier supplier) {
        if (supplier != null) {
            CstObjSupplier copy = new CstObjSupplier(supplier);
            currentSupplier = copy;
        }
    }

    /**
     * Replaces the whole account cache. The map is cleared first, then each non-null CstObjAccount
     * that is not deleted is rebuilt with the CstObjAccount constructor and stored by getId();
     * elements of other types are skipped. An empty list leaves the cache empty, and a null list
     * leaves it unchanged with no broadcast. A later element with the same id replaces an earlier
     * one.
     */
    public static void setAccountList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(accounts) {
            accounts.clear();
            Iterator iterator = list.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjAccount) {
                    CstObjAccount src = new CstObjAccount((CstObjAccount) item);
                    if (!src.isDeleted()) {
                        accounts.put(src.getId(), src);
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(1);
        }
    }

    /**
     * Works like setAccountList but reads the map's values. The map keys are ignored, and entries
     * are keyed by getId().
     */
    public static void setAccountMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(accounts) {
            accounts.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjAccount) {
                    CstObjAccount src = new CstObjAccount((CstObjAccount) item);
                    if (!src.isDeleted()) {
                        accounts.put(src.getId(), src);
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(1);
        }
    }

    /**
     * Rebuilds the client cache as setAccountList does and also picks the current client. A
     * non-deleted client becomes current when none is current yet or when it is marked default.
     * Example with no current client and clients A, B (default), C in that order: A is set, B
     * replaces it, and C is skipped. With two defaults the later one wins. A current client from
     * before the reload is kept unless a default client arrives.
     */
    public static void setClientList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(clients) {
            clients.clear();
            Iterator iterator = list.iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjClient) {
                        CstObjClient client = new CstObjClient((CstObjClient) item);
                        if (!client.isDeleted()) {
                            clients.put(client.getId(), client);
                            // break label39 leaves the labelled block and returns to the loop
                            // head, so it acts as continue.
                            if (getCurrentClient() != null && !client.isDefault()) {
                                break label39;
                            }

                            setCurrentClient(client);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(2);
        }
    }

    /**
     * Map variant of setClientList with the same current-client rule. The order of the map's
     * values decides which default wins.
     */
    public static void setClientMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(clients) {
            clients.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjClient) {
                        CstObjClient client = new CstObjClient((CstObjClient) item);
                        if (!client.isDeleted()) {
                            clients.put(client.getId(), client);
                            if (getCurrentClient() != null && !client.isDefault()) {
                                break label39;
                            }

                            setCurrentClient(client);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(2);
        }
    }

    /**
     * Rebuilds the locals cache keyed by getObjectId() instead of getId(). Every non-null
     * CstObjLocal is kept, with no deleted check.
     */
    public static void setLocalList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        UtilsNetwork.locals.clear();
        Iterator iterator = list.iterator();

        while (true) {
            if (!iterator.hasNext()) {
                break;
            }

            Object item = iterator.next();
            if (item != null && item instanceof CstObjLocal) {
                CstObjLocal local = new CstObjLocal((CstObjLocal) item);
                UtilsNetwork.locals.put(local.getObjectId(), local);
            }
        }

        if (notify) {
            sendUpdateBroadcast(10);
        }
    }

    /**
     * Map variant of setLocalList; the map keys are ignored.
     */
    public static void setLocalMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        locals.clear();
        Iterator iterator = map.values().iterator();

        while (true) {
            if (!iterator.hasNext()) {
                break;
            }

            Object item = iterator.next();
            if (item != null && item instanceof CstObjLocal) {
                CstObjLocal local = new CstObjLocal((CstObjLocal) item);
                locals.put(local.getObjectId(), local);
            }
        }

        if (notify) {
            sendUpdateBroadcast(10);
        }
    }

    /**
     * Clears products and both indexes, then stores a rebuilt copy of each non-deleted
     * CstObjProduct by id and indexes its barcode and PLU code when they are non-empty.
     * updateProductKits runs once after the loop rather than per product, so each kit sees all of
     * its components when its stock is computed.
     */
    public static void setProductMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(products) {
            products.clear();
            productCodeIndex.clear();
            productBarcodeIndex.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                label43:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object obj = iterator.next();
                    if (obj != null && obj instanceof CstObjProduct) {
                        CstObjProduct product = new CstObjProduct((CstObjProduct) obj);
                        if (!product.isDeleted()) {
                            products.put(product.getId(), product);
                            if (!TextUtils.isEmpty(product.getBarcode())) {
                                productCodeIndex.put(product.getBarcode(), product.getId());
                            }

                            // An empty PLU code jumps to the end of the labelled block and skips
                            // only the PLU index.
                            if (TextUtils.isEmpty(product.getPluCode())) {
                                break label43;
                            }

                            productBarcodeIndex.put(product.getPluCode(), product.getId());
                        }
                    }
                }
            }

            updateProductKits();
        }

        if (notify) {
            sendUpdateBroadcast(5);
        }
    }

    /**
     * Rebuilds the register cache. Here registers flagged disabled are left out, where the other
     * loaders drop deleted objects.
     */
    public static void setRegisterList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(registers) {
            registers.clear();
            Iterator iterator = list.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjRegister) {
                    CstObjRegister register = new CstObjRegister((CstObjRegister) item);
                    if (!register.isDisabled()) {
                        registers.put(register.getId(), register);
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(12);
        }
    }

    /**
     * Map variant of setRegisterList; the map keys are ignored.
     */
    public static void setRegisterMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(registers) {
            registers.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjRegister) {
                    CstObjRegister register = new CstObjRegister((CstObjRegister) item);
                    if (!register.isDisabled()) {
                        registers.put(register.getId(), register);
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(12);
        }
    }

    /**
     * Rebuilds the staff cache and keeps every member. A stopped member gets the lbl_staff_fired
     * resource text appended to the name of the stored object.
     */
    public static void setStaffList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(staff) {
            staff.clear();
            Iterator iterator = list.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjStaff) {
                    CstObjStaff member = new CstObjStaff((CstObjStaff) item);
                    if (member.isStopped()) {
                        member.setName(member.getName() + " " + App.getAppResources().getString(R.string.lbl_staff_fired));
                    }

                    staff.put(member.getId(), member);
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(8);
        }
    }

    /**
     * Map variant of setStaffList. Here the suffix appended for a stopped member is a fixed
     * literal instead of the string resource.
     */
    public static void setStaffMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(staff) {
            staff.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Object item = iterator.next();
                if (item != null && item instanceof CstObjStaff) {
                    CstObjStaff member = new CstObjStaff((CstObjStaff) item);
                    if (member.isStopped()) {
                        member.setName(member.getName() + " (уволен)");
                    }

                    staff.put(member.getId(), member);
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(8);
        }
    }

    /**
     * Rebuilds the store cache and picks the current store by the same rule as setClientList: the
     * first non-deleted store when none is current, replaced by any default store. computeKitStock
     * reads this map, so stores loaded after products get no kit stock entries until the next
     * product write.
     */
    public static void setStoreList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(stores) {
            stores.clear();
            Iterator iterator = list.iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjStore) {
                        CstObjStore store = new CstObjStore((CstObjStore) item);
                        if (!store.isDeleted()) {
                            stores.put(store.getId(), store);
                            if (getCurrentStore() != null && !store.isDefault()) {
                                break label39;
                            }

                            setCurrentStore(store);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(6);
        }
    }

    /**
     * Map variant of setStoreList with the same current-store rule.
     */
    public static void setStoreMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(stores) {
            stores.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjStore) {
                        CstObjStore store = new CstObjStore((CstObjStore) item);
                        if (!store.isDeleted()) {
                            stores.put(store.getId(), store);
                            if (getCurrentStore() != null && !store.isDefault()) {
                                break label39;
                            }

                            setCurrentStore(store);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(6);
        }
    }

    /**
     * Rebuilds the supplier cache and picks the current supplier by the same first-or-default rule
     * as setClientList.
     */
    public static void setSupplierList(ArrayList list, boolean notify) {
        if (list == null) {
            return;
        }

        synchronized(suppliers) {
            suppliers.clear();
            Iterator iterator = list.iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjSupplier) {
                        CstObjSupplier supplier = new CstObjSupplier((CstObjSupplier) item);
                        if (!supplier.isDeleted()) {
                            suppliers.put(supplier.getId(), supplier);
                            if (getCurrentSupplier() != null && !supplier.isDefault()) {
                                break label39;
                            }

                            setCurrentSupplier(supplier);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(7);
        }
    }

    /**
     * Map variant of setSupplierList with the same current-supplier rule.
     */
    public static void setSupplierMap(HashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(suppliers) {
            suppliers.clear();
            Iterator iterator = map.values().iterator();

            while (true) {
                label39:
                {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    if (item != null && item instanceof CstObjSupplier) {
                        CstObjSupplier supplier = new CstObjSupplier((CstObjSupplier) item);
                        if (!supplier.isDeleted()) {
                            suppliers.put(supplier.getId(), supplier);
                            if (getCurrentSupplier() != null && !supplier.isDefault()) {
                                break label39;
                            }

                            setCurrentSupplier(supplier);
                        }
                    }
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(7);
        }
    }

    /**
     * Rebuilds the category set without a broadcast; updateProductKits calls it on every product
     * write.
     */
    public static void refreshProductComponents(ConcurrentHashMap map) {
        refreshProductComponentsNotify(map, false);
    }

    /**
     * Clears the shared set, then adds every category of every product in the given map. Because
     * it is a set, a category shared by many products appears once. Values are cast to
     * CstObjProduct, so the map must hold only products.
     */
    public static void refreshProductComponentsNotify(ConcurrentHashMap map, boolean notify) {
        if (map == null) {
            return;
        }

        synchronized(productComponents) {
            productComponents.clear();

            for (Iterator iterator = map.values().iterator(); iterator.hasNext(); ) {
                CstObjProduct product = (CstObjProduct) iterator.next();
                if (product != null) {
                    productComponents.addAll(product.getCategories());
                }
            }
        }

        if (notify) {
            sendUpdateBroadcast(9);
        }
    }

    /**
     * Adds or replaces one local under its object id. The object is stored as given, whereas
     * setLocalList stores a rebuilt one.
     */
    public static void putLocal(CstObjLocal local, boolean notify) {
        if (local == null) {
            return;
        }

        UtilsNetwork.locals.put(local.getObjectId(), local);

        if (notify) {
            sendUpdateBroadcast(10);
        }
    }

    /**
     * Both steps read the whole products map, and both callers hold the products lock while it
     * runs.
     */
    private static void updateProductKits() {
        computeKitStock(products);
        refreshProductComponents(products);
    }

    /**
     * Sets per-store stock and cost for every SET product from its components, which are
     * CstObjProductToKit entries carrying a component id, a quantity and a type. Kits that contain
     * another kit are deferred and resolved in later passes, once their nested kits are done.
     * After stock is written for each store, computeStockTotal is called on the kit.
     */
    private static void computeKitStock(ConcurrentHashMap productMap) {
        // The store list is read once, and a kit gets stock entries only for these stores.
        ArrayList storeList = new ArrayList(getStoreMapLogged(false).values());
        // kits that contain other kits; computed after the nested kits
        HashSet pendingKits = new HashSet();

        nextProduct:
        for (String productId : (Set<String>) productMap.keySet()) {
            // Non-kit products are left untouched.
            if (((CstObjProduct) productMap.get(productId)).getProductType().getValue() != Enums.Products.SET) {
                continue;
            }

            CstObjProduct product = (CstObjProduct) productMap.get(productId);
            boolean allComponentsExist = true;
            // Each component id missing from the cache marks its entry as not existing; entries
            // that are found are not reset here.
            for (CstObjProductToKit kit : (Collection<CstObjProductToKit>) product.getContainers().values()) {
                if (!productMap.containsKey(kit.getId())) {
                    kit.setExist(Boolean.FALSE);
                    allComponentsExist = false;
                }
            }

            // A kit with a missing component gets 0 in every store and keeps its previous cost. It
            // is never deferred.
            if (!allComponentsExist) {
                Iterator storeIterator = storeList.iterator();
                while (storeIterator.hasNext()) {
                    CstObjStore store = (CstObjStore) storeIterator.next();
                    product.getStock().put(store.getId(), 0.0D);
                }

                product.computeStockTotal();
                continue;
            }

            // A kit that holds another kit must wait until the nested kit's stock is known, so it
            // goes to pendingKits and the outer loop moves to the next product.
            for (CstObjProductToKit kit : (Collection<CstObjProductToKit>) product.getContainers().values()) {
                if (kit.getType().getValue() == Enums.Products.SET) {
                    pendingKits.add(productId);
                    continue nextProduct;
                }
            }

            Iterator storeIterator = storeList.iterator();
            while (storeIterator.hasNext()) {
                CstObjStore store = (CstObjStore) storeIterator.next();
                double cost = 0.0D;
                boolean onlyServices = true;
                // Starts at Integer.MAX_VALUE so the first component sets the minimum.
                int kitCount = Integer.MAX_VALUE;
                for (CstObjProductToKit kit : (Collection<CstObjProductToKit>) product.getContainers().values()) {
                    // Service components neither limit stock nor add cost.
                    if (kit.getType().getValue() != Enums.Products.SERVICE) {
                        try {
                            // Number of whole kits this component allows: its stock divided by the
                            // quantity per kit, truncated by the int cast (the factors of 1000
                            // cancel). Example: stock 7 with qty 2 gives 3, and a second component
                            // with stock 10 and qty 1 gives 10, so the kit count is 3. With qty
                            // 0.5 and stock 3 the result is 6.
                            int available = (int) (((CstObjProduct) productMap.get(kit.getId())).getStockFor(store.getId()) * 1000.0D / (kit.getQty() * 1000.0D));
                            if (available < kitCount) {
                                kitCount = available;
                            }

                            // Negative component stock clamps the kit count to 0.
                            if (kitCount < 0) {
                                kitCount = 0;
                            }

                            // Cost is the sum of component cost times quantity, e.g. 5.0 × 2 + 1.5
                            // × 1 = 11.5.
                            cost += ((CstObjProduct) productMap.get(kit.getId())).getCost() * kit.getQty();
                            onlyServices = false;
                        } catch (Exception ex) {
                            Log.e(logTag, "Error Parent>>" + product.getName() + "   PTK>>" + kit.getName());
                            ex.printStackTrace();
                            onlyServices = false;
                            kitCount = 0;
                        }
                    }
                }

                // setCost runs once per store, so the kit keeps the cost from the last store
                // iterated. With no stores, neither cost nor stock is written. A kit with no
                // entries at all also counts as services-only.
                product.setCost(cost);
                // -100 marks a kit made of services only
                product.getStock().put(store.getId(), onlyServices ? -100.0D : (double) kitCount);
            }

            // The total is recomputed once per kit, after all stores are written.
            product.computeStockTotal();
        }

        // Each pass computes every pending kit that has no component still pending. Resolved kits
        // are removed only after the pass, so the set is not changed while it is iterated, and a
        // kit that depends on one resolved in the same pass waits for the next pass. A pass that
        // resolves nothing ends the loop, and kits that contain each other keep their earlier
        // stock values.
        while (!pendingKits.isEmpty()) {
            HashSet resolvedKits = new HashSet();
            for (String productId : (HashSet<String>) pendingKits) {
                CstObjProduct product = (CstObjProduct) productMap.get(productId);
                Iterator kitIterator = product.getContainers().values().iterator();
                // a kit is computed once none of its nested kits is still pending
                do {
                    // Reaching the end of the entries is the only path to computing the kit. The
                    // loop condition stops at the first entry whose id is still pending.
                    if (!kitIterator.hasNext()) {
                        Iterator storeIterator = storeList.iterator();
                        while (storeIterator.hasNext()) {
                            CstObjStore store = (CstObjStore) storeIterator.next();
                            // Uses the same per-store formula as the first pass. A kit here never
                            // gets -100, because its nested kit counts as a non-service entry.
                            int kitCount = Integer.MAX_VALUE;
                            double cost = 0.0D;
                            for (CstObjProductToKit kit : (Collection<CstObjProductToKit>) product.getContainers().values()) {
                                if (kit.getType().getValue() != Enums.Products.SERVICE) {
                                    try {
                                        int available = (int) (((CstObjProduct) productMap.get(kit.getId())).getStockFor(store.getId()) * 1000.0D / (kit.getQty() * 1000.0D));
                                        if (available < kitCount) {
                                            kitCount = available;
                                        }

                                        if (kitCount < 0) {
                                            kitCount = 0;
                                        }

                                        cost += ((CstObjProduct) productMap.get(kit.getId())).getCost() * kit.getQty();
                                    } catch (Exception ex) {
                                        Log.e(logTag, "Error Parent>>" + product.getName() + "   PTK>>" + kit.getName());
                                        ex.printStackTrace();
                                        kitCount = 0;
                                    }
                                }
                            }

                            product.setCost(cost);
                            product.getStock().put(store.getId(), (double) kitCount);
                        }

                        product.computeStockTotal();
                        resolvedKits.add(productId);
                        break;
                    }
                } while (!pendingKits.contains(((CstObjProductToKit) kitIterator.next()).getId()));
            }

            // No progress in a pass means every remaining kit waits on another pending kit.
            if (resolvedKits.isEmpty()) {
                break;
            }

            for (String productId : (HashSet<String>) resolvedKits) {
                pendingKits.remove(productId);
            }
        }
    }

    /**
     * Empties every cache and index and clears the three current selections. No broadcast is sent.
     */
    public static void clearAll() {
        products.clear();
        productCodeIndex.clear();
        productBarcodeIndex.clear();
        stores.clear();
        accounts.clear();
        suppliers.clear();
        clients.clear();
        productComponents.clear();
        staff.clear();
        locals.clear();
        registers.clear();
        currentClient = null;
        currentStore = null;
        currentSupplier = null;
    }

    /**
     * Returns the first account with type BANK_ACCOUNT in HashMap iteration order, which is
     * unspecified when there are several. When there is none, it returns a new bank-type account
     * that is not added to the cache, so the result is never null.
     */
    public static CstObjAccount getBankAccount() {
        Iterator iterator = accounts.values().iterator();

        CstObjAccount account;
        do {
            if (!iterator.hasNext()) {
                return new CstObjAccount(new TypeAccount(Enums.Accounts.BANK_ACCOUNT));
            }

            account = (CstObjAccount) iterator.next();
        } while (account.getAccountType().getType() != Enums.Accounts.BANK_ACCOUNT);

        return account;
    }

    public static CstObjClient getCurrentClient() {
        return currentClient;
    }

    public static CstObjStore getCurrentStore() {
        return currentStore;
    }

    public static CstObjSupplier getCurrentSupplier() {
        return currentSupplier;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjAccount> getAccountMap() {
        return getAccountMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(602). The same shared map is returned either way, so
     * callers that change it change the cache.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjAccount> getAccountMapLogged(boolean log) {
        if (log) {
            App.logEvent(602);
        }

        return accounts;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjClient> getClientMap() {
        return getClientMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(402); the live client map is returned.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjClient> getClientMapLogged(boolean log) {
        if (log) {
            App.logEvent(402);
        }

        return clients;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjLocal> getLocalMap() {
        return getLocalMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(802); the live locals map is returned.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjLocal> getLocalMapLogged(boolean log) {
        if (log) {
            App.logEvent(802);
        }

        return locals;
    }

    @SuppressWarnings("unchecked")
    public static ConcurrentHashMap<String, CstObjProduct> getProducts() {
        return getProductsLogged(false);
    }

    /**
     * Returns the live product cache. Because it is a ConcurrentHashMap, callers can iterate it
     * while products are written without a ConcurrentModificationException.
     */
    @SuppressWarnings("unchecked")
    public static ConcurrentHashMap<String, CstObjProduct> getProductsLogged(boolean log) {
        if (log) {
            App.logEvent(202);
        }

        return products;
    }

    /**
     * The flag only triggers App.logEvent(902); the live register map is returned.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjRegister> getRegisterMap(boolean log) {
        if (log) {
            App.logEvent(902);
        }

        return registers;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjStaff> getStaffMap() {
        return getStaffMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(702); the live staff map is returned.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjStaff> getStaffMapLogged(boolean log) {
        if (log) {
            App.logEvent(702);
        }

        return staff;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjStore> getStoreMap() {
        return getStoreMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(502); this same map feeds kit stock.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjStore> getStoreMapLogged(boolean log) {
        if (log) {
            App.logEvent(502);
        }

        return stores;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjSupplier> getSupplierMap() {
        return getSupplierMapLogged(false);
    }

    /**
     * The flag only triggers App.logEvent(302); the live supplier map is returned.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, CstObjSupplier> getSupplierMapLogged(boolean log) {
        if (log) {
            App.logEvent(302);
        }

        return suppliers;
    }

    /**
     * Looks the code up through the getBarcode() index. A code that is not indexed gives a null
     * id, and ConcurrentHashMap.get(null) throws NullPointerException, which this method turns
     * into a null result. A null code ends the same way.
     */
    public static CstObjProduct getProductByCode(String code) {
        try {
            return (CstObjProduct) products.get(productCodeIndex.get(code));
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * Same lookup pattern, but through the PLU-code index.
     */
    public static CstObjProduct getProductByBarcode(String barcode) {
        try {
            return (CstObjProduct) products.get(productBarcodeIndex.get(barcode));
        } catch (NullPointerException ex) {
            return null;
        }
    }

    public static HashSet getProductComponents() {
        return getProductComponentsLogged(false);
    }

    public static HashMap<String, CstObjStore> getStores() {
        return getStoreMap();
    }

    /**
     * The reload flag is passed on as the log switch, and the cached map is returned either way.
     */
    public static HashMap<String, CstObjStore> getStores(boolean reload) {
        return getStoreMapLogged(reload);
    }

    /**
     * As with the other reload overloads, the flag only decides whether getRegisterMap logs an
     * event.
     */
    public static HashMap<String, CstObjRegister> getRegisters(boolean reload) {
        return getRegisterMap(reload);
    }

    public static HashMap<String, CstObjAccount> getAccounts() {
        return getAccountMap();
    }

    /**
     * The flag only selects whether an event is logged; the cached accounts come back unchanged.
     */
    public static HashMap<String, CstObjAccount> getAccounts(boolean reload) {
        return getAccountMapLogged(reload);
    }

    public static HashMap<String, CstObjAccount> getCachedAccounts() {
        return getAccountMap();
    }

    public static ConcurrentHashMap<String, CstObjProduct> getProductCache() {
        return getProducts();
    }

    public static ConcurrentHashMap<String, CstObjProduct> getCachedProducts() {
        return getProductCache();
    }

    /** With true the product list is fetched again from the server. */
    public static void setSearchEnabled(boolean enabled) {
        getProductsLogged(enabled);
    }

    public static HashMap<String, CstObjStaff> getStaff() {
        return getStaffMap();
    }

    public static HashMap<String, CstObjStaff> getStaffs() {
        return getStaffMap();
    }

    /**
     * The flag only selects whether an event is logged before the cached staff map is returned.
     */
    public static HashMap<String, CstObjStaff> getStaffs(boolean reload) {
        return getStaffMapLogged(reload);
    }

    public static HashMap<String, CstObjClient> getClients() {
        return getClientMap();
    }

    /**
     * The flag only selects whether an event is logged before the cached client map is returned.
     */
    public static HashMap<String, CstObjClient> getClients(boolean reload) {
        return getClientMapLogged(reload);
    }

    public static HashMap<String, CstObjSupplier> getSuppliers(boolean reload) {
        return getSupplierMapLogged(reload);
    }

    /**
     * The flag only selects whether an event is logged before the cached locals map is returned.
     */
    public static HashMap<String, CstObjLocal> getLocals(boolean reload) {
        return getLocalMapLogged(reload);
    }
}
