/*
 * Maps an Enums.Reports value to a string key and a localized title, and stores the enum itself
 * unchanged for getReport.
 */
package com.mellelor.types;

import android.content.res.Resources;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.utils.UtilsLog;

import java.io.Serializable;

public class TypeReport implements Serializable {


    private Enums.Reports report;
    private String key;
    private String title;


    public TypeReport(Enums.Reports report) {

        // Resources are fetched once and shared by every case below.
        Resources r = App.getAppResources();
        // report is stored before the switch, so even an unhandled value keeps its enum while its
        // key and title stay empty.
        this.report = report;

        switch (report) {

            // NONE gets empty strings without a log entry, unlike the default branch.
            case NONE:
                this.key = "";
                this.title = "";
                break;

            case SUMMARY:
                this.key = "report_summary";
                this.title = r.getString(R.string.title_report_summary);
                break;

            case CNTR:
                this.key = "report_cntr";
                this.title = r.getString(R.string.title_report_cntr);
                break;

            case FINANCE:
                this.key = "report_finance";
                this.title = r.getString(R.string.title_report_finance);
                break;

            case MOVEMENT:
                this.key = "report_movement";
                this.title = r.getString(R.string.title_report_movement);
                break;

            case DETAIL:
                this.key = "report_detail";
                this.title = r.getString(R.string.title_report_detail);
                break;

            // DAY, WEEK and MONTH take their titles from report_total_sales_by_* resources instead
            // of the title_report_* ones used above.
            case DAY:
                this.key = "report_day";
                this.title = r.getString(R.string.report_total_sales_by_days);
                break;

            case WEEK:
                this.key = "report_week";
                this.title = r.getString(R.string.report_total_sales_by_weeks);
                break;

            case MONTH:
                this.key = "report_month";
                this.title = r.getString(R.string.report_total_sales_by_months);
                break;

            // Any enum value not listed above is logged as a warning with its name and gets an
            // empty key and title.
            default:
                UtilsLog.logWarn("TypeReport", "Тип отчёта не обработан: " + report);
                this.key = "";
                this.title = "";
                break;
        }
    }

    public Enums.Reports getReport() {
        return this.report;
    }
}
