package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service, whose push service no machine here reaches. It
 * is a plain Android Service, so the app's subclass can be declared in the manifest and created by
 * the host; a received push is handed to {@link #onMessageReceived}.
 */
public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
