/*
 * Shows one weekly report as a set of formatted text fields. The report is read in onCreate from
 * the saved state, or from the arguments when there is none, under the key "ARG.data".
 * onCreateView then binds the fields and renders the report through showReport.
 * onSaveInstanceState writes it back under the same key so it survives recreation.
 */
package com.mellelor.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjReportWeek;
import com.mellelor.utils.UtilsConverter;

import java.text.DateFormat;

public class FrgDetailReportWeek extends Fragment {
	/**
	 * Report last shown; null means every field shows a dash. It is the only state written to the
	 * saved bundle.
	 */
	private CstObjReportWeek report;
	private TextView nameView;
	private TextView salesSumView;
	private TextView returnsSumView;
	private TextView salesCostView;
	private TextView returnsCostView;
	private TextView profitView;
	private TextView salesCountView;
	private TextView returnsCountView;
	private TextView averageView;
	private TextView rentView;
	private TextView marginView;

	private Resources resources;
	private DateFormat dateFormat;

	/**
	 * The arguments are expected to carry a serialized CstObjReportWeek under "ARG.data"; without
	 * it the fragment starts with dashes.
	 */
	public static FrgDetailReportWeek newInstance(Bundle arguments) {
		FrgDetailReportWeek fragment = new FrgDetailReportWeek();
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Call this only after onCreateView has bound the text views, because none of them is
	 * null-checked. A null report fills all eleven fields with an em dash. Otherwise the fields
	 * are filled from the argument, and a CstObjReportWeek built from it is kept for saving.
	 */
	public void showReport(CstObjReportWeek view) {
		if (view == null) {
			report = null;

			nameView.setText(R.string.smb_em_dash);
			salesSumView.setText(R.string.smb_em_dash);
			returnsSumView.setText(R.string.smb_em_dash);
			salesCostView.setText(R.string.smb_em_dash);
			returnsCostView.setText(R.string.smb_em_dash);
			profitView.setText(R.string.smb_em_dash);
			salesCountView.setText(R.string.smb_em_dash);
			returnsCountView.setText(R.string.smb_em_dash);
			averageView.setText(R.string.smb_em_dash);
			rentView.setText(R.string.smb_em_dash);
			marginView.setText(R.string.smb_em_dash);
		}
		else {
			report = new CstObjReportWeek(view);

			// The date uses the long date format set up in onCreate, so onCreate must have run
			// first.
			nameView.setText(dateFormat.format(view.getDate()));
			salesSumView.setText(UtilsConverter.formatMoney(view.getSalesSum()));
			returnsSumView.setText(UtilsConverter.formatMoney(view.getReturnsSum()));
			salesCostView.setText(UtilsConverter.formatMoney(view.getSalesCost()));
			returnsCostView.setText(UtilsConverter.formatMoney(view.getReturnsCost()));
			profitView.setText(UtilsConverter.formatMoney(view.getProfit()));
			// Counts are formatted with zero decimal places, and the unit string is passed to
			// formatQuantity.
			salesCountView.setText(UtilsConverter.formatQuantity(view.getSalesCount(), 0, resources.getString(R.string.unit_unit)));
			returnsCountView.setText(UtilsConverter.formatQuantity(view.getReturnsCount(), 0, resources.getString(R.string.unit_unit)));
			averageView.setText(UtilsConverter.formatMoney(view.getAverage()));
			// Rent and margin are formatted as percentages with zero decimal places.
			rentView.setText(UtilsConverter.formatPercent(view.getRent(), 0));
			marginView.setText(UtilsConverter.formatPercent(view.getMargin(), 0));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

		// Saved state wins over the arguments. After recreation the arguments are not read even if
		// the saved bundle holds no report, and in that case report stays null.
		Bundle params = savedInstanceState;

		if (params == null) params = getArguments();

		if (params != null) report = (CstObjReportWeek)params.getSerializable("ARG.data");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_detail_report_day, container, false);

		nameView = (TextView)view.findViewById(R.id.tv_name);
		salesSumView = (TextView)view.findViewById(R.id.tv_salesSum);
		returnsSumView = (TextView)view.findViewById(R.id.tv_returnsSum);
		salesCostView = (TextView)view.findViewById(R.id.tv_salesCost);
		returnsCostView = (TextView)view.findViewById(R.id.tv_returnsCost);
		profitView = (TextView)view.findViewById(R.id.tv_profit);
		salesCountView = (TextView)view.findViewById(R.id.tv_salesCount);
		returnsCountView = (TextView)view.findViewById(R.id.tv_returnsCount);
		averageView = (TextView)view.findViewById(R.id.tv_average);
		rentView = (TextView)view.findViewById(R.id.tv_rent);
		marginView = (TextView)view.findViewById(R.id.tv_margin);

		// Renders whatever onCreate loaded, or dashes when nothing was passed in.
		showReport(report);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is written for a null report, so the missing key restores as null.
		if (report != null) outState.putSerializable("ARG.data", report);

		super.onSaveInstanceState(outState);
	}
}
