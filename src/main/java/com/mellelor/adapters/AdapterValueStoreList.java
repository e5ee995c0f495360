/*
 * Shows a list of CstObjValueStore records in a RecyclerView, where the first entry is drawn as a
 * header with a selected count and every later entry as a store row with title, quantity, sale
 * price and cost price. The view type depends only on position: position 0 maps to type 0 and the
 * header layout, and all others map to type 1 and the row layout, so onCreateViewHolder and
 * onBindViewHolder must agree on these two codes. The header text depends on the adapter-wide
 * hideSelectHint flag, which is read at bind time. The RecyclerView is held between attach and
 * detach so that a click can be resolved to an adapter position.
 */
package com.mellelor.adapters;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjValueStore;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;

public class AdapterValueStoreList extends RecyclerView.Adapter {

    /**
     * The list is used as given and is raw-typed. Every element, including the header entry at
     * index 0, must be a CstObjValueStore, because binding casts each one.
     */
    ArrayList items;
    final IntrOnRecyclerItemClickListener itemClickListener;
    InternalItemClickListener internalClickListener;
    RecyclerView recyclerView = null;

    /**
     * Read only inside ViewHolderHeader.setSelectedCount, so a change affects only headers that
     * are bound or refreshed afterwards.
     */
    private boolean hideSelectHint = false;


    private class ViewHolderStore extends RecyclerView.ViewHolder {

        CstObjValueStore store;
        TextView titleView;
        TextView qtyView;
        TextView salePriceView;
        TextView costPriceView;

        public ViewHolderStore(View itemView) {
            super(itemView);
            store = null;
            titleView = itemView.findViewById(R.id.tv_title);
            qtyView = itemView.findViewById(R.id.tv_qty);
            salePriceView = itemView.findViewById(R.id.tv_sale_price);
            costPriceView = itemView.findViewById(R.id.tv_cost_price);
        }

        public void bind(CstObjValueStore s) {
            store = s;
            // An empty store name gets the title_qty_all string. Any other name is placed into the
            // title_in_store string.
            titleView.setText(s.getStoreName().isEmpty() ? App.getContext().getString(R.string.title_qty_all) : App.getContext().getString(R.string.title_in_store, store.getStoreName()));
            // The quantity is formatted with 3 decimal digits and the pcs unit, and both prices
            // are formatted with 2.
            qtyView.setText(UtilsConverter.formatNumberWithUnit(store.getQty().doubleValue(), 3, App.getContext().getString(R.string.unit_pcs)));
            salePriceView.setText(UtilsConverter.formatCurrencyDigits(store.getSalePrice().doubleValue(), 2));
            costPriceView.setText(UtilsConverter.formatCurrencyDigits(store.getCostPrice().doubleValue(), 2));
        }
    }


    private class ViewHolderHeader extends RecyclerView.ViewHolder {

        CstObjValueStore store;
        View headerLayout;
        TextView selectedCountView;
        Double selectedCount;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            store = null;
            selectedCount = 0d;
            headerLayout = itemView.findViewById(R.id.ll_header);
            selectedCountView = itemView.findViewById(R.id.tv_selectedCount);
        }


        public void refresh() {
            setSelectedCount(selectedCount);
        }

        public void setSelectedCount(Double selectedCount) {
            this.selectedCount = selectedCount;
            // The count is formatted with no decimals and wrapped in <b> tags, which is why the
            // final string goes through Html.fromHtml instead of plain setText.
            String mainMess = App.getContext().getString(R.string.title_select_pcs_numbers1, "<b>" + UtilsConverter.formatNumberWithUnit(this.selectedCount.doubleValue(), 0, "") + "</b>");
            // With hideSelectHint set, only the first message is shown. Otherwise the second hint
            // string is appended after a space.
            String strContent = hideSelectHint ? mainMess : mainMess + " " + App.getContext().getString(R.string.title_select_pcs_numbers2);
            selectedCountView.setText(Html.fromHtml(strContent));
        }

        public void bind(CstObjValueStore _store) {
            store = _store;
            // The header's count comes from the quantity of the item at position 0.
            selectedCount = store.getQty();
            refresh();
        }

    }


    public AdapterValueStoreList(ArrayList _items, final IntrOnRecyclerItemClickListener _itemClickListener) {
        this.items = _items;
        this.itemClickListener = _itemClickListener;
        internalClickListener = new InternalItemClickListener();
    }


    /**
     * Only index 0 counts as the header, so whatever element is first in the list is always drawn
     * with the header layout.
     */
    private boolean isHeaderPosition(int index) {
        return index == 0;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    public CstObjValueStore getItem(int index) {
        return (CstObjValueStore) items.get(index);
    }


    /** Info for a subgroup: the header shows the count without the selection hint. */
    public void setShowSubgroup(boolean showSubgroup) {
        setHideSelectHint(showSubgroup);
    }

    public void setHideSelectHint(boolean b) {
        hideSelectHint = b;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Log.v("AAA", "onBindViewHolder>>" + i);
        switch (getItemViewType(i)) {
            case 0://header
                ViewHolderHeader headerView = (ViewHolderHeader) viewHolder;
                headerView.bind((CstObjValueStore) items.get(i));
                break;

            case 1:
                ViewHolderStore storeView = (ViewHolderStore) viewHolder;
                storeView.bind((CstObjValueStore) items.get(i));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case 0://type header
                View layout0 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_el_value_store_header, viewGroup, false);
                layout0.setOnClickListener(internalClickListener);
                return new ViewHolderHeader(layout0);

            case 1:
                View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_el_value_store, viewGroup, false);
                layout.setOnClickListener(internalClickListener);
                return new ViewHolderStore(layout);
        }

        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }


    /**
     * Looks up the clicked view's adapter position through the attached RecyclerView and passes
     * that position and its item to the listener. It does nothing while detached or when no
     * listener was given.
     */
    private class InternalItemClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            if (recyclerView != null && itemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(v);
                if (position == RecyclerView.NO_POSITION) return;
                CstObjValueStore obj = (CstObjValueStore) getItem(position);
                itemClickListener.onItemClick(v, position, obj);
            }
        }
    }


}
