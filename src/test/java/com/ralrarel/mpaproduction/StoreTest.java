/*
 * Checks the persistent key-value store and the FormData object through Launcher.run and
 * Launcher.error, which gives an error's code and message as one string.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;

import com.solvavo.js.api.LocalStorageLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // The store outlives activity starts, so each test begins empty.
        run("voltmx.store.clear()");
    }

    @Test
    public void storeItemsSurviveARestartOfTheActivity() throws Exception {
        run("voltmx.store.setItem('b', 'two'); voltmx.store.setItem('a', 1);");
        // Dropping the static store makes the restarted app read back what setItem persisted.
        LocalStorageLibrary.localStorage = null;
        Launcher.start();
        // Keys come back in name order, a before b, not in the order they were set.
        assertEquals("2 a b 1 two", run("var s = voltmx.store; [s.length(), s.key(0), s.key(1), s.getItem('a'),"
                + " s.getItem('b')].join(' ')"));
    }

    @Test
    public void storeRemovesClearsAndChecksItsArguments() throws Exception {
        assertEquals("1 true true", run("var s = voltmx.store; s.setItem('a', 'x'); s.setItem('b', 'y'); s.removeItem('a');"
                + " [s.length(), s.getItem('a') == null, s.key(5) === undefined].join(' ')"));
        assertEquals(0.0, run("s.clear(); s.length()"));
        assertEquals("100 Invalid number of arguments for voltmx.store.setItem()", error("s.setItem('k')"));
        assertEquals("101 Invalid value for voltmx.store.setItem()", error("s.setItem('k', {})"));
        assertEquals("101 Invalid key for voltmx.store.getItem()", error("s.getItem(null)"));
    }

    @Test
    public void formDataKeepsValuesInOrderByName() throws Exception {
        // append keeps each value under a repeated name; get returns the first.
        assertEquals("1,2 1 true false", run("var f = new voltmx.net.FormData(); f.append('a', '1'); f.append('b', 'x');"
                + " f.append('a', '2'); [f.getAll('a'), f.get('a'), f.has('b'), f.has('c')].join(' ')"));
        assertEquals("a,b,a 1,x,2 a=1;b=x;a=2", run("[f.keys(), f.values(),"
                + " f.entries().map(function(e){ return e[0] + '=' + e[1]; }).join(';')].join(' ')"));
        // set replaces every value of a name with one, kept at the first one's position.
        assertEquals("3,x 1", run("f.set('a', '3'); [f.values(), f.getAll('a').length].join(' ')"));
        assertEquals("b false", run("f.delete('a'); [f.keys(), f.has('a')].join(' ')"));
        // A field can hold raw bytes, and set takes a file name as its third argument.
        assertEquals("hi 1", run("f.append('c', voltmx.convertToRawBytes('aGk=')); f.set('d', 'v', 'file.txt');"
                + " [f.get('c').readAsText(), f.getAll('d').length].join(' ')"));
        assertEquals("108 Invlaid number of arguments", error("f.append('a')"));
        assertEquals("108 No such smethod error", error("f.sort()"));
    }
}
