/*
 * A LinearLayout that shows a product's kit components as rows and lets the user write the edited
 * list back into the product. The constructor reads a required content-child id from styled
 * attributes. onFinishInflate resolves that child and binds the icon, description and optional add
 * button. setProduct copies the product and its non-zero kit items into hmData, then rebuilds the
 * rows. The add button copies hmData back into the product's kit items and reports the button id.
 * A row click reports the component's product id to the product click listener.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrProductClickListener;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class StaticViewProductContain extends LinearLayout {
    /**
     * Resource id of the child layout that receives kit rows; it is set once in the constructor
     * and resolved in onFinishInflate.
     */
    private final int contentId;

    protected IntrProductClickListener productClickListener;
    protected IntrButtonClickListener buttonClickListener;

    protected CstObjProduct product;

    protected ImageView icon;
    protected TextView description;
    protected Button addButton;

    /**
     * When true, the add button is hidden; nothing else in this view reads the flag.
     */
    protected boolean blocked = false;

    protected LinearLayout contentLayout;

    /**
     * Working set of kit items keyed by component product id. setProduct fills it with copies
     * whose quantity is non-zero, and populateKits and onAddClicked read it. getHmData hands out
     * this same map.
     */
    private HashMap<String, CstObjProductToKit> hmData = new HashMap<>();

    public StaticViewProductContain(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                com.mellelor.R.styleable.StaticViewProductContain, 0, 0);
        // index 3 holds the id of the child that receives the kit rows
        final int cId = attributes.getResourceId(3, 0);
        // A missing attribute yields 0, so the layout fails at inflation rather than later, when
        // rows are added.
        if (cId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer " + "to a valid child.");
        }
        contentId = cId;
        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.v("AAA", "onFinishInflate");

        // The child lookup waits until inflation has finished because the children are not yet
        // attached while the constructor runs.
        contentLayout = findViewById(contentId);
        if (contentLayout == null) {
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        }

        bindViews();
    }

    private void bindViews() {
        icon = findViewById(R.id.iv_icon);
        if (icon == null) {
            throw new IllegalArgumentException("The ivIcon not found.");
        }

        icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));

        description = findViewById(R.id.tv_description);
        if (description == null) {
            throw new IllegalArgumentException("The tvTitle not found.");
        }

        // The add button is optional: without it, no click handler is wired and setBlockedSwitched
        // has nothing to hide.
        addButton = findViewById(R.id.btn_add);
        if (addButton != null) {
            addButton.setOnClickListener(this::onAddClicked);
        }
    }

    /**
     * Установить, будет ли Фрейм блокирован от редактирования
     */
    public void setBlockedSwitched(boolean b) {
        blocked = b;
        if (addButton != null) {
            // GONE rather than INVISIBLE, so a blocked frame gives up the button's layout space.
            addButton.setVisibility(blocked ? GONE : VISIBLE);
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    public void setOnProductClickListener(IntrProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    /**
     * Builds one row per hmData entry, in HashMap iteration order, which is not sorted by name or
     * id.
     */
    private void populateKits() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (contentLayout != null) {
            // Clearing first keeps repeated setProduct calls from stacking duplicate rows.
            contentLayout.removeAllViews();
        }
        Iterator<CstObjProductToKit> iterator = hmData.values().iterator();
        while (iterator.hasNext()) {
            CstObjProductToKit p = iterator.next();
            if (contentLayout != null) {
                View item = inflater.inflate(R.layout.cst_list_item_50_50_singleline, contentLayout, false);
                TextView productName = item.findViewById(R.id.tv_name);
                TextView productQuantity = item.findViewById(R.id.tv_value);
                productName.setText(p.getName());
                productQuantity.setText(UtilsConverter.formatNumber(p.getQuantity(), 3, p.getUnit()));
                // A component whose product id is absent from UtilsNetwork.getProducts() is marked
                // not present on the hmData entry itself, so onAddClicked later copies that flag
                // too.
                if (UtilsNetwork.getProducts().get(p.getProductId()) == null) p.setPresent(false);

                // A row keeps its default colors only when the component is present and its
                // product does not contain this kit's product, checked with a fresh visited set.
                // Otherwise both texts turn to the cancel color. The quantity is replaced by the
                // self-contain label if the component is present, or by the deleted label if not.
                // Example: kit A lists component B; if B itself contains A, B's row shows the
                // self-contain label.
                if (p.isPresent() && ((CstObjProduct) UtilsNetwork.getProducts().get(p.getProductId()))
                        .doesNotContain(product.getId(), UtilsNetwork.getProducts(), new HashSet<>())) {

                } else {
                    productName.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorStateCancel));
                    productQuantity.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorStateCancel));
                    productQuantity.setText(getResources().getString(p.isPresent() ? R.string.lbl_kit_contain_self : R.string.lbl_deleted));
                }


                // Each row's lambda captures its own kit item p, so a click reports that row's
                // component.
                item.setOnClickListener(view -> onKitClicked(p, view));
                contentLayout.addView(item);
            }
        }
    }

    private void onKitClicked(CstObjProductToKit p, View view) {
        UtilsLog.logDebug("TAG", "intrProductClickListener>>" + productClickListener);
        UtilsLog.logDebug("TAG", "p>>" + p);
        // A click with no listener set is silently ignored.
        if (productClickListener != null && p != null)
            productClickListener.onProductClick(p.getProductId());
    }

    /**
     * Replaces the product's kit items with copies of the hmData entries that have a non-zero
     * quantity. A quantity zeroed through getHmData therefore drops that component from the
     * product. The clicked view's id is then passed to the button listener.
     */
    private void onAddClicked(View view) {
        product.getKitItems().clear();
        Iterator<CstObjProductToKit> iterator = hmData.values().iterator();
        while (iterator.hasNext()) {
            CstObjProductToKit p = iterator.next();
            if (p.getQuantity() != 0) {
                product.getKitItems().put(p.getProductId(), new CstObjProductToKit(p));
            }
        }
        buttonClickListener.onButtonClick(view.getId());
    }

    public CstObjProduct getProduct() {
        return product;
    }

    /**
     * Returns the live map, not a copy. Edits change what onAddClicked writes back, but the rows
     * are redrawn only on the next setProduct.
     */
    public HashMap<String, CstObjProductToKit> getHmData() {
        return hmData;
    }

    /**
     * The view keeps its own copy of the product, and getProduct returns that copy. A null
     * argument leaves the earlier copy in place and rebuilds from it.
     */
    public void setProduct(CstObjProduct product) {
        if (product != null) {
            this.product = new CstObjProduct(product);

        }


        Iterator<CstObjProductToKit> iterator = this.product.getKitItems().values().iterator();
        // hmData is cleared before refilling so components of a previous product do not linger.
        // Zero-quantity items never get a row.
        hmData.clear();
        while (iterator.hasNext()) {
            CstObjProductToKit p = iterator.next();
            if (p.getQuantity() != 0) {
                hmData.put(p.getProductId(), new CstObjProductToKit(p));
            }
        }
        populateKits();
    }


}
