/*
 * Listens for incoming SMS through a receiver registered at runtime and passes a message to the
 * script only when its text contains the app's hash key. retrieveSMS computes the key once and
 * registers the receiver. The receiver joins the message parts and calls deliver, which runs the
 * callback on the script thread, and clearSMSListeners unregisters it and drops the callback.
 * callback and receiver are shared state guarded by the instance monitor.
 */
package com.solvavo.api.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vmintf.ThreadDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Reads incoming SMS for the app: a message that carries the app's hash key (generateAppHashKey) goes to the
 * script callback of retrieveSMS until clearSMSListeners.
 */
public final class SmsAutoRead {
    private static final String TAG = "SmsAutoRead";
    private static SmsAutoRead instance;
    private Function callback;
    /**
     * Non-null exactly while registered; retrieveSMS and clearSMSListeners check it to avoid
     * registering or unregistering twice.
     */
    private BroadcastReceiver receiver;

    public static synchronized SmsAutoRead getInstance() {
        if (instance == null) {
            instance = new SmsAutoRead();
        }
        return instance;
    }

    /** 11 characters from the app's package name and signing certificate, or null when it has none. */
    @SuppressWarnings("deprecation")
    public String generateAppHashKey() {
        Context context = KonyMain.getAppContext();
        try {
            // Both flags are requested so signingInfo is filled where the platform supports it and
            // signatures otherwise.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signatures = info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures;
            if (signatures == null || signatures.length == 0) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG, "No signing certificate");
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash input is the package name, one space, and the first signer's certificate as
            // hex characters; only signatures[0] counts.
            digest.update((context.getPackageName() + " " + signatures[0].toCharsString()).getBytes(StandardCharsets.UTF_8));
            byte[] hash = Arrays.copyOfRange(digest.digest(), 0, 9);
            // Nine bytes encode to twelve Base64 characters without padding, and substring keeps
            // the first eleven.
            return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "generateAppHashKey: " + e);
            return null;
        }
    }

    /** Listens for SMS; params[0] is the callback that gets each message text with the app's hash key. */
    public synchronized void retrieveSMS(Object[] params) {
        if (params == null || params.length == 0 || !(params[0] instanceof Function)) {
            throw new LuaError(100, "Error", "Invalid callback passed to voltmx.phone.retrieveSMS,Expected:Type Function");
        }
        // A repeat call replaces the callback but keeps the existing receiver and the hash key
        // computed when it was registered.
        callback = (Function) params[0];
        if (receiver != null) {
            return;
        }
        // A null key, as when no certificate is found, still registers the receiver, but deliver
        // then drops every message.
        final String hashKey = generateAppHashKey();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder text = new StringBuilder();
                // A long SMS arrives in parts, and their bodies are joined in order before the key
                // check.
                for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    text.append(part.getMessageBody());
                }
                deliver(text.toString(), hashKey);
            }
        };
        ContextCompat.registerReceiver(KonyMain.getAppContext(), receiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    private synchronized void deliver(String text, String hashKey) {
        // Also drops messages that arrive after clearSMSListeners has set the callback to null.
        if (callback == null || hashKey == null || !text.contains(hashKey)) {
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "SMS without the app's hash key ignored");
            return;
        }
        ThreadDispatcher.runOnJsThread(callback, text);
    }

    /** Stops listening and forgets the callback. */
    public synchronized void clearSMSListeners(Object[] params) {
        if (receiver != null) {
            // Unregistered on the same application context it was registered with.
            KonyMain.getAppContext().unregisterReceiver(receiver);
            receiver = null;
        }
        callback = null;
    }
}
