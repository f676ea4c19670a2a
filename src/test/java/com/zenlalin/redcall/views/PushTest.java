package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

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
	public void pushedMessageOffersTheMap() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationChannelRegistration.NOTIFICATIONS_CHANNEL));

		Robolectric.setupService(FCMIntentService.class).onMessageReceived(new RemoteMessage("Alarme+de+Bruno%3A+p%E2nico"));
		clickPositive(waitForDialog(string(R.string.msgPushReceive, "Alarme de Bruno: pânico")));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DrawerFragment);
		assertEquals(string(R.string.lblMapa), main.getSupportActionBar().getTitle());
	}

	@Test
	public void displayMessageBroadcastsTheText() {
		CommonPushUtilities.displayMessage(app, "Olá");

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("com.google.android.gcm.app.DISPLAY_MESSAGE", intent.getAction());
		assertEquals("Olá", intent.getStringExtra("message"));
	}
}
