/*
 * Shows a friend's profile from the intent extras "id", "nome" and "email", and offers to delete
 * that friend from the contacts after a confirmation dialog. Long names and emails are cut short,
 * and tapping them shows the full text in a toast. The photo load and the delete request run on
 * worker threads that report back through two Handlers on the main thread: handlerFoto shows the
 * image and handlerDeleteContact reads the delete result. Up, back and a successful delete all
 * leave through segueToFragmentActivity.
 */
package com.zenlalin.redcall.views.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.DeleteContactThread;
import com.zenlalin.redcall.views.threads.FotoThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;

public class PerfilAmigoActivity extends AppCompatActivity {

	private String idAmigo;
	private String nomeAmigo;
	private String emailAmigo;
	private TextView nomeUsuario;
	private EditText emailUsuario;
	private ImageView fotoUsuario;
	private Button apagarContato;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_perfil);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.lblPerfil));

		idAmigo = getIntent().getStringExtra("id");
		nomeAmigo = getIntent().getStringExtra("nome");
		emailAmigo = getIntent().getStringExtra("email");

		// The layout's password-change button is reused here and relabelled as the delete-contact
		// button.
		apagarContato = (Button) findViewById(R.id.btnTrocarSenha);
		apagarContato.setText(getString(R.string.lblDeletarContato));

		nomeUsuario = (TextView) findViewById(R.id.nmUsuario);

		// Needs the "nome" extra, since length() is called on it. If the limit were 10, a
		// 14-character name would show its first 10 characters plus "...", and only then would a
		// tap show the full name.
		if (nomeAmigo.length() > Constantes.MAX_LENGTH_NAME) {
			nomeUsuario.setText(nomeAmigo.substring(0, Constantes.MAX_LENGTH_NAME) + "...");
			nomeUsuario.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(PerfilAmigoActivity.this, nomeAmigo, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			nomeUsuario.setText(nomeAmigo);
		}

		emailUsuario = (EditText) findViewById(R.id.nmEmailUsuario);

		// Red "e-mail" label followed by the (possibly truncated) address
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		SpannableString spannableString = new SpannableString(getString(R.string.lblEmail));
		// The colour span covers exactly the label's characters, so the spaces and the address
		// appended after it keep the default colour.
		spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, getString(R.string.lblEmail).length(), 0);
		spannableStringBuilder.append(spannableString);
		spannableStringBuilder.append("   ");
		// Same rule as the name: the click listener that toasts the full address is attached only
		// when the address is cut short.
		if (emailAmigo.length() > Constantes.MAX_LENGTH_EMAIL) {
			spannableStringBuilder.append(emailAmigo.substring(0, Constantes.MAX_LENGTH_EMAIL) + "...");
			emailUsuario.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(PerfilAmigoActivity.this, emailAmigo, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			spannableStringBuilder.append(emailAmigo);
		}
		// BufferType.SPANNABLE keeps the red span on the label when the builder is placed in the
		// EditText.
		emailUsuario.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

		UsuarioLogin usuario = getUsuario();
		// The stored login user carries the friend's id for the photo request. The delete request
		// fetches the user again through getUsuario.
		usuario.setObjectId(idAmigo);
		FotoThread fotoThread = new FotoThread(handlerFoto, usuario, null, false);
		// handlerFoto was created on the main thread, so its messages are handled only after
		// onCreate returns, by which time fotoUsuario has been assigned below.
		new Thread(fotoThread).start();

		fotoUsuario = (ImageView) findViewById(R.id.fotoPerfil);
		fotoUsuario.setPadding(4, 2, 4, 2);

		apagarContato.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PerfilAmigoActivity.this);
				builder.setCancelable(true);
				// Only the positive button starts the delete; the negative button and cancelling
				// just close the dialog.
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress indicator shown here is dismissed when handlerDeleteContact
						// receives the thread's message.
						Utils.progressShow(PerfilAmigoActivity.this);
						DeleteContactThread runnable = new DeleteContactThread(handlerDeleteContact, getUsuario(),
								idAmigo);
						new Thread(runnable).start();
					}
				});
				builder.setNegativeButton(android.R.string.no, null);

				Utils.showDialog(PerfilAmigoActivity.this, builder, getString(android.R.string.dialog_alert_title),
						getString(R.string.msgExcluirContato));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up arrow is handled here; every other item goes to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			segueToFragmentActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void segueToFragmentActivity() {
		Intent intent = new Intent(PerfilAmigoActivity.this, FragmentChangeActivity.class);
		intent.putExtra("openMap", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing removes this profile from the back stack, CLEAR_TOP the main screen below it,
		// and openMap asks the next screen to show the map.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first, then the same exit as Up, so back also returns to
		// the main screen with the map requested.
		super.onBackPressed();
		segueToFragmentActivity();
	}

	/**
	 * The connectivity check comes first, so any result is reported as "no connection" while
	 * offline. A null result is reported the same way.
	 */
	private Handler handlerDeleteContact = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Utils.progressDismiss();
			if (!Utils.conexaoInternet(PerfilAmigoActivity.this)) {
				Utils.showDialog(PerfilAmigoActivity.this, null, getString(android.R.string.dialog_alert_title),
						getString(R.string.msgSemConexao), false);
			} else if (msg.obj != null) {
				if (msg.obj instanceof UsuarioLogin) {
					UsuarioLogin usuario = (UsuarioLogin) msg.obj;

					// The result is read from the returned user's key: "success" leaves the screen
					// with a success toast, and a server "no row" message shows the not-found
					// dialog. Any other key is checked for a disabled account.
					if ("success".equals(usuario.getKey())) {
						segueToFragmentActivity();
						Utils.showCustomToastSuccess(PerfilAmigoActivity.this, getString(R.string.msgDeletarSucesso));
					} else if ("No row with the given identifier exists".equals(usuario.getKey())) {
						Utils.showDialog(PerfilAmigoActivity.this, null, getString(android.R.string.dialog_alert_title),
								getString(R.string.msgEmailNEncontrado));
					} else {
						checkActiveAccount(usuario.getKey());
					}

				} else {
					// Any result that is not a UsuarioLogin is checked by its text form.
					checkActiveAccount(msg.obj.toString());
				}

			} else {
				Utils.showDialog(PerfilAmigoActivity.this, null, getString(android.R.string.dialog_alert_title),
						getString(R.string.msgSemConexao), false);
			}
		}

		private void checkActiveAccount(String msg){
			// The first code must match exactly; the others only need to appear somewhere in the
			// text. A disabled account gets a final dialog, and anything else gets the
			// delete-error toast.
			if (msg.equals("account_not_active") || msg.contains("account_mysafety_not_active")
					|| msg.contains("mysafety_not_active") || msg.contains("user_mysafety_not_active")) {
				Utils.progressDismiss();
				Utils.showFinalDialog(PerfilAmigoActivity.this, null, getString(R.string.tltSair),
						getString(R.string.msgServicoDesabilitado));
			}else{
				Utils.progressDismiss();
				Utils.showCustomToast(PerfilAmigoActivity.this, getString(R.string.msgDeletarErro));
			}
		}
	};

	private Handler handlerFoto = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Any result that is not a Bitmap is ignored, so the view keeps whatever image the
			// layout gave it.
			if (msg.obj instanceof Bitmap) {
				fotoUsuario.setImageBitmap((Bitmap) msg.obj);
				fotoUsuario.invalidate();
			}
		};
	};

	/**
	 * Builds a new DAO on each call and returns the stored logged-in user that both background
	 * requests need.
	 */
	public UsuarioLogin getUsuario() {
		UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(PerfilAmigoActivity.this);
		return usuarioLoginDao.getUsuarioLogin();
	}
}
