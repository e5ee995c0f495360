/*
 * Represents a document seen from one product's point of view. It holds the full document data
 * plus a product copy and three per-product numbers: quantity, quantity after, and price.
 * fromJson2 builds one from a JSON record in two layers. The nested "doc" object carries the
 * document fields. The top-level keys carry the per-product numbers, the deleted flag, the user
 * and the payments. It returns null when identity, type or counterparties are missing or of NONE
 * kind. The constructors pass doc type, counterparties and product through copy constructors and
 * put the product list into a new ArrayList.
 */
package com.mellelor.cstobj;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobjv4.V4ProductTax;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeTaxes;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CstObjDocByProduct extends CstObjDoc {
    /**
     * Per-product values, filled from top-level JSON keys rather than from "doc". They start at
     * 0.0 so the getters give 0.0 instead of null when a key is absent.
     */
    protected Double qty2 = 0.0, qtyAfter = 0.0, price2 = 0.0;
    protected CstObjProduct product = null;

    /**
     * Steps run in a fixed order: identity and type, then counterparties, then kind checks that
     * may return null, then optional fields. Each optional field sits in its own try, so a missing
     * or mistyped key leaves that field at its prior value instead of aborting the parse.
     */
    public static CstObjDocByProduct fromJson2 (JSONObject o) {

        try {
            final JSONObject docball = o.getJSONObject("doc");

            // Rejects the record before any object is built if "doc" lacks an id or a type.
            if (!UtilsValidator.hasIdAndType(docball)) { return null; }

            // The two-argument document goes through the converting constructor, so product starts
            // as an empty product and qty2, qtyAfter and price2 start at 0.0.
            CstObjDocByProduct d = new CstObjDocByProduct(new CstObjDoc(
                    docball.getString("_id"),
                    new TypeDoc(docball.getString("type"))
            ));

            // Default name is the doc type title; CHANGE documents with a known sub_type overwrite
            // it below.
            d.setName(d.getDocType().getTitle());

            try {
                final JSONObject cntrj = docball.getJSONObject("from");
                // A missing or malformed "from" is only logged. The kind checks below still call
                // getFromCntr() and read whatever counterparty the base construction left.
                d.setFromCntr(new CstObjCntr(cntrj.getString("_id"), cntrj.optString("name", ""), new TypeCntr(cntrj.getString("type"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                final JSONObject cntrj = docball.getJSONObject("to");
                // Errors in "to" are ignored silently; CHANGE documents never check the "to"
                // counterparty.
                d.setToCntr(new CstObjCntr(cntrj.getString("_id"), cntrj.optString("name", ""), new TypeCntr(cntrj.getString("type"))));
            } catch (JSONException e) {
            }

            // isNull is tested first, so an explicit JSON null yields "" just as a missing key
            // does; price gets the same treatment.
            d.setSubType(docball.isNull("sub_type") ? "" : docball.optString("sub_type", ""));
            d.setPrice(docball.isNull("price") ? "" : docball.optString("price", ""));

            /** Устанавливаем название документа */
            if (d.getDocType().getKind() == Enums.Docs.CHANGE) {
                // CHANGE documents only need a "from" counterparty of a known kind.
                if (d.getFromCntr().getCntrType().getKind() == Enums.Cntrs.NONE) {
                    return null;
                }

                // Any sub_type other than these three keeps the doc-type title set earlier.
                switch (d.getSubType()) {
                    case "in":
                        d.setName(App.getAppResources().getString(R.string.lbl_in_change));
                        break;

                    case "out":
                        d.setName(App.getAppResources().getString(R.string.lbl_out_change));
                        break;

                    case "inventory":
                        d.setName(App.getAppResources().getString(R.string.lbl_inventory2));
                        break;
                }

            } else {
                if (d.getDocType().getKind() == Enums.Docs.NONE) {
                    return null;
                }

                // Non-CHANGE documents need a known doc kind and both counterparties of a kind
                // other than NONE.
                if (d.getFromCntr().getCntrType().getKind() == Enums.Cntrs.NONE || d.getToCntr().getCntrType().getKind() == Enums.Cntrs.NONE) {
                    return null;
                }
            }

            try {
                d.setNumber(docball.getString("number"));
            } catch (JSONException e) {

            }

            // A record without "uuid" gets a fresh random one, so parsing the same record twice
            // gives two different uuids.
            d.setUuid(docball.optString("uuid", UUID.randomUUID().toString()));

            d.setSubtotal(docball.optDouble("sub", 0.0));
            d.setSum(docball.optDouble("sum", 0.0));
            d.setDiscountPercent(docball.optDouble("discount_percent", 0.0));
            // Discount is derived rather than read. For example, sub 120 and sum 100 give a
            // discount sum of 20. It is not checked against discount_percent.
            d.setDiscountSum(d.getSubtotal() - d.getSum());
            try {
                // This is the document-level quantity from "doc"; the per-product quantity is read
                // from the top-level "qty" further down.
                d.setQty(docball.getDouble("qty"));
            } catch (JSONException e) {

            }

            try {
                d.setStatus(docball.getBoolean("status"));
            } catch (JSONException e) {

            }

            d.setState(docball.optInt("state", 0));

            try {
                // The deleted flag lives on the outer record, not on "doc".
                d.deleted = o.getBoolean("deleted");
            } catch (JSONException e) {

            }

            try {
                d.setDate(docball.getLong("date"));
            } catch (JSONException e) {

            }

            d.setUser(o.optString("_user"));
            // The user id comes from the outer record. If the staff map has no entry for it, the
            // user name becomes "".
            CstObjStaff staff = UtilsNetwork.getStaffMap().get(d.getUser());
            d.setUserName(staff != null ? staff.getName() : "");

            try {
                d.setComment(docball.getString("comment"));
            } catch (JSONException e) {

            }

            try {
                // Top-level "qty", "qty_after" and "price" are the per-product numbers; each stays
                // 0.0 when absent.
                d.qty2 = o.getDouble("qty");
            } catch (JSONException e) {

            }

            try {
                d.qtyAfter = o.getDouble("qty_after");
            } catch (JSONException e) {

            }

            try {
                d.price2 = o.getDouble("price");
            } catch (JSONException e) {

            }

            try {
                // Payments sit on the outer record. When the object is absent, ordersSum and paid
                // keep their earlier values. When it is present without "paid", paid becomes true.
                final JSONObject pay = o.getJSONObject("payments");
                d.setOrdersSum(pay.optDouble("orders_sum", 0.0));
                d.setPaid(pay.optBoolean("paid", true));
            } catch (JSONException e) {

            }

            d.setFiscal(docball.optBoolean("fiscal", false));
            d.setReceiptUrl(docball.optString("receipt_url", ""));

            return d;
        } catch (JSONException e) {
            // Reached when "doc", "_id" or "type" is missing, or on any other JSON error outside
            // the inner try blocks.
            return null;
        }
    }

    public CstObjProduct getProduct() {
        // Returns the stored instance itself, so changes made through it affect this document.
        return product;
    }

    public Double getPrice2() {
        return price2;
    }

    public Double getQty2() {
        return qty2;
    }

    public Double getQtyAfter() {
        return qtyAfter;
    }

    public void setProduct(CstObjProduct product) {
        // Stores a copy, so later changes to the caller's product do not reach this document.
        this.product = new CstObjProduct(product);
    }

    public void setQty2(Double qty2) {
        this.qty2 = qty2;
    }

    public void setQtyAfter(Double qtyAfter) {
        this.qtyAfter = qtyAfter;
    }

    public CstObjDocByProduct(String id, String name, String uuid, TypeDoc docType, String number, CstObjCntr fromCntr, CstObjCntr toCntr, Double sum, ArrayList<CstObjProductToDoc> products, long date, Double subtotal, Double discountSum, Double discountRatio, Double qty, boolean status, boolean deleted, String userName, String user, String comment, double discountPercent, int state, ArrayList<CstObjOrder> orders, String subType, String price, String remark, CstObjProduct product, Double qty2, Double qtyAfter, Double price2, Double vatSum, String shift, String register, boolean bankAccountPay, boolean paid, double ordersSum, boolean fiscal, String receiptUrl, TypeTaxes taxType, Double vatTotal, ArrayList<V4ProductTax> taxes) {
        // The products list must not be null, because the ArrayList copy constructor throws on
        // null. Orders and taxes are passed on as given, without a copy.
        super(id, name, uuid, new TypeDoc(docType), number, new CstObjCntr(fromCntr), new CstObjCntr(toCntr), sum, new ArrayList<CstObjProductToDoc>(products), date, subtotal, discountSum, discountRatio, qty, status, deleted, userName, user, comment, discountPercent, state, orders, subType, price, remark, vatSum, shift, register, bankAccountPay, paid, ordersSum, fiscal, receiptUrl, taxType, vatTotal, taxes);

        // Constructors never leave product null; a missing product becomes an empty one.
        if (product != null) {
            this.product = new CstObjProduct(product);
        } else {
            this.product = new CstObjProduct();
        }

        this.qty2 = qty2;
        this.qtyAfter = qtyAfter;
        this.price2 = price2;
    }


    public CstObjDocByProduct(CstObjDoc docInList) {
        // Converts a plain document that has no per-product data: product null (later replaced by
        // an empty product) and 0.0 for the three per-product numbers. Its doc type,
        // counterparties and product list are copied again by the long constructor.
        this(
                docInList.id, docInList.name, docInList.uuid, docInList.docType, docInList.number,
                docInList.fromCntr, docInList.toCntr, docInList.sum, docInList.products, docInList.date,
                docInList.subtotal, docInList.discountSum, docInList.discountRatio, docInList.qty,
                docInList.status, docInList.deleted, docInList.userName, docInList.user,
                docInList.comment, docInList.discountPercent, docInList.state, docInList.orders,
                docInList.subType, docInList.price, docInList.remark, null, 0.0, 0.0, 0.0,
                docInList.vatSum, docInList.shift, docInList.register, docInList.bankAccountPay,
                docInList.paid, docInList.ordersSum, docInList.fiscal, docInList.receiptUrl,
                docInList.getTaxType(),
                docInList.getVatTotal(), docInList.getTaxes()
        );
    }


}
