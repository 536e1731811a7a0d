/*
 * Stands in for the FCM push registration service: the same stand-in as com.solvavo.gcm.a.
 */
package com.solvavo.fcm;

public class a extends com.solvavo.gcm.a {
}
