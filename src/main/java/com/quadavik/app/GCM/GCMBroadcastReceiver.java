/*
 * Retargets each incoming push broadcast at GCMIntentService's component in this package and
 * passes it to NotificationJobService.enqueueWork, so the push is handled as enqueued work instead
 * of inside onReceive.
 */
package com.quadavik.app.GCM;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hand the parcelled intent (with component set) to NotificationJobService
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        intent.setComponent(comp);

        NotificationJobService.enqueueWork(context, intent);
    }
}
