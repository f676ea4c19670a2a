/*
 * Shows a map with a marker for each event that a background request returns, plus a panic button
 * that opens a countdown dialog and handles its outcome through a handler. onViewCreated starts
 * the MapView and asks for the map. onMapReady stores the map in the static map field and starts
 * ListEventsThread, whose reply reaches handlerListEvents; that handler adds markers into
 * ContatosAdapter.markers and zooms the camera to fit them. Tapping a marker installs an
 * info-window adapter and an info-window click listener that offers a driving or walking route
 * through RotaAsyncTask. The static fields view, map, marker and bitmaps are shared by every
 * instance, and handlerFoto relies on getInfoContents having already set marker.
 */
package com.zenlalin.redcall.views.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.adapter.ContatosAdapter;
import com.zenlalin.redcall.views.bean.Event;
import com.zenlalin.redcall.views.bean.Retorno;
import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.control.PanicTimer;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.threads.ListEventsThread;
import com.zenlalin.redcall.views.threads.RotaAsyncTask;
import com.zenlalin.redcall.views.threads.UpdateUserLocationTimerThread;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;

import java.util.HashMap;
import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

	/**
	 * Static, so it outlives any one instance. onCreateView treats a non-null value as an earlier
	 * view that was never cleared, and removeFragment sets it back to null.
	 */
	private static View view;
	private MapView mapView;
	/**
	 * Assigned in onMapReady and read by addMarker, the camera helpers and the route dialog, so
	 * none of them may run before the map is ready.
	 */
	public static GoogleMap map;
	/**
	 * Keyed by the second ';'-separated field of a marker title, which addMarker fills with the
	 * event's user code; handlerFoto stores the photo bitmaps here.
	 */
	public static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * The last marker whose info window contents were built by getInfoContents; handlerFoto needs
	 * it to be set before any photo message arrives.
	 */
	public static Marker marker;
	/**
	 * Created once per view and reused for every panic press; handlerPanic dismisses it in its
	 * online branch.
	 */
	private Dialog dialog;

	/**
	 * Handler para a foto do marcador selecionado
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerFoto = new Handler() {
		// Stores the photo under the marker's user code, then hides and re-shows the info window,
		// because an info window is only redrawn when it is shown again. For the title
		// "Fire;42;t", the photo is stored under "42".
		public void handleMessage(android.os.Message msg) {

			if (msg.obj instanceof Bitmap) {
				bitmaps.put(marker.getTitle().split(";")[1], (Bitmap) msg.obj);
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A leftover static view means an earlier instance may still have its map fragment
		// attached, so it is removed and view is cleared before a new layout is inflated.
		if (view != null) {
			removeFragment();
		}
		view = inflater.inflate(R.layout.fragment_map, null);

		Button btnRedCall = (Button) view.findViewById(R.id.btnRedCall);
		// Hidden first, so the button appears only when Constantes.services contains "PANIC".
		btnRedCall.setVisibility(View.GONE);
		for (String string : Constantes.services) {
			if ("PANIC".equals(string))
				btnRedCall.setVisibility(View.VISIBLE);
		}

		// verificar se a localização está ativa
		Utils.verifyLocationServicesOn(getActivity());

		dialog = new Dialog(getActivity(),android.R.style.Theme_NoTitleBar);

		btnRedCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a connection an alert is shown instead, and no countdown starts.
				if (Utils.conexaoInternet(getActivity())) {

					ColorDrawable cd = new ColorDrawable(Color.BLACK);
					// A black background given the alpha from Constantes dims the screen behind
					// the countdown.
					cd.setAlpha(Constantes.PANIC_ALPHA_BACKGROUND);
					dialog.getWindow().setBackgroundDrawable(cd);

					dialog.setContentView(R.layout.custom_panic_screen);
					dialog.setCancelable(true);
					dialog.show();
					// handlerPanic is passed in so that the timer's result is handled there.
					final PanicTimer counter = new PanicTimer(Constantes.PANIC_MILLIS_IN_FUTURE, Constantes.PANIC_COUNT_DOWN_INTERVAL, dialog, (TextView) dialog
						.findViewById(R.id.count_title), handlerPanic,
						getActivity(), getUsuario());
					Button btnCancelPanic = (Button) dialog.findViewById(R.id.btn_cancel_panic);

					btnCancelPanic.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stops the countdown first, because dismissing the dialog alone does
							// not stop the timer.
							counter.cancel();
							dialog.dismiss();
						}
					});
					counter.start();
				} else {

					Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title),
						getActivity().getString(R.string.msgSemConexao));
				}

			}
		});

		return view;
	}

	/**
	 * Handler para o Panico
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerPanic = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// A reply that comes after the user left this screen has no screen to show it on.
			if (getActivity() == null)
				return;
			// When offline, only the progress indicator is dismissed and an alert shown; the
			// countdown dialog stays open.
			if (!Utils.conexaoInternet(getActivity())) {
				Utils.progressDismiss();
				Utils.showDialog(getActivity(), null,
					getString(android.R.string.dialog_alert_title),
					getString(R.string.msgSemConexao), false);
			} else {

				dialog.dismiss();
				// Both "success" and "notifications_for_account_not_active" start location
				// tracking and differ only in the message shown. Any other key, or a reply that is
				// not a Retorno, goes to Utils.checkActiveAccount.
				if (msg.obj != null && msg.obj instanceof Retorno) {

					Retorno retorno = (Retorno) msg.obj;
					if ("success".equals(retorno.getKey())) {

						// dispara a thread para atualizar as localizações da pessoa em uma determinado período de tempo
						UpdateUserLocationTimerThread.getInstance().setLocationUpdater(true);
						// start() is called only when the singleton thread is not running, because
						// starting a running Thread throws IllegalThreadStateException.
						if (!UpdateUserLocationTimerThread.getInstance().isAlive())
							UpdateUserLocationTimerThread.getInstance().start();

						Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgPanicoSucesso));
					} else if ("notifications_for_account_not_active".equals(retorno.getKey())) {

						// dispara a thread para atualizar as localizações da pessoa em uma determinado período de tempo
						UpdateUserLocationTimerThread.getInstance().setLocationUpdater(true);
						if (!UpdateUserLocationTimerThread.getInstance().isAlive())
							UpdateUserLocationTimerThread.getInstance().start();

						Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), getActivity().getString(R.string.msgPanicoNoNotifications));
					} else {

						Utils.checkActiveAccount(getActivity(), retorno.getKey());
					}
				} else {

					Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
				}
			}
		};
	};

	/**
	 * Handler para o ListEvents
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerListEvents = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {

			// A reply that comes after the user left this screen has no screen to show it on.
			if (getActivity() == null)
				return;
			if (!Utils.conexaoInternet(getActivity())) {
				Utils.progressDismiss();
				Utils.showDialog(getActivity(), null,
					getString(android.R.string.dialog_alert_title),
					getString(R.string.msgSemConexao), false);
			} else {

				// A UsuarioLogin reply carries an error key: the login and license keys each show
				// a toast, and any other key goes to checkActiveAccount. A List reply carries the
				// events.
				if (msg.obj instanceof UsuarioLogin) {

					UsuarioLogin usuarioLogin = (UsuarioLogin) msg.obj;

					if ("password_invalid".equals(usuarioLogin.getKey())) {
						Utils.progressDismiss();
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));

					} else if ("email_not_found".equals(usuarioLogin.getKey())) {
						Utils.progressDismiss();
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));

					} else if (usuarioLogin.getKey().contains("bad_credentials")) {
						Utils.progressDismiss();
						Utils.showCustomToast(getActivity(), getString(R.string.msgLoginInvalido));
					} else if ("MYSAFETY_expiration_date_reached".equals(usuarioLogin.getKey())) {

						Utils.progressDismiss();
						Utils.showCustomToast(getActivity(), getString(R.string.msgLicencaRedCallExpirada));

					} else if ("SIGMA_expiration_date_reached".equals(usuarioLogin.getKey())) {

						Utils.progressDismiss();
						Utils.showCustomToast(getActivity(), getString(R.string.msgLicencaSigmaExpirada));

					} else {
						Utils.checkActiveAccount(getActivity(), usuarioLogin.getKey());
					}

				} else if (msg.obj instanceof List) {
					try {

						// The cast is unchecked. If an element is not an Event, a
						// ClassCastException is thrown inside the loop and only logged, so markers
						// already added stay on the map and the camera does not move.
						List<Event> events = (List<Event>) msg.obj;

						for (Event event : events) {

							addMarker(event);
						}
						// Runs after every marker has been added, so the bounds cover all of them.
						zoomOutCamera();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					Utils.checkActiveAccount(getActivity(), String.valueOf(msg.obj));
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		// The map view's lifecycle ends with this fragment's view.
		mapView.onDestroy();
		super.onDestroyView();
		// Any failure while removing the fragment is only logged, so view destruction still
		// completes.
		try {
			removeFragment();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	public void removeFragment() {

		// Finds a fragment only if one is registered under R.id.fragMap; otherwise nothing is
		// removed.
		SupportMapFragment fragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.fragMap);
		if (fragment != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		// Cleared even when no fragment was found, so the next onCreateView does not try to remove
		// it again.
		view = null;
	}

	public UsuarioLogin getUsuario() {

		// Creates a new DAO on each call and returns whatever login record it reads.
		UsuarioLoginDao usuarioLoginDao = new UsuarioLoginDao(getActivity());
		return usuarioLoginDao.getUsuarioLogin();
	}

	private void addMarker(Event event) {

		try {
			LatLng latLng = new LatLng(event.getLatitude(), event.getLongitude());
			// The title packs description, user code and reception time, separated by ';'.
			// getInfoContents and handlerFoto split on ';', so the description must not contain
			// ';'.
			Marker marker = map.addMarker(new MarkerOptions()
				.position(latLng)
				.title(event.getEventDescription() + ";" + event.getCdMySafetyUsuario() + ";" + event.getReceptionTime())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_mapa)));

			// Registers the marker by event id; zoomOutCamera reads these markers back to compute
			// its bounds.
			ContatosAdapter.markers.put(event.getId(), marker);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cameraUpdate(LatLng from, LatLng to, int padding) {

		try {
			// Bounds that include both points, animated with a fixed padding of 100 px; any
			// exception is only logged.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(from);
			builder.include(to);
			LatLngBounds bounds = builder.build();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
				100);
			map.animateCamera(cameraUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void zoomOutCamera() {

		try {
			// Includes the user's location when known, plus every marker in
			// ContatosAdapter.markers. With no location and no markers, build() throws
			// IllegalStateException, which the catch only logs.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (map.getMyLocation() != null)
				builder.include(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
			for (Marker marker : ContatosAdapter.markers.values()) {

				builder.include(marker.getPosition());
			}
			LatLngBounds bounds = builder.build();
			// newLatLngBounds without a size needs the map to be laid out already, or it throws;
			// the catch below absorbs that.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
			map.animateCamera(cameraUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// The MapView lifecycle is forwarded by hand: onCreate, then an immediate onResume, then
		// getMapAsync, which later calls onMapReady.
		mapView = (MapView) view.findViewById(R.id.fragMap);
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Stored before the event thread starts, because handlerListEvents uses map to add the
		// markers.
		map = googleMap;

		// chama o servico de carregar os eventos, para preencher os locais dos contatos no mapas
		ListEventsThread listEventThread = new ListEventsThread(handlerListEvents, getUsuario());
		Thread thListEvent = new Thread(listEventThread);
		thListEvent.start();

		// The my-location layer is enabled only if either location permission is granted. Without
		// it, getMyLocation returns null, and zoomOutCamera leaves the user's position out of the
		// bounds.
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			map.setMyLocationEnabled(true);
		}
		map.setOnMarkerClickListener(this);
	}

	private void configureMapTextView() {

		// Setting a custom info window adapter for the google map
		map.setInfoWindowAdapter(new InfoWindowAdapter() {

			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker arg0) {
				// Returning null keeps the default frame and makes the map call getInfoContents
				// for the body.
				return null;
			}

			@SuppressLint("InflateParams")
			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker marker) {
				// Records the marker whose window is being drawn, so handlerFoto can refresh that
				// window.
				MapFragment.marker = marker;

				Log.d("MapFragment", "configureMapTextView");

				// Getting view from the layout file custom_info_window
				View v = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);

				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.showDialog(getActivity(), null, getActivity().getString(android.R.string.dialog_alert_title), "custom_info_window");
					}
				});

				String[] titles = marker.getTitle().split(";");
				// The second title field, the user code, becomes the object id of the UsuarioLogin
				// that getUsuario returns.
				getUsuario().setObjectId(titles[1]);

				// Getting reference to the TextView to set Title
				TextView tvTitle = (TextView) v.findViewById(R.id.tvEventDescription);
				String event = titles[0];
				// A description of 25 characters is cut to its first 20 characters followed by
				// "..."; one of 20 or fewer is shown unchanged.
				event = event.length() > 20 ? event.substring(0, 20) + "..." : event;
				tvTitle.setText(event);

				// Getting reference to the TextView to set ReceptionTime
				TextView tvDate = (TextView) v.findViewById(R.id.tvReceptionTime);
				// The date is shown only when the title has a third field.
				if (titles.length > 2)
					tvDate.setText(Utils.formatarData(titles[2], "dd/MM/yyyy HH:mm:ss"));

				return v;
			}
		});
	}

	/**
	 * Installs the adapter and listener again on every tap. Returning false lets the map's default
	 * behaviour still centre the camera and open the info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		configureMapTextView();
		buildMapMarkerClick(marker);
		return false;
	}

	private void buildMapMarkerClick(Marker marker) {

		// The listener acts on the marker that onInfoWindowClick passes to it.
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {

				final String[] items = new String[]{getActivity().getResources().getString(R.string.lblRotaDeCarro), getActivity().getResources().getString(R.string.lblRotaApe)};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The chosen label is compared with the two route labels to pick
							// "driving" or "walking"; if neither matches, the key stays "".
							Object o = ((AlertDialog) dialog).getListView().getAdapter().getItem(which);

							LatLng latLng = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());

							String serviceNameKey = "";
							if (o.toString().equals(getActivity().getResources().getString(R.string.lblRotaDeCarro)))
								serviceNameKey = "driving";
							else if (o.toString().equals(getActivity().getResources().getString(R.string.lblRotaApe)))
								serviceNameKey = "walking";
							RotaAsyncTask rotaAsyncTask = new RotaAsyncTask(getActivity(), map, serviceNameKey);
							// Parameters in order: origin latitude, origin longitude, destination
							// latitude, destination longitude.
							rotaAsyncTask.execute(new Double[]{latLng.latitude, latLng.longitude,
									marker.getPosition().latitude, marker.getPosition().longitude});

							// Moves the camera to fit both the user's position and the chosen
							// marker.
							cameraUpdate(latLng, marker.getPosition(), 17);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				builder.create();
				builder.show();
			}
		});
	}
}
