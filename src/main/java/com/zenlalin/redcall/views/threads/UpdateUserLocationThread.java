/*
 * Sends the given latitude and longitude to the account's detail base URL on a worker thread. It
 * posts the reply parsed as a Retorno, or the raw reply string on any exception. The outer
 * try/finally guarantees a message is sent even if the catch block itself throws.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.bean.Retorno;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

public class UpdateUserLocationThread implements Runnable {

	private final Handler handler;
	private final UsuarioLogin usuario;
	private final Local local;
	/**
	 * Construtor
	 * 
	 * @param handler
	 * @param usuario
	 * @param local
	 */
	public UpdateUserLocationThread(Handler handler, UsuarioLogin usuario, Local local) {
		this.handler = handler;
		this.usuario = usuario;
		this.local = local;
	}

	@Override
	public void run() {
		Message message = this.handler.obtainMessage();
		String resposta = null;
		
		try {
			try {
				Looper.prepare();

				HttpConnectionManager connectionManager = new HttpConnectionManager();

				// Coordinates use Java's default double formatting and are not URL-encoded, for
				// example "latitude=-23.5&longitude=-46.6".
				String parametros =  "latitude=" + local.getLatitude() + "&longitude=" + local.getLongitude();
				String URL = this.usuario.getDetail() + "/UserLocation/update.json";

				resposta = connectionManager.callWebService(this.usuario, URL,	parametros);
				// The log runs after the call returns, so a failing call skips it.
				Log.d("UpdateUser", "Post : " + this.usuario.getDetail() + "/UserLocation/update.json?" + parametros);
				Retorno retorno = new Gson().fromJson(resposta, Retorno.class);
				message.obj = retorno;

			} catch (Exception e) {
				e.printStackTrace();
				message.obj = resposta;
			}
		} finally {
			this.handler.sendMessage(message);
		}
	}
}
