/*
 * Edits a product's unit, its weighed flag and its list of named pack sizes in an expandable
 * panel. The open layout is inflated on the first toggleExpanded. initViews binds the unit field,
 * five preset unit buttons, the weight checkbox, the PLU label and the pack inputs, and any of
 * these may be null before that. packFields maps each key EditText to its value EditText in
 * insertion order. It always contains the fixed first pair, plus one pair per added row. getPacks
 * reads packFields back into a title-to-size map. setProduct rebuilds the on-screen state from a
 * copy of the product, and saveData writes the fields back into that copy before notifying
 * savedListener and collapsing.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWebPromo;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.utils.UtilsConverter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ExpViewProductUnit extends ExpViewProduct {

    /**
     * Maps key EditText to value EditText, one entry per pack row, in the order the rows appear.
     * It is cleared and refilled by setProduct.
     */
    protected LinkedHashMap packFields = new LinkedHashMap();
    protected LinearLayout packList;
    private ImageView unitIcon;
    private TextView unitDescription;
    private AppCompatEditText unitField;
    private TextView pluLabel;
    private CheckedTextView weightCheck;
    private EditText keyInput;
    private EditText valueInput;
    private ImageButton addButton;

    public ExpViewProductUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each of the five preset buttons has its own handler, and all of them copy the button's tag
     * into the unit field.
     */
    private void onDefaultUnit1(View view) {
        setUnitFromTag(view);
    }

    private void onDefaultUnit5(View view) {
        setUnitFromTag(view);
    }

    private void onDefaultUnit4(View view) {
        setUnitFromTag(view);
    }

    private void onDefaultUnit3(View view) {
        setUnitFromTag(view);
    }

    private void onDefaultUnit2(View view) {
        setUnitFromTag(view);
    }

    /**
     * Opens ActWebPromo with four mipmap resource ids passed under the "ARG.data" extra.
     */
    private void openPromoWeb(View view) {
        Intent startPromo = new Intent(getContext(), ActWebPromo.class);
        startPromo.putExtra("ARG.data", new int[]{
                R.mipmap.web_based_c,
                R.mipmap.web_based_a,
                R.mipmap.web_based_b,
                R.mipmap.web_based_d,
        });
        ContextCompat.startActivity(getContext(), startPromo, null);
    }

    /**
     * The checkbox does not toggle on its own click, so it is toggled here. The PLU label then
     * becomes clickable and readable when checked, and is made transparent with no click action
     * when unchecked.
     */
    private void onWeightToggle(View view) {
        ((CheckedTextView) view).toggle();

        if (weightCheck.isChecked()) {
            pluLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPromoWeb(v);
                }
            });

            pluLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
        } else {
            pluLabel.setOnClickListener(null);

            pluLabel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    /**
     * Adds an empty pack row and registers its two fields in packFields, so getPacks reads it on
     * save.
     */
    private void addPackRow(View view) {
        if (packList != null) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.lay_twin_et_oneline_66_33, packList, false);
            AppCompatEditText key = row.findViewById(R.id.et_key);
            key.setInputType(InputType.TYPE_CLASS_TEXT);
            key.setHint(R.string.title_pack);
            AppCompatEditText value = row.findViewById(R.id.et_value);

            packFields.put(key, value);
            packList.addView(row);
        }
    }

    /**
     * Starts the same activity with the same extras as openPromoWeb. This one is wired to the PLU
     * label by setProduct.
     */
    private void openPromoWebPlu(View view) {
        Intent startPromo = new Intent(getContext(), ActWebPromo.class);
        startPromo.putExtra("ARG.data", new int[]{
                R.mipmap.web_based_c,
                R.mipmap.web_based_a,
                R.mipmap.web_based_b,
                R.mipmap.web_based_d,
        });
        ContextCompat.startActivity(getContext(), startPromo, null);
    }

    /**
     * The preset buttons carry their own label text as the tag, set in initViews. Clicking one
     * puts that text in the unit field and removes focus from it.
     */
    private void setUnitFromTag(View view) {
        if (unitField != null) {
            unitField.setText(String.valueOf(view.getTag()));
            unitField.clearFocus();
        }
    }

    /**
     * Builds the pack map by walking packFields in row order. Keys are trimmed. A value that does
     * not parse becomes -1.0 before it is normalized. A pair is kept only if its key is non-empty
     * and its normalized value is above zero, so blank or unparsable rows are dropped. When two
     * rows have the same trimmed key, the later value overwrites the earlier one but keeps the
     * first row's position.
     */
    public LinkedHashMap<String, Double> getPacks() {
        String key;
        Double value;
        LinkedHashMap<String, Double> map = new LinkedHashMap<>();

        for (Iterator it = packFields.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pair = (Map.Entry) it.next();

            key = ((EditText) pair.getKey()).getText().toString().trim();

            try {
                value = Double.parseDouble(((EditText) pair.getValue()).getText().toString().trim());
            } catch (Exception ex) {
                value = -1.0d;
            }

            value = UtilsConverter.normalize(value);

            if (!key.isEmpty() && value > 0) {
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Binds the expanded views and their listeners. It runs from onFinishInflate and again after
     * the open layout is inflated.
     */
    private void initViews() {

        unitIcon = findViewById(R.id.col_iv_icon);
        unitDescription = findViewById(R.id.col_tv_description);
        unitField = findViewById(R.id.exp_et_unit);

        if (unitField != null) {
            // The Done or Next IME action saves the panel directly. Other actions fall through to
            // default handling.
            unitField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }

                    return false;
                }
            });
        }

        pluLabel = findViewById(R.id.tv_plu);

        Button bu1 = findViewById(R.id.btn_unit_default1);
        if (bu1 != null) {
            // The tag is taken from the button's current text, so a preset inserts exactly what
            // its label shows.
            bu1.setTag(bu1.getText().toString());
            bu1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultUnit1(v);
                }
            });
        }

        Button bu2 = findViewById(R.id.btn_unit_default2);
        if (bu2 != null) {
            bu2.setTag(bu2.getText().toString());
            bu2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultUnit2(v);
                }
            });
        }

        Button bu3 = findViewById(R.id.btn_unit_default3);
        if (bu3 != null) {
            bu3.setTag(bu3.getText().toString());
            bu3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultUnit3(v);
                }
            });
        }

        Button bu4 = findViewById(R.id.btn_unit_default4);
        if (bu4 != null) {
            bu4.setTag(bu4.getText().toString());
            bu4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultUnit4(v);
                }
            });
        }

        Button bu5 = findViewById(R.id.btn_unit_default5);
        if (bu5 != null) {
            bu5.setTag(bu5.getText().toString());
            bu5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultUnit5(v);
                }
            });
        }

        weightCheck = findViewById(R.id.ctv_weight);

        if (weightCheck != null) {
            weightCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWeightToggle(v);
                }
            });
        }

        // keyInput and valueInput are the fixed first pack pair in the open layout. Extra rows go
        // into packList.
        packList = findViewById(R.id.exp_ll_list);
        keyInput = findViewById(R.id.et_key);
        valueInput = findViewById(R.id.et_value);

        addButton = findViewById(R.id.btn_add);

        if (addButton != null) {
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPackRow(v);
                }
            });
        }

        initButtons();
    }

    /**
     * Prefers the live field text, trimmed. Without the field it falls back to the product's unit,
     * or to "" when there is no product.
     */
    public String getUnit() {
        String unit;

        if (unitField != null) {
            unit = unitField.getText().toString().trim();
        } else {
            unit = product != null ? product.getUnit() : "";
        }

        return unit;
    }

    /**
     * Prefers the live checkbox state, and falls back to the product's flag, or false when there
     * is no product.
     */
    public boolean getWeight() {
        boolean isWeight;

        if (weightCheck != null) {
            isWeight = weightCheck.isChecked();
        } else {
            isWeight = product != null ? product.isWeighed() : false;
        }

        return isWeight;
    }

    /**
     * Each field is written only if its view exists, so a panel that was never expanded leaves the
     * product's unit, weight and packs as they were. The unit is stored untrimmed, unlike getUnit.
     */
    @Override
    protected void saveData() {

        if (unitField != null) {
            product.setUnit(unitField.getText().toString());
        }

        if (weightCheck != null) {
            product.setWeighed(weightCheck.isChecked());
        }

        if (packList != null) {
            product.setPacks(getPacks());
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * On first expansion, inflates the open layout and registers the fixed pack pair. setProduct
     * then clears packFields and re-registers that pair before any other rows, and it runs on
     * every toggle, which discards unsaved edits.
     */
    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_product_unit_open, expandedLayout, false);
            expandedLayout.addView(view);
            initViews();

            packFields.put(keyInput, valueInput);
        }

        setProduct(product);

        if (unitField != null) {
            unitField.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();

        if (product != null) {
            setProduct(product);
        }
    }

    @Override
    public void setProduct(CstObjProduct product) {
        // Works on its own CstObjProduct built from the argument. Everything below reads from that
        // copy.
        this.product = new CstObjProduct(product);

        if (unitIcon != null) {
            if (!this.product.getUnit().isEmpty()) {
                unitIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            } else {
                unitIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            }
        }

        if (unitDescription != null) {
            if (!this.product.getUnit().isEmpty()) {
                unitDescription.setText(App.getLocalized().getString(R.string.dtl_unit_on) + " " + this.product.getUnit());
                unitDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                unitDescription.setText(App.getLocalized().getString(R.string.dtl_unit_edit));
                unitDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }

        if (unitField != null) {
            unitField.setText(this.product.getUnit());
        }

        // The PLU text is filled in but made transparent. It becomes readable only when the weight
        // checkbox is checked.
        if (pluLabel != null) {
            pluLabel.setText(getResources().getString(R.string.dtl_plu, this.product.getPluCode()));
            pluLabel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }

        if (weightCheck != null) {
            // Only INVENTORY and SERVICE products show the weight checkbox, each with its own
            // label. Any other kind hides both the checkbox and the PLU label.
            switch (this.product.getProductType().getKind()) {
                case INVENTORY:
                    weightCheck.setText(App.getLocalized().getString(R.string.dtl_weight_product));
                    break;
                case SERVICE:
                    weightCheck.setText(App.getLocalized().getString(R.string.dtl_weight_service));
                    break;
                default:
                    weightCheck.setVisibility(GONE);
                    if (pluLabel != null) {
                        pluLabel.setVisibility(View.GONE);
                    }
            }

            // setChecked does not fire the click listener, so the PLU label state is set here by
            // hand to match the weighed flag.
            weightCheck.setChecked(this.product.isWeighed());

            if (pluLabel != null) {
                if (weightCheck.isChecked()) {
                    pluLabel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPromoWebPlu(v);
                        }
                    });

                    pluLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
                } else {
                    pluLabel.setOnClickListener(null);

                    pluLabel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Pack rows are rebuilt from scratch. The fixed pair is emptied and put back first, so it
        // stays the first entry in packFields.
        packFields.clear();

        if (packList != null) {
            packList.removeAllViews();
        }

        if (keyInput != null && valueInput != null) {
            keyInput.setText("");
            valueInput.setText("");
            packFields.put(keyInput, valueInput);
        }

        // the first pack goes into the fixed fields, the rest get their own rows
        int i = 1;
        // i starts at 1 and is increased only once, so only the first pack fills the fixed fields.
        // For packs {box: 12, crate: 48}, box goes into keyInput and valueInput and crate gets a
        // new row. The order follows the iteration order of the product's pack map.
        for (String title : (Set<String>) this.product.getPacks().keySet()) {
            if (i == 1) {
                if (keyInput != null) {
                    keyInput.setText(title);
                }

                if (valueInput != null) {
                    valueInput.setText(UtilsConverter.formatTrimmed((Double) this.product.getPacks().get(title)));
                }

                i++;
            } else {
                if (packList != null) {
                    View view = inflater.inflate(R.layout.lay_twin_et_oneline_66_33, packList, false);

                    final AppCompatEditText key = view.findViewById(R.id.et_key);

                    key.setText(title);
                    key.setInputType(InputType.TYPE_CLASS_TEXT);
                    key.setHint(R.string.title_pack);

                    final AppCompatEditText value = view.findViewById(R.id.et_value);

                    value.setText(UtilsConverter.formatTrimmed((Double) this.product.getPacks().get(title)));

                    packFields.put(key, value);

                    packList.addView(view);
                }
            }
        }
    }
}
