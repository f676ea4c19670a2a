/*
 * Robolectric tests of the profile screen: showing the user, uploading a photo from the gallery or
 * the camera, deleting it, and changing the password. The photo dialog's items are camera, gallery
 * and delete, in that order. Photos are solid-colour JPEGs built by the jpeg helpers; the server's
 * copy is fetched back through heldPhoto to check its size and turn, and shoot stands in for a
 * camera app. openProfile waits for the user's name so every test starts on a loaded screen.
 */
package com.zenlalin.redcall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

// Real pixels, so that a camera photo keeps its size and turn.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

	@Test
	public void showsTheUserAndUploadsThenDeletesAPhoto() throws Exception {
		FragmentChangeActivity main = openProfile();
		assertTrue(((TextView) main.findViewById(R.id.nmEmailUsuario)).getText().toString().endsWith("ana@example.com"));

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// One byte less than the picked photo as the app sends it, so that it is sent again smaller.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(200, 90)));
		// getBitmap reads and uses up the first registered stream, so the size is measured there.
		server.maxPhotoBytes = jpeg(MediaStore.Images.Media.getBitmap(app.getContentResolver(), picked), 50).length - 1;
		// Registered again because the stream above has been read to its end and the app needs a
		// full one.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(200, 90)));
		main.findViewById(R.id.fotoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The gallery's answer carries the picked photo's address.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitForToast(string(R.string.msgFotoUpload));
		// Too large at first: sent again smaller, from the file that the retry keeps.
		assertTrue(new UsuarioLoginDao(app).getFilePath().contains("/RedCall/IMG_"));
		assertTrue(ask("ana@example.com", "/User/getMyData.json").contains("\"hasPhoto\":true"));
		// No temporary file.jpg is left in external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "file.jpg").exists());

		main.findViewById(R.id.fotoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Deleting asks for confirmation first.
		clickPositive(waitForDialog(string(R.string.msgExcluirFoto)));
		waitForToast(string(R.string.msgFotoDelete));
		assertTrue(ask("ana@example.com", "/User/getMyData.json").contains("\"hasPhoto\":false"));
		// The stored photo path is cleared along with the server's copy.
		assertNull(new UsuarioLoginDao(app).getFilePath());
	}

	@Test
	public void uploadsCameraPhotosUprightAndReportsAFailedOne() throws Exception {
		FragmentChangeActivity main = openProfile();

		// The camera's part: shots wider than tall, the first with no orientation attribute.
		File shot = File.createTempFile("shot", ".jpg");
		Files.write(shot.toPath(), jpeg(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 90));
		shoot(main, Files.readAllBytes(shot.toPath()));
		waitForToast(string(R.string.msgFotoUpload));
		// A 300 by 200 shot without an orientation attribute is kept wider than tall.
		assertTrue(heldPhoto().getWidth() > heldPhoto().getHeight());

		// Taken with the phone turned a quarter.
		ShadowToast.reset();
		ExifInterface exif = new ExifInterface(shot.getPath());
		// Orientation 6 tells viewers to turn the image a quarter clockwise, so the upright upload
		// comes out taller than wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		shoot(main, Files.readAllBytes(shot.toPath()));
		waitForToast(string(R.string.msgFotoUpload));
		assertTrue(heldPhoto().getHeight() > heldPhoto().getWidth());

		// A camera that saved nothing.
		shoot(main, new byte[0]);
		waitForToast(string(R.string.msgFotoErro));
		assertFalse(progressShown());
	}

	/** Takes a photo with a camera app that writes the given bytes where the app asks. */
	private void shoot(FragmentChangeActivity main, byte[] photo) throws Exception {
		// The fake camera is given a capture filter with the default category so the app's capture
		// intent resolves to it.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
		main.findViewById(R.id.fotoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		// The photo is written where the capture intent's output extra points, and the result
		// carries no data because the photo is already there.
		try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(photo);
		}
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	private Bitmap heldPhoto() throws Exception {
		// The server keeps the photo as /UserPhoto/user_<id>.jpg, using the id from the user's
		// data.
		String id = new JSONObject(ask("ana@example.com", "/User/getMyData.json")).getString("id");
		byte[] held = fetch("ana@example.com", "/UserPhoto/user_" + id + ".jpg");
		return BitmapFactory.decodeByteArray(held, 0, held.length);
	}

	@Test
	public void changesThePassword() {
		FragmentChangeActivity main = openProfile();
		// Spaces and symbols in the new password must survive the request intact.
		AlertDialog dialog = passwordDialog(main, "senha123", "Lua#Cheia 7&", "Lua#Cheia 7&");

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(string(R.string.msgTrocaSenha));
		assertEquals("Lua#Cheia 7&", new UsuarioLoginDao(app).getUsuarioLogin().getSenha());
	}

	@Test
	public void refusesPasswordsThatDoNotFitAndRequestsWithAnOldOne() throws Exception {
		FragmentChangeActivity main = openProfile();

		// Three refusals, each with its own message: a wrong old password, new entries that
		// differ, and a new one equal to the old.
		assertEquals(string(R.string.oldPasswordDialogError), refused(passwordDialog(main, "errada", "nova789", "nova789")));
		assertEquals(string(R.string.passwordNotEqual), refused(passwordDialog(main, "senha123", "nova789", "outra")));
		assertEquals(string(R.string.passwordEqualOld), refused(passwordDialog(main, "senha123", "senha123", "senha123")));
		// After the refusals the stored password is still the original.
		assertEquals("senha123", new UsuarioLoginDao(app).getUsuarioLogin().getSenha());

		// Changed on another phone: this one still sends the old password.
		ask("ana@example.com", "/User/update.json?oldpassword=senha123&newpassword=outra123");
		main.findViewById(R.id.layoutPerfil).performClick();
		// Reopening the profile sends the old password and is refused as an invalid login.
		waitForToast(string(R.string.msgLoginInvalido));
	}

	private FragmentChangeActivity openProfile() {
		FragmentChangeActivity main = login("ana@example.com", "senha123");
		main.findViewById(R.id.layoutPerfil).performClick();
		waitFor("profile", () -> "Ana Souza".equals(((TextView) main.findViewById(R.id.nmUsuario)).getText().toString()));
		return main;
	}

	private static AlertDialog passwordDialog(FragmentChangeActivity main, String old, String new1, String new2) {
		main.findViewById(R.id.btnTrocarSenha).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditText_oldPwd1)).setText(old);
		((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText(new1);
		((EditText) dialog.findViewById(R.id.EditText_Pwd2)).setText(new2);
		return dialog;
	}

	/**
	 * A refused change keeps the dialog open and shows why in its problem text.
	 */
	private static String refused(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.TextView_PwdProblem)).getText().toString();
	}

	/**
	 * A square bitmap of one colour, compressed at the given quality.
	 */
	private static byte[] jpeg(int size, int quality) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		return jpeg(bitmap, quality);
	}

	private static byte[] jpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}
}
