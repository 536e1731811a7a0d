/*
 * Holds one map call, by name and arguments, as a Runnable; run() passes them to
 * MapUiLib.executeMapMethod and drops whatever it returns.
 */
package com.solvavo.js.api;

final class MapRunnableTask implements Runnable {
    private String methodName;
    private Object[] args;
    private MapUiLib owner;

    MapRunnableTask(MapUiLib owner, String methodName, Object[] args) {
        this.owner = owner;
        this.methodName = methodName;
        this.args = args;
    }

    public final void run() {
        MapUiLib.executeMapMethod(this.methodName, this.args);
    }
}
