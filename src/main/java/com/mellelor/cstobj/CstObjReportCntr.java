/*
 * Turns one aggregated JSON row about a counterparty into a report object holding document counts
 * and sums and money debit and credit figures. fromJson reads the identity from "_id", the four
 * document kinds from "docs" and the two money flows from "money", then derives the average sale
 * from the sales figures. Every field has a plain getter or setter. The constructors chain from
 * the no-argument form through the two-string form into the full constructor, and the copy
 * constructor sends every field of its source through that same full constructor.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeCntr;

import org.json.JSONObject;

public class CstObjReportCntr
extends CstObjReport
{

  /**
   * Returns null for null input, and also when "_id" is missing or yields both an empty name and
   * an empty id, so callers must expect null for rows with no identity. Any section or key that is
   * absent leaves the zero set by the default constructor, because optInt and optDouble fall back
   * to the given 0.
   */
  public static CstObjReportCntr fromJson(final JSONObject json)
  {
    if (json == null) return null;
    final CstObjReportCntr result = new CstObjReportCntr();
    JSONObject json_id = json.optJSONObject("_id");
    if (json_id != null) {
      result.setName(json_id.optString("name", ""));
      result.setRefId(json_id.optString("_id", ""));
    }
    // When "_id" is missing, both getters still return "" because the default constructor starts
    // name and refId as empty strings. A row with only a name or only an id passes this check.
    if (result.getName().isEmpty() && result.getRefId().isEmpty()) return null;
    // Under "docs" there are four document kinds, each an object with "count" and "sum". A kind
    // that is missing keeps count 0 and sum 0.0.
    JSONObject sections = json.optJSONObject("docs");
    if (sections != null) {
      JSONObject section;
      section = sections.optJSONObject("sales");
      if (section != null) {
        result.setSalesCount(section.optInt("count",0));
        result.setSalesSum(section.optDouble("sum", 0));
      }
      section = sections.optJSONObject("purchases");
      if (section != null) {
        result.setPurchasesCount(section.optInt("count", 0));
        result.setPurchasesSum(section.optDouble("sum", 0));
      }
      section = sections.optJSONObject("return_purchases");
      if (section != null) {
        result.setReturnPurchasesCount(section.optInt("count", 0));
        result.setReturnPurchasesSum(section.optDouble("sum", 0));
      }
      section = sections.optJSONObject("return_sales");
      if (section != null) {
        result.setReturnSalesCount(section.optInt("count", 0));
        result.setReturnSalesSum(section.optDouble("sum", 0));
      }
    }
    // The same local is reused for the "money" object, whose "debit" and "credit" entries have the
    // same count and sum shape as the document kinds.
    sections = json.optJSONObject("money");
    if (sections != null) {
      JSONObject section;
      section = sections.optJSONObject("debit");
      if (section != null) {
        result.setDebitCount(section.optInt("count", 0));
        result.setDebitSum(section.optDouble("sum", 0));
      }
      section = sections.optJSONObject("credit");
      if (section != null) {
        result.setCreditCount(section.optInt("count", 0));
        result.setCreditSum(section.optDouble("sum", 0));
      }
    }
    // The average comes from the sales figures only. For example, salesSum 1200.0 with count 4
    // gives an average of 300.0. With a count of zero the division is skipped and average keeps
    // its default of 0, so it never becomes NaN or infinity.
    final int count = result.getSalesCount();
    if (count != 0) {
      result.setAverage(result.getSalesSum() / count);
    }
    return result;
  }

  /**
   * The empty-string defaults for name and refId are what the identity check in fromJson compares
   * against.
   */
  protected String name = "";
  public String getName() { return name; }
  public void setName(final String value) { name = value; }

  protected String refId = "";
  public String getRefId() { return refId; }
  public void setRefId(final String value) { refId = value; }

  /**
   * fromJson never sets total or description, so they are filled only through the constructors or
   * the setters.
   */
  protected double total = 0.0;
  public double getTotal() { return total; }
  public void setTotal(final double value) { total = value; }

  protected String description = "";
  public String getDescription() { return description; }
  public void setDescription(final String value) { description = value; }

  /**
   * fromJson leaves type as the default instance; only the constructors replace it.
   */
  protected TypeCntr type = new TypeCntr();
  /**
   * Кол-во продаж/приходов
   */
  protected int salesCount = 0;
  public int getSalesCount() { return salesCount; }
  public void setSalesCount(final int value) { salesCount = value; }

  /**
   * Кол-во закупок/расходов
   */
  protected int purchasesCount = 0;
  public int getPurchasesCount() { return purchasesCount; }
  public void setPurchasesCount(final int value) { purchasesCount = value; }

  /**
   * Средний чек
   */
  protected double average = 0;
  public double getAverage() { return average; }
  public void setAverage(final double value) { average = value; }

  /**
   * Кол-во возвратов(продаж)
   */
  protected int returnSalesCount = 0;
  public int getReturnSalesCount() { return returnSalesCount; }
  public void setReturnSalesCount(final int value) { returnSalesCount = value; }

  /**
   * Кол-во возвратов(закупок)
   */
  protected int returnPurchasesCount = 0;
  public int getReturnPurchasesCount() { return returnPurchasesCount; }
  public void setReturnPurchasesCount(final int value) { returnPurchasesCount = value; }

  /**
   * Кол-во поступлений на счёт
   */
  protected int creditCount = 0;
  public void setCreditCount(final int value) { creditCount = value; }

  /**
   * Кол-во списаний со счёта
   */
  protected int debitCount = 0;
  public void setDebitCount(final int value) { debitCount = value; }

  /**
   * Сумма продаж/приходов
   */
  protected double salesSum = 0.0;
  public double getSalesSum() { return salesSum; }
  public void setSalesSum(final double value) { salesSum = value; }

  /**
   * Сумма закупок/расходов
   */
  protected double purchasesSum = 0.0;
  public double getPurchasesSum() { return purchasesSum; }
  public void setPurchasesSum(final double value) { purchasesSum = value; }

  /**
   * Сумма возвратов(продаж)
   */
  protected double returnSalesSum = 0.0;
  public double getReturnSalesSum() { return returnSalesSum; }
  public void setReturnSalesSum(final double value) { returnSalesSum = value; }

  /**
   * Сумма возвратов(закупок)
   */
  protected double returnPurchasesSum = 0.0;
  public double getReturnPurchasesSum() { return returnPurchasesSum; }
  public void setReturnPurchasesSum(final double value) { returnPurchasesSum = value; }

  /**
   * Сумма поступлений
   */
  protected double creditSum = 0.0;
  public double getCreditSum() { return creditSum; }
  public void setCreditSum(final double value) { creditSum = value; }

  /**
   * Сумма списаний
   */
  protected double debitSum = 0.0;
  public double getDebitSum() { return debitSum; }
  public void setDebitSum(final double value) { debitSum = value; }
  /** Money received: the debit orders. */
  public double getIncomeSum() { return getDebitSum(); }
  /** Money paid out: the credit orders. */
  public double getOutcomeSum() { return getCreditSum(); }

  /**
   * Gives an all-zero report with an empty name and an empty id, which is the starting state
   * fromJson fills in.
   */
  public CstObjReportCntr()
  {
    this("", "");
  }

  public CstObjReportCntr(
    final String cntrName,
    final String cntrId
  ) {
    // The positional order must match the full constructor: a new TypeCntr, total 0.0, an empty
    // description, then thirteen zeros in the order counts, average, return counts, credit and
    // debit counts, then the six sums.
    this(cntrName, cntrId, new TypeCntr(), 0.0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * Every scalar and String argument is assigned as given. The type argument is passed to the
   * TypeCntr constructor, so the field holds a new instance rather than the caller's reference.
   */
  public CstObjReportCntr(
    final String name,
    final String refId,
    final TypeCntr type,
    final double total,
    final String description,
    final int sales_count,
    final int purchases_count,
    final double _average,
    final int return_sales_count,
    final int return_purchases_count,
    final int credit_count,
    final int debit_count,
    final double sales_sum,
    final double purchases_sum,
    final double return_sales_sum,
    final double return_purchases_sum,
    final double credit_sum,
    final double debit_sum
  ) {
    this.name = name;
    this.refId = refId;
    this.type = new TypeCntr(type);
    this.total = total;
    this.description = description;
    this.salesCount = sales_count;
    this.purchasesCount = purchases_count;
    this.average = _average;
    this.returnSalesCount = return_sales_count;
    this.returnPurchasesCount = return_purchases_count;
    this.creditCount = credit_count;
    this.debitCount = debit_count;
    this.salesSum = sales_sum;
    this.purchasesSum = purchases_sum;
    this.returnSalesSum = return_sales_sum;
    this.returnPurchasesSum = return_purchases_sum;
    this.creditSum = credit_sum;
    this.debitSum = debit_sum;
  }

  /**
   * Routes every field of the source through the full constructor, so the type field is rebuilt
   * the same way there. A null source throws NullPointerException when its fields are read.
   */
  public CstObjReportCntr(final CstObjReportCntr source)
  {
    this(
      source.name,
      source.refId,
      source.type,
      source.total,
      source.description,
      source.salesCount,
      source.purchasesCount,
      source.average,
      source.returnSalesCount,
      source.returnPurchasesCount,
      source.creditCount,
      source.debitCount,
      source.salesSum,
      source.purchasesSum,
      source.returnSalesSum,
      source.returnPurchasesSum,
      source.creditSum,
      source.debitSum
    );
  }
}
