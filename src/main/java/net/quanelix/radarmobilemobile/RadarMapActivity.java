/*
 * Shows alerts on a map: either the live alerts shared by the list adapter or, when the history
 * box is ticked, past alerts fetched from the web service around the current position. Camera
 * target and zoom are kept in static fields, updated by a camera listener on every move, so a
 * recreated activity reopens where the user left it. These fields are reset only when the activity
 * really finishes. fillMap clears and redraws the markers on every call. On its first call for an
 * instance it also finds the map, reads the last known location and moves the camera.
 */
package net.quanelix.radarmobilemobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class RadarMapActivity extends FragmentActivity {

	private GoogleMap mMap;
	/**
	 * Static so they survive recreation of the activity. The zoom defaults to 12, and latLng stays
	 * null until a first location fix or camera move.
	 */
	private static float zoom = 12;
	private static LatLng latLng = null;
	/**
	 * Set only at the same moment that latLng is first taken from a location fix.
	 */
	private static LatLng currentLoc = null;

	private AdView adView=null;
	private CheckBox historyCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_radar_map);

		// Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adMapView);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);

		
		// Check if Google Play Service is installed in Device
		// Play services is needed to handle Google Maps
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		// Without Play services the map is not filled and the history box gets no listener.
		if (status != ConnectionResult.SUCCESS) {

			int requestCode = 0; // Free to choose any value aka no callback
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			if (errorDialog != null)
				errorDialog.show();
		} else {
			fillMap(true);

			historyCheckBox = (CheckBox) findViewById(R.id.checkBoxHistory);
			historyCheckBox.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {

		        	// A ticked box means history, so fillMap receives the inverse of the box
		        	// state.
		        	fillMap(!historyCheckBox.isChecked());
		        }
			});

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The history box comes back ticked after a rotation, so the map follows it.
		if (historyCheckBox != null && historyCheckBox.isChecked()) fillMap(false);
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.activity_down_up_close_enter, R.anim.activity_down_up_close_exit);
	}

	@Override
	public void onDestroy() {

		adView.destroy();
		// Only a real finish resets the camera state; a rotation keeps it.
		if (isFinishing()) {
			latLng = null;
			zoom = 12;
		}
		super.onDestroy();
	}

	private void fillMap(boolean normal) {
		// Runs on the first call for this instance only; later calls just redraw the markers.
		if (mMap == null) {

			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			// recherche position actuelle
			LocationManager lManager;
			lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String best;
			// Tries the passive provider first, then the best enabled provider. Either may give
			// null, which leaves no position marker.
			Location currentLocation = lManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (currentLocation == null) {
				best = lManager.getBestProvider(new Criteria(), true);
				if (best != null)
					currentLocation = lManager.getLastKnownLocation(best);
			}

			// A saved camera target wins over the fix. After a rotation the camera therefore
			// returns to where it was, and currentLoc keeps its earlier value.
			if (latLng == null && currentLocation != null) {
				latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				currentLoc = latLng;
			}

			if (latLng != null) {
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
				mMap.animateCamera(cu);
			}
		}

		// Clearing first lets the checkbox switch between live and history alerts without leaving
		// stale markers.
		mMap.clear();
		if (currentLoc != null)
			mMap.addMarker(new MarkerOptions().position(currentLoc).title("Position Actuelle").snippet(""));

		Map<String, RadarAlertInfo> mRadars;
		if (normal) {
			// mapAlert initialisé dans l'adaptateur clé = immat, attribut =
			// RadarAlertInfo
			mRadars = RadarListAdapter.getRadars();
		} else {
			mRadars = getRadarsAlertHistory();
		}

		Set<String> keys = mRadars.keySet();
		for (String key : keys) {
			RadarAlertInfo rai = mRadars.get(key);
			// An alert whose date could not be read counts as no alert, as in the list.
			if (rai.date == null) continue;

			// The snippet shows a two-digit year, month and day, then a comma and the 24-hour time
			// with seconds.
			DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd,HH:mm:ss");
			String dateString = dateFormat.format(rai.date);

			MarkerOptions marker = new MarkerOptions();
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
			mMap.addMarker(marker.position(new LatLng(rai.latitude, rai.longitude)).title(key).snippet("Date: " + dateString + "\n" + "Merci : " + rai.merci));
		}

		// Records every camera move into the static fields that onCreate uses after a recreation.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				zoom = position.zoom;
				latLng = position.target;
			}
		});

	}

	/**
	 * Asks the service for past alerts within the preferred distance of currentLoc. Returns a new
	 * map keyed by plate, which is empty when there is no position, the query fails or the body
	 * cannot be read.
	 */
	private Map<String, RadarAlertInfo> getRadarsAlertHistory() {

		Map<String, RadarAlertInfo> mapAlertHistory;

		// Without a position, a dialog asks the user to enable GPS and an empty map is returned,
		// so no alert markers are drawn.
		if (currentLoc == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle("Attention");

			// set dialog message
			alertDialogBuilder.setMessage("Le gps doit etre activé. Si il l'est veuillez reessayer plus tard.").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();

			mapAlertHistory = new HashMap<String, RadarAlertInfo>();
		} else {

			// Soit par preference
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// The preference is stored as text in kilometres, with a default of 50, and is turned
			// into metres: 50 becomes 50000.
			float dmax = Float.valueOf(pref.getString("prefered_distance", "50")) * 1000;

			RadarServiceQuery reqTask = new RadarServiceQuery(this);
			AsyncTask<String, Integer, SoapSerializationEnvelope> atask = reqTask.execute("getRadarAlertHistory", String.valueOf(currentLoc.latitude), String
					.valueOf(currentLoc.longitude), String.valueOf(dmax));

			SoapSerializationEnvelope envelope;

			try {
				// Waits on the calling thread, here the UI thread, for the SOAP answer.
				envelope = atask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();

				return new HashMap<String, RadarAlertInfo>();
			} catch (ExecutionException e) {
				e.printStackTrace();
				return new HashMap<String, RadarAlertInfo>();
			}

			mapAlertHistory = new HashMap<String, RadarAlertInfo>();
			if (envelope != null) {
				SoapObject result = (SoapObject) envelope.bodyIn;

				Vector radHistoryreturn;

				try {
					radHistoryreturn = (Vector) result.getProperty(0);
				} catch (Exception e) {
					e.printStackTrace();

					return new HashMap<String, RadarAlertInfo>();
				}

				for (int i = 0; radHistoryreturn != null && i < radHistoryreturn.size(); i++) {
					SoapObject radarItem = (SoapObject) radHistoryreturn.elementAt(i);

					String immat = radarItem.getProperty("Plaque").toString();
					double latAlert = Double.valueOf(radarItem.getProperty("Latitude").toString());
					double longAlert = Double.valueOf(radarItem.getProperty("Longitude").toString());
					String stringDate = radarItem.getProperty("Date").toString();

					// A missing thanks count defaults to zero.
					String strNbrAlert = "0";
					if (radarItem.getProperty("Merci") != null) {
						strNbrAlert = radarItem.getProperty("Merci").toString();
					}

					// kk means hours 1-24. If parsing fails, the date stays null and fillMap skips
					// the row.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					Date dateAlert = null;
					try {
						dateAlert = df.parse(stringDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					RadarAlertInfo ai = new RadarAlertInfo();
					ai.date = dateAlert;
					ai.latitude = latAlert;
					ai.longitude = longAlert;
					ai.merci = Integer.valueOf(strNbrAlert);

					// Keyed by plate, so when a plate is returned several times the last row wins.
					mapAlertHistory.put(immat, ai);
				}
			}
		}
		return mapAlertHistory;
	}
}
