/*
 * Edits a register's name, store, terminals and users, and saves the whole register after each
 * change. The register read in onCreate is handed to four editor views. The name view saves
 * through its own listener, while store, terminals and users open selection activities whose
 * results return in onActivityResult under request codes 133, 132 and 134. Every accepted change
 * updates the register, refreshes the matching view and calls saveRegister, which rebuilds a JSON
 * body from the register and passes it, together with the register, to SaveRegisterJob.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.posservice.app.R;

import com.mellelor.activity.ActMultipleSelectionRegisterTerminals;
import com.mellelor.activity.ActMultipleSelectionRegisterUsers;
import com.mellelor.activity.ActSelect;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstview.EdtViewRegisterStore;
import com.mellelor.cstview.EdtViewRegisterTerminals;
import com.mellelor.cstview.EdtViewRegisterUsers;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewRegisterName;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveRegisterJob;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgDetailRegisterDetail extends FrgParent implements View.OnClickListener, IntrSoftKeyboardListener {

    public static final String TAG = "FrgDetailRegisterDetail";

    /**
     * The last view whose save succeeded; a later success expands it again before the new view
     * takes its place.
     */
    private ExpView expandedView;
    private ExpViewRegisterName nameView;
    private EdtViewRegisterStore storeView;
    private EdtViewRegisterTerminals terminalsView;
    private EdtViewRegisterUsers usersView;

    /**
     * One register shared by all editor views and sent with every save; non-null after onCreate.
     */
    private CstObjRegister register;

    public static FrgDetailRegisterDetail newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        FrgDetailRegisterDetail fragment = new FrgDetailRegisterDetail();
        fragment.setArguments(args);
        return fragment;
    }

    public static FrgDetailRegisterDetail newInstanceForRegister(CstObjRegister data) {
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", data);
        return newInstance(args);
    }

    /**
     * Builds the full body each time, not just the changed field: created, name, _store, plus
     * arrays of ids taken from the keys of the account and user maps. Example: an account map
     * keyed "a" and "b" with no user map gives accounts ["a","b"] in key-set order and users [].
     */
    private void saveRegister() {
        JSONObject json = new JSONObject();
        try {
            json.put("created", register.getCreated());
            json.put("name", register.getName());
            json.put("_store", register.getStoreId());
            JSONArray accounts = new JSONArray();
            if (register.getAccountMap() != null) {
                // Only the keys are sent; the map values are what the selection screens receive.
                for (String id : (Set<String>) register.getAccountMap().keySet()) {
                    accounts.put(id);
                }
            }
            json.put("accounts", accounts);
            JSONArray users = new JSONArray();
            if (register.getUserMap() != null) {
                for (String id : (Set<String>) register.getUserMap().keySet()) {
                    users.put(id);
                }
            }
            json.put("users", users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getContext() returns null once the fragment is detached, so this should only run while
        // it is attached.
        new SaveRegisterJob(getContext(), register, json).save();
    }

    @Override
    public void onKeyboardShown() {}

    protected void setupViews(View view) {
        nameView = (ExpViewRegisterName) view.findViewById(R.id.ev_name);
        if (nameView != null) {
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    register.setName(nameView.getRegister().getName());
                    nameView.setRegister(register);
                    saveRegister();
                }

                @Override
                public void onSaveSucceeded() {
                    // The view that succeeded before is expanded again, and then the name view
                    // becomes the one remembered.
                    if (expandedView != null) {
                        expandedView.setExpanded(true);
                    }
                    expandedView = nameView;
                }

                @Override
                public void onSaveFailed() {
                    // A failed save forgets the remembered view, so the next success expands
                    // nothing.
                    expandedView = null;
                }
            });
            nameView.setOnSoftKeyboardListener(this);
        }
        storeView = (EdtViewRegisterStore) view.findViewById(R.id.ev_store);
        if (storeView != null) {
            storeView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(getActivity(), ActSelect.class);
                    // The selection screen gets mask 16 and answers under request code 133, which
                    // onActivityResult handles.
                    intent.putExtra("ARG.mask", 16);
                    startActivityForResult(intent, 133);
                }
            });
        }
        terminalsView = (EdtViewRegisterTerminals) view.findViewById(R.id.ev_terminals);
        if (terminalsView != null) {
            terminalsView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(getActivity(), ActMultipleSelectionRegisterTerminals.class);
                    // The current selection is sent as the account map's values, or as an empty
                    // list when the map is null; the result under 132 replaces the whole account
                    // list.
                    intent.putExtra("ARG.selected_accounts", register.getAccountMap() != null ? new ArrayList(register.getAccountMap().values()) : new ArrayList());
                    startActivityForResult(intent, 132);
                }
            });
        }
        usersView = (EdtViewRegisterUsers) view.findViewById(R.id.ev_users);
        if (usersView != null) {
            usersView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(getActivity(), ActMultipleSelectionRegisterUsers.class);
                    // The same pattern for users: the map's values (or an empty list) go out under
                    // "ARG.selected_staffs", and the result returns under 134.
                    intent.putExtra("ARG.selected_staffs", register.getUserMap() != null ? new ArrayList(register.getUserMap().values()) : new ArrayList());
                    startActivityForResult(intent, 134);
                }
            });
        }
    }

    @Override
    public void onKeyboardHidden() {}

    @Override
    public void onClick(View v) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK changes anything. A cancelled pick leaves the register as it was and
        // skips the save, and unknown request codes are ignored.
        switch (requestCode) {
            case 133:
                if (resultCode == Activity.RESULT_OK) {
                    CstObjStore store = (CstObjStore) intent.getSerializableExtra("ARG.select");
                    register.setStore(store);
                    if (storeView != null) {
                        storeView.setRegister(register);
                    }
                    saveRegister();
                }
                break;

            case 132:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned list replaces the accounts as a whole; saveRegister then reads
                    // the ids from getAccountMap.
                    register.setAccountList((ArrayList) intent.getSerializableExtra("ARG.select"));
                    if (terminalsView != null) {
                        terminalsView.setRegister(register);
                    }
                    saveRegister();
                }
                break;

            case 134:
                if (resultCode == Activity.RESULT_OK) {
                    register.setUserList((ArrayList) intent.getSerializableExtra("ARG.select"));
                    if (usersView != null) {
                        usersView.setRegister(register);
                    }
                    saveRegister();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over the arguments, so after recreation the register carries
        // edits made since the fragment was first created.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            register = (CstObjRegister) args.getSerializable("ARG.data");
        }
        // Falls back to an empty register so the listeners and saveRegister can dereference it.
        if (register == null) {
            register = new CstObjRegister();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_detail_register_detail, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("ARG.data", register);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached before data is bound. A view missing from the layout is skipped,
        // both here and in setupViews.
        setupViews(view);
        if (nameView != null) {
            nameView.setRegister(register);
        }
        if (storeView != null) {
            storeView.setRegister(register);
        }
        if (terminalsView != null) {
            terminalsView.setRegister(register);
        }
        if (usersView != null) {
            usersView.setRegister(register);
        }
    }
}
