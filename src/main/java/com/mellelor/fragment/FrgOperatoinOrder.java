/*
 * Edits a single order on one screen. The number and comment are edited in bottom sheets, the date
 * in a date picker, the status through an expandable view and the sum in a text field. Store,
 * counterparty and category are picked in other activities started for a result. onViewCreated
 * restores the order from saved state or the arguments, bindViews wires the views, and the three
 * update…View methods draw the picked objects. Every handler changes the shared order field.
 * Saving reads the sum, validates, runs SaveOrderJob, sets the activity result and finishes the
 * host activity.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActAddOrderCategory;
import com.mellelor.activity.ActSelect;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstview.EdtViewOrderComment;
import com.mellelor.cstview.EdtViewOrderDate;
import com.mellelor.cstview.EdtViewOrderNumber;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewOrderStatus;
import com.mellelor.cstview.PopupMessage;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.livefront.bridge.Bridge;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.State;

import java.util.Calendar;

/**
 * Acts as the click listener for the store, counterparty and category rows. It is registered as
 * the status view's keyboard listener, but both keyboard callbacks are empty.
 */
public class FrgOperatoinOrder extends FrgDialogListener  implements View.OnClickListener, IntrSoftKeyboardListener{

    public static final String TAG = "FrgOperatoinOrder";
    private ActionBar actionBar;
    /**
     * Saved under "ARG.property" and applied to the app bar in onResume. When the key is missing,
     * as on first creation from arguments, it defaults to true.
     */
    private boolean expandOnResume;
    private AppBarLayout appBar;
    private EdtViewOrderNumber numberView;
    private EdtViewOrderDate dateView;
    private ExpViewOrderStatus statusView;
    private EdtViewOrderComment commentView;
    /**
     * Holds the status view whose last save succeeded. onSaveSucceeded sets it and onSaveFailed
     * clears it back to null.
     */
    private ExpView activeStatusView;
    @State CstObjLocal local;
    protected LinearLayout storeLayout;
    protected ImageView storeIcon;
    protected TextView storeSubhead;
    @State CstObjOrder order;
    protected TextView storeCaption;
    protected LinearLayout contragentLayout;
    protected ImageView contragentIcon;
    protected TextView contragentSubhead;
    protected TextView contragentCaption;
    protected LinearLayout sourceLayout;
    protected ImageView sourceIcon;
    protected TextView sourceSubhead;
    protected TextView sourceCaption;
    public FrgOperatoinOrder() {

    }



    /**
     * Runs the checks in a fixed order and stops at the first failure. That failure shows a
     * warning through dispatchDialogAction and returns false, so the user sees one message at a
     * time. Only a sum of exactly zero is rejected here.
     */
    private boolean isOrderValid() {
        if(order.getSum() == 0) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_sum_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(order.getStore() == null) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_account_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(TextUtils.isEmpty(order.getStore().getName())) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_account_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(order.getContragent() == null) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            // In a MOVE the counterparty slot holds the second account, so the account message is
            // shown instead of the counterparty one.
            data.putString("ARG.message", getString(order.getOrderType().getValue() != Enums.Order.MOVE ? R.string.er_contragent_empty : R.string.er_account_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(TextUtils.isEmpty(order.getContragent().getName())) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(order.getOrderType().getValue() != Enums.Order.MOVE ? R.string.er_contragent_empty : R.string.er_account_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        // Rejects a store and counterparty with the same id, for example a move from an account
        // into itself.
        if(order.getContragent().getId().equals(order.getStore().getId())) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_accounts_equals));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(order.getSource() == null) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_category_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        if(TextUtils.isEmpty(order.getSource().getName())) {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_category_empty));
            dispatchDialogAction(R.id.dlg_alert, data);
            return false;
        }
        return true;
    }



    /**
     * IME NEXT and DONE commit the number just like the sheet's OK button and return true to
     * consume the event. Any other action returns false and keeps the default editor behaviour.
     */
    private boolean onNumberEditorAction(final AppCompatEditText input, final BottomSheetDialog dialog, TextView v, int actionId, KeyEvent event) {

        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE: {
                order.setNumber(input.getText().toString());
                numberView.setOrder(order);
                if(actionBar != null) {
                    actionBar.setTitle(order.getTitle());
                }
                // закроем bottom sheet
                dialog.dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the typed number into the order and refreshes the number view. It then re-reads the
     * action bar title from the order, since the title comes from the order after the change.
     * Finally it closes the sheet.
     */
    private void saveNumberFromSheet(final AppCompatEditText input,final BottomSheetDialog dialog, View v) {
        order.setNumber(input.getText().toString());
        numberView.setOrder(order);
        if(actionBar != null) {
            actionBar.setTitle(order.getTitle());
        }
        // закроем bottom sheet
        dialog.dismiss();
    }



    /**
     * Writes the comment text into the order, refreshes the comment view and closes the sheet.
     */
    private void saveCommentFromSheet(final AppCompatEditText input, final BottomSheetDialog dialog, View v) {
        order.setComment(input.getText().toString());
        commentView.setOrder(order);
        // закроем bottom sheet
        dialog.dismiss();
    }

    /**
     * Called from the sheet's show listener. On tablets it narrows the window to its content width
     * while keeping the full height; on phones it leaves the window as it is.
     */
    private static void sizeSheetWindow(final BottomSheetDialog dialog, DialogInterface dialogInterface) {
        if(App.isTablet()) {
            Window window = dialog.getWindow();
            if (null == window) return;
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    /**
     * Stores the order and local change under "ARG.data" and "ARG.local". onViewCreated reads them
     * back when there is no saved state.
     */
    public static FrgOperatoinOrder newInstance(CstObjOrder order, CstObjLocal local) {
        FrgOperatoinOrder allFragment = new FrgOperatoinOrder();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG.data", order);
        bundle.putSerializable("ARG.local", local);
        allFragment.setArguments(bundle);
        return allFragment;
    }

    /**
     * Created in onCreate and given its content view in onCreateView, so those two must run in
     * that order.
     */
    private PopupMessage popup;


    /**
     * Inflates the icon-and-text layout on a black background with light text. It registers that
     * text view as the popup's message target and turns off dismissal by an outside touch.
     */
    private void initPopupMessage(final LayoutInflater i, final ViewGroup g, final Bundle s) {
        View view = i.inflate(R.layout.pp_msg_icon_with_text, g, false);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.clBlack));
        popup.setMessageView((TextView) view.findViewById(R.id.text));
        ((TextView) view.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(getContext(), R.color.clBackgroundLightBase));
        popup.setContentView(view);
        popup.setOutsideTouchable(false);
    }

    /**
     * Builds a bottom sheet for the number or comment editor, chosen by id. An id that matches
     * neither leaves sheetView null, and then no dialog is shown.
     */
    private void showEditSheet(final int id) {
        if(null == getActivity()) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BSDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View sheetView = null;


        switch (id) {
            case R.id.ll_bs_doc_number:
                sheetView = inflater.inflate(R.layout.bottom_sheet_doc_number, null, false);
                ((TextView) sheetView.findViewById(R.id.tv_name)).setText(R.string.dtl_order_number_edit);
                final AppCompatEditText numberInput = (AppCompatEditText) sheetView.findViewById(R.id.et_number);
                // The field starts from getNumber2, while saving writes back through setNumber.
                numberInput.setText(order.getNumber2());
                // The lambda hands the input field and the dialog along, so the editor-action
                // handler can commit and close the same sheet.
                numberInput.setOnEditorActionListener((v, actionId, event) -> onNumberEditorAction(numberInput, dialog, v, actionId, event));

                sheetView.findViewById(R.id.btn_ok).setOnClickListener(view -> saveNumberFromSheet(numberInput, dialog, view));
                break;
            case R.id.ll_bs_doc_comment:
                sheetView = inflater.inflate(R.layout.bottom_sheet_doc_comment, null, false);
                final AppCompatEditText commentInput = (AppCompatEditText) sheetView.findViewById(R.id.et_comment);
                commentInput.setText(order.getComment());
                sheetView.findViewById(R.id.btn_ok).setOnClickListener(view -> saveCommentFromSheet(commentInput, dialog, view));
                break;
            default:
                break;
        }

        if (null != sheetView) {
            dialog.setContentView(sheetView);
            // The content view's parent is the sheet container that carries the
            // BottomSheetBehavior. Making it hideable lets a swipe dismiss the sheet.
            BottomSheetBehavior.from((View) sheetView.getParent()).setHideable(true);
            // A peek height equal to the full display height makes the sheet open fully expanded,
            // not half-peeked.
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            dialog.setOnShowListener(di -> sizeSheetWindow(dialog, di));

            // Clears the default sheet container background so only the inflated layout's own
            // background shows.
            dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

            dialog.show();
        }
    }


    /**
     * Passes the selection mask as "ARG.mask". The request code decides which order field
     * onActivityResult fills with the returned "ARG.select" object.
     */
    private void openSelectActivity(int request, int mask) {
        final Intent intent = new Intent(getContext(), ActSelect.class);
        intent.putExtra("ARG.mask", mask);
        startActivityForResult(intent, request);
    }

    /**
     * Gives the category picker the order type. The result comes back under request 113.
     */
    private void openCategoryActivity() {
        Intent intent = new Intent(getContext(), ActAddOrderCategory.class);
        intent.putExtra("ARG.type", order.getOrderType());
        startActivityForResult(intent, 113);
    }


    /**
     * Draws the counterparty row in two passes. First the order type picks the label and icon:
     * MOVE uses the expense-account icon and label, CREDIT the receiver label and DEBIT the sender
     * label. For CREDIT and DEBIT the icon follows the counterparty kind: supplier, client, or the
     * worker icon for any other kind or no counterparty. Then the row is coloured: inactive with
     * the caption hidden when the name and type title are both empty, otherwise active with the
     * name in the subhead.
     */
    private void updateContragentView() {
        contragentSubhead.setError(null);
        String title = "";
        String subtitle = "";

        CstObjCntr cstObjCntr = order.getContragent();
        if(cstObjCntr != null) {
            title = cstObjCntr.getName();
            subtitle = cstObjCntr.getCntrType().getTitle();
        }

        // Order types other than MOVE, CREDIT and DEBIT match no case and keep whatever label and
        // icon were set before.
        switch (order.getOrderType().getValue()) {
            case MOVE: {
                if (contragentIcon != null) {
                    contragentIcon.setImageResource(R.drawable.choose_icon_cash_out);
                }
                if (contragentSubhead != null) {
                    contragentSubhead.setText(R.string.dtl_account_expense);
                }
                if (contragentCaption != null) {
                    contragentCaption.setText(R.string.dtl_account_expense);
                }
                break;
            }
            case CREDIT: {
                if (contragentIcon != null) {
                    if(order.getContragent() == null) {
                        contragentIcon.setImageResource(R.drawable.nd_worker_new);
                    } else {
                        switch (order.getContragent().getCntrType().getKind()) {
                            case SUPPLIER: {
                                contragentIcon.setImageResource(R.drawable.nd_partners);
                                break;
                            }
                            case CLIENT: {
                                contragentIcon.setImageResource(R.drawable.nd_clients_new);
                                break;
                            }
                            default:
                                contragentIcon.setImageResource(R.drawable.nd_worker_new);
                        }

                    }
                }
                if (contragentSubhead != null) {
                    contragentSubhead.setText(R.string.dtl_payment_receiver);
                }
                if (contragentCaption != null) {
                    contragentCaption.setText(R.string.dtl_payment_receiver);
                }
                break;
            }
            case DEBIT: {
                if (contragentIcon != null) {
                    if(order.getContragent() == null) {
                        contragentIcon.setImageResource(R.drawable.nd_worker_new);
                    } else {
                        switch (order.getContragent().getCntrType().getKind()) {
                            case SUPPLIER: {
                                contragentIcon.setImageResource(R.drawable.nd_partners);
                                break;
                            }
                            case CLIENT: {
                                contragentIcon.setImageResource(R.drawable.nd_clients_new);
                                break;
                            }
                            default:
                                contragentIcon.setImageResource(R.drawable.nd_worker_new);
                        }

                    }
                }
                if (contragentSubhead != null) {
                    contragentSubhead.setText(R.string.dtl_payment_sender);
                }
                if (contragentCaption != null) {
                    contragentCaption.setText(R.string.dtl_payment_sender);
                }
                break;
            }
        }

        // With no counterparty, title and subtitle stay "". The subhead then keeps the label set
        // above as a grey placeholder, and the caption is hidden.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) {
            if (contragentIcon != null) {
                contragentIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (contragentSubhead != null) {
                contragentSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
            if (contragentCaption != null) {
                contragentCaption.setVisibility(View.GONE);
            }
        } else {
            if (contragentIcon != null) {
                contragentIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (contragentSubhead != null) {
                contragentSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                // The name replaces the label in the subhead, and the caption, still holding the
                // label, becomes visible above it.
                contragentSubhead.setText(title);
            }
            if (contragentCaption != null) {
                contragentCaption.setVisibility(View.VISIBLE);
            }
        }

    }


    private AppCompatEditText sumInput;
    /**
     * Copies the sum field into the order. If the field is empty, it falls back to the hint, which
     * holds the previous value while the field has focus. For example, text "" with hint "150.00"
     * gives 150.0. Text that fails to parse gives 0, which isOrderValid then rejects. It also
     * expands the status view first.
     */
    private    void                    saveSum                     () {
        if(statusView != null) {
            statusView.setExpanded(true);
        }
        final String text = sumInput.getText().toString().trim();
        String afterText = TextUtils.isEmpty(text) ? String.valueOf(sumInput.getHint()) : text;
        order.setSum(UtilsStatic.parseDouble(afterText, 0));
    }
    /**
     * Works like updateContragentView, but the label is always the category label and only the
     * source name decides between the active and inactive styles.
     */
    private void updateSourceView() {
        sourceSubhead.setError(null);
        String title = "";

        TypeOrderSource source = order.getSource();
        if (source != null) {
            title = source.getName();
        }


            if (sourceSubhead != null) {
                sourceSubhead.setText(R.string.dtl_order_category);
            }
            if (sourceCaption != null) {
                sourceCaption.setText(R.string.dtl_order_category);
            }


        if (TextUtils.isEmpty(title)) {
            if (sourceIcon != null) {
                sourceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (sourceSubhead != null) {
                sourceSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
            if (sourceCaption != null) {
                sourceCaption.setVisibility(View.GONE);
            }
        } else {
            if (sourceIcon != null) {
                sourceIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (sourceSubhead != null) {
                sourceSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                sourceSubhead.setText(title);
            }
            if (sourceCaption != null) {
                sourceCaption.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Draws the store row. MOVE and DEBIT show the income-account icon and label, CREDIT shows the
     * expense-account ones. The colouring follows the same empty-or-named rule as the counterparty
     * row.
     */
    private void updateStoreView() {
        storeSubhead.setError(null);
        String title = "";
        String subtitle = "";

        CstObjCntr cstObjCntr = order.getStore();
        if(cstObjCntr != null) {
            title = cstObjCntr.getName();
            subtitle = cstObjCntr.getCntrType().getTitle();
        }

        switch (order.getOrderType().getValue()) {
            case MOVE: {
                if (storeIcon != null) {
                    storeIcon.setImageResource(R.drawable.choose_icon_cash_in);
                }
                if (storeSubhead != null) {
                    storeSubhead.setText(R.string.dtl_account_income);
                }
                if (storeCaption != null) {
                    storeCaption.setText(R.string.dtl_account_income);
                }
                break;
            }
            case CREDIT: {
                if (storeIcon != null) {
                    storeIcon.setImageResource(R.drawable.choose_icon_cash_out);
                }
                if (storeSubhead != null) {
                    storeSubhead.setText(R.string.dtl_account_expense);
                }
                if (storeCaption != null) {
                    storeCaption.setText(R.string.dtl_account_expense);
                }
                break;
            }
            case DEBIT: {
                if (storeIcon != null) {
                    storeIcon.setImageResource(R.drawable.choose_icon_cash_in);
                }
                if (storeSubhead != null) {
                    storeSubhead.setText(R.string.dtl_account_income);
                }
                if (storeCaption != null) {
                    storeCaption.setText(R.string.dtl_account_income);
                }
                break;
            }
        }

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) {
            if (storeIcon != null) {
                storeIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (storeSubhead != null) {
                storeSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
            if (storeCaption != null) {
                storeCaption.setVisibility(View.GONE);
            }
        } else {
            if (storeIcon != null) {
                storeIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (storeSubhead != null) {
                storeSubhead.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                storeSubhead.setText(title);
            }
            if (storeCaption != null) {
                storeCaption.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Empty; this fragment takes no action when the status view reports the soft keyboard.
     */
    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }

    /**
     * Finds and wires every editor view. The order must already be set, because this method reads
     * hasRegisterAndShift and the order type. The number and comment views open their sheets from
     * onButtonReset and ignore onButtonClick.
     */
    protected void bindViews(final View view) {
        // номер
        numberView = (EdtViewOrderNumber)view.findViewById(R.id.ev_number);
        if(numberView != null) {
            numberView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }
                @Override
                public void onButtonReset() {
                    showEditSheet(R.id.ll_bs_doc_number);
                }
            });
        }
        // дата
        dateView = (EdtViewOrderDate)view.findViewById(R.id.ev_date);
        if(dateView != null) {
            dateView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) { }
                @Override
                public void onButtonReset() {
                    final Calendar calendar = Calendar.getInstance();
                    // The order date is kept in seconds. Multiplying by the long literal 1000L
                    // turns it into milliseconds in long arithmetic so the picker can open on that
                    // day.
                    calendar.setTimeInMillis(dateView.getDate() * 1000L);
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((datePicker, year, month, dayOfMonth) ->  {
                        final Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTimeInMillis(System.currentTimeMillis());
                        // The picked day is combined with the current time of day, not the old
                        // order's time. Picking 5 March at 14:20:07 now gives 5 March 14:20:07.
                        calendar1.set(year, month, dayOfMonth, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), calendar1.get(Calendar.SECOND));
                        // Converts back to seconds, writes the date into the view and the order,
                        // and shows the new date in the action bar subtitle.
                        dateView.setDate(UtilsConverter.millisToSeconds(calendar1.getTimeInMillis()));
                        order.setDate(dateView.getDate());
                        dateView.setOrder(order);
                        if (actionBar != null) {
                            actionBar.setSubtitle(UtilsConverter.formatDateTime(1, 3, order.getDate() * 1000L));
                        }
                    }, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH));
                    datePickerDialog.setOkText(R.string.lbl_setup);
                    datePickerDialog.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    datePickerDialog.setCancelText(R.string.lbl_clear);
                    datePickerDialog.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    datePickerDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            });
        }
        // статус
        statusView = (ExpViewOrderStatus)view.findViewById(R.id.ev_status);
        // The status view hides its buttons and saves as soon as its switch is toggled, using the
        // listener below.
        if (statusView != null) {
            statusView.setVisibleButtons(false);
            statusView.setSavedWithSwitched(true);
            statusView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Copies the toggled status flag from the view's own order copy into the
                    // fragment's order, then hands the updated order back to the view.
                    order.setStatus(statusView.getOrder().isStatus());
                    statusView.setOrder(order);
                }

                @Override
                public void onSaveSucceeded() {
                    // Expands the previously successful status view before this one takes its
                    // place as the active view.
                    if (activeStatusView != null) {
                        activeStatusView.setExpanded(true);
                    }
                    activeStatusView = statusView;
                }

                @Override
                public void onSaveFailed() {
                    activeStatusView = null;
                }
            });


            statusView.setOnSoftKeyboardListener(this);
        }
        // коментарий
        commentView = (EdtViewOrderComment)view.findViewById(R.id.ev_comment);
        if(commentView != null) {
            commentView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {

                }

                @Override
                public void onButtonReset() {
                    showEditSheet(R.id.ll_bs_doc_comment);
                }
            });
        }
        //сумма
        sumInput = view.findViewById(R.id.et_sum);
        // LibPriceInputFilter limits what can be typed into the sum field.
        sumInput.setFilters(new InputFilter[]{new LibPriceInputFilter()});

        storeLayout = (LinearLayout) view.findViewById(R.id.ll_store);
        if (null != storeLayout) {
            // The store row opens the picker only when the order has no register and shift. In
            // that case the arrow below is also greyed out to show the store is fixed.
            if(!order.hasRegisterAndShift()) {
                storeLayout.setOnClickListener(this);
            }
        }
        ((ImageView) view.findViewById(R.id.iv_store_arrow)).setColorFilter(order.hasRegisterAndShift()? ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive): ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
        storeIcon = (ImageView) view.findViewById(R.id.iv_store);
        storeSubhead = (TextView) view.findViewById(R.id.tv_store_subhead);
        storeCaption = (TextView) view.findViewById(R.id.tv_store_caption);

        contragentLayout = (LinearLayout) view.findViewById(R.id.ll_contragent);
        if (null != contragentLayout) {
            contragentLayout.setOnClickListener(this);
        }
        contragentIcon = (ImageView) view.findViewById(R.id.iv_contragent);
        contragentSubhead = (TextView) view.findViewById(R.id.tv_contragent_subhead);
        contragentCaption = (TextView) view.findViewById(R.id.tv_contragent_caption);

        sourceLayout = (LinearLayout) view.findViewById(R.id.ll_source);
        // MOVE orders get a fixed source in onViewCreated, so their category row is left without a
        // click listener.
        if (null != sourceLayout && order.getOrderType().getValue() != Enums.Order.MOVE) {
            sourceLayout.setOnClickListener(this);
        }
        sourceIcon = (ImageView) view.findViewById(R.id.iv_source);
        sourceSubhead = (TextView) view.findViewById(R.id.tv_source_subhead);
        sourceCaption = (TextView) view.findViewById(R.id.tv_source_caption);
    }

    /**
     * Reads the typed sum first so that validation sees it; if validation fails, the screen stays
     * open. Otherwise the local change is removed, the save job runs and the host activity
     * finishes. The order is returned with RESULT_OK only when its id is non-empty.
     */
    protected void saveOrder() {
        saveSum();
        if(!isOrderValid()) {
            return;
        }


        Log.v(TAG, "local>>" + local);
        if (local != null) {
            Log.v(TAG, "removed local>>" + local.getObjectId());
        }
        App.removeLocal(local);
        new SaveOrderJob(getContext(), order).save();
        if(!order.getId().isEmpty()) {
            final Intent data = new Intent();
            data.putExtra("ARG.data", order);
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        getActivity().finish();
    }

    /**
     * Routes picker results by request code. Codes 10000 (second account in a MOVE) and 111
     * (counterparty) both set the contragent, 112 sets the store and 113 sets the category. A
     * cancelled result or null data is ignored, so the earlier choice stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10000: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    CstObjCntr store = (CstObjCntr) data.getSerializableExtra("ARG.select");
                    order.setContragent(store);
                    updateContragentView();
                }
                break;
            }
            case 111: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    CstObjCntr contragent = (CstObjCntr) data.getSerializableExtra("ARG.select");
                    order.setContragent(contragent);
                    updateContragentView();
                }
                break;
            }
            case 112: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    CstObjCntr store = (CstObjCntr) data.getSerializableExtra("ARG.select");
                    order.setStore(store);
                    updateStoreView();
                }
                break;
            }
            case 113: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    TypeOrderSource source = (TypeOrderSource) data.getSerializableExtra("ARG.select");
                    order.setSource(source);
                    updateSourceView();
                }
                break;
            }
            default:

        }
    }


    @Override
    public void onClick(View view) {
        // A null view maps to 0, which matches no case, so nothing is opened.
        switch (view != null ? view.getId() : 0) {
            case R.id.ll_contragent: {
                // при перемещении выбираем второй счёт, иначе контрагента
                if (order.getOrderType().getValue() == Enums.Order.MOVE) {
                    // The second account is chosen with the same mask as the store picker in the
                    // ll_store case.
                    openSelectActivity(10000, 0x0004);
                } else {
                    openSelectActivity(111, 0x000B);
                }
                break;
            }
            case R.id.ll_store: {
                openSelectActivity(112, 0x0004);
                break;
            }
            case R.id.ll_source: {
                openCategoryActivity();
                break;
            }


        }
    }

    /**
     * Reads the action bar from the host, which this cast expects to be an AppCompatActivity. The
     * popup is created here because onCreateView configures it next.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // говорим, что это фрагмент имеет собственное меню
        setHasOptionsMenu(true);

        // получить основное действие. тулбар
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // тоже сообщение всплывающее
        popup = new PopupMessage();
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // загружаем свое меню
        inflater.inflate(R.menu.act_ok, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }
    /**
     * Configures the popup before inflating the layout; this relies on onCreate having created it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPopupMessage(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.frg_operation_order, container, false);
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * ac_ok saves the order. Home does not leave directly: it asks dispatchDialogAction to show a
     * confirmation warning. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item != null ? item.getItemId() : 0) {
            case R.id.ac_ok: {
                saveOrder();
                return true;
            }
            //обработчик кнопки домой
            case android.R.id.home: {
                Bundle data = new Bundle();
                data.putString("ARG.title", getString(R.string.title_dlg_warning));
                data.putString("ARG.message", getString(R.string.er_operation_breake_alert));
                dispatchDialogAction(R.id.dlg_breake_alert, data);
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the restored app bar state once and then resets the flag to false, so a later resume
     * collapses the bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appBar != null) {
            appBar.setExpanded(expandOnResume);
            expandOnResume = false;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ARG.property", expandOnResume);
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state takes precedence over the fragment arguments. Both use the same keys, so one
        // read path serves first creation and recreation.
        Bundle save = savedInstanceState != null ? savedInstanceState : getArguments();
        if (save != null) {
            local = (CstObjLocal) save.getSerializable("ARG.local");
            order = (CstObjOrder) save.getSerializable("ARG.data");
            expandOnResume = save.getBoolean("ARG.property", true);
        }
        // Bridge restores the @State fields from saved state after the manual reads above. If the
        // order is still null, a new empty order is created so that later code can read it.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (order == null) {
            order = new CstObjOrder();
        }

        // зафиксируем тип
        if (order.getOrderType().getValue() == Enums.Order.MOVE) {
            // MOVE orders get a fixed source before the views are bound and validated, and their
            // category row is not clickable.
            order.setSource(new TypeOrderSource(301));
        }

        bindViews(view);
        // изменяет текст подзаголовка
        appBar = (AppBarLayout) view.findViewById(R.id.appbarLayout);
        if (actionBar != null && order != null) {
            actionBar.setTitle(order.getTitle());
            if(local != null) {
                String action = "";
                // Actions other than CREATE, EDIT and DELETE leave action empty before it is
                // formatted into the subtitle.
                switch (local.getAction().getValue()) {
                    case CREATE: {
                        action = getString(R.string.title_activity_local_create);
                        break;
                    }
                    case EDIT: {
                        action = getString(R.string.title_activity_local_update);
                        break;
                    }
                    case DELETE: {
                        action = getString(R.string.title_activity_local_delete);
                        break;
                    }
                }
                action = getString(R.string.title_activity_local_object, action);
                actionBar.setSubtitle(action);
            } else {
                // в акшн бар выставляем дату документа
                actionBar.setSubtitle(UtilsConverter.formatDateTime(1, 3, order.getDate() * 1000L));
            }
        }

        if (numberView != null) {
            numberView.setOrder(order);
        }
        if (dateView != null) {
            dateView.setOrder(order);
        }
        if (statusView != null) {
            statusView.setOrder(order);
        }
        if (commentView != null) {
            commentView.setOrder(order);
        }


        // The sum is shown with two decimals in both the text and the hint, so the hint fallback
        // in saveSum matches the starting value.
        if (sumInput != null) {
            sumInput.setHint(UtilsConverter.formatFixedBoxed(order.getSum(), 2));
            sumInput.setText(UtilsConverter.formatFixedBoxed(order.getSum(), 2));
            // On focus the text moves into the hint, so typing starts from an empty field. On blur
            // an empty field is refilled from the hint, or from the order sum if the hint does not
            // parse. For example, "150.00" on focus becomes text "" with hint "150.00", and
            // leaving it empty puts "150.00" back. The order itself changes only in saveSum.
            sumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (sumInput != null) {
                        final String text = sumInput.getText().toString().trim();
                        if (hasFocus) {
                            sumInput.setText("");
                            sumInput.setHint(text);
                        } else {
                            if (TextUtils.isEmpty(text)) {
                                sumInput.setText(UtilsConverter.formatFixedBoxed(UtilsStatic.parseDouble(String.valueOf(sumInput.getHint()), order.getSum()), 2));
                            }
                            sumInput.setHint("");
                        }
                    }
                }
            });
        }


        // The rows are drawn last, after bindViews has found their views and the order has been
        // restored.
        updateStoreView();
        updateContragentView();
        updateSourceView();
    }
}
