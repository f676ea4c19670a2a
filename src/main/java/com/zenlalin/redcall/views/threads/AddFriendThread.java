/*
 * Sends a friend request for the given email with a message, as a runnable meant for a worker
 * thread. The reply is parsed into a UsuarioLogin, which takes the caller's login, password and
 * detail. It is sent to the handler in a finally block, so the handler always gets one message.
 * After a failure that message holds the raw response, or null if no response arrived.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.net.URLEncoder;

public class AddFriendThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	private String email;
	private String message;
	
	public AddFriendThread(Handler handler, UsuarioLogin usuario, String email, String message) {
		this.handler = handler;
		this.usuario = usuario;
		this.email = email;
		this.message = message;
	}
	
	@Override
	public void run() {
		// Obtained before the try, so the finally block always has a message to send.
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			// Looper.prepare throws if this thread already has a Looper, which a newly created
			// Thread does not.
			Looper.prepare();
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
			String operation = "/Request/save.json";
			// The user's detail value serves as the base URL, and the operation path is appended
			// to it.
			String url = usuario.getDetail() + operation;
			// The email and the message are URL-encoded, as ISO-8859-1.
			String mes = URLEncoder.encode(message, "ISO-8859-1");
			String params = "requestedUserEmail=" + URLEncoder.encode(email, "ISO-8859-1") + "&message=" + mes;
			
			response = connectionManager.callWebService(usuario, url, params);
			
			UsuarioLogin resultado = new Gson().fromJson(response, UsuarioLogin.class);
			resultado.setLogin(usuario.getLogin());
			resultado.setSenha(usuario.getSenha());
			resultado.setDetail(usuario.getDetail());
			
			// This phrase anywhere in the raw reply replaces whatever key the server sent.
			if (response.contains("No row with the given identifier exists")) {
				resultado.setKey("No row with the given identifier exists");
			}
			
			msg.obj = resultado;
		} catch (Exception e) {
			e.printStackTrace();
			// Null if the call itself failed, or the raw text if parsing or copying failed.
			msg.obj = response;
		} finally {
			handler.sendMessage(msg);
		}
		
	}

}
