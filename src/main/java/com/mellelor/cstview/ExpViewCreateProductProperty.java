/*
 * An expandable panel that lists a product's modifications, each shown with its title, code,
 * barcode, article and starting quantity. setModifyList copies the list and, when a product is
 * already set, redraws through setProduct. setProduct stores a new product object, rebuilds the
 * rows, and sets the icon colour and description text according to whether the list is empty. The
 * expanded layout is inflated on the first toggle, and its modify button forwards clicks to the
 * listener given to setOnModifyPropertyListener.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;

public class ExpViewCreateProductProperty extends ExpViewProduct {

    public interface OnSetModifyListener {
        void onModify();
    }

    /**
     * Raw list of V4ProductModify items; fillModifyList casts it back when iterating.
     */
    private ArrayList modifies = new ArrayList();

    private ImageView iconView;
    private TextView descriptionView;
    /**
     * Container for the rows; it is null until the layout that holds it is inflated.
     */
    protected LinearLayout modifyListLayout;
    private OnSetModifyListener modifyListener;

    public ExpViewCreateProductProperty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes all old rows first, so repeated calls do not stack duplicates; each row is inflated
     * without being attached and then added.
     */
    private void fillModifyList() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (modifyListLayout != null) {
            modifyListLayout.removeAllViews();
            for (V4ProductModify modify : (ArrayList<V4ProductModify>)modifies) {
                View view = inflater.inflate(R.layout.list_el_modify, modifyListLayout, false);
                ((TextView)view.findViewById(R.id.tv_title)).setText(
                        modify.getTitle()
                );
                ((TextView)view.findViewById(R.id.tv_code)).setText(
                        App.getAppResources().getString(R.string.dtl_product_code)
                        + ": "
                        + (modify.getCode().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : modify.getCode())
                );
                ((TextView)view.findViewById(R.id.tv_bc)).setText(
                        App.getAppResources().getString(R.string.dtl_barcode)
                        + ": "
                        + (modify.getBarcode().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : modify.getBarcode())
                );
                ((TextView)view.findViewById(R.id.tv_sku)).setText(
                        App.getAppResources().getString(R.string.dtl_article)
                        + ": "
                        + (modify.getArticle().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : modify.getArticle())
                );
                ((TextView)view.findViewById(R.id.tv_qty)).setText(
                        App.getAppResources().getString(R.string.title_qty_balance_start)
                        + ": "
                        + UtilsConverter.formatDecimalWithUnit(modify.getQuantity(),3, modify.getUnit())
                );
                // The per-row action icon is hidden, so rows in this panel are display-only.
                view.findViewById(R.id.iv_action).setVisibility(View.GONE);
                modifyListLayout.addView(view);
            }
        }
    }

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        modifyListLayout = findViewById(R.id.exp_ll_list);

        initButtons();
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onModifyClick(View view) {
        if (modifyListener != null) {
            modifyListener.onModify();
        }
    }

    public OnSetModifyListener getOnSetModify() {
        return modifyListener;
    }

    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.exp_v_create_product_property_open,
                    expandedLayout,
                    false
            );
            // The click handler is wired on the new view before it is added and bound.
            v
                    .findViewById(R.id.btn_modify)
                    .setOnClickListener(view -> onModifyClick(view));
            expandedLayout.addView(v);
            bindViews();
        }
        // Redraws the rows now that the list layout exists.
        setProduct(product);
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (product != null) {
            setProduct(product);
        }
    }

    public void setModifyList(ArrayList<V4ProductModify> modifies) {
        // The list is copied, so later changes to the caller's list do not show until
        // setModifyList is called again.
        this.modifies = new ArrayList<>(modifies);
        // A redraw only happens once a product is set, because setProduct builds a new object from
        // it.
        if (product != null) {
            setProduct(product);
        }
    }

    public void setOnModifyPropertyListener(OnSetModifyListener listener) {
        this.modifyListener = listener;
    }

    @Override
    public void setProduct(CstObjProduct product) {

        this.product = new CstObjProduct(product);

        // Rows are rebuilt before the header, and both depend on modifies rather than on the
        // product.
        fillModifyList();

        if (iconView != null) {
            // The icon is blue when at least one modification exists and uses the inactive colour
            // otherwise.
            iconView
                    .setColorFilter(ContextCompat.getColor(App.getAppContext(),
                            ((modifies.isEmpty())
                                    ? R.color.clIndicatorUnactive
                                    : R.color.clIndicatorActiveBlue)));
                    }
        if (descriptionView != null) {
            if (modifies.isEmpty()) {
                descriptionView.setText(App.getAppResources().getString(R.string.title_property_modified));
                descriptionView.setTextColor(ContextCompat.getColor(
                        getContext(),
                        R.color.clBlackTrans_12));
            } else {
                // The count is formatted with zero decimals and the pieces label, so three
                // modifications give a count of 3 pcs inside the title_property_count string.
                descriptionView.setText(
                        getResources().getString(R.string.title_property_count,
                                UtilsConverter.formatNumberWithUnit(
                                        modifies.size(),
                                        0,
                                        App.getAppResources().getString(R.string.lbl_pcs))));
                descriptionView.setTextColor(ContextCompat.getColor(
                        getContext(),
                        R.color.clTextSecondaryDark));
            }
        }
    }
}
