/*
 * Filter over accounts, kept as a raw map from account to a selected flag. Every constructor ends
 * in the three-argument one. The shorter ones default to the ACCOUNT filter type, a disabled state
 * and an empty map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDAccounts extends CstObjFilterParent {
    protected TreeMap accounts;

    public CstObjFilterDAccounts() {
        this(new TreeMap());
    }

    /**
     * An unchecked typed view of the raw map. It returns the same instance, so edits to it change
     * this filter.
     */
    public TreeMap<CstObjAccount, Boolean> getAccounts() {
        return accounts;
    }

    public void setAccounts(TreeMap accounts) {
        this.accounts = accounts;
    }

    public CstObjFilterDAccounts(TreeMap accounts) {
        this(new TypeFilter(Enums.Filter.ACCOUNT), accounts);
    }

    public CstObjFilterDAccounts(TypeFilter filter, TreeMap accounts) {
        this(filter, Boolean.FALSE, accounts);
    }

    public CstObjFilterDAccounts(TypeFilter filter, Boolean enabled, TreeMap accounts) {
        super(filter, enabled);
        this.accounts = accounts;
    }
}
