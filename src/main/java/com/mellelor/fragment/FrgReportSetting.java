/*
 * Shows a screen of report entry points and turns each tap into a report launch. onViewCreated
 * registers the fragment as click listener on eleven views. onClick routes three group rows
 * through openReportByGroup and eight buttons through its own switch. Each open method builds an
 * enabled date filter over a default period, a settings object of the matching report class and a
 * TypeReport. launchReport then hands settings and type to ActReport through an Intent.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.activity.ActReport;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjReportSettings;
import com.mellelor.cstobj.CstObjReportSettingsCntr;
import com.mellelor.cstobj.CstObjReportSettingsDay;
import com.mellelor.cstobj.CstObjReportSettingsDetail;
import com.mellelor.cstobj.CstObjReportSettingsFinance;
import com.mellelor.cstobj.CstObjReportSettingsMonth;
import com.mellelor.cstobj.CstObjReportSettingsMovement;
import com.mellelor.cstobj.CstObjReportSettingsStaff;
import com.mellelor.cstobj.CstObjReportSettingsWeek;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsTimeProvider;

public class FrgReportSetting extends Fragment implements
    View.OnClickListener
{
  public static final String  TAG = FrgReportSetting.class.getSimpleName();

  public FrgReportSetting() {}

  /**
   * Takes no arguments, since the screen keeps no state of its own between launches.
   */
  public static FrgReportSetting newInstance()
  {
    return new FrgReportSetting();
  }

  /**
   * Only the three group row ids do anything here; any other id matches no case and nothing opens.
   */
  private void openReportByGroup(int aResId)
  {
    switch (aResId)
    {
      case R.id.ll_reportFinance:
        openFinanceReport();
        break;
      case R.id.ll_reportMovement:
        openMovementReport();
        break;
      case R.id.ll_reportStaff:
        openStaffReport();
        break;
    }
  }

  /**
   * Settings and type travel as extras under ARG.settings and ARG.type, and the receiving activity
   * gets them back under those keys. For these putExtra overloads, both classes must be Parcelable
   * or Serializable.
   */
  private void launchReport(TypeReport aReport, CstObjReportSettings aSettings)
  {
    Intent intent = new Intent(getActivity(), ActReport.class);
    intent.putExtra("ARG.settings", aSettings);
    intent.putExtra("ARG.type", aReport);
    startActivity(intent);
  }

  /**
   * Counter report over the current week, counting clients. openSuppliersReport differs only in
   * the Suppliers list.
   */
  private void openClientsReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsCntr settings = new CstObjReportSettingsCntr();
    settings.setIndex(CstObjReportSettingsCntr.ReportIndex.Count);
    settings.setList(CstObjReportSettingsCntr.ReportList.Clients);
    settings.setDate(date1);
    // CNTR pairs with CstObjReportSettingsCntr, and DETAIL below pairs with
    // CstObjReportSettingsDetail. The type and settings class are chosen together in each method.
    TypeReport type = new TypeReport(Enums.Reports.CNTR);
    launchReport(type, settings);
  }

  private void openSuppliersReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsCntr settings = new CstObjReportSettingsCntr();
    settings.setIndex(CstObjReportSettingsCntr.ReportIndex.Count);
    settings.setList(CstObjReportSettingsCntr.ReportList.Suppliers);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.CNTR);
    launchReport(type, settings);
  }

  /**
   * Detail report counting by category over the current week. The products and sets variants that
   * follow change only the list: InventoryService and Set.
   */
  private void openCategoriesReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsDetail settings = new CstObjReportSettingsDetail();
    settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Count);
    settings.setReportList(CstObjReportSettingsDetail.ReportList.Category);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.DETAIL);
    launchReport(type, settings);
  }

  private void openProductsReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsDetail settings = new CstObjReportSettingsDetail();
    settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Count);
    settings.setReportList(CstObjReportSettingsDetail.ReportList.InventoryService);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.DETAIL);
    launchReport(type, settings);
  }

  private void openSetsReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsDetail settings = new CstObjReportSettingsDetail();
    settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Count);
    settings.setReportList(CstObjReportSettingsDetail.ReportList.Set);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.DETAIL);
    launchReport(type, settings);
  }

  /**
   * Finance is the only report given a second range. date1 covers the current week, while date2
   * comes from getWeekStart(-1) and getWeekEnd(-1) instead of the Now variants and is stored
   * through setSecondDate.
   */
  private void openFinanceReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjFilterDDate date2 = new CstObjFilterDDate();
    date2.setEnabled(true);
    date2.setStartDate(UtilsTimeProvider.getWeekStart(-1));
    date2.setEndDate(UtilsTimeProvider.getWeekEnd(-1));

    CstObjReportSettingsFinance settings = new CstObjReportSettingsFinance();
    settings.setDate(date1);
    settings.setSecondDate(date2);
    TypeReport type = new TypeReport(Enums.Reports.FINANCE);
    launchReport(type, settings);
  }

  private void openMovementReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    // Declared as the base CstObjReportSettings because only setDate is called; no index or list
    // is chosen for movement.
    CstObjReportSettings settings = new CstObjReportSettingsMovement();
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.MOVEMENT);
    launchReport(type, settings);
  }

  /**
   * Staff report over the current week, starting on the Sales index.
   */
  private void openStaffReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsStaff settings = new CstObjReportSettingsStaff();
    settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.Sales);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.STAFF);
    launchReport(type, settings);
  }

  /**
   * Day totals cover the current week rather than a single day, and start on the SalesSum index.
   */
  private void openDayReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getWeekStartNow());
    date1.setEndDate(UtilsTimeProvider.getWeekEndNow());
    CstObjReportSettingsDay settings = new CstObjReportSettingsDay();
    settings.setIndex(CstObjReportSettingsDay.ReportIndex.SalesSum);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.DAY);
    launchReport(type, settings);
  }

  /**
   * Month totals use the current month as range, with the SalesSum index.
   */
  private void openMonthReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getMonthStartNow());
    date1.setEndDate(UtilsTimeProvider.getMonthEndNow());
    CstObjReportSettingsMonth settings = new CstObjReportSettingsMonth();
    settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.SalesSum);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.MONTH);
    launchReport(type, settings);
  }

  /**
   * Week totals also take the current month as range, the same as openMonthReport, not the current
   * week.
   */
  private void openWeekReport()
  {
    CstObjFilterDDate date1 = new CstObjFilterDDate();
    date1.setEnabled(true);
    date1.setStartDate(UtilsTimeProvider.getMonthStartNow());
    date1.setEndDate(UtilsTimeProvider.getMonthEndNow());
    CstObjReportSettingsWeek settings = new CstObjReportSettingsWeek();
    settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.SalesSum);
    settings.setDate(date1);
    TypeReport type = new TypeReport(Enums.Reports.WEEK);
    launchReport(type, settings);
  }

  /**
   * Интерфейс View.OnClickListener
   */
  @Override
  public void onClick(View v)
  {
    // A null view maps to id 0, which matches no case, so the click is ignored. Ids not listed
    // here also fall through without effect.
    int id = v != null ? v.getId() : 0;
    // Group rows go through openReportByGroup, which matches these same three ids again.
    if (id == R.id.ll_reportFinance ||
        id == R.id.ll_reportMovement ||
        id == R.id.ll_reportStaff)
    {
      openReportByGroup(id);
    } else
    {
      switch (id)
      {
        case R.id.btn_reportDetailProducts:
          openProductsReport();
          break;
        case R.id.btn_reportDetailSets:
          openSetsReport();
          break;
        case R.id.btn_reportDetailCategories:
          openCategoriesReport();
          break;
        case R.id.btn_reportTotalDays:
          openDayReport();
          break;
        case R.id.btn_reportTotalWeeks:
          openWeekReport();
          break;
        case R.id.btn_reportTotalMonths:
          openMonthReport();
          break;
        case R.id.btn_reportCntrClients:
          openClientsReport();
          break;
        case R.id.btn_reportCntrSuppliers:
          openSuppliersReport();
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The host must be an AppCompatActivity or this cast throws ClassCastException. The title is
    // set only when that activity has a support action bar.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.mi_report);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflates without attaching, because the fragment manager adds the returned view to container
    // itself.
    return  inflater.inflate(R.layout.frg_report_setting, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Every id below must exist in frg_report_setting, or findViewById returns null and this line
    // throws NullPointerException. All eleven views share this fragment as listener and are told
    // apart by id in onClick.
    view.findViewById(R.id.ll_reportFinance).setOnClickListener(this);
    view.findViewById(R.id.ll_reportMovement).setOnClickListener(this);
    view.findViewById(R.id.ll_reportStaff).setOnClickListener(this);

    view.findViewById(R.id.btn_reportDetailProducts).setOnClickListener(this);
    view.findViewById(R.id.btn_reportDetailSets).setOnClickListener(this);
    view.findViewById(R.id.btn_reportDetailCategories).setOnClickListener(this);

    view.findViewById(R.id.btn_reportTotalDays).setOnClickListener(this);
    view.findViewById(R.id.btn_reportTotalWeeks).setOnClickListener(this);
    view.findViewById(R.id.btn_reportTotalMonths).setOnClickListener(this);

    view.findViewById(R.id.btn_reportCntrClients).setOnClickListener(this);
    view.findViewById(R.id.btn_reportCntrSuppliers).setOnClickListener(this);
  }
}
