/*
 * Shows one register shift: its totals, its cash balance, a warning when the closing cash does not
 * add up, and a pager with two tabs built from the same shift. onCreate loads the shift from the
 * saved state, or from the arguments under "ARG.data", and falls back to an empty CstObjShift, so
 * later steps always have a shift. onViewCreated binds every view, sets up the toolbar, the two
 * product-list buttons, the pager and the tabs, and then calls refreshViews to fill them. The
 * buttons open ActReport with shift product report settings passed as intent extras.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActReport;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjReportSettings;
import com.mellelor.cstobj.CstObjReportSettingsShiftProduct;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FrgDetailShift extends FrgParent {
	/**
	 * Set in onCreate and never null after it, because an empty shift is substituted there. It is
	 * saved under "ARG.data".
	 */
	private CstObjShift shift;
	/**
	 * Medium date with short time, passed to the shift's getInfo for the info line.
	 */
	private DateFormat dateFormat;
	private Toolbar toolbar;
	private TextView nameView;
	private TextView infoView;
	private TextView storeView;
	private TextView attentionView;
	private TextView revenueView;
	private TextView sumSalesView;
	private TextView cashSalesView;
	private TextView cardSalesView;
	private TextView sumReturnSalesView;
	private TextView cashReturnSalesView;
	private TextView cardReturnSalesView;
	private TextView sumDiscountsView;
	private TextView countSalesView;
	private TextView countReturnSalesView;
	private TextView moneyStartView;
	private TextView moneyDebitView;
	private TextView moneyCreditView;
	private TextView moneyEndView;
	private TextView moneyEndLabelView;
	private TabLayout tabLayout;
	private ViewPager pager;
	
	/**
	 * Holds the pager pages in two parallel lists. addFragment appends to both lists, so a
	 * position indexes a fragment and its tab title together.
	 */
	private class FragmentsAdapter extends FragmentStatePagerAdapter {
		private final List fragments = new ArrayList<>();
		private final List titles = new ArrayList<>();

		public FragmentsAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment)fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (CharSequence)titles.get(position);
		}
	}

	/**
	 * True when the hosting activity has no view with id frg_list. The fragment then owns the
	 * screen and takes over the action bar.
	 */
	private boolean isStandalone() {
		Activity activity = getActivity();

		return activity != null && activity.findViewById(R.id.frg_list) == null;
	}

	/**
	 * Opens the shift product report by count for sales, with a fresh date filter and this shift.
	 */
	private void onSaleProductsClick(View view) {
		CstObjReportSettingsShiftProduct settings = new CstObjReportSettingsShiftProduct();

		settings.setReportIndex(CstObjReportSettingsShiftProduct.ReportIndex.Count);
		settings.setReportList(CstObjReportSettingsShiftProduct.ReportList.Sale);
		settings.setDate(new CstObjFilterDDate());
		settings.setShift(shift);

		openReport(new TypeReport(Enums.Reports.SHIFT_PRODUCT), settings);
	}

	/**
	 * Same as the sale button except the report list is Return.
	 */
	private void onReturnProductsClick(View view) {
		CstObjReportSettingsShiftProduct settings = new CstObjReportSettingsShiftProduct();

		settings.setReportIndex(CstObjReportSettingsShiftProduct.ReportIndex.Count);
		settings.setReportList(CstObjReportSettingsShiftProduct.ReportList.Return);
		settings.setDate(new CstObjFilterDDate());
		settings.setShift(shift);

		openReport(new TypeReport(Enums.Reports.SHIFT_PRODUCT), settings);
	}

	public static FrgDetailShift newInstance(Bundle arguments) {
		FrgDetailShift fragment = new FrgDetailShift();

		// A null bundle is replaced with an empty one, so getArguments is never null for fragments
		// made here.
		if (arguments == null) arguments = new Bundle();

		fragment.setArguments(arguments);

		return fragment;
	}

	public static FrgDetailShift newInstanceWithShift(CstObjShift view) {
		Bundle arguments = new Bundle();

		// A null shift is simply left out, and onCreate then falls back to an empty CstObjShift.
		if (view != null) arguments.putSerializable("ARG.data", view);

		return newInstance(arguments);
	}

	private void setupPager(ViewPager viewPager) {
		// Uses the activity's fragment manager rather than a child manager, so the pages are
		// managed at activity level.
		FragmentsAdapter adapter = new FragmentsAdapter(getActivity().getSupportFragmentManager());

		// Each page gets its own CstObjShift built from the current shift. The documents tab comes
		// first and the orders tab second, which sets the tab order.
		adapter.addFragment(FrgDetailShiftDocs.newInstanceForShift(new CstObjShift(shift)), App.getContext().getString(R.string.title_activity_docs));
		adapter.addFragment(FrgDetailShiftOrders.newInstanceForShift(new CstObjShift(shift)), App.getContext().getString(R.string.title_activity_orders));

		viewPager.setAdapter(adapter);
	}

	/**
	 * ActReport receives the settings under "ARG.settings" and the report type under "ARG.type".
	 */
	private void openReport(TypeReport type, CstObjReportSettings settings) {
		Intent intent = new Intent(getActivity(), ActReport.class);

		intent.putExtra("ARG.settings", settings);
		intent.putExtra("ARG.type", type);

		startActivity(intent);
	}

	/**
	 * Every view is null-checked except attentionView in the shift branch. That view must
	 * therefore exist in the layout, and this method must run only after onViewCreated has bound
	 * it.
	 */
	private void refreshViews() {
		if (shift == null) {
			if (toolbar != null) toolbar.setTitle(App.getContext().getString(R.string.fmt_shift_name, App.getContext().getString(R.string.smb_em_dash)));
			if (nameView != null) nameView.setText(R.string.smb_em_dash);
			if (storeView != null) storeView.setText(R.string.smb_em_dash);
			if (attentionView != null) attentionView.setVisibility(View.GONE);
			if (infoView != null) infoView.setText(R.string.smb_em_dash);
			if (revenueView != null) revenueView.setText(R.string.smb_em_dash);
			if (sumSalesView != null) sumSalesView.setText(R.string.smb_em_dash);
			if (cashSalesView != null) cashSalesView.setText(R.string.smb_em_dash);
			if (cardSalesView != null) cardSalesView.setText(R.string.smb_em_dash);
			if (sumReturnSalesView != null) sumReturnSalesView.setText(R.string.smb_em_dash);
			if (cashReturnSalesView != null) cashReturnSalesView.setText(R.string.smb_em_dash);
			if (cardReturnSalesView != null) cardReturnSalesView.setText(R.string.smb_em_dash);
			if (sumDiscountsView != null) sumDiscountsView.setText(R.string.smb_em_dash);
			if (countSalesView != null) countSalesView.setText(R.string.smb_em_dash);
			if (countReturnSalesView != null) countReturnSalesView.setText(R.string.smb_em_dash);
			if (moneyStartView != null) moneyStartView.setText(R.string.smb_em_dash);
			if (moneyDebitView != null) moneyDebitView.setText(R.string.smb_em_dash);
			if (moneyCreditView != null) moneyCreditView.setText(R.string.smb_em_dash);
			if (moneyEndView != null) moneyEndView.setText(R.string.smb_em_dash);
			// With no shift, the end label reverts to the closing-cash wording.
			if (moneyEndLabelView != null) moneyEndLabelView.setText(R.string.lbl_shift_sum_money_end);
		}
		else {
			if (toolbar != null) toolbar.setTitle(App.getContext().getString(R.string.fmt_shift_name, String.valueOf(shift.getNumber())));
			// The name line joins the formatted shift number and the shift label with " / ".
			if (nameView != null) nameView.setText(App.getContext().getString(R.string.fmt_shift_name, String.valueOf(shift.getNumber())) + "  /  " + shift.getLabel());
			if (storeView != null) storeView.setText(shift.getStoreName());
			if (infoView != null) infoView.setText(shift.getInfo(dateFormat));
			if (revenueView != null) revenueView.setText(UtilsConverter.formatMoney(shift.getRevenue()));
			if (sumSalesView != null) sumSalesView.setText(UtilsConverter.formatMoney(shift.getSumSales()));
			if (cashSalesView != null) cashSalesView.setText(UtilsConverter.formatMoney(shift.getCashSales()));
			if (cardSalesView != null) cardSalesView.setText(UtilsConverter.formatMoney(shift.getCardSales()));
			if (sumReturnSalesView != null) sumReturnSalesView.setText(UtilsConverter.formatMoney(shift.getSumReturnSales()));
			if (cashReturnSalesView != null) cashReturnSalesView.setText(UtilsConverter.formatMoney(shift.getCashReturnSales()));
			if (cardReturnSalesView != null) cardReturnSalesView.setText(UtilsConverter.formatMoney(shift.getCardReturnSales()));
			if (sumDiscountsView != null) sumDiscountsView.setText(UtilsConverter.formatMoney(shift.getSumDiscounts()));
			// Counts use zero decimals and an empty unit string.
			if (countSalesView != null) countSalesView.setText(UtilsConverter.formatQuantity(shift.getCountSales(), 0, ""));
			if (countReturnSalesView != null) countReturnSalesView.setText(UtilsConverter.formatQuantity(shift.getCountReturnSales(), 0, ""));
			// A missing opening cash amount shows a dash instead of a formatted number.
			if (moneyStartView != null) moneyStartView.setText(shift.getMoneyStart() != null ? UtilsConverter.formatMoney(shift.getMoneyStart()) : App.getContext().getString(R.string.smb_em_dash));
			if (moneyDebitView != null) moneyDebitView.setText(UtilsConverter.formatMoney(shift.getMoneyDebit()));
			if (moneyCreditView != null) moneyCreditView.setText(UtilsConverter.formatMoney(shift.getMoneyCredit()));

			// Shift not closed yet: show the register's current money
			if (shift.getCloseDate() == null) {
				// The shift has no close date, so the end field shows the register's current
				// money, or a dash without a register, and the label switches to the current-money
				// wording.
				if (moneyEndView != null) {
					CstObjRegister register = shift.getRegister();

					moneyEndView.setText(register != null ? UtilsConverter.formatMoney(register.getMoney()) : App.getContext().getString(R.string.smb_em_dash));
				}

				if (moneyEndLabelView != null) moneyEndLabelView.setText(R.string.lbl_shift_sum_money_current);

				// An open shift never shows the attention warning, because there is no closing
				// amount to check yet.
				attentionView.setVisibility(View.GONE);
				attentionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			else {
				// The shift is closed: the recorded closing cash is shown, or a dash if it is
				// missing.
				if (moneyEndView != null) moneyEndView.setText(shift.getMoneyEnd() != null ? UtilsConverter.formatMoney(shift.getMoneyEnd()) : App.getContext().getString(R.string.smb_em_dash));
				if (moneyEndLabelView != null) moneyEndLabelView.setText(R.string.lbl_shift_sum_money_end);

				attentionView.setCompoundDrawablePadding(10);

				// Warn when the money at the end differs from start + debit - credit
				if (shift.getMoneyEnd() != null && shift.getMoneyStart() != null && UtilsConverter.round(shift.getMoneyStart() + shift.getMoneyDebit() - shift.getMoneyCredit(), 2) != UtilsConverter.round(shift.getMoneyEnd(), 2)) {
					// Both sides are rounded to two places before comparing, so tiny
					// floating-point drift does not raise the warning. Example: start 100.00 +
					// debit 50.00 − credit 30.00 = 120.00 against an end of 119.50 shows the icon,
					// while an end of 120.00 hides it. The check is skipped when the start or end
					// amount is missing.
					attentionView.setVisibility(View.VISIBLE);
					attentionView.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getAttentionIcon(), null, null, null);
				}
				else {
					attentionView.setVisibility(View.GONE);
					attentionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The info line must use this date-time format; it is created here so that it exists
		// before refreshViews runs.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		Bundle params = savedInstanceState;

		if (params == null) params = getArguments();

		// Saved state wins over the arguments, matching how onSaveInstanceState stores the shift.
		if (params != null) shift = (CstObjShift)params.getSerializable("ARG.data");

		// Guarantees a non-null shift for onViewCreated, setupPager and the click handlers, which
		// read it without checks.
		if (shift == null) shift = new CstObjShift();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_detail_shift, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (shift != null) outState.putSerializable("ARG.data", shift);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar)view.findViewById(R.id.toolbar_detail);

		if (toolbar != null) {
			// Sets the toolbar title right away from the shift number; refreshViews sets it again
			// later.
			toolbar.setTitle(App.getContext().getString(R.string.fmt_shift_name, String.valueOf(shift.getNumber())));

			// Only a standalone host gets this toolbar as its action bar, with the up arrow
			// enabled. The cast assumes the host is an AppCompatActivity.
			if (isStandalone()) {
				AppCompatActivity activity = (AppCompatActivity)getActivity();

				activity.setSupportActionBar(toolbar);

				ActionBar actionBar = activity.getSupportActionBar();

				if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		nameView = (TextView)view.findViewById(R.id.tv_name);
		infoView = (TextView)view.findViewById(R.id.tv_info);
		storeView = (TextView)view.findViewById(R.id.tv_store);
		attentionView = (TextView)view.findViewById(R.id.tv_attention);
		revenueView = (TextView)view.findViewById(R.id.tv_revenue);
		sumSalesView = (TextView)view.findViewById(R.id.tv_sumSales);
		cashSalesView = (TextView)view.findViewById(R.id.tv_cashSales);
		cardSalesView = (TextView)view.findViewById(R.id.tv_cardSales);
		// Both product-list buttons are assumed to be in the layout, because the lookups are not
		// null-checked.
		view.findViewById(R.id.btn_product_list_sale).setOnClickListener((View clickedView) -> onSaleProductsClick(clickedView));
		sumReturnSalesView = (TextView)view.findViewById(R.id.tv_sumReturnSales);
		cashReturnSalesView = (TextView)view.findViewById(R.id.tv_cashReturnSales);
		cardReturnSalesView = (TextView)view.findViewById(R.id.tv_cardReturnSales);
		view.findViewById(R.id.btn_product_list_return).setOnClickListener((View clickedView) -> onReturnProductsClick(clickedView));
		sumDiscountsView = (TextView)view.findViewById(R.id.tv_sumDiscounts);
		countSalesView = (TextView)view.findViewById(R.id.tv_countSales);
		countReturnSalesView = (TextView)view.findViewById(R.id.tv_countReturnSales);
		moneyStartView = (TextView)view.findViewById(R.id.tv_moneyStart);
		moneyDebitView = (TextView)view.findViewById(R.id.tv_moneyDebit);
		moneyCreditView = (TextView)view.findViewById(R.id.tv_moneyCredit);
		moneyEndView = (TextView)view.findViewById(R.id.tv_moneyEnd);
		moneyEndLabelView = (TextView)view.findViewById(R.id.lbl_moneyEnd);
		pager = (ViewPager)view.findViewById(R.id.pager);

		// The pager must be filled before setupWithViewPager, so the tabs can read the page titles
		// from the adapter.
		setupPager(pager);

		tabLayout = (TabLayout)view.findViewById(R.id.tabs);

		// The tab layout must exist in this layout, since it is used without a null check.
		tabLayout.setupWithViewPager(pager);

		// Runs last, so every view field is already bound when the shift values are written.
		refreshViews();
	}
}
