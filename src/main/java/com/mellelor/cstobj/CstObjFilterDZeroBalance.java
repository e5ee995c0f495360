/*
 * Filter entry of the ZERO_BALANCE kind holding one ZeroBalance mode; the no-argument chain gives
 * a disabled filter set to SHOW_ZERO.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDZeroBalance extends CstObjFilterParent {

    /**
     * As CstObjFilterValidator reads them, HIDE_ZERO keeps positive totals, SHOW_ZERO keeps totals
     * at or below zero, and SHOW_MIN keeps totals at or below a non-negative minimum.
     */
    public enum ZeroBalance {
        HIDE_ZERO,
        SHOW_ZERO,
        SHOW_MIN,
    }

    private ZeroBalance balance;

    public CstObjFilterDZeroBalance(){
        this(ZeroBalance.SHOW_ZERO);
    }

    public ZeroBalance getBalance() {
        return balance;
    }

    public void setBalance(ZeroBalance balance) {
        this.balance = balance;
    }

    public CstObjFilterDZeroBalance(ZeroBalance balance){
        this(new TypeFilter(Enums.Filter.ZERO_BALANCE), balance, false);
    }

    public CstObjFilterDZeroBalance(TypeFilter filter, ZeroBalance balance, boolean enabled){
        super(filter,enabled);

        this.balance = ZeroBalance.HIDE_ZERO;

        this.balance = balance;
    }

    public CstObjFilterDZeroBalance(CstObjFilterDZeroBalance zeroBalance) {
        this(zeroBalance.filter, zeroBalance.balance,zeroBalance.enabled);
    }

}
