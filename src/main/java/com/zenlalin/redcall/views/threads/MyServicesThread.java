/*
 * Asks the account's detail base URL which services the user has and posts one Message to the
 * Handler. Every recognised error marker is stored as the key on the caller's UsuarioLogin, which
 * is then posted; a String is never posted for these. Otherwise the "services" array is parsed
 * into a List<String>. Any exception posts the raw reply, or null if the call failed.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.util.List;

import org.json.JSONObject;

public class MyServicesThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 */
	public MyServicesThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 // Looper.prepare() throws when the thread already has a Looper, so this must run on a
			 // new thread.
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/Account/getMyServices.json";

			resposta = connectionManager.callWebService(this.usuario, URL);
			
			// Every check upper-cases both sides, so markers match in any case, and the first
			// match wins.
			if (resposta.toUpperCase().contains("SIGMA_expiration_date_reached".toUpperCase())){
				this.usuario.setKey("SIGMA_expiration_date_reached");
				message.obj = this.usuario;
			} else if (resposta.toUpperCase().contains("MYSAFETY_expiration_date_reached".toUpperCase())){
				this.usuario.setKey("MYSAFETY_expiration_date_reached");
				message.obj = this.usuario;
			} else if(resposta.toUpperCase().contains("controll_central_not_active".toUpperCase())) {
				this.usuario.setKey("controll_central_not_active");
				message.obj = this.usuario;
			} else if (resposta.toUpperCase().contains("Bad Credentials".toUpperCase())){
				this.usuario.setKey("password_invalid");
				message.obj = this.usuario;
			}else if (resposta.toUpperCase().contains("account_mysafety_not_active".toUpperCase())){
				this.usuario.setKey("account_mysafety_not_active");
				message.obj = this.usuario;
			
			}else if (resposta.toUpperCase().contains("mysafety_not_active".toUpperCase())){
				this.usuario.setKey("mysafety_not_active");
				message.obj = this.usuario;
			}else {
				Gson gson = new Gson();
				JSONObject jo = new JSONObject(resposta);
				List<String> listServices  = gson.fromJson(jo.getString("services"),new TypeToken<List<String>>() {}.getType());
				message.obj = listServices;	

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
