/*
 * Drives the sign-in screen. It restores a stored login and, once location permission is granted,
 * runs a chain of background threads whose results come back through Handlers on the main thread.
 * GetUrlThread reports to handlerLogin, which starts the GPS keep-alive loop and MyServicesThread.
 * handlerMyServices stores the service list and starts LoginThread. handlerUpdates then either
 * asks for a new password on a first login, or compares the device's messaging token with the
 * stored device id before saving the login and opening FragmentChangeActivity. The fields
 * usuarioLogin, clientURL, deviceId and services carry state between these steps, so each handler
 * relies on the ones before it having filled them.
 */
package com.zenlalin.redcall.views.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.Personalizado;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.CreateDataBase;
import com.zenlalin.redcall.views.db.PersonalizadoDao;
import com.zenlalin.redcall.views.db.UrlDao;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.GetUrlThread;
import com.zenlalin.redcall.views.threads.KeepAliveGPSThread;
import com.zenlalin.redcall.views.threads.LoginThread;
import com.zenlalin.redcall.views.threads.MyServicesThread;
import com.zenlalin.redcall.views.threads.UpdatePasswordThread;
import com.zenlalin.redcall.views.threads.UpdateTokenThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.NotificationChannelRegistration;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.util.Validator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The three result handlers check connectivity and then Utils.OPERACAO_CANCELADA_PELO_USUARIO;
 * when that flag is set they delete the stored login instead of going on, so the next launch
 * starts without a saved account.
 */
public class LoginActivity extends Activity {
    /**
     * Current login. It is loaded from UsuarioLoginDao in onCreate and replaced by the form
     * contents on a button press. It is replaced again by each non-null response object in
     * handlerLogin and handlerUpdates, so later steps work with the server's copy.
     */
    private UsuarioLogin usuarioLogin;
    /**
     * Client URL taken from the detail of a success response in handlerLogin. It is written back
     * into usuarioLogin's detail before the password update and before the main screen opens,
     * because handlerUpdates reads detail as a device id.
     */
    private String clientURL;
    /**
     * Device id held by the server for this account. It is first set from objectId in handlerLogin
     * and overwritten by a non-null detail on a success in handlerUpdates; the messaging token is
     * compared against it.
     */
    private String deviceId;
    /**
     * Read from the launching intent in onCreate, defaulting to false, and forwarded unchanged to
     * the next activity.
     */
    private Boolean receiveNotification;
    /**
     * Service names from MyServicesThread; null until handlerMyServices receives a list, then
     * passed on as an extra.
     */
    private ArrayList<String> services;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Each message starts a fresh KeepAliveGPSThread that is given this same handler, so the
     * keep-alive repeats for as long as that thread keeps posting back; handlerLogin starts the
     * first run. A Handler built without a Looper binds to the creating thread, which for these
     * activity fields is the main thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handlerKeepAliveGPSThread = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            KeepAliveGPSThread keepAliveGPSThread = new KeepAliveGPSThread(LoginActivity.this, handlerKeepAliveGPSThread);

            Thread thread = new Thread(keepAliveGPSThread);
            thread.start();
        }
    };

    /**
     * Receives the GetUrlThread result, which is the first step of the chain. Only a "success" key
     * continues it; every other outcome dismisses the progress dialog and shows a toast.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handlerLogin = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (Utils.conexaoInternet(LoginActivity.this)) {

                if (!Utils.OPERACAO_CANCELADA_PELO_USUARIO) {

                    // A non-null response replaces the current login; with a null obj the else
                    // branch below reports a connection error instead.
                    if (msg.obj != null) {
                        usuarioLogin = (UsuarioLogin) msg.obj;
                    }

                    if (msg.obj != null) {

                        if ("success".equals(usuarioLogin.getKey())) {
                            // detail carries the client URL and objectId carries the device id at
                            // this step; later steps reuse these fields for other values.
                            clientURL = usuarioLogin.getDetail();
                            deviceId = usuarioLogin.getObjectId();

                            PersonalizadoDao personalizadoDao = new PersonalizadoDao(LoginActivity.this);
                            boolean isDeletar = true;
                            // Keeps a Personalizado row only for a listed company id. Example: if
                            // masterCompanyId equals one entry of Constantes.IDS_PERSONALIZADOS,
                            // that id is saved and isDeletar becomes false; if it matches none,
                            // all rows are deleted, and onCreate shows the default branding on the
                            // next launch.
                            for (Integer idCustom : Constantes.IDS_PERSONALIZADOS) {

                                if (usuarioLogin.getMasterCompanyId().equals(idCustom)) {
                                    personalizadoDao.salvar(new Personalizado(idCustom));
                                    isDeletar = false;
                                }
                            }

                            if (isDeletar) {
                                personalizadoDao.deletarAll();
                            }

                            // Second progress step; the first is taken in automaticLogin.
                            Utils.incrementProgressBy(Constantes.PERCENT);

                            // The GPS keep-alive and the service query run in parallel; only
                            // MyServicesThread moves the login on, through handlerMyServices.
                            KeepAliveGPSThread keepAliveGPSThread = new KeepAliveGPSThread(LoginActivity.this, handlerKeepAliveGPSThread);
                            Thread thread = new Thread(keepAliveGPSThread);
                            thread.start();

                            MyServicesThread myServicesThread = new MyServicesThread(handlerMyServices, usuarioLogin);
                            thread = new Thread(myServicesThread);
                            thread.start();

                        } else if ("email_not_found".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgEmailInvalido));
                        } else if ("password_invalid".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("bad_credentials")) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("account_mysafety_not_active".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgPanicoDesabilitado));
                        } else if ("mysafety_not_active".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgerrConexao));
                        }

                    } else {
                        Utils.progressDismiss();
                        Utils.showCustomToast(LoginActivity.this, getString(R.string.msgerrConexao));
                    }

                } else {
                    // On cancellation no message is shown; only the stored login is removed.
                    UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
                    usuarioLoginDao.deletarAll();
                }

            } else {
                // Offline: an alert is shown and the chain stops here.
                Utils.showDialog(LoginActivity.this, null, getString(android.R.string.dialog_alert_title),
                        getString(R.string.msgSemConexao), false);
            }
        }
    };

    /**
     * Receives the result of LoginThread. It is also handed to UpdateTokenThread and
     * UpdatePasswordThread, so whatever those threads post goes through these same key checks.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handlerUpdates = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (Utils.conexaoInternet(LoginActivity.this)) {

                if (!Utils.OPERACAO_CANCELADA_PELO_USUARIO) {

                    if (msg.obj != null) {
                        usuarioLogin = (UsuarioLogin) msg.obj;
                    }

                    if (msg.obj != null) {

                        // A first login stops the chain until the user submits a new password in
                        // passwordDialog, whose OK button starts UpdatePasswordThread.
                        if ("first_login".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();

                            passwordDialog().show();
                        } else if ("password_invalid".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("email_not_found".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("bad_credentials")) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("success".equals(usuarioLogin.getKey())) {
                            // deviceId keeps the objectId from handlerLogin unless this response
                            // carries a detail.
                            if (usuarioLogin.getDetail() != null) {
                                deviceId = usuarioLogin.getDetail();
                            }
                            // The token is fetched asynchronously. A listener added without an
                            // executor runs on the main thread, so it can show dialogs and start
                            // activities.
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // Without a token this device can't become the receiver, and
                                    // the log-in goes on as with the same token
                                    String token = task.isSuccessful() ? task.getResult() : null;

                                    // A different token means this device is not yet the receiver
                                    if (token != null && !token.equals(deviceId)) {
                                        // The dialog captures this token; its yes button sends it
                                        // to the server and its no button opens the main screen
                                        // with the login as it is.
                                        tokenDialog(token).show();
                                    } else {
                                        // Same token, or no token: the response login is stored
                                        // before the main screen opens.
                                        UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
                                        usuarioLoginDao.salvar(usuarioLogin);
                                        seguePrincipalActivity();
                                    }
                                }
                            });

                        } else if ("MYSAFETY_expiration_date_reached".equals(usuarioLogin.getKey())) {
                            // The two expiry keys each get their own licence message.
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLicencaRedCallExpirada));
                        } else if ("SIGMA_expiration_date_reached".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLicencaSigmaExpirada));
                        } else {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgerrConexao));
                        }

                    } else {
                        Utils.progressDismiss();
                        Utils.showCustomToast(LoginActivity.this, getString(R.string.msgerrConexao));
                    }

                } else {
                    UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
                    usuarioLoginDao.deletarAll();
                }

            } else {
                Utils.showDialog(LoginActivity.this, null, getString(android.R.string.dialog_alert_title),
                        getString(R.string.msgSemConexao), false);
            }
        }
    };

    /**
     * Receives the MyServicesThread result and branches on the object's type. A List continues the
     * chain, a UsuarioLogin carries an error key, null means invalid credentials, and any other
     * object is passed as text to Utils.checkActiveAccount.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handlerMyServices = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (Utils.conexaoInternet(LoginActivity.this)) {

                if (!Utils.OPERACAO_CANCELADA_PELO_USUARIO) {

                    if (msg.obj instanceof List<?>) {
                        // The service list is kept for the main screen. The third progress step
                        // follows, then LoginThread starts with the current login and reports to
                        // handlerUpdates.
                        services = (ArrayList<String>) msg.obj;
                        Utils.incrementProgressBy(Constantes.PERCENT);
                        LoginThread loginThread = new LoginThread(handlerUpdates, usuarioLogin);
                        Thread thread = new Thread(loginThread);
                        thread.start();
                    } else if (msg.obj instanceof UsuarioLogin) {

                        if ("password_invalid".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("email_not_found".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("bad_credentials".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else if ("controll_central_not_active".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgPanicoDesabilitado));
                        } else if ("account_mysafety_not_active".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgPanicoDesabilitado));
                        } else if ("mysafety_not_active".equals(((UsuarioLogin) msg.obj).getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                        } else {
                            // Keys not listed here are left to Utils.checkActiveAccount for this
                            // context.
                            Utils.checkActiveAccount(LoginActivity.this, ((UsuarioLogin) msg.obj).getKey());
                        }

                    } else if (msg.obj == null) {
                        Utils.progressDismiss();
                        Utils.showCustomToast(LoginActivity.this, getString(R.string.msgLoginInvalido));
                    } else {
                        // A result of any other type is passed as its toString text.
                        Utils.checkActiveAccount(LoginActivity.this, msg.obj.toString());
                    }

                } else {
                    UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
                    usuarioLoginDao.deletarAll();
                }

            } else {
                Utils.showDialog(LoginActivity.this, null, getString(android.R.string.dialog_alert_title),
                        getString(R.string.msgSemConexao), false);
            }
        }
    };

    /**
     * Builds the dialog that offers to register this device's token. The yes button posts a form
     * body, for example a token "a b:c" is encoded as "key=a+b%3Ac", followed by the encoded login
     * as email and mySafetyFirebase=true.
     */
    private AlertDialog.Builder tokenDialog(final String regId) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(getString(R.string.lblTornarReceptor))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String urlParameters = String.format("key=%s&email=%s&mySafetyFirebase=true", encodeParam(regId), encodeParam(usuarioLogin.getLogin()));

                        // The response goes to handlerUpdates, so its key is handled like a
                        // LoginThread result.
                        UpdateTokenThread updateTokenThread = new UpdateTokenThread(handlerUpdates, usuarioLogin, urlParameters);
                        Thread thread = new Thread(updateTokenThread);
                        thread.start();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining skips the token update and opens the main screen.
                        seguePrincipalActivity();
                    }
                });

        return builderSingle;
    }

    /**
     * Builds the change-password dialog shown on a first login. Two text watchers write any
     * mismatch into the error label, and the OK handler sends the update only when that label is
     * empty.
     */
    private AlertDialog passwordDialog() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View promptsView = li.inflate(R.layout.custom_password_dialog, null);

        final EditText password1 = (EditText) promptsView.findViewById(R.id.EditText_Pwd1);
        password1.setText("");

        final EditText password2 = (EditText) promptsView.findViewById(R.id.EditText_Pwd2);
        password2.setText("");

        final TextView error = (TextView) promptsView.findViewById(R.id.TextView_PwdProblem);

        // The old password is read from the login screen's password field, so the comparison uses
        // what was typed to log in.
        final EditText nmEditSenha = (EditText) findViewById(R.id.editSenha);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.alterarSenha));

        builderSingle.setView(promptsView);
        // Cancel only closes the dialog; the login chain stays stopped with the progress already
        // dismissed.
        builderSingle.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setCancelable(true);
        // The null listener is replaced in onShow, because getButton returns the button only after
        // the dialog is shown. The replacement keeps the dialog open when validation fails, which
        // the default auto-dismiss would not.
        builderSingle.setPositiveButton(android.R.string.ok, null);

        // Both watchers run the same check after each edit. Example: "abc" and "abd" give
        // passwordNotEqual; "abc" and "abc" with old password "abc" give passwordEqualOld; if
        // either field is empty, the label is cleared.
        password1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String strPass1 = password1.getText().toString();
                String strpass2 = password2.getText().toString();
                String strSenhaAntiga = nmEditSenha.getText().toString();

                // Clearing on an empty field means the label alone cannot block the update; the
                // Validator calls in the OK handler cover empty fields.
                if ("".equals(strPass1) || "".equals(strpass2)) {
                    error.setText("");
                } else if (!strPass1.equals(strpass2)) {
                    error.setText(getString(R.string.passwordNotEqual));
                } else {
                    if (strSenhaAntiga.equals(strpass2)) {
                        error.setText(getString(R.string.passwordEqualOld));
                    } else {
                        error.setText("");
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // Mirrors the watcher on password1, so the label is re-evaluated whichever field changed
        // last.
        password2.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String strPass1 = password1.getText().toString();
                String strpass2 = password2.getText().toString();
                String strSenhaAntiga = nmEditSenha.getText().toString();

                if ("".equals(strPass1) || "".equals(strpass2)) {
                    error.setText("");
                } else if (!strPass1.equals(strpass2)) {
                    error.setText(getString(R.string.passwordNotEqual));
                } else {
                    if (strSenhaAntiga.equals(strpass2)) {
                        error.setText(getString(R.string.passwordEqualOld));
                    } else {
                        error.setText("");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        final AlertDialog passwordDialog = builderSingle.create();

        passwordDialog.setCancelable(true);

        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Both fields must pass Validator.validateNotNull, and the error label
                        // must be empty, which the watchers guarantee only for matching passwords
                        // that differ from the old one.
                        if (Validator.validateNotNull(password1, getString(R.string.msgSenhaObrigatoria)) && Validator.validateNotNull(password2, getString(R.string.msgSenhaObrigatoria))) {

                            String senha = password2.getText().toString();
                            String senhaAntiga = nmEditSenha.getText().toString();

                            if ("".equals(error.getText().toString())) {

                                Utils.progressShow(LoginActivity.this, false, false);

                                // Both values are form-encoded; for example, a new password "a&b"
                                // is sent as "newpassword=a%26b", so an ampersand cannot split the
                                // parameters.
                                String urlParameters = String.format("newpassword=%s&oldpassword=%s", encodeParam(senha), encodeParam(senhaAntiga));
                                // Restores the client URL into detail, because the response that
                                // triggered this dialog replaced usuarioLogin, and its detail may
                                // hold something else.
                                usuarioLogin.setDetail(clientURL);
                                UpdatePasswordThread updatePasswordThread = new UpdatePasswordThread(handlerUpdates, usuarioLogin, urlParameters);
                                Thread thread = new Thread(updatePasswordThread);
                                thread.start();
                            }
                        }
                    }
                });
            }
        });

        return passwordDialog;
    }

    /**
     * Builds the dialog for editing the server base URL. It is prefilled from the stored URL and
     * saves the new value on OK, and it is returned before being shown.
     */
    private AlertDialog urlDialog() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View promptsView = li.inflate(R.layout.custom_url_dialog, null);

        final EditText url = (EditText) promptsView.findViewById(R.id.EditText_url);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setView(promptsView);
        builderSingle.setCancelable(true);
        builderSingle.setPositiveButton(android.R.string.ok, null);
        builderSingle.setTitle(getString(R.string.tltAlterarUrl));

        final AlertDialog passwordDialog = builderSingle.create();

        passwordDialog.setCancelable(true);

        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The OK handler is set in onShow, as in passwordDialog, so an empty field keeps
                // the dialog open with the validator's message.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (Validator.validateNotNull(url, getString(R.string.msgCampoObrigatorio))) {
                            saveDefaultDevURL(url.getText().toString());
                            passwordDialog.dismiss();
                        }
                    }
                });
            }
        });

        // A stored URL overrides the static default. The static is updated before the field is
        // filled, so the dialog shows the same value the app is using.
        UrlDao urlDao = new UrlDao(LoginActivity.this);
        String urlZenlalin = urlDao.getUrl();

        Constantes.URL_ZENLALIN = (urlZenlalin == null) ? Constantes.URL_ZENLALIN : urlZenlalin;
        url.setText(Constantes.URL_ZENLALIN);

        return passwordDialog;
    }

    /**
     * Form-encodes one parameter as UTF-8; spaces become "+" and reserved characters become
     * percent escapes. A null value is returned as null without encoding.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The static is updated first, so the new URL takes effect in this process at once. It is also
     * persisted so that urlDialog and later launches pick it up.
     */
    private void saveDefaultDevURL(String url) {
        Constantes.URL_ZENLALIN = url;
        UrlDao urlDao = new UrlDao(this);
        urlDao.salvar(Constantes.URL_ZENLALIN);
    }

    /**
     * Sets up the screen, restores the stored login and branding, and wires the form. If
     * permission allows, it then tries an automatic login; any exception during setup is only
     * printed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        try {
            // Window features must be requested before setContentView; the platform throws if
            // content has already been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_login);

            NotificationChannelRegistration.createNotificationChannels(this.getBaseContext());

            // Read before the EXIT check so it is set even when the screen closes at once.
            receiveNotification = getIntent().getBooleanExtra("receiveNotification", false);

            // An intent with EXIT true closes this screen before any database or UI setup.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            } else {

                // The database is created before any DAO below reads from it.
                CreateDataBase createDataBase = new CreateDataBase(LoginActivity.this);
                createDataBase.criar();

                UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(this);
                usuarioLogin = usuarioLoginDao.getUsuarioLogin();

                PersonalizadoDao personalizadoDao = new PersonalizadoDao(LoginActivity.this);
                Personalizado personalizado = personalizadoDao.getPersonalizado();


                ImageView marcaCustom = (ImageView) findViewById(R.id.marcaCustom);

                // A stored Personalizado selects the brand image by company id and shows
                // marcaCustom. An id matching none of the three constants leaves the layout's
                // image but still shows marcaCustom.
                if (personalizado != null) {

                    ImageView marca = (ImageView) findViewById(R.id.marca);

                    if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_GUARDIAN)) {
                        marca.setImageDrawable(getResources().getDrawable(R.drawable.btn_panico_guardian_normal));
                    } else if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_RADCOM)) {
                        marca.setImageDrawable(getResources().getDrawable(R.drawable.botao_panico_radcom_normal));
                    } else if (personalizado.getMasterCompanyId().equals(Constantes.ID_CUSTOM_VIGFONE)) {
                        marca.setImageDrawable(getResources().getDrawable(R.drawable.marca_login_vigfone));
                    }

                    marcaCustom.setVisibility(View.VISIBLE);
                } else {
                    marcaCustom.setVisibility(View.INVISIBLE);
                }

                DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                // The density is only logged.
                float dpi = metrics.densityDpi;

                Log.d("Resolution", String.valueOf(dpi));

                ImageView alterarURL = (ImageView) findViewById(R.id.alterarURL);

                alterarURL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        urlDialog().show();
                    }
                });

                // The icon is hidden, though its click listener stays attached; making it visible
                // exposes urlDialog.
                alterarURL.setVisibility(View.INVISIBLE);

                final Button btnLogin = (Button) findViewById(R.id.btnLogin);

                final EditText nmEditEmail = (EditText) findViewById(R.id.editEmail);
                final EditText nmEditSenha = (EditText) findViewById(R.id.editSenha);

                // Clears a validation error on the email field as soon as it holds any text; the
                // password field below does the same.
                nmEditEmail.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (s != null && s.length() > 0 && nmEditEmail.getError() != null) {
                            nmEditEmail.setError(null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                nmEditSenha.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (s != null && s.length() > 0 && nmEditSenha.getError() != null) {
                            nmEditSenha.setError(null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Prefills the form from the stored login so the user sees the account that
                // automaticLogin is about to use.
                if (usuarioLogin != null) {
                    EditText email = (EditText) findViewById(R.id.editEmail);
                    EditText senha = (EditText) findViewById(R.id.editSenha);

                    email.setText(usuarioLogin.getLogin());
                    senha.setText(usuarioLogin.getSenha());
                }

                btnLogin.setText(getString(R.string.btnLogin));

                btnLogin.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        EditText email = (EditText) findViewById(R.id.editEmail);
                        EditText senha = (EditText) findViewById(R.id.editSenha);
                        if (Utils.conexaoInternet(LoginActivity.this)) {

                            if (Validator.validateNotNull(email, getString(R.string.msgCampoObrigatorio)) && Validator.validateNotNull(senha, getString(R.string.msgSenhaObrigatoria))) {

                                // The typed credentials replace any stored login in memory; they
                                // are saved only on the success path in handlerUpdates or in
                                // seguePrincipalActivity.
                                usuarioLogin = new UsuarioLogin(email.getText().toString(), senha.getText().toString());

                                // Without fine location permission, the login waits for
                                // onRequestPermissionsResult instead of starting here.
                                if (Utils.needPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    Utils.requestPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                                } else {
                                    automaticLogin();
                                }
                            }

                        } else {
                            Utils.showDialog(LoginActivity.this, null, getString(android.R.string.dialog_alert_title),
                                    getString(R.string.msgSemConexao), false);
                        }
                    }
                });

                // Automatic attempt on open. automaticLogin does nothing when no login was stored,
                // so a first launch waits for the button.
                if (Utils.needPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Utils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    automaticLogin();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues the login after a grant from either the onCreate request or the button request. A
     * denial leaves the chain unstarted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean permissionGranted = Utils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (permissionGranted) {
            automaticLogin();
        }
    }

    /**
     * Starts the chain when a login is present: it shows a cancellable progress dialog, takes the
     * first progress step and launches GetUrlThread reporting to handlerLogin.
     */
    private void automaticLogin() {
        if (usuarioLogin != null) {
            final UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);

            if (Utils.conexaoInternet(LoginActivity.this)) {
                Utils.progressShow(LoginActivity.this, true, true);
                Utils.incrementProgressBy(Constantes.PERCENT);
                GetUrlThread getUrlThread = new GetUrlThread(handlerLogin, usuarioLogin);
                Thread thread = new Thread(getUrlThread);
                thread.start();
            } else {
                // Offline, the stored login is deleted, so the next launch does not retry it
                // automatically.
                usuarioLoginDao.deletarAll();
                Utils.showDialog(LoginActivity.this, null, getString(android.R.string.dialog_alert_title),
                        getString(R.string.msgSemConexao), false);
            }
        }
    }

    /**
     * Asks for confirmation before leaving; "no" just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(getString(R.string.msgFechar))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    /**
     * Final step of a login. It stores the login and opens FragmentChangeActivity with the login,
     * the notification flag and the service list as extras, then finishes this screen so back does
     * not return to it.
     */
    private void seguePrincipalActivity() {

        if (!Utils.OPERACAO_CANCELADA_PELO_USUARIO) {
            Intent intent = new Intent(this, FragmentChangeActivity.class);

            // Must run before saving and before adding the extra, so both carry the client URL in
            // detail rather than the device id a success response may have left there.
            usuarioLogin.setDetail(clientURL);

            saveUrlOnDatabase();

            intent.putExtra("user", usuarioLogin);
            intent.putExtra("receiveNotification", receiveNotification);
            intent.putStringArrayListExtra("services", services);

            startActivityForResult(intent, 0);

            // The progress dialog is dismissed before finishing, since it belongs to this
            // activity.
            Utils.progressDismiss();
            finish();
        } else {
            // A cancelled operation removes the stored login instead of opening the main screen.
            UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
            usuarioLoginDao.deletarAll();
        }
    }

    /**
     * Saves the whole login object, including the detail just set to clientURL, through
     * UsuarioLoginDao.
     */
    private void saveUrlOnDatabase() {
        UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(LoginActivity.this);
        usuarioLoginDao.salvar(usuarioLogin);
    }
}
