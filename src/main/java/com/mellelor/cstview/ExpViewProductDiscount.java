/*
 * Edits a product's discount percentage in an expandable panel that is inflated the first time it
 * opens. The panel has a filtered input field and up to five preset buttons whose values come from
 * the "discounts" app setting. A preset only fills the field. Pressing Done or Next on the
 * keyboard runs saveData, which parses the field, caps it at 100, stores it on the product,
 * notifies the saved listener and closes the panel. Every toggle redraws the icon, the description
 * and the field from the stored product.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpViewProductDiscount extends ExpViewProduct {

    private AppCompatEditText inputField;
    private ImageView icon;
    private TextView description;

    public ExpViewProductDiscount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the field with the button's tag, the integer set in bindViews, and drops focus. It
     * does not call saveData itself.
     */
    private void applyPresetDiscount(View v) {
        if (inputField != null) {
            inputField.setText(String.valueOf(v.getTag()));
            inputField.clearFocus();
        }
    }

    /**
     * Runs after inflation and again once the panel is added, so the field and the preset buttons
     * are found only on the second run.
     */
    private void bindViews() {
        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        inputField = findViewById(R.id.exp_et_dis);
        if (inputField != null) {
            inputField.setFilters(new InputFilter[] {new LibPriceInputFilter()});
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done and Next both save. Returning true marks the action as handled, so the
                    // keyboard's default handling for it is skipped.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        View.OnClickListener discountListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPresetDiscount(v);
            }
        };

        //  Кнопки предустановленных скидок, видимы только заданные в настройках
        ArrayList<Button> disButtons = new ArrayList<>();
        // Each button that is found starts hidden and is added to disButtons in order, so list
        // position i matches entry i of the setting.
        Button disDefaultBtn;
        disDefaultBtn = findViewById(R.id.btn_dis_default1);
        if (disDefaultBtn != null) {
            disDefaultBtn.setVisibility(View.GONE);
            disDefaultBtn.setOnClickListener(discountListener);
            disButtons.add(disDefaultBtn);
        }
        disDefaultBtn = findViewById(R.id.btn_dis_default2);
        if (disDefaultBtn != null) {
            disDefaultBtn.setVisibility(View.GONE);
            disDefaultBtn.setOnClickListener(discountListener);
            disButtons.add(disDefaultBtn);
        }
        disDefaultBtn = findViewById(R.id.btn_dis_default3);
        if (disDefaultBtn != null) {
            disDefaultBtn.setVisibility(View.GONE);
            disDefaultBtn.setOnClickListener(discountListener);
            disButtons.add(disDefaultBtn);
        }
        disDefaultBtn = findViewById(R.id.btn_dis_default4);
        if (disDefaultBtn != null) {
            disDefaultBtn.setVisibility(View.GONE);
            disDefaultBtn.setOnClickListener(discountListener);
            disButtons.add(disDefaultBtn);
        }
        disDefaultBtn = findViewById(R.id.btn_dis_default5);
        if (disDefaultBtn != null) {
            disDefaultBtn.setVisibility(View.GONE);
            disDefaultBtn.setOnClickListener(discountListener);
            disButtons.add(disDefaultBtn);
        }

        // Shows one button for each array entry, in order, and ignores entries beyond the buttons
        // found. For example, a setting of [5, 12.5] makes the first two buttons visible with tags
        // 5 and 12, since the cast truncates, and labels them with a "%" unit; a non-numeric entry
        // becomes 0. Malformed JSON only prints the stack trace and leaves every button hidden.
        String disStr = App.getSetting("discounts");
        if (!TextUtils.isEmpty(disStr)) {
            try {
                JSONArray disArr = new JSONArray(disStr);
                int disCount = disArr.length();
                int disCntrMax = disButtons.size();
                for (int i = 0; i < disCount; i++) {
                    if (i < disCntrMax) {
                        Button disBtn = disButtons.get(i);
                        disBtn.setVisibility(View.VISIBLE);
                        disBtn.setTag((int) disArr.optDouble(i, 0));
                        disBtn.setText(UtilsConverter.formatNumberWithUnit(((int) disBtn.getTag()), 0, "%"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initButtons();
    }

    /**
     * Returns the trimmed field text, or "" before the panel has been bound.
     */
    public String getDiscountString() {
        return inputField != null ? inputField.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        Double dis = UtilsStatic.parseDouble(String.valueOf(inputField.getText()), 0.0);
        //  Ограничим максимальный % скидки
        if (dis > 100.0) {
            dis = 100.0;
        }
        product.setDiscount(dis);
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The panel is inflated lazily, on the first toggle, when the expanded container is still
        // empty.
        if (expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_product_discount_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            bindViews();
        }

        // Redraws from the stored product, which also rewrites the field, then clears the field's
        // focus before the panel opens or closes.
        setProduct(product);

        if (inputField != null) inputField.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // The guard is needed because no product may have been set yet when inflation finishes.
        if (product != null) setProduct(product);
    }

    /**
     * Any discount above 0 gives the blue icon and the "on" text followed by the value with a "%"
     * unit; 0 or less gives the grey icon and the edit prompt.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        if (this.icon != null) {
            if (this.product.getDiscount() > 0.0) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            } else {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            }
        }
        if (this.description != null) {
            if (this.product.getDiscount() > 0.0) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_discount_on) + " " + UtilsConverter.formatNumberWithUnit(this.product.getDiscount().doubleValue(), 2, "%"));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                this.description.setText(App.getAppResources().getString(R.string.dtl_discount_edit));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (inputField != null) {
            // The field shows the Double's string form, so a discount of 5 reads as "5.0".
            inputField.setText(String.valueOf(this.product.getDiscount()));
        }
    }
}
