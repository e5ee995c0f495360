/*
 * Abstract base for expandable views that edit a CstObjOrder. It keeps the order, and reapplyOrder
 * runs setOrder again so that a subclass override redraws its views from the stored order.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjOrder;

public abstract class ExpViewOrder extends ExpView {

    protected CstObjOrder order;

    public ExpViewOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjOrder getOrder() {
        return order;
    }

    /**
     * Переустанавливаем значение заказа
     */
    public void reapplyOrder() {
        if (order != null) setOrder(order);
    }

    public void setOrder(CstObjOrder order) {
        this.order = new CstObjOrder(order);
    }
}
