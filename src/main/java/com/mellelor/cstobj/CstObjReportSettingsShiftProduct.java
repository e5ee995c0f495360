/*
 * Holds the filters for a per-product shift report: the date filter kept by CstObjReportSettings,
 * whether to list sales or returns, which measure to show, and the shift. Neither enum has a None
 * constant, so the no-argument defaults are Sale and Count. The full constructor builds a new
 * CstObjShift from its argument, while setShift keeps the object it is given.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsShiftProduct extends CstObjReportSettings {

    public enum ReportList {
        Sale,
        Return
    }

    public enum ReportIndex {
        Count,
        Revenue,
        Profit
    }

    protected ReportIndex reportIndex;
    protected ReportList reportList;
    protected CstObjShift shift;

    public CstObjReportSettingsShiftProduct() {
        this(new CstObjFilterDDate(), ReportList.Sale, ReportIndex.Count, new CstObjShift());
    }

    public ReportIndex getReportIndex() {
        return this.reportIndex;
    }

    public ReportList getReportList() {
        return this.reportList;
    }

    public CstObjShift getShift() {
        return this.shift;
    }

    public void setReportIndex(ReportIndex reportIndex) {
        this.reportIndex = reportIndex;
    }

    public void setReportList(ReportList reportList) {
        this.reportList = reportList;
    }

    public void setShift(CstObjShift shift) {
        this.shift = shift;
    }

    public CstObjReportSettingsShiftProduct(CstObjFilterDDate date, ReportList reportList, ReportIndex reportIndex, CstObjShift shift) {
        super(date);
        this.reportList = reportList;
        this.reportIndex = reportIndex;
        this.shift = new CstObjShift(shift);
    }
}
