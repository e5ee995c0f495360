/*
 * Shows one register in a detail screen with a toolbar and two tabs, a detail editor and a
 * statistics page, both built from the register read in onCreate. The register comes from the
 * "ARG.data" argument or from saved state, and it is written back under the same key so it
 * survives recreation. The layout decides how the toolbar is wired: alone in the activity it
 * becomes the support action bar and the delete item goes into the options menu; beside a list
 * pane it carries its own menu. Either way a delete click reaches onOptionsItemSelected, which
 * asks for confirmation, saves the register flagged as deleted and reports its id to the listener.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.fragment.registerDetailStatistics.FrgDetailRegisterStatistic;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveRegisterJob;
import com.mellelor.utils.UtilsHttpHelper;
import com.google.android.material.tabs.TabLayout;

public class FrgDetailRegister extends FrgParent implements View.OnClickListener, IntrSoftKeyboardListener {

    /**
     * Used as the log tag and as the key passed to UtilsHttpHelper.cancelRequests in onStop.
     */
    public static final String TAG = "FrgDetailRegister";

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * The register shown and edited here; onCreate makes sure it is non-null, so later methods use
     * it without checks.
     */
    private CstObjRegister register;

    // Single-pane layout: the activity has no list pane next to this fragment
    private boolean isStandalone() {
        // getActivity() is dereferenced, so this must only be called while the fragment is
        // attached.
        return getActivity().findViewById(R.id.frg_list) == null;
    }

    /**
     * A null Bundle is replaced with an empty one so getArguments() is non-null later; onCreate
     * still copes with a missing register.
     */
    public static FrgDetailRegister newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        FrgDetailRegister fragment = new FrgDetailRegister();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the register under "ARG.data", the key that onCreate and onSaveInstanceState also
     * use.
     */
    public static FrgDetailRegister newInstanceForRegister(CstObjRegister data) {
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", data);
        return newInstance(args);
    }

    /**
     * Each tab gets its own fragment built from this fragment's register, and the order of the
     * addFragment calls (detail, then statistics) is the page order that setupWithViewPager turns
     * into tabs in onViewCreated.
     */
    private void setupViewPager(ViewPager viewPager) {
        AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getActivity().getSupportFragmentManager());
        adapter.addFragment(FrgDetailRegisterDetail.newInstanceForRegister(register), App.getRes().getString(R.string.title_tab_detail));
        adapter.addFragment(FrgDetailRegisterStatistic.newInstanceWithRegister(register), App.getRes().getString(R.string.title_tab_statistic));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onKeyboardShown() {}

    /**
     * Acts only when a view holds focus, because hideSoftInputFromWindow needs a window token and
     * it is taken from the focused view.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, so the standalone delete item
        // would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the register carries changes
        // made here rather than the one first passed in.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            register = (CstObjRegister) args.getSerializable("ARG.data");
        }
        // A missing or null register becomes a new one, so every later method can dereference it.
        if (register == null) {
            register = new CstObjRegister();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        // In two-pane mode the delete item is put on the fragment's own toolbar in onViewCreated
        // instead of the activity menu.
        if (isStandalone()) {
            menuInflater.inflate(R.menu.frg_detail_delete, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_detail_simple, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is mapped to 0, so getItemId is never called on null and the call goes to
        // the superclass.
        switch (item != null ? item.getItemId() : 0) {
            case R.id.ac_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.title_dlg_warning);
                builder.setMessage(R.string.msg_del_accept);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion here only sets the flag and saves the register through
                        // SaveRegisterJob with the application context; the listener is then told
                        // which id was affected.
                        register.setDeleted(true);
                        new SaveRegisterJob(App.getAppContext(), register).save();
                        // Only the id travels back, under "_id" with result code 126; without a
                        // listener the save still happens but no one is told.
                        if (listener != null) {
                            Bundle data = new Bundle();
                            data.putString("_id", register.getId());
                            listener.onFragmentResult(126, data);
                        }
                    }
                });
                // Cancel has no listener, so it only dismisses the dialog and the register stays
                // unchanged.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
                // Returning true marks the click as handled, both for the options menu and for the
                // toolbar listener that forwards here.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ARG.data", register);
    }

    @Override
    public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated");
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_detail);
        if (toolbar != null) {
            // A non-empty name is shown as is; without a name, an empty id picks
            // title_activity_new_register and any other id picks lbl_register. Example: name ""
            // and id "" gives the new-register title.
            String title = register.getName();
            if (TextUtils.isEmpty(title)) {
                if (TextUtils.isEmpty(register.getId())) {
                    toolbar.setTitle(R.string.title_activity_new_register);
                } else {
                    toolbar.setTitle(R.string.lbl_register);
                }
            } else {
                toolbar.setTitle(title);
            }
            if (isStandalone()) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                // The toolbar is not the action bar here, so its menu is inflated directly and
                // clicks are forwarded to onOptionsItemSelected to share the delete flow.
                toolbar.inflateMenu(R.menu.frg_detail_delete);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onOptionsItemSelected(menuItem);
                    }
                });
            }
        }
        // The pager gets its adapter before the tabs are linked to it; pager and tabs must exist
        // in frg_detail_simple, because tabLayout is used without a null check.
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
}
