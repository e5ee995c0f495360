/*
 * Holds the totals for one payment group in a shift. Unlike orders, the cash field is kept as a
 * string. fromJson defaults missing strings to "" and missing numbers to 0.
 */
package com.mellelor.cstobj;

import org.json.JSONObject;

public class CstObjShiftPayments extends CstObjParrent {

	protected String type;
	protected String cash;
	protected int count;
	protected double sum;
	
	public CstObjShiftPayments() {
		this("", "", 0, 0.0);
	}
	
	public CstObjShiftPayments(String type, String cash, int count, double sum) {
		this.type = type;
		this.cash = cash;
		this.count = count;
		this.sum = sum;
	}
	
	public static CstObjShiftPayments fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		CstObjShiftPayments result = new CstObjShiftPayments();
		result.setType(o.optString("type", ""));
		result.setCash(o.optString("cash", ""));
		result.setCount(o.optInt("count", 0));
		result.setSum(o.optDouble("sum", 0));
		return result;
	}
	
	public void setCash(String cash) {
		this.cash = cash;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setSum(double sum) {
		this.sum = sum;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
