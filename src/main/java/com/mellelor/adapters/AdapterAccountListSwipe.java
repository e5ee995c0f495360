/*
 * Shows accounts in a RecyclerView where a row can be swiped from the left edge to reveal an
 * action panel, and deletion runs through a single pending account. Opening a row's swipe makes
 * its account the pending selectedAccount and reports it to the listener with code -1. Opening
 * another row, closing a different row, or tapping another row while one is pending calls
 * removeSelected. removeSelected flags that account deleted, zeroes its balance, saves it through
 * SaveAccountJob and drops it from the list. Closing the pending row itself reports code 0
 * instead, and a plain tap reports code 1 and moves the highlight.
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
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveAccountJob;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AdapterAccountListSwipe extends RecyclerView.Adapter {
    RecyclerView recyclerView;
    /**
     * Account whose row is swiped open and waiting, or null; removeSelected acts on it and
     * hasSelection reports whether it is set.
     */
    CstObjAccount selectedAccount = null;
    /**
     * Set by onStartOpen and cleared by onOpen or onClose; while it is true, InternalClickListener
     * ignores taps, and onOpen only acts when it is true.
     */
    boolean swipeOpen = false;
    /**
     * Id of the highlighted account outside selection mode; a row is drawn selected when its
     * account id equals this value.
     */
    String filterText = "";
    /**
     * Switched on by setSelectedIds and never switched off in this adapter; it changes setSelected
     * from a background highlight to the selectView marker.
     */
    boolean selectionMode = false;
    /**
     * Ids copied in by setSelectedIds and matched against account.getId() in onBindViewHolder.
     */
    HashSet selectedIds = new HashSet();
    List<CstObjAccount> accounts;
    final IntrOnRecyclerItemClickListener itemClickListener;
    /**
     * Root view of the highlighted row, kept so the next tap can reset its background; assigned on
     * bind when the row matches filterText, and on tap.
     */
    public View selectedView;
    InternalClickListener internalClickListener;

    /**
     * Looks up the row's views once per inflated layout and keeps the account last bound, which
     * the swipe callbacks read to compare ids with the pending account.
     */
    private class ViewHolderAccount extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        View selectView;
        LinearLayout topLayout;
        ImageView icon;
        TextView subheadText;
        TextView captionText;
        RelativeLayout bottomLeftLayout;
        TextView descriptionText;
        TextView cancelText;
        ImageView actionIcon;
        CstObjAccount account = null;

        public ViewHolderAccount(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_side_layout);
            selectView = itemView.findViewById(R.id.v_select);
            topLayout = itemView.findViewById(R.id.ll_top);
            icon = itemView.findViewById(R.id.iv_icon);
            subheadText = itemView.findViewById(R.id.tv_subhead);
            captionText = itemView.findViewById(R.id.tv_caption);
            bottomLeftLayout = itemView.findViewById(R.id.ll_bottom_left);
            descriptionText = itemView.findViewById(R.id.tv_action_description);
            cancelText = itemView.findViewById(R.id.tv_action_cancel);
            actionIcon = itemView.findViewById(R.id.iv_action);
        }

        /**
         * Holders are reused, so bind sets the icon by account type, the panel colour and text,
         * the balance with two decimals and the name, and returns the panel to its closed look.
         * For a type not in the first switch, iconId stays 0 and the icon keeps whatever was there
         * before.
         */
        public void bind(CstObjAccount account) {
            this.account = account;
            int iconId = 0;
            switch (account.getAccountType().getType()) {
                case WALLET:
                    iconId = R.drawable.ic_acc_cash;
                    break;
                case BANK_ACCOUNT:
                    iconId = R.drawable.ic_acc_bank;
                    break;
                case BANK_CARD:
                    iconId = R.drawable.ic_acc_card;
                    break;
                case REGISTER:
                    iconId = R.drawable.ic_acc_cashbox;
                    break;
                case CASHBOX:
                    iconId = R.drawable.nd_shop_new;
                    break;
            }
            if (iconId != 0)
                icon.setImageResource(iconId);
            // Registers and cash boxes get the accent panel with a can't-delete text, matching the
            // guard in removeAccount; every other type gets the dark panel with the recycle text.
            switch (this.account.getAccountType().getType()) {
                case REGISTER:
                    bottomLeftLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    descriptionText.setText(R.string.title_cant_delete_account_register);
                    break;
                case CASHBOX:
                    bottomLeftLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    descriptionText.setText(R.string.title_cant_delete_account);
                    break;
                default:
                    bottomLeftLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseDark));
                    descriptionText.setText(R.string.title_send_recycle);
                    break;
            }
            subheadText.setText(UtilsConverter.formatMoney(this.account.getBalance(), 2));
            captionText.setText(this.account.getName());
            // Closed-panel state with only the action icon visible; onOpen swaps these
            // visibilities and onClose restores them.
            actionIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        /**
         * Draws the selection the way the current mode uses and returns b unchanged, so the caller
         * can test the result directly in an if.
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

    public AdapterAccountListSwipe(ArrayList<CstObjAccount> accounts, IntrOnRecyclerItemClickListener itemClickListener) {
        this.accounts = accounts;
        this.itemClickListener = itemClickListener;
        this.internalClickListener = new InternalClickListener();
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public CstObjAccount getAccount(int pos) {
        return accounts.get(pos);
    }

    public boolean hasSelection() {
        return (selectedAccount != null);
    }

    /**
     * A pos outside the list, including -1 from indexOf, changes nothing. Otherwise the account is
     * flagged deleted, its balance is set to 0, it is saved with its old balance, it is removed
     * from the list, and the listener gets a copy with code -1. For example, with a balance of
     * 150.0 the job receives the account at 0 and old = 150.0.
     */
    public void removeAccount(int pos) {
        if (pos >= 0 && pos < accounts.size()) {
            // Cash boxes and registers are never deleted
            if (accounts.get(pos).getAccountType().getType() == Enums.Accounts.CASHBOX
                    || accounts.get(pos).getAccountType().getType() == Enums.Accounts.REGISTER) {
                // The pending account is cleared even though nothing is removed, so the row stays
                // but is no longer pending.
                selectedAccount = null;
                return;
            }
            accounts.get(pos).setDeleted(true);
            // The old balance is read before zeroing so the job receives both values.
            double old = accounts.get(pos).getBalance();
            accounts.get(pos).setBalance(0);
            new SaveAccountJob(App.getAppContext(), accounts.get(pos), old).sync();
            // The copy is taken before removal so the listener still gets the account's data after
            // it has left the list.
            CstObjAccount account = new CstObjAccount(accounts.get(pos));
            accounts.remove(pos);
            // Only this position is notified, so RecyclerView animates just this row away.
            notifyItemRemoved(pos);
            selectedAccount = null;
            if (recyclerView != null && itemClickListener != null)
                itemClickListener.onItemClick(null, -1, account);
        }
    }

    /**
     * indexOf compares with equals and yields -1 when nothing matches, for example when no account
     * is pending, and removeAccount ignores -1.
     */
    public void removeSelected() {
        removeAccount(accounts.indexOf(selectedAccount));
    }

    /**
     * A null set changes nothing; any other set, even an empty one, turns selection mode on and
     * replaces the stored ids element by element.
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
     * Stores the id to highlight and rebinds every row, so the matching row is drawn selected and
     * the others are reset.
     */
    public void setFilter(String id) {
        filterText = id;
        notifyDataSetChanged();
    }

    /**
     * Sorts in place by the accounts' natural ordering, then rebinds all rows because positions
     * may have moved.
     */
    public void sortAccounts() {
        Collections.sort(accounts);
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

        final ViewHolderAccount viewHolder = (ViewHolderAccount) holder;
        CstObjAccount account = accounts.get(position);

        Log.v("AAA", "onBindViewHolder>>" + position);

        // LayDown keeps the revealed panel fixed underneath while the top surface slides over it.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.ll_bottom_left));

        // Without this, each rebind would add another listener, and callbacks tied to earlier
        // accounts would keep firing.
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

                if (selectedAccount != null && selectedAccount.getId().equals(viewHolder.account.getId()) && recyclerView != null && itemClickListener != null)
                    itemClickListener.onItemClick(null, 0, selectedAccount);

                if (selectedAccount != null && !selectedAccount.getId().equals(viewHolder.account.getId()))
                    removeSelected();
                selectedAccount = null;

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
                if (selectedAccount != null && !selectedAccount.getId().equals(viewHolder.account.getId()))
                    removeSelected();

                selectedAccount = viewHolder.account;
                if (recyclerView != null && itemClickListener != null)
                    itemClickListener.onItemClick(null, -1, selectedAccount);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {


            }
        });

        // Tapping the revealed panel closes the swipe, so onClose then reports code 0 for this
        // row's pending account.
        viewHolder.bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close();
            }
        });

        viewHolder.bind(account);

        // In selection mode the marker follows selectedIds; otherwise the row is highlighted when
        // its id equals filterText, and in that case it becomes selectedView.
        if (selectionMode)
            viewHolder.setSelected(selectedIds.contains(account.getId()));
        else {
            if (viewHolder.setSelected(filterText.equals(account.getId())))
                selectedView = viewHolder.itemView;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching because RecyclerView adds the view itself; one shared click
        // listener serves every row and looks up the position at click time.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_el_simple_twostring, parent, false);
        view.setOnClickListener(internalClickListener);
        return new ViewHolderAccount(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so that callbacks arriving after detach skip the listener.
        this.recyclerView = null;
    }

    /**
     * Turns a row tap into code 1 for the listener and moves the highlight; taps while swipeOpen
     * is true are dropped.
     */
    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (recyclerView != null && itemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(view);
                // Positions outside the list, such as NO_POSITION for a row being removed, are
                // ignored.
                if (position != RecyclerView.NO_POSITION && position >= 0 && position < accounts.size()) {
                    CstObjAccount parrent = getAccount(position);
                    if (!swipeOpen) {
                        itemClickListener.onItemClick(view, 1, parrent);
                        // Remembered so that a later rebind draws this row highlighted.
                        filterText = parrent.getId();
                        if (!selectionMode) {
                            // Only the previous and the new row change, so their backgrounds are
                            // set directly instead of rebinding the list.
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
                        // Tapping a different row removes the account that was left pending by a
                        // swipe.
                        if (selectedAccount != null && !selectedAccount.getId().equals(parrent.getId()))
                            removeSelected();
                    }
                }
            }
        }
    }
}
