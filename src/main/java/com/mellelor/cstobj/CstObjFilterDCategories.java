/*
 * Filter over categories held in a raw Map. Its default chain uses the CATEGORY filter type, a
 * disabled state and an empty TreeMap. setCategories and the constructors accept any Map
 * implementation.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.Map;
import java.util.TreeMap;

public class CstObjFilterDCategories extends CstObjFilterParent {
    protected Map categories;

    public CstObjFilterDCategories() {
        this(new TreeMap());
    }


    public Map getCategories() {
        return categories;
    }

    public void setCategories(Map categories) {
        this.categories = categories;
    }

    public CstObjFilterDCategories(Map categories) {
        this(new TypeFilter(Enums.Filter.CATEGORY), categories);
    }

    public CstObjFilterDCategories(TypeFilter filter, Map categories) {
        this(filter, Boolean.FALSE, categories);
    }

    public CstObjFilterDCategories(TypeFilter filter, Boolean enabled, Map categories) {
        super(filter, enabled);
        this.categories = categories;
    }

    /**
     * The copy receives the same filter and map references as the source, so edits to the map show
     * in both filters.
     */
    public CstObjFilterDCategories(CstObjFilterDCategories categories) {
        this(categories.filter, categories.enabled, categories.categories);
    }
}
