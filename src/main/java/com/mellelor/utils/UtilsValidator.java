/*
 * Checks JSON objects for required fields and checks email, phone and password input. It also
 * keeps a static table of permission rules. loadPermissions reads the stored permissions JSON
 * text, flattens nested objects into keys joined by "=>", and replaces the table. getRuleResult
 * then reports a rule as SUCCESS, FAIL or NOT_SET, so every rule reads NOT_SET until a load
 * succeeds.
 */
package com.mellelor.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.mellelor.App;
import com.mellelor.types.Enums;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UtilsValidator {
    private static HashMap permissions = new HashMap<>();
    private static HashMap booleanCache = new HashMap<>();
    private static HashMap stringCache = new HashMap<>();

    public static boolean hasIdAndName(JSONObject item) {
        // isNull is true both for a missing key and for a JSON null value.
        return item != null && !item.isNull("_id") && !item.isNull("name");
    }

    /** A named object from the server: it has an id and a name. */
    public static boolean isValid(JSONObject item) {
        return hasIdAndName(item);
    }

    public static boolean hasIdAndType(JSONObject item) {
        return item != null && !item.isNull("_id") && !item.isNull("type");
    }


    public static boolean isInRange(double min, double value, double max) {
        return value >= min && value <= max;
    }

    /** Валидация email */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Валидация телефона */
    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isPhoneCharacters(String str) {
        // The 20-character limit applies to the trimmed text, and the loop then allows only digits
        // and + ( ) . - and space. For example, "+38 (0) 12-34" passes.
        if (str.trim().length() > 20) {
            return false;
        }

        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)
                    && c != '+'
                    && c != '('
                    && c != ')'
                    && c != '.'
                    && c != '-'
                    && c != ' ') {
                return false;
            }
        }
        return true;
    }

    /** Валидация пароля (не менее 4 символов) */
    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password) && password.length() >= 4;
    }

    public static Enums.Rules getRuleResult(String rule) {
        if (permissions.containsKey(rule)) {
            // The stored value is a Boolean from flattenPermissions, unboxed here. A key that is
            // present but false is FAIL, not NOT_SET.
            return (boolean) permissions.get(rule)
                    ? Enums.Rules.SUCCESS
                    : Enums.Rules.FAIL;
        } else {
            return Enums.Rules.NOT_SET;
        }
    }

    /**
     * Recurses into nested objects. For example, {"orders":{"edit":true},"export":true} becomes
     * "orders=>edit" and "export", both true. Deeper levels chain as a=>b=>c. Any other value goes
     * through optBoolean, so a string "true" counts as true and anything not boolean-like becomes
     * false.
     */
    private static HashMap flattenPermissions(JSONObject permissions) {
        HashMap flattened = new HashMap();

        JSONArray keys = permissions.names();
        // names() returns null for an empty object
        if (keys == null) {
            return flattened;
        }
        for(int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            Object value = permissions.opt(key);

            if(value instanceof JSONObject) {
                HashMap inner = flattenPermissions((JSONObject)value);
                Set keys2 = inner.keySet();
                for(Object k : keys2) {
                    String key2 = (String)k;
                    flattened.put(key + "=>" + key2, (Boolean) inner.get(key2));
                }
            } else {
                flattened.put(key, permissions.optBoolean(key, false));
            }

        }
        return flattened;
    }

    public static void clearPermissions() {
        permissions = new HashMap();
    }

    public static void loadPermissions() {
        // The table is cleared first, so if parsing fails the rules stay empty and every lookup
        // reads NOT_SET.
        clearPermissions();
        try {
            UtilsLog.logVerbose("ARG", "permissions is JSON -> " + App.getString("permissions_v2"));

            permissions = flattenPermissions(new JSONObject(App.getString("permissions_v2")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsLog.logVerbose("ARG", "permissions is RULES -> " + permissions.toString());
    }
}
