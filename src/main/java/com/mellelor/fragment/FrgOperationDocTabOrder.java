/*
 * Splits a document's header order (sum, store, counterparty, type, source and base) into a list
 * of payment orders shown by AdapterOrderListDoc. The header comes from the fragment arguments.
 * The list is restored from saved state, or copied from the passed existing orders, or else
 * started as one copy of the header. Adapter buttons add a remainder order, delete an order, pick
 * an account through ActSelect (handled in onActivityResult) or pick a date. A payment switch,
 * shown only in sale config with a bank account, turns the list into a single unpaid bank order
 * and disables the adapter's next button; updateTotals redraws the total, paid sum and progress
 * bar.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActSelect;
import com.mellelor.adapters.AdapterOrderListDoc;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsTimeProvider;
import com.livefront.bridge.Bridge;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Registers itself with ActOperationFrame as the order tab and forwards product clicks to the
 * listener held by FrgParent.
 */
public class FrgOperationDocTabOrder extends FrgParent implements IntrSoftKeyboardListener, IntrOnRecyclerItemClickListener, IntrButtonClickListener {

    public static final String TAG = "FrgOperationDocTabOrder";

    /**
     * Working list of payment orders handed to the adapter; code that changes it follows up with
     * refreshList so the RecyclerView redraws.
     */
    @State
    ArrayList<CstObjOrder> list;
    /**
     * Orders passed as ARG.list_orders; read only to seed list when saved state has none, adding
     * one new CstObjOrder per entry.
     */
    @State
    ArrayList<CstObjOrder> mOrders;
    /**
     * Header order from ARG.data; its sum is the target that the listed orders' sums are measured
     * against.
     */
    @State
    CstObjOrder order;
    private CheckedTextView paymentSwitch;
    /**
     * From ARG.config; together with a non-empty bank account id it decides whether the payment
     * switch is shown at all.
     */
    @State
    boolean isSaleConfig = false;
    private RecyclerView.LayoutManager layoutManager;
    private AdapterOrderListDoc adapter;
    private TextView totalText;
    private TextView payText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;


    /**
     * Calculate remaining order
     */
    private void addRemainderOrder() {
        // Totals every listed order. For example, a header of 100 with listed 30 and 50 gives tmp
        // 80 and a new order of 20; a list already above the header gives 0 instead of a negative
        // sum.
        double tmp = 0;
        for (CstObjOrder tdo :list) {
            tmp += tdo.getSum();
        }

        CstObjOrder rest = new CstObjOrder();
        rest.setSum((order.getSum() > tmp) ? order.getSum() - tmp : 0d);
        // Only an order added to an empty list gets status true, which updateTotals counts as
        // paid.
        rest.setStatus(list.isEmpty());
        rest.setStore(order.getStore());
        rest.setContragent(order.getContragent());
        rest.setOrderType(order.getOrderType());
        rest.setSource(order.getSource());
        rest.setBase(order.getBase());

        addOrder(rest);
    }

    private void addOrder(CstObjOrder operation) {
        list.add(operation);
        // The switch stays usable only while there is at most one order, the same rule
        // updateSwitchState applies.
        if (paymentSwitch != null) paymentSwitch.setEnabled(list.size() <= 1);
        refreshList();
        updateTotals();
    }

    /**
     * Retrieve all totals from operations
     */
    private void updateTotals() {
        // Only orders with status true count toward the paid sum.
        double pay = 0;
        for (CstObjOrder item : list) {
            if (item.isStatus()) pay += item.getSum();
        }
        if (totalText != null) totalText.setText(UtilsConverter.formatCurrencyDigits(order.getSum(), 2));
        if (payText != null) payText.setText(UtilsConverter.formatCurrencyDigits(pay, 2));
        // Percentage paid, truncated by the int cast: 75 paid of 100 gives 75, 2 of 3 gives 66; a
        // zero header sum shows 100 to avoid dividing by zero.
        if (progressBar != null)
            progressBar.setProgress(order.getSum() != 0.0 ? (int) (pay / order.getSum() * 100) : 100);
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onButtonClick(int id) {
        Intent intent = null; // for all ACT
        switch (id) {
            case R.id.tv_pay:
                updateTotals();
                break;
            case R.id.btn_add:
                // No remainder is added while the switch is checked, because that mode works with
                // a single order.
                if (paymentSwitch == null || !paymentSwitch.isChecked()) addRemainderOrder();
                break;
            case R.id.iv_delete:
                // An order with an empty id is removed without asking; one with an id needs
                // confirmation that shows its number.
                if (adapter.getSelectedOrder().getId().isEmpty()) {
                    adapter.removeSelected();
                } else {
                    AlertDialog.Builder dlgAlertBuilder = new AlertDialog.Builder(getContext());
                    dlgAlertBuilder.setTitle(R.string.title_dlg_warning);
                    dlgAlertBuilder.setMessage(App.getAppResources().getString(R.string.msg_delete_existant_order, String.valueOf(adapter.getSelectedOrder().getNumber2())));
                    dlgAlertBuilder.setPositiveButton(R.string.btn_dlg_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.removeSelected();
                            // Run again after the confirmed removal, because the call after the
                            // dialog runs as soon as it is shown, before the user answers.
                            updateSwitchState();
                        }
                    });
                    dlgAlertBuilder.setNegativeButton(R.string.btn_dlg_cancel, null);
                    dlgAlertBuilder.create().show();
                }
                //включаем-выклюаем переключатели оплаты
                updateSwitchState();
                break;
            case R.id.tv_order_account:
                intent = new Intent(getActivity(), ActSelect.class);
                // With a register and shift, the selector gets the register id and mask 4;
                // otherwise the mask is 32 when the switch is checked, else 4.
                if(order.hasRegisterAndShift()){
                    intent.putExtra("ARG.registerId",order.getRegister());
                    intent.putExtra("ARG.mask",4);
                }else {
                    intent.putExtra("ARG.mask", paymentSwitch != null && paymentSwitch.isChecked() ? 32 : 4);
                }
                // Request code 104 is matched in onActivityResult to apply the chosen account to
                // the selected order.
                startActivityForResult(intent, 104);
                break;
            case R.id.tv_order_date:
                // prepare the date picker component
                Calendar cal = Calendar.getInstance();
                // Order dates are held in seconds, so they are scaled to milliseconds; with no
                // selected order the picker opens at the current time.
                cal.setTimeInMillis(adapter.getSelectedOrder() != null ? adapter.getSelectedOrder().getDate() * 1000L : UtilsTimeProvider.now());
                final DatePickerDialog datePicker = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
                            onDateSet(view, year, monthOfYear, dayOfMonth);
                        },
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                datePicker.setOkText(R.string.lbl_setup);
                datePicker.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                datePicker.setCancelText(R.string.lbl_clear);
                datePicker.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                datePicker.show(getActivity().getSupportFragmentManager(), "");
                break;
        }
    }

    /**
     * Keeps the current hour, minute and second and replaces only the day, then stores the result
     * in seconds on the selected order; without a selected order nothing changes.
     */
    private void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(year, month, dayOfMonth, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
        if (adapter.getSelectedOrder() != null) {
            adapter.getSelectedOrder().setDate(UtilsConverter.millisToSeconds(cal.getTimeInMillis()));
            refreshList();
        }
    }

    @Override
    public void onButtonReset() {

    }

    protected void onViewInflated(View view) {
    }

    /**
     * Packs the header order, the sale flag and, when it is not null, the list of existing orders
     * into the arguments that onCreateView reads.
     */
    public static FrgOperationDocTabOrder newInstance(CstObjOrder order, ArrayList listDocsOrders, boolean config) {
        UtilsLog.logCaller();
        FrgOperationDocTabOrder fragment = new FrgOperationDocTabOrder();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", order);
        args.putSerializable("ARG.config", config);
        if(listDocsOrders!=null)
        args.putSerializable("ARG.list_orders", listDocsOrders);
        fragment.setArguments(args);
        return fragment;
    }

    public void hideKeyboard() {
        // Returns without action when no view has focus, since there is then no window token to
        // hide the keyboard from.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A disabled switch counts as unchecked, even if its checked state is still set.
     */
    public boolean isPaymentChecked() {
        if (paymentSwitch != null && paymentSwitch.isEnabled()) { // если он доступен
            return paymentSwitch.isChecked();
        } else return false;
    }

    /**
     * Null becomes an empty string; the text goes to the header and to every listed order, but
     * nothing changes before the header exists.
     */
    public void setComment(String s) {
        if (s == null) s = "";
        if (order == null) return;
        order.setBase(s);
        for (CstObjOrder o : list) o.setBase(s);
    }

    /**
     * Like setComment, applies the counterparty to the header and to each listed order.
     */
    public void setCounterparty(CstObjCntr cntr) {
        if (order == null) return;
        order.setContragent(cntr);
        for (CstObjOrder o : list) o.setContragent(cntr);
    }

    /**
     * Recomputes the switch from the list: any order with an id disables it and hides it; more
     * than one order disables it; an empty list unchecks it. The adapter's next button is then
     * enabled exactly when the switch is unchecked.
     */
    public void updateSwitchState() {
        if (paymentSwitch != null) {
            paymentSwitch.setEnabled(true);
            Boolean docOrder = false;
            for (CstObjOrder o : list) {
                if (!TextUtils.isEmpty(o.getId())) { //оплата уже есть
                    paymentSwitch.setEnabled(false);
                    docOrder = true;
                }
            }
            if (isSaleConfig && !TextUtils.isEmpty(UtilsNetwork.getBankAccount().getId()) && !docOrder) {
                paymentSwitch.setVisibility(View.VISIBLE);
            } else {
                paymentSwitch.setVisibility(View.GONE);
            }
            // если позиций больше 1
            if (list.size() > 1) {
                paymentSwitch.setEnabled(false);
            }
            if (list.isEmpty()) {
               paymentSwitch.setChecked(false);
                }
            if (adapter != null) adapter.setNextButtonEnabled(!paymentSwitch.isChecked()); //кнопка track next payment
        }
    }

    /**
     * Only a single listed order follows the header store, getting a new CstObjCntr built from it;
     * with several orders each keeps its own account.
     */
    public void setAccount(CstObjCntr store) {
        if (order == null) return;
        order.setStore(store);
        if (list.size() == 1) {
            list.get(0).setStore(new CstObjCntr(order.getStore()));
            refreshList();
        }
    }

    /**
     * Sends the new total to the adapter and, when there is one order, gives that order the whole
     * amount so it stays equal to the header.
     */
    public void setAmount(double amount) {
        if (order == null) return;
        order.setSum(amount);
        adapter.setTotal(amount);
        if (list.size() == 1) list.get(0).setSum(order.getSum());
        refreshList();
        updateTotals();
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the hosting ActOperationFrame reach this tab; other hosts are left alone.
        if (getActivity() != null && getActivity() instanceof ActOperationFrame) {
            ((ActOperationFrame) getActivity()).setOrderTab(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UtilsLog.logVerbose(TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
        // Cancelled selections and other request codes are ignored.
        if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            CstObjCntr account = (CstObjCntr) data.getSerializableExtra("ARG.select");

            if (adapter.getSelectedOrder() != null) {
                adapter.getSelectedOrder().setStore(account);
                // если нал
                HashMap<String, CstObjAccount> AccountMap = UtilsNetwork.getAccountMap();
                // Bank accounts and bank cards mark the order non-cash, any other known account
                // type marks it cash; an account missing from the map leaves the cash flag as it
                // was.
                if (AccountMap.containsKey(account.getId()) && AccountMap.get(account.getId()) != null) {
                    if (AccountMap.get(account.getId()).getAccountType().getType() == Enums.Accounts.BANK_ACCOUNT
                            || AccountMap.get(account.getId()).getAccountType().getType() == Enums.Accounts.BANK_CARD) {
                        adapter.getSelectedOrder().setCash(false);
                    } else {
                        adapter.getSelectedOrder().setCash(true);
                    }
                }
                refreshList();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();

        View view = inflater.inflate(R.layout.frg_operation_doc_tab_order, container, false);
        // Load the state data
        order = new CstObjOrder((CstObjOrder) getArguments().getSerializable("ARG.data"));

        this.isSaleConfig = getArguments().getBoolean("ARG.config", false);

        mOrders = (ArrayList<CstObjOrder>) getArguments().getSerializable("ARG.list_orders");

        // Restoring after the arguments lets saved @State fields override them, so the edited
        // header and list come back after recreation.
        Bridge.restoreInstanceState(this, savedInstanceState);

        //Подгружаем данные из отложенного документа , в случае если Icepick не сохрнил
        if (list == null) {
            list = new ArrayList<>();
            if (this.mOrders != null) {
                for (CstObjOrder tdo : this.mOrders) {
                    list.add(new CstObjOrder(tdo));
                }
            }
        }

        // With no saved or passed orders, the list starts with one order built from the header.
        if (order != null && list.isEmpty()) {
            list.add(new CstObjOrder(order));
        }

        onViewInflated(view);

        progressBar = view.findViewById(R.id.pb_pay);
        totalText = view.findViewById(R.id.tv_total);
        payText = view.findViewById(R.id.tv_pay);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AdapterOrderListDoc(list, this, this);
        recyclerView.setAdapter(adapter);
        paymentSwitch = (CheckedTextView) view.findViewById(R.id.sw_payment);

        if (paymentSwitch != null) {
            // Same show condition as updateSwitchState; without it the switch gets no click
            // listener and stays hidden.
            if (isSaleConfig && !TextUtils.isEmpty(UtilsNetwork.getBankAccount().getId())) {
                paymentSwitch.setClickable(true);
                paymentSwitch.setOnClickListener(clickedView -> onPaymentToggled(clickedView));
                updateSwitchState();
            } else paymentSwitch.setVisibility(View.GONE);
        }
        return view;
    }


    /**
     * Checking turns the list into one unpaid non-cash order for the full header sum. An empty
     * list gets a new bank-account order; a single order takes the header sum and moves to the
     * bank account unless it already has one. With more orders only the next button changes, and
     * unchecking only re-enables it.
     */
    private void onPaymentToggled(View v) {
        CheckedTextView checkedTextView = (CheckedTextView) v;
        checkedTextView.toggle();

        if (checkedTextView.isChecked()) {// включаем-выключаем кнопку " Дальше "
            if (list.isEmpty()) {
                CstObjOrder rest = new CstObjOrder();
                rest.setSum(order.getSum());
                rest.setStatus(false);
                rest.setStore(UtilsNetwork.getBankAccount());
                rest.setCash(false);
                rest.setContragent(order.getContragent());
                rest.setOrderType(order.getOrderType());
                rest.setSource(order.getSource());
                rest.setBase(order.getBase());
                list.add(rest);
                updateTotals();
            } else if (list.size() == 1) { // с нулавыми оплатами будем работать только на одну позицию
                list.get(0).setSum(order.getSum());// перенос суммы со шпапки
                list.get(0).setStatus(false);
                if (((CstObjAccount) UtilsNetwork.getAccountMap().get(list.get(0).getStore().getId())).getAccountType().getType() != Enums.Accounts.BANK_ACCOUNT) {
                    list.get(0).setStore(UtilsNetwork.getBankAccount());
                    list.get(0).setCash(false);
                }
                updateTotals();
            }
            refreshList();
            adapter.setNextButtonEnabled(false);
        } else {
            adapter.setNextButtonEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        UtilsLog.logVerbose(TAG, "onResume()>>");
        // Reapplies the header sum each time the tab resumes, so a single order and the adapter
        // total match it.
        setAmount(order.getSum());
        updateTotals();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        UtilsLog.logCaller();
        super.onSaveInstanceState(outState);
        // Saves Bridged application state into a Bundle
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onItemClick(View v, int viewType, Object object) {
        // Only product items with a non-zero quantity reach the activity with code 105; after
        // detach the listener is null and the click is dropped.
        if(object instanceof CstObjProductToDoc) {
            if (((CstObjProductToDoc) object).getQty() != 0) {
                TypeSelect select = new TypeSelect(Enums.Selects.PRODUCT_DOC, object);
                if (listener != null) listener.onTypeSelected(105, select);
            }
        }
    }

    /**
     * Returns the field itself, so callers see and can change the fragment's live orders.
     */
    public ArrayList<CstObjOrder> getList() {
        return list;
    }

}
