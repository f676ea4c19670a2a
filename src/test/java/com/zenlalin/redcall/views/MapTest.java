/*
 * Robolectric tests of the map screen and its contacts drawer against the test server. An alarm's
 * marker is found among the MapView's children by its content description, and a drawn route is
 * read from RotaAsyncTask's private static oldPolylines by reflection. One test routes plain HTTP
 * through the test server as a proxy; noProxy clears those JVM-wide properties after every test so
 * later tests connect directly.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.zenlalin.redcall.views.fragment.DrawerFragment;
import com.zenlalin.redcall.views.threads.RotaAsyncTask;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

public class MapTest extends AppTestBase {

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void mapShowsContactsAlarmsAndARouteToOne() throws Exception {
		// With the proxy pointed at the test server, the app's plain HTTP requests go to it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		FragmentChangeActivity main = openMap();
		MapView map = main.findViewById(R.id.fragMap);

		View marker = alarmMarker(map);
		marker.performClick();
		TextView description = map.findViewById(R.id.tvEventDescription);
		assertEquals("Pânico - Bruno Lima", description.getText().toString());
		// The reception time has the shape dd/MM/yyyy HH:mm:ss.
		assertTrue(((TextView) map.findViewById(R.id.tvReceptionTime)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		((View) description.getParent().getParent()).performClick();
		androidx.appcompat.app.AlertDialog routes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		routes.getListView().performItemClick(null, 0, 0);
		waitFor("route", () -> !lines().isEmpty());

		List<LatLng> points = lines().get(0).getPoints();
		// The route has three points; only its two ends are checked against the expected
		// coordinates.
		assertEquals(3, points.size());
		assertEquals(-23.5505, points.get(0).latitude, 1e-5);
		assertEquals(-46.6333, points.get(0).longitude, 1e-5);
		assertEquals(-23.5614, points.get(2).latitude, 1e-5);
		assertEquals(-46.6559, points.get(2).longitude, 1e-5);
	}

	@Test
	public void contactsDrawerSendsMailAndDeletesAContact() throws Exception {
		FragmentChangeActivity main = openMap();
		DrawerFragment drawer = (DrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor("contacts", () -> drawer.getListAdapter() != null);
		ListAdapter contacts = drawer.getListAdapter();
		// One contact plus the row for all contacts.
		assertEquals(2, contacts.getCount());
		shadowOf(main).clickMenuItem(R.id.menuAmigos);
		// Twenty frames of 50 ms give the drawer about one second to finish sliding open.
		for (int frame = 0; frame < 20; frame++) {
			// The frames that the host draws move the drawer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			DrawerFragment.mDrawerLayout.computeScroll();
		}
		assertTrue(DrawerFragment.mDrawerLayout.isDrawerOpen(DrawerFragment.mDrawerList));

		View row = contacts.getView(0, null, DrawerFragment.mDrawerList);
		assertEquals("Bruno Lima", ((TextView) row.findViewById(R.id.text_nm_contato)).getText().toString());
		// The second row is the all-contacts entry.
		assertEquals(string(R.string.lblTodosContatos), ((TextView) contacts.getView(1, null, DrawerFragment.mDrawerList)
				.findViewById(R.id.text_nm_contato)).getText().toString());

		row.performClick();
		// The contact's first action sends mail through a chooser whose wrapped intent carries the
		// contact's address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("bruno@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		row.performClick();
		// The second action deletes the contact, both from the list and from the user's data on
		// the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForDialog(string(R.string.msgDeletarSucesso));
		assertEquals(1, contacts.getCount());
		assertFalse(ask("ana@example.com", "/User/getMyData.json").contains("Bruno"));
	}

	@Test
	public void mapWithoutALocationPermissionStillShowsTheAlarms() {
		login("ana@example.com", "senha123");
		// Both location permissions are denied, so the map has no position of its own.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		// As a contact's profile goes back to the map, which asks for no permission.
		ActivityController<FragmentChangeActivity> screen = Robolectric.buildActivity(FragmentChangeActivity.class,
				new Intent(app, FragmentChangeActivity.class).putExtra("openMap", true)).setup();
		waitFor("alarm marker", () -> alarmMarker(screen.get().findViewById(R.id.fragMap)) != null);
		// Pausing the extra activity stops it before the test ends.
		screen.pause();
	}

	private FragmentChangeActivity openMap() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutMapa).performClick();
		waitFor("alarm marker", () -> alarmMarker(main.findViewById(R.id.fragMap)) != null);
		return main;
	}

	/**
	 * String.valueOf turns a missing description into "null", so unmarked children are skipped;
	 * returns null when no marker matches.
	 */
	private static View alarmMarker(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++) {
			if (String.valueOf(map.getChildAt(i).getContentDescription()).startsWith("Pânico - Bruno Lima;")) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Polyline> lines() {
		try {
			// The field is static, so it is read with a null target; any reflection failure fails
			// the test.
			Field lines = RotaAsyncTask.class.getDeclaredField("oldPolylines");
			lines.setAccessible(true);
			return (List<Polyline>) lines.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
