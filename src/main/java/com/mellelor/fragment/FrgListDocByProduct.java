/*
 * Lists the stock movements (documents) that involve one product, fetched from the server in pages
 * of 20 and kept in allItems, then narrowed into filteredItems by the search text and the filter
 * objects. refreshList is the one place that rebuilds filteredItems. It hands the result to the
 * adapter, picks a first selection when none exists, and requests another page while too few rows
 * pass and the server reports more. Results from other screens arrive in onActivityResult, which
 * adds, replaces or removes entries and then calls refreshList again. pendingOffset holds the
 * offset of the request in flight so the same page is not requested twice. onSaveInstanceState
 * stores the lists, filters, query, selection and offset, and onCreate reads them back, falling
 * back to the creation arguments.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.RFAdapterDocList;
import com.mellelor.adapters.RFHeaderItemDecoration;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjDocByProduct;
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
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeSelect;
import com.mellelor.types.TypeStatePayment;
import com.mellelor.types.TypeStatus;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting context must implement IntrActionFromFrg; onAttach enforces this. The fragment
 * itself receives filter results, row clicks and search view events.
 */
public class FrgListDocByProduct extends Fragment implements IntrFilters, IntrOnRecyclerItemClickListener<CstObjDoc>,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public static final String TAG = "FrgListDocByProduct";
    private RFAdapterDocList adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView countView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView filterButton;
    /**
     * Raw list of CstObjFilterParent objects, cast on every read. It is restored from state or
     * filled with a default set in onCreate, so it is non-null after onCreate.
     */
    private ArrayList filters;
    private IntrActionFromFrg actionListener;
    private TypeSelect selection;
    /**
     * Holds CstObjDocByProduct entries. Its size is also used as the server offset for the next
     * page request.
     */
    private ArrayList allItems; // Оригинальный список документов
    /**
     * Assigned only in onCreate; refreshList clears and refills this same list in place.
     */
    private ArrayList filteredItems; // Отфильтрованный список для отображения
    /**
     * onClose sets this to null, so matchesSearch can receive null.
     */
    private String searchQuery = "";
    private SearchView searchView;
    /**
     * Required: onCreate and loadPage dereference it without a null check, so it must come from
     * the arguments or the saved state.
     */
    private CstObjProduct product;
    /**
     * Server-reported record count. It is reset to 0 before each reload, so refreshList cannot
     * chain more pages until a response sets it again.
     */
    private int total = 0;
    /**
     * Set when a request starts and advanced by the response's "objects" count; saved and restored
     * with the instance state.
     */
    private int offset;
    /**
     * Offset of the request in flight, or -1 when none is in flight. refreshList compares it with
     * allItems.size() to skip a duplicate request.
     */
    private int pendingOffset = -1;

    // Метод для проверки соответствия документа фильтрам
    private boolean matchesFilters(CstObjDocByProduct product) {

        // With no filters at all, every document passes.
        if (filters.isEmpty()) return true;

        for (Object filterObj : filters) {
            // Every element must be a CstObjFilterParent; any other type throws ClassCastException
            // here.
            CstObjFilterParent filter = (CstObjFilterParent) filterObj;

            switch (filter.getFilterType().getKind()) {
                case STORES:
                    if (filter.isEnabled()) {
                        // Фильтр по складам
                        CstObjFilterDStores storesFilter =
                                (CstObjFilterDStores) filter;
                        // A document passes if either its destination or its source id is among
                        // the ticked stores. If the filter is enabled but nothing is ticked, the
                        // set is empty and every document is rejected.
                        HashSet<String> selectedStoreIds = new HashSet<>();

                        // Получаем ID выбранных складов
                        for (Map.Entry<CstObjStore, Boolean> entry :
                                storesFilter.getSelected().entrySet()) {
                            if (entry.getValue()) {
                                selectedStoreIds.add(entry.getKey().getId());
                            }
                        }

                        String docToStore = product.getToCntr().getId();
                        String docFromStore = product.getFromCntr().getId();

                        boolean matchesStore = selectedStoreIds.contains(docToStore) ||
                                selectedStoreIds.contains(docFromStore);

                        if (!matchesStore) return false;
                    }
                    break;
                case DOC:
                    if (filter.isEnabled()) {
                        // Фильтр по типу документа
                        CstObjFilterDDocType docTypeFilter =
                                (CstObjFilterDDocType) filter;
                        HashSet<String> selectedDocTypes = new HashSet<>();

                        // Получаем выбранные типы документов
                        for (Map.Entry<TypeDoc, Boolean> entry :
                                docTypeFilter.getSelected().entrySet()) {
                            if (entry.getValue()) {
                                // Type keys collected here are compared with the type resolved for
                                // the document below.
                                selectedDocTypes.add(entry.getKey().getKey());
                            }
                        }
                        // inventory, in, out - как changes
                        if (selectedDocTypes.contains("inventory") || selectedDocTypes.contains("in") || selectedDocTypes.contains("out")) {
                            // Adding "changes" lets a change document whose resolved type equals
                            // that value pass whenever any of the three subtypes is ticked.
                            selectedDocTypes.add("changes");
                        }

                        // For CHANGE documents the subtype is used, or the type key when the
                        // subtype is empty; all other documents use the type key. For example, a
                        // change document with subtype "in" resolves to "in".
                        String docType = product.getDocType().getType()  == Enums.Docs.CHANGE? (TextUtils.isEmpty(product.getSubType()) ?product.getDocType().getKey() : product.getSubType()) : product.getDocType().getKey();
                        if (!selectedDocTypes.contains(docType)) return false;

                    }
                    break;
                case DIAP_DATE:
                    if (filter.isEnabled()) {
                        // Фильтр по диапазону дат
                        CstObjFilterDDate dateFilter = (CstObjFilterDDate) filter;

                        // Both filter bounds are divided by 1000 to match the unit of the document
                        // date, and both ends are inclusive. For example, a dateFrom of 5000
                        // admits documents dated 5 or later.
                        if (product.getDate() < dateFilter.getDateFrom() / 1000L ||
                                product.getDate() > dateFilter.getDateTo() / 1000L) return false;
                    }
                    break;
                case STATUS:
                    if (filter.isEnabled()) {
                        // Фильтр по статусу документа
                        CstObjFilterDStatus statusFilter =
                                (CstObjFilterDStatus) filter;
                        HashSet<String> selectedStatuses = new HashSet<>();

                        // Получаем выбранные статусы
                        for (Map.Entry<TypeStatus, Boolean> entry :
                                statusFilter.getSelected().entrySet()) {
                            if (entry.getValue()) {
                                selectedStatuses.add(entry.getKey().getCode());
                            }
                        }

                        // The numeric status is turned into a string so it can be compared with
                        // the status codes collected above.
                        if (!selectedStatuses.contains(String.valueOf(product.getStatus())))
                            return false;
                    }
                    break;
                case FISCAL:
                    if (filter.isEnabled()) {
                        // Фильтр по фискальности
                        CstObjFilterDFiscal fiscalFilter =
                                (CstObjFilterDFiscal) filter;
                        // Needs an exact match between the document's fiscal value and the filter
                        // value.
                        if (product.getFiscal() != fiscalFilter.getValue())
                            return false;
                    }
                    break;
                case AUTHOR:
                    if (filter.isEnabled()) {
                        // Фильтр по автору
                        CstObjFilterDAuthor authorFilter =
                                (CstObjFilterDAuthor) filter;
                        HashSet<String> selectedAuthors = new HashSet<>();

                        // Получаем имена выбранных авторов
                        for (Map.Entry<CstObjStaff, Boolean> entry :
                                authorFilter.getSelected().entrySet()) {
                            if (entry.getValue()) {
                                // Authors are matched by display name, not by id, so staff members
                                // sharing a name are treated as one author.
                                selectedAuthors.add(entry.getKey().getName());
                            }
                        }

                        if (!selectedAuthors.contains(product.getUserName()))
                            return false;
                    }
                    break;
                case CONTRAGENT:
                    if (filter.isEnabled()) {
                        // Фильтр по контрагенту
                        CstObjFilterDContragent contragentFilter =
                                (CstObjFilterDContragent) filter;

                        // With no contragent chosen, an enabled filter lets everything through.
                        // Otherwise the id must equal, ignoring case, the id of either end of the
                        // movement.
                        CstObjParrent contragent = contragentFilter.getContragent();
                        if (contragent != null) {
                            String contragentId = contragent.getId();
                            if (!contragentId.equalsIgnoreCase(product.getToCntr().getId()) &&
                                    !contragentId.equalsIgnoreCase(product.getFromCntr().getId()))
                                return false;
                        }
                    }
                    break;
                case PAYMENT_STATE:
                    if (filter.isEnabled()) {
                        // Фильтр по состоянию оплаты
                        CstObjFilterDPaymentState paymentStateFilter =
                                (CstObjFilterDPaymentState) filter;

                        boolean anyPaid = false;
                        boolean auxFlag = false;
                        for (Map.Entry<TypeStatePayment, Boolean> entry :
                                paymentStateFilter.getSelected().entrySet()) {
                            if (entry.getValue()) {
                                anyPaid = !anyPaid;
                                TypeStatePayment paymentState = entry.getKey();
                                auxFlag = paymentState.getState() != 2;
                            }
                        }
                        if (anyPaid && product.getPaidFlag() != auxFlag)
                            return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Stores the product under "ARG.product". A null product is left out, but onCreate then fails
     * because it needs the product.
     */
    public static FrgListDocByProduct newInstance(CstObjProduct product) {
        FrgListDocByProduct fragment = new FrgListDocByProduct();
        Bundle arguments = new Bundle();
        if (product != null) arguments.putSerializable("ARG.product", product);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * swipeRefresh exists only after onViewCreated, and network callbacks may arrive before it or
     * after the view is gone.
     */
    private void setRefreshing(boolean state) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(state);
    }

    @Override
    public void applyFilters(ArrayList filters) {

        if (filters != null) {
            this.filters = filters;
        }
        if (filterButton != null) {
            // Resets the icon first so that disabling every filter returns it to the plain state.
            filterButton.setImageResource(R.drawable.filter);
            if (this.filters != null) {
                for (Object filterObj : this.filters) {
                    CstObjFilterParent filter = (CstObjFilterParent) filterObj;
                    if (filter.isEnabled()) {
                        filterButton.setImageResource(R.drawable.filter_active);
                        break;
                    }
                }
            }
        }
        // With total at 0, the check at the end of refreshList cannot start another page before
        // the new first page answers.
        total = 0;
        loadPage(0);
        // Применяем фильтры к данным
        refreshList();
    }

    /**
     * Removes the document from both lists, matched by id. Only rows present in filteredItems are
     * found, so a document hidden by the filters stays in allItems. It then marks the document
     * deleted and saves it, and with deleteOrders it first does the same for each of its orders.
     */
    public void removeDoc(CstObjDocByProduct doc, boolean deleteOrders) {
        if (selection != null && TextUtils.equals(((CstObjDoc) selection.getObject()).getId(), doc.getId())) {
            // Clearing the selection lets refreshList auto-select the first remaining row.
            selection = null;
        }
        for (int index = 0; index < filteredItems.size(); index++) {
            if (!TextUtils.equals(doc.getId(), ((CstObjDoc) filteredItems.get(index)).getId())) continue;
            // indexOf matches by equals, so the very entry shown in filteredItems is located in
            // allItems.
            int pos = allItems.indexOf(filteredItems.get(index));
            allItems.remove(pos);
            filteredItems.remove(index);
            refreshList();
            // Stops after the first match because refreshList has rebuilt filteredItems and the
            // loop index no longer applies.
            break;
        }
        if (deleteOrders) for (CstObjOrder order : doc.getOrders()) {
            // Each order is flagged and saved before the document itself.
            order.setDeleted(true);
            SaveOrderJob orderJob = new SaveOrderJob(getContext(), order);
            orderJob.save();
        }
        doc.setDeleted(true);
        SaveDocJob saveDocJob = new SaveDocJob(getContext(), doc);
        saveDocJob.save();
    }

    /**
     * Requests 20 records starting at offset. The callbacks use the offset captured at request
     * time, so a reply clears pendingOffset only if no newer request has replaced it.
     */
    public void loadPage(final int offset) {
        this.offset = offset;
        pendingOffset = offset;
        // The request is tagged with TAG so onStop can cancel it.
        UtilsHttpHelper.searchMovesByProductPaged(TAG, product.getId(), this.offset, 20, new UtilsHttpHelper.ResponseJSON() {

            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                setRefreshing(false);
                // Clears the in-flight guard only when this reply belongs to the latest request.
                if (pendingOffset == offset) pendingOffset = -1;
                // A failed first page empties the list rather than keeping rows from before the
                // reload.
                if (offset == 0) {
                    allItems.clear();
                    refreshList();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                setRefreshing(false);
                if (pendingOffset == offset) pendingOffset = -1;
                if (offset == 0) {
                    // A first page replaces the content; later pages append to it.
                    allItems.clear();
                }
                if (response != null && response.optBoolean("status", false)) {
                    total = response.optInt("total", 0);
                    int count = response.optInt("objects", 0);
                    JSONArray jsonArray = response.optJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0, icount = jsonArray.length(); i < icount; i++) {
                            Log.d(TAG, "onResponseJSON: +" + jsonArray.optJSONObject(i));
                            CstObjDocByProduct product1 = CstObjDocByProduct.fromJson2(jsonArray.optJSONObject(i));
                            // Rows that fail to parse, or whose date is 0, are skipped, though the
                            // server's "objects" count still advances the offset below.
                            if (product1 != null && product1.getDate() != 0) {
                                product1.setProduct(FrgListDocByProduct.this.product);
                                // The sum uses the absolute quantity, so outgoing and incoming
                                // moves both give a positive value. For example, qty2 -3 at price
                                // 2.5 gives 7.5.
                                product1.setSum(Math.abs(product1.getQty2()) * product1.getPrice2());
                                allItems.add(product1);
                            }
                        }
                    }
                    // The offset advances by the server's count of returned objects, not by the
                    // number of rows kept above.
                    FrgListDocByProduct.this.offset += count;

                    // refreshList may start the next page straight away if too few rows pass the
                    // filters.
                    refreshList();
                } else {
                    // Error code 0 is dispatched when the response is null or carries no code.
                    int error = 0;
                    if (response != null) {
                        error = response.optInt("error", 0);
                    }
                    LibErrors.dispatchError(error, null);
                }
            }
        });
    }

    @Override
    public void onItemClick(View v, int position, CstObjDoc item) {
        selection = new TypeSelect(Enums.Selects.DOC, new CstObjDoc(item));
        Log.v(TAG, "item>>" + item.getProducts().size());
        if (actionListener != null) actionListener.onTypeSelected(105, selection);
        adapter.setSelectedId(item.getId());
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the items that pass the search and then the filters, and auto-selects the first when
     * nothing is selected. It then updates the count and maybe loads more. For example, with total
     * 50, 20 items loaded and 4 passing, it calls loadPage(20). A second call while that request
     * is pending finds pendingOffset equal to 20 and does not repeat it.
     */
    public void refreshList() {
        filteredItems.clear();
        for (Object item : allItems) {
            CstObjDocByProduct product = (CstObjDocByProduct) item;
            if (!product.matchesSearch(searchQuery)) continue;
            if (!matchesFilters(product)) continue;
            filteredItems.add(product);
        }
        if (selection == null && !filteredItems.isEmpty()) {
            // An automatic selection is reported with code 107, while a click reports 105.
            selection = new TypeSelect(Enums.Selects.DOC, new CstObjDoc((CstObjDoc) filteredItems.get(0)));
            if (actionListener != null) actionListener.onTypeSelected(107, selection);
        }
        adapter.setItems(filteredItems, true);
        if (countView != null)
            countView.setText(App.getInstance().getString(R.string.fmt_list_item_count, String.valueOf(filteredItems.size())));
        // Chains a page load only while the server has more records, fewer than 10 rows are
        // visible, and this offset is not already being fetched.
        if (allItems.size() < total && filteredItems.size() < 10 && pendingOffset != allItems.size()) loadPage(allItems.size());
    }

    /**
     * Stores the query and expands the search view. setQuery then fires onQueryTextChange, which
     * re-filters the list.
     */
    public void applySearch(String query, boolean submit) {
        searchQuery = query;
        if (searchView != null) {
            searchView.setIconified(false);
            searchView.setActivated(true);
            searchView.setQuery(query, submit);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Обработчик результата работы формы списка
        switch (requestCode) {
            case 109:
                if (data != null) {
                    // The returned document is appended and selected with the ORDER kind, then the
                    // list is rebuilt.
                    CstObjDocByProduct doc = (CstObjDocByProduct) data.getSerializableExtra("ARG.data");
                    selection = new TypeSelect(Enums.Selects.ORDER, doc);
                    allItems.add(doc);
                    refreshList();
                }
                break;
            case 103:
            case 115:
                // The payload comes from the shared LibCons.DATA_TRANSFER bundle when the
                // "ARG.contain" flag is set, otherwise from the intent extra. A TypeSelect,
                // CstObjDoc or CstObjOrder payload is accepted.
                boolean checkStockFlag = false;
                TypeSelect typeSelect = null;
                if (data != null) {
                    Object obj;
                    if (data.getBooleanExtra("ARG.contain", false)) {
                        obj = LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                    } else {
                        obj = data.getSerializableExtra("ARG.data");
                    }
                    if (obj instanceof TypeSelect) typeSelect = (TypeSelect) obj;
                    else if (obj instanceof CstObjDoc)
                        typeSelect = new TypeSelect(Enums.Selects.DOC, (CstObjDoc) obj);
                    else if (obj instanceof CstObjOrder)
                        typeSelect = new TypeSelect(Enums.Selects.ORDER, (CstObjOrder) obj);
                    checkStockFlag = data.getBooleanExtra("ARG.check_flag", false);
                }
                // Only DOC selections go further; ORDER selections and missing payloads are
                // ignored.
                if (typeSelect != null && typeSelect.getType() == Enums.Selects.DOC) {
                    CstObjDocByProduct doc = new CstObjDocByProduct((CstObjDoc) typeSelect.getObject());
                    // Result code 117 deletes the document locally and saves the deletion, with
                    // the check flag deciding whether its orders go too. Any other result reloads
                    // the document from the server.
                    if (resultCode == 117) {
                        removeDoc(doc, checkStockFlag);
                    } else {
                        UtilsHttpHelper.searchSingleDoc(TAG, doc.getId(), new UtilsHttpHelper.ResponseJSON() {

                            @Override
                            public void onError(String error) {
                                UtilsLog.logError(TAG, error);
                                LibErrors.dispatchErrorMessage(error, null);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                if (response != null && response.optBoolean("status", false)) {
                                    JSONArray jsonArray = response.optJSONArray("data");
                                    if (jsonArray != null) {
                                        // Only the first element of the returned array is used.
                                        CstObjDoc remoteDoc = CstObjDoc.fromJson(jsonArray.optJSONObject(0));
                                        if (remoteDoc != null) {
                                            CstObjDocByProduct updateDoc = new CstObjDocByProduct(remoteDoc);
                                            boolean addFlag = false;
                                            // Looks for the line of this fragment's product. The
                                            // quantity becomes negative for sales and purchase
                                            // returns and positive for everything else. For
                                            // example, a sale of 3 gives qty2 -3.
                                            for (Object obj : remoteDoc.getProducts()) {
                                                CstObjProductToDoc gtp = (CstObjProductToDoc) obj;
                                                if (!gtp.getProduct().getId().equals(product.getId()))
                                                    continue;
                                                addFlag = true;
                                                boolean inverse = !remoteDoc.isReturnPurchase() && !remoteDoc.isSale();
                                                int fl = inverse ? 1 : -1;
                                                updateDoc.setQty2(gtp.getQty() * fl);
                                                updateDoc.setProduct(product);
                                                break;
                                            }
                                            if (selection != null && TextUtils.equals(((CstObjDoc) selection.getObject()).getId(), updateDoc.getId())) {
                                                // If the reloaded document no longer contains the
                                                // product, the selection is dropped instead of
                                                // updated.
                                                selection = addFlag ? new TypeSelect(selection.getType(), updateDoc) : null;
                                            }
                                            for (int index = 0; index < filteredItems.size(); index++) {
                                                if (!TextUtils.equals(updateDoc.getId(), ((CstObjDoc) filteredItems.get(index)).getId()))
                                                    continue;
                                                int pos = allItems.indexOf(filteredItems.get(index));
                                                // Stops if the visible row is not found in allItems.
                                                if (pos < 0) return;
                                                // Shifts the running balance by the change in this
                                                // move's quantity. For example, with old qtyAfter
                                                // 10, old qty2 -3 and new qty2 -5, the result is 10
                                                // + 3 - 5 = 8. Other rows keep their balances.
                                                updateDoc.setQtyAfter(((CstObjDocByProduct) allItems.get(pos)).getQtyAfter() - ((CstObjDocByProduct) allItems.get(pos)).getQty2() + updateDoc.getQty2());
                                                // The row is replaced when the product is still in
                                                // the document, otherwise removed from both lists.
                                                if (addFlag) {
                                                    allItems.set(pos, updateDoc);
                                                    filteredItems.set(index, updateDoc);
                                                } else {
                                                    allItems.remove(pos);
                                                    filteredItems.remove(index);
                                                }
                                                refreshList();
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    int error = 0;
                                    if (response != null) {
                                        error = response.optInt("error", 0);
                                    }
                                    LibErrors.dispatchError(error, null);
                                }
                            }
                        });
                    }
                }
                break;
            case 117:
                if (data != null) {
                    // Removes the document from the lists only; nothing is saved here, unlike
                    // removeDoc.
                    CstObjDocByProduct deletedDoc = (CstObjDocByProduct) data.getSerializableExtra("ARG.data");
                    if (selection != null && TextUtils.equals(((CstObjDoc) selection.getObject()).getId(), deletedDoc.getId())) {
                        selection = null;
                    }
                    for (int index = 0; index < filteredItems.size(); index++) {
                        if (!TextUtils.equals(deletedDoc.getId(), ((CstObjDoc) filteredItems.get(index)).getId())) continue;
                        int pos = allItems.indexOf(filteredItems.get(index));
                        allItems.remove(pos);
                        filteredItems.remove(index);
                        refreshList();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            actionListener = (IntrActionFromFrg) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException("Нужна реализация интерфейса IntrActionFromFrg для " + context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            searchQuery = (String) savedInstanceState.getString("ARG.search_query", "");
            product = (CstObjProduct) savedInstanceState.getSerializable("ARG.product");
            allItems = (ArrayList) savedInstanceState.getSerializable("ARG.list");
            filteredItems = (ArrayList) savedInstanceState.getSerializable("ARG.list_filtered");
            selection = (TypeSelect) savedInstanceState.getSerializable("ARG.select");
            filters = (ArrayList) savedInstanceState.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
            offset = savedInstanceState.getInt("ARG.offset", 0);
        }
        if (allItems == null) allItems = new ArrayList();
        if (filteredItems == null) filteredItems = new ArrayList();
        if (filters == null) {
            filters = new ArrayList();
            filters.add(new CstObjFilterDStores());
            filters.add(new CstObjFilterDDocType());
            filters.add(new CstObjFilterDDate());
            filters.add(new CstObjFilterDStatus());
            filters.add(new CstObjFilterDAuthor());
            filters.add(new CstObjFilterDContragent());
            filters.add(new CstObjFilterDOrderState());
            filters.add(new CstObjFilterDFiscal());
        }
        // showQty is false only for SERVICE products; the product must be non-null by this point.
        boolean showQty = product.getProductType().getType() != Enums.Products.SERVICE;
        adapter = new RFAdapterDocList(getContext(), filteredItems,  true, showQty);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_list_order, menu);
        MenuItem searchItem = menu.findItem(R.id.ac_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                if (!TextUtils.isEmpty(searchQuery)) applySearch(searchQuery, false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_list_doc, container, false);
        return v;
    }

    @Override
    public void onDetach() {
        // The host reference is dropped; code paths that use it check for null first.
        super.onDetach();
        actionListener = null;
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (searchQuery != null) outState.putSerializable("ARG.search_query", searchQuery);
        if (selection != null) outState.putSerializable("ARG.select", selection);
        if (filters != null) outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
        if (product != null) outState.putSerializable("ARG.product", product);
        if (allItems != null) outState.putSerializable("ARG.list", allItems);
        if (filteredItems != null) outState.putSerializable("ARG.list_filtered", filteredItems);
        outState.putInt("ARG.offset", offset);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests(TAG);
        pendingOffset = -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (selection != null) {
            if (actionListener != null) actionListener.onTypeSelected(107, selection);
        }
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        countView = (TextView) view.findViewById(R.id.tv_count);
        countView.setText(getString(R.string.fmt_list_item_count, String.valueOf(filteredItems.size())));
        progressBar = (ProgressBar) view.findViewById(R.id.pb_load);
        progressBar.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Loads the next page when the list cannot scroll further down and three conditions hold:
        // the user has dragged, no load is showing the progress bar, and at least 10 rows are
        // visible. Shorter lists get their next page from refreshList instead.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set by a drag and reset after each trigger, so one drag produces at most one
            // request.
            boolean userScrolled = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(1)
                        && progressBar.getVisibility() == View.GONE
                        && userScrolled && filteredItems.size() >= 10) {
                    progressBar.setVisibility(View.VISIBLE);
                    userScrolled = false;
                    loadPage(allItems.size());
                }
            }
        });
        recyclerView.addItemDecoration(new RFHeaderItemDecoration(recyclerView, adapter));

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh resets total and reloads from offset 0, which replaces the list when the
        // reply arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                total = 0;
                loadPage(0);
            }
        });

        filterButton = (ImageView) view.findViewById(R.id.iv_filter);
        // Packs each filter under the key for its kind and passes the bundle to the host with code
        // 104. Kinds without a key here are not sent.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    Bundle args = new Bundle();
                    // Проверяем тип каждого фильтра и сохраняем в соответствующий аргумент
                    for (Object filterObj : filters) {
                        CstObjFilterParent filter = (CstObjFilterParent) filterObj;

                        switch (filter.getFilterType().getKind()) {
                            case STORES:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORES", filter);
                                break;
                            case DOC:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_DOC_TYPE", filter);
                                break;
                            case DIAP_DATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_DATE", filter);
                                break;
                            case STATUS:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STATUS", filter);
                                break;
                            case FISCAL:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_FISCAL", filter);
                                break;
                            case AUTHOR:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_AUTHOR", filter);
                                break;
                            case CONTRAGENT:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_CONTRAGENT", filter);
                                break;
                            case ORDER_STATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_ORDER_STATE", filter);
                                break;
                            case PAYMENT_STATE:
                                args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_PAYMENT_STATE", filter);
                                break;
                        }
                    }
                    actionListener.onFragmentResult(104, args);
                }
            }
        });
        // Passing the current list keeps it unchanged; the call still updates the icon and starts
        // the first load.
        applyFilters(filters);
    }

    /**
     * Every search view callback ends here; a null query comes from onClose.
     */
    protected void filterByQuery(String query) {
        searchQuery = query;

        refreshList();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterByQuery(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        filterByQuery(query);
        return false;
    }

    @Override
    public boolean onClose() {
        filterByQuery(null);
        return false;
    }
}
