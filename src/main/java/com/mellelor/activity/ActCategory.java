/*
 * Lets the user pick product components for a category filter and returns the picks to the caller.
 * On first start it builds a three-state list: every name from UtilsNetwork.getProductComponents()
 * is marked against the lists passed in the intent. The text field filters that list, and a header
 * row offers to add the typed name when it is not already present. The filtered list shares its
 * entries with the master list, so checkbox clicks change the master list. Pressing Home returns
 * the checked and partial names.
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstview.ThreeCheckedTextView;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class ActCategory extends ActBase implements TextWatcher, View.OnClickListener {
	private static final String TAG = "ActCategory";
	private Toolbar toolbar;
	
	private ListView listView;
	private TextView headerText;
	private View headerView;
	/**
	 * Master list of (name, state) pairs. The state is 0 for unchecked, 1 for checked and 2 for
	 * partial. It is saved and restored across recreation and is the source of the result.
	 */
	private ArrayList<SimpleEntry<String, Integer>> categories;
	/**
	 * Backing list of the adapter. It is refilled in place, never replaced, so the adapter keeps a
	 * valid reference to it.
	 */
	private ArrayList<SimpleEntry<String, Integer>> filteredCategories = new ArrayList<>();
	private LvAdapter adapter;
	private EditText nameInput;
	
	/**
	 * Rebuilds the filtered list with a case-insensitive substring match. With text "mi", both
	 * "Milk" and "Salami" are kept. "exists" is set only by an exact, case-insensitive match on
	 * the whole name.
	 */
	private void applyFilter(String text) {
		
		filteredCategories.clear();
		boolean exists = false;
		if (categories != null) {
			
			for (SimpleEntry<String, Integer> ent : categories) {
				if (ent.getKey().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
					filteredCategories.add(ent);
				}
				if (ent.getKey().equalsIgnoreCase(text)) {
					exists = true;
				}
			}
		}
		// The "add" header is shown only for a non-empty name that is not in the list yet
		if(text.isEmpty() || exists) {
			listView.removeHeaderView(headerView);
		} else {
			// Guards against adding the header a second time when it is already attached.
			if(listView.getHeaderViewsCount() == 0) {
				listView.addHeaderView(headerView);
			}
			headerText.setText(App.getResContext().getString(R.string.btn_dlg_add) + ": " +text);
		}
		// The list is sorted on every rebuild because entries added in onClick go to the front of
		// the master list.
		Collections.sort(filteredCategories, LibSort.entryNameAscending);
		
		// Skipped when called before the adapter is created.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	@Override
	public void afterTextChanged(Editable s) {
		// The text is trimmed, so "  Milk " is filtered and compared as "Milk".
		applyFilter(s.toString().trim());
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Header click. The typed name is added as checked (1). Clearing the input then fires
		// afterTextChanged, which runs applyFilter(""). That shows the full list with the new
		// entry and removes the header.
		if( id == R.id.ll_view) {
			categories.add(0, new SimpleEntry<>(nameInput.getText().toString().trim(), 1));
			nameInput.setText("");
		}
	}
	
	/**
	 * Renders entries of the list it is given and writes checkbox changes back into those same
	 * entry objects.
	 */
	private class LvAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<SimpleEntry<String, Integer>> items;
		
		public LvAdapter(Context context, ArrayList<SimpleEntry<String, Integer>> items) {
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public SimpleEntry<String, Integer> getEntry(int position) {
			return items.get(position);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cst_elem_category_checked, parent, false);
			}
			ThreeCheckedTextView tv = convertView.findViewById(R.id.tv_checked);
			// The tag is reset on every bind, so a recycled view always points at its current row.
			tv.setTag(position);
			tv.setText(getEntry(position).getKey());
			// Clears any partial state left over from the row this view showed before.
			tv.setCheckedMiddle(false);
			switch (getEntry(position).getValue()) {
				case 0:
					tv.setChecked(false);
					break;
				case 1:
					tv.setChecked(true);
					break;
				case 2:
					tv.setCheckedMiddle(true);
					break;
				default:
					UtilsLog.logError(TAG, "Значение не обработано: " + getEntry(position).getValue());
			}
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThreeCheckedTextView ctv = (ThreeCheckedTextView) v;
					ctv.toggle();
					// Stores 1 or 0 from isChecked() after toggle(). A row that was partial (2)
					// therefore leaves that state once clicked.
					getEntry((Integer) v.getTag()).setValue(ctv.isChecked() ? 1 : 0);
				}
			});
			return convertView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_category);
		
		getResources();
		Intent intent = getIntent();
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		
		// Restores the list with the user's edits after recreation, which skips rebuilding it from
		// the intent.
		if (savedInstanceState != null) {
			categories = (ArrayList<SimpleEntry<String, Integer>>) savedInstanceState.getSerializable("ARG.category");
		}
		if (categories == null) {
			categories = new ArrayList<>();
			@SuppressWarnings("unchecked")
			ArrayList<List<String>> arg = (ArrayList<List<String>>) intent.getSerializableExtra("ARG.category");
			// A TreeSet removes duplicate names and orders them before the states are computed.
			TreeSet<String> comps = new TreeSet<>(UtilsNetwork.getProductComponents());
			// 1 - contained in every list, 2 - contained in some of them, 0 - in none
			for (String name :comps) {
				boolean itemTrue = true;
				SimpleEntry<String, Integer> entry = new SimpleEntry<>(name, 0);
				// With two lists, a name in both ends as 1, a name in only one ends as 2, and a
				// name in neither stays 0. When no lists are passed, itemTrue stays true and every
				// name becomes 1.
				for (List<String> list : arg) {
					if (list.contains(name)) {
						entry.setValue(2);
					} else {
						itemTrue = itemTrue && false;
					}
				}
				if (itemTrue) {
					entry.setValue(1);
				}
				categories.add(entry);
			}
		}
		TextView catInfo = findViewById(R.id.tv_categoryInfo);
		if (catInfo != null) {
			// An empty list shows an info icon on the hint. Otherwise the hint is hidden.
			if (categories.isEmpty()) {
				catInfo.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
			} else {
				catInfo.setVisibility(View.GONE);
			}
		}
		
		nameInput = findViewById(R.id.et_name);
		nameInput.addTextChangedListener(this);
		
		listView = findViewById(R.id.list);
		
		// The header is attached here and then detached or re-attached by applyFilter as the text
		// changes.
		headerView = getLayoutInflater().inflate(R.layout.cst_list_item_category, null);
		listView.addHeaderView(headerView);
		LinearLayout llNew = headerView.findViewById(R.id.ll_view);
		llNew.setOnClickListener(this);
		headerText = headerView.findViewById(R.id.tv_name);
		Collections.sort(filteredCategories, LibSort.entryNameAscending);
		adapter = new LvAdapter(this, filteredCategories);
		listView.setAdapter(adapter);
		// Fills the filtered list for the first time and sets whether the header shows.
		applyFilter(headerText.getText().toString().trim());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item != null ? item.getItemId() : 0;
		if (itemId == android.R.id.home) {
			// Only checked (1) and partial (2) names reach the result, each mapped to its state.
			Map<String, Integer> res = new HashMap<>();
			for (SimpleEntry<String, Integer> ent : categories) {
				if (ent.getValue() == 1 || ent.getValue() == 2) {
					res.put(ent.getKey(), ent.getValue());
				}
			}
			setResult(RESULT_OK, new Intent().putExtra("ARG.category", (Serializable) res));
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putSerializable("ARG.category", categories);
		super.onSaveInstanceState(bundle);
	}
}
