/*
 * Runnable that resets the shared UiStateManager and then runs an optional script callback through
 * the host given at construction.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.UiStateManager;
import com.solvavo.vm.Function;

final class CleanupTask implements Runnable{

	private UiActionHost host;
	private Function callback;
	
	/**
	 * Constructor 
	 * 
	 * @param host
	 * @param callback
	 */
	CleanupTask(UiActionHost host, Function callback){
		this.host=host;
		this.callback=callback;
	}

	@Override
	public final void run() {
		UiStateManager st = UiStateManager.getInstance(KonyMain.appContext);
		st.cleanup();
		// Only requests a collection between cleanup and reinitialize; the JVM may ignore it.
		System.gc();
		st.reinitialize();
		if (callback != null) {
			host.executeCallback(callback);
		}
	}
}
