/*
 * Turns one aggregated JSON row about a product into a report object holding cost, quantity,
 * number of sales, revenue, profit, margin and rent. There are two parsers. fromJson expects the
 * product object under "_id", and fromProductJson expects it under "product". Both take the
 * category from that product object and the figures from the outer object. Product-derived getters
 * such as name, barcode, sku and type read the held product and fall back to "" or null when no
 * product is set. All constructors funnel into the full constructor, which builds a new
 * CstObjProduct from the product it is given.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;

import org.json.JSONObject;

public class CstObjReportDetail 
extends CstObjReport
{
  /**
   * Never returns null for non-null input. json_product is passed to CstObjProduct.fromJson even
   * when "_id" is missing, and setProduct stores null if that call returns null.
   */
  public static CstObjReportDetail fromJson(final JSONObject json)
  {
    if (json == null) return null;
    final CstObjReportDetail result = new CstObjReportDetail();
    
    JSONObject json_product  = json.optJSONObject("_id");
            
    result.setProduct(CstObjProduct.fromJson(json_product));

    // The category stays "" when "_id" is missing, when it has no "category" key, or when that key
    // holds JSON null.
    String category = "";
    if (json_product != null) {
      if (!json_product.isNull("category")) { category = json_product.optString("category", ""); }
    }
    result.setCategory(category);

    result.setCost(json.optDouble("cost",0.0));
    result.setCount(json.optDouble("count",0.0));
    result.setSales(json.optInt("sales",0));
    result.setRevenue(json.optDouble("revenue",0.0));
    result.setProfit(json.optDouble("profit",0.0));
    result.setMargin(json.optDouble("margin",0.0));
    result.setRent(json.optDouble("rent",0.0));
    return result;
  }
  
  /**
   * Uses the same mapping as fromJson except that the product sits under "product". Any field
   * added to one parser needs the same change in the other.
   */
  public static CstObjReportDetail fromProductJson(final JSONObject product)
  {
    if (product == null) return null;
    
    final CstObjReportDetail result = new CstObjReportDetail();
    JSONObject json_product = product.optJSONObject("product");
    result.setProduct(CstObjProduct.fromJson(json_product));
    
    String category = "";
    if (json_product != null) {
      if (!json_product.isNull("category")) { category = json_product.optString("category", ""); }
    }
    result.setCategory(category);
    result.setCost(product.optDouble("cost",0.0));
    result.setCount(product.optDouble("count",0.0));
    result.setSales(product.optInt("sales",0));
    result.setRevenue(product.optDouble("revenue",0.0));
    result.setProfit(product.optDouble("profit",0.0));
    result.setMargin(product.optDouble("margin",0.0));
    result.setRent(product.optDouble("rent",0.0));
    return result;
  }
  
  private CstObjProduct product;
  /**
   * Stores a new CstObjProduct built from the value instead of the caller's reference, and null
   * clears the product. The full constructor applies the same rule.
   */
  public void setProduct(final CstObjProduct value)
  {
    if (value != null) {
      this.product = new CstObjProduct(value);
    } else {
      this.product = null;
    }
  }
  public CstObjProduct getProduct() { return product; }
  
  /**
   * Returns the held product's barcode, or "" when no product is set. getBarcode delegates here.
   */
  public String getProductName()
  {
    if (product != null) {
      return product.getBarcode();
    }
    return "";
  }
  
  /**
   * These are alias getters: getName gives the product's name, getBarcode the barcode, getSku the
   * sku and getAverage the revenue per unit of count.
   */
  public String getName() { return getParentName(); }
  public String getBarcode() { return getProductName(); }
  public String getSku() { return getProductCode(); }
  public double getAverage() { return getAverageRevenue(); }

  public String getParentName() 
  {
    if (product != null) { return product.getName(); }
    return "";
  }
  
  public String getProductCode()
  {
    if (product != null) {
      return product.getSku();
    }
    return "";
  }
  
  /**
   * Returns null when no product is set, so callers must check before comparing it against
   * Enums.Products values.
   */
  public Enums.Products getProductType()
  {
    if (product != null) {
      return product.getProductType().getValue();
    }
    return null;
  }

  private String category;
  public void setCategory(final String value) { category = value; }
  public String getCategory() { return category; }

  private double cost;
  public void setCost(final double value) { cost = value; }
  public double getCost() { return cost; }

  /**
   * count is a double, so it can hold fractional quantities. It is separate from sales, which is
   * read as an int.
   */
  private double count;
  public void setCount(final double value) { count = value; }
  public double getCount() { return count; }

  private int sales;
  public void setSales(final int value) { sales = value; }
  public int getSales() { return sales; }

  private double revenue;//выручка
  public void setRevenue(final double value) { revenue = value; }
  public double getRevenue() { return revenue; }

  private double profit;
  public void setProfit(final double value) { profit = value; }
  public double getProfit() { return profit; }

  private double margin;
  public void setMargin(final double value) { margin = value; }
  public double getMargin() { return margin; }

  private double rent;
  public void setRent(final double value) { rent = value; }
  public double getRent() { return rent; }

  /**
   * For example, revenue 90.0 over a count of 4.5 gives 20.0. A count of zero returns 0.0 instead
   * of dividing.
   */
  public double getAverageRevenue()
  {
    if (count != 0) { return revenue / count; }
    return 0.0;
  }

  public CstObjReportDetail()
  {
    // Starts with a new empty product, so the product getters return that product's values rather
    // than the no-product fallbacks.
    this(new CstObjProduct());
  }

  public CstObjReportDetail(final CstObjProduct product)
  {
    this(product, "", 0, 0, 0, 0, 0, 0, 0);
  }

  public CstObjReportDetail(
      final CstObjProduct product,
      final String category,
      final double cost,
      final double count,
      final int sales,
      final double revenue, 
      final double profit,
      final double margin,
      final double rent
  ) {
    if (product != null) {
      this.product = new CstObjProduct(product);
    } else {
      this.product = null;
    }
    this.category = category;
    this.cost = cost;
    this.count = count;
    this.sales = sales;
    this.revenue = revenue;
    this.profit = profit;
    this.margin = margin;
    this.rent = rent;
  }

  /**
   * Copies every field through the full constructor, so the product is rebuilt there rather than
   * shared with the source. A null source throws NullPointerException.
   */
  public CstObjReportDetail(final CstObjReportDetail source)
  {
    this(
      source.product,
      source.category,
      source.cost,
      source.count,
      source.sales,
      source.revenue,
      source.profit,
      source.margin,
      source.rent
    );
  }
}
