/*
 * Base record with an id, a display name, a deleted flag and an uppercase first-letter initial
 * taken from the name. Instances sort by name in ascending order. The no-argument constructor
 * gives a random UUID id and an empty name.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.UUID;

public class CstObjParrent implements Serializable, Comparable<CstObjParrent> {
    /**
     * First character of the name in upper case, e.g. "apple" gives "A". It stays empty for an
     * empty name.
     */
    protected String initial = "";
    protected boolean deleted = false;
    protected String id;
    protected String name;

    public CstObjParrent() {
        this(UUID.randomUUID().toString(), "");
    }

    public CstObjParrent(String id, String name) {
        this(id, name, false);
    }

    public CstObjParrent(String id, String name, boolean deleted) {
        this.id = id;
        this.name = name;
        if (!name.isEmpty()) this.initial = name.substring(0, 1).toUpperCase();
        this.deleted = deleted;
    }

    @Override
    public int compareTo(CstObjParrent p_parent) {
        return name.compareTo(p_parent.name);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Turns null into an empty name and recomputes the initial, so the two fields stay in step
     * after a rename.
     */
    public void setName(String name) {
        this.name = name == null ? "" : name;
        if (!TextUtils.isEmpty(name)) {
            this.initial = name.substring(0, 1).toUpperCase();
        } else {
            this.initial = "";
        }
    }
}
