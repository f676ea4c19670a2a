/*
 * A single background thread that, while its flag is on, waits Constantes.TIME_KEEP_ALIVE4, starts
 * a CoordinateThread with the stored context and handler, then waits Constantes.TIME_KEEP_ALIVE1,
 * and repeats. The context and handler are static and set only once, by the first
 * getInstance(context, handler) call; setLocationUpdater switches the cycle on and off from other
 * threads.
 */
package com.zenlalin.redcall.views.threads;

import android.content.Context;
import android.os.Handler;

import com.zenlalin.redcall.views.util.Constantes;

public class UpdateUserLocationTimerThread extends Thread {

	private static Context context;
	private static UpdateUserLocationTimerThread INSTANCE;
	private static Handler handler;
	/**
	 * volatile so that a value written by setLocationUpdater on another thread is seen by the run
	 * loop.
	 */
	private volatile boolean locationUpdater;

	private UpdateUserLocationTimerThread(Context context, Handler handler) {
		UpdateUserLocationTimerThread.context = context;
		UpdateUserLocationTimerThread.handler = handler;
	}

	/**
	 * Returns null until getInstance(Context, Handler) has been called once.
	 */
	public static UpdateUserLocationTimerThread getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Only the first call's context and handler are kept; later arguments are ignored.
	 */
	public static UpdateUserLocationTimerThread getInstance(Context context, Handler handler) {
		if(INSTANCE==null)
			INSTANCE = new UpdateUserLocationTimerThread(context, handler);
		return INSTANCE;
	}


	@Override
	public void run() {
		while (true) {
			if(locationUpdater){
				try {
					
					sleep(Constantes.TIME_KEEP_ALIVE4);
					CoordinateThread thread = new CoordinateThread(context, handler);
					new Thread(thread).start();
					sleep(Constantes.TIME_KEEP_ALIVE1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isLocationUpdater() {
		return locationUpdater;
	}

	public void setLocationUpdater(boolean locationUpdater) {
		this.locationUpdater = locationUpdater;
	}
	
}
