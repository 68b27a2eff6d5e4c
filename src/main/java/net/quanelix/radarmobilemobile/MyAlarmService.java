/*
 * Each time this service is started, it checks for a network connection and picks the best enabled
 * coarse location provider. It then requests location updates through a
 * TimeoutableLocationListener that is given lManager, 30000 and mtl. Each fix starts a background
 * thread that sends a "ping" query with the stored gcmId, the coordinates and the preferred
 * distance. It posts the reply's three integers as a local "UPDATE_WATCHERS" broadcast and then
 * stops the service. The static fields outlive a single start: once a provider times out, later
 * starts swap it for the network provider until a 14-minute window has passed.
 */
package net.quanelix.radarmobilemobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.TimeoutableLocationListener;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MyAlarmService extends Service {
	
	private LocationManager lManager;
	private MyTimeoutListener mtl = new MyTimeoutListener();
	/**
	 * Starts as "gps", so a first start whose best provider is gps is already swapped for the
	 * network provider and opens the 14-minute window.
	 */
	private static String timeoutedProvider = "gps";
	/**
	 * Provider requested by the latest start, read by onTimeouted to record which provider failed.
	 */
	private static String actualProvider = "";
	/**
	 * Time of the first swap in the current window; null means no window is running.
	 */
	private static Calendar dateErrorProvider = null;

    @Override
    public void onCreate() {
        Log.d("MyAlarmService", "OnCreate");
        // Fetched once here and used by onStart and by the listener to register and remove
        // updates.
        lManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onDestroy() {
        Log.d("MyAlarmService", "OnDestroy");
        super.onDestroy();
    }
	
	@Override
    public void onStart(Intent intent, int startId) {
        Log.d("MyAlarmService", "OnStart");
        super.onStart(intent, startId);
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null activeNetwork means no network at all; in that case no location is requested and
        // the service stops at once.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
       
        if (isConnected){
			Criteria criteria = new Criteria();  
	        criteria.setAccuracy(Criteria.ACCURACY_COARSE);  
	        criteria.setAltitudeRequired(false);  
	        // With enabledOnly true, getBestProvider returns null when no enabled provider
	        // matches, and the service stops.
	        String providerName = lManager.getBestProvider(criteria, true);  
	        if(providerName!=null) { 

	        	// A provider that timed out is skipped for 14 minutes
	        	Calendar nblocationdate = Calendar.getInstance();
	        	nblocationdate.add(Calendar.MINUTE, -14);
	        	// The window counts from the first swap, not from the timeout: a swap at 10:00 is
	        	// cleared by a start at 10:15, whose cutoff is 10:01, and the best provider is
	        	// tried again.
	        	if ((dateErrorProvider!=null) && (dateErrorProvider.before(nblocationdate))){
	    			timeoutedProvider = "";
	    			dateErrorProvider = null;
	    		}
	        	
	        	if (providerName.equals(timeoutedProvider)) {
	        		providerName = LocationManager.NETWORK_PROVIDER;
	        		// Set only while null, so repeated swaps do not push the window forward.
	        		if (dateErrorProvider == null) dateErrorProvider = Calendar.getInstance();
	        	}
	        	Log.d("MyAlarmService", "Provider=" +providerName+" | timeoutProvider="+timeoutedProvider);
	        	actualProvider = providerName;
		        // A min time and min distance of 0 ask for fixes as often as the provider delivers
		        // them; mtl receives onTimeouted from the listener.
		        lManager.requestLocationUpdates(providerName, 0, 0,  
		            new TimeoutableLocationListener(lManager, 30000, mtl) {

		                @Override
		                public void onStatusChanged(String provider, int status, Bundle extras) {
		                } 

		                @Override
		                public void onProviderEnabled(String provider) {
		                }

		                @Override
		                public void onProviderDisabled(String provider) {
		                    // Only the updates are removed here; the service itself is not stopped
		                    // by this callback.
		                    lManager.removeUpdates(this);
		                }

		                @Override
		                public void onLocationChanged(final Location loc) {
		                	super.onLocationChanged(loc);
		                	// The ping waits for the server, so it runs off the main thread, where fixes arrive. The
		                	// service stops once it is done, whatever the reply.
		                	new Thread("ping") {
		                		public void run() {
		                			try {
					                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					                	String gcmId = prefs.getString("gcmId", "");
					                	// Without a stored gcmId no query is sent; the finally
					                	// block still stops the service.
					                	if (gcmId.equals("")) return;
					                	String latitude = String.valueOf(loc.getLatitude());
					            		String longitude = String.valueOf(loc.getLongitude());
					            		// Distance preference defaults to "50" when unset.
					            		String distanceComp = prefs.getString("prefered_distance", "50");
					            		Log.d("AlarmService", "period="+distanceComp);
					            		// Argument order is query name, gcmId, latitude,
					            		// longitude, distance.
					            		AsyncTask<String, Integer, SoapSerializationEnvelope> resAlertes = new RadarServiceQuery(getApplicationContext()).execute("ping",gcmId,latitude,longitude,distanceComp);
					            		SoapSerializationEnvelope rs = null;
					            		try {
					            			// get() blocks this thread until the query has finished.
					            			rs = resAlertes.get();
					            			if (rs==null) return;
					            		} catch (InterruptedException e) {
					            			e.printStackTrace();
					            			return;
					            		} catch (ExecutionException e) {
					            			e.printStackTrace();
					            			return;
					            		}
				            			SoapObject xmlResponse = (SoapObject) rs.bodyIn;
				            			if (xmlResponse!=null) {
				            				try {
					            				// "nbe", "int" and "a" must parse as integers. On any failure
					            				// no broadcast is sent.
					            				String nbWatchers = ((String)(xmlResponse.getProperty("nbe")));
					            				String delai = ((String)(xmlResponse.getProperty("int")));
												Intent it = new Intent("UPDATE_WATCHERS");
												it.putExtra("nbWatchers", Integer.valueOf(nbWatchers));
												it.putExtra("delai", Integer.valueOf(delai));
												it.putExtra("actif", Integer.valueOf(((String)(xmlResponse.getProperty("a")))));
												Log.d("AlarmService", "nbWatchers="+nbWatchers);
									
												LocalBroadcastManager bus = LocalBroadcastManager.getInstance(getApplicationContext());
												// Fire the new state:
												bus.sendBroadcast(it);
						            			stopSelf();
				            				}catch(Exception ee) { ee.printStackTrace(); }
				            			}
		                			} finally {
		                				// Runs on every exit from run, including the early returns
		                				// and caught exceptions, so the service is always stopped
		                				// once a ping thread ends.
		                				stopSelf();
		                			}
		                		}
		                	}.start();
		                }
		            });  
	        } else stopSelf();
        } else stopSelf();
    }

	@Override
	public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
	
	private class MyTimeoutListener implements TimeoutableLocationListener.TimeoutListener {

		@Override
		public void onTimeouted(LocationListener sender) {
			// Only the name is recorded here; the window start date is set by the next onStart
			// that swaps this provider out.
			timeoutedProvider = actualProvider;
			Log.d("MyAlarmService", "ProviderTimeout");
			stopSelf();
		}
		
	}
}
