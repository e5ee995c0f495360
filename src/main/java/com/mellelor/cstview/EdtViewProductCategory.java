/*
 * Shows a product's categories as one line of hashtags inside the row's content area, or hides
 * that area and greys the icon and title when the product has none. setProduct replaces the held
 * product with a new CstObjProduct built from the argument and redraws. onFinishInflate repeats
 * this for a product that was set before inflation.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;

public class EdtViewProductCategory extends EdtViewProduct {

    public EdtViewProductCategory(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    private void updateCategoryView(){
        // getCategories must not return null here, since isEmpty is called on it directly.
        if(product.getCategories().isEmpty()){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if(title!=null) title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));

            content.setVisibility(View.GONE);
        }
        else{
            LayoutInflater inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Example: categories "Food" and "Drinks" join as "#Food #Drinks"; the prefix supplies
            // the first hash and the separator supplies the rest.
            String categoriesList =
                    Stream.of(product.getCategories())
                            .collect(Collectors.joining(" #","#",""));

            // Clearing before adding leaves exactly one inflated item, so repeated redraws do not
            // stack rows.
            content.removeAllViews();
            View convertView = inflater.inflate(R.layout.cst_list_item_tv_multiline, content, false);
            ((TextView)convertView.findViewById(R.id.tv_name)).setText(categoriesList);
            content.addView(convertView);

            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if(title!=null) title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));

            content.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(product!=null) setProduct(product);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct(product);
        updateCategoryView();
    }

}
