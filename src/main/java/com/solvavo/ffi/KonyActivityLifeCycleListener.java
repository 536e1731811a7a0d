package com.solvavo.ffi;

import android.content.Intent;

/**
 * Hooks into the activity's life cycle; register with com.solvavo.android.ActivityLifeCycleListeners.
 */
public abstract class KonyActivityLifeCycleListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
