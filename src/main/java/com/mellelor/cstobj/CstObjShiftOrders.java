/*
 * Holds the totals for one order group in a shift: a type string, a cash flag, a source number
 * wrapped in TypeOrderSource, a count and a sum. CstObjShift matches the type against "debit" and
 * "credit" and the source number against 100 and 201.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeOrderSource;

import org.json.JSONObject;

public class CstObjShiftOrders extends CstObjParrent {

	protected String type;
	protected boolean cash;
	protected TypeOrderSource source;
	protected int count;
	protected double sum;
	
	public CstObjShiftOrders() {
		this("", true, new TypeOrderSource(0), 0, 0.0);
	}
	
	public CstObjShiftOrders(String type, boolean cash, TypeOrderSource source, int count, double sum) {
		this.type = type;
		this.cash = cash;
		this.source = source;
		this.count = count;
		this.sum = sum;
	}
	
	public static CstObjShiftOrders fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		CstObjShiftOrders result = new CstObjShiftOrders();
		result.setType(o.optString("type", ""));
		// A missing "cash" key counts as cash, so such orders go into the cash totals and the
		// debit or credit totals.
		result.setCash(o.optBoolean("cash", true));
		// fromJson always sets a source, TypeOrderSource(0) when the key is missing. A null source
		// can only come from setSource(null).
		result.setSource(new TypeOrderSource(o.optInt("source", 0)));
		result.setCount(o.optInt("count", 0));
		result.setSum(o.optDouble("sum", 0));
		return result;
	}
	
	public TypeOrderSource getSource() {
		return source;
	}

	public double getSum() {
		return sum;
	}

	public String getType() {
		return type;
	}

	public boolean isCash() {
		return cash;
	}

	public void setCash(boolean cash) {
		this.cash = cash;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setSource(TypeOrderSource source) {
		this.source = source;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public void setType(String type) {
		this.type = type;
	}
}
