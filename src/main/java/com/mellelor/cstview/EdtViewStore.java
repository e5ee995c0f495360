/*
 * Base for form rows that show a store: subclasses read the store field, which stays null until
 * setStore saves a copy of the given store.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjStore;

public abstract class EdtViewStore extends EditableView {

    protected CstObjStore store;
    
    public EdtViewStore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjStore getStore() {
        return store;
    }

    public void setStore(CstObjStore store) {
        // Keeps a copy so edits made elsewhere to the passed store do not change this view.
        this.store = new CstObjStore(store);
    }
}
