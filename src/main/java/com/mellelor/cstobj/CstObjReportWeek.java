/*
 * Carries one week's sales figures: the week's start as a timestamp, overall cost, revenue,
 * profit, margin and rent, and separate count, cost and sum for sales and for returns. fromJson
 * turns the year and week in "_id" into milliseconds with a Calendar and copies the other figures,
 * using 0 for any that are missing. The average sale is not stored but computed on each call from
 * salesSum and salesCount.
 */
package com.mellelor.cstobj;

import java.util.Calendar;

import org.json.JSONObject;

public class CstObjReportWeek extends CstObjReport {
    private long timestamp;

    private double cost;
    private double revenue;
    private double profit;
    private double margin;
    private double rent;

    private int salesCount;
    private double salesCost;
    private double salesSum;
    private int returnsCount;
    private double returnsCost;
    private double returnsSum;

    public CstObjReportWeek() {
        this(0);
    }

    public static CstObjReportWeek fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        CstObjReportWeek result = new CstObjReportWeek();

        JSONObject ID = obj.optJSONObject("_id");
        // Without "_id" the timestamp stays 0, the value the no-argument constructor gives.
        if (ID != null) {
            Calendar calendar = Calendar.getInstance();
            // clear() wipes every calendar field, including the current time of day, so only year
            // and week decide the result; with day of week unset, Calendar resolves to the first
            // day of that week as the default locale defines it, at midnight in the default time
            // zone. Missing keys fall back to 1970 and week 1.
            calendar.clear();
            calendar.set(Calendar.YEAR, ID.optInt("year", 1970));
            calendar.set(Calendar.WEEK_OF_YEAR, ID.optInt("week", 1));
            result.setTimestamp(calendar.getTimeInMillis());
        }

        // Profit and margin are taken as sent, not derived from revenue and cost here.
        result.setCost(obj.optDouble("cost", 0.0));
        result.setRevenue(obj.optDouble("revenue", 0.0));
        result.setProfit(obj.optDouble("profit", 0.0));
        result.setMargin(obj.optDouble("margin", 0.0));
        result.setRent(obj.optDouble("rent", 0.0));

        JSONObject sales = obj.optJSONObject("sales");
        // Without a "sales" or "return_sales" object those figures stay zero.
        if (sales != null) {
            result.setSalesCount(sales.optInt("count", 0));
            result.setSalesCost(sales.optDouble("cost", 0.0));
            result.setSalesSum(sales.optDouble("sum", 0.0));
        }

        JSONObject returnSales = obj.optJSONObject("return_sales");
        if (returnSales != null) {
            result.setReturnsCount(returnSales.optInt("count", 0));
            result.setReturnsCost(returnSales.optDouble("cost", 0.0));
            result.setReturnsSum(returnSales.optDouble("sum", 0.0));
        }
        return result;
    }

    /**
     * Returns the same milliseconds value as getTimestamp.
     */
    public long getDate() {
        return getTimestamp();
    }

    public double getAverage() {
        return getAverageSale();
    }

    public double getAverageSale() {
        // Returns 0 for a week without sales instead of dividing by zero; e.g. salesSum 900.0 and
        // salesCount 4 give 225.0. The long literal 0L is widened to 0.0.
        if (this.salesCount == 0)
            return 0L;
        return this.salesSum / this.salesCount;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getMargin() {
        return this.margin;
    }

    public double getProfit() {
        return this.profit;
    }

    public double getRent() {
        return this.rent;
    }

    public double getReturnsCost() {
        return this.returnsCost;
    }

    public int getReturnsCount() {
        return this.returnsCount;
    }

    public double getReturnsSum() {
        return this.returnsSum;
    }

    public double getSalesCost() {
        return this.salesCost;
    }

    public int getSalesCount() {
        return this.salesCount;
    }

    public double getSalesSum() {
        return this.salesSum;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setRent(double rent) {
        this.rent = rent;
    }

    public void setReturnsCost(double returnsCost) {
        this.returnsCost = returnsCost;
    }

    public void setReturnsCount(int returnsCount) {
        this.returnsCount = returnsCount;
    }

    public void setReturnsSum(double returnsSum) {
        this.returnsSum = returnsSum;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setSalesCost(double salesCost) {
        this.salesCost = salesCost;
    }

    public void setSalesCount(int salesCount) {
        this.salesCount = salesCount;
    }

    public void setSalesSum(double salesSum) {
        this.salesSum = salesSum;
    }

    public CstObjReportWeek(long timestamp) {
        // Every figure starts at zero; only the timestamp is given.
        this(timestamp, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0, 0.0, 0.0);
    }

    public CstObjReportWeek(long timestamp, double cost, double revenue, double profit, double margin, double rent, int salesCount, double salesCost, double salesSum, int returnsCount, double returnsCost, double returnsSum) {
        this.timestamp = timestamp;
        this.cost = cost;
        this.revenue = revenue;
        this.profit = profit;
        this.margin = margin;
        this.rent = rent;
        this.salesCount = salesCount;
        this.salesCost = salesCost;
        this.salesSum = salesSum;
        this.returnsCount = returnsCount;
        this.returnsCost = returnsCost;
        this.returnsSum = returnsSum;
    }

    public CstObjReportWeek(CstObjReportWeek obj) {
        // obj must not be null; every field is a primitive, so the copy shares nothing with obj.
        this(obj.timestamp, obj.cost, obj.revenue, obj.profit, obj.margin, obj.rent, obj.salesCount, obj.salesCost, obj.salesSum, obj.returnsCount, obj.returnsCost, obj.returnsSum);
    }
}
