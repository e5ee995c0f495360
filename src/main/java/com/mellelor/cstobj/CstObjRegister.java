/*
 * Describes a register record with name, id, number, store, money amount and account, together
 * with the accounts and users linked to it. Linked accounts and users sit in raw HashMaps keyed by
 * id. fromJson fills them with ids mapped to null, while setAccountList and setUserList map ids to
 * CstObjAccount and CstObjStaff objects. toJson accepts either form and writes only ids, and
 * getUsersText reads only the objects. The store is kept both as an object and as a separate
 * storeId, and setStore sets the id from the object.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjRegister extends CstObjParrent {

    protected long created = 0l;
    protected long updated = 0l;
    protected int number = 0;

    protected String storeId;
    protected CstObjStore store;

    /**
     * Keys are ids; values are CstObjAccount or CstObjStaff objects, or null when only the id is
     * known.
     */
    protected HashMap accountMap;
    protected HashMap userMap;

    protected double money = 0d;

    protected String account;

    public CstObjRegister() {
        this("");
    }

    public CstObjRegister(String name) {
        this(name, "");
    }

    /**
     * Delegates with an empty store, empty maps, zero timestamps, zero money and number, and
     * deleted false.
     */
    public CstObjRegister(String name, String id) {
        this(name, id, 0l, 0l, false, 0, "", new CstObjStore(), new HashMap(), new HashMap(), 0d, "");
    }

    /**
     * The store and both maps are copied, the maps shallowly so their value objects are shared. A
     * null store or map becomes a new empty one, so none of them is null right after construction.
     */
    public CstObjRegister(String name, String id, long created, long updated, boolean deleted, int number, String storeId, CstObjStore store, HashMap accountMap, HashMap userMap, double money, String account) {
        super(id, name);
        this.created = created;
        this.updated = updated;
        this.deleted = deleted;
        this.number = number;
        this.storeId = storeId;
        this.store = store != null ? new CstObjStore(store) : new CstObjStore();
        this.accountMap = accountMap != null ? new HashMap(accountMap) : new HashMap();
        this.userMap = userMap != null ? new HashMap(userMap) : new HashMap();
        this.money = money;
        this.account = account;
    }

    public CstObjRegister(CstObjRegister source) {
        this(source.name, source.id, source.created, source.updated, source.deleted, source.number, source.storeId, source.store, source.accountMap, source.userMap, source.money, source.account);
    }

    /**
     * Returns null for a null object; missing or JSON-null name and _id become empty strings.
     */
    public static CstObjRegister fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        CstObjRegister result = new CstObjRegister(object.isNull("name") ? "" : object.optString("name", ""), object.isNull("_id") ? "" : object.optString("_id", ""));
        // Order matters: setStore overwrites storeId with the store's id, so _store is written
        // after it, and only that id is kept while the store object stays a blank one.
        result.setStore(new CstObjStore());
        result.setStoreId(object.isNull("_store") ? "" : object.optString("_store", ""));
        // Empty entries are skipped and repeated ids collapse into one key, each mapped to null
        // until setAccountList replaces the map.
        JSONArray accounts = object.optJSONArray("accounts");
        if (accounts != null) {
            HashMap accountsMap = new HashMap();
            String id = "";
            int accountSize = accounts.length();
            for (int i = 0; i < accountSize; i++) {
                id = accounts.optString(i, "");
                if (!TextUtils.isEmpty(id)) {
                    accountsMap.put(id, null);
                }
            }
            result.setAccountMap(accountsMap);
        } else {
            result.setAccountMap(new HashMap());
        }
        // Users are read the same way as accounts.
        JSONArray users = object.optJSONArray("users");
        if (users != null) {
            HashMap usersMap = new HashMap();
            String id = "";
            int usersSize = users.length();
            for (int i = 0; i < usersSize; i++) {
                id = users.optString(i, "");
                if (!TextUtils.isEmpty(id)) {
                    usersMap.put(id, null);
                }
            }
            result.setUserMap(usersMap);
        } else {
            result.setUserMap(new HashMap());
        }
        result.setDeleted(object.optBoolean("deleted", false));
        result.setCreated(object.optLong("created", 0l));
        result.setUpdated(object.optLong("updated", 0l));
        result.setNumber(object.optInt("number", 0));
        result.setMoney(object.optDouble("money", 0d));
        result.setAccount(object.optString("_account", ""));
        return result;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * A null store clears storeId to an empty string; otherwise storeId takes the store's id.
     */
    public void setStore(CstObjStore store) {
        this.store = store;
        if (this.store != null) {
            this.setStoreId(store.getId());
        } else {
            this.setStoreId("");
        }
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Replaces the whole user map; a null list gives an empty map, and a repeated id overwrites
     * the earlier user.
     */
    public void setUserList(ArrayList<CstObjStaff> users) {
        HashMap usersMap = new HashMap();
        if (users != null) {
            for (CstObjStaff user : users) {
                usersMap.put(user.getId(), user);
            }
        }
        setUserMap(usersMap);
    }

    public void setUserMap(HashMap usersMap) {
        this.userMap = usersMap;
    }

    /**
     * Writes only created, name, _store, accounts and users; _id, number, money, deleted, updated
     * and _account are left out, so fromJson on this output gives defaults for them.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("created", created);
            json.put("name", name);
            json.put("_store", storeId);
            JSONArray accounts = new JSONArray();
            if (this.accountMap != null) {
                CstObjAccount account;
                Iterator iterator = accountMap.keySet().iterator();
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    // A null value falls back to writing the key itself; a value of another type
                    // makes the cast throw.
                    account = (CstObjAccount) accountMap.get(key);
                    if (account != null) {
                        accounts.put(account.getId());
                    } else if (key != null) {
                        accounts.put(key);
                    }
                }
            }
            json.put("accounts", accounts);
            JSONArray users = new JSONArray();
            if (this.userMap != null) {
                Iterator it = this.userMap.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    CstObjStaff user = (CstObjStaff) this.userMap.get(key);
                    // maps read from JSON hold only ids, with null values
                    if (user != null) {
                        users.put(user.getId());
                    } else if (key != null) {
                        users.put(key);
                    }
                }
            }
            json.put("users", users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getAccount() {
        return account;
    }

    public HashMap getAccountMap() {
        return accountMap;
    }

    public long getCreated() {
        return created;
    }

    public double getMoney() {
        return money;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Reads the store object, not storeId, so it can disagree with the id after fromJson.
     */
    public String getStoreName() {
        return store != null ? store.getName() : "";
    }

    public HashMap getUserMap() {
        return userMap;
    }

    /**
     * Joins the names of users held as objects with ", "; ids mapped to null are skipped, so a map
     * read from JSON gives an empty string. Name order follows HashMap iteration, which is not
     * defined.
     */
    public String getUsersText() {
        StringBuilder builder = new StringBuilder();
        boolean isFirstName = true;
        Iterator it = userMap.values().iterator();
        while (it.hasNext()) {
            CstObjStaff value = (CstObjStaff) it.next();
            if (value != null) {
                if (isFirstName) {
                    isFirstName = false;
                } else {
                    builder.append(", ");
                }
                builder.append(value.getName());
            }
        }
        String result = builder.toString();
        return result;
    }

    public boolean isDeleted2() {
        return deleted;
    }

    public boolean isDisabled() {
        return isDeleted2();
    }

    public boolean needsStore() {
        return hasNoStore();
    }

    /**
     * True when there is no store object or its id is empty; storeId is not consulted.
     */
    public boolean hasNoStore() {
        return this.store == null || TextUtils.isEmpty(this.store.getId());
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountList(ArrayList<CstObjAccount> accounts) {
        HashMap accountsMap = new HashMap();
        if (accounts != null) {
            for (CstObjAccount account : accounts) {
                accountsMap.put(account.getId(), account);
            }
        }
        setAccountMap(accountsMap);
    }

    public void setAccountMap(HashMap accountsMap) {
        this.accountMap = accountsMap;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
