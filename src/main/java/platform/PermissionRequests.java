package platform;

import app.imaging.PermissionsHelper;

/**
 * The callbacks that PermissionManager.requestPermissions answers. Results are 50002 (granted), 50001 (denied)
 * or 50004 (denied with "don't ask again").
 */
public final class PermissionRequests {
    private PermissionRequests() {
    }

    public abstract static class PermissionsCallback {
        public abstract void onRequestResult(String[] permissions, int[] results);
    }

    /** Folds the results into one status: the first refusal, or 50002 when all are granted. */
    public abstract static class SingleResultCallback extends PermissionsCallback
            implements PermissionsHelper.PermissionsResultCallback {
        @Override
        public void onRequestResult(String[] permissions, int[] results) {
            // an interrupted request gives no results: nothing was granted
            int status = results.length == 0 ? 50001 : 50002;
            for (int result : results) {
                if (result != 50002) {
                    status = result;
                    break;
                }
            }
            onPermissionsResult(status);
        }
    }
}
