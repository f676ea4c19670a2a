/*
 * Posts a password change to the account's detail base URL on a worker thread. It rebuilds a
 * UsuarioLogin from the reply, carrying over login, detail and the new password taken from params.
 * Any exception, including a malformed params string, posts the raw reply instead.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.net.URLDecoder;

public class UpdatePasswordThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	private String params;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 * @param params
	 */
	public UpdatePasswordThread(Handler handler, UsuarioLogin usuario, String params) {
		this.handler = handler;
		this.usuario = usuario;
		this.params = params;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 // Looper.prepare() throws on a thread that already has a Looper, so each run needs a
			 // fresh thread.
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/User/update.json";

			resposta = connectionManager.callWebService(this.usuario, URL, this.params);
			Gson gson = new Gson();
			// If the reply is empty, Gson returns null and setLogin throws, which falls through to
			// posting the raw reply.
			UsuarioLogin usuario = gson.fromJson(resposta, UsuarioLogin.class);
			usuario.setLogin(this.usuario.getLogin());
			// params must contain "newpassword=" followed by "&oldpassword=". For example,
			// "newpassword=abc&oldpassword=xyz" stores "abc", URL-decoded. Without "newpassword=",
			// index [1] throws and the raw response is posted instead.
			usuario.setSenha(URLDecoder.decode(this.params.split("newpassword=")[1].split("&oldpassword=")[0], "UTF-8"));
			// detail is copied from the caller because later requests build their URLs from it.
			usuario.setDetail(this.usuario.getDetail());
			message.obj = usuario;
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
