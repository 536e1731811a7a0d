package runtime;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyMain;

/**
 * Asks the user for the permission to post notifications, unless it is granted or no activity runs.
 */
public final class NotificationPermission {
    private static final int REQUEST_CODE = 1301;

    public static void request() {
        KonyMain activity = KonyMain.getActivityContext();
        if (activity != null
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
