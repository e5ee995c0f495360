/*
 * Holds a money account and converts it to and from the server's JSON. fromJson reads every field
 * with a default, so a missing key gives an empty string, zero, or the flag default, and
 * bank_details arrives as an array of key/value objects that is rebuilt into an ordered map.
 * setBankDetails always builds a new map and drops entries with an empty key or value, and both
 * fromJson and callers go through it. toJson writes the editable fields only.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeAccount;
import com.mellelor.types.TypeCntr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Объект Счёт (денежный: касса, банковский счёт, кошелёк, карта, касса-регистратор)
 * JSON: {_id, name, type, balance, account_number, bank_details[{key,value}], terminal, balance_on, active, deleted, default}
 */
public class CstObjAccount extends CstObjCntr {

    protected TypeAccount accountType;
    protected double balance = 0.0;
    protected String accountNumber = "";
    /**
     * Insertion-ordered, so details are written back in the order they were read or set.
     */
    protected LinkedHashMap<String, String> bankDetails = new LinkedHashMap<>();
    // the account is a payment terminal
    protected boolean terminal = false;
    // the balance counts in the total of all accounts
    protected boolean balanceOn = true;
    protected boolean active = true;
    protected boolean isDefault = false;

    public static CstObjAccount fromJson(JSONObject json) {
        if (json == null) return null;
        // When type is absent the key "cashbox" is used.
        CstObjAccount account = new CstObjAccount(json.optString("_id", ""), json.optString("name", ""),
                new TypeAccount(json.optString("type", "cashbox")));
        account.setDeleted(json.optBoolean("deleted", false));
        account.setBalance(json.optDouble("balance", 0.0));
        // An explicit JSON null would otherwise come back from optString as text, so it is mapped
        // to "" first.
        account.setAccountNumber(json.isNull("account_number") ? "" : json.optString("account_number", ""));
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        JSONArray arr = json.optJSONArray("bank_details");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                // Array items that are not objects are skipped, and a repeated key keeps the last
                // value.
                if (item != null) details.put(item.optString("key", ""), item.optString("value", ""));
            }
        }
        account.setBankDetails(details);
        account.setTerminal(json.optBoolean("terminal", false));
        account.setBalanceOn(json.optBoolean("balance_on", true));
        // These two flags have no setters here, so they are assigned directly.
        account.active = json.optBoolean("active", true);
        account.isDefault = json.optBoolean("default", false);
        return account;
    }

    public CstObjAccount(TypeAccount accountType) {
        this("", "", accountType);
    }

    public CstObjAccount(String id, String name) {
        this(id, name, new TypeAccount(Enums.Accounts.CASHBOX));
    }

    public CstObjAccount(String id, String name, TypeAccount accountType) {
        super(id, name, new TypeCntr(Enums.Cntrs.ACCOUNT));
        // The type is copied, so the caller's TypeAccount is not shared with this account.
        this.accountType = new TypeAccount(accountType);
    }

    public CstObjAccount(CstObjAccount from) {
        // The bank details map is copied; the other fields are primitives or strings, so changing
        // the copy leaves the source account intact.
        this(from.id, from.name, from.accountType);
        this.deleted = from.deleted;
        this.balance = from.balance;
        this.accountNumber = from.accountNumber;
        this.bankDetails = new LinkedHashMap<>(from.bankDetails);
        this.terminal = from.terminal;
        this.balanceOn = from.balanceOn;
        this.active = from.active;
        this.isDefault = from.isDefault;
    }

    public TypeAccount getAccountType() {
        return accountType;
    }

    public String getTypeName() {
        return accountType.getDisplayName();
    }

    public double getBalance() {
        return balance;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Returns the live map, so changes made through it bypass the filtering in setBankDetails.
     */
    public LinkedHashMap<String, String> getBankDetails() {
        return bankDetails;
    }

    public boolean isTerminal() {
        return terminal;
    }

    /**
     * Same value as isTerminal.
     */
    public boolean getTerminal() {
        return terminal;
    }

    public boolean isBalanceOn() {
        return balanceOn;
    }

    /**
     * Same flag as isBalanceOn and isInTotal.
     */
    public boolean getAllBalance() {
        return balanceOn;
    }

    public boolean isInTotal() {
        return balanceOn;
    }

    public boolean isActive() {
        return active;
    }

    // not yet saved on the server
    public boolean isNew() {
        // Both a null and an empty id count as new.
        return TextUtils.isEmpty(id);
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber == null ? "" : accountNumber;
    }

    // empty keys and values are dropped
    public void setBankDetails(Map<String, String> details) {
        // details must not be null. An entry such as ("BIC", "") is left out, so the account never
        // holds empty details.
        this.bankDetails = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : details.entrySet()) {
            if (TextUtils.isEmpty(e.getKey()) || TextUtils.isEmpty(e.getValue())) continue;
            this.bankDetails.put(e.getKey(), e.getValue());
        }
    }

    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }

    public void setBalanceOn(boolean balanceOn) {
        this.balanceOn = balanceOn;
    }

    public void setAllBalance(boolean allBalance) {
        this.balanceOn = allBalance;
    }

    /**
     * No _id, balance or deleted is written, so feeding this output back to fromJson gives an
     * empty id, zero balance and deleted false; bank_details is written as an empty array when
     * there are no details.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("type", accountType.getKey());
            json.put("default", isDefault);
            json.put("active", active);
            json.put("terminal", terminal);
            json.put("balance_on", balanceOn);
            json.put("account_number", accountNumber);
            JSONArray details = new JSONArray();
            for (Map.Entry<String, String> e : bankDetails.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("key", e.getKey());
                item.put("value", e.getValue());
                details.put(item);
            }
            json.put("bank_details", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives the same JSON as toJson, so it omits the id and balance too.
        return toJson().toString();
    }
}
