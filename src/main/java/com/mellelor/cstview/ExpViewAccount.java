/*
 * Abstract ExpView base that holds the account being edited. setAccount stores a new CstObjAccount
 * constructed from the given one.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjAccount;

public abstract class ExpViewAccount extends ExpView {
    protected CstObjAccount account;

    public ExpViewAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjAccount getAccount() { return account; }
    public void setAccount(CstObjAccount account) {
        this.account = new CstObjAccount(account);
    }
}
