/*
 * Forwards voltmx.notificationsettings calls to static NotificationSettingsManager methods, chosen
 * by function name, with the argument array passed on untouched. Only createAction and
 * createCategory return the manager's result to the script. registerCategory, setProperties,
 * setShowBadge, pickTitleAndDescriptionFromPushPayload and any unknown name return null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.notification.NotificationSettingsManager;

import java.util.Objects;

public final class NotificationSettingsLib extends JSLibrary
{
	public NotificationSettingsLib()
	{
		super();
	}

	@Override
	public final String getNameSpace()
	{
		return "voltmx.notificationsettings";
	}

	public final Object[] execute(String functionName, Object[] args)
	{
		Object[] returnValues;
		functionName = functionName.intern();
		// This single level-1 log line is written before dispatch, so it appears even for
		// unrecognised names.
		KonyApplication.getKonyLoggerInstance().log(1, "JSNotificaitonSetingsLib", " EXIT kony.notificationSettings."+functionName);
		returnValues = null;
		if (Objects.equals(functionName, "createAction")) {
			returnValues = NotificationSettingsManager.createAction( args);
		}

		else if (Objects.equals(functionName, "createCategory")) {
			returnValues = NotificationSettingsManager.createCategory( args);
		}

		else if (Objects.equals(functionName, "registerCategory")) {
			NotificationSettingsManager.registerCategory( args);
		}
		else if (Objects.equals(functionName, "setProperties")) {
			NotificationSettingsManager.setProperties( args);
		}
		else if (Objects.equals(functionName, "setShowBadge")) {
			NotificationSettingsManager.setShowBadge( args);
		}
		else if (Objects.equals(functionName, "pickTitleAndDescriptionFromPushPayload")) {
			NotificationSettingsManager.pickTitleAndDescriptionFromPushPayload( args);
		}


		return returnValues;
	}

}
