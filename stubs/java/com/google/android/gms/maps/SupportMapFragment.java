// Stand-in for the Play services SupportMapFragment (not served here): its view shows the map's
// markers, one line each, and its first layout moves the camera to where it stands.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new TextView(inflater.getContext());
		map.show();
		map.cameraChanged();
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
