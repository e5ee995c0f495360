/*
 * Keeps two date filters for a finance comparison: the first lives in CstObjReportSettings and is
 * exposed as the current date, the second is held here and exposed as the previous date. The
 * current and previous accessors only forward to getDate/setDate and getSecondDate/setSecondDate.
 */
package com.mellelor.cstobj;

public class CstObjReportSettingsFinance extends CstObjReportSettings {
    protected CstObjFilterDDate secondDate;

    public CstObjReportSettingsFinance() {
        this(new CstObjFilterDDate(), new CstObjFilterDDate());
    }

    public CstObjFilterDDate getCurrentDate() {
        return getDate();
    }

    public void setCurrentDate(CstObjFilterDDate currentDate) {
        setDate(currentDate);
    }

    public CstObjFilterDDate getPreviousDate() {
        return getSecondDate();
    }

    public void setPreviousDate(CstObjFilterDDate previousDate) {
        setSecondDate(previousDate);
    }

    public CstObjFilterDDate getSecondDate() {
        return this.secondDate;
    }

    public void setSecondDate(CstObjFilterDDate secondDate) {
        this.secondDate = secondDate;
    }

    public CstObjReportSettingsFinance(CstObjFilterDDate date, CstObjFilterDDate secondDate) {
        super(date);
        // Only the second filter is rebuilt into a new object here; the first goes to the
        // superclass as passed.
        this.secondDate = new CstObjFilterDDate(secondDate);
    }
}
