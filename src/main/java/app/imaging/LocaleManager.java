package app.imaging;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Backs voltmx.i18n: the app's current and default locale, and the resource bundles (key to text
 * tables) the script sets per locale name such as "en_US".
 */
public final class LocaleManager {
    private static final String TAG = "LocaleManager";
    private static LocaleManager instance;

    private final Context context;
    private final Map<String, LuaTable> bundles = new HashMap<>();
    private String currentLocale;
    private String defaultLocale;
    private LuaTable layoutConfig;

    private LocaleManager(Context context) {
        this.context = context;
        currentLocale = getCurrentDeviceLocale().toString();
        defaultLocale = currentLocale;
    }

    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleManager(context);
        }
        return instance;
    }

    /** The device's first system locale. */
    public static Locale getCurrentDeviceLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** The locales the device can format and display. */
    public static ArrayList<Locale> getSupportedLocales() {
        return new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));
    }

    private static Locale toLocale(String name) {
        String[] parts = name.split("[_-]", 2);
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    private static String localeArg(Object[] args, int i) {
        return args != null && args.length > i && args[i] instanceof String && !((String) args[i]).isEmpty()
                ? (String) args[i] : null;
    }

    private static void call(Object[] args, int i, Object... values) {
        if (args != null && args.length > i && args[i] instanceof Function) {
            ((Function) args[i]).execute(values);
        }
    }

    public Object getCurrentLocale() {
        return currentLocale;
    }

    /** The text for args[0] in the current locale's bundle, else in the default locale's, else null. */
    public Object getLocalizedString(Object[] args) {
        if (args == null || args.length == 0 || args[0] == LuaNil.nil) {
            return null;
        }
        for (String locale : new String[]{currentLocale, defaultLocale}) {
            LuaTable bundle = bundles.get(locale);
            Object text = bundle == null ? LuaNil.nil : bundle.getTable(args[0]);
            if (text != LuaNil.nil) {
                return text;
            }
        }
        return null;
    }

    public boolean isLocaleSupportedByDevice(Object[] args) {
        String name = localeArg(args, 0);
        return name != null && getSupportedLocales().contains(toLocale(name));
    }

    /**
     * Makes args[0] the current locale and applies it to the app's and the activity's resources. Gives 0, or -1 when
     * the name is missing or not a device locale (the current locale stays).
     */
    public int setCurrentLocale(Object[] args) {
        if (!isLocaleSupportedByDevice(args)) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "Unsupported locale for setCurrentLocale");
            return -1;
        }
        currentLocale = (String) args[0];
        Locale locale = toLocale(currentLocale);
        Locale.setDefault(locale);
        for (Context c : new Context[]{context, KonyMain.getActivityContext()}) {
            if (c != null) {
                Resources res = c.getResources();
                Configuration config = new Configuration(res.getConfiguration());
                config.setLocale(locale);
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        KonyMain.runOnMainThread(this::applyLayoutDirection);
        return 0;
    }

    /** setCurrentLocale on the main thread; then args[1] gets (old, new) or args[2] gets (-1, name). */
    public void setCurrentLocaleAsync(final Object[] args) {
        final Object old = currentLocale;
        KonyMain.runOnMainThread(() -> {
            if (setCurrentLocale(args) == 0) {
                call(args, 1, old, currentLocale);
            } else {
                call(args, 2, -1.0, args.length > 0 ? args[0] : LuaNil.nil);
            }
        });
    }

    /** The locale whose bundle answers keys that the current locale's bundle lacks. */
    public void setDefaultLocale(Object[] args) {
        String name = localeArg(args, 0);
        if (name != null) {
            defaultLocale = name;
        }
    }

    public void setDefaultLocaleAsync(final Object[] args) {
        final Object old = defaultLocale;
        KonyMain.runOnMainThread(() -> {
            String name = localeArg(args, 0);
            if (name != null) {
                defaultLocale = name;
                call(args, 1, old, name);
            } else {
                call(args, 2, -1.0, args.length > 0 ? args[0] : LuaNil.nil);
            }
        });
    }

    /** Replaces the bundle of locale args[1] with table args[0]. */
    public void setResourceBundle(Object[] args) {
        String name = localeArg(args, 1);
        if (name != null && args[0] instanceof LuaTable) {
            LuaTable bundle = new LuaTable();
            bundle.map.putAll(((LuaTable) args[0]).map);
            bundles.put(name, bundle);
        }
    }

    /** Adds the entries of table args[0] to the bundle of locale args[1], overwriting equal keys. */
    public void updateResourceBundle(Object[] args) {
        String name = localeArg(args, 1);
        if (name != null && args[0] instanceof LuaTable) {
            LuaTable bundle = bundles.get(name);
            if (bundle == null) {
                setResourceBundle(args);
            } else {
                bundle.map.putAll(((LuaTable) args[0]).map);
            }
        }
    }

    public void deleteResourceBundle(Object[] args) {
        String name = localeArg(args, 0);
        if (name != null) {
            bundles.remove(name);
        }
    }

    public boolean isResourceBundlePresent(Object[] args) {
        String name = localeArg(args, 0);
        return name != null && bundles.containsKey(name);
    }

    /** Table args[0]: locale name to true for a locale whose screens are laid out right to left. */
    public void setLocaleLayoutConfig(Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof LuaTable) {
            layoutConfig = (LuaTable) args[0];
            KonyMain.runOnMainThread(this::applyLayoutDirection);
        }
    }

    private void applyLayoutDirection() {
        KonyMain activity = KonyMain.getActivityContext();
        if (layoutConfig == null || activity == null) {
            return;
        }
        boolean rtl = Boolean.TRUE.equals(layoutConfig.getTable(currentLocale));
        activity.getWindow().getDecorView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}
