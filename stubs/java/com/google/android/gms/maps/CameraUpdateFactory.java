// Stand-in for the Play services maps CameraUpdateFactory (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}

	/** Centres the bounds, at the largest zoom whose 256-pixel world tile still spans them. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		double span = Math.max(Math.max(latSpan * 2, lngSpan), 1e-6);
		float zoom = (float) Math.min(21, Math.floor(Math.log(360 / span) / Math.log(2)));
		LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		return new CameraUpdate(new CameraPosition(center, zoom));
	}
}
