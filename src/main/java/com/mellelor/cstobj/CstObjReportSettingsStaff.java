/*
 * Holds the filters for a staff report: the date filter kept by CstObjReportSettings and the
 * measure to show, which starts at None.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsStaff extends CstObjReportSettings {

    /**
     * Each constant except None matches a getter name in CstObjReportStaff, such as Sales with
     * getSales and SumDiscounts with getSumDiscounts.
     */
    public enum ReportIndex {
        None,
        Sales,
        ReturnSales,
        SumSales,
        SumReturnSales,
        SumDiscounts,
        NewClients,
        Average,
        AverageSalesPcs,
        PercentSales,
        SumPercentSales
    }

    protected ReportIndex reportIndex;

    public CstObjReportSettingsStaff() {
        this(new CstObjFilterDDate(), ReportIndex.None);
    }

    public ReportIndex getReportIndex() {
        return this.reportIndex;
    }

    public void setReportIndex(ReportIndex reportIndex) {
        this.reportIndex = reportIndex;
    }

    public CstObjReportSettingsStaff(CstObjFilterDDate date, ReportIndex reportIndex) {
        super(date);
        this.reportIndex = reportIndex;
    }
}
