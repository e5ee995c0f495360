/*
 * Filter entry of the STORE kind that holds one CstObjStore, a raw list of items and an exclude
 * flag. The shorter constructors chain down to a disabled filter with no store and an empty list,
 * keeping whatever exclude value was passed in.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.ArrayList;

public class CstObjFilterDStore extends CstObjFilterParent {

    protected CstObjStore store;
    protected ArrayList items;
    protected boolean exclude;

    /**
     * Defaults exclude to false.
     */
    public CstObjFilterDStore(){
        this(false);
    }

    public CstObjStore getStore() {
        return store;
    }

    public String getStoreName() {
        return store != null ? store.getId() : null;
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Treats a null list the same as an empty one, so callers need no separate null check.
     */
    public boolean isItemsEmpty() {
        return items == null || items.isEmpty();
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setStore(CstObjStore store) {
        this.store = store;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public CstObjFilterDStore(boolean exclude){
        this(new TypeFilter(Enums.Filter.STORE),exclude);
    }

    public CstObjFilterDStore(TypeFilter filter, boolean exclude){
        this(filter, false, exclude, null,new ArrayList());
    }

    public CstObjFilterDStore(TypeFilter filter, boolean enabled, boolean exclude, CstObjStore store, ArrayList items){
        super(filter,enabled);

        this.store = store;
        this.items = items;
        this.exclude = exclude;
    }
}
