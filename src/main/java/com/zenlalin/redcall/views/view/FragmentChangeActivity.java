/*
 * Runs the app's main screen: a sliding side menu beside a content frame whose fragment is swapped
 * by switchContent, which can hold a swap until runtime permissions are granted and replay it from
 * onRequestPermissionsResult. Sending an incident is a chain of handlers: the send menu item
 * starts a CoordinateThread that replies to handlerCoordinate, which builds form parameters and
 * starts an IncidenteThread that answers on handlerIncidentes. A timer thread posts positions to
 * handlerCoordinatePosition, which starts UpdateUserLocationThread; its reply on
 * handlerUpdateLocation turns location updates on or off. Static fields expose the sliding menu,
 * options menu and context, and a local broadcast receiver registered between onResume and onPause
 * offers to open the map when a push arrives.
 */
package com.zenlalin.redcall.views.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zenlalin.redcall.views.FCMIntentService;
import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.adapter.ContatosAdapter;
import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.bean.Retorno;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.fragment.DrawerFragment;
import com.zenlalin.redcall.views.fragment.IncidenteFragment;
import com.zenlalin.redcall.views.fragment.MapFragment;
import com.zenlalin.redcall.views.fragment.MenuFragment;
import com.zenlalin.redcall.views.fragment.PerfilFragment;
import com.zenlalin.redcall.views.fragment.PrincipalFragment;
import com.zenlalin.redcall.views.threads.CoordinateThread;
import com.zenlalin.redcall.views.threads.IncidenteThread;
import com.zenlalin.redcall.views.threads.UpdateUserLocationThread;
import com.zenlalin.redcall.views.threads.UpdateUserLocationTimerThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * Classe base do sistema com menu deslizante.
 *
 */
public class FragmentChangeActivity extends AppCompatActivity {
	
	/**
	 * Built by createSlidingMenu during each onCreate, so the newest instance replaces any earlier
	 * one; it stays null until then.
	 */
	public static SlidingMenu sm;
	/**
	 * Set by onCreateOptionsMenu and onPrepareOptionsMenu, so it is null until the options menu is
	 * first built; controleMenu does nothing while it is null.
	 */
	public static Menu menu;
	/**
	 * Reset to true by every onCreate.
	 */
	public static boolean flag = true;
	/**
	 * The most recently created instance, assigned in onCreate right after setContentView and
	 * returned by getLastSetContext.
	 */
	public static Context ctx;
	
	/**
	 * Obtained once per instance in configureUpdateLocationThread; the handlers below flip its
	 * updater flag and start it when it is not running.
	 */
	private UpdateUserLocationTimerThread updateLocationThread;
 	private static FragmentManager manager;
	/**
	 * Pending switch kept by switchContent while a permission request is open, read back in
	 * onRequestPermissionsResult.
	 */
	private Fragment switchToFragment;
	private String switchToTitle;
	private boolean switchToToggle;
 	private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;
 	/**
 	 * Fragment last chosen as content; it is what controleMenu and onSaveInstanceState look at.
 	 */
 	private Fragment mContent;
	/**
	 * Fragment placed by the last replace transaction, used to tell when one DrawerFragment would
	 * replace another.
	 */
	private Fragment lastContent;
	/**
	 * Read from the "openMap" extra in onCreate, and also set to true when the panic screen is not
	 * offered; onPrepareOptionsMenu updates item visibility only while it is true.
	 */
	private Boolean openMap;
	private ActionBar actionBar;

	/**
	 * Returns null before any instance has run onCreate.
	 */
	public static Context getLastSetContext(){
		return ctx;
	}
	
	/**
	 * Limpa instâncias estáticas de Bitmaps
	 */
	@SuppressWarnings("static-access")
	public static void clearIntances() {
		// Empties the static bitmap and marker collections of MapFragment and ContatosAdapter; any
		// exception is printed and swallowed, so the exit dialog that calls this still goes on to
		// LoginActivity.
		try {
			if (MapFragment.bitmaps != null) {
				MapFragment.bitmaps.clear();
			}
			if (ContatosAdapter.markers != null) {
				ContatosAdapter.markers.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*Criação de Handlers e Threads*/
	private final Handler handlerIncidentes = new Handler() {
		// Reply from IncidenteThread; IncidenteFragment.isSend decides how it is read, as the
		// result of a send when true and as the list of help causes when false.
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed first, whatever the reply holds.
			Utils.progressDismiss();
			
			if (Utils.conexaoInternet(FragmentChangeActivity.this)){
				// A send reply is either a UsuarioLogin whose key names the outcome, or some other
				// object passed on to the account check.
				if (IncidenteFragment.isSend) {
					//CREDENCIAIS CORRETAS //KEY = VALOR DE RETORNO
					if (msg.obj instanceof UsuarioLogin) {
						
						UsuarioLogin usuario = (UsuarioLogin) msg.obj;
	
						if (usuario != null) {
	
							// On "success" the description is emptied, the cause label goes back
							// to the placeholder that handlerCoordinate refuses, and the send item
							// is disabled.
							if ("success".equals(usuario.getKey())) {
								
								Utils.showDialog(FragmentChangeActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgHelpMeSucesso));
								IncidenteFragment.description.setText("");
								IncidenteFragment.selectHelpMeCause.setText(getString(R.string.lblIncidentes));
								menu.findItem(R.id.menuEnviar).setEnabled(false);
	
							} else if ("password_invalid"
									.equals(usuario.getKey())) {
	
								Utils.progressDismiss();
								Utils.showCustomToast(FragmentChangeActivity.this, getString(R.string.msgLoginInvalido));
	
							} else if ("email_not_found"
									.equals(usuario.getKey())) {
	
								Utils.progressDismiss();
								Utils.showCustomToast(FragmentChangeActivity.this, getString(R.string.msgLoginInvalido));
	
							} else if (usuario.getKey().contains("bad_credentials")) {
	
								Utils.progressDismiss();
								Utils.showCustomToast(FragmentChangeActivity.this, getString(R.string.msgLoginInvalido));
								
							} else {
								
								// Every other key is handed to Utils.checkActiveAccount.
								Utils.checkActiveAccount(FragmentChangeActivity.this, usuario.getKey());
							}
	
						} else {
							
							Utils.progressDismiss();
							Utils.showCustomToast(FragmentChangeActivity.this, getString(R.string.msgAjudaErro));
						}
					} else {
	
						// A reply that is not a UsuarioLogin is passed on as its string form, "null"
						// when the server gave none.
						Utils.checkActiveAccount(FragmentChangeActivity.this, String.valueOf(msg.obj));
					}
				}
				if(!IncidenteFragment.isSend){
	
					if (msg.obj instanceof List) {
						// Stored as the cause list that handlerCoordinate searches by description
						// to find the cause id.
						IncidenteFragment.helpMeCauses = (List) msg.obj;
						
					} else {
	
						Utils.checkActiveAccount(FragmentChangeActivity.this, String.valueOf(msg.obj));
					}
				}
			} else {
				Utils.showDialog(FragmentChangeActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
			}
		}
	};
	
	/**
	 * Reply from CoordinateThread after the send item is chosen: a Local with the position, or an
	 * Integer when there is none. It checks the cause, builds the form and starts the send.
	 */
	private final Handler handlerCoordinate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			try {
				if(Utils.conexaoInternet(FragmentChangeActivity.this)){
					// The label text is cast to String; any failure in this handler lands in the
					// catch below, which also closes the progress dialog.
					String causa = (String) IncidenteFragment.selectHelpMeCause.getText();
					
					// The placeholder label means no cause was picked, so nothing is sent.
					if(causa.equals(getString(R.string.lblIncidentes))){
						Utils.progressDismiss();
						Utils.showDialog(FragmentChangeActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgHelpMeErroCausa));
	
					}else{
						String text = "";
						Local localTest;
						// An Integer reply sends the coordinates "0.0", "0.0" in place of a
						// position.
						if (msg.obj instanceof Integer) {
							localTest = new Local();
							localTest.setLatitude("0.0");
							localTest.setLongitude("0.0");
						} else {
							localTest = (Local) msg.obj;
						}
						
						// The first cause whose description equals the label gives the id; with no
						// match it stays 0.
						int id = 0;
						
						for(int i = 0; i < IncidenteFragment.helpMeCauses.size(); i++){
							if(causa.equals(IncidenteFragment.helpMeCauses.get(i).getDescription())){
								id = IncidenteFragment.helpMeCauses.get(i).getId();
								break;
							}
						}
						
						if(IncidenteFragment.description.getText() != null){
							// URLEncoder turns spaces into "+" and escapes other characters as
							// ISO-8859-1 bytes, e.g. "ajuda já" becomes "ajuda+j%E1".
							text = URLEncoder.encode(IncidenteFragment.description.getText().toString(), "ISO8859-1");
							
						}
						
						// With latitude "-23.5", longitude "-46.6", text "ajuda" and id 3 this
						// gives
						// "location.latitude=-23.5&location.longitude=-46.6&description=ajuda&helpCauseId=3";
						// the coordinates are not encoded.
						String params = "location.latitude="+localTest.getLatitude()+"&location.longitude="+localTest.getLongitude()+"&description="+text+"&helpCauseId="+id;
						
						// Set before the thread starts so that handlerIncidentes reads the reply
						// as a send result and not as the cause list.
						IncidenteFragment.isSend = true;
						IncidenteThread incidenteThread = new IncidenteThread(handlerIncidentes, getUsuario(), IncidenteFragment.isSend, params);
						new Thread(incidenteThread).start();

						// After a send the location updater is switched on, and the timer thread
						// is started if it is not running.
						updateLocationThread.setLocationUpdater(true);
						if (!updateLocationThread.isAlive()) {
							updateLocationThread.start();
						}
					}
				} else {
	
					Utils.progressDismiss();
					Utils.showDialog(FragmentChangeActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				}
			} catch (Exception e) {
				Utils.progressDismiss();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reply from UpdateUserLocationThread: "success" keeps position updates running,
	 * "event_closed" stops them, and any other key or non-Retorno reply goes to the account check.
	 */
	private final Handler handlerUpdateLocation = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.obj instanceof Retorno) {
					Retorno ret = (Retorno) msg.obj;
					
					if ("success".equals(ret.getKey())) {
						updateLocationThread.setLocationUpdater(true);
						if (!updateLocationThread.isAlive()) {
							updateLocationThread.start();
						}
						Utils.progressDismiss();
					} else if ("event_closed".equals(ret.getKey())) {
						if (updateLocationThread.isAlive()) {
							updateLocationThread.setLocationUpdater(false);
						}
						Utils.progressDismiss();
					} else {
						Utils.checkActiveAccount(FragmentChangeActivity.this, ret.getKey());
					}
				} else {
					Utils.checkActiveAccount(FragmentChangeActivity.this, msg.obj.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Receives positions from the timer thread; an Integer means no position and is dropped,
	 * otherwise UpdateUserLocationThread sends the Local and answers on handlerUpdateLocation.
	 */
	private final Handler handlerCoordinatePosition = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
	
				// This local flag hides the static field of the same name and only marks an
				// Integer reply.
				boolean flag = msg.obj instanceof Integer;
	
				if (!flag) {
	
					Local local = (Local) msg.obj;
					UpdateUserLocationThread threadLocation = new UpdateUserLocationThread(handlerUpdateLocation, getUsuario(), local);
					new Thread(threadLocation).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Order matters: the fragment manager and timer thread come first, then the extras, the menu
	 * fragment, the layout, ctx, the action bar and the sliding menu, and the start screen only
	 * after sm and actionBar exist, since switchContent uses both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the status bar visible while this screen is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				
		manager = getSupportFragmentManager();
		
		if(!flag){
			flag = true;
		}
		
		/*Carrega a timer thread de atualizacao da localizacao do usuario e recebe suas notificacoes*/
		configureUpdateLocationThread();
		
		boolean showPanic = false;
		Intent data = getIntent();
		// The launching intent must carry extras; a missing "openMap" reads as false.
		openMap = data.getExtras().getBoolean("openMap");
		
		if(!openMap){
			// When the map is opened directly, the services list from an earlier launch is reused,
			// so Constantes.services must already be non-null for the loop below.
			Constantes.services = data.getStringArrayListExtra("services");
		}
		
		// showPanic becomes true if any service entry equals "PANIC".
		for(String value : Constantes.services){
			showPanic = "PANIC".equals(value) ? true : showPanic;
		}
		
		// commit only schedules the transaction, so it runs after setContentView and
		// createSlidingMenu have built the views it targets.
		manager.beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
		setContentView(R.layout.content_frame);
		
		ctx = this;
		/*Configura o ActionBar*/
		configureActionBar();
		
		/*Configura e cria o Menu deslizante*/
		createSlidingMenu();
		
		// Start screen: the map when the intent asks for it, after a push notification, or when
		// "PANIC" is not among the services; otherwise the panic screen.
		if (mContent == null) {

			if (openMap) {
				switchContent(new DrawerFragment(), getString(R.string.lblMapa), false, false, null);
				
			} else if (FCMIntentService.receiveNotification) {
				FCMIntentService.receiveNotification = false;
				switchContent(new DrawerFragment(), getString(R.string.lblMapa), false, false, null);
				
			} else if(!showPanic) {
				openMap = true;
				switchContent(new DrawerFragment(), getString(R.string.lblMapa), false, false, null);
				
			} else {
				switchContent(new PrincipalFragment(), getString(R.string.lblPanico), false, false, null);
			}
			
			// The user goes in again as the argument of whatever fragment switchContent left in
			// mContent.
			Bundle args = new Bundle();
			args.putSerializable("user", getUsuario());
			mContent.setArguments(args);
		} else {
			
			if (FCMIntentService.receiveNotification) {
				FCMIntentService.receiveNotification = false;
				switchContent(new DrawerFragment(), getString(R.string.lblMapa), false, false, null);
			}
		}
		
		// Created last; onResume, which follows onCreate, registers it.
		mainActivityBroadcastReceiver = new MainActivityBroadcastReceiver(this);
	}
	
	@Override
	protected void onPause() {
		// Unregistering here means push dialogs only appear while this screen is in front.
		if (mainActivityBroadcastReceiver != null)
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mainActivityBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Listens for the push broadcast sent inside the app through LocalBroadcastManager.
		IntentFilter intentFilter = new IntentFilter(
				FCMIntentService.PUSH_RECEIVED_INTENT_FILTER);
		intentFilter.setPriority(1);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mainActivityBroadcastReceiver, intentFilter);
		
		super.onResume();
	}

	/**
	 * Carrega a timer thread de atualizacao da localizacao do usuario
	 */
	private void configureUpdateLocationThread() {
 
		// Runs once per instance: the timer thread comes from getInstance with
		// handlerCoordinatePosition as its target and is started only if not already running.
		if (updateLocationThread == null) {
			updateLocationThread = UpdateUserLocationTimerThread.getInstance(this, handlerCoordinatePosition);
			if (!updateLocationThread.isAlive()) {
				updateLocationThread.setLocationUpdater(true);
				updateLocationThread.start();
			}
		}
	}

	/**
	 * Configura o ActionBar
	 */
	private void configureActionBar() {
		
		// getSupportActionBar returns null when the theme has no action bar, so this screen needs
		// a theme that provides one.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
		actionBar.setTitle(getString(R.string.lblPanico));
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Configura e cria o menu deslizante
	 */
	private void createSlidingMenu() {

		/*Configura o menu deslizante*/
		sm = new SlidingMenu(this);
		// Swiping is turned off at the end, so the menu opens and closes only through sm.toggle
		// and sm.showContent in this class.
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(1);
		sm.attachToActivity(this, 1);
		sm.setMode(0);
		sm.setMenu(R.layout.menu_frame);
		sm.setSlidingEnabled(false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu is also kept in the static field so the handlers and switchContent can change
		// its items.
		getMenuInflater().inflate(R.menu.menu, menu);
		FragmentChangeActivity.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// When openMap is false the items keep whatever state they last had.
		FragmentChangeActivity.menu = menu;
		if(openMap){
			controleMenu(FragmentChangeActivity.menu, mContent);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// The keyboard is hidden through IncidenteFragment.description before the side menu
			// slides.
			case android.R.id.home:
				Utils.hideSoftKeyboard(this, IncidenteFragment.description);
				sm.toggle();
				return true;
	
			case R.id.menuEnviar:
	
				// The progress dialog shown here is closed by handlerCoordinate or, after the
				// send, by handlerIncidentes.
				if (Utils.conexaoInternet(this)) {
					Utils.progressShow(this);
					CoordinateThread hm = new CoordinateThread(this, handlerCoordinate);
					new Thread(hm).start();
				} else {
	
					Utils.showDialog(this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				}
				return true;
	
			case R.id.menuAmigos:
	
				if (Utils.conexaoInternet(this)) {
					// Toggles the friends drawer through DrawerFragment's static views, so the map
					// screen's view must already exist.
					if (DrawerFragment.mDrawerLayout.isDrawerOpen(DrawerFragment.mDrawerList)) {
						DrawerFragment.mDrawerLayout.closeDrawer(DrawerFragment.mDrawerList);
					} else {
						DrawerFragment.mDrawerLayout.openDrawer(DrawerFragment.mDrawerList);
					}
				} else {
	
					Utils.showDialog(this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				}
				return true;
	
			case R.id.menuAdd:
				if (Utils.conexaoInternet(this)) {
					segue(AddFriendActivity.class);
				} else {
					Utils.showDialog(this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				}
				return true;
	
			// Consumed without any action.
			case R.id.menuFoto:
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		// Any exception, from super or from putFragment when mContent is not attached, is ignored,
		// so the state save never fails here.
		try{
			super.onSaveInstanceState(bundle);
			FragmentManager fm = getSupportFragmentManager();
			fm.putFragment(bundle, "mContent", mContent);
		} catch(Exception e){}
		
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
    	// The stored switch is replayed only when Utils reports the permissions as granted and one
    	// is stored; a screen made again while the prompt was shown has none. Otherwise the current
    	// content stays.
    	if(Utils.onRequestPermissionsResult(this, requestCode, permissions, grantResults) && switchToFragment != null)
    		switchContent(switchToFragment, switchToTitle, switchToToggle);
    }
	
	/**
	 * Muda o fragmento visualizado
	 * @param fragment
	 */
	public void switchContent(Fragment fragment, final String title, final boolean toggle, boolean usePermission, List<String> permissions) {
		// Missing permissions store the target and open a request; the switch then happens in
		// onRequestPermissionsResult. Errors are printed and the current screen stays.
		try {
			if(usePermission){
				if(Utils.needPermissions(this, permissions)){
					switchToFragment = fragment;
					switchToTitle = title;
					switchToToggle = toggle;
					Utils.requestPermissions(this, permissions);
				} else {
					switchContent(fragment, title, toggle);
				}
			} else {
				switchContent(fragment, title, toggle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets mContent, then either replaces the content frame or reuses the DrawerFragment already
	 * shown, and ends by updating the menu items.
	 */
	private void switchContent(Fragment fragment, final String title, final boolean toggle) {
		mContent = fragment;
		
		// When a DrawerFragment replaces a DrawerFragment, no new transaction is made: the shown
		// one, lastContent, stays and is the content again.
		boolean same = mContent instanceof DrawerFragment && lastContent instanceof DrawerFragment;
            
        // A new fragment gets the stored user as "user", replaces the content frame with state
        // loss allowed so it also works after the state is saved, then the side menu closes and
        // the title changes.
        if(!same){
        	lastContent = mContent;
        	Bundle args = new Bundle();
        	args.putSerializable("user", getUsuario());
        	
        	fragment.setArguments(args);
        			
        	getSupportFragmentManager()
        		.beginTransaction()
        		.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        	
        	sm.showContent();
        	actionBar.setTitle(title);
        } else {
        	mContent = lastContent;
        	// With toggle set only the side menu moves; the title and fragment stay.
        	if(toggle){
            	sm.toggle();
            } else {
            	Bundle args = new Bundle();
            	args.putSerializable("user", getUsuario());
            	mContent.setArguments(args);
                
            	FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();  
            	
            	// Detaching and then attaching the same fragment, in two transactions since one
            	// that does both changes nothing, destroys and rebuilds its view, so it reads the
            	// fresh "user" arguments without being replaced.
            	mFragmentTransaction.detach(mContent);
            	mFragmentTransaction.commitNowAllowingStateLoss();
            	getSupportFragmentManager().beginTransaction().attach(mContent).commitAllowingStateLoss(); 
            }
        }
        
        // Nothing changes here while the static menu has not been built yet.
        controleMenu(menu, mContent);
	}
	
	
	
	/**
	 * Controle de visibilidade dos itens do menu principal (ActionBar)
	 * @param menu
	 * @param mContent
	 */
	private void controleMenu(Menu menu, Fragment mContent) {
		
		// All five items are hidden first, then shown by content type: IncidenteFragment gets the
		// send item visible but disabled, DrawerFragment gets add and friends. A missing item
		// throws and is caught, leaving the rest as they were.
		if (menu != null) {
			try {
				menu.findItem(R.id.fakeMenu).setVisible(false);
				menu.findItem(R.id.menuEnviar).setVisible(false);
				menu.findItem(R.id.menuAmigos).setVisible(false);
				menu.findItem(R.id.menuAdd).setVisible(false);
				menu.findItem(R.id.menuFoto).setVisible(false);

				if (mContent instanceof IncidenteFragment) {
					menu.findItem(R.id.menuEnviar).setVisible(true);
					menu.findItem(R.id.menuEnviar).setEnabled(false);
				}
					
				if (mContent instanceof DrawerFragment) {
					menu.findItem(R.id.menuAdd).setVisible(true);
					menu.findItem(R.id.menuAmigos).setVisible(true);
				
				} 
				
				if (mContent instanceof PerfilFragment) {
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*Renderiza dialog de saída da aplicação*/
	@Override
	public void onBackPressed() {
		
		// Back never leaves directly; it always asks first with a cancellable dialog.
		sendToLoginActivity(getString(android.R.string.dialog_alert_title), getString(R.string.msgFechar), false);
	}
	
	/**
	 * Renderiza dialog de saída
	 * @param title
	 * @param message
	 * @param inactive
	 */
	private void sendToLoginActivity(String title, String message, final boolean inactive){

		// Yes starts LoginActivity with CLEAR_TOP and the "EXIT" extra, clears the static images
		// and closes this screen; with inactive true the dialog has no No button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface iface,int idl) {
				
				Intent logins = new Intent(FragmentChangeActivity.this, LoginActivity.class);
				logins.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				logins.putExtra("EXIT", true);
				clearIntances();
				startActivity(logins);
				finish();
			}
		});
		
		if(!inactive){
			builder.setNegativeButton(getString(android.R.string.no), null);
		}
		builder.show();
	}
	
	private void segue(Class<?> classe){

		// The user travels as the "user" extra to the started screen.
		Intent it = new Intent(this, classe);
		it.putExtra("user", getUsuario());
		startActivity(it);
		
		Class<?>[] paramTypes = new Class[2];
		paramTypes[0] = Integer.TYPE;
		paramTypes[1] = Integer.TYPE;
		
		try {
			
			// overridePendingTransition is looked up on Activity and invoked right after
			// startActivity, the moment it has to run for the slide animation to apply; every
			// failure is only printed.
			Method method = Class.forName("android.app.Activity").getDeclaredMethod("overridePendingTransition", paramTypes);
			if(method != null){
				method.invoke(this, R.anim.slide_in_up, R.anim.slide_out_up);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call builds a new UsuarioLoginDao and reads the stored login again; it runs on every
	 * switch and every thread start.
	 */
	public UsuarioLogin getUsuario(){
		UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(this);
		return usuarioLoginDao.getUsuarioLogin();
	}
	
	/**
	 * Turns each push broadcast into a dialog that offers to open the map.
	 */
	public class MainActivityBroadcastReceiver extends BroadcastReceiver {
		Activity mainActivity;

		public MainActivityBroadcastReceiver(Activity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			String decoded = "";
			
			// "Ol%E1+mundo" decodes to "Olá mundo"; a missing message or a decoding error leaves
			// decoded empty and the dialog still shows.
			if (message != null) {
				try {
					decoded = URLDecoder.decode(message, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity);
			builder.setTitle(getString(android.R.string.dialog_alert_title));
			builder.setMessage(getString(R.string.msgPushReceive, decoded));
			
			builder.setNegativeButton(getString(R.string.lblNao), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			// The positive button gets its real listener in onShow, because the button exists only
			// once the dialog is shown.
			builder.setPositiveButton(getString(R.string.lblSim), null);

			final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
			alertDialog.setCancelable(true);
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// A listener set on the button itself stops the automatic dismiss, so
							// the dialog is closed by hand before the switch.
							alertDialog.dismiss();
							// If the map is already showing, switchContent reuses that
							// DrawerFragment and rebuilds its view.
							FragmentChangeActivity.this.switchContent(new DrawerFragment(), getString(R.string.lblMapa), false, false, null);
						}
					});
				}
			});
			alertDialog.show();
		}
	}
	
}
