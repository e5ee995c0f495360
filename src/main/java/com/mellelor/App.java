package com.mellelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import app.posservice.app.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellelor.accounts.CShAccount;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.lib.LibDBCache;
import com.mellelor.lib.supportmessaging.DashlyMessaging;
import com.mellelor.lib.supportmessaging.SupportMessagingService;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.types.TypeWhiteLabel;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.LocaleManager;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The application: app-wide context, resources, preferences (user profile and company settings live in one
 * preferences file), the account, the offline queue and the background operations of {@link LibDBCache}.
 */
public class App extends Application {

    private static final String DB_NAME = "cache.db";
    private static final int DB_VERSION = 1;
    /** Profile keys of the signed-in user, dropped on logout. */
    private static final String[] USER_KEYS = {"token", "user_id", "client_id", "name", "email", "phone", "pic", "type",
            "carrotquest_hash", "client_email", "permissions", "permissions_v2", "last_valid_login", "just_registered"};

    public static TypeWhiteLabel whiteLabel = new TypeWhiteLabel("mellelor");
    public static final Flavor flavor = new Flavor();

    private static App instance;
    // per application instance: each holds the database and the receivers of the context it was made with
    private LibDBCache dbCache;
    private SupportMessagingService chatManager;
    private static final LifecycleTracker lifecycleTracker = new LifecycleTracker();
    private static ArrayList<TypeOrderSource> orderSources = new ArrayList<>();
    private static ArrayList<?> paymentCategories = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UtilsHttpHelper.setHost(getPreferences().getString("api_server_setting", ""));
        if (isCarrotEnabled()) getChatManager().initCarrot(this);
    }

    // ---- context and resources

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static Resources getRes() {
        return getAppResources();
    }

    /** A context in the language the user chose (pref "language"), see {@link LocaleManager}. */
    public static Context getLocalizedContext() {
        return LocaleManager.createSavedLanguageContext(instance);
    }

    public static Context getResContext() {
        return getLocalizedContext();
    }

    public static Resources getLocalized() {
        return getLocalizedContext().getResources();
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getAppResources().getDisplayMetrics();
    }

    public static DisplayMetrics getMetrics() {
        return getDisplayMetrics();
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // ---- screen

    public static boolean isTablet() {
        return getAppResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeScreen() {
        return (getAppResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape() {
        return getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Room for two panes side by side: a tablet held in landscape. */
    public static boolean isWideScreen() {
        return isTablet() && isLandscape();
    }

    public static boolean isWideLayout() {
        return isWideScreen();
    }

    // ---- system permissions shown in the app settings

    public static boolean isOverlayPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** May the support chat show its bubble over other apps. */
    public static boolean canDrawOverlays() {
        return isOverlayPermissionRequired() ? Settings.canDrawOverlays(instance)
                : getPrefs().getBoolean("show_support_draw_over_notifications", true);
    }

    public static boolean isNotificationPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean areNotificationsEnabled() {
        return isNotificationPermissionRequired() ? NotificationManagerCompat.from(instance).areNotificationsEnabled()
                : getPrefs().getBoolean("ARG.get_notifications", true);
    }

    // ---- preferences: settings, company and user profile share one file

    public static SharedPreferences getPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return getPreferences(instance);
    }

    public static SharedPreferences getPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getAppPreferences() {
        return getPreferences();
    }

    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    public static void saveString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getSetting(String key) {
        return getString(key);
    }

    public static String getSettingString(String key) {
        return getString(key);
    }

    public static String getPrefString(String key) {
        return getString(key);
    }

    public static String getPreferenceString(String key) {
        return getString(key);
    }

    public static String getPreference(String key) {
        return getString(key);
    }

    public static String getStringPref(String key) {
        return getString(key);
    }

    public static String getUserValue(String key) {
        return getString(key);
    }

    public static String getUserField(String key) {
        return getString(key);
    }

    public static String getUserData(String key) {
        return getString(key);
    }

    public static void setUserValue(String key, String value) {
        saveString(key, value);
    }

    public static void setUserField(String key, String value) {
        saveString(key, value);
    }

    public static void setUserData(String key, String value) {
        saveString(key, value);
    }

    public static void putValue(String key, String value) {
        saveString(key, value);
    }

    // ---- server

    /** The host was switched (pref "api_server_setting"): the account and data of the previous server no longer apply. */
    public static void applyServerSetting() {
        logout();
        UtilsHttpHelper.setHost(getPreferences().getString("api_server_setting", ""));
    }

    // ---- account

    public static AccountManager getAccountManager() {
        return AccountManager.get(instance);
    }

    public static Account getAccount() {
        Account[] accounts = getAccountManager().getAccountsByType(CShAccount.accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Adds the account with its password; null if the system refused it. */
    public static Account addAccount(Account account, String password) {
        if (getAccountManager().addAccountExplicitly(account, password, null)) return account;
        if (account.equals(getAccount())) {
            getAccountManager().setPassword(account, password);
            return account;
        }
        return null;
    }

    public static void removeAccount() {
        for (Account account : getAccountManager().getAccountsByType(CShAccount.accountType))
            getAccountManager().removeAccountExplicitly(account);
    }

    public static void setPassword(String password) {
        Account account = getAccount();
        if (account != null) getAccountManager().setPassword(account, password);
    }

    /** Before a new sign-in: the previous account goes. */
    public static void prepareLogin() {
        removeAccount();
    }

    public static void saveLogin(String login) {
        saveString("last_valid_login", login);
        if (isCarrotEnabled()) getChatManager().initCarrot(instance);
    }

    public static String getLogin() {
        return getString("last_valid_login");
    }

    /** Signs out: account, profile of the user and the cached data go. */
    public static void logout() {
        if (isCarrotEnabled()) getChatManager().deinitCarrot(); // while the login that enables the chat is still kept
        removeAccount();
        SharedPreferences.Editor editor = getPrefs().edit();
        for (String key : USER_KEYS) editor.remove(key);
        editor.apply();
        UtilsNetwork.clearAll();
        startJob(102);
        startJob(103);
    }

    // ---- offline queue: objects that could not be saved on the server wait in the "local" table

    public static LibDBCache getDbCache() {
        if (instance.dbCache == null) instance.dbCache = new LibDBCache(instance, DB_NAME, DB_VERSION);
        return instance.dbCache;
    }

    public static void saveLocal(CstObjLocal local) {
        getDbCache().saveLocal(local);
    }

    public static void addLocalObject(CstObjLocal local) {
        saveLocal(local);
    }

    public static void addLocal(CstObjLocal local) {
        saveLocal(local);
    }

    public static void storeLocalObject(CstObjLocal local) {
        saveLocal(local);
    }

    public static void saveOffline(CstObjLocal local) {
        saveLocal(local);
    }

    public static void removeLocal(String objectId) {
        getDbCache().deleteLocal(objectId);
    }

    /** The object leaves the queue (it is being saved again; a failed save queues it anew). */
    public static void removeLocal(CstObjLocal local) {
        if (local != null) removeLocal(local.getObjectId());
    }

    public static void setLocal(CstObjLocal local) {
        removeLocal(local);
    }

    // ---- background operations of LibDBCache (x00 read cache, x01/x02 download, 801-804 offline queue)

    public static void startJob(int code) {
        getDbCache().addOperation(code);
    }

    public static void runJob(int code) {
        startJob(code);
    }

    /** Callers pass the refresh operation of the list they just changed. */
    public static void logEvent(int code) {
        startJob(code);
    }

    public static void onProductLoaded(String productId) {
        getDbCache().fetchProductById(productId);
    }

    // ---- white label

    public static Enums.WhiteLabel getWhiteLabel() {
        return whiteLabel.getWhiteLabel();
    }

    public static Enums.WhiteLabel getBrand() {
        return getWhiteLabel();
    }

    public static boolean isWhiteLabel(Enums.WhiteLabel label) {
        return getWhiteLabel() == label;
    }

    public static class Flavor {
        public String getAppName() {
            return getAppResources().getString(R.string.app_name);
        }
    }

    // ---- analytics

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(instance);
    }

    public static FirebaseAnalytics getAnalytics() {
        return getFirebaseAnalytics();
    }

    // ---- company lists

    public static ArrayList<TypeOrderSource> getOrderSources() {
        return orderSources;
    }

    public static void setOrderSources(ArrayList<TypeOrderSource> sources) {
        orderSources = sources;
    }

    public static void setPaymentCategories(ArrayList<?> categories) {
        paymentCategories = categories;
    }

    // ---- version

    private static PackageInfo getPackageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String getVersionName() {
        String name = getPackageInfo().versionName;
        return name == null ? "" : name;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    // ---- support chat

    public static boolean isCarrotEnabled() {
        return !getLogin().isEmpty();
    }

    public static SupportMessagingService getChatManager() {
        if (instance.chatManager == null) instance.chatManager = new DashlyMessaging();
        return instance.chatManager;
    }

    public static SupportMessagingService getChat() {
        return getChatManager();
    }

    public static SupportMessagingService getCarrotHelper() {
        return getChatManager();
    }

    public static LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    /** While an activity is in front it receives the chat's new-message notifications. */
    public static class LifecycleTracker {
        public void onActivityResumed(Activity activity, Function2<Intent, Context, Unit> onNotification) {
            if (isCarrotEnabled()) getChatManager().subscribeOnNotifications(activity, onNotification);
        }

        public void onActivityPaused(Activity activity) {
            if (isCarrotEnabled()) getChatManager().unsubscribeFromNotifications(activity);
        }
    }
}
