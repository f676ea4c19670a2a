/*
 * Drives the contact features end to end: sending a contact request, turning down requests that
 * cannot be sent, accepting or rejecting a received request, and opening and deleting a contact
 * from its profile. Each test logs in through AppTestBase and then checks the server's own data
 * through ask, not only what the screens show. The tests expect the same starting data every time:
 * one request received by the first user and an existing contact in that user's list.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenlalin.redcall.views.adapter.ContatosAdapter;
import com.zenlalin.redcall.views.fragment.DrawerFragment;
import com.zenlalin.redcall.views.fragment.SolicitacoesFragment;
import com.zenlalin.redcall.views.view.AddFriendActivity;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;
import com.zenlalin.redcall.views.view.PerfilAmigoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class ContactsTest extends AppTestBase {

	@Test
	public void addsAContactFromTheMap() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		// The add action sits in the map section's menu, so the map section is opened first.
		main.findViewById(R.id.layoutMapa).performClick();
		// Runs the fragment change that the click queued, so the menu that is clicked next belongs
		// to the map section.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.menuAdd);
		// Built from the intent the menu click started, so the screen gets whatever extras the
		// main screen put in.
		AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		type(add, R.id.editEmail, "carla@example.com");
		type(add, R.id.editMessage, "Oi, Carla! Aceita?");
		shadowOf(add).clickMenuItem(R.id.menuConvidar);
		waitForToast(string(R.string.msgPedidoSucesso));

		// A request that succeeds closes the add screen.
		assertTrue(add.isFinishing());
		// The server side shows the request in the recipient's received list, carrying the
		// sender's name and the message exactly as typed.
		assertTrue(ask("carla@example.com", "/Request/listReceived.json").contains("\"requestorName\":\"Ana Souza\",\"message\":\"Oi, Carla! Aceita?\""));
	}

	@Test
	public void refusesRequestsThatCannotBeSent() {
		login("ana@example.com", "senha123");
		AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();

		shadowOf(add).clickMenuItem(R.id.menuConvidar);
		// Read right after the click with no wait, so the empty-field check runs on the main
		// thread before any request is sent.
		assertEquals(string(R.string.msgCampoObrigatorio), ((EditText) add.findViewById(R.id.editEmail)).getError());

		// The user's own address is refused with its own message.
		type(add, R.id.editEmail, "ana@example.com");
		shadowOf(add).clickMenuItem(R.id.menuConvidar);
		waitForDialog(string(R.string.sameEmailError));

		// An address with no account behind it gets the not-found message.
		type(add, R.id.editEmail, "ninguem@example.com");
		shadowOf(add).clickMenuItem(R.id.menuConvidar);
		waitForDialog(string(R.string.msgEmailNEncontrado));

		// An address that is already a contact is refused as existing.
		type(add, R.id.editEmail, "bruno@example.com");
		shadowOf(add).clickMenuItem(R.id.menuConvidar);
		waitForDialog(string(R.string.msgJaExistente));
		// None of the refused requests closes the screen, so the user can fix the address and try
		// again.
		assertFalse(add.isFinishing());
	}

	@Test
	public void acceptingARequestMakesBothContacts() throws Exception {
		ListAdapter requests = openRequests();
		// With no convertView a new row is inflated for the only request.
		View row = requests.getView(0, null, null);
		assertEquals("Carla Dias", ((TextView) row.findViewById(R.id.text_nm_usuario)).getText().toString());
		assertEquals("Olá, Ana!", ((TextView) row.findViewById(R.id.text_solicitacao)).getText().toString());

		row.findViewById(R.id.row_icon_accept).performClick();
		// Accepting asks for confirmation first; the positive button sends the acceptance.
		clickPositive(waitForDialog(string(R.string.msgContatoAceita)));
		// After the reload the list holds one null item, not zero items, which is how it looks
		// with no requests left.
		waitFor("list reloaded", () -> requests.getCount() == 1 && requests.getItem(0) == null);

		// Both sides now find the other's name in their own data, so the link runs both ways.
		assertTrue(ask("ana@example.com", "/User/getMyData.json").contains("Carla Dias"));
		assertTrue(ask("carla@example.com", "/User/getMyData.json").contains("Ana Souza"));
	}

	@Test
	public void rejectingARequestDropsIt() throws Exception {
		ListAdapter requests = openRequests();

		requests.getView(0, null, null).findViewById(R.id.row_icon_reject).performClick();
		waitForDialog(string(R.string.msgContatoRejeitado));

		// The exact body of an empty received list on the server.
		assertEquals("{\"requests\":[]}", ask("ana@example.com", "/Request/listReceived.json"));
		// Rejecting adds no contact.
		assertFalse(ask("ana@example.com", "/User/getMyData.json").contains("Carla Dias"));
	}

	@Test
	public void contactProfileShowsTheContactAndDeletesIt() throws Exception {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutMapa).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DrawerFragment drawer = (DrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The contact list loads in the background, so the test waits until the adapter is set.
		waitFor("contacts", () -> drawer.getListAdapter() != null);
		shadowOf(main).clickMenuItem(R.id.menuAmigos);
		// Row 0 is the existing contact; clicking it opens an options dialog, and item 2 of that
		// dialog leads to the profile.
		drawer.getListAdapter().getView(0, null, DrawerFragment.mDrawerList).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		PerfilAmigoActivity profile = Robolectric.buildActivity(PerfilAmigoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("Bruno Lima", ((TextView) profile.findViewById(R.id.nmUsuario)).getText().toString());
		assertTrue(((TextView) profile.findViewById(R.id.nmEmailUsuario)).getText().toString().endsWith("bruno@example.com"));
		// The photo arrives after the screen is built, so the test waits until the view holds a
		// decoded bitmap.
		waitFor("photo", () -> ((ImageView) profile.findViewById(R.id.fotoPerfil)).getDrawable() instanceof BitmapDrawable);

		// On this screen btnTrocarSenha asks to delete the contact, as the confirmation dialog
		// below shows.
		profile.findViewById(R.id.btnTrocarSenha).performClick();
		clickPositive(waitForDialog(string(R.string.msgExcluirContato)));
		waitForToast(string(R.string.msgDeletarSucesso));

		// After the deletion the profile starts the main screen with openMap set.
		assertTrue(shadowOf(profile).getNextStartedActivity().getBooleanExtra("openMap", false));
		assertFalse(ask("ana@example.com", "/User/getMyData.json").contains("Bruno"));

		// Back goes to the main screen below, not to a second one on top of it.
		profile.onBackPressed();
		// Masking with the flag checks only that CLEAR_TOP is set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(profile).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void anEmptyContactListShowsItsEmptyRow() {
		// Built directly with an empty list and no server. Position 0 is asked for even though the
		// list is empty, and the adapter answers with its empty row.
		View row = new ContatosAdapter(app, R.layout.custom_list_solicitacao, null, new ArrayList<>()).getView(0, null, null);

		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutListaVazia).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.layoutDados).getVisibility());
	}

	private ListAdapter openRequests() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutSolicitacao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SolicitacoesFragment fragment = (SolicitacoesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor("requests", () -> fragment.getListAdapter() != null);
		ListAdapter requests = fragment.getListAdapter();
		// The starting data gives this user exactly one pending request, and the tests that use
		// this helper rely on it.
		assertEquals(1, requests.getCount());
		return requests;
	}
}
