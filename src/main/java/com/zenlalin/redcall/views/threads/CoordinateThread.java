/*
 * Reads one location through ControleCoordenadas and reports it to the handler. The result is a
 * Local stamped with the current time, ERRO_LONG_LAT when the location or either coordinate is
 * missing, or EXCEPTION on error. The finally block sends exactly one message.
 */
package com.zenlalin.redcall.views.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.control.ControleCoordenadas;
import com.zenlalin.redcall.views.util.Constantes;

public class CoordinateThread implements Runnable {

	private final Context context;
	private final Handler handler;

	public CoordinateThread(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		try {
			Looper.prepare();
			ControleCoordenadas cc = new ControleCoordenadas(context);

			Local local = cc.getCoordinates();

			// A location missing either coordinate counts as no location.
			if (local == null || local.getLatitude() == null
					|| local.getLongitude() == null) {
				msg.obj = Constantes.ERRO_LONG_LAT;
			} else {
				// Stamped in milliseconds since the epoch at the moment the location was obtained.
				local.setStartTimer(System.currentTimeMillis());
				msg.obj = local;
			}

		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = Constantes.EXCEPTION;
		} finally {
			handler.sendMessage(msg);
		}
	}

}
