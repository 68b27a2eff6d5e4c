// Stand-in for the Play services maps Marker (not served here): a marker placed on the map.
package com.google.android.gms.maps.model;

public class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	@Override
	public String toString() {
		return options.title + " " + (options.snippet == null ? "" : options.snippet.replace('\n', ' '));
	}
}
