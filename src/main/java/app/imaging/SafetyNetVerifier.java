/*
 * Wraps calls to the SafetyNet service for scripts. Each public method hands its result to the
 * success callback through post, which queues a main-handler message with what 7 and the value
 * under key0. KonyMain's handler then runs the callback on the script thread. Only attest catches
 * exceptions; it turns them into an error table that fail sends to the failure callback.
 */
package app.imaging;

import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import standin.SafetyNetService;

/**
 * Asks the SafetyNet service for an attestation or the Verify Apps state and hands its answer to
 * the success callback, or an error {errorMessage} to the failure callback, on the main thread.
 */
public final class SafetyNetVerifier {
    private static final String TAG = "SafetyNetVerifier";

    public final void attest(String apiKey, String nonce, Function success, Function failure) {
        try {
            // The nonce is sent as its UTF-8 bytes. Any exception, from the encoding or from the
            // service, goes to fail instead of to the caller.
            post(success, SafetyNetService.attest(KonyMain.getAppContext(), apiKey,
                    nonce.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            fail(failure, e);
        }
    }

    public final void isVerifyAppsEnabled(Function success, Function failure) {
        post(success, SafetyNetService.isVerifyAppsEnabled());
    }

    public final void enableVerifyApps(Function success, Function failure) {
        post(success, SafetyNetService.enableVerifyApps());
    }

    public final void listHarmfulApps(Function success, Function failure) {
        LuaTable apps = new LuaTable();
        // Each harmful-app entry is read by position: 0 is the package name, 1 the SHA-256 digest
        // and 2 the category. Each entry becomes one table in the list.
        for (String[] app : SafetyNetService.listHarmfulApps()) {
            LuaTable entry = new LuaTable();
            entry.setTable("apkPackageName", app[0]);
            entry.setTable("apkSha256", app[1]);
            entry.setTable("apkCategory", app[2]);
            apps.add(entry);
        }
        post(success, apps);
    }

    private static void fail(Function failure, Exception e) {
        KonyApplication.getKonyLoggerInstance().log(2, TAG, "SafetyNet failed: " + e.getMessage());
        LuaTable error = new LuaTable();
        error.setTable("errorMessage", e.getMessage());
        post(failure, error);
    }

    /**
     * A null callback drops the value. Code 7 is one of the codes KonyMain.handleMessage turns
     * into a callback call, with key0 as the only argument. The value must be Serializable to go
     * into the Bundle.
     */
    private static void post(Function callback, Serializable value) {
        if (callback == null) {
            return;
        }
        Message msg = KonyMain.getMainHandler().obtainMessage(7, callback);
        Bundle data = new Bundle();
        data.putSerializable("key0", value);
        msg.setData(data);
        msg.sendToTarget();
    }
}
