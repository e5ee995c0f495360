/*
 * Shows one record in detail. It takes a typed selection (product, supplier, client, store,
 * account, staff member, document or order), picks the matching detail fragment and puts it in the
 * frame. The selection arrives either directly in the launch extras or through the shared static
 * bundle LibCons.DATA_TRANSFER.bundle, which also carries it back to the caller and across state
 * saves. Fragments report back through onFragmentResult and ask for dialogs through
 * onDialogAction, and dialog answers come to onDialogResult, where a confirmed delete finishes
 * with result code 117. Back and Up both call sendResult before the activity finishes, so the
 * caller gets the current selection.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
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
import com.mellelor.dialogs.ProductQtyToKitDialog;
import com.mellelor.fragment.FrgDetailAccount;
import com.mellelor.fragment.FrgDetailClient;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.fragment.FrgDetailOrder;
import com.mellelor.fragment.FrgDetailProduct;
import com.mellelor.fragment.FrgDetailStaff;
import com.mellelor.fragment.FrgDetailStore;
import com.mellelor.fragment.FrgDetailSupplier;
import com.mellelor.lib.LibCons;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsLog;

public class ActDetail extends ActBase {

    public static final String TAG = "ActDetail";

    /**
     * The record on display together with its type. It is null until onCreate reads it, and
     * onActivityResult replaces it when an order comes back.
     */
    private TypeSelect selection;

    /**
     * Read from ARG.show_only. When true, the activity stays open on a landscape tablet, and the
     * flag is also passed on to the product fragment.
     */
    private boolean showOnly = false;
    /**
     * Passed only to the product fragment, and defaults to true when the extra is absent.
     */
    private boolean showHistory = true;
	/**
	 * -1 means unset. It is filled from the launch extras, updated by fragment result 136 and
	 * carried through onSaveInstanceState.
	 */
	private int number = -1;


	/**
	 * Replaces whatever sits in the frame. commitAllowingStateLoss lets the transaction run even
	 * when called after the activity's state has been saved, at the cost that such a change is not
	 * kept in that saved state.
	 */
	private void showFragment(Fragment frg) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, frg).commitAllowingStateLoss();
	}
	
	/**
	 * Hands the selection back to the caller. The object goes into the shared static bundle under
	 * ARG.contain, and the intent carries only the boolean ARG.contain=true, so the receiver must
	 * read the bundle. This only sets the result, and each caller finishes afterwards.
	 */
	private void sendResult() {
        Intent result = new Intent();
        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", selection);
        result.putExtra("ARG.contain", true);
        setResult(android.app.Activity.RESULT_OK, result);
	}

	@Override
	public void onFragmentAction(int id) {
        UtilsLog.trace();
	}

	@Override
	public void onFragmentResult(int reqId, Bundle argums) {

        UtilsLog.enter(TAG);

        switch (reqId) {
            // a fragment asks to open a dialog
            case 108:
                // A missing ARG.id reads as 0, and then no dialog is opened.
                int id = argums.getInt("ARG.id", 0);
                if(id != 0) {
                    onDialogAction(id, argums);
                }
            break;

            // Request codes 126 and 132 both just close the activity.
            case 126:
                finish();
            break;

            case 129: {

                // Only a product fragment in the frame takes the state back, and for any other
                // fragment the request is ignored.
                Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                if(detailFragment != null) {
                    if(detailFragment instanceof FrgDetailProduct) {
                        ((FrgDetailProduct) detailFragment).restoreState(argums);
                    }
                }

                break;
            }
            case 132:
                finish();
            break;

            case 136:
                // Stores the number sent by the fragment, or -1 if the argument is missing, and
                // onSaveInstanceState then keeps it.
                number = argums.getInt("ARG.number", -1);
            break;
            default:
            break;
        }
	}

	@Override
	public void onTypeSelected(int reqId, TypeSelect result) {
	}

	@Override
	public void onDialogAction(int id, Bundle args) {

		// Null args are allowed, and a fresh bundle is made so that dialog_id can always be added.
		if (args == null) {
            args = new Bundle();
        }

		DialogFragment dialog;
        // The dialog id doubles as the fragment tag, so a second request for a dialog already
        // showing is ignored below. The dialog also receives its own id in its arguments under
        // dialog_id.
        String tag = String.valueOf(id);

        args.putInt("dialog_id", id);
        switch (id) {

            case R.id.dlg_alert: {
                dialog = CSAlertDialog.newInstance(args);
                break;
            }
            case R.id.dlg_del_doc: {
                dialog = CSDialogDocDeleteConfirm.newDocDeleteInstance(args);
                break;
            }

            case R.id.dlg_edit_qty: {
                dialog = ProductQtyToKitDialog.newInstance(args);
                break;
            }

            case R.id.dlg_del_alert: {
                dialog = CSQuestionDialog.newDoubleButtonInstance(args);
                break;
            }
            // Any id not listed here throws, so each new dialog must be added to this switch.
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + id + ") не был обработан в switch.");
        }

        FragmentManager fm = getSupportFragmentManager();
        // The dialog is shown only when no fragment with this tag exists, which prevents a
        // duplicate on a repeated request.
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        }
	}

	@Override
	public void onDialogResult(int id, int knop, Bundle args) {

        if(args == null) {
            args = new Bundle();
        }

        // ARG.check_flag from the dialog is passed on to the caller only when a document is
        // deleted.
        boolean checkFlag = args.getBoolean("ARG.check_flag", false);

        switch (id) {
            case R.id.dlg_del_alert:
            case R.id.dlg_del_doc: {
                 // Only a confirmed answer acts. For a selection type other than ORDER or DOC
                 // nothing happens and the activity stays open.
                 if (knop == Activity.RESULT_OK) {
                    switch (selection.getType()) {
                        case ORDER: {
                            Intent result = new Intent();

                            // The order travels inside the intent, while a document below goes
                            // through the shared bundle with just a flag in the intent. Both
                            // branches use result code 117 instead of RESULT_OK.
                            result.putExtra("ARG.data", (CstObjOrder) selection.getValue());

                            setResult(117, result);
                            finish();
                            break;

                        }case DOC: {

                            Intent result = new Intent();

                            LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", (CstObjDoc) selection.getValue());

                            result.putExtra("ARG.contain", true);
                            result.putExtra("ARG.check_flag", checkFlag);

                            setResult(117, result);

                            finish();

                            break;
                        }
                    }
                }
            break;
        }

            case R.id.dlg_edit_qty: {

                if(knop == Activity.RESULT_OK) {

                    // After the quantity dialog is confirmed, the product fragment refreshes its
                    // detail tab if it is the one in the frame.
                    Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if(frg != null && frg instanceof FrgDetailProduct) {

                        ((FrgDetailProduct)frg).refreshDetailTab();
                    }
                }

                break;
            }
        }
	}

	// /////////////////////// STANDART ANDROID METHODs /////////////////////

	@Override
	protected void onActivityResult(int reqCode, int result, Intent result_intent) {
		
		UtilsLog.enter(TAG);

		super.onActivityResult(reqCode, result, result_intent);

		switch (reqCode) {

			// Request codes 103 and 115 both bring back an order under ARG.data. Other selection
			// types and cancelled results are ignored here.
			case 103:
			case 115:
				
				if(result == Activity.RESULT_OK) {

                    switch (selection.getType()) {
                        case ORDER: {

                            CstObjOrder order = (CstObjOrder) result_intent.getSerializableExtra("ARG.data");
                            // The selection is rebuilt around the returned order, so a later
                            // sendResult or state save carries the new version.
                            selection = new TypeSelect(selection.getType(), order);

                            Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
                            // An order fragment already in the frame is updated in place, and
                            // otherwise a new one replaces what is there.
                            if (frg != null && frg instanceof FrgDetailOrder) {

                                ((FrgDetailOrder) frg).setOrder(order);

                            } else {

                                Fragment fragment = FrgDetailOrder.newInstance(order);
                                showFragment(fragment);
                            }

                            Intent data = new Intent();
                            data.putExtra("ARG.data", order);

                            // The order also becomes this activity's own result. A later
                            // sendResult on Back or Up overrides it with the ARG.contain form,
                            // since setResult replaces the earlier result.
                            setResult(Activity.RESULT_OK, data);

                            break;
                        }
                    }

                }

				break;
			
			default:

                String tag = ActDetail.TAG;

                // pass other results on to the shown fragment
                UtilsLog.debug(tag, "REQUEST CODE>>: " + reqCode);

                Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
                if(frg != null) {

                    UtilsLog.debug(tag, "frg.onActivityResult: ");

                    frg.onActivityResult(reqCode, result, result_intent);
                }


				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		UtilsLog.enter(TAG);
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		sendResult();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        UtilsLog.enter(TAG);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_detail);

		selection = null;

		// Saved state wins over the launch intent, so after recreation the values come from
		// onSaveInstanceState.
		Bundle extras = savedInstanceState;

        if(extras == null) {
            extras = getIntent().getExtras();
        }

        boolean fromBack = false;
        if (extras != null) {

            // There are three sources, checked in order. After a state save, the selection is
            // taken from the shared bundle under the class's simple name and removed there. If
            // ARG.contain is set, it is read from the shared bundle under that key and left in
            // place. Otherwise it is read directly from the extras as ARG.select.
            if (extras.getBoolean("ARG.save_instance", false)) {
                selection = (TypeSelect) LibCons.DATA_TRANSFER.bundle.getSerializable(ActDetail.class.getSimpleName());
                LibCons.DATA_TRANSFER.bundle.remove(ActDetail.class.getSimpleName());
            } else
            if(extras.getBoolean("ARG.contain", false)) {
                selection = (TypeSelect) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
            } else {
                selection = (TypeSelect) extras.getSerializable("ARG.select");
            }

            showOnly = extras.getBoolean("ARG.show_only", false);
            showHistory = extras.getBoolean("ARG.show_history", true);

            number = extras.getInt("ARG.number", -1);


            // onSaveInstanceState sets this to true, and it tells the PRODUCT and STAFF cases
            // below not to create a new fragment.
            fromBack = extras.getBoolean("ARG.app_background", false);
        }

        Resources r = getResources();
        Configuration c = r.getConfiguration();

        // close on a tablet in landscape unless opened for viewing only
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE && App.isTablet() && !showOnly) {
            // Returning at once skips the view lookup and fragment setup for an activity that is
            // closing.
            finish();
            return;
        }

        // progressView and contentView are not declared here; they are fields of ActBase.
        progressView = findViewById(R.id.progress);
        contentView = findViewById(R.id.frame);

        // Without a selection there is nothing to show, so the activity closes without a fragment.
        if(selection == null) {
            UtilsLog.log(Log.ERROR,"select == NULL");
            finish();
        } else {

            Fragment frg;
            switch (selection.getType()) {
                case PRODUCT: {

                    // On recreation after a state save, no new product fragment is built, so the
                    // one the fragment manager restored stays in the frame. Only PRODUCT and STAFF
                    // do this, and every other type always gets a fresh fragment.
                    if (fromBack) {
                        break;
                    }

                    frg = FrgDetailProduct.newInstanceWithOptions((CstObjProduct) selection.getValue(), showOnly, showHistory);

                    showFragment(frg);
                    break;
                }

                case SUPPLIER: {
                    frg = FrgDetailSupplier.newInstance((CstObjSupplier) selection.getValue());
                    showFragment(frg);
                    break;
                }

                case CLIENT: {
                    frg = FrgDetailClient.newInstance((CstObjClient) selection.getValue());
                    showFragment(frg);
                    break;
                }

                case STORE: {
                    frg = FrgDetailStore.newInstance((CstObjStore) selection.getValue());
                    showFragment(frg);
                    break;
                }

                case ACCOUNT: {
                    frg = FrgDetailAccount.newInstance((CstObjAccount) selection.getValue());
                    showFragment(frg);
                    break;
                }

                case STAFF: {

                    if (fromBack) {
                        break;
                    }

                    frg = FrgDetailStaff.newInstance((CstObjStaff) selection.getValue());
                    showFragment(frg);

                    break;
                }

                case DOC: {
                    frg = FrgDetailDoc.newInstance((CstObjDoc)selection.getValue());
                    showFragment(frg);
                    break;
                }

                case ORDER: {

                    frg = FrgDetailOrder.newInstance((CstObjOrder) selection.getValue());
                    showFragment(frg);

                    break;
                }

                // An unhandled type is logged and the activity closes.
                default:
                    UtilsLog.log(Log.ERROR, "select has defailt type");
                    finish();
            }
        }
	}

	@Override
	public void onDestroy() {
        UtilsLog.trace();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up works like Back: the result is set first, then the activity finishes.
                sendResult();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

	}

	@Override
	public void onPause() {
        UtilsLog.trace();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
        UtilsLog.trace();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        UtilsLog.trace();

        // The selection is kept in the shared static bundle rather than in outState. The
        // ARG.save_instance flag tells onCreate to fetch it from there and remove it.
        LibCons.DATA_TRANSFER.bundle.putSerializable(ActDetail.class.getSimpleName(), selection);

        outState.putBoolean("ARG.save_instance", true);

        outState.putBoolean("ARG.show_only", showOnly);
        outState.putBoolean("ARG.show_history", showHistory);
        outState.putInt("ARG.number", number);

		// Marks the next onCreate as a restore, which keeps the existing product or staff
		// fragment.
		outState.putBoolean("ARG.app_background", true);

        super.onSaveInstanceState(outState);

        UtilsLog.info(TAG, "onSaveInstanceState() Fin");
	}

	@Override
	public void onStart() {
        UtilsLog.trace();
		super.onStart();
	}

	@Override
	public void onStop() {
        UtilsLog.trace();
		super.onStop();
	}

}
