/*
 * Base for rows that edit one field of an order: setOrder stores a copy of the given order, which
 * subclasses update and getOrder returns.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjOrder;

/*
ancestors:      EditableView
child:          EdtViewOrderDate
 */
public abstract class EdtViewOrder extends EditableView {

    protected CstObjOrder order;


    public EdtViewOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //   getters & setters
    public CstObjOrder getOrder() {
        return order;
    }

    public void setOrder(CstObjOrder order) {
        this.order = new CstObjOrder(order);
    }
}
