/*
 * Holds the filters for a movement report: the date filter kept by CstObjReportSettings plus a
 * store and a staff member. The no-argument constructor supplies newly built empty objects for all
 * three; the full constructor and the setters store their arguments as given.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsMovement extends CstObjReportSettings {
    protected CstObjStaff staff;
    protected CstObjStore store;

    public CstObjReportSettingsMovement() {
        this(new CstObjFilterDDate(), new CstObjStore(), new CstObjStaff());
    }

    public CstObjStaff getStaff() {
        return this.staff;
    }

    public CstObjStore getStore() {
        return this.store;
    }

    public void setStaff(CstObjStaff staff) {
        this.staff = staff;
    }

    public void setStore(CstObjStore store) {
        this.store = store;
    }

    public CstObjReportSettingsMovement(CstObjFilterDDate date, CstObjStore store, CstObjStaff staff) {
        super(date);
        this.store = store;
        this.staff = staff;
    }
}
