/*
 * Represents one product line of a document: a private copy of the product plus its price,
 * quantity, discount, VAT and tax figures, pack unit and stock counts. Each setter that changes
 * price, quantity or discount recomputes the same chain. First subtotal = price × qty, then
 * discountSum and sum from discountPercent, then vatSum as the VAT already contained in sum. Money
 * is rounded by UtilsConverter.round2 and quantity by round3. fromJson builds a line from a JSON
 * record, and the two short constructors funnel into the long one; total, extra and the pack
 * fields are stored as given and stay outside that chain.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;
import com.mellelor.cstobjv4.V4ProductTax;
import com.mellelor.utils.UtilsConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjProductToDoc implements Serializable {

    /**
     * Always held as a copy made through the CstObjProduct copy constructor, so later edits to the
     * caller's product do not reach this line; its VAT drives each vatSum computation.
     */
    private CstObjProduct product;
    private Double price = 0d;
    private Double qty = 0d;
    private String packName = "";
    private Double packQty = 1d;
    private Double subtotal = 0d;
    private Double discountSum = 0d;
    private Double discountPercent = 0d;
    private Double sum = 0d;
    private String parentId = "";
    private Double qtyBefore = 0d;
    private Double qtyAfter = 0d;
    /**
     * Null when the product has no VAT or its VAT is -100, the value that would make the divisor
     * vat + 100 zero.
     */
    private Double vatSum = null;
    private Double extra = 0d;
    private Double total = 0d;

    /**
     * Set true by setQty, addQty and setQtyAndFlag with true; setQtyAndFlag with false leaves it
     * unchanged.
     */
    private boolean counted = true;
    /** Upper bound of the quantity (stock, or the scanned weight) and the quantity first entered. */
    private Double maxQty = Double.MAX_VALUE;
    private Double originalQty = 0d;

    /**
     * Tax figures are stored as given; none of the recomputing setters touch them.
     */
    private Double taxTotal = 0d;
    private ArrayList<V4ProductTax> taxes = new ArrayList<>();

    /**
     * The product constructor generates a random UUID here, and fromJson does so when the record
     * has no uuid key.
     */
    protected String uuid = "";

    /**
     * maxQty and originalQty are not parameters of the long constructor, so they are copied after
     * the delegation.
     */
    public CstObjProductToDoc(CstObjProductToDoc source) {
        this(source.product,
                source.price,
                source.qty,
                source.subtotal,
                source.discountSum,
                source.discountPercent,
                source.sum,
                source.parentId,
                source.qtyBefore,
                source.qtyAfter,
                source.total,
                source.vatSum,
                source.packName,
                source.packQty,
                source.counted,
                source.extra,
                source.taxTotal,
                source.taxes,
                source.uuid);
        this.maxQty = source.maxQty;
        this.originalQty = source.originalQty;
    }

    /**
     * Starts a line for one unit at the product's price, with no discount, the product unit as
     * pack name and a fresh UUID. vatSum is computed unrounded here: price 120 with VAT 20 gives
     * 120 × 20 / 120 = 20.
     */
    public CstObjProductToDoc(CstObjProduct source) {
        this(source, source.getPrice(), 1d, source.getPrice(), 0d, 0d, source.getPrice(), "", 0d, 0d, 0d, source.getVat() != null && source.getVat() != -100d ? source.getPrice() * source.getVat() / (source.getVat() + 100d) : null, source.getUnit(), 1d, true, 0d, 0d, new ArrayList<>(), UUID.randomUUID().toString());
    }

    /**
     * Stores the values without rounding or recomputing the chain, so callers must pass figures
     * that agree. The product is copied, and taxes becomes a new list holding the same
     * V4ProductTax objects; a null taxes argument throws.
     */
    public CstObjProductToDoc(CstObjProduct product, Double price, Double qty, Double subtotal, Double discountSum, Double discountPercent, Double sum, String parentId, Double qtyBefore, Double qtyAfter, Double total, Double vatSum, String packName, Double packQty, boolean counted, Double extra, Double taxTotal, ArrayList<V4ProductTax> taxes, String uuid) {
        this.product = new CstObjProduct(product);
        this.price = price;
        this.qty = qty;
        this.subtotal = subtotal;
        this.discountSum = discountSum;
        this.discountPercent = discountPercent;
        this.sum = sum;
        this.parentId = parentId;
        this.qtyBefore = qtyBefore;
        this.qtyAfter = qtyAfter;
        this.total = total;
        this.vatSum = vatSum;
        this.packName = packName;
        this.packQty = packQty;
        this.counted = counted;
        this.extra = extra;
        this.taxTotal = taxTotal;
        this.taxes = new ArrayList<>(taxes);
        this.uuid = uuid;
    }

    /**
     * Returns null when _id or product is absent or JSON null, when the product does not parse, or
     * on JSONException. The line's _id is written into the nested product object before it is
     * parsed, which modifies the caller's JSON.
     */
    public static CstObjProductToDoc fromJson(JSONObject jsonObject) {
        if (jsonObject.isNull("_id") || jsonObject.isNull("product")) {
            return null;
        }
        try {
            final JSONObject productObject = jsonObject.optJSONObject("product");
            productObject.put("_id", jsonObject.getString("_id"));
            CstObjProduct product = CstObjProduct.fromJson(productObject);
            if (product == null) return null;
            // Line-level vat and prices replace the parsed product's values, so VAT maths on this
            // line uses the record's rate; isNull is also true for an absent key, so a missing vat
            // gives null as well.
            product.setVat(jsonObject.isNull("vat") ? null : jsonObject.optDouble("vat", 0d));
            JSONObject prices = jsonObject.optJSONObject("prices");
            if (prices != null) {
                product.setCost(prices.optDouble("cost", 0d));
                product.setPurchase(prices.optDouble("purchase", 0d));
                product.setPrice(prices.optDouble("price", 0d));
            }
            product.setDiscount(jsonObject.optDouble("discountProduct", 0d));
            product.setDiscount(jsonObject.optDouble("discountProduct", 0d));
            // id_parent is read from the nested product object, not the line, and null or absent
            // becomes an empty string. The random UUID is used only when the uuid key is absent.
            // total starts at 0 and is replaced below.
            CstObjProductToDoc result = new CstObjProductToDoc(product,
                    jsonObject.optDouble("price", 0d),
                    jsonObject.optDouble("qty", 0d),
                    jsonObject.optDouble("sub", 0d),
                    jsonObject.optDouble("discount_sum", 0d),
                    jsonObject.optDouble("discount_percent", 0d),
                    jsonObject.optDouble("sum", 0d),
                    productObject.isNull("id_parent")
                            ? ""
                            : productObject.optString("id_parent", ""),
                    jsonObject.optDouble("qty_before", 0d),
                    jsonObject.optDouble("qty_after", 0d),
                    0d,
                    jsonObject.isNull("vat_sum") ? null : jsonObject.optDouble("vat_sum", 0d),
                    product.getUnit(),
                    1d,
                    jsonObject.optBoolean("counted", true),
                    0d,
                    jsonObject.optDouble("tax_total", 0d),
                    new ArrayList<V4ProductTax>(),
                    jsonObject.optString("uuid", UUID.randomUUID().toString()));

            // Entries of the taxes array that are not objects are skipped.
            JSONArray taxArray  = jsonObject.optJSONArray("taxes");
            JSONObject taxObject;
            if(taxArray != null){
                for( int i = 0; i < taxArray.length(); i++){
                    taxObject = taxArray.optJSONObject(i);
                    if( taxObject != null ) result.getTaxes().add(V4ProductTax.Companion.fromJson(taxObject));
                }
            }

            // total is stock before the document plus this line's quantity, e.g. qty_before 8 and
            // qty 2 give 10.
            result.setTotal(result.getQtyBefore() + result.getQty());

            // A pack object overrides the unit-based pack name and the pack quantity of 1.
            JSONObject packObject = jsonObject.optJSONObject("pack");
            if (packObject != null) {
                result.setPackName(packObject.optString("name", product.getUnit()));
                result.setPackQty(packObject.optDouble("qty", 1d));
            }

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public CstObjProduct getProduct() {
        return product;
    }

    /**
     * Rebuilds subtotal, discountSum, sum and vatSum from the rounded price while keeping the
     * current discountPercent, so a set discount survives a price change.
     */
    public void setPrice(Double price){
        this.price = UtilsConverter.round2(price);
        this.subtotal = UtilsConverter.round2(this.price * qty);
        // The unboxed comparison is also true for -0.0, so a negative zero, e.g. 0 × a negative
        // price, is stored as plain 0.
        if(this.subtotal == 0d) this.subtotal = 0d;
        this.discountSum = UtilsConverter.round2(subtotal * discountPercent / 100d);
        this.sum = UtilsConverter.round2(subtotal * ( 100 - discountPercent ) / 100d);
        Double vat = product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(sum * vat / ( vat + 100d ))
                : null;
    }

    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
    }

    public void setQty(Double qty) {
        setQtyAndFlag(qty, true);
    }

    /**
     * Example: price 10, qty 3, discount 10% and VAT 20 give subtotal 30, discountSum 3, sum 27
     * and vatSum 27 × 20 / 120 = 4.5. setLastEntry only decides whether the line is marked
     * counted.
     */
    public void setQtyAndFlag(Double qty, boolean setLastEntry) {
        this.qty = UtilsConverter.round3(qty);
        this.subtotal = UtilsConverter.round2(this.price * this.qty);
        // Same negative-zero normalisation as in setPrice.
        if(this.subtotal == 0d) this.subtotal = 0d;
        this.discountSum = UtilsConverter.round2(this.subtotal * this.discountPercent / 100d);
        this.sum = UtilsConverter.round2(this.subtotal * ( 100 - this.discountPercent ) / 100d);
        Double vat = this.product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(this.sum * vat / (vat + 100d))
                : null;
        if (setLastEntry) this.setCounted(true);
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public void setExtra(Double extra) {
        this.extra = extra;
    }

    public void setPackQty(Double pack) {
        this.packQty = pack;
    }

    /**
     * Only vatSum follows the new sum; subtotal, discountSum and discountPercent keep their old
     * values.
     */
    public void setSum(Double sum) {
        this.sum = UtilsConverter.round2(sum);
        Double vat = product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(this.sum * vat / (vat  + 100d))
                : null;
    }

    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    /**
     * Adds to the current quantity and rounds the result, recomputes the chain like setQtyAndFlag,
     * and always marks the line counted.
     */
    public void addQty(Double qty) {
        this.qty = UtilsConverter.round3(this.qty + qty);
        this.subtotal = UtilsConverter.round2(this.price * this.qty);
        if(this.subtotal == 0d) this.subtotal = 0d;
        this.discountSum = UtilsConverter.round2(this.subtotal * this.discountPercent / 100d);
        this.sum = UtilsConverter.round2(this.subtotal * ( 100 - this.discountPercent ) / 100d);
        Double vat = this.product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(sum * vat / (vat + 100d))
                : null;
        this.setCounted(true);
    }

    /**
     * Only total changes; qty and the money figures are untouched.
     */
    public void addTotal(Double add) {
        this.total = UtilsConverter.round3(this.total + add);
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public Double getDiscountSum() {
        return discountSum;
    }

    public String getPackName() {
        return packName;
    }

    public Double getPrice() {
        return price;
    }

    public Double getQty() {
        return qty;
    }

    public Double getQtyAfter() {
        return qtyAfter;
    }

    public Double getQtyBefore() {
        return qtyBefore;
    }

    public Double getTotal() {
        return total;
    }

    public Double getExtra() {
        return extra;
    }

    public Double getPackQty() {
        return packQty;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public Double getSum() {
        return sum;
    }

    public Double getTaxTotal() {
        return taxTotal;
    }

    public ArrayList<V4ProductTax> getTaxes() {
        return taxes;
    }

    public String getUuid() {
        return uuid;
    }

    public Double getVatSum() {
        return vatSum;
    }

    public boolean hasParentId() {
        return !parentId.isEmpty();
    }

    public boolean getCounted() {
        return isCounted();
    }

    public void setQuantity(Double qty) {
        setQty(qty);
    }

    public void setDiscount(Double discountPercent) {
        setDiscountPercent(discountPercent);
    }

    /** Stock by the books before an inventory. */
    public Double getQtyAccounting() {
        return getQtyBefore();
    }

    /** Stock counted in an inventory. */
    public Double getQtyActual() {
        return getQtyAfter();
    }

    public String getUnit() {
        // A non-empty pack name wins, then the product's unit, then an empty string.
        return !TextUtils.isEmpty(packName) ? packName : product != null ? product.getUnit() : "";
    }

    public Double getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(Double maxQty) {
        this.maxQty = maxQty;
    }

    public Double getOriginalQty() {
        return originalQty;
    }

    public void setOriginalQty(Double originalQty) {
        this.originalQty = originalQty;
    }

    public boolean isCounted() {
        return counted;
    }

    public void setCounted(boolean counted) {
        this.counted = counted;
    }

    public void setDiscountPercent(Double discountPercent) {
        // Percentages above 100 are capped at 100, so a non-negative subtotal never yields a
        // negative sum; lower values are not clamped. Example: subtotal 50 at 10% gives
        // discountSum 5 and sum 45.
        this.discountPercent = UtilsConverter.round2(discountPercent > 100d ? 100d : discountPercent);
        this.discountSum = UtilsConverter.round2(this.subtotal * this.discountPercent / 100d);
        this.sum = UtilsConverter.round2(this.subtotal * ( 100 - this.discountPercent ) / 100d);
        Double vat = product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(this.sum * vat / (vat + 100d))
                : null;
    }

    public void setDiscountSum(Double discountSum) {
        // The amount is capped at subtotal, and the percentage is derived from it, or 0 when
        // subtotal is 0. Example: subtotal 80 with discount 20 gives 25% and sum 60; a discount of
        // 100 is cut to 80, giving 100% and sum 0.
        discountSum = discountSum > this.subtotal ? this.subtotal : discountSum;
        this.discountSum = UtilsConverter.round2(discountSum);
        this.discountPercent = UtilsConverter.round2(this.subtotal != 0d ? this.discountSum * 100d / this.subtotal : 0d);
        this.sum = UtilsConverter.round2(this.subtotal - this.discountSum);
        Double vat = product.getVat();
        this.vatSum = vat != null && vat != -100d
                ? UtilsConverter.round2(sum * vat / (vat + 100d))
                : null;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

}
