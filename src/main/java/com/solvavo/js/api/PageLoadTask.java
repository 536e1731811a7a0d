/*
 * Runnable that refreshes the shared UiStateManager if one is returned, then runs an optional
 * script callback through the host.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.UiStateManager;
import com.solvavo.vm.Function;

final class PageLoadTask implements Runnable{

	private UiActionHost host;
	private Function callback;
	
	/**
	 * Constructor 
	 * 
	 * @param host
	 * @param callback
	 */
	PageLoadTask(UiActionHost host, Function callback){
		this.host=host;
		this.callback=callback;
	}

	@Override
	public final void run() {
		UiStateManager st = UiStateManager.getInstance(KonyMain.appContext);
		if (st != null)
			st.refresh();
		// A null callback means the task only refreshes.
		if (null != callback) {
			host.executeCallback(callback);
		}
	}
}
