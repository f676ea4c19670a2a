package com.zenlalin.redcall.views.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.Solicitacao;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.threads.HandleRequestsThread;
import com.zenlalin.redcall.views.threads.ListReceivedRequestsThread;
import com.zenlalin.redcall.views.util.Utils;

import java.util.List;

/**
 * Adapter for received contact requests. An empty list is shown as a single null row, which
 * getView renders with the empty-list layout instead of request data.
 */
public class SolicitacoesAdapter extends ArrayAdapter<Solicitacao> {
	/** Contexto original */
	private Context context = null;
	/** Lista de solicitações */
	private List<Solicitacao> solicitacoes = null;
	/** Icone do botão aceitar */
	private Button acceptIcon;
	/** Icone do botão rejeitar */
	private Button rejectIcon;
	/** Campo do nome do usuário */
	private TextView txtNmUsuario;
	/** Campo da mensagem da solicitação */
	private TextView txtSolicitacao;
	/** Usuário logado */
	private UsuarioLogin usuario;
	/** Flag de aceitação da solicitação */
	private boolean isAccept;

	/** Handler que irá tratar os dados */
	private Handler handlerListReceivedRequests = new Handler() {
		// Handles the result of ListReceivedRequestsThread. The connection check runs first, so
		// without internet the message content is ignored and only the no-connection dialog is
		// shown.
		public void handleMessage(Message msg) {

			if (!Utils.conexaoInternet(context)) { // sem conexão com a internet
				Utils.progressDismiss();

				Utils.showDialog(context, null, context.getString(android.R.string.dialog_alert_title),
												context.getString(R.string.msgSemConexao), false);
			} else if (msg.obj instanceof UsuarioLogin) {
				// A UsuarioLogin here carries an error or status key. Each known error key closes
				// the progress dialog before its toast, and any other key goes to
				// Utils.checkActiveAccount.
				UsuarioLogin user = (UsuarioLogin) msg.obj;

				// verifica o erro ocorrido
				if ("password_invalid".equals(user.getKey())) { // senha inválida
					Utils.progressDismiss();
					Utils.showCustomToast(context, context.getString(R.string.msgLoginInvalido));
				} else if ("email_not_found".equals(user.getKey())) { // usuário não cadastrado
					Utils.progressDismiss();
					Utils.showCustomToast(context, context.getString(R.string.msgLoginInvalido));
				} else if (user.getKey().contains("bad_credentials")) { // falha na autenticação
					Utils.progressDismiss();
					Utils.showCustomToast(context, context.getString(R.string.msgLoginInvalido));
				} else if ("MYSAFETY_expiration_date_reached".equals(user.getKey())) { // data de expiração atingida
					Utils.progressDismiss();
					Utils.showCustomToast(context, context.getString(R.string.msgLicencaRedCallExpirada));
				} else if ("SIGMA_expiration_date_reached".equals(user.getKey())) { // data de expiração atingida
					Utils.progressDismiss();
					Utils.showCustomToast(context, context.getString(R.string.msgLicencaSigmaExpirada));
				} else { // verifica o usuário
					Utils.checkActiveAccount(context, user.getKey());
				}
			} else if (msg.obj instanceof List) { // lista de solicitações
				try {
					List<Solicitacao> listSolicitacoes = (List<Solicitacao>) msg.obj;

					// New items are appended to whatever the list already holds.
					addAll(listSolicitacoes);

					// An empty result gets the null placeholder so the empty-list row is shown.
					if (isEmpty()) {
						add(null);
					}

					notifyDataSetChanged();

					Utils.progressDismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// verifica o usuário
				Utils.checkActiveAccount(context, String.valueOf(msg.obj));
			}
		};
	};

	/** Handler que irá tratar as solicitações */
	private Handler handlerRequests = new Handler() {
		// Handles the result of accepting or rejecting a request. The list is cleared first, and
		// pressing OK on the result dialog shows progress and reloads the requests through
		// handlerListReceivedRequests.
		public void handleMessage(Message msg) {
			UsuarioLogin user = (UsuarioLogin) msg.obj;

			AlertDialog.Builder alert = new AlertDialog.Builder(context); // inicia o alerta
			alert.setCancelable(true);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.progressShow(context);

					// inicia a thread para listar as solicitações
					Runnable runnableThread = new ListReceivedRequestsThread(handlerListReceivedRequests, usuario);
					new Thread(runnableThread).start();
				}
			});

			clear();
			notifyDataSetChanged();

			// A null result, or a key other than the two handled below, only closes the progress
			// dialog and leaves the list cleared.
			if (user != null) {
				Utils.progressDismiss();

				if ("success".equals(user.getKey())) { // sucesso
					// isAccept holds the choice of the last button pressed.
					if (isAccept) { // aceita
						Utils.showDialog(context, alert, context.getString(android.R.string.dialog_alert_title),
																context.getString(R.string.msgContatoAceita));
					} else { // rejeita
						Utils.showDialog(context, alert, context.getString(android.R.string.dialog_alert_title),
																context.getString(R.string.msgContatoRejeitado));
					}
				} else if (user.getKey().contains("No row with the given identifier exists")) {
					Utils.showDialog(context, alert, context.getString(android.R.string.dialog_alert_title),
													 context.getString(R.string.msgInvalidObjectMessage));
				}
			} else {
				Utils.progressDismiss();
			}
		};
	};

	/**
	 * Construtor da classe.<br>
	 *
	 * @param context Contexto original
	 * @param layoutId Identificador do layout
	 * @param usuario Usuário logado
	 * @param solicitacoes Lista de solicitações
	 */
	public SolicitacoesAdapter(Context context, int layoutId, UsuarioLogin usuario, List<Solicitacao> solicitacoes) {
		super(context, layoutId, solicitacoes);
		this.context = context;
		this.solicitacoes = solicitacoes;
		this.usuario = usuario;

		// The placeholder goes into the caller's own list. getView indexes that same list, so its
		// positions match the adapter's.
		if (solicitacoes.isEmpty()) { // lista vazia adiciona uma linha
			solicitacoes.add(null);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) { // carrega o layout
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(R.layout.custom_row_solicitacao, null);
		}

		Solicitacao solicitacao = solicitacoes.get(position);

		RelativeLayout layoutListaVazia = (RelativeLayout) view.findViewById(R.id.layoutListaVazia);
		RelativeLayout layoutDados = (RelativeLayout) view.findViewById(R.id.layoutDados);

		if (solicitacao != null) { // lista contém solicitações
			// exibe o layout com os dados
			layoutListaVazia.setVisibility(View.GONE);
			layoutDados.setVisibility(View.VISIBLE);

			// campos
			acceptIcon = (Button) view.findViewById(R.id.row_icon_accept);
			rejectIcon = (Button) view.findViewById(R.id.row_icon_reject);
			txtNmUsuario = (TextView) view.findViewById(R.id.text_nm_usuario);
			txtSolicitacao = (TextView) view.findViewById(R.id.text_solicitacao);

			// adiciona os dados
			txtNmUsuario.setText(solicitacao.getRequestorName());
			txtSolicitacao.setText(solicitacao.getMessage());

			// listener que irá aceita a solicitação
			acceptIcon.setTag(solicitacao);
			// The item travels on the button's tag, so the listener acts on the row currently
			// bound to this possibly recycled view.
			acceptIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Solicitacao solicitacao = (Solicitacao) v.getTag(); // objeto para aceitar a solicitação

					Utils.progressShow(context);

					// Set before the thread starts, because handlerRequests reads it to choose the
					// accepted or rejected message.
					isAccept = true;

					// inicia a thread para atender a solicitação do usuário
					Runnable runnableThread = new HandleRequestsThread(handlerRequests, usuario, isAccept, solicitacao);
					new Thread(runnableThread).start();
				};
			});

			// listener que irá rejeitar a solicitação
			rejectIcon.setTag(solicitacao);
			rejectIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Solicitacao solicitacao = (Solicitacao) v.getTag(); // objeto para rejeitar a solicitação

					Utils.progressShow(context);

					isAccept = false;

					// inicia a thread para atender a solicitação do usuário
					Runnable runnableThread = new HandleRequestsThread(handlerRequests, usuario, isAccept, solicitacao);
					new Thread(runnableThread).start();
				};
			});
		} else {
			layoutListaVazia.setVisibility(View.VISIBLE);
			layoutDados.setVisibility(View.GONE);
		}

		return view;
	}
}
