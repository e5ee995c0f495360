/*
 * Backs a RecyclerView list made of two blocks. Objects picked so far (items) come first, then the
 * candidate list (parrents), shifted down by the number picked. Each row shows the object's name
 * in a CheckedTextView. The row's start icon is chosen from an int state that the caller keeps in
 * the shared checkStates map, which addSelected also writes. Icons are wrapped and tinted once in
 * the constructor and reused on every bind. Picked rows use view type 1 and candidate rows view
 * type 2.
 */
package com.mellelor.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdapterCntrListSelect extends RecyclerView.Adapter<AdapterCntrListSelect.ViewHolder> {

    /**
     * Objects picked through addSelected, in the order they were added; they fill adapter
     * positions 0 to size-1.
     */
    private List items = new ArrayList();
    private List parrents;
    /**
     * Maps each object to an int state that selects its icon in onBindViewHolder. The map is
     * handed in by the caller, so the writes made here are visible to it. An object with no entry
     * is shown with its name only.
     */
    private HashMap checkStates;

    private Drawable bankIcon;
    private Drawable cardIcon;
    private Drawable cashIcon;
    private Drawable cashboxIcon;
    private Drawable shopIcon;
    private Drawable businessIcon;
    private Drawable partnersIcon;
    private Drawable workerIcon;
    private Drawable clientsIcon;
    private Drawable autorenewIcon;

    public AdapterCntrListSelect(Context context, List parrents, HashMap checkStates) {
        this.parrents = parrents;
        this.checkStates = checkStates;

        // DrawableCompat.wrap makes each icon tintable through DrawableCompat on older platform
        // versions.
        autorenewIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_autorenew_unactive_24dp));
        partnersIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_partners));
        clientsIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_clients_new));
        businessIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_business_center_black_24dp));
        workerIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_worker_new));
        shopIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_shop_new));
        bankIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_bank));
        cardIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_card));
        cashIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_cash));
        cashboxIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_cashbox));

        // The autorenew icon is left out of this list, so it keeps its own colors while the other
        // nine get the translucent tint.
        ArrayList drawables = new ArrayList();
        drawables.add(partnersIcon);
        drawables.add(clientsIcon);
        drawables.add(businessIcon);
        drawables.add(workerIcon);
        drawables.add(shopIcon);
        drawables.add(bankIcon);
        drawables.add(cardIcon);
        drawables.add(cashIcon);
        drawables.add(cashboxIcon);
        for (Iterator i = drawables.iterator(); i.hasNext(); ) {
            Drawable icon = (Drawable) i.next();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.clWhiteTrans_38));
            // SRC_OVER composites the translucent tint color over the icon's pixels.
            DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_OVER);
        }
    }

    private int getSelectedCount() {
        return items.size();
    }

    private boolean isSelectedPosition(int position) {
        return (position < getSelectedCount());
    }

    @Override
    public int getItemCount() {
        // Picked rows plus candidate rows, e.g. 2 picked and 5 candidates give 7; a null candidate
        // list leaves only the picked rows.
        return (parrents != null) ? items.size() + parrents.size() : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the picked count get type 1, which onCreateViewHolder inflates with the
        // in-progress layout; all other positions get type 2.
        if (isSelectedPosition(position)) return 1;
        return 2;
    }


    public void addSelected(CstObjParrent item) {
        // Duplicates, judged by contains (equals), are ignored. A new object gets state 0, which
        // shows the autorenew icon. It is inserted at the end of the picked block, which pushes
        // every candidate row down one position.
        if (!items.contains(item)) {
            items.add(item);
            checkStates.put(item, 0);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Returns the live list itself rather than a copy, so later addSelected calls show up in it.
     */
    public List getSelected() {
        return items;
    }

    public CstObjParrent getParrentAt(int position) {
        // Maps an adapter position to the candidate list by subtracting the picked count: with 2
        // picked, position 3 gives parrents.get(1). Positions inside the picked block, past the
        // end, or with a null list give null.
        return ((parrents != null) && (position - getSelectedCount() >= 0) && (position - getSelectedCount() < parrents.size())) ? (CstObjParrent) parrents.get(position - getSelectedCount()) : null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        CstObjParrent item;

        if (isSelectedPosition(position)) {
            item = (CstObjParrent) items.get(position);
        } else {
            item = getParrentAt(position);
        }

        // Name and icons are cleared before any early return, so a recycled view never keeps the
        // previous row's text or icon.
        holder.setName(null);
        holder.clearDrawables();

        if (item == null) return;

        holder.setName(item.getName());
        // Without a state entry the row keeps its name and shows no icon.
        if (checkStates.get(item) == null) return;

        // состояние элемента определяет его иконку
        int state = (int) checkStates.get(item);

        // States are matched exactly, so a value outside 0, 1, 2, 4, 8, 16 and 32 leaves the row
        // without an icon.
        switch (state) {
            case 0:
                holder.setDrawables(autorenewIcon, null, null, null);
                break;

            case 1:
                holder.setDrawables(partnersIcon, null, null, null);
                break;

            case 2:
                if (item instanceof CstObjClient) {
                    String name = item.getName();
                    CstObjClient client = (CstObjClient) item;
                    // The cast to double keeps the fraction when dividing by 100, e.g. 1550
                    // becomes 15.5 before formatting; the result is appended to the name in
                    // parentheses.
                    String discount = "(" + UtilsConverter.formatPercent((double) client.getDiscount() / 100, 2) + ")";
                    holder.setName(name + " " + discount);
                    // Clients of kind COMPANY get the business icon; every other kind gets the
                    // clients icon.
                    switch (((CstObjClient) item).getClientType().getKind()) {
                        case COMPANY:
                            holder.setDrawables(businessIcon, null, null, null);
                            break;

                        default:
                            holder.setDrawables(clientsIcon, null, null, null);
                            break;
                    }
                } else {
                    holder.setDrawables(clientsIcon, null, null, null);
                }
                break;

            case 8:
                holder.setDrawables(workerIcon, null, null, null);
                break;

            case 16:
                holder.setDrawables(shopIcon, null, null, null);
                break;

            case 32:
                holder.setDrawables(bankIcon, null, null, null);
                break;

            case 4:
                // Accounts get an icon by account type, with CASHBOX mapped to the shop icon and
                // REGISTER to the cashbox icon. Non-account objects and unlisted types fall back
                // to the bank icon.
                if (item instanceof CstObjAccount)
                    switch (((CstObjAccount) item).getAccountType().getType()) {
                        case BANK_ACCOUNT:
                            holder.setDrawables(bankIcon, null, null, null);
                            break;
                        case BANK_CARD:
                            holder.setDrawables(cardIcon, null, null, null);
                            break;
                        case WALLET:
                            holder.setDrawables(cashIcon, null, null, null);
                            break;
                        case CASHBOX:
                            holder.setDrawables(shopIcon, null, null, null);
                            break;
                        case REGISTER:
                            holder.setDrawables(cashboxIcon, null, null, null);
                            break;
                        default:
                            holder.setDrawables(bankIcon, null, null, null);
                            break;
                    }
                else holder.setDrawables(bankIcon, null, null, null);
                break;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Both layouts must contain a CheckedTextView with id tv_name, which ViewHolder looks up.
        // Only type 2 rows are made clickable.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cst_list_item_in_progress, parent, false);
                return new ViewHolder(view);


            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cst_list_item_textchecked, parent, false);
                view.setClickable(true);
                return new ViewHolder(view);
        }
        return null;
    }


    /**
     * Holds only the name view; icons are set as its compound drawables.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        protected CheckedTextView nameView;

        public ViewHolder(View view) {
            super(view);
            this.nameView = (CheckedTextView) view.findViewById(R.id.tv_name);
        }

        public void clearDrawables() {
            // Resource id 0 means no drawable, so this removes all four compound drawables.
            setDrawableIds(0, 0, 0, 0);
        }

        public void setDrawableIds(int idStart, int idTop, int idEnd, int idEnd2) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(idStart, idTop, idEnd, idEnd2);
        }

        public void setDrawables(Drawable drawableStart, Drawable drawableTop, Drawable drawableEnd, Drawable drawableBootom) {
            // Intrinsic bounds size each icon from its own dimensions, so no setBounds call is
            // needed first.
            nameView.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBootom);
        }

        public void setName(String name) {
            nameView.setText(name);
        }
    }
}
