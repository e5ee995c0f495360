/*
 * Holds one money order: its type, contragent and store, number, date, sum, staff author, source,
 * and the register and shift it belongs to. fromJson builds an instance from a server object. It
 * fills a missing store name from UtilsNetwork's account map and always takes the staff name from
 * its staff map. It returns null for objects without id and type or with a NONE type. toJson
 * writes the keys back for one record, while toJsonEntries turns the order into a debit and credit
 * pair. The constructors chain down to the full one, which wraps type, parties and source in new
 * instances.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsTimeProvider;
import com.mellelor.utils.UtilsValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjOrder extends CstObjParrent {

    /**
     * Returns null when the object fails UtilsValidator.hasIdAndType or its type resolves to
     * Enums.Order.NONE. The name is set to the type's title, not read from JSON.
     */
    public static CstObjOrder fromJson(JSONObject object) {
        UtilsLog.logVerbose("CstObjOrder", object + "");
        if (!UtilsValidator.hasIdAndType(object)) return null;
        CstObjOrder order = new CstObjOrder(object.optString("_id", ""), new TypeOrder(object.optString("type", "")));
        if (order.getOrderType().getOrder() == Enums.Order.NONE) return null;
        order.setName(order.getOrderType().getTitle());

        try {
            // A missing or malformed contragent, or one without _id or type, is only logged. The
            // empty CstObjCntr from the constructor stays in place.
            JSONObject remoteContragents = object.getJSONObject("contragent");
            order.setContragent(new CstObjCntr(remoteContragents.getString("_id"), remoteContragents.optString("name", ""), new TypeCntr(remoteContragents.getString("type"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The store is always typed as an account, whatever the JSON holds.
        CstObjCntr store = new CstObjCntr(object.optString("store"), object.optString("store_name"), new TypeCntr(Enums.Cntrs.ACCOUNT));
        try {
            // When store_name is empty, the name is looked up by store id in the account map. A
            // missing entry throws and is caught, so the name stays empty.
            if (TextUtils.isEmpty(store.getName()))
                store.setName(UtilsNetwork.getAccountMap().get(store.getId()).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        order.setStore(store);
        order.setNumber(object.optString("number", ""));
        order.setDate(object.optLong("date", 0));
        // Status and cash default to true and deleted to false when their keys are absent.
        order.setStatus(object.optBoolean("status", true));
        order.setDeleted(object.optBoolean("deleted", false));
        order.setUserId(object.optString("_user"));
        // The staff name is never read from JSON; an unknown _user id gives an empty name.
        CstObjStaff staff = UtilsNetwork.getStaffMap().get(order.getUserId());
        order.setStaffName(staff != null ? staff.getName() : "");
        order.setComment(object.optString("comment", ""));
        order.setSum(object.optDouble("sum", 0));
        order.setSource(new TypeOrderSource(object.optInt("source", 0)));
        order.setDocId(object.optString("doc_id", ""));
        order.setBase(object.optString("base", ""));
        // isNull is tested first so that an explicit JSON null becomes an empty string. This keeps
        // hasRegisterAndShift false for orders sent with a null shift or register.
        order.setShift(object.isNull("_shift") ? "" : object.optString("_shift", ""));
        order.setRegister(object.isNull("_register") ? "" : object.optString("_register", ""));
        order.setCash(object.optBoolean("cash", true));

        return order;
    }

    protected TypeOrder orderType;
    protected String number, staffName, userId, comment, docId, baseId, shiftId, registerId;
    protected long date;
    protected boolean status;
    protected CstObjCntr contragent, store;
    /**
     * Boxed Double; fromJson and the constructor defaults give 0 when no sum is known.
     */
    protected Double sum;
    protected boolean cash;
    protected TypeOrderSource source;

    /**
     * Empty order of type NONE, with an empty id, the type title as name and the current time as
     * date.
     */
    public CstObjOrder() {
        this(new TypeOrder(Enums.Order.NONE));
    }

    public CstObjOrder(TypeOrder t) {
        this("", t);
    }

    public CstObjOrder(String id, TypeOrder t) {
        this(id, t, new TypeOrderSource(0));
    }

    public CstObjOrder(String id, TypeOrder t, TypeOrderSource s) {
        this(id, t.getTitle(), t, new TypeOrderSource(s), "");
    }

    /**
     * Fills every other field with a default: empty number and texts, new empty contragent and
     * store, the current time in seconds, status true, deleted false, sum 0.0 and cash true.
     */
    public CstObjOrder(String id, String name, TypeOrder t, TypeOrderSource s, String register_id) {
        this(id,
                name,
                t,
                "",
                new CstObjCntr(),
                new CstObjCntr(),
                UtilsTimeProvider.getNowSeconds(),
                Boolean.TRUE,
                Boolean.FALSE,
                "",
                "",
                "",
                0.0,
                s,
                "",
                "",
                "",
                register_id,
                true);
    }

    public CstObjOrder(String id,
                       String name,
                       TypeOrder o,
                       String number,
                       CstObjCntr c,
                       CstObjCntr s,
                       long d,
                       Boolean status,
                       Boolean deleted,
                       String uname,
                       String uid,
                       String comment,
                       Double sum,
                       TypeOrderSource source,
                       String doc_id,
                       String base,
                       String shift_id,
                       String register_id,
                       boolean cash) {
        super(id, name);
        // Type, contragent, store and source pass through constructors, so the fields hold new
        // instances rather than the arguments themselves. Strings and the sum are stored as given.
        this.orderType = new TypeOrder(o);
        this.number = number;
        this.contragent = new CstObjCntr(c);
        this.store = new CstObjCntr(s);
        this.date = d;
        this.status = status;
        this.deleted = deleted;
        this.staffName = uname;
        this.userId = uid;
        this.comment = comment;
        this.sum = sum;
        this.source = new TypeOrderSource(source);
        this.docId = doc_id;
        this.baseId = base;
        this.shiftId = shift_id;
        this.registerId = register_id;
        this.cash = cash;
    }

    /**
     * Rebuilds through the full constructor, so the new order gets its own type, party and source
     * instances.
     */
    public CstObjOrder(CstObjOrder o) {
        this(o.id, o.name, o.orderType, o.number, o.contragent, o.store, o.date, o.status, o.deleted, o.staffName, o.userId, o.comment, o.sum, o.source, o.docId, o.baseId, o.shiftId, o.registerId, o.cash);
    }

    public String getStaffName() {
        return staffName;
    }

    public Double getSum() {
        return sum;
    }

    public String getUserId() {
        return userId;
    }

    public TypeOrder getOrderType() {
        return orderType;
    }

    /**
     * True only when both ids are non-empty. toJson writes _register and _shift only in that case.
     */
    public boolean hasRegisterAndShift() {
        return !shiftId.isEmpty() && !registerId.isEmpty();
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBase(String base) {
        this.baseId = base;
    }

    public void setCash(boolean cash) {
        this.cash = cash;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Wraps the argument in a new CstObjCntr, as the constructors do, so later changes to the
     * caller's object do not reach this field.
     */
    public void setContragent(CstObjCntr contragent) {
        this.contragent = new CstObjCntr(contragent);
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setRegister(String register) {
        this.registerId = register;
    }

    public void setShift(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSource(TypeOrderSource source) {
        this.source = new TypeOrderSource(source);
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setStore(CstObjCntr store) {
        this.store = new CstObjCntr(store);
    }

    public void setSum(Double sum) {
        this.sum = sum;
    }

    public void setOrderType(TypeOrder orderType) {
        this.orderType = new TypeOrder(orderType);
    }

    // Newer orders come first; equal dates fall back to descending number.
    @Override
    public int compareTo(CstObjParrent p_parent) {
        if (p_parent instanceof CstObjOrder) {
            CstObjOrder o = (CstObjOrder) p_parent;
            // Example: dates 200 and 100 give -1, so the date-200 order sorts first. With equal
            // dates the numbers are compared as strings and the sign is flipped: "5" against "3"
            // gives -1, so "5" comes first, while "10" against "9" gives 1, so "9" comes first.
            return date <= o.date ? (date < o.date ? 1 : number.compareTo(o.number) * -1) : -1;
        } else {
            // Against a non-order, the names are compared in the reverse of CstObjParrent's
            // ascending rule.
            return name.compareTo(p_parent.name) * -1;
        }
    }

    /**
     * Returns null if any put fails. _id is left out when the id is empty, and number when it is
     * empty. docId, userId and staffName are never written.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            JSONObject cntr = new JSONObject();
            cntr.put("_id", this.getContragent().getId());
            cntr.put("name", this.getContragent().getName());
            cntr.put("type", this.getContragent().getCntrType().getKey());
            if (!this.getId().isEmpty()) result.put("_id", this.getId());
            result.put("contragent", cntr);
            result.put("store", this.getStore().getId());
            result.put("store_name", this.getStore().getName());
            result.put("type", this.getOrderType().getKey());
            result.put("source", this.getSource().getNumber());
            result.put("base", this.getBase());
            result.put("date", this.getDate());
            result.put("status", this.isStatus());
            result.put("comment", this.getComment());
            result.put("sum", this.getSum());
            result.put("deleted", this.isDeleted());
            if (!this.getNumber2().isEmpty()) result.put("number", this.getNumber2());
            result.put("cash", this.isCash());
            if (hasRegisterAndShift()) {
                result.put("_register", getRegister());
                result.put("_shift", getShift());
            }
        } catch (JSONException e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    public String getBase() {
        return baseId;
    }

    public boolean isCash() {
        return cash;
    }

    public String getComment() {
        return comment;
    }

    public CstObjCntr getContractor() {
        return getContragent();
    }

    public TypeOrder getType() {
        return getOrderType();
    }

    public String getNumber() {
        return number;
    }

    public void setAuthorName(String name) {
        setStaffName(name);
    }

    public CstObjCntr getContragent() {
        return contragent;
    }

    public long getDate() {
        return date;
    }

    /**
     * Example: type title T with number 12 gives "T #12"; a blank or all-space number gives just
     * "T".
     */
    public String getTitle() {
        return getNumber2().trim().isEmpty() ? getOrderType().getTitle() : getOrderType().getTitle() + " #" + getNumber2();
    }
    public String getRegister() {
        return registerId;
    }

    public String getShift() {
        return shiftId;
    }

    @Override
    public String toString() {
        // Prints the toJson form, so it leaves out the same keys.
        return toJson().toString();
    }

    // Builds a debit entry and the mirrored credit entry with contragent and store swapped.
    public JSONArray toJsonEntries() {
        // Neither entry carries _id, deleted, register or shift. On any JSON error the whole
        // result is null rather than a partial array.
        JSONArray result = new JSONArray();
        try {
            JSONObject debet = new JSONObject();
            JSONObject cntr = new JSONObject();
            cntr.put("_id", this.getContragent().getId());
            cntr.put("name", this.getContragent().getName());
            cntr.put("type", this.getContragent().getCntrType().getKey());
            debet.put("contragent", cntr);
            debet.put("store", this.getStore().getId());
            debet.put("store_name", this.getStore().getName());
            // The entry types are fixed as DEBIT and CREDIT, whatever this order's own type is.
            debet.put("type", new TypeOrder(Enums.Order.DEBIT).getKey());
            debet.put("source", this.getSource().getNumber());
            debet.put("base", this.getBase());
            debet.put("date", this.getDate());
            debet.put("status", this.isStatus());
            debet.put("comment", this.getComment());
            debet.put("sum", this.getSum());
            if (!this.getNumber2().isEmpty()) debet.put("number", this.getNumber2());
            debet.put("cash", this.isCash());

            result.put(debet);

            JSONObject credit = new JSONObject();
            cntr = new JSONObject();
            cntr.put("_id", this.getStore().getId());
            cntr.put("name", this.getStore().getName());
            // The type key comes from the store's own CstObjCntr type, which fromJson sets to
            // account.
            cntr.put("type", this.getStore().getCntrType().getKey());
            credit.put("contragent", cntr);
            credit.put("store", this.getContragent().getId());
            credit.put("store_name", this.getContragent().getName());
            credit.put("type", new TypeOrder(Enums.Order.CREDIT).getKey());
            credit.put("source", this.getSource().getNumber());
            credit.put("base", this.getBase());
            credit.put("date", this.getDate());
            credit.put("status", this.isStatus());
            credit.put("comment", this.getComment());
            credit.put("sum", this.getSum());
            if (!this.getNumber2().isEmpty()) credit.put("number", this.getNumber2());
            credit.put("cash", this.isCash());

            result.put(credit);
        } catch (JSONException e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the same field as getNumber. toJson, toJsonEntries and getTitle read the number
     * through this one.
     */
    public String getNumber2() {
        return number;
    }

    public TypeOrderSource getSource() {
        return source;
    }

    public boolean isStatus() {
        return status;
    }

    public CstObjCntr getStore() {
        return store;
    }
}
