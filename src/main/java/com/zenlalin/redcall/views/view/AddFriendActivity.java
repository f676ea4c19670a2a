/*
 * Lets the logged-in user send a friend request to another account by email, with an optional
 * message. onCreate loads the stored login into usuarioLogin, which both the menu action and the
 * email watcher compare against. The invite menu item checks connectivity, a non-empty email and
 * that the email is not the user's own login. It then shows a progress indicator and runs
 * AddFriendThread on a new thread. The thread reports back through handlerAddFriend, which
 * dismisses the progress indicator and maps the returned key to a toast or dialog.
 */
package com.zenlalin.redcall.views.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.AddFriendThread;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.util.Validator;

public class AddFriendActivity extends AppCompatActivity {

	private UsuarioLogin usuarioLogin;

	private ActionBar actionBar;

	private EditText nmEditEmail;
	private EditText nmEditMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.activity_addfriend);

			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			setTitle(getString(R.string.lblAdicionar));

			try {

				//Carrega Usuario
				usuarioLogin = getUsuario();

			} catch(Exception ex) {

				// This inner catch only logs, so a failed user lookup does not stop the views and
				// watcher below from being set up.
				Log.d("ERROR: ", ex.getMessage());
			}

			nmEditEmail = (EditText) findViewById(R.id.editEmail);
			nmEditMessage = (EditText) findViewById(R.id.editMessage);

			nmEditEmail.addTextChangedListener(new TextViewListener());

		} catch(Exception ex) {

			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_add_friend, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menuConvidar:

				if(!Utils.conexaoInternet(this))
					Utils.showDialog(this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
				else {

					if (Validator.validateNotNull(nmEditEmail, getString(R.string.msgCampoObrigatorio))) {

						// Blocks sending a request to oneself by comparing the typed email with
						// the stored login.
						if(!nmEditEmail.getText().toString().equals(this.usuarioLogin.getLogin())) {

							Utils.progressShow(this);

							// The thread receives the field texts as strings read at click time,
							// so edits made after the click do not reach the request.
							AddFriendThread threadAdicionar = new AddFriendThread(handlerAddFriend,
									this.usuarioLogin,
									nmEditEmail.getText().toString(),
									nmEditMessage.getText().toString());

							// The network call runs off the UI thread, and only the handler
							// touches views with its result.
							new Thread(threadAdicionar).start();

						} else
							Utils.showDialog(this, null, getString(android.R.string.dialog_alert_title), getString(R.string.sameEmailError), false);
					}
				}

				break;

			case android.R.id.home:

				finish();
				// Sets the exit animation for this screen after it finishes.
				overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
				break;

			default:

				return super.onOptionsItemSelected(item);
		}

		// Reached only by the handled items, so returning true marks them as consumed.
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		//Animacao
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
	}

	/**
	 * Built with the no-argument constructor during activity construction, so it binds to the main
	 * looper and handleMessage runs on the UI thread.
	 */
	private Handler handlerAddFriend = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Utils.progressDismiss();

			// A null result is shown as the no-connection dialog.
			if(msg.obj != null) {

				UsuarioLogin user = (UsuarioLogin) msg.obj;

				// The key field carries the server status string, not a credential.
				if("success".equals(user.getKey())) {

					Utils.progressDismiss();

					Utils.showCustomToastSuccess(AddFriendActivity.this, getString(R.string.msgPedidoSucesso));
					finish();
					overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
				} else if("No row with the given identifier exists".equals(user.getKey()))
					Utils.showDialog(AddFriendActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgEmailNEncontrado));
				else if("user_already_in_contacts".equals(user.getKey()))
					Utils.showDialog(AddFriendActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgJaExistente));
				else
					checkActiveAccount(user.getKey());

			} else
				Utils.showDialog(AddFriendActivity.this, null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
		}

		// Handles every status not matched above. Any of the inactive-account markers shows the
		// final dialog, and anything else shows a generic connection-error toast.
		private void checkActiveAccount(String result) {

			if(result.equals("account_not_active") || result.contains("account_mysafety_not_active") || result.contains("mysafety_not_active") || result.contains("user_mysafety_not_active")) {

				Utils.progressDismiss();
				Utils.showFinalDialog(AddFriendActivity.this, null, getString(R.string.tltSair), getString(R.string.msgServicoDesabilitado));
			}else {

				Utils.progressDismiss();
				Utils.showCustomToast(AddFriendActivity.this, getString(R.string.msgerrConexao));
			}
		}
	};

	private class TextViewListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) {

			// Typing clears an earlier validation error.
			if (s != null && s.length() > 0) {

				if (nmEditEmail.getError() != null)
					nmEditEmail.setError(null);
			}

			// Runs after the clearing step, so text equal to the own login shows the error live.
			// For example, typing the last character of one's own login first clears the error and
			// then sets it again.
			if(s.toString().equals(usuarioLogin.getLogin()))
				nmEditEmail.setError(getString(R.string.sameEmailError));
		}
	}

	public UsuarioLogin getUsuario() {

		return new UsuarioLoginDao(this).getUsuarioLogin();
	}
}
