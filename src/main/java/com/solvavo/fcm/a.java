/*
 * The app's push manager on FCM: the same as com.solvavo.gcm.a, with the same push service.
 */
package com.solvavo.fcm;

public class a extends com.solvavo.gcm.a {
}
