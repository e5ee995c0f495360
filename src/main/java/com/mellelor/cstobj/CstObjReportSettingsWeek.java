/*
 * Holds the filters for a weekly report: the date filter kept by CstObjReportSettings, the measure
 * to show, and a store and a staff member. The no-argument constructor starts with None and newly
 * built empty store and staff objects; the other constructor and the setters keep their arguments
 * as given.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsWeek extends CstObjReportSettings {

    /**
     * This enum is its own type, distinct from the same-named constants in the monthly settings,
     * so a value of one cannot be passed where the other is expected.
     */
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

    protected ReportIndex reportIndex;
    protected CstObjStaff staff;
    protected CstObjStore store;

    public CstObjReportSettingsWeek() {
        this(new CstObjFilterDDate(), ReportIndex.None, new CstObjStore(), new CstObjStaff());
    }

    public ReportIndex getReportIndex() {
        return this.reportIndex;
    }

    public CstObjStaff getStaff() {
        return this.staff;
    }

    public CstObjStore getStore() {
        return this.store;
    }

    public void setReportIndex(ReportIndex reportIndex) {
        this.reportIndex = reportIndex;
    }

    public void setStaff(CstObjStaff staff) {
        this.staff = staff;
    }

    public void setStore(CstObjStore store) {
        this.store = store;
    }

    public CstObjReportSettingsWeek(CstObjFilterDDate date, ReportIndex reportIndex, CstObjStore store, CstObjStaff staff) {
        super(date);
        this.reportIndex = reportIndex;
        this.store = store;
        this.staff = staff;
    }
}
