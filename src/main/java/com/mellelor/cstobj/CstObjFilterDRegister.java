/*
 * Filter on one register. By default it has no register set, under the REGISTER filter type,
 * disabled.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDRegister extends CstObjFilterParent {

    protected CstObjRegister register;

    public CstObjFilterDRegister() {
        this(new TypeFilter(Enums.Filter.REGISTER));
    } //Конструктор для первоначальной инициализации

    public CstObjRegister getRegister() {
        return register;
    }

    public String getRegisterName() {
        // Returns the register's id, not a name, or null while no register is set.
        return this.register != null ? register.getId() : null;
    }

    public void setRegister(CstObjRegister register) {
        this.register = register;
    }

    public CstObjFilterDRegister(TypeFilter filter) {
        this(filter, false, null);
    }

    public CstObjFilterDRegister(TypeFilter filter, boolean enabled, CstObjRegister register) {
        super(filter, enabled);
        this.register = register;
    }

}
