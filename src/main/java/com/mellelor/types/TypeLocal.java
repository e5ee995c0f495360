/*
 * Represents a local selection kind as an Enums.Selects value, a string key and a localized title.
 * Instances can be built from a key string, from the enum, or by copying another instance, and
 * both the string and enum constructors map the same seven kinds and fall back to NONE with key
 * "none". Sorting uses the key string, so the order is alphabetical by key rather than by enum
 * position.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeLocal implements Serializable, Comparable<TypeLocal> {

    /**
     * getSelection and getKind both return this field.
     */
    private Enums.Selects selection;
    private String key;
    private String title;

    /**
     * Delegates to the enum constructor with NONE, giving key "none" and the lbl_local_none title.
     */
    public TypeLocal() {
        this(Enums.Selects.NONE);
    }

    /**
     * Uses String.compareTo on the keys; for example "account" sorts before "client", and "none"
     * falls between "doc" and "order". Every constructor path sets a key, so it is never null
     * here.
     */
    @Override
    public int compareTo(TypeLocal other) {
        return this.key.compareTo(other.key); // по ключу
    }

    /**
     * Title shown to the user; it is the resource text read at construction time.
     */
    public String getTitle() {
        return title;
    }


    public Enums.Selects getSelection() {
        return selection;
    }


    public String getKey() {
        return key;
    }

    public Enums.Selects getKind() {
        return selection;
    }

    /**
     * Any unmatched string, including "none" itself, takes the default branch. A null select
     * throws NullPointerException, because a switch on a String dereferences it.
     */
    public TypeLocal(String select) {

        switch (select) {
            case "store":
                this.selection = Enums.Selects.STORE;
                this.key = "store";
                this.title = App.getAppResources().getString(R.string.lbl_local_store);
                break;

            case "order":
                this.selection = Enums.Selects.ORDER;
                this.key = "order";
                this.title = App.getAppResources().getString(R.string.lbl_local_order);
                break;

            case "doc":
                this.selection = Enums.Selects.DOC;
                this.key = "doc";
                this.title = App.getAppResources().getString(R.string.lbl_local_doc);
                break;

            case "account":
                this.selection = Enums.Selects.ACCOUNT;
                this.key = "account";
                this.title = App.getAppResources().getString(R.string.lbl_local_account);
                break;

            case "client":
                this.selection = Enums.Selects.CLIENT;
                this.key = "client";
                this.title = App.getAppResources().getString(R.string.lbl_local_client);
                break;

            case "product":
                this.selection = Enums.Selects.PRODUCT;
                this.key = "product";
                this.title = App.getAppResources().getString(R.string.lbl_local_product);
                break;

            case "supplier":
                this.selection = Enums.Selects.SUPPLIER;
                this.key = "supplier";
                this.title = App.getAppResources().getString(R.string.lbl_local_supplier);
                break;

            default:
                this.selection = Enums.Selects.NONE;
                this.key = "none";
                this.title = App.getAppResources().getString(R.string.lbl_local_none);
                break;
        }
    }

    /**
     * Uses the same table as the string constructor; because of the default branch, any enum value
     * not listed here also becomes NONE. A null selection throws NullPointerException in the
     * switch.
     */
    public TypeLocal(Enums.Selects selection) {

        switch (selection) {
            case STORE:
                this.selection = Enums.Selects.STORE;
                this.key = "store";
                this.title = App.getAppResources().getString(R.string.lbl_local_store);
                break;

            case ORDER:
                this.selection = Enums.Selects.ORDER;
                this.key = "order";
                this.title = App.getAppResources().getString(R.string.lbl_local_order);
                break;

            case DOC:
                this.selection = Enums.Selects.DOC;
                this.key = "doc";
                this.title = App.getAppResources().getString(R.string.lbl_local_doc);
                break;

            case ACCOUNT:
                this.selection = Enums.Selects.ACCOUNT;
                this.key = "account";
                this.title = App.getAppResources().getString(R.string.lbl_local_account);
                break;

            case CLIENT:
                this.selection = Enums.Selects.CLIENT;
                this.key = "client";
                this.title = App.getAppResources().getString(R.string.lbl_local_client);
                break;

            case PRODUCT:
                this.selection = Enums.Selects.PRODUCT;
                this.key = "product";
                this.title = App.getAppResources().getString(R.string.lbl_local_product);
                break;

            case SUPPLIER:
                this.selection = Enums.Selects.SUPPLIER;
                this.key = "supplier";
                this.title = App.getAppResources().getString(R.string.lbl_local_supplier);
                break;

            default:
                this.selection = Enums.Selects.NONE;
                this.key = "none";
                this.title = App.getAppResources().getString(R.string.lbl_local_none);
                break;
        }
    }

    /**
     * Copies by rebuilding from the source's enum, so the title is looked up again from the
     * current resources instead of being copied from the other instance.
     */
    public TypeLocal(TypeLocal typeLocal) {
        this(typeLocal.selection);
    }
}
