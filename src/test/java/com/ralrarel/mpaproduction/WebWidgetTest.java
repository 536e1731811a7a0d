/*
 * Robolectric tests for the script web widgets, browser settings and hybrid bridge, driving them
 * through Launcher.run and inspecting each Android WebView through its Robolectric shadow. Scripts
 * keep widgets in globals such as w or c, and view() evaluates such a name to reach the WebView
 * behind it. Page results are supplied by answered(), which starts a script, waits until it hands
 * a callback to evaluateJavascript, then feeds that callback a JSON reply. The
 * SafeBrowsingResponse and ClientCertRequest subclasses record which answer the app gave so the
 * tests can assert on it.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.webkit.ClientCertRequest;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.hybrid.KonyHybridJSInterface;
import com.solvavo.vm.LuaNil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import app.imaging.CertAliasCallback;

@RunWith(RobolectricTestRunner.class)
public class WebWidgetTest {
    /**
     * The application from Launcher.start; the certificate tests read the activities it started
     * through its shadow.
     */
    private MPAMobile app;

    @Before
    public void startApp() {
        app = Launcher.start();
    }

    /**
     * Evaluates a script global and unwraps its BrowserWidget to the WebView; the cast throws if
     * the name holds another kind of value.
     */
    private static WebView view(String jsName) throws Exception {
        return (WebView) ((BrowserWidget) run(jsName)).getWidget();
    }

    /** Runs a script that waits for a page script's value, and lets the page answer it. */
    private static Object answered(String js, WebView view, String json) throws Exception {
        // runScript returns a Future, so the script can be left waiting for the page while this
        // thread answers it.
        Future<Object> result = KonyMain.getRuntime().runScript("t.js", js);
        ShadowWebView web = shadowOf(view);
        // Idles the main looper up to 2000 times with 5 ms sleeps, about 10 seconds, until a
        // callback has been given to evaluateJavascript; if none ever is, the next line throws
        // NullPointerException.
        for (int i = 0; i < 2000 && web.getLastEvaluatedJavascriptCallback() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Delivers json as the page's result, such as '4' for 2+2; settle then lets the runtime
        // finish so result.get() returns the script's value.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        Launcher.settle();
        return result.get();
    }

    /**
     * Keeps the chosen action and its report flag as one string, for example 'proceed true'.
     */
    static final class Response extends SafeBrowsingResponse {
        String answer;
        public void showInterstitial(boolean report) { answer = "interstitial " + report; }
        public void proceed(boolean report) { answer = "proceed " + report; }
        public void backToSafety(boolean report) { answer = "back " + report; }
    }

    /**
     * The fixed host bank.test lets tests look for it in the chooser intent; proceed keeps the key
     * and chain for later asserts, while ignore and cancel only set answer.
     */
    static final class CertRequest extends ClientCertRequest {
        String answer;
        PrivateKey key;
        X509Certificate[] chain;
        public String[] getKeyTypes() { return null; }
        public Principal[] getPrincipals() { return null; }
        public String getHost() { return "bank.test"; }
        public int getPort() { return 443; }
        public void proceed(PrivateKey key, X509Certificate[] chain) { this.key = key; this.chain = chain; answer = "proceed"; }
        public void ignore() { answer = "ignore"; }
        public void cancel() { answer = "cancel"; }
    }

    @Test
    public void webWidgetLoadsNavigatesAndEvaluates() throws Exception {
        run("var w = new voltmx.ui.WebWidget({id: 'web'}); voltmx.ui.WebWidget.loadData(w, '<p>hi</p>', {baseURL: 'https://a.test/'});"
                + " w.reload(); w.clearHistory()");
        ShadowWebView web = shadowOf(view("w"));
        assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);
        assertEquals("https://a.test/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(1, web.getReloadInvocations());
        assertTrue(web.wasClearHistoryCalled());
        // The second call sees the flag set on the shadow, so the widget reads back-navigation
        // state from the WebView on each call.
        assertEquals(false, run("w.canGoBack()"));
        web.setCanGoBack(true);
        assertEquals(true, run("w.canGoBack()"));
        run("w.goBack()");
        assertEquals(1, web.getGoBackInvocations());
        // The page's reply '4' reaches the script as the number 4.0, and the evaluated source is
        // the script's string unchanged.
        assertEquals(4.0, answered("w.evaluateJavaScript('2+2')", view("w"), "4"));
        assertEquals("2+2", web.getLastEvaluatedJavascript());
        // An unknown method returns nil instead of throwing.
        assertEquals(LuaNil.nil, run("w.nosuch()"));
    }

    @Test
    public void safeBrowsingHitIsAnsweredByItsId() throws Exception {
        run("var hits = []; var w = new voltmx.ui.WebWidget({onSafeBrowsingHit: function(id, url, type){ hits.push(id); }}); w.reload()");
        WebViewClient client = shadowOf(view("w")).getWebViewClient();
        Response first = new Response();
        Response second = new Response();
        // Two hits on one client; the widget's callback stores each id, so hits[0] belongs to
        // first and hits[1] to second.
        client.onSafeBrowsingHit(view("w"), null, 2, first);
        client.onSafeBrowsingHit(view("w"), null, 2, second);
        // Answering in reverse order shows responses are matched by id, not arrival: action 1 with
        // true reaches first as proceed, and action 0 with false reaches second as back.
        run("w.setSafeBrowsingResponse(hits[1], 0, false); w.setSafeBrowsingResponse(hits[0], 1, true)");
        assertEquals("proceed true", first.answer);
        assertEquals("back false", second.answer);
        // Leaving out the report flag is rejected with code 11001 and the message below.
        assertEquals("11001 Invalid number of arguments or invalid type of arguments to browser widget setSafeBrowsingResponse() method",
                error("w.setSafeBrowsingResponse(hits[0], 1)"));
    }

    @Test
    public void clientCertificateRequestGoesToTheAliasCallback() throws Exception {
        run("var w = new voltmx.ui.WebWidget({}); w.reload()");
        WebViewClient client = shadowOf(view("w")).getWebViewClient();
        CertRequest unset = new CertRequest();
        // With no certificate set on the widget, the request is cancelled at once and no chooser
        // is started.
        client.onReceivedClientCertRequest(view("w"), unset);
        assertEquals("cancel", unset.answer);
        assertTrue(error("w.setClientCertificate()").startsWith("11001"));

        run("w.setClientCertificate({certificate: voltmx.convertToRawBytes('AAEC'), name: 'client'})");
        CertRequest request = new CertRequest();
        client.onReceivedClientCertRequest(view("w"), request);
        // The key chooser intent carries the request host, bank.test, in its uri extra and a
        // binder under 'response' for the alias answer.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(chooser.getExtras().get("uri")).contains("bank.test"));
        // No alias chosen: the bundled certificate is offered for install; a cancelled install ignores the request.
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(null);
        Intent install = shadowOf(app).getNextStartedActivityForResult().intent;
        // The install intent carries the bytes from convertToRawBytes('AAEC'), here 0, 1, 2, and
        // the certificate's name.
        assertArrayEquals(new byte[]{0, 1, 2}, install.getByteArrayExtra("PKCS12"));
        assertEquals("client", install.getStringExtra("name"));
        // Cancelling the install activity ends the pending request with ignore.
        shadowOf(app).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertEquals("ignore", request.answer);
        // A stream whose available() tells less than its length is installed whole.
        new CertAliasCallback(app, new CertRequest(), new SequenceInputStream(new ByteArrayInputStream(new byte[]{0, 1}),
                new ByteArrayInputStream(new byte[]{2})), null).alias(null);
        // SequenceInputStream.available() reports only the current stream's bytes, 2 of the 3
        // here, yet all three bytes must reach the install intent.
        assertArrayEquals(new byte[]{0, 1, 2}, shadowOf(app).getNextStartedActivityForResult().intent.getByteArrayExtra("PKCS12"));
    }

    @Test
    public void clientCertificateRequestProceedsWithTheChosenKey() throws Exception {
        // This time the certificate has only a name, no bytes.
        run("var w = new voltmx.ui.WebWidget({}); w.reload(); w.setClientCertificate({name: 'client'})");
        CertRequest request = new CertRequest();
        shadowOf(view("w")).getWebViewClient().onReceivedClientCertRequest(view("w"), request);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The answer to the request arrives later, so the loop below idles the main looper up to
        // 2000 times with 5 ms sleeps until request.answer is set.
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(host.KeyChainService.ALIAS);
        for (int i = 0; i < 2000 && request.answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("proceed", request.answer);
        // The key must be an EC key and the chain must be the one held by Launcher.keyChain.
        assertEquals("EC", request.key.getAlgorithm());
        assertArrayEquals(Launcher.keyChain.chain, request.chain);
    }

    @Test
    public void cordovaWebWidgetLoadsEvaluatesAndChecksArguments() throws Exception {
        run("var c = new voltmx.ui.CordovaWebWidget({}); c.loadData('<b>x</b>'); c.reload()");
        ShadowWebView web = shadowOf(view("c"));
        assertEquals("<b>x</b>", web.getLastLoadDataWithBaseURL().data);
        assertEquals(1, web.getReloadInvocations());
        // The reply "ab" is JSON, so the script receives the plain string ab without quotes.
        assertEquals("ab", answered("voltmx.ui.CordovaWebWidget.evaluateJavaScript(c, \"'a'+'b'\")", view("c"), "\"ab\""));
        // No data gives 101; a non-string first argument or a non-object second one gives 100.
        assertEquals("101 Invalid number of arguments", error("c.loadData()"));
        assertEquals("100 Invalid type of parameters", error("c.loadData(5)"));
        assertEquals("100 Invalid type of parameters", error("c.loadData('<b/>', 'cfg')"));
    }

    @Test
    public void browserSettingsAnswerThroughTheSafeBrowsingService() throws Exception {
        run("var got = []; voltmx.ui.BrowserSettings.setSafeBrowsingWhitelist(['a.test', '.b.test'], function(ok){ got.push('list ' + ok); });"
                + " voltmx.ui.BrowserSettings.setSafeBrowsingWhitelist([], function(ok){ got.push('empty'); });"
                + " voltmx.ui.BrowserSettings.setOnSafeBrowsingInitializedCallback(function(ok){ got.push('init ' + ok); })");
        // The empty whitelist's callback pushes nothing, so got has only the non-empty list's
        // result and the init result, both true.
        assertEquals("list true,init true", run("got.join()"));
        assertEquals(HostSafeBrowsing.PRIVACY_POLICY_URL, run("voltmx.ui.BrowserSettings.getSafeBrowsingPrivacyPolicyUrl()"));
        assertTrue(error("voltmx.ui.BrowserSettings.setSafeBrowsingWhitelist('a.test')").startsWith("11001"));
        assertTrue(error("voltmx.ui.BrowserSettings.setOnSafeBrowsingInitializedCallback(5)").startsWith("11001"));
    }

    @Test
    public void hybridCallsCrossBetweenAppAndPage() throws Exception {
        // A global script function is called by name with the array spread as its arguments, so
        // add(2, 3) gives 5.0; an unknown name or no arguments give nil.
        assertEquals(5.0, run("function add(a, b){ return a + b; } voltmx.hybrid.executeFunctionInNativeContext('add', [2, 3])"));
        assertEquals(LuaNil.nil, run("voltmx.hybrid.executeFunctionInNativeContext('nosuch', [1])"));
        assertEquals(LuaNil.nil, run("voltmx.hybrid.executeFunctionInNativeContext()"));
        run("var w = new voltmx.ui.WebWidget({}); w.reload()");
        ShadowWebView web = shadowOf(view("w"));
        run("voltmx.hybrid.executeFunctionInSPAContext('show', ['it\\'s', 1, {a: true}])");
        // Arguments are written into the page call as literals: the quote in it's stays escaped, 1
        // becomes 1.0 and the object becomes JSON.
        assertEquals("show('it\\'s',1.0,{\"a\":true})", web.getLastEvaluatedJavascript());
        run("voltmx.hybrid.executeFunctionInTCContext('hide')");
        // With no argument array the call gets empty parentheses.
        assertEquals("hide()", web.getLastEvaluatedJavascript());

        run("var got; function fromPage(a, b){ got = a + b; }");
        ((KonyHybridJSInterface) web.getJavascriptInterface("nativeBridge")).executeFunctionInNativeContext("fromPage", "[4, 5]");
        Launcher.settle();
        assertEquals(9.0, run("got"));
        // An unregistered interface name such as other gives null.
        assertNull(web.getJavascriptInterface("other"));
    }
}
