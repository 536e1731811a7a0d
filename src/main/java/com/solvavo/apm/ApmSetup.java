package com.solvavo.apm;

import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Hashtable;
import java.util.Map;

/**
 * The APM set-up of a script: the service document names the metrics collector (its "metricsUrl",
 * else the setting apm.metrics.url), and getMetricsService gives the object that collects events
 * and metrics and sends them there.
 */
public final class ApmSetup {
    private long jsObject;
    String appKey;
    String metricsUrl;
    final Map<Object, Object> clientParams = new Hashtable<>();

    public final void setJSObject(long handle) {
        this.jsObject = handle;
    }

    /** args: the instance, app key, app secret and the service document. */
    public final void initWithServiceDoc(Object[] args) {
        appKey = args[1] instanceof String ? (String) args[1] : null;
        Object url = ((LuaTable) args[3]).getTable("metricsUrl");
        metricsUrl = url instanceof String ? (String) url : System.getProperty("apm.metrics.url");
    }

    public final Object getMetricsService() {
        return KonyJSVM.createJSObject("voltmx.apm.Metrics", new Object[]{this});
    }

    public final void setClientParams(Map<Object, Object> params) {
        clientParams.putAll(params);
    }
}
