/*
 * Fetches the logged-in user's data from the account's detail base URL on a worker thread and
 * posts exactly one Message to the given Handler. The reply is first scanned for known error
 * markers; if none match, its "contacts" field is parsed with Gson into a List<Contact>. The
 * receiver therefore gets either a marker String, the contact list, or, on any exception, the raw
 * reply, which is null when the web call itself failed.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlalin.redcall.views.bean.Contact;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.util.List;

import org.json.JSONObject;

public class ListContatosThread implements Runnable {

	private Handler handler;
	private UsuarioLogin usuario;
	
	/**
	 * Construtor
	 * @param handler
	 * @param usuario
	 */
	public ListContatosThread(Handler handler, UsuarioLogin usuario) {
		this.handler = handler;
		this.usuario = usuario;
	}
	
	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		
		String resposta = null;
		
		try {
			 // Looper.prepare() throws if this thread already has a Looper, and the catch then
			 // posts the null reply, so each instance needs a fresh thread.
			 Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
				
			String URL = this.usuario.getDetail() + "/User/getMyData.json";

			resposta = connectionManager.callWebService(this.usuario, URL);
			// The first matching marker wins. The two expiration checks are case-sensitive, while
			// the later ones upper-case both sides, so for example "bad credentials" still maps to
			// "password_invalid".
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
				// A reply without a "contacts" key makes getString throw JSONException, and the
				// handler then receives the raw reply string instead of a list.
				List<Contact> contacts  = gson.fromJson(jo.getString("contacts"),new TypeToken<List<Contact>>() {}.getType());
				message.obj = contacts;	

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		}
		
		this.handler.sendMessage(message);
	}
}
