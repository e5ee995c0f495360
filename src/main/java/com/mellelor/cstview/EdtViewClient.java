/*
 * Adds a client slot to the editable row. The base setter stores the given reference without
 * copying; subclasses override it to copy the client and redraw.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjClient;

public abstract class EdtViewClient extends EditableView {

    protected CstObjClient client;

    public EdtViewClient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjClient getClient() {
        return client;
    }

    public void setClient(CstObjClient client) {
        this.client = client;
    }
}
