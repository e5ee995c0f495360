/*
 * A bottom sheet that lists marking types from a string-array resource and reports the chosen
 * value to the callback. createDialog reads the current value and the array id from the arguments.
 * It splits each entry at ":" into a resource name and a value, and resolves the name to a display
 * label. The list puts a check icon on the entry whose value matches the current one. Tapping a
 * different value sends BUTTON_POSITIVE with that value under "choosen_text". Tapping the current
 * value sends BUTTON_NEGATIVE with an empty bundle; both cases dismiss the sheet.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.interfaces.IntrBottomSheetCollback;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class BSInnerMarkingType extends BottomSheetInnerCollbackBase {

	private void onMarkingItemClicked(final String selectedValue, final AdapterView<?> parent, final View itemView,
	                                  final int position, final long itemId) {
		final MarkingData item = (MarkingData) parent.getItemAtPosition(position);

		final String autoItemValue = item.value;
		final Bundle res = new Bundle();
		// The comparison ignores case. With a current value of "abc", tapping an entry whose value
		// is "ABC" counts as unchanged and gives the negative result.
		if (!autoItemValue.equalsIgnoreCase(selectedValue)) {
			res.putString("choosen_text", autoItemValue);
			sendResult(DialogInterface.BUTTON_POSITIVE, res);
		} else {
			sendResult(DialogInterface.BUTTON_NEGATIVE, res);
		}

		dismiss();
	}

	/**
	 * Null data leaves the arguments unset, and a null callback leaves none. The callback goes
	 * through setCollback into a field, not into the arguments bundle.
	 */
	public static BSInnerMarkingType newInstance(final Bundle data, final IntrBottomSheetCollback callback) {
		BSInnerMarkingType frag = new BSInnerMarkingType();
		if (data != null) {
			frag.setArguments(data);
		}
		if (callback != null) {
			frag.setCollback(callback);
		}
		return frag;
	}

	// region ==================== METHODS ==================
	@Override
	protected Dialog createDialog() {
		final Context ctx = getContext();
		if (ctx == null) {
			throw new NullPointerException("ctx == null");
		}

		final Resources res = getResources();
		// Without arguments, the selected value is "" and the list is the empty array resource. An
		// entry with no colon gets value "", so it shows as checked when nothing is selected.
		String selectedValue = "";
		if (getArguments() != null) {
			selectedValue = getArguments().getString("choosen_text", "");
		}

		int array_content = R.array.arr_empty_array;
		if (getArguments() != null) {
			array_content = getArguments().getInt("array_content", R.array.arr_empty_array);
		}
		final String[] strings = res.getStringArray(array_content);
		final List<MarkingData> autoItems = new ArrayList<>();
		for (String item : strings) {
			// Example: "a:b" gives resource name a and value b. In "a:b:c" the third part is
			// ignored. An entry made only of colons splits to an empty array and is skipped.
			final String[] aList = item.split(":");
			if (aList.length > 0) {
				String sName = aList[0];
				final String sValue;
				if (aList.length > 1) {
					sValue = aList[1];
				} else {
					sValue = "";
				}
				// The name is looked up as a string resource in the app package. If it is not
				// found, the raw name becomes the label and a warning is logged.
				int foundId = res.getIdentifier(sName, "string", ctx.getPackageName());
				if (foundId != 0) {
					sName = res.getString(foundId);
				} else {
					UtilsLog.logWarning("BSInnerMarkingType", "String resource not found for name: " + sName);
				}
				autoItems.add(new MarkingData(sName, sValue));
			}
		}

		final View layout = View.inflate(ctx, R.layout.bs_list_single_choose, null);
		final ListView listView = layout.findViewById(R.id.list_view);
		listView.setAdapter(new MarkingTypeAdapter(getActivity(), autoItems, selectedValue));
		// An effectively final copy is needed because the lambda cannot capture the reassigned
		// local.
		final String finalSelectedValue = selectedValue;
		listView.setOnItemClickListener(((parent, view, position, id) ->
				onMarkingItemClicked(finalSelectedValue, parent, view, position, id)));
		BottomSheetDialog dialog = new BottomSheetDialog(ctx);
		dialog.setContentView(layout);
		// layout.getParent() is the sheet container only after setContentView, so these calls must
		// follow it. The full-screen peek height opens the sheet fully, and hideable lets a swipe
		// close it.
		BottomSheetBehavior.from(((View) layout.getParent())).setHideable(true);
		BottomSheetBehavior.from(((View) layout.getParent())).setPeekHeight(App.getAppResources().getDisplayMetrics().heightPixels);
		return dialog;
	}

	/**
	 * label is the text shown in the row; value is what gets compared and returned.
	 */
	private static class MarkingData {
		final String label;
		final String value;

		MarkingData(final String label, final String value) {
			this.label = label;
			this.value = value;
		}
	}

	private static class MarkingTypeAdapter extends ArrayAdapter<MarkingData> {
		private final String selectedValue;
		private final LayoutInflater inflater;

		MarkingTypeAdapter(final Context ctx, final List<MarkingData> objects, final String selectedValue) {
			super(ctx, R.layout.cst_list_item_single_choose, objects);
			this.selectedValue = selectedValue;
			this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final MarkingData marking = getItem(position);
			// A null item still yields a blank row so the ListView always receives a view.
			if (marking == null) {
				return inflater.inflate(R.layout.cst_list_item_single_choose, parent, false);
			}
			final String cName = marking.label;
			final String cValue = marking.value;

			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.cst_list_item_single_choose, parent, false);
			}
			// The row layout's root is cast directly, so it must be a single TextView.
			final TextView tvName = (TextView) view;
			tvName.setText(cName);
			// Both branches set the drawables because a recycled convertView may still carry
			// another row's check icon.
			if (cValue.equalsIgnoreCase(selectedValue)) {
				tvName.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
			} else {
				tvName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			return view;
		}
	}
}
