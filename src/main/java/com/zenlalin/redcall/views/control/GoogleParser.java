package com.zenlalin.redcall.views.control;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zenlalin.redcall.views.bean.Route;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lê a resposta JSON do serviço de rotas e decodifica a polyline da rota. A URL é aberta com
 * java.net.URL, de modo que valem as configurações de proxy da JVM.
 */
public class GoogleParser {

	private final String url;

	public GoogleParser(String url) {
		this.url = url;
	}

	/**
	 * Obtém a rota; em caso de erro a rota volta sem pontos.<br>
	 *
	 * @return Route
	 */
	public Route parse() {
		Route route = new Route();
		try {
			StringBuilder body = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					body.append(line).append('\n');
				}
			} finally {
				in.close();
			}

			JSONObject json = new JSONObject(body.toString());
			if ("OK".equals(json.optString("status"))) {
				String points = json.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
				route.getPoints().addAll(decodePolyline(points));
			}
		} catch (Exception e) {
			Log.e("GoogleParser", "Erro ao obter a rota", e);
		}
		return route;
	}

	/**
	 * Decodifica uma polyline codificada: cada valor é a diferença para o ponto anterior, em
	 * 1e-5 graus, escrita em grupos de 5 bits a partir do caractere 63.
	 */
	static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
