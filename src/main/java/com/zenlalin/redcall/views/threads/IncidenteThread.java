/*
 * Works in two modes chosen by isSend. Sending posts caller-built parameters to the help-me
 * endpoint and returns a parsed UsuarioLogin carrying the caller's credentials. Listing fetches
 * the help-me causes. Known error phrases in that reply become fixed key strings; otherwise the
 * helpMeCauses field is parsed into a List of HelpMeCause. The handler tells the outcomes apart by
 * type: UsuarioLogin, String or List. After a failure it gets the raw response, or null.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlalin.redcall.views.bean.HelpMeCause;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

import java.util.List;

import org.json.JSONObject;

public class IncidenteThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	private String params;
	private boolean isSend;
	
	public IncidenteThread(Handler handler, UsuarioLogin usuario, boolean isSend, String params) {
		this.handler = handler;
		this.usuario = usuario;
		this.isSend = isSend;
		this.params = params;
	}
	
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			Looper.prepare();
			
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			Gson gson = new Gson();
			
			if (isSend) {
				String operation = "/Event/helpMe.json";
				String url = usuario.getDetail() + operation;
				
				// params is sent as the caller built it, so any encoding is the caller's job.
				response = connectionManager.callWebService(usuario, url, params);
				UsuarioLogin resultado = gson.fromJson(response, UsuarioLogin.class);
				resultado.setLogin(usuario.getLogin());
				resultado.setSenha(usuario.getSenha());
				resultado.setDetail(usuario.getDetail());
				
				msg.obj = resultado;
			}
			
			if (!isSend) {
				String operation = "/Account/listHelpMeCause.json";
				String url = usuario.getDetail() + operation;
				
				response = connectionManager.callWebService(usuario, url);
				
				// The two expiration checks are case-sensitive and the later ones ignore case.
				// Order decides the result, so a reply holding both expiration keys yields the
				// SIGMA key. For example, "BAD CREDENTIALS" maps to "password_invalid".
				if(response.contains("SIGMA_expiration_date_reached")){
					msg.obj = "SIGMA_expiration_date_reached";
				} else if(response.contains("MYSAFETY_expiration_date_reached")){
					msg.obj = "MYSAFETY_expiration_date_reached";
				} else if (response.toUpperCase().contains("controll_central_not_active".toUpperCase())) {
					msg.obj = "controll_central_not_active";
				} else if (response.toUpperCase().contains("Bad Credentials".toUpperCase())) {
					msg.obj = "password_invalid";
				} else if (response.toUpperCase().contains("first_login".toUpperCase())) {
					msg.obj = "first_login";
				} else {
					// A reply without a helpMeCauses field makes getString throw, and the catch
					// then sends the raw response.
					JSONObject json = new JSONObject(response);
					List<HelpMeCause> helpMeCauseList = gson.fromJson(json.getString("helpMeCauses"), new TypeToken<List<HelpMeCause>>(){}.getType());
					msg.obj = helpMeCauseList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = response;
		}
		handler.sendMessage(msg);
	}

}
