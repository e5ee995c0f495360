/*
 * Filter on a single counterparty, plus an integer selection mode. Every constructor funnels into
 * the four-argument one, which uses the CONTRAGENT filter type and, in the shorter forms, a
 * disabled state.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDContragent extends CstObjFilterParent {
    /**
     * contragent - фактически это Поставщики/покупатели (можно было и так назвать)
     */
    private CstObjCntr contragent;
    /**
     * mode has no setter; it is fixed at construction and is 0 unless passed in.
     */
    private int mode = 0;

    public CstObjFilterDContragent() {
        this(0);
    }

    public CstObjCntr getContragent() {
        return contragent;
    }

    public int getMode() {
        return mode;
    }

    public void setContragent(CstObjCntr contragent) {
        this.contragent = contragent;
    }

    public CstObjFilterDContragent(int mode) {
        // With no counterparty given, a placeholder counterparty of NONE kind is stored.
        this(new CstObjCntr(Enums.Cntrs.NONE), mode);
    }

    public CstObjFilterDContragent(CstObjCntr contragent) {
        this(contragent, 0);
    }

    /**
     * @param contragent контрагент, которого нужно отловить
     * @param mode       режим отбора
     */
    public CstObjFilterDContragent(CstObjCntr contragent, int mode) {
        this(new TypeFilter(Enums.Filter.CONTRAGENT), false, contragent, mode);
    }

    public CstObjFilterDContragent(TypeFilter filter, boolean enabled, CstObjCntr contragent, int mode) {
        super(filter, enabled);
        this.contragent = contragent;
        this.mode = mode;
    }

}
