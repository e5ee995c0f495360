/*
 * Holds one catalogue item (inventory, service, set or group) with its codes, prices, per-store
 * stock and prices, pack sizes, kit structure and taxes. fromJson builds an instance from a JSON
 * record and toJson writes most of it back in the same key layout. Pricing and stock lookups
 * choose a store according to a CstObjDoc's type. Set-related walks (collectSetMembersInto,
 * dependsOn, getStorePrice's fallback) look up other products in a shared id-to-product map, by
 * default UtilsNetwork.getProducts(). Many public methods are thin aliases that forward to one
 * core method.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import app.posservice.app.R;

import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeProduct;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsValidator;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Модель товара / услуги / набора / группы.
 * Содержит справочные данные, остатки по магазинам, ценовые уровни,
 * структуру набора и вспомогательные вычисления.
 */
public class CstObjProduct extends CstObjParrent {
    protected TypeProduct productType;
    protected String barcode;
    protected String sku;
    protected String code;
    protected String pluCode;
    protected String description;
    /**
     * Base selling price; getPrice turns null into 0.0, and storePrices may override it per store
     * id.
     */
    protected Double price;
    protected Double cost;
    /**
     * Purchase price; the short constructors default it to -1.0, which getPurchase returns
     * unchanged because only null maps to 0.0.
     */
    protected Double purchase;
    /**
     * Percentage discount kept in the range 0 to 100 by setDiscount; the constructors assign it
     * directly without that clamp.
     */
    protected Double discount;
    /**
     * Sum of stock quantities; fromJson counts only stores known to UtilsNetwork.getStoreMap(),
     * while computeStockTotal counts every key in stock.
     */
    protected Double stockTotal;
    protected String unit;
    protected boolean weighed;
    protected boolean freePrice;
    /**
     * Key-to-value pairs read from the group's property array, kept in insertion order so toJson
     * writes them back in the same order.
     */
    protected LinkedHashMap properties;
    protected String groupId;
    protected String groupName;
    protected ArrayList categories;
    /**
     * Quantity on hand keyed by store id; getStockFor treats a missing store as 0.0.
     */
    protected HashMap stock;
    protected ArrayList pics;
    protected boolean picUploaded;
    /**
     * Kit entries keyed by CstObjProductToKit id; addContainer fills it only when the product type
     * is SET.
     */
    protected HashMap containers;
    protected HashMap components;
    /**
     * Ids gathered by collectSetMembersInto: this product's own id plus the members of every
     * component that can be found in the product map.
     */
    protected HashSet setMembers;
    protected long createdMs;
    /**
     * Stays null for sets and when the incoming value is -1; see setExpirationDate.
     */
    protected Long expirationDate;
    /**
     * A negative value, -1 by default, is written to JSON as null by toJson.
     */
    protected int minQty;
    protected boolean showroom;
    /**
     * Null means no VAT value was given; fromJson and toJson keep that null distinct from zero.
     */
    protected Double vat;
    /**
     * Per-store price overrides keyed by store id, consulted by getStorePrice before the base
     * price.
     */
    protected HashMap storePrices;
    /**
     * Group id with "0" standing for no group; both setIdGroup and getIdGroup turn an empty string
     * into "0".
     */
    private String idGroup;
    /**
     * Sorted, duplicate-free set of group path ids, read from and written to the path_groups
     * array.
     */
    private TreeSet pathGroups;
    private String supplier;
    protected String country;
    protected String ruTaxSystem;
    protected String markingType;
    protected Boolean excisable;
    protected String kzMarkingType;
    protected String ua2MarkingType;
    protected String uaMarkingType;
    protected long uaEnterpriseId;
    protected long nsp;
    /**
     * Pack name to quantity per pack, in insertion order; addPack overwrites an existing name in
     * place.
     */
    protected LinkedHashMap packs;
    protected boolean taxFree;
    /**
     * V4ItemTax objects, each cloned from the rates catalogue in fromJson, so changes to them do
     * not reach the catalogue entries.
     */
    protected ArrayList taxes;
    private String scratchValue;
    /**
     * Holds the last value built by getPicUrl.
     */
    private String imageUrl;

    public CstObjProduct() {
        // Delegates through the name-only constructor, giving an empty id, an empty name and a
        // default TypeProduct.
        this("");
    }

    public boolean isTaxFree() {
        return this.taxFree;
    }

    public String getDescription() {
        return description;
    }

    public boolean isWeighed() {
        return weighed;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static CstObjProduct fromJson(JSONObject r) {
        // A record missing r or failing UtilsValidator.hasIdAndName yields null, as does an
        // unknown type below.
        if (r != null && UtilsValidator.hasIdAndName(r)) {

            CstObjProduct result = new CstObjProduct(r.optString("_id",""),r.optString("name",""));
            // Only the four listed type strings are accepted; any other or missing type returns
            // null before any other field is read. The type must be set first because
            // setExpirationDate and addContainer both depend on it.
            switch (r.optString("type", "")) {
                case "inventory":
                    result.setProductType(new TypeProduct(Enums.Products.INVENTORY));
                    break;
                case "service":
                    result.setProductType(new TypeProduct(Enums.Products.SERVICE));
                    break;
                case "set":
                    result.setProductType(new TypeProduct(Enums.Products.SET));
                    break;
                case "group":
                    result.setProductType(new TypeProduct(Enums.Products.GROUP));
                    break;
                default:
                    return null;
            }
            // The isNull checks matter because org.json's optString renders a JSON null as the
            // text "null"; these fields store "" instead.
            result.setBarcode(r.isNull("barcode")?"":r.optString("barcode",""));
            result.setSku(r.isNull("sku")?"":r.optString("sku",""));
            result.setCode(r.isNull("code")?"":r.optString("code",""));
            result.setPluCode(r.isNull("PLU_code")?"":r.optString("PLU_code",""));
            result.setDescription(r.isNull("description")?"":r.optString("description",""));
            result.setCost(r.optDouble("cost", 0.0));
            result.setPrice(r.optDouble("price", 0.0));
            result.setPurchase(r.optDouble("purchase", 0.0));
            result.setDiscount(r.optDouble("discount", 0.0));
            // created_ms is multiplied by 1000 before the cast, so a value of 1.5 becomes 1500 and
            // any fraction beyond that is truncated.
            result.setCreatedMs((long) (1000 * r.optDouble("created_ms", 0.0d)));
            result.setDeleted(r.optBoolean("deleted", false));
            result.setUnit(r.isNull("unit")?"":r.optString("unit",""));
            result.setWeighed(r.optBoolean("is_weighed", false));
            result.setFreePrice(r.optBoolean("free_price", false));
            // isNull is also true for an absent key, so a missing expiration_date becomes null;
            // setExpirationDate then also drops -1 and any value on a set.
            result.setExpirationDate(r.isNull("expiration_date") ? null : r.optLong("expiration_date"));
            result.setMinQty(r.optInt("min_qty", -1));
            result.setPicUploaded(r.optBoolean("pic_uploaded", false));
            result.setShowroom(r.optBoolean("showroom", false));
            result.setVat(r.isNull("vat") ? null : r.optDouble("vat", 0.0d));
            // A missing or null id_group gives "0", and an empty string is turned into "0" by
            // setIdGroup.
            result.setIdGroup((!r.isNull("id_group"))?r.optString("id_group","0"):"0");
            result.setSupplier(r.isNull("supplier")?"":r.optString("supplier",""));

            result.setCountry(r.isNull("country")?"":r.optString("country",""));
            result.setRuTaxSystem(r.isNull("ru_tax_system")?"":r.optString("ru_tax_system", ""));
            result.setMarkingType(r.isNull("marking_type")?"":r.optString("marking_type", ""));
            result.setExcisable(r.isNull("excisable")?false:r.optBoolean("excisable", false));
            result.setKzMarkingType(r.isNull("kz_marking_type")?"":r.optString("kz_marking_type", ""));
            result.setUa2MarkingType(r.isNull("ua2_marking_type")?"":r.optString("ua2_marking_type", ""));
            result.setUaMarkingType(r.isNull("ua_marking_type")?"":r.optString("ua_marking_type", ""));
            result.setUaEnterpriseId(r.isNull("ua_enterprise_id")?0L:r.optLong("ua_enterprise_id", 0L));
            result.setNsp(r.isNull("nsp")?0L:r.optLong("nsp", 0L));
            {
                // Collecting into a TreeSet sorts the ids and merges duplicates, so ["b","a","b"]
                // is stored as [a, b].
                TreeSet pgrp = new TreeSet();
                JSONArray pg = r.optJSONArray("path_groups");
                if (pg != null) {
                    int pgl = pg.length();
                    for (int j = 0; j < pgl; j++) {
                        pgrp.add(pg.optString(j));
                    }
                }
                result.setPathGroups(pgrp);
            }

            // Group id, name and properties come only from the nested group object; without a
            // property array the default empty properties map is kept. A repeated key keeps the
            // last value.
            JSONObject g = r.optJSONObject("group");
            if (g != null) {
                result.setGroup(g.optString("_id", ""), g.optString("name", ""));
                JSONArray p = g.optJSONArray("property");
                if (p != null) {
                    LinkedHashMap props = new LinkedHashMap();
                    int pl = p.length();
                    for (int i = 0; i < pl; i++) {
                        JSONObject pp = p.optJSONObject(i);
                        if (pp != null) {
                            props.put(pp.optString("key"), pp.optString("value"));
                        }
                    }
                    result.setProperties(props);
                }
            }
            ArrayList cats = new ArrayList();
            JSONArray c = r.optJSONArray("categories");
            if (c != null) {
                int cl = c.length();
                for (int i = 0; i < cl; i++) {
                    cats.add(c.optString(i));
                }
            }
            result.setCategories(cats);
            ArrayList pics = new ArrayList();
            JSONArray ppics = r.optJSONArray("pic");
            if (ppics != null) {
                int pl = ppics.length();
                for (int i = 0; i < pl; i++) {
                    pics.add(ppics.optString(i));
                }
            }
            result.setPics(pics);
            // Every store key is stored, but only stores present in UtilsNetwork.getStoreMap()
            // count toward the total. For stock {"a":3,"b":2} with only "a" known, stockTotal is 3
            // while getStockFor("b") still returns 2.
            JSONObject s = r.optJSONObject("stock");
            double tot = 0;
            {
                if (s != null) {
                    JSONArray keys = s.names();
                    if (keys != null) {
                        int kl = keys.length();
                        // names() returns null for an empty object and kl is 0 otherwise, so an
                        // empty stock object leaves the default empty map in place.
                        if (kl > 0) {
                            LinkedHashMap stock1 = new LinkedHashMap(kl);
                            for (int i = 0; i < kl; i++) {
                                String key = keys.optString(i, "");
                                double val = s.optDouble(key, 0d);
                                stock1.put(key, val);
                                if (UtilsNetwork.getStoreMap().containsKey(key)) {
                                    tot += val;
                                }
                            }
                            result.setStock(stock1);
                        }
                    }
                }
            }
            result.setStockTotal(tot);
            {   //цены по складам
                JSONObject sp = r.optJSONObject("store_prices");
                if (sp != null) {
                    JSONArray keys = sp.names();
                    if (keys != null) {
                        int kl = keys.length();
                        HashMap storePrices = new HashMap(kl);
                        if (kl > 0) {
                            for (int i = 0; i < kl; i++) {
                                String key = keys.optString(i, "");
                                double val = sp.optDouble(key, 0d);
                                // Entries with an empty store id are skipped; an empty
                                // store_prices object yields null from names() and leaves the
                                // default empty map.
                                if (!key.isEmpty()) {
                                    storePrices.put(key, val);
                                }
                            }
                        }
                        result.setStorePrices(storePrices);
                    }
                }
            }
            {
                JSONArray component = r.optJSONArray("component");
                if (component != null) {
                    int cl = component.length();
                    for (int i = 0; i < cl; i++) {
                        JSONObject pp = component.optJSONObject(i);
                        // Each element goes through addComponent, which catches and prints the
                        // exception raised if the parsed entry is null, so bad entries are
                        // skipped.
                        CstObjProductToKit comp = CstObjProductToKit.fromJson(pp);
                        result.addComponent(comp);
                    }
                }
            }
            {
                JSONArray container = r.optJSONArray("container");
                if (container != null) {
                    int cl = container.length();
                    for (int i = 0; i < cl; i++) {
                        JSONObject pp = container.optJSONObject(i);
                        CstObjProductToKit cont = CstObjProductToKit.fromJson(pp);
                        // addContainer ignores null entries and, because the type is already
                        // known, drops every container on a product that is not a set.
                        result.addContainer(cont);
                    }
                }
            }
            //packs
            {
                JSONArray pa = r.optJSONArray("packs");
                if (pa != null) {
                    int pl = pa.length();
                    for (int i = 0; i < pl; i++) {
                        try {
                            JSONObject pp = pa.optJSONObject(i);
                            // A pack with no name takes the unit read above and a missing qty
                            // counts as 1; a non-object entry makes pp null, and the resulting
                            // exception is printed and that pack skipped.
                            result.addPack(pp.optString("name", result.getUnit()), pp.optDouble("qty", 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            result.setTaxFree(r.optBoolean("tax_free", false));
            JSONArray t = r.optJSONArray("taxes");
            if(t==null){
                result.setTaxes(new ArrayList());
            }else{
                // Tax codes in the record are resolved against the rate catalogue from
                // UtilsStatic.getTaxesRates(); deleted rates are left out, and a later rate with
                // the same code replaces an earlier one.
                HashMap<String, V4Parent> trates = new HashMap<String, V4Parent>();
                JSONArray tratesArr = null;
                try {
                    tratesArr = new JSONArray(UtilsStatic.getTaxesRates());
                    for(int i=0;i<tratesArr.length();i++){
                        V4Parent tax = V4ItemTax.Companion.fromJson(tratesArr.optJSONObject(i));
                        if(!tax.isDeleted()) {
                            trates.put(tax.getCode(), tax);
                        }
                    }
                    // Codes with no live rate are skipped. If the catalogue text fails to parse,
                    // the JSONException is swallowed and the taxes list stays as it was, normally
                    // empty.
                    for(int i=0;i<t.length();i++){
                        V4ItemTax tax = (V4ItemTax)trates.get((String)t.get(i));
                        if(tax!=null){
                            result.getTaxes().add(tax.clone());
                        }
                    }
                } catch (JSONException e) {
                    //ignore
                }

            }
            return result;
        }
        return null;
    }

    public Long getExpirationDate() {
        return this.expirationDate;
    }

    public void setCategories(ArrayList categories) {
        // Stores a copy, so later changes to the caller's list do not show here.
        this.categories = new ArrayList(categories);
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setComponents(HashMap components) {
        this.components = new HashMap(components);
    }

    public String getIdGroup() {
        // Reports "0" for an empty id so callers can compare against "0" alone.
        return this.idGroup.isEmpty()?"0":idGroup;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getSupplier() {
        return this.supplier;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMarkingType() {
        return this.markingType;
    }

    public void setCreatedMs(long createdMs) {
        this.createdMs = createdMs;
    }

    public String getKzMarkingType() {
        return this.kzMarkingType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUa2MarkingType() {
        return this.ua2MarkingType;
    }

    public void setDiscount(Double discount) {
        // Clamps the value into 0..100: null or -5 becomes 0.0, 150 becomes 100.0, and 12.5 is
        // kept.
        this.discount = (discount == null || discount < 0.0 ? 0.0 : discount > 100.0 ? 100.0 : discount);
    }

    public String getUaMarkingType() {
        return this.uaMarkingType;
    }

    public void setExcisable(Boolean excisable) {
        this.excisable = excisable;
    }

    public int getMinQty() {
        return this.minQty;
    }

    public void setExpirationDate(Long expirationDate) {
        if (expirationDate == null) {
            this.expirationDate = null;
        } else {
            // Requires productType to be set already. Sets never carry an expiration date, and -1
            // is treated as no date, so both store null.
            this.expirationDate = (getProductType().getProduct() == Enums.Products.SET || expirationDate == -1L) ? null : expirationDate;
        }
    }

    public long getNsp() {
        return nsp;
    }

    public void setFreePrice(boolean freePrice) {
        this.freePrice = freePrice;
    }

    public Double getPurchase() {
        // Only null maps to 0.0; the -1.0 default from the constructors comes back unchanged.
        return this.purchase != null ? this.purchase : 0.0;
    }

    public void setGroup(String id, String name) {
        this.groupId = id;
        this.groupName = name;
    }

    public HashSet getSetMembers() {
        return this.setMembers;
    }

    public void setIdGroup(String idGroup) {
        // Calling this with null throws, since isEmpty is invoked on the argument.
        this.idGroup = idGroup.isEmpty() ? "0" : idGroup;
    }

    public TreeSet getPathGroups() {
        return this.pathGroups;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }


    /**
     * Builds a flat object of yes/no flags describing this product, plus the caller's counts.
     * generatedBarcode is true when the barcode equals, ignoring case, the barcode
     * UtilsStatic.generateBarcode derives from the code. hasGroup relies on idGroup being "0" when
     * there is no group. Any exception is printed and the partly filled object is still returned.
     */
    public JSONObject toSearchJson(boolean hasPicture, boolean hasStock, boolean hasModifications, int initialSize, boolean isBarcodeAsKey) {
        JSONObject j = new JSONObject();
        try {
            j.put("type", getType());
            j.put("hasBarcode", !TextUtils.isEmpty(getBarcode()));
            j.put("generatedBarcode", UtilsStatic.generateBarcode(this.getCode()).equalsIgnoreCase(getBarcode()));
            j.put("hasSku", !TextUtils.isEmpty(getSku()));
            j.put("hasPhoto", hasPicture);
            j.put("hasStock", hasStock);
            j.put("hasCategory", hasCategories());
            j.put("hasGroup", !getIdGroup().equalsIgnoreCase("0"));
            j.put("hasSupplier", !TextUtils.isEmpty(getSupplier()));
            j.put("hasModifications", hasModifications);
            j.put("hasPrice", getPrice() != 0);
            j.put("hasPurchase", getPurchase() != 0);
            j.put("count", initialSize);
            j.put("findByBarcode", isBarcodeAsKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return j;
    }

    public void setMarkingType(String markingType) {
        this.markingType = markingType;
    }

    public String getPic(int idx) {
        // An index beyond the list, or a null list, gives "" rather than an exception.
        if (pics != null && pics.size() > idx) {
            return (String) pics.get(idx);
        } else {
            return "";
        }
    }

    public void setKzMarkingType(String kzMarkingType) {
        this.kzMarkingType = kzMarkingType;
    }

    public String getPicUrl(int idx) {
        String p = getPic(idx);
        // Only images hosted on UtilsHttpHelper.picHost get the "?s=200,200" size suffix; other
        // URLs pass through. The result is also kept in imageUrl.
        if (p.contains(UtilsHttpHelper.picHost)) {
            imageUrl = p + "?s=200,200";
        } else {
            imageUrl = p;
        }
        return imageUrl;
    }

    public void setUa2MarkingType(String ua2MarkingType) {
        this.ua2MarkingType = ua2MarkingType;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getPics() {
        return pics;
    }

    public void setUaMarkingType(String uaMarkingType) {
        this.uaMarkingType = uaMarkingType;
    }

    public String getPluCode() {
        return pluCode;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    /** The items a set is made of. */
    @SuppressWarnings("unchecked")
    public HashMap<String, CstObjProductToKit> getKitItems() {
        return getContainers();
    }

    /**
     * This and the following one-line methods are aliases that each forward to one core method, so
     * behaviour changes belong in the target method.
     */
    public HashMap<String, CstObjProductToKit> getKit() {
        return getKitItems();
    }

    /** The sets this product is part of. */
    public HashMap getKits() {
        return getComponents();
    }

    public JSONArray getContainer() {
        return getContainersJson();
    }

    public Double getKitPriceRatio(String key) {
        return getKitShare(key);
    }

    public Double getKitPriceShare(String key) {
        return getKitShare(key);
    }

    public Double getPurchasePrice() {
        return getPurchase();
    }

    public void setPurchasePrice(Double purchase) {
        setPurchase(purchase);
    }

    public Double getCostPrice() {
        return getCost();
    }

    public HashMap getStorePrices() {
        return getStorePricesMap();
    }

    public String getTypeName() {
        return getType();
    }

    public String getUnitName() {
        return getUnit();
    }

    public HashMap<String, Double> getQtyOnDocs() {
        return getStock();
    }

    public String getBarcodes() {
        return getBarcode();
    }

    public boolean isPriceEditable() {
        return isFreePrice();
    }

    public boolean matchesWords(String[] words) {
        return matchesSearch(words);
    }

    /** True when the product with the id is not inside this set (directly or through nested sets). */
    public boolean doesNotContain(String id, ConcurrentHashMap products, HashSet set) {
        return dependsOn(id, products, set);
    }

    public JSONObject getEventParams(boolean hasPicture, boolean hasStock, boolean hasModifications, int initialSize, boolean isBarcodeAsKey) {
        return toSearchJson(hasPicture, hasStock, hasModifications, initialSize, isBarcodeAsKey);
    }

    public JSONObject buildCreateMetric(boolean hasPicture, boolean hasStock, boolean hasModifications, int initialSize, boolean isBarcodeAsKey) {
        return toSearchJson(hasPicture, hasStock, hasModifications, initialSize, isBarcodeAsKey);
    }

    public Double getKitShare(String key) {
        // For a set, returns the per-unit share of the set price for kit entry key, so that shares
        // weighted by quantity add up to 1. With entries A (price 10, qty 2) and B (price 5, qty
        // 1), total is 25, A gets 0.4 and B 0.2, and 0.4*2 + 0.2*1 = 1. Any other product type
        // returns 0.
        if (productType.getProduct() == Enums.Products.SET) {
            if (containers.size() == 0) return 1d;
            double total = 0;
            Iterator iterator = containers.values().iterator();
            while (iterator.hasNext()) {
                CstObjProductToKit ptk = (CstObjProductToKit) iterator.next();
                total += ptk.getPrice() * ptk.getQty();
            }
            // When all entries are priced at zero, the set is split evenly among n entries, then
            // per unit. With two entries and A at qty 2, A gets 1/2/2 = 0.25. A key that is not in
            // the set divides by 1.
            if (total == 0) return 1d / ((double) containers.size()) / (containers.containsKey(key) ? ((CstObjProductToKit) containers.get(key)).getQty() : 1);
            // A key not found among the containers gets a share of 0.
            return containers.containsKey(key) ? ((CstObjProductToKit) containers.get(key)).getPrice() / total : 0d;
        } else {
            return 0d;
        }
    }

    public void setNsp(long nsp) {
        this.nsp = nsp;
    }

    /**
     * Picks the price that fits the document: purchase price for purchases and their returns, and
     * the store price of the selling store for sales and sale returns. For CHANGE it uses the
     * price kind the document names, or the purchase price for incoming changes. Movements give 0,
     * other types the base price, and a null doc or a missing counterparty falls back to the base
     * price.
     */
    public Double getPriceForDoc(CstObjDoc doc) {
        if (doc != null) {
            CstObjParrent op;
            // SALE uses the source counterparty and RETURN_SALE the destination, because in each
            // case that side is the store the goods belong to.
            switch (doc.getDocType().getDoc()) {
                case RETURN_PURCHASE:
                case PURCHASE: {
                    return getPurchase();
                }
                case SALE: {
                    op = doc.getFromCntr();
                    break;
                }
                case RETURN_SALE: {
                    op = doc.getToCntr();
                    break;
                }
                case CHANGE: {
                    if (doc.isChangeInventory() || doc.isChangeOut()) {
                        // A price key other than the four handled leaves this switch and falls
                        // through into the MOVEMENT case, so it returns 0.
                        switch (doc.getPrice()) {
                            case "cost":
                                return getCost();
                            case "price":
                                return getPrice();
                            case "purchase":
                                return getPurchase();
                            case "store":
                                return getStorePrice(doc.getFromCntr().getId());
                        }
                    } else if (doc.isChangeIn()) {
                        return getPurchase();
                    } else {
                        return 0d;
                    }
                }
                case MOVEMENT: {
                    return 0d;
                }
                default:
                    return getPrice();

            }
            if (op != null) {
                return getStorePrice(op.getId());
            }
        }

        return getPrice();
    }

    public void setPurchase(Double purchase) {
        this.purchase = purchase;
    }

    public double getStorePrice(String storeId) {
        // Falls back in order: an empty id gives the base price, then this object's own override,
        // then the override or base price of the copy held in UtilsNetwork.getProducts(). Any
        // exception, such as this id being absent from that map, is printed and the base price
        // returned.
        if (TextUtils.isEmpty(storeId)) return this.getPrice();
        if (storePrices != null && !storePrices.isEmpty() && storePrices.containsKey(storeId))  {
            return (Double) storePrices.get(storeId);
        }else{
            try {
                CstObjProduct sp = (CstObjProduct) UtilsNetwork.getProducts().get(getId());
                HashMap prices = sp.getStorePricesMap();
                return (prices == null || prices.isEmpty() || !prices.containsKey(storeId)) ? sp.getPrice() : (Double) prices.get(storeId);
            } catch (Exception e) {
                e.printStackTrace();
                return this.getPrice();
            }
        }
    }

    public void collectSetMembers(String id) {
        this.collectSetMembersInto(id,UtilsNetwork.getProducts());
    }

    public HashMap getStorePricesMap() {
        return this.storePrices;
    }

    public void collectSetMembersInto(String start, ConcurrentHashMap m) {
        // Only sets collect members. The list is rebuilt from scratch, so it always starts with
        // this product's own id.
        if (getProductType().getProduct() != Enums.Products.SET) return;
        getSetMembers().clear();
        getSetMembers().add(getId());
        Iterator components = getComponents().keySet().iterator();
        while (components.hasNext()) {
            String id = (String) components.next();
            // A component equal to the starting id is skipped, which keeps a set that leads back
            // to the start from being walked again.
            if (id.equals(start)) {
                UtilsLog.logDebug("AAA","LOOOOOOOOP!!!!!!!!!!!!!!!!");
                continue;
            }

            CstObjProduct p = (CstObjProduct) m.get(id);
            if(p!=null){
                // A component that is not a set returns at once without clearing, so whatever its
                // setMembers already holds is merged. Components not found in the map are ignored.
                p.collectSetMembersInto(start, m);
                getSetMembers().addAll(p.getSetMembers());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Double> getPacks() {
        // A null packs field yields a fresh empty map that is not stored, so additions to it are
        // lost; use addPack instead.
        return packs == null ? new LinkedHashMap() : packs;
    }

    public void setPathGroups(TreeSet pathGroups) {
        this.pathGroups = new TreeSet(pathGroups);
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, String> getProperties() {
        return this.properties;
    }

    public void setPicUploaded(boolean picUploaded) {
        this.picUploaded = picUploaded;
    }

    public Double getStoreTotal() {
        // Null is reported as 0.0.
        return this.stockTotal != null ? this.stockTotal : 0.0;
    }

    public void setPics(ArrayList pics) {
        this.pics = pics;
    }

    /**
     * Returns a quantity on hand rather than a price: for documents that bring goods in (purchase,
     * sale return) at the destination store, for documents that take goods out at the source
     * store. Without a doc, a counterparty or a matching type it returns stockTotal.
     */
    public Double getCostForDoc(CstObjDoc doc){
        if ((doc != null)) {
            switch (doc.getDocType().getDoc()) {
                case PURCHASE:
                case RETURN_SALE: {
                    CstObjParrent op = doc.getToCntr();
                    return (op!=null)?getStockFor(op.getId()):getStoreTotal();
                }
                case RETURN_PURCHASE:
                case SALE:
                case MOVEMENT:
                case CHANGE:{
                    CstObjParrent op = doc.getFromCntr();
                    return (op!=null)?getStockFor(op.getId()):getStoreTotal();
                }
                default: {
                    return getStoreTotal();
                }
            }
        }
        return getStoreTotal();
    }

    public void setPluCode(String pluCode) {
        this.pluCode = pluCode;
    }

    public double getStockFor(String idStore) {
        // A null stock map or a store with no entry both give 0.0.
        return stock != null ? (stock.get(idStore) != null ? (Double) stock.get(idStore) : 0.0) : 0.0;
    }

    public void setStorePrices(HashMap m) {
        // Keeps the caller's map itself, unlike setStock, so later changes to that map show here.
        this.storePrices = m;
    }

    public String getRuTaxSystem() {
        return ruTaxSystem;
    }

    public void setPacks(LinkedHashMap packs) {
        this.packs = packs;
    }

    public Double getPrice() {
        return this.price != null ? this.price : 0.0;
    }

    public void setProperties(LinkedHashMap props) {
        // Null clears the existing map before dropping it, so any caller still holding the map
        // from getProperties sees it emptied.
        if (props != null) this.properties = new LinkedHashMap(props);
        else if (properties != null) {
            this.properties.clear();
            this.properties = null;
        }
    }

    public void addComponent(CstObjProductToKit p) {
        try {
            // A null entry throws inside the try; the exception is printed and nothing is added.
            // An existing id is replaced.
            components.put(p.getId(), p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSku() {
        return this.sku;
    }

    public void putProperty(String key, String data) {
        if (this.properties == null) {
            this.properties = new LinkedHashMap();
        }
        // A null key is ignored, while a null value is stored.
        if (key != null) this.properties.put(key, data);
    }

    public void addContainer(CstObjProductToKit p) {
        // Null entries are ignored, and entries on a product whose type is not SET are dropped
        // silently, so the type must be set before containers are added.
        if (p == null) return;
        if (this.productType.getProduct() == Enums.Products.SET) {
            this.containers.put(p.getId(), p);
        }
    }

    public void setStockTotal(Double stock) {
        this.stockTotal = stock;
    }

    /** Quantity on hand per store id. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Double> getStock() {
        return this.stock;
    }

    public void setRuTaxSystem(String ruTaxSystem) {
        this.ruTaxSystem = ruTaxSystem;
    }

    public void addPack(String name,Double qty) {
        if (this.packs == null) {
            this.packs = new LinkedHashMap();
        }
        // Reusing a pack name replaces its quantity and keeps its original position in the order.
        this.packs.put(name,qty);
    }

    public ArrayList<V4ItemTax> getTaxes(){
        // Returns the live list; fromJson adds to it directly.
        return this.taxes;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * Unlike fromJson, every store key is summed here, including stores missing from the store
     * map: stock {"a":3,"b":2} gives 5. The result is stored and also returned.
     */
    public Double computeStockTotal() {
        this.stockTotal = 0.0;
        Iterator iterator = stock.keySet().iterator();
        while (iterator.hasNext()) {
            this.stockTotal = this.stockTotal + getStockFor((String) iterator.next());
        }
        return getStoreTotal();
    }

    public TypeProduct getProductType() {
        return this.productType;
    }


    public void setShowroom(boolean showroom) {
        this.showroom = showroom;
    }

    public boolean dependsOn(String s, ConcurrentHashMap products,HashSet set) {
        // Returns true when s cannot be reached through this set's containers, nested sets
        // included, and false as soon as it is found. Non-sets always return true. The visited set
        // is shared across the whole walk and changed by it; an id already in it is skipped before
        // it is compared, so callers should pass an empty set. Example: X holds Y and Y holds Z;
        // on X, dependsOn("Z") marks Y, recurses into Y, meets Z and returns false.
        if (getProductType().getProduct() != Enums.Products.SET) return true;
        Iterator containers = getContainers().keySet().iterator();
        while (containers.hasNext()) {
            String id = (String) containers.next();
            if (set.contains(id)) continue;
            if (id.equals(s)) {
                return false;
            }
            set.add(id);
            CstObjProduct p = (CstObjProduct) products.get(id);
            if (p != null)
                if (!p.dependsOn(s,products,set)) return false;
        }
        return true;
    }

    public String getType() {
        return this.productType.getKey();
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getTypeLabel() {
        return this.productType.getTitle();
    }

    public void setStock(HashMap stock) {
        // Stores a copy, so the caller's map may be reused safely after this call.
        this.stock = new HashMap(stock);
    }

    public JSONArray getComponentsJson() {
        JSONArray j = new JSONArray();
        // Output order follows HashMap iteration, not the order in which entries were added.
        Iterator iterator = components.values().iterator();
        while (iterator.hasNext()) {
            CstObjProductToKit c = (CstObjProductToKit) iterator.next();
            j.put(c.toJson());
        }
        return j;
    }

    public long getUaEnterpriseId() {
        return uaEnterpriseId;
    }

    public void setTaxFree(boolean taxFree) {
        this.taxFree = taxFree;
    }

    public JSONArray getContainersJson() {
        JSONArray j = new JSONArray();
        Iterator iterator = containers.values().iterator();
        while (iterator.hasNext()) {
            CstObjProductToKit c = (CstObjProductToKit) iterator.next();
            j.put(c.toJson());
        }
        return j;
    }

    public String getUnit() {
        return unit;
    }

    public void setTaxes(ArrayList taxes) {
        // Stores a copy of the list; the V4ItemTax elements themselves are shared.
        this.taxes = new ArrayList(taxes);
    }

    /*
        Сохранить в объект JSON
     */
    public JSONObject toJson() {
        // Writes the fields in the layout fromJson reads. The id, cost, stock, components,
        // showroom and created time are not written here. Returns null if an uncaught
        // JSONException occurs.
        try {

            JSONObject json = new JSONObject();
            json.put("type", getProductType().getKey());
            json.put("name", getName());
            json.put("barcode", getBarcode());
            json.put("sku", getSku());
            json.put("code", getCode());
            json.put("PLU_code", getPluCode());
            json.put("price", getPrice().doubleValue());
            json.put("purchase", getPurchase().doubleValue());
            json.put("discount", getDiscount());
            // A negative minimum quantity and a null expiration date or VAT all become JSON null,
            // which fromJson reads back as -1 and null.
            json.put("min_qty", getMinQty() < 0 ? JSONObject.NULL : getMinQty());
            json.put("description", TextUtils.isEmpty(getDescription()) ? "" : getDescription());
            json.put("unit", !TextUtils.isEmpty(getUnit()) ? getUnit() : "");
            json.put("is_weighed", isWeighed());
            json.put("free_price", isFreePrice());
            json.put("expiration_date", getExpirationDate() == null ? JSONObject.NULL : getExpirationDate());
            json.put("vat", getVat() == null ? JSONObject.NULL : getVat());
            {
                //categories
                JSONArray categories = new JSONArray();
                for (String x : (ArrayList<String>) getCategories()) {
                    categories.put(x);
                }
                json.put("categories", categories);
            }
            {
                JSONObject p = new JSONObject();
                {
                    // Only prices that differ from the base price are written. With price 100 and
                    // overrides {"s1":100,"s2":90}, only s2 is sent, and getStorePrice still
                    // resolves s1 to 100 through the base price. An entry that cannot be cast is
                    // printed and skipped.
                    Iterator iterator = this.getStorePricesMap().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry me = (Map.Entry) iterator.next();
                        try {
                            if (((Double) me.getValue()).doubleValue() != getPrice().doubleValue()) {
                                p.put((String) me.getKey(), me.getValue());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                json.put("store_prices", p);
            }
            // The group object, with trimmed property values, is written only when a group id is
            // set.
            if (!TextUtils.isEmpty(getGroupId())) {
                JSONObject group = new JSONObject();
                JSONArray props = new JSONArray();
                {
                    Iterator iterator = getProperties().keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject prop = new JSONObject();
                        prop.put("key", key);
                        prop.put("value", ((String) getProperties().get(key)).trim());
                        props.put(prop);
                    }
                }
                group.put("property", props);
                group.put("_id", getGroupId());
                group.put("name", getGroupName());
                json.put("group", group);
            }
            try {
                JSONArray cnt = new JSONArray();
                Iterator iterator = getContainers().values().iterator();
                while (iterator.hasNext()) {
                    CstObjProductToKit tk = (CstObjProductToKit) iterator.next();
                    cnt.put(tk.toJson());
                }
                json.put("container", cnt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The no-group marker "0" is written as the number 0; any other id is written as a
            // string.
            json.put("id_group", getIdGroup().equals("0") ? 0 : getIdGroup());
            try {
                JSONArray p = new JSONArray();
                TreeSet pgrp = getPathGroups();
                {
                    Iterator iterator = pgrp.iterator();
                    while (iterator.hasNext()) {
                        p.put(iterator.next());
                    }
                }
                json.put("path_groups", p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // org.json removes the key when put is given null, so an empty supplier leaves the key
            // out, and fromJson then reads it as "".
            json.put("supplier", getSupplier().isEmpty() ? null : getSupplier());
            json.put("country", getCountry());
            json.put("ru_tax_system", getRuTaxSystem());
            json.put("marking_type", getMarkingType());
            json.put("excisable", getExcisable());
            json.put("kz_marking_type", getKzMarkingType());
            json.put("ua2_marking_type", getUa2MarkingType());
            json.put("ua_marking_type", getUaMarkingType());
            // Zero ids are left out; fromJson reads an absent ua_enterprise_id or nsp back as 0,
            // so the round trip is unchanged.
            if (getUaEnterpriseId() != 0L) json.put("ua_enterprise_id", getUaEnterpriseId());
            //Установка НСП
            if (getNsp() != 0L) json.put("nsp", getNsp());
            /* packs */
            if (!getPacks().isEmpty()) {
                JSONArray p = new JSONArray();
                LinkedHashMap packs = getPacks();
                Object o[] = getPacks().keySet().toArray();
                for (int i = 0; i < o.length; i++) {
                    String k = (String) o[i];
                    JSONObject pp = new JSONObject();
                    pp.put("name", k);
                    pp.put("qty", packs.get(k));
                    p.put(pp);
                }
                json.put("packs", p);
            }
            try {
                JSONArray p = new JSONArray();
                for (String x : (ArrayList<String>) getPics()) {
                    p.put(x);
                }
                json.put("pic", p);
                // pic_uploaded is always written as true, whatever the picUploaded field holds.
                json.put("pic_uploaded", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.put("tax_free", isTaxFree());
            {
                JSONArray t = new JSONArray();
                // Taxes are written as their codes only; fromJson resolves the codes back to rates
                // through the catalogue.
                for (V4ItemTax tax : (ArrayList<V4ItemTax>)getTaxes()) {
                    t.put(tax.getCode());
                }
                json.put("taxes",t);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Double getVat() {
        return this.vat;
    }

    public void setProductType(TypeProduct productType) {
        // Stores a copy, so later changes to the caller's TypeProduct do not reach this product.
        this.productType = new TypeProduct(productType);
    }

    public String getBarcode() {
        return this.barcode;
    }

    public boolean hasCategories(){
        return (this.categories!=null && this.categories.size()>0)?true:false;
    }

    public void setUaEnterpriseId(long uaEnterpriseId) {
        this.uaEnterpriseId = uaEnterpriseId;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getCategories() {
        return this.categories;
    }

    public Boolean getExcisable() {
        return this.excisable;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getIconResId() {
        // Groups and any other type have no icon and return 0.
        switch (getProductType().getProduct()) {
            case SET:
                return R.drawable.ic_goods_set_square;
            case INVENTORY:
                return R.drawable.ic_goods_inventory_square;
            case SERVICE:
                return R.drawable.ic_goods_service_square;
            default:
                return 0;
        }
    }

    public String getCode() {
        return this.code;
    }

    public boolean isFreePrice() {
        return this.freePrice;
    }

    public void setVat(Double vat) {
        this.vat = vat;
    }

    public HashMap<String, CstObjProductToKit> getComponents() {
        return this.components;
    }

    public boolean isGroup() {
        return (this.productType.getProduct() == Enums.Products.GROUP);
    }

    public void setWeighed(boolean weighed) {
        this.weighed = weighed;
    }

    public HashMap getContainers() {
        return this.containers;
    }

    public boolean isInventory() {
        return (this.productType.getProduct() == Enums.Products.INVENTORY);
    }

    public boolean matchesSearch(String[] bits) {
        // Every word must appear, ignoring case in the default locale, in at least one of name,
        // barcode, sku, description or code. For example, ["milk","1l"] matches a name of "Milk
        // 1L". An empty word array matches everything.
        Locale locale = Locale.getDefault();
        for (String bit: bits) {
            if (!(name.toLowerCase(locale).contains(bit.toLowerCase(locale)) ||
                    barcode.toLowerCase(locale).contains(bit.toLowerCase(locale)) ||
                    sku.toLowerCase(locale).contains(bit.toLowerCase(locale)) ||
                    description.toLowerCase(locale).contains(bit.toLowerCase(locale)) ||
                    code.toLowerCase(locale).contains(bit.toLowerCase(locale)))) return false;
        }
        return true;
    }

    public Double getCost() {
        return this.cost != null ? this.cost : 0.0;
    }

    public boolean isService() {
        return (this.productType.getProduct() == Enums.Products.SERVICE);
    }

    public String getCountry() {
        return this.country;
    }

    public boolean isSet() {
        return (this.productType.getProduct() == Enums.Products.SET);
    }

    public long getCreatedMs() {
        return this.createdMs;
    }

    public boolean isShowroom() {
        return this.showroom;
    }
    public CstObjProduct(String name) {
        // Uses an empty id; the id-and-name constructor below gives the full set of defaults.
        this("", name, new TypeProduct());
    }

    public CstObjProduct(String id,String name) {
        this(id, name, new TypeProduct());
    }
    public CstObjProduct(String id, String name, TypeProduct productType) {
        // Supplies the defaults positionally; notably purchase -1.0, minQty -1, idGroup "0", null
        // VAT and expiration date, and taxFree false. The parameters are matched by position, for
        // example cost before price and the marking types in their own order, so new arguments
        // must be placed with care.
        this(
                id,
                name,
                productType,
                "",
                "",
                "",
                "",
                "",
                0.0,
                0.0,
                -1.0,
                0.0,
                0.0,
                "",
                false,
                false,
                new LinkedHashMap(),
                "",
                "",
                new ArrayList(),
                new HashMap(),
                new ArrayList(),
                false,
                new HashMap(),
                new HashMap(),
                0L,
                null,
                -1,
                false,
                new HashMap(),
                new HashSet(),
                null, "0", new TreeSet(), "","",new LinkedHashMap(),
                "","","","","",0L,0L,false,(new ArrayList<String>()),false);
    }

    public CstObjProduct(String id, String name, TypeProduct productType, String barcode, String sku, String code, String pluCode, String description, Double cost, Double price, Double purchase, Double discount, Double wosStockTotal, String unit, boolean weighing, boolean freePrice, LinkedHashMap properties, String groupId, String groupName, ArrayList categories, HashMap stock, ArrayList pics, boolean picUploaded, HashMap containers, HashMap components, long createdMs, Long expirationDate, int minQty, boolean showroom, HashMap storePrices, HashSet setMembers, Double vat, String idGroup, TreeSet pathGroups, String supplier, String country, LinkedHashMap packs, String markingType, String kzMarkingType, String ua2MarkingType, String uaMarkingType, String ruTaxSystem, long uaEnterpriseId, long nsp, boolean taxFree, ArrayList taxes, Boolean excisable) {
        super(id, name);
        this.productType = new TypeProduct(Enums.Products.INVENTORY);
        this.barcode = "";
        this.sku = "";
        this.code = "";
        this.pluCode = "";
        this.description = "";
        this.cost = 0.0;
        this.price = 0.0;
        this.purchase = -1.0;
        this.discount = 0.0;
        this.stockTotal = 0.0;
        this.unit = "";
        this.weighed = false;
        this.freePrice = false;
        this.picUploaded = false;
        this.createdMs = 0L;
        this.expirationDate = null;
        this.minQty = -1;
        this.showroom = false;
        this.vat = null;
        this.pics = new ArrayList();
        this.properties = new LinkedHashMap();
        this.groupId = "";
        this.groupName = "";
        this.categories = new ArrayList();
        this.stock = new HashMap();
        this.containers = new HashMap();
        this.components = new HashMap();
        this.storePrices = new HashMap();
        this.setMembers = new HashSet();
        this.idGroup = "0";
        this.pathGroups = new TreeSet();
        this.supplier = "";
        this.country = "";
        this.ruTaxSystem = "";
        this.markingType = "";
        this.excisable = false;
        this.kzMarkingType = "";
        this.ua2MarkingType = "";
        this.uaMarkingType = "";
        this.uaEnterpriseId = 0L;
        this.nsp = 0L;
        this.packs = new LinkedHashMap();
        this.taxFree = true;
        this.taxes = new ArrayList();
        this.scratchValue = null;
        this.imageUrl = null;
        // productType is copied before setExpirationDate runs below, because that method reads the
        // type.
        this.productType = new TypeProduct(productType);
        this.barcode = barcode;
        this.sku = sku;
        this.code = code;
        this.pluCode = pluCode;
        this.description = description;
        this.cost = cost;
        this.price = price;
        this.purchase = purchase;
        // The discount is assigned directly here, so values outside 0..100 are not clamped as they
        // are in setDiscount.
        this.discount = discount;
        this.stockTotal = wosStockTotal;
        this.unit = unit;
        this.weighed = weighing;
        this.freePrice = freePrice;
        // properties, categories, stock and pics accept null and stay null, while the collections
        // copied below go through copy constructors that throw on a null argument.
        this.properties = properties != null ? new LinkedHashMap(properties) : null;
        this.groupId = groupId;
        this.groupName = groupName;
        this.categories = categories != null ? new ArrayList(categories) : null;
        this.stock = stock != null ? new HashMap(stock) : null;
        this.pics = pics != null ? new ArrayList(pics) : null;
        this.picUploaded = picUploaded;
        this.containers = new HashMap(containers);
        this.components = new HashMap(components);
        this.storePrices = new HashMap(storePrices);
        this.createdMs = createdMs;
        // Goes through the setter, so a set or the value -1 stores null.
        setExpirationDate(expirationDate);
        this.minQty = minQty;
        this.showroom = showroom;
        this.setMembers = new HashSet(setMembers);
        this.vat = vat;
        // An empty group id becomes "0", matching setIdGroup.
        this.idGroup = !idGroup.isEmpty() ? idGroup : "0";
        this.pathGroups = new TreeSet(pathGroups);
        this.supplier = supplier;
        this.country = country;
        this.packs = new LinkedHashMap(packs);
        this.markingType = markingType;
        this.kzMarkingType = kzMarkingType;
        this.ua2MarkingType = ua2MarkingType;
        this.uaMarkingType = uaMarkingType;
        this.ruTaxSystem = ruTaxSystem;
        this.uaEnterpriseId = uaEnterpriseId;
        this.nsp = nsp;
        this.taxFree = taxFree;
        this.taxes = new ArrayList(taxes);
        this.excisable = excisable;
    }

    public CstObjProduct(CstObjProduct source) {
        // Every collection is copied into a new container, but the elements are shared: kit
        // entries and tax objects are the same instances in both products, so changing one of them
        // shows in both.
        this(source.id, source.name, source.productType, source.barcode, source.sku, source.code, source.pluCode, source.description, source.cost, source.price, source.purchase, source.discount, source.stockTotal, source.unit, source.weighed, source.freePrice, source.properties, source.groupId, source.groupName, source.categories, source.stock, source.pics, source.picUploaded, source.containers, source.components, source.createdMs, source.expirationDate, source.minQty, source.showroom, source.storePrices, source.setMembers, source.vat, source.idGroup, source.pathGroups, source.supplier, source.country, source.packs, source.markingType, source.kzMarkingType, source.ua2MarkingType, source.uaMarkingType, source.ruTaxSystem, source.uaEnterpriseId, source.nsp, source.taxFree, source.taxes,source.excisable);
    }

}
