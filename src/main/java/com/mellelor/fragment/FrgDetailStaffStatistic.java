/*
 * Fills the history tab for one staff member by handing the staff to an ExtViewStaffHistoryDocs
 * view and reacting to its clicks. The staff comes from saved state or arguments under "ARG.data"
 * and is restored in onCreateView before the view is wired. Tapping a document opens ActFrame,
 * with the document passed through the shared LibCons.DATA_TRANSFER bundle while the intent
 * carries only a flag. The "more" click opens ActList on documents, with a filter list in which
 * only the author filter is preset to this staff.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.posservice.app.R;

import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActList;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDDocType;
import com.mellelor.cstobj.CstObjFilterDOrderState;
import com.mellelor.cstobj.CstObjFilterDPaymentState;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterDStores;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstview.ExtViewStaffHistoryDocs;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.lib.LibCons;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.TreeMap;

public class FrgDetailStaffStatistic extends FrgParent {
    private ExtViewStaffHistoryDocs historyDocs;
    private CstObjStaff staff;

    /**
     * Builds eight document filters. Only the author filter is filled in, with a map holding this
     * staff as TRUE, and explicitly enabled; the others are created with their default
     * constructors. The filter list goes to ActList as an intent extra, together with the document
     * list key and a flag asking it to hide its floating button.
     */
    private void openDocumentList(View v) {
        // A TreeMap without a comparator orders its keys by their natural ordering, so the staff
        // object must be comparable for this put to succeed.
        TreeMap<CstObjParrent, Boolean> staffMap = new TreeMap<>();
        staffMap.put(staff, Boolean.TRUE);
        CstObjFilterDAuthor staffFilter = new CstObjFilterDAuthor(staffMap);
        staffFilter.setEnabled(Boolean.TRUE);

        final ArrayList<CstObjFilterParent> filters = new ArrayList<CstObjFilterParent>();
        filters.add(new CstObjFilterDStores());
        filters.add(new CstObjFilterDDocType());
        filters.add(new CstObjFilterDDate());
        filters.add(new CstObjFilterDStatus());
        filters.add(staffFilter);
        filters.add(new CstObjFilterDContragent());
        filters.add(new CstObjFilterDOrderState());
        filters.add(new CstObjFilterDPaymentState());
        Intent i = new Intent(getActivity(), ActList.class);
        i.putExtra("com.mellelor.activity.ActList.KEY_LIST", "com.mellelor.activity.ActList.LIST_DOCUMENT");
        i.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
        i.putExtra("ARG.hide_fab", true);
        startActivity(i);
    }

    public static FrgDetailStaffStatistic newInstance(CstObjStaff staff) {
        UtilsLog.logCaller();
        FrgDetailStaffStatistic fragment = new FrgDetailStaffStatistic();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", staff);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigns historyDocs, which stays null when the layout has no ev_history_docs view. The
     * button listener set here only writes the clicked id, or a reset, to the log.
     */
    protected void initHistoryDocs(View contentView) {
        historyDocs = (ExtViewStaffHistoryDocs) contentView.findViewById(R.id.ev_history_docs);
        if(historyDocs != null) {
            historyDocs.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    Log.v("AAA", "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA", "onBtnClick()");
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.logCaller();

        View contentView = inflater.inflate(R.layout.frg_detail_staff_statistic, container, false);

        if (savedInstanceState == null) {
            // Arguments are used only on first creation; after a recreation the staff written in
            // onSaveInstanceState is read instead.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            staff = new CstObjStaff((CstObjStaff) savedInstanceState.getSerializable("ARG.data"));
        }

        // Must run before the null check below, because it is what assigns historyDocs.
        initHistoryDocs(contentView);
        if(historyDocs != null) {
            historyDocs.setStaff(staff);
            historyDocs.setOnDocClickListener(
                    new ExtViewStaffHistoryDocs.OnDocClickListener() {
                        @Override
                        public void onDocClick(CstObjDoc docItem) {
                            // A null document is ignored and no screen is opened.
                            if(docItem != null) {
                                Intent i = new Intent(getActivity(), ActFrame.class);
                                i.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                        "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
                                // The document itself goes into the shared static bundle under
                                // "ARG.contain". The intent carries only a true flag under the
                                // same key.
                                LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", docItem);
                                i.putExtra("ARG.contain", true);
                                startActivity(i);
                            }
                        }
                    }
            );
            // The "more" action opens the full document list filtered by this staff as author.
            historyDocs.setOnClickMoreListener(v -> {
                openDocumentList(v);
            } );
        }
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("FrgDetailStaffStatis", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under "ARG.data", the key onCreateView reads first on recreation.
        outState.putSerializable("ARG.data", staff);
    }
}
