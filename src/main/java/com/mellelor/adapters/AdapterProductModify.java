/*
 * Lists product modifications with their title, code, barcode, SKU and starting balance, and
 * reports taps to an optional listener. One shared click listener serves every row. It maps a
 * tapped view back to its position through the RecyclerView, which the adapter holds only while
 * attached. When the adapter is detached or has no listener, taps do nothing and the action icon
 * is hidden.
 */
package com.mellelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;
import java.util.List;

public class AdapterProductModify extends RecyclerView.Adapter {
    /**
     * Elements are cast to V4ProductModify whenever they are read, so any other element type fails
     * in getItem or in binding.
     */
    List items;
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; the click
     * listener needs it to resolve positions.
     */
    RecyclerView recyclerView;
    final IntrOnRecyclerItemClickListener itemClickListener;
    /**
     * A single instance is shared by every inflated row.
     */
    InternalClickListener internalClickListener;

    public AdapterProductModify(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.internalClickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public V4ProductModify getItem(int position) {
        return (V4ProductModify) items.get(position);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderModify typedHolder = (ViewHolderModify) holder;
        V4ProductModify product = (V4ProductModify) items.get(position);
        typedHolder.bind(product);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, and viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_modify, parent, false);
        view.setOnClickListener(internalClickListener);
        return new ViewHolderModify(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }




    private class ViewHolderModify extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView codeText;
        TextView barcodeText;
        TextView articleText;
        TextView qtyText;
        ImageView actionIcon;
        // данные
        V4ProductModify product = null;

        public ViewHolderModify(View view) {
            super(view);
            titleText = view.findViewById(R.id.tv_title);
            codeText = view.findViewById(R.id.tv_code);
            barcodeText = view.findViewById(R.id.tv_bc);
            articleText = view.findViewById(R.id.tv_sku);
            qtyText = view.findViewById(R.id.tv_qty);
            actionIcon = view.findViewById(R.id.iv_action);
        }

        public void bind(V4ProductModify product) {
            this.product = product;
            titleText.setText(this.product.getTitle());
            // Each line is the label string, then ": ", then the value, or an em dash when the
            // value is empty.
            codeText.setText(App.getAppResources().getString(R.string.dtl_product_code) + ": " + (this.product.getCode().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : this.product.getCode()));
            barcodeText.setText(App.getAppResources().getString(R.string.dtl_barcode) + ": " + (this.product.getBarcode().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : this.product.getBarcode()));
            articleText.setText(App.getAppResources().getString(R.string.dtl_article) + ": " + (this.product.getSku().isEmpty() ? App.getAppResources().getString(R.string.smb_em_dash) : this.product.getSku()));
            // The starting quantity is shown with three decimals and the modification's unit.
            qtyText.setText(App.getAppResources().getString(R.string.title_qty_balance_start) + ": " + UtilsConverter.formatDecimalWithUnit(this.product.getStartQty(), 3, this.product.getUnit()));
            // действие иконка
            actionIcon.setVisibility(itemClickListener == null ? View.GONE : View.VISIBLE);
        }
    }

    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing while the adapter is detached, because the view's position cannot be
            // resolved without the RecyclerView.
            if ((recyclerView != null) && (itemClickListener != null)) {
                int itemPosition = recyclerView.getChildAdapterPosition(view);
                // A view that is being removed or is not yet laid out has no adapter position, so
                // the tap is dropped.
                if (itemPosition == RecyclerView.NO_POSITION) return;
                V4ProductModify item = getItem(itemPosition);
                // The second argument is the constant 1 and not itemPosition; the tapped
                // modification is passed as the third argument.
                itemClickListener.onItemClick(view, 1, item);
            }
        }
    }
}
