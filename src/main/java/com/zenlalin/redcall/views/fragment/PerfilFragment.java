/*
 * Shows the signed-in user's profile (name, email and photo) and lets the user change the password
 * and take, pick or delete the photo. Each network action runs on a new Thread, and its reply
 * comes back as a Message to one of three Handlers, which update the views and the local login
 * store held by UsuarioLoginDao. The fields isDelete and fotoMenu are shared between the dialogs
 * and handlerFoto: isDelete must be set before each FotoThread starts, because the handler reads
 * it to tell an upload reply from a delete reply. mCurrentPhotoPath is set by getOutputMediaFile
 * and later read when the camera returns.
 */
package com.zenlalin.redcall.views.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.bean.Usuario;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.FotoThread;
import com.zenlalin.redcall.views.threads.PerfilThread;
import com.zenlalin.redcall.views.threads.UpdatePasswordThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.util.Validator;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PerfilFragment extends Fragment {
    private ImageView fotoUsuario;
    private TextView nomeUsuario;
    private EditText emailUsuario;
    private Button trocarSenha;
    /**
     * Labels for the photo dialog; the index order (take, pick, then the optional delete entry)
     * must match the switch cases in showPhotoDialog.
     */
    private List<String> fotoMenu;
    /**
     * Filled only by handlerMyData from the server's reply; the name and email click toasts read
     * it later to show the full untruncated text.
     */
    private Usuario user;

    // File
    private final long pictureSize = 1000000000L; //1GB
    /**
     * Passed to PerfilThread as false, so the profile request asks for data rather than the
     * picture.
     */
    private boolean isPicture = false;
    /**
     * True only between a confirmed delete and its reply; handlerFoto checks it on "success" to
     * choose between the delete result and the upload result.
     */
    private boolean isDelete = false;

    //request
    private UsuarioLogin usuarioLogin;

    //Camera
    private static final int RESULT_CAMERA_REQUEST = 1998;
    /**
     * Request codes that onActivityResult switches on; any other code goes to the superclass.
     */
    private static final int RESULT_LOAD_IMAGE = 1999;
    /**
     * Absolute path of the latest file made by getOutputMediaFile; the camera branch of
     * onActivityResult decodes the picture from here.
     */
    private String mCurrentPhotoPath;
    private Uri fileUri;
    private static final String JPEG_FILE_PREFIX = "IMG_";


    /// ================= Handlers =======================
    //Verifica resultado senha alterada com sucesso
    private final Handler handlerUpdatePassword = new Handler() {
        // Worker threads post results here, and handleMessage runs on the looper that was current
        // when the fragment was built. On "success" the reply object replaces the usuarioLogin
        // field, so saveNewPassword then writes the new password into that reply object and stores
        // it. The keys are matched exactly, except bad_credentials, which also matches when it
        // appears inside a longer key. Any key not listed, or a non-login reply, goes to
        // Utils.checkActiveAccount.
        @Override
        public void handleMessage(Message message) {
            // A reply that comes after the user left this screen has no screen to show it on.
            if (getActivity() == null)
                return;
            // Connectivity is checked again when the reply arrives, so a reply that comes after
            // the network dropped shows the offline dialog instead of being read.
            if (!Utils.conexaoInternet(getActivity())) {
                Utils.progressDismiss();
                Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
            } else {
                if (message.obj instanceof UsuarioLogin) {
                    usuarioLogin = (UsuarioLogin) message.obj;
                    if (usuarioLogin != null) {
                        if ("password_invalid".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if ("email_not_found".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("bad_credentials")) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if ("success".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToastSuccess(getActivity(), getActivity().getString(R.string.msgTrocaSenha));
                            saveNewPassword(usuarioLogin.getSenha());
                        } else {
                            Utils.checkActiveAccount(getActivity(), usuarioLogin.getKey());
                        }
                    } else {
                        Utils.progressDismiss();
                        Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgerrConexao));
                    }
                } else {
                    Utils.checkActiveAccount(getActivity(), String.valueOf(message.obj));
                }
            }
        }
    };

    //Verifica resultado inclusão foto
    private final Handler handlerFoto = new Handler() {
        // Handles both upload or delete replies (UsuarioLogin), a downloaded photo (Bitmap) and a
        // "no photo" reply (null). On a successful delete the default picture is restored, the
        // delete entry is taken out of the menu and the stored file path is cleared. On a
        // successful upload the delete entry is added, so case 2 becomes reachable in
        // showPhotoDialog.
        @Override
        public void handleMessage(Message message) {
            // A reply that comes after the user left this screen has no screen to show it on.
            if (getActivity() == null)
                return;
            if (!Utils.conexaoInternet(getActivity())) {
                Utils.progressDismiss();
                Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
            } else {
                if (message.obj instanceof UsuarioLogin) {
                    UsuarioLogin usuarioLogin = (UsuarioLogin) message.obj;
                    if (usuarioLogin != null) {
                        if ("password_invalid".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if ("email_not_found".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("bad_credentials")) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("validation_error")) {
                            // A validation error only hides the progress indicator; no message is
                            // shown.
                            Utils.progressDismiss();
                        } else if ("success".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            if (isDelete) {
                                fotoUsuario.setImageResource(R.drawable.foto_padrao);
                                fotoUsuario.setPadding(2, 2, 2, 2);
                                fotoUsuario.invalidate();
                                Utils.showCustomToastSuccess(getActivity(), getActivity().getString(R.string.msgFotoDelete));
                                fotoMenu.remove(getActivity().getString(R.string.lblFotoDeletar));
                                new UsuarioLoginDao(getActivity()).updateFilePath(null, getUsuario().getLogin());
                            } else {
                                addMenuFotoDelete();
                                Utils.showCustomToastSuccess(getActivity(), getActivity().getString(R.string.msgFotoUpload));
                                fotoUsuario.invalidate();
                            }
                        } else {
                            Utils.checkActiveAccount(getActivity(), usuarioLogin.getKey());
                        }
                    }
                } else if (message.obj instanceof Bitmap) {
                    fotoUsuario.setImageBitmap((Bitmap) message.obj);
                    fotoUsuario.setPadding(2, 2, 2, 2);
                    fotoUsuario.invalidate();
                } else {
                    // A null reply means there is no photo, so the view and the local store go
                    // back to the default state.
                    if (message.obj == null) {
                        removePhoto();
                    } else {
                        Utils.checkActiveAccount(getActivity(), message.obj.toString());
                    }
                }
            }
        }
    };

    //Verifica resultado Meus Dados
    private final Handler handlerMyData = new Handler() {
        // Receives the profile from PerfilThread, fills the name and email, and then either starts
        // a photo download or resets to the default picture. A null reply hides both text fields
        // and shows the offline dialog. A login reply carries an error key, including the two
        // license expiry keys, which get their own messages.
        @Override
        public void handleMessage(Message message) {
            // A reply that comes after the user left this screen has no screen to show it on.
            if (getActivity() == null)
                return;
            if (!Utils.conexaoInternet(getActivity())) {
                Utils.progressDismiss();
                Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgSemConexao), false);
            } else {
                if (message.obj == null) {
                    nomeUsuario.setVisibility(View.INVISIBLE);
                    emailUsuario.setVisibility(View.INVISIBLE);
                    Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgSemConexao));
                } else {
                    if (message.obj instanceof Usuario) {
                        user = (Usuario) message.obj;
                        // Names longer than Constantes.MAX_LENGTH_NAME are cut to that many
                        // characters plus "..."; for example, with a limit of 10, a 14-character
                        // name shows 10 characters and "...", and tapping it shows the whole name
                        // in a toast.
                        if (user.getName().length() > Constantes.MAX_LENGTH_NAME) {
                            nomeUsuario.setText(user.getName().substring(0, Constantes.MAX_LENGTH_NAME) + "...");
                            nomeUsuario.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), user.getName(), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            nomeUsuario.setText(user.getName());
                        }

                        // The email line is the label in red, three spaces, then the address, cut
                        // the same way at Constantes.MAX_LENGTH_EMAIL.
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        SpannableString sa = new SpannableString(FragmentChangeActivity.getLastSetContext().getString(R.string.lblEmail));
                        // The span covers the label from index 0 to the label's own length, so
                        // only the label is red and the address keeps the default color.
                        sa.setSpan(new ForegroundColorSpan(Color.RED), 0, FragmentChangeActivity.getLastSetContext().getString(R.string.lblEmail).length(), 0);

                        str.append(sa);
                        str.append("   ");

                        if (user.getEmail().length() > Constantes.MAX_LENGTH_EMAIL) {
                            str.append(user.getEmail().substring(0, Constantes.MAX_LENGTH_EMAIL) + "...");
                            emailUsuario.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), user.getEmail(), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            str.append(user.getEmail());
                        }

                        emailUsuario.setText(str, TextView.BufferType.SPANNABLE);

                        // The stored login gets the server's user id as objectId before the
                        // download, so FotoThread can request this user's picture; the delete
                        // entry is added at once, before the photo reply comes back.
                        if (user.isHasPhoto()) {
                            isDelete = false;
                            UsuarioLogin usuario = getUsuario();
                            usuario.setObjectId(user.getId().toString());
                            FotoThread fotoThread = new FotoThread(handlerFoto, usuario, null, isDelete);
                            new Thread(fotoThread).start();
                            addMenuFotoDelete();
                        } else {
                            removePhoto();
                        }
                        Utils.progressDismiss();
                    } else if (message.obj instanceof UsuarioLogin) {
                        UsuarioLogin usuarioLogin = (UsuarioLogin) message.obj;
                        if ("password_invalid".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if ("email_not_found".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if (usuarioLogin.getKey().contains("bad_credentials")) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLoginInvalido));
                        } else if ("MYSAFETY_expiration_date_reached".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLicencaRedCallExpirada));
                        } else if ("SIGMA_expiration_date_reached".equals(usuarioLogin.getKey())) {
                            Utils.progressDismiss();
                            Utils.showCustomToast(getActivity(), getActivity().getString(R.string.msgLicencaSigmaExpirada));
                        } else {
                            Utils.checkActiveAccount(getActivity(), usuarioLogin.getKey());
                        }
                    } else {
                        Utils.checkActiveAccount(getActivity(), message.obj.toString());
                    }
                }
                // Runs after every branch, so the progress indicator started in onActivityCreated
                // is hidden even when the reply went to checkActiveAccount.
                Utils.progressDismiss();
            }
        }
    };

    /**
     * Shows the default picture, removes the delete entry from the menu and clears the stored file
     * path, so onResume no longer finds a local photo to show. It uses the usuarioLogin field, so
     * onCreateView must have set it first.
     */
    private void removePhoto() {
        fotoUsuario.setImageResource(R.drawable.foto_padrao);
        fotoUsuario.setPadding(2, 2, 2, 2);
        fotoUsuario.invalidate();
        fotoMenu.remove(getActivity().getString(R.string.lblFotoDeletar));
        UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(FragmentChangeActivity.getLastSetContext());
        usuarioLoginDao.updateFilePath(null, usuarioLogin.getLogin());
    }

    /* Create a File for saving an image */
    private File getOutputMediaFile() {
        // The name is IMG_ followed by the date and time to the second, so two calls within the
        // same second give the same path.
        String timeStamp = JPEG_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaStorageDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Redcall");

        // A failed mkdirs is only logged; the File is still returned, and writing to it later
        // fails inside the caller's try block.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Redcall", "failed to create directory");
            }
        }
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".png");
        // This side effect is what lets onActivityResult find the camera's output, since the
        // result Intent is not used for the picture path.
        mCurrentPhotoPath = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Adds the delete label only once, however many times a photo is loaded, uploaded or restored
     * in onResume.
     */
    private void addMenuFotoDelete() {
        if (!fotoMenu.contains(getActivity().getString(R.string.lblFotoDeletar))) {
            fotoMenu.add(getActivity().getString(R.string.lblFotoDeletar));
        }
    }

    /*
     * Between the OnCreate() and OnActivityCreated.
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        View view = inflater.inflate(R.layout.fragment_perfil, container, false);
        // Capturando os componentes do perfil.
        trocarSenha = (Button) view.findViewById(R.id.btnTrocarSenha);
        nomeUsuario = (TextView) view.findViewById(R.id.nmUsuario);
        emailUsuario = (EditText) view.findViewById(R.id.nmEmailUsuario);
        fotoUsuario = (ImageView) view.findViewById(R.id.fotoPerfil);
        // Cached copy of the stored login; passwordDialog checks the typed old password against
        // its password, and removePhoto uses its login.
        usuarioLogin = getUsuario();

        //menu foto
        fotoMenu = new ArrayList<>();
        // The menu starts with only the take and pick entries; the delete entry at index 2 is
        // added only once a photo is known to exist.
        fotoMenu.add(getActivity().getString(R.string.lblFotoTirar));
        fotoMenu.add(getActivity().getString(R.string.lblFotoProcurar));

        return view;
    }

    /* Invoked after the activity's onCreate() has returned, to set up everything needed for the fragment. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress indicator stays on until handlerMyData gets the profile reply.
        Utils.progressShow(getActivity());
        isPicture = false;
        PerfilThread perfilThread = new PerfilThread(handlerMyData, getUsuario(), isPicture, null);
        new Thread(perfilThread).start();

        // The photo and password actions check connectivity on each tap, so neither dialog opens
        // while offline.
        fotoUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.conexaoInternet(getActivity())) {
                    Utils.progressDismiss();
                    Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
                } else {
                    showPhotoDialog();
                }
            }
        });

        trocarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.conexaoInternet(getActivity())) {
                    Utils.progressDismiss();
                    Utils.showDialog(getActivity(), null, getString(android.R.string.dialog_alert_title), getString(R.string.msgSemConexao), false);
                } else {
                    AlertDialog dialog = passwordDialog();
                    dialog.show();
                }
            }
        });
    }

    private void showPhotoDialog() {
        // The options are a snapshot of fotoMenu taken when the dialog opens, so the item index
        // maps to the menu order at that moment: 0 takes a picture, 1 opens the gallery, 2 asks to
        // delete.
        final CharSequence[] option = fotoMenu.toArray(new CharSequence[fotoMenu.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("").setItems(option, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int opcao) {
                try {
                    switch (opcao) {
                        case 0:
                            tirarFotoPerfil();
                            break;
                        case 1:
                            selecionarFotoGaleria();
                            break;
                        case 2:
                            AlertDialog.Builder pictureDelete = new AlertDialog.Builder(getActivity());
                            pictureDelete.setCancelable(true);
                            pictureDelete.setNegativeButton(android.R.string.no, null); // Perform no action for negative button
                            // Only the positive button starts the delete: isDelete is set to true
                            // first, so that handlerFoto treats the "success" reply as a deletion;
                            // the FotoThread gets a null bitmap.
                            pictureDelete.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isDelete = true;
                                    FotoThread fotoThread = new FotoThread(handlerFoto, getUsuario(), null, isDelete);
                                    new Thread(fotoThread).start();
                                }
                            });
                            AlertDialog picture = pictureDelete.create();
                            picture.setTitle(getActivity().getString(android.R.string.dialog_alert_title));
                            picture.setMessage(getActivity().getString(R.string.msgExcluirFoto));
                            picture.show();

                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create();
        builder.show();
    }

    //Tira uma foto através da câmera do celular do usuário.
    private void tirarFotoPerfil() {

        // The file is created first because it sets mCurrentPhotoPath and gives the content URI
        // that the camera writes into through EXTRA_OUTPUT.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = getOutputMediaFile();

        fileUri = FileProvider.getUriForFile(getContext(),
                "br.com.zenlalin.redcall.fileprovider",
                photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        takePictureIntent.putExtra("crop", "true");
        // If no app can handle the capture intent, nothing starts and nothing is shown to the
        // user.
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, RESULT_CAMERA_REQUEST);
        }
    }

    //Seleciona uma foto da galeria do celular do usuário.
    private void selecionarFotoGaleria() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        final Intent chooserIntent = Intent.createChooser(intent, getActivity().getString(R.string.lblSelecionarFoto));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});

        startActivityForResult(chooserIntent, RESULT_LOAD_IMAGE);
    }

    /**
     * Builds the change-password dialog with fields for the old password, the new password and its
     * repetition, plus an error label. The two TextWatchers give live feedback only when the
     * new-password fields change, not the old one. The real check runs on the OK button, which is
     * wired in onShow so that a failed check leaves the dialog open.
     */
    private AlertDialog passwordDialog() {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View passwordView = inflater.inflate(R.layout.custom_password_dialog, null);
        final EditText password1 = (EditText) passwordView.findViewById(R.id.EditText_Pwd1);
        final EditText password2 = (EditText) passwordView.findViewById(R.id.EditText_Pwd2);
        final TextView error = (TextView) passwordView.findViewById(R.id.TextView_PwdProblem);
        final EditText nmEditSenha = (EditText) passwordView.findViewById(R.id.EditText_oldPwd1);
        nmEditSenha.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.alterarSenha));
        builder.setView(passwordView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // A null listener here, then a new click listener on the real button in onShow, because
        // the builder's listeners dismiss the dialog on any click.
        builder.setPositiveButton(android.R.string.ok, null);
        password1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String pwd1 = password1.getText().toString();
                final String pwd2 = password2.getText().toString();
                final String nmPwd = nmEditSenha.getText().toString();
                // Live check: with either new field empty the error is cleared; different values
                // give passwordNotEqual; equal values that match the old password give
                // passwordEqualOld; otherwise the label is cleared.
                if (!"".equals(pwd1) && !"".equals(pwd2)) {
                    if (pwd1.equals(pwd2)) {
                        if (nmPwd.equals(pwd2)) {
                            error.setText(getActivity().getString(R.string.passwordEqualOld));
                        } else {
                            error.setText("");
                        }
                    } else {
                        error.setText(getActivity().getString(R.string.passwordNotEqual));
                    }
                } else {
                    error.setText("");
                }
            }
        });
        password2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String pwd1 = password1.getText().toString();
                final String pwd2 = password2.getText().toString();
                final String nmPwd = nmEditSenha.getText().toString();
                // Same rules as the first watcher, so typing in either field updates the label the
                // same way.
                if (!"".equals(pwd1) && !"".equals(pwd2)) {
                    if (pwd1.equals(pwd2)) {
                        if (nmPwd.equals(pwd2)) {
                            error.setText(getActivity().getString(R.string.passwordEqualOld));
                        } else {
                            error.setText("");
                        }
                    } else {
                        error.setText(getActivity().getString(R.string.passwordNotEqual));
                    }
                } else {
                    error.setText("");
                }
            }
        });
        final AlertDialog passwordDialog = builder.create();
        passwordDialog.setCancelable(true);
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The three not-null checks short-circuit, so only the first empty field,
                        // old password first, gets the required message.
                        if (Validator.validateNotNull(nmEditSenha, getActivity().getString(R.string.msgSenhaObrigatoria)) &&
                                Validator.validateNotNull(password1, getActivity().getString(R.string.msgSenhaObrigatoria)) &&
                                Validator.validateNotNull(password2, getActivity().getString(R.string.msgSenhaObrigatoria))) {

                            final String pwd1 = password1.getText().toString();
                            final String pwd2 = password2.getText().toString();
                            final String nmOldPwd = nmEditSenha.getText().toString();

                            // The old password is checked locally against the stored login before
                            // any request is sent; the request starts only if the two new values
                            // match and differ from the old one.
                            if (nmOldPwd.equals(usuarioLogin.getSenha()) && pwd1.equals(pwd2) && !nmOldPwd.equals(pwd2)) {
                                Utils.progressShow(getActivity());
                                // Both values are URL-encoded so that characters such as & or = in
                                // a password cannot split the form; for example, "a&b" is sent as
                                // "a%26b".
                                String parameters = "newpassword="+Uri.encode(pwd2)+"&oldpassword="+Uri.encode(nmOldPwd);
                                UpdatePasswordThread updatePasswordThread = new UpdatePasswordThread(handlerUpdatePassword, getUsuario(), parameters);
                                new Thread(updatePasswordThread).start();
                                // The dialog closes only on this path; on any failed check it
                                // stays open with the first failing reason shown.
                                passwordDialog.dismiss();
                            } else {
                                // Reasons are tested in order, so a wrong old password is reported
                                // even if the new values also differ.
                                if(!nmOldPwd.equals(usuarioLogin.getSenha())){
                                    error.setText(getActivity().getString(R.string.oldPasswordDialogError));
                                }
                                else if(!pwd1.equals(pwd2)) {
                                    error.setText(getActivity().getString(R.string.passwordNotEqual));
                                }
                                else if(nmOldPwd.equals(pwd2)) {
                                    error.setText(getActivity().getString(R.string.passwordEqualOld));
                                }
                            }
                        }
                    }
                });
            }
        });
        return passwordDialog;
    }

    /**
     * The gallery result goes to resultadoCarregarImagemGaleria. The camera result is read from
     * mCurrentPhotoPath, rewritten, scaled down, rotated by its EXIF orientation, added to the
     * media store, recorded in the local store and then uploaded. A camera result other than
     * RESULT_OK returns without any action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_LOAD_IMAGE:
                resultadoCarregarImagemGaleria(resultCode, data);
                return;
            case RESULT_CAMERA_REQUEST:
                if(resultCode == Activity.RESULT_OK) {
                    Utils.progressShow(getActivity());
                    File imgFile = new  File(mCurrentPhotoPath);
                    final Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    try {
                        // ExifInterface reads the tags when it is built, so it is created before
                        // the file is overwritten by a plain bitmap compress that writes no
                        // orientation tag.
                        ExifInterface exif = new ExifInterface(imgFile.getPath());
                        File file = new File(mCurrentPhotoPath);
                        FileOutputStream fOut = new FileOutputStream(file);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.close();
                        // Decoding starts at sample size 6 and grows by one until Utils.sizeOf of
                        // the bitmap is within pictureSize; the bitmap kept is the last one
                        // decoded, even though the counter has already moved on to the next size.
                        int inSampleSize = 6;
                        Bitmap realImage;

                        // Decode with growing sample size until the bitmap fits the size limit
                        do {
                            realImage = fileToBitmap(file, inSampleSize);
                            ++inSampleSize;
                        } while (Utils.sizeOf(realImage) > this.pictureSize);


                        Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                        // The orientation tag is compared as text: "6" is turned 90 degrees, "8"
                        // 270 and "3" 180; any other value leaves the bitmap as decoded.
                        if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                            realImage= Utils.rotate(realImage, 90);
                        } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                            realImage= Utils.rotate(realImage, 270);
                        } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                            realImage= Utils.rotate(realImage, 180);
                        }

                        // The rotated bitmap is inserted as a new media store image, and the file
                        // path of that row is what gets stored locally, not mCurrentPhotoPath.
                        Uri imageUri = getImageUri(getActivity(), realImage);

                        File finalFile = new File(getRealPathFromURI(imageUri));
                        saveOnDatabase(finalFile.getAbsolutePath());

                        // Cleared before the upload so that handlerFoto's "success" branch treats
                        // the reply as an upload.
                        isDelete = false;
                        FotoThread fotoThread = new FotoThread(handlerFoto, getUsuario(), realImage, isDelete);
                        new Thread(fotoThread).start();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Utils.progressDismiss();
                        Utils.showCustomToast(getActivity(), getString(R.string.msgFotoErro));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.progressDismiss();
                        Utils.showCustomToast(getActivity(), getString(R.string.msgFotoErro));
                    }
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * A picked image is shown at once, saved to a local file and uploaded; a cancelled pick or a
     * result with no URI does nothing. An IOException while loading the bitmap is only printed,
     * and no progress indicator is shown on this path.
     */
    private void resultadoCarregarImagemGaleria(int resultado, Intent data) {
        if (resultado == Activity.RESULT_OK) {
            final Uri selectedImage = data.getData();
            if(selectedImage != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                    fotoUsuario.setImageBitmap(bitmap);
                    fotoUsuario.setPadding(2, 2, 2, 2);
                    fotoUsuario.invalidate();
                    isDelete = false;
                    // Saving locally before the upload lets onResume restore the picture from the
                    // stored path even before the server replies.
                    saveOnDatabase(bitmap);
                    FotoThread fotoThread = new FotoThread(handlerFoto, getUsuario(), bitmap, isDelete);
                    new Thread(fotoThread).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MediaStore.Images.Media.insertImage returns the new row's content URI as a string, which is
     * parsed into a Uri for getRealPathFromURI.
     */
    public Uri getImageUri(Context inContext, Bitmap realImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        realImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), realImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row returned for the URI, which holds the file path for
     * media store images.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Records the path through the DAO; any error is logged and swallowed, so the photo flow
     * continues without a stored path.
     */
    private void saveOnDatabase(String file) {
        try {
            final UsuarioLoginDao dao = new UsuarioLoginDao(getActivity());
            dao.inserirFilePath(file);
        } catch (Exception e) {
            Log.d("Erro: ", "Erro de acesso ao banco de dados.");
            e.printStackTrace();
        }
    }

    /**
     * Builds a new DAO and reads the stored login on each call, so every thread starts with the
     * login as it is stored at that moment.
     */
    public UsuarioLogin getUsuario() {
        final UsuarioLoginDao dao = new UsuarioLoginDao(getActivity());
        return dao.getUsuarioLogin();
    }

    /**
     * Runs on every resume, so a locally stored photo is shown again without waiting for the
     * network, and the delete entry is restored to the menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            final UsuarioLoginDao dao = new UsuarioLoginDao(getActivity());
            if(dao.getFilePath() != null) {

                final Bitmap bitmap = BitmapFactory.decodeFile(dao.getFilePath());
                fotoUsuario.setImageBitmap(bitmap);
                fotoUsuario.setPadding(2, 2, 2, 2);
                fotoUsuario.invalidate();
                addMenuFotoDelete();
            }
        } catch (Exception e) {
            Log.d("Erro: ", "Erro de acesso ao banco de dados.");
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a new file from getOutputMediaFile, which
     * also replaces mCurrentPhotoPath, and then stores the file's path; any failure is logged and
     * nothing is stored.
     */
    public void saveOnDatabase(Bitmap bmp) {

        File file = getOutputMediaFile();
        FileOutputStream fOut;

        try {
            fOut = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Decodes the saved file with the same sampling loop as the camera path.
            resize(file);

            final UsuarioLoginDao dao = new UsuarioLoginDao(FragmentChangeActivity.getLastSetContext());
            dao.inserirFilePath(file.getAbsolutePath());

        } catch (Exception e) {
            Log.d("Erro: ", "Erro de acesso ao banco de dados.");
            e.printStackTrace();
        }
    }

    /**
     * Starts at sample size 6 and adds one until Utils.sizeOf of the decoded bitmap is no more
     * than pictureSize, then returns the last bitmap decoded.
     */
    public Bitmap resize(File file) {

        int inSampleSize = 6;
        Bitmap realImage;

        do {
            realImage = fileToBitmap(file, inSampleSize);
            ++inSampleSize;
        } while (Utils.sizeOf(realImage) > this.pictureSize);

        return realImage;
    }

    /**
     * inSampleSize N decodes about 1/N of the width and height; the decoder rounds N down to a
     * power of two, so 6 and 7 both give a quarter, turning a 4000x3000 photo into 1000x750, and 8
     * to 15 give an eighth.
     */
    private Bitmap fileToBitmap(File file, int inSampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Keeps the stored password equal to the server's, so the next old-password check in
     * passwordDialog compares against the new value.
     */
    private void saveNewPassword(String password) {
        usuarioLogin.setSenha(password);
        UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(getActivity());
        usuarioLoginDao.salvar(usuarioLogin);
    }
}
