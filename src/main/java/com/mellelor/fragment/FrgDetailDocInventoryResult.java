/*
 * Replaces the parent inventory-result screen's summary calculation and keeps the parent's layout
 * and views. The static factories only pack arguments. refreshSummary walks the positions of mDoc
 * and adds up the accounting and actual sums. It counts positions with a nonzero difference
 * quantity and splits them into shortage (negative) and excess (positive), each with a quantity
 * total and amounts at three product prices. It then writes formatted values into the views owned
 * by the parent. A posted document uses quantities stored on its positions, while an unposted one
 * is measured against current stock of the document's source counterparty. A missing or
 * non-inventory document shows dashes instead.
 */
package com.mellelor.fragment;

import android.os.Bundle;
import android.view.View;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;

/**
 * Фрагмент для просмотра результатов инвентаризации.
 * Наследуется от FrgOperationDocTabInventoryResult для переиспользования макета отображения.
 */
public class FrgDetailDocInventoryResult extends FrgOperationDocTabInventoryResult {

    /**
     * A null bundle is replaced by an empty one, so setArguments here never receives null.
     */
    public static FrgDetailDocInventoryResult newInstance(Bundle args) {
        if (args == null) args = new Bundle();
        FrgDetailDocInventoryResult f = new FrgDetailDocInventoryResult();
        f.setArguments(args);
        return f;
    }

    /**
     * A null doc is not stored, so the fragment then gets an empty argument bundle.
     */
    public static FrgDetailDocInventoryResult newInstanceWithDoc(CstObjDoc doc) {
        Bundle args = new Bundle();
        if (doc != null) {
            args.putSerializable("ARG.document", doc);
        }
        return newInstance(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Расчет итогов сводки результатов инвентаризации
    @Override
    protected void refreshSummary() {
        // Инициализация переменных суммирования
        double sumAccounting = 0, sumActual = 0;
        // Shortage and excess quantities and amounts are added as absolute values, so both blocks
        // show non-negative numbers.
        double shortageQty = 0, shortageDiffCost = 0;
        double shortageDiffPurchase = 0, shortageDiffRetail = 0;
        double excessQty = 0, excessDiffCost = 0;
        double excessDiffPurchase = 0, excessDiffRetail = 0;
        // Every position counted here also increments exactly one of STORAGE or EXCESS, so for
        // finite quantities ALL_POS equals STORAGE plus EXCESS.
        int ALL_POS = 0; // Позиции с расхождением
        int STORAGE = 0; // Недостача (количество позиций)
        int EXCESS = 0; // Излишек (количество позиций)

        // Название основной единицы измерения (не используется в расчетах)
        App.getInstance().getString(R.string.unit_pcs);
        // Totals are computed only for a present document whose isChangeInventory is true; every
        // other case falls to the dash branch at the end.
        if (mDoc != null && mDoc.isChangeInventory()) {

            // getStatus true selects the posted branch, which reads accounting and actual
            // quantities saved on each position rather than live stock.
            if (mDoc.getStatus()) {
                // Документ проведен: используются количества, сохраненные в позициях документа

                for (CstObjProductToDoc ptd : (ArrayList<CstObjProductToDoc>) mDoc.getProducts()) {
                    CstObjProduct prod = ptd.getProduct();

                    // The accounting and actual sums both use the position's own price,
                    // ptd.getPrice, not the product's cost, purchase or retail prices.
                    double qtyAccounting = ptd.getQtyAccounting();

                    // Фактическая сумма
                    sumActual += UtilsConverter.round2(ptd.getQtyActual() * ptd.getPrice());

                    // Учетная сумма
                    sumAccounting += UtilsConverter.round2(qtyAccounting * ptd.getPrice());

                    // Сумма расхождения (не используется в этой сводке)
                    UtilsConverter.round2(ptd.getQty() * ptd.getPrice());

                    // Positions with zero difference still add to both sums but are left out of
                    // every count and of the shortage and excess blocks.
                    if (ptd.getQty().doubleValue() != 0) {
                        ALL_POS++;

                        double prodSaleAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                        double prodPurchaseAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                        double prodRetailAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));

                        // The sign of the difference chooses the block; for example, qty -2 with
                        // product cost 10.5 adds 1 to STORAGE, 2 to shortageQty and 21.00 to
                        // shortageDiffCost.
                        if (ptd.getQty() < 0) {
                            STORAGE++;
                            shortageQty += Math.abs(ptd.getQty().doubleValue());
                            // Each position's amount is rounded to two decimals before it is
                            // added, so a block total is the sum of rounded per-position amounts.
                            shortageDiffCost += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                            shortageDiffPurchase += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                            shortageDiffRetail += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));
                        } else if (ptd.getQty() > 0) {
                            EXCESS++;
                            excessQty += Math.abs(ptd.getQty().doubleValue());
                            excessDiffCost += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                            excessDiffPurchase += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                            excessDiffRetail += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));
                        }
                    }
                }

            } else {
                // Документ не проведен: расчет от текущих остатков склада

                String cashboxFileId = mDoc.getFromCntr().getId();

                // The unposted branch derives the accounting quantity from the product's stock at
                // the source counterparty instead of a stored value.
                for (CstObjProductToDoc ptd : (ArrayList<CstObjProductToDoc>) mDoc.getProducts()) {
                    CstObjProduct prod = ptd.getProduct();

                    // The stock is read for the counterparty id of getFromCntr, so the same
                    // product can give different sums for documents from different sources.
                    double stockInFile = prod.getStockFor(cashboxFileId);

                    // Фактическая сумма: (остаток + расхождение) * цена
                    sumActual += UtilsConverter.round2((ptd.getQty() + stockInFile) * ptd.getPrice());

                    // Учетная сумма: остаток * цена
                    sumAccounting += UtilsConverter.round2(stockInFile * ptd.getPrice());

                    // Сумма расхождения (не используется)
                    double prodKasaPrice = UtilsConverter.round2(ptd.getQty() * ptd.getPrice());

                    // Example: stock 10, difference -3 and price 5 give actual (10 - 3) * 5 = 35,
                    // accounting 10 * 5 = 50, and one shortage position of quantity 3.
                    if (ptd.getQty().doubleValue() != 0) {
                        ALL_POS++;
                        double prodSaleAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                        double prodPurchaseAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                        double prodRetailAmount = UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));

                        if (ptd.getQty() < 0) {
                            STORAGE++;
                            shortageQty += Math.abs(ptd.getQty().doubleValue());
                            shortageDiffCost += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                            shortageDiffPurchase += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                            shortageDiffRetail += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));
                        } else if (ptd.getQty() > 0) {
                            EXCESS++;
                            excessQty += Math.abs(ptd.getQty().doubleValue());
                            excessDiffCost += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getCost().doubleValue()));
                            excessDiffPurchase += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPurchase().doubleValue()));
                            excessDiffRetail += UtilsConverter.round2(Math.abs(ptd.getQty().doubleValue() * prod.getPrice().doubleValue()));
                        }
                    }
                }
            }

            // 1) Общая информация
            if (totalPositions != null)
                totalPositions.setText(UtilsConverter.formatNumberWithUnit(mDoc.getProductCount(), 0, ""));
            // totalDiff shows the count of positions with a nonzero difference, while
            // totalPositions shows the document's own product count.
            if (totalDiff != null)
                totalDiff.setText(UtilsConverter.formatNumberWithUnit(ALL_POS, 0, ""));

            // Money values are formatted with two decimals.
            if (totalSumFact != null)
                totalSumFact.setText(UtilsConverter.formatCurrencyDigits(sumActual, 2));
            if (this.totalSumCalc != null)
                this.totalSumCalc.setText(UtilsConverter.formatCurrencyDigits(sumAccounting, 2));

            // Actual minus accounting at position prices; for the example above, 35 - 50 = -15, so
            // a negative value means the shortage outweighs the excess.
            if (this.totalSumPrice != null) {
                this.totalSumPrice.setText(UtilsConverter.formatCurrencyDigits(sumActual - sumAccounting, 2));
            }

            // 2) Блок недостачи (qty < 0)
            if (this.shortageItemsCount != null)
                this.shortageItemsCount.setText(UtilsConverter.formatNumberWithUnit(STORAGE, 0, ""));
            // Quantities keep three decimals so that fractional units are not rounded away.
            if (this.shortageProductCount != null)
                this.shortageProductCount.setText(UtilsConverter.formatNumberWithUnit(shortageQty, 3, ""));
            if (this.shortageDiffSumCost != null)
                this.shortageDiffSumCost.setText(UtilsConverter.formatCurrencyDigits(shortageDiffCost, 2));
            if (this.shortageDiffSumPurchase != null)
                this.shortageDiffSumPurchase.setText(UtilsConverter.formatCurrencyDigits(shortageDiffPurchase, 2));
            if (this.shortageDiffSumSale != null)
                this.shortageDiffSumSale.setText(UtilsConverter.formatCurrencyDigits(shortageDiffRetail, 2));

            // 3) Блок излишков (qty > 0)
            if (this.excessItemsCount != null)
                this.excessItemsCount.setText(UtilsConverter.formatNumberWithUnit(EXCESS, 0, ""));
            if (this.excessProductCount != null)
                this.excessProductCount.setText(UtilsConverter.formatNumberWithUnit(excessQty, 3, ""));
            if (this.excessDiffSumCost != null)
                this.excessDiffSumCost.setText(UtilsConverter.formatCurrencyDigits(excessDiffCost, 2));
            if (this.excessDiffSumPurchase != null)
                this.excessDiffSumPurchase.setText(UtilsConverter.formatCurrencyDigits(excessDiffPurchase, 2));
            if (this.excessDiffSumSale != null)
                this.excessDiffSumSale.setText(UtilsConverter.formatCurrencyDigits(excessDiffRetail, 2));

            // Each detail button appears only when its block has at least one position.
            if (this.showExcessButton != null)
                this.showExcessButton.setVisibility(EXCESS != 0 ? View.VISIBLE : View.GONE);
            if (this.showShortageButton != null)
                this.showShortageButton.setVisibility(STORAGE != 0 ? View.VISIBLE : View.GONE);

        } else {
            // Если документ отсутствует или не инвентаризация — отображаем прочерки
            if (totalPositions != null)
                totalPositions.setText(R.string.smb_em_dash);
            // Each view is null-checked, so layouts lacking some of these fields still work in
            // this branch too.
            if (totalDiff != null)
                totalDiff.setText(R.string.smb_em_dash);
            if (this.totalSumCalc != null)
                this.totalSumCalc.setText(R.string.smb_em_dash);
            if (totalSumFact != null)
                totalSumFact.setText(R.string.smb_em_dash);
            if (this.totalSumPrice != null)
                this.totalSumPrice.setText(R.string.smb_em_dash);

            if (this.shortageItemsCount != null)
                this.shortageItemsCount.setText(R.string.smb_em_dash);
            if (this.shortageProductCount != null)
                this.shortageProductCount.setText(R.string.smb_em_dash);
            if (this.shortageDiffSumCost != null)
                this.shortageDiffSumCost.setText(R.string.smb_em_dash);
            if (this.shortageDiffSumPurchase != null)
                this.shortageDiffSumPurchase.setText(R.string.smb_em_dash);
            if (this.shortageDiffSumSale != null)
                this.shortageDiffSumSale.setText(R.string.smb_em_dash);

            if (this.excessItemsCount != null)
                this.excessItemsCount.setText(R.string.smb_em_dash);
            if (this.excessProductCount != null)
                this.excessProductCount.setText(R.string.smb_em_dash);
            if (this.excessDiffSumCost != null)
                this.excessDiffSumCost.setText(R.string.smb_em_dash);
            if (this.excessDiffSumPurchase != null)
                this.excessDiffSumPurchase.setText(R.string.smb_em_dash);
            if (this.excessDiffSumSale != null)
                this.excessDiffSumSale.setText(R.string.smb_em_dash);

            // With no computed data there is nothing to list, so both detail buttons are hidden.
            if (this.showExcessButton != null)
                this.showExcessButton.setVisibility(View.GONE);
            if (this.showShortageButton != null)
                this.showShortageButton.setVisibility(View.GONE);
        }
    }

}
