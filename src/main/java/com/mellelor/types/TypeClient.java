/*
 * Maps a client kind between a key string and Enums.Clients, COMPANY as "company" and PERSON as
 * "person", with a localized label; the no-argument constructor gives PERSON.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeClient implements Serializable {
    private Enums.Clients type;
    private String displayName;
    private String key;

    public TypeClient() {
        this(Enums.Clients.PERSON);
    }

    public Enums.Clients getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same type field as getType, as does getKind.
     */
    public Enums.Clients getValue() {
        return type;
    }

    public Enums.Clients getKind() {
        return type;
    }

    /**
     * Any key other than "company", including an empty or unknown one, becomes PERSON and the key
     * is rewritten to the canonical value, so "Company" yields key "person"; a null key throws
     * NullPointerException.
     */
    public TypeClient(String v) {
        this.key = v;
        switch (v) {
            case "company":
                type = Enums.Clients.COMPANY;
                this.key = "company";
                this.displayName = App.getAppResources().getString(R.string.lbl_client_company);
                break;
            default:
                type = Enums.Clients.PERSON;
                this.key = "person";
                this.displayName = App.getAppResources().getString(R.string.lbl_client_person);
        }
    }

    public TypeClient(Enums.Clients type) {
        switch (type) {
            case COMPANY:
                this.type = Enums.Clients.COMPANY;
                this.key = "company";
                this.displayName = App.getAppResources().getString(R.string.lbl_client_company);
                break;
            case PERSON:
                this.type = Enums.Clients.PERSON;
                this.key = "person";
                this.displayName = App.getAppResources().getString(R.string.lbl_client_person);
                break;
        }
    }
}
