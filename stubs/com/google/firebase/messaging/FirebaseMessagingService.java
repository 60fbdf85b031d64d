/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), which no registry here serves. The
 * service the app extends; no messages arrive from a server, a caller hands them in.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Extends Service directly here; the real class extends Firebase's EnhancedIntentService.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
