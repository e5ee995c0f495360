/*
 * An expandable settings row for saved-sum discounts: up to five rows, each pairing a saved-sum
 * threshold with a discount percent, backed by a LinkedHashMap. onFinishInflate binds the
 * collapsed header and shows either the map already set or the defaults from
 * UtilsStatic.getSavingDiscountsMap. The first toggleExpanded inflates the edit layout and binds
 * the row fields into editPairs. Every toggle then refills the rows from the map. saveData reads
 * the rows back in order into that same map, notifies savedListener and collapses again, so the
 * map instance is the state shared by setDiscounts, saveData and getDiscounts.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpViewCompanyDiscountSaving extends ExpView {
    private ImageView icon;
    private TextView description;
    private EditText edit1;
    private EditText edit2;
    private EditText edit3;
    private EditText edit4;
    private EditText edit5;
    private EditText sum1;
    private EditText sum2;
    private EditText sum3;
    private EditText sum4;
    private EditText sum5;
    /**
     * Keyed by saved sum with the percent as value, in the order rows were read or supplied.
     * setDiscounts keeps the caller's map itself, and saveData clears and refills that instance in
     * place.
     */
    private LinkedHashMap discounts; // {savedSum : discountPercent}
    private ImageButton delete1;
    private ImageButton delete2;
    private ImageButton delete3;
    private ImageButton delete4;
    private ImageButton delete5;
    /**
     * Maps each sum field to the percent field of the same row, inserted in row order 1 to 5.
     * setDiscounts relies on that order to fill rows top to bottom. A sum field that is not found
     * is stored under the single null key, so several missing sum fields collapse into one entry
     * that holds the last such row's percent field.
     */
    private LinkedHashMap editPairs;

    public ExpViewCompanyDiscountSaving(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Joins the nonzero percents into a comma-separated string. Each value is divided by 100 and
     * formatted by formatPercent with 0 decimals, so 5.0 is passed in as 0.05.
     */
    private String getDiscountString() {
        StringBuilder result = new StringBuilder();
        UtilsStatic.getDiscountsList();
        if (!discounts.isEmpty()) {
            if ((double) discounts.get(0) != 0) {
                result.append(UtilsConverter.formatPercent((double) discounts.get(0) / 100, 0));
            }
        }
        for (int i = 1; i < discounts.size(); i++) {
            if ((double) discounts.get(i) != 0) {
                result.append(String.format(", %s", UtilsConverter.formatPercent((double) discounts.get(i) / 100, 0)));
            }
        }
        return result.toString();
    }

    /**
     * Parses the trimmed text and clamps it into [MIN_DISCOUNT, MAX_DISCOUNT], then writes the
     * clamped value back as a Double string, so "5" becomes "5.0". Empty or unparseable text
     * clears the field and returns 0.0, which saveData treats as no discount for that row.
     */
    private Double parseClamped(EditText field) {
        Double parsedValue;
        try {
            parsedValue = Double.parseDouble(field.getText().toString().trim());
            if (parsedValue > LibCons.MAX_DISCOUNT) {
                parsedValue = LibCons.MAX_DISCOUNT;
            } else if (parsedValue < LibCons.MIN_DISCOUNT) {
                parsedValue = LibCons.MIN_DISCOUNT;
            }
            field.setText(String.valueOf(parsedValue));
            return parsedValue;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            field.setText("");
            return 0.0;
        }
    }

    /**
     * Parses the trimmed text and raises negatives to 0.0, then writes the result back; for
     * example, "-3" leaves the field showing "0.0" and returns 0.0. Empty or unparseable text
     * clears the field and returns 0.0, which makes saveData skip the row.
     */
    private Double parseNonNegative(EditText field) {
        Double parsedValue;
        try {
            parsedValue = Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            field.setText("");
            return 0.0;
        }
        try {
            if (parsedValue < 0.0) {
                parsedValue = 0.0;
            }
            field.setText(String.valueOf(parsedValue));
            return parsedValue;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            field.setText("");
            return parsedValue;
        }
    }

    /**
     * Before expansion only the header views exist, so the row lookups return null; that is why
     * every row access is null-checked. onFinishInflate calls this, and toggleExpanded calls it
     * again after inflating the edit layout so the rows get bound. editPairs is rebuilt on each
     * call.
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

        edit1 = (EditText) findViewById(R.id.et_discountSaving1);
        if (edit1 != null) {
            // Only the percent fields get LibPriceInputFilter; the sum fields below are bound
            // without any filter.
            edit1.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit2 = (EditText) findViewById(R.id.et_discountSaving2);
        if (edit2 != null) {
            edit2.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit3 = (EditText) findViewById(R.id.et_discountSaving3);
        if (edit3 != null) {
            edit3.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit4 = (EditText) findViewById(R.id.et_discountSaving4);
        if (edit4 != null) {
            edit4.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }
        edit5 = (EditText) findViewById(R.id.et_discountSaving5);
        if (edit5 != null) {
            edit5.setFilters(new InputFilter[]{new LibPriceInputFilter()});
        }

        sum1 = (EditText) findViewById(R.id.et_discountSavingSum1);
        sum2 = (EditText) findViewById(R.id.et_discountSavingSum2);
        sum3 = (EditText) findViewById(R.id.et_discountSavingSum3);
        sum4 = (EditText) findViewById(R.id.et_discountSavingSum4);
        sum5 = (EditText) findViewById(R.id.et_discountSavingSum5);

        delete1 = (ImageButton) findViewById(R.id.btn_discountSavingDelete1);
        if (delete1 != null) {
            // Clears both fields of row 1. The discounts map only changes when saveData runs next.
            delete1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit1 != null) {
                        edit1.setText(null);
                    }
                    if (sum1 != null) {
                        sum1.setText(null);
                    }
                }
            });
        }
        delete2 = (ImageButton) findViewById(R.id.btn_discountSavingDelete2);
        if (delete2 != null) {
            delete2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit2 != null) {
                        edit2.setText(null);
                    }
                    if (sum2 != null) {
                        sum2.setText(null);
                    }
                }
            });
        }
        delete3 = (ImageButton) findViewById(R.id.btn_discountSavingDelete3);
        if (delete3 != null) {
            delete3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit3 != null) {
                        edit3.setText(null);
                    }
                    if (sum3 != null) {
                        sum3.setText(null);
                    }
                }
            });
        }
        delete4 = (ImageButton) findViewById(R.id.btn_discountSavingDelete4);
        if (delete4 != null) {
            delete4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit4 != null) {
                        edit4.setText(null);
                    }
                    if (sum4 != null) {
                        sum4.setText(null);
                    }
                }
            });
        }
        delete5 = (ImageButton) findViewById(R.id.btn_discountSavingDelete5);
        if (delete5 != null) {
            delete5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (edit5 != null) {
                        edit5.setText(null);
                    }
                    if (sum5 != null) {
                        sum5.setText(null);
                    }
                }
            });
        }

        // Insertion order here defines the row order that setDiscounts uses when filling fields.
        editPairs = new LinkedHashMap();
        editPairs.put(sum1, edit1);
        editPairs.put(sum2, edit2);
        editPairs.put(sum3, edit3);
        editPairs.put(sum4, edit4);
        editPairs.put(sum5, edit5);

        initButtons();
    }

    /**
     * Returns a fresh empty map when nothing has been set. Otherwise it returns the live map that
     * saveData later clears and refills.
     */
    public LinkedHashMap<Double, Double> getDiscounts() {
        if (discounts == null) {
            return new LinkedHashMap();
        } else {
            return discounts;
        }
    }

    @Override
    protected void saveData() {
        // Rebuilds the map from the rows in order. A zero sum skips the row before its percent is
        // parsed, and a zero percent drops the pair. A repeated sum overwrites the earlier percent
        // but keeps the earlier position, so rows (100,5), (0,10), (100,7) give {100.0=7.0}.
        if (editPairs != null) {
            discounts.clear();
            for (Object pairFields : editPairs.entrySet()) {
                Map.Entry<EditText, EditText> savedPairs = (Map.Entry<EditText, EditText>) pairFields;
                Double savedSum = parseNonNegative(savedPairs.getKey());
                // Compares the unboxed Double with 0, so an unparseable or negative sum (both
                // returned as 0.0) is never stored.
                if (savedSum == 0) {
                    continue;
                }
                Double savedPercent = parseClamped(savedPairs.getValue());
                if (savedPercent != 0) {
                    discounts.put(savedSum, savedPercent);
                }
            }
        }
        // Collapsing goes through toggleExpanded, which refills the rows from the map just saved
        // and so shows the normalised values.
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the edit layout only on the first call, when expandedLayout has no children. Each
     * call then resets the fields to the stored map, which discards unsaved edits, before the base
     * class flips the state. Returns the resulting expanded flag.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View expandedView = LayoutInflater.from(getContext())
                    .inflate(R.layout.exp_v_company_discount_saving_open, expandedLayout, false);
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
        // Keeps a map set before inflation finished; otherwise loadDefaults supplies one.
        if (discounts != null) {
            setDiscounts(discounts);
        } else {
            loadDefaults();
        }
    }

    /**
     * Stores the reference, then colours the header icon inactive for an empty map and active blue
     * otherwise. The description text is the same in both cases and only its colour differs. All
     * row fields are then cleared and refilled.
     */
    public void setDiscounts(LinkedHashMap<Double, Double> discounts) {
        this.discounts = discounts;

        if (discounts.isEmpty()) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (description != null) {
                description.setText(App.getAppResources().getString(R.string.dtl_discount_saving_edit));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (description != null) {
                description.setText(App.getAppResources().getString(R.string.dtl_discount_saving_edit));
                description.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            }
        }


        if (editPairs != null) {
            for (Object pairFields : editPairs.entrySet()) {
                Map.Entry<EditText, EditText> savedPairs = (Map.Entry<EditText, EditText>) pairFields;
                if (savedPairs.getKey() != null) {
                    savedPairs.getKey().setText(null);
                }
                if (savedPairs.getValue() != null) {
                    savedPairs.getValue().setText(null);
                }
            }

            // Sum fields in row order, so the index walks the rows top to bottom.
            ArrayList<EditText> saveData = new ArrayList(editPairs.keySet());

            int index = 0;
            // Entries with a zero key or zero value are skipped without using up a row, and
            // filling stops once all rows are used. For example, {0=5, 200=10} puts "200.00" and
            // "10.00" (formatFixed, 2 decimals) into row 1. Entries beyond the fifth stay in the
            // map but are not shown.
            for (Object savedPair : discounts.entrySet()) {
                if (index >= saveData.size()) {
                    break;
                }
                Map.Entry<Double, Double> editPair = (Map.Entry) savedPair;
                if (editPair.getKey() == 0 || editPair.getValue() == 0) {
                    continue;
                }
                EditText editSum = saveData.get(index);
                if (editSum != null) {
                    editSum.setText(UtilsConverter.formatFixed((double) editPair.getKey(), 2));
                }
                // Finds the percent field paired with this row's sum field.
                if (editPairs.get(editSum) != null) {
                    EditText editPercent = (EditText) editPairs.get(editSum);
                    editPercent.setText(UtilsConverter.formatFixed((double) editPair.getValue(), 2));
                }
                index++;
            }
        }
    }

    /**
     * Replaces the current map with the one from UtilsStatic.getSavingDiscountsMap and refreshes
     * the header and the rows.
     */
    public void loadDefaults() {
        setDiscounts(UtilsStatic.getSavingDiscountsMap());
    }
}
