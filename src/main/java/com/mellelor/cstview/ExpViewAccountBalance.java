/*
 * Expandable account row that shows the current balance, lets the user enter a new one and charts
 * 31 days of balance, income or outcome. setAccount stores the account, fills the balance views
 * and starts loadHistory. loadHistory asks the server for history and, in its callback, rebuilds
 * three day-keyed series, showing the one picked in chartSpinner. The expanded layout is inflated
 * on the first toggle, and the spinner switches series without reloading. saveData parses the edit
 * field into the account, reports the save start and toggles.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.collection.LongSparseArray;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpViewAccountBalance extends ExpViewAccount {
	private TextView balanceView;
	private AppCompatEditText balanceEdit;
	private CSChartView chart;
	private Spinner chartSpinner;
	
	/**
	 * One entry per day, keyed by that day's local midnight in millis. All three series are
	 * rebuilt on every loadHistory.
	 */
	private LongSparseArray balanceHistory = new LongSparseArray();
	private LongSparseArray incomeHistory = new LongSparseArray();
	private LongSparseArray outcomeHistory = new LongSparseArray();

	public ExpViewAccountBalance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		balanceView = findViewById(R.id.col_tv_balance);
		// chartSpinner and chart are used without null checks here and in loadHistory, so every
		// layout this view binds must contain them.
		chartSpinner = findViewById(R.id.col_sp_chartIndex);
		chartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position 0 charts balance, 1 income and 2 outcome; any other position falls back
				// to balance.
				switch (i) {
					case 0:
						chart.setData(balanceHistory);
						break;
					case 1:
						chart.setData(incomeHistory);
						break;
					case 2:
						chart.setData(outcomeHistory);
						break;
					default:
						chart.setData(balanceHistory);
						break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			
			}
		});
		
		
		chart = findViewById(R.id.col_chart_revenue   );
		chart.setValueUnit(UtilsStatic.getCurrency());
		
		balanceEdit = findViewById(R.id.exp_et_balance);
		// Next and Done on the balance field save the typed value, like the shared editor hook in
		// ExpView.
		if (balanceEdit != null) balanceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					saveData();
					return true;
				}
				return false;
			}
		});
		
		initButtons();
	}
	
	private void loadHistory() {
		balanceHistory.clear();
		incomeHistory.clear();
		outcomeHistory.clear();
		
		// The start is local midnight 30 days before now. With the inclusive loop below, this
		// gives 31 daily points from that day through today.
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(UtilsTimeProvider.now());
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		startCalendar.add(Calendar.DAY_OF_MONTH, -30);
		
		// The request start is sent in seconds, matching the seconds-based point values read back
		// from the entries.
		long start = UtilsConverter.millisToSeconds(startCalendar.getTimeInMillis());
		long finish = UtilsConverter.millisToSeconds(UtilsTimeProvider.now());
		
		UtilsHttpHelper.getAccountBalanceHistory(account.getId(), start, finish, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String error) {
				UtilsLog.log(Log.ERROR, error);
				LibErrors.dispatchErrorMessage(error, null);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				// A missing response or a false status dispatches the server error code (0 when
				// there is no response) and leaves the chart as it was.
				if (response == null || !response.optBoolean("status", false)) {
					int error = response!=null? response.optInt("error", 0) : 0;
					LibErrors.dispatchError(error, null);
					return;
				}
				
				JSONObject data = response.optJSONObject("data");
				if (data == null) return;
				
				JSONArray entries = data.optJSONArray("data");
				if (entries == null) return;
				
				Calendar iterateCalendar = Calendar.getInstance();
				// Balance carries across days: it starts at start_balance and is replaced only on
				// days with an entry. Income and outcome reset to 0 each day.
				double startBalance = data.optDouble("start_balance", 0f);
				double balance=startBalance, income, outcome;
				
				int count = entries.length();
				
				// One point per day; a day without an entry keeps the previous balance
				for (int i=0;i<=30;i++) {
					income = 0; outcome = 0;
					
					// For each of the 31 days, all entries are scanned for the first whose point,
					// read as seconds, falls on the same calendar day in the device time zone.
					// Later entries for that day are ignored.
					for(int j=0;j<count;j++) {
						JSONObject entry = entries.optJSONObject(j);
						if (entry == null) continue;
						
						long iterateStamp = entry.optLong("point", 0) * 1000l;
						iterateCalendar.setTimeInMillis(iterateStamp);
						
						int iterateDay = iterateCalendar.get(Calendar.DATE);
						int iterateMonth = iterateCalendar.get(Calendar.MONTH);
						int iterateYear = iterateCalendar.get(Calendar.YEAR);
						
						if (iterateDay != startCalendar.get(Calendar.DATE) || iterateMonth != startCalendar.get(Calendar.MONTH) || iterateYear != startCalendar.get(Calendar.YEAR)) continue;
						
						balance = entry.optDouble("balance", 0f);
						income = entry.optDouble("income", 0f);
						// Outcome is kept as an absolute value, so an entry of -50 charts as 50.
						outcome = Math.abs(entry.optDouble("outcome", 0f));
						break;
					}
					
					balanceHistory.append(startCalendar.getTimeInMillis(), balance);
					incomeHistory.append(startCalendar.getTimeInMillis(), income);
					outcomeHistory.append(startCalendar.getTimeInMillis(), outcome);
					
					// Moving startCalendar forward makes it the day being matched on the next
					// pass. After 31 passes it points past today.
					startCalendar.add(Calendar.DATE, 1);
				}
				
				// Shows the balance carried to the last day: the value of the final day that had
				// an entry, or start_balance if no day matched.
				balanceView.setText(UtilsConverter.formatCurrencyDigits(balance, 2));
				
				// Redraws whichever series the spinner currently selects, so a reload keeps the
				// user's choice.
				switch (chartSpinner.getSelectedItemPosition()) {
					case 0:
						chart.setData(balanceHistory);
						break;
					case 1:
						chart.setData(incomeHistory);
						break;
					case 2:
						chart.setData(outcomeHistory);
						break;
					default:
						chart.setData(balanceHistory);
						break;
				}
			}
		});
	}
	
	@Override
	protected void saveData() {
		// A blank or unparsable field logs the stack trace and saves nothing; the editor stays open.
		double balance = 0f;
		
		try {
			balance = Double.valueOf(String.valueOf(balanceEdit.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		account.setBalance(balance);
		savedListener.onSaveStarted();
		toggleExpanded();
	}
	
	@Override
	protected boolean toggleExpanded() {
		if (expandedLayout.getChildCount() == 0) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_account_balance_open, expandedLayout, false);
			expandedLayout.addView(view);
			
			initViews();
		}
		// This setAccount also starts a new history request, so each toggle reloads the chart.
		setAccount(account);
		
		// Focus is cleared before the layouts swap, so the field does not keep focus while it is
		// being hidden or shown.
		if (balanceEdit != null) balanceEdit.clearFocus();
		
		super.toggleExpanded();
		return expanded;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
		// An account set before inflation is applied now that the balance views are bound, which
		// also starts its history load.
		if (account != null) setAccount(account);
	}
	
	@Override
	public void setAccount(CstObjAccount account) {
		this.account = new CstObjAccount(account);
		
		if (balanceView != null) balanceView.setText(UtilsConverter.formatCurrency(this.account.getBalance()));
		if (balanceEdit != null) balanceEdit.setText(UtilsConverter.formatFixedBoxed(this.account.getBalance(), 2));
		
		// Every setAccount call starts a server request; the callback refills the series and views
		// whenever it returns.
		loadHistory();
	}
	
	
}
