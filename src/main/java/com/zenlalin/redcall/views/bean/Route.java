package com.zenlalin.redcall.views.bean;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Pontos de uma rota, na ordem em que são percorridos.
 */
public class Route {
	/** Pontos da rota */
	private final List<LatLng> points = new ArrayList<LatLng>();

	public List<LatLng> getPoints() {
		return points;
	}
}
