/*
 * Expandable row for assigning a staff member to stores, shown as checkable rows, one per known
 * store. The constructor reads the store list and sorts it by name once. setStaff copies the
 * staff, seeds the selected-id set from its stores, updates the icon and a comma-joined summary of
 * store names, and redraws the list. Clicking a row flips both its check mark and its id in the
 * set, and getStoreIDs returns the selection as a new list.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ExpViewStaffStore extends ExpViewStaff {

    private ImageView       icon;
    private TextView        description;


    /**
     * Working selection of store ids. setStaff replaces it and only toggleStore changes it; it is
     * null until setStaff runs.
     */
    private HashSet<String>   selectedIds;
    /**
     * Null rather than empty when no stores were known at construction, and it is not refreshed if
     * the store map changes later.
     */
    private ArrayList<CstObjStore> storeList;


    protected LinearLayout    listContainer;

    public ExpViewStaffStore(Context context, AttributeSet attrs) {
        super(context, attrs);

        storeList = new ArrayList<>(UtilsNetwork.getStoreMap().values());
        if(!storeList.isEmpty())
            Collections.sort(storeList, LibSort.storeNameAscending);
        else
            storeList = null;
    }

    /**
     * Rebuilds every row from scratch, so calling it again after setStaff does not duplicate
     * entries. selectedIds must be set before any row is drawn.
     */
    private void renderStores(){

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if(listContainer != null)
            listContainer.removeAllViews();

        if(storeList != null)
            for(CstObjParrent item : storeList)
            {
                if(listContainer != null)
                {
                    CheckedTextView checkedView = (CheckedTextView) inflater.inflate(R.layout.cst_elem_checked_multiple, listContainer, false);

                    checkedView.setText(item.getName());
                    checkedView.setChecked(selectedIds.contains(item.getId()));
                    // Keeps the store id in the tag so toggleStore can tell which id a row stands
                    // for.
                    checkedView.setTag(item.getId());

                    checkedView.setOnClickListener(view -> toggleStore(view));

                    listContainer.addView(checkedView);
                }
            }

    }

    private void initViews(){

        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        listContainer = findViewById(R.id.exp_ll_list);

        initButtons();
    }

    /**
     * Keeps the check mark and the selected set in step. For example, a checked row for id "s1"
     * becomes unchecked and "s1" is removed.
     */
    private void toggleStore(View view){
        String storeID = (String) view.getTag();
        if(selectedIds.contains(storeID))
        {
            ((CheckedTextView) view).setChecked(false);
            selectedIds.remove(storeID);
        }
        else
        {
            ((CheckedTextView) view).setChecked(true);
            selectedIds.add(storeID);
        }
    }

    private static boolean hasStore(String storeId) { return UtilsNetwork.getStoreMap().containsKey(storeId); }

    /**
     * Only called after hasStore has passed, so the lookup finds an entry.
     */
    private static String storeName(String storeId) { return ((CstObjStore) UtilsNetwork.getStoreMap().get(storeId)).getName();}

    public ArrayList<String> getStoreIDs(){
        // Returns a copy, so callers can change the list without touching the selection; its order
        // follows the hash set, not store names.
        return new ArrayList<>(selectedIds);
    }

    @Override
    protected void saveData(){
        // The listener must read getStoreIDs inside onSaved, because the toggle that follows
        // reseeds selectedIds from the unchanged staff.
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded(){

        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_staff_store_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        // Reseeding from the stored staff on every toggle drops store choices that were not read
        // through getStoreIDs.
        setStaff(staff);

        super.toggleExpanded();

        return expanded;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        if(staff != null)
            setStaff(staff);
    }

    @Override
    public void setStaff(CstObjStaff staff) {
        this.staff = new CstObjStaff(staff);
        selectedIds = new HashSet<>(this.staff.getStores());

        if (icon != null) {
            if (this.staff.getStores().isEmpty())
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            else
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
        }

        if (description != null) {
            // names of the assigned stores that still exist, joined with commas
            String stores = Stream.of((ArrayList<String>) this.staff.getStores())
                    .filter(ExpViewStaffStore::hasStore)
                    .map(ExpViewStaffStore::storeName)
                    .sorted()
                    .collect(Collectors.joining(", ","",""));
            // The placeholder is chosen from the raw store list. A staff whose only stores no
            // longer exist therefore shows an empty summary, not the placeholder.
            if (this.staff.getStores().isEmpty()) {
                description.setText(App.getAppResources().getString(R.string.dtl_staff_store));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
            else {
                description.setText(stores);
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }

        renderStores();
    }

}
