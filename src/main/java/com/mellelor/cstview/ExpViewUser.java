/*
 * Abstract base for expandable user-detail views that holds the name, email, phone and old and new
 * password as plain string fields with getters and setters, which subclasses read and update.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

public abstract class ExpViewUser extends ExpView {

    /**
     * All five start as empty strings rather than null, so subclasses can call trim on them before
     * any setter has run.
     */
    protected String name = "", email = "", phone = "", oldPas = "", newPas = "";

    public ExpViewUser(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getNewPas() {
        return newPas;
    }

    public String getOldPas() {
        return oldPas;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewPas(String newPas) {
        this.newPas = newPas;
    }

    public void setOldPas(String oldPas) {
        this.oldPas = oldPas;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
