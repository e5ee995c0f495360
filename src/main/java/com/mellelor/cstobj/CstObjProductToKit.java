/*
 * Holds one product entry of a kit: id and name through CstObjParrent, plus product type, price,
 * quantity, sum, unit and whether the product still exists. setQty, setPrice and addQty keep sum
 * equal to price × qty through computeSum. setSum and the constructors store sum as given. toJson
 * writes the same keys fromJson reads, so an entry survives a round trip.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeProduct;
import com.mellelor.utils.UtilsValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CstObjProductToKit extends CstObjParrent {

    protected TypeProduct type = new TypeProduct(Enums.Products.INVENTORY);
    protected Double price = 0d;
    protected Double sum = 0d;
    protected Double qty = 0d;
    protected String unit = "";
    protected boolean exist = true;

    public CstObjProductToKit(CstObjProductToKit source) {
        this(source.id, source.name, source.type, source.price, source.sum, source.qty, source.unit, source.exist);
    }

    /**
     * Builds an entry for one unit, so sum starts equal to price; a deleted product gives an entry
     * whose exist flag is false.
     */
    public CstObjProductToKit(CstObjProduct source) {
        this(source.id, source.name, source.productType, source.price, source.price, 1d, source.unit, !source.deleted);
    }

    public CstObjProductToKit(String id, String name, TypeProduct type, Double price, Double sum, Double qty, String unit) {
        this(id, name, type, price, sum, qty, unit, true);
    }

    /**
     * The type is copied, so later changes to the caller's TypeProduct do not affect this entry.
     */
    public CstObjProductToKit(String id, String name, TypeProduct type, Double price, Double sum, Double qty, String unit, boolean exist) {
        super(id, name);
        this.type = new TypeProduct(type);
        this.price = price;
        this.sum = sum;
        this.qty = qty;
        this.unit = unit;
        this.exist = exist;
    }

    /**
     * Returns null for a null object or one rejected by UtilsValidator.hasIdAndName; missing
     * fields default to empty strings, 0, the inventory type and exist true.
     */
    public static CstObjProductToKit fromJson(JSONObject json) {
        if (json == null || !UtilsValidator.hasIdAndName(json)) {
            return null;
        }
        return new CstObjProductToKit(
                json.optString("_id", ""),
                json.optString("name", ""),
                new TypeProduct(json.optString("type", "inventory")),
                json.optDouble("price", 0d),
                json.optDouble("sum", 0d),
                json.optDouble("qty", 0d),
                json.optString("unit", ""),
                json.optBoolean("exist", true));
    }

    /**
     * Goes through setQty so sum follows, e.g. price 4, qty 2, add 3 gives qty 5 and sum 20.
     */
    public void addQty(Double qty) {
        setQty(getQty() + qty);
    }

    /**
     * The product is not rounded, and unboxing throws if price or qty is null.
     */
    public Double computeSum() {
        sum = price * qty;
        return sum;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", getId());
            jsonObject.put("name", getName());
            jsonObject.put("type", getTypeName());
            jsonObject.put("price", getPrice());
            jsonObject.put("sum", getSum());
            jsonObject.put("qty", getQty());
            jsonObject.put("unit", getUnit());
            jsonObject.put("exist", isExist());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getProductId() {
        return getId();
    }

    public Double getQuantity() {
        return getQty();
    }

    public TypeProduct getProductType() {
        return getType();
    }

    public boolean isPresent() {
        return isExist();
    }

    public void setPresent(boolean present) {
        setExist(present);
    }

    public boolean isExist() {
        return exist;
    }

    public Double getQty() {
        return qty;
    }

    public Double getPrice() {
        return price;
    }

    public Double getSum() {
        return sum;
    }

    public TypeProduct getType() {
        return type;
    }

    public String getTypeName() {
        return type.getKey();
    }

    public String getUnit() {
        return unit;
    }

    public void setExist(Boolean exist) {
        this.exist = exist;
    }

    public void setQty(Double qty) {
        this.qty = qty;
        computeSum();
    }

    public void setPrice(Double price) {
        this.price = price;
        computeSum();
    }

    /**
     * Leaves price and qty alone, so the next setQty or setPrice overwrites this value.
     */
    public void setSum(Double sum) {
        this.sum = sum;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
    
}
