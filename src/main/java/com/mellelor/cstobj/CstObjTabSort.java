/*
 * Drives the sort header of a product list: tabs 0, 1 and 2 of a TabLayout map to sorting by name,
 * price and quantity. Each tab's custom view holds a label and a direction arrow. The constructor
 * binds those views, picks the colours and reads the selected tab. After that, selectSortFromTab
 * on a tab change and toggleDirection on a repeat tap both update the state and redraw the header.
 * getComparator turns the current sort type, direction and document type into one of the LibSort
 * comparators.
 */
package com.mellelor.cstobj;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.lib.LibSort;
import com.mellelor.types.TypeDoc;
import com.google.android.material.tabs.TabLayout;

import java.util.Comparator;

/**
 * Объект для работы сортировки списка товаров
 */
public class CstObjTabSort {

    public enum TypeSort {
        NAME, PRICE, QTY
    }

    public TabLayout tabLayout;
    public ImageView nameArrow;
    public TextView nameText;
    public ImageView priceArrow;
    public TextView priceText;
    public ImageView qtyArrow;
    public TextView qtyText;
    /**
     * Reset to true every time selectSortFromTab runs, so switching tabs always starts in
     * ascending mode.
     */
    boolean ascending = true;
    private TypeDoc docType;
    public TypeSort sortType = TypeSort.NAME;
    private int activeColor;
    private int inactiveColor;

    /**
     * The layout must already have three tabs whose custom views contain the label and arrow ids,
     * because initViews looks them up unchecked.
     */
    public CstObjTabSort(final TabLayout tabLayout, TypeDoc docType) {
        this.tabLayout = tabLayout;
        this.docType = docType;
        initViews();
    }

    public void toggleDirection(){
        ascending = !ascending;
        updateViews();
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * For NAME the flag maps directly. For PRICE and QTY it is inverted: ascending returns the
     * Descending comparator. PRICE uses the order comparators for PURCHASE and RETURN_PURCHASE
     * documents and the sort-key comparators for anything else, including a null document type.
     * QTY uses the code comparators.
     */
    public Comparator getComparator(){
        switch (getSortType()) {
            case NAME:
                return isAscending() ? LibSort.productNameAscending : LibSort.productNameDescending;
            case PRICE:
                if (this.docType != null) {
                    switch (this.docType.getType()) {
                        case PURCHASE:
                        case RETURN_PURCHASE:
                            return isAscending() ? LibSort.productOrderDescending : LibSort.productOrderAscending;
                        default:
                            break;
                    }
                }
                return isAscending() ? LibSort.productSortKeyDescending : LibSort.productSortKeyAscending;
            case QTY:
                return isAscending() ? LibSort.productCodeDescending : LibSort.productCodeAscending;
            default:
                return LibSort.productNameAscending;
        }
    }

    public TypeSort getSortType() {
        return this.sortType;
    }

    /**
     * The colours must be set before selectSortFromTab, because updateViews, called from it,
     * applies them to the labels.
     */
    public void initViews(){

        nameText = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_sort_name);
        nameText.setText(R.string.title_sort_name);
        nameArrow = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.iv_sort_direction);

        priceText = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_sort_name);
        priceText.setText(R.string.title_sort_price);
        priceArrow = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.iv_sort_direction);

        qtyText = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_sort_name);
        qtyText.setText(R.string.title_sort_qty);
        qtyArrow = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.iv_sort_direction);

        // The theme-aware getColor overload exists from API 23. Older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeColor = App.getAppResources().getColor(R.color.clTextPrimaryDark, App.getAppContext().getTheme());
            inactiveColor = App.getAppResources().getColor(R.color.clBaseBackground, App.getAppContext().getTheme());
        } else {
            activeColor = App.getAppResources().getColor(R.color.clTextPrimaryDark);
            inactiveColor = App.getAppResources().getColor(R.color.clBaseBackground);
        }

        selectSortFromTab();
    }

    /**
     * The arrow rotates to 0 degrees for ascending and 180 for descending. Clearing any running
     * animation first lets a quick second toggle start from the current state. A null view is
     * ignored.
     */
    public void animateArrow(ImageView imageView){
        if (ascending) {
            if(imageView != null) {
                imageView.clearAnimation();
                ViewCompat.animate(imageView).rotation(0f).start();
            }
        } else {
            if(imageView != null) {
                imageView.clearAnimation();
                ViewCompat.animate(imageView).rotation(180f).start();
            }
        }
    }

    /**
     * Only the active sort's arrow is shown. Its label gets inactiveColor and the other two labels
     * get activeColor, so the colour names are swapped relative to what is highlighted.
     */
    public void updateViews(){
        switch (sortType) {
            case NAME:
                nameArrow.setVisibility(View.VISIBLE);
                priceArrow.setVisibility(View.INVISIBLE);
                qtyArrow.setVisibility(View.INVISIBLE);

                nameText.setTextColor(inactiveColor);
                priceText.setTextColor(activeColor);
                qtyText.setTextColor(activeColor);

                animateArrow(nameArrow);
                break;
            case PRICE:
                nameArrow.setVisibility(View.INVISIBLE);
                priceArrow.setVisibility(View.VISIBLE);
                qtyArrow.setVisibility(View.INVISIBLE);

                nameText.setTextColor(activeColor);
                priceText.setTextColor(inactiveColor);
                qtyText.setTextColor(activeColor);

                animateArrow(priceArrow);
                break;
            case QTY:
                nameArrow.setVisibility(View.INVISIBLE);
                priceArrow.setVisibility(View.INVISIBLE);
                qtyArrow.setVisibility(View.VISIBLE);

                nameText.setTextColor(activeColor);
                priceText.setTextColor(activeColor);
                qtyText.setTextColor(inactiveColor);

                animateArrow(qtyArrow);
                break;
        }
    }

    /**
     * An unmatched position, such as -1 when no tab is selected, keeps the previous sortType but
     * still resets the direction and redraws.
     */
    public void selectSortFromTab(){
        this.ascending = true;
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                sortType = TypeSort.NAME;
                break;
            case 1:
                sortType = TypeSort.PRICE;
                break;
            case 2:
                sortType = TypeSort.QTY;
                break;
            default:
                /* do nothing */
                break;
        }
        updateViews();
    }
}
