package com.solvavo.android

import com.solvavo.api.wearable.WearableModule
import com.solvavo.api.wearable.WearableSubscription

/**
 * WearableRegistry:
 * Lightweight singleton that keeps the registered wearable listeners and
 * dispatches status updates to them.
 */
object WearableRegistry {
    /**
     * Stays null until the first addListener call; removeListener and dispatchEvent tolerate the
     * null list.
     */
    private var listeners: ArrayList<WearableModule.StatusCallback>? = null

    /**
     * Adds a new capability listener.
     * Lazily initializes the list if it hasn't been created yet.
     */
    @JvmStatic
    public fun addListener(listener: WearableModule.CapabilityListener) {
        if (listeners == null) {
            // Duplicates are not filtered, so a listener added twice is notified twice per
            // dispatch.
            listeners = ArrayList()
        }

        listeners!!.add(listener)
    }

    /**
     * Removes an existing subscription/listener.
     */
    @JvmStatic
    public fun removeListener(subscription: WearableSubscription) {
        // Nothing to remove if no listener was ever added
        listeners?.remove(subscription)
    }

    /**
     * Dispatches an event to all registered listeners.
     */
    @JvmStatic
    public fun dispatchEvent(eventCode: Int) {
        // Every listener receives the given code; with no listener yet there is nothing to do.
        for (listener in listeners.orEmpty()) {
            listener.onStatus(eventCode)
        }

    }
}
