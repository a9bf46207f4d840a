/*
 * Turns a language tag stored in default shared preferences into a Locale and applies it as the
 * JVM default and to a context's configuration. saveLanguage and getLanguage share the LANGUAGE
 * key. The public applyLocale and setLocale both go through the private overload, which picks the
 * locale and then, by API level, either derives a configuration context or updates resources in
 * place.
 */
package com.obralix.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    private static final String KEY_LANGUAGE = "LANGUAGE";

    /**
     * The stored language ("auto" when none was chosen) applied to this context's resources in
     * place, and as the default locale.
     */
    public static void applyLocale(Context context) {
        // On API 17 and later the overload leaves this context's resources untouched and returns a
        // new context, so copying that context's configuration back is what makes the change
        // visible here.
        Context localized = applyLocale(context, getLanguage(context));
        Resources resources = context.getResources();
        resources.updateConfiguration(localized.getResources().getConfiguration(), resources.getDisplayMetrics());
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().getLocales().get(0);
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "auto");
    }

    public static void saveLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
    }


    /**
     * Callers must use the returned context, because on API 17+ the one passed in keeps its old
     * locale.
     */
    public static Context setLocale(Context context, String locale) {
        return applyLocale(context, locale);
    }

    private static Context applyLocale(Context context, String language) {
        Resources resources;
        Locale locale;
        if (language.equals("auto")) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else if (language.equals("zh-rCN") || language.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh-rTW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // A tag like "pt-BR" yields language pt and country BR, "fr" yields a language only,
            // and any third part is dropped.
            String[] localeArr = language.split("-");
            if (localeArr.length > 1) {
                locale = new Locale(localeArr[0], localeArr[1]);
            } else {
                locale = new Locale(localeArr[0]);
            }
        }
        Locale.setDefault(locale);
        resources = context.getResources();
        // The configuration is copied so the live one isn't altered before the branch decides how
        // to apply it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }
}
