/*
 * Holds the date filter for a report. Subclasses add report-specific choices on top of it.
 */
package com.mellelor.cstobj;

import java.io.Serializable;

public class CstObjReportSettings implements Serializable
{
  protected CstObjFilterDDate date;
  public CstObjFilterDDate getDate() { return date; }
  public void setDate(final CstObjFilterDDate value) { date = value; }
  public CstObjFilterDDate getDateFilter() { return getDate(); }
  public void setDateFilter(final CstObjFilterDDate value) { setDate(value); }

  public CstObjReportSettings()
  {
    this(new CstObjFilterDDate());
  }

  public CstObjReportSettings(final CstObjFilterDDate date)
  {
    // Builds a new CstObjFilterDDate from the argument instead of keeping the caller's instance.
    this.date = new CstObjFilterDDate(date);
  }
}
