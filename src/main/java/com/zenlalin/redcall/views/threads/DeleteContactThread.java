/*
 * Deletes one contact by id on the server. The reply is parsed into a UsuarioLogin, and the
 * caller's login, password and detail are copied onto it. It is sent to the handler in a finally
 * block, so exactly one message is always sent. After a failure it carries the raw response, or
 * null if the call itself failed.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

public class DeleteContactThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	private String id;
	
	public DeleteContactThread(Handler handler, UsuarioLogin usuario, String id) {
		this.handler = handler;
		this.usuario = usuario;
		this.id = id;
	}
	
	@Override
	public void run() {
		// Obtained before the try, so the finally block always has a message to send.
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			Looper.prepare();
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
			String operation = "/Contact/delete.json";
			String url = usuario.getDetail() + operation;
			// The id is appended as given, without URL encoding.
			String params = "contact=" + id;
			
			response = connectionManager.callWebService(usuario, url, params);
			UsuarioLogin resultado = new Gson().fromJson(response, UsuarioLogin.class);
			resultado.setLogin(usuario.getLogin());
			resultado.setSenha(usuario.getSenha());
			resultado.setDetail(usuario.getDetail());
			
			msg.obj = resultado;
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = response;
		} finally {
			handler.sendMessage(msg);
		}
	}
}
