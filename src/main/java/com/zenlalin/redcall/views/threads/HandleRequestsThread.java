/*
 * Accepts or deletes a received request, depending on isAccept, by posting the request's id. The
 * reply is parsed into a UsuarioLogin. The caller's login, password and detail are copied onto it,
 * along with the original Solicitacao, so the handler knows which request was handled. After a
 * failure the handler gets the raw response, or null. The message is sent after the try/catch.
 */
package com.zenlalin.redcall.views.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.Solicitacao;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;

public class HandleRequestsThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	private boolean isAccept;
	private Solicitacao solicitacao;
	
	public HandleRequestsThread(Handler handler, UsuarioLogin usuario, boolean isAccept, Solicitacao solicitacao) {
		this.handler = handler;
		this.usuario = usuario;
		this.isAccept = isAccept;
		this.solicitacao = solicitacao;
	}
	
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			Looper.prepare();
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			
			String operation = null;
			// The two tests cover both values of isAccept, so operation is always set before the
			// URL is built.
			if (isAccept) {
				operation = "/Request/accept.json";
			}
			
			if (!isAccept) {
				operation = "/Request/delete.json";
			}
			
			String url = usuario.getDetail() + operation;
			// The id is appended as given, without URL encoding.
			String params = "id=" + solicitacao.getId();
			
			response = connectionManager.callWebService(usuario, url, params);
			UsuarioLogin resultado = new Gson().fromJson(response, UsuarioLogin.class);
			resultado.setLogin(usuario.getLogin());
			resultado.setSenha(usuario.getSenha());
			resultado.setDetail(usuario.getDetail());
			// Attached so the handler can, for example, update the matching row without a lookup.
			resultado.setSolicitacao(solicitacao);
			
			msg.obj = resultado;
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = response;
		}
		handler.sendMessage(msg);
	}

}
