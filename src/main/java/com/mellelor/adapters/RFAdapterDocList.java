/*
 * Shows documents as a RecyclerView list grouped by day, with a header row before each day's
 * documents that a sticky-header decoration can pin. setItems sorts the incoming documents and
 * flattens them into AdapterItem rows: type 1 headers and type 2 document rows, each tagged with
 * its day-end timestamp. onCreateViewHolder and onBindViewHolder dispatch on that type, and the
 * StickyHeaderInterface methods read the same rows. Clicks reach the external listener only while
 * the adapter is attached, because the row position is looked up through the stored recyclerView.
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
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjDocByProduct;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class RFAdapterDocList extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RFHeaderItemDecoration.StickyHeaderInterface
{
	private boolean showProductQty = false;
	private boolean showStock = false;
	/**
	 * Day-end values fixed at construction. Header timestamps are compared to them by exact
	 * equality, so the labels refer to the day the adapter was created.
	 */
	private final long today;
	private final long yesterday;

	private RecyclerView recyclerView;
	/**
	 * Flattened rows of AdapterItem. Header rows carry a null doc, so only type 2 rows may have
	 * their doc dereferenced.
	 */
	private final ArrayList items;

	@Override
	public boolean isHeader(int itemPosition)
	{ return ((AdapterItem)items.get(itemPosition)).viewType == 1; }
	@Override
	public int getHeaderLayoutId(int itemPosition)
	{ return R.layout.cst_elem_parentlist_abc; }
	@Override
	public void onHeaderTapped()
	{ }

	@Override
	public void bindHeaderView(View header, int itemPosition)
	{
		GroupViewHolder groupHolder = new GroupViewHolder(header);
		AdapterItem groupItem = (AdapterItem)items.get(itemPosition);

		long period = groupItem.timestamp;
		if (period == today)
			groupHolder.titleView.setText(R.string.lbl_period_today);
		else if (period == yesterday)
			groupHolder.titleView.setText(R.string.lbl_period_yesterday);
		else
			groupHolder.titleView.setText(dateFormat.format(period));
	}

	@Override
	public int getHeaderPositionForItem(int itemPosition)
	{
		// Stays 0 when no header is found at or above the position.
		int headerPosition = 0;

		// Walks backwards to the nearest header. For rows [H, D, D, H, D], position 4 returns 3
		// and position 2 returns 0.
		do
		{ if (isHeader(itemPosition)) { headerPosition = itemPosition; break; } } while (--itemPosition >= 0);

		return headerPosition;
	}

	@Override
	public int getItemCount()
	{ return items.size(); }

	@Override
	public int getItemViewType(int position)
	{ return ((AdapterItem)items.get(position)).viewType; }

	/**
	 * Replaces all rows. A null or empty list leaves the adapter empty. The passed list is sorted
	 * in place, so the caller's list order changes.
	 */
	public void setItems(ArrayList newItems, boolean notify)
	{
		items.clear();

		if (newItems != null && !newItems.isEmpty())
		{
			Collections.sort(newItems, LibSort.docSequenceDescending);

			CstObjDoc doc;
			long period;
			// getDate() is in seconds. Multiplying by 1000L gives milliseconds in long arithmetic,
			// for example 1,000 s becomes 1,000,000 ms.
			long start = UtilsTimeProvider.getDayEndOf(((CstObjDoc)newItems.get(0)).getDate() * 1000L);
			// The first header is added before the loop, so the first document matches start and
			// adds no second header.
			AdapterItem groupItem = new AdapterItem(1, start, null);
			items.add(groupItem);

			Iterator<CstObjDoc> newIter = newItems.iterator();
			while (newIter.hasNext())
			{
				doc = newIter.next();

				// A header is added only when consecutive documents differ in day. Grouping
				// therefore depends on the sort keeping each day's documents together.
				period = UtilsTimeProvider.getDayEndOf(doc.getDate() * 1000L);

				// a new day starts a new group header
				if (period != start)
				{
					start = period;
					groupItem = new AdapterItem(1, start, null);
					items.add(groupItem);
				}

				AdapterItem item = new AdapterItem(2, start, doc);
				items.add(item);
			}
		}

		// Passing false is for the constructor, which fills the list before any observer is
		// attached.
		if (notify)
			notifyDataSetChanged();
	}

	public void setOnItemClickListener(IntrOnRecyclerItemClickListener listener)
	{
		itemClickListener = listener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		// Kept so the click listener can map a clicked view back to its adapter position.
		this.recyclerView = recyclerView;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		ItemViewHolder itemHolder;
		GroupViewHolder groupHolder;
		AdapterItem item = (AdapterItem)items.get(position);

		switch (item.viewType)
		{
			case 2:
			{
				itemHolder = (ItemViewHolder)holder;
				bindItemHolder(itemHolder, item);
				break;
			}
			case 1:
			{
				groupHolder = (GroupViewHolder)holder;
				bindGroupHolder(groupHolder, item);
				break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v;
		ItemViewHolder itemHolder;
		GroupViewHolder groupHolder;
		RecyclerView.ViewHolder holder = null;

		switch (viewType)
		{
			// Only document rows get the click listener; header rows are not clickable.
			case 2:
			{
				v = inflater.inflate(R.layout.cst_list_item_doc, parent, false);
				v.setOnClickListener(clickListener);
				itemHolder = new ItemViewHolder(v);
				holder = itemHolder;
				break;
			}
			case 1:
			{
				v = inflater.inflate(R.layout.cst_elem_parentlist_abc, parent, false);
				groupHolder = new GroupViewHolder(v);
				holder = groupHolder;
				break;
			}
		}

		// Any view type other than 1 or 2 ends here with an exception.
		if (holder == null) { throw new NullPointerException("holder == null"); }

		return holder;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);
		this.recyclerView = null;
	}

	/**
	 * Null becomes an empty string. No notify is sent, so the highlight changes only when rows are
	 * next bound.
	 */
	public void setSelectedId(String id)
	{ selectedId = (id == null) ? "" : id; }

	private void bindItemHolder(ItemViewHolder holder, AdapterItem item)
	{
		StringBuilder builder;
		CstObjDoc doc = item.doc;

		// The background is set on every bind because recycled holders would otherwise keep the
		// previous row's highlight.
		holder.root.setBackgroundColor(TextUtils.equals(doc.getId(), selectedId) ? selectedColor : baseColor);

		if (showProductQty && doc instanceof CstObjDocByProduct)
		{
			CstObjDocByProduct currDoc = (CstObjDocByProduct)doc;
			Double qty = currDoc.getQty2();
			Double price = currDoc.getPrice2();
			builder = new StringBuilder();

			// Movement rows show the absolute quantity with three decimals. Other types show the
			// signed quantity times the price, like "-2.000 kg * 15.00".
			if (doc.getDocType().getType() == Enums.Docs.MOVEMENT)
				builder.append(UtilsConverter.formatNumberWithUnit(Math.abs(qty), 3, currDoc.getProduct().getUnit()));
			else
			{
				builder.append((UtilsConverter.formatSignedWithUnit(qty, 3, currDoc.getProduct().getUnit()))).
						append(" * ").append(UtilsConverter.formatCurrencyDigits(price, 2));
			}
			holder.qtyView.setText(builder.toString());
			holder.qtyView.setVisibility(View.VISIBLE);
			holder.qtyAfterView.setText(App.getInstance().getString(R.string.lbl_set_qty) + " : " + UtilsConverter.formatTrimmed(currDoc.getQtyAfter()));
			// The stock line appears only when the document status is true, the adapter was
			// created with showStock, and the stock menu is allowed.
			holder.qtyAfterView.setVisibility(doc.getStatus() && showStock && UtilsStatic.isMenuAllowed("catalog=>fields=>stock") ? View.VISIBLE : View.GONE);
		}
		else
		{
			holder.qtyView.setVisibility(View.GONE);
			holder.qtyAfterView.setVisibility(View.GONE);
		}
		switch(doc.getDocType().getType())
		{
			case RETURN_PURCHASE:
			case RETURN_SALE:
			case PURCHASE:
			case SALE:
			{
				// For sales, purchases and their returns, the unpaid block shows only when the
				// paid flag is false.
				holder.paymentLayout.setVisibility(doc.getPaidFlag() ? View.GONE : View.VISIBLE);
				break;
			}
			case CHANGE: case MOVEMENT: default:
				holder.paymentLayout.setVisibility(View.GONE);
		}

		// Filled for every row even when paymentLayout is hidden.
		holder.paymentView.setText(UtilsConverter.formatCurrency(doc.getOrdersSum()));
		if (doc.getStatus())
		{
			switch (doc.getDocType().getType())
			{
				case SALE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_sale_doc));
					break;
				case PURCHASE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_purchase_doc));
					break;
				case RETURN_SALE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_return_sale_doc));
					break;
				case RETURN_PURCHASE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_return_purchase_doc));
					break;
				case MOVEMENT: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_move_doc));
					break;
				// Change documents are split three ways: change-in, change-out, and otherwise the
				// inventory icon.
				case CHANGE: if(doc.isChangeIn()) holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_capitalization_doc));
					else if(doc.isChangeOut()) holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_recycling_doc));
					else holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_inventory_doc));
					break;
				default: holder.iconView.setImageBitmap(null);
			}
			holder.nameView.setText(doc.getTitle());
		}
		else
		{
			// Same mapping as the branch above, but using the "_later" icon variants.
			switch (doc.getDocType().getType())
			{
				case SALE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_sale_doc_later));
					break;
				case PURCHASE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_purchase_doc_later));
					break;
				case RETURN_SALE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_return_sale_doc_later));
					break;
				case RETURN_PURCHASE: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_return_purchase_doc_later));
					break;
				case MOVEMENT: holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_move_doc_later));
					break;
				case CHANGE: if(doc.isChangeIn()) holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_capitalization_doc_later));
					else if(doc.isChangeOut()) holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_recycling_doc_later));
					else holder.iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_inventory_doc_later));
					break;
				default: holder.iconView.setImageBitmap(null);
			}
			// The later label is appended after a space and coloured. For the title "Sale 5", name
			// is "Sale 5 ", so start is 7 and end is 7 plus the label length.
			String name = doc.getTitle() + " ";
			int start = name.length();
			name += App.getInstance().getString(R.string.lbl_later);

			Spannable str = new SpannableString(name);
			int end = name.length();
			str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.nameView.setText(str);
		}

		holder.timeView.setText((timeFormat.format(doc.getDate() * 1000L)));
		holder.authorView.setText(doc.getUserName());
		// Price stays blank for plain changes, inventory changes and movements.
		holder.priceView.setText(doc.isPlainChange() || doc.isChangeInventory() || doc.isMovement() ? "" : UtilsConverter.formatCurrencyDigits(doc.getSum(),2));

		if(TextUtils.isEmpty(doc.getComment()))
			holder.commentIcon.setVisibility(View.GONE);
		else
			holder.commentIcon.setVisibility(View.VISIBLE);

		// Made visible first because a recycled holder may have been hidden by a previous row
		// whose state was not 1 to 4.
		holder.stateIcon.setVisibility(View.VISIBLE);
		switch(doc.getState())
		{
			case 1:
				holder.stateIcon.setImageResource(R.drawable.order_state_new); break;
			case 2:
				holder.stateIcon.setImageResource(R.drawable.order_state_work); break;
			case 3:
				holder.stateIcon.setImageResource(R.drawable.order_state_end); break;
			case 4:
				holder.stateIcon.setImageResource(R.drawable.order_state_cancel); break;
			default:
				holder.stateIcon.setVisibility(View.GONE);
		}
	}

	private void bindGroupHolder(GroupViewHolder holder, AdapterItem item)
	{
		long period = item.timestamp;

		if (period == today)
			holder.titleView.setText(R.string.lbl_period_today);
		else if (period == yesterday)
			holder.titleView.setText(R.string.lbl_period_yesterday);
		else
			holder.titleView.setText(dateFormat.format(period));
	}

	private class InternalClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (recyclerView != null && itemClickListener != null)
			{
				// The position is -1 when the view is no longer bound to an adapter position. The
				// bounds check also guards against a list replaced after layout.
				int position = recyclerView.getChildAdapterPosition(v);
				if (position != -1 && position >= 0 && position < items.size())
				{
					// oversized product lists are dropped before the document is passed on
					if(((AdapterItem)items.get(position)).doc.getProducts().size() > 1000)
						((AdapterItem)items.get(position)).doc.getProducts().clear();
					itemClickListener.onItemClick(v, position, ((AdapterItem)items.get(position)).doc);
				}
			}
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public View root;
		public TextView nameView;
		public TextView authorView;
		public TextView priceView;
		public TextView timeView;
		public TextView qtyView;
		public TextView qtyAfterView;
		public LinearLayout paymentLayout;
		public TextView paymentView;
		public ImageView iconView;
		public ImageView commentIcon;
		public ImageView stateIcon;

		public ItemViewHolder(View v)
		{
			super(v);
			root = v;
			iconView = (ImageView)v.findViewById(R.id.iv_photo);
			stateIcon = (ImageView)v.findViewById(R.id.iv_state_order);
			commentIcon = (ImageView)v.findViewById(R.id.iv_comment);
			nameView = (TextView)v.findViewById(R.id.tv_name);
			authorView = (TextView)v.findViewById(R.id.tv_author);
			qtyView = (TextView)v.findViewById(R.id.tv_qty);
			qtyAfterView = (TextView)v.findViewById(R.id.tv_qty_after);
			timeView = (TextView)v.findViewById(R.id.tv_time);
			priceView = (TextView)v.findViewById(R.id.tv_price);
			paymentLayout = (LinearLayout)v.findViewById(R.id.ll_payment);
			paymentView = (TextView)v.findViewById(R.id.tv_payment);
		}

	}

	/**
	 * Used both for list header rows and for the pinned header drawn by the decoration.
	 */
	private class GroupViewHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;

		public GroupViewHolder(View v)
		{
			super(v);
			titleView = (TextView)v.findViewById(R.id.tv_name);
		}
	}

	/**
	 * One flattened row. viewType is 1 for a header and 2 for a document. timestamp is the day-end
	 * in milliseconds, and doc is null for headers.
	 */
	private class AdapterItem
	{
		public int viewType;
		public long timestamp;
		public CstObjDoc doc;

		public AdapterItem(int viewType, long timestamp, CstObjDoc doc)
		{
			this.viewType = viewType;
			this.timestamp = timestamp;
			this.doc = doc;
		}
	}

	/**
	 * Defaults to hiding product quantity and stock lines.
	 */
	public RFAdapterDocList(Context context, ArrayList items)
	{ this(context, items, false, false); }

	public RFAdapterDocList(Context context, ArrayList items, boolean showProductQty, boolean showStock)
	{
		// The formatters, day-end values and colours must be set before setItems, because the rows
		// are built and later bound with them.
		this.inflater = LayoutInflater.from(context);
		// Full-style dates label headers other than today and yesterday. Short times label each
		// document row.
		this.dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		this.today = UtilsTimeProvider.getDayEnd();
		this.yesterday = UtilsTimeProvider.getDayEndAt(-1);
		this.clickListener = new InternalClickListener();
		this.selectedColor = ContextCompat.getColor(context, R.color.clBackgroundLightSelect);
		this.baseColor = ContextCompat.getColor(context, R.color.clBackgroundLightBase);
		this.items = new ArrayList();

		setItems(items, false);

		// Set after setItems, which does not read these flags; they take effect when rows are
		// bound.
		this.showProductQty = showProductQty;
		this.showStock = showStock;
	}

	/**
	 * Empty string means nothing is selected; matched against doc ids with TextUtils.equals.
	 */
	private String selectedId = "";

	private LayoutInflater inflater;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	private InternalClickListener clickListener;
	private IntrOnRecyclerItemClickListener itemClickListener;
	private int selectedColor;
	private int baseColor;
}
