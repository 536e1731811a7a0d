package app.imaging;

/**
 * Holds the one-status permission answer that PermissionRequests.SingleResultCallback gives.
 */
public final class PermissionsHelper {
    private PermissionsHelper() {
    }

    public interface PermissionsResultCallback {
        /** status is 50002 (granted), 50001 (denied) or 50004 (denied, don't ask again). */
        void onPermissionsResult(int status);
    }
}
