// Stand-in for Amazon Device Messaging's ADMMessageHandlerJobBase, which is not served.
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

/**
 * Job-based ADM handler, declared as a job service: ADMMessageReceiver makes one per intent and
 * calls it directly, so no job is ever scheduled for it.
 */
public abstract class ADMMessageHandlerJobBase extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Runs the callback on the caller's thread: from ADMMessageReceiver.onReceive that is the
     * app's main thread, not a job's.
     */
    final void handle(Context context, Intent intent) {
        if (!ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
            onRegistrationError(context, intent.getStringExtra(ADM.EXTRA_ERROR));
        } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        } else {
            onRegistered(context, intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onUnregistered(Context context, String registrationId);
}
