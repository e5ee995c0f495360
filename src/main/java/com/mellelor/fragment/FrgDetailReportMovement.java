/*
 * Shows one product's stock movement: name, barcode and SKU, then the start and end quantities and
 * the quantities received, spent, returned by clients, returned to suppliers, written off and
 * posted. The movement comes from saved state or the arguments under ARG.data, is read in
 * onCreate, and is drawn by bindMovement at the end of onCreateView. Later calls to bindMovement
 * replace it. All eight quantities use one unit string and the same digits argument.
 */
package com.mellelor.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjReportMovement;
import com.mellelor.utils.UtilsConverter;

public class FrgDetailReportMovement extends Fragment {
    private Resources resources;
    private CstObjReportMovement movement;
    private TextView nameView;
    private TextView barcodeView;
    private TextView skuView;
    private TextView startCountView;
    private TextView endCountView;
    private TextView receiptView;
    private TextView expenseView;
    private TextView returnClientView;
    private TextView returnSupplierView;
    private TextView writtenOffView;
    private TextView postingView;

    public static FrgDetailReportMovement newInstance(Bundle args) {
        FrgDetailReportMovement f = new FrgDetailReportMovement();
        f.setArguments(args);
        return f;
    }

    /**
     * Writes straight to the view fields, so it works only after onCreateView. A null input puts
     * an em dash in all eleven fields and clears the stored movement.
     */
    public void bindMovement(CstObjReportMovement movementReport) {
        if (movementReport == null) {
            this.movement = null;
            nameView.setText(R.string.smb_em_dash);
            barcodeView.setText(R.string.smb_em_dash);
            skuView.setText(R.string.smb_em_dash);
            startCountView.setText(R.string.smb_em_dash);
            endCountView.setText(R.string.smb_em_dash);
            receiptView.setText(R.string.smb_em_dash);
            expenseView.setText(R.string.smb_em_dash);
            returnClientView.setText(R.string.smb_em_dash);
            returnSupplierView.setText(R.string.smb_em_dash);
            writtenOffView.setText(R.string.smb_em_dash);
            postingView.setText(R.string.smb_em_dash);
        } else {
            // It keeps a new object built from the argument, so onSaveInstanceState writes the
            // movement that is on screen.
            this.movement = new CstObjReportMovement(movementReport);
            CstObjProduct product = movementReport.getProduct();
            if (product != null) {
                nameView.setText(product.getName());
                // Both an empty value and the literal text "null" become an empty string, so a
                // product whose barcode is "null" shows only the label and the colon. The same
                // holds for the SKU below.
                String barcode = !TextUtils.isEmpty(product.getBarcode()) && !TextUtils.equals(product.getBarcode(), "null") ? product.getBarcode() : "";
                barcodeView.setText(String.format("%s: %s", resources.getString(R.string.lbl_bc), barcode));
                String sku = !TextUtils.isEmpty(product.getSku()) && !TextUtils.equals(product.getSku(), "null") ? product.getSku() : "";
                skuView.setText(String.format("%s: %s", resources.getString(R.string.lbl_art), sku));
            }
            // The unit label is read once and shared by all eight quantity fields.
            String units = resources.getString(R.string.unit_unit);
            startCountView.setText(UtilsConverter.formatQuantity(movementReport.getStartCount(), 3, units));
            endCountView.setText(UtilsConverter.formatQuantity(movementReport.getEndCount(), 3, units));
            receiptView.setText(UtilsConverter.formatQuantity(movementReport.getReceipt(), 3, units));
            expenseView.setText(UtilsConverter.formatQuantity(movementReport.getExpense(), 3, units));
            returnClientView.setText(UtilsConverter.formatQuantity(movementReport.getReturnClient(), 3, units));
            returnSupplierView.setText(UtilsConverter.formatQuantity(movementReport.getReturnSupplier(), 3, units));
            writtenOffView.setText(UtilsConverter.formatQuantity(movementReport.getWrittenOff(), 3, units));
            postingView.setText(UtilsConverter.formatQuantity(movementReport.getPosting(), 3, units));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Saved state overrides the arguments, so a re-bound movement survives recreation. With no
        // bundle the field stays null and the view shows dashes.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            this.movement = (CstObjReportMovement) b.getSerializable("ARG.data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frg_detail_report_movement, container, false);
        nameView = rootView.findViewById(R.id.tv_name);
        barcodeView = rootView.findViewById(R.id.tv_bc);
        skuView = rootView.findViewById(R.id.tv_sku);
        startCountView = rootView.findViewById(R.id.tv_startCount);
        endCountView = rootView.findViewById(R.id.tv_endCount);
        expenseView = rootView.findViewById(R.id.tv_expense);
        receiptView = rootView.findViewById(R.id.tv_receipt);
        returnClientView = rootView.findViewById(R.id.tv_returnClient);
        returnSupplierView = rootView.findViewById(R.id.tv_returnSupplier);
        writtenOffView = rootView.findViewById(R.id.tv_writtenOff);
        postingView = rootView.findViewById(R.id.tv_posting);
        // This runs after every view lookup, because binding earlier would write to null fields.
        bindMovement(this.movement);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when movement is null, so the restored value is null.
        if (movement != null) outState.putSerializable("ARG.data", movement);
    }
}
