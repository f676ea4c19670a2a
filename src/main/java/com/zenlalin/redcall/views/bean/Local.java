package com.zenlalin.redcall.views.bean;

/**
 * Coordenadas do dispositivo, em texto com ponto decimal, e o status do GPS.
 */
public class Local {
	/** ID */
	private int id;
	/** Latitude */
	private String latitude;
	/** Longitude */
	private String longitude;
	/** Status do GPS */
	private String retGPS;
	/** Momento da obtenção, em milissegundos */
	private long startTimer;

	public Local() {
	}

	public Local(int id) {
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setRetGPS(String retGPS) {
		this.retGPS = retGPS;
	}

	public void setStartTimer(long startTimer) {
		this.startTimer = startTimer;
	}

	@Override
	public String toString() {
		return "Local " + id + ": " + latitude + ", " + longitude + " " + retGPS;
	}
}
