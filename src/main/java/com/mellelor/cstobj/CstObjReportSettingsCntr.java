/*
 * Extends the report settings with a choice of list (clients or suppliers) and of the metric to
 * report. Both default to None.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsCntr extends CstObjReportSettings
{
  public enum ReportList
  {
    None,
    Clients,
    Suppliers,
  }
  
  public enum ReportIndex
  {
    None,
    Count,
    Average,
    ReturnCount,
    Sum,
    ReturnSum,
    SumIncome,
    SumOutcome,
  }
  
  protected ReportList list;
  public ReportList getList() { return list; }
  public void setList(final ReportList value) { list = value; }
  
  protected ReportIndex index;
  public ReportIndex getIndex() { return index; }
  public void setIndex(final ReportIndex value) { index = value; }

  public CstObjReportSettingsCntr()
  {
    // Starts with a fresh date filter and None for both list and index, so nothing is selected
    // until the setters are called.
    this(new CstObjFilterDDate(), ReportList.None, ReportIndex.None);
  }

  public CstObjReportSettingsCntr(
    final CstObjFilterDDate date,
    final ReportList list,
    final ReportIndex index
  ) {
    super(date);
    this.list = list;
    this.index = index;
  }
}
