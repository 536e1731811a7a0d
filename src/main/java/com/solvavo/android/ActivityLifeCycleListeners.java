/*
 * Holds a process-wide registry of activity life-cycle listeners, which KonyMain walks on each
 * activity result. The copy-on-write list lets listeners be added or removed while that loop is
 * iterating, without a ConcurrentModificationException.
 */
package com.solvavo.android;

import com.solvavo.ffi.KonyActivityLifeCycleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that KonyMain's life-cycle callbacks are handed to.
 */
public final class ActivityLifeCycleListeners {
    static final List<KonyActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<>();

    private ActivityLifeCycleListeners() {
    }

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    public static void removeActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.remove(listener);
    }
}
