/*
 * Records one pending local change to a client, account, store, supplier, product, order or doc.
 * Each record holds an object id, a display label, the object type, the action, a timestamp in
 * seconds and the object's JSON as a string. Each entity constructor picks the action from the
 * entity: an empty id gives CREATE with a fresh random UUID as id, a deleted entity gives DELETE,
 * and anything else gives EDIT. toJson and fromJson move a record to and from JSON, and toParent
 * rebuilds the entity from the stored JSON with the action applied.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeLocal;
import com.mellelor.types.TypeLocalAction;
import com.mellelor.utils.UtilsTimeProvider;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjLocal implements Serializable, Comparable<CstObjLocal> {

    protected String objectId = "";
    protected String label = "";
    protected TypeLocal type = new TypeLocal();
    protected TypeLocalAction action = new TypeLocalAction();
    protected String data = "";
    protected long date = 0L;

    /**
     * Goes through the main constructor, which builds new TypeLocal and TypeLocalAction instances
     * from the given ones.
     */
    public CstObjLocal(CstObjLocal local) {
        this(local.objectId, local.label, local.type, local.action, local.date, local.data);
    }

    /**
     * Returns null for a null object. Missing keys fall back to optString's empty string and
     * optLong's zero. The "type_title" and "action_title" keys that toJson writes are not read
     * back.
     */
    public static CstObjLocal fromJson(JSONObject object) {

        if (object == null) return null;

        return new CstObjLocal(object.optString("id"),
                object.optString("name"),
                new TypeLocal(object.optString("type")),
                new TypeLocalAction(object.optString("action")),
                object.optLong("date"),
                object.optString("object"));
    }

    /**
     * Sorts by date descending, then by label ascending. Dates 200 and 100 put the 200 record
     * first; equal dates fall back to comparing labels.
     */
    @Override
    public int compareTo(CstObjLocal o) {

        if (o instanceof CstObjLocal) {

            if (this.date > ((CstObjLocal) o).date)
                return -1;

            if (this.date < ((CstObjLocal) o).date)
                return 1;

            return label.compareTo(((CstObjLocal) o).label);
        }

        return -1 * label.compareTo(o.label);
    }


    /**
     * Writes type and action by key along with their titles; on JSONException it prints the stack
     * trace and returns null.
     */
    public JSONObject toJson() {

        JSONObject jObject = null;

        try {

            jObject = new JSONObject();

            jObject.put("id", getObjectId());
            jObject.put("name", getLabel());
            jObject.put("type", getType().getKey());
            jObject.put("type_title", getType().getTitle());
            jObject.put("action", getAction().getKey());
            jObject.put("action_title", getAction().getTitle());
            jObject.put("date", getDate());
            jObject.put("object", getData());

        } catch (JSONException je) {

            je.printStackTrace();

            jObject = null;
        }

        return jObject;
    }

    public TypeLocalAction getAction() {
        return action;
    }

    public long getDate() {
        return date;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getLabel() {
        return label;
    }

    public String getData() {
        return data;
    }

    /**
     * Parses the stored data, sets "_id" to this record's object id, and builds the entity with
     * the fromJson of the class that matches the type. Returns null when the data is not valid
     * JSON or the type has no case.
     */
    public CstObjParrent toParent() {

        JSONObject object;

        try {

            object = new JSONObject(getData());
            object = object.put("_id", getObjectId());

        } catch (JSONException je) {

            je.printStackTrace();

            return null;
        }

        CstObjParrent result = null;

        switch (getType().getSelection()) {

            case CLIENT:
                result = CstObjClient.fromJson(object);
                break;
            case ACCOUNT:
                result = CstObjAccount.fromJson(object);
                break;
            case STORE:
                result = CstObjStore.fromJson(object);
                break;
            case SUPPLIER:
                result = CstObjSupplier.fromJson(object);
                break;
            case PRODUCT:
                result = CstObjProduct.fromJson(object);
                break;
            case DOC:
                result = CstObjDoc.fromJson(object);
                break;
            case ORDER:
                result = CstObjOrder.fromJson(object);
                break;
            default:
                return null;
        }

        // CREATE clears the id back to empty and DELETE marks the entity deleted, while EDIT
        // leaves it as parsed.
        switch (getAction().getAction()) {

            case EDIT:
                break;
            case CREATE:

                result.setId("");

                break;
            case DELETE:

                result.setDeleted(true);

                break;
        }

        return result;
    }

    public TypeLocal getObjectType() {
        return getType();
    }

    public TypeLocal getType() {
        return type;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Wraps the given type and action in new TypeLocal and TypeLocalAction instances built from
     * them.
     */
    public CstObjLocal(String objectId, String label, TypeLocal type, TypeLocalAction action, long date, String data) {

        this.objectId = objectId;
        this.label = label;
        this.type = new TypeLocal(type);
        this.action = new TypeLocalAction(action);
        this.date = date;
        this.data = data;
    }

    /**
     * The id test runs first, so an entity with an empty id is recorded as CREATE even when it is
     * marked deleted. For example, id "" gives a random UUID and CREATE, while a non-empty id on a
     * deleted client gives DELETE with that id.
     */
    public CstObjLocal(CstObjClient client) {

        objectId = TextUtils.isEmpty(client.getId()) ? UUID.randomUUID().toString() : client.getId();
        label = client.getName();
        type = new TypeLocal(Enums.Selects.CLIENT);

        if (TextUtils.isEmpty(client.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!client.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);

        }

        // Timestamp in seconds, which compareTo uses to put newer records first.
        date = UtilsTimeProvider.getNowSeconds();
        data = client.toJson().toString();
    }

    /**
     * Follows the same id and action rules as the client constructor, for an account.
     */
    public CstObjLocal(CstObjAccount account) {

        objectId = TextUtils.isEmpty(account.getId()) ? UUID.randomUUID().toString() : account.getId();
        label = account.getName();
        type = new TypeLocal(Enums.Selects.ACCOUNT);

        if (TextUtils.isEmpty(account.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!account.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);

        }

        date = UtilsTimeProvider.getNowSeconds();
        data = account.toJson().toString();
    }

    /**
     * Follows the same id and action rules as the client constructor, for a store.
     */
    public CstObjLocal(CstObjStore store) {

        objectId = TextUtils.isEmpty(store.getId()) ? UUID.randomUUID().toString() : store.getId();
        label = store.getName();
        type = new TypeLocal(Enums.Selects.STORE);

        if (TextUtils.isEmpty(store.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!store.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);

        }

        date = UtilsTimeProvider.getNowSeconds();
        data = store.toJson().toString();
    }

    /**
     * Follows the same id and action rules as the client constructor, for a supplier.
     */
    public CstObjLocal(CstObjSupplier supplier) {

        objectId = TextUtils.isEmpty(supplier.getId()) ? UUID.randomUUID().toString() : supplier.getId();
        label = supplier.getName();
        type = new TypeLocal(Enums.Selects.SUPPLIER);

        if (TextUtils.isEmpty(supplier.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!supplier.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);

        }

        date = UtilsTimeProvider.getNowSeconds();
        data = supplier.toJson().toString();
    }

    /**
     * Follows the same id and action rules as the client constructor, for a product.
     */
    public CstObjLocal(CstObjProduct product) {

        objectId = TextUtils.isEmpty(product.getId()) ? UUID.randomUUID().toString() : product.getId();
        label = product.getName();
        type = new TypeLocal(Enums.Selects.PRODUCT);

        if (TextUtils.isEmpty(product.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!product.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {

            action = new TypeLocalAction(Enums.LocalAction.DELETE);
        }

        date = UtilsTimeProvider.getNowSeconds();
        data = product.toJson().toString();
    }

    /**
     * Records one variation of a product. The label and the JSON "name" become the base name
     * followed by the variation name in brackets, for example "Shirt (Red)". The JSON "code" and
     * "barcode" are taken from the variation instead of the product.
     */
    public CstObjLocal(CstObjProduct product, V4ProductModify modify, String groupID) {

        objectId = TextUtils.isEmpty(product.getId()) ? UUID.randomUUID().toString() : product.getId();
        label = product.getName() + " (" + modify.getName() + ")";
        type = new TypeLocal(Enums.Selects.PRODUCT);

        if (TextUtils.isEmpty(product.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!product.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);
        }

        date = UtilsTimeProvider.getNowSeconds();

        JSONObject object = product.toJson();

        try {

            // Builds the "group" object from groupID, the base product name and a "property" array
            // holding one key/value object per entry of the variation's properties.
            JSONObject objectGroup = new JSONObject();

            objectGroup.put("_id", groupID);
            objectGroup.put("name", product.getName());

            object.put("name", product.getName() + " (" + modify.getName() + ")");
            object.put("code", modify.getCode());
            object.put("barcode", modify.getBarcode());

            JSONArray variations = new JSONArray();

            for (Map.Entry entry : (Set<Map.Entry>) modify.getProperties().entrySet()) {

                JSONObject item = new JSONObject();

                item.put("key", entry.getKey());
                item.put("value", entry.getValue());

                variations.put(item);
            }

            objectGroup.put("property", variations);

            // Stores a copy of the group that is parsed from its own text.
            object.put("group", new JSONObject(objectGroup.toString()));

        } catch (JSONException je) {

            // Prints the stack trace; data then keeps whatever fields were already put, so the
            // record may lack the group or the variation's code.
            je.printStackTrace();
        }

        data = object.toString();
    }

    /**
     * Follows the same id and action rules as the client constructor; the label comes from the
     * order's title.
     */
    public CstObjLocal(CstObjOrder order) {

        objectId = TextUtils.isEmpty(order.getId()) ? UUID.randomUUID().toString() : order.getId();
        label = order.getTitle();
        type = new TypeLocal(Enums.Selects.ORDER);

        if (TextUtils.isEmpty(order.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!order.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);
        }

        date = UtilsTimeProvider.getNowSeconds();
        data = order.toJson().toString();
    }

    /**
     * Follows the same id and action rules as the client constructor; the label comes from the
     * doc's title.
     */
    public CstObjLocal(CstObjDoc doc) {

        objectId = TextUtils.isEmpty(doc.getId()) ? UUID.randomUUID().toString() : doc.getId();
        label = doc.getTitle();
        type = new TypeLocal(Enums.Selects.DOC);

        if (TextUtils.isEmpty(doc.getId())) {
            action = new TypeLocalAction(Enums.LocalAction.CREATE);
        } else if (!doc.isDeleted()) {
            action = new TypeLocalAction(Enums.LocalAction.EDIT);
        } else {
            action = new TypeLocalAction(Enums.LocalAction.DELETE);
        }

        date = UtilsTimeProvider.getNowSeconds();
        data = doc.toJson().toString();
    }
}
