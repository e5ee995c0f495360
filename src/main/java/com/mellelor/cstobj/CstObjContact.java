/*
 * Holds a contact person's position, phone and email on top of the id and name from CstObjParrent.
 */
package com.mellelor.cstobj;

import java.util.UUID;

import org.json.JSONObject;

public class CstObjContact extends CstObjParrent {
    protected String position;
    protected String phone;
    protected String email;

    /**
     * Gives every new contact a random UUID string as its id.
     */
    public CstObjContact() {
        this(UUID.randomUUID().toString());
    }

    public CstObjContact(String id) {
        this(id, "", "", "", "");
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public CstObjContact(String id, String name, String position, String phone, String email) {
        super(id, name);
        this.position = position;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Returns null for a null object. Otherwise it builds a contact with a fresh random id, since
     * no id is read from the JSON, and maps each missing or null field to "".
     */
    public static CstObjContact fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CstObjContact contact = new CstObjContact();
        contact.setName(json.isNull("name") ? "" : json.optString("name", ""));
        contact.setPosition(json.isNull("position") ? "" : json.optString("position", ""));
        contact.setPhone(json.isNull("phone") ? "" : json.optString("phone", ""));
        contact.setEmail(json.isNull("email") ? "" : json.optString("email", ""));
        return contact;
    }
}
