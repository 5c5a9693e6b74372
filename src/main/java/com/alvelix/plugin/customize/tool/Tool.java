/*
 * Builds a language-country tag such as en-US from the device locale. On Android N and later it
 * reads the first locale of the system configuration; before N it reads the JVM default locale.
 */
package com.alvelix.plugin.customize.tool;

import android.content.res.Resources;
import android.os.Build;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;

import java.util.Locale;

public class Tool {
    private static Tool instance = null;
    public static Tool getInstance() {
        if (instance == null) {
            instance = new Tool();
        }
        return instance;
    }

    public String getUserLanguage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            if(localeListCompat.size() >= 0){
                // The first entry is the user's top preferred locale. A locale with no country
                // yields a trailing dash, e.g. en-.
                return localeListCompat.get(0).getLanguage()+"-"+localeListCompat.get(0).getCountry();
            }
        } else {
            Locale locale = Locale.getDefault();
            return locale.getLanguage()+"-"+locale.getCountry();
        }
        return "";
    }
}
