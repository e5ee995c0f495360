/*
 * Lets the user enter a register's name and pick its store, terminals and users, then save it.
 * Every input writes into the one CstObjRegister held in `register`. That object comes from saved
 * state, then from the intent extras under "ARG.data", and otherwise is created empty. Each picker
 * opens a selection activity, and onActivityResult copies the chosen items back into `register`
 * and rebinds the picker view. The OK menu item validates the input, builds a JSON payload for
 * SaveRegisterJob and returns the name to the caller. Back and Up both ask for confirmation before
 * closing.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstview.EdtViewRegisterStore;
import com.mellelor.cstview.EdtViewRegisterTerminals;
import com.mellelor.cstview.EdtViewRegisterUsers;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.jobs.SaveRegisterJob;
import com.mellelor.utils.FieldsValidator;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActRegister extends ActBase {

    public static final String TAG = ActRegister.class.getSimpleName();

    /**
     * The single object being edited. The text watcher, the three picker results and
     * submitRegister all read or write it. onSaveInstanceState stores it so that onCreate can
     * restore it after recreation.
     */
    private CstObjRegister  register;

    private EdtViewRegisterStore storeView;
    private AppCompatEditText nameEdit;
    private EdtViewRegisterTerminals terminalsView;
    private EdtViewRegisterUsers usersView;


    private Toolbar toolbar;
    /**
     * Gets its one rule (name must not be empty) in onCreate. checkStoreSelected runs validateAll
     * on it before a save.
     */
    private FieldsValidator validator;
    private TextInputLayout nameLayout;


    /**
     * Returns true only when the register has a non-empty store id and every field validation
     * passes. For example, with no store but a valid name, it shows the warning dialog and returns
     * false.
     */
    private boolean checkStoreSelected(){
        boolean storeSelected = true;
        // Validate if no store selected.
        final boolean isStoreEmpty = register.getStoreId().isEmpty();
        if (isStoreEmpty) {
            storeSelected = false;

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.title_dlg_warning);
            alert.setMessage(R.string.er_store_empty);
            alert.show();
        }

        // validateAll runs even after the store check has failed, so the name field's error is
        // shown alongside the store dialog rather than on a later tap.
        return validator.validateAll() ? storeSelected : false;
    }

    /**
     * Looks up each input widget and wires its listeners. The null checks let the layout leave out
     * any widget. Each picker's reset button starts a selection activity with request code 133,
     * 132 or 134, and these must match the cases in onActivityResult.
     */
    private void initViews(){
        nameLayout = (TextInputLayout) findViewById(R.id.exp_til_name);
        // Clears any error left on the name layout before validation is attached.
        nameLayout.setError(null);
        nameEdit = (AppCompatEditText) findViewById(R.id.exp_et_name);
        if(nameEdit != null){
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Copies the text untrimmed on every edit; syncName trims it just before
                    // submitting.
                    register.setName(s.toString());
                }
            });
        }

        storeView = (EdtViewRegisterStore) findViewById(R.id.ev_store);
        if(storeView != null){
            storeView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    // Opens the store chooser; its result comes back under request code 133.
                    Intent intent = new Intent(asActBase(), ActSelect.class);
                    intent.putExtra("ARG.mask", 16);
                    startActivityForResult(intent, 133);
                }
            });
        }

        terminalsView = (EdtViewRegisterTerminals) findViewById(R.id.ev_terminals);
        if(terminalsView != null){
            terminalsView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(asActBase(), ActMultipleSelectionRegisterTerminals.class);
                    // Wraps the current accounts in a new ArrayList (a serializable list) so the
                    // selection screen can show them as already chosen.
                    intent.putExtra("ARG.selected_accounts", new ArrayList(register.getAccountMap().values()));
                    startActivityForResult(intent, 132);
                }
            });
        }

        usersView = (EdtViewRegisterUsers) findViewById(R.id.ev_users);
        if(usersView != null){
            usersView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(asActBase(), ActMultipleSelectionRegisterUsers.class);
                    // Same pattern as the terminals picker, carrying the chosen users under their
                    // own key and request code 134.
                    intent.putExtra("ARG.selected_staffs", new ArrayList(register.getUserMap().values()));
                    startActivityForResult(intent, 134);
                }
            });
        }
    }

    /**
     * Overwrites the untrimmed name stored by the watcher with a trimmed copy. nameEdit must be
     * non-null when this runs.
     */
    private void syncName(){
        register.setName(nameEdit.getText().toString().trim());
    }

    /**
     * Returns false without saving when checkStoreSelected fails. Otherwise it builds a JSON
     * object with the keys "name", "_store", "accounts" and "users", passes it with the register
     * to SaveRegisterJob.save, and returns true.
     */
    protected boolean submitRegister() {
        // Sync all input fields.
        syncName();

        if(!checkStoreSelected()){
            return false;
        }

        final JSONObject data = new JSONObject();
        final String name = nameEdit.getText().toString().trim();
        // A register that reports hasNoStore sends an empty string as "_store" instead of its
        // store id.
        final String storeId = register.hasNoStore() ? "" : register.getStoreId();

        try {
            data.put("name", name);
            data.put("_store", storeId);

            // Only the map keys go into the array; the map values are not sent. A null map
            // produces an empty array.
            final JSONArray accounts = new JSONArray();
            if(register.getAccountMap() != null) {
                for (Object key : register.getAccountMap().keySet()) {
                    accounts.put(key);
                }
            }
            data.put("accounts", accounts);

            final JSONArray users = new JSONArray();
            if(register.getUserMap() != null) {
                for (Object key : register.getUserMap().keySet()) {
                    users.put(key);
                }
            }
            data.put("users", users);

        } catch (JSONException e) {
            // A JSONException is only printed; the job below still runs with whatever keys were
            // added before the failure.
            e.printStackTrace();
        }

        final SaveRegisterJob job = new SaveRegisterJob(getApplicationContext(), register, data);
        job.save();

        return true;
    }

    @Override
    public void onDialogResult(int dialogId, int result, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        switch (dialogId) {
            case R.id.dlg_breake_alert:
                if(result == RESULT_OK){
                    finish();
                }
                break;
        }
    }

    @Override
    public void onDialogAction(int dialogId, Bundle args) {
        // Отображение диалогового окна поверх фрагментов
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("dialog_id", dialogId);
        final String tag = String.valueOf(dialogId);
        DialogFragment dialog;
        switch (dialogId) {
            case R.id.dlg_alert:
                dialog = CSAlertDialog.newInstance(args);
                break;
            case R.id.dlg_breake_alert:
                dialog = CSQuestionDialog.newDoubleButtonInstance(args);
                break;
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога ("+dialogId+") не был обработан в switch.");
        }
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 133:
                if(resultCode == RESULT_OK ){
                    CstObjStore result = (CstObjStore) data.getSerializableExtra("ARG.select");
                    register.setStore(result);
                    if(storeView != null) {
                        storeView.setRegister(register);
                    }
                }
                break;

            case 132:
                if(resultCode == RESULT_OK ){
                    ArrayList result = (ArrayList) data.getSerializableExtra("ARG.select");
                    register.setAccountList(result);
                    if(terminalsView != null) {
                        terminalsView.setRegister(register);
                    }
                }
                break;

            case 134:
                if(resultCode == RESULT_OK ){
                    ArrayList result = (ArrayList) data.getSerializableExtra("ARG.select");
                    register.setUserList(result);
                    if(usersView != null) {
                        usersView.setRegister(register);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed(){
        final Bundle args = new Bundle();
        args.putString("ARG.title", getString(R.string.title_dlg_warning));
        args.putString("ARG.message", getString(R.string.er_operation_breake_alert));
        onDialogAction(R.id.dlg_breake_alert, args);
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register);

        validator = new FieldsValidator();

        // Saved state is checked before the intent, so edits made before a configuration change
        // are kept over the original extras.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getIntent().getExtras();
        }
        if (args != null) {
            register = (CstObjRegister) args.getSerializable("ARG.data");
        }
        if (register == null) {
            register = new CstObjRegister();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_activity_new_register);
            setSupportActionBar(toolbar);
            final ActionBar bar = getSupportActionBar();
            if(bar != null){
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Must run after setContentView, because it calls findViewById.
        initViews();

        if(nameEdit != null) {
            // setText fires the watcher, which writes this same name back into register. The
            // validation is attached afterwards.
            nameEdit.setText(register.getName());
            validator.addValidation(nameEdit, nameLayout, ValidationType.EMPTY);
        }
        if(storeView != null){
            storeView.setRegister(register);
        }
        if(terminalsView != null){
            terminalsView.setRegister(register);
        }
        if(usersView != null){
            usersView.setRegister(register);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.act_add_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                final Bundle args = new Bundle();
                args.putString("ARG.title", getString(R.string.title_dlg_warning));
                args.putString("ARG.message", getString(R.string.er_operation_breake_alert));
                onDialogAction(R.id.dlg_breake_alert, args);
                return true;
            case R.id.ac_ok:
                if(submitRegister()) {
                    final Intent intent = new Intent();
                    CstObjParrent parrent = new CstObjParrent("", register.getName());
                    intent.putExtra("ARG.data", parrent);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if(register != null){
            outState.putSerializable("ARG.data", register);
        }
        super.onSaveInstanceState(outState);
    }
}
