/*
 * Fetches the requests received by the user from the account's detail base URL on a worker thread
 * and posts one Message to the Handler. Known error markers in the reply become marker Strings.
 * Otherwise the reply is turned into a List<Solicitacao>, which may be empty. Any exception posts
 * the raw reply, or null if the call threw.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlalin.redcall.views.bean.Solicitacao;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListReceivedRequestsThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 */
	public ListReceivedRequestsThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 // Looper.prepare() fails on a thread that already owns a Looper, so each run needs a
			 // fresh thread.
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/Request/listReceived.json";

			resposta = connectionManager.callWebService(this.usuario, URL);
			// The first marker found decides the result; the expiration markers are matched
			// case-sensitively, the rest ignoring case.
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
				List<Solicitacao> requests;
				// A reply lacking the text "requests" yields an empty list rather than an
				// exception. The test is a plain substring check, so the word appearing anywhere
				// sends the reply to the JSON branch, where a missing key still throws.
				if(resposta.contains("requests")){
					JSONObject jo = new JSONObject(resposta);
					requests  = gson.fromJson(jo.getString("requests"),new TypeToken<List<Solicitacao>>() {}.getType());					
				}else{
					requests = new ArrayList<Solicitacao>();
				}
				message.obj = requests;	

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
