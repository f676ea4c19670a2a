/*
 * Counts down before a panic alert is sent. Each tick writes the whole seconds left into a
 * TextView. When time runs out, the dialog is closed, a progress indicator is shown and a
 * CoordinateThread is started to find the device's position. That thread reports back through
 * handlerCoordinate, which starts a PanicThread that reports to the caller's handler.
 */
package com.zenlalin.redcall.views.control;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.threads.CoordinateThread;
import com.zenlalin.redcall.views.threads.PanicThread;
import com.zenlalin.redcall.views.util.Utils;

public class PanicTimer extends CountDownTimer {

    private Dialog dialog;
    private TextView countText;
    private Handler handlerPanic;
    private Context context;
    private UsuarioLogin usuario;

    public PanicTimer(long millisInFuture, long countDownInterval, Dialog dialog,
            TextView countText, Handler handler, Context context, UsuarioLogin usuario) {
        super(millisInFuture, countDownInterval);
        this.dialog = dialog;
        this.countText = countText;
        this.handlerPanic = handler;
        this.context = context;
        this.usuario = usuario;
    }

    /**
     * Built with the no-argument Handler constructor while the timer is constructed, so it runs on
     * the constructing thread's Looper. An Integer message means no position, which becomes
     * 0.0/0.0 so the alert is still sent.
     */
    private Handler handlerCoordinate = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                Local local = null;
                
                if(msg.obj instanceof Integer){
                    local = new Local();
                    local.setLatitude("0.0");
                    local.setLongitude("0.0");
                }else{
                    local = (Local) msg.obj;
                }

                PanicThread thread = new PanicThread(handlerPanic, usuario, local);
                Thread t = new Thread(thread);
                t.start();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onFinish() {
        dialog.dismiss();

        Utils.progressShow(context);
        CoordinateThread coordenadaThread = new CoordinateThread(context, handlerCoordinate);
        Thread t = new Thread(coordenadaThread);
        t.start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates: 4999 ms left shows "4".
        countText.setText(millisUntilFinished / 1000 + "");
    }

}
