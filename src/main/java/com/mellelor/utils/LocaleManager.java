/*
 * Keeps the user's chosen language in app preferences under "language" and builds Contexts whose
 * resources use it. Reads fall back to the system locale's language when nothing is stored or
 * preferences are unavailable. setLanguage and setLocale both end in createLocaleContext, which
 * also replaces the process-wide default Locale, so default-locale formatting elsewhere follows
 * the last language applied.
 */
package com.mellelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.mellelor.App;

import java.util.Locale;

public abstract class LocaleManager {
    /**
     * The system language is worked out first so it can serve as the getString default, and it is
     * returned directly when preferences are unavailable.
     */
    public static String getSavedLanguage(Context context) {
            String isLang;
            Locale locale = LocaleManager.getSystemLocale(context);

               isLang=  locale.getLanguage();

        SharedPreferences sp = App.getPreferences(context);
        return sp != null ?
                sp.getString("language",isLang):isLang;
    }

    private static Locale getSystemLocale(Context context){
        Configuration configuration =context.getResources().getConfiguration();
        // API 24 and later expose a locale list whose first entry is the primary one; older
        // releases only have the single configuration.locale field.
        return Build.VERSION.SDK_INT >= 24 ?
                configuration.getLocales().get(0) : configuration.locale;
    }

    public static boolean isSupportedLanguage(Context context) {
        // Checks the effective language, so an unsaved system language outside the list, such as
        // "de", also gives false.
        switch (getSavedLanguage(context)) {
            case "az":
            case "uz":
            case "tr":
            case "ru":
            case "uk":
            case "en":
            case "fr":
                return true;
            default:
                return false;
        }
    }

    public static boolean isLanguage(Context context, String language) {
        return TextUtils.equals(getSavedLanguage(context), language);
    }

    private static void saveLanguage(Context context, String language) {
        SharedPreferences sp = App.getPreferences(context);
        if (sp != null) {
            sp.edit().putString("language", language).apply();
        }
    }

    public static Context createSavedLanguageContext(Context context){
        String language = getSavedLanguage(context);
        return  createLocaleContext(context, language);
    }

    public static Context setLocale(Context context) {
        return createSavedLanguageContext(context);
    }

    public static Context setLanguage(Context context, String language){
     return   applyLanguage(context, language);
    }
    private static Context applyLanguage(Context context, String language) {

        // An empty language is not stored, yet a context is still built for it below.
        if (!TextUtils.isEmpty(language)) {
            saveLanguage(context, language);
        }
        return createLocaleContext(context, language);
    }

    private static Context createLocaleContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM default Locale, which DateFormat, DecimalFormat and String.format calls
        // without an explicit locale pick up.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);

        // The returned context carries the new locale, and updateConfiguration also pushes it into
        // the original context's resources, so code still holding that context sees it too.
        Context newContext = context.createConfigurationContext(configuration);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return newContext;
    }
}
