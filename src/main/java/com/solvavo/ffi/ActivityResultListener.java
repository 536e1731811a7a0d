/*
 * Receives an activity's result: request code, result code and returned intent.
 */
package com.solvavo.ffi;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
