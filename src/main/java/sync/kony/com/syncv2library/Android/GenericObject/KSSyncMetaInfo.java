package sync.kony.com.syncv2library.Android.GenericObject;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;

import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;

/**
 * The counters of an object service, kept in the konysyncMETAINFO table: the replay sequence number of local
 * changes, the upload session number, the last id generated on the device, and per object the server's
 * sync time of its last download.
 */
public class KSSyncMetaInfo {
    static final String TABLE = "konysyncMETAINFO";
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [" + TABLE + "] (name TEXT PRIMARY KEY, replaysequencenumber INTEGER,"
            + " uploadsessionno INTEGER, lastgeneratedid INTEGER, lastsynctime INTEGER)";
    private final String name;

    KSSyncMetaInfo(String name) {
        this.name = name;
    }

    /**
     * @return the next replay sequence number
     */
    public final int getReplaySequenceNumber() throws OfflineObjectsException {
        return add("replaysequencenumber", 1);
    }

    public final int getUploadSyncVersionNumber() throws OfflineObjectsException {
        return add("uploadsessionno", 0);
    }

    public final void incrementUploadSyncVersionNumber() throws OfflineObjectsException {
        add("uploadsessionno", 1);
    }

    /**
     * @return the next id for a record created on the device without its key: -1, -2, ...
     */
    public final Integer getLastGeneratedId() throws OfflineObjectsException {
        return add("lastgeneratedid", -1);
    }

    public static int getLastSyncTime(String objectName) throws OfflineObjectsException {
        return new KSSyncMetaInfo(objectName).add("lastsynctime", 0);
    }

    public static KNYPreparedStatement setLastSyncTime(String objectName, int syncTime) {
        return new KNYPreparedStatement("UPDATE [" + TABLE + "] SET lastsynctime = ? WHERE name = ?", Arrays.<Object>asList(syncTime, objectName));
    }

    private synchronized int add(String column, int step) throws OfflineObjectsException {
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>(2);
        statements.add(new KNYPreparedStatement("INSERT OR IGNORE INTO [" + TABLE + "] VALUES (?, 0, 1, 0, 0)", Arrays.<Object>asList(name)));
        statements.add(new KNYPreparedStatement("UPDATE [" + TABLE + "] SET " + column + " = " + column + " + ? WHERE name = ?",
                Arrays.<Object>asList(step, name)));
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        List<HashMap<String, Object>> rows = KSSyncDatabaseHelper.executeSelectPreparedStatement(new KNYSelectPreparedStatement(
                "SELECT " + column + " FROM [" + TABLE + "] WHERE name = ?", Arrays.<Object>asList(name)));
        return ((Number) rows.get(0).get(column)).intValue();
    }
}
