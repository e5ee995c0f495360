/*
 * Shows print templates as a plain list of titles and reports the id of the chosen template when a
 * row is clicked. The constructor copies each template's name and id into private AdapterItem
 * entries and does not keep the source list, so later changes to that list are not seen.
 * addTemplate appends more entries. Every row created gets the one shared InternalClickListener,
 * which uses the RecyclerView held between attach and detach to map the clicked view back to a
 * position.
 */
package com.mellelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjPrintTemplate;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Iterator;

public class BSAdapterSimpleChoose extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private LayoutInflater inflater;
    private InternalClickListener internalClickListener;
    private IntrOnRecyclerItemClickListener itemClickListener;
    private RecyclerView recyclerView;
    private final ArrayList<AdapterItem> items;

    private class AdapterItem {
        public String title;
        public String code;

        public AdapterItem(String titulo, String cod) {
            title = titulo;
            code = cod;
        }
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.tv_title);
        }
    }


    public BSAdapterSimpleChoose(Context context, ArrayList<CstObjPrintTemplate> arrayList) {
        inflater = LayoutInflater.from(context);
        internalClickListener = new InternalClickListener();
        items = new ArrayList<>();

        Iterator<CstObjPrintTemplate> items1 = arrayList.iterator();
        while (items1.hasNext()) {
            // Each template is read through its CstObjParrent type, which supplies getName and
            // getId.
            CstObjParrent item = items1.next();
            items.add(new AdapterItem(item.getName(), item.getId()));
        }

    }

    private void bindItem(ItemViewHolder holder, AdapterItem item) {
        holder.titleView.setText(item.title);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public void addTemplate(CstObjPrintTemplate cstObjPrintTemplate) {
        // The new entry goes after all entries taken from the constructor's list.
        items.add(new AdapterItem(cstObjPrintTemplate.getName(), cstObjPrintTemplate.getId()));
    }

    public void setItemClickListener(IntrOnRecyclerItemClickListener<String> itemOnClickListener) {
        itemClickListener = itemOnClickListener;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView1) {
        super.onAttachedToRecyclerView(recyclerView1);
        recyclerView = recyclerView1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AdapterItem item = items.get(position);
        bindItem((ItemViewHolder) viewHolder, item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cst_list_item_bs_simple_choose, parent, false);
        // All rows share this single listener instance, which tells rows apart by looking up each
        // view's adapter position.
        view.setOnClickListener(internalClickListener);
        return new ItemViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView1) {
        super.onDetachedFromRecyclerView(recyclerView1);
        recyclerView = null;
    }


    private class InternalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (recyclerView == null || itemClickListener == null) {
                return;
            }
            int idx = recyclerView.getChildAdapterPosition(v);
            // Positions outside the list are ignored, including NO_POSITION for a view that is
            // being removed, so items.get cannot throw here.
            if (idx == RecyclerView.NO_POSITION || idx < 0 || idx >= items.size()) {
                return;
            }
            // The listener receives the template id stored as code, not the AdapterItem or its
            // title.
            itemClickListener.onItemClick(v, idx, items.get(idx).code);
        }
    }

}
