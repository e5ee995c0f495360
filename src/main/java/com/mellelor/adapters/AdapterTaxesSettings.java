/*
 * Lists tax entries in a RecyclerView, each row showing a title, a labelled code and a formatted
 * rate. Every tap goes to an IntrOnRecyclerItemClickListener with the tapped view, its adapter
 * position and the V4ItemTax. No selection or check state is kept. The RecyclerView captured in
 * onAttachedToRecyclerView, and cleared on detach, is what turns a tapped view into a position.
 */
package com.mellelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;
import java.util.List;

public class AdapterTaxesSettings extends RecyclerView.Adapter {

    InternalClickListener clickListener;
    protected final IntrOnRecyclerItemClickListener itemClickListener;

    RecyclerView recyclerView;
    /**
     * Held by reference, so the caller's list and the adapter's list are the same.
     */
    List items;

    public AdapterTaxesSettings(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        clickListener = new InternalClickListener();
    }

    //===== RecyclerView part
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View adapterLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_taxes_settings, parent, false);
        // The one shared click listener is attached at creation, so rebinding a recycled holder
        // never has to attach it again.
        adapterLayout.setOnClickListener(clickListener);
        return new ViewHolderTax(adapterLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderTax viewHolder = (ViewHolderTax) holder;
        final V4ItemTax itemToBind = (V4ItemTax) items.get(position);
        // No reset is needed before binding, because bind overwrites all three texts on every
        // call.
        viewHolder.bind(itemToBind);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public V4ItemTax getItem(int position) {
        return (V4ItemTax) items.get(position);
    }
    //----- RecyclerView part

    //===== RecyclerView attach/detach
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
    //----- RecyclerView attach/detach

    //===== Listeners & listener classes
    private class InternalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Taps are dropped while the adapter is detached or when no listener was given.
            if (recyclerView != null && itemClickListener != null) {
                final int position = recyclerView.
                        getChildAdapterPosition(view);
                final V4ItemTax clickedTax = getItem(position);
                // The second argument here is the actual adapter position of the tapped row.
                itemClickListener.onItemClick(view, position, clickedTax);
            }
        }
    }
    //----- Listeners & listener classes

    //===== View holder
    private class ViewHolderTax extends RecyclerView.ViewHolder {
        V4ItemTax tax = null;

        ImageView iconView;

        TextView titleView;
        TextView codeView;
        TextView rateView;

        public ViewHolderTax(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            codeView = itemView.findViewById(R.id.tv_code);
            rateView = itemView.findViewById(R.id.tv_rate);

            iconView = itemView.findViewById(R.id.iv_icon);
            // The tint is applied once per holder, since every row uses the same color; the null
            // check lets a layout without iv_icon still bind.
            if (iconView != null) {
                iconView.setColorFilter(
                        ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            }
        }

        public void bind(V4ItemTax outTax) {
            tax = outTax;

            titleView.setText(tax.getTitle());
            // An empty code is shown as the em-dash string, so the text after the colon is never
            // blank; getCode() must return a non-null value, because isEmpty is called on it.
            codeView.setText(App.getRes().getString(R.string.dtl_taxes_code) + ": " +
                    (tax.getCode().isEmpty()? App.getRes().getString(R.string.smb_em_dash) : tax.getCode()));
            // The rate is formatted by UtilsConverter.formatNumberWithUnit with 2 and a percent
            // sign as the unit.
            rateView.setText(UtilsConverter.formatNumberWithUnit(tax.getRate(), 2, "%"));
        }
    }
    //----- View holder
}
