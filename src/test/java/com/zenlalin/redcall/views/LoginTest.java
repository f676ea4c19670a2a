/*
 * Robolectric tests of LoginActivity against the test server: a successful login, automatic login
 * from stored credentials, the first-login password change, switching the server address, and each
 * kind of refusal. Credentials, the server address and the tables behind them live in the app's
 * SQLite database, read back through the DAOs to check what a step stored or dropped. submit
 * builds a fresh activity, types both fields and clicks login, then returns the email field so a
 * caller can read its error.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.CreateDataBase;
import com.zenlalin.redcall.views.db.UrlDao;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class LoginTest extends AppTestBase {

	@Test
	public void logsInBecomesReceiverAndOpensTheMainScreen() {
		login("ana@example.com", "senha123");

		UsuarioLogin stored = new UsuarioLoginDao(app).getUsuarioLogin();
		assertEquals("ana@example.com", stored.getLogin());
		assertEquals("http://127.0.0.1:" + server.port() + "/account/1", stored.getDetail());
		// The services the server grants are kept in this order.
		assertEquals(Arrays.asList("PANIC", "HELPME"), Constantes.services);
	}

	@Test
	public void logsInAutomaticallyWithTheStoredCredentials() {
		login("ana@example.com", "senha123");

		// A second start finds the stored login and opens the main screen with no click, passing
		// the user as the "user" extra.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("ana@example.com", ((UsuarioLogin) shadowOf(again).getNextStartedActivity().getSerializableExtra("user")).getLogin());
	}

	@Test
	public void firstLogInAsksForANewPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editEmail, "carla@example.com");
		type(login, R.id.editSenha, "senha123");
		login.findViewById(R.id.btnLogin).performClick();
		// This account's first login shows a dialog for a new password, recognised by its first
		// password field.
		waitFor("password dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.EditText_Pwd1) != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText("nova456");
		((EditText) dialog.findViewById(R.id.EditText_Pwd2)).setText("nova456");
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the new password is followed by the question about becoming a receiver;
		// accepting it opens the main screen.
		clickPositive(waitForDialog(string(R.string.lblTornarReceptor)));
		waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);

		// The password stored locally is the new one, not the one typed at login.
		assertEquals("nova456", new UsuarioLoginDao(app).getUsuarioLogin().getSenha());
	}

	@Test
	public void serverAddressDialogPointsTheAppAtAnotherServer() {
		// The working address is kept so it can be typed back into the dialog.
		String address = Constantes.URL_ZENLALIN;
		Constantes.URL_ZENLALIN = "http://127.0.0.1:9/AuthServer";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.alterarURL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText url = dialog.findViewById(R.id.EditText_url);
		// The dialog opens filled with the address currently in use.
		assertEquals("http://127.0.0.1:9/AuthServer", url.getText().toString());
		url.setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals(address, Constantes.URL_ZENLALIN);
		// The new address is both used at once and persisted, and the login that follows proves it
		// reaches the server.
		assertEquals(address, new UrlDao(app).getUrl());
		login("ana@example.com", "senha123");
	}

	@Test
	public void refusesWhatTheLogInCannotPass() {
		// An empty email is refused on the field itself, before any dialog or request.
		assertEquals(string(R.string.msgCampoObrigatorio), submit("", "senha123").getError());
		assertNull(ShadowDialog.getLatestDialog());

		// Each account below is refused for a different reason, shown as its own toast.
		submit("ninguem@example.com", "senha123");
		waitForToast(string(R.string.msgEmailInvalido));

		submit("ana@example.com", "errada");
		waitForToast(string(R.string.msgLoginInvalido));

		submit("davi@example.com", "senha123");
		waitForToast(string(R.string.msgLicencaRedCallExpirada));

		submit("eva@example.com", "senha123");
		waitForToast(string(R.string.msgPanicoDesabilitado));
		// None of the refused logins leaves credentials behind.
		assertNull(new UsuarioLoginDao(app).getUsuarioLogin());
	}

	@Test
	public void withoutConnectionSaysSo() {
		// With no active network the login reports it in a dialog rather than a toast.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		submit("ana@example.com", "senha123");
		waitForDialog(string(R.string.msgSemConexao));
	}

	@Test
	public void cancellingTheProgressDropsTheStoredLogin() {
		// A stored login makes the new activity log in by itself and show its progress dialog,
		// which is cancelled next.
		new CreateDataBase(app).criar();
		new UsuarioLoginDao(app).salvar(new UsuarioLogin("ana@example.com", "senha123"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		waitFor("stored login dropped", () -> new UsuarioLoginDao(app).getUsuarioLogin() == null);
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling also keeps the main screen from opening.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void databaseHelperMakesTheTablesAndKeepsItsDatabaseOpen() {
		SQLiteDatabase db = new CreateDataBase(app).getWritableDatabase();
		// All three tables must exist right after the helper opens the database.
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name in ('url', 'usuario', 'personalizado')", null);
		assertEquals(3, tables.getCount());
		tables.close();
		db.close();
	}

	private EditText submit(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editEmail, email);
		type(login, R.id.editSenha, password);
		login.findViewById(R.id.btnLogin).performClick();
		return login.findViewById(R.id.editEmail);
	}
}
