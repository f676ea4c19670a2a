/*
 * Robolectric tests of the panic button: a countdown dialog runs for up to seven seconds of
 * main-looper time, then the alarm goes to the server, and another user's event list shows whether
 * it arrived. The tests cover the full countdown, leaving the screen before the reply, cancelling,
 * and a server that stops before the map screen's panic button is used.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlalin.redcall.views.fragment.DrawerFragment;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class PanicTest extends AppTestBase {

	@Test
	public void countdownEndsInAnAlarmSeenByTheContacts() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		main.findViewById(R.id.btnPanico).performClick();
		Dialog countdown = ShadowDialog.getLatestDialog();
		// Two seconds in, the dialog's title already shows the count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((TextView) countdown.findViewById(R.id.count_title)).length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Seven seconds in total are enough for the countdown to end and its dialog to close.
		assertFalse(countdown.isShowing());

		waitForDialog(string(R.string.msgPanicoSucesso));
		assertTrue(ask("bruno@example.com", "/Event/list.json").contains("Ana Souza"));
	}

	@Test
	public void leavingBeforeTheResultStillRaisesTheAlarm() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		main.findViewById(R.id.btnPanico).performClick();
		// The server holds the alarm's reply until the user has gone on to the requests.
		synchronized (server) {
			// Running out the countdown starts the alarm's request while its reply is held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
			settle(1500);
			main.findViewById(R.id.layoutSolicitacao).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The screen left behind still clears its progress once the reply arrives.
		waitFor("panic result", () -> !progressShown());

		assertTrue(ask("bruno@example.com", "/Event/list.json").contains("Ana Souza"));
	}

	@Test
	public void mapPanicWithTheServerDownEndsInAConnectionError() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutMapa).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DrawerFragment drawer = (DrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Both the contacts and at least one map child must have loaded before the server stops.
		waitFor("contacts and alarms", () -> drawer.getListAdapter() != null && ((ViewGroup) main.findViewById(R.id.fragMap)).getChildCount() > 0);
		server.stop();

		// The map's own panic button runs the same seven-second countdown before it fails to
		// connect.
		main.findViewById(R.id.btnRedCall).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		waitForToast(string(R.string.msgerrConexao));
	}

	@Test
	public void cancelledCountdownRaisesNothing() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		main.findViewById(R.id.btnPanico).performClick();
		Dialog countdown = ShadowDialog.getLatestDialog();
		countdown.findViewById(R.id.btn_cancel_panic).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// Half a second of real time, then another drain, so any request still under way would
		// have reached the server before the check.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(countdown.isShowing());
		assertFalse(ask("bruno@example.com", "/Event/list.json").contains("Ana Souza"));
	}
}
