/*
 * Maps script database calls onto database objects held in a static registry keyed by a numeric
 * handle. openDatabase and openDatabaseSync check their arguments, then registerDatabase derives
 * the handle from the name, an optional fifth argument and the sync flag, creating a database only
 * on the first request for that handle. transaction, readTransaction and changeVersion look the
 * database up by the handle passed as the first argument, while executeSql looks up a transaction
 * in the database class's own transactions map. A database therefore has to be opened before its
 * handle is used, and the registry lives until reset clears it.
 */
package com.solvavo.js.api;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.db.IKonySQLException;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;

import java.util.Hashtable;

public final class DatabaseLib extends JSLibrary
{
    /**
     * Shared by every instance. Keys are the doubles returned by registerDatabase, and values are
     * created at most once per key.
     */
    private static Hashtable<Double, com.solvavo.api.db.KonyDatabase> databases = new Hashtable<Double, com.solvavo.api.db.KonyDatabase>();

    @Override
    public final String getNameSpace()
    {
        return "voltmx.db";
    }

    @Override
    public final Object[] execute(String name, Object[] argList)
    {
        String methodName = name.intern();
        Object[] retVal = null;
        if (methodName.equals("openDatabase"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.openDatabase");
            retVal = openDatabase(argList);
        }
        else if (methodName.equals("transaction"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.transaction");
            // A transaction needs at least two arguments, the database handle and a second value,
            // and neither may be null or nil; otherwise a LuaError with code 201 is thrown.
            if (argList == null
                    || argList.length < 2
                    || argList[0] == null
                    || argList[0] == LuaNil.nil
                    || argList[1] == null
                    || argList[1] == LuaNil.nil)
            {
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.performTransaction via invalid args");
                throw new LuaError("Invalid arguments for voltmx.db.transaction()", 201);
            }
            // The handle must be the Double that openDatabase returned, because the cast and the
            // lookup both depend on it.
            com.solvavo.api.db.KonyDatabase dbPtr = databases.get((Double) argList[0]);
            // false requests a read-write transaction; readTransaction below passes true and is
            // otherwise identical.
            boolean readonly = false;
            dbPtr.performTransaction(argList, readonly);
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.performTransaction");
        }
        else if (methodName.equals("readTransaction"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.readTransaction");
            if (argList == null
                    || argList.length < 2
                    || argList[0] == null
                    || argList[0] == LuaNil.nil
                    || argList[1] == null
                    || argList[1] == LuaNil.nil)
            {
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.performReadTransaction invalid args");
                throw new LuaError("Invalid arguments for voltmx.db.readTransaction()", 201);
            }
            com.solvavo.api.db.KonyDatabase dbPtr = databases.get((Double) argList[0]);
            boolean readonly = true;
            dbPtr.performTransaction(argList, readonly);
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.performReadTransaction");
        }
        else if (methodName.equals("executeSql"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.executeSql");
            if (argList == null
                    || argList.length < 2
                    || argList[0] == null
                    || argList[0] == LuaNil.nil
                    || argList[1] == null
                    || argList[1] == LuaNil.nil)
            {
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.executeSql :: via inavalid args");
                throw new LuaError("Invalid arguments for voltmx.db.executeSql()", 201);
            }
            // Here the first argument is looked up as a transaction key rather than as a database
            // handle.
            Object entry = com.solvavo.api.db.KonyDatabase.transactions
                                                                        .get(argList[0]);
            // If no Transaction is stored under that key, nothing is executed and null is
            // returned.
            if (entry instanceof com.solvavo.api.db.KonyDatabase.Transaction)
            {
            com.solvavo.api.db.KonyDatabase.Transaction dbutil = (com.solvavo.api.db.KonyDatabase.Transaction) entry;
            // A synchronous transaction returns its result wrapped in a one-element array, while
            // an asynchronous one returns null from this call.
            if (dbutil.isSync()) 
            {
                retVal = new Object[] { dbutil.executeSqlSync(argList) };
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.executeSql ");
            }
            else
            {
                dbutil.executeSqlAsync(argList);
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.executeSql ");
            }
            }
        }        
        else if (methodName.equals("sqlResultsetRowItem"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.sqlResultsetRowItem");
            // Unlike the other calls, invalid arguments here are only logged, and the method
            // returns null instead of throwing.
            if (argList == null
                    || argList.length < 3
                    || argList[0] == null
                    || argList[0] == LuaNil.nil
                    || argList[1] == null
                    || argList[1] == LuaNil.nil
                    || argList[2] == null
                    || argList[2] == LuaNil.nil)
            {
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.getSQLResultSetRowItem :: invalid args ");
            }
            else
            {
                retVal = com.solvavo.api.db.KonyDatabase.getResultSetRowItem(argList);
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.getSQLResultSetRowItem ");
            }
        }
        else if (methodName.equals("changeVersion"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.changeVersion");
            // changeVersion requires three non-nil arguments, one more than a transaction.
            if (argList == null
                    || argList.length < 3
                    || argList[0] == null
                    || argList[0] == LuaNil.nil
                    || argList[1] == null
                    || argList[1] == LuaNil.nil
                    || argList[2] == null
                    || argList[2] == LuaNil.nil)
            {
                KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.changeVersion via invalid args");
                throw new LuaError("Invalid arguments for voltmx.db.changeVersion()", 201);
            }
            com.solvavo.api.db.KonyDatabase dbPtr = databases.get((Double) argList[0]);
            dbPtr.changeVersion(argList);
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT voltmx.db.changeVersion");
        }
        else if (methodName.equals("openDatabaseSync"))
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," ENTER voltmx.db.openDatabaseSync");
            // Returns directly; the result is the same as assigning retVal.
            return openDatabaseSync(argList);
        }

        // Unrecognised names, asynchronous executeSql and both transaction calls all return null.
        return retVal;
    }

    /**
     * Builds the registry key from the name string. For example, name "mydb" with no fifth
     * argument opened asynchronously gives "mydbASync", and its String hashCode, widened to
     * double, becomes the handle. Opening the same name synchronously gives "mydbSync", so it
     * receives a separate entry.
     */
    private static double registerDatabase(Object[] argList, boolean isSync)
    {
        com.solvavo.api.db.KonyDatabase dbPtr = null;
        String tKey = (String) argList[0];
        if(argList.length > 4)
        {
            // A non-nil fifth argument is folded in as the decimal text of its own hashCode, so
            // the same name with different fifth arguments gets different handles.
            if(argList[4] != LuaNil.nil && argList[4] != null)
            {
                tKey = tKey + argList[4].toString().hashCode();
            }
        }
        tKey = (isSync == true) ? tKey + "Sync" : tKey + "ASync";
        double key = tKey.hashCode();

        // If the key is already registered, the existing database is kept and this call's
        // arguments are ignored.
        if (databases.get(key) == null)
        {
            dbPtr = new com.solvavo.api.db.KonyDatabase(argList);
            if (isSync == true)
            {
                // The flag is set after construction, so the constructor itself always runs with
                // the default value.
                dbPtr.synchronous = true;
            }
            databases.put(key, dbPtr);
        }

        return key;
    }

    private Object[] openDatabase(Object[] argList)
    {
        // Opening needs at least three non-nil arguments; the first is cast to String when the key
        // is built.
        if (argList == null
                || argList.length < 3
                || argList[0] == null
                || argList[0] == LuaNil.nil
                || argList[1] == null
                || argList[1] == LuaNil.nil
                || argList[2] == null
                || argList[2] == LuaNil.nil)
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT  voltmx.db.opendatabase via invalid  params");
            throw new LuaError("Invalid arguments for for voltmx.db.openDatabase()", 201);
        }

        Object[] retVal = null;
        // If registration throws IKonySQLException, the error is logged with its stack trace and
        // the script receives null instead of a handle.
        try
        {
            retVal = new Object[] { registerDatabase(argList, false) };
        }
        catch (IKonySQLException sqlexcep)
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT  voltmx.db.opendatabase via sqliteexception");
            KonyApplication.getKonyLoggerInstance().log(2, "JSDatabaseLib", Log.getStackTraceString(sqlexcep));
            return null;
        }

        KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib","" +
        							 " EXIT  voltmx.db.opendatabase ");
        return retVal;
    }

    /**
     * Identical to openDatabase except that it registers under the "Sync" key and marks the
     * database synchronous.
     */
    private Object[] openDatabaseSync(Object[] argList)
    {
        if (argList == null
                || argList.length < 3
                || argList[0] == null
                || argList[0] == LuaNil.nil
                || argList[1] == null
                || argList[1] == LuaNil.nil
                || argList[2] == null
                || argList[2] == LuaNil.nil)
        {
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT  voltmx.db.opendatabaseSync via invalid number of params");
            throw new LuaError("Invalid arguments for for voltmx.db.openDatabaseSync()", 201);
        }

        Object[] retVal = null;
        try
        {
            retVal = new Object[] { registerDatabase(argList, true) };
        }
        catch (IKonySQLException sqlexcep)
        {
            KonyApplication.getKonyLoggerInstance().log(2, "JSDatabaseLib", Log.getStackTraceString(sqlexcep));
            KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT  voltmx.db.opendatabase via sqlite exception");
            return null;
        }

        KonyApplication.getKonyLoggerInstance().log(1,"JSDatabaseLib"," EXIT  voltmx.db.opendatabase ");
        return retVal;
    }

    /**
     * Drops every registered database and the class-wide active instance, so handles issued
     * earlier no longer resolve.
     */
    public static void reset()
    {
        databases.clear();
        com.solvavo.api.db.KonyDatabase.activeInstance = null;
    }
    
    
}
