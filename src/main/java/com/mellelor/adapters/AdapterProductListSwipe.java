/*
 * Shows products in a RecyclerView with two row kinds: group rows and one swipeable row layout
 * shared by every other product type. Taps, long taps and swipe results are passed to two
 * listeners supplied by the caller. Each bind first resets a recycled holder, then fills it from
 * the product, using the current document doc for the price and quantity shown. When a product
 * row's swipe callback runs, the product is stored as swipedProduct. It is later flagged deleted,
 * saved through UpdateProductJob and removed from the list once another row's swipe callback or a
 * tap on another row occurs. The shared flags swipeOpening, actionsLocked and selectionMode, plus
 * activeId and the attached recyclerView, decide whether the click handlers react at all.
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
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemLongClickListener;
import com.mellelor.jobs.UpdateProductJob;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Адаптер списка продуктов
 * Содержит два типа элементов:
 * GROUP - элемент типа Группа
 * INVENTORY и SET и SERVICE - один вид строки
 */
public class AdapterProductListSwipe extends RecyclerView.Adapter {

    /**
     * Used as the log tag both for Log.v calls and for UtilsLog.logVerbose in onBindViewHolder.
     */
    public static final String TAG = "AdapterProductListSwipe";

    // Слушатель нажатий на строку
    final IntrOnRecyclerItemClickListener itemClickListener;
    // Слушатель долгого нажатий на строку
    final IntrOnRecyclerItemLongClickListener itemLongClickListener;
    // Внутреннний слушатель нажатий на строку
    InternalClickListener internalClickListener;
    // Внутреннний слушатель долгих нажатий тна строку
    InternalLongClickListener internalLongClickListener;

    // Данные списка
    List items;

    // Текущий документ, нужен для расчета соимости cost для продукта в документе
    CstObjDoc doc;

    // Flag - разрешено удаление из каталога
    boolean deleteAllowed = true;

    // Текущий смахнутый элемент
    CstObjProduct swipedProduct = null;
    // Последний продукт, на кнопку действия которого нажали
    CstObjProduct lastClickedProduct = null;
    // FLAG - в дпнный момент происходит открытие боковой панели
    boolean swipeOpening = false;
    // FLAG - все действия запрещены
    boolean actionsLocked = false;
    // Ссылка на виджет Recycler внутри которого работает адаптер
    RecyclerView recyclerView;

    // id активного элемента
    String activeId = "";

    // Нужно, чтобы можно было подсвечивать строку при выборе
    View highlightedView;

    // Режим выбранных элементов
    boolean selectionMode = false;
    // Выбранные позиции
    HashSet selectedIds = new HashSet();

    /**
     * Конструктор
     * @param items Данные списка
     * @param itemClickListener Слушатель нажатий
     * @param itemLongClickListener Слушатель долгих нажатий
     * @param doc Документ в котором будут эти продукты
     */
    public AdapterProductListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener,
                            IntrOnRecyclerItemLongClickListener itemLongClickListener, CstObjDoc doc) {
        // Delegates with deleteAllowed set to true, so adapters built this way really flag, save
        // and remove swiped products instead of only clearing swipedProduct.
        this(items, itemClickListener, itemLongClickListener, doc, true);
    }

    /**
     * Конструктор
     * @param items Данные списка
     * @param itemClickListener Слушатель нажатий
     * @param itemLongClickListener Слушатель долгих нажатий
     * @param doc Документ в котором будут эти продукты
     * @param deleteAllowed FLAG - разрешено удаление
     */
    public AdapterProductListSwipe(ArrayList items, IntrOnRecyclerItemClickListener itemClickListener,
                                   IntrOnRecyclerItemLongClickListener itemLongClickListener, CstObjDoc doc,
                                   boolean deleteAllowed) {
        // The caller's list is kept by reference. deleteProduct and sort change that same
        // ArrayList in place, and changes the caller makes become visible only after one of the
        // notify calls.
        this.items = items;
        this.itemClickListener = itemClickListener;
        // Both internal listeners are created once and shared by every inflated row. They work out
        // the row's position from the clicked view at click time, so recycled rows never need
        // their listeners set again.
        internalClickListener = new InternalClickListener();
        this.itemLongClickListener = itemLongClickListener;
        internalLongClickListener = new InternalLongClickListener();
        this.doc = doc;
        this.deleteAllowed = deleteAllowed;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // виджет строки
        View itemView = null;

        // viewType comes from getItemViewType: 1 for GROUP products and 2 for everything else. Any
        // other value returns null.
        switch(viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_group, parent, false);

                // Group rows get the same shared internal listeners as product rows, so tap and
                // long-tap handling is identical for both kinds.
                itemView.setOnClickListener(internalClickListener);
                itemView.setOnLongClickListener(internalLongClickListener);

                return new ViewHolderGroup(itemView);
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_product, parent, false);

                itemView.setOnClickListener(internalClickListener);
                itemView.setOnLongClickListener(internalLongClickListener);

                return new ViewHolderProduct(itemView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Logs every bind, which happens once per row shown and again after each
        // notifyDataSetChanged.
        UtilsLog.logVerbose(TAG, "onBindViewHolder>>" + position);

        // Switches on the same type that chose the holder in onCreateViewHolder, so the casts
        // below always match the holder created for that position.
        switch(getItemViewType(position)) {
            // GROUP
            case 1:
                // Get product
                final ViewHolderGroup holderGroup = (ViewHolderGroup) holder;

                // The list is raw, so an element that is not a CstObjProduct would throw
                // ClassCastException on this cast.
                final CstObjProduct productGroup = (CstObjProduct) items.get(position);
                // обнулить дохленьких
                holderGroup.reset();
                // bind
                holderGroup.bind(productGroup);

                // Only selection mode is shown on group rows here. Outside it, reset leaves the
                // base background and no activeId comparison is made for groups.
                if(selectionMode) {
                    // selection mode - показать selection
                    holderGroup.setSelected(selectedIds.contains(productGroup.getId()));
                }

                break;
            // INVENTORY, SET, SERVICE
            case 2:
                // Get product
                final ViewHolderProduct holderProduct = (ViewHolderProduct) holder;

                // The product row below is reset first and then gets a fresh swipe listener and
                // bottom-panel click listener, because the holder may carry state from another
                // product.
                final CstObjProduct product = (CstObjProduct) items.get(position);
                // обнулить дохленьких
                holderProduct.reset();

                // Начальное состояние свайпера
                holderProduct.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Нижняя левая строка
                holderProduct.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holderProduct.swipeLayout.findViewById(R.id.ll_bottom_left));

                // The anonymous SwipeListener reads holderProduct.product when each callback runs,
                // not at bind time. Callbacks therefore always act on whatever product the holder
                // is bound to at that moment.
                holderProduct.swipeLayout.removeAllSwipeListener();
                holderProduct.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        // Callback a only raises swipeOpening. Callback e acts only while this
                        // flag is set, and both internal click listeners ignore taps while it is
                        // true.
                        swipeOpening = true;
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    // Полностью раскрыто
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        // Without a preceding a, callback e does nothing. Because the flag is
                        // cleared right after this check, a second e without a new a is ignored as
                        // well.
                        if (!swipeOpening) return;

                        swipeOpening = false;

                        // Скрыть кнопку действия
                        holderProduct.ivAction.setVisibility(View.GONE);
                        // Описание действия
                        holderProduct.tvActionDescription.setVisibility(View.VISIBLE);
                        // Описание кнопки отмены
                        holderProduct.tvActionCancel.setVisibility(View.VISIBLE);

                        // Смахивается другой продукт - удалить предыдущий
                        if (swipedProduct != null && !swipedProduct.getId().equals(holderProduct.product.getId())) {
                            // Example: product A is in swipedProduct and product B's row reaches
                            // e. A is looked up, flagged deleted and removed through
                            // deleteSwipedProduct, and then B becomes swipedProduct.
                            deleteSwipedProduct();
                        }

                        // Запомнить смахнутый продукт и уведомить слушателя
                        swipedProduct = holderProduct.product;
                        // The null view and RecyclerView.NO_POSITION set this call apart from a
                        // row tap, which passes the row view and 1. Nothing is reported while the
                        // adapter is detached.
                        if (recyclerView != null && itemClickListener != null) {
                            itemClickListener.onItemClick(null, RecyclerView.NO_POSITION, swipedProduct);
                        }
                    }

                    // Полностью свернуто
                    @Override
                    public void onClose(SwipeLayout layout) {
                        // Показать кнопку действия
                        holderProduct.ivAction.setVisibility(View.VISIBLE);
                        // Описание действия
                        holderProduct.tvActionDescription.setVisibility(View.GONE);
                        // Описание кнопки отмены
                        holderProduct.tvActionCancel.setVisibility(View.GONE);

                        // Была выполнена отмена
                        if (swipedProduct != null && swipedProduct.getId().equals(holderProduct.product.getId())) {
                            // When f runs on the row of the current swipedProduct, the listener
                            // gets position 0 with that product; the group action button also
                            // reports position 0.
                            if (recyclerView != null && itemClickListener != null) {
                                itemClickListener.onItemClick(null, 0, swipedProduct);
                            }
                        }

                        // Смахивается другой продукт - удалить предыдущий
                        if (swipedProduct != null && !swipedProduct.getId().equals(holderProduct.product.getId())) {
                            // Если не было отмены
                            deleteSwipedProduct();
                        }

                        // Both fields are cleared after every f, whether the same row was restored
                        // or another product was just deleted, so hasSwipedProduct returns false
                        // afterwards.
                        swipedProduct = null;
                        swipeOpening = false;
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    }

                });

                // Нажатие на нижнюю панель - закрыть свайп
                holderProduct.llBottomLeftTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap on the bottom panel is handed to the swipe layout through o; it
                        // never reaches the internal row click listeners.
                        holderProduct.swipeLayout.close();
                    }
                });

                // bind
                holderProduct.bind(product);

                // Selection mode shows the check mark from selectedIds. Otherwise the row
                // background shows whether its product matches activeId.
                if (selectionMode) {
                    // selection mode - показать selection
                    holderProduct.setSelected(selectedIds.contains(product.getId()));
                } else {
                    // highliting selected
                    final boolean mustBeActive = holderProduct.setSelected(activeId.equals(product.getId()));
                    // Поскольку активный может быть сразу несколько - сохранить последний до момента переключения
                    if (mustBeActive) {
                        // Only the last bound view matching activeId is kept.
                        // InternalClickListener and InternalLongClickListener reset its background
                        // on the next tap.
                        highlightedView = holderProduct.itemView;
                    }
                }

                break;
        }
    }

    /**
     * Удалить смахнутый продукт
     */
    public void deleteSwipedProduct() {
        // indexOf relies on CstObjProduct equality. If swipedProduct is not in the list, indexOf
        // returns -1 and deleteProduct does nothing at all, leaving swipedProduct set.
        deleteProduct(items.indexOf(swipedProduct));
    }

    /**
     * Удалить продукт по позиции
     */
    public void deleteProduct(int position) {
        // An out-of-range position, including -1 from indexOf, is ignored without any change.
        if (position >= 0 && position < items.size()) {
            // Удаление запрещено - только сбросить смахнутый
            if (!deleteAllowed) {
                // When deletion is not allowed, the row stays, nothing is saved and the listener
                // is not called; only the pending swipe is forgotten.
                swipedProduct = null;
                return;
            }

            // Steps run in this order: the list element is flagged, the job is started with that
            // same object, a copy is taken, and then the row is removed.
            Log.v(TAG, "DELETE product start");

            // сделать is_deleted = true
            ((CstObjProduct)items.get(position)).setDeleted(Boolean.TRUE);
            // UpdateProductJob receives the list element itself, already flagged by setDeleted.
            new UpdateProductJob(App.getContext(), (CstObjProduct)items.get(position)).execute();
            Log.v(TAG, "DELETE product fin");

            // копия продукта до удаления строки
            CstObjProduct deletedProduct = new CstObjProduct((CstObjProduct)items.get(position));

            // далить строку
            items.remove(position);
            // The copy is taken after setDeleted and before removal, so it keeps the deleted flag.
            // Example: with 5 items and position 2 removed, getItemCount returns 4 when
            // notifyItemRemoved runs, and the old rows 3 and 4 become 2 and 3.
            notifyItemRemoved(position);

            // Cleared before the listener call, so hasSwipedProduct already returns false inside
            // that callback.
            swipedProduct = null;

            // Симулировать отмену, чтобы отреагировать на удаление
            if (recyclerView != null && itemClickListener != null) {
                // The listener gets the same null view and NO_POSITION arguments as the call from
                // callback e, but with the copy of the removed product.
                itemClickListener.onItemClick(null, RecyclerView.NO_POSITION, deletedProduct);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count always follows the list directly, so it includes any changes to the caller's
        // list.
        return items.size();
    }

    /**
     * Вернуть продукт
     */
    public CstObjProduct getProduct(int position) {
        // Returns null for out-of-range positions. This covers NO_POSITION (-1) from
        // getChildAdapterPosition, which lets the click listeners ignore rows that are no longer
        // in the adapter.
        if (position >= 0 && position < items.size()) {
            return  (CstObjProduct)items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Получить тип элемента
     */
    @Override
    public int getItemViewType(int position) {
        CstObjProduct product = getProduct(position);

        // GROUP maps to view type 1; INVENTORY, SET, SERVICE and any other type map to 2.
        switch(product.getProductType().getValue()) {
            case GROUP:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Вернуть режим выбранных элементов
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Метод для изменения отображения State режима выбранных чекбоксов
     */
    public void setSelectionMode(boolean selectionMode) {
        // Only stores the flag and triggers no rebind. Rows already bound keep their look until
        // they are bound again, and setSelected reads the new flag from then on.
        this.selectionMode = selectionMode;
    }

    /**
     * Установить выбранные id и включить режим выбора
     */
    public void setSelectedIds(HashSet selectedIds) {
        // A null set is ignored and selection mode stays as it was. Any other set, even an empty
        // one, turns selection mode on and replaces the contents. Each element is cast to String,
        // so other element types throw ClassCastException.
        if (selectedIds != null) {
            selectionMode = true;
            this.selectedIds.clear();
            for (Object idObj: selectedIds) {
                this.selectedIds.add((String)idObj);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Добавить в выбранные
     */
    public void addSelectedId(String id) {
        // No rebind happens here, so the row's check mark changes on its next bind.
        selectedIds.add(id);
    }

    /**
     * Удалить из выбранных
     */
    public void removeSelectedId(String id) {
        selectedIds.remove(id);
    }

    /**
     * Вернуть последний нажатый product
     */
    public CstObjProduct getLastClickedProduct() {
        // Only the action button of a group row sets this field, just before it calls
        // itemClickListener.
        return lastClickedProduct;
    }

    /**
     * Проверить, есть ли смахнутая линия
     */
    public boolean hasSwipedProduct() {
        // True from callback e until f, a tap on another row or a deletion clears it.
        return swipedProduct != null;
    }


    /**
     * Сет активный id
     */
    public void setActiveId(String id) {
        // The id must not be null, because onBindViewHolder calls activeId.equals.
        // notifyDataSetChanged rebinds every row so the old highlight is cleared and the new one
        // is set.
        activeId = id;
        notifyDataSetChanged();
    }

    public void sortBy(Comparator comparator) {
        sort(comparator);
    }

    /** A row is swiped open (its product waits for deletion or for the menu action). */
    public boolean isMenuOpen() {
        return hasSwipedProduct();
    }

    public CstObjProduct getMenuProduct() {
        return swipedProduct;
    }

    public CstObjProduct getSelectedItem() {
        return swipedProduct;
    }

    /** Forgets the swiped row and redraws every row closed. */
    public void closeMenus() {
        swipedProduct = null;
        swipeOpening = false;
        notifyDataSetChanged();
    }

    public void setSelectedId(String id) {
        setActiveId(id);
    }

    public boolean isMultiSelect() {
        return isSelectionMode();
    }

    public void setMultiSelect(boolean multiSelect) {
        setSelectionMode(multiSelect);
    }

    public void notifySelected(String id) {
        addSelectedId(id);
        notifyDataSetChanged();
    }

    public void notifyDeselected(String id) {
        removeSelectedId(id);
        notifyDataSetChanged();
    }

    /**
     * Сортировка
     */
    public void sort(Comparator comparator) {
        // Sorts the caller's list in place. The comparator receives the CstObjProduct elements,
        // and every row is rebound afterwards.
        Collections.sort(items, comparator);

        notifyDataSetChanged();
    }

    /**
     * Запомнить RecyclerView, к которому подключен адаптер
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored because the click handlers and swipe callbacks check this field is set before
        // notifying listeners.
        this.recyclerView = recyclerView;
    }

    /**
     * Забыть RecyclerView при отключении адаптера
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After detaching, taps and swipe results are no longer passed to itemClickListener or
        // itemLongClickListener.
        this.recyclerView = null;
    }

    /**
     * ViewHolder элемента
     */
    private class ViewHolderProduct extends RecyclerView.ViewHolder {

        // Данные
        CstObjProduct product = null;
        // Выезжающая панель
        SwipeLayout swipeLayout;


        // Indicate selected
        View selectView;

        // Top layout of item
        LinearLayout llTop;

        // Name
        TextView tvName;

        //BC
        TextView tvBc;

        //SKU
        TextView tvSku;

        //Price
        TextView tvPrice;

        //Qty
        TextView tvQty;

        //Icon circle
        ImageView ivIconCircle;

        //Discount
        ImageView ivDiscount;

        //Exp
        ImageView ivExp;

        //Balance
        ImageView ivBalance;

        //Type
        ImageView ivType;

        // Bottom verticle left layout (delete)
        RelativeLayout llBottomLeftTop;

        // Action desctiption text view
        TextView tvActionDescription;

        // Action cancel text view
        TextView tvActionCancel;

        // Button push
        ImageView ivAction;

        /**
         * Конструктор
         */
        public ViewHolderProduct(View itemView) {
            // Every child view is looked up once here; reset and bind only use these stored
            // references.
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_side_layout);

            selectView = itemView.findViewById(R.id.v_select);
            llTop = (LinearLayout) itemView.findViewById(R.id.ll_top);

            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvBc = (TextView) itemView.findViewById(R.id.tv_bc);
            tvSku = (TextView) itemView.findViewById(R.id.tv_sku);

            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvQty = (TextView) itemView.findViewById(R.id.tv_qty);

            ivIconCircle = (ImageView) itemView.findViewById(R.id.iv_icon_circle);
            ivDiscount = (ImageView) itemView.findViewById(R.id.iv_discount);
            ivExp = (ImageView) itemView.findViewById(R.id.iv_exp);
            ivBalance = (ImageView) itemView.findViewById(R.id.iv_balance);
            ivType = (ImageView) itemView.findViewById(R.id.iv_type);

            // The same ll_bottom_left view is passed to k with SwipeLayout.DragEdge.Left on every
            // bind, and it gets a click listener that calls o.
            llBottomLeftTop = (RelativeLayout) itemView.findViewById(R.id.ll_bottom_left);
            tvActionDescription = (TextView) itemView.findViewById(R.id.tv_action_description);
            tvActionCancel = (TextView) itemView.findViewById(R.id.tv_action_cancel);
            ivAction = (ImageView) itemView.findViewById(R.id.iv_action);
        }

        /**
         * Сбросить элемент
         */
        public void reset() {
            // Clearing product means a callback firing between reset and bind sees null.
            product = null;
            // Indicate selected
            selectView.setVisibility(View.GONE);
            // Top layout of item
            llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
            // Name
            tvName.setText(null);
            //BC
            tvBc.setText(null);
            //SKU
            tvSku.setText(null);
            //Price
            tvPrice.setText(null);
            //Qty
            tvQty.setText(null);
            //Icon circle
            ivIconCircle.setImageResource(R.drawable.ic_goods_inventory_square);
            //Discount
            ivDiscount.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            //Exp
            ivExp.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            //Balance
            ivBalance.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));

            // Restores the resting action state, because a recycled view may have been left with
            // the description and cancel texts shown by callback e.
            swipeLayout.close(false, false);
            ivAction.setVisibility(View.VISIBLE);
            tvActionDescription.setVisibility(View.GONE);
            tvActionCancel.setVisibility(View.GONE);
        }

        /**
         * Привязать данные
         */
        public void bind(CstObjProduct prdct) {
            // The product is stored before anything else, because loadPic and the swipe callbacks
            // read this field later.
            product = prdct;

            //Icon circle
            int clColor = ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive);
            // GROUP rows never reach this switch because they use ViewHolderGroup. Any type not
            // listed keeps clColor at the inactive color and sets no quantity.
            switch (product.getProductType().getValue()) {
                case INVENTORY:
                    ivType.setImageResource(R.drawable.goods_inventory);
                    clColor = ContextCompat.getColor(App.getContext(), R.color.clIndicatorProduct);

                    // The quantity comes from getCostForDoc for the adapter's doc, formatted with
                    // 3 digits and the product's unit.
                    tvQty.setText(UtilsConverter.formatNumberWithUnit(product.getCostForDoc(doc).doubleValue(), 3, product.getUnit()));

                    // The adapter position at bind time is passed along so the image callback can
                    // tell whether this holder has since been rebound.
                    loadPic(product.getPicUrl(0), R.drawable.ic_goods_inventory_square, getAdapterPosition());
                    break;
                case SERVICE:
                    ivType.setImageResource(R.drawable.goods_service);
                    clColor = ContextCompat.getColor(App.getContext(), R.color.clIndicatorService);

                    tvQty.setText(R.string.smb_infinity);

                    loadPic(product.getPicUrl(0), R.drawable.ic_goods_service_square, getAdapterPosition());
                    break;
                case SET:
                    ivType.setImageResource(R.drawable.goods_set);
                    clColor = ContextCompat.getColor(App.getContext(), R.color.clIndicatorSet);

                    // A negative value from getCostForDoc shows the smb_infinity string instead.
                    // Example: -1 shows infinity, while 4 is formatted with 3 digits and the unit.
                    tvQty.setText(product.getCostForDoc(doc).doubleValue() < 0.0 ? App.getAppResources().getString(R.string.smb_infinity) :
                            UtilsConverter.formatNumberWithUnit(product.getCostForDoc(doc).doubleValue(), 3, product.getUnit()));

                    loadPic(product.getPicUrl(0), R.drawable.ic_goods_set_square, getAdapterPosition());
                    break;
            }
            ivType.setColorFilter(clColor);


            // Name
            tvName.setText(product.getName());
            //BC
            tvBc.setText(product.getBarcode().isEmpty() ? App.getAppResources().getString(R.string.dtl_barcode) : product.getBarcode());
            // An empty getBarcode() shows the dtl_barcode label in the inactive color; otherwise the value
            // is shown in the secondary text color.
            tvBc.setTextColor(product.getBarcode().isEmpty() ? ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive) :
                    ContextCompat.getColor(App.getContext(), R.color.clTextSecondaryDark));
            //SKU
            tvSku.setText(product.getSku().isEmpty() ? App.getAppResources().getString(R.string.dtl_article) : product.getSku());
            // The same placeholder rule as the barcode applies, using the dtl_article label when
            // getSku() is empty.
            tvSku.setTextColor(product.getSku().isEmpty() ? ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive) :
                    ContextCompat.getColor(App.getContext(), R.color.clTextSecondaryDark));
            //Price
            tvPrice.setText(UtilsConverter.formatCurrencyDigits(product.getPriceForDoc(doc).doubleValue(), 2));

            //Discount
            if (product.getDiscount().doubleValue() == 0.0) {
                // Only an exact 0.0 discount counts as inactive; any other value, even a negative
                // one, turns the indicator blue.
                ivDiscount.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            } else {
                ivDiscount.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            }

            //Exp
            if (product.getExpirationDate() == null) {
                // The expiration value is compared directly with
                // UtilsTimeProvider.getNowSeconds(). Example: with now at 1000, 999 shows red and
                // 1000 shows green.
                ivExp.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            } else if (product.getExpirationDate() < UtilsTimeProvider.getNowSeconds()){
                ivExp.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveRed));
            } else {
                ivExp.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveGreen));
            }
            //Balance
            if (product.getMinQty() < 0) {
                // A negative minimum turns stock tracking off visually. Otherwise, a store total
                // at or below the minimum shows the empty red icon. Example: with a minimum of 5,
                // a total of 5 is red and 6 is green.
                ivBalance.setImageResource(R.drawable.goods_qty_full);
                ivBalance.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            } else if (product.getStoreTotal() <= product.getMinQty()) {
                ivBalance.setImageResource(R.drawable.goods_qty_empty);
                ivBalance.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveRed));
            } else {
                ivBalance.setImageResource(R.drawable.goods_qty_full);
                ivBalance.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveGreen));
            }


            // Кнопка коррекции вкл
            ivAction.setVisibility(View.VISIBLE);
            // Описание действия
            tvActionDescription.setVisibility(View.GONE);
            // Описание кнопки отмены
            tvActionCancel.setVisibility(View.GONE);

            // Описание удаления - различается для каталога и остальных
            if (deleteAllowed) {
                // The panel color and text follow deleteAllowed, matching deleteProduct, which
                // only clears swipedProduct when deletion is not allowed.
                llBottomLeftTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBaseDark));
                tvActionDescription.setText(R.string.title_send_recycle);
            } else {
                llBottomLeftTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBaseAccent));
                tvActionDescription.setText(R.string.lbl_operation_deny);
            }

            // Runs after the type switch, so it overrides any quantity set there with an em dash
            // and hides the balance icon.
            if(!UtilsStatic.isMenuAllowed("catalog=>fields=>stock")){
                tvQty.setText(R.string.smb_em_dash);
                ivBalance.setVisibility(View.GONE);
            }

        }

        /**
         * Загрузить картинку
         */
        private void loadPic(String picUrl, final int placeholder, final int checkingPosition) {

            // Убрать изображение
            ivIconCircle.setImageResource(placeholder);

            // An empty or null URL leaves only the placeholder and makes no request.
            if (!TextUtils.isEmpty(picUrl)) {
                // The same pixel size is used both for the request and for decoding the bitmap.
                final int size = App.getAppResources().getDimensionPixelSize(R.dimen.list_product_pic_size);

                UtilsHttpHelper.getImage(picUrl, size, size, new UtilsHttpHelper.ResponseImage() {
                    @Override
                    public void onSuccess(final File file) {
                        // проверить, актульна ли картинка
                        if (getAdapterPosition() == checkingPosition) {
                            // The position check drops results meant for an earlier binding.
                            // Example: bound at position 3 and then rebound to 10 before the file
                            // arrives, getAdapterPosition() returns 10, which is not 3, so the
                            // result is ignored.
                            Bitmap bitmap = UtilsStatic.loadBitmap(file.getPath(), size, size);
                            // If the file cannot be decoded, the placeholder is shown instead of
                            // an empty image.
                            if (bitmap == null) {
                                ivIconCircle.setImageResource(placeholder);
                            } else {
                                ivIconCircle.setImageBitmap(bitmap);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // проверить, актульна ли картинка
                        if (getAdapterPosition() == checkingPosition) {
                            // Errors reset the placeholder only when this holder still shows the
                            // same position.
                            ivIconCircle.setImageResource(placeholder);
                        }
                    }

                });
            }
        }

        /**
         * Выбрать/снять выбор
         */
        public boolean setSelected(boolean select) {
            // In selection mode this toggles the check mark view; otherwise it switches the top
            // background between the select and base colors.
            if (selectionMode) {
                // В режиме выбора строк
                selectView.setVisibility(select ? View.VISIBLE : View.GONE);
            } else {
                // Неактивный режим - выделить строку
                llTop.setBackgroundColor(select ?
                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect) :
                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
            }

            // Returns its argument so onBindViewHolder can decide whether to record
            // highlightedView.
            return select;
        }

    }

    /**
     * ViewHolder группы
     */
     protected class ViewHolderGroup extends RecyclerView.ViewHolder {

        // Данные
        CstObjProduct product = null;

        // Indicate selected
        View selectView;

        // Top layout of item
        View llTop;

        // Name
        TextView tvName;

        //Icon circle
        ImageView ivIcon;

        // Button push
        ImageView ivAction;

        /**
         * Конструктор
         */
        public ViewHolderGroup(View itemView) {
            // Only the name and icon of group rows change with the data; reset restores the
            // default group icon.
            super(itemView);

            selectView = itemView.findViewById(R.id.v_select);
            llTop = itemView.findViewById(R.id.ll_top);

            tvName = (TextView) itemView.findViewById(R.id.tv_name);

            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);

            ivAction = (ImageView) itemView.findViewById(R.id.iv_action);
            // The action button reports the holder's current product with position 0 and records
            // it for getLastClickedProduct. It is ignored when no item click listener was given.
            ivAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Выполнить действие
                    if (itemClickListener != null) {
                        lastClickedProduct = product;
                        itemClickListener.onItemClick(null, 0, lastClickedProduct);
                    }
                }
            });
        }

        /**
         * Сбросить элемент
         */
        public void reset() {
            // Clearing product means the action button reports null if tapped between reset and
            // bind.
            product = null;

            // Top layout of item
            llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));

            selectView.setVisibility(View.GONE);

            // Name
            tvName.setText(null);

            //Icon circle
            ivIcon.setImageResource(R.drawable.goods_group2);
        }

        /**
         * Привязать данные
         */
        public void bind(CstObjProduct prdct) {
            // Only the name is bound; the selection and highlight state is set separately by
            // onBindViewHolder.
            product = prdct;

            // Name
            tvName.setText(product.getName());
        }

        /**
         * Выбрать/снять выбор
         */
        public boolean setSelected(boolean select) {
            // Logs every call, including the ones made from onBindViewHolder in selection mode.
            Log.v(TAG, "Set SELECTED>>" + select);

            // Same rule as the product holder: the check mark in selection mode, otherwise the
            // background.
            if (selectionMode) {
                // В режиме выбора строк
                selectView.setVisibility(select ? View.VISIBLE : View.GONE);
            } else {
                // Неактивный режим - выделить строку
                llTop.setBackgroundColor(select ?
                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect) :
                        ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
            }

            // Returns its argument unchanged, like the product holder.
            return select;
        }
    }

    /**
     * Nested class implements click of item
     */
    private class InternalClickListener implements View.OnClickListener {
        /**
         * Handles a tap on any row: it reports the tap first, then moves the highlight, then
         * deletes any pending swiped product that belongs to another row.
         */
        @Override
        public void onClick(final View v) {
            // Click event
            if (recyclerView != null) {
                // Nothing happens while the adapter is detached or when no item click listener was
                // given.
                if (itemClickListener != null) {
                    // Отдать позицию в Callback
                    int position = recyclerView.getChildAdapterPosition(v);

                    // Проверить позицию, если элемента нет - то выйти
                    CstObjProduct product = getProduct(position);
                    // A NO_POSITION or stale position gives null and ends the handling. A tap is
                    // also ignored while a swipe is opening or actions are locked.
                    if (product == null) return;

                    // Если старт свайпа или свайп ожидает - НЕ РЕАГИРОВАТЬ
                    if (swipeOpening || actionsLocked) return;

                    // В любом случае - выполнить
                    itemClickListener.onItemClick(v, 1, product);
                    // сет активный элемент
                    activeId = product.getId();

                    // Не в режиме выбора - выделить строку
                    if (!selectionMode) {
                        // снять hilit с предыдущего
                        if (highlightedView != null) {
                            // The previously highlighted row is reset through its ll_top view,
                            // which both row layouts contain.
                            View llTop = highlightedView.findViewById(R.id.ll_top);
                            if (llTop != null) {
                                llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
                            }
                        }

                        // поставить новый
                        highlightedView = v;
                        // The tapped view becomes the new highlight. After that, if swipedProduct
                        // is another product, it is deleted. Tapping the swiped row itself keeps
                        // it pending.
                        View llTop = v.findViewById(R.id.ll_top);
                        if (llTop != null) {
                            llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect));
                        }
                    }

                    // Смахивается другой продукт - удалить предыдущий
                    if (swipedProduct != null && !swipedProduct.getId().equals(product.getId())) {
                        // Если не было отмены
                        deleteSwipedProduct();
                    }
                }
            }
        }
    }


    /**
     * Nested class implements long click of item
     */
    private class InternalLongClickListener implements View.OnLongClickListener {
        /**
         * Works like the tap handler but passes the real adapter position instead of 1, and never
         * deletes a pending swiped product.
         */
        @Override
        public boolean onLongClick(final View v) {
            // Long click event
            if (recyclerView != null) {
                if (itemLongClickListener != null) {
                    // Отдать позицию в Callback
                    int position = recyclerView.getChildAdapterPosition(v);

                    // Проверить позицию, если элемента нет - то выйти
                    CstObjProduct product = getProduct(position);
                    // Stale positions, an opening swipe and locked actions all return false, so
                    // the long press is not consumed.
                    if (product == null) return false;

                    // Если старт свайпа или свайп ожидает - НЕ РЕАГИРОВАТЬ
                    if (swipeOpening || actionsLocked) return false;

                    // В любом случае - выполнить
                    itemLongClickListener.onItemLongClick(v, position, product);
                    // сет активный элемент
                    activeId = product.getId();

                    // Не в режиме выбора - выделить строку
                    if (!selectionMode)  {
                        // снять hilit с предыдущего
                        if (highlightedView != null) {
                            // The cast to LinearLayout requires ll_top to be a LinearLayout in
                            // both row layouts, whereas the tap handler uses a plain View.
                            LinearLayout llTop = (LinearLayout) highlightedView.findViewById(R.id.ll_top);
                            if (llTop != null) {
                                llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightBase));
                            }
                        }

                        // поставить новый
                        highlightedView = v;
                        // The long-pressed view becomes the highlight, just as in the tap handler.
                        LinearLayout llTop = (LinearLayout) v.findViewById(R.id.ll_top);
                        if (llTop != null) {
                            llTop.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clBackgroundLightSelect));
                        }
                    }

                    // Returning true consumes the long press, so Android does not also deliver a
                    // click for it.
                    return true;
                }
            }

            // Reached when the adapter is detached or no long click listener was given; the event
            // is left unconsumed.
            return false;
        }
    }

}
