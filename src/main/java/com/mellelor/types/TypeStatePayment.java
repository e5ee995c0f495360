/*
 * Turns a payment-state code into an Enums.StatePayments value, key and resource label, and orders
 * instances by code. Only code 2 means no payment; every other code becomes PAYMENT with code 1.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeStatePayment implements Serializable, Comparable<TypeStatePayment> {
    private int code;
    private Enums.StatePayments state;
    private String key;
    private String label;

    public TypeStatePayment(int code) {
        this.code = code;
        switch (code) {
            // Grouping case 1 with default means a code of 0 or 5 is stored as 1.
            case 1:
            default: {
                state = Enums.StatePayments.PAYMENT;
                key = "payment";
                label = App.getAppResources().getString(R.string.lbl_document_payment);
                this.code = 1;
                break;
            }
            case 2: {
                state = Enums.StatePayments.NO_PAYMENT;
                key = "no_payment";
                label = App.getAppResources().getString(R.string.lbl_document_no_payment);
                break;
            }
        }
    }

    /**
     * PAYMENT (1) sorts before NO_PAYMENT (2).
     */
    public int compareTo(TypeStatePayment state) {
        return code > state.code ? 1 : code < state.code ? -1 : 0;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the int code, the same as getCode().
     */
    public int getState() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
