/*
 * Reads one location through ControleCoordenadas and discards it, then sleeps for 30 seconds. It
 * then sends one message with a null obj, or one carrying EXCEPTION if anything failed. The
 * finally block ensures exactly one message per run.
 */
package com.zenlalin.redcall.views.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlalin.redcall.views.control.ControleCoordenadas;
import com.zenlalin.redcall.views.util.Constantes;

public class KeepAliveGPSThread implements Runnable {
	
	private Context context;
	private Handler handler;
	
	public KeepAliveGPSThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		try {
			Looper.prepare();
			ControleCoordenadas cc = new ControleCoordenadas(context);
			// The returned location is not used; only the read itself happens.
			cc.getCoordinates();
			// 30 segundos
			Thread.sleep(30000);
			
		} catch (Exception e) {
			// An interrupt during the sleep lands here, so EXCEPTION is sent at once instead of
			// after the full wait.
			e.printStackTrace();
			msg.obj = Constantes.EXCEPTION;
		} finally {
			handler.sendMessage(msg);
		}
	}

}
