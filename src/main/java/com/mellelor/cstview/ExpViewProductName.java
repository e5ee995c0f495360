/*
 * Shows and edits a product's name, barcode, SKU and internal code inside an expandable card. The
 * collapsed labels always show the working copy held in product. The editors live in a layout that
 * toggleExpanded inflates into expandedLayout the first time it opens, and initViews then binds
 * whatever views exist at that moment. setProduct pushes the copy into labels and editors, and
 * starts a server lookup when the code is blank. saveData validates the name, writes the editors
 * back into the copy, notifies savedListener and collapses the card.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.DrawableClickListener;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class ExpViewProductName extends ExpViewProduct {

    /**
     * Receives taps on the barcode field's right-hand icon, with R.id.exp_et_bc as the id. It must
     * be set through setOnButtonClickListener before the user can tap that icon.
     */
    protected IntrButtonClickListener buttonClickListener;

    private TextInputLayout nameInputLayout;

    private TextView nameLabel;
    private TextView barcodeLabel;
    private TextView skuLabel;
    private TextView codeLabel;

    private AppCompatEditText nameInput;
    private AppCompatEditText barcodeInput;
    private AppCompatEditText skuInput;
    private AppCompatEditText codeInput;

    public ExpViewProductName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up every label and editor by id and attaches their listeners. Any lookup may return
     * null because the editors exist only after the expanded layout is inflated, which is why
     * every later use is null-guarded. Runs from onFinishInflate for the collapsed views, and
     * again from toggleExpanded once the editors have been added.
     */
    private void initViews() {

        nameInputLayout = findViewById(R.id.exp_til_name);
        nameLabel = findViewById(R.id.col_tv_name);
        barcodeLabel = findViewById(R.id.col_tv_bc);
        skuLabel = findViewById(R.id.col_tv_sku);
        codeLabel = findViewById(R.id.col_tv_code);

        nameInput = findViewById(R.id.exp_et_name);

        codeInput = findViewById(R.id.exp_et_code);
        if (codeInput != null) {
            // A long press puts a refresh icon on the right of the code field, and tapping that
            // icon asks the server for the latest code. fetchLastCode removes the icon again, so
            // each refresh needs a new long press.
            codeInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Drawable drawable = UtilsStatic.getVectorDrawable(getContext(), R.drawable.ab_update_black);
                    drawable = DrawableCompat.wrap(drawable);
                    codeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    codeInput.setCompoundDrawablePadding(12);
                    // Set the TouchListener
                    codeInput.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(codeInput) {
                        @Override
                        public boolean onDrawableClick() {
                            fetchLastCode();
                            return true;
                        }
                    });

                    return true;
                }
            });
        }

        barcodeInput = findViewById(R.id.exp_et_bc);
        if (barcodeInput != null) {
            // The barcode field carries its icon from the start, and a tap on it is reported to
            // the host through buttonClickListener. setTvBC is the way to write a barcode back
            // into this field.
            Drawable drawable = UtilsStatic.getVectorDrawable(getContext(), R.drawable.ab_barcode_dark);
            drawable = DrawableCompat.wrap(drawable);

            barcodeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            barcodeInput.setCompoundDrawablePadding(12);
            // Set the TouchListener
            barcodeInput.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(barcodeInput) {
                @Override
                public boolean onDrawableClick() {
                    buttonClickListener.onButtonClick(R.id.exp_et_bc);
                    return true;
                }
            });
        }

        Button generate_bc = (Button) findViewById(R.id.exp_btn_generate_bc);
        if (generate_bc != null) {
            generate_bc.setOnClickListener(view -> generateBarcode(view));
        }

        skuInput = findViewById(R.id.exp_et_sku);
        if (skuInput != null) {
            // Next or Done on the SKU keyboard commits the whole card through saveData instead of
            // moving focus. Any other action returns false so the default handling applies.
            skuInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        initButtons();
    }

    /**
     * Only fills the barcode editor; product is not changed until saveData runs.
     */
    private void generateBarcode(View view) {
        barcodeInput.setText(getProductCode());
    }

    /**
     * Clears any earlier error, then requires a non-blank trimmed name. For an empty or all-space
     * name it shows the er_field_required error, focuses the name editor and returns without
     * touching product or collapsing. Only the name is trimmed; barcode, SKU and code are stored
     * as typed. savedListener is told first, and then toggleExpanded re-renders the labels from
     * the updated copy.
     */
    @Override
    protected void saveData() {

        if (nameInputLayout != null) {
            nameInputLayout.setError(null);
        }
        String name = "";
        if (nameInput != null) {
            name = nameInput.getText().toString().trim();
        }

        if (TextUtils.isEmpty(name)) {
            if (nameInputLayout != null) {
                nameInputLayout.setError(App.getContext().getString(R.string.er_field_required));
            }
            if (nameInput != null) {
                nameInput.requestFocus();
            }
            return;
        }

        product.setName(name);

        if (barcodeInput != null) {
            product.setBarcode(barcodeInput.getText().toString());
        }

        if (skuInput != null) {
            product.setSku(skuInput.getText().toString());
        }

        if (codeInput != null) {
            product.setCode(codeInput.getText().toString());
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the editor layout only on the first call, while expandedLayout has no children, and
     * rebinds views so the new editors get their listeners. Every call then resets labels and
     * editors from the copy, so reopening discards unsaved input. Focus leaves the name editor
     * before the base toggle, and the base class's expanded field is returned.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.exp_v_product_name_open, expandedLayout, false);
            expandedLayout.addView(view);

            initViews();
        }

        setProduct(product);

        if (nameInput != null) {
            nameInput.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    /**
     * Uses the trimmed text of the code editor, or the stored product code while that editor does
     * not exist yet.
     */
    public String getProductCode() {
        return UtilsStatic.generateBarcode(codeInput != null ? codeInput.getText().toString().trim() : product.getCode());
    }

    /**
     * Binds the views of the collapsed layout, and renders a product if one was set before
     * inflation finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
        if (product != null) {
            setProduct(product);
        }
    }

    /**
     * Removes the refresh icon, then asks the server for the current code. On a response with
     * status true and a data object, lastCode is padded on the left by %7s and the spaces become
     * zeros, so "42" turns into "0000042"; longer values are not cut. A false status or an error
     * puts the stored product code back into the editor, while status true without data changes
     * nothing. The result is written only to the editor, not to product.
     */
    public void fetchLastCode() {

        if (codeInput != null) {
            codeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        UtilsHttpHelper.getProductActualCode("ViewProductName", new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (codeInput != null) {
                    codeInput.setText(product.getCode());
                }
                UtilsLog.logError("ViewProductName", error);
            }

            @Override
            public void onSuccess(JSONObject response) {

                if (response != null && response.optBoolean("status", false)){

                    JSONObject data = response.optJSONObject("data");

                    if (data != null) {
                        String lastProductCode = String.format("%7s", data.optString("lastCode", "")).replace(' ', '0');

                        if (codeInput != null) {
                            codeInput.setText(lastProductCode);
                        }
                    }
                } else {
                    if (codeInput != null) {
                        codeInput.setText(product.getCode());
                    }
                }
            }
        });
    }

    public void setOnButtonClickListener(IntrButtonClickListener clickListener) {
        buttonClickListener = clickListener;
    }

    /**
     * Keeps a new CstObjProduct built from the argument rather than the argument itself, then
     * fills the labels (the smb_em_dash string for an empty barcode, SKU or code) and the editors.
     * A blank code triggers fetchLastCode. Because toggleExpanded calls this method on every
     * toggle, each toggle with a still-blank code sends another request.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);

        if (nameLabel != null) {
            nameLabel.setText(this.product.getName());
        }

        if (barcodeLabel != null) {
            barcodeLabel.setText(TextUtils.isEmpty(this.product.getBarcode()) ? App.getInstance().getString(R.string.smb_em_dash) : this.product.getBarcode());
        }

        if (skuLabel != null) {
            skuLabel.setText(TextUtils.isEmpty(this.product.getSku()) ? App.getInstance().getString(R.string.smb_em_dash) : this.product.getSku());
        }

        if (codeLabel != null) {
            codeLabel.setText(TextUtils.isEmpty(this.product.getCode()) ? App.getInstance().getString(R.string.smb_em_dash) : this.product.getCode());
        }

        if (nameInput != null) {
            nameInput.setText(this.product.getName());
        }
        if (barcodeInput != null) {
            barcodeInput.setText(this.product.getBarcode());
        }
        if (skuInput != null) {
            skuInput.setText(this.product.getSku());
        }
        if (codeInput != null) {
            codeInput.setText(this.product.getCode());
        }

        if (TextUtils.isEmpty(this.product.getCode())) {
            fetchLastCode();
        }

    }

    /**
     * Sets the given barcode, then clears and re-requests focus so the field ends up focused after
     * the text changes.
     */
    public void setTvBC(String barcode) {
        if (barcodeInput != null) {
            barcodeInput.setText(barcode);
            barcodeInput.clearFocus();

            barcodeInput.requestFocus();
        }
    }
}
