/*
 * Opens an app-private SQLite database through the app Context, checks or records its version in a
 * __DatabaseInfo key-value table, and runs script transactions on it. run wraps each transaction
 * in beginTransaction and endTransaction: it builds a Transaction, calls the script callback with
 * that transaction's id, runs the statements the callback queued through drain, and marks the
 * transaction successful only when no error came back. Statements go through execute, which binds
 * script values with bind, reads query rows into tables with row, and reports rowsAffected and
 * insertId. The static transactions map ties each id to its live Transaction until endTransaction
 * has run, and synchronous decides whether run works inline or on the main thread.
 */
package com.solvavo.api.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A voltmx.db database on android.database.sqlite, with transactions in the manner of Web SQL: a
 * transaction's callback gets its id, hands statements to executeSql, and the transaction commits
 * and calls its success callback, or rolls back and calls its error callback with {code, message}.
 * A database opened synchronously runs transactions at once and executeSql returns the result set
 * {rows, rowsAffected, insertId}; otherwise the transaction runs on the main thread, statements run
 * in turn and their callbacks get (transaction, result set) or (transaction, error).
 */
public final class KonyDatabase {
    private static final String TAG = "KonyDatabase";
    /**
     * Holds the version as the value of the row whose key is "version"; IF NOT EXISTS lets every
     * open run it.
     */
    private static final String VERSION_TABLE = "CREATE TABLE IF NOT EXISTS __DatabaseInfo (key TEXT PRIMARY KEY, value TEXT)";
    private static final String READ_VERSION = "SELECT value FROM __DatabaseInfo WHERE key = ?";
    /**
     * INSERT OR REPLACE overwrites the single "version" row, since key is the primary key.
     */
    private static final String WRITE_VERSION = "INSERT OR REPLACE INTO __DatabaseInfo (key, value) VALUES (?, ?)";

    /** The running transactions, by the id their callbacks get. */
    public static final Map<Object, Transaction> transactions = new Hashtable<>();
    /** The database opened last. */
    public static KonyDatabase activeInstance;
    /**
     * Shared by all databases; incremented under the class lock when a Transaction is made.
     */
    private static double nextTransactionId;

    /**
     * Read when run is called and by Transaction.isSync; the constructor leaves it false, so a new
     * database starts asynchronous.
     */
    public boolean synchronous;
    private final SQLiteDatabase db;

    /** Opens or creates the database [name, version, displayName, estimatedSize]; a stored version must match. */
    public KonyDatabase(Object[] argList) {
        String name = (String) argList[0];
        String version = (String) CommonUtil.convertToType(argList[1], 2);
        try {
            // MODE_PRIVATE keeps the file in the app's own database folder; failures here surface
            // as SQLException and become IKonySQLException below.
            db = KonyMain.getAppContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            db.execSQL(VERSION_TABLE);
            // A new database has no "version" row, so it takes the requested version; an existing
            // one is checked against it.
            String stored = readVersion();
            if (stored == null) {
                db.execSQL(WRITE_VERSION, new Object[]{"version", version});
            } else if (version != null && !version.isEmpty() && !version.equals(stored)) {
                // An empty or missing requested version accepts any stored one. This
                // IKonySQLException is not an SQLException, so the catch below lets it through
                // unchanged. Example: stored "1.0" with requested "2.0" fails; requested "" opens.
                throw new IKonySQLException("Database " + name + " has version " + stored + ", not " + version, null);
            }
        } catch (SQLException e) {
            throw new IKonySQLException("Cannot open database " + name, e);
        }
        // Set only after the open and version check succeed, so a failed open leaves the previous
        // instance in place.
        activeInstance = this;
    }

    private String readVersion() {
        try {
            // stringForQuery throws SQLiteDoneException when the query returns no row, which here
            // means no version was ever written.
            return DatabaseUtils.stringForQuery(db, READ_VERSION, new String[]{"version"});
        } catch (SQLiteDoneException e) {
            return null;
        }
    }

    /** Runs a transaction for [db, callback, errorCallback, successCallback]. */
    public void performTransaction(Object[] argList, boolean readonly) {
        // Index 0 is the database object and is not used; absent trailing callbacks become null
        // and are skipped.
        run(arg(argList, 1), arg(argList, 2), arg(argList, 3), readonly, null, null);
    }

    /**
     * For [db, oldVersion, newVersion, callback, errorCallback, successCallback]: when the database
     * has oldVersion, runs the callback's transaction and sets newVersion with it.
     */
    public void changeVersion(Object[] argList) {
        // A non-null newVersion is what makes run check oldVersion and write newVersion inside the
        // same transaction.
        run(arg(argList, 3), arg(argList, 4), arg(argList, 5), false,
                (String) CommonUtil.convertToType(argList[1], 2), (String) CommonUtil.convertToType(argList[2], 2));
    }

    private static Object arg(Object[] argList, int i) {
        return argList.length > i ? argList[i] : null;
    }

    private void run(Object callback, Object errorCallback, Object successCallback, boolean readonly,
                     String oldVersion, String newVersion) {
        // Everything from begin to the final callback runs in this one Runnable, so the script
        // callback, its queued statements and the version write share one SQLite transaction.
        Runnable work = () -> {
            // Creating the Transaction registers its id in transactions before the callback can
            // use it.
            Transaction tx = new Transaction(readonly);
            LuaTable error = null;
            db.beginTransaction();
            try {
                // On a version mismatch nothing of the callback runs and the error carries code 2.
                // A callback that is not a Function still reaches drain, which then finds nothing
                // queued.
                if (newVersion != null && !oldVersion.equals(readVersion())) {
                    error = error(2, "Database version is " + readVersion() + ", not " + oldVersion);
                } else {
                    // A callback whose script fails gives no result, and the transaction fails.
                    error = callback instanceof Function && ((Function) callback).execute(new Object[]{tx.id}) == null
                            ? error(0, "The transaction callback failed") : tx.drain();
                    if (error == null && newVersion != null) {
                        // Written only after every statement succeeded; if this write throws, the
                        // catch sets the error and the whole transaction rolls back.
                        db.execSQL(WRITE_VERSION, new Object[]{"version", newVersion});
                    }
                }
                if (error == null) {
                    // Without this call, endTransaction in the finally block rolls back every
                    // change made since beginTransaction.
                    db.setTransactionSuccessful();
                }
            } catch (RuntimeException e) {
                // Any runtime failure, including a LuaError from executeSqlSync, becomes an error
                // table; LuaError keeps its own code, others get 0.
                error = e instanceof LuaError ? error(((LuaError) e).code, e.getMessage()) : error(0, e.getMessage());
            } finally {
                // Ends the transaction and drops the id before any callback, so callbacks run
                // after commit or rollback and the id no longer maps to a Transaction.
                db.endTransaction();
                transactions.remove(tx.id);
            }
            // The error callback gets the {code, message} table and the success callback gets no
            // arguments; a callback that is not a Function is skipped.
            if (error != null && errorCallback instanceof Function) {
                ((Function) errorCallback).execute(new Object[]{error});
            } else if (error == null && successCallback instanceof Function) {
                ((Function) successCallback).execute(new Object[0]);
            }
        };
        if (synchronous) {
            work.run();
        } else {
            // runOnMainThread posts the work, so performTransaction and changeVersion return
            // before it runs.
            KonyMain.runOnMainThread(work);
        }
    }

    private static LuaTable error(int code, String message) {
        LuaTable error = new LuaTable();
        // The code is stored as a double, the number type of script values here; a null message
        // becomes an empty string.
        error.setTable("code", (double) code);
        error.setTable("message", message == null ? "" : message);
        return error;
    }

    /** The row [tx, resultSet, index] of a result set, or null when there is none. */
    public static Object[] getResultSetRowItem(Object[] argList) {
        // A result set that is not a table, or has no rows table, gives null.
        Object rows = argList[1] instanceof LuaTable ? ((LuaTable) argList[1]).getTable("rows") : null;
        Object index = CommonUtil.convertToType(argList[2], 1);
        if (!(rows instanceof LuaTable) || index == null) {
            return null;
        }
        List<Object> list = ((LuaTable) rows).list;
        // intValue drops any fraction, so index 1.7 reads row 1; with three rows, indexes 0 to 2
        // give a one-element array and 3 or -1 give null.
        int i = ((Double) index).intValue();
        return i >= 0 && i < list.size() ? new Object[]{list.get(i)} : null;
    }

    /** A running transaction: statements given to executeSql while it runs. */
    public final class Transaction {
        /**
         * The same Double is the key in transactions and the value passed to callbacks; ids start
         * at 1.0 and count up across all databases.
         */
        final Double id;
        private final boolean readonly;
        /**
         * Filled by executeSqlAsync while the transaction callback runs, and emptied front first
         * by drain.
         */
        private final List<Object[]> queue = new ArrayList<>();

        Transaction(boolean readonly) {
            this.readonly = readonly;
            // The class lock keeps two transactions made on different threads from getting the
            // same id.
            synchronized (KonyDatabase.class) {
                id = ++nextTransactionId;
            }
            transactions.put(id, this);
        }

        public boolean isSync() {
            return synchronous;
        }

        /** Runs [tx, sql, args] now and gives its result set; a failing statement raises its error. */
        public Object executeSqlSync(Object[] argList) {
            try {
                return execute(argList);
            } catch (SQLException e) {
                // Carries the code from code(e); if it leaves the transaction callback, run's
                // catch makes it the transaction's error.
                throw new LuaError(code(e), "Error", e.getMessage());
            }
        }

        /** Queues [tx, sql, args, successCallback, errorCallback] to run after the statements before it. */
        public void executeSqlAsync(Object[] argList) {
            // Nothing runs here; the arguments are kept as given until drain.
            queue.add(argList);
        }

        /**
         * Runs the queued statements in turn; null when all went through, else the error that ends
         * the transaction. An error callback that returns false lets the transaction go on.
         */
        LuaTable drain() {
            // A statement added while draining, for example from a statement callback, is run by
            // this same loop.
            while (!queue.isEmpty()) {
                Object[] argList = queue.remove(0);
                Object success = arg(argList, 3);
                Object failure = arg(argList, 4);
                Object result;
                try {
                    result = execute(argList);
                } catch (SQLException e) {
                    LuaTable error = error(code(e), e.getMessage());
                    Object[] answer = failure instanceof Function
                            ? ((Function) failure).execute(new Object[]{id, error}) : null;
                    // Only an explicit false as the first returned value skips the failed
                    // statement and goes on; no callback, a callback with no result or any other
                    // value ends the transaction with this error.
                    if (answer == null || !Boolean.FALSE.equals(answer[0])) {
                        return error;
                    }
                    continue;
                }
                // A success callback that returns no result counts as a failed script and ends the
                // transaction with code 0.
                if (success instanceof Function && ((Function) success).execute(new Object[]{id, result}) == null) {
                    return error(0, "The statement callback failed");
                }
            }
            return null;
        }

        private LuaTable execute(Object[] argList) {
            String sql = (String) argList[1];
            // Missing or non-table args mean no parameters.
            Object[] params = params(arg(argList, 2));
            // getSqlStatementType looks at the first three letters and files INSERT, REPLACE,
            // UPDATE and DELETE all under STATEMENT_UPDATE.
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (readonly && type != DatabaseUtils.STATEMENT_SELECT) {
                throw new SQLException("A read transaction cannot run: " + sql);
            }
            KonyApplication.getKonyLoggerInstance().log(1, TAG, "executeSql " + sql);
            LuaTable resultSet = new LuaTable();
            LuaTable rows = new LuaTable();
            resultSet.setTable("rows", rows);
            if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
                // rawQuery binds only strings, so the factory binds the typed parameters onto the
                // compiled query before the cursor is made.
                try (Cursor cursor = db.rawQueryWithFactory((d, driver, table, query) -> {
                    bind(query, params);
                    return new SQLiteCursor(driver, table, query);
                }, sql, null, null)) {
                    while (cursor.moveToNext()) {
                        rows.add(row(cursor));
                    }
                }
                // Queries report 0 rows affected and no insertId.
                resultSet.setTable("rowsAffected", 0.0);
                return resultSet;
            }
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                bind(statement, params);
                String verb = sql.trim().toUpperCase();
                // Tested before the type because inserts are also STATEMENT_UPDATE; only inserts
                // get an insertId.
                if (verb.startsWith("INSERT") || verb.startsWith("REPLACE")) {
                    long rowId = statement.executeInsert();
                    resultSet.setTable("insertId", (double) rowId);
                    resultSet.setTable("rowsAffected",
                            rowId == -1 ? 0.0 : (double) DatabaseUtils.longForQuery(db, "SELECT changes()", null));
                } else if (type == DatabaseUtils.STATEMENT_UPDATE) {
                    // Reached by UPDATE and DELETE, which return their affected row count.
                    resultSet.setTable("rowsAffected", (double) statement.executeUpdateDelete());
                } else {
                    // DDL and other statements report 0 rows affected.
                    statement.execute();
                    resultSet.setTable("rowsAffected", 0.0);
                }
            }
            return resultSet;
        }
    }

    private static int code(SQLException e) {
        // Constraint failures give 6, messages containing "syntax" give 5, all else 1;
        // String.valueOf turns a null message into "null", which gives 1.
        return e instanceof SQLiteConstraintException ? 6 : String.valueOf(e.getMessage()).contains("syntax") ? 5 : 1;
    }

    /** The statement's values from a script array: numbers, strings, booleans and nil. */
    private static Object[] params(Object args) {
        if (!(args instanceof LuaTable)) {
            return new Object[0];
        }
        // Only the table's array part is used, in order, so element 0 binds to placeholder 1.
        return ((LuaTable) args).list.toArray();
    }

    private static void bind(SQLiteProgram program, Object[] params) {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Double) {
                double d = (Double) value;
                // Whole numbers bind as integers: 3.0 binds as 3 and 2.5 as a double. Infinity
                // equals its own rint and NaN does not, so both bind as doubles.
                if (d == Math.rint(d) && !Double.isInfinite(d)) {
                    program.bindLong(i + 1, (long) d);
                } else {
                    program.bindDouble(i + 1, d);
                }
            } else if (value instanceof Boolean) {
                // true binds as 1, false as 0.
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof String) {
                program.bindString(i + 1, (String) value);
            } else if (value instanceof RawBytes && ((RawBytes) value).getBytes() != null) {
                program.bindBlob(i + 1, ((RawBytes) value).getBytes());
            } else {
                // Anything else, including nil, tables and a RawBytes with no readable bytes,
                // binds as NULL.
                program.bindNull(i + 1);
            }
        }
    }

    private static LuaTable row(Cursor cursor) {
        LuaTable row = new LuaTable();
        for (int c = 0; c < cursor.getColumnCount(); c++) {
            Object value;
            switch (cursor.getType(c)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // Integers come back as script numbers, so 42 reads as 42.0.
                    value = (double) cursor.getLong(c);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(c);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    value = cursor.getString(c);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    // Blobs come back as byte-array RawBytes.
                    value = new RawBytes(cursor.getBlob(c), 0);
                    break;
                default:
                    // NULL columns are stored as LuaNil.nil.
                    value = LuaNil.nil;
            }
            // Keyed by column name, so a later column with the same name replaces an earlier one.
            row.setTable(cursor.getColumnName(c), value);
        }
        return row;
    }
}
