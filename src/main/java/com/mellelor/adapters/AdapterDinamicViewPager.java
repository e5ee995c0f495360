/*
 * Serves a ViewPager from two parallel lists, fragments and their titles, which are read by the
 * same index and so must keep the same length and order. Pages are added and removed at run time;
 * the pager only sees these changes after the caller calls notifyDataSetChanged.
 */
package com.mellelor.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.List;

// для динамической загрузки страниц
public class AdapterDinamicViewPager extends FragmentStatePagerAdapter {
    private ViewGroup container;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    //адаптер ViewPager для фрагментов
    public AdapterDinamicViewPager(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Destroys the page first if a container is known, then drops the fragment and the title at
     * the same index so the two lists stay aligned.
     */
    public void removeFragment(int position) {
        if (container != null)
            destroyItem(container, position, fragments.get(position));
        fragments.remove(position);
        titles.remove(position);
    }

    public void setTitle (int position, String title) {
        titles.set(position, title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Parcelable saveState() {
        UtilsLog.logVerbose("CCC","saveState()>>");
        Bundle bundle = (Bundle) super.saveState();
        // Replaces the entry under "states" with null, so the returned bundle carries no saved
        // fragment states.
        if(bundle!=null) bundle.putParcelableArray("states", null);
        return bundle;
    }

}
