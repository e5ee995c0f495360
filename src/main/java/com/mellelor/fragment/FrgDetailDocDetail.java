/*
 * Shows one document in detail: a list of its product lines framed by a header (date, author,
 * counterparties) and a footer (comment, subtotal, discount, taxes, total). The document comes in
 * through the arguments or setDocument and is kept in mDocument, which Bridge saves and restores.
 * onCreate builds the adapter, onCreateView and onViewCreated look up the views, and bindViews
 * fills them whenever either the views or the document change. Taps on a client counterparty open
 * the client screen, from the cached client map or after a network fetch. Taps on a product row
 * open a read-only product screen, and taps on the tax total open a bottom sheet that breaks the
 * taxes down.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActFrame;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobjv4.V4ProductTax;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.livefront.bridge.Bridge;

import de.hdodenhof.circleimageview.CircleImageView;

import icepick.State;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class FrgDetailDocDetail extends Fragment {

  /**
   * Serves as the log tag and also as the request tag for getClient and cancelRequests, so onStop
   * and onClientClick cancel only this fragment's requests.
   */
  public static final String TAG = "FrgDetailDocDetail";

  /**
   * Saved and restored by Bridge, and set again by setDocument; from onCreate on it is never null.
   */
  @State CstObjDoc mDocument;

  /**
   * Filled in onCreateView (header and footer views) and onViewCreated (totals); bindViews
   * null-checks each one, so a view missing from the layout is skipped.
   */
  private TextView dateView;
  private TextView fromView;
  private TextView infoView;
  private TextView toView;
  private TextView vatView;
  private TextView vatLabelView;
  private TextView discountView;
  private TextView discountLabelView;
  private TextView authorView;
  private TextView subtotalView;
  private TextView subtotalLabelView;
  private TextView totalView;
  private TextView totalLabelView;
  /**
   * Hidden for MOVEMENT documents and for plain CHANGE documents; shown again for other CHANGE
   * documents.
   */
  private View totalContainer;
  private View bottomLine;
  private ProductsAdapter productsAdapter;

  /**
   * Stores the document under "ARG.data", which onCreate reads back; onCreate calls getArguments()
   * without a null check, so a fragment made without this method has no arguments to read.
   */
  public static FrgDetailDocDetail newInstance(CstObjDoc data) {
    FrgDetailDocDetail instance = new FrgDetailDocDetail();
    Bundle bundle = new Bundle();
    bundle.putSerializable("ARG.data", data);
    instance.setArguments(bundle);
    return instance;
  }

  /**
   * Renders one row per product line; its own document field picks the inventory display mode, and
   * clickListener serves both clicks and long clicks.
   */
  private static class ProductsAdapter extends ArrayAdapter<CstObjProductToDoc> {

    private LayoutInflater inflater;
    private Resources resources;
    private View.OnClickListener clickListener;
    private CstObjDoc document;
    private ArrayList items;

    public ProductsAdapter(Context context, CstObjDoc document, ArrayList objects,
                           View.OnClickListener listener) {
      super(context, R.layout.cst_elem_doc_detail_product, objects);
      this.items = objects;
      inflater = LayoutInflater.from(context);
      resources = context.getResources();
      // A null document becomes an empty CstObjDoc, so getView can call document methods without
      // null checks.
      this.document = document == null ? new CstObjDoc() : new CstObjDoc(document);
      clickListener = listener;
    }

    /**
     * Forwards to the same listener as a normal click and returns true, which consumes the long
     * press so no ordinary click follows it.
     */
    private boolean onItemLongClick(View v) {
      clickListener.onClick(v);
      return true;
    }

    /**
     * Shows the product's icon at once and tags the view with the item. Rows are recycled, so by
     * the time the download finishes the ImageView may show another item; each callback checks
     * that the tag is still this item before changing the image. With an empty URL only the icon
     * is shown.
     */
    private void loadProductImage(final ImageView iv, final CstObjProductToDoc item,
                                  final int pos) {
      final int iconResId = item.getProduct().getIconResId();
      final String url = item.getProduct().getPicUrl(0);
      iv.setImageResource(iconResId);
      iv.setTag(R.id.tag_id, item);
      if (!TextUtils.isEmpty(url)) {
        // The same pixel size is used for the download request and for the scaled decode.
        final int size = App.getAppResources().getDimensionPixelSize(R.dimen.list_product_pic_size);
        UtilsHttpHelper.ResponseImage listener = new UtilsHttpHelper.ResponseImage() {
          @Override
          public void onSuccess(File response) {
            if (iv.getTag(R.id.tag_id) == item) {
              Bitmap bitmap = UtilsStatic.loadScaledBitmap(response.getPath(), size, size);
              // If decoding fails the icon is kept instead of leaving the view blank.
              if (bitmap == null) {
                iv.setImageResource(iconResId);
              } else {
                iv.setImageBitmap(bitmap);
              }
            }
          }

          @Override
          public void onError(String error) {
            if (iv.getTag(R.id.tag_id) == item) {
              iv.setImageResource(iconResId);
            }
          }
        };
        UtilsHttpHelper.getImage(url, size, size, listener);
      }
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
      // Reuses the recycled row when there is one instead of inflating a new one.
      View view = convertView == null
          ? inflater.inflate(R.layout.cst_elem_doc_detail_product, parent, false)
          : convertView;
      CstObjProductToDoc obj = getItem(position);
      final TextView tvName = (TextView) view.findViewById(R.id.tv_name);
      final TextView tvQtyPrice = (TextView) view.findViewById(R.id.tv_qtyPrice);
      final TextView tvDisc = (TextView) view.findViewById(R.id.tv_discount);
      final TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
      final ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
      // Hidden on every bind, so a recycled row never keeps the arrow of an earlier item; it is
      // shown only for inventory changes whose quantity moves.
      ivIcon.setVisibility(View.GONE);

      final CircleImageView ivIconCircle = (CircleImageView) view.findViewById(R.id.iv_icon_circle);


      if (obj != null) {
        final CstObjProduct product = obj.getProduct();
        tvName.setText(obj.getProduct().getName());
        // Shows quantity and price in packs: the quantity is divided by the pack quantity and the
        // unit price is multiplied by it. For example, qty 12, packQty 6 and price 2.50 show as 2
        // packs * 15.00, while the line total stays getSum().
        tvQtyPrice.setText(
            UtilsConverter.formatNumberWithUnit(obj.getQty() / obj.getPackQty(), 3,
                obj.getPackName())
                + " * "
                + UtilsConverter.formatCurrencyDigits(obj.getPrice() * obj.getPackQty(), 2));
        tvTotal.setText(UtilsConverter.formatCurrencyDigits(obj.getSum(), 2));
        loadProductImage(ivIconCircle, obj, position);
        // For inventory-change documents the texts set above are replaced with the quantity after
        // the change and the plain unit price. When getStatus() is true, the stored before and
        // after quantities are used; otherwise the after quantity is worked out from the current
        // stock.
        if (document.isChangeInventory()) {
          if ((document).getStatus()) {
            double price = obj.getPrice();
            tvQtyPrice.setText(
                UtilsConverter.formatNumberWithUnit(obj.getQtyAfter(), 3, product.getUnit())
                    + " * " + UtilsConverter.formatCurrencyDigits(price, 2));
            tvTotal.setText(UtilsConverter.formatCurrencyDigits(obj.getQtyAfter() * price, 2));
            // A red down arrow when the quantity falls and a green up arrow when it rises; equal
            // quantities leave the icon hidden.
            if (obj.getQtyAfter() - obj.getQtyBefore() < 0) {
              ivIcon.setVisibility(View.VISIBLE);
              ivIcon.setImageResource(R.drawable.vector_ic_inv_down);
              ivIcon.setColorFilter(
                  ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
            } else if (obj.getQtyAfter() - obj.getQtyBefore() > 0) {
              ivIcon.setVisibility(View.VISIBLE);
              ivIcon.setImageResource(R.drawable.vector_ic_inv_up);
              ivIcon.setColorFilter(
                  ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
            }
          } else {
            // After = stock at the source counterparty + line qty, e.g. stock 10 and qty -3 give
            // 7, shown as 7 * price with a red arrow. setTotal writes this value back into the
            // line, so drawing the row changes the item.
            String cntrId = document.getFromCntr().getId();
            double qtyBefore = product.getStockFor(cntrId);
            double qtyAfter = qtyBefore + obj.getQty();
            obj.setTotal(qtyAfter);
            tvQtyPrice.setText(
                UtilsConverter.formatNumberWithUnit(qtyAfter, 3, product.getUnit()) + " * "
                    + UtilsConverter.formatCurrencyDigits(obj.getPrice(), 2));
            tvTotal.setText(
                UtilsConverter.formatCurrencyDigits(qtyAfter * obj.getPrice(), 2));
            if (obj.getQty() < 0) {
              ivIcon.setVisibility(View.VISIBLE);
              ivIcon.setImageResource(R.drawable.vector_ic_inv_down);
              ivIcon.setColorFilter(
                  ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
            } else if (obj.getQty() > 0) {
              ivIcon.setVisibility(View.VISIBLE);
              ivIcon.setImageResource(R.drawable.vector_ic_inv_up);
              ivIcon.setColorFilter(
                  ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
            }
          }
        }
        // The discount line is hidden at zero. The stored percent is divided by 100 before
        // formatPercent, e.g. 10 becomes 0.1.
        if (obj.getDiscountSum() == 0) {
          tvDisc.setVisibility(View.GONE);
        } else {
          tvDisc.setVisibility(View.VISIBLE);
          tvDisc.setText(resources.getString(R.string.dtl_discount_edit) + ": "
              + UtilsConverter.formatCurrencyDigits(obj.getDiscountSum(), 2)
              + " ("
              + UtilsConverter.formatPercent(obj.getDiscountPercent() / 100, 2) + ')');
        }
        // onProductClick reads this product id back from the tapped row.
        view.setTag(R.id.tag_id, obj.getProduct().getId());
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return onItemLongClick(v);
          }
        });
      } else {
        // A null item shows em-dash placeholders in place of its values.
        tvName.setText(R.string.smb_em_dash);
        tvQtyPrice.setText(R.string.smb_em_dash);
        tvDisc.setText(R.string.smb_em_dash);
        tvTotal.setText(R.string.smb_em_dash);
      }
      return view;
    }
  }

  /**
   * Reads the counterparty id that bindViews put on the tapped view. A client found in
   * UtilsNetwork's client map opens at once; otherwise it is fetched by id, and only a response
   * with status true and parseable data opens the client screen. Any other response dispatches its
   * "error" code, or 0 if there is none.
   */
  private void onClientClick(View v) {
    Object obj = v.getTag(R.id.tag_id);
    if (obj == null) return;
    String id = String.valueOf(obj);
    if (TextUtils.isEmpty(id)) return;
    CstObjClient client = UtilsNetwork.getClientMap().get(id);
    if (client != null) {
      Intent intent = new Intent(getContext(), ActFrame.class);
      intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
          "com.mellelor.activity.ActFrame.FRAME_CLIENT");
      intent.putExtra("ARG.data", client);
      startActivity(intent);
    } else {
      // Cancels any request still running under TAG, so only the latest tap's response can open a
      // screen.
      UtilsHttpHelper.cancelRequests(TAG);
      UtilsHttpHelper.ResponseJSON responseListener = new UtilsHttpHelper.ResponseJSON() {

        @Override
        public void onSuccess(JSONObject response) {
          if (response != null && response.optBoolean("status", false)) {
            JSONObject data = response.optJSONObject("data");
            CstObjClient client = data != null ? CstObjClient.fromJson(data) : null;
            if (client == null) {
              LibErrors.dispatchError(0, null);
            } else {
              Intent intent = new Intent(getContext(), ActFrame.class);
              intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                  "com.mellelor.activity.ActFrame.FRAME_CLIENT");
              intent.putExtra("ARG.data", client);
              startActivity(intent);
            }
          } else {
            int error = response != null ? response.optInt("error", 0) : 0;
            LibErrors.dispatchError(error, null);
          }
        }

        @Override
        public void onError(String error) {
          UtilsLog.logError(TAG, error);
          LibErrors.dispatchErrorMessage(error, null);
        }
      };
      UtilsHttpHelper.getClient(TAG, id, responseListener);
    }
  }

  /**
   * Looks up the product by the row's id, first in UtilsNetwork's product map and then, as a
   * fallback, in the document's own lines. If neither has it, nothing happens.
   */
  private void onProductClick(View v) {
    Object obj = v.getTag(R.id.tag_id);
    if (obj == null) return;
    String productId = String.valueOf(obj);
    if (TextUtils.isEmpty(productId)) return;
    TypeSelect select = new TypeSelect(Enums.Selects.PRODUCT, UtilsNetwork.getProducts().get(productId));
    if (select.getValue() == null) {
      ArrayList<CstObjProductToDoc> items = mDocument.getProducts();
      for (CstObjProductToDoc p : items) {
        if (TextUtils.equals(p.getProduct().getId(), productId)) {
          select = new TypeSelect(Enums.Selects.PRODUCT, p.getProduct());
          break;
        }
      }
    }
    if (select.getValue() != null) {
      Intent intent = new Intent(getContext(), ActDetail.class);
      // The selection travels through the shared LibCons.DATA_TRANSFER bundle rather than as an
      // extra; the intent carries only a true flag under the same key.
      LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", select);
      intent.putExtra("ARG.contain", true);
      intent.putExtra("ARG.show_only", true);
      intent.putExtra("ARG.show_history", false);
      startActivity(intent);
    }
  }

  /**
   * Attached in bindViews to the underlined counterparty view of SALE and RETURN_SALE documents.
   */
  View.OnClickListener clientClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onClientClick(v);
    }
  };

  /**
   * Passed to the adapter, which uses it for both clicks and long clicks on rows.
   */
  public View.OnClickListener productClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onProductClick(v);
    }
  };

  private static void dismissDialog(BottomSheetDialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * On wide screens the sheet window is made content-wide and full-height instead of spanning the
   * whole width.
   */
  private static void onSheetShow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
    if (App.isWideScreen()) {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
    }
  }

  /**
   * Only the tax id builds content; for any other id view stays null and no sheet is shown.
   */
  private void showBottomSheet(int id) {
    final Activity activity = getActivity();
    if (activity == null) return;
    final BottomSheetDialog bottomSheetDialog =
        new BottomSheetDialog(getContext(), R.style.BSDialogStyle);
    final View.OnClickListener dismissListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog(bottomSheetDialog, v);
      }
    };
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = null;
    if (id == R.id.ll_bs_doc_taxes) {
      view = inflater.inflate(R.layout.bottom_sheet_doc_taxes, null, false);
      ViewGroup layList = view.findViewById(R.id.ll_list);
      ArrayList<V4ProductTax> taxes = mDocument.getTaxes();
      if (taxes.isEmpty()) {
        bottomSheetDialog.dismiss();
      } else {
        // Each tax becomes a row of name plus rate and its amount; e.g. a rate of 20 is formatted
        // with two digits and a % unit.
        for (V4ProductTax tax : taxes) {
          View v = inflater.inflate(R.layout.cst_list_item_50_50_right, layList, false);
          TextView tvName = (TextView) v.findViewById(R.id.tv_name);
          TextView tvValue = (TextView) v.findViewById(R.id.tv_value);
          String name =
              tax.getName() + " (" + UtilsConverter.formatNumberWithUnit(tax.getRate(), 2, "%") + ")";
          tvName.setText(name);
          tvValue.setText(UtilsConverter.formatCurrencyDigits(tax.getAmount(), 2));
          layList.addView(v);
        }
      }
    }
    if (view != null) {
      bottomSheetDialog.setContentView(view);
      // setContentView places the view inside the sheet container, whose behavior is then made
      // hideable. A peek height equal to the display height makes the sheet open at full height.
      BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
      BottomSheetBehavior.from((View) view.getParent())
          .setPeekHeight(App.getDisplayMetrics().heightPixels);
      bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          onSheetShow(bottomSheetDialog, dialogInterface);
        }
      });
      // Makes the standard sheet container transparent, so only the inflated layout's own
      // background shows.
      bottomSheetDialog.getWindow()
          .findViewById(R.id.design_bottom_sheet)
          .setBackgroundResource(android.R.color.transparent);
      bottomSheetDialog.show();
    }
  }

  /**
   * Shares its target with onTaxesLabelClick; both the amount and its label open the same tax
   * sheet.
   */
  private void onTaxesTotalClick(View view) {
    showBottomSheet(R.id.ll_bs_doc_taxes);
  }

  private void onTaxesLabelClick(View view) {
    showBottomSheet(R.id.ll_bs_doc_taxes);
  }

  /**
   * Copies mDocument into every view that exists. It runs from onViewCreated and from setDocument,
   * and the null checks let it run before the views are found. It ends by refreshing the product
   * rows.
   */
  private void bindViews() {
    if (dateView != null)
      dateView.setText(App.getAppResources().getString(R.string.lbl_date) + ": "
          + UtilsConverter.formatDateTime(DateFormat.LONG, DateFormat.SHORT,
          mDocument.getDate() * 1000L));
    if (authorView != null)
      authorView.setText(App.getAppResources().getString(R.string.filter_name_author) + ": "
          + mDocument.getUserName());
    if (infoView != null)
      infoView.setText(App.getAppResources().getString(R.string.dtl_comment_edit) + ": "
          + mDocument.getComment());
    if (totalView != null)
      totalView.setText(UtilsConverter.formatCurrencyDigits(mDocument.getSum(), 2));
    if (subtotalView != null)
      subtotalView.setText(UtilsConverter.formatCurrencyDigits(mDocument.getSubtotal(), 2));
    if (discountView != null)
      discountView.setText(UtilsConverter.formatCurrencyDigits(mDocument.getDiscountSum(), 2));
    // The VAT amount and label are shown and made clickable only when the document has taxes;
    // otherwise both are hidden.
    if (!mDocument.getTaxes().isEmpty()) {
      if (vatView != null) {
        vatView.setVisibility(View.VISIBLE);
        vatView.setText(UtilsConverter.formatCurrencyDigits(mDocument.getVatTotal(), 2));
        vatView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onTaxesTotalClick(v);
          }
        });
      }
      if (vatLabelView != null) {
        vatLabelView.setVisibility(View.VISIBLE);
        vatLabelView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onTaxesLabelClick(v);
          }
        });
      }
    } else {
      if (vatView != null) vatView.setVisibility(View.GONE);
      if (vatLabelView != null) vatLabelView.setVisibility(View.GONE);
    }
    if (fromView != null && toView != null) {
      switch (mDocument.getDocType().getKind()) {
        // In a sale the receiving counterparty is the client: it is underlined, tagged with its id
        // and opens the client screen. htmlEncode keeps characters such as < in the name from
        // being read as markup.
        case SALE: {
          fromView.setText(mDocument.getFromCntr().getCntrType().getTitle() + ": "
              + mDocument.getFromCntr().getName());
          toView.setText(Html.fromHtml(mDocument.getToCntr().getCntrType().getTitle() + ": <u>"
              + TextUtils.htmlEncode(mDocument.getToCntr().getName()) + "</u>"));
          toView.setTag(R.id.tag_id, mDocument.getToCntr().getId());
          toView.setOnClickListener(clientClickListener);
          break;
        }
        // The mirror of SALE: in a return the source counterparty is the client, so that side is
        // made clickable.
        case RETURN_SALE: {
          toView.setText(mDocument.getToCntr().getCntrType().getTitle() + ": " +
              mDocument.getToCntr().getName());
          fromView.setText(Html.fromHtml(mDocument.getFromCntr().getCntrType().getTitle() + ": <u>"
              + TextUtils.htmlEncode(mDocument.getFromCntr().getName()) + "</u>"));
          fromView.setTag(R.id.tag_id, mDocument.getFromCntr().getId());
          fromView.setOnClickListener(clientClickListener);
          break;
        }
        // Change documents hide the receiving side. For an inventory change, subtotal, discount
        // and total are relabelled and reused for the value before, the delta and the value after.
        case CHANGE: {
          fromView.setText(mDocument.getFromCntr().getCntrType().getTitle()
              + ": " + mDocument.getFromCntr().getName());
          toView.setText(mDocument.getToCntr().getCntrType().getTitle() + ": "
              + mDocument.getToCntr().getName());
          toView.setVisibility(View.GONE);
          if (mDocument.isChangeInventory()) {
            if (subtotalLabelView != null)
              subtotalLabelView.setText(R.string.title_sum_calc_dbl_dt);
            if (discountLabelView != null)
              discountLabelView.setText(R.string.title_sum_delta_dbl_dt);
            // subtotal shows the value before, discount the delta, total the value after
            double sumBefore = 0;
            // Each product is rounded to two decimals before it is added, so each sum matches the
            // rounded line values. Example: before 10, after 7 and price 1.50 add 15.00 to
            // sumBefore and 10.50 to sumAfter.
            double sumAfter = 0;
            double qtySum = 0;
            if (mDocument.getStatus()) {
              for (CstObjProductToDoc item : mDocument.getProducts()) {
                double qtyBefore = item.getQtyBefore();
                double qtyAfter = item.getQtyAfter();
                sumAfter += UtilsConverter.round2(qtyAfter * item.getPrice());
                sumBefore += UtilsConverter.round2(qtyBefore * item.getPrice());
                qtySum += UtilsConverter.round2(item.getQty() * item.getPrice());
              }
            } else {
              String cntrId = mDocument.getFromCntr().getId();
              for (CstObjProductToDoc item : mDocument.getProducts()) {
                // Uses the product from UtilsNetwork's map when it is there, so getStockFor reads
                // the current stock; otherwise the line's own product is used.
                CstObjProduct product = UtilsNetwork.getProducts().get(item.getProduct().getId());
                if (product != null) {
                  item.setProduct(product); // ref to original product
                } else {
                  product = item.getProduct();
                }
                double qtyBefore = product.getStockFor(cntrId);
                double qtyAfter = qtyBefore + item.getQty();
                sumAfter += UtilsConverter.round2(qtyAfter * item.getPrice());
                sumBefore += UtilsConverter.round2(qtyBefore * item.getPrice());
                qtySum += UtilsConverter.round2(item.getQty() * item.getPrice());
              }
            }
            if (subtotalView != null)
              subtotalView.setText(UtilsConverter.formatCurrencyDigits(sumBefore, 2));
            if (discountView != null)
              discountView.setText(UtilsConverter.formatCurrencyDigits(qtySum, 2));
            if (totalView != null)
              totalView.setText(UtilsConverter.formatCurrencyDigits(sumAfter, 2));
          } else if (mDocument.isPlainChange()) {
            if (totalContainer != null)
              totalContainer.setVisibility(View.GONE);
            if (bottomLine != null)
              bottomLine.setVisibility(View.GONE);
          } else {
            if (totalContainer != null) totalContainer.setVisibility(View.VISIBLE);
            if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
          }
          break;
        }
        // Movements have no totals, so the total block and its separator line are hidden.
        case MOVEMENT: {
          fromView.setText(mDocument.getFromCntr().getCntrType().getTitle() + ": "
              + mDocument.getFromCntr().getName());
          toView.setText(mDocument.getToCntr().getCntrType().getTitle() + ": "
              + mDocument.getToCntr().getName());
          if (totalContainer != null) {
            totalContainer.setVisibility(View.GONE);
          }
          if (bottomLine != null) {
            bottomLine.setVisibility(View.GONE);
          }
          break;
        }
        default: {
          fromView.setText(mDocument.getFromCntr().getCntrType().getTitle() + ": "
              + mDocument.getFromCntr().getName());
          toView.setText(mDocument.getToCntr().getCntrType().getTitle() + ": "
              + mDocument.getToCntr().getName());
          break;
        }
      }
    }
    // Redraws the rows so they reflect the document just bound.
    if (productsAdapter != null) productsAdapter.notifyDataSetChanged();
  }

  /**
   * A public no-argument constructor lets the fragment framework recreate the fragment; data
   * arrives through the arguments instead.
   */
  public FrgDetailDocDetail() {
  }

  /**
   * A null document becomes an empty one. The adapter gets a new CstObjDoc built from the document
   * and the document's product lines, and the views are bound again. Before onCreate the adapter
   * is null and only mDocument and any views found so far are updated.
   */
  public void setDocument(CstObjDoc document) {
    mDocument = document == null ? new CstObjDoc() : document;
    if (productsAdapter != null) {
      productsAdapter.document = new CstObjDoc(mDocument);
      productsAdapter.clear();
      productsAdapter.addAll(mDocument.getProducts());
    }
    bindViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // The argument is read first and Bridge restores afterwards, so saved state, when present,
    // replaces the argument's document.
    mDocument = new CstObjDoc((CstObjDoc) getArguments().getSerializable("ARG.data"));
    Bridge.restoreInstanceState(this, savedInstanceState);
    if (mDocument == null) mDocument = new CstObjDoc();
    // Created once, before any view exists; onCreateView attaches it to the list.
    productsAdapter = new ProductsAdapter(getContext(), mDocument, mDocument.getProducts(),
        productClickListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Header and footer are added as non-selectable list items, so they scroll with the products
    // but don't respond as rows.
    View v = inflater.inflate(R.layout.frg_detail_doc_detail, container, false);
    View head = inflater.inflate(R.layout.frg_detail_doc_header, null);
    View foot = inflater.inflate(R.layout.frg_detail_doc_footer, null);
    ListView listView = (ListView) v.findViewById(R.id.lv_items);
    listView.addHeaderView(head, null, false);
    listView.addFooterView(foot, null, false);
    listView.setAdapter(productsAdapter);
    // These views live in the header and footer, so they are looked up there; the totals are found
    // from the root in onViewCreated.
    dateView = head.findViewById(R.id.tv_date);
    authorView = head.findViewById(R.id.tv_author);
    infoView = foot.findViewById(R.id.tv_info);
    fromView = head.findViewById(R.id.tv_from);
    toView = head.findViewById(R.id.tv_to);
    return v;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Clears whatever super wrote, so the bundle holds only what Bridge puts into it.
    outState.clear();
    Bridge.saveInstanceState(this, outState);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancels requests tagged TAG, so a pending client lookup can't start an activity after the
    // fragment has stopped.
    UtilsHttpHelper.cancelRequests(TAG);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Once these views are found, bindViews fills the header, totals and taxes from mDocument.
    totalView = view.findViewById(R.id.tv_total);
    totalContainer = view.findViewById(R.id.ll_total);
    bottomLine = view.findViewById(R.id.line_bottom);
    subtotalView = view.findViewById(R.id.tv_subtotal);
    discountView = view.findViewById(R.id.tv_discount);
    vatView = view.findViewById(R.id.tv_vat);
    totalLabelView = view.findViewById(R.id.lbl_total);
    discountLabelView = view.findViewById(R.id.lbl_discount);
    subtotalLabelView = view.findViewById(R.id.lbl_subtotal);
    vatLabelView = view.findViewById(R.id.lbl_vat);
    bindViews();
  }
}
