package com.ralrarel.mpaproduction;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.annotation.HiddenApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Stands in for the device WebView's safe-browsing service under Robolectric (registered for every run in
 * robolectric.properties): it starts at once, takes an allow-list of well-formed hosts, and names its own privacy
 * policy page; every other WebView engine call goes to Robolectric's own WebView shadow.
 */
@Implements(WebView.class)
public class HostSafeBrowsing extends ShadowWebView {
    /** The stand-in service's privacy policy page (never fetched). */
    static final String PRIVACY_POLICY_URL = "https://safe-browsing.invalid/privacy";
    private static WebViewFactoryProvider factory;

    @Implementation
    @HiddenApi
    protected static WebViewFactoryProvider getFactory() {
        if (factory == null) {
            WebViewFactoryProvider engine = ShadowWebView.getFactory();
            Object statics = Proxy.newProxyInstance(HostSafeBrowsing.class.getClassLoader(),
                    new Class<?>[]{WebViewFactoryProvider.Statics.class},
                    (proxy, method, args) -> safeBrowsing(engine.getStatics(), method, args));
            factory = (WebViewFactoryProvider) Proxy.newProxyInstance(HostSafeBrowsing.class.getClassLoader(),
                    new Class<?>[]{WebViewFactoryProvider.class},
                    (proxy, method, args) -> method.getName().equals("getStatics") ? statics : call(engine, method, args));
        }
        return factory;
    }

    @SuppressWarnings("unchecked")
    private static Object safeBrowsing(Object engine, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "initSafeBrowsing":
                answer((ValueCallback<Boolean>) args[1], true);
                return null;
            case "setSafeBrowsingWhitelist":
                boolean wellFormed = true;
                for (String host : (List<String>) args[0]) {
                    wellFormed &= host != null && host.matches("\\.?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*|\\[[\\p{XDigit}:.]+]");
                }
                answer((ValueCallback<Boolean>) args[1], wellFormed);
                return null;
            case "getSafeBrowsingPrivacyPolicyUrl":
                return Uri.parse(PRIVACY_POLICY_URL);
            default:
                return call(engine, method, args);
        }
    }

    /** The service answers later on the main thread, as the device's does. */
    private static void answer(ValueCallback<Boolean> callback, boolean value) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
