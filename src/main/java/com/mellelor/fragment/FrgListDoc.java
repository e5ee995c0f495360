/*
 * Shows a paged, filterable and searchable list of documents fetched from the server, keeps one
 * selected document and reports selections and actions to a listener inherited from
 * FrgDialogListener. applyFilters turns the filters and the search text into a JSON request stored
 * in reqParams. loadPage and loadPageWithSize send that request with an offset and a limit, and
 * each reply is parsed, deduplicated by id and merged into the shared docs list; refreshUi then
 * pushes that list to the adapter, the counter and the empty view. countLoad tracks the next
 * offset, isSwipeScroll decides whether a reply replaces or extends the list, and loadGeneration
 * drops replies that arrive after a filter change. Broadcasts from background jobs and activity
 * results add, update or remove single documents in the same list, and a removal can also save the
 * document and its orders as deleted through jobs.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.RFAdapterDocList;
import com.mellelor.adapters.RFHeaderItemDecoration;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDDocType;
import com.mellelor.cstobj.CstObjFilterDFiscal;
import com.mellelor.cstobj.CstObjFilterDOrderState;
import com.mellelor.cstobj.CstObjFilterDPaymentState;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterDStores;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeSelect;
import com.mellelor.types.TypeStateOrder;
import com.mellelor.types.TypeStatePayment;
import com.mellelor.types.TypeStatus;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.livefront.bridge.Bridge;

import icepick.State;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own filter target, list click listener and SearchView listener. The listener and
 * receiver fields, and the onTypeSelected, onFragmentResult and onFragmentAction callbacks it
 * uses, are inherited from FrgDialogListener.
 */
public class FrgListDoc extends FrgDialogListener implements IntrFilters, IntrOnRecyclerItemClickListener<CstObjDoc>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Used as the log tag and also as the request tag for UtilsHttpHelper, so that onStop can
     * cancel both the list requests and the single-document requests this fragment started.
     */
    public static final String TAG = FrgListDoc.class.getSimpleName();

    /***
     * Переменные
     ***/
    private JSONObject reqParams = new JSONObject();
    @State
    boolean isHideFab;
    /**
     * The current filter objects. Their kinds decide which keys applyFilters writes into
     * reqParams. When neither the arguments nor the saved state supply a list, onViewCreated
     * builds one default filter for each of eight kinds.
     */
    @State
    ArrayList<CstObjFilterParent> mFilters;
    /**
     * The current selection. Its object is cast to CstObjDoc wherever it is compared by id.
     * refreshUi fills it with a copy of the first document whenever it is null and the list is not
     * empty.
     */
    @State
    TypeSelect mSelect;
    /**
     * Поиск
     **/
    @State
    String mSearchQuery = "";
    /**
     * Переменные
     ***/
    private boolean isSwipeScroll = true;
    /**
     * The number of documents received so far, used as the offset of the next page. It grows by
     * one for each new unique document from a reply or from an action-1 broadcast, and drops by
     * one for each local removal. It is reset to 0 before a replacing reply is merged. For
     * example, after two full pages of 20 it is 40, so the next scroll requests offset 40.
     */
    private int countLoad = 0;
    /**
     * Only applyFilters increments this. Every load captures the current value, and a reply whose
     * captured value no longer matches is ignored. This keeps a slow reply for old filters or an
     * old search from overwriting the list built for the new ones.
     */
    private int loadGeneration = 0;
    /**
     * Holds the delayed single-document reloads started by scheduleDocReload. onDestroy clears it,
     * so none of them fire after the fragment is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created once in onCreate over the docs list itself. The additions, replacements and removals
     * made on docs elsewhere are what refreshUi hands back through setItems.
     */
    private RFAdapterDocList adapter;

    /*******************************************************************************************************************************/

    /**
     * Элементы интерфейса
     */
    private TextView countMeasurements;
    private RecyclerView recyclerView;
    /**
     * The progress bar for loading at the bottom of the list. Its visibility also serves as the
     * guard that keeps the scroll listener from starting a second page load before the first reply
     * arrives.
     */
    private ProgressBar load;
    private SearchView searchView;
    private ImageView filterImage;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The backing list for the adapter. onCreate creates it only if it is still null. Every path
     * that adds, replaces or removes a document works on this list, usually matching entries by id
     * through TextUtils.equals.
     */
    private ArrayList<CstObjDoc> docs;

    /***
     * Методы для жизненного цикла
     */

    // region Lifecycle

    /**
     * Создание разметки фрагмента
     *
     * @param inflater           :
     * @param container          :
     * @param savedInstanceState :
     * @return View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; onViewCreated looks up the views later.
        return inflater.inflate(R.layout.frg_list_doc, container, false);
    }

    /**
     * Обработчик появления
     *
     * @param savedInstanceState :
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Результат работы с документом или заказом
     *
     * @param requestCode :
     * @param resultCode  :
     * @param data        :
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 109 returns a document in the ARG.data extra. The document is appended to the
        // list and becomes the selection with the select type ORDER.
        if (requestCode == 109) {
            if (data != null) {
                CstObjDoc newDoc = (CstObjDoc) data.getSerializableExtra("ARG.data");
                mSelect = new TypeSelect(Enums.Selects.ORDER, newDoc);
                docs.add(newDoc);
                refreshUi();
            }
            return;
        }

        // Request 117 only removes the returned document from the local list and from the
        // selection; unlike removeDoc, it saves nothing through jobs. A result without an intent
        // is ignored.
        if (requestCode == 117) {
            if (data == null) {
                return;
            }

            CstObjDoc removedDoc = (CstObjDoc) data.getSerializableExtra("ARG.data");

            // The selection is cleared first so that the next refreshUi picks the first remaining
            // document as the new selection.
            if (mSelect != null && TextUtils.equals(((CstObjDoc) mSelect.getObject()).getId(), removedDoc.getId())) {
                mSelect = null;
            }

            // Only the first document with a matching id is removed. countLoad shrinks by one so
            // that the next page offset stays aligned with the number of documents held.
            for (int pos = 0; pos < docs.size(); pos++) {
                if (TextUtils.equals(removedDoc.getId(), docs.get(pos).getId())) {
                    countLoad--;
                    docs.remove(pos);
                    refreshUi();
                    return;
                }
            }
            return;
        }

        // Only requests 103 and 115 continue to the update-or-delete handling below; any other
        // request code is ignored.
        if (requestCode != 103 && requestCode != 115) {
            return;
        }

        Serializable serializable = null;
        boolean checkFlag;

        if (data != null) {
            // When ARG.contain is true, the document is read under that key from the shared
            // LibCons.DATA_TRANSFER bundle instead of from the intent. Otherwise it comes from the
            // ARG.data extra.
            serializable = data.getBooleanExtra("ARG.contain", false)
                    ? LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain") : data.getSerializableExtra("ARG.data");
            // ARG.check_flag is passed to removeDoc as deleteOrders and decides whether the
            // document's orders are also marked deleted.
            checkFlag = data.getBooleanExtra("ARG.check_flag", false);
        } else {
            checkFlag = false;
        }

        // Anything other than a CstObjDoc, including null when there was no intent, ends the
        // handling with no change.
        if (serializable instanceof CstObjDoc) {
            CstObjDoc doc = (CstObjDoc) serializable;

            // A result code of 117 means delete. Any other result replaces the matching document
            // in place, and if that document is selected, the selection is rebuilt around the new
            // object with the same select type. If no document matches, nothing is refreshed.
            if (resultCode != 117) {
                if (mSelect != null && TextUtils.equals(((CstObjDoc) mSelect.getObject()).getId(), doc.getId())) {
                    mSelect = new TypeSelect(mSelect.getSelectType(), doc);
                }

                for (int pos = 0; pos < docs.size(); pos++) {
                    if (TextUtils.equals(doc.getId(), docs.get(pos).getId())) {
                        docs.set(pos, doc);
                        refreshUi();
                        return;
                    }
                }
                return;
            }

            // Removes the document locally and saves its deleted flag through SaveDocJob. When
            // checkFlag is true, each of its orders is also saved as deleted through SaveOrderJob.
            removeDoc(doc, checkFlag);
        }
    }

    /**
     * Методы присоединдения и отсоединения к активити
     *
     * @param context :
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach context class name: " + context.getClass().getName());
    }

    /**
     * Методы создания и уничтожения
     *
     * @param savedInstanceState :
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);

        UtilsNetwork.getProductsLogged(true);

        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.mi_motion_product);
        }

        // Изменения документов из фоновых задач и запросов
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras that are missing read as 0, so such intents fail the type check below and
                // are ignored.
                int type = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);

                // Only broadcasts with key_type 3 are handled here; every other broadcast is
                // dropped before any parsing.
                if (type != 3) {
                    return;
                }

                CstObjDoc doc;

                // A payload of another class makes the cast throw. The exception is caught, and
                // the broadcast is then ignored like one that carries no document.
                try {
                    if (intent.getBooleanExtra("ARG.contain", false)) {
                        doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                    } else {
                        doc = (CstObjDoc) intent.getSerializableExtra("key_object");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doc = null;
                }

                if (doc == null) {
                    return;
                }

                // A broadcast on the utils action only triggers a fresh fetch of the document by
                // id, whatever its status and action; the fetched copy then replaces the list
                // entry.
                if (intent.getAction().equals("com.mellelor.utils")) {
                    fetchDocById(doc.getId());
                    return;
                }

                // On the jobs action only status 2 is handled. Action 2 replaces the entry by id,
                // action 1 appends the document, and action 4 reloads the list.
                if (status == 2) {
                    if (action == 2) {
                        replaceDoc(doc);
                    } else if (action == 1) {
                        // The appended document counts toward the page offset. Three seconds later
                        // it is fetched again by id, and the fetched copy replaces the local one.
                        countLoad++;
                        docs.add(doc);
                        refreshUi();
                        scheduleDocReload(doc);
                    } else if (action == 4) {
                        // Refetches from offset 0 with room for five more documents than are
                        // loaded now, without clearing the list. For example, with countLoad at 20
                        // it asks for 25 rows: ids already present are skipped and only the new
                        // ones are appended.
                        isSwipeScroll = false;
                        loadPageWithSize(0, countLoad + 5);
                    }
                }
            }
        };

        // One receiver listens to both actions, and onReceive tells them apart by the intent
        // action.
        IntentFilter jobsFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter utilsFilter = new IntentFilter("com.mellelor.utils");

        // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= 26) {
            getContext().registerReceiver(receiver, jobsFilter, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(receiver, utilsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, jobsFilter);
            getContext().registerReceiver(receiver, utilsFilter);
        }

        // An existing list is kept, so the adapter and the rest of the class keep working on the
        // same list object.
        if (docs == null) {
            docs = new ArrayList<>();
        }

        adapter = new RFAdapterDocList(
                getContext(),
                docs);

        adapter.setOnItemClickListener(this);
    }

    /**
     * Создание меню с поиском
     *
     * @param menu :
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_list_order, menu);

        MenuItem item = menu.findItem(R.id.ac_search);

        if (item != null) {
            searchView = (SearchView) item.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);

                // A saved query is written back into the newly created SearchView without
                // submitting it.
                if (!TextUtils.isEmpty(mSearchQuery)) {
                    setSearchQuery(mSearchQuery, false);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Обработчик удаления
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending delayed reloads so that reloadDoc cannot run after the fragment is
        // destroyed.
        disposables.clear();

        if (recyclerView != null) {
            // Removes the bottom-paging listener, which refers to docs and to the progress bar.
            recyclerView.clearOnScrollListeners();
        }
    }

    /**
     * Методы присоединдения и отсоединения к активити
     */
    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Обработчик сворачивания
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Обработчик начала работы и разворачивания
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Обработчик сохранения состояния
     *
     * @param outState :
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Whatever super wrote is removed, so the bundle holds only what Bridge.saveInstanceState
        // stores for this fragment.
        outState.clear();

        Bridge.saveInstanceState(this, outState);

    }

    /**
     * Остановка: отмена запросов фрагмента
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cancels every request tagged with TAG, both list loads and single-document fetches.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    /***
     * Создаем наш список при котором мы уже имеем созданными основные вью
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filters and the fab flag come from the arguments, which newInstance always sets. A
        // fragment created without arguments would throw here.
        mFilters = (ArrayList<CstObjFilterParent>) getArguments().getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
        isHideFab = getArguments().getBoolean("ARG.hide_fab", false);

        // The query is reset before restoring, so it stays empty unless a saved one is restored.
        mSearchQuery = "";

        // Restoring runs after the arguments are read, so any restored values replace those taken
        // from the arguments.
        Bridge.restoreInstanceState(this, savedInstanceState);

        // When neither the arguments nor the restored state supply filters, one default filter of
        // each listed kind is used. A payment-state filter is not among them.
        if (mFilters == null) {

            mFilters = new ArrayList<>();

            mFilters.add(new CstObjFilterDStores());
            mFilters.add(new CstObjFilterDDocType());
            mFilters.add(new CstObjFilterDDate());
            mFilters.add(new CstObjFilterDStatus());
            mFilters.add(new CstObjFilterDAuthor());
            mFilters.add(new CstObjFilterDContragent());
            mFilters.add(new CstObjFilterDOrderState());
            mFilters.add(new CstObjFilterDFiscal());
        }

        // A restored selection is reported again with code 107, the same code refreshUi uses for
        // its automatic selection.
        if (mSelect != null && listener != null) {
            listener.onTypeSelected(107, mSelect);
        }

        if (isHideFab) {
            view.findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            // Назначаем нажатие на кнопку создания
            view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the sheet of eight document operations; the chosen one is forwarded in
                    // onOperationClicked.
                    showOperationsSheet(R.id.ll_bs_list_docs);
                }
            });
        }

        countMeasurements = (TextView) view.findViewById(R.id.tv_count);
        // Shows the current size, which is zero unless docs survived from an earlier view.
        countMeasurements.setText(getString(R.string.fmt_list_item_count, String.valueOf(docs.size())));

        load = (ProgressBar) view.findViewById(R.id.pb_load);
        load.setVisibility(View.GONE);

        emptyView = view.findViewById(R.id.lay_empty);

        if (emptyView != null) {

            emptyText = (TextView) emptyView.findViewById(R.id.tv_empty);
            if (emptyText != null) {
                emptyText.setText(R.string.title_empty_list);
            }

            emptyImage = (ImageView) emptyView.findViewById(R.id.iv_empty);
            if (emptyImage != null) {
                emptyImage.setImageResource(R.drawable.nd_motion_product);
            }

            // The empty view starts visible, and refreshUi hides it once documents arrive.
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            boolean userScrolled = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // user start scroll
                if (newState == 1) {

                    // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so only a drag by the user
                    // arms the next page load; programmatic scrolls and layout passes do not.
                    userScrolled = true;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page only when the list cannot scroll down any further, has
                // items, shows no page load in progress, and the user has dragged. Showing the
                // progress bar and disarming userScrolled keep a single drag from issuing several
                // requests.
                if (!recyclerView.canScrollVertically(1) && !docs.isEmpty() && load.getVisibility() == View.GONE && userScrolled) {
                    // we have reached bottom, call the service to load now
                    load.setVisibility(View.VISIBLE);

                    // Appending mode: the reply is merged into docs instead of replacing it, and
                    // the request starts at the countLoad offset.
                    isSwipeScroll = false;
                    userScrolled = false;
                    loadPage(countLoad);
                }
            }
        });

        recyclerView.addItemDecoration(new RFHeaderItemDecoration(recyclerView, adapter));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads offset 0 in replacing mode with the current reqParams, and
        // leaves loadGeneration unchanged.
        swipeRefreshLayout.setOnRefreshListener(this::reloadFirstPage);

        filterImage = (ImageView) view.findViewById(R.id.iv_filter);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    Bundle args = new Bundle();

                    // Each filter is stored under the key for its kind. Kinds that are not listed
                    // here are not passed on, and a second filter of the same kind overwrites the
                    // first in the bundle.
                    for (CstObjFilterParent f : mFilters) {
                        switch (f.getFilterType().getKind()) {
                            case STORES:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORES", f);
                                break;

                            case DOC:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_DOC_TYPE", f);
                                break;

                            case DIAP_DATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_DATE", f);
                                break;

                            case STATUS:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STATUS", f);
                                break;

                            case FISCAL:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_FISCAL", f);
                                break;

                            case AUTHOR:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_AUTHOR", f);
                                break;

                            case CONTRAGENT:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_CONTRAGENT", f);
                                break;


                            case ORDER_STATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_ORDER_STATE", f);
                                break;

                            case PAYMENT_STATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_PAYMENT_STATE", f);
                                break;
                        }

                    }

                    // Code 104 hands the current filters to the host as a bundle.
                    listener.onFragmentResult(104, args);
                }
            }
        });

        applyFilters(mFilters);
    }

    /**
     * Обновляем список с первой страницы
     */
    private void reloadFirstPage() {

        // Replacing mode: on success the reply clears docs and resets countLoad before merging.
        swipeRefreshLayout.setRefreshing(true);
        this.isSwipeScroll = true;
        loadPage(0);
    }

    /**
     * Индикатор обновления списка, если он уже создан
     *
     * @param refreshing :
     */
    private void setRefreshing(boolean refreshing) {
        // Does nothing while the swipe layout has not yet been looked up.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Инициация поиска списка с запросом или без
     *
     * @param query :
     */
    protected void applySearchQuery(String query) {
        // A null query, as sent by onClose, leaves search_text out of the request.
        mSearchQuery = query;
        applyFilters(mFilters);
    }

    /**
     * Применение фильтров для списка
     *
     * @param filters :
     */
    @Override
    public void applyFilters(ArrayList filters) {

        // A null argument keeps the current filters. Passing mFilters itself, as applySearchQuery
        // does, just rebuilds the request and reloads.
        if (filters != null) {
            mFilters = filters;
        }

        if (filterImage != null) {

            // The icon is reset first and switches to the active variant as soon as one filter
            // reports isActive.
            filterImage.setImageResource(R.drawable.filter);

            if (mFilters != null) {
                for (CstObjFilterParent f : mFilters) {
                    if (f.isActive()) {
                        filterImage.setImageResource(R.drawable.filter_active);
                        break;
                    }
                }
            }
        }

        // The request is rebuilt from scratch each time, so keys from filters that have become
        // inactive are not kept.
        reqParams = new JSONObject();

        try {
            if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
                reqParams.put("search_text", mSearchQuery);
            }

            // Cashiers get their own user_id under user. The AUTHOR branch below skips cashiers,
            // so this value is not replaced.
            if (UtilsStatic.isCashier()) {
                try {
                    reqParams.put("user", App.getSetting("user_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty filter list still limits the range to the span from 0 to the end of today,
            // sent in seconds.
            if (mFilters.isEmpty()) {
                reqParams.put("start", 0);
                reqParams.put("end", (UtilsConverter.endOfDay(UtilsTimeProvider.now()) / 1000L));
            } else {
                for (CstObjFilterParent f : mFilters) {
                    switch (f.getFilterType().getKind()) {
                        case STORES:
                            // Only stores whose map value is true are sent, by id, under
                            // contractor.
                            if (f.isActive()) {
                                JSONArray data = new JSONArray();
                                Map<CstObjStore, Boolean> storeList = ((CstObjFilterDStores) f).getStores();

                                for (Map.Entry<CstObjStore, Boolean> item : storeList.entrySet()) {
                                    if (item.getValue()) {
                                        data.put(item.getKey().getId());
                                    }
                                }

                                reqParams.put("contractor", data);
                            }
                            break;

                        case DOC:
                            if (f.isActive()) {
                                JSONArray data = new JSONArray();
                                Map<TypeDoc, Boolean> docList = ((CstObjFilterDDocType) f).getDocTypes();

                                for (Map.Entry<TypeDoc, Boolean> item : docList.entrySet()) {

                                    // Checked types are split by kind. Every type except CHANGE
                                    // goes into type, which is sent even when empty. CHANGE types
                                    // go into sub_type, and only when at least one is checked.
                                    if (item.getValue() && item.getKey().getKind() != Enums.Docs.CHANGE) {
                                        data.put(item.getKey().getTypeCode());

                                        Log.v(TAG, "filter for>>"+item.getKey().getTypeCode());
                                    }
                                }

                                reqParams.put("type", data);

                                Log.v(TAG, "type array>>"+data);

                                JSONArray data2 = new JSONArray();

                                for (Map.Entry<TypeDoc, Boolean> item : docList.entrySet()) {

                                    if (item.getValue() && item.getKey().getKind() == Enums.Docs.CHANGE) {
                                        data2.put(item.getKey().getTypeCode());
                                    }
                                }

                                if (data2.length() != 0) {
                                    reqParams.put("sub_type", data2);
                                }

                                Log.v(TAG, "sub_type array>>"+data2);
                            }
                            break;

                        case DIAP_DATE:
                            if (f.isActive()) {
                                // The filter holds milliseconds and the server gets seconds; for
                                // example, 86,400,000 ms becomes 86,400.
                                reqParams.put("start", (((CstObjFilterDDate) f).getStart() / 1000L));
                                reqParams.put("end", (((CstObjFilterDDate) f).getEnd() / 1000L));
                            } else {
                                // An inactive date filter falls back to the same range that is
                                // used when the filter list is empty.
                                reqParams.put("start", 0);
                                reqParams.put("end", (UtilsConverter.endOfDay(UtilsTimeProvider.now()) / 1000L));
                            }
                            break;

                        case STATUS:
                            if (f.isActive()) {
                                JSONArray data = new JSONArray();
                                Map<TypeStatus, Boolean> statusList = ((CstObjFilterDStatus) f).getStatuses();

                                for (Map.Entry<TypeStatus, Boolean> item : statusList.entrySet()) {
                                    if (item.getValue()) {
                                        data.put(item.getKey().getCode());
                                    }
                                }

                                reqParams.put("status", data);
                            }
                            break;

                        case FISCAL:
                            if (f.isActive()) {
                                reqParams.put("fiscal", ((CstObjFilterDFiscal) f).getFiscal());
                            }
                            break;

                        case AUTHOR:
                            if (f.isActive()) {
                                // For a non-cashier, the checked staff ids are sent under user.
                                // For a cashier, this branch is skipped and the user_id set above
                                // stays.
                                if (!UtilsStatic.isCashier()) {
                                    JSONArray data = new JSONArray();
                                    Map<CstObjStaff, Boolean> authorList = ((CstObjFilterDAuthor) f).getAuthors();

                                    for (Map.Entry<CstObjStaff, Boolean> item : authorList.entrySet()) {
                                        if (item.getValue()) {
                                            data.put(item.getKey().getId());
                                        }
                                    }

                                    reqParams.put("user", data);
                                }
                            }
                            break;

                        case CONTRAGENT:
                            if (f.isActive()) {

                                JSONArray data = new JSONArray();
                                CstObjParrent contragent = (((CstObjFilterDContragent) f).getContragent());

                                // The array holds one id, or no id when the filter is active but
                                // no contragent is set.
                                if (contragent != null) {

                                    data.put(contragent.getId());
                                }

                                reqParams.put("contractor2", data);
                            }
                            break;

                        case ORDER_STATE:
                            if (f.isActive()) {
                                JSONArray data = new JSONArray();
                                Map<TypeStateOrder, Boolean> statusList = ((CstObjFilterDOrderState) f).getOrderStates();

                                for (Map.Entry<TypeStateOrder, Boolean> item : statusList.entrySet()) {
                                    if (item.getValue()) {
                                        data.put(item.getKey().getCode());
                                    }
                                }

                                // Checked order states are sent by code under state.
                                reqParams.put("state", data);
                            }
                            break;

                        case PAYMENT_STATE:
                            if (f.isActive()) {

                                // isInitialized flips for each checked entry, and isPaid follows
                                // the last checked one, so payment is sent only when an odd number
                                // of entries are checked. With one checked entry, code 2 sends
                                // false and any other code sends true; with two checked entries,
                                // nothing is sent.
                                Boolean isInitialized = false;
                                Boolean isPaid = false;
                                Map<TypeStatePayment, Boolean> paymentList = ((CstObjFilterDPaymentState) f).getPaymentStates();

                                for (Map.Entry<TypeStatePayment, Boolean> item : paymentList.entrySet()) {
                                    if (item.getValue()) {
                                        isInitialized = !isInitialized;
                                        isPaid = item.getKey().getCode() != 2;
                                    }
                                }

                                // A failing put here is swallowed so that the remaining filters
                                // are still processed.
                                try {
                                    if (isInitialized) {
                                        reqParams.put("payment", isPaid);
                                    }
                                } catch (JSONException ex) {

                                }
                            }
                            break;

                        default:
                            break;
                    }

                    Log.d(TAG, "setFilters: " + reqParams);
                }
            }
        } catch (JSONException e) {
            // A JSONException from any put above stops the remaining filters, but the load below
            // still runs with the request built so far.
            e.printStackTrace();
        }

        // A change of filters or search always replaces the list instead of extending it.
        isSwipeScroll = true;
        setRefreshing(true);

        // Invalidates every reply still in flight before the new first page is requested.
        loadGeneration++;
        loadPage(0);
    }

    /**
     * Метод загрузки частями
     * с дополнительным параметром 20 по умолчанию
     *
     * @param countLoad :
     */
    public void loadPage(int countLoad) {
        // The default page size is 20.
        loadPageWithSize(countLoad, 20);
    }

    /**
     * Метод загрузки частями
     * с дополнительным параметром размер
     *
     * @param countLoad :
     * @param limit     :
     */
    public void loadPageWithSize(final int countLoad, final int limit) {

        // Captures the generation now so that the callbacks can tell whether applyFilters ran
        // while this request was pending.
        final int generation = loadGeneration;

        UtilsHttpHelper.searchDocs(TAG, reqParams, countLoad, limit, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(@Nullable String err) {
                // Stale errors are dropped silently. Current ones hide both loading indicators and
                // are logged and dispatched for display.
                if (generation != loadGeneration) {
                    return;
                }
                load.setVisibility(View.GONE);
                setRefreshing(false);
                UtilsLog.logError(TAG, err);
                LibErrors.dispatchErrorMessage(err, null);
            }

            @Override
            public void onSuccess(@Nullable JSONObject data) {
                if (generation != loadGeneration) {
                    return;
                }
                // Both indicators are hidden before parsing, because either a scroll load or a
                // refresh may have started this request.
                load.setVisibility(View.GONE);
                setRefreshing(false);
                boolean status = false;

                if (data != null) {
                    status = data.optBoolean("status", false);
                }

                if (status) {
                    // In replacing mode, the old list and offset are discarded only once a
                    // successful reply has arrived, so a failed refresh keeps the old items.
                    if (isSwipeScroll) {
                        FrgListDoc.this.countLoad = 0;
                        docs.clear();
                    }

                    ArrayList<CstObjDoc> newDocs = new ArrayList<>();

                    JSONArray array = data.optJSONArray("data");

                    if (array != null) {
                        for (int i = 0, len = array.length(); i < len; i++) {

                            UtilsLog.logVerbose("XXX", "doc JSON -> " + array.optJSONObject(i));

                            // Entries for which fromJson returns null, or whose date is 0, are
                            // skipped and do not count toward countLoad.
                            CstObjDoc addDocs = CstObjDoc.fromJson(array.optJSONObject(i));

                            if (addDocs != null && addDocs.getDate() != 0) {
                                newDocs.add(addDocs);
                            }
                        }
                    }

                    for (CstObjDoc newDoc : newDocs) {

                        if (newDoc != null) {

                            boolean isExist = false;

                            // Duplicates are found by id against docs. Because docs already holds
                            // the documents added earlier from this reply, an id repeated within
                            // the reply is added only once.
                            for (CstObjDoc knownDoc : docs) {

                                if (knownDoc != null) {
                                    if (TextUtils.equals(newDoc.getId(), knownDoc.getId())) {
                                        isExist = true;

                                        break;
                                    }
                                }
                            }

                            if (!isExist) {
                                // The offset grows only with unique additions; for example, a
                                // 20-row reply in which 5 ids are already shown raises countLoad
                                // by 15.
                                FrgListDoc.this.countLoad++;
                                docs.add(newDoc);
                            }
                        }
                    }

                    // Runs even when nothing new was added, so an empty replacing reply shows the
                    // empty view.
                    refreshUi();

                }

                // если не получено данных или статус выполнения false
                else {
                    // A false status dispatches the server's error code; a missing body dispatches
                    // 0.
                    LibErrors.dispatchError(data != null ? data.optInt("error", 0) : 0, null);
                }
            }
        });
    }

    /**
     * Replaces only the first entry with the same id. A document that is not in the list is
     * dropped without a refresh.
     */
    private void replaceDoc(CstObjDoc doc) {
        for (int pos = 0; pos < docs.size(); pos++) {
            if (docs.get(pos).getId().equals(doc.getId())) {
                docs.set(pos, doc);
                refreshUi();
                return;
            }
        }
    }

    /**
     * Fetches the document again three seconds later on the main thread. The subscription is kept
     * in disposables so that onDestroy can cancel it.
     */
    private void scheduleDocReload(CstObjDoc doc) {
        disposables.add(Completable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> reloadDoc(doc)));

    }

    /**
     * Only the id is used; the list entry is replaced if the fetch succeeds.
     */
    private void reloadDoc(CstObjDoc doc) {
        fetchDocById(doc.getId());
    }

    /**
     * Drops the document from the selection and from the list, then marks it deleted and saves it
     * through SaveDocJob. With deleteOrders, each of its orders is first marked deleted and saved
     * through SaveOrderJob. The saves run even when the document was not in the list.
     */
    public void removeDoc(CstObjDoc selectedDoc, boolean deleteOrders) {

        if (mSelect != null) {
            if (TextUtils.equals(((CstObjDoc) mSelect.getObject()).getId(), selectedDoc.getId())) {

                mSelect = null;
            }
        }

        for (int pos = 0; pos < docs.size(); pos++)
            if (TextUtils.equals(selectedDoc.getId(), docs.get(pos).getId())) {
                countLoad--;
                docs.remove(pos);
                refreshUi();
                break;
            }

        if (deleteOrders) {
            // The orders list is iterated directly, so it must be non-null when deleteOrders is
            // true.
            ArrayList<CstObjOrder> orders = selectedDoc.getOrders();

            for (CstObjOrder order : orders) {

                order.setDeleted(true);
                new SaveOrderJob(getContext(), order).save();
            }
        }

        selectedDoc.setDeleted(true);
        new SaveDocJob(getContext(), selectedDoc).save();
    }

    /**
     * Обновление основных элементов интерфейса
     */
    public void refreshUi() {

        // When nothing is selected, a copy of the first document becomes the selection and is
        // reported with code 107. After a removal has cleared the selection, this picks the new
        // first item.
        if (this.mSelect == null && !docs.isEmpty()) {

            TypeSelect select = new TypeSelect(Enums.Selects.DOC, new CstObjDoc(docs.get(0)));

            mSelect = select;

            if (listener != null) {
                listener.onTypeSelected(107, select);
            }
        }

        // The whole docs list is pushed to the adapter on every call, rather than single changes.
        adapter.setItems(docs, true);

        if (countMeasurements != null) {
            // The string is taken from the application context rather than from the fragment,
            // whose getString needs an attached host.
            countMeasurements.setText(App.getAppContext().getString(R.string.fmt_list_item_count, String.valueOf(docs.size())));
        }

        //show empty view
        if (docs.isEmpty()) {

            // The empty message depends only on the filters: with no active filter it reads as an
            // empty list, otherwise as no results. The search text is not considered.
            boolean isNoFilter = true;

            if (mFilters != null) {

                for (CstObjFilterParent f : mFilters) {
                    if (f.isActive()) {
                        isNoFilter = false;
                        break;
                    }
                }
            }

            // recyclerView must already be set, so refreshUi relies on onViewCreated having run.
            recyclerView.setVisibility(View.GONE);

            if (emptyView != null) {

                if (emptyText != null) {
                    emptyText.setText(isNoFilter ? R.string.title_empty_list : R.string.empty_result);
                }

                if (emptyImage != null) {
                    emptyImage.setImageResource(isNoFilter ? R.drawable.nd_motion_product : R.drawable.mpt_results);
                }

                emptyView.setVisibility(View.VISIBLE);
            }
        }

        //show items
        else {
            recyclerView.setVisibility(View.VISIBLE);

            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * layId chooses the sheet layout. Only ll_bs_list_docs is handled, and any other id shows
     * nothing.
     */
    private void showOperationsSheet(int layId) {
        if (getActivity() != null) {
            BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
            View sheetView = null;
            // All operation rows share one listener, which passes the dialog along so that the
            // click handler can dismiss it.
            View.OnClickListener listener = v -> onOperationClicked(mBottomSheetDialog, v);
            // A peek height equal to the display height opens the sheet fully instead of half
            // collapsed.
            int peekHeight = App.getDisplayMetrics().heightPixels;

            switch (layId) {
                case R.id.ll_bs_list_docs:
                    sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_list_docs, null, false);

                    sheetView.findViewById(R.id.ll_bsOperationSale).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationPurchase).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationReturnSale).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationReturnPurchase).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationCapitalization).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationRecycling).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationInventory).setOnClickListener(listener);
                    sheetView.findViewById(R.id.ll_bsOperationMovement).setOnClickListener(listener);
                    break;
            }

            if (sheetView != null) {
                mBottomSheetDialog.setContentView(sheetView);
                BottomSheetBehavior.from(((View) sheetView.getParent())).setHideable(true);
                BottomSheetBehavior.from(((View) sheetView.getParent())).setPeekHeight(peekHeight);
                mBottomSheetDialog.setOnShowListener(FrgListDoc::expandSheetWindow);
                // Clears the sheet container's own background, so only the background of the
                // inflated layout is drawn.
                mBottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                mBottomSheetDialog.show();
            }
        }
    }

    /**
     * On tablets only, the dialog window wraps its content width and fills the height; on other
     * devices the default size is kept.
     */
    private static void expandSheetWindow(DialogInterface dialogInterface) {
        if (App.isTablet()) {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            Window window = d.getWindow();
            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;

            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    /**
     * Загрузка документа по id и замена его в списке
     *
     * @param id id документа
     */
    private void fetchDocById(String id) {

        // Used for broadcast refreshes. It ignores loadGeneration and leaves the indicators alone,
        // and on success it only replaces an existing entry, never adds one.
        UtilsHttpHelper.searchSingleDoc(TAG, id, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(@Nullable String err) {

                UtilsLog.logError(TAG, err);
                LibErrors.dispatchErrorMessage(err, null);
            }

            @Override
            public void onSuccess(@Nullable JSONObject data) {

                boolean status = false;

                if (data != null) {
                    status = data.optBoolean("status", false);
                }

                if (status) {

                    JSONArray array = data.optJSONArray("data");

                    if (array != null) {
                        // Only the first element of the data array is used.
                        CstObjDoc newDoc = CstObjDoc.fromJson(array.optJSONObject(0));

                        if (newDoc != null) {
                            replaceDoc(newDoc);
                        }
                    }
                }

                // если не получено данных или статус выполнения false
                else {
                    LibErrors.dispatchError(data != null ? data.optInt("error", 0) : 0, null);
                }
            }
        });
    }

    /**
     * Обработчик нажатий на bottom sheet
     *
     * @param sheet bottom sheet
     * @param v     cliked view
     */
    private void onOperationClicked(BottomSheetDialog sheet, View v) {
        // Choose operation and set proper result

        if (v != null) {
            // Each listed operation id is forwarded unchanged through onFragmentAction.
            switch (v.getId()) {
                case R.id.ll_bsOperationSale:
                case R.id.ll_bsOperationPurchase:
                case R.id.ll_bsOperationReturnSale:
                case R.id.ll_bsOperationReturnPurchase:
                case R.id.ll_bsOperationCapitalization:
                case R.id.ll_bsOperationRecycling:
                case R.id.ll_bsOperationInventory:
                case R.id.ll_bsOperationMovement:

                    if (listener != null) {
                        listener.onFragmentAction(v.getId());
                    }
                    break;
            }
        }

        // The sheet is dismissed on any click, including one whose id is not in the list.
        sheet.dismiss();
    }

    /**
     * static
     **/

    public static FrgListDoc newInstance() {
        // Empty arguments give the default filters and a visible create button.
        return newInstance(new Bundle());
    }

    public static FrgListDoc newInstance(@NonNull Bundle args) {
        FrgListDoc frg = new FrgListDoc();
        // onViewCreated reads the KEY_FILTERS and ARG.hide_fab entries from these arguments.
        frg.setArguments(args);
        return frg;
    }

    /**
     * Выбор документа из списка
     *
     * @param view        :
     * @param position    :
     * @param selectedDoc :
     */
    @Override
    public void onItemClick(View view, int position, CstObjDoc selectedDoc) {

        // The selection holds a new CstObjDoc built from the clicked one, not the list entry
        // itself.
        mSelect = new TypeSelect(Enums.Selects.DOC, new CstObjDoc(selectedDoc));

        Log.v(TAG, "item>>"+selectedDoc.getProducts().size());

        if (listener != null) {
            // Code 105 is used for a click by the user, while 107 is used for automatic and
            // restored selections.
            listener.onTypeSelected(105, mSelect);
        }

        Log.v(TAG, "complete transfer item>>"+selectedDoc.getProducts().size());

        // The adapter highlights the selection by id and is fully rebound.
        adapter.setSelectedId(selectedDoc.getId());
        adapter.notifyDataSetChanged();
    }

    /***
     * SearchView
     ***/

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; the search has
        // already run on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change rebuilds reqParams and reloads the first page, and loadGeneration drops
        // the replies to earlier keystrokes.
        applySearchQuery(newText);
        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search passes null, which clears the search text from the request.
        applySearchQuery(null);
        return false;
    }

    /**
     * Устанавливает текст поиска в открытом SearchView
     *
     * @param query  :
     * @param submit :
     **/
    public void setSearchQuery(String query, boolean submit) {
        // Stores the query even when the SearchView does not exist yet; onCreateOptionsMenu writes
        // it into the view later.
        mSearchQuery = query;

        if (searchView != null) {
            // Expands the search field before setting the text; with submit true, the SearchView
            // also submits it.
            searchView.setIconified(false);
            searchView.setActivated(true);
            searchView.setQuery(query, submit);
        }
    }

}
