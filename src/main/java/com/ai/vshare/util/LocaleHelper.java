/*
 * Switches the app's resource configuration to the language that matches a display name, so later
 * resource lookups through that context use the chosen locale.
 */
package com.ai.vshare.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class LocaleHelper {

    public static void applyLocale(Context context, String languageName) {
        Locale locale;
        // Names must match exactly as written; any other name, including a different case or
        // spelling, falls back to English. A null name throws, because a switch on a null String
        // raises NullPointerException.
        switch (languageName) {
            case "Français": locale = new Locale("fr"); break;
            case "Espa\u00f1ol": locale = new Locale("es"); break;
            case "Português": locale = new Locale("pt"); break;
            case "Italiano": locale = new Locale("it"); break;
            case "Deutsch": locale = new Locale("de"); break;
            case "\u0420\u0443\u0441\u0441\u043a\u0438\u0439": locale = new Locale("ru"); break;
            case "Bahasa Indonesia": locale = new Locale("in"); break;
            case "\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22": locale = new Locale("th"); break;
            case "Tiếng Việt": locale = new Locale("vi"); break;
            case "日本語": locale = new Locale("ja"); break;
            case "العربية": locale = new Locale("ar"); break;
            case "বাংলা ভাষার": locale = new Locale("bn"); break;
            default: locale = Locale.ENGLISH; break;
        }

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        // The configuration taken from the resources is changed in place and then applied with
        // updateConfiguration, together with the current display metrics.
        config.locale = locale;
        res.updateConfiguration(config, dm);
    }
}
