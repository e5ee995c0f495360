/*
 * Shows one report, chosen by a TypeReport and paired with a CstObjReportSettings. Both come from
 * saved state or intent extras and are passed on to the fragment that draws the report. The report
 * kind also picks the toolbar title and decides whether a one-time tap-target hint appears. A
 * fragment can ask for the filter screen through onFragmentResult with code 104; the filters
 * returned under code 102 go to every hosted fragment that implements IntrFilters. Permission
 * results are forwarded to the content fragment, and onDialogAction can show a chart dialog.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjReportSettings;
import com.mellelor.cstobj.CstObjReportSettingsDetail;
import com.mellelor.cstobj.CstObjReportSettingsShiftProduct;
import com.mellelor.dialogs.ChartDialog;
import com.mellelor.fragment.FrgReportCntr;
import com.mellelor.fragment.FrgReportDay;
import com.mellelor.fragment.FrgReportDetail;
import com.mellelor.fragment.FrgReportFinance;
import com.mellelor.fragment.FrgReportMonth;
import com.mellelor.fragment.FrgReportMovement;
import com.mellelor.fragment.FrgReportShiftProduct;
import com.mellelor.fragment.FrgReportStaff;
import com.mellelor.fragment.FrgReportWeek;
import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 *  Report activity.
 */
public class ActReport extends ActBase implements IntrActionFromDlg {

    public static final String TAG = ActReport.class.getSimpleName();

    /**
     * Read in onCreate and saved in onSaveInstanceState. Its report kind drives the title, the
     * hosted fragment and the detail prompt.
     */
    private TypeReport              reportType;
    /**
     * Passed to the fragment under "ARG.settings". For DETAIL and SHIFT_PRODUCT it is cast to a
     * subclass, so in those cases it must be that subtype or the cast throws ClassCastException.
     */
    private CstObjReportSettings    settings;

    @Override
    public void onFragmentResult(int requestCode, Bundle data) {
        super.onFragmentResult(requestCode, data);

        switch (requestCode) {
            case 104:
                final Intent intent = new Intent(this, ActFilter.class);
                intent.putExtras(data);
                ActivityCompat.startActivityForResult(this, intent, 102, null);
                break;
        }
    }

    /**
     * Sets a default title on the toolbar, installs it as the action bar, then replaces the title
     * according to the report kind. DAY, WEEK and MONTH share one title, and unknown kinds are
     * logged and shown as a dash. reportType must be non-null by the time a non-null action bar is
     * returned.
     */
    private void setupToolbar(final Toolbar toolbar){
        if(toolbar != null){
            toolbar.setTitle(R.string.title_report_detail);
            setSupportActionBar(toolbar);
            final ActionBar bar = getSupportActionBar();
            if(bar != null){
                bar.setDisplayHomeAsUpEnabled(true);

                switch (reportType.getReport()){
                    case DETAIL:        bar.setTitle(R.string.title_report_detail);            break;
                    case DAY:           bar.setTitle(R.string.title_report_total);             break;
                    case WEEK:          bar.setTitle(R.string.title_report_total);             break;
                    case MONTH:         bar.setTitle(R.string.title_report_total);             break;
                    case FINANCE:       bar.setTitle(R.string.title_report_finance);           break;
                    case MOVEMENT:      bar.setTitle(R.string.title_report_movement);          break;
                    case CNTR:          bar.setTitle(R.string.title_report_cntr);              break;
                    case SUMMARY:       bar.setTitle(R.string.title_report_summary);           break;
                    case STAFF:         bar.setTitle(R.string.title_report_staff);             break;
                    case SHIFT_PRODUCT: bar.setTitle(R.string.title_report_shift_sales);       break;
                    default:
                        UtilsLog.logError(TAG, "default: " + reportType);
                        bar.setTitle(R.string.smb_em_dash);
                        break;
                }

            }
        }
    }

    /**
     * Show single fragment on content
     */
    private void showReportFragment(final Enums.Reports reportType) {
        // A null kind clears the content area. Every other kind gets a tag made from its fragment
        // id, and a fragment is added with replace only when no fragment carries that tag. This
        // keeps a fragment the manager has restored after recreation from being added a second
        // time.
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment currentFrg = fm.findFragmentById(R.id.frg_content);
        if (reportType == null) {
            if (currentFrg != null) {
                fm.beginTransaction().remove(currentFrg).commit();
            }
            return;
        }

        final String tag;
        switch (reportType) {
            case FINANCE:
                tag = String.valueOf(R.id.frg_report_finance);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportFinance frg = FrgReportFinance.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case DETAIL:
                tag = String.valueOf(R.id.frg_report_detail);
                if (fm.findFragmentByTag(tag) == null) {
                    // The detail fragment takes the settings object directly, cast to its detail
                    // subtype, instead of a bundle.
                    final FrgReportDetail frg = FrgReportDetail.newInstanceForSettings((CstObjReportSettingsDetail) settings);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            // SUMMARY adds no fragment and leaves any current content in place.
            case SUMMARY:
                break;

            case DAY:
                tag = String.valueOf(R.id.frg_report_day);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportDay frg = FrgReportDay.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case WEEK:
                tag = String.valueOf(R.id.frg_report_week);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportWeek frg = FrgReportWeek.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case MONTH:
                tag = String.valueOf(R.id.frg_report_month);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportMonth frg = FrgReportMonth.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case MOVEMENT:
                tag = String.valueOf(R.id.frg_report_movement);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportMovement frg = FrgReportMovement.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case STAFF:
                tag = String.valueOf(R.id.frg_report_staff);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportStaff frg = FrgReportStaff.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case CNTR:
                tag = String.valueOf(R.id.frg_report_cntr);
                if (fm.findFragmentByTag(tag) == null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("ARG.settings", settings);
                    final FrgReportCntr frg = FrgReportCntr.newInstance(args);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            case SHIFT_PRODUCT:
                tag = String.valueOf(R.id.frg_report_shift_product);
                if (fm.findFragmentByTag(tag) == null) {
                    // Like DETAIL, this uses its own factory with settings cast to the
                    // shift-product subtype.
                    final FrgReportShiftProduct frg = FrgReportShiftProduct.newInstanceWithSettings((CstObjReportSettingsShiftProduct) settings);
                    fm.beginTransaction().replace(R.id.frg_content, frg, tag).commit();
                }
                break;

            default:
                // Reached, for example, by NONE, the kind onCreate uses when it gets no arguments.
                // It logs the kind and removes whatever fragment is showing.
                UtilsLog.logError(TAG, "default: " + reportType);
                if (currentFrg != null) {
                    fm.beginTransaction().remove(currentFrg).commit();
                }
                break;
        }
    }

    @Override
    public void onDialogResult(int dialogId, int result, Bundle extras) {
    }

    @Override
    public void onDialogAction(int dialogId, Bundle args) {
        // Отображение диалогового окна поверх фрагментов
        if (args == null) {
            args = new Bundle();
        }

        args.putInt("dialog_id", dialogId);
        final String tag = String.valueOf(dialogId);
        DialogFragment dialog;
        switch (dialogId) {
            case R.id.dlg_chart:
                dialog = ChartDialog.newInstance(args);
                break;
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dialogId + ") не был обработан в switch.");
        }
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList filters = (ArrayList) data.getSerializableExtra("com.mellelor.activity.ActFilter.KEY_FILTERS");
                    UtilsLog.logDebug(TAG, "filters " + filters.size());
                    final FragmentManager fm = getSupportFragmentManager();
                    final List<Fragment> fragments = fm.getFragments();
                    for (final Fragment frg : fragments) {
                        UtilsLog.logDebug(TAG, "frg " + frg);
                        if (frg instanceof IntrFilters) {
                            ((IntrFilters) frg).applyFilters(filters);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Saved state is preferred over the intent. With no arguments at all, the report kind
        // defaults to NONE with default settings. If a bundle lacks a key, the matching field
        // stays null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_report);

        final Intent intent = getIntent();
        Bundle args = savedInstanceState;
        if(args == null) {
            args = (intent != null) ? intent.getExtras() : null;
        }
        if (args != null) {
            reportType  = (TypeReport) args.getSerializable("ARG.type");
            settings    = (CstObjReportSettings) args.getSerializable("ARG.settings");
        } else {
            reportType  = new TypeReport(Enums.Reports.NONE);
            settings    = new CstObjReportSettings();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run before the fragment is chosen, and reads reportType to pick the title.
        setupToolbar(toolbar);

        // A null reportType is turned into a null kind, which removes any current fragment.
        showReportFragment(reportType != null ? reportType.getReport() : null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A null item gives id 0, which matches no case and falls through to super. Up finishes at
        // once, without confirmation.
        final int itemId = (item != null) ? item.getItemId() : 0;

        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment frg = fm.findFragmentById(R.id.frg_content);
        if (frg != null) {
            frg.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Both are saved so that onCreate rebuilds the same report and settings after recreation.
        outState.putSerializable("ARG.type", reportType);
        outState.putSerializable("ARG.settings", settings);

        super.onSaveInstanceState(outState);
    }

    /**
     * Both parameters are ignored. Every state change sets "prompt_report_detail" to false, so the
     * next focus gain does not build the prompt again.
     */
    private static void dismissDetailPrompt(final MaterialTapTargetPrompt prompt, final int dissmissFocalPoint) {
        App.getPrefs().edit().putBoolean("prompt_report_detail", false).apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When focus is lost, the method returns before super is called.
        if(!hasFocus) return;

        // The prompt is built only while the preference is still true (its default) and the report
        // is DETAIL. It highlights the view ll_reportIndex with a rectangular focal and
        // background.
        if (App.getPrefs().getBoolean("prompt_report_detail", true) && reportType.getReport() == Enums.Reports.DETAIL) {

            new MaterialTapTargetPrompt.Builder(this.asActBase())
                    .setTarget(R.id.ll_reportIndex)
                    .setPrimaryText(getString(R.string.prompt_report_detail_title))
                    .setSecondaryText(getString(R.string.prompt_report_detail_text))
                    .setPromptBackground(new RectanglePromptBackground())
                    .setPromptFocal(new RectanglePromptFocal())
                    .setPromptStateChangeListener(ActReport::dismissDetailPrompt)
                    .show();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
