/*
 * Lists locally stored records (CstObjLocal) as swipeable rows and reports user actions to one
 * IntrOnRecyclerItemClickListener with a code. The code is 1 for a tap, -1 when a row's swipe
 * finishes opening, and 0 when the opened row closes. The fields selected, swipeOpened,
 * selectedView and filter are shared by every row's swipe listener and by the click listener, so a
 * gesture on one row can change another. Opening or tapping a different row calls removeSelected,
 * which drops the previously opened record from the list and from App's local store. Listener
 * calls happen only while the adapter is attached to a RecyclerView.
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
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsConverter;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class AdapterLocalListSwipe extends RecyclerView.Adapter {


    /**
     * Set while attached; used to find a tapped row's position and as the gate for every listener
     * call.
     */
    RecyclerView recyclerView;
    /**
     * Row view currently highlighted in single-select mode, kept so the next tap can reset its
     * background.
     */
    public View selectedView;
    List items;
    /**
     * Record of the row whose swipe is open, or null.
     */
    private CstObjLocal selected = null;
    /**
     * True from the start of an opening swipe until onOpen or onClose; taps are ignored while it
     * is set.
     */
    boolean swipeOpened = false;
    /**
     * Object id of the record to highlight when rows are bound.
     */
    String filter = "";
    InternalClickListener clickListener;
    final IntrOnRecyclerItemClickListener itemClickListener;
    boolean multiSelectMode = false;
    /**
     * Object ids highlighted in multi-select mode instead of filter.
     */
    HashSet<String> selectedKeys = new HashSet<>();

    public AdapterLocalListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.clickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
    public CstObjLocal getItem(int position) {
        return (CstObjLocal) items.get(position);
    }

    public boolean hasSelected() {
        return (selected!=null);
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored, such as -1 from indexOf when selected is null or no
        // longer listed. A valid position also deletes the record from App's local store by its
        // object id. selected is cleared whichever row was removed.
        if (!((position < 0) || (position >= items.size()))) {
            App.removeLocal(((CstObjLocal)items.get(position)).getObjectId());
            items.remove(position);
            notifyItemRemoved(position);
            selected = null;
        }
    }

    public void removeSelected() {
        removeItem(items.indexOf(selected));
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ViewHolderLocal viewHolder = (ViewHolderLocal) holder;
        CstObjLocal item = (CstObjLocal) items.get(position);
        viewHolder.reset();

        // Drag setup and the swipe listener are reapplied on every bind. Clearing swipe listeners
        // first keeps a recycled holder from firing callbacks added for earlier rows.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.ll_bottom_left));
        viewHolder.swipeLayout.removeAllSwipeListener();
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                swipeOpened = true;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float v, float v1) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Acts once per opening gesture announced by onStartOpen, and clears the flag so
                // taps work again.
                if(!swipeOpened) return;
                swipeOpened = false;
                viewHolder.actionIcon.setVisibility(View.GONE);
                viewHolder.actionDescription.setVisibility(View.VISIBLE);
                viewHolder.actionCancel.setVisibility(View.VISIBLE);
                // Opening a different row removes the previously opened record from the list and
                // the local store before this row becomes selected.
                if (selected != null) {
                    if (!selected.getObjectId().equals(viewHolder.item.getObjectId()))
                        removeSelected();
                }
                selected = viewHolder.item;
                if ((recyclerView != null) && (itemClickListener != null)) {
                    // Code -1 with a null view reports that this row's record is now selected by
                    // swipe.
                    itemClickListener.onItemClick(null, -1, selected);
                }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewHolder.actionIcon.setVisibility(View.VISIBLE);
                viewHolder.actionDescription.setVisibility(View.GONE);
                viewHolder.actionCancel.setVisibility(View.GONE);
                // Closing the opened row reports code 0; if the selection belonged to another row,
                // that record is removed instead. Either way the selection and the swipe flag are
                // cleared.
                if (selected != null) {
                    if (selected.getObjectId().equals(viewHolder.item.getObjectId())) {
                        if ((recyclerView != null) && (itemClickListener != null)) {
                            itemClickListener.onItemClick(null, 0, selected);
                        }
                    }
                }
                if (selected != null) {
                    if (!selected.getObjectId().equals(viewHolder.item.getObjectId())) removeSelected();
                }
                selected = null;
                swipeOpened = false;
            }
        });

        // Tapping the revealed left panel closes the swipe, which then runs onClose.
        viewHolder.bottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close();
            }
        });
        // bind runs after the listeners are set; the listeners read viewHolder.item when they
        // fire, so they see the record bound last.
        viewHolder.bind(item);

        // Multi-select highlighting comes from selectedKeys. Otherwise the row whose id equals
        // filter is highlighted and remembered as selectedView.
        if (multiSelectMode) {
            viewHolder.setSelectedState(selectedKeys.contains(item.getObjectId()));
        } else {
            if (viewHolder.setSelectedState(filter.equals(item.getObjectId())))
                selectedView = viewHolder.itemView;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_local, parent, false);
        view.setOnClickListener(clickListener);
        return new ViewHolderLocal(view);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setFilter(String objectId) {
        filter = objectId;
        // Rebinds every row so the highlight moves to the matching record.
        notifyDataSetChanged();

    }

    public void sortItems() {
        // Elements must be mutually Comparable, since Collections.sort uses their natural order.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    private class ViewHolderLocal extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        LinearLayout topLayout;
        ImageView icon;
        TextView caption;
        TextView subhead;
        TextView date;

        ImageView actionIcon;
        TextView actionDescription;
        TextView actionCancel;
        RelativeLayout bottomLeft;

        CstObjLocal item = null;

        public ViewHolderLocal(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_side_layout);
            topLayout = (LinearLayout) view.findViewById(R.id.ll_top);
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            subhead = (TextView) view.findViewById(R.id.tv_subhead);
            caption = (TextView) view.findViewById(R.id.tv_caption);
            date = (TextView) view.findViewById(R.id.tv_date);
            bottomLeft = (RelativeLayout) view.findViewById(R.id.ll_bottom_left);
            actionDescription = (TextView) view.findViewById(R.id.tv_action_description);
            actionCancel = (TextView) view.findViewById(R.id.tv_action_cancel);
            actionIcon = (ImageView) view.findViewById(R.id.iv_action);
        }

        /**
         * Restores defaults so a recycled holder shows nothing from its previous record before
         * bind runs.
         */
        public void reset() {
            item = null;
            topLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            icon.setImageResource(R.drawable.nd_partners);
            subhead.setText(null);
            caption.setText(null);
            date.setText(null);
            actionIcon.setVisibility(View.VISIBLE);
            actionDescription.setVisibility(View.GONE);
            actionCancel.setVisibility(View.GONE);
        }

        /**
         * In multi-select mode the background is left as it is; the flag is returned as given so
         * callers can test it directly.
         */
        public boolean setSelectedState(boolean setState) {
            if (!multiSelectMode) {
                topLayout.setBackgroundColor(setState ? ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            }
            return setState;
        }

        public void bind(CstObjLocal local) {
            this.item = local;
            switch (local.getType().getKind()) {
                case PRODUCT:
                    icon.setImageResource(R.drawable.nd_goods);
                    break;
                case STORE:
                    icon.setImageResource(R.drawable.nd_shop_new);
                    break;
                case SUPPLIER:
                    icon.setImageResource(R.drawable.nd_partners);
                    break;
                case CLIENT:
                    icon.setImageResource(R.drawable.nd_clients_new);
                    break;
                case ACCOUNT:
                    icon.setImageResource(R.drawable.nd_accounts);
                    break;
                case DOC:
                    icon.setImageResource(R.drawable.nd_motion_product);
                    break;
                case ORDER:
                    icon.setImageResource(R.drawable.nd_motion_money);
                    break;
                default:
                    icon.setImageResource(R.drawable.nd_partners);
                    break;
            }

            subhead.setText(item.getLabel());

            // The caption fills a string resource with two arguments: the record type's title and
            // its action's title.
            caption.setText(App.getAppResources().getString(R.string.db_cache_error_operation, item.getType().getTitle(), item.getAction().getTitle()));

            // Multiplying by 1000L makes the product a long, e.g. 5 becomes 5000, so large values
            // do not overflow int arithmetic.
            date.setText(UtilsConverter.formatDateTime(1, 3, Long.valueOf(item.getDate() * 1000L)));
            actionIcon.setVisibility(View.VISIBLE);
            actionDescription.setVisibility(View.GONE);
            actionCancel.setVisibility(View.GONE);
        }
    }


    private class InternalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if ((recyclerView != null) && (itemClickListener != null)) {
                // NO_POSITION comes back for a view no longer bound to an adapter item, so such
                // taps are dropped.
                int pos = recyclerView.getChildAdapterPosition(v);
                if (pos == RecyclerView.NO_POSITION) return;
                CstObjLocal item = getItem(pos);
                // Taps during an opening swipe are ignored. Otherwise the tap is reported with
                // code 1, and its id is stored in filter so later binds keep the highlight.
                if (!swipeOpened) {
                    itemClickListener.onItemClick(v, 1, item);
                    filter = item.getObjectId();
                    if (!multiSelectMode) {

                        // The old and new highlights are swapped directly on the row views instead
                        // of rebinding the list.
                        if (selectedView != null) {
                            LinearLayout topLayout = (LinearLayout) selectedView.findViewById(R.id.ll_top);
                            if (topLayout != null)
                                topLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
                        }

                        selectedView = v;
                        LinearLayout topLayout = (LinearLayout) v.findViewById(R.id.ll_top);
                        if (topLayout != null)
                            topLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect));
                    }
                    // Tapping a row other than the one opened by swipe removes the opened record
                    // through removeSelected.
                    if (selected != null) {
                        if (!selected.getObjectId().equals(item.getObjectId())) removeSelected();
                    }

                }
            }
        }
    }
}
