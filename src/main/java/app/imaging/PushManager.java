/*
 * Relays push events to script callbacks through static state. Each delivery builds a Message with
 * what set to 7, the target callback as obj and its payload under "key0" (plus an action id under
 * "key1" when present), and sends it to the main handler. setCallbacks stores six callbacks read
 * from a LuaTable and then replays whatever arrived before they were set. A registration id is
 * parked in its own slot, while silent and offline notifications share one parked payload, with a
 * flag naming the callback it belongs to. getInstance creates the subclass once, and subclasses
 * supply register and unregister.
 */
package app.imaging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public abstract class PushManager {
	
	/**
	 * Holds an id that arrived while no success callback was set; setCallbacks replays it and then
	 * clears it.
	 */
	private static String pendingRegistrationId = null;
	
	/**
	 * Stored as plain Objects taken from script tables; setCallbacks rejects any value that is not
	 * a Function.
	 */
	private static Object onRegisteredCallback = null;
	private static Object onRegistrationFailedCallback = null;

	/**
	 * Parked notification payload; offlinePending or silentPending says which callback receives it
	 * on replay.
	 */
	private static String[] pendingKeys = null;
	private static String[] pendingValues = null;
	private static String pendingActionId = null;

	private static Object onlineCallback = null;
    private static Object offlineCallback = null;
    private static Object onUnregisteredCallback = null;
    private static Object onUnregistrationFailedCallback = null;

    /**
     * At most one of these flags is true, because every path that sets one clears the other.
     */
    private static boolean offlinePending = false;
    private static boolean silentPending = false;
    /**
     * Read and written only through the accessors here; deliverPushNotificationMessage uses its
     * own parameter of the same name instead.
     */
    private static int appState;
    
    private static PushManager instance = null;

    /**
     * The first call decides the subclass and the choice is kept: type 2 gives the FCM manager and
     * any other value gives the GCM one, so later changes to the type are ignored.
     */
    public static PushManager getInstance(){
        if(instance !=null){
            return instance;
        }
        else if(KonyApplication.pushNotificationType == 2){
            instance = new com.solvavo.fcm.FcmPushManager();
            return instance;
        }
        else {
            instance = new com.solvavo.gcm.GcmPushManager();
            return  instance;
        }
    }
	
	/**
	 * Dispatches only when both the id and the success callback are non-null; otherwise the id
	 * replaces the parked one, so a null id clears it.
	 */
	public static void deliverRegistrationId(String registrationId) {
		
		Message message = null;
		Bundle dataBundle = null;
        if(registrationId != null && onRegisteredCallback != null){
        	message = Message.obtain();
			message.what = 7;
			message.obj = onRegisteredCallback;
			dataBundle = new Bundle(1);
			dataBundle.putString("key0", registrationId);
			
			message.setData(dataBundle);
			KonyMain.getMainHandler().sendMessage(message);
        }
        else {
        	KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "onRegistrationSuccess callback not set");
        	// Kept until a registration callback is set
        	pendingRegistrationId = registrationId;
        }		
	}
	
	public abstract void register(String senderId);
	
	/**
	 * Unlike the registration id, a failure that arrives with no callback set is only logged, not
	 * kept for replay.
	 */
	public static void deliverRegistrationFailure(String error) {
		Message message = null;
		Bundle dataBundle = null;
        if(onRegistrationFailedCallback != null){
        	message = Message.obtain();
			message.what = 7; 
			message.obj = onRegistrationFailedCallback;
			dataBundle = new Bundle(1);
			LuaTable errorTable = new LuaTable();
			// Code 1403 applies unless the error is SERVICE_NOT_AVAILABLE, which gives 1402. The
			// other known strings only get readable text, unknown strings pass through unchanged,
			// and null becomes a generic message.
			int errCode = 1403;
			if(error != null){
				if (error.equals("SERVICE_NOT_AVAILABLE")){
					error = "Google C2DM Service not available";
					errCode = 1402;
				}
				else if (error.equals("ACCOUNT_MISSING")){
					error = "There is no Google account on the phone";
				}
				else if (error.equals("AUTHENTICATION_FAILED")){
					error = "Authentication failed";
				}
				else if (error.equals("TOO_MANY_REGISTRATIONS")){
					error = "Too many applications registered for C2DM";
				}
				else if (error.equals("INVALID_SENDER")){
					error = "The sender account is not recognized";
				}
				else if (error.equals("PHONE_REGISTRATION_ERROR")){
					error = "Incorrect phone registration with Google. This phone doesn't currently support C2DM";
				}
			}
			else {
				error = "Unknown error";
			}
			errorTable.setTable("errorcode", errCode);
			errorTable.setTable("errormessage", error);
			dataBundle.putSerializable("key0", errorTable);
			
			message.setData(dataBundle);
			KonyMain.getMainHandler().sendMessage(message);
        }
        else {
        	KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "onRegistrationFailure callback not set");
        }		
	}
	
	public abstract void unregister();
	
	/**
	 * This path does no parking: without an online callback, the notification is only logged and
	 * dropped.
	 */
	public static void deliverOnlinePushNotification(String[] keys, String[] values, String actionId) {
		KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.onOnlinePushNotification() called");
		deliverNotification(keys, values, onlineCallback, actionId);
	}
	
	/**
	 * The message carries no data bundle, only the callback.
	 */
	public static void deliverUnregistrationSuccess(){
		KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.onUnregistrationSuccess() called");
		if(onUnregisteredCallback != null){
        	Message message = Message.obtain();
			message.what = 7;
			message.obj = onUnregisteredCallback;
			KonyMain.getMainHandler().sendMessage(message);
        }
        else {
        	KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "onUnregistrationSuccess callback not set");
        }		
	}
	
	public static void deliverUnregistrationFailure(String error){
		KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.onUnregistrationFailure() called. error=" + error);
		Message message = null;
		Bundle dataBundle = null;
        if(onUnregistrationFailedCallback != null){
        	message = Message.obtain();
			message.what = 7; 
			message.obj = onUnregistrationFailedCallback;
			dataBundle = new Bundle(1);
			LuaTable errorTable = new LuaTable();
			// Every unregistration failure reports 1404; the error string is mapped to text the
			// same way as for registration failures.
			int errCode = 1404;
			if(error != null){
				if (error.equals("SERVICE_NOT_AVAILABLE")){
					error = "Google C2DM Service not available";
				}
				else if (error.equals("ACCOUNT_MISSING")){
					error = "There is no Google account on the phone";
				}
				else if (error.equals("AUTHENTICATION_FAILED")){
					error = "Authentication failed";
				}
				else if (error.equals("TOO_MANY_REGISTRATIONS")){
					error = "Too many applications registered for C2DM";
				}
				else if (error.equals("INVALID_SENDER")){
					error = "The sender account is not recognized";
				}
				else if (error.equals("PHONE_REGISTRATION_ERROR")){
					error = "Incorrect phone registration with Google. This phone doesn't currently support C2DM";
				}
			}
			else {
				error = "Unknown error";
			}
			errorTable.setTable("errorcode", errCode);
			errorTable.setTable("errormessage", error);
			dataBundle.putSerializable("key0", errorTable);
			
			message.setData(dataBundle);
			KonyMain.getMainHandler().sendMessage(message);
        }
        else {
        	KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "onRegistrationFailure callback not set");
        }
	}
	
	public static int getAppState() {
		return appState;
	}
	
	public static void setAppState(int state) {
		appState = state;
	}
	
	/**
	 * Returns 1400 unless exactly one argument is given, 1401 when that argument is not a LuaTable
	 * or any of the six entries is missing or not a Function, and 0 on success.
	 */
	public static int setCallbacks(Object[] params){
		if(params == null || params.length != 1){
    		return 1400;
    	}
		if(params[0] == null || !(params[0] instanceof LuaTable)){
    		return 1401;
    	}
		LuaTable callbackSpec = (LuaTable) params[0];
		// The fields are overwritten before validation, so a call that returns 1401 still replaces
		// all six callbacks.
		onRegisteredCallback = callbackSpec.getTable("onsuccessfulregistration");
		onRegistrationFailedCallback = callbackSpec.getTable("onfailureregistration");
		onUnregisteredCallback = callbackSpec.getTable("onsuccessfulderegistration");
	    onUnregistrationFailedCallback = callbackSpec.getTable("onfailurederegistration");
	    onlineCallback = callbackSpec.getTable("onlinenotification");
	    offlineCallback = callbackSpec.getTable("offlinenotification");
	    if(onRegisteredCallback == null || !(onRegisteredCallback instanceof Function)
	    		|| onRegistrationFailedCallback == null || !(onRegistrationFailedCallback instanceof Function)
	    		|| onUnregisteredCallback == null || !(onUnregisteredCallback instanceof Function)
	    		|| onUnregistrationFailedCallback == null || !(onUnregistrationFailedCallback instanceof Function)
	    		|| onlineCallback == null || !(onlineCallback instanceof Function)
	    		|| offlineCallback == null || !(offlineCallback instanceof Function)){
	    	return 1401;
	    }
	    // Deliver notifications that arrived before the callbacks were set
	    if(silentPending ){
	        if(onlineCallback != null){
	            deliverNotification(pendingKeys, pendingValues, onlineCallback, pendingActionId);
	            pendingKeys = null;
	            pendingValues = null;
	            silentPending = false;
	            pendingActionId = null;
	        }
	    }
	    if(offlinePending){
	        if(offlineCallback != null){
	            deliverNotification(pendingKeys, pendingValues, offlineCallback, pendingActionId);
	            pendingKeys = null;
	            pendingValues = null;
	            offlinePending = false;
	            pendingActionId = null;
	        }
	    }
	    if(pendingRegistrationId != null && onRegisteredCallback != null){
	    	deliverRegistrationId(pendingRegistrationId);
	    	pendingRegistrationId = null;
	    }
	    return 0;
	}
	
	/**
	 * Builds a LuaTable that pairs each key with the value at the same index. Null keys are
	 * skipped, and a null value or a null values array stores nil; for keys {a, b} and values {1,
	 * null}, the table becomes a=1 and b=nil. A null callback is only logged.
	 */
	private static void deliverNotification(String[] keys, String[] values, Object callback, String actionId){
	    Message message = null;
	    Bundle dataBundle = null;

	    if(callback != null){
	        message = Message.obtain();
	        message.what = 7;
	        message.obj = callback;
	        dataBundle = new Bundle(1);
	        
	        LuaTable notificationTable = new LuaTable();
	        if (keys != null) {
		        for(int i=0; i<keys.length; i++) {
		        	String key = keys[i];
		        	if (key != null) {
		        		if (values != null && values[i] != null) {
		        			notificationTable.setTable(key, values[i]);
		        		}
		        		else {
		        			notificationTable.setTable(key, LuaNil.nil);
		        		}
		        	}
		        }
	        }
	        
	        dataBundle.putSerializable("key0", notificationTable);
	        // key1 is added only for a non-null action id, so the bundle holds either one entry or
	        // two.
	        if(actionId != null){
	            dataBundle.putSerializable("key1", actionId);
	        }
	        
	        message.setData(dataBundle);
			KonyMain.getMainHandler().sendMessage(message);
	    }
	    else {
	    	KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "pushNotification callback not set");
	    }
	}
	
	public static void deliverSilentPushNotification(String[] keys, String[] values, String actionId) {
		KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.deliverSilentPushNotification() called");
		// Setting silentPending to false here means any earlier parked silent payload will not be
		// replayed.
		if(onlineCallback != null) {
			deliverNotification(keys, values, onlineCallback, actionId);
			silentPending = false;
		}
		else {
			// Parked silent and offline notifications share these slots, so a later one overwrites
			// an earlier one and only the later one is replayed.
			pendingKeys = keys;
			pendingValues = values;
			pendingActionId = actionId;
			silentPending = true;
			offlinePending = false;
		}
	}
	
	/**
	 * An intent with a push-notification-msg bundle becomes a notification; otherwise a
	 * push-notification-regid bundle becomes a registration id. Intents with neither bundle, or
	 * with no extras, are ignored. The appState parameter picks the route: 2 means the offline
	 * callback, and any other value means online delivery.
	 */
	public static void deliverPushNotificationMessage(Intent intent, int appState) {
		KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.deliverPushNotificationMessage() called. msgType=" + appState);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String actionId = extras.getString("actionId");
			Bundle msgExtras = extras.getBundle("push-notification-msg");
			if (msgExtras != null) { //Push messages
				KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.deliverPushNotificationMessage() called for new push message");
				String[] keys = msgExtras.getStringArray("push-msg-keys");
				String[] values = msgExtras.getStringArray("push-msg-values");
				if (appState == 2) {
					KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.onOfflinePushNotification() called");
					// With no offline callback set, the notification is parked and replaces any
					// parked silent one.
					if(offlineCallback != null) {
						deliverNotification(keys, values, offlineCallback, actionId);
						offlinePending = false;
					}
					else {
						pendingKeys = keys;
						pendingValues = values;
						pendingActionId = actionId;
						offlinePending = true;
						silentPending = false;
					}
					// Returning here keeps an offline notification from also reaching the online
					// callback.
					return;
				}
				deliverOnlinePushNotification(keys, values, actionId);
			}
			else {
				msgExtras = extras.getBundle("push-notification-regid");
				if (msgExtras != null) {
					KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "KonyPushManager.deliverPushNotificationMessage() called for new registration id");
					String registrationId = msgExtras.getString("push-msg-regid");
				    deliverRegistrationId(registrationId);
				}
			}
		}
	}
	
	/**
	 * Always returns a two-element list, keys then values; both are null when the intent has no
	 * extras or no keys.
	 */
	public static final ArrayList<String[]> extractPushExtras(Intent intent) {
    	ArrayList<String[]> pushExtras = new ArrayList<String[]>(2);
    	
		Bundle extras = intent.getExtras();
		String[] keys = null;
		String[] values = null;
		if(extras != null){
			Set<String> extrasSet = extras.keySet();
			if (extrasSet != null && !extrasSet.isEmpty()) {
				Iterator<String> iter = extrasSet.iterator();
				if (iter.hasNext()) {
					// The arrays are sized to the key count, so each null key leaves a null slot
					// at the end.
					keys = new String[extrasSet.size()];
					values = new String[extrasSet.size()];
				}
				if (keys != null && values != null) {
					int index = 0;
					while(iter.hasNext()) {
						String key = iter.next();
						if (key != null) {
							keys[index] = key;
							// getString returns null for extras that are not strings, so such keys
							// appear with a null value.
							values[index] = extras.getString(key);
							++index;
						}
					}
				}
			}
		}
		pushExtras.add(keys);
		pushExtras.add(values);
		
		return pushExtras;
    }
	
	/**
	 * Clears the callbacks and parked data, but the chosen instance and the app state stay as they
	 * are.
	 */
	public static void reset() {
		onRegisteredCallback = null;
		onRegistrationFailedCallback = null;
		onlineCallback = null;
		offlineCallback = null;
		onUnregisteredCallback = null;
		onUnregistrationFailedCallback = null;
		pendingRegistrationId = null;		
		pendingKeys = null;
		pendingActionId = null;
		pendingValues = null;
	    offlinePending = false;
	    silentPending = false;
	}
	
	// Maps the platform push status to the status code reported to scripts
	public static int toStatusCode(int androidStatus) {
		// Worked mapping: -2 gives 1, -1 gives 2, 1 and 2 give 4, and every other value, 0
		// included, gives 3.
		switch (androidStatus) {
			case -2:
				return 1;
			case -1:
				return 2;
			case 1:
			case 2:
				return 4;
			default:
				return 3;
		}
	}
}
