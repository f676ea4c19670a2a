/*
 * Checks under Robolectric how Utils picks locations and rewrites dates. It also checks how server
 * keys become toasts or the exit dialog, and that a cancelled progress dialog is remembered.
 */
package com.zenlalin.redcall.views.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void betterLocationIsNewerOrMoreAccurate() {
		long now = 10_000_000L;
		Location best = fix("gps", now, 20);

		assertFalse(Utils.isBetterLocation(null, best));
		assertTrue(Utils.isBetterLocation(best, null));
		// Three minutes newer is past the two-minute window, so even accuracy 500 wins.
		assertTrue(Utils.isBetterLocation(fix("network", now + 3 * 60_000, 500), best));
		// Three minutes older always loses, even with accuracy 1.
		assertFalse(Utils.isBetterLocation(fix("gps", now - 3 * 60_000, 1), best));
		// Inside the window, accuracy 5 against 20 gives a delta of -15, so this fix is more
		// accurate and wins although it is older.
		assertTrue(Utils.isBetterLocation(fix("network", now - 60_000, 5), best));
		// A fix that is newer and 80 worse (not over 200) wins when it comes from the same
		// provider; from network it loses.
		assertTrue(Utils.isBetterLocation(fix("gps", now + 1000, 100), best));
		assertFalse(Utils.isBetterLocation(fix("network", now + 1000, 100), best));
		// 380 worse is over 200, so even a newer gps fix loses.
		assertFalse(Utils.isBetterLocation(fix("gps", now + 1000, 400), best));
		assertFalse(Utils.isBetterLocation(fix("gps", now, 20), best));
	}

	@Test
	public void datesAreRewrittenFromTheServersPattern() {
		assertEquals("07/03/2026 18:05:09", Utils.formatarData("2026-03-07 18:05:09", Constantes.PATTERN_DATETIME));
		// Text already in the target pattern does not parse with the server's pattern and comes
		// back unchanged.
		assertEquals("07/03/2026 18:05:09", Utils.formatarData("07/03/2026 18:05:09", Constantes.PATTERN_DATETIME));
	}

	@Test
	public void accountKeysTellTheUserWhatHappened() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		Utils.checkActiveAccount(screen, Constantes.MYSAFETY_EXPIRATION_DATE);
		assertEquals(screen.getString(R.string.msgLicencaRedCallExpirada), ShadowToast.getTextOfLatestToast());
		Utils.checkActiveAccount(screen, Constantes.SIGMA_EXPIRATION_DATE);
		assertEquals(screen.getString(R.string.msgLicencaSigmaExpirada), ShadowToast.getTextOfLatestToast());
		// A whole JSON answer also works, because keys are matched as substrings.
		Utils.checkActiveAccount(screen, "{\"key\":\"bad_credentials\",\"detail\":\"Bad Credentials\"}");
		assertEquals(screen.getString(R.string.msgLoginInvalido), ShadowToast.getTextOfLatestToast());
		Utils.checkActiveAccount(screen, Constantes.CONTROLL_CENTRAL_NOT_ACTIVE);
		assertEquals(screen.getString(R.string.msgPanicoDesabilitado), ShadowToast.getTextOfLatestToast());
		// null becomes the text "null", which matches no key and falls through to the connection
		// error.
		Utils.checkActiveAccount(screen, null);
		assertEquals(screen.getString(R.string.msgerrConexao), ShadowToast.getTextOfLatestToast());

		Utils.checkActiveAccount(screen, Constantes.ACCOUNT_MYSAFETY_NOT_ACTIVE);
		AlertDialog finalDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.msgServicoDesabilitado), shadowOf(finalDialog).getMessage());
		// The back button cannot dismiss the exit dialog, so the user has to press OK.
		assertFalse(shadowOf(finalDialog).isCancelable());
		finalDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("EXIT", false));
		// The screen is an Activity, so OK finishes it after starting login with EXIT set.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancellingTheProgressIsRemembered() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		Utils.progressShow(screen, true, true);
		// The progress dialog is an AlertDialog, so the shadow finds it as the latest one.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Dialog.cancel delivers the cancel callback through the main looper, which must run
		// before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Utils.OPERACAO_CANCELADA_PELO_USUARIO);
		Utils.progressShow(screen);
		// A new dialog clears the flag, and the one-argument overload is not cancelable.
		assertFalse(Utils.OPERACAO_CANCELADA_PELO_USUARIO);
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
	}
}
