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

    public static FrgDetailDocInventoryResult newInstance(Bundle args) {
        if (args == null) args = new Bundle();
        FrgDetailDocInventoryResult f = new FrgDetailDocInventoryResult();
        f.setArguments(args);
        return f;
    }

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
        double shortageQty = 0, shortageDiffCost = 0;
        double shortageDiffPurchase = 0, shortageDiffRetail = 0;
        double excessQty = 0, excessDiffCost = 0;
        double excessDiffPurchase = 0, excessDiffRetail = 0;
        int ALL_POS = 0; // Позиции с расхождением
        int STORAGE = 0; // Недостача (количество позиций)
        int EXCESS = 0; // Излишек (количество позиций)

        // Название основной единицы измерения (не используется в расчетах)
        App.getInstance().getString(R.string.unit_pcs);
        if (mDoc != null && mDoc.isChangeInventory()) {

            if (mDoc.getStatus()) {
                // Документ проведен: используются количества, сохраненные в позициях документа

                for (CstObjProductToDoc ptd : (ArrayList<CstObjProductToDoc>) mDoc.getProducts()) {
                    CstObjProduct prod = ptd.getProduct();

                    double qtyAccounting = ptd.getQtyAccounting();

                    // Фактическая сумма
                    sumActual += UtilsConverter.round2(ptd.getQtyActual() * ptd.getPrice());

                    // Учетная сумма
                    sumAccounting += UtilsConverter.round2(qtyAccounting * ptd.getPrice());

                    // Сумма расхождения (не используется в этой сводке)
                    UtilsConverter.round2(ptd.getQty() * ptd.getPrice());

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

            } else {
                // Документ не проведен: расчет от текущих остатков склада

                String cashboxFileId = mDoc.getFromCntr().getId();

                for (CstObjProductToDoc ptd : (ArrayList<CstObjProductToDoc>) mDoc.getProducts()) {
                    CstObjProduct prod = ptd.getProduct();

                    double stockInFile = prod.getStockFor(cashboxFileId);

                    // Фактическая сумма: (остаток + расхождение) * цена
                    sumActual += UtilsConverter.round2((ptd.getQty() + stockInFile) * ptd.getPrice());

                    // Учетная сумма: остаток * цена
                    sumAccounting += UtilsConverter.round2(stockInFile * ptd.getPrice());

                    // Сумма расхождения (не используется)
                    double prodKasaPrice = UtilsConverter.round2(ptd.getQty() * ptd.getPrice());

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
            if (tvProductCount != null)
                tvProductCount.setText(UtilsConverter.formatNumberWithUnit(mDoc.getProductCount(), 0, ""));
            if (tvDiffCount != null)
                tvDiffCount.setText(UtilsConverter.formatNumberWithUnit(ALL_POS, 0, ""));

            if (tvSumActual != null)
                tvSumActual.setText(UtilsConverter.formatCurrencyDigits(sumActual, 2));
            if (this.tvSumAccounting != null)
                this.tvSumAccounting.setText(UtilsConverter.formatCurrencyDigits(sumAccounting, 2));

            if (this.tvSumDiff != null) {
                this.tvSumDiff.setText(UtilsConverter.formatCurrencyDigits(sumActual - sumAccounting, 2));
            }

            // 2) Блок недостачи (qty < 0)
            if (this.tvShortageCount != null)
                this.tvShortageCount.setText(UtilsConverter.formatNumberWithUnit(STORAGE, 0, ""));
            if (this.tvShortageQty != null)
                this.tvShortageQty.setText(UtilsConverter.formatNumberWithUnit(shortageQty, 3, ""));
            if (this.tvShortageCost != null)
                this.tvShortageCost.setText(UtilsConverter.formatCurrencyDigits(shortageDiffCost, 2));
            if (this.tvShortagePurchase != null)
                this.tvShortagePurchase.setText(UtilsConverter.formatCurrencyDigits(shortageDiffPurchase, 2));
            if (this.tvShortageRetail != null)
                this.tvShortageRetail.setText(UtilsConverter.formatCurrencyDigits(shortageDiffRetail, 2));

            // 3) Блок излишков (qty > 0)
            if (this.tvExcessCount != null)
                this.tvExcessCount.setText(UtilsConverter.formatNumberWithUnit(EXCESS, 0, ""));
            if (this.tvExcessQty != null)
                this.tvExcessQty.setText(UtilsConverter.formatNumberWithUnit(excessQty, 3, ""));
            if (this.tvExcessCost != null)
                this.tvExcessCost.setText(UtilsConverter.formatCurrencyDigits(excessDiffCost, 2));
            if (this.tvExcessPurchase != null)
                this.tvExcessPurchase.setText(UtilsConverter.formatCurrencyDigits(excessDiffPurchase, 2));
            if (this.tvExcessRetail != null)
                this.tvExcessRetail.setText(UtilsConverter.formatCurrencyDigits(excessDiffRetail, 2));

            if (this.vExcess != null)
                this.vExcess.setVisibility(EXCESS != 0 ? View.VISIBLE : View.GONE);
            if (this.vShortage != null)
                this.vShortage.setVisibility(STORAGE != 0 ? View.VISIBLE : View.GONE);

        } else {
            // Если документ отсутствует или не инвентаризация — отображаем прочерки
            if (tvProductCount != null)
                tvProductCount.setText(R.string.smb_em_dash);
            if (tvDiffCount != null)
                tvDiffCount.setText(R.string.smb_em_dash);
            if (this.tvSumAccounting != null)
                this.tvSumAccounting.setText(R.string.smb_em_dash);
            if (tvSumActual != null)
                tvSumActual.setText(R.string.smb_em_dash);
            if (this.tvSumDiff != null)
                this.tvSumDiff.setText(R.string.smb_em_dash);

            if (this.tvShortageCount != null)
                this.tvShortageCount.setText(R.string.smb_em_dash);
            if (this.tvShortageQty != null)
                this.tvShortageQty.setText(R.string.smb_em_dash);
            if (this.tvShortageCost != null)
                this.tvShortageCost.setText(R.string.smb_em_dash);
            if (this.tvShortagePurchase != null)
                this.tvShortagePurchase.setText(R.string.smb_em_dash);
            if (this.tvShortageRetail != null)
                this.tvShortageRetail.setText(R.string.smb_em_dash);

            if (this.tvExcessCount != null)
                this.tvExcessCount.setText(R.string.smb_em_dash);
            if (this.tvExcessQty != null)
                this.tvExcessQty.setText(R.string.smb_em_dash);
            if (this.tvExcessCost != null)
                this.tvExcessCost.setText(R.string.smb_em_dash);
            if (this.tvExcessPurchase != null)
                this.tvExcessPurchase.setText(R.string.smb_em_dash);
            if (this.tvExcessRetail != null)
                this.tvExcessRetail.setText(R.string.smb_em_dash);

            if (this.vExcess != null)
                this.vExcess.setVisibility(View.GONE);
            if (this.vShortage != null)
                this.vShortage.setVisibility(View.GONE);
        }
    }

}
