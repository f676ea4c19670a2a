/*
 * Builds the main screen around a single panic button and handles what the panic request sends
 * back. If a customization record is stored, the logo is swapped, and the button background is
 * chosen by the master company id. When pressed with internet access, the button opens a dimmed
 * full-screen dialog and starts a PanicTimer countdown. The timer receives the dialog, the
 * countdown text view, handlerPanic, the activity and the stored user. The cancel button in that
 * dialog stops the timer. On a success reply, or one saying notifications are not active,
 * handlerPanic switches on the shared UpdateUserLocationTimerThread singleton and starts it if it
 * is not running.
 */
package com.zenlalin.redcall.views.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.Personalizado;
import com.zenlalin.redcall.views.bean.Retorno;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.PanicTimer;
import com.zenlalin.redcall.views.db.PersonalizadoDao;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.UpdateUserLocationTimerThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;

public class PrincipalFragment extends Fragment {
	
	/**
	 * Created once per view creation and reused by every press of the button, which sets its
	 * content view again each time.
	 */
	private Dialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View inflate =  inflater.inflate(R.layout.activity_principal, container , false);
		
		Button btnPanico = (Button) inflate.findViewById(R.id.btnPanico);
		
		// Created before any click, so the click listener always finds a dialog to fill and show.
		dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar);
		
		// A null record keeps the layout's default logo and button background.
		Personalizado personalizado = new PersonalizadoDao(getActivity()).getPersonalizado();
    	
		if (personalizado != null) {
			ImageView zenlalinLogo = (ImageView) inflate.findViewById(R.id.zenlalin_logo);
			zenlalinLogo.setImageResource(R.drawable.zenlalin_logo_panico_custom);
			
			// Only three ids change the button background; any other id keeps the custom logo but
			// leaves the layout's default button.
			if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_GUARDIAN)) {
				btnPanico.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_panico_guardian));
			} else if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_RADCOM)) {
				btnPanico.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_panico_radcom));
			} else if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_VIGFONE)) {
				btnPanico.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_panico_vigfone));
			}
		}
		
		btnPanico.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked before anything is shown; without it only an alert
				// appears and no countdown starts.
				if(Utils.conexaoInternet(getActivity())) {
					
					Drawable drawable = new ColorDrawable(android.graphics.Color.BLACK);
				    // setAlpha takes 0 to 255, so the black backdrop lets the screen behind show
				    // through at the level PANIC_ALPHA_BACKGROUND gives.
				    drawable.setAlpha(Constantes.PANIC_ALPHA_BACKGROUND);
					dialog.getWindow().setBackgroundDrawable(drawable);
					dialog.setContentView(R.layout.custom_panic_screen);
					dialog.setCancelable(true);
					dialog.show();
						
					// The countdown length and tick come from Constantes, and the user is read
					// fresh from the local database on each press through getUsuario.
					final PanicTimer counter = new PanicTimer(Constantes.PANIC_MILLIS_IN_FUTURE, Constantes.PANIC_COUNT_DOWN_INTERVAL, dialog,
							(TextView) dialog.findViewById(R.id.count_title),
							handlerPanic, getActivity(), getUsuario());
					
					// Looked up only after setContentView, because the dialog finds views in the
					// content set on it.
					Button cancelPanic = (Button) dialog.findViewById(R.id.btn_cancel_panic);
					cancelPanic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stopping the timer before dismissing keeps the countdown from
							// finishing after the user backed out.
							counter.cancel();
							dialog.dismiss();
						}
					});
					
					// Started last, so the cancel button is already wired when the first tick
					// arrives.
					counter.start();
					
				} else {
					Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgSemConexao));
				}
			}
		});
		return inflate;
	}

	/**
	 * Receives the panic result. A Retorno carries a server key; any other reply, or none, is
	 * passed as text to checkActiveAccount.
	 */
	private final Handler handlerPanic = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// The progress indicator is dismissed first, so it is gone even on the early
				// returns below.
				Utils.progressDismiss();
				// A reply that comes after the user left this screen has no screen to show it on.
				if (getActivity() == null)
					return;
				
				// Connectivity is checked again when the reply arrives, since it may have dropped
				// during the countdown.
				if (!Utils.conexaoInternet(getActivity())) {
					Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
					return;
				}
				
				if (msg.obj instanceof Retorno) {
					Retorno retorno = (Retorno) msg.obj;
					
					// The literal is on the left, so a null key does not throw; it falls through
					// both tests and reaches checkActiveAccount as null.
					if(!"success".equals(retorno.getKey())) {
						// An account without notifications still starts location updates, as on
						// success, but shows a different message.
						if("notifications_for_account_not_active".equals(retorno.getKey())) {
							UpdateUserLocationTimerThread.getInstance().setLocationUpdater(true);
							// A running Thread cannot be started again, so start is called only
							// when the singleton is not alive.
							if(!UpdateUserLocationTimerThread.getInstance().isAlive()) {
								UpdateUserLocationTimerThread.getInstance().start();
							}
							Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgPanicoNoNotifications));
						}
						else {
							Utils.checkActiveAccount(getActivity(), retorno.getKey());
						}
					} else {
						
						UpdateUserLocationTimerThread.getInstance().setLocationUpdater(true);
						if(!UpdateUserLocationTimerThread.getInstance().isAlive()) {
							UpdateUserLocationTimerThread.getInstance().start();
						}
						
						Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgPanicoSucesso));
					}
				} else {
					// String.valueOf turns a null reply into the text "null" before it is passed
					// on.
					Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
				}
			}
		};
		
	/**
	 * Builds a new DAO on each call and returns the login currently stored for the activity.
	 */
	public UsuarioLogin getUsuario(){
		UsuarioLoginDao loginDao = new UsuarioLoginDao(getActivity());
		return loginDao.getUsuarioLogin();
	}
}
