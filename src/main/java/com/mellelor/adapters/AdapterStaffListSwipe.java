/*
 * Lists staff members in a RecyclerView and shows a role-specific placeholder while each member's
 * picture loads. Each row can be swiped open to reveal an action panel, and either one row is
 * highlighted or several ids are checked. Binding gives the row's SwipeLayout a fresh swipe
 * listener. Opening a row hides its action icon, shows the description and cancel texts and
 * records the item in selectedItem; closing restores the icon and clears it. The shared swiping
 * flag is set when an open starts and cleared when it finishes or the row closes, and it blocks
 * taps on every row in between.
 */
package com.mellelor.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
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
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AdapterStaffListSwipe extends RecyclerView.Adapter {

    /**
     * Item whose row is currently swiped open; set in onOpen, cleared on close and on deletion.
     */
    CstObjStaff selectedItem = null;
    /**
     * Shared by all rows; true from the start of an open until it finishes or the row closes, and
     * clicks are ignored meanwhile.
     */
    boolean swiping = false;
    /**
     * Id highlighted in single-select mode; set by taps and by setSelectedId, and matched against
     * each item on bind.
     */
    String selectedId = "";
    /**
     * Switched on by setCheckedIds; rows then show the check marker for ids in checkedIds instead
     * of the background highlight.
     */
    boolean multiSelect = false;
    HashSet checkedIds = new HashSet<>();
    RecyclerView recyclerView;
    List items;
    final IntrOnRecyclerItemClickListener itemClickListener;
    InternalClickListener clickListener;
    /**
     * Row view last painted as selected; the click handler resets its background before painting
     * the new one.
     */
    public View selectedView;

    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Nothing happens before attaching or when there is no listener.
            if (recyclerView != null && itemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(view);
                // Taps on a view with no current adapter position, for example one being removed,
                // are dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                CstObjParrent item = getItemAt(position);
                if (!swiping) {
                    // The listener gets the item and its adapter position before selectedId and
                    // the highlight are updated.
                    itemClickListener.onItemClick(view, position, item);
                    selectedId = item.getId();
                    if (!multiSelect) {
                        // The old row is reset to the base colour and the tapped one is painted,
                        // so the highlight moves without a rebind; selectedId keeps it right when
                        // rows are rebound later.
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
                }
            }
        }
    }

    public AdapterStaffListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.clickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list; a null one throws here.
        return this.items.size();
    }

    public CstObjStaff getItemAt(int pos) {
        return (CstObjStaff) items.get(pos);
    }

    public void deleteItem(int position) {
        // Ignores out-of-range positions such as -1; it only removes the item from the list and
        // clears the opened item, and saves nothing.
        if (position >= 0 && position < this.items.size()) {
            this.items.remove(position);
            notifyItemRemoved(position);
            this.selectedItem = null;
        }
    }

    public void deleteSelected() {
        // If selectedItem is null or no longer in the list, indexOf gives -1 and nothing is
        // removed; selectedItem is cleared either way.
        deleteItem(items.indexOf(selectedItem));
        this.selectedItem = null;
    }

    /**
     * A null set is ignored. Otherwise multi-select mode is switched on and the ids are copied,
     * each cast to String, so later changes to the caller's set have no effect until this is
     * called again. Every row is then rebound to show the new marks.
     */
    public void setCheckedIds(HashSet ids) {
        if (ids != null) {
            multiSelect = true;
            this.checkedIds.clear();
            Iterator it = ids.iterator();
            while (it.hasNext()) {
                this.checkedIds.add((String) it.next());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds every row so the single-select highlight follows the new id.
     */
    public void setSelectedId(String id) {
        this.selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Sorts in place by the elements' natural ordering, which they must provide, then redraws
     * every row.
     */
    public void sortItems() {
        Collections.sort(items);
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvh, int i) {
        final ViewHolderStaff item = (ViewHolderStaff) rvh;
        final CstObjStaff obj = (CstObjStaff) items.get(i);
        Log.v("AAA", "onBindViewHolder>>" + i);
        // LayDown keeps the action panel fixed underneath while the top layout slides off it.
        item.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Holders are recycled, so earlier listeners are removed first; otherwise each rebind
        // would add another listener and one swipe would trigger all of them.
        item.swipeLayout.removeAllSwipeListener();
        item.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    // Swipe started by the user
                    @Override
                    public void onStartOpen(SwipeLayout swipeLayout) {
                        // Marks a swipe in progress so onOpen acts on it and taps are ignored
                        // until it ends.
                        swiping = true;
                    }

                    @Override
                    public void onStartClose(SwipeLayout swipeLayout) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout swipeLayout, int left, int top) {
                    }

                    @Override
                    public void onHandRelease(SwipeLayout swipeLayout, float leftOffset, float topOffset) {
                    }

                    // Swipe completed: show the action texts and remember this item
                    @Override
                    public void onOpen(SwipeLayout swipeLayout) {
                        // Only an open that followed onStartOpen is handled; the flag is cleared
                        // at once, so a repeated onOpen does nothing.
                        if (swiping) {
                            swiping = false;
                            item.actionIcon.setVisibility(View.GONE);
                            item.descriptionText.setVisibility(View.VISIBLE);
                            item.cancelText.setVisibility(View.VISIBLE);
                            // Opening a second row removes the earlier opened item from the list
                            // when its id differs; reopening the same item keeps it.
                            if (selectedItem != null && !selectedItem.getId().equals(item.item.getId())) {
                                deleteItem(items.indexOf(selectedItem));
                            }
                            selectedItem = item.item;
                        }
                    }

                    // Swipe reverted: restore the action icon
                    @Override
                    public void onClose(SwipeLayout swipeLayout) {
                        // Runs on any close, including one started by tapping the bottom-left
                        // area, and also clears the opened item and the swiping flag.
                        item.actionIcon.setVisibility(View.VISIBLE);
                        item.descriptionText.setVisibility(View.GONE);
                        item.cancelText.setVisibility(View.GONE);
                        selectedItem = null;
                        swiping = false;
                    }
                }
        );

        // Tapping the revealed left area closes the row, and that close runs onClose to restore
        // the icon.
        item.bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.swipeLayout.close();
            }
        });

        // The item is bound after the listeners are attached, and then the selection look for the
        // current mode is applied.
        item.bind(obj);
        if (multiSelect) {
            item.setSelected(checkedIds.contains(obj.getId()));
        } else {
            // setSelected returns its argument, so the matching row becomes selectedView and the
            // click handler can reset it later.
            if (item.setSelected(selectedId.equals(obj.getId()))) {
                selectedView = item.itemView;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_staff, parent, false);
        // One listener serves all rows and looks up the position at click time, so rebinding needs
        // no rewiring.
        inflate.setOnClickListener(this.clickListener);
        return new ViewHolderStaff(inflate);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    private class ViewHolderStaff extends RecyclerView.ViewHolder {

        /**
         * Item last bound to this holder; loadImage compares against it to drop image results that
         * arrive after the holder was rebound.
         */
        CstObjStaff item = null;
        SwipeLayout swipeLayout;
        View selectView;
        LinearLayout topLayout;
        ImageView iconView;
        TextView titleText;
        TextView captionText;
        TextView phoneText;
        TextView emailText;
        RelativeLayout bottomLeftLayout;
        TextView descriptionText;
        TextView cancelText;
        ImageView actionIcon;

        public ViewHolderStaff(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_side_layout);
            selectView = view.findViewById(R.id.v_select);
            topLayout = (LinearLayout) view.findViewById(R.id.ll_top);
            iconView = (ImageView) view.findViewById(R.id.iv_icon_circle);
            titleText = (TextView) view.findViewById(R.id.tv_subhead);
            captionText = (TextView) view.findViewById(R.id.tv_caption);
            phoneText = (TextView) view.findViewById(R.id.tv_phone);
            emailText = (TextView) view.findViewById(R.id.tv_email);
            bottomLeftLayout = (RelativeLayout) view.findViewById(R.id.ll_bottom_left);
            descriptionText = (TextView) view.findViewById(R.id.tv_action_description);
            cancelText = (TextView) view.findViewById(R.id.tv_action_cancel);
            actionIcon = (ImageView) view.findViewById(R.id.iv_action);
        }

        /**
         * The placeholder is set first so a recycled row never keeps the previous member's picture
         * while loading; an empty or null URI leaves only the placeholder.
         */
        private void loadImage(String imageURI, final int placeholderRid) {
            iconView.setImageResource(placeholderRid);
            if (!TextUtils.isEmpty(imageURI)) {
                // The image is requested and decoded as a square of the list picture size.
                final int size = App.getAppResources().getDimensionPixelSize(R.dimen.list_product_pic_size);
                // Captures the item bound now; a callback that arrives after this holder was
                // rebound to another item returns without touching the icon.
                final CstObjStaff boundItem = item;
                UtilsHttpHelper.getImage(imageURI, size, size,
                        new UtilsHttpHelper.ResponseImage() {
                            @Override
                            public void onSuccess(File response) {
                                if (item != boundItem) {
                                    return;
                                }
                                // A file that fails to decode falls back to the placeholder.
                                Bitmap temp = UtilsStatic.decodeBitmap(response.getPath(), size, size);
                                if (temp == null) {
                                    iconView.setImageResource(placeholderRid);
                                } else {
                                    iconView.setImageBitmap(temp);
                                }
                            }
                            @Override
                            public void onError(String error) {
                                if (item != boundItem) {
                                    return;
                                }
                                iconView.setImageResource(placeholderRid);
                            }
                        }
                );
            }
        }

        /**
         * Applies the selection in the current mode and returns the same flag so the caller can
         * record the selected view.
         */
        public boolean setSelected(boolean selected) {
            if (multiSelect) {
                selectView.setVisibility(selected ? View.VISIBLE : View.GONE );
            } else {
                topLayout.setBackgroundColor(selected ? ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            }
            return selected;
        }

        /**
         * Needs a non-null item with a non-null role, since both are used straight away.
         */
        public void bind(CstObjStaff item) {
            this.item = item;
            ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive);
            // The role type picks the placeholder; for any other type no image is requested, and
            // the icon keeps whatever the recycled view last showed.
            switch (this.item.getRole().getType()) {
                case OWNER:
                    loadImage(this.item.getImageUrl(), R.mipmap.staff_owner);
                    break;
                case MANAGER:
                    loadImage(this.item.getImageUrl(), R.mipmap.staff_manager);
                    break;
                case CASHIER:
                    loadImage(this.item.getImageUrl(), R.mipmap.staff_cashier);
                    break;
                case STOREMAN:
                    loadImage(this.item.getImageUrl(), R.mipmap.staff_storeman);
                    break;
                default:
                    break;
            }
            titleText.setText(this.item.getName());
            captionText.setText(this.item.getRole().getLabel());
            // An empty or null phone shows the em dash string resource instead.
            phoneText.setText(TextUtils.isEmpty(this.item.getPhone()) ? App.getAppResources().getString(R.string.smb_em_dash) : this.item.getPhone());
            emailText.setText(this.item.getEmail());
            // The action views are set back to their collapsed state, since a recycled holder may
            // have been swiped open.
            actionIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }
    }
}
