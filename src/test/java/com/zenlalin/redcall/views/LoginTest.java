package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void logsInAndOpensTheMainScreen() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");

		UsuarioLogin stored = new UsuarioLoginDao(app).getUsuarioLogin();
		assertEquals("ana@example.com", stored.getLogin());
		assertEquals("http://127.0.0.1:" + server.port() + "/account/1", stored.getDetail());
		assertEquals(java.util.Arrays.asList("PANIC", "HELPME"), Constantes.services);
		assertNotNull(main.getSupportActionBar());
	}
}
