/*
 * Maps a counterparty kind between its key string and Enums.Cntrs, with a localized label: STORE
 * "stores", SUPPLIER "suppliers", CLIENT "clients", STAFF "staff", ACCOUNT "accounts", COMPANY
 * "company". The string constructor reads the key into the enum and the enum constructor writes it
 * back. The no-argument and copy constructors both go through the enum form. Several getters are
 * aliases: four return the enum, two more besides getKey return the key, and three return the
 * label.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeCntr implements Serializable {
    private Enums.Cntrs type;
    private String displayName;
    private String key;

    public TypeCntr() {
        this(Enums.Cntrs.NONE);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Enums.Cntrs getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * getKind, getCntrs and getCntrsValue all return the same type field as getType.
     */
    public Enums.Cntrs getKind() {
        return type;
    }

    public Enums.Cntrs getCntrs() {
        return type;
    }

    public Enums.Cntrs getCntrsValue() {
        return type;
    }

    /** The server name of the kind, e.g. "stores". */
    public String getValue() {
        return key;
    }

    /**
     * Returns the string key, not a number, same as getKey and getValue.
     */
    public String getCode() {
        return key;
    }

    /**
     * getTitle and getLabel both return the same label as getDisplayName.
     */
    public String getTitle() {
        return displayName;
    }

    public String getLabel() {
        return displayName;
    }

    /**
     * The raw key is kept even when no case matches, so "shops" keeps key "shops" with type NONE
     * and an empty label. Matching is exact and case-sensitive, and null throws
     * NullPointerException.
     */
    public TypeCntr(String v) {
        this.key = v;
        switch (key) {
            case "stores":
                this.type = Enums.Cntrs.STORE;
                this.displayName = App.getAppResources().getString(R.string.lbl_store);
                break;
            case "suppliers":
                this.type = Enums.Cntrs.SUPPLIER;
                this.displayName = App.getAppResources().getString(R.string.lbl_supplier);
                break;
            case "clients":
                this.type = Enums.Cntrs.CLIENT;
                this.displayName = App.getAppResources().getString(R.string.lbl_client);
                break;
            case "staff":
                this.type = Enums.Cntrs.STAFF;
                this.displayName = App.getAppResources().getString(R.string.lbl_staff);
                break;
            case "accounts":
                this.type = Enums.Cntrs.ACCOUNT;
                this.displayName = App.getAppResources().getString(R.string.lbl_account);
                break;
            case "company":
                this.type = Enums.Cntrs.COMPANY;
                this.displayName = App.getAppResources().getString(R.string.lbl_my_company);
                break;
            default:
                this.type = Enums.Cntrs.NONE;
                this.displayName = "";
        }
    }

    /**
     * This is the reverse table; NONE gives an empty key and label, and a null argument throws
     * NullPointerException.
     */
    public TypeCntr(Enums.Cntrs type) {
        switch (type) {
            case STORE:
                this.type = Enums.Cntrs.STORE;
                this.key = "stores";
                this.displayName = App.getAppResources().getString(R.string.lbl_store);
                break;
            case SUPPLIER:
                this.type = Enums.Cntrs.SUPPLIER;
                this.key = "suppliers";
                this.displayName = App.getAppResources().getString(R.string.lbl_supplier);
                break;
            case CLIENT:
                this.type = Enums.Cntrs.CLIENT;
                this.key = "clients";
                this.displayName = App.getAppResources().getString(R.string.lbl_client);
                break;
            case STAFF:
                this.type = Enums.Cntrs.STAFF;
                this.key = "staff";
                this.displayName = App.getAppResources().getString(R.string.lbl_staff);
                break;
            case ACCOUNT:
                this.type = Enums.Cntrs.ACCOUNT;
                this.key = "accounts";
                this.displayName = App.getAppResources().getString(R.string.lbl_account);
                break;
            case COMPANY:
                this.type = Enums.Cntrs.COMPANY;
                this.key = "company";
                this.displayName = App.getAppResources().getString(R.string.lbl_my_company);
                break;
            case NONE:
                this.type = Enums.Cntrs.NONE;
                this.key = "";
                this.displayName = "";
                break;
        }
    }

    /**
     * Rebuilds from the enum, so the key is regenerated: copying an instance made from "shops"
     * gives key "" and type NONE.
     */
    public TypeCntr(TypeCntr typeCntr) {
        this(typeCntr.type);
    }
}
