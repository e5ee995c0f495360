/*
 * Filter entry of the STATUS kind whose raw TreeMap maps TypeStatus keys to Boolean selection
 * flags. getSelected, getStatuses and getMap all return the same map object, so a change made
 * through one is seen through the others.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeStatus;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDStatus extends CstObjFilterParent {

    /**
     * A TreeMap built without a comparator needs keys that are mutually Comparable, or put throws
     * ClassCastException.
     */
    protected TreeMap map;

    public CstObjFilterDStatus(){
        this(new TreeMap());
    }

    @SuppressWarnings("unchecked")
    public TreeMap<TypeStatus, Boolean> getSelected() {
        return map;
    }

    public TreeMap<TypeStatus, Boolean> getStatuses() {
        return getSelected();
    }

    public TreeMap<TypeStatus, Boolean> getMap() {
        return map;
    }

    public void setMap(TreeMap map) {
        this.map = map;
    }

    public CstObjFilterDStatus(TreeMap map){
        this(new TypeFilter(Enums.Filter.STATUS),map);
    }

    public CstObjFilterDStatus(TypeFilter filter, TreeMap map){
        this(filter,false,map);
    }

    public CstObjFilterDStatus(TypeFilter filter, Boolean enabled, TreeMap map){
        super(filter,enabled);

        this.map = map;
    }
}
