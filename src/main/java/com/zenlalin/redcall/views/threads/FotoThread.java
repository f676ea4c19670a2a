/*
 * Deletes, downloads or uploads the user's profile photo, chosen by whether a bitmap is given and
 * by isDelete. If an upload reply reports a size error whose errors contain the value "Max", the
 * bitmap is saved as a JPEG in a subfolder of the public Pictures directory. A downsampled copy is
 * then decoded from that file and its path is stored through UsuarioLoginDao. A new FotoThread
 * with the same handler then retries the upload with the smaller bitmap. The handler therefore
 * first gets the size-error result and later the retry's result. Each run sends one message after
 * its try/catch.
 */
package com.zenlalin.redcall.views.threads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.HttpConnectionManager;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FotoThread implements Runnable {
	
	private Handler handler;
	private UsuarioLogin usuario;
	private Bitmap foto;
	private boolean isDelete;
	
	public FotoThread(Handler handler, UsuarioLogin usuario, Bitmap foto, boolean isDelete) {
		this.handler = handler;
		this.usuario = usuario;
		this.isDelete = isDelete;
		this.foto = foto;
	}
	
	/**
	 * Returns null when the folder cannot be created. Otherwise the name follows
	 * IMG_yyyyMMdd_HHmmss.jpg, so two saves in the same second share a name.
	 */
	private static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"RedCall");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d("RedCall", "failed to create directory");
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		String response = null;
		try {
			Looper.prepare();
			HttpConnectionManager connectionManager = new HttpConnectionManager();
			Gson gson = new Gson();
			
			// Foto de perfil
			
			if (foto == null) {
				
				if (isDelete) {
					// Deletar foto de perfil
					String operation = "/UserPhoto/delete.json";
					String url = usuario.getDetail() + operation;
					
					// Delete sends no parameters, and unlike the other replies its result gets no
					// copied credentials.
					response = connectionManager.callWebService(usuario, url);
					
					UsuarioLogin resultado = gson.fromJson(response, UsuarioLogin.class);
					
					msg.obj = resultado;
				}
				
				if(!isDelete) {
					// Obter a foto de perfil
					String operation = "/UserPhoto/user_" + usuario.getObjectId() + ".jpg";
					String url = usuario.getDetail() + operation;
											
					// Whatever callWebServiceGetPic returns is handed to the handler as is.
					msg.obj = connectionManager.callWebServiceGetPic(usuario, url);
				}
				
			}
			else {
				// Upload a foto de perfil
				String operation = "/UserPhoto/upload.json";
				String url = usuario.getDetail() + operation;				
				
				response = connectionManager.callWebServicePostFile(usuario, url, foto);
				
				// Checking if the file size exceeded or not
				UsuarioLogin resultado = gson.fromJson(response, UsuarioLogin.class);
				
				// containsValue checks every entry, so "Max" under any key counts, as long as a
				// "size" key exists.
				if (resultado.getErrors() != null
						&& resultado.getErrors().containsKey("size")
						&& resultado.getErrors().containsValue("Max")) {
					
					// If the folder cannot be made, file is null, FileOutputStream throws, and the
					// catch sends the raw response instead.
					File file = getOutputMediaFile();
					FileOutputStream out;
					out = new FileOutputStream(file);
					foto.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					
					// Replaces the field, so the retry thread below uploads the downsampled
					// bitmap.
					foto = resize(file);
					
					// Inserindo no banco de dados o novo caminho do arquivo da
					// foto
					try {
						UsuarioLoginDao dao = new UsuarioLoginDao(
								FragmentChangeActivity.getLastSetContext());
						dao.inserirFilePath(file.getAbsolutePath());
					} catch (Exception e) {
						Log.d("Erro: ", "Erro de acesso ao banco de dados.");
						e.printStackTrace();
					}

					// The retry may hit the size error again. Each round writes the current,
					// already reduced bitmap and decodes it with a sample size of at least 6, so
					// the photo shrinks each round.
					FotoThread fotoThread = new FotoThread(handler, usuario, foto, isDelete);
					
					new Thread(fotoThread).start();
					
					// This message carries the size-error result while the retry runs on its own
					// thread.
					msg.obj = resultado;
				} 
				else {
					msg.obj = resultado;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Null if the call failed, or the raw text if parsing or saving failed.
			msg.obj = response;
		}
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Decodes the file starting at sample size 6, adding 1 while Utils.sizeOf reports more than
	 * 1,000,000,000. BitmapFactory rounds the sample size down to a power of two, so 6 and 7 both
	 * give 1/4. A 4000x3000 image first decodes to 1000x750.
	 */
	public Bitmap resize(File file) {
		Bitmap resized = null;

		int sampleSize = 6;
		do {
			resized = fileToBitmap(file, sampleSize);
			sampleSize += 1;
		} while (Utils.sizeOf(resized) > 1000 * 1000 * 1000);

		return resized;
	}

	private Bitmap fileToBitmap(File imageFile, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
	}
}
