/*
 * The app's push manager on FCM: the same as com.solvavo.gcm.GcmPushManager, with the same push service.
 */
package com.solvavo.fcm;

public class FcmPushManager extends com.solvavo.gcm.GcmPushManager {
}
