package com.zenlalin.redcall.views.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;
import com.zenlalin.redcall.views.view.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Funções comuns às telas: conexão, progresso, mensagens, permissões, teclado, datas, localização e
 * imagens. Os membros são estáticos.
 */
public class Utils {

	/** True depois que o usuário cancela o diálogo de progresso; volta a false em um novo diálogo */
	public static boolean OPERACAO_CANCELADA_PELO_USUARIO = false;

	private static final int REQUEST_PERMISSIONS = 100;
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private static ProgressDialog progress;

	/**
	 * Verifica se o dispositivo tem uma rede conectada.<br>
	 *
	 * @param context Contexto
	 * @return boolean
	 */
	public static boolean conexaoInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void progressShow(Context context) {
		progressShow(context, false, false);
	}

	/**
	 * Mostra o diálogo de progresso.<br>
	 *
	 * @param context Contexto
	 * @param determinate barra que incrementProgressBy preenche
	 * @param cancelable o usuário pode cancelar a operação
	 */
	public static void progressShow(Context context, boolean determinate, boolean cancelable) {
		progressDismiss();
		OPERACAO_CANCELADA_PELO_USUARIO = false;
		progress = new ProgressDialog(context);
		progress.setProgressStyle(determinate ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		progress.setMax(100);
		progress.setCancelable(cancelable);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				OPERACAO_CANCELADA_PELO_USUARIO = true;
			}
		});
		progress.show();
	}

	public static void incrementProgressBy(int diff) {
		if (progress != null) {
			progress.incrementProgressBy(diff);
		}
	}

	public static void progressDismiss() {
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showDialog(Context context, AlertDialog.Builder builder, String title, String message) {
		showDialog(context, builder, title, message, true);
	}

	/**
	 * Mostra uma mensagem; sem builder, o diálogo tem só o botão OK.<br>
	 *
	 * @param cancelable o diálogo fecha com o botão voltar
	 */
	public static void showDialog(Context context, AlertDialog.Builder builder, String title, String message, boolean cancelable) {
		if (builder == null) {
			builder = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, null);
		}
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setCancelable(cancelable).show();
	}

	/**
	 * Mostra uma mensagem cujo OK encerra a aplicação e volta ao login, como na saída do menu.
	 */
	public static void showFinalDialog(final Context context, AlertDialog.Builder builder, String title, String message) {
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent login = new Intent(context, LoginActivity.class);
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				login.putExtra("EXIT", true);
				FragmentChangeActivity.clearIntances();
				context.startActivity(login);
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		showDialog(context, builder, title, message, false);
	}

	public static void showCustomToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showCustomToastSuccess(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fecha o progresso e informa o usuário do que significa a chave ou a resposta do servidor.
	 * Contas inativas terminam no diálogo de saída.<br>
	 *
	 * @param context Contexto
	 * @param key chave de retorno ou resposta do servidor
	 */
	public static void checkActiveAccount(Context context, String key) {
		progressDismiss();
		String result = String.valueOf(key);

		if (result.contains(Constantes.SIGMA_EXPIRATION_DATE)) {
			showCustomToast(context, context.getString(R.string.msgLicencaSigmaExpirada));
		} else if (result.contains(Constantes.MYSAFETY_EXPIRATION_DATE)) {
			showCustomToast(context, context.getString(R.string.msgLicencaRedCallExpirada));
		} else if (result.equals(Constantes.ACCOUNT_NOT_ACTIVE) || result.contains(Constantes.MYSAFETY_NOT_ACTIVE)
				|| result.contains(Constantes.MYSAFETY_FOR_ACCOUNT_NOT_ACTIVE)) {
			showFinalDialog(context, null, context.getString(R.string.tltSair), context.getString(R.string.msgServicoDesabilitado));
		} else if (result.contains(Constantes.CONTROLL_CENTRAL_NOT_ACTIVE) || result.contains(Constantes.PANIC_NOT_ACTIVE)
				|| result.contains(Constantes.HELPME_NOT_ACTIVE)) {
			showCustomToast(context, context.getString(R.string.msgPanicoDesabilitado));
		} else if (result.contains(Constantes.INVALID_PASSWORD) || result.contains(Constantes.BAD_CREDENTIALS)
				|| result.toUpperCase(Locale.US).contains("BAD CREDENTIALS") || result.contains(Constantes.EMAIL_NOT_FOUND)) {
			showCustomToast(context, context.getString(R.string.msgLoginInvalido));
		} else {
			showCustomToast(context, context.getString(R.string.msgerrConexao));
		}
	}

	public static boolean needPermission(Activity activity, String permission) {
		return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
	}

	public static boolean needPermissions(Activity activity, List<String> permissions) {
		for (String permission : permissions) {
			if (needPermission(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	public static void requestPermission(Activity activity, String permission) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSIONS);
	}

	public static void requestPermissions(Activity activity, List<String> permissions) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (needPermission(activity, permission)) {
				missing.add(permission);
			}
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
	}

	/**
	 * @return true quando todas as permissões pedidas foram concedidas
	 */
	public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Quando nenhum provedor de localização está ligado, oferece as configurações de localização.
	 */
	public static void verifyLocationServicesOn(final Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.msgLocalizacaoDesligada))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	public static void hideSoftKeyboard(Activity activity, View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void forceSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Reescreve uma data do padrão Constantes.PATTERN_BD no padrão dado; uma data que não segue o
	 * padrão volta como veio.
	 */
	public static String formatarData(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat(Constantes.PATTERN_BD, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * Decide se a nova posição deve substituir a melhor obtida até agora: uma posição nula nunca
	 * substitui; qualquer posição substitui uma melhor nula; vencem as mais novas e mais precisas.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		boolean isNewer = timeDelta > 0;

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		return isMoreAccurate
				|| (isNewer && accuracyDelta <= 0)
				|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	}

	public static int sizeOf(Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
