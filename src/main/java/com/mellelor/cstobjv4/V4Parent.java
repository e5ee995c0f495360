package com.mellelor.cstobjv4;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.UUID;

/*
 * Base class for named objects with a code, a UUID and a deleted flag.
 * Objects are ordered by name.
 */
public abstract class V4Parent implements Serializable, Comparable<V4Parent>, Cloneable {

    // unique code
    private      String  code;


    // UUID
    private      String  uuid;

    // name
    private      String  name;

    // first letter of the name in upper case, e.g. A
    private      String  initial;

    // if the object was deleted
    private      boolean deleted;

    protected V4Parent(V4Parent parentObj) {
        this.code       = parentObj.code;
        this.uuid       = parentObj.uuid;
        this.name       = parentObj.name;
        this.initial    = parentObj.initial;
        this.deleted    = parentObj.deleted;
    }

    @Override
    public int compareTo(V4Parent o) {
        return this.name.compareTo(o.name);
    }

    // * * * * * * Getter methods

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    // * * * * * * Setter methods

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
        this.initial  = (!TextUtils.isEmpty(name)) ?  name.substring(0,1).toUpperCase() : "";
    }


    // * * * * * * Builder classes  * * * * * *

    public abstract static class Builder<T extends V4Parent> {
        private String  code;

        private String  name;
        private String  initial;
        private boolean deleted;
        private String  uuid;

        public Builder() {
            this.code       = "";
            this.name       = "";
            this.initial    = "";
            this.deleted    = false;

            // assign a random unique id
            this.uuid       = UUID.randomUUID().toString();
        }

        public Builder setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setName(String name) {
            this.name       = name;
            this.initial    = (TextUtils.isEmpty(name)) ? "" : name.substring(0,1).toUpperCase();
            return this;
        }

        public abstract V4Parent build();
    }

    // constructor from a builder
    protected V4Parent(Builder builder) {
        this.code       = builder.code;

        this.uuid       = builder.uuid;
        this.name       = builder.name;
        this.initial    = builder.initial;
        this.deleted    = builder.deleted;
    }

}
