/*
 * Turns the completion of a message-send task into a status for the sender's callback through
 * notifyStatus.
 */
package com.solvavo.api.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solvavo.android.KonyApplication;

/**
 * Reports the outcome of one sent message to its sender's status callback.
 */
final class MessageResultListener implements OnCompleteListener<Integer> {

    /**
     * The sender.
     */
    private final WearableModule.MessageSender sender;

    MessageResultListener(WearableModule.MessageSender sender) {
        this.sender = sender;
    }

    @Override
    public final void onComplete(Task<Integer> task) {
        if (task.isSuccessful()) {
            // Success reports status 0.
            sender.notifyStatus(0);
        } else if (task.getException() instanceof ApiException) {
            // A Play services failure is logged and its code mapped, so 4003 reaches the script as
            // 11. A failure whose exception is not an ApiException reports nothing.
            int statusCode = ((ApiException) task.getException()).getStatusCode();
            KonyApplication.getKonyLoggerInstance().log(2, WearableModule.TAG,
                    "ERROR: failed to sendMessage, status code: " + statusCode);
            sender.notifyStatus(WearableSubscription.mapErrorCode(statusCode));
        }
    }
}
