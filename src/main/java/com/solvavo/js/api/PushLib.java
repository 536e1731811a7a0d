/*
 * Implements voltmx.push. register and deRegister check that exactly one table argument is given
 * and then drive the PushManager singleton, while setCallbacks passes the raw parameters to
 * PushManager and takes its error code. Validation failures are recorded as an error code and
 * turned into a LuaError after the switch, so the exit log line is still written first. Every call
 * returns null.
 */
package com.solvavo.js.api;

import android.os.Build;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import runtime.NotificationPermission;
import app.imaging.PushManager;

public final class PushLib extends JSLibrary {

	@Override
	public final String getNameSpace() {
		return "voltmx.push";
	}

	@Override
	public final Object[] execute(final String methodName, final Object[] parameters) {
		int errCode = -1;
		switch (methodName.intern()) {
		case "register": {
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " ENTER voltmx.push.register");
			// On Android 13 (TIRAMISU) and later, when the app also targets it, notification
			// permission is requested before the arguments are checked, so it happens even for
			// invalid calls.
			if(KonyMain.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && KonyMain.sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
				NotificationPermission.request();
			}
			if (parameters == null || parameters.length != 1)
				errCode = 1400;
			else if(parameters[0] == null || !(parameters[0] instanceof LuaTable))
				errCode = 1401;
			else {				
				LuaTable pushConfig = ((LuaTable)parameters[0]);
				Object senderIdInfo;				
				senderIdInfo = pushConfig.getTable("senderid");				
				// The sender ID is cast to String, so it must already be a string value.
				if(senderIdInfo == null || senderIdInfo == LuaNil.nil) {
					errCode = 1401;				
				} else {		
					PushManager.getInstance().register((String)senderIdInfo);
				}				
			}
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " EXIT voltmx.push.register");
			break;
		}
		case "deRegister":{
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " ENTER voltmx.push.deRegister");
			if (parameters == null || parameters.length != 1)
				errCode = 1400;
			else if(parameters[0] == null || !(parameters[0] instanceof LuaTable))
				errCode = 1401;
			else {
				/*client should de-register the push notifications.*/
				PushManager.getInstance().unregister();				
			}
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " EXIT voltmx.push.deRegister");
			break;
		}
		case "setCallbacks": {
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " ENTER voltmx.push.setCallbacks");
			errCode = PushManager.setCallbacks(parameters);
			KonyApplication.getKonyLoggerInstance().log(1, "JSPushLib", " EXIT voltmx.push.setCallbacks");
			break;
		}
		}
		// Only codes 1400 (wrong argument count) and 1401 (bad argument) throw; any other value,
		// such as one returned by setCallbacks, is ignored.
		if (errCode != -1) {
			if (errCode == 1400) {
				throw new LuaError("Invalid number of arguments for voltmx.push API's", 1400);
			} else if (errCode == 1401) {
				throw new LuaError("Illegal arguments for voltmx.push API's", 1401);
			}
		}
		return null;
	}

}
