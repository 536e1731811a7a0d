/*
 * Exercises the script-side voltmx.db API under Robolectric by running JavaScript through
 * Launcher.run and checking what the scripts logged. Each test starts the app afresh and keeps a
 * script-side log array. The fail and done helpers are passed as the transaction error and success
 * callbacks, so the order of log entries shows the order in which callbacks fired. The tests cover
 * asynchronous transactions with bound parameters, rollback on a failing statement, synchronous
 * databases that return result sets and throw, and the version check in changeVersion.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // fail records an error's code and message, and done records success. Because run settles
        // every posted task before it returns, a later run can read the log with all callbacks
        // already fired.
        run("var db = voltmx.db, log = [];"
                + " function fail(e) { log.push('error ' + e.code + ' ' + e.message); }"
                + " function done() { log.push('done'); }");
    }

    @Test
    public void transactionCreatesInsertsAndSelectsRowsWithParameters() throws Exception {
        // All statements run in one transaction. The first INSERT's callback expects insertId 1
        // and rowsAffected 1, and the multi-row INSERT expects rowsAffected 2. The SELECT with a >
        // 1 keeps only 7 and 8.5, ordered by a, so row item 2 is past the end.
        run("var id = db.openDatabase('t', '1.0', 'Test', 100000);"
                + " db.transaction(id, function(tx) {"
                + "  db.executeSql(tx, 'CREATE TABLE x (a INTEGER, b TEXT)', null);"
                + "  db.executeSql(tx, 'INSERT INTO x VALUES (?, ?)', [7, \"it's\"], function(tx, rs) { log.push('id ' + rs.insertId + ' ' + rs.rowsAffected); });"
                + "  db.executeSql(tx, 'INSERT INTO x VALUES (?, ?)', [8.5, null]);"
                + "  db.executeSql(tx, \"INSERT INTO x VALUES (0, 'p'), (1, 'q')\", null, function(tx, rs) { log.push('rows ' + rs.rowsAffected); });"
                + "  db.executeSql(tx, 'SELECT a, b FROM x WHERE a > ? ORDER BY a', [1], function(tx, rs) {"
                + "   var r = db.sqlResultsetRowItem(tx, rs, 0), s = db.sqlResultsetRowItem(tx, rs, 1);"
                + "   log.push(rs.rows.length + ' ' + r.a + ' ' + r.b + ' ' + s.a + ' ' + s.b + ' ' + db.sqlResultsetRowItem(tx, rs, 2));"
                + "  });"
                + " }, fail, done);");
        // The expected trace reads as follows. The third entry is 2 rows, then 7 with "it's", then
        // 8.5 with its bound null in b, then undefined for row index 2. The apostrophe survives
        // because the value is bound through ? rather than written into the SQL text.
        assertEquals("id 1 1|rows 2|2 7 it's 8.5 null undefined|done", run("log.join('|')"));
        // Opening the same name and version again gives back the same id.
        assertEquals(true, run("db.openDatabase('t', '1.0', 'Test', 100000) === id"));
    }

    @Test
    public void failingStatementRollsBackAndReachesTheErrorCallbacks() throws Exception {
        // The first transaction creates y with a UNIQUE column. In the second, the duplicate
        // insert's statement error callback logs its code and returns false, so the transaction
        // goes on. 'SELEC nothing' has no such callback, so the whole transaction fails and its
        // inserts of 1 and 2 are undone. The count then finds zero rows, and a DELETE inside
        // readTransaction fails.
        run("var id = db.openDatabase('f', '1', 'F', 1000);"
                + " db.transaction(id, function(tx) { db.executeSql(tx, 'CREATE TABLE y (a UNIQUE)', null); }, fail, done);"
                + " db.transaction(id, function(tx) {"
                + "  db.executeSql(tx, 'INSERT INTO y VALUES (?)', [1]);"
                + "  db.executeSql(tx, 'INSERT INTO y VALUES (?)', [1], null, function(tx, e) { log.push('stmt ' + e.code); return false; });"
                + "  db.executeSql(tx, 'INSERT INTO y VALUES (?)', [2]);"
                + "  db.executeSql(tx, 'SELEC nothing', null);"
                + " }, fail, done);"
                + " db.readTransaction(id, function(tx) { db.executeSql(tx, 'SELECT count(*) AS n FROM y', null,"
                + "  function(tx, rs) { log.push('rows ' + rs.rows[0].n); }); }, fail, done);"
                + " db.readTransaction(id, function(tx) { db.executeSql(tx, 'DELETE FROM y', null); }, fail, done);");
        // Each entry is cut at its first ':' or ' (', and the messages after error 5 and error 1
        // are dropped, so only codes are compared. These are 6 for the duplicate key, 5 for the
        // syntax failure and 1 for a write in a read transaction.
        assertEquals("done|stmt 6|error 5|rows 0|done|error 1", run("log.map(function(l){ return l.split(':')[0].split(' (')[0]; })"
                + ".join('|').replace(/error 5 [^|]*/, 'error 5').replace(/error 1 [^|]*/, 'error 1')"));
        // Too few arguments make openDatabase throw code 201 at once rather than reach any
        // callback.
        assertEquals("201 Invalid arguments for for voltmx.db.openDatabase()",
                run("try { db.openDatabase('t'); } catch (e) { e.code + ' ' + e.message }"));
    }

    @Test
    public void synchronousDatabaseReturnsResultSetsAndRaisesErrors() throws Exception {
        // With a database from openDatabaseSync, executeSql returns the result set directly and
        // throws on error. rs holds two rows with 3 first, and the missing table raises code 1,
        // caught inside the transaction callback.
        assertEquals("2 3 1", run("var s = db.openDatabaseSync('s', '1', 'S', 1000), out;"
                + " db.transaction(s, function(tx) {"
                + "  db.executeSql(tx, 'CREATE TABLE z (a)', null);"
                + "  db.executeSql(tx, 'INSERT INTO z VALUES (?), (?)', [3, 4]);"
                + "  var rs = db.executeSql(tx, 'SELECT a FROM z', null);"
                + "  try { db.executeSql(tx, 'SELECT * FROM none', null); } catch (e) { out = [rs.rows.length, rs.rows[0].a, e.code]; }"
                + " }); out.join(' ')"));
    }

    @Test
    public void changeVersionChecksTheOldVersion() throws Exception {
        // Asking to change from '2.0' fails with code 2 because the database is at '1.0'. The
        // second call moves it from '1.0' to '2.0' and ends in done.
        run("var id = db.openDatabase('v', '1.0', 'V', 1000);"
                + " db.changeVersion(id, '2.0', '3.0', null, fail, done);"
                + " db.changeVersion(id, '1.0', '2.0', function(tx) { db.executeSql(tx, 'CREATE TABLE w (a)', null); }, fail, done);");
        assertEquals("error 2 Database version is 1.0, not 2.0|done", run("log.join('|')"));
        // After DatabaseLib.reset, opening 'v' at '1.0' gives undefined and at '2.0' gives a
        // number. This shows later opens check against the version that changeVersion stored.
        com.solvavo.js.api.DatabaseLib.reset();
        assertEquals("undefined number", run("typeof db.openDatabase('v', '1.0', 'V', 1000) + ' '"
                + " + typeof db.openDatabase('v', '2.0', 'V', 1000)"));
    }
}
