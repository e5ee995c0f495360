/*
 * Shows a list of payment orders in a RecyclerView, followed by an optional footer row with an add
 * button, and lets the user split a fixed total across the orders by editing each row's sum. Row
 * holders write edited sums and the paid status straight into the shared order objects, keep the
 * combined sum within totalSum, and then ask the outside button listener to refresh the pay
 * button. Taps on a whole row go to the item listener with the order at that position. Taps on
 * controls inside a row first mark the tagged order as selected, then forward the control's id.
 * The RecyclerView reference is held only between attach and detach, and the callbacks do nothing
 * while it is null.
 */
package com.mellelor.adapters;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Класс "Адаптер списка документов оплаты"
 */
public class AdapterOrderListDoc extends RecyclerView.Adapter {

    // ссылка на RecyclerView
    RecyclerView recyclerView;
    /**
     * Выбранный заказ
     */
    CstObjOrder selectedOrder = null;
    /**
     * Код последней кликнутой карточки
     */
    String lastSelectedCode = "";
    /**
     * Итоговая сумма отоброжаемых позиций
     */
    private double totalSum = 0.0;
    /**
     * ПРИЗНАК "грязного" состояния
     */
    boolean isDirty = false;
    /**
     * ПРИЗНАК показывать элемент списка с кнопками (для корректировки заказов)
     */
    boolean showFooter = true;


    //список выбранных карточек
    HashSet selectedItems = new HashSet();

    //объект для создания новых уведомлений
    private Snackbar snackbar = null;

    //КОНСТАНТЫ управления потоком
    //указывает на тип строки "Заказ"
    static final int ITEM_TYPE_ORDER = 1;
    //указывает на строку с кнопками
    static final int ITEM_TYPE_FOOTER = 2;
/*------------------------------------------------------------------------------------------------*/

    //список заказов
    ArrayList orders;
    /**
     * Ссылки на внешние обработчики событий
     */
    final IntrOnRecyclerItemClickListener itemClickListener;
    final IntrButtonClickListener buttonClickListener;
    /**
     * Both handlers are single instances created in the constructor and shared by every row and
     * control, so each one finds its order through the view's position or tag rather than through
     * state of its own.
     */
    InternalItemClickListener itemClickHandler;
    InternalViewClickListener viewClickHandler;


    // КОНСТРУКТОР
    public AdapterOrderListDoc(ArrayList orders, IntrOnRecyclerItemClickListener itemClickListener, IntrButtonClickListener buttonClickListener) {
        // The list is kept by reference, so removeOrder and sum edits change the caller's list and
        // the caller's order objects directly.
        this.orders = orders;
        this.itemClickListener = itemClickListener;
        this.buttonClickListener = buttonClickListener;
        this.itemClickHandler = new InternalItemClickListener();
        this.viewClickHandler = new InternalViewClickListener();
    }


    /**
     * ПРИВАТНЫЙ МЕТОД возвращает признак нахождения в последней строке списка
     */
    private boolean isFooterPosition(int position) {
        // With the footer shown, it is the extra row at index orders.size(). With the footer
        // hidden, getItemCount equals orders.size(), so no bound position ever matches this test.
        return position == orders.size();
    }


    /**
     * ПРИВАТНЫЙ МЕТОД Запрос на обновление кнопки ОПЛАТЫ
     */
    private void refreshPayButton() {
        // The pay-button id is sent through the general button callback as a refresh signal.
        // Nothing is sent while the adapter is detached, so sum changes made then produce no
        // refresh.
        if (recyclerView != null && buttonClickListener != null)
            buttonClickListener.onButtonClick(R.id.tv_pay);
    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        // For 3 orders this gives 4 rows with the footer and 3 without it.
        return orders.size() + (showFooter ? 1 : 0);
    }

    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     *
     * @return int
     */
    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position))
            return ITEM_TYPE_FOOTER;
        else
            return ITEM_TYPE_ORDER;
    }

    /**
     * Возвращает текущий выбранный документ
     *
     * @return CstObjOrder
     */
    public CstObjOrder getSelectedOrder() {
        return selectedOrder;
    }

    /**
     * Возвращает заказ из списка
     *
     * @return CstObjOrder
     */
    public CstObjOrder getOrder(int position) {
        // The cast is unchecked, and the position must be a real order index: the footer index is
        // one past the end of the list, and ArrayList.get throws for it.
        return (CstObjOrder) orders.get(position);
    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        //сохраняем ссылку на экземпляр RecyclerView
        this.recyclerView = recyclerView;
    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Get element from your dataset at this position
        // Replace the contents of the view with that element
        Log.v("AAA", "onBindViewHolder>>" + position);
        // The footer has nothing to bind. Only order rows take their data from the list at the
        // same index.
        switch (getItemViewType(position)) {

            case ITEM_TYPE_FOOTER: //пока ничего
                ViewHolderFooter innerHolderFooter = (ViewHolderFooter) holder;
                break;

            case ITEM_TYPE_ORDER:
                ViewHolderProduct innerHolder = (ViewHolderProduct) holder;
                innerHolder.bind((CstObjOrder) orders.get(position));
                break;
        }//switch

    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     * <p>
     * Этот класс создаёт новые строки списка, когда в них возникает необходимость согласно
     * позиции строки списка
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ITEM_TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_el_operate_order_add_buttons,
                        parent,
                        false
                );
                return new ViewHolderFooter(view);

            case ITEM_TYPE_ORDER:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_el_operate_order,
                        parent,
                        false
                );

                // Only order rows get the whole-row click handler; the footer's button is wired
                // inside its own holder.
                view.setOnClickListener(this.itemClickHandler);

                return new ViewHolderProduct(view);
        }//switch

        // This is reached only for a view type other than the two that getItemViewType returns.
        return null;
    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        //обнуляем ссылку на экземпляр RecyclerView
        this.recyclerView = null;
    }

    /**
     * Удаляет заказ из списка
     */
    public void removeOrder(int position) {
        // Out-of-range positions, including the -1 that indexOf gives for a missing order, are
        // ignored without any notification.
        if (position < 0 || position >= orders.size())
            return;

        orders.remove(position);
        //уведомляем об удалении и обновляем кнопку ОПЛАТЫ
        this.notifyItemRemoved(position);
        refreshPayButton();
    }

    /**
     * Удаляет выбранный заказ из списка
     */
    public void removeSelectedOrder() {
        // indexOf relies on the order's equals. If nothing is selected or the order is already
        // gone, the result is -1 and removeOrder does nothing, yet the selection is still cleared.
        int position = orders.indexOf(selectedOrder);
        removeOrder(position);
        selectedOrder = null;
    }

    /**
     * Задаёт выбранный заказ
     */
    public void setSelectedOrder(CstObjOrder order) {
        this.selectedOrder = order;
    }

    /**
     * Задаёт итоговую сумму; при её уменьшении разница снимается с сумм заказов,
     * начиная с последнего
     */
    public void setTotalSum(double totalSum) {
        // Only a decrease is spread over the orders. An increase just raises the ceiling used when
        // sums are edited by hand.
        if (totalSum < this.totalSum) {
            double diff = this.totalSum - totalSum;
            // Example: totalSum drops from 100 to 70, so diff is 30. The last order's 20 becomes
            // -10, so it is zeroed and 10 carries over. The previous order's 50 becomes 40, which
            // is not negative, so the loop stops.
            for (int pos = orders.size() - 1; pos >= 0; pos--) {
                CstObjOrder order = (CstObjOrder) orders.get(pos);
                order.setSum(order.getSum() - diff);
                // The loop stops as soon as one order absorbs the remainder.
                if (!(order.getSum() < 0.0)) {
                    break;
                }
                //остаток переносится на предыдущий заказ
                diff = order.getSum() * -1.0;
                order.setSum(0.0);
            }
            // Also when every order was driven to zero, the list is redrawn and the pay button refreshed.
            notifyDataSetChanged();
            refreshPayButton();
        }
        // The new value is stored only after the adjustment, because the loop needs the old value
        // to compute diff.
        this.totalSum = totalSum;
    }

    public void removeSelected() {
        removeSelectedOrder();
    }

    public void setTotal(double totalSum) {
        setTotalSum(totalSum);
    }

    /** The row with the button that adds a next payment. */
    public void setNextButtonEnabled(boolean enabled) {
        setShowFooter(enabled);
    }

    /**
     * Задаёт признак показа строки с кнопками (и возможности правки сумм)
     */
    public void setShowFooter(boolean showFooter) {
        // Everything is rebound because the row count changes by one and every sum field's enabled
        // state follows this flag.
        this.showFooter = showFooter;
        notifyDataSetChanged();
    }
/*------------------------------------------------------------------------------------------------*/
/*                              КЛАСС ЭЛЕМЕНТА СПИСКА "ЗАКАЗ"                                     */
/*------------------------------------------------------------------------------------------------*/

    /**
     * Класс элемента списка заказов
     */
    private class ViewHolderProduct extends RecyclerView.ViewHolder {
        //представления
        CheckedTextView statusCheck; //чекбоксы
        ImageView deleteButton; //картинка кнопки
        AppCompatEditText sumEdit; //Суммы для правки
        TextView
                dateView,
                accountView;

        /**
         * инкапсулируемые скалярные данные
         */
        CstObjOrder order = null;
        int boundPosition = -1; //позиция в списке
        /**
         * bind sets this to false before writing the text, so afterTextChanged skips exactly that
         * one programmatic change and sets it back to true. Text typed by the user arrives while
         * it is true and is processed.
         */
        boolean ignoreTextChange = true; //признак, контролирующий перезахват нового текста в правке


        /**
         * КОНСТРУКТОР
         */
        public ViewHolderProduct(View view) {
            super(view);

            //привязываем представления
            statusCheck = view.findViewById(R.id.ctv_status);
            statusCheck.setOnClickListener(v -> onStatusClick(v));
            deleteButton = view.findViewById(R.id.iv_delete);
            deleteButton.setOnClickListener(viewClickHandler);
            sumEdit = view.findViewById(R.id.et_sum);
            // Input first passes through LibPriceInputFilter; any text that still fails to parse
            // is rejected below.
            sumEdit.setFilters(new InputFilter[]{new LibPriceInputFilter()});//ограничитель ввода
            sumEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A programmatic setText, from bind or from the clamp below, lands here. The
                    // flag is re-armed and the text is not treated as user input.
                    if (!ignoreTextChange) {
                        ignoreTextChange = true;
                        return;
                    }
                    //попытка получения новой суммы
                    double tempSum = -1.0;
                    // Empty or unparsable text leaves tempSum at -1, so the order's sum stays
                    // unchanged.
                    try {
                        tempSum = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempSum < 0.0)
                        return;

                    //оплата нулевой строки
                    if (tempSum == 0.0) {
                        // Zero needs no limit check and is stored directly.
                        order.setSum(tempSum);

                        //уведомляем об изменениях
                        refreshPayButton();
                        return;
                    }

                    //сумма остальных
                    double sumTotalExceptTheCurrent = 0.0;
                    // Inside the loop the name order means each list element and hides the
                    // holder's field. After the loop it means this row's order again, and its sum
                    // is subtracted to leave the total of all the other orders.
                    for (CstObjOrder order : (ArrayList<CstObjOrder>) orders) {
                        sumTotalExceptTheCurrent += order.getSum();
                    }
                    //вычисление предела ввода нового значения
                    sumTotalExceptTheCurrent -= order.getSum();

                    //тест КРАЙНЕГО случая
                    if (tempSum > totalSum - sumTotalExceptTheCurrent) {
                        // Example: totalSum is 100 and the other orders hold 30 and 30, which is
                        // 60. Typing 50 exceeds 100 - 60 = 40, so 40 is stored and written back
                        // with two decimals.
                        order.setSum(totalSum - sumTotalExceptTheCurrent);
                        // The flag is cleared so that this watcher skips the setText on the next
                        // line instead of running the clamp again.
                        ignoreTextChange = false;
                        sumEdit.setText(UtilsConverter.formatFixedBoxed(order.getSum(), 2));
                    } else {
                        //подстановка суммы НЕ в краевом случае
                        order.setSum(tempSum);
                    }

                    //попытка обновить итоги
                    refreshPayButton();
                }
            });//sumEdit.addTextChangedListener

            dateView = view.findViewById(R.id.tv_order_date);
            // Taps on the date and account views go through the shared in-row handler, which
            // selects the tagged order before forwarding the view id.
            dateView.setOnClickListener(viewClickHandler);
            // One wrapped drawable instance is shared as the trailing arrow of both the date view
            // and the account view.
            Drawable dropDown1Drawable = DrawableCompat.wrap(
                    UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.nd_arrow_drop_down_black)
            );
            dateView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    dropDown1Drawable,
                    null);
            dateView.setCompoundDrawablePadding(12);

            accountView = view.findViewById(R.id.tv_order_account);
            accountView.setOnClickListener(viewClickHandler);
            accountView.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDown1Drawable, null);
            accountView.setCompoundDrawablePadding(12);
        }

        /**
         * Переключает статус оплаты позиции
         */
        private void onStatusClick(View view) {
            // The paid flag lives on the shared order object, so the toggle survives rebinding and
            // is what the pay-button refresh sees.
            this.order.setStatus(!this.order.isStatus());;
            statusCheck.setChecked(this.order.isStatus());
            refreshPayButton();

            //уведомление о состоянии операции оплаты
            try {
                // Dismissing the previous snackbar keeps at most one status message from this
                // adapter on screen.
                if (snackbar != null)
                    snackbar.dismiss();
                snackbar = Snackbar.make(statusCheck, this.order.isStatus() ? R.string.toast_msg_order_status_true : R.string.toast_msg_order_status_false, Snackbar.LENGTH_LONG);
                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * МЕТОД привязки данных
         */
        public void bind(CstObjOrder order) {
            this.order = order;

            // статус оплаты
            statusCheck.setChecked(this.order.isStatus());

            ignoreTextChange = false;//следующее изменение текста не обрабатывается
            sumEdit.setText(UtilsConverter.formatFixedBoxed(this.order.getSum(), 2));
            // Sums can be edited only while the footer row is shown, so setShowFooter(false) makes
            // the amounts read-only.
            sumEdit.setEnabled(showFooter);

            //дата
            dateView.setText(UtilsConverter.formatDate(1, this.order.getDate()*1000L));

            //подготавливаем текст в поле счёта
            String orderAccount = "", orderAccountType = "";
            // A missing store leaves both strings empty, which selects the plain account label.
            CstObjCntr orderStore = this.order.getStore();
            if (orderStore != null) {
                orderAccount = orderStore.getName();
                orderAccountType = orderStore.getCntrType().getTitle();
            }
            // The placeholder is used only when both the name and the type are empty. Otherwise
            // both go into the colon format, even if one of them is empty.
            if (TextUtils.isEmpty(orderAccount) && TextUtils.isEmpty(orderAccountType))
                accountView.setText(R.string.lbl_account);
            else
                accountView.setText(App.getAppResources().getString(R.string.fmt_smb_colon, orderAccountType, orderAccount));

            //метки
            this.setTags();

        }//bind

        /**
         * Привязывает теги к кликабельным элементам списка
         */
        public void setTags() {
            // The tags let the shared click handler find which order a tapped control belongs to.
            // They are reset on each bind because holders are reused for other orders.
            deleteButton.setTag(this.order);
            dateView.setTag(this.order);
            accountView.setTag(this.order);
        }


    }//ViewHolderProduct

    /**
     * Класс элемента списка - НИЖНЕГО
     */
    private class ViewHolderFooter extends RecyclerView.ViewHolder {
        //представления
        View layoutMain; // ссылка на главный лейаут эл.списка
        Button
                addButton;

        /**
         * КОНСТРУКТОР
         */
        public ViewHolderFooter(View view) {
            super(view);

            //привязываем представления
            layoutMain = view.findViewById(R.id.ll_main);
            // The add button has no tag, so tapping it forwards its id without changing the
            // selected order.
            addButton = (Button) view.findViewById(R.id.btn_add);
            addButton.setOnClickListener(viewClickHandler);
        }
    }//ViewHolderFooter


/*----------------------------------------------------------------------------------------------*/
/*                                        сектор СЛУШАТЕЛЕЙ                                     */
/*----------------------------------------------------------------------------------------------*/
    /**
     * ВНУТРЕННИЙ КЛАСС - Обработчик клика на итем
     */
    private class InternalItemClickListener implements View.OnClickListener {
        public void onClick(final View view) {
            // Nothing happens while the adapter is detached or has no listener. Views whose
            // position is still pending a layout change report NO_POSITION and are dropped.
            if (recyclerView == null || itemClickListener == null) return;
            final int position = recyclerView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            CstObjParrent docCard = getOrder(position);
            itemClickListener.onItemClick(view, position, docCard);
            // The id is recorded only after the external callback has run.
            lastSelectedCode = docCard.getId();
        }
    }

    /**
     * ВНУТРЕННИЙ КЛАСС Слушатель кликов внутри карточки
     */
    private class InternalViewClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (recyclerView == null || buttonClickListener == null) return;
            // The selection is set before forwarding, so the external listener can read it through
            // getSelectedOrder.
            if (view.getTag() instanceof CstObjOrder)
                setSelectedOrder((CstObjOrder) view.getTag());
            // Every id, including delete, date, account and add, takes the default branch and
            // reaches the external listener unchanged.
            switch (view.getId()) {
                default:
                    buttonClickListener.onButtonClick(view.getId());
            }
        }
    }

}
