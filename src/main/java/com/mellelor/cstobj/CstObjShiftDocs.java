/*
 * Holds the totals for one document kind within a shift: a TypeDoc, a count, a sum and a discount
 * sum. CstObjShift filters these entries by getType().getDoc() to count sales and returns and to
 * add up sale discount sums.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums.Docs;
import com.mellelor.types.TypeDoc;

import org.json.JSONObject;

public class CstObjShiftDocs extends CstObjParrent {

	protected TypeDoc type;
	protected int count;
	protected double sum;
	protected double discountSum;
	
	public CstObjShiftDocs() {
		// The default kind is Docs.NONE, so CstObjShift's sale and return totals skip an entry
		// built this way.
		this(new TypeDoc(Docs.NONE), 0, 0.0, 0.0);
	}
	
	public CstObjShiftDocs(TypeDoc type, int count, double sum, double discountSum) {
		this.type = type;
		this.count = count;
		this.sum = sum;
		this.discountSum = discountSum;
	}
	
	public static CstObjShiftDocs fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		CstObjShiftDocs result = new CstObjShiftDocs();
		// The raw "type" string goes to TypeDoc, and a missing key passes "". Missing numbers
		// default to 0.
		result.setType(new TypeDoc(o.optString("type", "")));
		result.setCount(o.optInt("count", 0));
		result.setSum(o.optDouble("sum", 0));
		result.setDiscountSum(o.optDouble("discount_sum", 0));
		return result;
	}
	
	public int getCount() {
		return count;
	}

	public double getDiscountSum() {
		return discountSum;
	}

	public TypeDoc getType() {
		return type;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

	public void setDiscountSum(double discountSum) {
		this.discountSum = discountSum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public void setType(TypeDoc type) {
		this.type = type;
	}
}
