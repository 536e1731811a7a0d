package com.solvavo.api.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.security.KeyChain;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.hybrid.HybridDataConverter;
import com.solvavo.hybrid.KonyHybridJSInterface;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.imaging.CertAliasCallback;

/**
 * The peer of new voltmx.ui.WebWidget({...}): a WebView, made and used on the main thread (calls from
 * other threads wait for it). The page reaches native functions through the "nativeBridge" interface.
 * A safe-browsing hit goes to the widget's onSafeBrowsingHit(requestId, url, threatType) until
 * setSafeBrowsingResponse answers it; a client-certificate request is answered from the table that
 * setClientCertificate gave ({certificate: RawBytes or asset path, name, alias}), else cancelled.
 */
public class BrowserWidget extends LuaWidget {
    private static final String TAG = "BrowserWidget";
    private static int lastRequestId;

    private final Map<String, SafeBrowsingResponse> pendingResponses = new java.util.HashMap<>();
    private LuaTable clientCertificate;

    public BrowserWidget(LuaTable properties) {
        super(properties);
    }

    /** Runs the call on the main thread and gives its result; other threads wait for it. */
    static <T> T onMain(Callable<T> call) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<>(call);
            KonyMain.runOnMainThread(task);
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** The value a page's script gave, or null when none came within 10 seconds. */
    public static Object await(Future<?> value) {
        try {
            return HybridDataConverter.convert((String) value.get(10, TimeUnit.SECONDS), 0);
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "No script result: " + e);
            return null;
        }
    }

    /** The widget's WebView, made on the main thread. */
    @Override
    protected View createView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new KonyHybridJSInterface(this instanceof CordovaWebWidget ? 2 : 1), "nativeBridge");
        webView.setWebViewClient(new Client());
        HybridContextExecutor.browser = this;
        return webView;
    }

    private WebView getView() {
        return (WebView) getWidget();
    }

    private final class Client extends WebViewClient {
        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
            Object callback = getTable("onSafeBrowsingHit");
            if (!(callback instanceof Function)) {
                response.showInterstitial(true);
                return;
            }
            String id = String.valueOf(++lastRequestId);
            pendingResponses.put(id, response);
            ((Function) callback).execute(new Object[]{id, request == null ? LuaNil.nil : request.getUrl().toString(), (double) threatType});
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            LuaTable cert = clientCertificate;
            if (cert == null) {
                request.cancel();
                return;
            }
            Object source = cert.getTable("certificate");
            InputStream stream = null;
            try {
                stream = source instanceof RawBytes ? ((RawBytes) source).getInputStream()
                        : source instanceof String ? KonyMain.getAppContext().getAssets().open((String) source) : null;
            } catch (IOException e) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG, "No certificate " + source);
            }
            Object name = cert.getTable("name");
            Object alias = cert.getTable("alias");
            CertAliasCallback callback = new CertAliasCallback(KonyMain.getAppContext(), request, stream,
                    name instanceof String ? (String) name : null);
            if (alias instanceof String) {
                callback.alias((String) alias);
            } else {
                KeyChain.choosePrivateKeyAlias(KonyMain.getActivityContext(), callback, request.getKeyTypes(),
                        request.getPrincipals(), request.getHost(), request.getPort(), null);
            }
        }
    }

    public static void setSafeBrowsingWhitelist(List<Object> hosts, final Function onDone) {
        final List<String> names = new ArrayList<>();
        for (Object host : hosts) {
            names.add(String.valueOf(host));
        }
        onMain(() -> {
            WebView.setSafeBrowsingWhitelist(names, ok -> onDone.execute(new Object[]{ok}));
            return null;
        });
    }

    public static Object getSafeBrowsingPrivacyPolicyUrl() {
        Uri url = onMain(WebView::getSafeBrowsingPrivacyPolicyUrl);
        return url == null ? null : url.toString();
    }

    /** Starts safe browsing; the callback gets whether it could start. */
    public static void setOnSafeBrowsingInitializedCallback(final Function callback) {
        onMain(() -> {
            WebView.startSafeBrowsing(KonyMain.getAppContext(), ok -> callback.execute(new Object[]{ok}));
            return null;
        });
    }

    /** Answers the pending safe-browsing hit: proceed to the page or back to safety, reporting it when report is 1. */
    public void setSafeBrowsingResponse(String requestId, final int report, final boolean proceed) {
        final SafeBrowsingResponse response = onMain(() -> pendingResponses.remove(requestId));
        if (response == null) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "No pending safe browsing request " + requestId);
            return;
        }
        onMain(() -> {
            if (proceed) {
                response.proceed(report == 1);
            } else {
                response.backToSafety(report == 1);
            }
            return null;
        });
    }

    public void setClientCertificate(LuaTable certificate) {
        clientCertificate = certificate;
    }

    public void reload() {
        onMain(() -> { getView().reload(); return null; });
    }

    public void goBack() {
        onMain(() -> { getView().goBack(); return null; });
    }

    public void goForward() {
        onMain(() -> { getView().goForward(); return null; });
    }

    public Object canGoBack() {
        return onMain(() -> getView().canGoBack());
    }

    public Object canGoForward() {
        return onMain(() -> getView().canGoForward());
    }

    public void clearHistory() {
        onMain(() -> { getView().clearHistory(); return null; });
    }

    /** Loads HTML (a String or RawBytes); cfg may give mimeType, encoding and baseURL. */
    public void loadData(Object data, LuaTable cfg) {
        final String html = data instanceof RawBytes ? String.valueOf(((RawBytes) data).readAsText()) : String.valueOf(data);
        final String mimeType = setting(cfg, "mimeType", "text/html");
        final String encoding = setting(cfg, "encoding", "UTF-8");
        final String baseUrl = setting(cfg, "baseURL", null);
        onMain(() -> { getView().loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null); return null; });
    }

    private static String setting(LuaTable cfg, String key, String fallback) {
        Object value = cfg == null ? LuaNil.nil : cfg.getTable(key);
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Runs the script in the page. Off the main thread this waits for the script's value; on the main
     * thread it gives a Future of the value's JSON text.
     */
    public Object evaluateJavaScript(final String script) {
        final CompletableFuture<String> value = new CompletableFuture<>();
        onMain(() -> { getView().evaluateJavascript(script, value::complete); return null; });
        return Looper.myLooper() == Looper.getMainLooper() ? value : await(value);
    }

    /** Runs the script in the page; a Function callback gets its value. */
    public void evaluateJavaScriptAsync(final String script, final Object callback) {
        onMain(() -> {
            getView().evaluateJavascript(script, callback instanceof Function
                    ? json -> ((Function) callback).execute(new Object[]{HybridDataConverter.convert(json, 0)}) : null);
            return null;
        });
    }
}
