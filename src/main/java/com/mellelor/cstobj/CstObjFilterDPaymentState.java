/*
 * Filter over payment states, kept as a raw map from payment state to a selected flag. The shorter
 * constructors default to the PAYMENT_STATE filter type, a disabled state and an empty map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeStatePayment;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDPaymentState extends CstObjFilterParent {

    protected TreeMap paymentStates; // Карта для выбора состояния оплаты

    public CstObjFilterDPaymentState() {
        this(new TreeMap());
    } //Конструктор для первоначальной инициализации

    /**
     * Same instance as getPaymentStates, cast to a typed map without checking its entries; edits
     * through either change this filter.
     */
    @SuppressWarnings("unchecked")
    public TreeMap<TypeStatePayment, Boolean> getSelected() {
        return paymentStates;
    }

    public TreeMap getPaymentStates() {
        return paymentStates;
    }

    public void setPaymentStates(TreeMap paymentStates) {
        this.paymentStates = paymentStates;
    }

    public CstObjFilterDPaymentState(TreeMap paymentStates) {
        this(new TypeFilter(Enums.Filter.PAYMENT_STATE), paymentStates);
    }

    public CstObjFilterDPaymentState(TypeFilter filter, TreeMap paymentStates) {
        this(filter, Boolean.FALSE, paymentStates);
    }

    public CstObjFilterDPaymentState(TypeFilter filter, Boolean enabled, TreeMap paymentStates) {
        super(filter, enabled);
        this.paymentStates = paymentStates;
    }
}
