/*
 * Holds a print template's id, name, target document, description, and default and active flags.
 * It also holds a JSON settings object that keeps the full server record. fromJson copies the
 * whole incoming object into settings. toJson starts from a copy of settings and overwrites the
 * known keys, so unknown server fields round-trip while the typed fields win. settings is
 * transient and goes through custom writeObject and readObject as a JSON string, so Java
 * serialization still keeps it.
 */
package com.mellelor.cstobj;

import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsValidator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CstObjPrintTemplate extends CstObjParrent {

    public static CstObjPrintTemplate fromJson(JSONObject object) {
        // Returns null unless the object has both an id and a name, per UtilsValidator.
        if (!UtilsValidator.hasIdAndName(object)) return null;
        CstObjPrintTemplate res = new CstObjPrintTemplate(object.optString("_id", ""), object.optString("name", ""));
        res.setDeleted(object.optBoolean("deleted", false));
        res.setDefault(object.optBoolean("default", false));
        res.setActive(object.optBoolean("active", false));
        res.setDocument(object.optString("document", ""));
        res.setDescription(object.optString("description", ""));
        try {
            // Replaces the empty settings from the constructor with a copy of the whole record,
            // known keys included. A failed copy or a null result leaves an empty object, so
            // settings is never null afterwards.
            res.settings = UtilsStatic.deepCopyObject(object);
        } catch (JSONException e) {
            res.settings = new JSONObject();
        } finally {
            if (res.settings == null) res.settings = new JSONObject();
        }
        return res;
    }

    protected String document;
    protected String description;
    protected boolean isDefault;
    protected boolean isActive;
    /**
     * Transient because writeObject writes it separately as a string.
     */
    protected transient JSONObject settings;

    public CstObjPrintTemplate(String id, String name) {
        this(id, name, "", "", false, false, new JSONObject());
    }

    public CstObjPrintTemplate(String id, String name, String document, String description, boolean isDefault, boolean isActive, JSONObject templateSettings) {
        super(id, name);
        this.document = document;
        this.description = description;
        this.isDefault = isDefault;
        this.isActive = isActive;
        try {
            // A failed or null copy falls back to an empty object, so toJson and writeObject
            // always find settings set.
            this.settings = UtilsStatic.deepCopyObject(templateSettings);
        } catch (JSONException e) {
            this.settings = new JSONObject();
        } finally {
            if (this.settings == null) this.settings = new JSONObject();
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDocType() {
        return getDocument();
    }

    public String getDocument() {
        return document;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public JSONObject toJson() {
        JSONObject res = null;
        try {
            // Works on a copy, so the puts below never alter the stored settings.
            res = UtilsStatic.deepCopyObject(this.settings);
        } catch (JSONException e) {
            res = new JSONObject();
        } finally {
            if (res == null) res = new JSONObject();
        }
        try {
            res.put("_id", this.getId());
            res.put("name", this.getName());
            res.put("deleted", this.isDeleted());
            res.put("document", this.getDocument());
            res.put("description", this.getDescription());
            res.put("default", this.isDefault());
            res.put("active", this.isActive());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written right after the default fields; readObject reads it back in the same order.
        out.writeObject(settings == null ? null : settings.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Object s = in.readObject();
        try {
            // Anything other than a String, including a null written for missing settings, gives
            // an empty object, as does text that does not parse.
            settings = s instanceof String ? new JSONObject((String) s) : new JSONObject();
        } catch (JSONException e) {
            settings = new JSONObject();
        }
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
