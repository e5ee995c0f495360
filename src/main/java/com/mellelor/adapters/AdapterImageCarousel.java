/*
 * Pages a carousel through a list of ready-made Views. Each page is the View itself: it is added
 * to the container when shown and removed when destroyed. No pager state is saved or restored.
 */
package com.mellelor.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

// адаптер карусели изображений
public class AdapterImageCarousel extends PagerAdapter {
    private ArrayList images;

    public AdapterImageCarousel(ArrayList images){
        this.images = images;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageView = (View) images.get(position);
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by equals because instantiateItem returns the page View itself as the page's key
        // object.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
