/*
 * Shows one staff member as a toolbar over two tabs, detail and history, each a child fragment
 * built from the same staff object. newInstance puts the staff in the arguments under "ARG.data".
 * onCreateView reads it back from saved state if present, else from those arguments, before the
 * toolbar title and tabs use it. Whether the host activity has a frg_list view decides if this
 * fragment takes over the action bar and adds its own menu.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.tabs.TabLayout;

public class FrgDetailStaff extends FrgParent implements IntrSoftKeyboardListener {
    public static final String TAG = "FrgDetailStaff";
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    public CstObjStaff staff;
    /**
     * Read from the bundle under "ARG.app_background" and false when it is missing, so it is false
     * on first creation and true after a restore, because onSaveInstanceState always writes true.
     */
    boolean appBackground = false;

    /**
     * True when the host layout has no frg_list view, meaning this detail screen is shown on its
     * own rather than next to a list.
     */
    private boolean isStandalone() {
        return getActivity().findViewById(R.id.frg_list) == null;
    }

    /**
     * The staff goes into the arguments under "ARG.data", the same key onCreateView and
     * onSaveInstanceState use.
     */
    public static FrgDetailStaff newInstance(CstObjStaff obj) {
        UtilsLog.logMessage(TAG);
        FrgDetailStaff fragment = new FrgDetailStaff();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", obj);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order of addFragment calls sets the tab order: detail at position 0 and history at 1.
     * The child fragment manager makes the pages belong to this fragment rather than to the
     * activity.
     */
    private void setupTabs(ViewPager viewPager) {
        AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getChildFragmentManager());
        adapter.addFragment(FrgDetailStaffDetail.newInstance(staff), App.getContext().getString(R.string.title_tab_detail));
        adapter.addFragment(FrgDetailStaffStatistic.newInstance(staff), App.getContext().getString(R.string.title_tab_history));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onKeyboardShown() {
    }

    /**
     * Does nothing when no view in the activity has focus, since the window token to hide from is
     * taken from the focused view.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        UtilsLog.logMessage(TAG);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is added only when standalone; next to the list, this fragment adds no menu
        // items.
        if(isStandalone()) {
            inflater.inflate(R.menu.m_temp, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.logMessage(TAG);
        View contentView = inflater.inflate(R.layout.frg_detail_simple, container, false);

        // Инициализация моделей обмена с эл. формами
        if (savedInstanceState == null) {
            // Saved state wins over arguments, so after a recreation the staff saved in
            // onSaveInstanceState replaces the one first passed to newInstance.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // A new CstObjStaff is built from the stored object instead of using the bundle value
            // directly as the field.
            staff = new CstObjStaff((CstObjStaff) savedInstanceState.getSerializable("ARG.data"));
            appBackground = savedInstanceState.getBoolean("ARG.app_background", false);
        }

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar_detail);
        // Иниц-ия активити
        if(toolbar != null) {
            toolbar.setTitle(staff.getName());
            // Only when standalone does the fragment's toolbar become the activity's support
            // action bar with an up arrow; otherwise it just shows the staff name.
            if(isStandalone()) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        viewPager = (ViewPager) contentView.findViewById(R.id.pager);
        // The adapter is set before setupWithViewPager, so the tab layout can build its tabs from
        // the adapter's two page titles at once.
        setupTabs(viewPager);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        UtilsLog.logMessage(TAG);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        UtilsLog.logMessage(TAG);
        super.onPause();
    }

    @Override
    public void onResume() {
        UtilsLog.logMessage(TAG);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        UtilsLog.logMessage(TAG);
        // Uses the same keys that onCreateView reads, so a recreated fragment restores this staff
        // and sees the background flag as true.
        outState.putSerializable("ARG.data", staff);
            outState.putBoolean("ARG.app_background", true);
        super.onSaveInstanceState(outState);
    }
}
