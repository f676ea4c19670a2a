/*
 * Markers are ImageViews labelled with their title and placed by a flat projection of the camera
 * box, and nothing is drawn from map tiles as on Google Maps.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Maps' GoogleMap (the renderer in Google Play services is not here). It keeps
 * its markers and lines and shows them in its {@link MapView}: each marker is a tappable view; a
 * tap calls the marker-click listener and then, unless the listener consumed it, shows the info
 * window that the InfoWindowAdapter builds; a tap on the info window calls the info-window
 * listener. The camera shows the box of the last animateCamera.
 */
public class GoogleMap implements Marker.Host {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mapView;
	private final Map<Marker, View> markers = new LinkedHashMap<Marker, View>();
	private final List<Polyline> lines = new ArrayList<Polyline>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private boolean myLocationEnabled;
	private LatLngBounds camera;
	private int padding;
	private Marker infoMarker;
	private View infoWindow;

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		ImageView view = new ImageView(mapView.getContext());
		view.setImageResource(options.getIconResource());
		view.setContentDescription(options.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
			}
		});
		markers.put(marker, view);
		mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		placeViews();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(lines, options, mapView);
		mapView.invalidate();
		return line;
	}

	/**
	 * Jumps to the box at once, with no animation and no check that the map has a size, unlike
	 * Google Maps.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.bounds;
		padding = update.padding;
		placeViews();
		mapView.invalidate();
	}

	/** Turning my-location on needs a location permission, as on the real map. */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = mapView.getContext();
		if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		myLocationEnabled = enabled;
	}

	/** The device's last known position while my-location is on, or null. */
	public Location getMyLocation() {
		Context context = mapView.getContext();
		if (!myLocationEnabled || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			// Takes the newest last known fix among the enabled providers, while Google Maps
			// reports the position its own location layer tracks.
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	@Override
	public void showInfoWindow(final Marker marker) {
		hideInfoWindow(infoMarker);
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
			if (contents == null) {
				// With no adapter view, the window shows only the title; Google Maps' default
				// window also shows the snippet.
				TextView title = new TextView(mapView.getContext());
				title.setText(marker.getTitle());
				contents = title;
			}
			window = contents;
		}
		// Like a rendered info window, the frame takes every tap itself.
		FrameLayout frame = new FrameLayout(mapView.getContext()) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return true;
			}
		};
		frame.setBackgroundColor(0xffffffff);
		frame.addView(window);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoMarker = marker;
		infoWindow = frame;
		mapView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		placeViews();
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoMarker) {
			mapView.removeView(infoWindow);
			infoMarker = null;
			infoWindow = null;
		}
	}

	void placeViews() {
		for (Map.Entry<Marker, View> entry : markers.entrySet()) {
			place(entry.getValue(), entry.getKey().getPosition(), 0);
		}
		if (infoWindow != null) {
			place(infoWindow, infoMarker.getPosition(), markers.get(infoMarker).getHeight());
		}
	}

	private void place(View view, LatLng position, int above) {
		float[] xy = toScreen(position);
		view.setTranslationX(xy[0] - view.getWidth() / 2f);
		view.setTranslationY(xy[1] - view.getHeight() - above);
	}

	void drawLines(Canvas canvas) {
		for (Polyline line : lines) {
			if (!line.isVisible()) {
				continue;
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				float[] from = toScreen(points.get(i - 1));
				float[] to = toScreen(points.get(i));
				canvas.drawLine(from[0], from[1], to[0], to[1], paint);
			}
		}
	}

	/** Pixel position of a point in the camera's box, north up; the view's middle without a box. */
	private float[] toScreen(LatLng point) {
		float w = mapView.getWidth() - 2 * padding;
		float h = mapView.getHeight() - 2 * padding;
		if (camera == null) {
			return new float[]{mapView.getWidth() / 2f, mapView.getHeight() / 2f};
		}
		// Latitude is mapped linearly rather than through the Mercator projection that Google Maps
		// uses, so positions far from the equator differ.
		double lngSpan = Math.max(camera.northeast.longitude - camera.southwest.longitude, 1e-6);
		double latSpan = Math.max(camera.northeast.latitude - camera.southwest.latitude, 1e-6);
		return new float[]{
				padding + (float) ((point.longitude - camera.southwest.longitude) / lngSpan * w),
				padding + (float) ((camera.northeast.latitude - point.latitude) / latSpan * h)};
	}
}
