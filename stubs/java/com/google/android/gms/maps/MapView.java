package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapView. The map itself is drawn by Google Play services, a renderer
 * that is not here; this view shows the map's markers, info windows and lines as plain views and
 * strokes on a light background, placed by the camera's box.
 */
public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffe8f0e0);
		setWillNotDraw(false);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/** Hands the map to the callback on the main thread, as the real view does once it is ready. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.placeViews();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		map.drawLines(canvas);
		super.dispatchDraw(canvas);
	}
}
