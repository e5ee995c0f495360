/*
 * Shows the result of an inventory document: counts and money totals for all lines, for shortage
 * lines and for excess lines, plus two buttons that open dialogs listing those lines. The document
 * arrives as a fragment argument and is kept in mDoc, which Bridge saves and restores through its
 * @State annotation. refreshSummary is the one place that turns mDoc into text. It runs after the
 * views are bound in onViewCreated and again whenever setDocument replaces the document, and it
 * skips any view that is not bound yet. ItemsAdapter draws one row per line in the dialogs, and
 * the document's status picks the quantity source for it just as it does for the summary.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class FrgOperationDocTabInventoryResult extends FrgParent {

    /**
     * Uses the given bundle as the fragment's arguments and swaps a null bundle for an empty one,
     * so getArguments() in onCreate returns a bundle.
     */
    public static FrgOperationDocTabInventoryResult createWithArguments(Bundle args) {
        if (args == null)
            args = new Bundle();
        FrgOperationDocTabInventoryResult f = new FrgOperationDocTabInventoryResult();
        f.setArguments(args);
        return f;
    }

    /**
     * Stores the document under the "ARG.document" key that onCreate reads. A null document leaves
     * the key absent.
     */
    public static FrgOperationDocTabInventoryResult createForDocument(CstObjDoc document) {
        Bundle args = new Bundle();
        if (document != null)
            args.putSerializable("ARG.document", document);
        return createWithArguments(args);
    }

    @State CstObjDoc mDoc;

    /**
     * Replaces the document, or clears it when given null, and redraws the summary at once. The
     * view fields may still be null at this point, which refreshSummary allows for.
     */
    public void setDocument(CstObjDoc document) {
        if (document != null)
            mDoc = new CstObjDoc(document);
        else
            mDoc = null;

        refreshSummary();
    }

    protected TextView total;
    protected TextView totalPositions;
    protected TextView totalDiff;
    protected TextView totalSumCalc;
    protected TextView totalSumFact;
    protected TextView totalSumPrice;

    protected TextView shortage;

    protected TextView shortageItemsCount;
    protected TextView shortageProductCount;
    protected TextView shortageDiffSumCost;
    protected TextView shortageDiffSumPurchase;
    protected TextView shortageDiffSumSale;

    protected TextView excess;

    protected TextView excessItemsCount;
    protected TextView excessProductCount;
    protected TextView excessDiffSumCost;
    protected TextView excessDiffSumPurchase;
    protected TextView excessDiffSumSale;

    protected View showExcessButton;
    protected View showShortageButton;

    /**
     * Only a non-null document whose isChangeInventory() is true gets numbers; otherwise every
     * field shows the em dash string and both list buttons are hidden. The sign of getQty() sorts
     * each line: below zero is a shortage, above zero is an excess, and zero counts in neither
     * group and not in diffItemsCount.
     */
    protected void refreshSummary() {
        if (mDoc != null && mDoc.isChangeInventory()) {
            int diffItemsCount = 0, shortageCount = 0, excessCount = 0;
            double sum = 0.0D, sumCalc = 0.0D;
            double shortageQty = 0.0D, shortageCost = 0.0D, shortagePurchase = 0.0D, shortageSale = 0.0D;
            double excessQty = 0.0D, excessCost = 0.0D, excessPurchase = 0.0D, excessSale = 0.0D;

            // With status true, the fact and calculated quantities come from the values stored on
            // each line (getQtyAfter and getQtyBefore).
            if (mDoc.getStatus()) {
                for (CstObjProductToDoc pdExt : mDoc.getProducts()) {
                    CstObjProduct p = pdExt.getProduct();

                    double fact = pdExt.getQtyAfter();
                    double calc = pdExt.getQtyBefore();
                    // Each line amount is rounded to two decimals before it is added, so the
                    // totals are sums of rounded line amounts. For example, fact 10 and calc 12 at
                    // price 5 add 50.00 to sum and 60.00 to sumCalc.
                    sum += UtilsConverter.round2(fact * pdExt.getPrice());
                    sumCalc += UtilsConverter.round2(calc * pdExt.getPrice());
                    UtilsConverter.round2(pdExt.getQty() * pdExt.getPrice());

                    if (pdExt.getQty() != 0.0D) {
                        diffItemsCount++;

                        double cost = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                        double purchase = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                        double price = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));

                        // Quantities and amounts are added as absolute values, so shortage totals
                        // show as positive numbers. A line with qty -2, cost 1.5, purchase 2 and
                        // price 3 adds 1 to shortageCount, 2 to shortageQty, and 3.00, 4.00 and
                        // 6.00 to the cost, purchase and sale sums.
                        if (pdExt.getQty() < 0.0D) {
                            shortageCount++;
                            shortageQty += Math.abs(pdExt.getQty());
                            shortageCost += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                            shortagePurchase += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                            shortageSale += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));
                        } else if (pdExt.getQty() > 0.0D) {
                            excessCount++;
                            excessQty += Math.abs(pdExt.getQty());
                            excessCost += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                            excessPurchase += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                            excessSale += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));
                        }
                    }
                }
            } else {
                // calculated quantity is taken from the product's stock
                String cntrId = this.mDoc.getFromCntr().getId();
                // Here fact is taken from getTotal(), and the stock lookup uses the id from
                // getFromCntr(), which must not be null in this branch. Lines are sorted into
                // shortage and excess by the sign of getQty(), as in the status-true branch.
                for (CstObjProductToDoc pdExt : this.mDoc.getProducts()) {
                    CstObjProduct p = pdExt.getProduct();

                    double stock = p.getStockFor(cntrId);
                    double fact = pdExt.getTotal();
                    double calc = stock;

                    sum += UtilsConverter.round2(fact * pdExt.getPrice());
                    sumCalc += UtilsConverter.round2(calc * pdExt.getPrice());
                    UtilsConverter.round2(pdExt.getQty() * pdExt.getPrice());

                    if (pdExt.getQty() != 0.0D) {
                        diffItemsCount++;

                        double cost = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                        double purchase = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                        double price = UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));

                        if (pdExt.getQty() < 0.0D) {
                            shortageCount++;
                            shortageQty += Math.abs(pdExt.getQty());
                            shortageCost += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                            shortagePurchase += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                            shortageSale += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));
                        } else if (pdExt.getQty() > 0.0D) {
                            excessCount++;
                            excessQty += Math.abs(pdExt.getQty());
                            excessCost += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getCost()));
                            excessPurchase += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPurchase()));
                            excessSale += UtilsConverter.round2(Math.abs(pdExt.getQty() * p.getPrice()));
                        }
                    }
                }
            }

            // The position count comes from the document's own getProductCount(), not from the
            // number of lines looped over. Counts show with no decimals and quantities with three.
            if (totalPositions != null) totalPositions.setText(UtilsConverter.formatNumberWithUnit(mDoc.getProductCount(), 0, ""));
            if (totalDiff != null) totalDiff.setText(UtilsConverter.formatNumberWithUnit(diffItemsCount, 0, ""));
            if (totalSumCalc != null) totalSumCalc.setText(UtilsConverter.formatCurrencyDigits(sumCalc, 2));
            if (totalSumFact != null) totalSumFact.setText(UtilsConverter.formatCurrencyDigits(sum, 2));
            // The difference is fact minus calculated, so with fact 50.00 and calc 60.00 it shows
            // -10.00. It is negative when the counted value is below the calculated one.
            if (totalSumPrice != null) totalSumPrice.setText(UtilsConverter.formatCurrencyDigits(sum - sumCalc, 2));

            if (shortageItemsCount != null) shortageItemsCount.setText(UtilsConverter.formatNumberWithUnit(shortageCount, 0, ""));
            if (shortageProductCount != null) shortageProductCount.setText(UtilsConverter.formatNumberWithUnit(shortageQty, 3, ""));
            if (shortageDiffSumCost != null) shortageDiffSumCost.setText(UtilsConverter.formatCurrencyDigits(shortageCost, 2));
            if (shortageDiffSumPurchase != null) shortageDiffSumPurchase.setText(UtilsConverter.formatCurrencyDigits(shortagePurchase, 2));
            if (shortageDiffSumSale != null) shortageDiffSumSale.setText(UtilsConverter.formatCurrencyDigits(shortageSale, 2));

            if (excessItemsCount != null) excessItemsCount.setText(UtilsConverter.formatNumberWithUnit(excessCount, 0, ""));
            if (excessProductCount != null) excessProductCount.setText(UtilsConverter.formatNumberWithUnit(excessQty, 3, ""));
            if (excessDiffSumCost != null) excessDiffSumCost.setText(UtilsConverter.formatCurrencyDigits(excessCost, 2));
            if (excessDiffSumPurchase != null) excessDiffSumPurchase.setText(UtilsConverter.formatCurrencyDigits(excessPurchase, 2));
            if (excessDiffSumSale != null) excessDiffSumSale.setText(UtilsConverter.formatCurrencyDigits(excessSale, 2));

            // Each list button is visible only when its group has at least one line.
            if (showExcessButton != null) showExcessButton.setVisibility(excessCount != 0 ? View.VISIBLE : View.GONE);
            if (showShortageButton != null) showShortageButton.setVisibility(shortageCount != 0 ? View.VISIBLE : View.GONE);
        } else {
            // Without an inventory-change document no numbers are shown, and the dash overwrites
            // any numbers left from an earlier document.
            if (totalPositions != null) totalPositions.setText(R.string.smb_em_dash);
            if (totalDiff != null) totalDiff.setText(R.string.smb_em_dash);
            if (totalSumCalc != null) totalSumCalc.setText(R.string.smb_em_dash);
            if (totalSumFact != null) totalSumFact.setText(R.string.smb_em_dash);
            if (totalSumPrice != null) totalSumPrice.setText(R.string.smb_em_dash);

            if (shortageItemsCount != null) shortageItemsCount.setText(R.string.smb_em_dash);
            if (shortageProductCount != null) shortageProductCount.setText(R.string.smb_em_dash);
            if (shortageDiffSumCost != null) shortageDiffSumCost.setText(R.string.smb_em_dash);
            if (shortageDiffSumPurchase != null) shortageDiffSumPurchase.setText(R.string.smb_em_dash);
            if (shortageDiffSumSale != null) shortageDiffSumSale.setText(R.string.smb_em_dash);

            if (excessItemsCount != null) excessItemsCount.setText(R.string.smb_em_dash);
            if (excessProductCount != null) excessProductCount.setText(R.string.smb_em_dash);
            if (excessDiffSumCost != null) excessDiffSumCost.setText(R.string.smb_em_dash);
            if (excessDiffSumPurchase != null) excessDiffSumPurchase.setText(R.string.smb_em_dash);
            if (excessDiffSumSale != null) excessDiffSumSale.setText(R.string.smb_em_dash);

            if (showExcessButton != null) showExcessButton.setVisibility(View.GONE);
            if (showShortageButton != null) showShortageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument document goes through the CstObjDoc constructor first, then Bridge restores
        // the saved @State fields. After a recreation, the saved mDoc therefore replaces the one
        // built from the argument.
        mDoc = new CstObjDoc((CstObjDoc) getArguments().getSerializable("ARG.document"));
        Bridge.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflates the layout without attaching it to the container. The TextViews are looked up
        // later, in onViewCreated.
        return inflater.inflate(
                R.layout.frg_operation_doc_tab_inventory_result, container, false
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Logs the caller and the bundle's hash code, then lets Bridge store mDoc after the
        // superclass has written its own state.
        UtilsLog.logCaller();
        UtilsLog.logVerbose("outState", "outState -> " + outState.hashCode());
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    /**
     * Inner adapter for the shortage and excess dialogs. It reads the fragment's mDoc to choose
     * each row's quantity source, so mDoc must be set while rows are drawn.
     */
    protected class ItemsAdapter extends ArrayAdapter<CstObjProductToDoc> {

        private LayoutInflater inflater;
        private int layoutRes;

        public ItemsAdapter(Context context, int layoutResId, List<CstObjProductToDoc> data) {
            super(context, layoutResId, data);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutRes = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed in and inflates a new one otherwise. The
            // child views are looked up again on every call.
            View view = convertView;
            CstObjProductToDoc item = getItem(position);
            if (view == null)
                view = inflater.inflate(layoutRes, parent, false);
            TextView name = view.findViewById(R.id.tv_name);
            TextView qtyFact = view.findViewById(R.id.tv_qtyFact);
            TextView qtyCalc = view.findViewById(R.id.tv_qtyCalc);
            TextView qtyDelta = view.findViewById(R.id.tv_qtyDelta);
            TextView sum = view.findViewById(R.id.tv_sum);
            if (item != null) {
                CstObjProduct product = item.getProduct();
                double fact, calc, delta, total;
                // Status true shows the stored after and before quantities. Status false shows the
                // stock as the calculated quantity and stock plus qty as the fact: stock 12 and
                // qty -2 show fact 10, calc 12 and delta -2. The sum column is qty times the line
                // price, so qty -2 at price 5 shows -10.
                if (mDoc.getStatus()) {
                    fact = UtilsConverter.round2(item.getQtyAfter());
                    calc = UtilsConverter.round2(item.getQtyBefore());
                    delta = UtilsConverter.round2(item.getQty());
                    total = UtilsConverter.round2(item.getQty() * item.getPrice());
                } else {
                    double stock = product.getStockFor(mDoc.getFromCntr().getId());
                    fact = UtilsConverter.round2(item.getQty() + stock);
                    calc = UtilsConverter.round2(stock);
                    delta = UtilsConverter.round2(item.getQty());
                    total = UtilsConverter.round2(item.getQty() * item.getPrice());
                }
                name.setText(item.getProduct().getName());
                qtyFact.setText(UtilsConverter.formatNumberWithUnit(fact, 3, null));
                qtyCalc.setText(UtilsConverter.formatNumberWithUnit(calc, 3, null));
                qtyDelta.setText(UtilsConverter.formatSigned(delta));
                sum.setText(UtilsConverter.formatNumberWithUnit(total, 3, null));
            } else {
                name.setText(R.string.smb_em_dash);
                qtyFact.setText(R.string.smb_em_dash);
                qtyCalc.setText(R.string.smb_em_dash);
                qtyDelta.setText(R.string.smb_em_dash);
                sum.setText(R.string.smb_em_dash);
            }
            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the summary views. A view missing from the layout leaves its field null, and
        // refreshSummary and the listener setup both check for that.
        total = view.findViewById(R.id.tv_total);
        totalPositions = view.findViewById(R.id.tv_totalPositions);
        totalDiff = view.findViewById(R.id.tv_totalDiff);
        totalSumCalc = view.findViewById(R.id.tv_totalSumCalc);
        totalSumFact = view.findViewById(R.id.tv_totalSumFact);
        totalSumPrice = view.findViewById(R.id.tv_totalSumPrice);

        shortage = view.findViewById(R.id.tv_shortage);

        shortageItemsCount = view.findViewById(R.id.tv_shortageItemsCount);
        shortageProductCount = view.findViewById(R.id.tv_shortageProductCount);
        shortageDiffSumCost = view.findViewById(R.id.tv_shortageDiffSumCost);
        shortageDiffSumPurchase = view.findViewById(R.id.tv_shortageDiffSumPurchase);
        shortageDiffSumSale = view.findViewById(R.id.tv_shortageDiffSumSale);

        excess = view.findViewById(R.id.tv_excess);

        excessItemsCount = view.findViewById(R.id.tv_excessItemsCount);
        excessProductCount = view.findViewById(R.id.tv_excessProductCount);
        excessDiffSumCost = view.findViewById(R.id.tv_excessDiffSumCost);
        excessDiffSumPurchase = view.findViewById(R.id.tv_excessDiffSumPurchase);
        excessDiffSumSale = view.findViewById(R.id.tv_excessDiffSumSale);

        showExcessButton = view.findViewById(R.id.btn_showExcess);
        showShortageButton = view.findViewById(R.id.btn_showShortage);

        // Lists the lines with negative qty, the same rule as the shortage summary. The dialog
        // opens only when at least one such line exists. The row click and OK button have null
        // listeners, so tapping OK only closes it.
        if (showShortageButton != null) {
            showShortageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<CstObjProductToDoc> items = new ArrayList<>();
                    for (CstObjProductToDoc dp: mDoc.getProducts())
                        if (dp.getQty() < 0)
                            items.add(dp);
                    if (!items.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.title_inventory_result_shortage);
                        builder.setAdapter(new ItemsAdapter(
                                getContext(), R.layout.cst_list_item_inventory_result, items
                        ), null);
                        builder.setPositiveButton(R.string.btn_dlg_ok, null);
                        builder.create().show();
                    }
                }
            });
        }

        // Lists the lines with positive qty, using the excess rule from the summary. The dialog
        // opens only for a non-empty list.
        if (showExcessButton != null) {
            showExcessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<CstObjProductToDoc> items = new ArrayList<>();
                    for (CstObjProductToDoc dp: mDoc.getProducts())
                        if (dp.getQty() > 0)
                            items.add(dp);
                    if (!items.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.title_inventory_result_excess);
                        builder.setAdapter(new ItemsAdapter(
                                getContext(), R.layout.cst_list_item_inventory_result, items
                        ), null);
                        builder.setPositiveButton(R.string.btn_dlg_ok, null);
                        builder.create().show();
                    }
                }
            });
        }

        // Runs last so the summary is drawn into the views that were just bound. Any earlier call
        // to setDocument found the fields still null and drew nothing.
        refreshSummary();
    }
}
