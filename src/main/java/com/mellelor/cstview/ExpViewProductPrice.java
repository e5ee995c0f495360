/*
 * Shows and edits a product's selling price, purchase price, tax label and free-price flag in an
 * expandable card, and derives markup and margin from price and cost. The editor layout is
 * inflated into expandedLayout on the first toggle, and initViews binds whichever views exist at
 * that point. setProduct renders the working copy into labels and editors. saveData writes the
 * editors back, notifies savedListener and collapses the card. The VAT button only forwards clicks
 * to a listener set by the host, and setVat is the entry point for applying a tax value.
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
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

public class ExpViewProductPrice extends ExpViewProduct {


    private TextView priceLabel;
    private Button vatButton;
    private TextView vatLabel;
    private TextView vatValueLabel;
    private TextView costLabel;
    private TextView purchasePriceLabel;
    private TextView markupLabel;
    private TextView marginLabel;

    private AppCompatEditText priceInput;
    private AppCompatEditText purchasePriceInput;
    private CheckedTextView freePriceCheck;
    private TextView costValue;
    private TextView marginValue;
    private TextView markupValue;
    /**
     * Host callback for the VAT button; clicks made before setOnButtonVatClickListener is called
     * are ignored.
     */
    private OnClickListener vatClickListener;

    public ExpViewProductPrice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds views by id, any of which may be null until the editor layout is inflated; every later
     * use is guarded for that reason. Both price editors get LibPriceInputFilter and a focus
     * handler, and the purchase editor also commits on Next or Done.
     */
    private void initViews() {

        priceLabel = (TextView) findViewById(R.id.col_tv_price);
        vatButton = (Button) findViewById(R.id.btn_vat);
        if (vatButton != null) {
            vatButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vatClickListener != null) {
                        vatClickListener.onClick(v);
                    }
                }
            });
        }
        vatLabel = (TextView) findViewById(R.id.lbl_vat);
        vatValueLabel = (TextView) findViewById(R.id.col_tv_vat);
        costLabel = (TextView) findViewById(R.id.col_tv_cost);
        purchasePriceLabel = (TextView) findViewById(R.id.col_tv_purchase_price);
        markupLabel = (TextView) findViewById(R.id.col_tv_markup);
        marginLabel = (TextView) findViewById(R.id.col_tv_margin);

        priceInput = findViewById(R.id.exp_et_price);
        if (priceInput != null) {
            priceInput.setFilters(new InputFilter[]{
                    new LibPriceInputFilter()});
            // On focus, the current text moves into the hint and the field empties, so typing
            // starts fresh while the old value stays visible. On focus loss, an empty field is
            // refilled from the hint: text "12.50" becomes hint "12.50", and leaving without
            // typing parses it back and writes it through formatFixedBoxed with 2, with the stored
            // price as parseDouble's second argument. A typed value is kept, and the hint is
            // cleared in both cases.
            priceInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (priceInput != null){

                        String price = priceInput.getText().toString().trim();

                        if (hasFocus) {
                            priceInput.setText("");
                            priceInput.setHint(price);
                        } else {
                            if (TextUtils.isEmpty(price)) {
                                priceInput.setText(UtilsConverter.formatFixedBoxed(UtilsStatic.parseDouble(String.valueOf(priceInput.getHint()), product.getPrice()),2));
                            }
                            priceInput.setHint("");
                        }
                    }
                }
            });
        }

        purchasePriceInput = findViewById(R.id.exp_et_purchase_price);
        if (purchasePriceInput != null) {
            purchasePriceInput.setFilters(new InputFilter[]{
                    new LibPriceInputFilter()});
            // Next or Done on the purchase price keyboard commits the card instead of moving
            // focus.
            purchasePriceInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
            // Same clear-on-focus and refill-on-blur handling as the selling price editor, but
            // using the stored purchase price.
            purchasePriceInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (purchasePriceInput != null){

                        String price = purchasePriceInput.getText().toString().trim();

                        if (hasFocus) {
                            purchasePriceInput.setText("");
                            purchasePriceInput.setHint(price);
                        } else {
                            if (TextUtils.isEmpty(price)) {
                                purchasePriceInput.setText(UtilsConverter.formatFixedBoxed(UtilsStatic.parseDouble(String.valueOf(purchasePriceInput.getHint()), product.getPurchase()), 2));
                            }
                            purchasePriceInput.setHint("");
                        }
                    }
                }
            });
        }

        costValue = (TextView) findViewById(R.id.exp_tv_cost);
        markupValue = (TextView) findViewById(R.id.exp_tv_markup);
        marginValue = (TextView) findViewById(R.id.exp_tv_margin);

        freePriceCheck = (CheckedTextView) findViewById(R.id.ctv_free_price);
        if (freePriceCheck != null) {
            freePriceCheck.setOnClickListener(v -> toggleCheck(v));
        }


        initButtons();
    }

    /**
     * CheckedTextView does not flip its own state on click, so the click listener toggles it here.
     * The change reaches product only through saveData.
     */
    private static void toggleCheck(View freePriceCheck) {
        ((CheckedTextView) freePriceCheck).toggle();
    }

    /**
     * Returns the checkbox's current, possibly unsaved state when the checkbox exists, and
     * otherwise the product's saved free-price flag. Returns false when neither is available.
     */
    public boolean getWeight() {
        boolean isFreePrice = false;
        if (freePriceCheck != null){
            isFreePrice = freePriceCheck.isChecked();
        } else {
            if (product != null){
                isFreePrice = product.isFreePrice();
            }
        }
        return isFreePrice;
    }

    /**
     * Writes back only non-blank editors, so a field left empty keeps its stored value; text is
     * parsed with 0d as parseDouble's second argument. The free-price flag is copied only when its
     * checkbox exists. The listener is notified before toggleExpanded re-renders the labels,
     * markup and margin from the updated copy.
     */
    @Override
    protected void saveData() {

        if (priceInput != null && !TextUtils.isEmpty(priceInput.getText().toString().trim())) {
            product.setPrice(UtilsStatic.parseDouble(priceInput.getText().toString().trim(), 0d));
        }
        if (purchasePriceInput != null && !TextUtils.isEmpty(purchasePriceInput.getText().toString().trim())) {
            product.setPurchase(UtilsStatic.parseDouble(purchasePriceInput.getText().toString().trim(), 0d));
        }
        if (freePriceCheck != null) {
            product.setFreePrice(freePriceCheck.isChecked());
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the editor layout only on the first call, then rebinds views. Every call resets
     * labels and editors from the copy, which discards unsaved input. If the price editor had
     * focus, clearing it runs the blur branch of its handler; since the text was just set, that
     * branch only clears the hint.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.exp_v_product_price_open, expandedLayout, false);
            expandedLayout.addView(view);

            initViews();
        }

        setProduct(product);


        if (priceInput != null) {
            priceInput.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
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

    public void setOnButtonVatClickListener(OnClickListener clickListener) {
        vatClickListener = clickListener;
    }

    /**
     * Keeps a new CstObjProduct built from the argument and renders it. The VAT label and value
     * are hidden on every render. The VAT button shows dtl_taxes_free for a tax-free product,
     * dtl_taxes_store when the tax list is empty, and otherwise the name of the first tax only.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);

        if (priceLabel != null) {
            priceLabel.setText(UtilsConverter.formatCurrency(this.product.getPrice()));
        }

        if (priceInput != null) {
            priceInput.setHint(UtilsConverter.formatFixedBoxed(this.product.getPrice(), 2));
            priceInput.setText(UtilsConverter.formatFixedBoxed(this.product.getPrice(), 2));
        }

        if (vatLabel != null) {
            vatLabel.setVisibility(View.GONE);
        }
        if (vatValueLabel != null) {
            vatValueLabel.setVisibility(View.GONE);
        }

        if (this.product.isTaxFree()) {
            if (vatButton != null) {
                vatButton.setText(R.string.dtl_taxes_free);
            }
        } else if (this.product.getTaxes().isEmpty()) {
            if (vatButton != null) {
                vatButton.setText(R.string.dtl_taxes_store);
            }
        } else {
            if (vatButton != null) {
                vatButton.setText(((V4ItemTax) this.product.getTaxes().get(0)).getName());
            }
        }

        // Cost is shown only with the catalog=>fields=>cost permission; otherwise both places show
        // the smb_em_dash string.
        if (costLabel != null) {
            costLabel.setText(UtilsStatic.isMenuAllowed("catalog=>fields=>cost") ? UtilsConverter.formatCurrency(this.product.getCost()) : App.getInstance().getString(R.string.smb_em_dash));
        }

        if (costValue != null) {
            costValue.setText(UtilsStatic.isMenuAllowed("catalog=>fields=>cost") ? UtilsConverter.formatCurrency(this.product.getCost()) : App.getInstance().getString(R.string.smb_em_dash));
        }

        if (purchasePriceLabel != null) {
            purchasePriceLabel.setText(UtilsStatic.isMenuAllowed("catalog=>fields=>purchase") ? UtilsConverter.formatCurrency(this.product.getPurchase()) : App.getInstance().getString(R.string.smb_em_dash));
        }

        // Without the purchase permission the editor is hidden but still filled, so saveData still
        // finds non-blank text and writes that same value back.
        if (purchasePriceInput != null) {

            if(!UtilsStatic.isMenuAllowed("catalog=>fields=>purchase")) {
                purchasePriceInput.setVisibility(View.GONE);
            }

            purchasePriceInput.setHint(UtilsConverter.formatFixedBoxed(this.product.getPurchase(), 2));
            purchasePriceInput.setText(UtilsConverter.formatFixedBoxed(this.product.getPurchase(), 2));

        }

        // Markup is relative to cost and is skipped when cost is zero, which avoids dividing by
        // it. For price 150 and cost 100 it is (150 - 100) / 100 = 0.5, which is passed to
        // formatPercent with 2.
        if (this.product.getCost() != 0d) {
            double markup = (this.product.getPrice() - this.product.getCost()) / this.product.getCost();

            if (markupLabel != null) {
                markupLabel.setText(UtilsConverter.formatPercent(markup,2));
            }
            if (markupValue != null) {
                markupValue.setText(UtilsConverter.formatPercent(markup,2));
            }
        } else {
            if (markupLabel != null) {
                markupLabel.setText("");
            }
            if (markupValue != null) {
                markupValue.setText("");
            }
        }

        // Margin is relative to price and is skipped when price is zero. With the same numbers it
        // is 50 / 150, about 0.333. A cost above the price makes both markup and margin negative.
        if (this.product.getPrice() != 0d) {
            double margin = (this.product.getPrice() - this.product.getCost()) / this.product.getPrice();

            if (marginLabel != null) {
                marginLabel.setText(UtilsConverter.formatPercent(margin, 2));
            }
            if (marginValue != null) {
                marginValue.setText(UtilsConverter.formatPercent(margin, 2));
            }
        } else {
            if (marginLabel != null) {
                marginLabel.setText("");
            }
            if (marginValue != null) {
                marginValue.setText("");
            }
        }

        // The checkbox wording depends on the product kind. Any kind other than INVENTORY, SERVICE
        // or SET hides the checkbox, but its checked state is still set from the product.
        if (freePriceCheck != null) {

            switch(this.product.getProductType().getKind()) {
                case INVENTORY:
                    freePriceCheck.setText(App.getInstance().getString(R.string.dtl_product_free_price));
                    break;
                case SERVICE:
                    freePriceCheck.setText(App.getInstance().getString(R.string.dtl_service_free_price));
                    break;
                case SET:
                    freePriceCheck.setText(App.getInstance().getString(R.string.dtl_set_free_price));
                    break;
                default:
                    freePriceCheck.setVisibility(View.GONE);
                    break;
            }
            freePriceCheck.setChecked(this.product.isFreePrice());
        }

    }

    /**
     * Sets the VAT on the working copy, then re-renders the whole card from it.
     */
    public void setVat(Double tax) {
        product.setVat(tax);
        setProduct(product);
    }
}
