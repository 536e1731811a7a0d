package com.solvavo.api.wearable;

import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

/**
 * A wearable request or listener that reports its status to a script callback.
 */
public abstract class WearableSubscription implements WearableModule.StatusCallback {

    /**
     * The status callback; null when the script passed none.
     */
    private final Function statusCallback;

    WearableSubscription(Function statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void onStatus(int statusCode) {
        notifyStatus(statusCode);
    }

    /**
     * Hands the status code to the status callback on the main thread (key0).
     *
     * @param statusCode the status code
     */
    void notifyStatus(int statusCode) {
        if (null != statusCallback) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = statusCallback;
            Bundle b = new Bundle(1);
            b.putSerializable("key0", statusCode);
            msg.setData(b);
            KonyMain.getMainHandler().sendMessage(msg);
        }
    }

    /**
     * Maps a Play services status code to the status the scripts get: success is 0, a data item too large
     * (4003) is 11 like an oversized message; any other code is passed on as it is.
     *
     * @param gmsStatusCode the Play services status code
     * @return the status code for the script
     */
    static int mapErrorCode(int gmsStatusCode) {
        switch (gmsStatusCode) {
            case 0:
                return 0;
            case 4003:
                return 11;
            default:
                return gmsStatusCode;
        }
    }
}
