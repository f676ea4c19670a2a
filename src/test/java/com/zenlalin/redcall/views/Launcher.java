package com.zenlalin.redcall.views;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is its host: points the app at the server
 * given as -Dserver.url, opens the launcher activity and prints the texts its screen shows.
 * mvn -q test -Dtest=Launcher -Dserver.url=http://127.0.0.1:8080/AuthServer
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Constantes.URL_ZENLALIN = System.getProperty("server.url", Constantes.URL_ZENLALIN);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Server: " + Constantes.URL_ZENLALIN);
		print(login.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("[" + view.getClass().getSimpleName() + "] "
					+ (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
