/*
 * Shows register entries in a RecyclerView and highlights one row, or marks checked ids when
 * multi-select is on. Each row binds the name, store, users and a rounded, currency-formatted sum.
 * One shared click listener finds the tapped row's position at click time and reports the item to
 * the supplied listener. It then moves the highlight by recolouring the previous and new row views
 * directly instead of rebinding them. Deleting a row flags the register as deleted, saves it
 * through SaveRegisterJob, removes it from the list and reports a copy of it to the listener.
 */
package com.mellelor.adapters;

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
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveRegisterJob;
import com.mellelor.utils.UtilsConverter;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AdapterRegisterListSwipe extends RecyclerView.Adapter<AdapterRegisterListSwipe.ViewHolderRegister> {

    /**
     * Set while attached so the click listener can map a tapped view back to an adapter position;
     * after detaching it is null, and taps and delete notifications then do nothing.
     */
    private RecyclerView recyclerView;
    /**
     * Cleared by deleteItem; hasSelection reports whether it is non-null, and the click handler
     * compares its id with the tapped item's id.
     */
    private CstObjRegister selectedItem;
    /**
     * Row view currently painted with the select colour in single-select mode; its background is
     * reset when another row is tapped.
     */
    private View selectedView;
    /**
     * While true, the click listener ignores taps.
     */
    private boolean swiping = false;
    /**
     * Id of the highlighted item in single-select mode; each item's id is compared with it on
     * bind, so the highlight survives recycling and rebinding.
     */
    private String selectedId = "";
    private boolean multiSelect = false;
    /**
     * Ids shown as checked when multiSelect is on; bind uses this set instead of selectedId.
     */
    private HashSet checkedIds = new HashSet<>();
    /**
     * Holds the caller's ArrayList itself rather than a copy, so deleteItem and sortItems change
     * the caller's list too.
     */
    private List items;
    private final IntrOnRecyclerItemClickListener itemClickListener;
    private InternalClickListener clickListener;

    public AdapterRegisterListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.clickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, but deleteItem and sortItems still need a non-null
        // list.
        return items != null ? items.size() : 0;
    }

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

    /**
     * Casts the raw list element, so it throws if the position is out of range or the element is
     * not a CstObjRegister.
     */
    public CstObjRegister getItemAt(int position) {
        return (CstObjRegister) items.get(position);
    }

    public boolean hasSelection() {
        return selectedItem != null;
    }

    @Override
    public void onBindViewHolder(final ViewHolderRegister holder, int position) {
        final CstObjRegister item = (CstObjRegister) items.get(position);
        holder.bind(item);
        // Each bind applies only one selection style: the checked-id marker in multi-select mode,
        // otherwise the background colour.
        if (multiSelect) {
            holder.setSelected(checkedIds.contains(item.getId()));
        } else {
            // setSelected returns its argument, so a matching row also becomes selectedView, and a
            // later tap can un-highlight it.
            if (holder.setSelected(selectedId.equals(item.getId()))) {
                selectedView = holder.itemView;
            }
        }
    }

    @Override
    public ViewHolderRegister onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_register, parent, false);
        // One listener instance serves every row and finds the row from its view at click time, so
        // nothing needs rewiring when a holder is rebound.
        view.setOnClickListener(clickListener);
        return new ViewHolderRegister(view);
    }

    /**
     * Out-of-range positions are ignored, such as -1 from deleteSelected when nothing is selected.
     */
    public void deleteItem(int position) {
        if ((position >= 0) && (position < items.size())) {
            ((CstObjRegister) items.get(position)).setDeleted(true);
            // The deleted flag is set before saving, so the saved record carries it.
            new SaveRegisterJob(App.getAppContext(), ((CstObjRegister) items.get(position))).save();
            // The copy is taken before removal, so the listener still gets the item's data after
            // it has left the list.
            CstObjRegister temp = new CstObjRegister(((CstObjRegister) items.get(position)));
            items.remove(position);
            // Only this row is animated out; later rows shift down by one, so removing position 2
            // of 5 makes the old position 3 the new position 2.
            notifyItemRemoved(position);
            selectedItem = null;
            if (recyclerView != null && itemClickListener != null) {
                    // The listener gets a null view and position -1 together with the copy,
                    // instead of a tapped row.
                    itemClickListener.onItemClick(null, -1, temp);
            }
        }
    }

    /**
     * indexOf compares with equals; a null selectedItem gives -1 here unless the list holds a
     * null, so nothing is deleted.
     */
    public void deleteSelected() {
        deleteItem(items.indexOf(selectedItem));
    }

    /**
     * Reorders the shared list in place with the caller's comparator; since any position may move,
     * the whole list is redrawn.
     */
    public void sortItems(Comparator comparator) {
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    class ViewHolderRegister extends RecyclerView.ViewHolder {
        private SwipeLayout swipeLayout;
        private View selectView;
        private LinearLayout topLayout;
        private TextView nameText;
        private TextView storeText;
        private TextView userText;
        private TextView sumText;
        private RelativeLayout bottomLeftLayout;
        private TextView descriptionText;
        private TextView cancelText;
        private ImageView actionIcon;
        private CstObjRegister item;

        ViewHolderRegister(View view){
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_side_layout);
            selectView = view.findViewById(R.id.v_select);
            topLayout = (LinearLayout) view.findViewById(R.id.ll_top);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            storeText = (TextView) itemView.findViewById(R.id.tv_store);
            userText = (TextView) itemView.findViewById(R.id.tv_user);
            sumText = (TextView) itemView.findViewById(R.id.tv_sum);
            bottomLeftLayout = (RelativeLayout) view.findViewById(R.id.ll_bottom_left);
            descriptionText = (TextView) view.findViewById(R.id.tv_action_description);
            cancelText = (TextView) view.findViewById(R.id.tv_action_cancel);
            actionIcon = (ImageView) view.findViewById(R.id.iv_action);
        }

        /**
         * Returns the row to its plain, collapsed look: no check marker, base background, action
         * icon shown, and description and cancel texts hidden.
         */
        public void reset() {
            item = null;
            selectView.setVisibility(View.GONE);
            topLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            actionIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        /**
         * Resets first so a recycled holder does not keep the previous item's selection or
         * revealed action state; with a null item only the reset applies and the old texts remain.
         */
        public void bind(CstObjRegister item) {
            reset();
            this.item = item;
            if (this.item != null) {
                nameText.setText(this.item.getName());
                storeText.setText(this.item.getStoreName());
                sumText.setText(UtilsConverter.formatCurrency(UtilsConverter.round2(this.item.getMoney())));
                userText.setText(this.item.getUsersText());
            }
            actionIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        /**
         * Applies the selection in the adapter's current mode and returns the same flag, so a
         * caller can test and act in one step.
         */
        public boolean setSelected(boolean selected) {
            if (multiSelect) {
                selectView.setVisibility(selected ? View.VISIBLE : View.GONE );
            } else {
                topLayout.setBackgroundColor(selected ? ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            }
            return selected;
        }
    }

    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Taps before attaching, or with no listener, do nothing.
            if (recyclerView != null && itemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(view);
                // NO_POSITION comes back when the view has no current adapter position, for
                // example while it is being removed; such taps are dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                CstObjParrent item = getItemAt(position);
                if (!swiping) {
                    itemClickListener.onItemClick(view, 1, item);
                    selectedId = item.getId();
                    if (!multiSelect) {
                        // The previously painted row is reset to the base colour before the tapped
                        // one is painted, so only one row looks selected.
                        if (selectedView != null) {
                            LinearLayout temp = (LinearLayout) selectedView.findViewById(R.id.ll_top);
                            if (temp != null) {
                                temp.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
                            }
                        }
                        selectedView = view;
                        LinearLayout temp = (LinearLayout) selectedView.findViewById(R.id.ll_top);
                        if (temp != null) {
                            temp.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect));
                        }
                    }
                    // Tapping a row whose item differs from the one held in selectedItem removes
                    // that held item through deleteSelected.
                    if (selectedItem != null && !selectedItem.getId().equals(item.getId())) {
                        deleteSelected();
                    }
                }
            }
        }
    }
}
