// Stand-in for Firebase messaging's FirebaseMessagingService (com.google.firebase.messaging): the
// service that gets the push token and push messages. Nothing delivers pushes here: a test calls
// onNewToken / onMessageReceived on the service itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A new push token for this install; empty here. */
    public void onNewToken(String token) {
    }

    /** A push message arrived; empty here. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
