/*
 * Robolectric tests of the help-request screen, reached from the side menu's incidents entry and
 * run against the base class's test server. openHelp logs in, opens the screen and waits for the
 * cause list before each test acts. The screen's cause button, description field and cause list
 * are read through static fields of IncidenteFragment, and the send action through the activity's
 * static menu. Results are checked on the server by asking for the event list as another user.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import com.zenlalin.redcall.views.fragment.IncidenteFragment;
import com.zenlalin.redcall.views.threads.UpdateUserLocationTimerThread;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HelpTest extends AppTestBase {

	@Test
	public void sendsAHelpRequestWithTheChosenCause() throws Exception {
		FragmentChangeActivity main = openHelp();

		IncidenteFragment.selectHelpMeCause.performClick();
		// The second entry of the cause picker is the accident cause, so the button shows its name
		// afterwards.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Acidente", IncidenteFragment.selectHelpMeCause.getText().toString());
		// Choosing a cause is what turns the send action on.
		assertTrue(FragmentChangeActivity.menu.findItem(R.id.menuEnviar).isEnabled());
		IncidenteFragment.description.setText("Perto da praça");
		shadowOf(main).clickMenuItem(R.id.menuEnviar);
		waitForDialog(string(R.string.msgHelpMeSucesso));

		// After a successful send the button goes back to the incidents label, which shows the
		// form was reset for the next request.
		assertEquals(string(R.string.lblIncidentes), IncidenteFragment.selectHelpMeCause.getText().toString());
		// Another user sees the request as "cause: description - sender", here "Acidente: Perto da
		// praça - Ana Souza".
		assertTrue(ask("bruno@example.com", "/Event/list.json").contains("Acidente: Perto da praça - Ana Souza"));
	}

	@Test
	public void refusesToSendWithoutACause() throws Exception {
		FragmentChangeActivity main = openHelp();

		shadowOf(main).clickMenuItem(R.id.menuEnviar);
		waitForDialog(string(R.string.msgHelpMeErroCausa));
		// The refusal comes before any request, so no progress shows and no event reaches the
		// server.
		assertFalse(progressShown());
		assertFalse(ask("bruno@example.com", "/Event/list.json").contains("Ana Souza"));
	}

	@Test
	public void causesFromAServerThatIsDownEndInAConnectionError() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		// Stopped after login, so only loading the causes hits the dead server.
		server.stop();

		main.findViewById(R.id.layoutIncidentes).performClick();
		waitForToast(string(R.string.msgerrConexao));
		assertFalse(progressShown());
	}

	@Test
	public void readingThePositionStopsTheLocationUpdates() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		// Only the help screen reads the position: the main screen's periodic reading pauses.
		UpdateUserLocationTimerThread.getInstance().setLocationUpdater(false);
		try {
			settle(1500);
			main.findViewById(R.id.layoutIncidentes).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// Once the position has been read, no location listener may stay registered.
			assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
		} finally {
			// The timer thread is a shared singleton, so its updater is turned back on even when
			// an assertion fails.
			UpdateUserLocationTimerThread.getInstance().setLocationUpdater(true);
		}
	}

	private FragmentChangeActivity openHelp() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutIncidentes).performClick();
		// Three is the number of causes the test server offers, so a smaller list means loading
		// has not finished.
		waitFor("help causes", () -> IncidenteFragment.helpMeCauses != null && IncidenteFragment.helpMeCauses.size() == 3);
		return main;
	}
}
