/*
 * Holds one shift's summary as parsed from JSON: open and close times, the store, register and
 * staff links, the device, opening and closing money, and lists of document, order and payment
 * totals. fromJson builds the object through the id constructor and setters, then works out cash
 * debit and credit totals once from the parsed orders. Report getters sum the orders list by
 * source number 100 or 201 and by cash flag, or the docs list by document kind. Many getters
 * further down are only other names for these. setRegister, setStore and setStaff also overwrite
 * the matching id field, so the order of setter calls matters.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums.Docs;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CstObjShift extends CstObjParrent {

	/**
	 * Times are in seconds: formatPeriod multiplies them by 1000 to get milliseconds. A null
	 * closeTime leaves the end of the formatted period blank.
	 */
	protected Long openTime;
	protected Long closeTime;
	
	protected String storeId;
	protected CstObjStore store;
	
	protected String registerId;
	protected CstObjRegister register;
	
	protected String userId;
	protected CstObjStaff staff;
	
	protected CstObjShiftDevice device;
	
	/**
	 * These are boxed so that null can mean "not given". Both stay null when JSON has no "data"
	 * object, or when the key inside it is missing or null.
	 */
	protected Double openMoney;
	protected Double closeMoney;
	
	protected int number;
	
	protected double debitTotal;	// sum of cash orders of type "debit"
	protected double creditTotal;	// sum of cash orders of type "credit"

	/**
	 * The raw lists hold CstObjShiftDocs, CstObjShiftOrders and CstObjShiftPayments in that order.
	 * Each getter casts the list to its element type while looping, so an element of another type
	 * throws ClassCastException there.
	 */
	protected ArrayList docs;
	protected ArrayList orders;
	protected ArrayList payments;
	
	public CstObjShift() {
		this("");
	}
	
	/**
	 * Passes the lists and linked objects on as they are, so the copy shares them with the source:
	 * adding an order to one list shows in both shifts.
	 */
	public CstObjShift(CstObjShift c) {
		this(c.id, c.registerId, c.register, c.storeId, c.store, c.device, c.openTime, c.closeTime, c.number, 
				c.docs, c.orders, c.payments, 
				c.userId, c.staff, c.openMoney, c.debitTotal, c.creditTotal, c.closeMoney);
	}
	
	/**
	 * Gives an open shift: empty ids, no linked store, register or staff, a fresh default device,
	 * openTime set to now, no close time, empty lists, zero totals and null money.
	 */
	public CstObjShift(String id) {
		this(id, "", null, "", null, new CstObjShiftDevice(), 
				Long.valueOf(UtilsTimeProvider.getNowSeconds()), null, 0, new ArrayList(), new ArrayList(), new ArrayList(),
				"", null,
				null, 0.0, 0.0, null);
		
	}

	public CstObjShift(String id, String registerId, CstObjRegister register, String storeId, CstObjStore store, CstObjShiftDevice device, Long openTime, Long closeTime, int number, 
			ArrayList docs, ArrayList orders, ArrayList payments, 
			String userId, CstObjStaff staff,
			Double openMoney, double debitTotal, double creditTotal, Double closeMoney) {
		
		super(id, "");
		
		this.registerId = registerId;
		this.register = register;
		this.storeId = storeId;
		this.store = store;
		
		this.device = device;
		
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.number = number;
		this.docs = docs;
		this.orders = orders;
		this.payments = payments;
		this.userId = userId;
		this.staff = staff;
		this.openMoney = openMoney;
		this.debitTotal = debitTotal;
		this.creditTotal = creditTotal;
		this.closeMoney = closeMoney;
	}
	
	public static CstObjShift fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		// Starting from the id constructor sets openTime to now, but the "open" step below always
		// replaces it.
		CstObjShift result = new CstObjShift(o.optString("_id", ""));
		// setRegister(null) also clears registerId, so the id from "_register" has to be set after
		// it.
		result.setRegister(null);
		result.setRegisterId(o.optString("_register", ""));
		
		// setStore copies the embedded store's id into storeId. The next line then replaces it
		// with "_store", so a missing or null "_store" leaves storeId empty even when a store
		// object was parsed.
		result.setStore(CstObjStore.fromJson(o.optJSONObject("store")));
		result.setStoreId(o.isNull("_store") ? "" : o.optString("_store", ""));
		
		// A missing "device" object makes the device null, replacing the default one made by the
		// constructor.
		result.setDevice(CstObjShiftDevice.fromJson(o.optJSONObject("device")));
		
		// isNull is true both for a missing key and for a JSON null. In either case the time
		// becomes null, not 0 and not "now".
		result.setOpenTime(o.isNull("open") ? null : Long.valueOf(o.optLong("open", 0)));
		result.setCloseTime(o.isNull("closed") ? null : Long.valueOf(o.optLong("closed", 0)));
		result.setNumber(o.optInt("number", 0));
		
		// Elements that are not objects give null from optJSONObject. The item parser then returns
		// null and the element is skipped, so the list may be shorter than the JSON array.
		ArrayList docsList = new ArrayList(); 
		JSONArray jsonDocs = o.optJSONArray("docs");
		if (jsonDocs != null) {
			int docsLength = jsonDocs.length();
			for (int i = 0; i < docsLength; i++) {
				CstObjShiftDocs doc = CstObjShiftDocs.fromJson(jsonDocs.optJSONObject(i));
				if (doc != null) docsList.add(doc);
			}
		}
		result.setDocs(docsList);
		
		ArrayList ordersList = new ArrayList(); 
		JSONArray jsonOrders = o.optJSONArray("orders");
		if (jsonOrders != null) {
			int ordersLength = jsonOrders.length();
			for (int i = 0; i < ordersLength; i++) {
				CstObjShiftOrders s = CstObjShiftOrders.fromJson(jsonOrders.optJSONObject(i));
				if (s != null) ordersList.add(s);
			}
		}
		result.setOrders(ordersList);
		
		ArrayList paymentsList = new ArrayList(); 
		JSONArray jsonPayments = o.optJSONArray("payments");
		if (jsonPayments != null) {
			int paymentsLength = jsonPayments.length();
			for (int i = 0; i < paymentsLength; i++) {
				CstObjShiftPayments s = CstObjShiftPayments.fromJson(jsonPayments.optJSONObject(i));
				if (s != null) paymentsList.add(s);
			}
		}
		result.setPayments(paymentsList);
		
		// setStaff(null) blanks userId, so "_user" is read after it, the same way as the register
		// id.
		result.setStaff(null);
		result.setUserId(o.optString("_user", ""));
		
		JSONObject jsonData = o.optJSONObject("data");
		if (jsonData != null) {
			result.setOpenMoney(jsonData.isNull("open_money") ? null : Double.valueOf(jsonData.optDouble("open_money", 0)));
			result.setCloseMoney(jsonData.isNull("close_money") ? null : Double.valueOf(jsonData.optDouble("close_money", 0)));
		}
		
		// The totals are computed only here. Calling setOrders later does not refresh them.
		// Example: cash debit 50, cash debit 20, non-cash debit 30 and cash credit 10 give
		// debitTotal 70 and creditTotal 10.
		double debitTotal = 0.0;
		for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)ordersList) {
			if (!s.isCash()) continue;
			if (!TextUtils.equals(s.getType(), "debit")) continue;
				
			debitTotal += s.getSum();
		}
		result.setDebitTotal(debitTotal);
		
		double creditTotal = 0.0;
		for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)ordersList) {
			if (!s.isCash()) continue;
			if (!TextUtils.equals(s.getType(), "credit")) continue;
				
			creditTotal += s.getSum();
		}
		result.setCreditTotal(creditTotal);
		
		return result;
	}
	
	public double getCreditTotal() {
		return creditTotal;
	}

	public double getDebitTotal() {
		return debitTotal;
	}

	public Double getCloseMoney() {
		return closeMoney;
	}

	public Double getOpenMoney() {
		return openMoney;
	}

	public Long getOpenTime() {
		return openTime;
	}

	public CstObjRegister getRegister() {
		return register;
	}

	public String getRegisterId() {
		return registerId;
	}

	/**
	 * Returns "" while no register object is set. fromJson always leaves it null, so a parsed
	 * shift has no name until setRegister is called.
	 */
	public String getRegisterName() {
		if (register != null) return register.getName();
		return "";
	}

	/**
	 * Counts cash and non-cash orders together. Example: source-100 sums of 500 and source-201
	 * sums of 80 give 420.
	 */
	public double getNetSalesDiff() {
		return (sumSource100Orders() - sumSource201Orders());
	}

	public String getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		if (store != null) return store.getName();
		return "";
	}

	/**
	 * Adds each SALE document's discountSum, not its sum. Documents of any other kind are ignored,
	 * and a null docs list gives 0.
	 */
	public double getSaleSum() {
		double result = 0.0;
		
		if (docs != null) {
			for (CstObjShiftDocs s : (ArrayList<CstObjShiftDocs>)docs) {
				if (s.getType().getDoc() != Docs.SALE) continue;					
				result += s.getDiscountSum();
			}
		}
		
		return result;
	}
	
	public int getNumber() {
		return number;
	}
	
	public Long getCloseTime() {
		return closeTime;
	}

	/**
	 * Adds the count field of RETURN_SALE documents, so the result counts the documents those
	 * entries hold, not the entries themselves.
	 */
	public int getReturnSaleCount() {
		int result = 0;
		
		if (docs != null) {
			for (CstObjShiftDocs s : (ArrayList<CstObjShiftDocs>)docs) {
				switch (s.getType().getDoc()) {
					case RETURN_SALE:
						result += s.getCount();
						break;
						
					default: break;
				}
			}
		}
		
		return result;
	}

	public int getSaleCount() {
		int result = 0;
		
		if (docs != null) {
			for (CstObjShiftDocs s : (ArrayList<CstObjShiftDocs>)docs) {
				switch (s.getType().getDoc()) {
					case SALE:
						result += s.getCount();
						break;
						
					default: break;
				}
			}
		}
		
		return result;
	}
	
	public String getStaffName() {
		if (staff != null) return staff.getName();
		return "";
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The result always contains " - ". A null time leaves its side empty, for example "<open> - "
	 * while the shift has no close time. Uses the default time zone of Calendar.getInstance().
	 */
	public String formatPeriod(DateFormat dateFormatter) {
		Calendar calendar = Calendar.getInstance();
		
		StringBuilder result = new StringBuilder();
		
		if (openTime != null) {
			calendar.setTimeInMillis(openTime * 1000L);
			result.append(dateFormatter.format(calendar.getTime()));
		}
		
		result.append(" - ");
		
		if (closeTime != null) {
			calendar.setTimeInMillis(closeTime * 1000L);
			result.append(dateFormatter.format(calendar.getTime()));
		}
		
		return result.toString();
	}
	
	/**
	 * Orders with a null source are skipped. The cash and non-cash versions for the same source
	 * add up to the all-orders version: cash 300 plus non-cash 200 gives sumSource100Orders 500.
	 */
	public double sumSource100CashOrders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				if (!s.isCash()) continue;
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 100) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	public double sumSource100NonCashOrders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				if (s.isCash()) continue;
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 100) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	public double sumSource100Orders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 100) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	public double sumSource201CashOrders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				if (!s.isCash()) continue;
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 201) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	public double sumSource201NonCashOrders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				if (s.isCash()) continue;
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 201) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	public double sumSource201Orders() {
		double result = 0.0;
		
		if (orders != null) {
			for (CstObjShiftOrders s : (ArrayList<CstObjShiftOrders>)orders) {
				TypeOrderSource ord = s.getSource();
				if (ord == null) continue;
				if (ord.getNumber() != 201) continue;
				result += s.getSum();
			}
		}
		
		return result;
	}

	/**
	 * This method and those down to getCountReturnSales only forward to the methods above under
	 * other names; they add no logic of their own.
	 */
	public Double getMoneyStart() {
		return getOpenMoney();
	}

	public Double getMoneyEnd() {
		return getCloseMoney();
	}

	public double getMoneyDebit() {
		return getDebitTotal();
	}

	public double getMoneyCredit() {
		return getCreditTotal();
	}

	public Long getCloseDate() {
		return getCloseTime();
	}

	public String getStaffId() {
		return getUserId();
	}

	public String getLabel() {
		return getRegisterName();
	}

	public String getInfo(DateFormat dateFormatter) {
		return formatPeriod(dateFormatter);
	}

	public boolean isStoreMissing() {
		return isStoreEmpty();
	}

	public boolean isRegisterMissing() {
		return isRegisterEmpty();
	}

	public boolean isStaffMissing() {
		return isStaffEmpty();
	}

	public double getRevenue() {
		return getNetSalesDiff();
	}

	public double getSumSales() {
		return sumSource100Orders();
	}

	public double getCashSales() {
		return sumSource100CashOrders();
	}

	public double getCardSales() {
		return sumSource100NonCashOrders();
	}

	public double getSumReturnSales() {
		return sumSource201Orders();
	}

	public double getCashReturnSales() {
		return sumSource201CashOrders();
	}

	public double getCardReturnSales() {
		return sumSource201NonCashOrders();
	}

	public double getSumDiscounts() {
		return getSaleSum();
	}

	public int getCountSales() {
		return getSaleCount();
	}

	public int getCountReturnSales() {
		return getReturnSaleCount();
	}

	/**
	 * True when there is no register object or its id is empty. This can be true while registerId
	 * is set, as it is after fromJson.
	 */
	public boolean isRegisterEmpty() {
		return (register == null || TextUtils.isEmpty(register.getId()));
	}

	public boolean isStaffEmpty() {
		return (staff == null || TextUtils.isEmpty(staff.getId()));
	}

	public boolean isStoreEmpty() {
		return (store == null || TextUtils.isEmpty(store.getId()));
	}
	
	public void setCloseTime(Long closeTime) {
		this.closeTime = closeTime;
	}
	
	public void setDevice(CstObjShiftDevice device) {
		this.device = device;
	}

	public void setDocs(ArrayList docs) {
		this.docs = docs;
	}

	public void setCreditTotal(double creditTotal) {
		this.creditTotal = creditTotal;
	}

	public void setDebitTotal(double debitTotal) {
		this.debitTotal = debitTotal;
	}

	public void setCloseMoney(Double closeMoney) {
		this.closeMoney = closeMoney;
	}

	public void setOpenMoney(Double openMoney) {
		this.openMoney = openMoney;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setOpenTime(Long openTime) {
		this.openTime = openTime;
	}

	public void setOrders(ArrayList orders) {
		this.orders = orders;
	}

	public void setPayments(ArrayList payments) {
		this.payments = payments;
	}

	/**
	 * Keeps registerId equal to the register's id, or "" for null. A later setRegisterId call can
	 * make the two disagree.
	 */
	public void setRegister(CstObjRegister register) {
		this.register = register;
		if (this.register != null) {
			this.setRegisterId(register.getId());
		} else {
			this.setRegisterId("");
		}
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}

	public void setStore(CstObjStore store) {
		this.store = store;
		if (this.store != null) {
			this.setStoreId(store.getId());
		} else {
			this.setStoreId("");
		}
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setStaff(CstObjStaff staff) {
		this.staff = staff;
		if (this.staff != null) {
			this.setUserId(staff.getId());
		} else {
			this.setUserId("");
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
