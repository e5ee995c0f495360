package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjAccount;

public abstract class ExtViewAccount extends ExtendedView {

    protected CstObjAccount account;

    public ExtViewAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjAccount getAccount() {
        return account;
    }

    /**
     * Stores a copy of the account to show the data for.
     *
     * @param account The account to show
     */
    public void setAccount(CstObjAccount account) {
        this.account = new CstObjAccount(account);
    }
}
