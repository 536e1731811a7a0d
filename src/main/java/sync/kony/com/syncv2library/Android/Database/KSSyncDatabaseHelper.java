/*
 * Wraps one shared SQLite connection to the sync database. Write statements run together in a
 * single transaction, and reads come back as a list of maps keyed by column name. SQL errors
 * become an OfflineObjectsException with code 2000. The connection opens on first use and reopens
 * whenever the context held by KSApplicationObject changes. Every path that touches the connection
 * goes through synchronized static methods, so a read never runs in the middle of a transaction
 * from another thread.
 */
package sync.kony.com.syncv2library.Android.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sync.kony.com.syncv2library.Android.ApplicationObjects.KSApplicationObject;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;

/**
 * The sync database (SQLite, in the application context's database folder). INTEGER values come back as
 * Integer (Long past its range), REAL as Double, TEXT as String.
 */
public final class KSSyncDatabaseHelper {
    private static final String TAG = "KSSyncDatabaseHelper";
    private static final String DATABASE_NAME = "konysyncv2.db";
    /**
     * Shared by all callers and guarded by the class lock; paired with the context it was opened
     * for.
     */
    private static SQLiteDatabase database;
    private static Context databaseContext;

    private KSSyncDatabaseHelper() {
    }

    private static synchronized SQLiteDatabase getDatabase() {
        Context context = KSApplicationObject.getInstance().getApplicationContext();
        // Contexts are compared by identity. Example: after setApplicationContext(B) replaces A,
        // the next call closes the A connection and opens the file under B's database path.
        if (database == null || databaseContext != context) {
            if (database != null) {
                database.close();
            }
            databaseContext = context;
            // Requires an application context to be set first; with a null context this call
            // throws NullPointerException, which the callers do not catch.
            database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), null);
        }
        return database;
    }

    public static synchronized void executePreparedStatementsAsTransaction(ArrayList<KNYPreparedStatement> statements) throws OfflineObjectsException {
        SQLiteDatabase db = getDatabase();
        // All statements share one transaction. If any statement throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the whole batch back. An empty list commits nothing.
        db.beginTransaction();
        try {
            for (KNYPreparedStatement statement : statements) {
                // Null entries are skipped rather than failing the batch.
                if (statement != null) {
                    db.execSQL(statement.getSql(), statement.getBindValues().toArray());
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException e) {
            SyncLogger.getSharedInstance().logError(TAG, "Transaction failed: " + e.getMessage());
            throw new OfflineObjectsException(2000, "OfflineObjectsError",
                    String.format("%s: %s", "An error occurred in the database layer", e.getMessage()), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the SQL as given, with no bind arguments.
     */
    public static List<HashMap<String, Object>> executeSelectQuery(String query) throws OfflineObjectsException {
        return select(query, new String[0]);
    }

    /**
     * Bind values are turned into text with String.valueOf before binding. Example: 7 is bound as
     * "7", and a null value is bound as the text "null".
     */
    public static List<HashMap<String, Object>> executeSelectPreparedStatement(KNYSelectPreparedStatement statement) throws OfflineObjectsException {
        List<Object> values = statement.getBindValues();
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(values.get(i));
        }
        return select(statement.getSql(), args);
    }

    /**
     * Builds a read statement for the object's table of the given type. The where map is ordered
     * against the metadata before it is added. Builder failures keep their domain and message
     * under code 2000.
     */
    public static List getRecordsInTableByWhereCondition(TableType tableType, HashMap<String, Object> whereCondition, ObjectMetadata metadata)
            throws OfflineObjectsException {
        try {
            return executeSelectPreparedStatement((KNYSelectPreparedStatement) KNYPreparedStatementBuilderFactory
                    .getPreparedStatementForTableName(CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), tableType),
                            KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead)
                    .addWhereConditionMap(CommonUtils.convertToOrderedKeyValuePairs(whereCondition, metadata)).build());
        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(2000, e.getDomain(), e.getMessage(), e);
        }
    }

    public static int getNumberOfRecordsInTableByWhereClause(String tableName, String whereClause) throws OfflineObjectsException {
        // A null or empty whereClause counts the whole table. Otherwise the clause is appended as
        // raw SQL. Example: table "t" and clause "a = 1" give SELECT COUNT(*) AS total FROM [t]
        // WHERE a = 1.
        List<HashMap<String, Object>> rows = executeSelectQuery("SELECT COUNT(*) AS total FROM [" + tableName + "]"
                + (CommonUtils.isNullOrEmptyString(whereClause) ? "" : " WHERE " + whereClause));
        // COUNT(*) comes back as Integer, or as Long past int range, so the value is read through
        // Number.
        return ((Number) rows.get(0).get("total")).intValue();
    }

    private static synchronized List<HashMap<String, Object>> select(String query, String[] args) throws OfflineObjectsException {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // try-with-resources closes the cursor on both the normal and the failing path.
        try (Cursor cursor = getDatabase().rawQuery(query, args)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                // Keys are column names. If a query returns two columns with the same name, the
                // later one overwrites the earlier one in the row map.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), value(cursor, i));
                }
                rows.add(row);
            }
        } catch (SQLException | IllegalArgumentException e) {
            SyncLogger.getSharedInstance().logError(TAG, "Select failed: " + e.getMessage());
            throw new OfflineObjectsException(2000, "OfflineObjectsError",
                    String.format("%s: %s", "An error occurred in the database layer", e.getMessage()), e);
        }
        return rows;
    }

    private static Object value(Cursor cursor, int column) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_INTEGER:
                long value = cursor.getLong(column);
                // The value stays Integer only when the cast loses nothing. Example: 42 gives
                // Integer 42, while 3000000000 does not survive the int cast and is returned as
                // Long.
                return value == (int) value ? (Object) (int) value : (Object) value;
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(column);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            // FIELD_TYPE_STRING ends up here and is read as text.
            default:
                return cursor.getString(column);
        }
    }
}
