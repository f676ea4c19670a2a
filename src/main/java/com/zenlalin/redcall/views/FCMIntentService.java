/*
 * Receives Firebase Cloud Messaging push messages, URL-decodes the notification body and
 * rebroadcasts it inside the app through LocalBroadcastManager under the
 * PUSH_RECEIVED_INTENT_FILTER action, with the text in the "message" extra. Before each broadcast
 * it calls FragmentChangeActivity.clearIntances(), and each new registration token replaces the
 * one kept in a static field.
 */
package com.zenlalin.redcall.views;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Service responsible for handling push notifications.
 */
public class FCMIntentService extends FirebaseMessagingService {

	/**
	 * Receivers must register for this action with LocalBroadcastManager to get the pushed text.
	 */
	public static String PUSH_RECEIVED_INTENT_FILTER = "PUSH_RECEIVED_INTENT_FILTER";
	public static boolean receiveNotification = false;
	private static String NOTIFICATION_TOKEN;


	@Override
	public void onMessageReceived(RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		// A message with only a data payload has no notification part and is passed on with no text.
		String body = notification != null && notification.getBody() != null ? notification.getBody() : "";
		Log.i("Redcall", "Received message: " + body);

		try {
			// Decoding turns "+" into spaces and %XX escapes into ISO-8859-1 characters; if it
			// throws, for example on a malformed escape, body keeps the undecoded text.
			body = URLDecoder.decode(body, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		this.sendMessageToFragmentChangeActivity(body);
	}




	private void sendMessageToFragmentChangeActivity(String message) {
		Intent intent = new Intent(PUSH_RECEIVED_INTENT_FILTER);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("message",message);
		// Runs before sendBroadcast, so the clearing is done before any receiver sees the message.
		FragmentChangeActivity.clearIntances();
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}



	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// Kept only in this static field, and each token overwrites the one before it.
		NOTIFICATION_TOKEN = token;
		Log.e("NEW_TOKEN", "New token received");
	}

}
