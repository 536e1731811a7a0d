/*
 * Queues location-update intents through JobIntentService and, on the service's background thread,
 * passes each non-null intent with the GeoLocationManager.PROCESS_UPDATES constant to the shared
 * LocationUpdatesDispatcher.
 */
package com.solvavo.api.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class KonyLocationUpdatesJobIntentService extends JobIntentService {
    private static int jobId = -1;
    public static void enqueue(final Context context, final Intent work) {
    	if(jobId == -1)
    	{
    		// Computed on the first enqueue and reused afterwards, since every call for this class
    		// must pass the same job ID to enqueueWork.
    		jobId = ((context.getApplicationContext().getPackageName() + "KonyLocationUpdatesIntentService").hashCode());
    	}
        JobIntentService.enqueueWork(context, KonyLocationUpdatesJobIntentService.class, jobId, work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
    	if(null != intent)
    	{
    		LocationUpdatesDispatcher.getInstance().dispatch(intent, GeoLocationManager.PROCESS_UPDATES);
    	}
    }
}
