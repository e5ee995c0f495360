package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjStore;

/**
 * <b>EXTENDED VIEW STORE</b><br>
 * <br>
 * This is the abstract extended view for handling store object.<br>
 * For all views that display information about stores, should extend this class.<br>
 * A store extended view allow you to keep reference on internal store object.<br>
 */

public abstract class ExtViewStore extends ExtendedView
{
    /**
     * The store related to this view
     */
    protected CstObjStore store;

    /**
     * Creates the store view - {@link ExtendedView#ExtendedView(Context, AttributeSet)}
     * @param context from view
     * @param set from view
     */
    public ExtViewStore(Context context, AttributeSet set)
    {
        super(context, set);
    }

    /**
     * Get the current set store object
     * @return the current store object
     */
    public CstObjStore getStore()
    {
        return store;
    }

    /**
     * Set the current store as a copy of the given object.<br>
     * <br>
     * @param store the store to copy
     */
    public void setStore(CstObjStore store)
    {
        this.store = new CstObjStore(store);
    }
}
