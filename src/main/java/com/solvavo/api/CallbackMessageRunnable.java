/*
 * Builds a message with what 7, the script callback as its object and the wrapped
 * KonyMain.ACT_CODE under key0, then sends it to the main handler.
 */
package com.solvavo.api;

import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.ValueWrapper;
import com.solvavo.vm.Function;

public final class CallbackMessageRunnable implements Runnable{
    private LibraryImpl window;
    private Function callback;

    CallbackMessageRunnable(LibraryImpl wndImpl,Function callback){
        window=wndImpl;
        this.callback=callback;
    }
    public final void run() {
		Message msg = Message.obtain();
		msg.what=7;
		msg.obj=callback;
		Bundle params=new Bundle(1);
		// ACT_CODE is read when run executes, not when the runnable is built.
		params.putSerializable("key0",ValueWrapper.wrap(KonyMain.ACT_CODE));
		msg.setData(params);
		KonyMain.getMainHandler().sendMessage(msg);
    }
}
