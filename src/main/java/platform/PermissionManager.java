/*
 * Maps flag bits to Android location permissions, reports their status and asks the user for them
 * through the current activity. requestPermissions stores the callback under a new request code in
 * pending. onRequestPermissionsResult removes that callback, answers it and records denied names
 * in refused. checkPermissionStatus reads the same refused set, so a permission reports 50004 only
 * after it has been denied through this class and the activity no longer offers a rationale.
 */
package platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime permissions by flag bits: 64 ACCESS_FINE_LOCATION, 128 ACCESS_COARSE_LOCATION, 4096
 * ACCESS_BACKGROUND_LOCATION. Statuses are 50002 (granted), 50001 (denied) and 50004 (denied with "don't ask again").
 */
public final class PermissionManager {
    private static final String TAG = "PermissionManager";
    /**
     * FLAGS and PERMISSIONS are parallel arrays: index i of one matches index i of the other, and
     * permissions() relies on that order.
     */
    private static final int[] FLAGS = {64, 128, 4096};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    /**
     * Callbacks still waiting for an answer, keyed by request code; access is guarded by locking
     * the map itself.
     */
    private static final Map<Integer, PermissionRequests.PermissionsCallback> pending = new HashMap<>();
    /**
     * Names that have been denied in some result; only these can report 50004 instead of 50001.
     */
    private static final Set<String> refused = new HashSet<>();
    /**
     * Request codes count up from this value, one for each request that reaches an activity.
     */
    private static int nextRequestCode = 50100;

    private PermissionManager() {
    }

    private static String[] permissions(int flags) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++) {
            // Bits outside the three flags are ignored. Flags 192 give fine then coarse location,
            // and 0 gives an empty array.
            if ((flags & FLAGS[i]) != 0) {
                names.add(PERMISSIONS[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    /** 50002 when every flagged permission is granted, else the status of the first one that is not. */
    public static int checkPermissionStatus(int flags) {
        // With no known bits the loop never runs and the answer is 50002.
        for (String permission : permissions(flags)) {
            if (KonyMain.getAppContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // A permission never denied through this class is 50001, because the rationale
                // flag alone is also false before a permission's first request.
                return refused.contains(permission) ? refusal(permission) : 50001;
            }
        }
        return 50002;
    }

    /** A refusal is final (50004) when the platform no longer lets the app explain and ask again. */
    private static int refusal(String permission) {
        KonyMain activity = KonyMain.getActivityContext();
        // Without an activity no rationale can be checked, so the refusal counts as final.
        return activity != null && activity.shouldShowRequestPermissionRationale(permission) ? 50001 : 50004;
    }

    /** The permissions the app's manifest declares. */
    public static Collection<String> getGrantedPermissions() {
        Context context = KonyMain.getAppContext();
        try {
            // These are the permissions the manifest requests, granted or not. A null
            // requestedPermissions array or an unknown package both give an empty list.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptyList();
        }
    }

    public static void logMessage(int flags, String message) {
        // Flags 64, for example, log the message followed by
        // [android.permission.ACCESS_FINE_LOCATION].
        KonyApplication.getKonyLoggerInstance().log(0, TAG, message + " " + Arrays.toString(permissions(flags)));
    }

    /** Asks the user for the flagged permissions; the callback gets the answer from KonyMain.onRequestPermissionsResult. */
    public static void requestPermissions(int flags, PermissionRequests.PermissionsCallback callback) {
        final String[] names = permissions(flags);
        final KonyMain activity = KonyMain.getActivityContext();
        // With no activity nothing can be shown, so the callback is answered at once on the
        // caller's thread with the current grant state. This path never reports 50004 and leaves
        // refused unchanged.
        if (activity == null) {
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = KonyMain.getAppContext().checkSelfPermission(names[i]) == PackageManager.PERMISSION_GRANTED
                        ? 50002 : 50001;
            }
            callback.onRequestResult(names, results);
            return;
        }
        final int requestCode;
        synchronized (pending) {
            // Taking the code and storing the callback under one lock keeps codes unique and puts
            // the callback in place before any answer can arrive.
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        // The request is posted to the main thread, and the platform's answer returns through
        // onRequestPermissionsResult with this code.
        KonyMain.runOnMainThread(() -> activity.requestPermissions(names, requestCode));
    }

    /** Hands the platform's answer to the callback that asked, in 5000x statuses. */
    public static void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
        PermissionRequests.PermissionsCallback callback;
        synchronized (pending) {
            // Removing the callback instead of reading it means a second delivery for the same
            // code, or a code this class never issued, finds nothing and is dropped.
            callback = pending.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // An interrupted request has empty grantResults and so gives empty results, which
        // SingleResultCallback turns into 50001.
        int[] results = new int[grantResults.length];
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                results[i] = 50002;
            } else {
                // The name is recorded before refusal() runs, so later checkPermissionStatus calls
                // can report 50004 for it.
                refused.add(names[i]);
                results[i] = refusal(names[i]);
            }
        }
        callback.onRequestResult(names, results);
    }
}
