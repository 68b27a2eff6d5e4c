// Stand-in for the Play services GoogleMap (not served here), a renderer that is not rebuilt:
// it keeps the markers and the camera, shows one line per marker, and tells the camera listener
// of each move once the main thread is free, as the real map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	TextView view;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		show();
		return marker;
	}

	public void clear() {
		markers.clear();
		show();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	void cameraChanged() {
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) cameraListener.onCameraChange(position);
			}
		});
	}

	void show() {
		if (view == null) return;
		StringBuilder text = new StringBuilder();
		for (Marker marker : markers) {
			text.append(marker).append('\n');
		}
		view.setText(text);
	}
}
