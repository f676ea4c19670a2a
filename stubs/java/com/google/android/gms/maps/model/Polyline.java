package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: a line of the map, gone from it once removed.
 */
public final class Polyline {

	private final List<Polyline> lines;
	private final PolylineOptions options;
	private final View mapView;

	public Polyline(List<Polyline> lines, PolylineOptions options, View mapView) {
		this.lines = lines;
		this.options = options;
		this.mapView = mapView;
		lines.add(this);
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public float getWidth() {
		return options.width;
	}

	public int getColor() {
		return options.color;
	}

	public boolean isVisible() {
		return options.visible;
	}

	public void remove() {
		lines.remove(this);
		mapView.invalidate();
	}
}
