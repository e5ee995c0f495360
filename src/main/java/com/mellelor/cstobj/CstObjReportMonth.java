/*
 * Turns one aggregated JSON row for a calendar month into a report object holding cost, revenue,
 * profit, margin and rent totals plus sales and return-sales figures. fromJson converts the year
 * and month in "_id" into epoch milliseconds for the first day of that month in local time, copies
 * the totals and reads the two sub-sections. Alias getters expose some of these values under other
 * names. The constructors chain from the no-argument form through the time-only form into the full
 * constructor, which the copy constructor also uses.
 */
package com.mellelor.cstobj;

import java.util.Calendar;

import org.json.JSONObject;

public class CstObjReportMonth
extends CstObjReport
{
  /**
   * Never returns null for non-null input. Each missing key or section leaves the zero set by the
   * default constructor.
   */
  public static CstObjReportMonth fromJson(final JSONObject json)
  {
    if (json == null) return null;

    final CstObjReportMonth result = new CstObjReportMonth();

    JSONObject json_id = json.optJSONObject("_id");
    if (json_id != null) {
      // clear() zeroes every field, including the time of day, and the day is fixed at 1, so the
      // result is midnight on the first of the month in the default time zone. One is subtracted
      // from the month because Calendar months start at 0, so a JSON month of 12 maps to index 11.
      // Missing parts fall back to year 1970 and month 1. If "_id" itself is absent, timeMillis
      // keeps 0.
      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.set(
        json_id.optInt("year",1970),
        json_id.optInt("month",1)-1,
        1
      );
      result.setTimeMillis(calendar.getTimeInMillis());
    }
    result.setCost(json.optDouble("cost",0.0));
    result.setRevenue(json.optDouble("revenue",0.0));
    result.setProfit(json.optDouble("profit",0.0));
    result.setMargin(json.optDouble("margin",0.0));
    result.setRent(json.optDouble("rent",0.0));

    // "sales" and "return_sales" each carry "count", "cost" and "sum". A missing section keeps
    // zeros for all three.
    JSONObject section = json.optJSONObject("sales");
    if (section != null) {
      result.setSalesCount(section.optInt("count", 0));
      result.setSalesCost(section.optDouble("cost", 0));
      result.setSalesSum(section.optDouble("sum", 0));
    }
    section = json.optJSONObject("return_sales");
    if (section != null) {
      result.setReturnSalesCount(section.optInt("count", 0));
      result.setReturnSalesCost(section.optDouble("cost", 0));
      result.setReturnSalesSum(section.optDouble("sum", 0));
    }
    return result;
  }

  private long timeMillis;
  public long getTimeMillis() { return timeMillis; }
  public void setTimeMillis(final long value) { timeMillis = value; }

  private double cost;
  public void setCost(final double value) { cost = value; }

  private double revenue;
  public void setRevenue(final double value) { revenue = value; }

  private double profit;
  public double getProfit() { return profit; }
  public void setProfit(final double value) { profit = value; }

  private double margin;
  public double getMargin() { return margin; }
  public void setMargin(final double value) { margin = value; }

  private double rent;
  public double getRent() { return rent; }
  public void setRent(final double value) { rent = value; }

  private int salesCount;
  public int getSalesCount() { return salesCount; }
  public void setSalesCount(final int value) { salesCount = value; }

  private double salesCost;
  public double getSalesCost() { return salesCost; }
  public void setSalesCost(final double value) { salesCost = value; }

  private double salesSum;
  public double getSalesSum() { return salesSum; }
  public void setSalesSum(final double value) { salesSum = value; }

  private int returnSalesCount;
  public int getReturnSalesCount() { return returnSalesCount; }
  public void setReturnSalesCount(final int value) { returnSalesCount = value; }

  private double returnSalesCost;
  public double getReturnSalesCost() { return returnSalesCost; }
  public void setReturnSalesCost(final double value) { returnSalesCost = value; }

  private double returnSalesSum;
  public double getReturnSalesSum() { return returnSalesSum; }
  public void setReturnSalesSum(final double value) { returnSalesSum = value; }
  /**
   * These are alias getters: getDate gives the epoch milliseconds, the "Returns" getters read the
   * return-sales fields and getAverage gives the per-sale average.
   */
  public long getDate() { return getTimeMillis(); }
  public int getReturnsCount() { return getReturnSalesCount(); }
  public double getReturnsCost() { return getReturnSalesCost(); }
  public double getReturnsSum() { return getReturnSalesSum(); }
  public double getAverage() { return getAverageSale(); }

  /**
   * For example, salesSum 2500.0 with salesCount 10 gives 250.0. A count of zero returns 0 instead
   * of dividing.
   */
  public double getAverageSale()
  {
    return (salesCount==0)?0:salesSum/(double)salesCount;
  }

  public CstObjReportMonth()
  {
    // Starts at epoch millisecond 0 with every figure zero.
    this(0l);
  }

  public CstObjReportMonth(final long timeMillis)
  {
    this(timeMillis, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * The positional order after timeMillis is the five totals, then count, cost and sum for sales,
   * then count, cost and sum for returns.
   */
  public CstObjReportMonth(
    final long timeMillis,
    final double cost,
    final double revenue,
    final double profit,
    final double margin,
    final double rent,
    final int salesCount,
    final double salesCost,
    final double salesSum,
    final int returnSalesCount,
    final double returnSalesCost,
    final double returnSalesSum
  ) {
    this.timeMillis = timeMillis;
    this.cost = cost;
    this.revenue = revenue;
    this.profit = profit;
    this.margin = margin;
    this.rent = rent;
    this.salesCount = salesCount;
    this.salesCost = salesCost;
    this.salesSum = salesSum;
    this.returnSalesCount = returnSalesCount;
    this.returnSalesCost = returnSalesCost;
    this.returnSalesSum = returnSalesSum;
  }

  /**
   * Copies every field by passing it through the full constructor. A null source throws
   * NullPointerException.
   */
  public CstObjReportMonth(final CstObjReportMonth source)
  {
    this(
      source.timeMillis,
      source.cost,
      source.revenue,
      source.profit,
      source.margin,
      source.rent,
      source.salesCount,
      source.salesCost,
      source.salesSum,
      source.returnSalesCount,
      source.returnSalesCost,
      source.returnSalesSum);
  }
}
