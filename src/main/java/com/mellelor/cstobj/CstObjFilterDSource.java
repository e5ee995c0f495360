/*
 * Filter entry of the SOURCE kind that holds a raw TreeMap from TypeOrderSource keys to Boolean
 * selection flags. Each constructor chains down to the last one, so a new instance starts disabled
 * with an empty map unless a map is given.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;
import com.mellelor.types.TypeOrderSource;

import java.util.TreeMap;

public class CstObjFilterDSource extends CstObjFilterParent {

    protected TreeMap map;

    public CstObjFilterDSource(){
        this(new TreeMap());
    }

    public TreeMap<TypeOrderSource, Boolean> getMap() {
        return map;
    }

    public void setMap(TreeMap map) {
        this.map = map;
    }

    public CstObjFilterDSource(TreeMap map){
        this(new TypeFilter(Enums.Filter.SOURCE),map);
    }

    public CstObjFilterDSource(TypeFilter filter, TreeMap map){
        this(filter,false,map);
    }

    public CstObjFilterDSource(TypeFilter filter, Boolean enabled, TreeMap map){
        super(filter,enabled);

        this.map = map;
    }
}
