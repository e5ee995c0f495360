/*
 * Filter on a fiscal flag wrapped in a TypeFiscal. The default value is TRUE, under the FISCAL
 * filter type, disabled.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;
import com.mellelor.types.TypeFiscal;

public class CstObjFilterDFiscal extends CstObjFilterParent {
    protected TypeFiscal fiscal;

    public CstObjFilterDFiscal() {
        this(new TypeFiscal(Boolean.TRUE));
    }

    public Boolean getValue() {
        // Alias for getFiscal; both unwrap the stored TypeFiscal.
        return getFiscal();
    }

    public Boolean getFiscal() {
        return fiscal.getFiscal();
    }

    public void setFiscal(Boolean fiscal) {
        // Wraps the flag in a new TypeFiscal instead of changing the existing one.
        this.fiscal = new TypeFiscal(fiscal);
    }

    public CstObjFilterDFiscal(TypeFiscal fiscal) {
        this(new TypeFilter(Enums.Filter.FISCAL), fiscal);
    }

    public CstObjFilterDFiscal(TypeFilter filter, TypeFiscal fiscal) {
        this(filter, Boolean.FALSE, fiscal);
    }

    public CstObjFilterDFiscal(TypeFilter filter, Boolean enabled, TypeFiscal fiscal) {
        super(filter, enabled);
        this.fiscal = fiscal;
    }
}
