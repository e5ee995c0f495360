package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager, высота которого равна высоте текущей страницы (wrap_content).
 */
public class WrapViewPager extends ViewPager {

    public WrapViewPager(Context context) {
        this(context, null);
    }

    public WrapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // adds the current page when there is none yet
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            View page = currentPage();
            if (page != null) {
                int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
                page.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
            }
        }
    }

    // the child that shows the current item: pages are laid out side by side, one page width apart
    private View currentPage() {
        int width = getMeasuredWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDecor) continue;
            if (width > 0 && Math.abs(child.getLeft() - getCurrentItem() * width - getPaddingLeft()) < width / 2) return child;
        }
        // not laid out yet: the first page
        for (int i = 0; i < getChildCount(); i++) {
            if (!((LayoutParams) getChildAt(i).getLayoutParams()).isDecor) return getChildAt(i);
        }
        return null;
    }
}
