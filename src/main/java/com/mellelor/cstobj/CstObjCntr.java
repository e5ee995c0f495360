/*
 * Counterparty base that adds a TypeCntr to the id and name held by CstObjParrent; every
 * constructor ends in the three-argument one, which wraps the given type in a new TypeCntr.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;

public class CstObjCntr extends CstObjParrent {
    protected TypeCntr cntrType = new TypeCntr();

    public CstObjCntr() {
        this("");
    }

    public TypeCntr getCntrType() {
        return this.cntrType;
    }

    public String getCntrId() {
        return getId();
    }

    /**
     * Stores the given instance itself, whereas the constructors build a new TypeCntr from it.
     */
    public void setCntrType(TypeCntr cntrType) {
        this.cntrType = cntrType;
    }

    public CstObjCntr(String name) {
        this("", name);
    }

    public CstObjCntr(String id, String name) {
        this(id, name, new TypeCntr());
    }

    public CstObjCntr(Enums.Cntrs cntrs) {
        this("", "", new TypeCntr(cntrs));
    }

    public CstObjCntr(String id, String name, TypeCntr cntrType) {
        super(id, name);
        this.cntrType = new TypeCntr(cntrType);
    }

    public CstObjCntr(CstObjCntr value) {
        this(value.id, value.name, value.cntrType);
    }
}
