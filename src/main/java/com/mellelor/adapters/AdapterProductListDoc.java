/*
 * Shows the product lines of a document in a RecyclerView, followed by a footer row with add and
 * scan buttons that is always present. Each row shows the name, quantity times price, the total
 * and any discount, and fetches a picture in the background. For change documents of the inventory
 * subtype, the row recomputes quantity and total and shows an up or down arrow. Row taps send the
 * line and its position to the item listener, the delete icon sends the line with position -1, and
 * footer buttons forward their ids to the button listener. The product list is read live from the
 * document on every count and bind.
 */
package com.mellelor.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * Общий адаптер списка нaкладной
 */
public class AdapterProductListDoc extends RecyclerView.Adapter {
    //ссылка на источник данных (нaкладная)
    protected CstObjDoc doc;

    // ссылка на RecyclerView
    protected RecyclerView recyclerView;

    //КОНСТАНТЫ управления потоком
    //указывает на тип строки "Товар"
    static final int ITEM_TYPE_PRODUCT = 1;
    //указывает на строку с кнопками
    static final int ITEM_TYPE_FOOTER = 2;

/*----------------------------------------------------------------------------------------------*/

    /**
     * Ссылки на внешние обработчики событий
     */
    protected final IntrOnRecyclerItemClickListener itemClickListener;
    protected final IntrButtonClickListener buttonClickListener;
    /**
     * One listener instance serves every product row and maps the tapped view back to its adapter
     * position.
     */
    protected InternalClickListener internalClickListener;

    /**
     * КОНСТРУКТОР
     */
    public AdapterProductListDoc(CstObjDoc doc,
                                 IntrOnRecyclerItemClickListener itemClickListener,
                                 IntrButtonClickListener buttonClickListener
    ) {
        UtilsLog.logVerbose("DDD", "Adapter constructor >> start");
        // The document is kept by reference, and every count and bind reads its current product
        // list.
        this.doc = doc;
        this.itemClickListener = itemClickListener;
        this.buttonClickListener = buttonClickListener;
        this.internalClickListener = new InternalClickListener();
    }


    /**
     * ПРИВАТНЫЙ МЕТОД возвращает признак нахождения в последней строке списка
     */
    private boolean isFooterPosition(int position) {
        // The footer sits at index products.size(), one past the last line.
        return position == doc.getProducts().size();
    }


    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        // There is always one row more than there are product lines, so an empty document still
        // shows the footer with its buttons.
        return doc.getProducts().size()+1;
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
            return ITEM_TYPE_PRODUCT;
    }

    /**
     * Возврат заданного продукта
     *
     * @param position номер отоброжаемой строки таблицы продаж
     * @return CstObjProductToDoc
     */
    public CstObjProductToDoc getProduct(int position) {
        // The cast is unchecked. The footer position lies outside the list, and get throws for it.
        return (CstObjProductToDoc) doc.getProducts().get(position);
    }

    /**
     * Сброс выделения строк
     */
    public void onSelectionReset() {
        //пока заглушка!!!
    }

    /**
     * Замена данных адаптера
     */
    public void setDoc(CstObjDoc doc) {
        // This only swaps the reference; the rows on screen change once the RecyclerView is
        // notified.
        this.doc = doc;
    }

    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Get element from your dataset at this position
        // Replace the contents of the view with that element
        switch (getItemViewType(position)) {

            case ITEM_TYPE_FOOTER: //пока ничего
                ViewHolderFooter innerHolderFooter = (ViewHolderFooter) holder;
                break;

            case ITEM_TYPE_PRODUCT:
                ViewHolderProduct innerHolder = (ViewHolderProduct) holder;
                // Product rows bind the line at the same index; the footer holder needs no data.
                innerHolder.bind((CstObjProductToDoc) doc.getProducts().get(position));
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
                        R.layout.list_el_operate_doc_add_scan_buttons,
                        parent,
                        false
                );
                return new ViewHolderFooter(view);

            case ITEM_TYPE_PRODUCT:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_el_operate_doc_product,
                        parent,
                        false
                );
                // Only product rows get the row click handler; the footer buttons get their own
                // handler inside the holder.
                view.setOnClickListener(this.internalClickListener);

                return new ViewHolderProduct(view);
        }//switch

        // This is reached only for a view type that getItemViewType never returns.
        return null;
    }

    /**
     * ПЕРЕОПРЕДЕЛЕННЫЙ МЕТОД
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing the reference makes the click handlers ignore taps after the adapter is
        // detached.
        this.recyclerView = null;
    }
/*------------------------------------------------------------------------------------------------*/
/*                              КЛАСС ЭЛЕМЕНТА СПИСКА "ТОВАР"                                     */
/*------------------------------------------------------------------------------------------------*/

    /**
     * Класс непосредственно элемента списка
     */
    private class ViewHolderProduct extends RecyclerView.ViewHolder {
        //представления
        TextView
                nameView,
                qtyView,
                discountView,
                totalView;
        ImageView
                iconView,
                deleteView;
        CircleImageView circleIconView;

        // Ссылка на продукт
        CstObjProductToDoc product = null;

        /**
         * КОНСТРУКТОР
         */
        public ViewHolderProduct(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            qtyView = (TextView) view.findViewById(R.id.tv_qty);
            discountView = (TextView) view.findViewById(R.id.tv_discount);
            totalView = (TextView) view.findViewById(R.id.tv_total);
            deleteView = (ImageView) view.findViewById(R.id.iv_delete);
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            // Both icon views are looked up, but only the circular one receives the product
            // picture; iconView is used for the inventory arrow.
            circleIconView = (CircleImageView) view.findViewById(R.id.iv_icon_circle);
        }

        /**
         * Загружает в представление иконку или картинку
         *
         * @param prodToDoc строка документа с продуктом
         */
        private void loadIcon(ImageView icon, CstObjProductToDoc prodToDoc, int position) {
            int sizeResId = R.dimen.list_product_pic_size;
            final int iconResId = prodToDoc.getProduct().getIconResId();
            final String picUrl = prodToDoc.getProduct().getPicUrl(0);

            // The resource icon is shown first, so a recycled row never keeps the previous
            // product's picture while the download runs or when there is no URL.
            icon.setImageResource(iconResId);
            if (!TextUtils.isEmpty(picUrl)) {
                // The same dimension serves as both width and height, for the request and for the
                // decode.
                final int size = App.getAppResources().getDimensionPixelSize(sizeResId);

                UtilsHttpHelper.getImage(picUrl, size, size, new UtilsHttpHelper.ResponseImage() {
                    // Each callback compares the holder's current adapter position with the
                    // position captured at the call. If the holder has been rebound to another row
                    // in the meantime, the late result is dropped.
                    @Override
                    public void onSuccess(File resultImage) {
                        //проверка на актуальность положения представления
                        if (getAdapterPosition() != position) return;

                        //установка картинки
                        Bitmap bitmap = UtilsStatic.decodeBitmap(resultImage.getPath(), size, size);
                        // A file that cannot be decoded falls back to the resource icon.
                        if (bitmap == null)
                            icon.setImageResource(iconResId);
                        else
                            icon.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(String errMsg) {
                        //проверка на актуальность положения представления
                        if (getAdapterPosition() != position) return;
                        icon.setImageResource(iconResId);
                    }
                });
            }

        }

        /**
         * МЕТОД привязки продукта
         */
        public void bind(CstObjProductToDoc prodToDoc) {
            this.product = prodToDoc;
            // The shared product catalogue, keyed by id, is preferred over the copy embedded in
            // the line; that copy is used only when the catalogue has no entry.
            CstObjProduct prod = (CstObjProduct) UtilsNetwork.getProducts().get(this.product.getProduct().getId());
            if (prod == null) //Если в общем списке продукта нет
                prod = this.product.getProduct();
            nameView.setText(prod.getName());
            // The arrow is hidden on every bind and shown again only by the inventory branch, so
            // reused holders never keep an old indicator.
            iconView.setVisibility(View.GONE);
            //подготавливаем блок цена*кол-во
            qtyView.setText(
                    UtilsConverter.formatNumberWithUnit(
                            prodToDoc.getQty() / prodToDoc.getPackQty(),
                            3,
                            prodToDoc.getPackName()
                    ) +
                            " * " +
                            UtilsConverter.formatCurrencyDigits(
                                    prodToDoc.getPrice() * prodToDoc.getPackQty(), 2)
            );
            // Outside the inventory branch, quantities are shown in packs. Example: quantity 12
            // with packQty 6 and price 2.5 reads as 2 of the pack unit * 15.00, and the total is
            // the stored line sum.
            totalView.setText(UtilsConverter.formatCurrencyDigits(prodToDoc.getSum(), 2));


            // The position read here, at bind time, is the one the download callbacks later
            // compare against.
            loadIcon(circleIconView, prodToDoc, getAdapterPosition());

            // Only CHANGE documents with the inventory subtype replace the quantity and total;
            // every other action keeps the pack-based text set above.
            switch (doc.getDocType().getAction()) {
                case CHANGE:
                    if (TextUtils.equals(doc.getSubType(), "inventory")) {
                        // For a posted document the stored after-quantity is shown, priced at the
                        // line price.
                        if (doc.getStatus()) { //Если проведено
                            double price = prodToDoc.getPrice();
                            qtyView.setText(
                                    UtilsConverter.formatNumberWithUnit(
                                            prodToDoc.getQtyAfter(),
                                            3,
                                            prod.getUnit()
                                    ) +
                                            " * " +
                                            UtilsConverter.formatCurrencyDigits(
                                                    price, 2
                                            )
                            );
                            totalView.setText(
                                    UtilsConverter.formatCurrencyDigits(
                                            prodToDoc.getQtyAfter() * price, 2
                                    )
                            );

                            // Example: a before-quantity of 10 and an after-quantity of 7 give -3,
                            // which shows a red down arrow. Equal quantities leave the arrow
                            // hidden.
                            if (prodToDoc.getQtyAfter() - prodToDoc.getQtyBefore() < 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_down);
                                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
                            } else if (prodToDoc.getQtyAfter() - prodToDoc.getQtyBefore() > 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_up);
                                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
                            }
                        } else { //Если не проведено
                            double price = prodToDoc.getPrice();//Price
                            // For an unposted document, the expected stock is the current stock in
                            // the document's source store plus the line quantity. For example,
                            // stock 8 and quantity -3 give 5, shown as 5 * price.
                            double qty = prod.getStockFor(doc.getFromCntr().getId()) + prodToDoc.getQty();//StorageRemainder
                            // bind writes this computed value back into the line, so displaying
                            // the row changes the document's data.
                            prodToDoc.setTotal(qty);
                            qtyView.setText(
                                    UtilsConverter.formatNumberWithUnit(
                                            qty,
                                            3,
                                            prod.getUnit()
                                    ) +
                                            " * " +
                                            UtilsConverter.formatCurrencyDigits(
                                                    price, 2
                                            )
                            );
                            totalView.setText(
                                    UtilsConverter.formatCurrencyDigits(
                                            qty * price, 2
                                    )
                            );

                            // Here the arrow follows the sign of the line quantity itself: red
                            // when it lowers stock, green when it raises it, and hidden when it is
                            // zero.
                            if (prodToDoc.getQty() < 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_down);
                                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
                            } else if (prodToDoc.getQty() > 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_up);
                                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
                            }
                        }
                    }
                    break;
            }


            // A discount of exactly zero hides the discount text; any other value shows both the
            // sum and the percent.
            if (prodToDoc.getDiscountSum() == 0) {
                discountView.setVisibility(View.GONE);
            } else {
                discountView.setVisibility(View.VISIBLE);
                // The stored percent is divided by 100 before formatting, so 15 becomes 0.15.
                discountView.setText(
                        App.getAppResources().getString(R.string.dtl_discount_edit) + ": " +
                                UtilsConverter.formatCurrencyDigits(prodToDoc.getDiscountSum(), 2) +
                                " (" + UtilsConverter.formatPercent(prodToDoc.getDiscountPercent() / 100, 2) + ")"
                );
            }

            // слушатель кнопки удаления
            deleteView.setOnClickListener(new View.OnClickListener() {
                // A new listener is set on each bind and reads the holder's current line. Position
                // -1 tells the item listener this is a delete tap, not a row tap.
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, -1, product);
                }
            });//onClick
        }//bind
    }//ViewHolderProduct

    /**
     * Класс элемента списка - НИЖНЕГО
     */
    private class ViewHolderFooter extends RecyclerView.ViewHolder {
        //представления
        View layoutMain; // ссылка на главный лейаут эл.списка
        Button
                addButton,
                scanButton;

        /**
         * КОНСТРУКТОР
         */
        public ViewHolderFooter(View view) {
            super(view);

            //привязываем представления
            layoutMain = view.findViewById(R.id.ll_main);
            addButton = (Button) view.findViewById(R.id.btn_add);
            // buttonClickHandler is a field initializer, which Java runs before this constructor
            // body, so it is already set here.
            addButton.setOnClickListener(buttonClickHandler);
            scanButton = (Button) view.findViewById(R.id.btn_scan);
            scanButton.setOnClickListener(buttonClickHandler);
        }

        View.OnClickListener buttonClickHandler = new View.OnClickListener() {
            public void onClick(View view) {
                // Footer button ids reach the button listener only while the adapter is attached
                // and a listener exists.
                if (recyclerView == null || buttonClickListener == null)
                    return;
                buttonClickListener.onButtonClick(view.getId());
            }
        };//buttonClickHandler
    }//ViewHolderFooter

    /**
     * ВНУТРЕННИЙ КЛАСС - Обработчик клика на итем
     */
    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (recyclerView == null || itemClickListener == null)
                return;
            // Positions not yet settled after a data change come back as NO_POSITION and are
            // ignored.
            final int position = recyclerView.getChildAdapterPosition(view);
            UtilsLog.logVerbose("SSS", "position >> " + position);
            if (position == RecyclerView.NO_POSITION) return;
            CstObjProductToDoc prodToDoc = getProduct(position);
            // Unlike the delete icon, a row tap passes its real adapter position together with the
            // line at that index.
            itemClickListener.onItemClick(view, position, prodToDoc);
        }
    }
}
