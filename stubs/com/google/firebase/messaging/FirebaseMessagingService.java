// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. No messages or tokens arrive
// by themselves: the host (a test or the start command) hands them to the service by calling
// onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
