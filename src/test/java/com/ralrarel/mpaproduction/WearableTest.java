/*
 * Robolectric tests drive the script-side voltmx.wearable API through Launcher.run and check the
 * lines the scripts record. Setup starts the app and defines a global log() that every callback
 * writes to, and each test reads the collected lines back, usually sorted, because callbacks may
 * arrive in any order. Teardown clears the four listener slots and disconnects watch-2 so one
 * test's registrations and peers do not reach the next. Two tests also read private fields by
 * reflection to check internal state of the module and the registry.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.wearable.Wearable;
import com.solvavo.android.WearableRegistry;
import com.solvavo.api.wearable.WearableModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearableTest {

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // [].slice.call turns the arguments object into an array so join works, so log('a', 2)
        // pushes the single line 'a 2' onto got.
        run("var got = []; function log() { got.push([].slice.call(arguments).join(' ')); }");
    }

    @After
    public void dropListeners() throws Exception {
        // Runs after every test, even ones that registered nothing, so the foreground listeners
        // are removed and both background listeners are set back to null.
        run("voltmx.wearable.removeForegroundDataItemListener(); voltmx.wearable.removeForegroundMessageListener();"
                + " voltmx.wearable.setDataItemListener(null); voltmx.wearable.setMessageListener(null);");
        // nodesAndCapabilities ends with watch-2 connected; disconnecting it here lets later tests
        // see the single node that nodesAndCapabilities asserts at its start.
        Wearable.disconnect("watch-2");
    }

    @Test
    public void dataItemsAndMessagesReachTheListeners() throws Exception {
        run("voltmx.wearable.addForegroundDataItemListener(function(p, v) { log(p, v.k, v.n, v.b); }, null);"
                + " voltmx.wearable.putDataItem('/p', {k: 'v', n: 2, b: 'true'}, log, {isUrgent: true});"
                + " voltmx.wearable.addForegroundMessageListener(function(p, d, n) { log(p, d.readAsText(), n); }, null);"
                + " voltmx.wearable.sendMessage('/m', 'hi', function(s) { log(s, voltmx.wearable.getConnectedNodes().length); });");
        // Sorted, the lines are the message listener's path, text and node, the data listener's
        // fields, putDataItem's status 0, and the send status 0 followed by one connected node.
        assertEquals("/m hi watch-1,/p v 2 true,0,0 1", run("got.sort().join()"));
    }

    @Test
    public void backgroundListenersAndSendFailures() throws Exception {
        run("voltmx.wearable.setMessageListener(function(p, d, n) { log('bg', p, n); });"
                + " voltmx.wearable.setDataItemListener(function(p, v) { log('bgdata', p, v.s); });"
                + " voltmx.wearable.sendMessage('/a', null, log, {nodeId: 'watch-1'});"
                + " voltmx.wearable.sendMessage('/b', 'x', log, {nodeId: 'nope'});"
                + " voltmx.wearable.putDataItem('/d', {s: 'str'}, null);");
        // The send to watch-1 reports 0 and the send to the unknown node 'nope' reports 4000; the
        // background listeners log the message and the data item, and putDataItem with a null
        // callback adds no line.
        assertEquals("0,4000,bg /a watch-1,bgdata /d str", run("got.sort().join()"));
    }

    @Test
    public void sentMessagesLeaveTheSenderList() throws Exception {
        // new Array(40000).join('AAAA') joins 39999 copies of 'AAAA' into a large payload; the
        // test expects that send to report 11 while the small one reports 0.
        run("voltmx.wearable.sendMessage('/big', voltmx.convertToRawBytes(new Array(40000).join('AAAA')), log);"
                + " voltmx.wearable.sendMessage('/a', 'x', log, {nodeId: 'watch-1'});");
        assertEquals("0,11", run("got.sort().join()"));
        // Neither sender may remain in the private messageSenders list once its callback has run,
        // whichever status it reported.
        Field senders = WearableModule.class.getDeclaredField("messageSenders");
        senders.setAccessible(true);
        assertEquals(0, ((List<?>) senders.get(WearableModule.getInstance())).size());
    }

    @Test
    public void argumentChecks() throws Exception {
        // Each call runs in its own try, so one throw does not stop the rest; the codes must match
        // the six calls in order, and a call that stops throwing shortens the string.
        assertEquals("101 101 100 101 101 100", run("var codes = [];"
                + " [function() { voltmx.wearable.putDataItem('p', null, null); },"
                + "  function() { voltmx.wearable.putDataItem('/p', {}, null); },"
                + "  function() { voltmx.wearable.putDataItem('/p'); },"
                + "  function() { voltmx.wearable.sendMessage('/m', 5, null); },"
                + "  function() { voltmx.wearable.addForegroundMessageListener(null, null); },"
                + "  function() { voltmx.wearable.getCapabilityAsync('cap'); }]"
                + ".forEach(function(f) { try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void nodesAndCapabilities() throws Exception {
        // The && yields false unless exactly one node is connected at the start.
        assertEquals("Wear peer watch-1 true", run("var n = voltmx.wearable.getConnectedNodes();"
                + " n.length + ' ' === '1 ' && [n[0].displayName, n[0].nodeId, n[0].isNearby].join(' ')"));
        Wearable.connect("watch-2", "Camera watch", "camera");
        run("voltmx.wearable.getCapabilityAsync('camera', function(c, nodes) { log('found', c, nodes[0].nodeId); });"
                + " voltmx.wearable.getCapabilityAsync('none', function(c, nodes) { log('found', c, nodes.length); });"
                + " voltmx.wearable.addCapabilityChangeListener('camera', function(c, nodes) {"
                + "   log('changed', c, nodes.length); }, null);");
        // Disconnecting watch-2 while the change listener is registered must give the single line
        // 'changed camera 0'; settle lets the async callbacks run first.
        Wearable.disconnect("watch-2");
        Launcher.settle();
        // The listener is removed before watch-2 reconnects, so the second change must add no
        // line.
        run("voltmx.wearable.removeCapabilityChangeListener('camera');");
        Wearable.connect("watch-2", "Camera watch", "camera");
        Launcher.settle();
        assertEquals("changed camera 0,found camera watch-2,found none 0", run("got.sort().join()"));
    }

    @Test
    public void registryDispatchesTheEventCode() throws Exception {
        Field listeners = WearableRegistry.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Nulling the static listeners field makes the first dispatch run with no listeners at
        // all; the final assertion shows it records nothing and does not throw.
        listeners.set(null, null);
        WearableRegistry.dispatchEvent(7);
        run("voltmx.wearable.addCapabilityChangeListener('camera', function() { }, log);");
        // log is passed as the third argument of addCapabilityChangeListener, and the dispatched
        // code 7 must reach it exactly once.
        WearableRegistry.dispatchEvent(7);
        Launcher.settle();
        assertEquals("7", run("got.join()"));
        run("voltmx.wearable.removeCapabilityChangeListener('camera');");
    }

    @Test
    public void openAppListingOnARemoteNode() throws Exception {
        run("voltmx.wearable.openAppListingInPlayStoreOnRemoteDevice('com.x', 'watch-1', log);"
                + " voltmx.wearable.openAppListingInPlayStoreOnRemoteDevice('com.y', 'gone', log);");
        // watch-1 gives status 0 and the unknown node 'gone' gives 14; the peer records the
        // started intent, whose data must be the market URI for the package id.
        assertEquals("0,14", run("got.sort().join()"));
        assertEquals("market://details?id=com.x",
                Wearable.peer("watch-1").startedActivities.get(0).getDataString());
    }
}
