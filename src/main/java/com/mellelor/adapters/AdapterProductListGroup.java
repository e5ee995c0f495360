/*
 * Feeds a RecyclerView with two stacked sections: products added at runtime take the first
 * positions as plain name rows, and the group list passed to the constructor follows them as
 * selectable rows. Positions at or past the number of added products map into the group list by
 * subtracting that number. One selected id is kept in selectedCode; tapping a row's check icon
 * sets or clears it and rebinds all rows, while a tap on the rest of a group row reports that
 * group's id to the listener passed in. The attached RecyclerView is remembered so a clicked view
 * can be turned back into an adapter position.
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
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterProductListGroup extends
    RecyclerView.Adapter
{
    //region Fields
    private List products = new ArrayList<>(       );
    /**
     * Group rows shown after the added products; when null, only the added products are counted.
     */
    private List groupItems;
    InternalClickListener clickListener ;
    final IntrOnRecyclerItemClickListener listener;

    /**
     * Id of the one selected group row; the check click clears the selection by setting it to an
     * empty string.
     */
    String selectedCode = "";
//endregion

    //region Getters count and Id and Views
    private int getHeaderCount()
    {
        return products.size();
    }
    /**
     * With 2 added products, positions 0 and 1 are header rows and position 2 is the first group
     * row.
     */
    private boolean isHeaderPosition(int position)
    {
        return position < getHeaderCount();
    }
    @Override
    public int getItemCount()
    {
        return this.groupItems == null
                ? products.size()
                : products.size() + this.groupItems.size();
    }
    @Override
    public int getItemViewType(int position)
    {
        // Type 1 is an added-product row and type 2 a group row; onCreateViewHolder and
        // onBindViewHolder switch on these same two values.
        if (isHeaderPosition(position)) return 1;
        return 2;
    }
    public void addProduct( CstObjProduct product ) {
        // Duplicates are rejected through equals, so adding the same product twice leaves the list
        // and the row count unchanged.
        if(!products.contains(product)){
            products.add(product);
            // Notifies at the new last header index; since header rows come before group rows,
            // every group row moves down by one position.
            notifyItemInserted(products.size()-1);
        }
    }
    public List getProducts() {
        return products;
    }
    public CstObjProduct getGroupProduct(int position)
    {
        // Example: with 2 added products, position 5 reads groupItems index 3; with no group list
        // the result is null.
        return this.groupItems == null
            ? null : (CstObjProduct) this.groupItems.get(position - getHeaderCount());
    }
    public String getSelectedCode() {
        return selectedCode;
    }
    public void setSelectedCode(String code){
        this.selectedCode = code;
        // A full refresh redraws the previously checked row as unchecked as well as the newly
        // checked one.
        notifyDataSetChanged();
    }
//endregion

    //region Construct and Initialization
    public AdapterProductListGroup(
        ArrayList items,
        IntrOnRecyclerItemClickListener clickListener
    )
    {
        // Stored by reference, so sortGroupItems reorders the caller's list as well.
        groupItems = items;
        listener = clickListener;
        this.clickListener = new InternalClickListener();
    }
    public void sortGroupItems(Comparator comparator)
    {
        // Sorted in place, then all rows are redrawn because any group position may have changed.
        Collections.sort( groupItems, comparator );
        notifyDataSetChanged();
    }
    //endregion

    //region Adapter Implement
    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder holder,
        int position )
    {
        // The type is recomputed from the position, so it has to match the type the holder was
        // created for.
        int viewType = getItemViewType( position );
        switch (viewType)
        {
            case 1:
                ViewHolderHeader headerHolder = (ViewHolderHeader) holder;
                headerHolder.bind((CstObjProduct) products.get(position));
                break;
            case 2:

                ViewHolderGroup groupHolder = (ViewHolderGroup) holder;
                groupHolder.bind(getGroupProduct(position));
                break;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    )
    {
        View v;
        switch (viewType)
        {
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate( R.layout.cst_list_item_in_progress,
                                parent,
                                false
                        );
                return new ViewHolderHeader(v);
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate( R.layout.list_el_group_select,
                                parent,
                                false
                        );
                // Only group rows get the row click listener; added-product rows are not clickable
                // through the adapter.
                v.setOnClickListener(clickListener);
                return new ViewHolderGroup(v);
        }
        // Reached only for a type other than 1 or 2, which getItemViewType never returns.
        return null;
    }
    //endregion

    //region ViewHolders
    private class ViewHolderGroup
            extends RecyclerView.ViewHolder
    {
        TextView nameView;
        ImageView checkView;

        CstObjProduct product = null;
        /**
         * Lets the anonymous check listener reach the adapter's selection state.
         */
        AdapterProductListGroup getOuterAdapter()
        {
            return AdapterProductListGroup.this;
        }
        public ViewHolderGroup( View itemView )
        {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            checkView = (ImageView) itemView.findViewById(R.id.iv_check);
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is changed at once, then setSelectedCode rebinds all rows, so a row
                    // checked earlier is unchecked by its own bind.
                    if(getOuterAdapter().selectedCode.equals(product.getId())){
                        checkView.setImageResource(R.drawable.ic_check_circle_unchecked_black_24dp);
                        checkView.setColorFilter(
                            ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive)
                        );
                        getOuterAdapter().setSelectedCode("");
                    }else{
                        checkView.setImageResource(R.drawable.ic_check_circle_checked_black_24dp);
                        checkView.setColorFilter(
                            ContextCompat.getColor(App.getContext(), R.color.clBaseBackground)
                        );
                        getOuterAdapter().setSelectedCode(product.getId());
                    }
                }
            });

        }
        public void bind( CstObjProduct product )
        {
            this.product = product;
            nameView.setText(product.getName());
            // The checked state comes only from comparing the bound id with selectedCode, so a
            // recycled holder never keeps a stale check.
            if(selectedCode.equals(this.product.getId())){
                checkView.setImageResource(R.drawable.ic_check_circle_checked_black_24dp);
                checkView.setColorFilter(
                    ContextCompat.getColor(App.getContext(), R.color.clBaseBackground)
                );
            }else{
                checkView.setImageResource(R.drawable.ic_check_circle_unchecked_black_24dp);
                checkView.setColorFilter(
                    ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive)
                );
            }

        }
    }
    /**
     * Holder for added-product rows; it only shows the name and has no click handling.
     */
    private class ViewHolderHeader
            extends RecyclerView.ViewHolder
    {
        CstObjProduct product = null;
        TextView nameView;

        public ViewHolderHeader(View itemView)
        {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);

        }
        public void bind( CstObjProduct product )
        {
            this.product = product;
            nameView.setText(product.getName());
        }
    }

    private class InternalClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // Clicks are ignored while no RecyclerView is attached or no listener was given.
            if (recyclerView == null || listener == null) return;
            // NO_POSITION comes back when the view's adapter position can't be resolved, and such
            // clicks are dropped.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            CstObjParrent go = getGroupProduct(position);
            if (go == null) return;
            // The second argument is the constant 1, not the row position; the group's id is
            // passed as the payload.
            listener.onItemClick( view, 1, go.getId() );
        }
    }
    //endregion

    //region RecyclerView
    RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView( RecyclerView recyclerView )
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the click listener can map a clicked view to its adapter position; cleared again
        // on detach.
        this.recyclerView = recyclerView;
    }
    @Override
    public void onDetachedFromRecyclerView( RecyclerView recyclerView )
    {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
    //endregion

}
