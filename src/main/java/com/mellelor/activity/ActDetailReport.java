/*
 * Shows one report in a fragment chosen by the report kind held in a TypeReport. onCreate takes
 * the kind, the report data and its settings from saved state, or else from the launch intent. It
 * then sets the toolbar title for that kind and calls showReportFragment. That method either
 * rebinds the data to a matching fragment already present under the kind's tag, or builds a new
 * one from an argument bundle and puts it in frg_content. onSaveInstanceState stores the same
 * three values, so a recreated activity shows the same report.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjReport;
import com.mellelor.cstobj.CstObjReportCntr;
import com.mellelor.cstobj.CstObjReportDay;
import com.mellelor.cstobj.CstObjReportDetail;
import com.mellelor.cstobj.CstObjReportMonth;
import com.mellelor.cstobj.CstObjReportMovement;
import com.mellelor.cstobj.CstObjReportSettings;
import com.mellelor.cstobj.CstObjReportSettingsCntr;
import com.mellelor.cstobj.CstObjReportShiftProduct;
import com.mellelor.cstobj.CstObjReportStaff;
import com.mellelor.cstobj.CstObjReportWeek;
import com.mellelor.fragment.FrgDetailReportCntr;
import com.mellelor.fragment.FrgDetailReportDay;
import com.mellelor.fragment.FrgDetailReportDetail;
import com.mellelor.fragment.FrgDetailReportMonth;
import com.mellelor.fragment.FrgDetailReportMovement;
import com.mellelor.fragment.FrgDetailReportShiftProduct;
import com.mellelor.fragment.FrgDetailReportStaff;
import com.mellelor.fragment.FrgDetailReportWeek;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsLog;

public class ActDetailReport extends ActBase {
	
	public final static String TAG = "ActDetailReport";

	/**
	 * Which report is shown; it drives both the toolbar title and the choice of fragment.
	 */
	private TypeReport reportType;
	/**
	 * Report data handed to the fragment. An existing fragment is rebound only when this object's
	 * runtime class matches the report kind.
	 */
	private CstObjReport reportData;
    /**
     * Optional settings. Only DETAIL and SHIFT_PRODUCT pass them whole, and CNTR passes only their
     * list.
     */
    private CstObjReportSettings reportSettings;
	
	/**
	 * Each handled kind uses a tag built from a resource id. If a fragment of the right class is
	 * already attached under that tag, as after recreation, it is rebound with reportData.
	 * Otherwise a new fragment is built from an argument bundle and replaces the contents of
	 * frg_content.
	 */
	private void showReportFragment(Enums.Reports reportEnum) {
		
		FragmentManager fm = getSupportFragmentManager();
		String tag;
		Fragment frg;
		Bundle data = null;
		
		switch (reportEnum) {
		// SUMMARY and FINANCE leave the content area untouched.
		case SUMMARY:
			break;
		case DETAIL:
			
			tag = String.valueOf(R.id.frg_report_detail_detail);
			
			frg = fm.findFragmentByTag(tag);
			// An existing fragment under the tag means no new transaction, and the data is rebound
			// only if it is a CstObjReportDetail.
			if(frg != null && frg instanceof FrgDetailReportDetail) {
				
				if (reportData != null && reportData instanceof CstObjReportDetail) {
					((FrgDetailReportDetail) frg).bindDetail((CstObjReportDetail) reportData);
				}

				break;
			}

            // The detail report gets both the data and the whole settings object.
            data = new Bundle();
			data.putSerializable("ARG.data", reportData);
            data.putSerializable("ARG.settings", reportSettings);

			frg = FrgDetailReportDetail.newInstance(data);
			fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
				
			break;
		case STAFF:
			
			tag = String.valueOf(R.id.frg_report_staff_detail);

			frg = fm.findFragmentByTag(tag);
			if(frg != null && frg instanceof FrgDetailReportStaff) {

				if (reportData != null && reportData instanceof CstObjReportStaff) {

					((FrgDetailReportStaff) frg).bindStaff((CstObjReportStaff) reportData);
				}

				break;
			}

			data = new Bundle();
			data.putSerializable("ARG.data", reportData);

			frg = FrgDetailReportStaff.newInstance(data);
			fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
			
			break;
		case CNTR:

            tag = String.valueOf(R.id.frg_report_cntr_detail);

            frg = fm.findFragmentByTag(tag);
            if(frg != null && frg instanceof FrgDetailReportCntr) {

                if (reportData != null && reportData instanceof CstObjReportCntr) {

                    ((FrgDetailReportCntr) frg).bindReport((CstObjReportCntr) reportData);
                }

                break;
            }

            data = new Bundle();
            data.putSerializable("ARG.data", reportData);

            // The counter report gets only the list from its settings, and only when the settings
            // are of the counter kind. Otherwise ARG.list is absent.
            if(reportSettings != null && reportSettings instanceof CstObjReportSettingsCntr) {

                data.putSerializable("ARG.list", ((CstObjReportSettingsCntr)reportSettings).getList());
            }

            frg = FrgDetailReportCntr.newInstance(data);
            fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();

			break;
                
		case SHIFT_PRODUCT:
			
			tag = String.valueOf(R.id.frg_report_shift_product);

			frg = fm.findFragmentByTag(tag);
			if(frg != null && frg instanceof FrgDetailReportShiftProduct) {

				if (reportData != null && reportData instanceof CstObjReportShiftProduct) {

					((FrgDetailReportShiftProduct) frg).bindProduct((CstObjReportShiftProduct) reportData);
				}

				break;
			}

			data = new Bundle();
			data.putSerializable("ARG.data", reportData);
            data.putSerializable("ARG.settings", reportSettings);

			frg = FrgDetailReportShiftProduct.newInstance(data);
			fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
			
			break;
		case MOVEMENT:
			
			tag = String.valueOf(R.id.frg_report_movement_detail);

            frg = fm.findFragmentByTag(tag);
            if(frg != null && frg instanceof FrgDetailReportMovement) {

                if (reportData != null && reportData instanceof CstObjReportMovement) {

                    ((FrgDetailReportMovement) frg).bindMovement(((CstObjReportMovement) reportData));
                }

                break;
            }

            data = new Bundle();
            data.putSerializable("ARG.data", reportData);

            frg = FrgDetailReportMovement.newInstance(data);
            fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();

			break;

        case DAY: {

            tag = String.valueOf(R.id.frg_report_day_detail);

            frg = fm.findFragmentByTag(tag);
            if (frg != null && frg instanceof FrgDetailReportDay) {

                if (reportData != null && reportData instanceof CstObjReportDay) {
                    ((FrgDetailReportDay) frg).bindDay((CstObjReportDay) reportData);
                }

                break;
            }

            data = new Bundle();
            data.putSerializable("ARG.data", reportData);

            frg = FrgDetailReportDay.newInstance(data);
            fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();

            break;
        }

        case WEEK: {

            tag = String.valueOf(R.id.frg_report_week_detail);

            frg = fm.findFragmentByTag(tag);
            if (frg != null && frg instanceof FrgDetailReportWeek) {

                if (reportData != null && reportData instanceof CstObjReportWeek) {
                    ((FrgDetailReportWeek) frg).showReport((CstObjReportWeek)reportData);
                }

                break;
            }

            data = new Bundle();
            data.putSerializable("ARG.data", reportData);

            frg = FrgDetailReportWeek.newInstance(data);
            fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();

			break;
		}
        case MONTH: {
			
			tag = String.valueOf(R.id.frg_report_month_detail);

			frg = fm.findFragmentByTag(tag);
			if(frg != null && frg instanceof FrgDetailReportMonth) {
				
				if (reportData != null && reportData instanceof CstObjReportMonth) {
					((FrgDetailReportMonth) frg).bindMonth((CstObjReportMonth) reportData);
				}

				break;
			}

			data = new Bundle();
			data.putSerializable("ARG.data", reportData);

			frg = FrgDetailReportMonth.newInstance(data);
			fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();

        }break;

		case FINANCE:

			break;
            
		// Any other kind, such as NONE, empties frg_content by removing the fragment there.
		default:
			UtilsLog.warning(TAG, "default: " + reportEnum);
			frg = fm.findFragmentById(R.id.frg_content);
			if(frg != null) {
				fm.beginTransaction().remove(frg).commit();
			}
			break;
		}

	}

	private void setupToolbar(@Nullable Toolbar t) {
		if(t != null) {
			// This title is set before the toolbar becomes the action bar, and the switch below
			// then replaces it by kind.
			t.setTitle(R.string.title_report_detail);

			setSupportActionBar(t);

			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {

				// Up is shown, and onOptionsItemSelected closes the activity when it is pressed.
				actionBar.setDisplayHomeAsUpEnabled(true);

				switch(reportType.getReport()) {
					case CNTR:
						actionBar.setTitle(R.string.title_report_cntr);
						break;
					case DETAIL:
						actionBar.setTitle(R.string.title_report_detail);
						break;
					case FINANCE:
						actionBar.setTitle(R.string.title_report_finance);
						break;
					// MONTH, WEEK and DAY share one title.
					case MONTH:
						actionBar.setTitle(R.string.title_report_total);
                        break;
					case MOVEMENT:
						actionBar.setTitle(R.string.title_report_movement);
						break;
					case STAFF:
						actionBar.setTitle(R.string.title_report_staff);
						break;
					case SHIFT_PRODUCT:
						actionBar.setTitle(R.string.title_report_shift);
						break;
					case SUMMARY:
						actionBar.setTitle(R.string.title_report_summary);
						break;
					case WEEK:
						actionBar.setTitle(R.string.title_report_total);
						break;
					case DAY:
						actionBar.setTitle(R.string.title_report_total);
						break;
					// Unhandled kinds, such as NONE, get the smb_em_dash string as title and a
					// warning in the log.
					default: {
						UtilsLog.warning(TAG, "default: " + reportType);
						actionBar.setTitle(R.string.smb_em_dash);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_detail_report);

		Intent startIntent = getIntent();

		// Saved state comes first, so a recreated activity keeps the report it had. The launch
		// intent is used only on first start.
		if(savedInstanceState != null) {
			reportType = (TypeReport) savedInstanceState.getSerializable("ARG.type");
			reportData = (CstObjReport) savedInstanceState.getSerializable("ARG.data");
            reportSettings = (CstObjReportSettings) savedInstanceState.getSerializable("ARG.settings");
		} else if(startIntent != null) {
			reportType = (TypeReport) startIntent.getSerializableExtra("ARG.type");
			reportData = (CstObjReport) startIntent.getSerializableExtra("ARG.data");
            reportSettings = (CstObjReportSettings) startIntent.getSerializableExtra("ARG.settings");
		} else {
			reportType = new TypeReport(Enums.Reports.NONE);
			reportData = new CstObjReport();
			reportSettings = new CstObjReportSettings();
		}

		// The toolbar is set up only after reportType is known, since the title depends on it.
		setupToolbar((Toolbar) findViewById(R.id.toolbar));

	    // This runs on every creation. After recreation, the tag lookup finds the restored
	    // fragment and rebinds it instead of adding a second one.
	    showReportFragment(reportType.getReport());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// All three values go into outState, so onCreate can prefer them over the launch intent.
		outState.putSerializable("ARG.type", reportType);
		outState.putSerializable("ARG.data", reportData);
        outState.putSerializable("ARG.settings", reportSettings);
		super.onSaveInstanceState(outState);
	}

}
