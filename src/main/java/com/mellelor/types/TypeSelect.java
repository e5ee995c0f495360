/*
 * Wraps one selected domain object together with the Enums.Selects kind it was chosen as, so the
 * two can be passed around as a single Serializable value. The constructor checks the given object
 * against the classes accepted for that kind and stores a new instance built from it; anything
 * else is stored as null. Some kinds accept more than one class, and a few turn a bare
 * CstObjParrent into their own class from its id and name. The getters only read these two fields
 * back, with several methods returning the same field.
 */
package com.mellelor.types;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;

import java.io.Serializable;

public class TypeSelect implements Serializable {
    /**
     * Set only inside the constructor's switch, so it stays null for a Selects constant that has
     * no case there.
     */
    private Enums.Selects type;
    /**
     * Holds the newly built instance, not the caller's argument, or null when the argument did not
     * match the kind.
     */
    private Object value;

    /**
     * A null type throws NullPointerException at the switch, while a null value simply fails every
     * instanceof test and leaves value null.
     */
    public TypeSelect(Enums.Selects type, Object value){
        switch (type) {
            case PRODUCT: {
                this.type = Enums.Selects.PRODUCT;
                if (value instanceof CstObjProduct) this.value = new CstObjProduct((CstObjProduct) value);
                else this.value = null;
                break;
            }
            case DOC: {
                this.type = Enums.Selects.DOC;
                if (value instanceof CstObjDoc) this.value = new CstObjDoc((CstObjDoc) value);
                else this.value = null;
                break;
            }
            case ORDER: {
                this.type = Enums.Selects.ORDER;
                if (value instanceof CstObjOrder) this.value = new CstObjOrder((CstObjOrder) value);
                else this.value = null;
                break;
            }
            case ACCOUNT: {
                this.type = Enums.Selects.ACCOUNT;
                if (value instanceof CstObjAccount) this.value = new CstObjAccount((CstObjAccount) value);
                else this.value = null;
                break;
            }
            case STORE: {
                this.type = Enums.Selects.STORE;
                // The specific classes are tested before CstObjParrent, so an object matching both
                // keeps its full form instead of being cut down to id and name.
                if (value instanceof CstObjStore) this.value = new CstObjStore((CstObjStore) value);
                else if (value instanceof CstObjCntr) this.value = new CstObjCntr((CstObjCntr) value);
                else if (value instanceof CstObjParrent) {
                    CstObjParrent v = (CstObjParrent) value;
                    // Only id and name reach the new CstObjStore, so a plain CstObjParrent becomes
                    // a store with just those two fields.
                    this.value = new CstObjStore(v.getId(), v.getName());
                }
                else this.value = null;
                break;
            }
            case SUPPLIER: {
                this.type = Enums.Selects.SUPPLIER;
                if (value instanceof CstObjSupplier) this.value = new CstObjSupplier((CstObjSupplier) value);
                else if (value instanceof CstObjParrent) {
                    CstObjParrent v = (CstObjParrent) value;
                    // Same fallback as STORE: a bare CstObjParrent becomes a CstObjSupplier built
                    // from its id and name.
                    this.value = new CstObjSupplier(v.getId(), v.getName());
                }
                else this.value = null;
                break;
            }
            case CLIENT: {
                this.type = Enums.Selects.CLIENT;
                if (value instanceof CstObjClient) this.value = new CstObjClient((CstObjClient) value);
                else if (value instanceof CstObjParrent) {
                    CstObjParrent v = (CstObjParrent) value;
                    this.value = new CstObjClient(v.getId(), v.getName());
                }
                else this.value = null;
                break;
            }
            case PRODUCT_DOC: {
                this.type = Enums.Selects.PRODUCT_DOC;
                if (value instanceof CstObjProductToDoc)
                    this.value = new CstObjProductToDoc((CstObjProductToDoc) value);
                else this.value = null;
                break;
            }
            case PRODUCT_KIT: {
                this.type = Enums.Selects.PRODUCT_KIT;
                if (value instanceof CstObjProductToKit)
                    this.value = new CstObjProductToKit((CstObjProductToKit) value);
                else this.value = null;
                break;
            }
            case FROM: {
                this.type = Enums.Selects.FROM;
                // FROM and TO accept only CstObjCntr; for these kinds even a CstObjStore argument
                // gives a null value.
                if (value instanceof CstObjCntr) this.value = new CstObjCntr((CstObjCntr) value);
                else this.value = null;
                break;
            }
            case TO: {
                this.type = Enums.Selects.TO;
                if (value instanceof CstObjCntr) this.value = new CstObjCntr((CstObjCntr) value);
                else this.value = null;
                break;
            }
            case STAFF: {
                this.type = Enums.Selects.STAFF;
                if (value instanceof CstObjStaff) this.value = new CstObjStaff((CstObjStaff) value);
                else if (value instanceof CstObjCntr) this.value = new CstObjCntr((CstObjCntr) value);
                else this.value = null;
                break;
            }
            case LOCAL: {
                this.type = Enums.Selects.LOCAL;
                if (value instanceof CstObjLocal) this.value = new CstObjLocal((CstObjLocal) value);
                else this.value = null;
                break;
            }
            case REGISTER: {
                this.type = Enums.Selects.REGISTER;
                if (value instanceof CstObjRegister) this.value = new CstObjRegister((CstObjRegister) value);
                else this.value = null;
                break;
            }
            case SHIFT: {
                this.type = Enums.Selects.SHIFT;
                if (value instanceof CstObjShift) this.value = new CstObjShift((CstObjShift) value);
                else this.value = null;
                break;
            }
        }
    }

    public Object getValue() {
        return value;
    }

    public String getName(){
        // Returns the value's getId(), not getName(); a value that is null or not a CstObjParrent
        // gives "". getSelectedId() delegates here.
        return value instanceof CstObjParrent?((CstObjParrent) value).getId():"";
    }

    public Enums.Selects getType() {
        return type;
    }

    /**
     * Returns the same field as getType().
     */
    public Enums.Selects getSelectType() {
        return type;
    }

    /**
     * getValue(), getData() and getObject() all return the same stored object.
     */
    public Object getData() {
        return value;
    }

    public Object getObject() {
        return value;
    }

    /** The id of the selected object. */
    public String getSelectedId() {
        return getName();
    }
}
