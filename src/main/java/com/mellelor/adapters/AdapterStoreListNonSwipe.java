/*
 * Shows stores in a RecyclerView as two-line rows with the name, the address when there is one,
 * and a default-store marker, and reports taps to an IntrOnRecyclerItemClickListener. Normal mode
 * and check mode share one bind path. In normal mode one row is highlighted by its background,
 * tracked through selectedId and the live selectedView. After setCheckedKeys, every row whose id
 * is in checkedKeys shows a selection view instead. Taps need the RecyclerView captured in
 * onAttachedToRecyclerView to turn a view into a position, and removeItem flags a store deleted,
 * saves it through SaveStoreJob, drops it from the list and tells the listener.
 */
package com.mellelor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveStoreJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdapterStoreListNonSwipe extends RecyclerView.Adapter {

    /**
     * A single listener instance is shared by every inflated row; it works out which row was
     * tapped from the view it receives.
     */
    InternalClickListener clickListener;
    final IntrOnRecyclerItemClickListener itemClickListener;

    RecyclerView recyclerView;
    /**
     * The list given to the constructor is held by reference, so removals made here also change
     * the caller's list.
     */
    List items;

    CstObjStore selectedStore = null;
    /**
     * While true, InternalClickListener ignores taps entirely: no listener call, no change to
     * selectedId or to the highlight.
     */
    boolean selectionLocked = false;
    /**
     * The row view currently painted with the selected background, kept so the next tap can
     * restore its base color; it is updated on tap and whenever a bind finds the row matching
     * selectedId.
     */
    public View selectedView;

    /**
     * Compared with each bound store's id to decide the highlight; set by taps and by
     * setSelectedId.
     */
    String selectedId = "";

    boolean checkMode = false; // to show checkboxes instead of selection
    /**
     * Ids of the stores shown as checked in check mode, filled by setCheckedKeys.
     */
    HashSet checkedKeys = new HashSet();

    public AdapterStoreListNonSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        clickListener = new InternalClickListener();
    }

    //===== RecyclerView part
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View adapterLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_twostring, parent, false);
        // Each row gets the listener once, at creation; recycled holders keep it, so binding never
        // has to attach it again.
        adapterLayout.setOnClickListener(clickListener);
        return new ViewHolderStore(adapterLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderStore viewHolder = (ViewHolderStore) holder;

        final CstObjStore storeToBind = (CstObjStore) items.get(position);

        viewHolder.bind(storeToBind);

        // In check mode only the selection view is toggled, and selectedView is left unchanged.
        if (checkMode) {
            viewHolder.applySelected(checkedKeys.contains(storeToBind.getId()));
        } else {
            boolean outSelected = selectedId.equals(storeToBind.getId());

            // if we load new data into adapter, we need to update selected view also
            if (viewHolder.applySelected(outSelected)) {
                selectedView = viewHolder.itemView;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CstObjStore getItem(int position) {
        return (CstObjStore) items.get(position);
    }

    public boolean hasSelection() {
        return selectedStore != null;
    }

    public void removeItem(int position) {
        // indexOf returns -1 for a store that is absent or null, so a removeSelected call with no
        // match passes this check and does nothing.
        if (position >= 0 && position < items.size()) {
            ((CstObjStore) items.get(position)).setDeleted(true);
            // The deleted flag is set before saving, so the saved record carries it.
            new SaveStoreJob(App.getContext(), (CstObjStore) items.get(position)).save();

            // A new CstObjStore is built from the item before removal, and the listener receives
            // it with position -1 once the row is gone.
            CstObjStore deletedStore = new CstObjStore((CstObjStore) items.get(position));
            items.remove(position);

            // Only the removal is signalled, and later rows shift up by one; removing position 2
            // of 5 moves the former positions 3 and 4 to 2 and 3.
            notifyItemRemoved(position);

            selectedStore = null;

            // With no attached RecyclerView the store is still saved and removed, but the listener
            // is not told.
            if (recyclerView != null && itemClickListener != null) {
                itemClickListener.onItemClick(null, -1, deletedStore);
            }
        }
    }

    public void removeSelected() {
        removeItem(items.indexOf(selectedStore));
    }

    public void setCheckedKeys(HashSet outKeys) {
        if (outKeys != null) {
            // A null argument leaves both the mode and the keys unchanged, and no method here
            // switches check mode back off.
            checkMode = true;

            checkedKeys.clear();

            for (Object objKey: outKeys) {
                // Each key is cast to String, so a set that holds any other type throws
                // ClassCastException partway through the copy.
                checkedKeys.add((String) objKey);
            }

            // A full rebind is needed because any row's checked state may have changed.
            notifyDataSetChanged();
        }
    }

    public void setSelectedId(String outId) {
        selectedId = outId;
        // Rebinds every row so that the highlight follows the new id; onBindViewHolder then
        // reassigns selectedView to the matching row.
        notifyDataSetChanged();
    }
    //----- RecyclerView part

    //===== RecyclerView attach/detach
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the click listener can map a tapped view to its adapter position; it is cleared
        // on detach, after which taps are ignored.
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
            if (recyclerView != null && itemClickListener != null) {
                final int position = recyclerView.
                        getChildAdapterPosition(view);

                final CstObjParrent clickedSupp = getItem(position);

                if (!selectionLocked) {
                    // The listener gets code 1 and the tapped store before selectedId and the
                    // highlight change.
                    itemClickListener.onItemClick(view, 1, clickedSupp);
                    selectedId = clickedSupp.getId();

                    if (!checkMode) {
                        // we need to de-select previously selected item
                        if (selectedView != null) {
                            // The labeled block lets a row without ll_top skip the recoloring with
                            // a break instead of a nested if.
                            End: { // set default background to previous selected view
                                LinearLayout selectedTopLayout = selectedView.findViewById(R.id.ll_top);
                                if (selectedTopLayout == null) break End;

                                selectedTopLayout.setBackgroundColor(
                                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
                            }
                        }

                        // The old view must be restored before selectedView is replaced; otherwise
                        // its highlight would stay painted alongside the new one.
                        selectedView = view;

                        End: { // select tapped view
                            LinearLayout currentTopLayout = view.findViewById(R.id.ll_top);
                            if (currentTopLayout == null) break End;

                            currentTopLayout.setBackgroundColor(
                                    ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect));
                        }
                    }

                    // another item was clicked: apply the pending removal of the selected one
                    if (selectedStore != null && !selectedStore.getId().equals(clickedSupp.getId())) {
                        removeSelected();
                    }
                }
            }
        }
    }
    //----- Listeners & listener classes

    //===== View holder
    private class ViewHolderStore extends RecyclerView.ViewHolder {
        CstObjStore store = null;

        View selectionView;

        LinearLayout topLayout;

        ImageView iconView;
        TextView subheadView;
        TextView captionView;

        ImageView defaultIcon;

        public ViewHolderStore(View itemView) {
            super(itemView);

            selectionView = itemView.findViewById(R.id.v_select);

            topLayout = (LinearLayout) itemView.findViewById(R.id.ll_top);

            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            subheadView = (TextView) itemView.findViewById(R.id.tv_subhead);
            captionView = (TextView) itemView.findViewById(R.id.tv_caption);

            defaultIcon = (ImageView) itemView.findViewById(R.id.iv_default);
        }

        /**
         * Returns outSelected unchanged, so onBindViewHolder can tell whether this row is now the
         * highlighted one.
         */
        public boolean applySelected(boolean outSelected) {
            if (checkMode) {
                selectionView.setVisibility(outSelected? View.VISIBLE : View.GONE);
            } else {
                topLayout.setBackgroundColor(
                        outSelected? ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
            }

            return outSelected;
        }

        public void bind(CstObjStore outStore) {
            store = outStore;

            iconView.setImageResource(R.drawable.nd_shop_new);

            if (store.isDefault()) {
                defaultIcon.setVisibility(View.VISIBLE);
            } else {
                defaultIcon.setVisibility(View.GONE);
            }

            subheadView.setText(store.getName());

            // TextUtils.isEmpty treats null and "" alike, so in either case the caption line is
            // hidden.
            if (TextUtils.isEmpty(store.getAddress())) {
                captionView.setVisibility(View.GONE);
            } else {
                captionView.setVisibility(View.VISIBLE);
            }

            captionView.setText(store.getAddress());
        }
    }
    //----- View holder
}
