/*
 * Shows orders in a RecyclerView grouped by calendar day, with a header row before each day's
 * orders. setItems sorts the incoming orders and flattens them into one list of AdapterItem
 * entries, adding a group entry whenever an order's day start differs from the previous order's.
 * The view-type, create and bind callbacks, and the sticky-header callbacks used by
 * RFHeaderItemDecoration, all index that same list by adapter position. Item clicks go through one
 * shared InternalClickListener, which works only while a RecyclerView reference is held between
 * onAttachedToRecyclerView and onDetachedFromRecyclerView.
 */
package com.mellelor.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class RFAdapterOrderList extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RFHeaderItemDecoration.StickyHeaderInterface {

    private LayoutInflater inflater;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Captured once in the constructor; header timestamps are compared to these exact values, so
     * the today and yesterday labels refer to the day the adapter was created.
     */
    private final long todayStart;
    private final long yesterdayStart;

    private IntrOnRecyclerItemClickListener itemClickListener;
    private InternalClickListener internalClickListener;
    private RecyclerView recyclerView;
    /**
     * Never null, because setSelectedOrderId maps null to an empty string; bindItemViewHolder
     * compares each order id with it to choose the row background.
     */
    private String selectedOrderId = "";
    private int selectedColor;
    private int normalColor;

    /**
     * Headers and orders interleaved in display order; an adapter position indexes this list
     * directly.
     */
    private final ArrayList items;

    public RFAdapterOrderList(final Context context, final ArrayList objects) {
        inflater = LayoutInflater.from(context);
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        todayStart = UtilsTimeProvider.getDayStartAt(System.currentTimeMillis());
        // Takes the day start of the instant one millisecond before todayStart, which falls in the
        // previous day, so this is yesterday's start when getDayStartAt returns the start of the
        // day that contains its argument.
        yesterdayStart = UtilsTimeProvider.getDayStartAt(todayStart - 1L);

        internalClickListener = new InternalClickListener();

        selectedColor = ContextCompat.getColor(context, R.color.clBackgroundLightSelect);
        normalColor = ContextCompat.getColor(context, R.color.clBackgroundLightBase);

        // Must exist before setItems, which clears it; notify is false because no RecyclerView is
        // attached during construction.
        items = new ArrayList();

        setItems(objects, false);
    }

    /**
     * Строит View для заголовочного элемента
     *
     * @param holder - ViewHolder к которому принадлежит View
     * @param item   - AdapterItem который соответствует ViewHolder-у
     */
    private void bindGroupViewHolder(final GroupViewHolder holder, final AdapterItem item) {
        // Group timestamps are day starts produced in setItems, so exact equality works here; any
        // other day is formatted with the FULL date style.
        if (item.timestamp == todayStart) {
            holder.titleText.setText(R.string.lbl_period_today);

        } else if (item.timestamp == yesterdayStart) {
            holder.titleText.setText(R.string.lbl_period_yesterday);

        } else {
            holder.titleText.setText(dateFormat.format(item.timestamp));
        }
    }

    /**
     * Строит View для обычного элемента
     *
     * @param holder - ViewHolder к которому принадлежит View
     * @param item   - AdapterItem который соответствует ViewHolder-у
     */
    private void bindItemViewHolder (final ItemViewHolder holder, final AdapterItem item) {
        final CstObjOrder order = item.order;

        // Подсвечиваем выбранную строку
        holder.rootView.setBackgroundColor(TextUtils.equals(order.getId(), selectedOrderId) ? selectedColor : normalColor);

        // The shared row layout has quantity, payment and state views that order rows never fill,
        // so they are hidden on every bind.
        holder.qtyText.setVisibility(View.GONE);
        holder.qtyAfterText.setVisibility(View.GONE);
        holder.paymentLayout.setVisibility(View.GONE);

        // Проверяем наличие комментария
        if (TextUtils.isEmpty(order.getComment())) {
            holder.commentIcon.setVisibility(View.GONE);

        } else {
            holder.commentIcon.setVisibility(View.VISIBLE);
        }

        holder.stateIcon.setVisibility(View.GONE);

        // Both branches choose the icon and price colour from the order type's direction. DEBIT
        // prefixes the sum with a plus sign and CREDIT with a minus sign; the else branch uses the
        // "later" icons and indicator colours and appends a dimmed label to the title.
        if (order.isStatus()) {
            switch (order.getOrderType().getDirection()) {

                case DEBIT:
                    holder.photoImage.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_in_order));
                    holder.priceText.setTextColor(ContextCompat.getColor(App.getAppContext(), android.R.color.holo_green_dark));
                    // The sum is converted to double and formatted with two fraction digits before
                    // the sign is prepended.
                    holder.priceText.setText("+" + UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                    break;

                case CREDIT:
                    holder.photoImage.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_out_order));
                    holder.priceText.setTextColor(ContextCompat.getColor(App.getAppContext(), android.R.color.holo_red_dark));
                    holder.priceText.setText("-" + UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                    break;

                default:
                    holder.photoImage.setImageBitmap(null);
                    break;
            }

            holder.nameText.setText(order.getTitle());
            // getDate is multiplied by 1000 to give the milliseconds DateFormat expects; the L
            // suffix makes the product long.
            holder.timeText.setText(timeFormat.format(order.getDate() * 1000L));
            holder.authorText.setText(order.getStaffName());

        } else {

            switch (order.getOrderType().getDirection()) {
                case DEBIT:
                    holder.photoImage.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_in_order_later));
                    holder.priceText.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
                    holder.priceText.setText("+" + UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                    break;

                case CREDIT:
                    holder.photoImage.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_out_order_later));
                    holder.priceText.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
                    holder.priceText.setText("-" + UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                    break;

                default:
                    holder.photoImage.setImageBitmap(null);
                    break;
            }

            // pos1 marks where the appended label starts. Example: title "Rent" gives "Rent " with
            // pos1 = 5; after the label is added, pos2 is the full length and the span colours
            // only [5, pos2), leaving the title unchanged.
            String s = order.getTitle() + " ";
            int pos1 = s.length();
            s = s + App.getAppResources().getString(R.string.lbl_later);
            Spannable span = new SpannableString(s);
            int pos2 = s.length();

            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.nameText.setText(span);
            holder.timeText.setText(timeFormat.format(order.getDate() * 1000L));
            holder.authorText.setText(order.getStaffName());
        }
    }

    /**
     * Проверяет, является ли переданная позиция заголовочным элементом
     *
     * @param pos - позиция для проверки
     * @return True - переданная позиция является заголовочным элементом
     */
    @Override
    public boolean isHeader(final int pos) {
        // pos must be within the list, otherwise ArrayList.get throws.
        final AdapterItem item = (AdapterItem)items.get(pos);
        return item.type == AdapterItem.GROUP_ITEM;
    }

    /**
     * Возвращает id лейаута для заголовочного элемента списка
     *
     * @return id лейаута для заголовочного элемента списка
     */
    @Override
    public int getHeaderLayoutId(final int pos) {
        // Same layout as group rows in onCreateViewHolder, so GroupViewHolder can find tv_name in
        // the view that the decoration inflates.
        return R.layout.cst_elem_parentlist_abc;
    }

    /**
     * The decoration consumes a tap on the pinned header and reports it here, where it has no
     * effect.
     */
    @Override
    public void onHeaderTapped() {

    }

    /**
     * Строит заголовочный элемент
     *
     * @param header - View заголовочного элемента
     * @param pos    - позиция заголовочного элемента
     */
    @Override
    public void bindHeaderView(final View header, final int pos) {
        // Wraps the decoration's freshly inflated view in a temporary GroupViewHolder only to look
        // up tv_name; the labels follow the same rules as bindGroupViewHolder.
        final GroupViewHolder holder = new GroupViewHolder(header);
        final long timestamp = ((AdapterItem)items.get(pos)).timestamp;
        if (timestamp == todayStart) {
            holder.titleText.setText(R.string.lbl_period_today);

        } else if (timestamp == yesterdayStart) {
            holder.titleText.setText(R.string.lbl_period_yesterday);

        } else {
            holder.titleText.setText(dateFormat.format(timestamp));
        }
    }

    /**
     * Возвращает позицию заголовочного элемента для переданной позиции. Возвращает 0, если заголовок еще не найден.
     *
     * @param itemPosition - позиция относительно которой ищем позицию заголовка
     * @return - позицию заголовочного элемента
     */
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks backward from itemPosition to the nearest header. Example: for items [H0, o1, o2,
        // H3, o4], position 4 checks 4 and then 3, and returns 3. setItems always puts a header at
        // index 0 of a non-empty list, so the search stops at a header; if none is found it
        // returns 0.
        int headerPosition = 0;
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        } while (itemPosition >= 0);
        return headerPosition;
    }

    /**
     * Возвращает количество элементов в списке
     *
     * @return количество элементов в списке
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Возвращает тип отображение переданного для элемента списка
     *
     * @param pos - позиция элемента для которого нужно вернуть тип отображения
     */
    @Override
    public int getItemViewType(final int pos) {
        final AdapterItem item = (AdapterItem)items.get(pos);

        // The AdapterItem type constants 1 and 2 also serve as RecyclerView view types.
        return item.type;
    }

    /**
     * Устанавливает слушатель нажатий на элементы списка
     *
     * @param listener - слушатель нажатий на элементы списка
     */
    public void setItemClickListener(final IntrOnRecyclerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Устанавливает элементы для списка
     *
     * @param objects - массив объектов для отображения
     * @param notify  - True - уведомить об изменении списка
     */
    public void setItems(final ArrayList objects, final boolean notify) {
        // Cleared first, so null or empty input leaves the list empty.
        items.clear();

        if ((objects != null) && !objects.isEmpty()) {
            long timestampNow;

            // Sorts the caller's list in place. A new header starts only when the day differs from
            // the previous order's day, so orders of one day must be adjacent after this sort, or
            // that day gets several headers.
            Collections.sort(objects, LibSort.orderSequenceDescending);

            final CstObjOrder order = (CstObjOrder)objects.get(0);
            // The first order's day seeds the first header, so the loop does not add another
            // header for that order.
            long timestampCompare = UtilsTimeProvider.getDayStartAt(order.getDate() * 1000L);

            items.add(new AdapterItem(AdapterItem.GROUP_ITEM, timestampCompare, null));

            // Each element must be a CstObjOrder or the cast fails. Example: orders dated day D,
            // D, D-1 give H(D), o, o, H(D-1), o.
            for (final CstObjOrder orderNow : (ArrayList<CstObjOrder>)objects) {
                timestampNow = UtilsTimeProvider.getDayStartAt(orderNow.getDate() * 1000L);
                if (timestampNow != timestampCompare) {
                    items.add(new AdapterItem(AdapterItem.GROUP_ITEM, timestampNow, null));
                    timestampCompare = timestampNow;
                }
                // Order entries also carry their day start, but the bind code reads only the
                // header timestamps.
                items.add(new AdapterItem(AdapterItem.ITEM, timestampNow, orderNow));
            }
        }

        // With notify true the whole list is redrawn, because no finer change events are sent.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so InternalClickListener can turn a clicked view into an adapter position.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        final AdapterItem item = (AdapterItem)items.get(pos);

        // There is no default case; other types cannot reach binding because onCreateViewHolder
        // throws for them.
        switch (item.type) {
            case AdapterItem.GROUP_ITEM:

                bindGroupViewHolder((GroupViewHolder)holder, item);
                break;

            case AdapterItem.ITEM:

                bindItemViewHolder((ItemViewHolder)holder, item);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        final RecyclerView.ViewHolder holder;

        switch (type) {
            case AdapterItem.GROUP_ITEM:

                holder = new GroupViewHolder(inflater.inflate(R.layout.cst_elem_parentlist_abc, parent, false));
                break;

            case AdapterItem.ITEM:
                final View view = inflater.inflate(R.layout.cst_list_item_doc, parent, false);

                // One listener instance serves every order row; header rows get none, so clicks
                // come only from order rows.
                view.setOnClickListener(internalClickListener);
                holder = new ItemViewHolder(view);
                break;

            default:
                // Any view type other than GROUP_ITEM or ITEM ends here with an exception.
                throw new NullPointerException("holder == null");
        }

        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Cleared so clicks are ignored once the adapter is detached.
        this.recyclerView = null;
    }

    /**
     * Указывает id заказа, выбранного в настоящий момент
     *
     * @param selectedOrderId - id заказа, выбранного в настоящий момент
     */
    public void setSelectedOrderId(final String selectedOrderId) {
        // Does not notify the adapter; the new highlight shows only when rows are next bound.
        this.selectedOrderId = (selectedOrderId == null) ? "" : selectedOrderId;
    }

    /**
     * One row of the flattened list; order is null for group entries.
     */
    private class AdapterItem {
        public static final int ITEM = 2;
        public static final int GROUP_ITEM = 1;

        public int type;
        public long timestamp;
        public CstObjOrder order;

        public AdapterItem(final int type, final long timestamp, final CstObjOrder order) {
            this.type = type;
            this.timestamp = timestamp;
            this.order = order;
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public GroupViewHolder(final View view) {
            super(view);

            titleText = view.findViewById(R.id.tv_name);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView photoImage;
        public ImageView stateIcon;
        public TextView nameText;
        public TextView authorText;
        public ImageView commentIcon;
        public TextView qtyText;
        public TextView qtyAfterText;
        public TextView timeText;
        public TextView priceText;
        public LinearLayout paymentLayout;
        public TextView paymentText;

        public ItemViewHolder(final View view) {
            super(view);
            rootView = view;

            photoImage = view.findViewById(R.id.iv_photo);
            stateIcon = view.findViewById(R.id.iv_state_order);
            nameText = view.findViewById(R.id.tv_name);
            authorText = view.findViewById(R.id.tv_author);
            commentIcon = view.findViewById(R.id.iv_comment);
            qtyText = view.findViewById(R.id.tv_qty);
            qtyAfterText = view.findViewById(R.id.tv_qty_after);
            timeText = view.findViewById(R.id.tv_time);
            priceText = view.findViewById(R.id.tv_price);
            paymentLayout = view.findViewById(R.id.ll_payment);
            paymentText = view.findViewById(R.id.tv_payment);

        }
    }

    /**
     * getChildAdapterPosition returns NO_POSITION for a row that has no adapter position at the
     * moment. The range check also covers the list changing through setItems without notify before
     * layout catches up. Because only order rows have this listener, the order passed on is an
     * order entry's order.
     */
    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if ((recyclerView != null) && (itemClickListener != null)) {
                final int position = recyclerView.getChildAdapterPosition(view);

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if ((position >= 0) && (position < items.size())) {
                    itemClickListener.onItemClick(view, position, ((AdapterItem)items.get(position)).order);
                }
            }
        }
    }
}
