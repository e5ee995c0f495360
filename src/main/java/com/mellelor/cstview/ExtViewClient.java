/*
 * Base for views bound to one client; it keeps a copy made by the CstObjClient copy constructor,
 * and subclasses override setClient to start their own loading.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjClient;

public abstract class ExtViewClient extends ExtendedView {

    protected CstObjClient client;

    public ExtViewClient(Context context, AttributeSet attrs) { super(context, attrs); }

    public CstObjClient getClient() { return client; }

    public void setClient(final CstObjClient client) { this.client = new CstObjClient(client); }
}
