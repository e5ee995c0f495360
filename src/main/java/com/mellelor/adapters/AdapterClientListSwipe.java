/*
 * Shows clients in a RecyclerView where a row can be swiped from the left edge to reveal an action
 * panel, and deletion runs through a single pending client. Opening a swipe makes that client the
 * pending selectedClient and reports it to the listener with code -1. Opening another row, closing
 * a different row, or tapping another row calls removeSelected. removeSelected flags the pending
 * client deleted, saves it with SaveClientJob and drops it from the list, while closing the
 * pending row itself reports code 0. Unlike accounts, clients of any type can be removed.
 */
package com.mellelor.adapters;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveClientJob;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AdapterClientListSwipe extends RecyclerView.Adapter {
    RecyclerView recyclerView;
    /**
     * Client whose row is swiped open and waiting, or null; removeSelected acts on it.
     */
    CstObjClient selectedClient = null;
    /**
     * Set by onStartOpen and cleared by onOpen or onClose; taps are ignored while it is true.
     */
    boolean swipeOpen = false;
    /**
     * Id of the highlighted client outside selection mode.
     */
    String filterText = "";
    /**
     * Once setSelectedIds turns this on, rows show the selectView marker instead of a background
     * highlight.
     */
    boolean selectionMode = false;
    HashSet selectedIds = new HashSet();
    List<CstObjClient> clients;
    final IntrOnRecyclerItemClickListener itemClickListener;
    /**
     * Root view of the highlighted row, kept so a later tap can reset its background.
     */
    public View selectedView;
    InternalClickListener internalClickListener;

    /**
     * Keeps the row's views and the client last bound, which the swipe callbacks compare with the
     * pending client.
     */
    private class ViewHolderClient extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        View selectView;
        LinearLayout topLayout;
        ImageView icon;
        TextView subheadText;
        TextView captionText;
        ImageView defaultIcon;
        RelativeLayout bottomLeftLayout;
        TextView descriptionText;
        TextView cancelText;
        ImageView actionIcon;
        CstObjClient client = null;

        public ViewHolderClient(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_side_layout);
            selectView = itemView.findViewById(R.id.v_select);
            topLayout = itemView.findViewById(R.id.ll_top);
            icon = itemView.findViewById(R.id.iv_icon);
            subheadText = itemView.findViewById(R.id.tv_subhead);
            captionText = itemView.findViewById(R.id.tv_caption);
            defaultIcon = itemView.findViewById(R.id.iv_default);
            bottomLeftLayout = itemView.findViewById(R.id.ll_bottom_left);
            descriptionText = itemView.findViewById(R.id.tv_action_description);
            cancelText = itemView.findViewById(R.id.tv_action_cancel);
            actionIcon = itemView.findViewById(R.id.iv_action);
        }

        /**
         * Every view a previous client could have changed is set again because holders are reused:
         * the icon is chosen by person or other type, the default marker is shown or hidden, and
         * the panel returns to its closed look.
         */
        public void bind(CstObjClient client) {
            this.client = client;

            int iconId = client.getClientType().getType() == Enums.Clients.PERSON ? R.drawable.nd_clients_new : R.drawable.ic_business_center_black_24dp;
            icon.setImageResource(iconId);

            if (this.client.isDefault()) {
                defaultIcon.setVisibility(View.VISIBLE);
            } else {
                defaultIcon.setVisibility(View.GONE);
            }

            subheadText.setText(this.client.getName());

            // Discount is treated as a percent number and divided by 100 before formatting, for
            // example 15 becomes 0.15 and is shown with two decimals. A zero discount is drawn in
            // the faint colour, and the caption is hidden for bonus-loyalty clients.
            captionText.setText(UtilsConverter.formatPercent(this.client.getDiscount().doubleValue() / 100.0, 2));
            captionText.setTextColor(this.client.getDiscount().doubleValue() == 0.0 ? ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12) : ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            captionText.setVisibility(this.client.isBonusLoyalty() ? View.GONE : View.VISIBLE);
            actionIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        /**
         * Draws the selection the way the current mode uses and returns b unchanged, so the caller
         * can test the result in an if.
         */
        public boolean setSelected(boolean b) {
            if (selectionMode) {
                selectView.setVisibility(b ? View.VISIBLE : View.GONE);
            } else {
                topLayout.setBackgroundColor(b ? ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            }
            return b;
        }
    }

    public AdapterClientListSwipe(ArrayList<CstObjClient> clients, IntrOnRecyclerItemClickListener itemClickListener) {
        this.clients = clients;
        this.itemClickListener = itemClickListener;
        this.internalClickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }

    public CstObjClient getClient(int pos) {
        return clients.get(pos);
    }

    public boolean hasSelection() {
        return (selectedClient != null);
    }

    /**
     * A pos outside the list, including -1 from indexOf, does nothing. Otherwise the client is
     * flagged deleted, saved, removed, and passed to the listener as a copy with code -1, with no
     * type checks.
     */
    public void removeClient(int pos) {
        if (pos >= 0 && pos < clients.size()) {
            clients.get(pos).setDeleted(true);
            new SaveClientJob(App.getAppContext(), clients.get(pos)).execute();
            // The copy is taken before removal so the listener still gets the client's data
            // afterwards.
            CstObjClient client = new CstObjClient(clients.get(pos));
            clients.remove(pos);
            notifyItemRemoved(pos);
            selectedClient = null;
            if (recyclerView != null && itemClickListener != null)
                itemClickListener.onItemClick(null, -1, client);
        }
    }

    /**
     * indexOf yields -1 when no element equals the pending client, and removeClient ignores that.
     */
    public void removeSelected() {
        removeClient(clients.indexOf(selectedClient));
    }

    /**
     * A null set changes nothing; any other set, even an empty one, turns selection mode on and
     * replaces the stored ids.
     */
    public void setSelectedIds(HashSet selectedIds) {
        if (selectedIds != null) {
            selectionMode = true;
            this.selectedIds.clear();
            Iterator iterator = selectedIds.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                this.selectedIds.add(object);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the id to highlight and rebinds every row so only the matching row is drawn selected.
     */
    public void setFilter(String id) {
        filterText = id;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept only while attached; listener calls and position lookups check it for null.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        final ViewHolderClient viewHolder = (ViewHolderClient) holder;
        CstObjClient client = clients.get(position);

        Log.v("AAA", "onBindViewHolder>>" + position);

        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.ll_bottom_left));

        // Without this, rebinds would stack listeners, and callbacks for earlier clients would
        // keep firing.
        viewHolder.swipeLayout.removeAllSwipeListener();
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                swipeOpen = true;
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewHolder.actionIcon.setVisibility(View.VISIBLE);
                viewHolder.descriptionText.setVisibility(View.GONE);
                viewHolder.cancelText.setVisibility(View.GONE);

                if (selectedClient != null && selectedClient.getId().equals(viewHolder.client.getId()) && recyclerView != null && itemClickListener != null)
                    itemClickListener.onItemClick(null, 0, selectedClient);

                if (selectedClient != null && !selectedClient.getId().equals(viewHolder.client.getId()))
                    removeSelected();
                selectedClient = null;

                swipeOpen = false;
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) {


            }

            @Override
            public void onStartClose(SwipeLayout layout) {


            }

            @Override
            public void onOpen(SwipeLayout layout) {
                if (!swipeOpen) return;
                swipeOpen = false;

                viewHolder.actionIcon.setVisibility(View.GONE);
                viewHolder.descriptionText.setVisibility(View.VISIBLE);
                viewHolder.cancelText.setVisibility(View.VISIBLE);
                if (selectedClient != null && !selectedClient.getId().equals(viewHolder.client.getId()))
                    removeSelected();

                selectedClient = viewHolder.client;
                if (recyclerView != null && itemClickListener != null)
                    itemClickListener.onItemClick(null, -1, selectedClient);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {


            }
        });

        // Tapping the revealed panel closes the swipe, which leads to onClose reporting code 0.
        viewHolder.bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close();
            }
        });

        viewHolder.bind(client);

        // In selection mode the marker follows selectedIds; otherwise a row whose id equals
        // filterText is highlighted and becomes selectedView.
        if (selectionMode)
            viewHolder.setSelected(selectedIds.contains(client.getId()));
        else {
            if (viewHolder.setSelected(filterText.equals(client.getId())))
                selectedView = viewHolder.itemView;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One shared click listener serves every row and resolves the position when the tap
        // happens.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_simple_twostring, parent, false);
        view.setOnClickListener(internalClickListener);
        return new ViewHolderClient(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so that callbacks arriving after detach skip the listener.
        this.recyclerView = null;
    }

    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (recyclerView != null && itemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(view);
                // NO_POSITION is returned for a view with no current adapter position, for example
                // one being removed; both that and positions past the end are ignored.
                if (position == RecyclerView.NO_POSITION || position >= clients.size())
                    return;
                CstObjClient parrent = getClient(position);
                if (!swipeOpen) {
                    itemClickListener.onItemClick(view, 1, parrent);
                    // Remembered so that a later rebind draws this row highlighted.
                    filterText = parrent.getId();
                    if (!selectionMode) {
                        // Only the previous and the new row change, so their backgrounds are set
                        // directly.
                        if (selectedView != null) {
                            LinearLayout ll_top = selectedView.findViewById(R.id.ll_top);
                            if (ll_top != null)
                                ll_top.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
                        }
                        selectedView = view;

                        LinearLayout ll_top = selectedView.findViewById(R.id.ll_top);
                        if (ll_top != null)
                            ll_top.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect));
                    }
                    // Tapping a different row removes the client left pending by a swipe.
                    if (selectedClient != null && !selectedClient.getId().equals(parrent.getId()))
                        removeSelected();
                }
            }
        }
    }
}
