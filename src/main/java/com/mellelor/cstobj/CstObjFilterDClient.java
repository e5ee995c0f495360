/*
 * Filter on a single client. By default it holds an empty client, the CLIENT filter type and a
 * disabled state.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDClient extends CstObjFilterParent {

    private CstObjClient client;


    public CstObjFilterDClient() {
        this(new CstObjClient());
    }

    public CstObjClient getClient() {
        return client;
    }

    public void setClient(CstObjClient client) {
        this.client = client;
    }

    /**
     * The one-argument form always starts disabled.
     */
    public CstObjFilterDClient(CstObjClient client) {
        this(new TypeFilter(Enums.Filter.CLIENT), false, client);
    }

    public CstObjFilterDClient(TypeFilter filter, boolean enabled, CstObjClient client) {
        super(filter, enabled);
        this.client = client;
    }
}
