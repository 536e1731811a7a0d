/*
 * Queues geofence-transition intents through JobIntentService, then hands each non-null intent, on
 * the service's background thread, to the shared GeoTransitionsWorker instance.
 */
package com.solvavo.api.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class KonyGeoTransitionsJobIntentService extends JobIntentService {
    private static int jobId = -1;
    public static void enqueue(final Context context, final Intent work) {
    	if(jobId == -1)
    	{
    		// Computed once per process from the package name plus a fixed suffix, because
    		// enqueueWork needs the same job ID on every call for this class.
    		jobId = ((context.getApplicationContext().getPackageName() + "KonyGeoTxIntentService").hashCode());
    	}
        JobIntentService.enqueueWork(context, KonyGeoTransitionsJobIntentService.class, jobId, work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
    	if(null != intent)
    	{
    		GeoTransitionsWorker.getInstance().onHandleWork(intent);
    	}
    }
}
