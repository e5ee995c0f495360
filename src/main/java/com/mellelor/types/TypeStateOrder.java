/*
 * Turns a numeric order-state code into an Enums.StateOrders value, a string key and a resource
 * label, and orders instances by that code. Codes 1 to 4 have their own states and every other
 * number becomes NONE, whose code is stored as 0.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeStateOrder implements Serializable, Comparable<TypeStateOrder> {
    private int code;
    private Enums.StateOrders state;
    private String key;
    private String label;

    /**
     * Out-of-range input is normalised: new TypeStateOrder(7) ends up with state NONE and
     * getCode() 0, not 7.
     */
    public TypeStateOrder(int code) {
        this.code = code;
        switch (code) {
            case 1: {
                state = Enums.StateOrders.NEW;
                key = "order_new";
                label = App.getAppResources().getString(R.string.lbl_state_order_new);
                break;
            }
            case 2: {
                state = Enums.StateOrders.WORK;
                key = "order_work";
                label = App.getAppResources().getString(R.string.lbl_state_order_work);
                break;
            }
            case 3: {
                state = Enums.StateOrders.END;
                key = "order_end";
                label = App.getAppResources().getString(R.string.lbl_state_order_end);
                break;
            }
            case 4:{
                state = Enums.StateOrders.CANCEL;
                key = "order_cancel";
                label = App.getAppResources().getString(R.string.lbl_state_order_cancel);
                break;
            }
            default:{
                state = Enums.StateOrders.NONE;
                key = "order_none";
                label = App.getAppResources().getString(R.string.lbl_state_order_none);
                this.code = 0;
            }
        }
    }

    /**
     * Compares stored codes, so the order is NONE (0), NEW, WORK, END, CANCEL (4).
     */
    public int compareTo(TypeStateOrder state) {
        return code > state.code ? 1 : code < state.code ? -1 : 0;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
