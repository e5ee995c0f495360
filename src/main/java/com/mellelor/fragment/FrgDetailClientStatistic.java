/*
 * Shows a client's statistics, product history and order history views, each fed the same client
 * read from saved state or arguments. Taps on a history entry open that document or order in
 * ActFrame, and each history's "more" action opens the full list in ActList with a filter set
 * preset and the contragent filter enabled for this client. A bonus-history section is shown only
 * for loyalty clients, and a highlighted link opens ActWebPromo. The client must be set before
 * initViews runs, since initViews reads it.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActList;
import com.mellelor.activity.ActWebPromo;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDAccounts;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDDocType;
import com.mellelor.cstobj.CstObjFilterDOrderState;
import com.mellelor.cstobj.CstObjFilterDOrderType;
import com.mellelor.cstobj.CstObjFilterDPaymentState;
import com.mellelor.cstobj.CstObjFilterDSource;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterDStores;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstview.ExtViewClientHistoryOrder;
import com.mellelor.cstview.ExtViewClientHistoryProduct;
import com.mellelor.cstview.ExtViewClientStatistic;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.lib.LibCons;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

public class FrgDetailClientStatistic extends FrgParent{

    /**
     * Filled in onCreateView before initViews; it is passed to every history view and filter and
     * written out on save.
     */
    private	CstObjClient	client;

    private ExtViewClientStatistic		statisticView;

    private ExtViewClientHistoryOrder   orderHistory;

    private ExtViewClientHistoryProduct productHistory;

    /**
     * The tapped view is not used; the activity is started from the fragment's context with no
     * options bundle.
     */
    private void openWebPromo(View view){
        Intent intent = new Intent(getContext(), ActWebPromo.class);
        ContextCompat.startActivity(getContext(),intent,null);
    }

    /**
     * Uses the "ARG.data" key that onCreateView and onSaveInstanceState also use, so a fresh start
     * and a restore share one read path.
     */
    public static FrgDetailClientStatistic newInstance(CstObjClient client){
        UtilsLog.logCaller();

        FrgDetailClientStatistic	f	= new FrgDetailClientStatistic();

        Bundle args = new Bundle();
        args.putSerializable("ARG.data", client);
        f.setArguments(args);

        return f;
    }

    /**
     * Each custom view is looked up and wired only if present in the layout, except the bonus
     * section and the promo link, which are used directly.
     */
    protected void initViews(View root){

        statisticView = root.findViewById(R.id.ev_statistic);
        if(statisticView != null)	{
            statisticView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                }
            });
        }

        productHistory = root.findViewById(R.id.ev_history_product);
        if(productHistory != null){
           productHistory.setOnButtonClickListener(new IntrButtonClickListener() {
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

        orderHistory = root.findViewById(R.id.ev_history_order);
        if(orderHistory != null)   {
            orderHistory.setOnButtonClickListener(new IntrButtonClickListener() {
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

        View v = root.findViewById(R.id.ev_history_bonus);
        // Reads client, so initViews must run after the client is restored in onCreateView.
        v.setVisibility(client.isBonusLoyalty() ? View.VISIBLE : View.GONE);

        final TextView tvDirectweb = root.findViewById(R.id.tv_direct_web);
        tvDirectweb.setOnClickListener(view -> {
            FrgDetailClientStatistic.this.openWebPromo(view);
        });
        // Resource text is "<text>#<n>": the last n characters of <text> are highlighted
        String	tv_direct_web	= getString(R.string.dtl_direct_web);
        String[]	tv_direct_web_split	= tv_direct_web.split("#");
        // Only the part before '#' is displayed; the part after it just gives the count.
        SpannableString	spn	= new SpannableString(tv_direct_web_split[0]);
        spn.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                spn.length() - UtilsStatic.parseInt(tv_direct_web_split[1], 0), spn.length(),
                0
        );
        tvDirectweb.setText(spn, TextView.BufferType.SPANNABLE);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanciState)	{
        super.onActivityCreated(savedInstanciState);
    }

    @Override
    public void onCreate(Bundle savedInstanciState)	{
        setHasOptionsMenu(true);
        super.onCreate(savedInstanciState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanciState) {
        UtilsLog.logCaller();
        View rootView = inflater.inflate(R.layout.frg_detail_client_statistic, containter, false);

        if (savedInstanciState == null) {
            // Saved state takes precedence; on first creation the arguments from newInstance are
            // used instead.
            savedInstanciState = getArguments();
        }
        if (savedInstanciState != null) {
            client = new CstObjClient((CstObjClient) savedInstanciState.getSerializable("ARG.data"));
        }
        // Runs only after the client is set, because initViews reads it for the bonus section.
        initViews(rootView);

        if (statisticView != null) {
            statisticView.setClient(client);
        }

        if (productHistory != null) {
            productHistory.setClient(client);

            productHistory.setOnDocClickListener(new ExtViewClientHistoryProduct.OnDocClickListener() {
                @Override
                public void onDocClick(CstObjDoc doc) {
                    if(doc != null)	{
                        Intent intent	= new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
                        // The document goes through the shared static bundle in
                        // LibCons.DATA_TRANSFER, and the intent carries only a true flag under the
                        // same key so the receiving side knows to look there.
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
                        intent.putExtra("ARG.contain", true);
                        startActivity(intent);
                    }
                }
            });
            productHistory.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The contragent filter is built from this client and enabled, so the list
                    // opens already narrowed to this client's documents; the other filters are
                    // added with their defaults.
                    CstObjFilterParent contragentsFilter = new CstObjFilterDContragent(client);
                    contragentsFilter.setEnabled(true);

                    ArrayList<CstObjFilterParent> filters	= new ArrayList<>();
                    filters.add(new CstObjFilterDStores());
                    filters.add(new CstObjFilterDDocType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(contragentsFilter);
                    filters.add(new CstObjFilterDOrderState());
                    filters.add(new CstObjFilterDPaymentState());

                    Intent	intent	= new Intent(getActivity(), ActList.class);

                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_DOCUMENT");
                    // Filter order is list order here: stores, doc type, date, status, author,
                    // contragent, order state, payment state.
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    // Sent as true to both list screens opened from this fragment, under the same
                    // key.
                    intent.putExtra("ARG.hide_fab", true);

                    startActivity(intent);
                }
            });
        }

        if (orderHistory != null) {
            orderHistory.setClient(client);

            orderHistory.setOnOrderClickListener(new ExtViewClientHistoryOrder.OnOrderClickListener() {
                @Override
                public void onOrderClick(CstObjOrder order) {
                    if(order != null)	{
                        Intent intent	= new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        // Unlike documents, the order is sent directly as a serializable extra
                        // under "ARG.data".
                        intent.putExtra("ARG.data", order);
                        startActivity(intent);
                    }
                }
            });

            orderHistory.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same preset as the product list: a contragent filter for this client,
                    // enabled before it is added.
                    CstObjFilterParent contragentsFilter = new CstObjFilterDContragent(client);
                    contragentsFilter.setEnabled(true);

                    ArrayList<CstObjFilterParent> filters	= new ArrayList<>();
                    // Order filters differ from the document ones: accounts, order type and source
                    // appear, and stores, doc type, order state and payment state are not used.
                    filters.add(new CstObjFilterDAccounts());
                    filters.add(new CstObjFilterDOrderType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDSource());
                    filters.add(contragentsFilter);

                    Intent	intent	= new Intent(getActivity(), ActList.class);
                    // Opens the order list rather than the document list that the product
                    // history's "more" opens.
                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_ORDER");
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    intent.putExtra("ARG.hide_fab", true);

                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("FrgDetailClientStatis", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle instanciState) {
        super.onSaveInstanceState(instanciState);
        // Stored under the key onCreateView checks first, so a recreated fragment rebuilds its
        // views for the same client.
        instanciState.putSerializable("ARG.data", client);
    }
}
