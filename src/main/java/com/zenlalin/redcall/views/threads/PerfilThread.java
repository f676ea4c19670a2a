package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.Usuario;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import org.json.JSONObject;

/**
 * Either uploads a profile photo (isPicture) or fetches the user's data. Posts the raw upload
 * reply, a parsed Usuario (a UsuarioLogin when the reply carries a key), or the raw response on
 * failure.
 */
public class PerfilThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	private String params;
	private boolean isPicture;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 * @param isPicture
	 * @param params
	 */
	public PerfilThread(Handler handler, UsuarioLogin usuario, boolean isPicture, String params) {
		this.handler = handler;
		this.usuario = usuario;
		this.isPicture = isPicture;
		this.params = params;
	}

	@Override
	public void run() {
		Message message = this.handler.obtainMessage();

		String resposta = null;

		try {
			Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
			if (isPicture){
				// params go to a URL ending in "user_", and the reply is passed through unparsed.
				String URL = this.usuario.getDetail() + "/UserPhoto/user_";

				resposta = connectionManager.callWebService(this.usuario, URL, this.params);
				message.obj = resposta;
			}
			
			// isPicture is fixed at construction, so exactly one of the two branches runs and one
			// request is made.
			if (!this.isPicture){
				String URL = this.usuario.getDetail() + "/User/getMyData.json";

				resposta = connectionManager.callWebService(this.usuario, URL);
				Gson gson = new Gson();
				Usuario user = gson.fromJson(resposta, Usuario.class);
				
				message.obj = new JSONObject(resposta).has("key") ? gson.fromJson(resposta, UsuarioLogin.class) : user;
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}

		this.handler.sendMessage(message);
	}
}
