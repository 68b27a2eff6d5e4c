/*
 * Receives GCM pushes and dispatches on their "type" extra. An "alert" is dropped when it lies
 * beyond the preferred distance. Otherwise it is recorded in RadarListAdapter, refreshes the main
 * screen and becomes a notification or a full-screen activity. "info" becomes a plain
 * notification, and "merci" passes its plate to RadarListAdapter.addPlateMerci. Registration sends
 * the new id in a "registerDevice" query. Both display paths speak through the static mTts, which
 * exists only after mHandleMessageReceiver has run with speech enabled.
 */
package net.quanelix.radarmobilemobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Handed to GCMBaseIntentService through the constructor; being static, it is read each time
	 * an instance is constructed.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Shared by all instances and the static helpers; null until the LOAD_TEXTTOSPEECH broadcast
	 * creates it.
	 */
	public static TextToSpeech mTts;
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String regId) {
		Log.i("GCMBaseIntentService", "Received error: " + regId);
	}

	@Override
	protected void onMessage(Context receivedContext, Intent receivedIntent) {
		Log.i("GCMBaseIntentService", "new message type = " + receivedIntent.getStringExtra("type"));
		if(receivedIntent.getStringExtra("type").equals("alert"))
		{
			
			String plaque = receivedIntent.getStringExtra("plaque");
			// Latitude and longitude arrive as strings and are parsed with Double.valueOf, so both
			// extras must be present and numeric.
			double latitude = Double.valueOf(receivedIntent.getStringExtra("latitude"));
			double longitude = Double.valueOf(receivedIntent.getStringExtra("longitude"));
			
			
			
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			
			// Default distance to avoid crash when location is null
			float distance = 9000000;
			
			// With no known location the distance stays at 9,000,000 m, so the alert is shown only
			// when the preferred distance is at least 9000 km.
			if(currentLocation != null)
			{
				// Copying the current fix keeps its other fields and replaces only latitude and
				// longitude, so distanceTo gives metres between the device and the alert.
				Location alertLocation = new Location(currentLocation);
				if(alertLocation != null)
				{
					alertLocation.setLatitude(latitude);
					alertLocation.setLongitude(longitude);
				}
				
				distance = currentLocation.distanceTo(alertLocation);
			}
			
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// default distance = 50KM
			String period = prefs.getString("prefered_distance", "50");
	 	    // The preference holds kilometres as a string, so the default "50" gives dmax = 50000
	 	    // m. An alert 12,300 m away passes and is reported as "12 Km", since the cast
	 	    // truncates.
	 	    float dmax = Float.valueOf(period)*1000;

	 	    //If the distance of the alert is less than the prefered, the alert is going to be shown
			if(distance > dmax)
				return;
			
			RadarAlertInfo rai = new RadarAlertInfo();
			
			rai.latitude = latitude;
			rai.longitude = longitude;
			rai.date = new Date();
			rai.merci = 0;
			
			RadarListAdapter.addPlate(plaque, rai);
			
			// The worker thread only posts to the main activity's UI thread, where its onRestart
			// is called; nothing happens when no main activity is set.
			new Thread("Thread1") {
				 public void run(){				  
				    	if(RadarMainActivity.rma != null)
				    	{
						    RadarMainActivity.rma.runOnUiThread(new Runnable() {
						      public void run() {
						    	  RadarMainActivity.rma.onRestart();
						      }
						    });
				    	}
					}
			  }.start();
			
			Map<String, String> addVal = new HashMap<String, String>();
			addVal.put("plaque", plaque);
			addVal.put("latitude", String.valueOf(latitude));
			addVal.put("longitude", String.valueOf(longitude));

			// The "isAlertNotificationInFullScreenMode" preference, off by default, chooses
			// between a tappable notification and starting the alert activity at once.
			if(!prefs.getBoolean("isAlertNotificationInFullScreenMode", false))
				generateNotification(receivedContext, receivedIntent.getStringExtra("message") + "Distance Alerte = "+(int)(distance/1000) + " Km", "Alerte",addVal);
			else
				openAlertWindow(this, receivedIntent.getStringExtra("message") + "Distance Alerte = "+(int)(distance/1000) + " Km", "Alerte", addVal);
				
			
		}
		
		// Info notifications pass a null map, which makes createIntent target RadarNotification.
		if(receivedIntent.getStringExtra("type").equals("info"))
			generateNotification(receivedContext, receivedIntent.getStringExtra("message"), "Information", null);
		
		if(receivedIntent.getStringExtra("type").equals("merci"))
			RadarListAdapter.addPlateMerci(receivedIntent.getStringExtra("plaque"));
		
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i("GCMBaseIntentService", "Device registered: regId = " + regId);
		// get() waits for the server's reply; interruption or failure is only printed.
		AsyncTask <String, Integer, SoapSerializationEnvelope> task = new RadarServiceQuery(this).execute(new String[] { "registerDevice", regId});
		try {
			task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i("GCMBaseIntentService", "unregistered = " + regId);
	}
	
	public static final BroadcastReceiver mHandleMessageReceiver =
		new BroadcastReceiver() {
			@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Creates the engine at most once, and only while "isTextSpeechActivated" is on; with
			// the preference off, mTts stays null and nothing is spoken.
			if(intent.getAction().equals("LOAD_TEXTTOSPEECH"))
			{
	 	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	 		    Boolean isTextSpeechActivated = prefs.getBoolean("isTextSpeechActivated", false);
				
	 		    if(isTextSpeechActivated)
	 		    {
					if(mTts == null)
					{
						mTts = new TextToSpeech(context, 
							       ttsInitListener);	 		    
					}
	 		    }
			}

		}
	};
	
	static private TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener()
	{
		@Override
		public void onInit(int status) {
			Log.d("GCMIntentService", "aas init");
		    // Once the engine is ready, French is set only when the country variant is available;
		    // otherwise the engine keeps its default language.
		    if(mTts.isLanguageAvailable(Locale.FRANCE) == TextToSpeech.LANG_COUNTRY_AVAILABLE)
		    	mTts.setLanguage(Locale.FRANCE);
		}
	};
		
	/**
	 * Posts a notification whose tap opens the activity chosen by createIntent, then speaks the
	 * message when speech is enabled and the engine exists.
	 */
	private static void generateNotification(Context context, String message, String title, Map<String, String> additionalValues) {
		long when = System.currentTimeMillis();
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int notification_icon = R.drawable.ic_launcher; // Default notification icon is the app logo

		// If the device uses Android Lollipop or above, the icon used for the notification is changed, otherwise, the app logo will be used
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    notification_icon = R.drawable.ic_notification;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(notification_icon)
        .setContentTitle(title)
        .setContentText(message);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
 	    String prefSoundValue = prefs.getString("ChooseNotificationSound", "");
 	    
 	    // An empty sound preference, also the default, leaves the builder without a sound.
 	    if(!prefSoundValue.equals("")) {
	        Uri prefSoundUri = Uri.parse(prefSoundValue);
	        mBuilder.setSound(prefSoundUri);
 	    }
 	    

	    Intent notificationIntent = createIntent(context, message, title, additionalValues);
	    // Request code 0 is shared by every notification. The action that createIntent sets keeps
	    // their PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the extras when two
	    // actions coincide.
	    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    mBuilder.setAutoCancel(true);
	    mBuilder.setContentIntent(intent);
	    
		// The message text is the tag with id 0, so a new notification with identical text
		// replaces the old one, while different texts stack.
		notificationManager.notify(message, 0, mBuilder.build());
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    Boolean isTextSpeechActivated = sp.getBoolean("isTextSpeechActivated", false);
		
	    if(isTextSpeechActivated)
	    {
		    // QUEUE_ADD appends to any speech in progress instead of cutting it off.
		    if(mTts != null)
		    	mTts.speak(message, TextToSpeech.QUEUE_ADD, null);
	    }
	}
	
	private static void openAlertWindow(Context context, String message, String title, Map<String, String> additionalValues) {
		Intent notificationIntent = createIntent(context, message, title, additionalValues);
		
		// NEW_TASK lets the activity start from a service context rather than from an activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
     	
     	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    Boolean isTextSpeechActivated = sp.getBoolean("isTextSpeechActivated", false);
		
	    if(isTextSpeechActivated)
	    {
		    if(mTts != null)
		    	mTts.speak(message, TextToSpeech.QUEUE_ADD, null);
	    }

     	context.startActivity(notificationIntent);		
	}
	
	private static Intent createIntent(Context context, String message, String title, Map<String, String> additionalValues) {
		Intent notificationIntent;
		// Any non-null map, even an empty one, selects RadarAlertNotificationActivity.
		if(additionalValues == null)
	    	notificationIntent = new Intent(context, RadarNotification.class);
	    else
	    	notificationIntent = new Intent(context, RadarAlertNotificationActivity.class);
	    
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    String date = (new Date()).toString();
	    // The action combines the title with the current date text, which changes once per second,
	    // so two same-title intents created within one second share an action.
	    notificationIntent.setAction("net.quanelix.radarmobilemobile."+title+date);
	    notificationIntent.putExtra("Title", title);
	    notificationIntent.putExtra("Message", message);
	    
	    if (additionalValues != null && additionalValues.size() > 0) {
	    	Set<String> keys = additionalValues.keySet();
	    	for(String key : keys) {
	    		String value = additionalValues.get(key);
		        notificationIntent.putExtra(key, value);
	    	}
	    }
	    
	    Date dateAlert = new Date();
		// "Heure" records the local creation time as hours and minutes, for example "14:05".
		notificationIntent.putExtra("Heure",(new SimpleDateFormat("HH:mm")).format(dateAlert));
		
	    return notificationIntent;
	}
}
