/*
 * Lists suppliers in a RecyclerView whose rows can be swiped to reveal a left-side action panel,
 * with the same tap highlight and check mode as a plain list. Swiping a row open makes its
 * supplier the pending selectedSupplier, which the listener hears about with code -1. Closing that
 * same row, by swiping back or by tapping the panel, reports code 0 and cancels it. The pending
 * supplier is flagged deleted, saved through SaveSupplierJob and removed when a different row is
 * swiped open or closed, or when a different row is tapped. selectionLocked is raised when a swipe
 * starts opening and blocks taps until the panel has opened or closed.
 */
package com.mellelor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveSupplierJob;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AdapterSupplierListSwipe extends RecyclerView.Adapter {

    /**
     * A single listener instance is shared by all rows and works out the tapped row from the view
     * it receives.
     */
    InternalClickListener clickListener;
    final IntrOnRecyclerItemClickListener itemClickListener;

    RecyclerView recyclerView;
    /**
     * Held by reference, so removals and sortItems also change the caller's list.
     */
    List items;

    /**
     * The supplier whose row is swiped open and awaits its action, or null when no panel is open;
     * onOpen sets it, and onClose and removeItem clear it.
     */
    private CstObjSupplier selectedSupplier = null;
    /**
     * True from onStartOpen until onOpen or onClose runs; meanwhile taps are ignored, and onOpen
     * acts only while it is set.
     */
    boolean selectionLocked = false;
    /**
     * The row view currently painted as selected, kept so the next tap can restore its base color.
     */
    public View selectedView;

    String selectedId = "";

    boolean checkMode = false; // to show checkboxes instead of selection
    /**
     * Ids shown as checked in check mode, filled by setCheckedKeys.
     */
    HashSet checkedKeys = new HashSet();

    public AdapterSupplierListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        clickListener = new InternalClickListener();
    }

    //===== RecyclerView part
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View adapterLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_simple_twostring, parent, false);
        adapterLayout.setOnClickListener(clickListener);
        return new ViewHolderSupplier(adapterLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolderSupplier viewHolder = (ViewHolderSupplier) holder;
        final CstObjSupplier supplierToBind = (CstObjSupplier) items.get(position);

        // Holders are recycled, so every view goes back to its default state before this supplier
        // is bound.
        viewHolder.reset();

        // set delayed swipe action
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The left drag edge reveals ll_bottom_left beneath the row in LayDown mode; this is set
        // again on every bind.
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.ll_bottom_left));

        // Drops the listener added by an earlier bind of this holder; without this, rebinds would
        // stack listeners and each callback would run once per past binding.
        viewHolder.swipeLayout.removeAllSwipeListener();
        // The callbacks read viewHolder.supplier when they fire, so they act on whichever supplier
        // the holder is bound to at swipe time.
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
                // block view click during swipe action
                selectionLocked = true;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Only an open that began with onStartOpen is processed; a repeated onOpen for the
                // same swipe finds the lock already cleared and returns.
                if (!selectionLocked) return;

                // action panel shown, unlock view click
                selectionLocked = false;

                viewHolder.actionIcon.setVisibility(View.GONE);
                viewHolder.actionDescView.setVisibility(View.VISIBLE);
                viewHolder.cancelActionView.setVisibility(View.VISIBLE);

                // The earlier pending supplier is removed before selectedSupplier is reassigned;
                // removeItem clears selectedSupplier, so in the reverse order the newly opened
                // supplier would be removed instead.
                if (selectedSupplier != null && !selectedSupplier.getId().equals(viewHolder.supplier.getId())) {
                    removeSelected();
                }

                selectedSupplier = viewHolder.supplier;
                if (recyclerView != null && itemClickListener != null) {
                    // The listener gets code -1 with the supplier whose panel just opened.
                    itemClickListener.onItemClick(null, -1, selectedSupplier);
                }

            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewHolder.actionIcon.setVisibility(View.VISIBLE);
                viewHolder.actionDescView.setVisibility(View.GONE);
                viewHolder.cancelActionView.setVisibility(View.GONE);

                // Closing the row that holds the pending action reports code 0 for it; that
                // supplier is not deleted.
                if (selectedSupplier != null && selectedSupplier.getId().equals(viewHolder.supplier.getId()) && recyclerView != null && itemClickListener != null) {
                    itemClickListener.onItemClick(null, 0, selectedSupplier);
                }

                // Closing some other row applies the pending removal: with A open and pending, a
                // close on row B deletes A.
                if (selectedSupplier != null && !selectedSupplier.getId().equals(viewHolder.supplier.getId())) {
                    removeSelected();
                }

                // Cleared only after both checks above, since they compare against it; the lock is
                // reset too, in case the swipe closed without ever reaching onOpen.
                selectedSupplier = null;
                selectionLocked = false;
            }
        });

        // Tapping the revealed panel closes the swipe, which runs onClose and, for the pending
        // row, reports code 0.
        viewHolder.leftActionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close(); // cancel the pending action by closing the swipe
            }
        });

        // This binds the same item as supplierToBind.
        viewHolder.bind((CstObjSupplier) items.get(position));

        // In check mode only the selection view is toggled, and selectedView is left unchanged.
        if (checkMode) {
            viewHolder.applySelected(checkedKeys.contains(supplierToBind.getId()));
        } else {
            boolean outSelected = selectedId.equals(supplierToBind.getId());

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

    /**
     * Sorts the shared list in place, so the caller's list is reordered too, then rebinds every
     * row because any of them may have moved.
     */
    public void sortItems(Comparator comparison) {
        Collections.sort(items, comparison);
        notifyDataSetChanged();
    }

    public CstObjSupplier getItem(int position) {
        return (CstObjSupplier) items.get(position);
    }

    public boolean hasSelection() {
        return selectedSupplier != null;
    }

    public void removeItem(int position) {
        // indexOf returns -1 for a supplier that is absent or null, so a removeSelected call with
        // no match does nothing here.
        if (position >= 0 && position < items.size()) {
            ((CstObjSupplier) items.get(position)).setDeleted(true);
            // The deleted flag is set before saving, so the saved record carries it.
            new SaveSupplierJob(App.getContext(), (CstObjSupplier) items.get(position)).save();

            // The listener receives a new CstObjSupplier built from the removed item, with code
            // -1, after the row is gone.
            CstObjSupplier deletedSupp = new CstObjSupplier((CstObjSupplier) items.get(position));
            items.remove(position);

            // Only the removal is signalled; the rows after it shift up by one position.
            notifyItemRemoved(position);

            // Clears the pending action after any removal, so hasSelection returns false.
            selectedSupplier = null;

            if (recyclerView != null && itemClickListener != null) {
                itemClickListener.onItemClick(null, -1, deletedSupp);
            }
        }
    }

    public void removeSelected() {
        removeItem(items.indexOf(selectedSupplier));
    }

    public void setCheckedKeys(HashSet outKeys) {
        if (outKeys != null) {
            // A null argument changes nothing, and no method here turns check mode back off.
            checkMode = true;

            checkedKeys.clear();

            for (Object objKey: outKeys) {
                // Each key is cast to String; a set that holds any other type throws
                // ClassCastException.
                checkedKeys.add((String) objKey);
            }

            notifyDataSetChanged();
        }
    }

    public void setSelectedId(String outId) {
        // Rebinds all rows so the highlight follows the new id, and selectedView is reassigned
        // during the bind.
        selectedId = outId;
        notifyDataSetChanged();
    }
    //----- RecyclerView part

    //===== RecyclerView attach/detach
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so taps can be mapped to adapter positions; while it is null, taps and removal
        // notices do not reach the listener.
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
                // A view that no longer maps to an item, for example one being removed, yields
                // NO_POSITION (-1); getItem(-1) would throw, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) return;

                final CstObjParrent clickedSupp = getItem(position);

                // Taps made while a swipe is opening are ignored completely.
                if (!selectionLocked) {
                    // The listener gets code 1 and the tapped supplier before selectedId and the
                    // highlight change.
                    itemClickListener.onItemClick(view, 1, clickedSupp);
                    selectedId = clickedSupp.getId();

                    if (!checkMode) {
                        // we need to de-select previously selected item
                        if (selectedView != null) {
                            // The labeled block lets a row without ll_top skip the recoloring with
                            // a break.
                            End: { // set default background to previous selected view
                                LinearLayout selectedTopLayout = selectedView.findViewById(R.id.ll_top);
                                if (selectedTopLayout == null) break End;

                                selectedTopLayout.setBackgroundColor(
                                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
                            }
                        }

                        // The previous view is restored before this assignment; otherwise two rows
                        // would stay highlighted.
                        selectedView = view;

                        End: { // select tapped view
                            LinearLayout currentTopLayout = view.findViewById(R.id.ll_top);
                            if (currentTopLayout == null) break End;

                            currentTopLayout.setBackgroundColor(
                                    ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect));
                        }
                    }

                    // another item was clicked: apply the pending removal of the selected one
                    if (selectedSupplier != null && !selectedSupplier.getId().equals(clickedSupp.getId())) {
                        removeSelected();
                    }
                }
            }
        }
    }
    //----- Listeners & listener classes

    //===== View holder
    private class ViewHolderSupplier extends RecyclerView.ViewHolder {
        CstObjSupplier supplier = null;

        View selectionView;

        LinearLayout topLayout;

        ImageView iconView;
        TextView subheadView;
        TextView captionView;

        ImageView defaultIcon;

        SwipeLayout swipeLayout;
        RelativeLayout leftActionLayout;

        TextView actionDescView;
        TextView cancelActionView;

        ImageView actionIcon;

        public ViewHolderSupplier(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_side_layout);

            selectionView = itemView.findViewById(R.id.v_select);

            topLayout = (LinearLayout) itemView.findViewById(R.id.ll_top);

            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            subheadView = (TextView) itemView.findViewById(R.id.tv_subhead);
            captionView = (TextView) itemView.findViewById(R.id.tv_caption);

            defaultIcon = (ImageView) itemView.findViewById(R.id.iv_default);

            leftActionLayout = itemView.findViewById(R.id.ll_bottom_left);

            actionDescView = itemView.findViewById(R.id.tv_action_description);
            cancelActionView = itemView.findViewById(R.id.tv_action_cancel);

            actionIcon = itemView.findViewById(R.id.iv_action);
        }

        /**
         * Restores every view to the state that bind and applySelected expect, including hiding
         * the panel texts that an open swipe left visible.
         */
        public void reset() {
            supplier = null;

            selectionView.setVisibility(View.GONE);
            topLayout.setBackgroundColor(
                    ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));

            iconView.setImageResource(R.drawable.nd_partners);
            subheadView.setText(null);

            captionView.setVisibility(View.VISIBLE);
            captionView.setText(null);
            defaultIcon.setVisibility(View.GONE);

            actionIcon.setVisibility(View.VISIBLE);
            actionDescView.setVisibility(View.GONE);
            cancelActionView.setVisibility(View.GONE);
        }

        /**
         * Returns outSelected unchanged, so onBindViewHolder can tell whether this row became the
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

        public void bind(CstObjSupplier outSupp) {
            supplier = outSupp;

            // The actual address wins; the legal address is used only when the actual one is null
            // or empty. With an empty actual address and a non-empty legal one, the legal one is
            // shown; if both are empty, the caption is hidden.
            String address = supplier.getActualAddress();
            if (TextUtils.isEmpty(address)) {
                address = supplier.getLegalAddress();
            }

            iconView.setImageResource(R.drawable.nd_partners);

            if (supplier.isDefault()) {
                defaultIcon.setVisibility(View.VISIBLE);
            } else {
                defaultIcon.setVisibility(View.GONE);
            }

            subheadView.setText(supplier.getName());

            if (TextUtils.isEmpty(address)) {
                captionView.setVisibility(View.GONE);
            } else {
                captionView.setVisibility(View.VISIBLE);
            }

            captionView.setText(address);

            // Puts the action panel in its closed look, matching a row that has not been swiped.
            actionIcon.setVisibility(View.VISIBLE);
            actionDescView.setVisibility(View.GONE);
            cancelActionView.setVisibility(View.GONE);
        }
    }
    //----- View holder
}
