/*
 * Shows the requests the user has received as a list. When the activity is created, a
 * ListReceivedRequestsThread runs on a new thread with the stored user and reports to the handler.
 * The handler tells the reply apart by type. A List becomes a SolicitacoesAdapter. A UsuarioLogin
 * carries an error key that is mapped to a toast. Anything else goes to checkActiveAccount as
 * text.
 */
package com.zenlalin.redcall.views.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import androidx.fragment.app.ListFragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.adapter.SolicitacoesAdapter;
import com.zenlalin.redcall.views.bean.Solicitacao;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.ListReceivedRequestsThread;
import com.zenlalin.redcall.views.util.Utils;

import java.util.List;

public class SolicitacoesFragment extends ListFragment{
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The network call runs off the main thread; its single result comes back through the
		// handler below.
		ListReceivedRequestsThread thread = new ListReceivedRequestsThread(handlerListReceivedRequests, getUsuario());
		new Thread(thread).start();

		// Keeps the soft keyboard hidden whenever this list is on screen.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private Handler handlerListReceivedRequests = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the user left this screen has no screen to show it on.
			if (getActivity() == null)
				return;
			if (!Utils.conexaoInternet(getActivity())) {
				// Marks the list as shown so its loading indicator is replaced even though no data
				// arrived.
				setListShown(true);
				Utils.progressDismiss();
				Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				return;
			}
			
			// A UsuarioLogin here means the server answered with a status key instead of a list.
			if (msg.obj instanceof UsuarioLogin) {
				UsuarioLogin user = (UsuarioLogin) msg.obj;
				
				if ("password_invalid".equals(user.getKey())) {
					Utils.progressDismiss();
					Utils.showCustomToast(getActivity(),
							getString(R.string.msgLoginInvalido));
				} else if ("email_not_found".equals(user.getKey())) {
					Utils.progressDismiss();
					Utils.showCustomToast(getActivity(),
							getString(R.string.msgLoginInvalido));
				} else if (user.getKey().contains("bad_credentials")) {
					Utils.progressDismiss();
					Utils.showCustomToast(getActivity(),
							getString(R.string.msgLoginInvalido));
				} else if ("MYSAFETY_expiration_date_reached".equals(user.getKey())) {
					Utils.progressDismiss();
					Utils.showCustomToast(getActivity(),
							getString(R.string.msgLicencaRedCallExpirada));
				} else if ("SIGMA_expiration_date_reached".equals(user.getKey())) {
					Utils.progressDismiss();
					Utils.showCustomToast(getActivity(),
							getString(R.string.msgLicencaSigmaExpirada));
				} else {
					// Keys not handled above go to the shared account check.
					Utils.checkActiveAccount(getActivity(), user.getKey());
				}
			} else if (msg.obj instanceof List) {
				try {
					@SuppressWarnings("unchecked")
					List<Solicitacao> list = (List<Solicitacao>) msg.obj;
					SolicitacoesAdapter adapter = new SolicitacoesAdapter(getActivity(), R.layout.custom_list_solicitacao, getUsuario(), list);
					setListAdapter(adapter);
				} catch (Exception e) {
					// On failure the stack trace is printed and the list keeps its previous
					// adapter.
					e.printStackTrace();
				}
			} else {
				Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
			}
		}
	};
		
	public UsuarioLogin getUsuario(){
		UsuarioLoginDao loginDao = new UsuarioLoginDao(getActivity());
		return loginDao.getUsuarioLogin();
	}
}
