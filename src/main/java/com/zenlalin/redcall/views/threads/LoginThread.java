/*
 * Logs in against the account's detail base URL on a worker thread and posts a UsuarioLogin to the
 * Handler. On a recognised error, the caller's own object is returned with its key set to a
 * marker. On success, a new object is parsed from the reply and the caller's login and senha are
 * copied onto it.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

public class LoginThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 */
	public LoginThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/login.json";

			resposta = connectionManager.callWebService(this.usuario, URL);
			// This local shadows the field, so the error branches assign this.usuario to it
			// explicitly.
			UsuarioLogin usuario;
			if (resposta.contains("SIGMA_expiration_date_reached")){
				// Error branches mutate and return the very object the caller passed in, so the
				// caller sees the marker through getKey().
				usuario = this.usuario;
				usuario.setKey("SIGMA_expiration_date_reached");
			} else if (resposta.contains("MYSAFETY_expiration_date_reached")){
				usuario = this.usuario;
				usuario.setKey("MYSAFETY_expiration_date_reached");
			} else if(resposta.contains("This request requires HTTP authentication")) {
				usuario = this.usuario;
				usuario.setKey("password_invalid");
			} else if (resposta.contains("Bad Credentials")){
				usuario = this.usuario;
				usuario.setKey("password_invalid");
			}else {
				Gson gson = new Gson();
				usuario = gson.fromJson(resposta, UsuarioLogin.class);
				usuario.setLogin(this.usuario.getLogin());
				usuario.setSenha(this.usuario.getSenha());
			}
			message.obj = usuario;
			
		} catch (Exception e) {
			// message.obj is never set on failure, so the handler receives a Message whose obj is
			// null.
			e.printStackTrace();
		}
		
		this.handler.sendMessage(message);
	}
}
