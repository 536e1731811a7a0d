/*
 * Handles one activity result: it clears the listener registered for that request code, puts the
 * status code into the result table, then invokes the script callback with that table.
 */
package com.solvavo.api;

import android.content.Intent;

import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

final class ActivityResultCallback implements ActivityResultListener {

	private LibraryImpl host_;
	private KonyMain activityContext_;
	private LuaTable result_;
	private Object callbackFunc_;

	ActivityResultCallback(LibraryImpl host,KonyMain kmain,LuaTable result,Object callbackfunc){
		host_=host;
		activityContext_=kmain;
		result_=result;
		callbackFunc_=callbackfunc;
	}
	  public final void onActivityResult(int requestCode, int resultCode,
	      Intent data) {
	    // Registering null for this request code replaces this listener's binding; this step is
	    // skipped when no activity was given.
	    if(activityContext_!=null)
	    	activityContext_.registerActivityResultListener(requestCode, null);
	    result_.setTable("statusCode",resultCode);
	    CommonUtil.invokeCallback(result_,(Function)callbackFunc_);
	  }
}
