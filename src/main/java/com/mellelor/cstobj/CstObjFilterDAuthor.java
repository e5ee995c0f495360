/*
 * Filter over document authors, kept as a raw map from staff member to a selected flag. The
 * shorter constructors default to the AUTHOR filter type, a disabled state and an empty map, all
 * ending in the three-argument constructor.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDAuthor extends CstObjFilterParent {
    protected TreeMap authors;

    public CstObjFilterDAuthor() {
        this(new TreeMap());
    }

    /**
     * getSelected and getAuthors return the same map instance, typed without any check of its
     * entries.
     */
    @SuppressWarnings("unchecked")
    public TreeMap<CstObjStaff, Boolean> getSelected() {
        return authors;
    }

    public TreeMap<CstObjStaff, Boolean> getAuthors() {
        return authors;
    }

    public void setAuthors(TreeMap authors) {
        this.authors = authors;
    }

    public CstObjFilterDAuthor(TreeMap authors) {
        this(new TypeFilter(Enums.Filter.AUTHOR), authors);
    }

    public CstObjFilterDAuthor(TypeFilter filter, TreeMap authors) {
        this(filter, Boolean.FALSE, authors);
    }

    public CstObjFilterDAuthor(TypeFilter filter, Boolean enabled, TreeMap authors) {
        super(filter, enabled);
        this.authors = authors;
    }
}
