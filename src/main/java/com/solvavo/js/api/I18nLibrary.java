/*
 * Exposes locale operations under "voltmx.i18n" by delegating each method name to the
 * LocaleManager looked up from the stored Context. Each call fetches the manager again, passes it
 * the raw argument array, logs an exit message and wraps any result in a one-element array;
 * setter-style methods return null. The device locale and the supported locales are turned into
 * LuaTables with "language", "country" and "name" keys. The supported-locale list is built once
 * and cached in a static table shared by all instances, and unknown method names raise error 308.
 */
package com.solvavo.js.api;

import android.content.Context;

import app.imaging.LocaleManager;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Locale;

/**
 *  This class js library for i18n.
 */
public final class I18nLibrary extends JSLibrary {
    /**
     * Context used to look up the LocaleManager on every execute call.
     */
    private Context context;

    /**
     * Reassigned at the start of each execute call, so it only ever holds the manager from the
     * latest call.
     */
    private LocaleManager localeManager = null;
    /**
     * Static cache filled on the first getSupportedLocales call; later calls return the same
     * table, so they do not see any later change in LocaleManager.getSupportedLocales.
     */
    private static LuaTable supportedLocales;

    public I18nLibrary(Context context) {
        this.context = context;
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {

        Object localeInfo;
        // Looked up before the switch, so even methods that never use the manager, such as
        // getCurrentDeviceLocale, still trigger the lookup.
        localeManager = LocaleManager.getInstance(context);
        switch(methodName.intern()) {
            case "getCurrentLocale":
                localeInfo = localeManager.getCurrentLocale();
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.getCurrentLocale");
                // A null locale is not wrapped; the case breaks and the method returns null.
                if (localeInfo != null) {
                    return new Object[]{localeInfo};
                }
                break;
            case "getCurrentDeviceLocale":
                Locale deviceLocale = LocaleManager.getCurrentDeviceLocale();
                // For a locale of en_US this gives language "en", country "US", and name taken
                // from getDisplayName in the default locale.
                LuaTable tupple = new LuaTable(0, 3);
                tupple.setTable("language", deviceLocale.getLanguage());
                tupple.setTable("country", deviceLocale.getCountry());
                tupple.setTable("name", deviceLocale.getDisplayName());
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.getCurrentDeviceLocale");
                return new Object[]{tupple};
            case "getLocalizedString":
                localeInfo = localeManager.getLocalizedString(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.getLocalizedString");
                if (localeInfo != null) {
                    return new Object[]{localeInfo};
                }
                break;
            case "getSupportedLocales":
                // Built only on the first request; each Locale becomes a three-key table appended
                // in the order the list returns them.
                if (supportedLocales == null) {
                    ArrayList<Locale> locales = LocaleManager.getSupportedLocales();
                    supportedLocales = new LuaTable(1, 0);
                    for (Locale locale : locales) {
                        LuaTable localetable = new LuaTable(0, 3);
                        localetable.setTable("language", locale.getLanguage());
                        localetable.setTable("country", locale.getCountry());
                        localetable.setTable("name", locale.getDisplayName());
                        supportedLocales.add(localetable);
                    }
                }
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.getSupportedLocales");
                return new Object[]{supportedLocales};
            case "isLocaleSupportedByDevice":
                boolean issupported = localeManager.isLocaleSupportedByDevice(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.isLocaleSupportedByDevice");
                return new Object[]{issupported};
            case "setCurrentLocale":
                int returnValue = localeManager.setCurrentLocale(args);

                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setCurrentLocale");
                // The int status from setCurrentLocale is boxed as a Double before it goes back to
                // the script.
                return new Object[]{new Double(returnValue)};
            case "setCurrentLocaleAsync":
                // Returns null at once, after handing the arguments to the manager.
                localeManager.setCurrentLocaleAsync(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setCurrentLocaleAsync");
                return null;
            case "setDefaultLocale":
                localeManager.setDefaultLocale(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setDefaultLocale");
                return null;
            case "setDefaultLocaleAsync":
                localeManager.setDefaultLocaleAsync(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setDefaultLocaleAsync");
                return null;
            case "setResourceBundle":
                localeManager.setResourceBundle(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setResourceBundle");
                return null;
            case "updateResourceBundle":
                localeManager.updateResourceBundle(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.updateResourceBundle");
                return null;
            case "deleteResourceBundle":
                localeManager.deleteResourceBundle(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.deleteResourceBundle");
                return null;
            case "isResourceBundlePresent":
                boolean ispresent = localeManager.isResourceBundlePresent(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.isResourceBundlePresent");
                return new Object[]{ispresent};
            case "setLocaleLayoutConfig":
                localeManager.setLocaleLayoutConfig(args);
                KonyApplication.getKonyLoggerInstance().log(1, "I18nLib", " EXIT kony.i18n.setLocaleLayoutConfig");
                return null;
            default:
                // Any name not matched above raises error 308.
                throw new LuaError("I18N : No such smethod error", 308);
        }
        // Reached only when getCurrentLocale or getLocalizedString produce null.
        return null;
    }

    /**
     * The class should return the string used to namespace the js methods
     * @return the string
     */
    @Override
    public final String getNameSpace() {
        return "voltmx.i18n";


    }
}
