/*
 * Shows one order's store, contragent, date, author, source, base, comment and coloured total, and
 * offers edit and delete from a bottom sheet. The order comes from the arguments or saved state
 * under "ARG.data". onViewCreated binds the views and calls refreshViews, and setOrder swaps the
 * order and refreshes again. setOrder is reached from the edit activity's result and from a
 * "com.mellelor.jobs" broadcast. In single-pane layouts the menu lives on the activity's action
 * bar, otherwise on the fragment's own toolbar, and both routes end in onOptionsItemSelected.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

public class FrgDetailOrder
    extends FrgDialogListener
{
  /**
   * Log tag used in onActivityResult.
   */
  public static final String TAG = FrgDetailOrder.class.getSimpleName();

  /**
   * The order on screen: built in onCreate, replaced by setOrder, saved in onSaveInstanceState.
   */
  private CstObjOrder order;

  /**
   * Bound in onViewCreated; refreshViews writes every one of them.
   */
  private TextView tvFrom, tvTo, tvDate, tvAuthor, tvSource, tvBase, tvInfo, tvTotal;
  private Toolbar toolbar;


  /**
   * Sets the deleted flag on a new CstObjOrder built from the shown one, not on this.order, then
   * hands title, message and that object to dispatchDialogAction under the dlg_del_alert id.
   */
  final void confirmDelete()
  {
    CstObjOrder deleted = new CstObjOrder(this.order);
    deleted.setDeleted(true);
    Resources resources = App.getAppResources();
    Bundle args = new Bundle();
    args.putString("ARG.title", resources.getString(R.string.title_dlg_warning));
    args.putString("ARG.message", resources.getString(R.string.msg_del_accept));
    args.putSerializable("ARG.data", deleted);
    this.dispatchDialogAction(R.id.dlg_del_alert, args);
  }


  /**
   * Request code 115 must match the check in onActivityResult, or the edited order is never
   * applied.
   */
  final void startEditActivity()
  {
    Intent intent = new Intent(this.getContext(), ActOperationFrame.class);
    intent.putExtra("ARG.config", 4);
    intent.putExtra("ARG.data", this.order);
    startActivityForResult(intent, 115);
  }


  /**
   * Single pane means the activity has no frg_list view; a detached fragment counts as not single
   * pane.
   */
  private boolean isSinglePane()
  {
    Activity activity = this.getActivity();
    return activity != null && activity.findViewById(R.id.frg_list) == null;
  }


  /**
   * A null view maps to 0, which matches no case; the sheet is dismissed on every path, including
   * denied or unmatched actions.
   */
  private void onBottomSheetAction(BottomSheetDialog dialog, View view)
  {
    int action = view != null ? view.getId() : 0;
    switch (action)
    {
      case R.id.ll_bsDelete:
      {
        // Without the "money=>delete" permission nothing is deleted and a snackbar anchored on
        // tvInfo reports the denial.
        if (UtilsStatic.isMenuAllowed("money=>delete"))
        {
          // Orders tied to a register and shift need an extra warning; only the positive button
          // continues, and cancel does nothing.
          if (this.order.hasRegisterAndShift())
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.title_dlg_warning);
            builder.setMessage(R.string.msg_doc_from_shift);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                FrgDetailOrder.this.confirmDelete();
              }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
          }
          else {
            this.confirmDelete();
          }
        }
        else {
          Snackbar.make(this.tvInfo, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.ll_bsEdit:
      {
        // Same flow as delete, gated by "money=>edit" and ending in startEditActivity.
        if (UtilsStatic.isMenuAllowed("money=>edit"))
        {
          if (this.order.hasRegisterAndShift())
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.title_dlg_warning);
            builder.setMessage(R.string.msg_doc_from_shift);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                FrgDetailOrder.this.startEditActivity();
              }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
          } else {
            this.startEditActivity();
          }
        }
        else {
          Snackbar.make(this.tvInfo, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
        }
        break;
      }
    }
    dialog.dismiss();
  }


  private static void onBottomSheetShow(BottomSheetDialog dialog, DialogInterface dialogInterface)
  {
    // On tablets the sheet window is made content-wide and full-height.
    if (App.isTablet())
    {
      Window window = dialog.getWindow();
      if (window != null)
      {
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
    }
  }


  /**
   * The order goes under "ARG.data", the key onCreate reads.
   */
  public static FrgDetailOrder newInstance(CstObjOrder order)
  {
    FrgDetailOrder f = new FrgDetailOrder();
    Bundle args = new Bundle();
    args.putSerializable("ARG.data", order);
    f.setArguments(args);
    return f;
  }


  /**
   * Only ll_bs_detail_order builds a sheet; any other id leaves sheetView null, so nothing is
   * shown.
   */
  private void showBottomSheet(int viewID)
  {
    if (this.getActivity() == null)
    {
      return;
    }
    final BottomSheetDialog dialog = new BottomSheetDialog(this.getActivity());
    View.OnClickListener listener = view -> FrgDetailOrder.this.onBottomSheetAction(dialog, view);
    // Used as peek height so the collapsed sheet can show up to a full screen of content.
    int maxHeight = App.getDisplayMetrics().heightPixels;
    View sheetView = null;
    if (viewID == R.id.ll_bs_detail_order)
    {
      sheetView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_detail_order, null, false);
      sheetView.findViewById(R.id.ll_bsEdit).setOnClickListener(listener);
      sheetView.findViewById(R.id.ll_bsDelete).setOnClickListener(listener);
      ImageView ivEdit = sheetView.findViewById(R.id.iv_edit);
      ImageView ivDelete = sheetView.findViewById(R.id.iv_delete);
      // Warning icons tell the user that edit and delete will ask for confirmation.
      if (this.order.hasRegisterAndShift())
      {
        ivEdit.setImageResource(R.drawable.choose_icon_edit_warning);
        ivDelete.setImageResource(R.drawable.choose_icon_trash_warning);
      }
    }
    if (sheetView != null)
    {
      dialog.setContentView(sheetView);
      // The behaviour is taken from the sheet's parent, which exists only after setContentView,
      // hence this order.
      BottomSheetBehavior BSB1 = BottomSheetBehavior.from((View) sheetView.getParent());
      BottomSheetBehavior BSB2 = BottomSheetBehavior.from((View) sheetView.getParent());
      BSB1.setHideable(true);
      BSB2.setPeekHeight(maxHeight);
      dialog.setOnShowListener(di -> FrgDetailOrder.onBottomSheetShow(dialog, di));
      ((View) dialog.getWindow().findViewById(
          R.id.design_bottom_sheet)).setBackgroundResource(android.R.color.transparent);
      dialog.show();
    }
  }


  /**
   * Header example: name and number2 through fmt_title_document, plus " (" + lbl_later + ")" when
   * isStatus() is false.
   */
  private void refreshViews()
  {
    String header = this.getString(R.string.fmt_title_document,
        this.order.getName(),
        this.order.getNumber2());

    if (!this.order.isStatus())
    {
      header+=(" ("+this.getString(R.string.lbl_later)+")");
    }

    if (this.toolbar != null)
    {
      this.toolbar.setTitle(header);
    }

    // The activity's action bar shows the header only in single-pane mode, where onViewCreated
    // made the toolbar that action bar.
    if (this.isSinglePane())
    {
      ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
      if (actionBar != null)
      {
        actionBar.setTitle(header);
      }
    }
    this.tvFrom.setText(this.order.getStore().getCntrType().getTitle() + ": " + this.order.getStore().getName());
    // A contragent of type NONE leaves the "to" line empty instead of showing a type title.
    if (this.order.getContragent().getCntrType()
        .getCntrs() == Enums.Cntrs.NONE)
    {
      this.tvTo.setText("");
    }
    else {
      this.tvTo.setText(this.order.getContragent().getCntrType()
          .getTitle() + ": " + this.order.getContragent().getName());
    }
    // The date is in seconds and is turned into milliseconds with a long multiply: 1,700,000,000 s
    // becomes 1,700,000,000,000 ms, which would overflow an int.
    this.tvDate.setText(this.getString(R.string.lbl_date)
        + ": " + UtilsConverter.formatDateTime(1, 3, this.order.getDate() * 1000L));
    this.tvAuthor.setText(this.getString(R.string.filter_name_author)
        + ": " + this.order.getStaffName());
    this.tvSource.setText(this.getString(R.string.filter_name_source)
        + ": " + this.order.getSource().getName());
    this.tvBase.setText(this.getString(R.string.filter_name_base)
        + ": " + this.order.getBase());
    this.tvInfo.setText(this.getString(R.string.dtl_comment_edit)
        + ": " + this.order.getComment());
    this.tvTotal.setText(UtilsConverter.formatCurrencyDigits(
        this.order.getSum().doubleValue(), 2));
    // Colour follows direction: DEBIT green, CREDIT red, anything else the inactive colour.
    switch (this.order.getOrderType().getDirection())
    {
      case DEBIT:
      {
        this.tvTotal.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
        break;
      }
      case CREDIT:
      {
        this.tvTotal.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
        break;
      }
      default:
      {
        this.tvTotal.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
        break;
      }
    }
  }


  public void setOrder(CstObjOrder order)
  {
    this.order = order;
    this.refreshViews();
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    UtilsLog.logDebug(TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
    // Only a successful result of the edit request is applied; the updated order is expected in
    // the intent under "ARG.data".
    if (requestCode == 115 && resultCode == Activity.RESULT_OK)
    {
      this.setOrder((CstObjOrder) data.getSerializableExtra("ARG.data"));
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(true);
    Bundle args = savedInstanceState == null ? this.getArguments() : savedInstanceState;
    if (args != null)
    {
      // The shown order is a new CstObjOrder built from the bundle value rather than the bundled
      // instance itself.
      this.order = new CstObjOrder((CstObjOrder) args.getSerializable("ARG.data"));
    }
    // Acts only when key_type is 4, key_object holds an order, and key_status and key_action are
    // both 2. Missing int extras default to 0 and are ignored, and a failed cast is printed and
    // ignored.
    this.receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        int type = intent.getIntExtra("key_type", 0);
        int status = intent.getIntExtra("key_status", 0);
        int action = intent.getIntExtra("key_action", 0);
        if (type != 4)
        {
          return;
        }
        CstObjOrder order = null;
        try
        {
          order = (CstObjOrder)intent.getSerializableExtra("key_object");
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        if (order == null)
        {
          return;
        }
        if (status == 2 &&
            action == 2)
        {
          FrgDetailOrder.this.setOrder(order);
        }
      }
    };
    IntentFilter filter = new IntentFilter("com.mellelor.jobs");
    // From Android O the receiver is registered with RECEIVER_NOT_EXPORTED, limiting it to
    // broadcasts not exported from other apps; earlier versions use the plain overload.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    {
      this.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      this.getContext().registerReceiver(receiver, filter);
    }
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Two-pane layouts skip this, because onViewCreated puts the same menu on the fragment's
    // toolbar instead.
    if (this.isSinglePane())
    {
      inflater.inflate(R.menu.frg_detail_order, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.frg_detail_order, container, false);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // A null item maps to 0 and falls through to the superclass.
    int menuID = (item != null ? item.getItemId() : 0);
    if (menuID == R.id.ac_actions)
    {
      this.showBottomSheet(R.id.ll_bs_detail_order);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    // Same key onCreate reads, so a recreated fragment restores the current order, edits included.
    outState.putSerializable("ARG.data", this.order);
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The toolbar is optional; without it no menu is attached in either mode.
    if ((this.toolbar = view.findViewById(R.id.toolbar_detail)) != null)
    {
      if (this.isSinglePane())
      {
        AppCompatActivity activity = ((AppCompatActivity) this.getActivity());
        activity.setSupportActionBar(this.toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
      else
      {
        this.toolbar.inflateMenu(R.menu.frg_detail_order);
        // Toolbar clicks are routed to onOptionsItemSelected, so both layouts share one handler.
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            return FrgDetailOrder.this.onOptionsItemSelected(item);
          }
        });
      }
    }
    this.tvFrom = view.findViewById(R.id.tv_from);
    this.tvTo = view.findViewById(R.id.tv_to);
    this.tvDate = view.findViewById(R.id.tv_date);
    this.tvAuthor = view.findViewById(R.id.tv_author);
    this.tvSource = view.findViewById(R.id.tv_source);
    this.tvBase = view.findViewById(R.id.tv_base);
    this.tvInfo = view.findViewById(R.id.tv_info);
    this.tvTotal = view.findViewById(R.id.tv_total);
    // Runs only after every text view is bound, since refreshViews writes to all of them.
    this.refreshViews();
  }
}
