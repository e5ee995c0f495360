/*
 * Lists the documents tied to one product, taken from the ARG.product extra or from saved state,
 * beside an optional detail pane, and finishes at once when no product is given. onTypeSelected and
 * onFragmentResult fill frg_detail or start numbered requests, and onActivityResult relays returned
 * filters or results back to the fragments. The product is written back into the instance state,
 * so recreation finds it again.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.fragment.FrgDetailAccount;
import com.mellelor.fragment.FrgDetailClient;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.fragment.FrgDetailEmpty;
import com.mellelor.fragment.FrgDetailOrder;
import com.mellelor.fragment.FrgDetailProduct;
import com.mellelor.fragment.FrgDetailStaff;
import com.mellelor.fragment.FrgDetailStore;
import com.mellelor.fragment.FrgDetailSupplier;
import com.mellelor.fragment.FrgListDocByProduct;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.types.TypeStaff;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.List;

public class ActListDocByProduct extends ActBase {

	public static final String LOG_TAG = ActListDocByProduct.class.getSimpleName();
	private boolean isTwoPane = false;
	/**
	 * Needed for the whole lifetime: read in onCreate and written back in onSaveInstanceState so
	 * that recreation keeps it.
	 */
	private CstObjProduct product;


	//********************* Public **********************
	public void showEmptyDetail(Enums.Selects selected) {
		if (isTwoPane) {
			FragmentManager fm = getSupportFragmentManager();

			if (selected == null) {
				fm.beginTransaction()
						.replace(R.id.frg_detail,
								FrgDetailEmpty.newDefault())
						.commitAllowingStateLoss();

			} else {
				fm.beginTransaction()
						.replace(R.id.frg_detail,
								FrgDetailEmpty.newInstance(selected))
						.commitAllowingStateLoss();
			}

		}
	}

	/**
	 * Two-pane layouts get a type-matched detail fragment in frg_detail; otherwise the selection
	 * goes through LibCons.DATA_TRANSFER and ActDetail starts for request 103.
	 */
	public void showDetail(TypeSelect data) {
		if (isTwoPane) {
			FragmentManager fm = getSupportFragmentManager();

			Enums.Selects selected = data.getType();
			// Throws if data or its type is null, and each cast assumes getData() holds the class
			// that matches the type.
			switch (selected) {
				case PRODUCT:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailProduct.newInstance((CstObjProduct) data.getData()),
									FrgDetailProduct.logTag)
							.commitAllowingStateLoss();
					break;
				case SUPPLIER:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailSupplier.newInstance((CstObjSupplier) data.getData()),
									FrgDetailSupplier.TAG)
							.commitAllowingStateLoss();
					break;
				case CLIENT:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailClient.newInstance((CstObjClient) data.getData()),
									FrgDetailClient.TAG)
							.commitAllowingStateLoss();
					break;
				case STORE:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailStore.newInstance((CstObjStore) data.getData()),
									FrgDetailStore.TAG)
							.commitAllowingStateLoss();
					break;
				case ACCOUNT:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailAccount.newInstance((CstObjAccount) data.getData()),
									FrgDetailAccount.TAG)
							.commitAllowingStateLoss();
					break;
				case STAFF:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailStaff.newInstance((CstObjStaff) data.getData()),
									FrgDetailStaff.TAG)
							.commitAllowingStateLoss();
					break;
				case DOC:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailDoc.newInstance((CstObjDoc) data.getData()),
									FrgDetailDoc.LOG_TAG)
							.commitAllowingStateLoss();
					break;
				case ORDER:
					fm.beginTransaction()
							.replace(R.id.frg_detail,
									FrgDetailOrder.newInstance((CstObjOrder) data.getData()),
									FrgDetailOrder.TAG)
							.commitAllowingStateLoss();
					break;
			}

		} else {
			Intent i = new Intent(this, ActDetail.class);
			LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", data);

			i.putExtra("ARG.contain", true);
			ActivityCompat.startActivityForResult(this, i, 103, null);
		}
	}

	//********************* Overrides **********************

	@Override
	public void onFragmentResult(int action, Bundle data) {
		switch (action) {
			case 114: {
				Intent i = new Intent(this, ActStaff.class);
				i.putExtra("ARG.data",
						new CstObjStaff("", "", new TypeStaff(Enums.Staff.CASHIER)));
				ActivityCompat.startActivityForResult(this, i, 124, null);
				break;
			}
			case 112:
				ActivityCompat.startActivityForResult (this,
						new Intent(this, ActStore.class), 122, null);

				break;
			case 104: {
				Intent i = new Intent(this, ActFilter.class);
				i.putExtras(data);

				ActivityCompat.startActivityForResult(this, i, 102, null);
				break;
			}
			// This class does not override onDialogAction, so a non-zero ARG.id goes to the inherited
			// implementation; data must be non-null here.
			case 108:
				int id = data.getInt("ARG.id", 0);
				if (id != 0) {
					onDialogAction(id, data);
				}
				break;
		}
	}

	@Override
	public void onTypeSelected(int action, TypeSelect selected) {
		UtilsLog.logDebug(LOG_TAG, selected + " " + (selected != null ? selected.getData() : null));
		switch (action) {
			case 105:
				showDetail(selected);
				break;
			// Action 107 is ignored on a single-pane layout, while 105 opens ActDetail there.
			case 107:
				if (isTwoPane) {
					showDetail(selected);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		Log.v(LOG_TAG,"11111111111");
		switch (request) {
			case 102:
				Log.v(LOG_TAG,"2");
				// Filters returned by ActFilter, possibly null, go to every fragment the manager
				// returns that implements IntrFilters.
				if (result == RESULT_OK && data != null) {
					ArrayList filter = (ArrayList) data.getSerializableExtra("com.mellelor.activity.ActFilter.KEY_FILTERS");
					FragmentManager fm = getSupportFragmentManager();
					List<Fragment> fragments = fm.getFragments();

					for (Fragment frag : fragments) {
						if (frag instanceof IntrFilters) {
							((IntrFilters) frag).applyFilters(filter);
						}
					}
				}
				break;
			case 125: {
				Log.v(LOG_TAG,"4");
				// A supplier result chains into ActSupplier, whose own result returns as request
				// 120 and is relayed below.
				if (result == RESULT_OK) {
					Intent i = new Intent(ActListDocByProduct.this, ActSupplier.class);
					if (data != null) {
						i.putExtra("ARG.supllier", data.getSerializableExtra("ARG.supllier"));
					}
					ActivityCompat.startActivityForResult(this, i, 120, null);
				}
				break;
			}
			case 103:
			case 108:
			case 109:
			case 115:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
				// The result goes to the fragment in frg_list and then to the one in frg_detail,
				// each only when a fragment is found.
				Log.v(LOG_TAG,"3");
				FragmentManager fm = getSupportFragmentManager();
				Fragment frag = fm.findFragmentById(R.id.frg_list);
				if (frag != null) {
					frag.onActivityResult(request, result, data);
				}
				frag = fm.findFragmentById(R.id.frg_detail);
				if (frag != null) {
					frag.onActivityResult(request, result, data);
				}
				break;
		}
		Log.v(LOG_TAG,"5");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_list_doc_by_product);
		isTwoPane = findViewById(R.id.frg_detail) != null;


		Bundle b;
		// Saved state is preferred, which works because onSaveInstanceState writes the product
		// back under ARG.product.
		if (savedInstanceState != null) b = savedInstanceState;
		else b = getIntent().getExtras();

		if (b != null) {
			product = (CstObjProduct) b.getSerializable("ARG.product");
		}

		// Nothing can be listed without a product, and the return matters because the toolbar code
		// below dereferences product.
		if (product == null) {
			finish();
			return;
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// R.string.fmt_motion_product is formatted with an empty argument, and the product
			// name is passed to the action bar on its own.
			ab.setTitle(getString(R.string.fmt_motion_product, ""));
			ab.setSubtitle(product.getName());
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Only a fresh start adds the list fragment, built from the product, and an empty DOC
		// detail placeholder; recreation keeps the restored fragments.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.replace(R.id.frg_list, FrgListDocByProduct.newInstance(product), FrgListDocByProduct.TAG)
					.commitAllowingStateLoss();
			showEmptyDetail(Enums.Selects.DOC);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button closes the activity.
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving is skipped when no product was loaded.
		if (product != null) outState.putSerializable("ARG.product", product);

		super.onSaveInstanceState(outState);
	}
}
