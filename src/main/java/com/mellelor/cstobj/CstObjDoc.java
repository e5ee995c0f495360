/*
 * Models one stock or trade document: a sale, purchase, return, movement or stock change, with its
 * source and target counterparties, product lines, payment orders, discount and tax totals.
 * fromJson builds it from a server object; putProductLine, removeProduct and the discount setters
 * edit it; recalculateTotals rebuilds the totals from the lines; toJson and toSyncJson write it
 * back out. Line and document quantities are kept with a sign: for sales, purchase returns,
 * movements and outgoing changes the server quantity is multiplied by -1 on the way in, and
 * multiplied by -1 again on the way out. toJson also expands kit lines into their component lines
 * through KitArray.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4ProductTax;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeTaxes;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjDoc extends CstObjParrent {

    /**
     * Replaced, never changed in place: the constructor and setDocType each store a fresh TypeDoc,
     * and setSubType can swap it for a stock-change code.
     */
    protected TypeDoc docType = new TypeDoc();
    protected String number = "";
    /**
     * Counterparties are copied on every set, so changes to the caller's object do not reach the
     * document; the getters return a new empty counterparty when one is null.
     */
    protected CstObjCntr fromCntr, toCntr;
    protected Double subtotal = 0.0;
    protected Double discountSum = 0.0;
    protected Double discountRatio = 0.0;
    protected Double sum = 0.0;
    /**
     * Sum of the absolute line quantities after recalculateTotals, but signed by qSign after
     * fromJson.
     */
    protected Double qty = 0.0;
    protected ArrayList<CstObjProductToDoc> products = new ArrayList<>();
    /**
     * Seconds, not milliseconds: the default is UtilsTimeProvider.getNowSeconds(), and toSyncJson
     * multiplies by 1000 before comparing days.
     */
    protected long date = 0;
    protected boolean status = true;
    /**
     * Small workflow code; toSyncJson turns 0 through 4 into text labels and writes no state for
     * other values.
     */
    protected int state = 0;
    protected String user = "";
    protected String userName = "";
    protected String comment = "";
    protected double discountPercent = 0.0D;
    protected ArrayList<CstObjOrder> orders = new ArrayList<>();
    /**
     * For a change document this selects in, out or inventory; setSubType also resets docType for
     * those three values.
     */
    protected String subType = "";
    /**
     * Price mode read by resetLinePrices: "purchase", "cost", "store" or "price"; anything else
     * sets line prices to zero.
     */
    protected String price = "";
    protected String remark = "";
    /**
     * Null means no line reported a VAT sum; recalculateTotals keeps it null unless at least one
     * line has one, and toJson writes JSON null for it.
     */
    protected Double vatSum = null;
    protected String shift = "";
    protected String register = "";
    protected String uuid = "";
    protected boolean bankAccountPay = false;
    protected boolean paid = true;
    protected Double ordersSum = 0.0D;
    protected boolean fiscal = false;
    protected String receiptUrl = "";
    protected String outType = "";
    protected boolean editable = true;
    /**
     * Every constructor chains to the full one, which overwrites this default with the tax type
     * passed in.
     */
    private TypeTaxes taxType = new TypeTaxes(Enums.TaxesType.INCLUDE);
    /**
     * Total tax amount over all taxed lines, summed by recalculateTotals; in EXCLUDE mode it is
     * added on top of the document sum.
     */
    private Double vatTotal = 0.0D;
    /**
     * One entry per tax id, holding that tax's amount summed across the lines.
     */
    private ArrayList<V4ProductTax> taxes = new ArrayList<>();

    public CstObjDoc() {
        // An empty document of type NONE; fromJson and the validation paths treat that type as
        // invalid.
        this(new TypeDoc(Enums.Docs.NONE));
    }

    public CstObjDoc(TypeDoc type) {
        this("", type.getName(), type);
    }

    public CstObjDoc(String id, TypeDoc type) {
        this(id, type.getName(), type);
    }

    public CstObjDoc(String id, String name, TypeDoc type) {
        // Defaults for a new document: random uuid, current time in seconds, empty counterparties,
        // zero totals, paid true, not deleted, and the tax type currently set in UtilsStatic.
        this(id, name, UUID.randomUUID().toString(), type, "", new CstObjCntr(), new CstObjCntr(), 0.0,
                new ArrayList<>(), UtilsTimeProvider.getNowSeconds(), 0.0, 0.0, 0.0, 0.0, true,
                false, // deleted
                "", "", "", 0.0, 0, new ArrayList<>(), "", "", "", null, "", "", false, true, 0.0, false, "",
                new TypeTaxes(UtilsStatic.getTaxesType()),
                0.0D,
                new ArrayList<>());
    }

    public CstObjDoc(String id, String name, String uuid, TypeDoc type, String number, CstObjCntr from,
                     CstObjCntr to, Double sum, ArrayList<CstObjProductToDoc> products, long date,
                     Double sub, Double dscSum, Double dscRatio, Double qty, boolean status, boolean deleted, String userName,
                     String user, String cmnt, double dscPercent, int state, ArrayList<CstObjOrder> orders,
                     String subType, String price, String remark, Double vatSum, String shift, String register, boolean bankAccountPay, boolean paid, double ordersSum, boolean fiscal, String receiptUrl,
                     TypeTaxes taxType, Double vatTotal, ArrayList<V4ProductTax> taxes) {
        super(id, name);
        // Type, counterparties, tax type and all three lists are copied here, so the new document
        // never shares those containers with the caller; the line and order objects inside the
        // lists are still shared.
        this.docType = new TypeDoc(type);
        this.number = number;
        this.uuid = uuid;
        this.fromCntr = new CstObjCntr(from);
        this.toCntr = new CstObjCntr(to);
        this.subtotal = sub;
        this.discountSum = dscSum;
        this.discountRatio = dscRatio;
        this.sum = sum;
        this.qty = qty;
        this.products = new ArrayList<>(products);
        this.date = date;
        this.status = status;
        this.deleted = deleted;
        this.userName = userName;
        this.user = user;
        this.comment = cmnt;
        this.discountPercent = dscPercent;
        this.state = state;
        this.orders = new ArrayList<>(orders);
        this.subType = subType;
        this.price = price;
        this.remark = remark;
        this.vatSum = vatSum;
        this.shift = shift;
        this.register = register;
        this.bankAccountPay = bankAccountPay;
        this.paid = paid;
        this.ordersSum = ordersSum;
        this.fiscal = fiscal;
        this.receiptUrl = receiptUrl;
        this.taxType = new TypeTaxes(taxType);
        this.vatTotal = vatTotal;
        this.taxes = new ArrayList<>(taxes);
    }

    public CstObjDoc(final CstObjDoc doc) {
        // Copies every field through the full constructor; the lists become new lists, but the
        // CstObjProductToDoc and CstObjOrder objects inside them are the same instances as in the
        // source.
        this(doc.id, doc.name, doc.uuid, doc.docType, doc.number, doc.fromCntr, doc.toCntr, doc.sum, doc.products,
                doc.date, doc.subtotal, doc.discountSum, doc.discountRatio, doc.qty, doc.status, doc.deleted,
                doc.userName, doc.user, doc.comment, doc.discountPercent, doc.state, doc.orders, doc.subType, doc.price,
                doc.remark, doc.vatSum, doc.shift, doc.register, doc.bankAccountPay, doc.paid, doc.ordersSum, doc.fiscal, doc.receiptUrl,
                doc.taxType, doc.vatTotal, doc.taxes);
    }

    /**
     * Expands one kit line into JSON lines for its components, recursing into nested kits, each
     * tagged with idPar as id_parent; components missing from the catalog in
     * UtilsNetwork.getProducts() are skipped.
     */
    private JSONArray KitArray(CstObjProductToDoc incProd, int qSign, String idPar) {
        JSONArray productArr = new JSONArray();
        int sub = 0;
        double subKit = 0.0d;
        for (CstObjProductToKit set : incProd.getProduct().getKitItems().values()) {
            // sub counts positions among all kit items, so end marks the last item in the map's
            // order whether or not its product is found.
            sub += 1;
            boolean end = sub == incProd.getProduct().getKitItems().size();
            if (UtilsNetwork.getProducts().containsKey(set.getId())) {
                CstObjProductToDoc product = new CstObjProductToDoc(new CstObjProduct((CstObjProduct) UtilsNetwork.getProducts().get(set.getId())));
                // A component's price is the kit line price scaled by that component's price
                // ratio, and its quantity is the kit quantity times the component count.
                product.setPrice(incProd.getProduct().getKitPriceRatio(set.getId()) * incProd.getPrice());
                product.setQty(set.getQty() * incProd.getQty());
                product.setDiscountPercent(incProd.getDiscountPercent());
                // subKit collects the component sums so the last one can absorb the rounding gap:
                // with a kit sum of 100 and three components of 33.33, subKit is 99.99 and the
                // last becomes 33.33 + 100 - 99.99 = 34.34 minus 1, that is 33.34, making the
                // parts total exactly 100.
                subKit += product.getSum();
                if (end) {
                    product.setSum((product.getSum() + incProd.getSum()) - subKit);
                }
                if (set.getType().getType() == Enums.Products.SET) {
                    // A nested kit is expanded with the adjusted component as its parent line,
                    // passing the same idPar, so every deeper component still names the top-level
                    // kit.
                    JSONArray arrKitProducts = KitArray(product, qSign, idPar);
                    for (int j = 0; j < arrKitProducts.length(); j++) {
                        if (arrKitProducts.optJSONObject(j) != null) {
                            productArr.put(arrKitProducts.optJSONObject(j));
                        }
                    }
                } else {
                    try {
                        JSONObject productObject = new JSONObject();
                        productObject.put("_id", product.getProduct().getId());
                        // qSign turns the stored signed quantity back into the server sign;
                        // formatTrimmed and parse round-trip the value through text before it goes
                        // into the JSON.
                        productObject.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(Double.valueOf(product.getQty() * ((double) qSign)))));
                        // Money values are formatted to two decimals and parsed back, so the JSON
                        // carries doubles rounded to cents.
                        productObject.put("price", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getPrice(), 2)));
                        productObject.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getSubtotal(), 2)));
                        productObject.put("discount_sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getDiscountSum(), 2)));
                        productObject.put("discount_percent", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getDiscountPercent(), 2)));
                        productObject.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getSum(), 2)));
                        JSONObject productJSON = new JSONObject();
                        productJSON.put("name", product.getProduct().getName());
                        productJSON.put("sku", product.getProduct().getSku());
                        productJSON.put("barcode", product.getProduct().getBarcode());
                        productJSON.put("unit", product.getProduct().getUnit());
                        productJSON.put("cost", product.getProduct().getCost().doubleValue());
                        JSONObject groupJSON = new JSONObject();
                        JSONArray propArr = new JSONArray();
                        for (String key : product.getProduct().getProperties().keySet()) {
                            JSONObject nameVal = new JSONObject();
                            nameVal.put("key", key);
                            nameVal.put("value", product.getProduct().getProperties().get(key).trim());
                            propArr.put(nameVal);
                        }
                        groupJSON.put("property", propArr);
                        groupJSON.put("_id", product.getProduct().getGroupId());
                        groupJSON.put("name", product.getProduct().getGroupName());
                        // The group object is copied through its string form before it is attached
                        // to the product.
                        productJSON.put("group", new JSONObject(groupJSON.toString()));
                        JSONArray catArr = new JSONArray();
                        // A HashSet removes duplicate category ids, so the array order follows the
                        // set, not the product's list.
                        HashSet<String> categories = new HashSet<>();
                        for (String leaf : product.getProduct().getCategories()) {
                            categories.add(leaf);
                        }
                        for (String catid : categories) {
                            catArr.put(catid);
                        }
                        productJSON.put("categories", catArr);
                        productJSON.put("type", product.getProduct().getTypeName());
                        productJSON.put("container", product.getProduct().getContainer());
                        productJSON.put("id_parent", idPar);

                        productObject.put("product", productJSON);
                        productArr.put(productObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return productArr;
    }

    /**
     * Returns null when the validator rejects the object, when the type or counterparties are
     * unusable, or when a required field throws; the products, orders and payments blocks after
     * that fail on their own and still return the document.
     */
    public static CstObjDoc fromJson(JSONObject json) {
        if (!UtilsValidator.hasIdAndType(json)) return null;

        CstObjDoc doc;
        int qSign;
        try {
            // _id and type are read with getString, so a missing one throws and is handled by the
            // outer catch, which returns null.
            doc = new CstObjDoc(json.getString("_id"), new TypeDoc(json.getString("type")));

            doc.setName(doc.getDocType().getName());

            try {
                // A missing or malformed from or to block is only logged; that counterparty keeps
                // the constructor's empty default, and the validation below decides whether the
                // document survives.
                JSONObject jsonObject = json.getJSONObject("from");
                doc.setFromCntr(new CstObjCntr(jsonObject.getString("_id"), jsonObject.optString("name", ""), new TypeCntr(jsonObject.getString("type"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jsonObject = json.getJSONObject("to");
                doc.setToCntr(new CstObjCntr(jsonObject.getString("_id"), jsonObject.optString("name", ""), new TypeCntr(jsonObject.getString("type"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // JSON null and a missing key both give "", which matters because setSubType switches
            // on the value.
            doc.setSubType(json.isNull("sub_type") ? "" : json.optString("sub_type", ""));
            doc.setPrice(json.isNull("price") ? "" : json.optString("price", ""));
            // setSubType above may already have replaced the doc type for in, out and inventory,
            // so this test sees the type after that switch.
            if (doc.getDocType().getType() == Enums.Docs.CHANGE) {
                if (doc.getFromCntr().getCntrType().getType() == Enums.Cntrs.NONE) return null;

                switch (doc.getSubType()) {
                    case "in":
                        doc.setName(App.getContext().getString(R.string.lbl_in_change));
                        break;
                    case "inventory":
                        doc.setName(App.getContext().getString(R.string.lbl_inventory2));
                        break;
                    case "out":
                        doc.setName(App.getContext().getString(R.string.lbl_out_change));
                        break;
                }
            } else {
                if (doc.getDocType().getType() == Enums.Docs.NONE) return null;
                // a till's walk-in sale names no client: it comes without `to`
                if (doc.getFromCntr().getCntrType().getType() == Enums.Cntrs.NONE || doc.getToCntr().getCntrType().getType() == Enums.Cntrs.NONE && !(doc.isSale() && json.isNull("to"))) return null;
            }

            // -1 for a sale, purchase return, movement or outgoing change, +1 otherwise; toJson
            // uses the same rule, so quantities survive a round trip.
            qSign = doc.isSale() || doc.isReturnPurchase() || doc.isMovement() || doc.isChangeOut() ? -1 : 1;

            doc.setNumber(json.optString("number", ""));
            doc.setUuid(json.optString("uuid", UUID.randomUUID().toString()));
            doc.setSubtotal(json.optDouble("sub", 0.0));
            doc.setSum(json.optDouble("sum", 0.0));
            doc.setDiscountPercent(json.optDouble("discount_percent", 0.0));
            // Must follow setSubtotal and setSum: setDiscountSum caps the discount at the subtotal
            // and recomputes the ratio and the sum, for example sub 120 and sum 100 give a
            // discount of 20, ratio 16.67 and sum 100 again.
            doc.setDiscountSum(doc.getSubtotal() - doc.getSum());
            doc.setQty(json.optDouble("qty", 0.0) * qSign);
            doc.setStatus(json.optBoolean("status", true));
            doc.setState(json.optInt("state", 0));
            doc.setDeleted(json.optBoolean("deleted", false));
            doc.setDate(json.optLong("date", 0));
            // Keeps the difference between an absent or null vat_sum (null) and a zero one.
            doc.setVatSum(json.isNull("vat_sum") ? null : json.optDouble("vat_sum", 0.0));
            doc.setTaxType(new TypeTaxes(json.optString("tax_type", "include")));
            doc.setVatTotal(json.optDouble("tax_total", 0.0));
            JSONArray jsonTaxes = json.optJSONArray("taxes");
            // Taxes are appended to the empty list made by the constructor; null entries are
            // skipped.
            if (jsonTaxes != null)
                for (int i = 0; i < jsonTaxes.length(); i++) {
                    JSONObject tax = jsonTaxes.optJSONObject(i);
                    if (tax != null)
                        doc.getTaxes().add(V4ProductTax.Companion.fromJson(tax));
                }

            doc.setUser(json.optString("_user"));
            // The display name comes from the cached staff map; an unknown or empty user id gives
            // an empty name.
            CstObjStaff staff = (CstObjStaff) UtilsNetwork.getStaff().get(doc.getUser());
            doc.setUserName(staff != null ? staff.getName() : "");
            doc.setComment(json.isNull("comment") ? "" : json.optString("comment", ""));
            doc.setShift(json.isNull("_shift") ? "" : json.optString("_shift", ""));
            doc.setRegister(json.isNull("_register") ? "" : json.optString("_register", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // A non-object entry makes CstObjProductToDoc.fromJson receive null; whatever it
            // returns, any exception here stops the rest of the lines but keeps the document.
            JSONArray prods = json.optJSONArray("products");
            if (prods != null) {
                for (int i = 0; i < prods.length(); i++) {
                    CstObjProductToDoc prod = CstObjProductToDoc.fromJson(prods.optJSONObject(i));
                    // Lines with a parent id are left out, so only top-level lines are kept;
                    // toJson appends kit component lines again from each kit line.
                    if (prod != null && !prod.hasParentId()) {
                        prod.setQtyAndFlag(prod.getQty() * qSign, false);

                        doc.getProducts().add(prod);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ArrayList<CstObjOrder> orders = new ArrayList<>();

            final JSONArray jsonArray = json.optJSONArray("orders");
            if (jsonArray != null) {
                final int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    // CstObjOrder.fromJson is given an _id even when the server sent none, filled
                    // as "".
                    if (!obj.has("_id"))
                        obj.put("_id", "");

                    CstObjOrder order = CstObjOrder.fromJson(obj);
                    if (order != null) {
                        orders.add(order);
                    }
                }

                // The orders list is replaced only when an orders array is present; if anything
                // throws inside this block the document keeps its earlier orders.
                doc.setOrders(orders);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        doc.setBankAccountPay(json.optBoolean("bank_account_pay", false));

        try {
            // Without a payments object the exception is logged and the constructor defaults stay:
            // ordersSum 0 and paid true.
            JSONObject jsonObject = json.getJSONObject("payments");
            doc.setOrdersSum(jsonObject.optDouble("orders_sum", 0.0));
            doc.setPaid(jsonObject.optBoolean("paid", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doc.setFiscal(json.optBoolean("fiscal", false));
        doc.setReceiptUrl(json.optString("receipt_url", ""));

        return doc;
    }

    /**
     * Clamps to the range 0 to 100 and treats null as 0 before rounding to two decimals, so 120
     * becomes 100 and -5 becomes 0.
     */
    public void setDiscountPercent(Double percent) {
        if (percent == null || percent < 0) percent = 0.0D;
        if (percent > 100) percent = 100.0D;
        this.discountPercent = UtilsConverter.round2(percent);
    }

    /**
     * The live list, not a copy; fromJson and distributeDiscount change lines through it.
     */
    public ArrayList<CstObjProductToDoc> getProducts() {
        return products;
    }

    public void setOrders(ArrayList<CstObjOrder> orders) {
        this.orders = new ArrayList<>(orders);
    }

    public int getProductCount() {
        return products != null ? products.size() : 0;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getNumber() {
        return number;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public ArrayList<CstObjOrder> getOrders() {
        return orders;
    }

    /**
     * Lines are keyed by product id, compared ignoring case, and the stored line is always a copy
     * of the argument.
     */
    public void putProductLine(CstObjProductToDoc line) {
        String lineId = line.getProduct().getId();
        boolean exists = false;
        for (int i = 0, qlty = products.size(); i < qlty; i++) {
            if (products.get(i).getProduct().getId().equalsIgnoreCase(lineId)) {
                // A zero quantity removes an existing line, except in an inventory change, where a
                // counted zero is a real result and the line is kept.
                if (line.getQty() == 0 && (docType.getType() != Enums.Docs.CHANGE || !TextUtils.equals(subType, "inventory"))) {
                    products.remove(i);
                } else {
                    products.set(i, new CstObjProductToDoc(line));
                }
                exists = true;
                break;
            }
        }
        // A new line is added only with a non-zero quantity, or in an inventory change where zero
        // is allowed.
        if (!exists && (line.getQty() != 0 || (docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "inventory"))))
            products.add(new CstObjProductToDoc(line));
    }

    public String getRemark() {
        return remark;
    }

    public void setQty(Double qty) {
        this.qty = qty;
    }

    /**
     * Builds a summary object of type, totals, line count, state label and flags, plus waiting as
     * given; any exception is logged and the object is returned with whatever was put before it.
     */
    public JSONObject toSyncJson(long waiting) {
        JSONObject jsonObj = new JSONObject();

        try {
            // A change document gets one of four sync types by subtype; a change with any other
            // subtype, such as revaluation or correction, is written with no type key.
            if (getDocType().getType() == Enums.Docs.CHANGE) {
                if (isPlainChange()) {
                    jsonObj.put("type", "changes");
                }
                if (isChangeInventory())
                {
                    jsonObj.put("type", "changes_inventory");
                }
                if (isChangeIn())
                {
                    jsonObj.put("type", "changes_in");
                }
                if (isChangeOut())
                {
                    jsonObj.put("type", "changes_out");
                }
            } else {
                jsonObj.put("type", getDocType().getKey());
            }
            jsonObj.put("sum", getSum());
            jsonObj.put("discount", getDiscountSum());
            jsonObj.put("lines", getProductCount());
            jsonObj.put("status", getStatus());
            switch (getState()) {
                case 0:
                    jsonObj.put("state", "без статуса");
                    break;
                case 1:
                    jsonObj.put("state", "новый");
                    break;
                case 2:
                    jsonObj.put("state", "в работе");
                    break;
                case 3:
                    jsonObj.put("state", "закрыт");
                    break;
                case 4:
                    jsonObj.put("state", "отменен");
                    break;
            }
            jsonObj.put("barcodeScann", false);
            jsonObj.put("savePrint", false);
            jsonObj.put("pastedExcel", false);
            jsonObj.put("waiting", waiting);
            // True when the document date, converted from seconds to milliseconds, falls on a
            // different day from now.
            jsonObj.put("dateChange", UtilsConverter.toDateOnly(UtilsTimeProvider.now()) == UtilsConverter.toDateOnly(getDate() * 1000L) ? false : true);
            JSONArray jsonArray = new JSONArray();
            // content lists each distinct product type key among the lines once, in set order.
            Set<String> tmpSet = new HashSet<>();
            for (CstObjProductToDoc prod : getProducts()) {
                tmpSet.add(prod.getProduct().getProductType().getKey());
            }
            for (String item : tmpSet) {
                jsonArray.put(item);
            }
            jsonObj.put("content", jsonArray);
            jsonObj.put("onlineKassa", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Double getQty() {
        return qty;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public int getState() {
        return state;
    }

    /**
     * Besides storing the value, "inventory", "in" and "out" replace the doc type with codes 61,
     * 62 and 63; any other value leaves the doc type as it was.
     */
    public void setSubType(String subType) {
        this.subType = subType;
        switch (subType) {
            case "inventory":
                setDocType(new TypeDoc(61));
                break;
            case "in":
                setDocType(new TypeDoc(62));
                break;
            case "out":
                setDocType(new TypeDoc(63));
                break;
        }
    }

    public boolean getStatus() {
        return status;
    }

    public void setSum(Double sum) {
        // Rounded to two decimals on every set, unlike the subtotal.
        this.sum = UtilsConverter.round2(sum);
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public void setOrdersSum(Double ordersSum) {
        this.ordersSum = ordersSum;
    }

    public String getSubType() {
        return subType;
    }

    public void setVatTotal(Double vatTotal) {
        this.vatTotal = vatTotal;
    }

    public Double getSum() {
        return sum;
    }

    public void setTaxType(TypeTaxes type) {
        this.taxType = new TypeTaxes(type);
    }

    public Double getOrdersSum() {
        return ordersSum;
    }

    public void setTaxes(ArrayList<V4ProductTax> taxes) {
        this.taxes = new ArrayList<>(taxes);
    }

    public Double getVatTotal() {
        return vatTotal;
    }

    public void setToCntr(CstObjCntr cntr) {
        this.toCntr = new CstObjCntr(cntr);
    }

    public TypeTaxes getTaxType() {
        return taxType;
    }

    public void setDocType(TypeDoc type) {
        // Rebuilt from the type's code, so the document never holds the caller's TypeDoc instance.
        this.docType = new TypeDoc(type.getCode());
    }

    public ArrayList<V4ProductTax> getTaxes() {
        return taxes;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CstObjCntr getToCntr() {
        // An absent counterparty gives a fresh empty one, so changes made to that result are not
        // kept.
        return toCntr != null ? toCntr : new CstObjCntr();
    }

    public void setVatSum(Double vatSum) {
        this.vatSum = vatSum;
    }

    public TypeDoc getDocType() {
        return docType;
    }

    public String getUuid() {
        return uuid;
    }

    public Double getVatSum() {
        return vatSum;
    }

    public void setAuthor(String name) {
        setUserName(name);
    }

    /** Direction of a stock change: "in", "out" or "inventory". */
    public void setDirection(String direction) {
        setSubType(direction);
    }

    /** Which price the lines take ("price", "store"). */
    public void setPriceType(String priceType) {
        setPrice(priceType);
    }

    /** Kind of write-off, e.g. "internal". */
    public void setOutType(String outType) {
        this.outType = outType;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The store the document works on: source of a sale or change, target of a purchase or movement. */
    public void setStore(CstObjStore store) {
        // A sale return also goes to the target side; any other type, including NONE and CHANGE,
        // sets the source.
        switch (docType.getType()) {
            case MOVEMENT:
            case RETURN_SALE:
            case PURCHASE:
                setToCntr(store);
                break;
            default:
                setFromCntr(store);
                break;
        }
    }

    public Double getDiscount() {
        // Returns the discount percent, not the discount sum.
        return getDiscountPercent();
    }

    public double getTaxSum() {
        // Zero when no VAT sum is known.
        return vatSum != null ? vatSum : 0.0;
    }

    public JSONObject toStatisticsJson(long waiting) {
        return toSyncJson(waiting);
    }

    public boolean isInventory() {
        return isChangeInventory();
    }

    public boolean isInOutChange() {
        return isChangeIn() || isChangeOut();
    }

    /** Stock taken in without a purchase. */
    public boolean isCapitalization() {
        return isChangeIn();
    }

    /** Stock written off. */
    public boolean isRecycling() {
        return isChangeOut();
    }

    public boolean isRevaluation() {
        return docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "revaluation");
    }

    public boolean isCorrection() {
        return docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "correction");
    }

    public boolean isPlainChange() {
        return docType.getType() == Enums.Docs.CHANGE && subType.isEmpty();
    }

    public boolean isChangeIn() {
        return docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "in");
    }

    public boolean isChangeInventory() {
        return docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "inventory");
    }

    public boolean isMovement() {
        return docType.getType() == Enums.Docs.MOVEMENT;
    }

    public boolean isChangeOut() {
        return docType.getType() == Enums.Docs.CHANGE && TextUtils.equals(subType, "out");
    }

    public boolean getPaidFlag() {
        return paid;
    }

    /**
     * An empty query matches everything. Otherwise the query is split on punctuation and
     * whitespace and matches if any line's product matches those words; failing that, the whole
     * query is looked for, case-insensitively, in the name or number.
     */
    public boolean matchesSearch(String query) {
        if (TextUtils.isEmpty(query)) return true;

        String[] words = Pattern.compile("[-+,.:;*_\\s]").split(query);
        for (CstObjProductToDoc doc : products) {
            if (doc.getProduct().matchesWords(words)) return true;
        }
        return name.toLowerCase().contains(query.toLowerCase()) || number.toLowerCase().contains(query.toLowerCase());
    }

    public boolean isPurchase() {
        return docType.getType() == Enums.Docs.PURCHASE;
    }

    public boolean isReturnPurchase() {
        return docType.getType() == Enums.Docs.RETURN_PURCHASE;
    }

    /**
     * Pushes the document discount percent onto the lines, then, when every line took it, moves
     * the leftover of the discount sum onto one line.
     */
    public void distributeDiscount() {
        if (products.isEmpty()) return;
        boolean needDist = true;
        double sumDscs = 0.0D;
        for (CstObjProductToDoc product : getProducts()) {
            // A line keeps its product's own discount when that is equal or larger; one such line
            // cancels the leftover step below.
            if (getDiscountPercent() > product.getProduct().getDiscount()) {
                product.setDiscountPercent((UtilsConverter.round2(getDiscountPercent())));
            } else {
                product.setDiscountPercent((UtilsConverter.round2(product.getProduct().getDiscount())));
                needDist = false;
            }
            sumDscs += product.getDiscountSum();
        }
        // Stops when nothing is left over, compared exactly as doubles.
        if (!needDist || getDiscountSum().doubleValue() == sumDscs)
            return;
        // The leftover goes whole onto the first line whose sum exceeds it: with a discount sum of
        // 10.00 and line discounts adding to 9.99, the first line with a sum above 0.01 gets 0.01
        // more; if no line qualifies, nothing is added.
        double dsc = getDiscountSum() - sumDscs;
        for (CstObjProductToDoc product : getProducts()) {
            if (product.getSum() > dsc) {
                product.setDiscountSum(product.getDiscountSum() + dsc);
                return;
            }
        }
    }

    public boolean isReturnSale() {
        return  docType.getType() == Enums.Docs.RETURN_SALE;
    }

    /**
     * Sets every line price from its product according to the price mode; the "store" mode reads
     * the price for the source counterparty's id, and an unknown mode sets zero.
     */
    public void resetLinePrices() {
        if (products == null || products.isEmpty()) return;

        for (CstObjProductToDoc doc : products) {
            switch (price) {
                case "purchase":
                    doc.setPrice(doc.getProduct().getPurchasePrice());
                    break;
                case "cost":
                    doc.setPrice(doc.getProduct().getCost());
                    break;
                case "store":
                    doc.setPrice(doc.getProduct().getStorePrice(getFromCntr().id));
                    break;
                case "price":
                    doc.setPrice(doc.getProduct().getPrice());
                    break;
                default:
                    doc.setPrice(0.0D);
                    break;
            }
        }
    }

    public boolean isSale() {
        return docType.getType() == Enums.Docs.SALE;
    }

    /**
     * Rebuilds all totals from the lines: every total is reset first, so an empty document ends
     * with zeros, a null vatSum and no taxes.
     */
    public void recalculateTotals() {
        subtotal = 0.0D;
        discountSum = 0.0D;
        discountRatio = 0.0D;
        sum = 0.0D;
        qty = 0.0D;
        vatSum = null;
        vatTotal = 0.0D;
        setTaxes(new ArrayList<>());

        if (products.isEmpty()) return;

        // Taxes are computed only for a sale, using the source store, or a sale return, using the
        // target store, and only when that store is in the cached store map.
        CstObjStore storeTax = null;
        switch ((getDocType().getType())) {
            case SALE:
                storeTax = (CstObjStore) UtilsNetwork.getStores().get(getFromCntr().getId());
                break;
            case RETURN_SALE:
                storeTax = (CstObjStore) UtilsNetwork.getStores().get(getToCntr().getId());
                break;
        }

        HashMap<Object, V4ProductTax> taxesSaved = new HashMap<>();
        for (CstObjProductToDoc product : products) {
            //----------TAXES----------------------------------------------------------------------------------------
            if (!product.getProduct().isTaxFree() && storeTax != null) {
                product.getTaxes().clear();
                product.setTaxTotal(0.0D);
                ArrayList<V4ItemTax> taxes = new ArrayList<>();
                // A product's own taxes win; a product with none uses the store's tax list.
                if (product.getProduct().getTaxes().isEmpty()) taxes = storeTax.getTaxes();
                else taxes = product.getProduct().getTaxes();

                Double sum = product.getSum();
                // In INCLUDE mode the line sum already holds the tax, so the base is found by
                // dividing by one plus the summed rates: a sum of 120 with one 20 rate gives a
                // base of 100. In other modes the base is the line sum itself.
                if (taxType.getType() == Enums.TaxesType.INCLUDE) {
                    Double percentVat = 0.0D;
                    for (final V4ItemTax itemTax : taxes) {
                        percentVat += itemTax.getRate();
                    }
                    sum = product.getSum() / (percentVat / 100 + 1);
                }

                for (final V4ItemTax itemTax : taxes) {
                    // Each tax is computed on that base and its amount added to the line's tax
                    // total and to the per-id running total.
                    V4ProductTax productTax = V4ProductTax.Companion.builder().rate(itemTax.getRate()).taxType(getTaxType()).name(itemTax.getName()).id(itemTax.getId()).build();
                    productTax.calculate(sum);
                    product.setTaxTotal(product.getTaxTotal() + productTax.getAmount());
                    product.getTaxes().add(productTax);
                    // The first time a tax id appears a clone is stored, so later additions change
                    // the document total and not the line's own tax object.
                    if (taxesSaved.containsKey(productTax.getId()))
                        taxesSaved.get(productTax.getId()).setAmount(taxesSaved.get(productTax.getId()).getAmount() + productTax.getAmount());
                    else
                        taxesSaved.put(itemTax.getId(), (V4ProductTax) productTax.clone());
                }
                // vatTotal sums the line tax totals and is added to the sum later only in EXCLUDE
                // mode.
                vatTotal += product.getTaxTotal();
            }
            Double vatSumPrLine = product.getVatSum();
            if (vatSumPrLine != null) {
                if (vatSum == null) vatSum = 0.0D;
                vatSum += vatSumPrLine;
            }
            // Line values are rounded before summing, and the quantity total adds absolute values,
            // so signed quantities do not cancel out.
            subtotal += UtilsConverter.round2(product.getSubtotal());
            discountSum += UtilsConverter.round2(product.getDiscountSum());
            qty += UtilsConverter.round3(Math.abs(product.getQty()));
        }
        setTaxes(new ArrayList<>(taxesSaved.values()));
        // With a zero subtotal the ratio and sum stay at zero, which also avoids dividing by zero.
        if (subtotal == 0.0D) return;
        // Example: subtotal 200 and discount 20 give ratio 10 and sum 180; in EXCLUDE mode a
        // vatTotal of 36 makes the sum 216.
        discountRatio = UtilsConverter.round2((discountSum * 100.0D) / subtotal);
        sum = UtilsConverter.round2(subtotal - discountSum);
        if (taxType.getType() == Enums.TaxesType.EXCLUDE) {
            sum = UtilsConverter.round2(sum + vatTotal);
        }
    }

    public boolean hasShiftRegister() {
        // True only when both the shift and the register are non-empty.
        return !shift.isEmpty() && !register.isEmpty();
    }

    /**
     * Removes the first line whose product id matches, ignoring case; returns false when none
     * matches.
     */
    public boolean removeProduct(String productId) {
        CstObjProductToDoc selectedLine = null;
        for (CstObjProductToDoc product : products) {
            if (product.getProduct().getId().equalsIgnoreCase(productId)) {
                selectedLine = product;
                break;
            }
        }
        return selectedLine != null && products.remove(selectedLine);
    }

    /**
     * Serialises the document for the server and returns null on a JSONException. Quantities are
     * multiplied by the same qSign as in fromJson, and each kit line is followed in the array by
     * its component lines only after they are added, since components are put before the kit line
     * itself.
     */
    public JSONObject toJson() {
        JSONObject doc = new JSONObject();
        int qSign = (isSale() || isReturnPurchase() || isMovement() || isChangeOut()) ? -1 : 1;
        try {
            JSONArray productArr = new JSONArray();
            for (CstObjProductToDoc product : getProducts()) {
                JSONObject productObject = new JSONObject();
                productObject.put("_id", product.getProduct().getId());
                productObject.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(Double.valueOf(product.getQty() * ((double) qSign)))));
                productObject.put("price", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getPrice(), 2)));
                productObject.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getSubtotal(), 2)));
                productObject.put("discount_sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getDiscountSum(), 2)));
                productObject.put("discount_percent", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getDiscountPercent(), 2)));
                productObject.put("discountProduct", product.getProduct().getDiscount());
                productObject.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getSum(), 2)));
                productObject.put("vat", product.getProduct().getVat() == null ? JSONObject.NULL : product.getProduct().getVat());
                // The line VAT sum goes out only for a sale, while the tax list and totals go out
                // for both a sale and a sale return.
                if (getDocType().getType() == Enums.Docs.SALE) {
                    productObject.put("vat_sum", product.getVatSum() != null ? Double.parseDouble(UtilsConverter.formatFixedBoxed(product.getVatSum(), 2)) : JSONObject.NULL);
                }
                if (isSale() || isReturnSale()) {
                    productObject.put("tax_free", product.getProduct().isTaxFree());
                    productObject.put("tax_total", product.getTaxTotal());
                    JSONArray arrTax = new JSONArray();
                    for (V4ProductTax tax : product.getTaxes())
                        arrTax.put(tax.toJson());
                    productObject.put("taxes", arrTax);
                }
                productObject.put("counted", product.getCounted());

                JSONObject prices = new JSONObject();
                prices.put("cost", product.getProduct().getCost());
                prices.put("purchase", product.getProduct().getPurchasePrice());
                prices.put("price", product.getProduct().getPrice());

                productObject.put("prices", prices);

                // A pack block is written only when the line's pack name differs from the
                // product's unit.
                if (!product.getPackName().equals(product.getProduct().getUnit())) {
                    JSONObject jsonPack = new JSONObject();
                    jsonPack.put("name", product.getPackName());
                    jsonPack.put("qty", product.getPackQty());
                    productObject.put("pack", jsonPack);
                }

                JSONObject productJSON = new JSONObject();
                productJSON.put("name", product.getProduct().getName());
                productJSON.put("sku", product.getProduct().getSku());
                productJSON.put("barcode", product.getProduct().getBarcode());
                productJSON.put("code", product.getProduct().getCode());
                productJSON.put("unit", product.getProduct().getUnit());
                productJSON.put("cost", product.getProduct().getCost().doubleValue());

                JSONArray picArr = new JSONArray();
                for (String url : product.getProduct().getPics()) {
                    picArr.put(url);
                }
                productJSON.put("pic", picArr);

                JSONObject groupJSON = new JSONObject();
                JSONArray propArr = new JSONArray();
                for (String key : product.getProduct().getProperties().keySet()) {
                    JSONObject nameVal = new JSONObject();
                    nameVal.put("key", key);
                    nameVal.put("value", product.getProduct().getProperties().get(key).trim());
                    propArr.put(nameVal);
                }
                groupJSON.put("property", propArr);
                groupJSON.put("_id", product.getProduct().getGroupId());
                groupJSON.put("name", product.getProduct().getGroupName());
                productJSON.put("group", new JSONObject(groupJSON.toString()));

                JSONArray catArr = new JSONArray();
                HashSet<String> categories = new HashSet<>();
                categories.addAll(product.getProduct().getCategories());

                for (String catid : categories) {
                    catArr.put(catid);
                }
                productJSON.put("categories", catArr);
                productJSON.put("type", product.getProduct().getTypeName());
                productJSON.put("container", product.getProduct().getContainer());

                JSONArray taxesArr = new JSONArray();
                // Only the tax ids are written here; the computed amounts are in the line's taxes
                // array above.
                for (V4ItemTax tax : product.getProduct().getTaxes()) {
                    taxesArr.put(tax.getId());
                }
                productJSON.put("taxes", taxesArr);

                productObject.put("uuid", product.getUuid());

                // Kit components are appended to the array at this point, before the kit line
                // itself is put below; container_count records how many were added.
                if (product.getProduct().getProductType().getType() == Enums.Products.SET) {
                    int i = 0;
                    JSONArray arrKitProducts = KitArray(product, qSign, product.getProduct().getId());
                    for (int j = 0; j < arrKitProducts.length(); j++) {
                        if (arrKitProducts.optJSONObject(j) != null) {
                            productArr.put(arrKitProducts.optJSONObject(j));
                            i += 1;
                        }
                    }
                    productJSON.put("container_count", i);
                }

                productObject.put("product", productJSON);
                productArr.put(productObject);
            }
            JSONObject fromJSON = new JSONObject();
            fromJSON.put("_id", getFromCntr().getId());
            fromJSON.put("name", getFromCntr().getName());
            fromJSON.put("type", getFromCntr().getCntrType().getKey());
            doc.put("from", fromJSON);

            // A change document has no target, so to is written only for other types.
            if (getDocType().getType() != Enums.Docs.CHANGE) {
                JSONObject toJSON = new JSONObject();
                toJSON.put("_id", getToCntr().getId());
                toJSON.put("name", getToCntr().getName());
                toJSON.put("type", getToCntr().getCntrType().getKey());
                doc.put("to", toJSON);
            }

            String storeId = "";
            // The store is the target for a movement, sale return or purchase, the source for a
            // sale, purchase return or change, and empty for any other type.
            switch (getDocType().getType()) {
                case MOVEMENT:
                case RETURN_SALE:
                case PURCHASE:
                    storeId = getToCntr().getId();
                    break;
                case SALE:
                case RETURN_PURCHASE:
                case CHANGE:
                    storeId = getFromCntr().getId();
                    break;
            }

            // Unlike toSyncJson, a change is written with its plain type key, and the subtype goes
            // separately as sub_type.
            doc.put("type", getDocType().getKey());
            doc.put("store", storeId);
            doc.put("products", productArr);
            doc.put("status", getStatus());
            doc.put("state", getState());
            doc.put("sub", getSubtotal());
            doc.put("discount_sum", 0.0);
            doc.put("discount_percent", getDiscountPercent());
            doc.put("sum", getSum());
            // The document quantity is signed back with qSign, as in each line.
            doc.put("qty", getQty() * qSign);
            doc.put("date", getDate());
            doc.put("comment", getComment());
            doc.put("currency", UtilsStatic.getCurrency());
            doc.put("sub_type", getSubType());
            if (getDocType().getType() == Enums.Docs.SALE || getDocType().getType() == Enums.Docs.RETURN_SALE) {
                doc.put("vat_sum", getVatSum() != null ? Double.parseDouble(UtilsConverter.formatFixedBoxed(getVatSum(), 2)) : JSONObject.NULL);

                doc.put("tax_type", getTaxType() != null ? getTaxType().getName() : "include");
                doc.put("tax_total", getVatTotal());
                JSONArray arrTax = new JSONArray();
                for (V4ProductTax tax : getTaxes())
                {
                    arrTax.put(tax.toJson());
                }
                doc.put("taxes", arrTax);
            }
            doc.put("price", getPrice());
            // User, number and uuid are left out when empty.
            if (!getUser().isEmpty()) {
                doc.put("_user", getUser());
            }
            if (!getNumber().isEmpty()) {
                doc.put("number", getNumber());
            }
            if (!TextUtils.isEmpty(getUuid())) {
                doc.put("uuid", getUuid());
            }

            // Orders that serialise to null are left out of the array.
            if (getOrders() != null) {
                JSONArray orders = new JSONArray();
                for (CstObjOrder order : getOrders()) {
                    JSONObject jsonObj = order.toJson();
                    if (jsonObj != null) {
                        orders.put(jsonObj);
                    }
                }
                doc.put("orders", orders);
            }
            doc.put("bank_account_pay", getBankAccountPay());
            doc.put("fiscal", getFiscal());
            doc.put("receipt_url", getReceiptUrl());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Sets both values rounded, without checking them against each other and without touching the
     * sum.
     */
    public void setDiscountSumAndRatio(Double ds, Double dr) {
        this.discountSum = UtilsConverter.round2(ds);
        this.discountRatio = UtilsConverter.round2(dr);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean getBankAccountPay() {
        return bankAccountPay;
    }

    public void setBankAccountPay(boolean bankAccountPay) {
        this.bankAccountPay = bankAccountPay;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String cmnt) {
        this.comment = cmnt;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Double getDiscountRatio() {
        return discountRatio;
    }

    /**
     * Caps the ratio at 100 and derives the discount sum and sum from the current subtotal:
     * subtotal 200 with ratio 15 gives discount 30 and sum 170. Set the subtotal first.
     */
    public void setDiscountRatio(Double ratio) {
        this.discountRatio = UtilsConverter.round2(ratio > 100.0 ? 100.0 : ratio);
        this.discountSum = UtilsConverter.round2((subtotal * this.discountRatio) / 100.0);
        this.sum = UtilsConverter.round2((subtotal * (100.0 - this.discountRatio)) / 100.0);
    }

    public Double getDiscountSum() {
        return discountSum;
    }

    /**
     * Caps the amount at the subtotal and derives the ratio and sum: subtotal 80 with an amount of
     * 100 gives discount 80, ratio 100 and sum 0; a zero subtotal gives ratio 0.
     */
    public void setDiscountSum(Double amount) {
        this.discountSum = UtilsConverter.round2(amount > subtotal ? subtotal : amount);
        this.discountRatio = UtilsConverter.round2(subtotal != 0.0 ? (discountSum * 100.0) / subtotal : 0.0);
        this.sum = UtilsConverter.round2(subtotal - discountSum);
    }

    public boolean getFiscal() {
        return fiscal;
    }

    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }

    public CstObjCntr getFromCntr() {
        return fromCntr != null ? fromCntr : new CstObjCntr();
    }

    public void setFromCntr(CstObjCntr cntr) {
        this.fromCntr = new CstObjCntr(cntr);
    }

    public void setRegister(String register) {
        this.register = register;
    }

    /**
     * Uses the localised name for in, out and inventory changes, otherwise the type name, and
     * appends " #" and the number when the number is not blank.
     */
    public String getTitle() {
        String title = docType.getName();

        if (docType.getType() == Enums.Docs.CHANGE) {
            switch (this.subType) {
                case "in":
                    title = App.getContext().getString(R.string.lbl_in_change);
                    break;
                case "out":
                    title = App.getContext().getString(R.string.lbl_out_change);
                    break;
                case "inventory":
                    title = App.getContext().getString(R.string.lbl_inventory2);
                    break;
            }
        }

        if (this.number != null && !this.number.trim().isEmpty()) {
            title += " #" + this.number;
        }

        return title;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getRegister() {
        return register;
    }

    /**
     * Keeps the same list instance, so references from getProducts stay valid; the lines are added
     * as given, not copied.
     */
    public void setProducts(ArrayList<CstObjProductToDoc> lines) {
        products.clear();
        products.addAll(lines);
    }

    public String getShift() {
        return shift;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
