package com.solvavo.api.wearable;

/**
 * A wearable request or listener that reports its status to a script callback.
 */
public abstract class WearableSubscription implements WearableModule.StatusCallback {
}
