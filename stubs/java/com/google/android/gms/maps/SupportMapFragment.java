package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for Google Maps' SupportMapFragment; the app shows its map through {@link MapView}.
 */
public class SupportMapFragment extends Fragment {
}
