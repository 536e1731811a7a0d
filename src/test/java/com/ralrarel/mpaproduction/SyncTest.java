/*
 * Exercises the offline sync library against a local SyncServer that serves service svc from a
 * JSON file and records every request. Each test starts the app and the server and hands the
 * library the app context and token T1; most then call setup, which runs syncSetup and builds the
 * local tables. Library calls report through SyncCallback: call wraps one in an Outcome and blocks
 * until it fires, and select runs SQL against svc.Item, svc.Category and their _HISTORY and
 * _ORIGINAL tables. Failures are checked by their OfflineObjectsException error code.
 */
package com.ralrarel.mpaproduction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvavo.android.KonyMain;
import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.task.NetworkTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.sync.SyncServer;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.SyncMFInterface.ApplicationSync;
import sync.kony.com.syncv2library.Android.SyncMFInterface.BinaryDownloadCallback;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SDKObjectServiceSync;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SDKObjectSync;
import sync.kony.com.syncv2library.Android.SyncMFInterface.SyncCallback;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Started before and stopped after every test; its request log is read by index, so the order
     * of requests matters.
     */
    private SyncServer server;

    /** What a callback got: the success value, or the failure. */
    static final class Outcome implements SyncCallback {
        /**
         * Released by whichever callback comes first; with a count of one, only the first callback
         * is awaited.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set only by onSuccess; value holds either the result or the error.
         */
        boolean ok;
        Object value;

        @Override
        public void onSuccess(Object result) {
            ok = true;
            value = result;
            done.countDown();
        }

        @Override
        public void onFailure(Object error) {
            value = error;
            done.countDown();
        }

        /**
         * Fails the test after 20 seconds instead of hanging when no callback comes.
         */
        Outcome await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Valid only after a failure whose error is an OfflineObjectsException; otherwise the cast
         * or the call throws.
         */
        int code() {
            return ((OfflineObjectsException) value).getErrorCode();
        }
    }

    /**
     * Works whether the operation answers at once or on another thread, since the latch is checked
     * only after accept returns.
     */
    static Outcome call(Consumer<SyncCallback> operation) throws Exception {
        Outcome outcome = new Outcome();
        operation.accept(outcome);
        return outcome.await();
    }

    /**
     * Builds a map from alternating key and value arguments, so map("id", 1) gives {id=1}; keys
     * must be Strings, an odd count throws ArrayIndexOutOfBoundsException, and no arguments give
     * an empty map.
     */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Option map naming one record by id, such as {primaryKeys={id=1}} for 1.
     */
    static Map<String, Object> pk(int id) {
        return map("primaryKeys", map("id", id));
    }

    /**
     * One service, svc, pointed at the running server; a fresh map is built on each call.
     */
    Map<String, Map<String, String>> services() {
        Map<String, Map<String, String>> services = new HashMap<>();
        Map<String, String> settings = new HashMap<>();
        settings.put("url", server.getUrl());
        services.put("svc", settings);
        return services;
    }

    /**
     * Each row comes back as a map of column to value; a failing query would make the cast throw.
     */
    List<?> select(String query) throws Exception {
        return (List<?>) call(cb -> ApplicationSync.executeSelectQuery(query, cb)).value;
    }

    SDKObjectSync item() throws Exception {
        return new SDKObjectServiceSync("svc").getSdkObjectByName("Item");
    }

    /**
     * Token and reporting parameters are static library state, so they are reset here before each
     * test.
     */
    @Before
    public void startAppAndServer() throws Exception {
        Launcher.start();
        server = SyncServer.start("svc", Paths.get("src/test/resources/sync-server.json"));
        ApplicationSync.setApplicationContext(KonyMain.getAppContext());
        ApplicationSync.setToken("T1");
        ApplicationSync.setReportingParams(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void setup() throws Exception {
        Outcome setup = call(cb -> ApplicationSync.syncSetup(services(), null, cb));
        // Shows the callback's value in the assertion message when setup fails.
        assertTrue(String.valueOf(setup.value), setup.ok);
    }

    @Test
    public void tokenAndReportingParamsReachTheServerAsHeaders() throws Exception {
        // Without a token, setup is refused.
        ApplicationSync.setToken(null);
        Outcome refused = call(cb -> ApplicationSync.syncSetup(services(), null, cb));
        assertFalse(refused.ok);
        ApplicationSync.setToken("T1");
        ApplicationSync.setReportingParams("{\"os\":\"android\"}");
        setup();
        // The second recorded request is the metadata fetch, carrying the token and the reporting
        // parameters as headers.
        Map<String, String> request = server.getRequests().get(1);
        assertEquals("/svc/metadata", request.get("path"));
        assertEquals("T1", request.get("authorization"));
        assertEquals("{\"os\":\"android\"}", request.get("reportingParams"));
    }

    @Test
    public void setupMakesTablesFromTheMetadataAndDropAndResetRedoIt() throws Exception {
        // Rollback before setup fails with 2471, as it does again after drop.
        assertEquals(2471, call(ApplicationSync::rollback).code());
        setup();
        String tables = "SELECT name FROM sqlite_master WHERE name LIKE 'svc.%' ORDER BY name";
        // Setup makes three tables for each object in the metadata, the table itself plus _HISTORY
        // and _ORIGINAL, six in all.
        assertEquals("[{name=svc.Category}, {name=svc.Category_HISTORY}, {name=svc.Category_ORIGINAL}, {name=svc.Item},"
                + " {name=svc.Item_HISTORY}, {name=svc.Item_ORIGINAL}]", select(tables).toString());
        assertEquals(true, call(cb -> ApplicationSync.drop(null, cb)).value);
        assertTrue(select(tables).isEmpty());
        assertEquals(2471, call(ApplicationSync::rollback).code());
        // reset rebuilds the dropped tables and reports status 0.
        assertEquals(0, ((Map<?, ?>) call(cb -> ApplicationSync.reset(services(), null, cb)).value).get("status"));
        assertEquals(6, select(tables).size());
        Map<String, Map<String, String>> noUrl = new HashMap<>();
        noUrl.put("svc", new HashMap<>());
        // A service without a url is rejected with 2304.
        assertEquals(2304, call(cb -> ApplicationSync.syncSetup(noUrl, null, cb)).code());
    }

    @Test
    public void setupWithoutCallbackLogsItsFailure() throws Exception {
        // A failing setup with no callback does not throw; its status shows up in the
        // ApplicationSync log, which is checked after the awaited call.
        ApplicationSync.syncSetup(new HashMap<>(), null, null);
        assertEquals(2304, call(cb -> ApplicationSync.syncSetup(new HashMap<>(), null, cb)).code());
        assertTrue(ShadowLog.getLogsForTag("ApplicationSync").stream().anyMatch(l -> l.msg.contains("Status of setup operation")));
    }

    @Test
    public void recordsAreCreatedReadUpdatedAndDeleted() throws Exception {
        setup();
        SDKObjectSync item = item();
        assertEquals(map("id", 1), call(cb -> item.create(map("id", 1, "name", "a"), null, cb)).value);
        // A create without an id gets the key -1.
        assertEquals(map("id", -1), call(cb -> item.create(map("name", "b", "price", 2.5), null, cb)).value);
        assertEquals(2, ((List<?>) call(cb -> item.get(null, cb)).value).size());
        assertEquals(1, call(cb -> item.updateByPK(map("name", "c"), pk(1), cb)).value);
        // whereCondition matches by column value; b gets price 3.0, which the string condition
        // below selects again.
        assertEquals(1, call(cb -> item.update(map("price", 3.0), map("whereCondition", map("name", "b")), cb)).value);
        // _ORIGINAL keeps the record as first created, while _HISTORY has one row per change in
        // replay order: the created name a, then the updated name c.
        assertEquals("[{konysyncchangetype=10, name=a}]", select("SELECT name, konysyncchangetype FROM [svc.Item_ORIGINAL] WHERE id = 1").toString());
        assertEquals("[{konysyncchangetype=10, name=a}, {konysyncchangetype=20, name=c}]",
                select("SELECT name, konysyncchangetype FROM [svc.Item_HISTORY] WHERE id = 1 ORDER BY replaysequencenumber").toString());
        assertEquals(true, call(cb -> item.deleteByPK(pk(1), cb)).value);
        assertEquals(true, call(cb -> item.delete(map("whereConditionAsAString", "price > 2"), cb)).value);
        assertTrue(((List<?>) call(cb -> item.get(null, cb)).value).isEmpty());
        // Deleting the same key again finds no record and gives 2301.
        assertEquals(2301, call(cb -> item.deleteByPK(pk(1), cb)).code());
    }

    @Test
    public void recordOperationsRejectWhatTheMetadataForbids() throws Exception {
        setup();
        SDKObjectSync item = item();
        // Built without a service name, unlike the Item from item().
        SDKObjectSync category = new SDKObjectSync("Category");
        call(cb -> item.create(map("id", 1, "name", "a"), null, cb));
        // Each call below breaks one rule and is expected to give its own code, in order: an
        // unknown column, a tracked change not marked for upload, empty primary keys, no such
        // record, a changed primary key, text for price, a Category with only an id, an empty
        // record, and a categoryId with no such Category.
        assertEquals(2310, call(cb -> item.updateByPK(map("bogus", 1), pk(1), cb)).code());
        assertEquals(2313, call(cb -> item.create(map("id", 2), map("trackChanges", true, "markForUpload", false), cb)).code());
        assertEquals(2305, call(cb -> item.updateByPK(map("name", "b"), map("primaryKeys", map()), cb)).code());
        assertEquals(2301, call(cb -> item.updateByPK(map("name", "b"), pk(7), cb)).code());
        assertEquals(2303, call(cb -> item.updateByPK(map("id", 5), pk(1), cb)).code());
        assertEquals(2309, call(cb -> item.create(map("id", 3, "price", "cheap"), null, cb)).code());
        assertEquals(2308, call(cb -> category.create(map("id", 3), null, cb)).code());
        assertEquals(2307, call(cb -> item.create(map(), null, cb)).code());
        assertEquals(2302, call(cb -> item.create(map("id", 4, "categoryId", 9), null, cb)).code());
        call(cb -> category.create(map("id", 9, "title", "Garden"), null, cb));
        // Once Category 9 exists the same create succeeds, while a repeated id 1 fails with 2000.
        assertTrue(call(cb -> item.create(map("id", 4, "categoryId", 9), null, cb)).ok);
        assertEquals(2000, call(cb -> item.create(map("id", 1, "name", "again"), null, cb)).code());
        // Constructors fail at once on an empty object name, an empty service name, an unknown
        // service and an unknown object.
        assertEquals(2400, codeOf(() -> new SDKObjectSync("")));
        assertEquals(2401, codeOf(() -> new SDKObjectServiceSync("")));
        assertEquals(2402, codeOf(() -> new SDKObjectServiceSync("nosuch")));
        assertEquals(2403, codeOf(() -> new SDKObjectSync("Nosuch")));
    }

    /**
     * Lets a throwing constructor be passed as a lambda to codeOf.
     */
    interface Maker {
        Object make() throws OfflineObjectsException;
    }

    /**
     * Returns 0 when nothing is thrown, so an unexpected success shows as 0 in the failed
     * assertion.
     */
    static int codeOf(Maker maker) {
        try {
            maker.make();
            return 0;
        } catch (OfflineObjectsException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void deferredChangesWaitUntilMarkedForUpload() throws Exception {
        setup();
        SDKObjectSync item = item();
        // markForUpload false holds record 1 back: it is listed as deferred and left out of the
        // pending upload records, which hold only record 2.
        call(cb -> item.create(map("id", 1, "name", "held"), map("markForUpload", false), cb));
        call(cb -> item.create(map("id", 2, "name", "sent"), null, cb));
        assertEquals(List.of(map("id", 1)), call(item::getUploadDeferredRecordKeys).value);
        List<?> pending = (List<?>) ((Map<?, ?>) call(cb -> item.getPendingRecordsForUpload(null, cb)).value).get("pendingSyncRecords");
        assertEquals(1, pending.size());
        assertEquals(2, ((Map<?, ?>) pending.get(0)).get("id"));
        // A held record can only be changed with markForUpload false again; otherwise the update
        // gives 2314.
        assertEquals(2314, call(cb -> item.updateByPK(map("name", "x"), pk(1), cb)).code());
        assertEquals(1, call(cb -> item.updateByPK(map("name", "y"), map("primaryKeys", map("id", 1), "markForUpload", false), cb)).value);
        assertEquals(true, call(cb -> item.markForUpload(pk(1), cb)).value);
        assertEquals(List.of(), call(item::getUploadDeferredRecordKeys).value);
        pending = (List<?>) ((Map<?, ?>) call(cb -> item.getPendingRecordsForUpload(null, cb)).value).get("pendingSyncRecords");
        // After markForUpload releases record 1, its changes join record 2's in the pending list,
        // three entries in all.
        assertEquals(3, pending.size());
    }

    @Test
    public void rollbackRestoresRecordsAtEachLevel() throws Exception {
        setup();
        SDKObjectSync item = item();
        SDKObjectSync category = new SDKObjectSync("Category", "svc");
        // Record 1 is created untracked and then updated; rolling it back removes it from Item,
        // and one history row stays.
        call(cb -> item.create(map("id", 1, "name", "a"), map("trackChanges", false), cb));
        call(cb -> item.create(map("id", 2, "name", "b"), null, cb));
        call(cb -> item.updateByPK(map("name", "c"), pk(1), cb));
        assertEquals(true, call(cb -> item.rollback(pk(1), cb)).value);
        assertTrue(select("SELECT * FROM [svc.Item] WHERE id = 1").isEmpty());
        assertEquals(1, select("SELECT * FROM [svc.Item_HISTORY]").size());
        call(cb -> category.create(map("id", 5, "title", "t"), null, cb));
        SDKObjectServiceSync svc = new SDKObjectServiceSync("svc");
        // Rolling back the service undoes both objects.
        assertEquals(true, call(svc::rollback).value);
        assertTrue(select("SELECT * FROM [svc.Item]").isEmpty());
        assertTrue(select("SELECT * FROM [svc.Category]").isEmpty());
        call(cb -> item.create(map("id", 3, "name", "d"), null, cb));
        // Application rollback empties _ORIGINAL and leaves no Item records.
        assertEquals(true, call(ApplicationSync::rollback).value);
        assertTrue(select("SELECT * FROM [svc.Item_ORIGINAL]").isEmpty());
        assertTrue(((List<?>) call(cb -> item.get(null, cb)).value).isEmpty());
    }

    @Test
    public void clearDataEmptiesObjectAndService() throws Exception {
        setup();
        SDKObjectSync item = item();
        SDKObjectSync category = new SDKObjectSync("Category");
        call(cb -> item.create(map("id", 1, "name", "a"), null, cb));
        call(cb -> category.create(map("id", 1, "title", "t"), null, cb));
        // Clearing Item empties its history but leaves Category; clearing the service then empties
        // Category too.
        assertEquals(true, call(cb -> item.clearData(null, cb)).value);
        assertTrue(select("SELECT * FROM [svc.Item_HISTORY]").isEmpty());
        assertEquals(1, ((List<?>) call(cb -> category.get(null, cb)).value).size());
        SDKObjectServiceSync svc = new SDKObjectServiceSync("svc");
        assertEquals(true, call(cb -> svc.clearData(null, cb)).value);
        assertTrue(((List<?>) call(cb -> category.get(null, cb)).value).isEmpty());
    }

    @Test
    public void executeSelectQueryReturnsTheRows() throws Exception {
        setup();
        SDKObjectSync item = item();
        call(cb -> item.create(map("id", 1, "name", "a", "price", 1.5), null, cb));
        call(cb -> item.create(map("id", 2, "name", "b"), null, cb));
        // Key order within each row follows the returned map, not the SELECT; a missing price is
        // null.
        assertEquals("[{price=1.5, id=1}, {price=null, id=2}]", select("SELECT id, price FROM [svc.Item] ORDER BY id").toString());
        // An unknown table gives 2000 and a non-SELECT statement 2304, while an empty query
        // succeeds with a null value.
        assertEquals(2000, call(cb -> ApplicationSync.executeSelectQuery("SELECT * FROM [nosuch]", cb)).code());
        assertEquals(2304, call(cb -> ApplicationSync.executeSelectQuery("DELETE FROM [svc.Item]", cb)).code());
        Outcome empty = call(cb -> ApplicationSync.executeSelectQuery("", cb));
        assertTrue(empty.ok);
        assertNull(empty.value);
    }

    @Test
    public void startSyncUploadsChangesAndDownloadsTheServersRecords() throws Exception {
        setup();
        SDKObjectSync item = item();
        call(cb -> item.create(map("id", 1, "name", "local"), null, cb));
        // Record 2 is held back, so the first sync uploads only record 1.
        call(cb -> item.create(map("id", 2, "name", "later"), map("markForUpload", false), cb));
        List<Object> progress = Collections.synchronizedList(new ArrayList<>());
        SDKObjectServiceSync svc = new SDKObjectServiceSync("svc");
        // getSyncStats "true" adds counts per object, and the progress callback is called three
        // times.
        Map<?, ?> result = (Map<?, ?>) call(cb -> svc.startSync(map("getSyncStats", "true"), cb, progress::add)).value;
        assertEquals("svc", result.get("objectServiceName"));
        assertEquals(map("uploaded", 1, "downloaded", 3, "objects", map("Item", map("uploaded", 1, "downloaded", 2),
                "Category", map("uploaded", 0, "downloaded", 1))), result.get("syncStats"));
        assertEquals(3, progress.size());
        // The second request is the upload; its body has the local record and not the held one.
        String upload = server.getRequests().get(1).get("body");
        assertTrue(upload, upload.contains("\"local\"") && !upload.contains("later"));
        // The local records stay, and the server's record 100 arrives with a blob id for its photo
        // column; uploaded record 1 leaves _ORIGINAL while record 2 stays deferred.
        assertEquals("[{name=local, id=1, konyBlobId_photo=null}, {name=later, id=2, konyBlobId_photo=null},"
                + " {name=Hammer, id=100, konyBlobId_photo=svc.Item.photo.[100]}]",
                select("SELECT id, name, konyBlobId_photo FROM [svc.Item] ORDER BY id").toString());
        assertTrue(select("SELECT * FROM [svc.Item_ORIGINAL] WHERE id = 1").isEmpty());
        assertEquals(List.of(map("id", 2)), call(item::getUploadDeferredRecordKeys).value);
        // "summary" gives totals only, zero here since nothing has changed.
        result = (Map<?, ?>) call(cb -> svc.startSync(map("getSyncStats", "summary"), cb, null)).value;
        assertEquals(map("uploaded", 0, "downloaded", 0), result.get("syncStats"));
        call(cb -> item.create(map("id", 3, "name", "gone"), null, cb));
        // removeAfterUpload sends record 3, as the last request body shows, then deletes it
        // locally.
        call(cb -> svc.startSync(map("removeAfterUpload", true), cb, null));
        assertTrue(select("SELECT * FROM [svc.Item] WHERE id = 3").isEmpty());
        assertTrue(server.getRequests().get(server.getRequests().size() - 1).get("body").contains("gone"));
    }

    @Test
    public void applicationAndObjectSyncReportTheServersErrors() throws Exception {
        // Syncing before setup fails with 2460.
        assertEquals(2460, call(cb -> ApplicationSync.startSync(null, cb, null)).code());
        setup();
        Outcome app = call(cb -> ApplicationSync.startSync(map("getSyncStats", "summary"), cb, null));
        assertEquals(map("status", 0, "syncStats", map("uploaded", 0, "downloaded", 2)), app.value);
        SDKObjectSync item = item();
        call(cb -> item.create(map("id", 7, "name", "n"), null, cb));
        // failNextRequest makes the next reply fail, and each failure maps to its own code:
        // opstatus 8009 to 2038, HTTP 504 to 2031, a non-JSON body to 2037, and opstatus 500210 to
        // 2044.
        server.failNextRequest(200, "{\"opstatus\":8009}");
        assertEquals(2038, call(cb -> item.startSync(null, cb, null)).code());
        server.failNextRequest(504, "");
        assertEquals(2031, call(cb -> item.startSync(null, cb, null)).code());
        server.failNextRequest(200, "busy");
        assertEquals(2037, call(cb -> item.startSync(null, cb, null)).code());
        server.failNextRequest(200, "{\"opstatus\":500210}");
        assertEquals(2044, call(cb -> item.startSync(null, cb, null)).code());
        // The failed syncs leave record 7's change in history; the next plain sync succeeds with
        // status 0 and clears it.
        assertEquals(1, select("SELECT * FROM [svc.Item_HISTORY]").size());
        assertEquals(0, ((Map<?, ?>) call(cb -> item.startSync(null, cb, null)).value).get("status"));
        assertTrue(select("SELECT * FROM [svc.Item_HISTORY]").isEmpty());
    }

    @Test
    public void cancelSyncStopsAQueuedSync() throws Exception {
        setup();
        SDKObjectServiceSync svc = new SDKObjectServiceSync("svc");
        // With no sync running, cancelSync calls onFailure with status false.
        Outcome idle = call(svc::cancelSync);
        assertEquals(map("status", false), idle.value);
        assertFalse(idle.ok);
        Outcome sync = new Outcome();
        // Started without waiting, so cancelSync finds it queued; it fails with 2460 and downloads
        // nothing.
        svc.startSync(null, sync, null);
        assertEquals(map("status", true), call(svc::cancelSync).value);
        assertEquals(2460, sync.await().code());
        assertTrue(select("SELECT * FROM [svc.Item]").isEmpty());
        Outcome chained = new Outcome();
        Outcome cancel = new Outcome();
        // A sync started from inside the first sync's success callback is cancelled the same way.
        svc.startSync(null, new SyncCallback() {
            public void onSuccess(Object result) {
                svc.startSync(null, chained, null);
                svc.cancelSync(cancel);
            }

            public void onFailure(Object error) {
            }
        }, null);
        assertEquals(map("status", true), cancel.await().value);
        assertEquals(2460, chained.await().code());
    }

    /** What a binary download told. */
    static final class Download implements BinaryDownloadCallback {
        /**
         * Released on completion or failure, not on start.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Object started;
        Map<String, Object> completed;
        OfflineObjectsException failure;

        @Override
        public void onFileDownloadStarted(HashMap<String, Object> response) {
            // Only the file id is kept from the start notice.
            started = response.get("fileId");
        }

        @Override
        public void onFileDownloadCompleted(HashMap<String, Object> response) {
            completed = response;
            done.countDown();
        }

        @Override
        public void onDownloadFailure(OfflineObjectsException exception) {
            failure = exception;
            done.countDown();
        }

        /**
         * Starts the download with this callback and waits for it to end.
         */
        Download await(SDKObjectSync object, Map<String, Object> options) throws InterruptedException {
            object.getBinary(options, this);
            return await();
        }

        Download await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void getBinaryDownloadsTheBlobInChunksToAFile() throws Exception {
        setup();
        // The first sync downloads record 100, which carries the photo blob.
        call(cb -> ApplicationSync.startSync(null, cb, null));
        SDKObjectSync item = item();
        // chunkSize 16 splits the 40-byte blob into 16, 16 and 8 bytes, hence three binary
        // requests.
        Map<String, Object> photo = map("columnName", "photo", "primaryKeys", map("id", 100), "chunkSize", 16);
        assertEquals("notDownloaded", ((Map<?, ?>) call(cb -> item.getBinaryStatus(photo, cb)).value).get("status"));
        Download download = new Download();
        item.getBinary(photo, download);
        download.await();
        assertEquals("svc.Item.photo.[100]", download.started);
        // The blob is expected to hold the bytes 0 to 39 in order.
        byte[] expected = new byte[40];
        for (int i = 0; i < 40; i++) {
            expected[i] = (byte) i;
        }
        assertArrayEquals(expected, Files.readAllBytes(Paths.get((String) download.completed.get("filePath"))));
        assertEquals(3, server.getRequests().stream().filter(r -> r.get("path").equals("/svc/Item/binary")).count());
        Map<?, ?> status = (Map<?, ?>) call(cb -> item.getBinaryStatus(photo, cb)).value;
        assertEquals("downloaded", status.get("status"));
        assertEquals(download.completed.get("filePath"), status.get("filePath"));
        // A non-blob column, a record without a blob and a stopped server all give 2560; the last
        // keeps the download error 6001 as its cause.
        assertEquals(2560, call(cb -> item.getBinaryStatus(map("columnName", "name", "primaryKeys", map("id", 100)), cb)).code());
        call(cb -> item.create(map("id", 1), null, cb));
        assertEquals(2560, new Download().await(item, map("columnName", "photo", "primaryKeys", map("id", 1))).failure.getErrorCode());
        server.stop();
        OfflineObjectsException failure = new Download().await(item, photo).failure;
        assertEquals(2560, failure.getErrorCode());
        assertEquals(6001, ((BinaryDataException) failure.getCause()).getErrorCode());
    }

    @Test
    public void networkTaskChecksItsInputAndEndsOnAnEmptyPartialReply() throws Exception {
        NetworkTask task = new NetworkTask("download");
        task.setInputContext(map("URL", "http://127.0.0.1/"));
        try {
            // Only URL is set, so validation fails for lack of a blob id.
            task.validateInput();
            fail();
        } catch (InvalidTaskInputException e) {
            assertEquals("Could not find BlobID", e.getCause().getMessage());
        }
        // With an unknown total ("*"), the end is an empty 206 reply, which has no body.
        task.handleResponse(206, Map.of("Content-Range", List.of("bytes 0-0/*")), null, null);
        // The empty 206 reply marks the download complete and ends the task.
        assertEquals(true, task.getOutputContext().get("IsDownloadComplete"));
        assertEquals(TaskState.Ended, task.getState());
    }
}
