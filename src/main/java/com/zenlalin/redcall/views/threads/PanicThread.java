/*
 * Sends a panic alert carrying the given location to the account's detail base URL on a worker
 * thread. It posts the reply parsed as a Retorno, or the raw reply string if anything throws.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.bean.Retorno;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

public class PanicThread implements Runnable {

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
	public PanicThread(Handler handler, UsuarioLogin usuario, Local local) {
		this.handler = handler;
		this.usuario = usuario;
		this.local = local;
	}

	@Override
	public void run() {
		Message message = this.handler.obtainMessage();

		String resposta = null;
		
		try {
			 Looper.prepare();

			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
				
			// The coordinates are concatenated in Java's default double form, for example
			// "location.latitude=-23.5&location.longitude=-46.6", and are not URL-encoded.
			String parametros =	"location.latitude=" + local.getLatitude()+
								"&location.longitude=" + local.getLongitude();

			String URL = this.usuario.getDetail() + "/Event/alertPanic.json";

			resposta = connectionManager.callWebService(this.usuario, URL, parametros);
			
			Retorno retorno = new Gson().fromJson(resposta, Retorno.class);
			message.obj = retorno;
			
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = resposta;
		} finally {
			// The message is sent from finally, so the Handler gets exactly one message even when
			// parsing fails.
			this.handler.sendMessage(message);
		}
		
	}
}
