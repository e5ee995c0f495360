/*
 * Maps a staff role between three forms: a lowercase string key, an Enums.Staff constant and a
 * display label read from the app's string resources. Either constructor fills all three fields,
 * and the copy constructor rebuilds from the role alone. Labels are read through
 * App.getAppResources(), so that has to be available before any role other than NONE is built.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeStaff implements Serializable {
    private Enums.Staff role;
    private String label;
    private String key;

    /**
     * Keys are matched exactly and case-sensitively, so "Owner" maps to NONE with an empty label
     * but keeps "Owner" as its key. A null key throws NullPointerException at the switch.
     */
    public TypeStaff(String key) {
        this.key = key;
        switch (key) {
            case "owner": {
                this.role = Enums.Staff.OWNER;
                label = App.getAppResources().getString(R.string.lbl_owner);
                break;
            }
            case "manager": {
                this.role = Enums.Staff.MANAGER;
                label = App.getAppResources().getString(R.string.lbl_manager);
                break;
            }
            case "cashier": {
                this.role = Enums.Staff.CASHIER;
                label = App.getAppResources().getString(R.string.lbl_cashier);
                break;
            }
            case "storeman": {
                this.role = Enums.Staff.STOREMAN;
                label = App.getAppResources().getString(R.string.lbl_storeman);
                break;
            }
            default: {
                this.role = Enums.Staff.NONE;
                label = "";
                break;
            }
        }
    }


    public String getLabel() {
        return label;
    }

    /**
     * getType() and getRole() return the same field.
     */
    public Enums.Staff getType() {
        return role;
    }

    public Enums.Staff getRole() {
        return role;
    }

    /**
     * getKey() and getCode() return the same field.
     */
    public String getKey(){
        return key;
    }

    public String getCode() {
        return key;
    }

    /**
     * Sets the canonical key for each role; a null role throws NullPointerException at the switch.
     */
    public TypeStaff(Enums.Staff role){
        switch (role){
            case OWNER: {
                this.role = Enums.Staff.OWNER;
                label = App.getAppResources().getString(R.string.lbl_owner);
                key = "owner";
                break;
            }
            case MANAGER:{
                this.role = Enums.Staff.MANAGER;
                label = App.getAppResources().getString(R.string.lbl_manager);
                key="manager";
                break;
            }
            case CASHIER:{
                this.role = Enums.Staff.CASHIER;
                label = App.getAppResources().getString(R.string.lbl_cashier);
                key = "cashier";
                break;
            }
            case STOREMAN:{
                this.role = Enums.Staff.STOREMAN;
                label = App.getAppResources().getString(R.string.lbl_storeman);
                key = "storeman";
                break;
            }
            case NONE:{
                this.role = Enums.Staff.NONE;
                label = "";
                key = "";
            }
        }
    }

    /**
     * Rebuilds from the role only, so the label is read again and the key becomes canonical. A
     * copy of a NONE built from an unknown key such as "admin" ends up with key "".
     */
    public TypeStaff(TypeStaff staff){
        this(staff.role);
    }
}
