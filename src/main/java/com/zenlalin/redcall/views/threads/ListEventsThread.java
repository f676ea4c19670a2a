/*
 * Fetches the user's event history from the account's detail base URL on a worker thread and posts
 * one Message to the Handler. The message object is an error-marker String when the reply contains
 * a known marker, otherwise the "listaHistory" array parsed into a List<Event>. On any exception
 * it is the raw reply, which is null if the call failed before answering.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlalin.redcall.views.bean.Event;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.util.List;

import org.json.JSONObject;

public class ListEventsThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 */
	public ListEventsThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 // Looper.prepare() throws on a thread that already has a Looper, which sends the null
			 // reply, so run this on a new thread each time.
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/Event/list.json";

			resposta = connectionManager.callWebService(this.usuario, URL);
			// Markers are tested in order and only the first match counts; only the last three
			// checks ignore case.
			if (resposta.contains("SIGMA_expiration_date_reached")){
				message.obj = "SIGMA_expiration_date_reached";
			} else if (resposta.contains("MYSAFETY_expiration_date_reached")){
				message.obj = "MYSAFETY_expiration_date_reached";
			} else if(resposta.toUpperCase().contains("controll_central_not_active".toUpperCase())) {
				message.obj = "controll_central_not_active";
			} else if (resposta.toUpperCase().contains("Bad Credentials".toUpperCase())){
				message.obj = "password_invalid";
			} else if (resposta.toUpperCase().contains("first_login".toUpperCase())){
				message.obj = "first_login";
			}else {
				Gson gson = new Gson();
				JSONObject jo = new JSONObject(resposta);
				// If "listaHistory" is missing, getString throws and the raw reply is posted in
				// place of the list.
				List<Event> events  = gson.fromJson(jo.getString("listaHistory"),new TypeToken<List<Event>>() {}.getType());
				message.obj = events;	

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
