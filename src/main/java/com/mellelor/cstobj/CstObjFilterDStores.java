/*
 * Filter entry of the STORES kind whose raw TreeMap maps CstObjStore keys to Boolean selection
 * flags; getSelected, getStores and getMap all return that one map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDStores extends CstObjFilterParent {

    protected TreeMap map;

    public CstObjFilterDStores(){
        this(new TreeMap());
    }

    @SuppressWarnings("unchecked")
    public TreeMap<CstObjStore, Boolean> getSelected() {
        return map;
    }

    public TreeMap<CstObjStore, Boolean> getStores() {
        return getSelected();
    }

    public TreeMap getMap() {
        return map;
    }

    public void setMap(TreeMap map) {
        this.map = map;
    }

    public CstObjFilterDStores(TreeMap map){
        this(new TypeFilter(Enums.Filter.STORES),map);
    }

    public CstObjFilterDStores(TypeFilter filter, TreeMap map){
        this(filter,false,map);
    }

    public CstObjFilterDStores(TypeFilter filter, Boolean enabled, TreeMap map){
        super(filter,enabled);

        this.map = map;
    }

    /**
     * Passes along the source's filter and map references, so the copy and the original share one
     * TreeMap and one TypeFilter.
     */
    public CstObjFilterDStores(CstObjFilterDStores stores) {
        this(stores.filter, stores.enabled,stores.map);
    }
}
