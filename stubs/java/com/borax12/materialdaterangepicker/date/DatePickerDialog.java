// Stand-in for MaterialDateRangePicker's DatePickerDialog (com.borax12.materialdaterangepicker, not served by any
// registry): a platform DialogFragment showing a start and an end DatePicker; OK calls the listener with both dates
// (after recreation by the system the listener is gone, as in the library, and OK only closes).
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DatePickerDialog extends DialogFragment {
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
	}

	private OnDateSetListener callBack;
	private final int[] start = new int[3];
	private final int[] end = new int[3];
	private boolean autoHighlight;

	public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		return newInstance(callBack, year, monthOfYear, dayOfMonth, year, monthOfYear, dayOfMonth);
	}

	public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
											   int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.callBack = callBack;
		dialog.start[0] = year; dialog.start[1] = monthOfYear; dialog.start[2] = dayOfMonth;
		dialog.end[0] = yearEnd; dialog.end[1] = monthOfYearEnd; dialog.end[2] = dayOfMonthEnd;
		return dialog;
	}

	// Kept as given: the platform DatePicker has no range highlight to switch.
	public void setAutoHighlight(boolean autoHighlight) {
		this.autoHighlight = autoHighlight;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout box = new LinearLayout(getActivity());
		box.setOrientation(LinearLayout.VERTICAL);
		DatePicker from = addPicker(box, "From", start), to = addPicker(box, "To", end);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(box);
		return new AlertDialog.Builder(getActivity()).setView(scroll)
				.setPositiveButton(android.R.string.ok, (d, which) -> {
					if (callBack != null)
						callBack.onDateSet(this, from.getYear(), from.getMonth(), from.getDayOfMonth(), to.getYear(), to.getMonth(), to.getDayOfMonth());
				})
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	private DatePicker addPicker(LinearLayout box, String title, int[] date) {
		TextView label = new TextView(getActivity());
		label.setText(title);
		label.setPadding(48, 24, 48, 0);
		DatePicker picker = new DatePicker(getActivity());
		picker.init(date[0], date[1], date[2], null);
		box.addView(label);
		box.addView(picker);
		return picker;
	}
}
