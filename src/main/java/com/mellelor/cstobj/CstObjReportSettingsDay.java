/*
 * Extends the report settings with the daily metric to report plus a store and a staff member. The
 * date is rebuilt by the parent constructor, while the store and staff are kept as the references
 * passed in.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsDay extends CstObjReportSettings
{
  public enum ReportIndex {
      None,
      SalesSum,
      ReturnsSum,
      SalesCost,
      ReturnsCost,
      Profit,
      SalesCount, 
      ReturnsCount,
      Rent,
      Margin
  }
  
  protected ReportIndex index;
  public ReportIndex getIndex() { return index; }
  public void setIndex(final ReportIndex value) { index = value; }
  public ReportIndex getReportIndex() { return getIndex(); }
  public void setReportIndex(final ReportIndex value) { setIndex(value); }
  
  protected CstObjStore store;
  public CstObjStore getStore() { return store; }
  public void setStore(final CstObjStore value) { store = value; }
  
  protected CstObjStaff staff;
  public CstObjStaff getStaff() { return staff; }
  public void setStaff(final CstObjStaff value) { staff = value; }
  
  public CstObjReportSettingsDay()
  {
    // Starts with None as the index and a fresh store and staff member, so the getters never
    // return null unless null is later passed in.
    this(new CstObjFilterDDate(), ReportIndex.None, new CstObjStore(), new CstObjStaff());
  }
  
  public CstObjReportSettingsDay(
      final CstObjFilterDDate date,
      final ReportIndex index,
      final CstObjStore store,
      final CstObjStaff staff
  )
  {
    // Only the date is rebuilt, by the parent constructor. The index, store and staff are assigned
    // exactly as passed.
    super(date);
    this.index = index;
    this.store = store;
    this.staff = staff;
  }
}
