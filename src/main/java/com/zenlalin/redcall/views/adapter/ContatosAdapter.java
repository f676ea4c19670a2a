/*
 * Fills a list with one row layout per Item (contact, section or group) and shows an empty-list
 * layout when there are no items. Tapping a contact row opens a dialog that can email the contact,
 * delete it or open its profile in PerfilAmigoActivity. Deleting runs DeleteContactThread on a new
 * thread with the logged-in user from UsuarioLoginDao. Its result comes back to
 * handlerDeleteContact, which dismisses the progress indicator and shows a success or error
 * dialog. Building an adapter clears the static markers map.
 */
package com.zenlalin.redcall.views.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.Contact;
import com.zenlalin.redcall.views.bean.Item;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.DeleteContactThread;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.view.PerfilAmigoActivity;

import java.security.acl.Group;
import java.util.HashMap;
import java.util.List;

public class ContatosAdapter extends ArrayAdapter<Item> {
	
	private TextView txtNmContact;
	/**
	 * The same list object is handed to super, so removing from it changes the rows that
	 * ArrayAdapter counts.
	 */
	private List<Item> itens = null;
	
	//armazena referencias para os marcadores dos contatos
	public static HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();
	
	public ContatosAdapter(Context ctx, int txtViewResourceId,
			UsuarioLogin usuarioLogin, List<Item> objects) {
		super(ctx, txtViewResourceId, objects);
		itens = objects;
		
		if(markers != null ){
			markers.clear();
		}
	
		// An empty list gets one null entry, so the count becomes 1 and getView can draw the
		// empty-list row; this changes the caller's list.
		if (itens.isEmpty()) {
			objects.add(null);
		}
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		// The contact and group branches inflate a new view anyway, so a recycled convertView is
		// returned unchanged only for section rows.
		if (view == null) {
	         LayoutInflater vi = LayoutInflater.from(getContext());
	         view = vi.inflate(R.layout.custom_row_contato, null);
	    }
			
		try {
			
			final Item item = itens.get(position);
			
			// The null placeholder of an empty list takes the contact branch, which shows the
			// empty-list layout.
			if(item == null || item.isContact()) {
				// A null item casts without error; a non-null item reporting isContact must be a
				// Contact, or the ClassCastException is caught below.
				final Contact contato = (Contact)itens.get(position);
				
				LayoutInflater vi = LayoutInflater.from(getContext());
		        view = vi.inflate(R.layout.custom_row_contato, null);
	        
		        final RelativeLayout layoutListaVazia = (RelativeLayout) view.findViewById(R.id.layoutListaVazia);
				final RelativeLayout layoutdados = (RelativeLayout) view.findViewById(R.id.layoutDados);
				
				if(contato != null) {

					layoutListaVazia.setVisibility(View.GONE);
					layoutdados.setVisibility(View.VISIBLE);
					
					txtNmContact = (TextView) view.findViewById(R.id.text_nm_contato);
					txtNmContact.setText(contato.getName());
					
					//adiciona objeto resposponsavel por lidar com o clique para
					//deletar o contato
					view.setTag(contato);
					// The listener reads the contact back from the clicked view's tag, not from
					// the position.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Contact c = (Contact) v.getTag();
							// A row whose name equals the "all contacts" label opens no dialog.
							if(!c.getName().equals(getContext().getResources().getString(R.string.lblTodosContatos))){
								// The option order is email (label plus contact name), delete,
								// profile; the handler below matches these exact strings.
								final String[] options = {getContext().getResources().getString(R.string.lblEnviarEmail)+" "+c.getName(),getContext().getResources().getString(R.string.lblDeletarContato),getContext().getResources().getString(R.string.lblPerfil)};
								AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
								dialog.setTitle("");
								dialog.setItems(options,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int which) {
										try {
											AlertDialog aDialog = (AlertDialog) arg0;
											ListView list = aDialog.getListView();
											ListAdapter lAdapter = list.getAdapter();
											// The chosen option is found by comparing its label
											// text, not its index, so the labels must differ.
											Object itemAdapter = lAdapter.getItem(which);
											if(itemAdapter.toString().equals(getContext().getResources().getString(R.string.lblEnviarEmail)+" "+c.getName())){
												sendEmail(c.getEmail());
											}
											if(itemAdapter.toString().equals(getContext().getResources().getString(R.string.lblDeletarContato))){
												// The row is removed from the list right away,
												// before handlerDeleteContact reports the server
												// outcome.
												deleteContact(c.getId());
												itens.remove(c);
												notifyDataSetChanged();
											}
											if(itemAdapter.toString().equals(getContext().getResources().getString(R.string.lblPerfil))){
												Intent i = new Intent(getContext(), PerfilAmigoActivity.class);
												// The id is passed as a String extra.
												i.putExtra("id", String.valueOf(c.getId()));
												i.putExtra("nome", c.getName());
												i.putExtra("email", c.getEmail());
												getContext().startActivity(i);
											}
										}catch (Exception e) {
											e.printStackTrace();
										}
										  
									}
								});
								dialog.create();
								dialog.show();
							}
							
						}
					});
					
					
				} else {
					layoutListaVazia.setVisibility(View.VISIBLE);
					layoutdados.setVisibility(View.GONE);	
				}
			} else if(item.isSection()){

	        } else if(item.isGroup()) {
				// If the item is not a Group, the cast throws, the exception is caught below, and
				// the freshly inflated row is returned without a name.
				final Group group = (Group)itens.get(position);
				LayoutInflater vi = LayoutInflater.from(getContext());
		        view = vi.inflate(R.layout.custom_row_contato, null);
	        
		        final RelativeLayout layoutListaVazia = (RelativeLayout) view.findViewById(R.id.layoutListaVazia);
				final RelativeLayout layoutdados = (RelativeLayout) view.findViewById(R.id.layoutDados);
				layoutListaVazia.setVisibility(View.GONE);
				layoutdados.setVisibility(View.VISIBLE);
				
				txtNmContact = (TextView) view.findViewById(R.id.text_nm_contato);
				txtNmContact.setText(group.getName());
			}

		} catch(Exception e) {
			// On any exception the view built so far is returned.
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * With an address, the intent is typed message/rfc822 and sent through a chooser; with null,
	 * the progress indicator is dismissed and an invalid-email toast is shown.
	 */
	private void sendEmail(String email) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		if(email != null){
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
			i.setType("message/rfc822");
			getContext().startActivity(Intent.createChooser(i, getContext().getString(R.string.msgChooseApp)));
		} else {
			Utils.progressDismiss();
			Utils.showCustomToast(getContext(), getContext().getString(R.string.msgEmailInvalido));
		}
	}

	/**
	 * Built with no Looper argument, so handleMessage runs on the Looper of the thread that
	 * created the adapter.
	 */
	private Handler handlerDeleteContact = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.progressDismiss();
			if(msg.obj != null){
				UsuarioLogin user = (UsuarioLogin) msg.obj;
				// Only a UsuarioLogin whose key equals "success" counts as a deleted contact; any
				// other key, or a null msg.obj, shows the error dialog.
				if("success".equals(user.getKey())) {
					
					Utils.showDialog(getContext(), null, getContext().getString(android.R.string.dialog_alert_title), getContext().getString(R.string.msgDeletarSucesso));
				}else {
					Utils.showDialog(getContext(), null, getContext().getString(android.R.string.dialog_alert_title), getContext().getString(R.string.msgDeletarErro));
				}
			} else {
				Utils.showDialog(getContext(), null, getContext().getString(android.R.string.dialog_alert_title), getContext().getString(R.string.msgDeletarErro));
			}
		}
	};

	private void deleteContact(Integer id) {
		String contactId = id.toString();
		DeleteContactThread t = new DeleteContactThread(this.handlerDeleteContact, getUsuario(), contactId);
		// Each deletion starts its own thread, and the result reaches the UI only through
		// handlerDeleteContact.
		new Thread(t).start();
	}

	public UsuarioLogin getUsuario() {
		// The logged-in user is read from the DAO again on every call.
		UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(getContext());
		return usuarioLoginDao.getUsuarioLogin();
	}

}
