package com.zenlalin.redcall.views.control;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.zenlalin.redcall.views.bean.Local;
import com.zenlalin.redcall.views.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Obtains the device location from the network, GPS and passive providers. The MTY and MTA flags
 * sit in the upper 16 bits and the MTE flags in the low bits, so they can be combined with OR,
 * e.g. MTY_NETWORKBASED | MTE_CELLID = 0x00020008.
 */
public class ControleCoordenadas {
	/** Classe responsável pela obtenção dos dados de GPS */
	private final LocationManager locationManager;
	/** Identifica que o MTLR é baseado em terminal */
	public static final int MTY_TERMINALBASED = 0x00010000;
	/** Identifica que o MTLR é baseado na network */
	public static final int MTY_NETWORKBASED  = 0x00020000;
	/** Identifica que o MTLR é assistido */
	public static final int MTA_ASSISTED      = 0x00040000;
	/** Identifica que o MTLR não é assistido */
	public static final int MTA_UNASSISTED    = 0x00080000;
	/** Identifica que é um MTLR baseado satélite */
	public static final int MTE_SATELLITE     = 0x00000001;
	/** Identifica que é um MTLR baseado no tempo de diferença */
	public static final int MTE_TIMEDIFFERENCE= 0x00000002;
	/** Identifica que é um MTLR baseado no tempo de chegada */
	public static final int MTE_TIMEOFARRIVAL = 0x00000004;
	/** Identifica que é um MTLR baseado no ID da célula */
	public static final int MTE_CELLID        = 0x00000008;
	/** Identifica que é um MTLR baseado no ângulo de chegada */
	public static final int MTE_ANGLEOFARRIVAL= 0x00000020;
	/** Identifica que é um MTLR de curto alcance */
	public static final int MTE_SHORTRANGE    = 0x00000010;
	/** Status do GPS */
	private String retGPS = "";
	/** Lista dos providers */
	private final List<String> providers = Arrays.asList("network", "gps", "passive");

	/** Escuta do status do GPS */
	private final LocationListener gpsLocationListener = new LocationListener() {
		// A GPS fix stops network updates. Each callback appends a line to retGPS until
		// getCoordinates stops the updates.
		public void onLocationChanged(Location location) {
			/*
			 * Para a busca por localização na Network, caso o GPS esteja
			 * ativo, para economizar energia.
			 */
			locationManager.removeUpdates(networkLocationListener);

			// %9.6f gives six decimals padded to nine characters, e.g. 5.1 becomes " 5.100000".
			retGPS += "New GPS location: " + String.format("%9.6f", location.getLatitude()) + ", " + String.format("%9.6f", location.getLongitude()) + "\n";
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
			retGPS += "GPS Provider Enabled\n";
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case LocationProvider.AVAILABLE: {
					retGPS += "GPS available again\n";
					break;
				}

				case LocationProvider.OUT_OF_SERVICE: {
					retGPS += "GPS out of service\n";
					break;
				}

				case LocationProvider.TEMPORARILY_UNAVAILABLE: {
					retGPS += "GPS temporarily unavailable\n";
					break;
				}
			}
		}
	};

	/** Escuta do status da Network */
	private final LocationListener networkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			retGPS += "New network location: " + String.format("%9.6f", location.getLatitude()) + ", " + String.format("%9.6f", location.getLongitude()) + "\n";
		}

		public void onProviderDisabled(String provider) {
			retGPS += "Network Provider Disabled\n";
		}

		public void onProviderEnabled(String provider) {
			retGPS += "Network Provider Enabled\n";
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case LocationProvider.AVAILABLE: {
					retGPS += " Network location available again\n";
					break;
				}

				case LocationProvider.OUT_OF_SERVICE: {
					retGPS += "Network location out of service\n";
					break;
				}

				case LocationProvider.TEMPORARILY_UNAVAILABLE: {
					retGPS += "Network location temporarily unavailable\n";
					break;
				}
			}
		}
	};

	/**
	 * Construtor da classe, onde a LocationManager será trabalhada.<br>
	 *
	 * @param context Contexto
	 */
	public ControleCoordenadas (Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Método que obtem a localização do GPS.<br>
	 *
	 * @return Location {@link android.location.Location}, ou null em caso de erro
	 */
	public Location getLocation() {
		Location bestLocation = null;

		try {
			// Updates arrive every 5000 ms from the network and every 3000 ms from GPS, with no
			// minimum distance, until getCoordinates stops them. They feed retGPS, while the result
			// below comes from last known fixes, so this call does not wait for them. On a thread
			// without a Looper this throws and null is returned.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);

			// adiciona as informações dos critérios para a pesquisa do GPS
			Criteria criteria = new Criteria();
			criteria.setCostAllowed(true);

			// obtem o melhor provider
			String bestProvider = locationManager.getBestProvider(criteria, false);

			// faz uma requisição do GPS (última localização conhecida)
			Location location = locationManager.getLastKnownLocation(bestProvider);
			// getBestProvider with enabledOnly false may name a disabled provider, so this
			// starting value can be null.
			bestLocation = location;

			for (String provider : providers) {
				// request for LastKnownLocation
				Location newLocation = locationManager.getLastKnownLocation(provider);

				// newLocation is null for a provider with no fix, and Utils.isBetterLocation
				// decides which one is kept.
				if (Utils.isBetterLocation(newLocation, bestLocation))
					bestLocation = newLocation;
			}

			return bestLocation;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Método que obtem as coordenadas (latitude e longitude) do dispositivo.<br>
	 *
	 * @return Local
	 */
	public Local getCoordinates() {
		// Latitude and longitude stay null when no location is found.
		Local local = new Local(1);
		// seta como null as coordenadas
		local.setLatitude(null);
		local.setLongitude(null);

		try {
			// obtem a localização do GPS
			Location location = getLocation();

			if (location != null) {
				String latitude = android.location.Location.convert(location.getLatitude(), android.location.Location.FORMAT_DEGREES);
				String longitude = android.location.Location.convert(location.getLongitude(), android.location.Location.FORMAT_DEGREES);

				// Location.convert may format with the locale's decimal comma, so both values are
				// normalized to a dot, e.g. "-27,595377" becomes "-27.595377".
				if (latitude.contains(",") || longitude.contains(",")) {
					latitude = latitude.replace(",", ".");
					longitude = longitude.replace(",", ".");
				}

				// adiciona as coordenadas no objeto
				local.setLatitude(latitude);
				local.setLongitude(longitude);
				local.setRetGPS(retGPS); // status do GPS

				Log.d("LOG", local.toString());

				// aguarda um segundo
				Thread.sleep(1000);
			} else {
				Log.d("LOG", "Provider not available");
			}
		} catch (Exception e) {
			// An interrupted sleep ends up here after the coordinates are already set, so the
			// filled Local is still returned.
			e.printStackTrace();
		}
		// The updates that getLocation asked for end with this reading.
		locationManager.removeUpdates(gpsLocationListener);
		locationManager.removeUpdates(networkLocationListener);

		return local;
	}
}
