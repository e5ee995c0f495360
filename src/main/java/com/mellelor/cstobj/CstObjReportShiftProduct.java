/*
 * Carries one product's totals for a shift report: count, cost, revenue, profit and number of
 * operations. fromJson builds it from a JSON object whose "product" entry must carry an id and a
 * name; otherwise it returns null rather than a report without a product. The product is always
 * held as a new CstObjProduct built from whatever is passed in, both in the constructors and in
 * setProduct, so the field is never the caller's object.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsValidator;

import org.json.JSONObject;

public class CstObjReportShiftProduct extends CstObjReport {
    private double cost;
    private double count;
    private CstObjProduct product;
    private double profit;
    private double revenue;
    private int operations;

    private double averageCost;
    private double averageRevenue;

    public CstObjReportShiftProduct() {
        this(new CstObjProduct());
    }

    public static CstObjReportShiftProduct fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        CstObjReportShiftProduct result = new CstObjReportShiftProduct();

        JSONObject product = obj.optJSONObject("product");
        // The numbers are read only once the product check passes, each falling back to zero when
        // its key is missing; e.g. a "count" of 3 and "revenue" of 450 with no other keys give
        // count 3.0, revenue 450.0 and zero cost, profit and operations.
        if (product != null && UtilsValidator.hasIdAndName(product)) {
            result.setProduct(new CstObjProduct(product.optString("_id"), product.optString("name")));
            result.setCost(obj.optDouble("cost", 0.0));
            result.setCount(obj.optDouble("count", 0.0));
            result.setOperations(obj.optInt("operations", 0));
            result.setRevenue(obj.optDouble("revenue", 0.0));
            result.setProfit(obj.optDouble("profit", 0.0));
            return result;
        } else return null;
    }

    public double getCount() {
        return this.count;
    }

    public CstObjProduct getProduct() {
        return this.product;
    }

    public String getName() {
        return getProductName();
    }

    /**
     * Returns an empty string, not null, when no product is set.
     */
    public String getProductName() {
        if (this.product != null)
            return this.product.getName();
        else return "";
    }

    /**
     * Returns null when no product is set; otherwise the kind is read through the product's type
     * object.
     */
    public Enums.Products getProductType() {
        if (this.product != null)
            return this.product.getProductType().getProduct();
        else return null;
    }

    public double getProfit() {
        return this.profit;
    }

    public double getRevenue() {
        return this.revenue;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public void setProduct(CstObjProduct product) {
        // A null argument clears the product; anything else is stored as a new CstObjProduct built
        // from it.
        if (product != null)
            this.product = new CstObjProduct(product);
        else
            this.product = null;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setOperations(int operations) {
        this.operations = operations;
    }

    public CstObjReportShiftProduct(CstObjProduct product) {
        // Every figure, including both averages, starts at zero.
        this(product, 0.0, 0.0, 0, 0.0, 0.0, 0.0, 0.0);
    }

    public CstObjReportShiftProduct(CstObjProduct product, double cost, double count, int operations, double revenue, double profit, double averageCost, double averageRevenue) {
        if (product != null)
            this.product = new CstObjProduct(product);
        else
            this.product = null;
        this.cost = cost;
        this.count = count;
        this.operations = operations;
        this.revenue = revenue;
        this.profit = profit;
        this.averageCost = averageCost;
        this.averageRevenue = averageRevenue;
    }

    public CstObjReportShiftProduct(CstObjReportShiftProduct obj) {
        // obj must not be null; its product is rebuilt by the main constructor and the number
        // fields are copied by value.
        this(obj.product, obj.cost, obj.count, obj.operations, obj.revenue, obj.profit, obj.averageCost, obj.averageRevenue);
    }
}
