/*
 * Builds a list of product variants from up to three property name and value-list pairs and
 * returns that list to the calling screen. Each edit in the six text fields recomputes
 * combinations, which is the cartesian product of the distinct comma-separated values of every
 * named property, and shows how many there are. The generate button turns each combination into a
 * V4ProductModify and records the property names used. The list in the RecyclerView can then be
 * edited or removed through a detail screen (request 108) or extended through an add screen
 * (request 149). Going back or up returns properties and products.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterProductModify;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ActProductPropertyList extends ActBase implements TextWatcher, IntrOnRecyclerItemClickListener {

	private static final String TAG = "ActProductPropertyList";
	private AppCompatEditText keyEtxt1, keyEtxt2, keyEtxt3;
	private AppCompatEditText valueEtxt1, valueEtxt2, valueEtxt3;
	private TextView         count_modify;
	private Button           generate;
	/**
	 * Rows that map a property name to one value, one row per variant. onTextChanged rebuilds it
	 * on every keystroke, so generation uses the fields as they were last typed.
	 */
	private ArrayList        combinations;
	private RecyclerView     mRecyclerView;
	private AdapterProductModify mAdapter;
	private android.view.View empty_view;
	/**
	 * Trimmed names of the properties whose name and value fields were both filled at the last
	 * generation. An empty list puts the screen into its empty state in refreshViews.
	 */
	private ArrayList        properties;
	/**
	 * The adapter is given this same list, so every change here is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList        products;
	/**
	 * Null until onCreateOptionsMenu runs, which is why refreshViews checks it.
	 */
	private Menu             menu;
	private CstObjProduct    cstobjproduct;

	private Toolbar toolbar;
	private FloatingActionButton fab;

	/**
	 * Maps each name field to its value field. Insertion order (pair 1, 2, 3) fixes the order of
	 * properties in every generated combination.
	 */
	private LinkedHashMap inputPairs = new LinkedHashMap<AppCompatEditText, AppCompatEditText>();

	/**
	 * Multiplies the rows built so far by the values of one more property. With no rows yet, each
	 * value starts its own row; otherwise every row is copied once per value. Rows
	 * [{Color=Red},{Color=Blue}] with Size [S, M] give Red/S, Red/M, Blue/S, Blue/M. The input
	 * rows are left unchanged, and an empty value list yields an empty result.
	 */
	private ArrayList expandCombinations(String key, ArrayList arrayValues, ArrayList arrayRows) {
		ArrayList expanded = new ArrayList<>();
		if (arrayRows.isEmpty()) {

			for (String value : (ArrayList<String>) arrayValues) {
				Map map = new LinkedHashMap<String, String>();
				map.put(key, value);
				expanded.add(map);
			}
		} else {

			for (Map row : (ArrayList<Map>) arrayRows) {
				for (String value : (ArrayList<String>) arrayValues) {
					Map newRow = new LinkedHashMap<>(row);
					newRow.put(key, value);
					expanded.add(newRow);
				}
			}
		}
		return expanded;
	}

	/**
	 * Finds the lowest suffix not yet used by any product's article. With base code A and articles
	 * A-1 and A-2 present, it tries A-1, then A-2, and returns A-3. The do block increments before
	 * the first check, so numbering starts at 1.
	 */
	private String generateProductCode() {
		HashSet<String> existingCodes = new HashSet<>();
		for (V4ProductModify product : (ArrayList<V4ProductModify>) products) {
			existingCodes.add(product.getArticle());
		}
		int articul = 0;
		do {
			articul += 1;
		}
		while (existingCodes.contains(cstobjproduct.getCode() + "-" + articul));
		return cstobjproduct.getCode() + "-" + articul;
	}

	/**
	 * Rebuilds products from the current combinations and discards the earlier list, including
	 * detail edits and added items.
	 */
	private void onGenerateClick(View view) {
		this.properties.clear();
		for (Object field : this.inputPairs.keySet()) {
			EditText keyEtxt   = (EditText) field;
			EditText valueEtxt = (EditText) this.inputPairs.get(field);
			// A name is recorded only when its value field also has text.
			if (!TextUtils.isEmpty(keyEtxt.getText()) &&
			    !TextUtils.isEmpty(valueEtxt.getText())) {
				this.properties.add(keyEtxt.getText().toString().trim());
			}
		}
		products.clear();
		int articul = 1;
		for (Map comb : (ArrayList<Map>) combinations) {
			// Codes number the combinations from 1 in list order, so base code TS gives TS-1, TS-2
			// and so on. With no base code, every variant gets an empty code.
			V4ProductModify product = (V4ProductModify) V4ProductModify.Companion.builder()
			                                                 .withCode(TextUtils.isEmpty(cstobjproduct.getCode()) ? "" : cstobjproduct.getCode() + "-" + articul)
			                                                 .withUnit(cstobjproduct.getUnit())
			                                                 .build();
			for (String key : (Set<String>) comb.keySet()) {
				product.setProperty(key, (String) comb.get(key));
			}
			product.setName(product.getProductCode());
			products.add(product);
			articul += 1;
		}
		mAdapter.notifyDataSetChanged();
		// Switches between the list and the empty state, depending on whether any property was
		// recorded.
		refreshViews();
	}

	@Override
	public void onDialogResult(int RESULT_CODE, int WHICH_BUTTON, Bundle result) {
		// Only the positive answer to the clear-list question acts. Emptying properties makes
		// refreshViews wipe combinations, products and all six fields.
		if (result == null) result = new Bundle();
		switch (RESULT_CODE) {
			case R.id.dlg_breake_alert:
				if (WHICH_BUTTON == android.content.DialogInterface.BUTTON_POSITIVE) {
					this.properties.clear();
					refreshViews();
				}
				break;
		}
	}

	@Override
	public void onDialogAction(int RESULT_CODE, Bundle arg_dlg) {
		if (arg_dlg == null) arg_dlg = new Bundle();
		arg_dlg.putInt("dialog_id", RESULT_CODE);

		// The dialog is tagged with its id and shown only when no fragment with that tag exists,
		// so a repeated tap does not stack a second copy. Any id not handled in the switch throws
		// a RuntimeException.
		String dialog_tag = String.valueOf(RESULT_CODE);
		DialogFragment fragment = null;
		switch (RESULT_CODE) {
			case R.id.dlg_breake_alert:
				fragment = CSQuestionDialog.newDoubleButtonInstance(arg_dlg);
				FragmentManager manager = getSupportFragmentManager();
				if (manager.findFragmentByTag(dialog_tag) == null) {
					fragment.show(manager, dialog_tag);
				}
				break;
			default:
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + RESULT_CODE + ") не был обработан в switch.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent I) {
		super.onActivityResult(requestCode, resultCode, I);
		UtilsLog.logVerbose(TAG, "requestCode -> " + requestCode);
		switch (requestCode) {
			// Result of the detail screen opened from onItemClick. RESULT_OK carries an edited
			// product that replaces the entry with the same uuid, while result code 1 removes that
			// entry.
			case 108:
				if (resultCode == RESULT_OK && I != null) {
					V4ProductModify productFromPropertyList = (V4ProductModify) I.getSerializableExtra("ARG.product");
					if (productFromPropertyList != null) {
						for (int i = 0; i < this.products.size(); i += 1) {
							V4ProductModify productModify = (V4ProductModify) this.products.get(i);
							if (productModify.getUuid().equals(productFromPropertyList.getUuid())) {
								this.products.set(i, productFromPropertyList);
								this.mAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} else if (resultCode == 1 && I != null) {
					V4ProductModify product = (V4ProductModify) I.getSerializableExtra("ARG.product");
					if (product != null) {
						for (int i = 0; i < this.products.size(); i += 1) {
							V4ProductModify productModify = (V4ProductModify) this.products.get(i);
							if (productModify.getUuid().equals(product.getUuid())) {
								this.products.remove(i);
								this.mAdapter.notifyDataSetChanged();
								// Removing the last variant drops the property names and returns
								// the screen to its empty state.
								if (this.products.isEmpty()) {
									this.properties.clear();
									refreshViews();
								}
								break;
							}
						}
					}
				}
				break;
			// Result of the add screen opened by the FAB. The new product gets the next free
			// article code and the base product's unit, is appended, and the list scrolls to it.
			case 149:
				if (resultCode == RESULT_OK && I != null) {
					V4ProductModify product = (V4ProductModify) I.getSerializableExtra("ARG.product");
					if (product != null) {
						product.setArticle(generateProductCode());
						product.setUnit(this.cstobjproduct.getUnit());
						this.products.add(product);
						this.mAdapter.notifyDataSetChanged();
						this.mRecyclerView.scrollToPosition(this.products.size() - 1);
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns the same properties and products as the up button, always with RESULT_OK.
		Intent result = new Intent();
		result.putExtra("ARG.property", properties);
		result.putExtra("ARG.products", products);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_list);
		this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			this.setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		// Falls back to the launching intent's extras on first creation. A restored state uses the
		// same keys that onSaveInstanceState writes.
		if (savedInstanceState == null) savedInstanceState = this.getIntent().getExtras();
		if (savedInstanceState != null) {
			properties = (ArrayList) savedInstanceState.getSerializable("ARG.property");
			combinations = (ArrayList) savedInstanceState.getSerializable("ARG.modify");
			products = (ArrayList) savedInstanceState.getSerializable("ARG.products");
			cstobjproduct = (CstObjProduct) savedInstanceState.getSerializable("ARG.product");
		}
		//  NULL INIT
		if (this.properties == null) {
			this.properties = new ArrayList<>();
		}
		if (this.combinations == null) {
			this.combinations = new ArrayList<>();
		}
		if (this.products == null) {
			this.products = new ArrayList<>();
		}
		//|||EMPTY
		this.empty_view = this.findViewById(R.id.ll_add_property);
		//|||KEYS
		this.keyEtxt1 = (AppCompatEditText) this.findViewById(R.id.et_key1);
		// All six fields share this activity as their watcher, so a keystroke in any of them
		// recomputes the combinations.
		this.keyEtxt1.addTextChangedListener(this);
		this.keyEtxt2 = (AppCompatEditText) this.findViewById(R.id.et_key2);
		this.keyEtxt2.addTextChangedListener(this);
		this.keyEtxt3 = (AppCompatEditText) this.findViewById(R.id.et_key3);
		this.keyEtxt3.addTextChangedListener(this);
		//|||VALUES
		this.valueEtxt1 = (AppCompatEditText) this.findViewById(R.id.et_value1);
		this.valueEtxt1.addTextChangedListener(this);
		this.valueEtxt2 = (AppCompatEditText) this.findViewById(R.id.et_value2);
		this.valueEtxt2.addTextChangedListener(this);
		this.valueEtxt3 = (AppCompatEditText) this.findViewById(R.id.et_value3);
		this.valueEtxt3.addTextChangedListener(this);
		//|||
		this.inputPairs.put(this.keyEtxt1, this.valueEtxt1);
		this.inputPairs.put(this.keyEtxt2, this.valueEtxt2);
		this.inputPairs.put(this.keyEtxt3, this.valueEtxt3);
		//|||COUNT MODIFY
		this.count_modify = (TextView) this.findViewById(R.id.tv_modify_count);
		// Shows the count of the combinations passed in or restored, before any typing.
		this.count_modify.setText(this.getString(R.string.dtl_count_modify, "" + this.combinations.size()));
		//|||GENERATE
		this.generate = (Button) this.findViewById(R.id.btn_generate);
		this.generate.setOnClickListener(
				(v) -> {
					ActProductPropertyList.this.onGenerateClick(v);
				}
		);
		//|||LIST
		this.mRecyclerView = (RecyclerView) this.findViewById(R.id.list);
		this.mRecyclerView.setHasFixedSize(true);
		// Создаем и задаем LayoutManager
		LinearLayoutManager layoutManager = new LinearLayoutManager(App.getContext());
		this.mRecyclerView.setLayoutManager(layoutManager);
		// The adapter works on the same products list, and this activity receives its item clicks.
		this.mAdapter = new AdapterProductModify(this.products, this);
		this.mRecyclerView.setAdapter(mAdapter);
		//|||FAB
		this.fab = (FloatingActionButton) this.findViewById(R.id.fab);
		fab.setOnClickListener(
				(view) -> ActProductPropertyList.this.onAddPropertyClick(view)
		);
		// Sets the initial visibility. When no properties were passed in, this also clears
		// products.
		this.refreshViews();
	}

	/**
	 * The add screen receives the current property names, and its answer arrives as request 149.
	 */
	private void onAddPropertyClick(View view) {
		Intent addProperty = new Intent(this.asActBase(), ActProductPropertyAdd.class);
		addProperty.putExtra("ARG.property", this.properties);
		this.startActivityForResult(addProperty, 149);
	}

	/**
	 * With no properties, resets everything to the empty state and hides the delete action. Each
	 * setText(null) fires onTextChanged, so combinations is recomputed as the fields empty and
	 * ends at zero once all three name fields are blank.
	 */
	private void refreshViews() {
		if (this.properties.isEmpty()) {
			this.combinations.clear();
			this.products.clear();
			this.keyEtxt1.setText(null);
			this.keyEtxt2.setText(null);
			this.keyEtxt3.setText(null);
			this.valueEtxt1.setText(null);
			this.valueEtxt2.setText(null);
			this.valueEtxt3.setText(null);
			this.empty_view.setVisibility(View.VISIBLE);
			this.mRecyclerView.setVisibility(View.GONE);
			this.fab.setVisibility(View.GONE);
			if (this.menu != null) {
				MenuItem reset = this.menu.findItem(R.id.ac_delete);
				reset.setVisible(false);
			}
		} else {
			this.empty_view.setVisibility(View.GONE);
			this.mRecyclerView.setVisibility(View.VISIBLE);
			this.fab.setVisibility(View.VISIBLE);
			if (this.menu != null) {
				MenuItem reset = this.menu.findItem(R.id.ac_delete);
				reset.setVisible(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu Menu) {
		this.getMenuInflater().inflate(R.menu.act_delete, Menu);
		this.menu = Menu;
		MenuItem reset = this.menu.findItem(R.id.ac_delete);
		// The delete action is offered only while properties exist.
		reset.setVisible(!this.properties.isEmpty());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item is treated as id 0 and falls to the default branch.
		int itemId = (item != null) ? item.getItemId() : 0;
		switch (itemId) {
			case R.id.ac_delete:
				Bundle arg_dlg = new Bundle();
				arg_dlg.putString("ARG.title", getString(R.string.title_dlg_warning));
				arg_dlg.putString("ARG.message", getString(R.string.er_clear_modify_list));
				onDialogAction(R.id.dlg_breake_alert, arg_dlg);
				break;
			case android.R.id.home:
				Intent result = new Intent();
				result.putExtra("ARG.property", this.properties);
				result.putExtra("ARG.products", this.products);
				setResult(RESULT_OK, result);
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Saved under the same keys that onCreate reads, so a recreated screen keeps its variants.
		out.putSerializable("ARG.property", this.properties);
		out.putSerializable("ARG.modify", this.combinations);
		out.putSerializable("ARG.products", this.products);
		out.putSerializable("ARG.product", this.cstobjproduct);
		super.onSaveInstanceState(out);
	}

	// Text Watcher
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Recomputes combinations from all three pairs, whichever field changed. For each non-blank
	 * name, the value field is split on commas and trimmed, and blanks and repeats are dropped, so
	 * "Red, Blue, ,Red" gives [Red, Blue]. A name with no values is skipped. If two pairs share a
	 * name, the entry keeps the first pair's position but takes the later pair's values.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		LinkedHashMap keysAndValues = new LinkedHashMap<String, ArrayList<String>>();
		for (Object keyEditTextObj : this.inputPairs.keySet()) {
			EditText keyEditText = (EditText) keyEditTextObj;
			String   propName    = keyEditText.getText().toString().trim();
			if (!propName.isEmpty()) {
				ArrayList propValues      = new ArrayList<String>();
				EditText  valuesEditText  = (EditText) this.inputPairs.get(keyEditText);
				String[]  propValuesArray = valuesEditText.getText().toString().split(",");
				for (String value : propValuesArray) {
					if (!value.trim().isEmpty()) {
						if (!propValues.contains(value.trim())) {
							propValues.add(value.trim());
						}
					}
				}
				if (!propValues.isEmpty()) {
					keysAndValues.put(propName, propValues);
				}
			}
		}
		// Folds the properties in order through expandCombinations, so Color [Red, Blue] and Size
		// [S, M, L] give six rows. With no usable pair the result stays empty and the count shows
		// zero.
		ArrayList rows = new ArrayList<>();
		for (Object key : keysAndValues.keySet()) {
			ArrayList arrayValues;
			ArrayList arrayRows = new ArrayList<>();
			for (Map row : (ArrayList<Map>) rows) {
				arrayRows.add(new LinkedHashMap(row));
			}
			arrayValues = (ArrayList) keysAndValues.get(key);
			rows = expandCombinations((String) key, arrayValues, (ArrayList) arrayRows);
		}
		UtilsLog.logVerbose(TAG, "IS RESULT -> " + rows);
		this.combinations = new ArrayList(rows);
		this.count_modify.setText(this.getString(R.string.dtl_count_modify, "" + this.combinations.size()));
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	//RECYCLER LISTNER
	@Override
	public void onItemClick(View view, int position, Object entity) {
		// Only V4ProductModify items open the detail screen, and its answer comes back as request
		// 108.
		if (entity instanceof V4ProductModify) {
			V4ProductModify product      = (V4ProductModify) entity;
			Intent          modFragment = new Intent(this.asActBase(), ActProductPropertyDetail.class);
			modFragment.putExtra("ARG.product", product);
			ActProductPropertyList.this.startActivityForResult(modFragment, 108);
		}
	}
}
