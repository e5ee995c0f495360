/*
 * Shows the product history tab. onCreateView copies the product from saved state or arguments
 * into an ExtViewProductHistory. Its "more" action opens ActListDocByProduct with the product. A
 * document click opens ActFrame in document mode, passing the document through the shared
 * LibCons.DATA_TRANSFER bundle instead of the intent.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.posservice.app.R;

import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActListDocByProduct;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstview.ExtViewProductHistory;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.lib.LibCons;
import com.mellelor.utils.UtilsLog;

public class FrgDetailProductStatistic extends FrgParent implements IntrSoftKeyboardListener {
    private CstObjProduct product;
    private ExtViewProductHistory historyView;
    public FrgDetailProductStatistic() {}
    /**
     * Finds ev_history in the inflated layout. Its button and reset callbacks only write verbose
     * log lines.
     */
    protected  void initHistoryView(View rootView) {
        historyView = (ExtViewProductHistory) rootView.findViewById(R.id.ev_history);
        if (historyView!=null) {
            historyView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int mode) {
                    Log.v("AAA","onBtnClick() id>>"+String.valueOf(mode));
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA","onBtnClick()");

                }
            });

        }
    }
    /**
     * Stores the product under "ARG.data", the key onCreateView reads and onSaveInstanceState
     * writes.
     */
    public static FrgDetailProductStatistic newInstance(CstObjProduct product) {
        UtilsLog.logCaller();
        FrgDetailProductStatistic fragment = new FrgDetailProductStatistic();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG.data", product);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View rootView = inflater.inflate(R.layout.frg_detail_product_statistic, container, false);


        // Saved state takes priority over arguments. If both are null, product stays unset and
        // setProduct receives null.
        Bundle args = savedInstanceState;
        if (args == null) args = getArguments();
        if (args != null) {
            product = new CstObjProduct((CstObjProduct)args.getSerializable("ARG.data"));
        }
        initHistoryView(rootView);
        if (historyView !=null) {
            historyView.setProduct(product);
            historyView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), ActListDocByProduct.class);
                    intent.putExtra("ARG.product",product);
                    startActivity(intent);

                }
            });
            historyView.setOnDocClickListener(new ExtViewProductHistory.OnDocClickListener() {
                @Override
                public void onDocClick(CstObjDoc doc) {
                    // Null documents are ignored. The document goes into the shared bundle under
                    // "ARG.contain" before the start, and the intent carries only a true flag
                    // under that key, so ActFrame must read the object from the shared bundle.
                    if (doc!=null) {
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain",doc);
                        intent.putExtra("ARG.contain",true);
                        startActivity(intent);

                    }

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
      Log.v("AAA", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ARG.data", product);
    }


}
