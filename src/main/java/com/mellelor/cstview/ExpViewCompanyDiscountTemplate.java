/*
 * An expandable settings row for a discount template: up to five discount percents kept as an
 * ArrayList<Double>. onFinishInflate binds the header and shows either the list already set or
 * UtilsStatic.getDiscountsList. The first toggleExpanded inflates the five edit fields, and each
 * toggle writes the list into them. saveData parses and clamps each field into the same list
 * instance, notifies savedListener and collapses. The description lists the stored percents
 * whenever the list is not empty.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

public class ExpViewCompanyDiscountTemplate extends ExpView {
    private ImageView icon;
    private TextView description;
    private EditText edit1;
    private EditText edit2;
    private EditText edit3;
    private EditText edit4;
    private EditText edit5;
    /**
     * Percent values in row order. setDiscounts keeps the caller's list itself, and saveData
     * clears and refills that instance.
     */
    private ArrayList discounts;
    /**
     * Starts empty, so setDiscounts before initViews fills no fields. initViews replaces it with
     * the five fields in row order.
     */
    private ArrayList editFields = new ArrayList();
    private ImageButton delete1;
    private ImageButton delete2;
    private ImageButton delete3;
    private ImageButton delete4;
    private ImageButton delete5;

    public ExpViewCompanyDiscountTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends each nonzero percent formatted by formatFixedBoxed with 2 decimals plus a "%" sign.
     * A comma goes before a value only once something is already in the result, so for [0, 5, 10]
     * the zero is dropped and the 10 alone gets a leading comma.
     */
    private String getDiscountString() {
        StringBuilder result = new StringBuilder();
        UtilsStatic.getDiscountsList();
        if (!discounts.isEmpty()) {
            if ((double) discounts.get(0) != 0) {
                result.append(String.format("%s%%", UtilsConverter.formatFixedBoxed((Double) discounts.get(0), 2)));
            }
        }
        for (int i = 1; i < discounts.size(); i++) {
            if ((double) discounts.get(i) != 0) {
                result.append(String.format(result.length() > 0 ? ", %s%%" : "%s%%", UtilsConverter.formatFixedBoxed((Double) discounts.get(i), 2)));
            }
        }
        return result.toString();
    }

    /**
     * The row lookups return null until the edit layout has been inflated, so they are
     * null-checked. onFinishInflate calls this, and toggleExpanded calls it again once the layout
     * exists.
     */
    private void initViews() {
        icon = (ImageView) findViewById(R.id.col_iv_icon);
        description = (TextView) findViewById(R.id.col_tv_description);

        TextView discountTemplateInfo = (TextView) findViewById(R.id.tv_discountTemplateInfo);
        if (discountTemplateInfo != null) {
            discountTemplateInfo.setCompoundDrawablesWithIntrinsicBounds(
                    UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info),
                    null,
                    null,
                    null);
        }

        edit1 = (EditText) findViewById(R.id.et_discountTemplate1);
        if (edit1 != null) {
            edit1.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit2 = (EditText) findViewById(R.id.et_discountTemplate2);
        if (edit2 != null) {
            edit2.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit3 = (EditText) findViewById(R.id.et_discountTemplate3);
        if (edit3 != null) {
            edit3.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit4 = (EditText) findViewById(R.id.et_discountTemplate4);
        if (edit4 != null) {
            edit4.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit5 = (EditText) findViewById(R.id.et_discountTemplate5);
        if (edit5 != null) {
            edit5.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }

        delete1 = (ImageButton) findViewById(R.id.btn_discountTemplateDelete1);
        if (delete1 != null) {
            // The delete buttons clear their own field only; the clicked view passed in is not
            // used by clearEdit1 through clearEdit5.
            delete1.setOnClickListener(view -> clearEdit1(view));
        }
        delete2 = (ImageButton) findViewById(R.id.btn_discountTemplateDelete2);
        if (delete2 != null) {
            delete2.setOnClickListener(view -> clearEdit2(view));
        }
        delete3 = (ImageButton) findViewById(R.id.btn_discountTemplateDelete3);
        if (delete3 != null) {
            delete3.setOnClickListener(view -> clearEdit3(view));
        }
        delete4 = (ImageButton) findViewById(R.id.btn_discountTemplateDelete4);
        if (delete4 != null) {
            delete4.setOnClickListener(view -> clearEdit4(view));
        }
        delete5 = (ImageButton) findViewById(R.id.btn_discountTemplateDelete5);
        if (delete5 != null) {
            delete5.setOnClickListener(view -> clearEdit5(view));
        }

        // Row order here matches the list index used by setDiscounts.
        editFields = new ArrayList();
        editFields.add(edit1);
        editFields.add(edit2);
        editFields.add(edit3);
        editFields.add(edit4);
        editFields.add(edit5);

        initButtons();
    }

    /**
     * Clears row 1 only. The stored list changes on the next saveData, when the empty field is
     * skipped.
     */
    private void clearEdit1(final View view) {
        if (edit1 != null) {
            edit1.setText(null);
        }
    }

    private void clearEdit2(final View view) {
        if (edit2 != null) {
            edit2.setText(null);
        }
    }

    private void clearEdit3(final View view) {
        if (edit3 != null) {
            edit3.setText(null);
        }
    }

    private void clearEdit4(final View view) {
        if (edit4 != null) {
            edit4.setText(null);
        }
    }

    private void clearEdit5(final View view) {
        if (edit5 != null) {
            edit5.setText(null);
        }
    }

    /**
     * Returns a new empty list when none is set. Otherwise it returns the live list that saveData
     * mutates.
     */
    public ArrayList<Double> getDiscounts() {
        if (discounts == null) {
            return new ArrayList<>();
        } else {
            return discounts;
        }
    }

    @Override
    protected void saveData() {
        // Each field is parsed and clamped, then appended. Any exception, such as empty text, bad
        // input or an unbound field, skips that row, so later values move up: fields "5", "",
        // "abc", "7" store [5.0, 7.0].
        if (editFields != null) {
            discounts.clear();
            for (int i = 0; i < editFields.size(); i++) {
                try {
                    Double parsedValue = Double.parseDouble(((EditText) editFields.get(i)).getText().toString().trim());
                    if (parsedValue > LibCons.MAX_DISCOUNT) {
                        // Going through String.valueOf turns the constant into a Double whatever
                        // its declared numeric type.
                        parsedValue = Double.parseDouble(String.valueOf(LibCons.MAX_DISCOUNT));
                    } else if (parsedValue < LibCons.MIN_DISCOUNT) {
                        parsedValue = Double.parseDouble(String.valueOf(LibCons.MIN_DISCOUNT));
                    }
                    discounts.add(parsedValue);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Collapsing runs toggleExpanded, which writes the saved list back into the first rows.
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the edit layout only once, then writes the stored list into the fields before
        // the base class flips the state. Returns the resulting expanded flag.
        if (expandedLayout.getChildCount() == 0) {
            View expandedView = LayoutInflater.from(getContext())
                    .inflate(R.layout.exp_v_company_discount_template_open, expandedLayout, false);
            expandedLayout.addView(expandedView);
            initViews();
        }
        setDiscounts(discounts);
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        // Keeps a list set before inflation finished; otherwise loadDefaults supplies one.
        if (discounts != null) {
            setDiscounts(discounts);
        } else {
            loadDefaults();
        }
    }

    /**
     * Stores the reference and sets the header. An empty list gives the inactive icon and the
     * plain edit text. Otherwise the icon turns active blue and the description shows the "on"
     * text followed by getDiscountString.
     */
    public void setDiscounts(ArrayList<Double> discounts) {
        this.discounts = discounts;
        if (discounts.isEmpty()) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (description != null) {
                description.setText(App.getAppResources().getString(R.string.dtl_discount_template_edit));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (description != null) {
                description.setText(App.getAppResources().getString(R.string.dtl_discount_template_on)
                        + " "
                        + getDiscountString());
                description.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            }
        }

        if (editFields != null) {
            int index = 0;
            int fieldsCount = editFields.size();
            // Writes the list values into rows in order, formatted by formatTrimmed, up to the
            // number of fields. Rows beyond the list size are not touched and keep whatever text
            // they held.
            for (Object item : discounts) {
                if (index >= fieldsCount) {
                    break;
                }
                if (editFields.get(index) != null) {
                    ((EditText) editFields.get(index)).setText(UtilsConverter.formatTrimmed((Double) item));
                }
                index++;
            }
        }
    }

    /**
     * Replaces the current list with UtilsStatic.getDiscountsList and refreshes the header and the
     * fields.
     */
    public void loadDefaults() {
        setDiscounts(UtilsStatic.getDiscountsList());
    }
}
