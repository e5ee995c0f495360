/*
 * Hosts two tabs, a register list and a shift list, in a ViewPager linked to a TabLayout, and sets
 * the action bar title. The pager adapter is built in onViewCreated, and the tabs are attached to
 * the pager only after that.
 */
package com.mellelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.google.android.material.tabs.TabLayout;

/**
 * Use the {@link FrgRegister#newInstance} factory method to
 * create an instance of this fragment.
 */

public class FrgRegister extends FrgParent {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    public FrgRegister() {
    }

    public static FrgRegister newInstance() {
        return newInstance(null);
    }

    /**
     * A null args becomes an empty Bundle, so instances made here always carry arguments.
     */
    public static FrgRegister newInstance(Bundle args) {
        if (args == null) args = new Bundle();
        FrgRegister frg = new FrgRegister();
        frg.setArguments(args);
        return frg;
    }

    /**
     * Pages are added in display order, registers first and then shifts. The adapter uses the
     * activity's support FragmentManager rather than this fragment's child manager.
     */
    private void setupViewPager(ViewPager viewPager) {
        AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getActivity().getSupportFragmentManager());
        adapter.addFragment(FrgListRegister.newInstance(), App.getContext().getString(R.string.title_tab_registers));
        adapter.addFragment(FrgListShift.newInstance(), App.getContext().getString(R.string.title_tab_shifts));
        viewPager.setAdapter(adapter);
    }

    /**
     * The cast requires an AppCompatActivity host, and the title is set only when an action bar
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity act = getActivity();
        ActionBar actionBar = ((AppCompatActivity)act).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.mi_register);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frg_register, container, false);
    }

    /**
     * Tabs take their count and titles from the pager's adapter, so setupViewPager runs before
     * setupWithViewPager.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.pager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }

}
