/*
 * Report row for a period, built from a JSON object whose _id gives either a year and week or a
 * year, month and day. It extends CstObjReportDay, but its overridden getters and setters read and
 * write the fields declared here. fromJson3 turns the _id into a time in milliseconds and copies
 * cost, revenue, profit, margin and rent. It also copies the sales and return_sales blocks,
 * leaving 0 for anything missing.
 */
package com.mellelor.cstobj;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CstObjReportAny extends CstObjReportDay {

    /**
     * Start of the period in milliseconds as computed by fromJson3; stays 0 when _id is absent.
     */
    private long time;

    /**
     * These fields back the overridden accessors below.
     */
    private double cost2;
    private double revenue2;
    private double profit2;
    private double margin2;
    private double rent2;

    private int salesCount2;
    private double salesCost2;
    private double salesSum2;

    private int returnCount;
    private double returnCost;
    private double returnSum;

    public CstObjReportAny() {
        this(0l);
    }

    public CstObjReportAny(long time) {
        this(time, 0d, 0d, 0d, 0d, 0d, 0, 0d, 0d, 0, 0d, 0d);
    }

    public CstObjReportAny(long time, double cost, double revenue, double profit, double margin, double rent, int salesCount, double salesCost, double salesSum, int returnCount, double returnCost, double returnSum) {
        this.time = time;
        this.cost2 = cost;
        this.revenue2 = revenue;
        this.profit2 = profit;
        this.margin2 = margin;
        this.rent2 = rent;
        this.salesCount2 = salesCount;
        this.salesCost2 = salesCost;
        this.salesSum2 = salesSum;
        this.returnCount = returnCount;
        this.returnCost = returnCost;
        this.returnSum = returnSum;
    }

    @Override
    public double getAverageSale() {
        // Returns 0 when there are no sales, avoiding division by zero; e.g. salesSum 300 over 4
        // sales gives 75.
        return salesCount2 == 0 ? 0l : (this.salesSum2 / this.salesCount2);
    }

    @Override
    public long getTimeMillis() {
        return this.time;
    }

    @Override
    public double getMargin() {
        return this.margin2;
    }

    @Override
    public double getProfit() {
        return this.profit2;
    }

    @Override
    public double getRent() {
        return this.rent2;
    }

    @Override
    public double getReturnSalesCost() {
        return this.returnCost;
    }

    @Override
    public int getReturnSalesCount() {
        return this.returnCount;
    }

    @Override
    public double getReturnSalesSum() {
        return this.returnSum;
    }

    @Override
    public double getSalesCost() {
        return this.salesCost2;
    }

    @Override
    public int getSalesCount() {
        return this.salesCount2;
    }

    @Override
    public double getSalesSum() {
        return this.salesSum2;
    }

    @Override
    public void setCost(double cost) {
        this.cost2 = cost;
    }

    @Override
    public void setTimeMillis(long time) {
        this.time = time;
    }

    @Override
    public void setMargin(double margin) {
        this.margin2 = margin;
    }

    @Override
    public void setProfit(double profit) {
        this.profit2 = profit;
    }

    @Override
    public void setRent(double rent) {
        this.rent2 = rent;
    }

    @Override
    public void setReturnSalesCost(double returnSalesCost) {
        this.returnCost = returnSalesCost;
    }

    @Override
    public void setReturnSalesCount(int returns) {
        this.returnCount = returns;
    }

    @Override
    public void setReturnSalesSum(double returnSalesSum) {
        this.returnSum = returnSalesSum;
    }

    @Override
    public String toString() {
        // Shows the raw milliseconds, not a formatted date.
        return "Date -> " + getTimeMillis() + ".  Revenue -> " + getRevenue();
    }

    @Override
    public void setRevenue(double revenue) {
        this.revenue2 = revenue;
    }

    @Override
    public void setSalesCost(double salesCost) {
        this.salesCost2 = salesCost;
    }

    @Override
    public void setSalesCount(int sales) {
        this.salesCount2 = sales;
    }

    @Override
    public void setSalesSum(double salesSum) {
        this.salesSum2 = salesSum;
    }

    public double getCost() {
        return cost2;
    }

    public double getRevenue() {
        return this.revenue2;
    }

    /**
     * Returns null for a null object; a missing _id leaves the time at 0.
     */
    public static CstObjReportAny fromJson3(JSONObject object) {
        if (object == null) {
            return null;
        }
        CstObjReportAny result = new CstObjReportAny();
        JSONObject revenueObject = object.optJSONObject("_id");
        if (revenueObject != null) {

            // The default locale decides the calendar's first day of week and week numbering, so a
            // week key can map to different instants on different devices.
            Calendar calendar;
            calendar = Calendar.getInstance(Locale.getDefault());
            // clear() unsets every field, including the time of day, so only the fields set below
            // shape the result.
            calendar.clear();
            // A week key selects year plus week of year, and the calendar resolves the day within
            // that week.
            if (revenueObject.has("week")) {
                calendar.set(Calendar.YEAR, revenueObject.optInt("year", 1970));
                calendar.set(Calendar.WEEK_OF_YEAR, revenueObject.optInt("week", 1));
            } else {
                // JSON months are 1-based and Calendar's are 0-based, hence the - 1; e.g. month 3
                // becomes index 2.
                calendar.set(revenueObject.optInt("year", 1970), revenueObject.optInt("month", 1) - 1, revenueObject.optInt("day", 1));
            }
            result.setTimeMillis(calendar.getTimeInMillis());
        }

        result.setCost(object.optDouble("cost", 0d));
        result.setRevenue(object.optDouble("revenue", 0d));
        result.setProfit(object.optDouble("profit", 0d));
        result.setMargin(object.optDouble("margin", 0d));
        result.setRent(object.optDouble("rent", 0d));


        // A missing sales or return_sales block leaves its count, cost and sum at 0 from the
        // constructor.
        JSONObject salesObject = object.optJSONObject("sales");
        if (salesObject != null) {
            result.setSalesCount(salesObject.optInt("count", 0));
            result.setSalesCost(salesObject.optDouble("cost", 0d));
            result.setSalesSum(salesObject.optDouble("sum", 0d));
        }

        JSONObject returnSalesObject = object.optJSONObject("return_sales");
        if (returnSalesObject != null) {
            result.setReturnSalesCount(returnSalesObject.optInt("count", 0));
            result.setReturnSalesCost(returnSalesObject.optDouble("cost", 0d));
            result.setReturnSalesSum(returnSalesObject.optDouble("sum", 0d));
        }

        return result;
    }
}
