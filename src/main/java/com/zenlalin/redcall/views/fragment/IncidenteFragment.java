/*
 * A screen for sending an incident, where the user picks a help cause from a dialog list and types
 * a description. onActivityCreated shows a progress dialog and starts an IncidenteThread with
 * isSend false and the stored user; handlerIncidentes keeps a List reply as helpMeCauses and then
 * dismisses the progress. When isSend is true the handler reads a UsuarioLogin result instead,
 * clearing the form on "success" or showing a login error. The send item of
 * FragmentChangeActivity.menu is enabled when a cause is picked and disabled again after a
 * successful send.
 */
package com.zenlalin.redcall.views.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.HelpMeCause;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.ControleCoordenadas;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.IncidenteThread;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import java.util.ArrayList;
import java.util.List;

public class IncidenteFragment extends Fragment {

	/**
	 * Public statics, so these values outlive this instance; onCreateView and onActivityCreated
	 * reassign them each time the screen is built.
	 */
	public static Button selectHelpMeCause;
	public static EditText description;
	/**
	 * Decides how handlerIncidentes reads a reply: false means the cause list load, true means the
	 * result of a send.
	 */
	public static boolean isSend;
	/**
	 * Starts empty in onActivityCreated and is replaced by the List the load returns; until then a
	 * tap on the button reports that there are no causes.
	 */
	public static List<HelpMeCause> helpMeCauses;
		
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_incidente, container, false);
		
		getActivity().getWindow().setSoftInputMode(6);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
							
		selectHelpMeCause = (Button) v.findViewById(R.id.btnEscolher);
		registerForContextMenu(selectHelpMeCause);
					
		description = (EditText) v.findViewById(R.id.txtDescricaoHelp);
		
		description.requestFocus();
							
		ControleCoordenadas controleCoordenadas = new ControleCoordenadas(getActivity());
		controleCoordenadas.getCoordinates();
				
		// Runs on every focus change, gained or lost, and forces the keyboard for whichever view
		// holds focus at that moment.
		description.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {	        	
	        	InputMethodManager mgr = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
	            mgr.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	        }
	    });
				
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    // The progress dialog opened here is closed at the end of handlerIncidentes once a reply
	    // arrives.
	    Utils.progressShow(getActivity());
	    
	    helpMeCauses = new ArrayList<HelpMeCause>();
	    
	    isSend = false;
	    
	    // Starts the load with isSend false, which is how the handler will read the reply;
	    // getUsuario queries the database on the calling thread before the new thread starts.
	    IncidenteThread incidenteThread = new IncidenteThread(handlerIncidentes, getUsuario(), isSend, null);
	    new Thread(incidenteThread).start();
	    
	    selectHelpMeCause.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Labels are the causes' descriptions in list order, so dialog row n is
				// helpMeCauses entry n; with three causes the dialog shows three rows, and tapping
				// the second writes its description to the button.
				List<String> item = new ArrayList<String>();
				
				if(helpMeCauses == null){
					Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title),
								     getActivity().getString(R.string.msgSemConexao));
					
				}else if(helpMeCauses.isEmpty()){
					Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title),
								     getActivity().getString(R.string.msgNoHelpMeCauses));	
				}else{
					for(int i = 0; i < helpMeCauses.size(); i++){
						item.add(helpMeCauses.get(i).getDescription());
					}
					
					final CharSequence[] itemsLog = item.toArray(new CharSequence[item.size()]);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("").setItems(itemsLog, new DialogInterface.OnClickListener() {
						
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface arg0, int which) {
							
							try {
								AlertDialog a = (AlertDialog) arg0;
								Object curItem = a.getListView().getAdapter().getItem(which);
								
								// The adapter item is the label that was shown, so the button text
								// becomes the chosen cause's description.
								selectHelpMeCause.setText(curItem.toString());
								
						        // The button text is already set before this line, so if the
						        // static menu is null or lacks menuEnviar the exception is printed
						        // and the chosen cause stays shown.
						        FragmentChangeActivity.menu.findItem(R.id.menuEnviar).setEnabled(true);
								
							} catch (Exception e) {
								
								e.printStackTrace();
								
							}
						}
					});
					builder.create();
					builder.show();
				}
				
			}
		});
	    
	}
	
	/**
	 * Opens the database on each call; returns null when no login row is stored.
	 */
	public UsuarioLogin getUsuario(){
		UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(getActivity());
		return usuarioLoginDao.getUsuarioLogin();
	}
	    
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs this fragment.
	 */
	private Handler handlerIncidentes = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
			
			// A reply that comes after the user left this screen has no screen to show it on.
			if (getActivity() == null)
				return;
			if(!Utils.conexaoInternet(getActivity())){
				Utils.progressDismiss();
									
				Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title),
						     getString(R.string.msgSemConexao), false);
				
			}else{	
			
				if(isSend){
					// In send mode obj is cast to UsuarioLogin, and a null obj is shown as a lost
					// connection.
					UsuarioLogin ul = (UsuarioLogin) msg.obj;
					
					if(ul != null){
						// success clears the description, restores the button's default label and
						// disables the send item until a new cause is picked; password_invalid,
						// email_not_found and keys containing bad_credentials share the
						// invalid-login toast; any other key goes to checkActiveAccount.
						if("success".equals(ul.getKey())){
							
							Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title),
									     getActivity().getString(R.string.msgHelpMeSucesso));
							
							description.setText("");								
							selectHelpMeCause.setText(getActivity().getString(R.string.lblIncidentes));
							
					        FragmentChangeActivity.menu.findItem(R.id.menuEnviar).setEnabled(false);
							
						}else if("password_invalid".equals(ul.getKey())){
							Utils.progressDismiss();
							
							Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
							
						}else if("email_not_found".equals(ul.getKey())){
							Utils.progressDismiss();
							
							Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
							
						}else if(ul.getKey().contains("bad_credentials")){			
							Utils.progressDismiss();
							
							Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
							
						}else{
							Utils.checkActiveAccount(getActivity(), ul.getKey());
						}
						
					}else{
						Utils.progressDismiss();
						
						Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title),
							     		 getString(R.string.msgSemConexao));
					}
					
				}
				
				if (!isSend){
					
					// Any reply other than a List, such as an error key, goes to
					// checkActiveAccount as text, "null" when the server gave none.
					if(msg.obj instanceof List){
						// Replaces the list that the button's click listener reads, so later taps
						// offer these causes.
						helpMeCauses = (List<HelpMeCause>) msg.obj;
						
					}else{
						Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
					}
				}
				// Runs in both modes whenever there is a connection, so the load's progress dialog
				// closes even when the reply was an error key.
				Utils.progressDismiss();
			}
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Each resume puts the keyboard back onto the description field.
		Utils.forceSoftKeyboard(getActivity(), description);
	}
	
}
