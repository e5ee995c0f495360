/*
 * Edits the quantity of one product entry in a kit or set. The product arrives as a serialized
 * CstObjProductToKit under ARG.product, and the dialog shows its name and current quantity. The
 * input filter depends on whether the product is itself a set. Both buttons end in onClick, which
 * parses the field, writes the quantity back onto the same product object and returns it in the
 * arguments bundle with the button id.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.lib.LibNumberInputFilter;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;

public class ProductQtyToKitDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private CstObjProductToKit product = null;

    private AppCompatEditText qtyEdit;


    public static ProductQtyToKitDialog newInstance(Bundle args) {
        ProductQtyToKitDialog dialog = new ProductQtyToKitDialog();
        dialog.setArguments(args);
        return dialog;
    }     //newInstance


    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // The old quantity is the default, so a failed parse leaves it unchanged.
        double qty = product.getQty();
        try {
            qty = Double.parseDouble(qtyEdit.getText().toString());
        } catch (Exception err) {
            err.printStackTrace();
            // Text that does not parse, such as an empty field, is reported as a cancel even when
            // OK was pressed.
            which = DialogInterface.BUTTON_NEGATIVE;
        }
        // Cancel also parses the field, so a cancelled result can still carry an edited quantity;
        // only which tells the two apart.
        product.setQty(qty);

        args.putSerializable("ARG.product", product);

        sendResult(which, args);
    }     //onClick


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; both store the product under
        // ARG.product.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            try {
                // A value of another type fails the cast and the dialog is dismissed.
                product = (CstObjProductToKit) args.getSerializable("ARG.product");
            } catch (Exception err) {
                err.printStackTrace();
                dismiss();
            }
        }

    }    //onCreate


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_edit_qty, null, false);

        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        nameView.setText(product.getName());

        qtyEdit = (AppCompatEditText) view.findViewById(R.id.et_edit);
        // Products of type SET get the number filter and all others the quantity filter;
        // setFilters replaces any filters the layout defined.
        qtyEdit.setFilters(new InputFilter[]{ (product.getType().getProduct() == Enums.Products.SET) ?
                new LibNumberInputFilter() : new LibQtyInputFilter()});
        qtyEdit.setText(UtilsConverter.formatTrimmed(product.getQty()));

        TextView qtyWarning = (TextView) view.findViewById(R.id.tv_qty_warning);
        // The warning view in the quantity layout stays hidden in this dialog.
        qtyWarning.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_dlg_add_to_set));
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }    //onCreateDialog


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putSerializable("ARG.product", product);

        super.onSaveInstanceState(outState);

    }    //onSaveInstanceState
}
