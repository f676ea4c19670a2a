package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;
import com.zenlalin.redcall.views.util.Constantes;

/**
 * Posts params to the fixed Constantes.URL_ZENLALIN base instead of the user's detail URL. Returns
 * the parsed UsuarioLogin with the caller's login and senha copied onto it.
 */
public class UpdateTokenThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	private String params;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 * @param params
	 */
	public UpdateTokenThread(Handler handler, UsuarioLogin usuario, String params) {
		this.handler = handler;
		this.usuario = usuario;
		this.params = params;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = Constantes.URL_ZENLALIN + "/update.json";

			resposta = connectionManager.callWebService(this.usuario, URL, this.params);
			
			Gson gson = new Gson();
			UsuarioLogin usuario = gson.fromJson(resposta, UsuarioLogin.class);
			usuario.setLogin(this.usuario.getLogin());
			usuario.setSenha(this.usuario.getSenha());
			
			message.obj = usuario;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Also reached when Gson yields null for an empty or null reply, through the setLogin
			// call.
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
