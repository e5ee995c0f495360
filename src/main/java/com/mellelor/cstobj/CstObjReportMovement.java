/*
 * Turns one aggregated JSON row about a product into a stock-movement report. It holds the
 * quantities before and after the period, the inbound and outbound moves, and per-document-type
 * quantities. fromJson reads the product from "_id", the start and end quantities from the outer
 * object, the in and out totals from "movs" and the document-type quantities from "docs". The
 * product and productName fields are kept in step by setProduct, and getName prefers the product's
 * own name. A set of alias getters exposes the same quantities under other names.
 */
package com.mellelor.cstobj;

import org.json.JSONObject;

public class CstObjReportMovement 
extends CstObjReport
{
  /**
   * Never returns null for non-null input. Missing keys and sections leave zero quantities.
   */
  public static CstObjReportMovement fromJson(final JSONObject json)
  {
    if (json == null) return null;
    
    final CstObjReportMovement result = new CstObjReportMovement();
    
    JSONObject json_product  = json.optJSONObject("_id");
            // Going through setProduct here also fills productName from the parsed product, or
            // sets it to "" when the parse returns null.
            result.setProduct(CstObjProduct.fromJson(json_product));
            result.setQtyBefore(json.optDouble("qty_before",0.0));
            result.setQtyAfter(json.optDouble("qty_after",0.0));

    JSONObject section;
    // "movs" holds the total quantity moved in and out over the period.
    section = json.optJSONObject("movs");
    
    if (section != null) {
      result.setMovesIn(section.optDouble("in",0.0));
      result.setMovesOut(section.optDouble("out",0.0));
    }

    // "docs" breaks the quantities down by document type: sales, purchases, the two kinds of
    // return, movements, and inventory changes in and out.
    section = json.optJSONObject("docs");
    
    if (section != null) {
      result.setSales(section.optDouble("sales",0.0));
      result.setPurchases(section.optDouble("purchases",0.0));
      result.setReturnSales(section.optDouble("return_sales",0.0));
      result.setReturnPurchases(section.optDouble("return_purchases",0.0));
      result.setMovements(section.optDouble("movements",0.0));
      result.setChangesIn(section.optDouble("changes_in",0.0));
      result.setChangesOut(section.optDouble("changes_out",0.0));
    }
    return result;
  }

  private CstObjProduct product;
  /**
   * Stores a new CstObjProduct built from the value and copies its name into productName. Null
   * clears both fields, setting productName to "".
   */
  public void setProduct(final CstObjProduct value)
  {
    if (value != null) {
      this.product = new CstObjProduct(value);
      setProductName(value.getName());
    } else {
      this.product = null;
      setProductName("");
    }
  }
  public CstObjProduct getProduct() { return product; }
  
  private String productName;
  public String getProductName() { return productName; }
  public void setProductName(final String value) { productName = value; }

  private double qtyBefore;
  public void setQtyBefore(final double value) { qtyBefore = value; }
  public double getQtyBefore() { return qtyBefore; }

  private double qtyAfter;
  public double getQtyAfter() { return qtyAfter; }
  public void setQtyAfter(final double value) { qtyAfter = value; }

  private double movesIn;
  public double getMovesIn() { return movesIn; }
  public void setMovesIn(final double value) { movesIn = value; }

  private double movesOut;
  public double getMovesOut() { return movesOut; }
  public void setMovesOut(final double value) { movesOut = value; }

  private double sales;
  public void setSales(final double value) { sales = value; }

  private double purchases;
  public void setPurchases(final double value) { purchases = value; }

  private double returnSales;
  public double getReturnSales() { return returnSales; }
  public void setReturnSales(final double value) { returnSales = value; }

  private double returnPurchases;
  public void setReturnPurchases(final double value) { returnPurchases = value; }
  public double getReturnPurchases() { return returnPurchases; }

  private double movements;
  public void setMovements(final double value) { movements = value; }

  private double changesIn;
  public double getChangesIn() { return changesIn; }
  public void setChangesIn(final double value) { changesIn = value; }

  private double changesOut;
  public double getChangesOut() { return changesOut; }
  public void setChangesOut(final double value) { changesOut = value; }

  /**
   * Uses the product's name when a product is held, otherwise productName, which may be null after
   * the full constructor if null was passed for it.
   */
  public String getName() { return product != null ? product.getName() : productName; }
  /** Stock at the start and at the end of the period. */
  public double getStartCount() { return getQtyBefore(); }
  /**
   * Returns qtyAfter, the stock quantity at the end of the period.
   */
  public double getEndCount() { return getQtyAfter(); }
  /**
   * These amount getters return the same quantities as the count getters above, without applying
   * any price.
   */
  public double getStartAmount() { return getQtyBefore(); }
  public double getEndAmount() { return getQtyAfter(); }
  /** All that came in and went out in the period. */
  public double getReceipt() { return getMovesIn(); }
  /**
   * getExpense returns the outbound moves. The two return getters map client returns to return
   * sales and supplier returns to return purchases.
   */
  public double getExpense() { return getMovesOut(); }
  public double getReturnClient() { return getReturnSales(); }
  public double getReturnSupplier() { return getReturnPurchases(); }
  /** Inventory: written off and posted. */
  public double getWrittenOff() { return getChangesOut(); }
  /**
   * Posting is the inventory change in, mirroring getWrittenOff, which reads the change out.
   */
  public double getPosting() { return getChangesIn(); }

  public CstObjReportMovement()
  {
    // Starts with a new empty product. The chained constructor sets productName to "" directly
    // rather than through setProduct.
    this(new CstObjProduct());
  }

  public CstObjReportMovement(
    final CstObjProduct product
  ) {
    this(product, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
  }

  /**
   * Unlike setProduct, this assigns the product reference as given and takes productName
   * separately, so the two can differ. getName then favours the product's name.
   */
  public CstObjReportMovement(
      final CstObjProduct product,
      final String productName,
      final double qtyBefore,
      final double qtyAfter,
      final double movesIn,
      final double movesOut,
      final double sales,
      final double purchases,
      final double returnSales,
      final double returnPurchases,
      final double movements,
      final double changesIn,
      final double changesOut
  ) {
    this.product = product;
    this.productName = productName;
    this.qtyBefore = qtyBefore;
    this.qtyAfter = qtyAfter;
    this.movesIn = movesIn;
    this.movesOut = movesOut;
    this.sales = sales;
    this.purchases = purchases;
    this.returnSales = returnSales;
    this.returnPurchases = returnPurchases;
    this.movements = movements;
    this.changesIn = changesIn;
    this.changesOut = changesOut;
  }

  /**
   * Passes the source's product reference through the full constructor, so the copy and the source
   * share one CstObjProduct instance. A null source throws NullPointerException.
   */
  public CstObjReportMovement(final CstObjReportMovement source)
  {
    this(
      source.product,
      source.productName,
      source.qtyBefore,
      source.qtyAfter,
      source.movesIn,
      source.movesOut,
      source.sales,
      source.purchases,
      source.returnSales,
      source.returnPurchases,
      source.movements,
      source.changesIn,
      source.changesOut
    );
  }
}
