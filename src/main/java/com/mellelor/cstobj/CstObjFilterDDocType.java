/*
 * Filter over document types, kept as a raw map from doc type to a selected flag. The shorter
 * constructors default to the DOC filter type, a disabled state and an empty map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeDoc;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDDocType extends CstObjFilterParent {
    protected TreeMap docTypes;

    public CstObjFilterDDocType() {
        this(new TreeMap());
    }

    /**
     * Same instance as getDocTypes, cast to a typed map without checking its entries.
     */
    @SuppressWarnings("unchecked")
    public TreeMap<TypeDoc, Boolean> getSelected() {
        return docTypes;
    }

    public TreeMap getDocTypes() {
        return docTypes;
    }

    public void setDocTypes(TreeMap docTypes) {
        this.docTypes = docTypes;
    }

    public CstObjFilterDDocType(TreeMap docTypes) {
        this(new TypeFilter(Enums.Filter.DOC), docTypes);
    }

    public CstObjFilterDDocType(TypeFilter filter, TreeMap docTypes) {
        this(filter, Boolean.FALSE, docTypes);
    }

    public CstObjFilterDDocType(TypeFilter filter, Boolean enabled, TreeMap docTypes) {
        super(filter, enabled);
        this.docTypes = docTypes;
    }
}
