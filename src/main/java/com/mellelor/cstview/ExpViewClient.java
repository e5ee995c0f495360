/*
 * Base for expandable views that edit a client: it keeps the CstObjClient being shown, which
 * setClient replaces with one built from the given data and which subclasses override to refresh
 * their widgets.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjClient;

public abstract class ExpViewClient extends ExpView {

    protected CstObjClient client;

    public ExpViewClient(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CstObjClient getClient() {
        return this.client;
    }

    public void setClient(CstObjClient data) {
        this.client = new CstObjClient(data);
    }

}
