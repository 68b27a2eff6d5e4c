/*
 * Shows an alert from the launching intent: the "Message" extra and the time the screen opened as
 * HH:mm. When Google Play Services are available, it also shows a map. The map holds a marker at
 * the device's last passive location and one radar marker built from the "latitude", "longitude",
 * "plaque" and "Heure" extras. The camera is fitted around both markers on the first camera
 * change. If Play Services are unavailable, an error dialog is shown instead, and neither the map
 * nor the Close button is set up.
 */
package net.quanelix.radarmobilemobile;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

public class RadarAlertNotificationActivity extends FragmentActivity {

	private GoogleMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_radar_alert_notification);
		TextView message = (TextView) findViewById(R.id.textMessage);
		// The intent must carry extras; getExtras returning null would throw here.
		String m = this.getIntent().getExtras().getString("Message");
		message.setText(m);
		TextView date = (TextView) findViewById(R.id.textDateAlertNotification);
		// This is the time the activity was created, not the time of the alert.
		Date dateAlert = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		date.setText(sdf.format(dateAlert));
		
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		if(status!=ConnectionResult.SUCCESS){ // Google Play Services are not available
	 
		    int requestCode = 0;
		    // getErrorDialog can return null for status codes it cannot resolve, so the dialog is
		    // shown only when one exists.
		    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
		    if (errorDialog != null)
		    	errorDialog.show();
	 
		} else{

			fillMap();
		
			// Bouton Fermer
			
			Button buttonClose = (Button) findViewById(R.id.buttonCloseAlertNotif);
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.radar_alert_notification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void fillMap() {
		LatLng latLng;
        // Because mMap is set on the first call, the map is filled only once per activity
        // instance.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapAlertNotification)).getMap();

            // Recupere la position du terminal
            LocationManager lManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			// The passive provider reports the last fix any app obtained; if there is none, the
			// map is left empty with no markers and no camera move.
			Location currentLocation = lManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			
			if (currentLocation != null) {
				// Ajout des bornes
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
				latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				// Removing all earlier markers
				Marker markerCurrentLoc;
				// Clears previous markers so that only the current position and the radar are
				// shown.
				mMap.clear();
				// Ajout de la position actuelle
				markerCurrentLoc = mMap.addMarker(new MarkerOptions().position(latLng)
                                            .title("Position Actuelle")
                                            .snippet(""));
				
				
				builder.include(markerCurrentLoc.getPosition());
			
				// Ajout du radar
				Map<String, RadarAlertInfo> mRadars = new HashMap<String, RadarAlertInfo>();	
				RadarAlertInfo rai_temp = new RadarAlertInfo();
				
				// Double.valueOf throws when the extra is missing or not numeric, which ends
				// onCreate with an exception.
				rai_temp.latitude = Double.valueOf(this.getIntent().getExtras().getString("latitude"));
				rai_temp.longitude = Double.valueOf(this.getIntent().getExtras().getString("longitude"));
				rai_temp.date = new Date();
				
				// The map holds a single entry keyed by the "plaque" extra, which becomes the
				// radar marker's title.
				mRadars.put(this.getIntent().getExtras().getString("plaque"), rai_temp);
				

				// Ajout des marqueurs radar
				Set<String> keys = mRadars.keySet( );
			    Iterator<String> iterator = keys.iterator( );
			    String key = null;
			    
			    while(iterator.hasNext()) {
			        key = iterator.next( );
			        
			        // Transformation de la date
			        RadarAlertInfo rai = mRadars.get(key);		        
			        DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd,HH:mm:ss");
			        String formatedDate = null;
			        // A supplied "Heure" extra is shown as given; otherwise the radar's date,
			        // which is the current time, is formatted as yy-MM-dd,HH:mm:ss.
			        if(this.getIntent().getExtras().getString("Heure")== null)
			        	formatedDate = dateFormat.format(rai.date);
			        else
			        	formatedDate = this.getIntent().getExtras().getString("Heure");
			        
			        MarkerOptions mo = new MarkerOptions();
			        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
			       
			        Marker marker = mMap.addMarker(mo.position(new LatLng(rai.latitude, rai.longitude))
		                                    .title(key)
		                                    .snippet("Date: " + formatedDate));
			        
			        builder.include(marker.getPosition());
			    }
				
				
			     
				// build needs at least one point; the current position is always included, so the
				// bounds are never empty.
				final LatLngBounds bounds = builder.build();
				
				// Positionnement de la camera
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
						public void onCameraChange(CameraPosition position) {
							// newLatLngBounds with 50 px padding needs the map to have been laid
							// out, which is why it runs in the first camera callback. Removing the
							// listener afterwards stops later pans from snapping back.
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
							mMap.setOnCameraChangeListener(null);
						}
				});
			}
        }
	}
}
