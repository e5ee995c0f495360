/*
 * Shows a document's products split into two collapsible sections, each led by a group header row,
 * with a footer of add and scan buttons as the last row. Positions follow from the current sizes
 * of the two groups: the uncounted header at 0, its items from 1, the counted header right after
 * them, then the counted items, then the footer. The groups are filled from the document in the
 * constructor and in setDoc. A header click or a sticky-header tap flips a group's collecting
 * flag, which refills or empties its item list and notifies the inserted or removed range. Product
 * rows look up the matching document entry by product id and show quantities, prices, discount
 * and, for inventory change documents, a stock direction arrow.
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
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * The sticky-header callbacks isHeader, getHeaderPositionForItem, getHeaderLayoutId and
 * bindHeaderView tell which row heads each section and how to draw it.
 */
public class AdapterProductListInventoryV2
    extends AdapterProductListDoc
    implements RFHeaderItemDecoration.StickyHeaderInterface
{
    //region Fields
    protected boolean expandPending = false;

    /**
     * One section of the list: counted decides which document products belong to it, collecting
     * decides whether they are listed, and totalCount counts every matching product even while
     * collapsed, for the header text.
     */
    private class dataGroup {
        String title;
        int totalCount;
        /**
         * True while expanded; when false, items stays empty and the section shows only its
         * header.
         */
        boolean collecting;
        boolean counted;
        private int size;
        ArrayList items;
        /**
         * The title string is chosen by isCounted alone.
         */
        public dataGroup(boolean active, boolean isCounted){
            collecting = active;
            counted = isCounted;
            title = App.getRes().getString( isCounted
                    ? R.string.title_inventory_counted_group
                    : R.string.title_inventory_noncounted_group );
            items = new ArrayList();
            updateSize();
            totalCount = 0;
        }
        private void setSize(int size) {
            this.size = size;
        }
        public void toggleCollecting(){
            collecting = !collecting;
        }
        public void updateSize(){
            setSize(items.size());
        }
        /**
         * Recomputes from items on each call, so callers see the new size right after items are
         * added or cleared.
         */
        public int getSize() {
            updateSize();
            return this.size;
        }
        public ArrayList getItems(){
            return items;
        }
    }
    /**
     * Both groups start expanded.
     */
    dataGroup countedGroup = new dataGroup(true, true);
    dataGroup uncountedGroup = new dataGroup(true, false);

    //endregion
    public AdapterProductListInventoryV2(CstObjDoc doc, IntrOnRecyclerItemClickListener itemClickListener, IntrButtonClickListener buttonClickListener){
        super(doc, itemClickListener, buttonClickListener);
        // Each product goes into one group according to isCounted; totalCount grows either way,
        // but the item is listed only if that group is expanded.
        for(CstObjProductToDoc p : (ArrayList<CstObjProductToDoc>)this.doc.getProducts()){
            if(p.isCounted()){
                countedGroup.totalCount++;
                if(countedGroup.collecting){
                    countedGroup.getItems().add(p);
                }
            }else{
                uncountedGroup.totalCount++;
                if(uncountedGroup.collecting){
                    uncountedGroup.getItems().add(p);
                }
            }
        }

    }

    //region Getters count and Id and Views
    private boolean isFooterPosition( int position )
    {
        // Example: 2 uncounted and 3 counted items put the footer at 2 + 3 + 2 = 7, the last of 8
        // rows.
        return position == uncountedGroup.getSize() + countedGroup.getSize() + 2;
    }
    private  boolean isGroupHeaderPosition(int position){
        // Position 0 heads the uncounted group; the counted header sits right after the uncounted
        // items, at 3 with 2 of them, or at 1 when that group is collapsed.
        return position == 0 || position == uncountedGroup.getSize() + 1;
    }
    @Override
    public boolean  isHeader( int position ) {
        return isGroupHeaderPosition(position);
    }

    @Override
    public int getHeaderLayoutId( int position )
    {
        return R.layout.list_el_operate_doc_group;
    }

    /**
     * Only raises a flag; the next click handled by InternalClickListener then toggles the section
     * of the clicked row instead of acting on it, so this has to be called before that click
     * arrives.
     */
    @Override
    public void onHeaderTapped()
    {
        expandPending = true;
    }

    /**
     * A new holder wraps the given header view; position 0 gets the uncounted group and any other
     * header position the counted one.
     */
    @Override
    public void bindHeaderView( View headerView, int pos )
    {
        ViewHolderGroup holder = new ViewHolderGroup(headerView);
        holder.bind(pos == 0 ? uncountedGroup : countedGroup);
    }

    @Override
    public int getHeaderPositionForItem( int itemPosition )
    {
        // Walks back to the nearest header row: with 2 uncounted items, item 5 resolves to header
        // 3 and item 2 to header 0; 0 is the floor.
        while (!isHeader(itemPosition))
        {
            itemPosition--;
            if (itemPosition < 0)
            {
                itemPosition = 0;
                break;
            }
        }
        return itemPosition;
    }

    @Override
    public int getItemCount()
    {
        // The two group headers and the footer add 3 rows to the items currently listed.
        return uncountedGroup.getSize() + countedGroup.getSize() + 3;
    }
    @Override
    public int getItemViewType(int position)
    {
        // 0 is a group header, 1 a product and 2 the footer; headers are tested first.
        if (isGroupHeaderPosition(position)) return 0;
        if( isFooterPosition(position) ) return 2;
        return 1;
    }
    @Override
    public CstObjProductToDoc getProduct( int position )
    {
        // Positions up to the uncounted size index the uncounted list at position - 1, later ones
        // the counted list at position - (uncounted size + 2); with 2 uncounted items, position 4
        // reads counted index 0. Valid only for product rows.
        String code = position <= uncountedGroup.getSize()
            ? ((CstObjProductToDoc)uncountedGroup.getItems().get(position-1)).getProduct().getId()
            : ((CstObjProductToDoc)countedGroup.getItems().get(position-(uncountedGroup.getSize()+2))).getProduct().getId();
        // The document's first entry is the default; the loop then keeps the last entry whose
        // product id matches, so the result comes from the document rather than the group list.
        // The document needs at least one product.
        CstObjProductToDoc item = (CstObjProductToDoc)doc.getProducts().get(0);
        for (CstObjProductToDoc p : (ArrayList<CstObjProductToDoc>)doc.getProducts()) {
            if(p.getProduct().getId().equals(code)){
                item = p;
            }
        }
        return item;
    }
    @Override
    public void setDoc(CstObjDoc newData)
    {
        // Both groups are rebuilt from scratch by the constructor's rules, each keeping its
        // expanded state; no notify method is called here.
        doc = newData;
        countedGroup.totalCount = 0;
        countedGroup.getItems().clear();
        uncountedGroup.totalCount = 0;
        uncountedGroup.getItems().clear();
        for(CstObjProductToDoc p : (ArrayList<CstObjProductToDoc>)doc.getProducts()){
            if(p.isCounted()){
                countedGroup.totalCount++;
                if(countedGroup.collecting){
                    countedGroup.getItems().add(p);
                }
            }else{
                uncountedGroup.totalCount++;
                if(uncountedGroup.collecting){
                    uncountedGroup.getItems().add(p);
                }
            }
        }
    }
    //endregion

    //region Adapter Implement
    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder holder,
        int position )
    {
        int viewType = getItemViewType( position );
        switch (viewType)
        {
            case 0:
                ViewHolderGroup groupHolder = (ViewHolderGroup) holder;
                groupHolder.bind(position == 0 ? uncountedGroup : countedGroup);
                break;
            case 1:
                ViewHolderProduct productHolder = (ViewHolderProduct) holder;
                productHolder.bind(getProduct(position));
                break;
            // The footer has nothing to bind; its buttons are wired when the holder is created.
            case 2:
                ViewHolderFooter footerHolder = (ViewHolderFooter) holder;
                break;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    )
    {
        View v;
        switch (viewType)
        {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate( R.layout.list_el_operate_doc_group,
                                parent,
                                false
                        );
                // Header and product rows share the root click listener; the footer root gets none
                // and relies on its own buttons.
                v.setOnClickListener(clickListener);
                return new ViewHolderGroup(v);
            case 1:
                v = LayoutInflater.from(parent.getContext())
                            .inflate( R.layout.list_el_operate_doc_product,
                                    parent,
                                    false
                );
                v.setOnClickListener(clickListener);
                return new ViewHolderProduct(v);
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate( R.layout.list_el_operate_doc_add_scan_buttons,
                                parent, false );

                return new ViewHolderFooter(v);
        }
        return null;
    }
    //endregion

    //region ViewHolders

    private class ViewHolderFooter
        extends RecyclerView.ViewHolder
    {
        View mainLayout;
        Button scanButton;
        Button addButton;
        /**
         * Both buttons share one handler that passes the clicked button's view id on, so the
         * receiver tells add from scan by id.
         */
        View.OnClickListener clickListener = ( v ) -> onButtonClick(v);

        public ViewHolderFooter(View itemView)
        {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.ll_main);
            addButton = (Button) itemView.findViewById(R.id.btn_add);
            addButton.setOnClickListener(clickListener);
            scanButton = (Button) itemView.findViewById(R.id.btn_scan);
            scanButton.setOnClickListener(clickListener);
        }

        private void onButtonClick( View v )
        {
            // Ignored while no RecyclerView is attached or no button listener was given.
            if (recyclerView == null ||  buttonClickListener == null) return;
            buttonClickListener.onButtonClick( v.getId() );
        }
    }
    private class ViewHolderProduct
            extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView qtyView;
        TextView discountView;
        TextView totalView;
        ImageView deleteView;
        ImageView iconView;
        CircleImageView circleIconView;

        CstObjProductToDoc productToDoc = null;
        AdapterProductListInventoryV2 getOuterAdapter()
        {
            return AdapterProductListInventoryV2.this;
        }

        public ViewHolderProduct(View itemView)
        {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            qtyView = (TextView) itemView.findViewById(R.id.tv_qty);
            discountView = (TextView) itemView.findViewById(R.id.tv_discount);
            totalView = (TextView) itemView.findViewById(R.id.tv_total);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            circleIconView = (CircleImageView) itemView.findViewById(R.id.iv_icon_circle);
        }
        private void loadIcon(
            ImageView iconView,
            CstObjProductToDoc product,
            int position
        )
        {
            final ImageView v = iconView;
            int iconRes = product.getProduct().getIconResId();
            String url = product.getProduct().getPicUrl(0);
            // The resource icon is set first so a recycled row does not keep another product's
            // picture during the download, and it stays when there is no URL.
            v.setImageResource(iconRes);
            if (!TextUtils.isEmpty(url))
            {
                int size = App.getRes().getDimensionPixelSize(R.dimen.list_product_pic_size);
                UtilsHttpHelper.getImage(
                        url,
                        size,
                        size,
                        new UtilsHttpHelper.ResponseImage()
                        {
                            @Override
                            public void onSuccess( File bmpFile )
                            {
                                // The position was captured at bind time; if the holder now shows
                                // another row, the late result is dropped.
                                if (getAdapterPosition() != position) return;
                                Bitmap bmp = UtilsStatic.decodeBitmap(
                                        bmpFile.getPath(),
                                        size,
                                        size
                                );
                                // A file that can't be decoded falls back to the resource icon.
                                if (bmp == null)
                                {
                                    v.setImageResource(iconRes);
                                }
                                else
                                {
                                    v.setImageBitmap(bmp);
                                }
                            }
                            @Override
                            public void onError( String requestId )
                                {
                                if (getAdapterPosition() != position) return;
                                v.setImageResource(iconRes);
                            }
                        }
                );
            }
        }
        public void bind( CstObjProductToDoc productToDoc )
        {

            this.productToDoc = productToDoc;
            // The cached full product is preferred for the name, unit and stock; the product
            // inside the document entry is the fallback.
            CstObjProduct fullProduct = (CstObjProduct) UtilsNetwork.getProductCache().get(this.productToDoc.getProduct().getId());
            if( fullProduct == null) fullProduct = productToDoc.getProduct();
            // Shown in packs: quantity 12 with pack quantity 6 gives 2 packs, at price 1.5 * 6 = 9
            // each.
            double qty = this.productToDoc.getQty() / this.productToDoc.getPackQty();
            double price = this.productToDoc.getPrice() * this.productToDoc.getPackQty();
            nameView.setText( fullProduct.getName() );
            // The arrow view starts hidden; only inventory change documents show it.
            iconView.setVisibility(View.GONE);
            qtyView.setText(
                    UtilsConverter.formatQuantity(qty, 3, productToDoc.getPackName())  + " * " + UtilsConverter.formatAmount(price, 2)
            );
            totalView.setText(
                    UtilsConverter.formatAmount(
                            productToDoc.getSum(),
                            2
                    )
            );

            // The photo goes into the circular view, leaving iconView for the arrow.
            loadIcon(circleIconView, productToDoc, getAdapterPosition());

            // Only CHANGE documents of subtype "inventory" replace the pack-based quantity and
            // total set above.
            switch (doc.getDocType().getKind())
            {
                case CHANGE:
                    if (TextUtils.equals(doc.getSubType(), "inventory")) {
                        // With status true, the stored after-quantity is shown at the unit price
                        // and the arrow compares qtyAfter with qtyBefore, e.g. before 10 and after
                        // 7 give a red down arrow; equal values leave it hidden.
                        if (doc.getStatus()) {
                            double total = this.productToDoc.getQtyAfter();
                            double newPrice = this.productToDoc.getPrice();
                            qtyView.setText(
                                    UtilsConverter.formatQuantity(total, 3, fullProduct.getUnitName()) + " * " + UtilsConverter.formatAmount(newPrice, 2)
                            );
                            totalView.setText(
                                    UtilsConverter.formatAmount(newPrice * total, 2)
                            );
                            if(productToDoc.getQtyAfter() - productToDoc.getQtyBefore() < 0){
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_down);
                                iconView.setColorFilter(
                                        ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveRed)
                                );
                            }else if(productToDoc.getQtyAfter() - productToDoc.getQtyBefore() > 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_up);
                                iconView.setColorFilter(
                                        ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveGreen)
                                );
                            }
                        } else {
                            double newPrice = this.productToDoc.getPrice();
                            // Otherwise the result is projected: the stock for the document's
                            // getFromCntr id plus the entry's quantity, e.g. stock 10 and quantity
                            // -3 give 7 and a red down arrow.
                            double oldTotal = fullProduct.getStockFor(doc.getFromCntr().getId());
                            double total = oldTotal + this.productToDoc.getQty();
                            // Writes the projected total back into the document entry while
                            // binding, so the entry holds the value from its latest bind.
                            this.productToDoc.setTotal(total);
                            qtyView.setText(
                                    UtilsConverter.formatQuantity(total, 3, fullProduct.getUnitName()) + " * " + UtilsConverter.formatAmount(newPrice, 2)
                            );
                            totalView.setText(
                                    UtilsConverter.formatAmount(newPrice * total, 2)
                            );
                            if(this.productToDoc.getQty() < 0){
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_down);
                                iconView.setColorFilter(
                                        ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveRed)
                                );
                            }else if(this.productToDoc.getQty() > 0) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageResource(R.drawable.vector_ic_inv_up);
                                iconView.setColorFilter(
                                        ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveGreen)
                                );
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Hidden when the discount sum is exactly zero; otherwise the amount and percent are
            // shown, the stored percent divided by 100 first, so 15 becomes 0.15.
            if(this.productToDoc.getDiscountSum() == 0){
                discountView.setVisibility(View.GONE);
            }else{
                discountView.setVisibility(View.VISIBLE);
                discountView.setText(
                        App.getRes().getString(R.string.dtl_discount_edit) +
                                ": " +
                                UtilsConverter.formatAmount(this.productToDoc.getDiscountSum(), 2) +
                                " (" + UtilsConverter.formatPercent(this.productToDoc.getDiscountPercent() / 100, 2) + ")"
                );
            }
            deleteView.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reports -1 as the position, which sets a delete tap apart from a row tap
                        // that passes the real position; the listener reads productToDoc at click
                        // time.
                        getOuterAdapter().itemClickListener.onItemClick( v, -1, ViewHolderProduct.this.productToDoc );
                    }
                }
            );
        }
    }
    /**
     * Holder for group header rows; the click paths also build one on the fly just to call
     * toggleExpand, which works on the group and the adapter rather than the view.
     */
    private class ViewHolderGroup
            extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView countView;
        ImageView iconView;

        dataGroup group = null;

        public ViewHolderGroup( View itemView )
        {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_switch);
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
            countView = (TextView) itemView.findViewById(R.id.tv_qty);

        }
        public void bind( dataGroup group )
        {
            this.group = group;
            titleView.setText(this.group.title);
            // Shows totalCount, so the number is the same whether the group is expanded or
            // collapsed.
            countView.setText( App.getRes().getString( R.string.fmt_list_item_count,   String.valueOf(this.group.totalCount) ) );

        }
        /**
         * Needs bind to have run first, since it works on the bound group.
         */
        public void toggleExpand()
        {
            group.toggleCollecting();
            if(group.collecting){
                // Expanding re-reads the document, taking the entries whose isCounted matches the
                // group.
                for (CstObjProductToDoc p : (ArrayList<CstObjProductToDoc>)doc.getProducts()) {
                    if(p.isCounted() == group.counted){
                        group.getItems().add(p);
                    }
                }
                // Items begin right after the group's header: at 1 for the uncounted group, at
                // uncounted size + 2 for the counted one, e.g. 4 with 2 uncounted items listed.
                notifyItemRangeInserted(
                        group.counted ? uncountedGroup.getSize() + 2 : 1,
                        group.getSize()
                );
            }else{
                // The size is read before clearing so the removed range has the right length.
                int count = group.getSize();
                group.getItems().clear();
                notifyItemRangeRemoved(
                        group.counted ? uncountedGroup.getSize() + 2 : 1,
                        count
                );
            }
        }
    }
    //endregion

    //region RecyclerView and OnClick listeners
    protected InternalClickListener clickListener = new InternalClickListener();
    /**
     * Root click handler for group header and product rows.
     */
    private class InternalClickListener
        implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // The attached RecyclerView is needed to turn the clicked view into a position.
            if (recyclerView == null ) return;
            int position = recyclerView.getChildAdapterPosition(view);
            // A pending sticky-header tap wins; the flag is reset first so only one click is
            // diverted.
            if (expandPending)
            {
                expandPending = false;
                // A header view is inflated only to build a holder; it is never added to the list.
                View v = LayoutInflater.from( recyclerView.getContext() )
                        .inflate( R.layout.list_el_operate_doc_group, recyclerView, false );
                ViewHolderGroup holder = new ViewHolderGroup( v );
                // Positions up to the uncounted size, its header at 0 included, belong to the
                // uncounted group; anything later, the footer included, to the counted one.
                if( position <= uncountedGroup.getSize() ) {
                    holder.bind( uncountedGroup );
                }else{
                    holder.bind(countedGroup);
                }
                holder.toggleExpand();
                return;
            }else{
                // Without an item listener, ordinary header clicks don't toggle either.
                if( itemClickListener == null) return;
                int type = getItemViewType(position);
                switch (type)
                {
                    case 0:

                        // A header row click toggles that row's group: position 0 is the uncounted
                        // one, the other header the counted one.
                        ViewHolderGroup holder = new ViewHolderGroup( view );
                        holder.bind(position == 0 ? uncountedGroup : countedGroup);
                        holder.toggleExpand();
                        break;
                    case 1:
                        CstObjProductToDoc product = getProduct(position);
                        // Passes the real adapter position and the document entry found by
                        // getProduct.
                        itemClickListener.onItemClick( view, position, product );
                        break;
                }
            }
        }
    }
    //endregion
}
