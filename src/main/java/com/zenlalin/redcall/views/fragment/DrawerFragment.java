/*
 * A list fragment that builds a navigation drawer, places a MapFragment into content_frame_drawer
 * and fills its own list with contacts. The user comes from the fragment arguments under "user"
 * and is passed both to the map and to the background contact load. onActivityCreated starts a
 * ListContatosThread and gives it handlerListContatos, whose handleMessage turns a UsuarioLogin
 * reply into an error toast and a List reply into a sorted ContatosAdapter. The map fragment sits
 * in a static field so onDestroyView can remove it again.
 */
package com.zenlalin.redcall.views.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.adapter.ContatosAdapter;
import com.zenlalin.redcall.views.bean.Contact;
import com.zenlalin.redcall.views.bean.Item;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.threads.ListContatosThread;
import com.zenlalin.redcall.views.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawerFragment extends ListFragment {

	/**
	 * Static, so these refer to the views from the most recent onCreateView of any instance;
	 * selectItem closes the drawer through them.
	 */
	public static DrawerLayout mDrawerLayout;
	public static ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static and shared by all instances; set in onCreateView and cleared in removeFragment, which
	 * does nothing while it is null.
	 */
	private static Fragment fragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    // getUsuario reads the arguments, so the thread gets null when the fragment was created
	    // without a "user" entry.
	    ListContatosThread listContatosThread = new ListContatosThread(handlerListContatos, getUsuario());
	    new Thread(listContatosThread).start();
	    
	}
	

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
				
		View v = inflater.inflate(R.layout.fragment_drawer_right, null);
		
		mDrawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) v.findViewById(android.R.id.list);
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Any tap on a row only closes the drawer; the tapped position and id are not used.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        // Both drawer callbacks below are empty; the toggle is still set as the drawer listener so
        // open and close events reach it.
        mDrawerToggle = new ActionBarDrawerToggle(
                		getActivity(),
                		mDrawerLayout,
                		R.string.drawerOpen,
                		R.string.drawerClose
                ) {

            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {

            }
        };        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // The map, carrying the user, goes into content_frame_drawer; commitAllowingStateLoss lets
        // this run after state is saved, but the change may then be lost on restore.
        fragment = new MapFragment();
	    Bundle bundle = new Bundle();
	    bundle.putSerializable("user", getUsuario());
	    fragment.setArguments(bundle);

	    FragmentManager fm = getActivity().getSupportFragmentManager();
   		FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame_drawer, fragment).commitAllowingStateLoss();
		
        return v;
	}
				
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	selectItem();
	    }
	}
	
	private void selectItem() {
        mDrawerLayout.closeDrawer(mDrawerList);
    }
		
	@Override
    public void onDestroyView() {
        // Exceptions from removing the map are printed and swallowed, so tearing down the view
        // still finishes.
        super.onDestroyView();
        
        try {        
	        removeFragment();
	        
	    } catch (Exception e) {
			e.printStackTrace();
	    }
    }
    
    /**
     * Removes the map fragment through the activity's fragment manager and clears the static
     * field, so a second call finds null and does nothing.
     */
    private void removeFragment(){
    	if(fragment != null) {
    		FragmentManager fm = getActivity().getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
    		ft.remove(fragment);
    		ft.commit();
	        fragment = null;
    	}
    }
    
    /**
     * A missing arguments bundle or a value of another type throws inside the try, and the method
     * then returns null.
     */
    public UsuarioLogin getUsuario(){
    	UsuarioLogin usuarioLogin = null;

    	try {
    		usuarioLogin = (UsuarioLogin) getArguments().getSerializable("user");
	    } catch (Exception e) {
	    }
    	
		return usuarioLogin;
	}    
	    
	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that constructs this fragment.
	 */
	private final Handler handlerListContatos = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the user left this screen has no screen to show it on.
			if (getActivity() == null)
				return;
			// Connectivity is checked again when the message arrives; without a connection the
			// message content is ignored and only the alert dialog is shown.
			if(!Utils.conexaoInternet(getActivity())){
				Utils.progressDismiss();
									
				Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title),
						     getString(R.string.msgSemConexao), false);
				
			}else{
				
				// password_invalid, email_not_found and any key containing bad_credentials share
				// the invalid-login toast, each expiration key shows its own licence message, and
				// any other key shows nothing.
				if(msg.obj instanceof UsuarioLogin){
					
					UsuarioLogin ul = (UsuarioLogin) msg.obj;
					if("password_invalid".equals(ul.getKey())){
						Utils.progressDismiss();
						
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
						
					}else if("email_not_found".equals(ul.getKey())){
						Utils.progressDismiss();
						
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
						
					}else if(ul.getKey().contains("bad_credentials")){			
						Utils.progressDismiss();
						
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
					
					}else if("MYSAFETY_expiration_date_reached".equals(ul.getKey())){
						Utils.progressDismiss();
						
						Utils.showCustomToast(getActivity(), getString(R.string.msgLicencaRedCallExpirada));
		
					}else if("SIGMA_expiration_date_reached".equals(ul.getKey())){
						Utils.progressDismiss();
								
						Utils.showCustomToast(getActivity(), getString(R.string.msgLicencaSigmaExpirada));
						
					}
					
				}else if(msg.obj instanceof List){
					try {
						List<Contact> listContatos = (List<Contact>) msg.obj;
						
						if(listContatos == null){
							listContatos = new ArrayList<Contact>();
						}
						
						// A placeholder contact with id -1 stands for all contacts; it is added to
						// the received list itself and sorted with the rest by Contact's natural
						// order, so its place in the list follows that order.
						Contact contact = new Contact();
						contact.setId(-1);
						contact.setName(getActivity().getString(R.string.lblTodosContatos));
						
						listContatos.add(contact);
						
						Collections.sort(listContatos);
						
						List<Item> listCont = new ArrayList<Item>();
						// Copied into a List of Item because ContatosAdapter takes Items; addAll
						// compiles only because Contact is an Item.
						listCont.addAll(listContatos);
						
						ContatosAdapter adapter = new ContatosAdapter(getActivity(), R.layout.custom_list_solicitacao, getUsuario(), listCont);
						setListAdapter(adapter);
					
					} catch (Exception e) {
						// Any exception while building the list ends the progress dialog and shows
						// the connection-error toast instead of a list.
						Utils.progressDismiss();
						
						Utils.showCustomToast(getActivity(), getString(R.string.msgerrConexao));
					}
				}else{
					// Neither a UsuarioLogin nor a List: the object's string form is handed to
					// checkActiveAccount.
					Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
				}
			}
		}
	};
	
}
