/*
 * A JobIntentService base class: on API 26 and later, when called from an Activity or when forced,
 * it first tries to run work at once as a started service, and otherwise enqueues the work as a
 * job. The direct path wraps the work intent as an extra of a start intent. onStartCommand unwraps
 * it and calls onHandleWork itself on the main thread, while all other intents go to
 * JobIntentService's own handling. Subclasses supply only onHandleWork.
 */
package com.dradator.datasharing.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public abstract class OnDemandJobIntentService extends JobIntentService {
    private static final String TAG = "OnDemandJobIntentSrv";
    private static final String EXTRA_WORK_INTENT = "OnDemandJobIntentService:job";
    /**
     * Package-visible lock held both while startService is called and while unwrapped work is
     * handled, so those two steps never overlap.
     */
    static final Object sLock = new Object();

    public static void enqueueWork(Context context, Class onDemandJobIntentServiceClass,
                                   int jobId, Intent work, boolean forceIntentService) {
        Log.d(TAG, "enqueueWorkOnDemand entered with jobId=" + jobId);
        Log.d(TAG, "action=" + work.getAction());
        ComponentName componentName = work.getComponent();
        if (componentName != null) {
            Log.d(TAG, "component=" + componentName.getClassName());
        }
        Bundle extras = work.getExtras();
        if (extras != null) {
            Log.d(TAG, "extras=" + extras.toString());
        }

        boolean isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        if (isOreo) {
            Log.d(TAG, "The device is running on Android O");
            // From an Activity or when forced, the work is tried
            // immediately as a service.
            if (context instanceof Activity || forceIntentService) {
                synchronized (sLock) {
                    try {
                        // Explicit intent to the given subclass; the original work travels as a
                        // Parcelable extra under EXTRA_WORK_INTENT.
                        Intent startIntent = new Intent(context, onDemandJobIntentServiceClass);
                        startIntent.putExtra(OnDemandJobIntentService.EXTRA_WORK_INTENT, work);
                        // for it to be delivered as a different intent
                        Uri uri = Uri.parse(work.toUri(Intent.URI_INTENT_SCHEME));
                        startIntent.setData(uri);
                        context.startService(startIntent);
                        Log.d(TAG, "The work was started as a Service.");
                        // Returning here skips the job enqueue, so each work item takes only one
                        // of the two paths.
                        return;
                    } catch (IllegalStateException ex) {
                        // startService() is refused while the app is in the background,
                        // so the work is enqueued via the JobIntentService instead.
                        Log.d(TAG, "Cannot run " + onDemandJobIntentServiceClass.getSimpleName() +
                                " as a Service. The work will be enqueued instead.");
                    }
                }
            }
        }
        if (isOreo) {
            Log.d(TAG, "Enqueueing the work via the jobIntentService...");
        } else {
            Log.d(TAG, "The work was started as a Service.");
        }
        // Before API 26 every call ends here, and JobIntentService.enqueueWork itself starts the
        // service on those releases, which is what the log line reports.
        JobIntentService.enqueueWork(context, onDemandJobIntentServiceClass, jobId, work);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand entered with startId=" + startId);
        int result;

        // Only intents built by enqueueWork's direct path carry this extra. Job-dispatched and
        // pre-O intents go to super, which drives JobIntentService's own work queue.
        if (intent != null && intent.hasExtra(EXTRA_WORK_INTENT)) {
            synchronized (sLock) {
                Intent work = intent.getParcelableExtra(EXTRA_WORK_INTENT);
                if (work != null) {
                    onHandleWork(work);
                    Log.d(TAG, "onHandleWork called with work=" + work.toString());
                }
                // START_REDELIVER_INTENT asks the system to resend this start intent if the
                // process dies before the service stops.
                result = START_REDELIVER_INTENT;
            }
        } else {
            Log.d(TAG, "super.onStartCommand called with Intent=" + intent);
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "All work completed");
    }
}
