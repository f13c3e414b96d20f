/*
 * Returns a context whose copied configuration uses the fixed language, and sets it as the JVM
 * default locale. Callers must use the returned context, because the one passed in is not changed.
 */
package mam.reader.ilibrary.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the app in its language (Indonesian) whatever the device's language.
 */
public class LocaleManager {

    public static final String LANGUAGE = "in";

    public static Context setLocale(Context context) {
        Locale locale = new Locale(LANGUAGE);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
