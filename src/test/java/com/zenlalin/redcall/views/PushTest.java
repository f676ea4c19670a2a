/*
 * Runs push messages through the logged-in app under Robolectric. Confirming a pushed alarm's
 * dialog must open the map fragment with that alarm's marker, and a later data-only message must
 * offer the map again and reload it. displayMessage must send its text as a broadcast scoped to
 * the app.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.zenlalin.redcall.views.fragment.DrawerFragment;
import com.zenlalin.redcall.views.util.NotificationChannelRegistration;
import com.zenlalin.redcall.views.view.CommonPushUtilities;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PushTest extends AppTestBase {

	@Test
	public void pushedMessageOffersTheMap() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationChannelRegistration.NOTIFICATIONS_CHANNEL));

		// The text arrives form-encoded, with '+' for spaces, and the dialog checked next must
		// show it decoded.
		Robolectric.setupService(FCMIntentService.class).onMessageReceived(new RemoteMessage("Alarme+de+Bruno%3A+p%E2nico"));
		clickPositive(waitForDialog(string(R.string.msgPushReceive, "Alarme de Bruno: pânico")));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DrawerFragment);
		assertEquals(string(R.string.lblMapa), main.getSupportActionBar().getTitle());
		// Markers are found by title, because the map keeps each one as a child view labelled with
		// it.
		waitFor("map", () -> marker(main, "Pânico - Bruno Lima;"));

		// On the map, a message with only a data payload: the map is offered again and reloaded.
		ask("bruno@example.com", "/Event/helpMe.json?location.latitude=-23.56&location.longitude=-46.64&description=Socorro&helpCauseId=1");
		Robolectric.setupService(FCMIntentService.class).onMessageReceived(new RemoteMessage());
		// A message with no text gives a dialog with an empty text.
		clickPositive(waitForDialog(string(R.string.msgPushReceive, "")));
		waitFor("new alarm", () -> marker(main, "Assalto: Socorro - Bruno Lima;"));
	}

	@Test
	public void displayMessageBroadcastsTheText() {
		CommonPushUtilities.displayMessage(app, "Olá");

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked, since others may already have been sent.
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("com.google.android.gcm.app.DISPLAY_MESSAGE", intent.getAction());
		assertEquals("Olá", intent.getStringExtra("message"));
		assertEquals(app.getPackageName(), intent.getPackage());
	}

	private static boolean marker(FragmentChangeActivity main, String title) {
		ViewGroup map = main.findViewById(R.id.fragMap);
		// While the map view is absent the result is false, so waitFor keeps polling;
		// String.valueOf turns a missing description into "null" instead of throwing.
		for (int i = 0; map != null && i < map.getChildCount(); i++) {
			if (String.valueOf(map.getChildAt(i).getContentDescription()).startsWith(title)) {
				return true;
			}
		}
		return false;
	}
}
