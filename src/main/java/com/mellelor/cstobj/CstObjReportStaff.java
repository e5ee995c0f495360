/*
 * Carries one staff member's figures for a staff report: identity (name, id, role code, title,
 * staff object), sale and return counts and sums, discount sums, new clients, averages, sales
 * percentages, and the value and unit of the chosen report index. fromJson fills only the id, the
 * sale and return figures and the average sale from a JSON object; every other field keeps its
 * default. Many getters are aliases that forward to the plain getters, and the copy constructor is
 * the only constructor that sets indexValue, unit and staff.
 */
package com.mellelor.cstobj;

import org.json.JSONObject;

public class CstObjReportStaff extends CstObjReport {
    protected String staffName = "";
    protected String staffId = "";
    protected double discountPercent = 0.0;
    protected String code = "";
    protected String title = "";
    /**
     * The 16-argument constructor never assigns this field, so a report built through it starts
     * with its own new CstObjStaff.
     */
    protected CstObjStaff staff = new CstObjStaff();

    protected int salesCount;
    protected int returnsCount;

    protected double salesSum;
    protected double returnsSum;

    protected double discountSum;
    protected double returnsDiscountSum;

    protected int newClients;

    protected double averageSale;
    protected double averageProducts;

    protected double percentSales;
    protected double sumPercentSales;

    /** The value of the chosen report index and its unit. */
    protected double indexValue;
    protected String unit = "";

    public CstObjReportStaff() {
        this("", "");
    }

    public static CstObjReportStaff fromJson(JSONObject o) {
        if (o == null)
            return null;
        CstObjReportStaff result = new CstObjReportStaff();
        // A missing "_id" leaves the id as an empty string.
        result.setStaffId(o.optString("_id", ""));

        JSONObject sales = o.optJSONObject("sales");
        // Without a "sales" object the count stays 0, which later skips the average; a "sales"
        // object missing single keys gives 0 for those keys.
        if (sales != null) {
            result.setSalesSum(sales.optDouble("sum", 0));
            result.setSalesCount(sales.optInt("count", 0));
            result.setDiscountSum(sales.optDouble("discount_sum", 0));
            result.setAverageProducts(sales.optDouble("products_avg", 0.0));
        }

        JSONObject returnSales = o.optJSONObject("return_sales");
        if (returnSales != null) {
            result.setReturnsSum(returnSales.optDouble("sum", 0));
            result.setReturnsCount(returnSales.optInt("count", 0));
            result.setReturnsDiscountSum(returnSales.optDouble("discount_sum", 0));
        }
        // The average is only computed for a nonzero count, which avoids dividing by zero; e.g.
        // sum 1500.0 over count 3 gives 500.0, while count 0 leaves averageSale at 0.0. Returns do
        // not enter this average.
        int count = result.getSalesCount();
        if (count != 0)
            result.setAverageSale(result.getSalesSum() / count);

        return result;
    }

    public void setDiscountSum(double discountSum) {
        this.discountSum = discountSum;
    }

    public void setReturnsSum(double returnsSum) {
        this.returnsSum = returnsSum;
    }

    public void setSalesSum(double salesSum) {
        this.salesSum = salesSum;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getAverageSale() {
        return this.averageSale;
    }

    public double getAverageProducts() {
        return averageProducts;
    }

    public int getNewClients() {
        return this.newClients;
    }

    public int getReturnsCount() {
        return this.returnsCount;
    }

    public int getSalesCount() {
        return this.salesCount;
    }

    public double getDiscountPercent() {
        return this.discountPercent;
    }

    public String getStaffName() {
        return this.staffName;
    }

    public double getPercentSales() {
        return this.percentSales;
    }

    public CstObjStaff getStaff() {
        return staff;
    }

    public String getStaffId() {
        return this.staffId;
    }

    public double getDiscountSum() {
        return this.discountSum;
    }

    public double getSumPercentSales() {
        return this.sumPercentSales;
    }

    public double getReturnsSum() {
        return this.returnsSum;
    }

    public double getSalesSum() {
        return this.salesSum;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCode() {
        return this.code;
    }

    public void setAverageSale(double averageSale) {
        this.averageSale = averageSale;
    }

    public void setAverageProducts(double averageProducts) {
        this.averageProducts = averageProducts;
    }

    public void setReturnsCount(int returnsCount) {
        this.returnsCount = returnsCount;
    }

    public void setSalesCount(int salesCount) {
        this.salesCount = salesCount;
    }

    public void setDiscountPercent(double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public void setStaff(CstObjStaff staff) {
        this.staff = staff;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public void setReturnsDiscountSum(double returnsDiscountSum) {
        this.returnsDiscountSum = returnsDiscountSum;
    }

    public CstObjReportStaff(String staffName, String staffId) {
        this(staffName, staffId, 0.0, "", "", 0, 0, 0.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Takes every field but indexValue, unit and staff, which keep their initial values 0.0, an
     * empty string and a new CstObjStaff.
     */
    public CstObjReportStaff(String staffName, String staffId, double discountPercent, String code, String title, int salesCount, int returnsCount, double salesSum, double returnsSum, double discountSum, double returnsDiscountSum, int newClients, double averageSale, double averageProducts, double percentSales, double sumPercentSales) {
        this.staffName = staffName;
        this.staffId = staffId;
        this.discountPercent = discountPercent;
        this.code = code;
        this.title = title;
        this.salesCount = salesCount;
        this.returnsCount = returnsCount;
        this.salesSum = salesSum;
        this.returnsSum = returnsSum;
        this.discountSum = discountSum;
        this.returnsDiscountSum = returnsDiscountSum;
        this.newClients = newClients;
        this.averageSale = averageSale;
        this.averageProducts = averageProducts;
        this.percentSales = percentSales;
        this.sumPercentSales = sumPercentSales;
    }

    public CstObjReportStaff(CstObjReportStaff obj) {
        this(obj.staffName, obj.staffId, obj.discountPercent, obj.code, obj.title, obj.salesCount, obj.returnsCount, obj.salesSum, obj.returnsSum, obj.discountSum, obj.returnsDiscountSum, obj.newClients, obj.averageSale, obj.averageProducts, obj.percentSales, obj.sumPercentSales);
        // Index value and unit are copied too; staff is the same object as in obj, not a new one,
        // so changes to it show in both reports.
        this.indexValue = obj.indexValue;
        this.unit = obj.unit;
        this.staff = obj.staff;
    }

    public String getName() {
        return getStaffName();
    }

    public void setName(String name) {
        setStaffName(name);
    }

    /** The role of the staff member ("owner", "cashier", ...). */
    public String getType() {
        return getCode();
    }

    /**
     * Writes the same code field that getType and getCode read.
     */
    public void setStaffType(String type) {
        setCode(type);
    }

    /**
     * This getter and the aliases below match the ReportIndex constant names of
     * CstObjReportSettingsStaff; getReturnsSales and getSumReturnsSales are second aliases of the
     * same return figures.
     */
    public int getSales() {
        return getSalesCount();
    }

    public int getReturnSales() {
        return getReturnsCount();
    }

    public int getReturnsSales() {
        return getReturnsCount();
    }

    public double getSumSales() {
        return getSalesSum();
    }

    public double getSumReturnSales() {
        return getReturnsSum();
    }

    public double getSumReturnsSales() {
        return getReturnsSum();
    }

    public double getSumDiscounts() {
        return getDiscountSum();
    }

    /**
     * Maps to newClients, which fromJson never sets, so reports built from JSON give 0 here.
     */
    public int getClients() {
        return getNewClients();
    }

    public double getAverage() {
        return getAverageSale();
    }

    public double getAverageSalesPcs() {
        return getAverageProducts();
    }

    public double getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(double indexValue) {
        this.indexValue = indexValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
