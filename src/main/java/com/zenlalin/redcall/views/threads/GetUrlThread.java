package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;
import com.zenlalin.redcall.views.util.Constantes;

import java.net.URLEncoder;

/**
 * Looks up the account by email on the fixed Constantes.URL_ZENLALIN service. The handler receives
 * the parsed reply, or the raw response on failure.
 */
public class GetUrlThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	
	public GetUrlThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			Looper.prepare();
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
			// The email is URL-encoded as UTF-8, so '+' and '&' reach the server as typed.
			String params = "email=" + URLEncoder.encode(usuario.getLogin(), "UTF-8");
			String url = Constantes.URL_ZENLALIN + "/get.json";
			
			response = connectionManager.callWebService(usuario, url, params);
			
			UsuarioLogin resultado = new Gson().fromJson(response, UsuarioLogin.class);
			// Detail is not copied here, so the reply's own value is kept.
			resultado.setLogin(usuario.getLogin());
			resultado.setSenha(usuario.getSenha());
			
			msg.obj = resultado;
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = response;
		}
		handler.sendMessage(msg);
	}

}
