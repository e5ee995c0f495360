/*
 * Shows one store as a toolbar over two tabs, detail and statistic, and lets the user delete it
 * after a confirmation dialog. The store comes from saved state or arguments under "ARG.data" and
 * is restored in onCreateView before the toolbar and tabs use it. When standalone, the toolbar
 * becomes the action bar and the delete menu comes through onCreateOptionsMenu. Next to a list,
 * the toolbar inflates the same menu itself and forwards clicks to onOptionsItemSelected, so both
 * paths reach one delete handler. Confirming marks the store deleted, saves it with SaveStoreJob
 * and reports result code 126 with the store id to the listener, if one is set.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveStoreJob;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.tabs.TabLayout;

public class FrgDetailStore extends FrgParent implements IntrSoftKeyboardListener {
    public static final String TAG = "FrgDetailStore";
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    public CstObjStore store;

    /**
     * Returns false while the fragment has no activity. It returns true only when attached and the
     * host layout has no frg_list view.
     */
    private boolean isStandalone() {
        Activity a = getActivity();
        View v = null;
        if(a != null) {
            v = a.findViewById(R.id.frg_list);
        }
        return a != null && v == null;
    }

    /**
     * The store goes into the arguments under "ARG.data", the key onCreateView and
     * onSaveInstanceState share.
     */
    public static FrgDetailStore newInstance(CstObjStore obj) {
        UtilsLog.logCaller();
        FrgDetailStore fragment = new FrgDetailStore();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", obj);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab order follows the addFragment calls: detail at position 0, statistic at 1. Both pages
     * get the store object as it is at this moment.
     */
    private void setupTabs(ViewPager viewPager) {
        AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getChildFragmentManager());
        adapter.addFragment(FrgDetailStoreDetail.newInstance(store), App.getContext().getString(R.string.title_tab_detail));
        adapter.addFragment(FrgDetailStoreStatistic.newInstance(store), App.getContext().getString(R.string.title_tab_statistic));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onKeyboardShown() {
    }

    /**
     * Does nothing when nothing in the activity has focus, since the window token comes from the
     * focused view.
     */
    public void hideKeyboard () {
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the standalone delete item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the standalone case adds the delete menu here; the other case adds it to the
        // toolbar in onCreateView, so the item is never shown twice.
        if(isStandalone()) {
            inflater.inflate(R.menu.frg_detail_delete, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View contentView = inflater.inflate(R.layout.frg_detail_simple, container, false);

        // Инициализация моделей обмена с эл. формами
        if (savedInstanceState == null) {
            // On first creation there is no saved state, so the store passed to newInstance is
            // used.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // A new CstObjStore is built from the stored one rather than keeping the bundle value
            // as the field.
            store = new CstObjStore((CstObjStore) savedInstanceState.getSerializable("ARG.data"));
        }

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar_detail);
        // Иниц-ия активити
        if(toolbar != null) {
            toolbar.setTitle(store.getName());
            // When standalone, the fragment's toolbar becomes the support action bar with an up
            // arrow.
            if(isStandalone()) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                // When not standalone the toolbar is not the action bar, so its menu clicks are
                // routed here to the same onOptionsItemSelected used for action bar items.
                toolbar.inflateMenu(R.menu.frg_detail_delete);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
            }
        }

        viewPager = (ViewPager) contentView.findViewById(R.id.pager);
        // The adapter is attached before setupWithViewPager so the tabs are built from its page
        // titles.
        setupTabs(viewPager);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item gives id 0, which skips the delete branch and falls through to the
        // superclass.
        int id = item != null ? item.getItemId() : 0;
        if (id == R.id.ac_delete) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setTitle(R.string.title_dlg_attention);
            dlg.setMessage(R.string.msg_del_store_accept);
            dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirmation the store is only flagged as deleted and saved through
                    // SaveStoreJob. The 126 result carries the id under "_id" so the receiver can
                    // tell which store went.
                    store.setDeleted(Boolean.TRUE);
                    SaveStoreJob job = new SaveStoreJob(App.getInstance(), store);
                    job.save();
                    if(listener != null) {
                        Bundle b = new Bundle();
                        b.putString("_id", store.getId());
                        listener.onFragmentResult(126, b);
                    }
                }
            });
            // A null listener on cancel just dismisses the dialog without changing the store.
            dlg.setNegativeButton(android.R.string.cancel, null);
            dlg.create().show();
            // Returning true marks the delete item as handled, so the superclass does not see it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v("AAA", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "ARG.data", which onCreateView checks before the arguments when the fragment
        // is recreated.
        outState.putSerializable("ARG.data", store);
    }
}
