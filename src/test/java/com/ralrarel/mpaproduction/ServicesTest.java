/*
 * Checks the metrics, payment and device-check script APIs through Launcher.run. Metrics tests
 * build an Apm object and its metrics service with the apm helper, which leaves the script globals
 * a and m for later calls in the same test. What was posted is read from the static
 * MetricsCollector.received list. Payment is refused by default; one test flips PaymentService's
 * static canPay flag and restores it afterwards.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solvavo.apm.MetricsCollector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        MetricsCollector.start();
        // received is static, so it is emptied to keep the counts per test.
        MetricsCollector.received.clear();
    }

    /**
     * Sets up a and m as script globals with key key1 and android client params, then runs config;
     * it returns 'ok' once no step has thrown.
     */
    private static String apm(String config) throws Exception {
        return (String) run("var a = new voltmx.apm.Apm(); a.initWithServiceDoc('key1', 'secret', {});"
                + " a.setClientParams({os: 'android'}); var m = a.getMetricsService(); " + config + "; 'ok'");
    }

    @Test
    public void metricsReachTheCollectorInBatches() throws Exception {
        // With a buffer of 2, a single event stays unsent.
        apm("m.setUserId('u1'); m.setFlowTag('checkout'); m.setEventConfig('Buffer', 2);"
                + " m.sendEvent('Touch', {x: 1})");
        assertEquals(0, MetricsCollector.received.size());
        // The second event fills the buffer and goes out as one batch; the custom metrics make a
        // second post.
        run("m.sendEvent('FormEntry', {form: 'login'}); m.sendCustomMetrics('cart', {items: 3})");
        assertEquals(2, MetricsCollector.received.size());
        JSONObject batch = new JSONObject(MetricsCollector.received.get(0));
        // If the first post holds a single event, the second is read instead, so the checks run on
        // the batch holding both buffered events.
        if (batch.getJSONArray("events").length() == 1) {
            batch = new JSONObject(MetricsCollector.received.get(1));
        }
        assertEquals("key1 android", batch.getString("appKey") + " " + batch.getJSONObject("clientParams").get("os"));
        JSONObject touch = batch.getJSONArray("events").getJSONObject(0);
        assertEquals("Touch u1 checkout 1", touch.get("type") + " " + touch.get("userId") + " "
                + touch.get("flowTag") + " " + touch.getJSONObject("data").get("x"));
        assertTrue(String.join("", MetricsCollector.received).contains("\"metrics\":{\"items\":3"));
    }

    @Test
    public void instantModeFlushAndFlowTag() throws Exception {
        // Without setEventConfig, events wait for a flush, so nothing is posted until flushEvents
        // sends one batch that includes the error.
        assertEquals("ok", apm("m.sendEvent('Touch'); m.reportError('E1', 'net', 'down', 'none')"));
        assertEquals(0, MetricsCollector.received.size());
        run("m.flushEvents()");
        assertEquals(1, MetricsCollector.received.size());
        assertTrue(MetricsCollector.received.get(0).contains("\"message\":\"down\""));
        // In instant mode the handled exception is posted at once.
        run("m.setEventConfig('instant'); m.reportHandledException('E2', 'io', 'lost', 'x')");
        assertEquals(2, MetricsCollector.received.size());
        assertEquals(true, run("m.setFlowTag('f'); m.clearFlowTag(); m.setEventTracking(['Touch']);"
                + " m.getFlowTag() === undefined && m.getEventTracking()[0] == 'Touch'"));
    }

    @Test
    public void apmArgumentsAreChecked() throws Exception {
        apm("");
        // In call order: a non-table doc gives 101 and no doc 100; an unknown mode, an unknown
        // event type and a non-numeric batch size give 101 each; too few reportError arguments
        // give 100; and constructing Metrics directly gives 103.
        assertEquals("101 100 101 101 101 100 103", run("var codes = []; function t(f) { try { f(); }"
                + " catch (e) { codes.push(e.code); } }"
                + " t(function(){ a.initWithServiceDoc('k', 's', 'notATable'); });"
                + " t(function(){ a.initWithServiceDoc('k', 's'); });"
                + " t(function(){ m.setEventConfig('Sometimes'); });"
                + " t(function(){ m.sendEvent('Bogus'); });"
                + " t(function(){ m.setBatchSize('x'); });"
                + " t(function(){ m.reportError('E1'); });"
                + " t(function(){ new voltmx.apm.Metrics(); }); codes.join(' ')"));
    }

    @Test
    public void paymentIsNotAvailable() throws Exception {
        run("var got = []; payment.canWeMakePayment(function(r){ got[0] = r; }, {allowedPaymentMethods: ['CARD']});"
                + " payment.getPaymentData({amount: '10'}, {}, function(r){ got[1] = r.status + ' ' + r.errorMessage; })");
        // By default canWeMakePayment gives false and getPaymentData fails with status failure.
        assertEquals("false failure cannot pay", run("got.join(' ')"));
        // A missing callback gives 100, a non-function 101, and getPaymentData with one argument
        // 100.
        assertEquals("100 101 100", run("var codes = []; [function(){ payment.canWeMakePayment(); },"
                + " function(){ payment.canWeMakePayment('x'); }, function(){ payment.getPaymentData({}); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void paidServiceGivesPaymentData() throws Exception {
        // The flag is private and static, so it is set by reflection and reset in finally to keep
        // other tests on the refusing path.
        java.lang.reflect.Field canPay = standin.PaymentService.class.getDeclaredField("canPay");
        canPay.setAccessible(true);
        canPay.set(null, true);
        try {
            run("var got = []; payment.canWeMakePayment(function(r){ got[0] = r; });"
                    + " payment.getPaymentData({amount: '10', merchantInfo: {name: 'M'}, allowedPaymentMethods: [{type: 'CARD'}]},"
                    + " {}, function(r){ got[1] = r; })");
            assertEquals(true, run("got[0]"));
            // paymentData is JSON whose request echoes the amount, merchant and methods that were
            // passed in.
            assertEquals("success 10 M CARD", run("var q = JSON.parse(got[1].paymentData).request;"
                    + " [got[1].status, q.amount, q.merchantInfo.name, q.allowedPaymentMethods[0].type].join(' ')"));
        } finally {
            canPay.set(null, false);
        }
    }

    @Test
    public void safetyNetAnswersReachTheCallbacks() throws Exception {
        // ok(k) stores a callback's result under k, so got shows which callbacks fired.
        run("var got = {}; function ok(k) { return function(r){ got[k] = r; }; }"
                + " voltmx.safetynet.attest('key', 'nonce-1', ok('jws'), ok('attestFail'));"
                + " voltmx.safetynet.attest('', 'nonce-2', ok('no'), ok('refused'));"
                + " voltmx.safetynet.isVerifyAppsEnabled(ok('before'), null);"
                + " voltmx.safetynet.enableVerifyApps(ok('enabled'));"
                + " voltmx.safetynet.listHarmfulApps(ok('apps'), ok('appsFail'));");
        // The JWS payload is its second dot-separated part, base64url encoded; its nonce claim is
        // the nonce passed in, base64 encoded.
        String payload = ((String) run("got.jws")).split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE)));
        assertEquals("nonce-1 false", new String(Base64.decode(claims.getString("nonce"), 0)) + " "
                + claims.get("ctsProfileMatch"));
        // An empty key reaches only the failure callback; got.no and got.attestFail staying
        // undefined show that the other callbacks were not called.
        assertEquals("API key refused false true 0 true", run("[got.refused.errorMessage, got.before, got.enabled,"
                + " got.apps.length, got.no === undefined && got.attestFail === undefined].join(' ')"));
        assertEquals("100 101 105 109", run("var codes = [];"
                + " [function(){ voltmx.safetynet.attest('key'); }, function(){ voltmx.safetynet.attest(1, 'n', ok, ok); },"
                + " function(){ voltmx.safetynet.isVerifyAppsEnabled(); }, function(){ voltmx.safetynet.listHarmfulApps(ok); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }
}
