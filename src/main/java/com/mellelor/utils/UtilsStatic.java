/*
 * Static helpers shared across the app: analytics events, preference-backed scanner and dashboard
 * settings, parsing of the server profile, role-based access checks, bitmap decoding and saving,
 * file export and barcode building. The central path runs from loadProfileAndTaxes to
 * applyProfile. applyProfile walks the profile response, writes its values through App.saveString
 * and the shared preferences, and fills the static staff, tariff, bill info, company, user
 * property and print template holders that the getters later return. VAT, discount, saving
 * discount and tax settings stored there are read back and parsed into lists and maps on demand.
 * Many later public methods only forward to an earlier one under another name.
 */
package com.mellelor.utils;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjPrintTemplate;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.types.TypeTaxes;

import io.jaldafen.android.core.main.cqb;
import io.jaldafen.android.models.EventParams;
import io.jaldafen.android.models.UserProperty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * never instantiated. All shared state lives in the static fields below.
 */
public abstract class UtilsStatic {
    /**
     * Tag passed to the log calls and to the HTTP helper requests started by loadProfileAndTaxes
     * and loadSourcesList.
     */
    private static String logTag = "UtilsStatic";

    /**
     * Cache for getTypeface, keyed by the lower-cased style name, so each style's font asset is
     * created only once.
     */
    private static Map<String, Typeface> typefaces = new HashMap<>();
    private static Map<String, Object> unusedCache = new HashMap<>();
    private static Map<String, Object> unusedMap = new HashMap<>();
    /**
     * Properties of the signed-in user, rebuilt by applyProfile and turned into UserProperty
     * entries by getUserPropertiesList. It starts as an empty object, so that list is empty until
     * a profile is applied.
     */
    private static JSONObject userProperties = new JSONObject();
    /**
     * Print templates grouped by the name of their document type. applyProfile fills it through
     * addPrintTemplate, and it is read through getTemplatesFor.
     */
    private static Map<String, ArrayList<CstObjPrintTemplate>> docTemplates = new HashMap<>();

    /**
     * The full profile response, set by applyProfile only when the company settings were found in
     * it; null until then.
     */
    private static JSONObject profile;

    /**
     * Tariff object from the last applied profile; applyProfile throws before reaching its own
     * stores when the response has none.
     */
    private static JSONObject tarif;
    /**
     * Staff map from the last applied profile, keyed as in the response; saveStaffMap can replace
     * it with one keyed by each member's _id.
     */
    private static JSONObject staff;

    /**
     * Bill info from the last applied profile; it may be null because applyProfile reads it with
     * optJSONObject and does not require it.
     */
    private static JSONObject billInfo;
    /**
     * Company settings object, set only when the profile's settings contain a company.
     */
    private static JSONObject company;

    /**
     * Reports a registration with the client id under $name and the e-mail under $email, returning
     * trackEvent's result.
     */
    public static Boolean trackRegistered(String clientId, String client_email) {
        return trackEvent(
                "$registered",
                "$name", clientId,
                "$email", client_email
        );
    }

    /**
     * Same fields as trackRegistered, sent under the $authorized event name.
     */
    public static Boolean trackAuthorized(String clientId, String client_email) {
        return trackEvent(
                "$authorized",
                "$name", clientId,
                "$email", client_email
        );
    }

    /**
     * Sends an analytics event whose params are alternating key, value strings; for example,
     * trackEvent("x", "$name", "42") sends $name=42 next to the device fields. An odd count
     * returns false before anything is sent. For a listed brand it returns false when cqb.isInit()
     * is false. Otherwise it returns true, including for brands not listed, for which nothing is
     * sent.
     */
    public static Boolean trackEvent(String name, String... params) {
        if (params != null && params.length % 2 != 0) return false;

        // Stays null only when params itself is null, and then the event goes out without any
        // fields. A call with no varargs passes an empty array and still gets the device fields.
        EventParams eventParams = null;
        if (params != null) {
            // Fields describing the app build, the OS, the device and the current device time are
            // added before the caller's pairs.
            EventParams.Builder builder = EventParams.builder()
                    .put("$browser", "MAPP " + App.getVersionName() + " (" + App.getVersionCode() + ")")
                    .put("$os", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
                    .put("$device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("$device_type", "mobile")
                    .put("device_time", UtilsTimeProvider.formatDateTime(UtilsTimeProvider.now()));

            // Walks the pairs by their second element: for params {"$name", "a", "$email", "b"} it
            // puts $name=a at i=1 and $email=b at i=3.
            for (int i = 1; i < params.length; i += 2) {
                builder.put(params[i - 1], params[i]);
            }

            eventParams = builder.build();
        }

        // Both brand groups send the event the same way; a brand matching neither skips sending
        // and still reaches the true result.
        switch (App.getBrand()) {
            case POSSHOP:
            case POSSERVICE:
            case DIGITAL_RETAIL_SOLUTION:
            case EVA:
            case AINUR: {
                if (cqb.isInit()) {
                    if (eventParams != null)
                        cqb.trackEvent(name, eventParams);
                    else cqb.trackEvent(name);
                } else return false;
                break;
            }

            case MELLELOR: {
                if (cqb.isInit()) {
                    if (eventParams != null)
                        cqb.trackEvent(name, eventParams);
                    else cqb.trackEvent(name);
                } else return false;
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Describes the running app and device for buildEventPayload. If a put ever throws, the partly
     * filled object is dropped and an empty one is returned.
     */
    public static JSONObject getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("platform", "android");
            deviceInfo.put("app", "MAPP");
            deviceInfo.put("version", App.getVersionName());
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("api", String.valueOf(Build.VERSION.SDK_INT));
            return deviceInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Reads the value applyProfile stored under client_id; getUserId below likewise reads user_id.
     */
    public static String getClientId() {
        return App.getString("client_id");
    }

    public static String getUserId() {
        return App.getString("user_id");
    }

    /**
     * Wraps an event name and payload with the device description and the stored client and user
     * ids. On a JSONException, an empty object is returned instead.
     */
    public static JSONObject buildEventPayload(String event, JSONObject payload) {
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("device", getDeviceInfo());
            resultObject.put("clientId", getClientId());
            resultObject.put("userId", getUserId());
            resultObject.put("payload", payload);
            resultObject.put("event", event);
            return resultObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Returns the cached Roboto face for a style, creating it from fonts/Roboto-<style>.ttf on
     * first use. The asset name keeps the caller's case while the cache key is lower-cased. So
     * getTypeface("Bold") loads Roboto-Bold.ttf, and a later getTypeface("bold") returns that same
     * face. A null style throws on toLowerCase.
     */
    public static Typeface getTypeface(String style) {
        Typeface typeface = typefaces.get(style.toLowerCase());
        if (typeface == null) {
            typeface = Typeface.createFromAsset(App.getAppResources().getAssets(), "fonts/Roboto-" + style + ".ttf");
            typefaces.put(style.toLowerCase(), typeface);
        }
        return typeface;
    }

    public static String getMimeType(String path) {
        int dotIndex = path.lastIndexOf(".");
        String mimeType;
        if (dotIndex > 0) {
            String extension = path.substring(dotIndex + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }

    // Reads the PLU code from a weight barcode when its prefix matches the company setting
    public static String getPluCode(String barcode) {
        // The default prefix 21 applies when plu_pref is unset or not a number. applyProfile
        // stores plu_pref from the company settings, and an empty value there also falls back to
        // 21.
        int prefix = 21;
        try {
            prefix = Integer.parseInt(App.getString("plu_pref"));
        } catch (Exception e) {
            // keep the default prefix
        }
        try {
            // The first two digits must equal the prefix, and digits 3 to 7 are the PLU, re-padded
            // to five. For 2101234005005 with prefix 21, the PLU is 01234. A barcode shorter than
            // seven characters, or with non-digits in those places, throws and yields an empty
            // string.
            if (Integer.parseInt(barcode.substring(0, 2)) != prefix) {
                return "";
            }
            return String.format("%05d", Integer.valueOf(Integer.parseInt(barcode.substring(2, 7))));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Reads the weight from a weight barcode, -1 when the barcode does not match
    public static Double getBarcodeWeight(String barcode) {
        // Same prefix rule as getPluCode, so both agree on which barcodes carry a weight.
        int prefix = 21;
        try {
            prefix = Integer.parseInt(App.getString("plu_pref"));
        } catch (Exception e) {
            // keep the default prefix
        }
        try {
            if (Integer.parseInt(barcode.substring(0, 2)) != prefix) {
                return -1.0;
            }
            // Digits 8 to 12 are divided by 1000; for 2101234005005, the slice 00500 gives 0.5. A
            // barcode under twelve characters throws and returns -1.
            return Double.parseDouble(barcode.substring(7, 12)) / 1000.0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }
    }

    // FLAG_IMMUTABLE on API 23+, FLAG_UPDATE_CURRENT before
    public static int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Reads a string preference, returning the default both when the key is absent and when the
     * preference store is unavailable.
     */
    public static String getPref(String pref, String defaultValue) {
        SharedPreferences preferences = App.getPrefs();
        return preferences != null ? preferences.getString(pref, defaultValue) : defaultValue;
    }

    /**
     * Stores the camera facing for the scanner, or returns false without storing when the
     * preference store is unavailable. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public static boolean setScanFacing(int facing) {
        SharedPreferences preferences = App.getPrefs();
        if (preferences != null) {
            preferences.edit().putInt("pref_scan_facing", facing).apply();
            return true;
        }
        return false;
    }


    /**
     * Defaults to the back camera when nothing is stored or the store is unavailable.
     */
    public static int getScanFacing() {
        SharedPreferences preferences = App.getPrefs();
        return preferences != null ? preferences.getInt("pref_scan_facing", Camera.CameraInfo.CAMERA_FACING_BACK) : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Stores the focus mode as given; getScanFocusMode filters it on read, so an unknown value
     * reads back as continuous-picture.
     */
    public static boolean setScanFocusMode(String mode) {
        SharedPreferences preferences = App.getPrefs();
        if (preferences != null) {
            preferences.edit().putString("pref_scan_focus_mode", mode).apply();
            return true;
        }
        return false;
    }

    /**
     * Accepts only the listed focus mode names. The fallback for an unset preference, "mode", is
     * not one of them, so an unset value and any unknown value both read as continuous-picture.
     */
    public static String getScanFocusMode() {
        SharedPreferences preferences = App.getPrefs();
        String mode = preferences != null ? preferences.getString("pref_scan_focus_mode", "mode") : "mode";
        switch (mode) {
            case "auto":
            case "macro":
            case "fixed":
            case "infinity":
            case "edof":
            case "continuous-video":
            case "continuous-picture":
                return mode;
            default:
                return "continuous-picture";
        }
    }

    /**
     * Stores the scanner library name, or returns false when the preference store is unavailable.
     */
    public static boolean setScanLibrary(String library) {
        SharedPreferences preferences = App.getPrefs();
        if (preferences != null) {

            preferences.edit().putString("scan_library", library).apply();
            return true;
        }
        return false;
    }

    /**
     * Only GMS and HMS are accepted; anything else, including an unset value, reads as HMS.
     */
    public static String getScanLibrary() {
        SharedPreferences preferences = App.getPrefs();
        String library = preferences != null ? preferences.getString("scan_library", "HMS") : "HMS";
        switch (library) {
            case "GMS":
            case "HMS":
                return library;
            default:
                return "HMS";
        }
    }

    /**
     * isGmsLibrary and isHmsLibrary never both hold, and one of them always does, because
     * getScanLibrary returns only one of the two names.
     */
    public static Boolean isGmsLibrary() {
        return getScanLibrary().equals("GMS");
    }

    public static Boolean isHmsLibrary() {
        return getScanLibrary().equals("HMS");
    }

    /**
     * Switch the scanner library by storing its name; the boolean is setScanLibrary's result.
     */
    public static boolean useGmsScanLibrary() {
        return setScanLibrary("GMS");
    }

    public static boolean useHmsScanLibrary() {
        return setScanLibrary("HMS");
    }

    /**
     * Bonus flag written by applyProfile from the company's bonus program; false when unset or
     * when the store is unavailable.
     */
    public static Boolean isBonusEnabled() {
        SharedPreferences preferences = App.getPrefs();
        if (preferences != null)
            return preferences.getBoolean("pref_bonus_enabled", false);
        return false;
    }

    /**
     * Unlike the bonus flag, auto search defaults to true when unset or when the store is
     * unavailable.
     */
    public static boolean isAutoSearchEnabled() {
        SharedPreferences preferences = App.getPrefs();
        if (preferences != null)
            return preferences.getBoolean("set_auto_search", true);
        return true;
    }


    /**
     * Builds the ordered dashboard action list from the JSON array saved by saveMainActions. An
     * unset, empty or unparsable value falls back to the default actions. Every action from
     * LibCons.MAIN_ACTIONS.ACTIONS that is not yet present is then appended, so the result holds
     * at least those.
     */
    public static ArrayList<String> getMainActions() {
        ArrayList<String> actionsList = new ArrayList<>();

        try {
            // An unset preference gives an empty string, which JSONArray rejects; the exception is
            // caught, and the defaults below take over.
            JSONArray array = new JSONArray(App.getPrefs().getString("main_actions", ""));
            final int total = array.length();
            for (int i = 0; i < total; i++)
                actionsList.add(array.optString(i, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The default order holds exactly 22 entries, so the size check below leaves it unchanged.
        if (actionsList.isEmpty()) {

            actionsList.add("inventory");
            actionsList.add("inventory_bc");
            actionsList.add("sale");
            actionsList.add("purchase");
            actionsList.add("client");
            actionsList.add("change");
            actionsList.add("movement");
            actionsList.add("return_sale");
            actionsList.add("return_purchase");
            actionsList.add("debit");
            actionsList.add("credit");
            actionsList.add("move");
            actionsList.add("service");
            actionsList.add("set");
            actionsList.add("supplier");
            actionsList.add("store");
            actionsList.add("register");
            actionsList.add("staff");
            actionsList.add("account");
            actionsList.add("group");
            actionsList.add("capitalization");
            actionsList.add("recycling");
        }

        // A stored list with fewer than 22 entries gets capitalization and recycling appended at
        // its end.
        if (actionsList.size() < 22) {
            actionsList.add("capitalization");
            actionsList.add("recycling");
        }

        // Actions from the constant list that are missing so far are appended after the user's
        // order; entries already present are not moved.
        for (String action : LibCons.MAIN_ACTIONS.ACTIONS)
            if (!actionsList.contains(action))
                actionsList.add(action);

        return actionsList;
    }

    /**
     * Maps an action key to its drawable resource, and gives 0 for null, empty or unknown keys, so
     * callers must treat 0 as no icon. The keys match those of getMainActionTitle and include
     * more_actions, which is not in the default list.
     */
    public static int getMainActionIcon(String action) {
        if (TextUtils.isEmpty(action)) return 0;

        switch (action) {
            case "more_actions": {
                return R.drawable.vector_ic_more_horiz_black_24dp;
            }
            case "inventory_bc": {
                return R.drawable.goods_barcode;
            }
            case "inventory": {
                return R.drawable.goods_inventory;
            }
            case "group": {
                return R.drawable.goods_group2;
            }
            case "service": {
                return R.drawable.goods_service;
            }
            case "set": {
                return R.drawable.goods_set;
            }
            case "client": {
                return R.drawable.nd_clients_new;
            }
            case "supplier": {
                return R.drawable.nd_partners;
            }
            case "store": {
                return R.drawable.nd_shop_new;
            }
            case "register": {
                return R.drawable.nd_register;
            }
            case "staff": {
                return R.drawable.nd_worker_new;
            }
            case "account": {
                return R.drawable.nd_accounts;
            }
            case "sale": {
                return R.drawable.ma_sale;
            }
            case "purchase": {
                return R.drawable.ma_purchase;
            }
            case "movement": {
                return R.drawable.ma_movement;
            }
            case "change": {
                return R.drawable.ma_change;
            }
            case "return_sale": {
                return R.drawable.ma_returnsale;
            }
            case "return_purchase": {
                return R.drawable.ma_returnpurchase;
            }
            case "capitalization": {
                return R.drawable.ma_capitalization;
            }
            case "recycling": {
                return R.drawable.ma_recycling;
            }
            case "debit": {
                return R.drawable.choose_icon_cash_in;
            }
            case "credit": {
                return R.drawable.choose_icon_cash_out;
            }
            case "move": {
                return R.drawable.choose_icon_cash_move;
            }
        }
        return 0;
    }

    /**
     * Maps an action key to its title string resource, with 0 for null, empty or unknown keys.
     * capitalization and recycling use the in_change and out_change titles.
     */
    public static int getMainActionTitle(String action) {
        if (TextUtils.isEmpty(action)) return 0;

        switch (action) {
            case "more_actions": {
                return R.string.bs_main_action_more_actions;
            }
            case "inventory_bc": {
                return R.string.bs_main_action_inventory_bc;
            }
            case "inventory": {
                return R.string.bs_main_action_inventory;
            }
            case "group": {
                return R.string.bs_main_action_group;
            }
            case "service": {
                return R.string.bs_main_action_service;
            }
            case "set": {
                return R.string.bs_main_action_set;
            }
            case "client": {
                return R.string.bs_main_action_client;
            }
            case "supplier": {
                return R.string.bs_main_action_supplier;
            }
            case "store": {
                return R.string.bs_main_action_store;
            }
            case "register": {
                return R.string.bs_main_action_register;
            }
            case "staff": {
                return R.string.bs_main_action_staff;
            }
            case "account": {
                return R.string.bs_main_action_account;
            }
            case "sale": {
                return R.string.bs_main_action_sale;
            }
            case "purchase": {
                return R.string.bs_main_action_purchase;
            }
            case "movement": {
                return R.string.bs_main_action_movement;
            }
            case "change": {
                return R.string.bs_main_action_change;
            }
            case "return_sale": {
                return R.string.bs_main_action_return_sale;
            }
            case "return_purchase": {
                return R.string.bs_main_action_return_purchase;
            }
            case "capitalization": {
                return R.string.bs_main_action_in_change;
            }
            case "recycling": {
                return R.string.bs_main_action_out_change;
            }
            case "debit": {
                return R.string.bs_main_action_debit;
            }
            case "credit": {
                return R.string.bs_main_action_credit;
            }
            case "move": {
                return R.string.bs_main_action_move;
            }
        }
        return 0;
    }

    /**
     * Saves the actions in order as a JSON array string, the form getMainActions parses back.
     */
    public static void saveMainActions(ArrayList<String> actions) {

        JSONArray array = new JSONArray();
        for (String string : actions)
            array.put(string);

        App.getPrefs().edit().putString("main_actions", array.toString()).apply();
    }


    /**
     * Parses a decimal and returns the default on any failure, null input included; the stack
     * trace is printed, not rethrown.
     */
    public static BigDecimal parseBigDecimal(String value, BigDecimal defaultValue) {
        try {
            return new BigDecimal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Same fallback rule for int: "12" gives 12, while "12.5", "" or null give the default.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Same fallback rule for double; Double.parseDouble trims surrounding whitespace, so " 1.5 "
     * gives 1.5.
     */
    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Returns min below the range, max above it and the value itself otherwise, so
     * clampDouble(5.0, 0.0, 3.0) is 3.0. A null argument throws on unboxing.
     */
    public static Double clampDouble(Double value, Double min, Double max) {
        if (value < min) return min;
        else if (value > max) return max;
        return value;
    }

    /**
     * Multiplies by step, rounds up and divides back, so roundUpToStep(1.231, 100) is ceil(123.1)
     * / 100 = 1.24. A step of 0 returns n unchanged instead of dividing by zero.
     */
    public static double roundUpToStep(double n, double step) {

        if (step == 0) return n;

        return (Math.ceil((n) * step)) / step;
    }

    /**
     * Raw JSON array string of saving discounts, as stored by saveSavingDiscounts.
     */
    public static String getSavingDiscounts() {
        return App.getString("saving_discounts");
    }

    /**
     * Parses the saving discounts into sum to discount pairs in stored order. Entries that are not
     * objects, or that lack a numeric sum or discount, are skipped one by one, and an unparsable
     * string gives an empty map. A repeated sum keeps its first position but takes the later
     * discount, which is how LinkedHashMap re-insertion behaves.
     */
    public static LinkedHashMap<Double, Double> getSavingDiscountsMap() {
        LinkedHashMap<Double, Double> discountMap = new LinkedHashMap<Double, Double>();

        try {
            JSONArray array = new JSONArray(getSavingDiscounts());
            for (int i = 0, total = array.length(); i < total; i++) {
                JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    try {
                        discountMap.put(object.getDouble("sum"), object.getDouble("discount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return discountMap;
    }

    /**
     * Stores the array as a string, with a null array stored as []; the stored string is also
     * returned.
     */
    public static String saveSavingDiscounts(JSONArray array) {
        if (array == null) {
            array = new JSONArray();
        }

        String str = array.toString();

        App.saveString("saving_discounts", str);
        return str;
    }

    /**
     * Stores the rates only when there is at least one. Null or empty returns "" and leaves any
     * rates stored earlier in place.
     */
    public static String saveTaxesRates(JSONArray rates) {

        if (rates != null && rates.length() != 0) {
            App.saveString("taxes_rates", rates.toString());
            return rates.toString();
        }

        return "";
    }

    public static String getTaxesRates() {
        return App.getString("taxes_rates");
    }

    /**
     * Wraps the stored taxes type name; applyProfile stores it from the company's tax_type,
     * defaulting to include.
     */
    public static TypeTaxes getTaxesType() {
        return new TypeTaxes(App.getString("taxes_type"));
    }

    /**
     * Stores the type's name and returns the same object; a null type throws.
     */
    public static TypeTaxes saveTaxesType(TypeTaxes type) {
        App.saveString("taxes_type", type.getName());
        return type;
    }

    /**
     * Stores the given VAT rates unchanged. When none are given, a template is built from the
     * arr_vat_template integer resource, with each rate formatted to two decimals and marked not
     * default, and that template overwrites the stored rates.
     */
    public static String saveVatRates(JSONArray rates) {

        if (rates != null) {
            App.saveString("vat_rates", rates.toString());
            return rates.toString();
        }

        JSONArray newRates = new JSONArray();
        for (int rate : App.getAppResources().getIntArray(R.array.arr_vat_template)) {
            try {
                JSONObject object = new JSONObject();
                object.put("rate", UtilsConverter.formatFixed(rate, 2));
                object.put("default", false);
                newRates.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        App.saveString("vat_rates", newRates.toString());
        return newRates.toString();
    }

    public static String getVatRates() {
        return App.getString("vat_rates");
    }

    /**
     * Parses the stored VAT rates into rate to default flag, in stored order. optDouble also reads
     * rates stored as numeric strings, which is how saveVatRates writes its template. A missing
     * rate counts as 0, and duplicate rates collapse into one key.
     */
    public static LinkedHashMap<Double, Boolean> getVatRatesMap() {
        LinkedHashMap<Double, Boolean> rateMap = new LinkedHashMap<Double, Boolean>();

        try {
            JSONArray array = new JSONArray(getVatRates());
            for (int i = 0, total = array.length(); i < total; i++) {
                JSONObject object = array.optJSONObject(i);

                if (object != null)
                    rateMap.put(object.optDouble("rate", 0), object.optBoolean("default", false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rateMap;
    }

    /**
     * Parses the stored discount presets as doubles, skipping entries that are not numbers; an
     * unset or unparsable value gives an empty list.
     */
    public static ArrayList<Double> getDiscountsList() {
        ArrayList<Double> discounts = new ArrayList<Double>();

        try {
            JSONArray array = new JSONArray(getDiscounts());
            for (int i = 0, total = array.length(); i < total; i++) {
                try {
                    discounts.add(array.getDouble(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return discounts;
    }

    /**
     * Starts two requests that do not depend on each other. The profile is applied through
     * applyProfile when its status is true, and the tax rates are stored through saveTaxesRates.
     * Each callback logs its own errors, and a profile that cannot be read only has its stack
     * trace printed.
     */
    public static void loadProfileAndTaxes() {

        // LOAD PROFILE
        UtilsHttpHelper.getProfileDefault(logTag, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(logTag, message);
            }

            @Override
            public void onSuccess(JSONObject response) {

                Log.d(logTag, "onResponseJSON: status " + response.optBoolean("status", false));

                // A false or missing status leaves every stored value untouched.
                if (response.optBoolean("status", false))
                    try {
                        applyProfile(response);

                    } catch (CantReadResponseException e) {
                        e.printStackTrace();
                    }
            }
        });

        // LOAD TAXES RATES
        UtilsHttpHelper.getTaxes(logTag, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(logTag, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // saveTaxesRates ignores a null or empty data array, so the previous rates stay.
                if (response != null && response.optBoolean("status", false)) {
                    JSONArray rates = response.optJSONArray("data");
                    saveTaxesRates(rates);
                }
            }
        });
    }

    /**
     * Requests the order sources and replaces the app's list with the parsed entries. Entries that
     * are not objects are skipped, and a response without a data array or with a false status
     * leaves the current list.
     */
    public static void loadSourcesList() {

        UtilsHttpHelper.getSources(logTag, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(logTag, message);
            }

            @Override
            public void onSuccess(JSONObject response) {

                UtilsLog.logVerbose("ARG", "getSourcesList -> " + response);

                if (response != null && response.optBoolean("status", false)) {
                    JSONArray dataArray = response.optJSONArray("data");
                    if (dataArray != null) {
                        ArrayList<TypeOrderSource> sources = new ArrayList<>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.optJSONObject(i);
                            if (object != null) {

                                sources.add(TypeOrderSource.fromJson(object));
                            }
                        }

                        App.setOrderSources(sources);
                    }
                }
            }
        });
    }

    /**
     * data[0] is the user, whose positions object is keyed by client id. The first key is taken as
     * the current company. Each required piece that is missing throws CantReadResponseException.
     * Otherwise the user and company fields are stored, the user properties and permissions are
     * rebuilt, and the company, bonus and print template settings are read. Returns true only when
     * settings.company was present, and only then keeps the response as the profile.
     */
    public static boolean applyProfile(JSONObject response) throws CantReadResponseException {
        UtilsLog.logVerbose(logTag, "PROFILE -> received");

        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        JSONObject user = data.optJSONObject(0);
        if (user == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        String carrotHash = user.optString("carrotquest_hash", "");
        UtilsLog.logVerbose(logTag, "Carrot Hash -> " + (carrotHash.isEmpty() ? "empty" : "set"));
        JSONObject positions = user.optJSONObject("positions");
        if (positions == null || positions.length() == 0) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        // positions is known to be non-empty here, so names() has at least one key; only the first
        // is used.
        String clientId = positions.names().optString(0);
        JSONObject position = positions.optJSONObject(clientId);
        if (position == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        JSONObject positionData = position.optJSONObject("data");
        if (positionData == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        JSONObject staffObject = positionData.optJSONObject("staff");
        if (staffObject == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        // Staff and bill info are set before tarif is checked, so a response without tarif still
        // replaces them before the exception is thrown. Bill info may be null.
        setStaff(staffObject);
        setBillInfo(positionData.optJSONObject("bill_info"));
        JSONObject tarifObject = positionData.optJSONObject("tarif");
        if (tarifObject == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        setTarif(tarifObject);
        // The id written to user_id here is read back through getUserId below, so these writes
        // must stay before the staff lookup.
        App.saveString("carrotquest_hash", carrotHash);
        App.saveString("client_id", clientId);
        App.saveString("type", position.optString("type"));
        App.saveString("pic", user.optString("pic"));
        App.saveString("user_id", user.optString("_id"));
        App.saveString("name", user.optString("name"));
        App.saveString("email", user.optString("email"));
        App.saveString("phone", user.optString("phone"));
        App.saveString("token", user.optString("token"));
        // created_user is a long, so it goes straight into the preferences rather than through
        // saveString.
        App.getPrefs().edit().putLong("created_user", user.optLong("created")).apply();
        App.saveString("client_email", positionData.optString("email", ""));

        // The current user's own staff entry, keyed by user id. When it is absent, the only
        // property set is the staff count.
        JSONObject currentStaff = staffObject.optJSONObject(getUserId());
        JSONObject properties = new JSONObject();
        if (currentStaff != null) {
            try {
                properties.put("Company ID", clientId);
                properties.put("app", "MAPP");
                properties.put("app_version", App.getVersionName());
                properties.put("reg_source", positionData.optString("registration", ""));
                // Timestamps are formatted as dates, and stopped stays JSON null when the member
                // has none.
                properties.put("created",
                        UtilsTimeProvider.formatDate(currentStaff.optJSONObject("data").optLong("created", 0L)));
                properties.put("added", UtilsTimeProvider.formatDate(currentStaff.optLong("invited", 0L)));
                properties.put("stopped",
                        currentStaff.isNull("stopped") ? JSONObject.NULL
                        : UtilsTimeProvider.formatDate(currentStaff.optLong("stopped", 0L)));
                properties.put("role", position.optString("type", ""));
                properties.put("tarif_type", tarifObject.optString("tarif_type", ""));
                properties.put("tarif_price", tarifObject.optInt("price", 0));
                // tarif_period joins pay_period and period_type with no separator, so 1 and month
                // give 1month.
                properties.put("tarif_period",
                        tarifObject.optString("pay_period", "") + tarifObject.optString("period_type", ""));
            } catch (JSONException e) {
                // the remaining properties are skipped
            }
        }

        // count staff members that are not stopped
        JSONArray staffIds = staffObject.names();
        // isNull is true both for a JSON null and for a missing stopped field. For the owner
        // entry, the owner's created time is stored first, and the stopped check then reads that
        // inner data object.
        int activeStaff = 0;
        if (staffIds != null) {
            for (int index = 0, total = staffIds.length(); index < total; index++) {
                JSONObject member = staffObject.optJSONObject(staffIds.optString(index, ""));
                if (member != null) {
                    if (member.optString("type", "").equals("owner")) {
                        member = member.optJSONObject("data");
                        if (member != null) {
                            App.getPrefs().edit().putLong("created_owner", member.optLong("created", 0L)).apply();
                        }
                    }
                    if (member.isNull("stopped")) {
                        activeStaff++;
                    }
                }
            }
        }
        // Written after the loop, so the count is present even when the current member's
        // properties were skipped.
        try {
            properties.put("staff", activeStaff);
        } catch (JSONException e) {
            // the staff count is optional
        }
        setUserProperties(properties);

        // Uses api_time from the response, falling back to UtilsTimeProvider.getServerTime() when
        // it is absent.
        App.saveString("server_time", "" + positionData.optLong("api_time", UtilsTimeProvider.getServerTime()));
        try {
            // A missing restrictions or permissions object makes the chained call throw
            // NullPointerException; it is caught, and the previously stored permissions stay.
            App.saveString("permissions", positionData.optJSONObject("restrictions").optJSONObject("permissions").toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // loadPermissions runs only after permissions_v2 is stored, and not at all when the
            // position has no permissions object.
            App.saveString("permissions_v2", position.optJSONObject("permissions").toString());
            UtilsLog.logVerbose("ARG", "PERMISSIONS_V2 -> " + App.getString("permissions_v2"));
            UtilsValidator.loadPermissions();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Without settings, nothing below runs and companyLoaded is false. Without
        // settings.company, the company values are skipped, but the bonus program and print
        // templates are still read.
        JSONObject settings = positionData.optJSONObject("settings");
        boolean companyLoaded;
        if (settings == null) {
            companyLoaded = false;
        } else {
            JSONObject companyObject = settings.optJSONObject("company");
            UtilsLog.logVerbose("ARG", "COMPANY -> " + companyObject);
            if (companyObject == null) {
                companyLoaded = false;
            } else {
                setCompany(companyObject);
                App.saveString("country", companyObject.isNull("country") ? "" : companyObject.optString("country", ""));
                saveVatRates(companyObject.optJSONArray("vat_rates"));
                saveTaxesType(new TypeTaxes(companyObject.optString("tax_type", "include")));
                saveDiscounts(companyObject.optJSONArray("discounts"));
                saveSavingDiscounts(companyObject.optJSONArray("savings_discounts"));
                // Falls back to the device locale's currency symbol when the company has no
                // currency.
                App.saveString("currency", companyObject.optString("currency", getCurrencySymbol()));
                App.saveString("company_name", companyObject.optString("name", ""));
                // Read back by getPluCode and getBarcodeWeight, where an empty or non-numeric
                // value means prefix 21.
                App.saveString("plu_pref", companyObject.optString("plu_pref", ""));
                UtilsLog.logVerbose("ARG", "PAYMENT CATEGORY -> " + companyObject.optJSONObject("user_order_category"));
                // Payment categories are reset to an empty list, and the order sources are then
                // fetched anew.
                App.setPaymentCategories(new ArrayList<>());
                loadSourcesList();
                companyLoaded = true;
            }

            JSONObject bonusProgram = settings.optJSONObject("bonus_program");
            UtilsLog.logVerbose("ARG", "bonus -> " + bonusProgram);
            // Defaults when no bonus program is given: disabled, max rate 0, redemption rate 100
            // and cashback 0.
            boolean bonusEnabled = false;
            int maxRate;
            int redemptionRate;
            int cashbackRate;
            if (bonusProgram != null) {
                JSONObject staticBonus = bonusProgram.optJSONObject("static");
                // Cashback comes from the nested static object, and is 0 when that object or its
                // field is absent.
                cashbackRate = staticBonus != null ? staticBonus.optInt("cashback_rate") : 0;
                bonusEnabled = bonusProgram.optBoolean("enabled", false);
                maxRate = bonusProgram.optInt("payment_max_rate", 0);
                redemptionRate = bonusProgram.optInt("redemption_rate", 100);
            } else {
                redemptionRate = 100;
                cashbackRate = 0;
                maxRate = 0;
            }

            JSONArray printTemplates = settings.optJSONArray("print_templates");
            // The template map is cleared only when a template array is present, so settings
            // without one keep the earlier templates. Entries for which
            // CstObjPrintTemplate.fromJson returns null are skipped.
            if (printTemplates != null) {
                clearTemplates();
                for (int i = 0; i < printTemplates.length(); i++) {
                    CstObjPrintTemplate template = CstObjPrintTemplate.fromJson(printTemplates.optJSONObject(i));
                    if (template != null) {
                        addPrintTemplate(new TypeDoc(template.getDocType()), template);
                    }
                }
            }

            // All four bonus values go into one editor, so they are applied together.
            App.getPrefs().edit().putBoolean("pref_bonus_enabled", bonusEnabled).putInt("pref_bonus_max_rate", maxRate)
                    .putInt("pref_bonus_redemption_rate", redemptionRate).putInt("pref_bonus_static_cashback_rate", cashbackRate).apply();
        }

        // The profile is kept only together with a loaded company, so getProfile can stay null
        // after a call that stored everything else.
        if (companyLoaded) {
            setProfile(response);
        }
        return companyLoaded;
    }

    /**
     * The role checks compare the position type stored by applyProfile. At most one of them is
     * true, and none is when the type is unset or another value.
     */
    public static boolean isOwner() {
        return TextUtils.equals(App.getString("type"), "owner");
    }

    public static boolean isManager() {
        return TextUtils.equals(App.getString("type"), "manager");
    }

    public static boolean isStoreAdmin() {
        return TextUtils.equals(App.getString("type"), "store_admin");
    }

    public static boolean isStoreman() {
        return TextUtils.equals(App.getString("type"), "storeman");
    }

    public static boolean isCashier() {
        return TextUtils.equals(App.getString("type"), "cashier");
    }

    /**
     * Decides access for a menu or operation key. A SUCCESS or FAIL result from UtilsValidator
     * decides outright, and any other result falls back to per-role lists. Owners get everything
     * and managers everything but staff. Cashiers, storemen and store admins get everything except
     * their deny lists, and users with no matching role are denied. For example, with no rule,
     * opr_sale is allowed to a cashier but denied to a storeman.
     */
    public static boolean isMenuAllowed(String menu) {
        switch (UtilsValidator.getRuleResult(menu)) {
            case SUCCESS:
                return true;
            case FAIL:
                return false;
            default:
                if (isOwner())
                    return true;
                // Cashiers are denied purchases, stock and money operations, editing and deleting
                // documents, the settings menus and creating company entities; sales remain
                // allowed.
                if (isCashier()) {
                    switch (menu) {
                        case "menu_main":
                        case "btn_dashboard":
                        case "document_edit_price":
                        case "menu_company_settings":
                        case "menu_recycle_bin":
                        case "menu_payment":
                        case "menu_store":
                        case "menu_register":
                        case "menu_supplier":
                        case "menu_staff":
                        case "menu_account":
                        case "menu_report":
                        case "opr_create_product":
                        case "opr_edit_product":
                        case "opr_delete_product":
                        case "opr_purchase":
                        case "opr_return_purchase":
                        case "opr_credit":
                        case "opr_debit":
                        case "opr_move":
                        case "opr_movement":
                        case "opr_inventory":
                        case "opr_edit_order":
                        case "opr_edit_doc":
                        case "opr_delete_order":
                        case "opr_delete_doc":
                        case "opr_out_change":
                        case "opr_in_change":
                        case "create_store":
                        case "create_account":
                        case "create_register":
                        case "create_staff":
                        case "create_supplier":
                            return false;
                        default:
                            return true;
                    }
                }

                // Storemen are denied sales and sale returns, money operations, deleting documents
                // and creating clients, while purchases and stock work remain allowed.
                if (isStoreman()) {
                    switch (menu) {
                        case "menu_main":
                        case "btn_dashboard":
                        case "document_edit_price":
                        case "menu_company_settings":
                        case "menu_payment":
                        case "menu_store":
                        case "menu_register":
                        case "menu_client":
                        case "menu_staff":
                        case "menu_account":
                        case "menu_report":
                        case "opr_move":
                        case "opr_debit":
                        case "opr_credit":
                        case "opr_sale":
                        case "opr_return_sale":
                        case "opr_delete_order":
                        case "opr_delete_doc":
                        case "create_store":
                        case "create_account":
                        case "create_register":
                        case "create_staff":
                        case "create_client":
                            return false;
                        default:
                            return true;
                    }
                }

                // Managers are denied only the staff menu and staff creation.
                if (isManager()) {
                    switch (menu) {
                        case "menu_staff":
                        case "create_staff":
                            return false;
                        default:
                            return true;
                    }

                }

                // Store admins lose the main menu, the dashboard, the company and payment
                // settings, the reports, and the store, register, staff and account menus together
                // with creating those entities.
                if (isStoreAdmin()) {
                    switch (menu) {
                        case "menu_main":
                        case "btn_dashboard":
                        case "menu_company_settings":
                        case "menu_payment":
                        case "menu_store":
                        case "menu_register":
                        case "menu_staff":
                        case "menu_account":
                        case "menu_report":
                        case "create_store":
                        case "create_account":
                        case "create_register":
                        case "create_staff":
                            return false;
                        default:
                            return true;
                    }

                }
                // Reached only for a role that none of the branches above matched, which ends in
                // the false below.
                break;
        }
        return false;
    }

    /**
     * Inflates a vector drawable with the application context and its theme.
     */
    public static Drawable getDrawable(int drawableId) {
        return getVectorDrawable(App.getContext(), drawableId);
    }

    public static Drawable getVectorDrawable(Context context, int drawableId) {
        return VectorDrawableCompat.create(context.getResources(), drawableId, context.getTheme());
    }

    /**
     * Inflates a vector drawable and tints it with a colour resource; SRC_IN keeps the drawable's
     * shape and alpha and replaces its colours with the tint.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableId, context.getTheme());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * getPrimaryCheckIcon and getGreenCheckIcon share one check drawable in two colours.
     */
    public static Drawable getPrimaryCheckIcon(){
        return getTintedDrawable(App.getContext(), R.drawable.v_baseline_check_circle_outline_24, R.color.colorPrimary);
    }

    /**
     * Info icon tinted with the red indicator colour; getAttentionIcon returns it too.
     */
    public static Drawable getInfoIcon(){
        return getTintedDrawable(App.getContext(), R.drawable.ic_info_outline_black_24dp, R.color.clIndicatorActiveRed);
    }

    public static Drawable getGreenCheckIcon(){
        return getTintedDrawable(App.getContext(), R.drawable.v_baseline_check_circle_outline_24, R.color.clIndicatorActiveGreen);
    }

    /**
     * Decodes at up to 1024 by 1024, without rotation.
     */
    public static Bitmap decodeBitmap(String path) {
        return decodeBitmap(path, false);
    }

    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight, false);
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, which feed
     * calculateInSampleSize, and the second decodes the downsampled pixels. With fixRotation, the
     * EXIF orientation is applied, and an EXIF read that fails keeps the bitmap as decoded.
     * decodeFile returns null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, boolean fixRotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The flag must be reset before the second decode, which would otherwise return bounds
        // without pixels again.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (fixRotation) {
            try {
                bitmap = rotateByExif(bitmap, Uri.fromFile(new File(path)));
            } catch (IOException e) {
                // keep the bitmap unrotated
            }
        }
        return bitmap;
    }

    /**
     * The 1024 by 1024 target used by the one- and two-argument overloads.
     */
    public static Bitmap decodeBitmap(String path, boolean fixRotation) {
        return decodeBitmap(path, 1024, 1024, fixRotation);
    }

    /**
     * Takes the smaller of the rounded height and width ratios, then raises it until the sampled
     * image has at most twice the requested pixel count. For 4000 by 3000 and a 1024 by 1024
     * target, the ratios are round(2.93)=3 and round(3.91)=4, so 3 is picked. 12,000,000 / 9 =
     * 1,333,333 is under the 2,097,152 limit, so 3 is returned. An image already within both
     * bounds gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize;
        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else {
            inSampleSize = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            if (inSampleSize >= widthRatio) {
                inSampleSize = widthRatio;
            }
            float totalPixels = width * height;
            float maxPixels = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > maxPixels) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns a rotated copy and recycles the input, so callers must use only the returned bitmap
     * from then on.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }

    /**
     * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Any other value, including a
     * missing tag read as 1, returns the bitmap untouched.
     */
    private static Bitmap rotateByExif(Bitmap bitmap, Uri uri) throws IOException {
        int orientation = new ExifInterface(uri.getPath()).getAttributeInt("Orientation", 1);
        switch (orientation) {
            case 3:
                return rotateBitmap(bitmap, 180);
            case 6:
                return rotateBitmap(bitmap, 90);
            case 8:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 over a file that must already exist; when the file
     * is absent, nothing is written. The bitmap is recycled after the attempt even if writing
     * failed, so the caller must not draw it again.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        if (!file.exists()) {
            return;
        }
        if (bitmap != null) {
            OutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            bitmap.recycle();
        }
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, R.color.clBaseBackground);
    }

    public static void openUrl(Context context, String url, int colorId) {
        openUrl(context, url, colorId, true);
    }

    /**
     * Opens the URL in a Custom Tab with the given toolbar colour resource and title setting. The
     * shorter overloads default to clBaseBackground and a shown title.
     */
    public static void openUrl(Context context, String url, int colorId, boolean showTitle) {
        new CustomTabsIntent.Builder().setToolbarColor(ContextCompat.getColor(context, colorId)).setShowTitle(showTitle).build().launchUrl(context, Uri.parse(url));
    }

    /**
     * Counts cameras through the legacy Camera API; true when at least one is present.
     */
    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The authority must match the FileProvider declared for the app, or FileProvider cannot build
     * the URI.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "app.posservice.app.provider", file);
    }

    /**
     * Copies every byte and then closes both streams, even after a failure, so callers must not
     * reuse either stream.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8096];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Copies the file into Downloads/<app name>. From API 29, it inserts a MediaStore Downloads
     * row, writes through the content resolver and deletes the row if writing fails. Earlier
     * versions write to the public directory and ask the media scanner to index the file. Returns
     * the new content or file URI, or null on failure.
     */
    public static Uri savePdfToDownloads(Context context, File file, String fileName) {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "application/pdf");
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/" + App.flavor.getAppName());
            // The keys are MediaStore's display name, MIME type and relative path columns, and the
            // row is placed on the primary external volume.
            Uri uri = contentResolver.insert(MediaStore.Downloads.getContentUri("external_primary"), values);
            if (uri != null) {
                try (OutputStream output = contentResolver.openOutputStream(uri);
                     FileInputStream input = new FileInputStream(file)) {
                    // openOutputStream can return null, and the try statement still closes the
                    // input stream on this return.
                    if (output == null) {
                        return null;
                    }
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    return uri;
                } catch (IOException e) {
                    e.printStackTrace();
                    contentResolver.delete(uri, null, null);
                }
            }
            return null;
        }

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
                + "/" + App.flavor.getAppName());
        // The app subfolder is created on first use, and an existing file of the same name is
        // overwritten.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File target = new File(directory, fileName);
        try (OutputStream output = new FileOutputStream(target);
             FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
            return Uri.fromFile(target);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the shared map itself, so lists handed out earlier by getTemplatesFor are no longer
     * reachable through it.
     */
    public static void clearTemplates() {
        getTemplatesMap().clear();
    }

    /**
     * Returns the live list for a document type, creating and storing an empty one on first
     * access, so adding to the returned list changes the map.
     */
    public static ArrayList<CstObjPrintTemplate> getTemplatesFor(TypeDoc document) {
        if (docTemplates.containsKey(document.getName()))
            return docTemplates.get(document.getName());

        docTemplates.put(document.getName(), new ArrayList<CstObjPrintTemplate>());

        return docTemplates.get(document.getName());
    }

    public static Map<String, ArrayList<CstObjPrintTemplate>> getTemplatesMap() {
        return docTemplates;
    }

    public static void addPrintTemplate(TypeDoc document, CstObjPrintTemplate printTemplate) {
        getTemplatesFor(document).add(printTemplate);
        // The size logged is that of the same list just added to.
        UtilsLog.logVerbose("ARG", "index [" + document.getName() + "] >> size " + docTemplates.get(document.getName()).size());
    }

    public static String getCurrency() {
        return App.getString("currency");
    }

    public static String getDiscounts() {
        return App.getString("discounts");
    }

    /**
     * Stores the discount presets as a JSON string, with null stored as [], and returns what was
     * stored.
     */
    public static String saveDiscounts(JSONArray discounts) {
        if (discounts == null) discounts = new JSONArray();

        String discountsValue = discounts.toString();

        App.saveString("discounts", discountsValue);
        return discountsValue;
    }

    /**
     * Returns a fixed display name for one of four country keys and an empty string for any other;
     * a null key throws in the switch.
     */
    public static String getCountryName(String key) {
        String country = "";
        switch (key) {
            case "country_RU": {
                country = "Россия";
                break;
            }
            case "country_UA": {
                country = "Украина";
                break;
            }
            case "country_BY": {
                country = "Беларусь";
                break;
            }
            case "country_AM": {
                country = "Армения";
                break;
            }
        }

        return country;
    }

    /**
     * Rebuilds the default locale with its country upper-cased and returns that country's currency
     * symbol. A locale without a supported country makes Currency.getInstance throw, and the
     * result is then empty.
     */
    public static String getCurrencySymbol() {
        Locale deviceLocale = Locale.getDefault();
        String currencyLanguage = deviceLocale.getLanguage();
        String currencyCountry = deviceLocale.getCountry().toUpperCase(Locale.US);
        Locale locale = new Locale(currencyLanguage, currencyCountry);

        try {
            Currency currency = Currency.getInstance(locale);
            return currency.getSymbol();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Returns the value for the key from a "key=value;key=value" string
    public static String getParamValue(String source, String key) {
        // Splits on ; and returns the text after the first = of the pair whose trimmed name equals
        // key. For "a=1;ab=2", key ab gives 2 and key a gives 1, since contains() is only a
        // pre-filter. A pair with no = gives an empty value, and a value holding another = is cut
        // there, so "k=a=b" gives a.
        if (!TextUtils.isEmpty(source)) {
            for (String pair : source.split(";")) {
                if (pair.contains(key)) {
                    String[] parts = pair.split("=");
                    if (parts[0].trim().equals(key)) {
                        return parts.length > 1 ? parts[1] : "";
                    }
                }
            }
        }
        return "";
    }

    // Builds a barcode from a document number, or from the current time when it is empty
    public static String generateBarcode(String number) {
        // Without a number, characters 4 to 13 of the current time value form the code.
        if (TextUtils.isEmpty(number)) {
            return appendEan13Checksum(String.valueOf(UtilsTimeProvider.now()).substring(3, 13));
        }
        // The part before a dash must be a decimal number, or parseLong throws. Its last two
        // digits choose the suffix lead: 9 when they are 00, 0 otherwise.
        String[] parts = number.split("-");
        long lastDigits = Long.parseLong(parts[0]) % 100L;
        String prefix = "0";
        String suffixPrefix;
        if (lastDigits == 0L) {
            suffixPrefix = "9";
        } else {
            suffixPrefix = "0";
        }
        String body;
        String suffix;
        // A number with one dash gets the lead digit 9, its first part zero-padded to seven
        // digits, and its second part as the suffix. A short second part becomes the suffix lead
        // plus two zero-padded digits, and a part of three or more characters is used as it is.
        // Otherwise the lead is 0 and the suffix is the suffix lead plus 00. So "125-3" gives 9
        // 0000125 003 and "125" gives 0 0000125 000.
        if (parts.length == 2) {
            body = String.format("%7s", parts[0]).replace(' ', '0');
            suffix = parts[1].length() > 2 ? String.format("%3s", parts[1]) : suffixPrefix + String.format("%2s", parts[1]).replace(' ', '0');
            prefix = "9";
        } else {
            body = String.format("%7s", parts[0]).replace(' ', '0');
            suffix = suffixPrefix + "00";
        }
        // The eleven digits go to appendEan13Checksum, which turns them into a 13-digit code.
        return appendEan13Checksum(prefix + body + suffix);
    }

    /**
     * Adds 200000000000 so an eleven-digit code gains a leading 2 and keeps its leading zeros,
     * then appends an EAN-13 check digit. That digit weights positions 2, 4 and so on up to 12 by
     * 3 and the rest by 1. For 00000125000, the digits are 200000125000, and the weighted sum is
     * 3*2 + 8 = 14, so the check digit is 10 - 4 = 6, giving 2000001250006. Any failure is logged
     * and returns an empty string.
     */
    private static String appendEan13Checksum(String code) {
        try {
            String digits = "" + (Long.parseLong(code) + 200000000000L);
            int checksum = ((Integer.parseInt(digits.substring(1, 2)) + Integer.parseInt(digits.substring(3, 4))
                    + Integer.parseInt(digits.substring(5, 6)) + Integer.parseInt(digits.substring(7, 8))
                    + Integer.parseInt(digits.substring(9, 10)) + Integer.parseInt(digits.substring(11, 12))) * 3
                    + (Integer.parseInt(digits.substring(0, 1)) + Integer.parseInt(digits.substring(2, 3))
                    + Integer.parseInt(digits.substring(4, 5)) + Integer.parseInt(digits.substring(6, 7))
                    + Integer.parseInt(digits.substring(8, 9)) + Integer.parseInt(digits.substring(10, 11)))) % 10;
            return digits + (checksum != 0 ? 10 - checksum : 0);
        } catch (Exception e) {
            e.printStackTrace();
            UtilsLog.logError("STATIC", "ERROR");
            return "";
        }
    }

    /**
     * Copies nested arrays and objects recursively into new instances. Strings, numbers, booleans
     * and JSONObject.NULL are placed into the copy as the same values. A null source throws.
     */
    public static JSONArray copyJsonArray(JSONArray source) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object value = source.get(i);
            if (value instanceof JSONObject) {
                value = copyJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = copyJsonArray((JSONArray) value);
            }
            copy.put(value);
        }
        return copy;
    }

    /**
     * The same recursive copy for objects, keeping every key, so edits to the nested containers of
     * the copy do not reach the source.
     */
    public static JSONObject copyJsonObject(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof JSONObject) {
                value = copyJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = copyJsonArray((JSONArray) value);
            }
            copy.put(key, value);
        }
        return copy;
    }

    /**
     * The profile response kept by applyProfile once a company has loaded; null before that.
     */
    public static JSONObject getProfile() {
        return profile;
    }

    /**
     * These setters replace the held reference, and the getters hand out that same object, so
     * changes made through a returned object are seen by every caller.
     */
    public static void setProfile(JSONObject profile) {
        UtilsStatic.profile = profile;
    }

    public static JSONObject getTarif() {
        return tarif;
    }

    public static void setTarif(JSONObject tarif) {
        UtilsStatic.tarif = tarif;
    }

    public static JSONObject getCompany() {
        return company;
    }

    public static void setCompany(JSONObject company) {
        UtilsStatic.company = company;
    }

    public static JSONObject getStaff() {
        return staff;
    }

    public static void setStaff(JSONObject staff) {
        UtilsStatic.staff = staff;
    }

    public static JSONObject getBillInfo() {
        return billInfo;
    }

    public static void setBillInfo(JSONObject billInfo) {
        UtilsStatic.billInfo = billInfo;
    }

    /**
     * Replaces the properties read by getUserPropertiesList; applyProfile calls this for each
     * profile it applies.
     */
    public static void setUserProperties(JSONObject userProperties) {
        UtilsStatic.userProperties = userProperties;
    }

    /**
     * Works on a copy parsed from the properties' string form, so later changes to the held object
     * do not affect the list. Each key becomes a UserProperty with its value as text, so a number
     * such as the staff count is turned into a string.
     */
    public static ArrayList<UserProperty> getUserPropertiesList() {
        ArrayList<UserProperty> list = new ArrayList<>();
        JSONObject properties = null;
        try {
            properties = new JSONObject(userProperties.toString());
        } catch (JSONException e) {
            // an unreadable copy yields an empty list
        }
        if (properties == null) {
            return list;
        }
        for (int i = 0; i < properties.length(); i++) {
            String key = properties.names().optString(i, "");
            if (!TextUtils.isEmpty(key)) {
                list.add(new UserProperty(key, properties.optString(key, "")));
            }
        }
        return list;
    }

    /**
     * Prefers the stored country preference and, when it is empty, uses the mobile network's
     * country ISO in upper case. A null met on the way is logged, and the empty value is returned.
     */
    public static String getCountryCode() {
        String country = getPref("country", "");
        try {
            if (country.isEmpty()) {
                country = App.getTelephonyManager().getNetworkCountryIso().toUpperCase();
            }
        } catch (NullPointerException e) {
            UtilsLog.logError(logTag, e.getLocalizedMessage());
        }
        return country;
    }

    /**
     * Prefers the stored currencyISO. Otherwise, a two-letter SIM country is mapped to its
     * currency code, so a SIM country of de gives EUR. Without a usable SIM country, the result
     * stays empty.
     */
    public static String getCurrencyIso() {
        String currency = getPref("currencyISO", "");
        if (currency.isEmpty()) {
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                String countryCodeValue = telephonyManager.getSimCountryIso();
                if (countryCodeValue != null && countryCodeValue.length() == 2) {
                    countryCodeValue = countryCodeValue.toLowerCase(Locale.US);

                    currency = Currency.getInstance(new Locale("", countryCodeValue)).getCurrencyCode();
                }
            } catch (NullPointerException e) {
                UtilsLog.logError(logTag, e.getLocalizedMessage());
            }
        }

        return currency;
    }

    /** Reads the sign-in/profile response (see applyProfile) into the preferences. */
    public static boolean readProfile(JSONObject response) throws CantReadResponseException {
        return applyProfile(response);
    }

    /**
     * Another name for applyProfile, with the same result and exceptions.
     */
    public static boolean saveProfile(JSONObject response) throws CantReadResponseException {
        return applyProfile(response);
    }

    /** A rule of the role permissions, e.g. "catalog=>create" or "btn_dashboard". */
    public static boolean hasAccess(String rule) {
        return isMenuAllowed(rule);
    }

    /**
     * getTariff and getStaffMap return the same held objects as getTarif and getStaff.
     */
    public static JSONObject getTariff() {
        return getTarif();
    }

    public static JSONObject getStaffMap() {
        return getStaff();
    }

    /** Keeps the staff list of a /staff response as the staff map, keyed by each member's _id. */
    public static void saveStaffMap(JSONObject response) throws CantReadResponseException {
        // Replaces the staff map as a whole. Each object in data is keyed by its _id, and a member
        // without one is keyed by the empty string. A later member with the same _id overwrites an
        // earlier one, and entries that are not objects are skipped. A missing data array throws
        // before anything changes.
        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        JSONObject staffMap = new JSONObject();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject member = data.optJSONObject(i);
                if (member != null) staffMap.put(member.optString("_id"), member);
            }
        } catch (JSONException e) {
            throw new CantReadResponseException(Enums.ErrorCode.CANT_READ_RESPONSE);
        }
        setStaff(staffMap);
    }

    /**
     * Alias of getUserPropertiesList.
     */
    public static ArrayList<UserProperty> getUserProperties() {
        return getUserPropertiesList();
    }

    /**
     * getActionIcon and getActionName return the same resource ids as getMainActionIcon and
     * getMainActionTitle, with 0 for unknown keys.
     */
    public static int getActionIcon(String action) {
        return getMainActionIcon(action);
    }

    public static int getActionName(String action) {
        return getMainActionTitle(action);
    }

    /** Scanning goes through Google Play services (else through the Huawei kit). */
    public static boolean isGmsFlavor() {
        // True only when the stored scan library is GMS; an unset preference reads as HMS, so this
        // is false by default.
        return isGmsLibrary();
    }

    /**
     * Both names return getPendingIntentFlag's value.
     */
    public static int getPendingIntentFlags() {
        return getPendingIntentFlag();
    }

    public static int pendingIntentFlags() {
        return getPendingIntentFlag();
    }

    /**
     * These read the preferences without the null check that the scanner settings use, so
     * App.getPrefs() must be available; unset flags read as false.
     */
    public static boolean isGetStartedDone() {
        return App.getPrefs().getBoolean("get_started_done", false);
    }

    public static boolean isGetStartedSkipped() {
        return App.getPrefs().getBoolean("get_started_skipped", false);
    }

    /**
     * parsePluCode and parsePluWeight keep the prefix rule of getPluCode and getBarcodeWeight,
     * returning an empty string and -1 when the barcode does not match.
     */
    public static String parsePluCode(String barcode) {
        return getPluCode(barcode);
    }

    public static Double parsePluWeight(String barcode) {
        return getBarcodeWeight(barcode);
    }

    /**
     * Same rounding as roundUpToStep: roundTo(2.01, 10) is ceil(20.1) / 10 = 2.1.
     */
    public static double roundTo(double value, double step) {
        return roundUpToStep(value, step);
    }

    /**
     * The tax rates JSON string as saveTaxesRates stored it.
     */
    public static String getTaxesJson() {
        return getTaxesRates();
    }

    /**
     * getDiscountTemplates parses the presets into doubles, while getDiscountPresets returns the
     * raw stored string.
     */
    public static ArrayList<Double> getDiscountTemplates() {
        return getDiscountsList();
    }

    public static String getDiscountPresets() {
        return getDiscounts();
    }

    /**
     * Saving discounts as sum to discount, in stored order.
     */
    public static LinkedHashMap<Double, Double> getDiscountSavings() {
        return getSavingDiscountsMap();
    }

    /**
     * The same lookup as getParamValue, including its exact-name match.
     */
    public static String getKeyValue(String source, String key) {
        return getParamValue(source, key);
    }

    /**
     * Returns a new, empty, raw-typed map that keeps insertion order.
     */
    public static LinkedHashMap createLinkedMap() {
        return new LinkedHashMap<>();
    }

    public static Drawable getAttentionIcon() {
        return getInfoIcon();
    }

    /** The company was saved on the server: its settings and taxes are read again. */
    public static void onCompanyUpdated() {
        loadProfileAndTaxes();
    }

    /**
     * Alias of copyJsonObject, throwing on the same input.
     */
    public static JSONObject deepCopyObject(JSONObject source) throws JSONException {
        return copyJsonObject(source);
    }

    /**
     * Alias of buildEventPayload.
     */
    public static JSONObject buildEvent(String event, JSONObject payload) {
        return buildEventPayload(event, payload);
    }

    /**
     * This loader and the four below it all decode to the requested size without the rotation fix,
     * like decodeBitmap(path, reqWidth, reqHeight).
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap loadSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    /**
     * Both decode to the 1024 by 1024 default, applying EXIF rotation when fixRotation is set.
     */
    public static Bitmap loadBitmap(String path, boolean fixRotation) {
        return decodeBitmap(path, fixRotation);
    }

    public static Bitmap loadDefaultBitmap(String path, boolean fixRotation) {
        return decodeBitmap(path, fixRotation);
    }

    /**
     * The same as saveBitmap: the file must already exist, and the bitmap is recycled.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, File file) {
        saveBitmap(bitmap, file);
    }

    /**
     * Alias of getFileUri, with the same provider authority.
     */
    public static Uri getUriForFile(Context context, File file) {
        return getFileUri(context, file);
    }

    /**
     * Alias of savePdfToDownloads; from API 29, the MediaStore row is typed application/pdf
     * whatever the file holds.
     */
    public static Uri saveToDownloads(Context context, File file, String fileName) {
        return savePdfToDownloads(context, file, fileName);
    }
}
