/*
 * Shows a product list in which product rows can be dragged open from the left edge to reveal a
 * bottom panel with a quantity, and each open acts as an add gesture. View type 1 inflates group
 * rows and type 2 inflates product rows wrapped in a SwipeLayout. When a swipe fully opens, the
 * swipe listener gets the product, the count text is refreshed from the quantity source, and the
 * row closes itself at once. The close callback reads the quantity again, turns on selection mode,
 * adds or removes the product id from the selected ids, and rebinds the row. Selection flags, ids
 * and swipe flags are inherited from the parent adapter, and recycled holders are reset before
 * each bind.
 */
package com.mellelor.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.mellelor.interfaces.IntrOnRecyclerItemCountListener;
import com.mellelor.interfaces.IntrOnRecyclerItemLongClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemSwipeListener;
import com.mellelor.interfaces.IntrQtyByProduct;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Adds a quantity source and swipe handling to the parent swipe adapter. Every selection and swipe
 * field written here (swipeOpening, actionsLocked, swipedProduct, selectionMode, selectedIds,
 * activeId, highlightedView) comes from the parent.
 */
public class AdapterProductListSwipeAdd extends AdapterProductListSwipe {

    /**
     * May be null. In that case a swipe shows a count of 0, and binding leaves the bottom count
     * text untouched.
     */
    private IntrQtyByProduct quantityByProduct = null;
    final IntrOnRecyclerItemCountListener countListener;
    /**
     * May be null. In that case an open swipe is closed again without notifying anyone or
     * refreshing the count.
     */
    final IntrOnRecyclerItemSwipeListener swipeListener;


    /**
     * The parent receives the list, the click listeners and the document; the other three
     * arguments are kept only in this subclass.
     */
    public AdapterProductListSwipeAdd(IntrQtyByProduct quantityByProduct, ArrayList items, IntrOnRecyclerItemClickListener itemClickListener, IntrOnRecyclerItemLongClickListener itemLongClickListener, CstObjDoc doc, IntrOnRecyclerItemCountListener countListener, IntrOnRecyclerItemSwipeListener swipeListener) {
        super(items, itemClickListener, itemLongClickListener, doc);
        this.quantityByProduct = quantityByProduct;
        this.countListener = countListener;
        this.swipeListener = swipeListener;
    }


    @Override
    public void closeMenus() {
        super.closeMenus();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets a group row and type 2 gets a swipeable product row. Any other type returns
        // null.
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_group, parent, false);
                // Group rows get only the shared click listener; long clicks are wired only on
                // product rows.
                view.setOnClickListener(internalClickListener);
                return new ViewHolderGroup(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_el_product_add, parent, false);
                view.setOnClickListener(internalClickListener);
                view.setOnLongClickListener(internalLongClickListener);
                final ViewHolderProduct holder = new ViewHolderProduct(view);
                // The listener is attached once per holder at creation. It reads
                // holder.getAdapterPosition() at event time, so a recycled holder always acts on
                // the row it currently shows.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout swipeLayout) {
                        swipeOpening = true;
                    }

                    @Override
                    public void onStartClose(SwipeLayout swipeLayout) {
                        // Stays set until onClose clears it, so actions stay locked for the whole
                        // closing animation.
                        actionsLocked = true;
                    }

                    @Override
                    public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout swipeLayout, float xVelocity, float yVelocity) {

                    }

                    // The sequence is open, notify, refresh the count, then close. Closing fires
                    // onClose, which commits the selection, so one swipe gesture runs both
                    // callbacks in turn.
                    @Override
                    public void onOpen(SwipeLayout swipeLayout) {
                        swipeOpening = true;
                        if (swipeListener != null) {
                            int adapterPosition = holder.getAdapterPosition();
                            // NO_POSITION comes back while the holder is being removed or a layout
                            // is pending; in that case no product is looked up.
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                CstObjProduct product = (CstObjProduct) items.get(adapterPosition);
                                swipeListener.onItemSwipe(holder.itemView, adapterPosition, product);
                                // Defaults to 0 when there is no quantity source, so the panel
                                // then shows zero.
                                double count = 0;
                                if (quantityByProduct != null) {
                                    count = quantityByProduct.getProductQty(product).doubleValue();
                                }
                                // Two decimal places and no unit, the same format used in onClose
                                // and in binding.
                                holder.bottomCountText.setText(UtilsConverter.formatNumberWithUnit(count, 2, null));
                            }
                        }
                        // Prefers the layout passed to the callback and falls back to the holder's
                        // own layout if that is null.
                        if (swipeLayout != null) {
                            swipeLayout.close();
                        } else {
                            holder.swipeLayout.close();
                        }
                    }

                    @Override
                    public void onClose(SwipeLayout swipeLayout) {
                        swipedProduct = null;
                        swipeOpening = false;
                        actionsLocked = false;
                        int adapterPosition = holder.getAdapterPosition();
                        // Items may change between the open and the close, so the position is also
                        // range-checked against the current list before indexing.
                        if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition >= 0 && adapterPosition < items.size()) {
                            CstObjProduct product = (CstObjProduct) items.get(adapterPosition);
                            double count = 0;
                            if (quantityByProduct != null) {
                                count = quantityByProduct.getProductQty(product);
                            }
                            holder.bottomCountText.setText(UtilsConverter.formatNumberWithUnit(count, 2, null));
                            // Any completed close switches the adapter into selection mode, even
                            // when the count is zero.
                            selectionMode = true;
                            // Selection follows the quantity. For example, a count of 3 adds the
                            // product id, while a count of 0 removes it, so only products with a
                            // nonzero quantity stay selected.
                            if (count != 0) {
                                selectedIds.add(product.getId());
                            } else {
                                selectedIds.remove(product.getId());
                            }
                            // Rebinds this row so that the select marker matches the updated
                            // selectedIds.
                            notifyItemChanged(adapterPosition);
                        }
                    }
                });
                // Нажатие на нижнюю панель закрывает свайп
                holder.bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.swipeLayout.close();
                    }
                });
                return holder;
            }
            default: {
                // Unknown view types get no holder.
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Group rows are bound through ViewHolderGroup from the parent package and product rows
        // through the inner ViewHolderProduct.
        switch (getItemViewType(position)) {
            case 1: {
                ViewHolderGroup typedHolder = (ViewHolderGroup) holder;
                CstObjProduct product = (CstObjProduct) items.get(position);
                // Holders are reused, so reset clears the previous product's text, colours and
                // image before bind fills them in.
                typedHolder.reset();
                typedHolder.bind(product);
                // The group selection state is applied only in selection mode.
                if (selectionMode) {
                    typedHolder.setSelected(selectedIds.contains(product.getId()));
                }
                break;
            }
            case 2: {
                ViewHolderProduct typedHolder = (ViewHolderProduct) holder;
                CstObjProduct product = (CstObjProduct) items.get(position);
                typedHolder.reset();
                typedHolder.bind(product);
                if (quantityByProduct != null) {
                    typedHolder.bottomCountText.setText(UtilsConverter.formatNumberWithUnit(quantityByProduct.getProductQty(product).doubleValue(), 2, null));
                }
                // In LayDown mode the bottom panel stays fixed and the top view slides off it.
                typedHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Registers the ll_bottom_left panel as the view revealed by dragging from the
                // left edge.
                typedHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, typedHolder.swipeLayout.findViewById(R.id.ll_bottom_left));
                // In selection mode the check comes from selectedIds. Otherwise only the row whose
                // id equals activeId is highlighted, and its view is stored in highlightedView.
                if (selectionMode) {
                    typedHolder.setChecked(selectedIds.contains(product.getId()));
                } else {
                    // setChecked returns its argument, so this branch runs only for the active
                    // product's row.
                    if (typedHolder.setChecked(activeId.equals(product.getId()))) {
                        highlightedView = typedHolder.itemView;
                    }
                }
                break;
            }
        }
    }

    /**
     * Holds the views of one product row, including the swipe layout and the bottom count panel,
     * and fills them from a CstObjProduct.
     */
    private class ViewHolderProduct extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;

        View selectView;
        LinearLayout topLayout;
        TextView nameText;
        TextView barcodeText;
        TextView skuText;
        TextView priceText;
        TextView qtyText;
        ImageView circleIcon;
        ImageView discountIcon;
        ImageView expIcon;
        ImageView balanceIcon;
        ImageView typeIcon;
        RelativeLayout bottomLeftLayout;
        TextView bottomCountText;
        ImageButton increaseButton;
        ImageButton decreaseButton;

        /**
         * Set by bind and cleared by reset.
         */
        CstObjProduct product = null;

        public ViewHolderProduct(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_side_layout);
            selectView = view.findViewById(R.id.v_select);
            topLayout = view.findViewById(R.id.ll_top);
            nameText = view.findViewById(R.id.tv_name);
            barcodeText = view.findViewById(R.id.tv_bc);
            skuText = view.findViewById(R.id.tv_sku);
            priceText = view.findViewById(R.id.tv_price);
            qtyText = view.findViewById(R.id.tv_qty);

            circleIcon = view.findViewById(R.id.iv_icon_circle);

            discountIcon = view.findViewById(R.id.iv_discount);
            expIcon = view.findViewById(R.id.iv_exp);
            balanceIcon = view.findViewById(R.id.iv_balance);
            typeIcon = view.findViewById(R.id.iv_type);
            bottomLeftLayout = view.findViewById(R.id.ll_bottom_left);
            bottomCountText = view.findViewById(R.id.tv_bottomCount);
            increaseButton = view.findViewById(R.id.btn_bottomIncrease);
            decreaseButton = view.findViewById(R.id.btn_bottomDecrease);
        }

        /**
         * Shows the placeholder first, then fetches an image scaled to list_product_pic_size. The
         * position is captured when the request is made, and each callback compares it with the
         * holder's current adapter position. A reply that arrives after the holder was rebound to
         * another row is therefore ignored instead of overwriting that row's image. An empty URL
         * keeps the placeholder and sends no request.
         */
        private void loadImage(String imageUrl, final int placeholderResId, final int position) {
            // Сбрасываем изображение
            circleIcon.setImageResource(placeholderResId);
            // Проверяем не пустое ли значение
            if (!TextUtils.isEmpty(imageUrl)) {
                // Получаем размеры для изображения
                final int picSize = App.getAppResources().getDimensionPixelSize(R.dimen.list_product_pic_size);
                // Делаем запрос на получение изображения
                UtilsHttpHelper.getImage(imageUrl, picSize, picSize, new UtilsHttpHelper.ResponseImage() {
                    @Override
                    public void onSuccess(File file) {
                        // Проверяем позицию
                        if (getAdapterPosition() == position) {
                            // Получаем битмап
                            final Bitmap bitmap = UtilsStatic.loadBitmap(file.getPath(), picSize, picSize);
                            // Если нет изображения возвращаем иконку по умолчанию
                            if (bitmap == null) {
                                // The file was downloaded but could not be decoded at the
                                // requested size, so the placeholder remains.
                                circleIcon.setImageResource(placeholderResId);
                            } else {
                                circleIcon.setImageBitmap(bitmap);
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Проверяем позицию
                        if (getAdapterPosition() == position) {
                            // Возвращаем иконку по умолчанию
                            circleIcon.setImageResource(placeholderResId);
                        }
                    }
                });
            }
        }

        /**
         * Restores the defaults that bind may change: the select marker is hidden, the base
         * background is restored, the texts are cleared, the generic picture is shown and the
         * three indicators are set to the inactive colour.
         */
        public void reset() {
            product = null;
            selectView.setVisibility(View.GONE);
            topLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            nameText.setText(null);
            barcodeText.setText(null);
            skuText.setText(null);
            priceText.setText(null);
            qtyText.setText(null);
            circleIcon.setImageResource(R.drawable.ic_goods_inventory_square);
            discountIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            expIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            balanceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
        }

        /**
         * Chooses the icon, colour, quantity text and placeholder picture by product type. It then
         * fills the common fields and the discount, expiry and stock indicators. The stock
         * permission check runs last so that it can override the quantity already written.
         */
        public void bind(CstObjProduct product) {
            this.product = product;
            // Цвет иконки типа товара
            int typeColor = ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive);
            // Определяем изображение по типу товара
            switch (this.product.getProductType().getType()) {
                case SET: {
                    typeIcon.setImageResource(R.drawable.goods_set);
                    typeColor = ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorSet);
                    // Остаток
                    if (this.product.getCostForDoc(doc).doubleValue() < 0) {
                        qtyText.setText(App.getAppResources().getString(R.string.smb_infinity));
                    } else {
                        qtyText.setText(UtilsConverter.formatNumberWithUnit(this.product.getCostForDoc(doc).doubleValue(), 3, this.product.getUnit()));
                    }
                    // Загружаем изображение
                    loadImage(this.product.getPicUrl(0), R.drawable.ic_goods_set_square, getAdapterPosition());
                    break;
                }
                case INVENTORY: {
                    typeIcon.setImageResource(R.drawable.goods_inventory);
                    typeColor = ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorProduct);
                    // Остаток
                    qtyText.setText(UtilsConverter.formatNumberWithUnit(this.product.getCostForDoc(doc).doubleValue(), 3, this.product.getUnit()));
                    // Загружаем изображение
                    loadImage(this.product.getPicUrl(0), R.drawable.ic_goods_inventory_square, getAdapterPosition());
                    break;
                }
                case SERVICE: {
                    typeIcon.setImageResource(R.drawable.goods_service);
                    typeColor = ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorService);
                    // Остаток
                    qtyText.setText(R.string.smb_infinity);
                    // Загружаем изображение
                    loadImage(this.product.getPicUrl(0), R.drawable.ic_goods_service_square, getAdapterPosition());
                    break;
                }
                // Other types load no picture and leave the quantity text empty, as reset left it.
                default:
                    break;
            }
            // Stays the inactive colour for types not listed in the switch.
            typeIcon.setColorFilter(typeColor);
            // Название
            nameText.setText(this.product.getName());
            // Штрихкод
            barcodeText.setText(this.product.getBarcode().isEmpty() ? App.getAppResources().getString(R.string.dtl_barcode) : this.product.getBarcode());
            // An empty barcode shows the barcode label as a placeholder in the inactive colour.
            barcodeText.setTextColor(this.product.getBarcode().isEmpty() ? ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) : ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            // Артикул
            skuText.setText(this.product.getSku().isEmpty() ? App.getAppResources().getString(R.string.dtl_article) : this.product.getSku());
            // The SKU field follows the same placeholder rule as the barcode.
            skuText.setTextColor(this.product.getSku().isEmpty() ? ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) : ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            // Цена
            priceText.setText(UtilsConverter.formatCurrencyDigits(this.product.getPriceForDoc(doc).doubleValue(), 2));
            // Индикатор скидки
            if (this.product.getDiscount().doubleValue() == 0.0) {
                discountIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            } else {
                discountIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            // Индикатор срока годности
            if (this.product.getExpirationDate() == null) {
                expIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            } else {
                if (this.product.getExpirationDate() < UtilsTimeProvider.getNowSeconds()) {
                    expIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
                } else {
                    expIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
                }
            }
            // Индикатор остатков
            if (this.product.getMinQty() < 0) {
                balanceIcon.setImageResource(R.drawable.goods_qty_full);
                balanceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            } else {
                if (this.product.getStoreTotal() <= this.product.getMinQty()) {
                    balanceIcon.setImageResource(R.drawable.goods_qty_empty);
                    balanceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
                } else {
                    balanceIcon.setImageResource(R.drawable.goods_qty_full);
                    balanceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
                }
            }
            // проверяем доступ к остаткам
            if (!UtilsStatic.isMenuAllowed("catalog=>fields=>stock")) {
                qtyText.setText(R.string.smb_em_dash);
                balanceIcon.setVisibility(View.GONE);
            }
        }

        /**
         * In selection mode this toggles the select marker; otherwise it switches the top
         * background between the select and base colours. It returns isActive so callers can
         * branch on it.
         */
        public boolean setChecked(boolean isActive) {
            if (selectionMode) {
                selectView.setVisibility(isActive ? View.VISIBLE : View.GONE);
            } else {
                topLayout.setBackgroundColor(isActive ? ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightSelect) : ContextCompat.getColor(App.getAppContext(), R.color.clBackgroundLightBase));
            }
            return isActive;
        }
    }
}
