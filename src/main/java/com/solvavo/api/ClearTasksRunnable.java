/*
 * Prepares the app for exit, then uses the ActivityManager from the library's stored context to
 * finish and remove every task the app owns.
 */
package com.solvavo.api;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.Context;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyMain;

import java.util.List;

final class ClearTasksRunnable implements Runnable{
	private LibraryImpl window;
	ClearTasksRunnable(LibraryImpl wnd){
		window = wnd;
	}
	public final void run() {
		KonyMain.prepareForExit();
		// Without a context no system service can be reached, so only the exit preparation runs.
		if(window.context == null)
			return;
		PackageManager packageManager = window.context.getPackageManager();
		ActivityManager am = (ActivityManager)window.context.getSystemService(Context.ACTIVITY_SERVICE);
		List<AppTask> appList  = am.getAppTasks();
		for(AppTask task : appList) {
			task.finishAndRemoveTask();
		}
	}
}
