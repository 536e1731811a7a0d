/*
 * Drives the app's script runtime through Launcher and checks that the i18n, automation, React
 * Native, search and form APIs give the values, side effects and error strings that scripts
 * expect. Each test starts a fresh app in @Before. Scripts go through run, which returns the value
 * of the last expression. error returns the failure as a code followed by its message. Script
 * variables set by one run call stay in the runtime for later calls in the same test, so each test
 * reads back what earlier steps recorded.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import app.imaging.WidgetContainer;

import com.solvavo.android.KonyMain;
import com.solvavo.reactNative.bridge.KonyReactNativeModule;
import com.solvavo.vm.LuaNil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * The activity returned by Launcher.start; tests use it for resources, the window and
     * onNewIntent.
     */
    private MPAMobile app;

    @Before
    public void startApp() {
        app = Launcher.start();
    }

    @Test
    public void i18nBundlesAndLocales() throws Exception {
        // de_DE defines only hi, so a lookup of bye with de_DE current has to come from another
        // bundle.
        run("voltmx.i18n.setResourceBundle({hi:'Hello', bye:'Bye'}, 'en_US');"
                + "voltmx.i18n.setResourceBundle({hi:'Hallo'}, 'de_DE');");
        // A locale with a bundle returns 0 (a script number, hence 0.0), against -1 for the
        // unknown locale in the next test.
        assertEquals(0.0, run("voltmx.i18n.setCurrentLocale('de_DE')"));
        assertEquals("de_DE", run("voltmx.i18n.getCurrentLocale()"));
        run("voltmx.i18n.setDefaultLocale('en_US')");
        // With de_DE current and en_US as default, hi resolves to Hallo from de_DE, while bye is
        // missing there and falls back to Bye from en_US.
        assertEquals("Hallo Bye", run("voltmx.i18n.getLocalizedString('hi') + ' ' + voltmx.i18n.getLocalizedString('bye')"));
        // Adds bye to de_DE, so the lookup now finds Tschuess before any fallback.
        run("voltmx.i18n.updateResourceBundle({bye:'Tschuess'}, 'de_DE')");
        assertEquals("Tschuess", run("voltmx.i18n.getLocalizedString('bye')"));
        // A key that no bundle holds comes back as the runtime's nil, not as a Java null or a
        // string.
        assertEquals(LuaNil.nil, run("voltmx.i18n.getLocalizedString('none')"));
        run("voltmx.i18n.deleteResourceBundle('en_US')");
        assertEquals(false, run("voltmx.i18n.isResourceBundlePresent('en_US')"));
        assertEquals(true, run("voltmx.i18n.isResourceBundlePresent('de_DE')"));
        assertEquals("en", run("voltmx.i18n.getCurrentDeviceLocale().language"));
        assertEquals(true, run("voltmx.i18n.isLocaleSupportedByDevice('fr_FR')"));
        assertEquals(true, run("voltmx.i18n.getSupportedLocales().length > 10"));
        // The callback gets the old locale, then the new one, so r reads en_US>fr_FR.
        run("var r; voltmx.i18n.setCurrentLocale('en_US');"
                + "voltmx.i18n.setCurrentLocaleAsync('fr_FR', function(o, n){ r = o + '>' + n; })");
        assertEquals("en_US>fr_FR", run("r"));
        // The async change also reaches the activity's resource configuration.
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        run("voltmx.i18n.setLocaleLayoutConfig({fr_FR: true})");
        // Marking the current locale fr_FR as true in the layout config turns the decor view
        // right-to-left.
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, app.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void i18nRejectsBadLocalesAndUnknownMethods() throws Exception {
        assertEquals(-1.0, run("voltmx.i18n.setCurrentLocale('zz_QQ')"));
        // A non-string locale is reported through the callback in the third argument, with -1.
        run("var f; voltmx.i18n.setDefaultLocaleAsync(5, null, function(c){ f = c; })");
        assertEquals(-1.0, run("f"));
        assertEquals("308 I18N : No such smethod error", error("voltmx.i18n.nosuch()"));
    }

    @Test
    public void automationKeepsAddressAndDebugFlag() throws Exception {
        // The second call passes a number and is ignored, so the address from the first call
        // survives start.
        assertEquals("10.0.0.2", run("voltmx.automation.setIPAddress('10.0.0.2'); voltmx.automation.setIPAddress(5);"
                + " voltmx.automation.start(); voltmx.automation.getIPAddress()"));
        run("voltmx.automation.enableJSDebuggingInAutomationContext(true)");
        assertTrue(com.solvavo.android.KonyApplication.getKonyAutomationVM().jsDebuggingEnabled);
        // A non-boolean argument leaves the flag as the previous call set it.
        run("voltmx.automation.enableJSDebuggingInAutomationContext('no')");
        assertTrue(com.solvavo.android.KonyApplication.getKonyAutomationVM().jsDebuggingEnabled);
    }

    @Test
    public void reactNativeResultReachesTheModule() throws Exception {
        // sendResult stores the table under its request id in the module's results map; the script
        // number 1 reads back as the double 1.0.
        run("voltmx.reactNative.setCallback(function(){}); voltmx.reactNative.sendResult('req1', {a: 1})");
        assertEquals(1.0, KonyReactNativeModule.results.get("req1").getTable("a"));
        // Each bad argument gives error 101, whose message names the call or, for a non-table
        // result, resultData.
        assertTrue(error("voltmx.reactNative.setCallback('x')").startsWith("101 voltmx.reactNative.setCallback"));
        assertTrue(error("voltmx.reactNative.sendResult('id')").startsWith("101 voltmx.reactNative.sendResult"));
        assertTrue(error("voltmx.reactNative.sendResult('id', 3)").startsWith("101 resultData"));
    }

    @Test
    public void searchSuggestsSavesAndReportsDone() throws Exception {
        // Robolectric creates the provider and registers it under its authority, so queries reach
        // it directly.
        MPAMobileSearchSuggestionProvider provider = Robolectric.setupContentProvider(
                MPAMobileSearchSuggestionProvider.class, MPAMobileSearchSuggestionProvider.AUTHORITY);
        // onTextChange records each typed text and answers with two suggestions; onDone records
        // the query and the extra data joined as q/x.
        run("var typed = [], done; voltmx.search.setCallbacks({onTextChange: function(t){ typed.push(t);"
                + " voltmx.search.setData([{text1:'Pumps', text2:'line 2', extraData:'p1'}, {text1:'Valves'}]); },"
                + " onDone: function(q, x){ done = q + '/' + x; }})");
        Uri uri = Uri.parse("content://" + MPAMobileSearchSuggestionProvider.AUTHORITY + "/search_suggest_query");
        // The typed text arrives as the selection argument; for pu only one of the two
        // suggestions, Pumps, comes back.
        Cursor typed = provider.query(uri, null, " ?", new String[]{"pu"}, null);
        assertEquals(1, typed.getCount());
        typed.moveToFirst();
        assertEquals("Pumps", typed.getString(typed.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // extraData lands in the intent-extra-data column, which onDone later receives as x.
        assertEquals("p1", typed.getString(typed.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        assertEquals("pu", run("typed.join()"));
        typed.close();

        // A search intent like the one sent when the user submits; its query and extra data are
        // passed to onDone.
        app.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pumps")
                .putExtra(SearchManager.EXTRA_DATA_KEY, "p1"));
        assertEquals("pumps/p1", run("done"));
        Cursor recent = null;
        // The submitted query is saved asynchronously. The loop polls up to 100 times, 20 ms apart
        // (about two seconds), and calls settle between tries until a query with an empty argument
        // returns rows.
        for (int i = 0; i < 100 && (recent == null || recent.getCount() == 0); i++) {
            Thread.sleep(20);
            Launcher.settle();
            recent = provider.query(uri, null, " ?", new String[]{""}, null);
        }
        // Only the submitted query pumps is listed, not the suggestions from the callback.
        assertEquals(1, recent.getCount());
        recent.moveToFirst();
        assertEquals("pumps", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        recent.close();
        // A query with no selection at all gives the same single row.
        assertEquals(1, provider.query(uri, null, null, null, null).getCount());
        // Neither later query reached onTextChange, which still holds only pu.
        assertEquals("pu", run("typed.join()"));
        assertEquals("100 Invalid type of arguments for voltmx.search.setData()", error("voltmx.search.setData('x')"));
    }
    @Test
    public void formsShowDestroyAndAppLevelWidgets() throws Exception {
        // setAppLevelWidget with a type-1 form container returns 8000.
        assertEquals(8000.0, run("var log = []; var head = new voltmx.ui.form({id: 'head'});"
                + " var home = new voltmx.ui.form({id: 'home'}); _kony.mvc.setAppLevelWidget({type: 1, container: head})"));
        run("_kony.mvc.showForm(home, function(){ log.push('shown ' + home.id); })");
        // The page is the first child of the content view; it holds the app-level widget at index
        // 0 and the shown form at index 1.
        ViewGroup content = app.findViewById(android.R.id.content);
        ViewGroup page = (ViewGroup) content.getChildAt(0);
        assertEquals(((WidgetContainer) run("head")).getWidget(), page.getChildAt(0));
        assertEquals(((WidgetContainer) run("home")).getWidget(), page.getChildAt(1));
        assertTrue(KonyMain.typeOneAppLevelWidget.isFromAppLevelWidget());
        // Forms are destroyed through both the static and the instance call; each destroy callback
        // logs in call order.
        run("voltmx.ui.form.destroy(head); new voltmx.ui.form({id: 'o'}).destroy(function(){ log.push('o'); });"
                + " home.destroy(function(){ log.push('reset'); })");
        // Once both forms are destroyed, the page has no children.
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertEquals("shown home,o,reset", run("log.join()"));
        // A missing argument, a non-table argument and a non-form container return 8001, 8002 and
        // 8003 instead of throwing, while type 2 throws error 101.
        assertEquals("8001 8002 8003", run("[_kony.mvc.setAppLevelWidget(), _kony.mvc.setAppLevelWidget('x'),"
                + " _kony.mvc.setAppLevelWidget({type: 1, container: 'x'})].join(' ')"));
        assertEquals("101 Invalid arguments for kony.application.setAppLevelWidget", error("_kony.mvc.setAppLevelWidget({type: 2})"));
    }
}
