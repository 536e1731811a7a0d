/*
 * Robolectric tests of the voltmx.net XML parser and of HttpConnection against a local HttpServer
 * started for each test. The server answers every path with two Set-Cookie headers and a large
 * body and records each request's Cookie header in cookiesSeen in arrival order. The XML tests run
 * purely in script; the connection tests build HttpConnection objects in Java, one with script
 * listeners attached, and check listener dispatch on abort, closing of the body and cookie reuse.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.api.net.HttpConnection;
import com.solvavo.api.net.XhrEventListeners;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    /**
     * Cookie header of each request, or "null" when none was sent, in the order requests arrived.
     */
    private final List<String> cookiesSeen = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookiesSeen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            // The sid cookie is scoped to /app; the second cookie names another domain, and the
            // cookie test expects it never to be sent back.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/app");
            exchange.getResponseHeaders().add("Set-Cookie", "other=1; Domain=other.com");
            // 1,000,000 bytes, so the abort test can read one byte and abort long before the body
            // ends.
            byte[] body = "0123456789".repeat(100000).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException aborted) {
                // the client closed the connection
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test starts its own server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void parsesXmlAndReadsNodes() throws Exception {
        // Checks the root name, the count of b elements, the first b's text, the root attribute x
        // read through d.attributes, and the names of the root's children after the first: the
        // second b and the text node v as #text.
        assertEquals("a 2 t 1 b,#text", run("var d = new voltmx.net.DOMParser().parseFromString("
                + "\"<a x='1'><b>t</b><b>u</b>v</a>\", 'text/xml'); var bs = d.getElementsByTagName('b');"
                + " [d.documentElement.nodeName, bs.length, bs[0].textContent, d.attributes.x,"
                + " d.documentElement.childNodes.slice(1).map(function(n){ return n.nodeName; })].join(' ')"));
        // Without a MIME type the string still parses as XML.
        assertEquals("c", run("new voltmx.net.DOMParser().parseFromString('<c/>').documentElement.nodeName"));
        // firstElementChild skips the whitespace text; the last element has no next element
        // sibling and the second b has no element child, so String() gives "null" for both; bs
        // still holds the second b from the earlier run because script globals persist between run
        // calls.
        assertEquals("line n2 null null a", run("var o = new voltmx.net.DOMParser().parseFromString("
                + "'<order>\\n  <line/>\\n  <n2/>text\\n</order>').documentElement, l = o.firstElementChild;"
                + " [l.nodeName, l.nextElementSibling.nodeName, String(l.nextElementSibling.nextElementSibling),"
                + " String(bs[1].firstElementChild), bs[1].parentNode.nodeName].join(' ')"));
    }

    @Test
    public void badXmlAndEmptyQueriesAreChecked() throws Exception {
        // An unclosed element throws 100 with a message that starts with "XML Parsing Error".
        assertEquals("100 true", run("try { new voltmx.net.DOMParser().parseFromString('<a>', 'text/xml'); }"
                + " catch (e) { e.code + ' ' + (e.message.indexOf('XML Parsing Error') == 0) }"));
        // A DOCTYPE that declares an entity is rejected with 100.
        assertEquals("100", run("try { new voltmx.net.DOMParser().parseFromString("
                + "'<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>'); } catch (e) { '' + e.code }"));
        // Empty input and an empty tag name give undefined instead of throwing.
        assertEquals(true, run("new voltmx.net.DOMParser().parseFromString('') === undefined"
                + " && new voltmx.net.DOMParser().parseFromString('<a/>').getElementsByTagName('') === undefined"));
    }

    @Test
    public void abortReachesTheListenersStillRegistered() throws Exception {
        // Registers f and h for abort, f for the unknown type bogus, an onabort function, a
        // non-function onload and f as ontimeout, then removes h; the script object comes back as
        // the Java XhrEventListeners.
        XhrEventListeners xhr = (XhrEventListeners) run("var got = []; var x = new voltmx.net.XhrEventListeners();"
                + " var f = function(e){ got.push('f' + e.type); }, h = function(e){ got.push('h'); };"
                + " x.addEventListener('abort', f); x.addEventListener('abort', h); x.addEventListener('bogus', f);"
                + " x.onabort = function(e){ got.push('on' + e.type); }; x.onload = 'notAFunction';"
                + " x.ontimeout = f; x.removeEventListener('abort', h); x");
        HttpConnection connection = new HttpConnection(url("/app"), xhr);
        InputStream body = connection.getResponseStream();
        // Reading the first byte confirms the response has started before the abort.
        assertEquals('0', body.read());
        connection.abort();
        Launcher.settle();
        assertTrue(connection.isAborted());
        // Only f and onabort fire, in that order; h was removed before the abort.
        assertEquals("fabort,onabort", run("got.join()"));
        // The registration for the unknown type was not kept.
        assertEquals(null, xhr.getListeners("bogus"));
        // The timeout list holds the single listener set through ontimeout.
        assertEquals(1, xhr.getListeners("timeout").size());
        try {
            body.readAllBytes();
            throw new AssertionError("the aborted body is still open");
        } catch (java.io.IOException closed) {
            // DisconnectTask closed the stream
        }
    }

    @Test
    public void cookieFromTheServerIsKeptAndSentBack() throws Exception {
        // Each body is closed before the next request; only the second request, under /app, sends
        // sid back, and none sends the foreign-domain cookie.
        new HttpConnection(url("/app/login"), null).getResponseStream().close();
        new HttpConnection(url("/app/data"), null).getResponseStream().close();
        new HttpConnection(url("/elsewhere"), null).getResponseStream().close();
        assertEquals("[null, sid=abc, null]", cookiesSeen.toString());
    }
}
