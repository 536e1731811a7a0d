/*
 * Tracks the set-up object services in one SQLite table, with one row per service name.
 * isSetupDone only checks that the table exists. buildSaveStatement prepares an insert-or-replace
 * row without running it. getObjectServicesListContext reads every row back and turns each stored
 * settings JSON into a string map.
 */
package sync.kony.com.syncv2library.Android.Setup;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;

/**
 * The object services that have been set up, with their settings and metadata, kept in the konysyncSETUP table.
 */
public final class SetupManager {
    public static final String TABLE = "konysyncSETUP";
    /**
     * servicename is the primary key, so saving a service again replaces its row instead of adding
     * a second one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [" + TABLE
            + "] (servicename TEXT PRIMARY KEY, url TEXT, settings TEXT, metadata TEXT)";
    private static final SetupManager INSTANCE = new SetupManager();

    public static SetupManager getSharedInstance() {
        return INSTANCE;
    }

    public final boolean isSetupDone() throws OfflineObjectsException {
        // A table with no rows still counts as set up.
        return !KSSyncDatabaseHelper.executeSelectQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + TABLE + "'").isEmpty();
    }

    public static KNYPreparedStatement buildSaveStatement(String serviceName, String url, Map<String, String> settings, String metadata) {
        // VALUES has no column list, so the argument order must match the table's columns: name,
        // url, settings, metadata.
        return new KNYPreparedStatement("INSERT OR REPLACE INTO [" + TABLE + "] VALUES (?, ?, ?, ?)",
                Arrays.<Object>asList(serviceName, url, new JSONObject(settings).toString(), metadata));
    }

    /**
     * @return the objectServicesList given to setup (empty before setup and after drop)
     */
    public final HashMap<String, Map<String, String>> getObjectServicesListContext() {
        HashMap<String, Map<String, String>> services = new HashMap<>();
        try {
            // Without the table the query below would fail, so an empty map is returned instead.
            if (!isSetupDone()) {
                return services;
            }
            List<HashMap<String, Object>> rows = KSSyncDatabaseHelper.executeSelectQuery("SELECT servicename, settings FROM [" + TABLE + "]");
            for (HashMap<String, Object> row : rows) {
                JSONObject json = new JSONObject((String) row.get("settings"));
                Map<String, String> settings = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    settings.put(key, json.getString(key));
                }
                services.put((String) row.get("servicename"), settings);
            }
        } catch (OfflineObjectsException | JSONException e) {
            SyncLogger.getSharedInstance().logError("SetupManager", "Reading the set up object services failed: " + e.getMessage());
        }
        return services;
    }
}
