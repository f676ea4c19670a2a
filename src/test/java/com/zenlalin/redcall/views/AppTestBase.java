/*
 * Gives each Robolectric test a new StubServer on a free local port, points the app's base URL at
 * it, grants the location, camera and storage permissions and feeds a GPS fix before the test
 * runs. The helpers drive the main looper by hand: waitFor and settle keep idling it so that
 * results the app's worker threads post reach the main thread, and the wait helpers poll toasts
 * and dialogs in between. login walks the log-in screen to the main screen and records its
 * controller so stopServer can pause it. ask and fetch query the server directly, so tests can
 * check what the app changed there.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;
import com.zenlalin.redcall.views.view.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port of this
 * machine, with the location permission granted and a position known.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Controllers of the main screens opened by login, kept so stopServer can pause each one
	 * before the server goes away.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port; server.port() gives the one actually bound,
		// which the lines below use.
		server = StubServer.start(0);
		// A static field read when the app builds requests, so it must be set before any screen is
		// built; each test sets it again because each test gets a new port.
		Constantes.URL_ZENLALIN = "http://127.0.0.1:" + server.port() + "/AuthServer";
		app = RuntimeEnvironment.getApplication();
		// Granted up front so the screens never stop to ask for these permissions during a test.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-23.5505);
		here.setLongitude(-46.6333);
		// Stamped with the current time; in Utils.isBetterLocation a fix more than two minutes
		// older than another always loses to it.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
	}

	@After
	public void stopServer() {
		// Paused, a screen no longer takes the pushes of the tests after this one.
		for (ActivityController<?> screen : screens) {
			screen.pause();
		}
		// Runs after the screens are paused, so no paused screen is left waiting on a server that
		// has closed.
		server.stop();
	}

	/** Handles what the app's threads posted to the main thread until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// A limit of 20 seconds; once it passes, the assertion below fails the test with the given
		// description.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs every task already queued on the main looper, including results that
			// worker threads posted there.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The 20 ms pause gives worker threads and the server time to answer between
				// polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Turning an interruption into an AssertionError fails the test instead of hiding
				// it.
				throw new AssertionError(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		// Only the latest toast is compared, so a matching toast that another toast has replaced
		// does not end the wait.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a shown dialog whose message is the given text. */
	protected static Dialog waitForDialog(String message) {
		// A one-element array lets the lambda hand the found dialog back, since a lambda can only
		// capture effectively final locals.
		Dialog[] found = new Dialog[1];
		waitFor("dialog " + message, () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// Platform AlertDialogs give their message through the Robolectric shadow.
				if (dialog.isShowing() && dialog instanceof AlertDialog
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					found[0] = dialog;
					return true;
				}
				// AppCompat dialogs are not android.app.AlertDialog, so their message is read from
				// the TextView with id android.R.id.message.
				if (dialog.isShowing() && dialog instanceof androidx.appcompat.app.AlertDialog) {
					View text = dialog.findViewById(android.R.id.message);
					if (text instanceof android.widget.TextView && message.equals(((android.widget.TextView) text).getText().toString())) {
						found[0] = dialog;
						return true;
					}
				}
			}
			return false;
		});
		// Not null here, because waitFor only returns after the condition stored a dialog and
		// otherwise fails the test.
		return found[0];
	}

	protected static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Handles what the app's threads posted to the main thread for the given time. */
	protected static void settle(long millis) {
		// Unlike waitFor this never fails: it runs the looper for the whole time, so settle(500)
		// polls about 25 times.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle handles tasks posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickPositive(Dialog dialog) {
		// AppCompat's getButton takes the same button constant, so BUTTON_POSITIVE works for both
		// kinds of dialog.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Formats the arguments into the resource text, so tests compare against exactly what the app
	 * shows.
	 */
	protected String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/** Logs in through the log-in screen, accepting to become the receiver, up to the main screen. */
	protected FragmentChangeActivity login(String email, String password) {
		// setup takes the activity through create, start and resume, so its views are ready for
		// typing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editEmail, email);
		type(login, R.id.editSenha, password);
		login.findViewById(R.id.btnLogin).performClick();
		// The question about becoming the receiver can appear while waiting; accepting it lets the
		// login go on, and the wait ends once the login screen has started another activity.
		waitFor("main screen", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog
					&& string(R.string.lblTornarReceptor).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			return shadowOf(login).peekNextStartedActivity() != null;
		});
		// getNextStartedActivity consumes the intent that peek only looked at, and the main screen
		// is built from it with its extras.
		ActivityController<FragmentChangeActivity> screen = Robolectric.buildActivity(FragmentChangeActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		screens.add(screen);
		// Runs what setup queued on the main looper before the test touches the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/** What the server answers the given seed user on the path of its account service. */
	protected String ask(String email, String path) throws Exception {
		// Decodes the whole body as UTF-8, which keeps accented text intact for contains checks.
		return new String(fetch(email, path), StandardCharsets.UTF_8);
	}

	protected byte[] fetch(String email, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/account/1" + path).openConnection();
		connection.setRequestMethod("POST");
		// HTTP Basic credentials: the e-mail and the fixed password written here, joined by a
		// colon and Base64 encoded.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((email + ":senha123").getBytes(StandardCharsets.UTF_8)));
		// try-with-resources closes the stream; for an error status getInputStream throws, which
		// fails the test.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
