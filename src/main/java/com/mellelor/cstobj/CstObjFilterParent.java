/*
 * Serializable base of the filter entries, holding the TypeFilter that names the filter kind and
 * an enabled flag. isActive, setActive and getFilterType only forward to the enabled and filter
 * accessors.
 */
package com.mellelor.cstobj;

import com.mellelor.types.TypeFilter;

import java.io.Serializable;

public abstract class CstObjFilterParent implements Serializable {

    protected TypeFilter filter;
    protected boolean enabled;

    public CstObjFilterParent(TypeFilter filter, boolean enabled){
        this.filter = filter;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TypeFilter getFilter() {
        return filter;
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed into the primitive field.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return isEnabled();
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }

    public TypeFilter getFilterType() {
        return getFilter();
    }
}
