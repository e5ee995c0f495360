/*
 * Holds the filter choices for a detailed report: the date filter passed up to
 * CstObjReportSettings, which list to build, which measure to show, and the store, client,
 * supplier and staff to narrow by. The no-argument constructor delegates to the full one with None
 * for both choices and newly built empty filter objects, so no field starts null. The full
 * constructor builds fresh store, client and supplier objects from its arguments but keeps the
 * staff argument as given, and every setter keeps its argument as given.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsDetail extends CstObjReportSettings {

    public enum ReportList {
        None,
        InventoryService,
        Category,
        Set
    }

    public enum ReportIndex {
        None,
        Count,
        Revenue,
        Average,
        Cost,
        Profit,
        Rent,
        Margin
    }

    protected CstObjClient client;
    protected ReportIndex reportIndex;
    protected ReportList reportList;
    protected CstObjStaff staff;
    protected CstObjStore store;
    protected CstObjSupplier supplier;

    public CstObjReportSettingsDetail() {
        this(new CstObjFilterDDate(), ReportList.None, ReportIndex.None, new CstObjStore(), new CstObjClient(), new CstObjSupplier(), new CstObjStaff());
    }

    public CstObjClient getClient() {
        return this.client;
    }

    public ReportIndex getReportIndex() {
        return this.reportIndex;
    }

    public ReportList getReportList() {
        return this.reportList;
    }

    public CstObjStaff getStaff() {
        return this.staff;
    }

    public CstObjStore getStore() {
        return this.store;
    }

    public CstObjSupplier getSupplier() {
        return this.supplier;
    }

    public void setClient(CstObjClient client) {
        this.client = client;
    }

    public void setReportIndex(ReportIndex reportIndex) {
        this.reportIndex = reportIndex;
    }

    public void setReportList(ReportList reportList) {
        this.reportList = reportList;
    }

    public void setStaff(CstObjStaff staff) {
        this.staff = staff;
    }

    public void setStore(CstObjStore store) {
        this.store = store;
    }

    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = supplier;
    }

    public CstObjReportSettingsDetail(CstObjFilterDDate date, ReportList reportList, ReportIndex reportIndex, CstObjStore store, CstObjClient client, CstObjSupplier supplier, CstObjStaff staff) {
        super(date);
        this.reportList = reportList;
        this.reportIndex = reportIndex;
        // Building new objects here means these three fields hold different objects from the
        // caller's arguments, while staff below is the caller's own object.
        this.store = new CstObjStore(store);
        this.client = new CstObjClient(client);
        this.supplier = new CstObjSupplier(supplier);
        this.staff = staff;
    }
}
