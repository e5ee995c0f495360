/*
 * Hosts a document or order list with an optional detail pane. The list fragment reports
 * selections to onTypeSelected and actions to onFragmentResult, which either fill the frg_detail
 * container or start another activity under a numbered request. onActivityResult pushes returned
 * filters into every IntrFilters fragment or relays results to the list and detail fragments.
 * Delete confirmations leave through onDialogAction and return through onDialogResult, which calls
 * the delete method of the list fragment in frg_list.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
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

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.dialogs.CSDialogDocDeleteConfirm;
import com.mellelor.fragment.FrgDetailAccount;
import com.mellelor.fragment.FrgDetailClient;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.fragment.FrgDetailEmpty;
import com.mellelor.fragment.FrgDetailOrder;
import com.mellelor.fragment.FrgDetailProduct;
import com.mellelor.fragment.FrgDetailStaff;
import com.mellelor.fragment.FrgDetailStore;
import com.mellelor.fragment.FrgDetailSupplier;
import com.mellelor.fragment.FrgListDoc;
import com.mellelor.fragment.FrgListOrder;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.types.TypeStaff;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.List;

public class ActList extends ActBase {

	public static final String LOG_TAG = ActList.class.getSimpleName();
	/**
	 * Set once in onCreate from whether the inflated layout has frg_detail; every method that must
	 * choose between filling that container and opening ActDetail reads it.
	 */
	private boolean isTwoPane = false;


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
	 * In two-pane mode a detail fragment matching the selection type goes into frg_detail under
	 * that fragment's TAG; otherwise ActDetail is started for request 103.
	 */
	public void showDetail(TypeSelect data) {
		if (isTwoPane) {
			FragmentManager fm = getSupportFragmentManager();

			Enums.Selects selected = data.getType();
			// The switch throws if data or its type is null, and each case casts getData() to the
			// class for its type, so a mismatched payload fails with a ClassCastException.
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
			// The selection itself travels through the shared static LibCons.DATA_TRANSFER bundle,
			// written before the activity starts; the intent carries only a true flag under the
			// same key.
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
				// ActStaff receives a fresh staff object with two empty strings and the CASHIER
				// type, and its result returns as request 124.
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
			case 108:
				// data is dereferenced here, so action 108 needs a non-null bundle; an ARG.id of
				// 0, which a missing key also yields, opens no dialog.
				int id = data.getInt("ARG.id", 0);
				if (id != 0) {
					onDialogAction(id, data);
				}
				break;
		}
	}

	@Override
	public void onDialogResult(int dialog_id, int which, Bundle data) {
		// A null bundle becomes an empty one so the reads below return null or false instead of
		// throwing.
		if (data == null) data = new Bundle();

		switch (dialog_id) {
			case R.id.dlg_del_alert:
			case R.id.dlg_del_doc:
				// Both delete dialogs act only on the positive button, and what gets deleted
				// depends on which list fragment currently sits in frg_list.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment frag = fm.findFragmentById(R.id.frg_list);

					if (frag != null) {
						// A document list also receives ARG.check_flag, false when absent; any
						// other fragment type ignores the confirmation.
						if (frag instanceof FrgListOrder) {
							((FrgListOrder) frag).deleteOrder((CstObjOrder) data.getSerializable("ARG.data"));
						}
						else if (frag instanceof FrgListDoc) {
							((FrgListDoc) frag).removeDoc((CstObjDoc) data.getSerializable("ARG.data"),
									data.getBoolean("ARG.check_flag", false));
						}
					}
				}
				break;
		}
	}

	@Override
	public void onDialogAction(int id, Bundle data) {
		// The caller's bundle is modified in place, since dialog_id is written into it before it
		// reaches the dialog.
		if (data == null) data = new Bundle();
		data.putInt("dialog_id", id);

		DialogFragment frag;
		// The dialog id doubles as the fragment tag, e.g. id 7 gives the tag "7", which lets the
		// check below find a copy already shown.
		String tag = String.valueOf(id);
		switch (id) {
			case R.id.dlg_alert:
				frag = CSAlertDialog.newInstance(data);
				break;

			case R.id.dlg_del_doc:
				frag = CSDialogDocDeleteConfirm.newInstance(data);
				break;

			case R.id.dlg_del_alert:
				frag = CSQuestionDialog.newInstance(data);
				break;
			default:
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" +
						id + ") не был обработан в switch.");
		}

		FragmentManager fm = getSupportFragmentManager();
		// Showing only when the lookup by that tag finds nothing keeps repeated requests for one
		// id from stacking copies.
		if (fm.findFragmentByTag(tag) == null) {
			frag.show(fm, tag);
		}
	}

	@Override
	public void onTypeSelected(int action, TypeSelect selected) {
		UtilsLog.logDebug(LOG_TAG, selected + " " + (selected != null ? selected.getData() : null));
		// Action 105 always shows the selection, opening ActDetail on a single-pane layout; action
		// 107 only updates an existing detail pane and is otherwise ignored.
		switch (action) {
			case 105:
				showDetail(selected);
				break;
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
		switch (request) {
			case 102:
				if (result == RESULT_OK && data != null) {
					// Filters apply only on an OK result with an intent; the list, null if the key
					// is absent, goes to every fragment the manager returns that implements
					// IntrFilters.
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

				// On OK, ActSupplier opens with the ARG.supllier extra when one came back, and its
				// result returns as request 120, which falls into the relay group below.
				if (result == RESULT_OK) {
					Intent i = new Intent(ActList.this, ActSupplier.class);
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
				// Results for these requests are handed first to the fragment in frg_list and then
				// to the one in frg_detail, each only when a fragment is found.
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
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_list);
		isTwoPane = findViewById(R.id.frg_detail) != null;
		boolean hideFab = false;

		ArrayList filters = null;

		Bundle b;
		// Saved state wins over intent extras, but onSaveInstanceState stores no list type, so
		// after recreation type is LIST_NONE; that has no effect because fragments are only
		// created on a fresh start.
		if (savedInstanceState != null) b = savedInstanceState;
		else b = getIntent().getExtras();

		String type = "com.mellelor.activity.ActList.LIST_NONE";
		if (b != null) {
			type = b.getString("com.mellelor.activity.ActList.KEY_LIST", "com.mellelor.activity.ActList.LIST_NONE");
			filters = (ArrayList) b.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
			hideFab = b.getBoolean("ARG.hide_fab", false);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// After recreation the fragment manager restores the existing fragments, so none are added
		// again here.
		if (savedInstanceState == null) {
			Bundle subB = new Bundle();
			subB.putBoolean("ARG.hide_fab", hideFab);
			subB.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);

			FragmentManager fm = getSupportFragmentManager();
			// Only LIST_DOCUMENT and LIST_ORDER create a list; any other type leaves frg_list
			// empty.
			switch (type) {
				case "com.mellelor.activity.ActList.LIST_DOCUMENT":
					fm.beginTransaction()
							.replace(R.id.frg_list, FrgListDoc.newInstance(subB), FrgListDoc.TAG)
							.commitAllowingStateLoss();
					// The detail pane starts with an empty placeholder for the list's type until
					// something is selected.
					showEmptyDetail(Enums.Selects.DOC);

					break;

				case "com.mellelor.activity.ActList.LIST_ORDER":
					fm.beginTransaction()
							.replace(R.id.frg_list, FrgListOrder.newInstance(subB), FrgListOrder.TAG)
							.commitAllowingStateLoss();
					showEmptyDetail(Enums.Selects.ORDER);
					break;
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		super.onSaveInstanceState(outState);
	}
}
