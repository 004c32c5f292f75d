package com.quadavik.app.GCM;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

/**
 * Takes the push intents GCMBroadcastReceiver hands over and starts the component they name
 * (GCMIntentService), which builds the notification.
 */
public class NotificationJobService extends JobIntentService {
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        startService(intent);
    }
}
