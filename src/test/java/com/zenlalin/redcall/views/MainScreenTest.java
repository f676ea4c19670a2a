/*
 * Robolectric tests of FragmentChangeActivity, the main screen: a side menu in menu_frame picks
 * the fragment shown in content_frame. content reads the current fragment, and open clicks a menu
 * entry then drains the main looper so its fragment transaction has finished before any assertion.
 * Tests cover the menu's entries following the granted services, switching screens, leaving and
 * backing out, late server replies, and a permission answer delivered to a recreated activity.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.fragment.IncidenteFragment;
import com.zenlalin.redcall.views.fragment.PerfilFragment;
import com.zenlalin.redcall.views.fragment.PrincipalFragment;
import com.zenlalin.redcall.views.fragment.SolicitacoesFragment;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;
import com.zenlalin.redcall.views.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends AppTestBase {

	@Test
	public void sideMenuFollowsTheServicesAndSwitchesTheScreen() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		assertTrue(content(main) instanceof PrincipalFragment);
		// Both entries are visible because the account's services include both panic and help.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPanico).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutIncidentes).getVisibility());
		// The side menu starts hidden; the home button opens it.
		assertFalse(main.findViewById(R.id.menu_frame).isShown());

		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.findViewById(R.id.menu_frame).isShown());
		open(main, R.id.layoutPerfil);
		assertTrue(content(main) instanceof PerfilFragment);
		waitFor("profile", () -> ((TextView) main.findViewById(R.id.nmUsuario)).length() > 0);
		assertEquals(string(R.string.lblPerfil), main.getSupportActionBar().getTitle());
		// Picking an entry sets the screen's title and closes the menu again.
		assertFalse(main.findViewById(R.id.menu_frame).isShown());

		open(main, R.id.layoutSolicitacao);
		assertTrue(content(main) instanceof SolicitacoesFragment);
		waitFor("requests", () -> ((SolicitacoesFragment) content(main)).getListAdapter() != null);
		open(main, R.id.layoutIncidentes);
		assertTrue(content(main) instanceof IncidenteFragment);
		waitFor("help causes", () -> !IncidenteFragment.helpMeCauses.isEmpty());
		open(main, R.id.layoutPanico);
		assertTrue(content(main) instanceof PrincipalFragment);
	}

	@Test
	public void exitDropsTheStoredLoginAndBackAsksFirst() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		// Back only asks; the activity keeps running until the user confirms.
		main.onBackPressed();
		waitForDialog(string(R.string.msgFechar));
		assertFalse(main.isFinishing());

		main.findViewById(R.id.layoutSair).performClick();
		// Confirming the exit clears the stored login, returns to LoginActivity and finishes this
		// screen.
		clickPositive(waitForDialog(string(R.string.msgSair)));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(new UsuarioLoginDao(app).getUsuarioLogin());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void screensLeftBeforeTheirRepliesStayQuiet() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		// The server holds every reply until the user has gone on to the next screen.
		synchronized (server) {
			open(main, R.id.layoutMapa);
			open(main, R.id.layoutSolicitacao);
			open(main, R.id.layoutIncidentes);
			open(main, R.id.layoutPerfil);
			open(main, R.id.layoutPanico);
		}
		// After the held replies arrive, the last screen chosen must still be the one shown: no
		// late reply may swap or break it.
		settle(1500);
		assertTrue(content(main) instanceof PrincipalFragment);
	}

	@Test
	public void permissionGrantedToAScreenMadeAgainKeepsItsContent() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		// Denying fine location makes opening the map ask for it, which leaves a request whose
		// code and permissions are reused below.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open(main, R.id.layoutMapa);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();

		// Turned while the prompt shows: the screen made again has no switch waiting.
		ActivityController<FragmentChangeActivity> again = Robolectric.buildActivity(FragmentChangeActivity.class, main.getIntent()).setup();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The answer goes to the new instance, which must stay on the panic screen instead of
		// switching to the map.
		again.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(again.get()) instanceof PrincipalFragment);
		again.pause();
	}

	private static Fragment content(FragmentChangeActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Draining the looper after the click lets the fragment transaction run before the caller
	 * checks content.
	 */
	private static void open(FragmentChangeActivity main, int entry) {
		main.findViewById(entry).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
