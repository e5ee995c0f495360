/*
 * Pairs a local action (create, edit, delete or none) with a key and a localized title, built from
 * a key string, from the enum or from another instance. Any unrecognized input in either form
 * becomes NONE with key "none", and sorting is alphabetical by key.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeLocalAction implements Serializable, Comparable<TypeLocalAction> {

    /**
     * getAction, getType and getValue all return this field.
     */
    private Enums.LocalAction action;
    private String key;
    private String title;

    /**
     * Defaults to NONE by delegating to the enum constructor.
     */
    public TypeLocalAction() {
        this(Enums.LocalAction.NONE);
    }

    /**
     * The only possible keys order as "create", "delete", "edit", "none", so NONE always sorts
     * last among the four.
     */
    @Override
    public int compareTo(TypeLocalAction other) {
        return this.key.compareTo(other.key); // по ключу
    }

    public String getTitle() {
        return title;
    }


    public Enums.LocalAction getAction() {
        return action;
    }


    public String getKey() {
        return key;
    }

    public Enums.LocalAction getType() {
        return action;
    }

    public Enums.LocalAction getValue() {
        return action;
    }

    /**
     * Matching is exact and case-sensitive, so "Create" falls to the default and becomes NONE; a
     * null select throws NullPointerException.
     */
    public TypeLocalAction(String select) {

        switch (select) {
            case "create":
                this.action = Enums.LocalAction.CREATE;
                this.key = "create";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_create);
                break;

            case "delete":
                this.action = Enums.LocalAction.DELETE;
                this.key = "delete";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_delete);
                break;

            case "edit":
                this.action = Enums.LocalAction.EDIT;
                this.key = "edit";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_edit);
                break;

            default:
                this.action = Enums.LocalAction.NONE;
                this.key = "none";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_none);
                break;
        }
    }

    public TypeLocalAction(Enums.LocalAction action) {

        switch (action) {
            case CREATE:
                this.action = Enums.LocalAction.CREATE;
                this.key = "create";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_create);
                break;

            case EDIT:
                this.action = Enums.LocalAction.EDIT;
                this.key = "edit";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_edit);
                break;

            case DELETE:
                this.action = Enums.LocalAction.DELETE;
                this.key = "delete";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_delete);
                break;

            default:
                this.action = Enums.LocalAction.NONE;
                this.key = "none";
                this.title = App.getAppResources().getString(R.string.lbl_local_action_none);
                break;
        }
    }

    /**
     * Rebuilds from the other instance's enum rather than copying fields, so the title is fetched
     * again from resources.
     */
    public TypeLocalAction(TypeLocalAction typeLocalAction) {
        this(typeLocalAction.action);
    }
}
