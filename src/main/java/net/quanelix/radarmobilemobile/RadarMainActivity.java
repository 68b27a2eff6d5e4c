/*
 * Lists radar vehicles for a chosen département from the local RadarBDD database and lets the user
 * report one by sending its plate and a fresh GPS position through RadarServiceQuery. The
 * département comes from the spinner, from the favourites list, from GPS in auto mode, or from a
 * voice command. onCreate refreshes the local table when the date kept in settings.dat plus
 * sync_frequency days has passed, and starts the alert, version and alert-level queries, whose
 * envelopes arrive in the public process methods. It also registers a local receiver for watcher
 * counts and speedometer start and stop, arms a repeating alarm for MyAlarmService, and runs a
 * speech loop keyed by numeric codes. The flags isAlertActive and isRequestActive decide together
 * whether this activity stays registered for location updates.
 */
package net.quanelix.radarmobilemobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.quanelix.radarmobilemobile.tools.DepartmentNeighbour;
import net.quanelix.radarmobilemobile.tools.ListPreferenceMultiSelect;
import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;
import net.quanelix.radarmobilemobile.tools.SpeechRecognitionHelper;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * The activity is its own spinner listener and its own LocationListener. The single registration
 * of this with lManager serves both a pending alert and auto département mode, so
 * onLocationChanged branches on the two flags and only unregisters when neither still needs fixes.
 */
public class RadarMainActivity extends Activity  implements  AdapterView.OnItemSelectedListener, LocationListener {

    /**
     * Index of the first visible radar row. It is static so it survives a new instance; onPause
     * and onRestart save it and onItemSelected restores it after each reload.
     */
    private static int firstDptList = 0;
    /**
     * Points to the newest instance, set first in onCreate. The static speech engine's callbacks
     * use it because the engine can outlive the instance that created it.
     */
    public static RadarMainActivity rma = null;
    /**
     * Created only while null, so one engine is shared by every instance in the process.
     */
    private static TextToSpeech mTts = null;

    /**
     * Location service used for alert fixes and auto mode, always with this activity as listener.
     */
    private LocationManager lManager;
    /**
     * Last fix from onLocationChanged. sendAlert reads it, and onLocationChanged sets it just
     * before sendAlert runs.
     */
    private Location location;

    /**
     * Alarm that starts MyAlarmService. The receiver re-arms it when the server sends a new delay,
     * and onDestroy cancels it.
     */
    private PendingIntent pendingIntent;

    private Spinner dptChoice = null;
    private ListView listDpt = null;

    /**
     * Database helper built at field initialisation with this activity. Callers open it in "W" or
     * "READ" mode and close it around each use.
     */
    private RadarBDD rsl = new RadarBDD(this);

    private MenuItem settingsBtn = null ;
    private MenuItem addCarBtn = null;
    private MenuItem dptAuto = null;
    private MenuItem help = null;
    private MenuItem seeMap = null;
    private MenuItem classement = null;
    private MenuItem shareApp = null;

    private AdView adView = null;
    /**
     * Spinner index of the current choice. onPause saves it under dptUserSelected, and onCreate
     * and onRestart reset it to 0 when it no longer fits the rebuilt list.
     */
    private int position = 0;
    /**
     * True while auto mode is on, meaning GPS fixes drive the spinner and manual choice is
     * disabled.
     */
    private boolean isRequestActive = false;
    private TextView textViewDptChoice = null;
    /**
     * True from the moment an alert is requested until one location fix has been handled or the
     * user refuses or cancels. While it is set, a second alert only offers to cancel the first.
     */
    private boolean isAlertActive = false;
    /**
     * List row of the last clicked radar, read when the confirmation dialog is accepted.
     */
    private int position_voiture = 0;
    /**
     * Radar that sendAlert reports once a fix arrives. It is left in place after the alert is
     * handled.
     */
    private Radar radarToWarn = null;
    private String[] dptList = null;
    private SpinnerAdapter dptAdapter = null;
    /**
     * Separate reference for the speedometer. It is null until speedListener has run, which is why
     * onDestroy checks it.
     */
    private LocationManager speedManager = null;
    /**
     * True between onStop and the next onStart, onResume or onCreate.
     */
    public boolean stopped = false;

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Push registration id. It is saved to preferences in onCreate and sent with each alert, and
     * sendAlert registers again while it is still empty.
     */
    public String gcmId = "";

    /**
     * Application context from onCreate. fillDb and processGetRadarsAlert read preferences through
     * it, and onRestart falls back to the activity when it is null.
     */
    private Context  context = null;

    private  String TAG = "** RadarMainActivity **";
    private TextView textNbWatchers = null;

    private TextView vitesse = null;
    private LocationListener speedLocationListener = null;


    /**
     * Handles the three local actions registered in onCreate: the watcher count, which may come
     * with a new ping delay, and showing or hiding the speedometer.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals("UPDATE_WATCHERS")) {
                int nbWatchers = intent.getExtras().getInt("nbWatchers");
                int delai = intent.getExtras().getInt("delai");
                Integer actif = intent.getExtras().getInt("actif");
                // The watcher line is only made visible when actif is non-zero. It is never hidden
                // here, so it stays shown once it has appeared.
                if ( (actif != 0) && ( textNbWatchers != null ) ) textNbWatchers.setVisibility(View.VISIBLE);
                String s = "éclaireur";
                // Singular for 0 and 1 and plural above 1, for example 3 gives "3 éclaireurs dans
                // un rayon de 50km" with the default distance.
                if ( nbWatchers > 1)  s = "éclaireurs";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String distance = prefs.getString("prefered_distance", "50");

                Integer pingDelai = prefs.getInt("pingDelai", 5);
                // A delay from the server that differs from the stored one (default 5) is saved
                // and the alarm is re-armed. For example, delai 10 gives an interval of 60000 × 10
                // = 600000 ms.
                if ( delai != pingDelai) {
                    prefs.edit().putInt("pingDelai",delai).commit();
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    // With RTC, a trigger time of 5000 ms is measured from the epoch and is
                    // already past, so the first run comes at once and then repeats at each
                    // interval without waking the device.
                    alarmManager.setRepeating(AlarmManager.RTC, 5*1000, 60000 * delai, pendingIntent);
                }
                textNbWatchers.setText(nbWatchers + " " + s + " dans un rayon de "+ distance + "km");
            }
            else if  ( intent.getAction().equals("SPEED_STOP") ) {
                // Stops the GPS speed updates of the current speed listener and hides its panel.
                speedManager.removeUpdates(speedLocationListener);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.speedRelativeLayout);
                layout.setVisibility(View.GONE);
            }
            else if(intent.getAction().equals("SPEED_START")) {
                // Each start builds and registers a new speed listener and replaces the field.
                speedListener();
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.speedRelativeLayout);
                layout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that callbacks from the static speech engine reach this
        // instance.
        rma = this;
        stopped = false;
        // Built once per instance. onResume acquires it and onPause releases it, which keeps the
        // screen fully on while the activity is in front.
        if ( wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RadarMobile");
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radar_main);

        SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(this);
        position = prefes.getInt("dptUserSelected", 0); // On recupere le departement pref que l'utilisateur a choisi la precedente fois

        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest();
        // Requests an ad for the banner. onDestroy destroys the banner view.
        adView.loadAd(adRequest);

        if ( dptChoice == null ) {
            dptChoice = (Spinner) findViewById(R.id.spinnerDpt);
            dptChoice.setOnItemSelectedListener(this);
        }

        if ( dptList == null ) {
            dptList = getResources().getStringArray(R.array.DptList);
        }
        if ( listDpt == null )  listDpt = (ListView) findViewById(R.id.listViewDpts);

        context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ArrayAdapter<String> spinnerArrayAdapter;

        // Comma-separated list of favourite départements. The value "Tous" means no favourites
        // were picked, and then the full resource list is used.
        String multiprefered_Dpt = prefs.getString("multiprefered_dpt", "Tous");
        if ( ! multiprefered_Dpt.equals("Tous")) {
            // The favourites list starts with "Tous" and "Mes dpts préférés", then adds the
            // matching resource entries in resource order.
            Collection<String> ss = new ArrayList();
            ss.add("Tous");
            ss.add("Mes dpts préférés");

            for ( String s : getResources().getStringArray(R.array.DptList)) {
                if ( ListPreferenceMultiSelect.contains(s,multiprefered_Dpt,",")) {
                    ss.add(s);
                }
            }
            int count = ss.size();

            // With N resource entries, the favourites item is dropped when nothing matched (count
            // 2) or when N−1 entries matched (count N+1). For example, with N = 101 and 100
            // matches the count is 102 and the item goes.
            if ( count == getResources().getStringArray(R.array.DptList).length + 1 || ( count == 2 )) {
                ss.remove("Mes dpts préférés");
            }
            String[] sa = ss.toArray(new String[0]);
            spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sa);
            dptChoice.setAdapter(spinnerArrayAdapter);
        } else {
            spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.DptList));
            dptChoice.setAdapter(spinnerArrayAdapter);
        }
        // The saved index may exceed a list that has since shrunk to favourites, so it falls back
        // to the first entry.
        if ( position >= dptChoice.getCount()) position = 0;
        String prefered_Dpt = prefs.getString("prefered_dpt", "1"); // On regarde le dpt préféré de l'utilisateur
        // The saved index is applied only when prefered_dpt is non-empty. Its value is not
        // otherwise used here.
        if (!prefered_Dpt.equals("")) {
            dptChoice.setSelection(position);
        }

        lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // This must follow the assignment of context above, because fillDb and the alert query it
        // starts read preferences through that field.
        fillDb();

        // Enregistrement auprès du serveur GCM
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        String regId = GCMRegistrar.getRegistrationId(this);
        Log.i(TAG, "registration id =====  " + regId );

        // An empty id means no registration yet. In that case registration starts and the id is
        // read back straight away, and sendAlert tries again if it is still empty.
        if (regId.equals("")) {
            GCMRegistrar.register(this,GCMIntentService.SENDER_ID);
            gcmId = GCMRegistrar.getRegistrationId(this);
        } else {
            Log.i(TAG, "registration id Already registered=====  " + regId );
            gcmId = regId;
        }

        // The id is stored under gcmId in preferences whether or not it is empty.
        prefs.edit().putString("gcmId", gcmId ).commit();
        Log.i(TAG, "registration id ================  " + gcmId );

        // A click on a row opens the confirmation dialog through radarAlert in manual mode and
        // records the row for the Oui handler.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void  onItemClick(AdapterView<?> parent, View v, int position, long id){
                Radar r = (Radar) listDpt.getItemAtPosition(position);
                radarAlert(r,true);
                position_voiture = position;
            }
        };
        listDpt.setOnItemClickListener(itemClickListener);

        // Initialisation de la notification permanente
        String showIconValue = prefs.getString("Show_Icon", "Off");
        // The permanent notification appears only when Show_Icon is "On". Its tag "Title" and id 2
        // are the ones onRestart and onDestroy cancel.
        if (showIconValue.equals("On"))  {
            int notification_icon = R.drawable.ic_launcher;
            // The notification icon is swapped for ic_notification from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notification_icon = R.drawable.ic_notification;

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                    .setSmallIcon(notification_icon)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText("Appuyer ici pour retourner à l'application");
            Intent intent = new Intent(this, RadarMainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, a tap on the notification returns to the existing
            // activity instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            Notification notification = mBuilder.build();
            // These flags keep the notification from being swiped or cleared away by the user.
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            NotificationManager notifier = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notifier.notify("Title", 2, notification);
        }

        // Both calls only launch queries. Their results arrive later in processIsLastVersion and
        // processGetNiveauAlerte.
        isLastVersion();
        getNiveauAlerte();

        // This view is looked up before the receiver is registered, because the UPDATE_WATCHERS
        // branch writes to it.
        textNbWatchers = (TextView) findViewById(R.id.watcherText);

        // Initialisation du broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_WATCHERS");
        intentFilter.addAction("SPEED_START");
        intentFilter.addAction("SPEED_STOP");
        // The receiver is registered with the local broadcast manager, so only broadcasts from
        // inside the app reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiver, intentFilter);

        // Création du cron d'affichage du nb de watchers
        Intent myIntent = new Intent(this, MyAlarmService.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Any earlier alarm held by this instance is cancelled before the PendingIntent is
        // rebuilt.
        if ( pendingIntent != null ) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);

        // The trigger time of 1000 ms is already past, so the service runs at once. It then
        // repeats every pingDelai minutes, which is 300000 ms with the default of 5.
        alarmManager.setRepeating(AlarmManager.RTC, 1000, prefs.getInt("pingDelai",5) * 60000, pendingIntent);

        // Configuration du speedomètre
        if ( prefs.getBoolean("isSpeedActive", true)) {
            speedListener();

        } else {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.speedRelativeLayout);
            layout.setVisibility(View.GONE);
        }

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("LOAD_TEXTTOSPEECH");

        // GCMIntentService's receiver is registered before LOAD_TEXTTOSPEECH is broadcast.
        // Otherwise the broadcast would have no listener. It is shared by every instance and holds
        // none, so it is registered once: an earlier registration is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(GCMIntentService.mHandleMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(GCMIntentService.mHandleMessageReceiver, intentFilter1);
        Intent intentBc = new Intent("LOAD_TEXTTOSPEECH");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentBc);

        // Reconnaissance vocale
        voiceRecognition = (Button) findViewById(R.id.buttonVoiceRecognition);

        // The button starts recognition with code 6868, which onActivityResult treats as a command
        // sentence.
        voiceRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechRecognitionHelper.run(RadarMainActivity.this,6868);
            }
        });

        // The voice button is hidden by default. onRestart applies the preference again after a
        // return from settings.
        if ( prefs.getBoolean("isVoiceRecognitionActive", false)) {
            voiceRecognition.setVisibility(View.VISIBLE);
        }   else {
            voiceRecognition.setVisibility(View.GONE);
        }

        // Built once per process. In its init callback, French is set only when the engine reports
        // an exact country match.
        if ( mTts == null) {
            mTts = new TextToSpeech(RadarMainActivity.this,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                // Only an exact LANG_COUNTRY_AVAILABLE result sets French. Any
                                // other result leaves the engine's default language in place.
                                int result = mTts.isLanguageAvailable(Locale.FRANCE);
                                if ( result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                    mTts.setLanguage(Locale.FRANCE);
                                }
                                // Completion fires for each utterance, but only those spoken with
                                // an utterance id lead on to recognition. The replies spoken with
                                // null parameters in onActivityResult end the exchange.
                                mTts.setOnUtteranceCompletedListener( new   TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(String utteranceId) {
                                        // The utterance ids chain speech into recognition. 6869
                                        // asks for confirmation, 6870 asks whether to retry and
                                        // 6871 restarts the command. The request codes in
                                        // onActivityResult use the same numbers. The engine
                                        // outlives this instance, so recognition starts from the
                                        // live one, rma.
                                        if ( utteranceId.equals("6869")) {
                                            // L'utilisateur a besoin de dire oui ou non pour signaler ou non le radar
                                            SpeechRecognitionHelper.run(rma, 6869);
                                        } else if ( utteranceId.equals("6870")) {
                                            // L'utilisateur a besoin de dire oui ou non pour reessayer
                                            SpeechRecognitionHelper.run(rma, 6870);
                                        } else if ( utteranceId.equals("6871"))   {
                                            // L'utilisateur redonne sa commande vocale
                                            SpeechRecognitionHelper.run(rma, 6868);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Looked up in onCreate. onRestart checks it for null before changing its visibility.
     */
    private Button voiceRecognition = null;
    /**
     * Radar matched by a voice command. It is held between the spoken confirmation question and
     * the "oui" answer handled under code 6869.
     */
    private Radar vocalRadar = null;

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart can run on an instance whose context field is still null, so the activity
        // itself is used instead.
        if ( context == null ) context = this;
        if ( context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            ArrayAdapter<String> spinnerArrayAdapter;

            String multiprefered_Dpt = prefs.getString("multiprefered_dpt", "Tous");
            if ( ! multiprefered_Dpt.equals("Tous")) {
                Collection<String> ss = new ArrayList<String>();
                ss.add("Tous");
                ss.add("Mes dpts préférés");

                for ( String s : getResources().getStringArray(R.array.DptList)) {
                    if ( ListPreferenceMultiSelect.contains(s,multiprefered_Dpt,",")) {
                        ss.add(s);
                    }
                }
                int count = ss.size();
                if ( count == getResources().getStringArray(R.array.DptList).length + 1 || ( count == 2 )) {
                    ss.remove("Mes dpts préférés");
                }
                String[] sa = ss.toArray(new String[0]);

                spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sa);
                dptChoice.setAdapter(spinnerArrayAdapter);
            } else {
                spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.DptList));
                dptChoice.setAdapter(spinnerArrayAdapter);
            }
            // The index is clamped to the rebuilt list and selected again, and the spinner
            // listener reloads the radar list.
            if ( position >= dptChoice.getCount()) position = 0;
            dptChoice.setSelection(position);

            if ( (listDpt != null) && (dptChoice != null) )  {
                // Records the current scroll row so that onItemSelected can restore it after the
                // reload.
                firstDptList = listDpt.getFirstVisiblePosition();
            }

            String showIconValue = prefs.getString("Show_Icon", "Off");
            // The notification follows the current preference: it is rebuilt when "On" and
            // cancelled otherwise, so switching it off in settings removes it on return.
            if (showIconValue.equals("On") )  {
                // Initialisation de la notification permanente
                int notification_icon = R.drawable.ic_launcher;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notification_icon = R.drawable.ic_notification;

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(notification_icon)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText("Appuyer ici pour retourner à l'application");

                Intent intent = new Intent(this, RadarMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                Notification notification = mBuilder.build();
                notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                NotificationManager notifier = (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notifier.notify("Title", 2, notification);

            } else {
                NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifier.cancel("Title", 2);
            }

            if ( voiceRecognition != null) {
                if ( prefs.getBoolean("isVoiceRecognitionActive", false)) {
                    voiceRecognition.setVisibility(View.VISIBLE);
                }   else {
                    voiceRecognition.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radar_main, menu);

        settingsBtn = menu.findItem(R.id.action_settings);
        settingsBtn.setIcon(android.R.drawable.ic_menu_preferences);

        addCarBtn = menu.findItem(R.id.action_addcar);
        // The add-vehicle item is hidden but still gets the shared listener.
        addCarBtn.setVisible(false); // On desactive ajouter vehicule
        addCarBtn.setIcon(android.R.drawable.ic_menu_add);

        dptAuto = menu.findItem(R.id.action_auto_update);
        dptAuto.setIcon(android.R.drawable.ic_menu_mylocation);

        help = menu.findItem(R.id.action_help);
        help.setIcon(android.R.drawable.ic_menu_help);

        shareApp = menu.findItem(R.id.action_shareApp);
        shareApp.setIcon(android.R.drawable.ic_menu_share);

        seeMap = menu.findItem(R.id.action_seemap);
        seeMap.setIcon(android.R.drawable.ic_menu_mapmode);

        // Action-bar placement exists only from Honeycomb on. Older systems keep plain menu items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            addCarBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            settingsBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            dptAuto.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            help.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareApp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            seeMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        classement = menu.findItem(R.id.action_classement);

        // One listener serves every item and dispatches on its id. It returns true only for ids it
        // handled.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean done= false;
                if ( item.getItemId()  == R.id.action_settings ) {
                    Intent intent = new Intent(RadarMainActivity.this, UserSettingsActivity.class);
                    startActivity(intent);
                    done = true;
                } else if (item.getItemId() == R.id.action_addcar) {
                    Intent intent = new Intent(RadarMainActivity.this, AddCarActivity.class);
                    // The current spinner index goes to AddCarActivity under "Position".
                    int pos = dptChoice.getSelectedItemPosition();
                    intent.putExtra("Position", pos );
                    startActivity(intent);
                    done = true;
                } else if (item.getItemId() == R.id.action_auto_update) {
                    if ( textViewDptChoice == null )
                        textViewDptChoice = (TextView) findViewById(R.id.textViewDptChoice);
                    // Turning auto mode off keeps location updates while an alert still waits for
                    // its fix, re-enables the spinner and restores the normal label and icon.
                    if ( isRequestActive) {
                        if ( ! isAlertActive) lManager.removeUpdates(RadarMainActivity.this);
                        dptChoice.setEnabled(true);
                        isRequestActive = false;
                        textViewDptChoice.setText(R.string.Dpt_Choice);
                        textViewDptChoice.setTypeface(Typeface.DEFAULT);
                        dptAuto.setIcon(android.R.drawable.ic_menu_mylocation);
                    } else {
                        // Turning auto mode on asks for GPS fixes with no minimum time and a
                        // minimum of 1000 m between them. The spinner is disabled because
                        // onLocationChanged now chooses the entry.
                        lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000 ,  RadarMainActivity.this);
                        dptChoice.setEnabled(false);
                        isRequestActive = true;
                        textViewDptChoice.setText(R.string.Auto_Choice);
                        textViewDptChoice.setTypeface(Typeface.DEFAULT_BOLD);
                        dptAuto.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                    }
                    done = true;
                } else if (item.getItemId() == R.id.action_help) {
                    // The help page is the aide.html path under the host string resource.
                    String url = getString(R.string.host) + "/aide.html";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    done = true;
                } else if (item.getItemId() == R.id.action_seemap) {
                    Intent intentMap = new Intent(RadarMainActivity.this,RadarMapActivity.class);
                    startActivity(intentMap);
                    done = true;
                } else if (item.getItemId() == R.id.action_classement) {
                    Intent intentClassement = new Intent(RadarMainActivity.this,ClassementActivity.class);
                    startActivity(intentClassement);
                    done = true;
                } else  if (item.getItemId() == R.id.action_shareApp) {
                    // A mailto with an empty address leaves the choice of recipient to the mail
                    // app.
                    Intent mailActivity = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", "", null));
                    mailActivity.putExtra(Intent.EXTRA_SUBJECT, "Application contre les nouveaux radars");
                    mailActivity.putExtra(Intent.EXTRA_TEXT, "Bonjour \n\n J'ai découvert une application pour lutter contre les nouveaux radars mobiles https://play.google.com/store/apps/details?id=net.quanelix.radarmobilemobile.\n\nA bientot");
                    startActivity(mailActivity);
                    done = true;
                }
           return done;
            }
        };

        settingsBtn.setOnMenuItemClickListener(listener);
        addCarBtn.setOnMenuItemClickListener(listener);
        dptAuto.setOnMenuItemClickListener(listener);
        help.setOnMenuItemClickListener(listener);
        seeMap.setOnMenuItemClickListener(listener);
        classement.setOnMenuItemClickListener(listener);
        shareApp.setOnMenuItemClickListener(listener);

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        position = pos;
        String dptSelected = parent.getItemAtPosition(pos).toString();
        String dptChosen ="";
        // For "Tous" and the favourites item, dptChosen stays empty. For "Tous", the empty code is
        // what goes to getRadars.
        if (!dptSelected.contains("Tous") && !dptSelected.contains("Mes dpts préférés")) dptChosen = dptSelected.substring(0,3).trim();

        // Collects the codes of every spinner entry from index 2 on, past "Tous" and the
        // favourites item, into a quoted list. For example, entries for 13 and 83 give
        // "'13','83'".
        if ( dptSelected.contains("Mes dpts préférés")) {
            String dpt = "";
            for ( int i = 2; i < dptChoice.getCount() ;i++) {
                String dptTemp = (String) dptChoice.getItemAtPosition(i);
                dpt = dpt.concat("'");
                dpt = dpt.concat(dptTemp.substring(0, 3).trim()).concat("'").concat(",");
            }
            // Removes the trailing comma. The favourites item only exists when at least one entry
            // follows it, so the string is never empty here.
            dpt = dpt.substring(0, dpt.length() -1);
            List<Radar> radars = rsl.getRadarsMultiSelect(dpt);
            listDpt.setAdapter(new RadarListAdapter(this, radars));

        } else {
            List<Radar> radars = rsl.getRadars(dptChosen);
            listDpt.setAdapter(new RadarListAdapter(this, radars));
        }

        // The saved scroll row is restored only when the new list is long enough to contain it.
        if (firstDptList < listDpt.getCount() ) {
            listDpt.setSelection(firstDptList);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Decides whether the local radar table is due for refresh by reading an 8-character yyyyMMdd
     * date from settings.dat. It then always asks for the shared alerts.
     */
    private void fillDb () {
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        char[] inputBuffer = new char[8];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Fixed past default. A file that is missing, unreadable or unparsable keeps this date,
        // which makes a refresh happen.
        Date dateInFile = new Date(100, 1, 1);

        try {
            fIn = openFileInput("settings.dat");
            isr = new InputStreamReader(fIn);
            // Only the first 8 characters are read. storeDate appends, but the file is deleted
            // before each rewrite.
            isr.read(inputBuffer);
            String readDate = new String(inputBuffer);
            dateInFile = sdf.parse(readDate);
        } catch (FileNotFoundException e) {
            // A missing file gets today's date written, but dateInFile keeps the old default, so
            // the refresh below still runs and rewrites the file once more.
            storeDate();
        } catch (IOException e) {
        } catch (ParseException pe) {
            storeDate();
        } finally {
            try {
                if (isr != null)  isr.close();
                if (fIn != null) fIn.close();
            } catch (IOException e) {
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String period = prefs.getString("sync_frequency", "1");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateInFile);
        // Adds sync_frequency days (default "1") to the stored day, which is parsed as midnight.
        // With 1, the refresh happens on the first launch after midnight of the following day.
        cal.add(Calendar.DAY_OF_MONTH, Integer.valueOf(period));

        if (new Date().getTime() - cal.getTimeInMillis() > 0) {
            // La période de synchronisation est dépassée : on réécrit la date et on relance une synchro complète
            deleteFile("settings.dat");
            storeDate();
            // Launches the getRadars query with this activity passed in as well.
            new RadarServiceQuery(this,this).execute("getRadars");
        }
        //Recupérer les radars mis à dispostion par les autres utilisateurs
        getRadarsAlert();
    }

    /**
     * Replaces the whole local radar table with the server list. The list is expected as property
     * 0 of the body: a Vector of records with Dpt, Marque, Type, Couleur and Plaque.
     */
    public void processGetRadars(SoapSerializationEnvelope envelope){
        if  (envelope != null ) {
            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            Vector radarList;
            try {
                // A body that lacks this property or has the wrong type ends the method before the
                // database is opened, so the old table stays.
                radarList = (Vector) bodyIn.getProperty(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            /// Remplissage de la base de données
            rsl.open("W");
            // Every row is deleted before the inserts, so the table holds exactly the server list
            // afterwards.
            rsl.deleteRadars();
            for(int i = 0; i < radarList.size(); i++) {
                SoapObject s = (SoapObject) radarList.elementAt(i);
                Radar radar = new Radar();
                radar.setDpt(s.getProperty("Dpt").toString());
                radar.setMarque(s.getProperty("Marque").toString());
                radar.setType(s.getProperty("Type").toString());
                radar.setCouleur(s.getProperty("Couleur").toString());
                radar.setPlaque(s.getProperty("Plaque").toString());
                rsl.insertRadar(radar);
            }
        }
        rsl.close();
    }

    private void getRadarsAlert() {
        new RadarServiceQuery(this,this).execute("getRadarAlert");
    }

    /**
     * Keeps the shared alerts that lie within prefered_distance km of the last known position and
     * hands each to RadarListAdapter keyed by plate.
     */
    public void processGetRadarsAlert(SoapSerializationEnvelope envelope) {
        if ( envelope != null ) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            Vector radarList;
            try {
                radarList = (Vector) result.getProperty(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The passive provider returns the last fix any app obtained, without starting GPS. It
            // may be null.
            Location currentLocation = lManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            for(int i = 0; (radarList != null) && (i < radarList.size()); i++) {
                SoapObject s = (SoapObject) radarList.elementAt(i);

                String plaque = s.getProperty("Plaque").toString();
                double latitude = Double.valueOf(s.getProperty("Latitude").toString()).doubleValue();
                double longitude = Double.valueOf(s.getProperty("Longitude").toString()).doubleValue();
                String dateInString  = s.getProperty("Date").toString();
                // A record without Merci counts as "0".
                String merci = ((s.getProperty("Merci") != null) )?s.getProperty("Merci").toString(): "0";

                // kk takes hours 1 to 24. A date that fails to parse leaves date null, and the
                // alert is still kept with it.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                Date date = null;
                try {
                    date = df.parse(dateInString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(latitude);
                l.setLongitude(longitude);

                // With no known position, the distance is 9,000,000 m. With the default of 50 km,
                // dmax is 50,000 m, so every alert is dropped in that case.
                float distance = 9000000;
                if ( currentLocation != null) distance = currentLocation.distanceTo(l); // On regarde si les radars telechargé sont proches de la position actuelle
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String period = prefs.getString("prefered_distance", "50");
                float dmax = Float.valueOf(period) * 1000;

                // The test is inclusive, so an alert exactly at dmax is kept.
                if ( distance <= dmax) {
                    RadarAlertInfo ai = new RadarAlertInfo();
                    ai.date = date;
                    ai.latitude = latitude;
                    ai.longitude = longitude;
                    ai.merci = Integer.valueOf(merci);
                    RadarListAdapter.addPlate(plaque,ai);
                }
            }
        }
    }

    // Creation d'un fichier entreposant la date du jour
    private void storeDate() {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try {
            fOut = openFileOutput("settings.dat", MODE_APPEND);

            osw = new OutputStreamWriter(fOut);

            Date d = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            osw.write(sdf.format(d));
            osw.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (osw != null) osw.close();
                if (fOut != null) fOut.close();
            } catch (IOException e) {
            };
        }
    }

    // Location event
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        Geocoder geo = new Geocoder(context, Locale.getDefault());
        if ( isAlertActive) {
            try {
                // Asks for up to 15 addresses and uses the first. The first two postal code digits
                // give the département, for example "13001" gives "13".
                List<Address> adresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 15);
                if (adresses != null && adresses.size() >= 1) {
                    Address adresse = adresses.get(0);
                    // On regarde si on est toujours sur la france
                    if ( adresse.getCountryCode().toUpperCase() .equals("FR")) {
                        String dpt = "";
                        if (adresse.getPostalCode() != null) {
                            dpt = adresse.getPostalCode().substring(0, 2);
                        }
                        // On verifie que le departement concerné est le même que le departement ( ou bordure ) de la localisation
                        String dpt_radar = "00";
                        // "00" is compared when no radar is set. sendAlert does nothing in that
                        // case.
                        if ( radarToWarn != null ) dpt_radar = radarToWarn.getDpt();
                        // The alert is sent only when the current département is the radar's own
                        // or a neighbour per DepartmentNeighbour. Otherwise a dialog explains that
                        // the request was not sent.
                        if ( DepartmentNeighbour.isNeighbour(dpt_radar,dpt)) {
                            sendAlert();
                        }
                        else { // Message
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            View cancelView = getLayoutInflater().inflate(R.layout.radar_cancel_dialog, null);
                            adb.setCustomTitle(cancelView);
                            adb.setMessage("Vous etes actuellement trop loin du departement de cette voiture.\n Demande non envoyée");
                            adb.setPositiveButton("Fermer",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            adb.show();
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // One fix always ends the alert, whether it was sent, refused for distance, or failed
            // on a geocoder error. Updates stop unless auto mode still needs them.
            isAlertActive = false;
            if ( ! isRequestActive) lManager.removeUpdates(this);
        }
        // Update auto du dpt choice
        if ( isRequestActive) {
            try {
                // Auto mode asks for up to 2 addresses and again uses the postal code of the
                // first.
                List<Address> adresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
                if (adresses != null && adresses.size() >= 1) {
                    Address adresse = adresses.get(0);
                    // On regarde si on est toujours sur la france
                    if ( adresse.getCountryCode().toUpperCase() .equals("FR")) {
                        String dpt = "";
                        if (adresse.getPostalCode() != null) {
                            dpt = adresse.getPostalCode().substring(0, 2);
                        }
                        String dpt_courant = ((String) dptChoice.getItemAtPosition(position)).substring(0, 3).trim();
                        // A switch happens only for a two-character numeric code above zero that
                        // differs from the current entry's code.
                        if (dpt.length() == 2 && Integer.valueOf(dpt) > 0L && (!dpt.equals(dpt_courant))) {
                            // The list is reloaded at once. The spinner is then moved to the entry
                            // with the same code. If the current spinner list has no such entry,
                            // the list shows the new département while the spinner and position
                            // keep the old one.
                            rsl.open("READ");
                            List<Radar> radars = rsl.getRadars(dpt);
                            rsl.close();

                            listDpt.setAdapter(new RadarListAdapter(this, radars));

                            for (int i=0; i <dptChoice.getCount();i++) {
                                String s = ((String) dptChoice.getItemAtPosition(i)).substring(0,3).trim();
                                if ( s.equals(dpt)) {
                                    dptChoice.setSelection(i);
                                    position = i;
                                    break;
                                }

                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        // The notification is removed only when finishing. Location updates, the receiver, the ad
        // and the watcher alarm are released on every destroy; a new instance sets them up again.
        lManager.removeUpdates(this);
        if ( speedManager != null) speedManager.removeUpdates(speedLocationListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
        adView.destroy();
        if ( isFinishing()) {
            NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifier.cancel("Title", 2);

        }
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        super.onDestroy();
    }

    /**
     * Reports radarToWarn with the fix from onLocationChanged and the push id. The one-argument
     * query constructor takes no activity for a result.
     */
    private void sendAlert() {
        Radar radar = radarToWarn;
        if ( radar != null ) {
            Location alertLocation = location;

            // An id still empty from onCreate triggers another registration before sending. The id
            // read back may still be empty.
            if ( gcmId.equals("") ) {
                GCMRegistrar.register(this,GCMIntentService.SENDER_ID);
                gcmId = GCMRegistrar.getRegistrationId(this);
            }

            new RadarServiceQuery(this).execute("radarAlert", radar.getPlaque(), String.valueOf(alertLocation.getLatitude()), String.valueOf(alertLocation.getLongitude()), gcmId);
        }
    }

    // Pour les nouveautés
    private void isLastVersion() {
        new RadarServiceQuery(this,this).execute("getCurrentVersion");
    }

    /**
     * Shows an update notice when the server version is newer than the installed one. A null
     * envelope keeps isLastVersion true, so no notice appears. A null body or any read or parse
     * error returns silently.
     */
    public void  processIsLastVersion(SoapSerializationEnvelope envelope) {
        boolean isLastVersion = true;

        if ( envelope != null ) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            if ( result == null ) {
                return;
            }
            try  {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = pinfo.versionName;
                String version = (String) result.getProperty("version");
                // The dotted parts are compared as numbers, so "1.10" comes after "1.9". A server
                // version at or below the installed name counts as current.
                String[] serverParts = version.split("\\."), installedParts = versionName.split("\\.");
                int compareTest = 0;
                // Missing parts count as 0, so "2.0" on the server against "2" installed compares
                // equal and counts as current.
                for (int i = 0; compareTest == 0 && i < Math.max(serverParts.length, installedParts.length); i++)
                    compareTest = Integer.compare(i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0, i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0);
                if (compareTest <= 0) isLastVersion = true; else isLastVersion = false;
            } catch (Exception e) {
                return;
            }
        }
        if (! isLastVersion) {
            Intent intent = new Intent(context, RadarNotification.class);
            intent.putExtra("Title", "Information");
            intent.putExtra("Message", "Vous n'avez pas la derniere version de l'application, merci de la mettre à jour");
            // The action carries the current time, so each notice intent has a different action.
            intent.setAction("net.quanelix.radarmobilemobile.Information" + new java.util.Date().toString());
            startActivity(intent);
        }
    }

    private void getNiveauAlerte() {
        new RadarServiceQuery(this, this).execute("getNiveauAlerte");
    }

    /**
     * Shows the alert level as a traffic light: 1 is green, 2 is orange and any other integer is
     * red. A null envelope leaves the image as it was.
     */
    public void processGetNiveauAlerte(SoapSerializationEnvelope envelope) {

        ImageView feu = (ImageView) findViewById(R.id.imageViewTrafic);

        if ( envelope != null ) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            if ( result == null ) {
                feu.setVisibility(View.GONE);
            }
            else {
                try {
                    // A result that is not an Integer fails the cast, and the image is hidden.
                    Integer niveauAlerte = (Integer) result.getProperty("result");
                    feu.setVisibility(View.VISIBLE);
                    if ( niveauAlerte == 1 ) {
                        feu.setImageResource(R.drawable.feu_vert);
                    }
                    else if ( niveauAlerte == 2)  {
                        feu.setImageResource(R.drawable.feu_orange);
                    } else {
                        feu.setImageResource(R.drawable.feu_rouge);
                    }
                } catch  (Exception e) {
                    feu.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        wakeLock.release();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("dptUserSelected",position).commit(); // On enregistre le departement choisi par l'utiilisateur

        // On mémorise la position de défilement de la liste des radars
        firstDptList = listDpt.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        stopped = false;
        wakeLock.acquire();
        super.onResume();
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        stopped = false;
        super.onStart();
    }

    /**
     * Shows speed from GPS fixes, requested with no minimum time or distance. getSpeed is in m/s,
     * and × 3600 / 1000 truncated to int gives km/h: 13.9 m/s becomes 50.04 and shows 50.
     */
    private void speedListener() {
      vitesse = (TextView) findViewById(R.id.vitesse);
      speedManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

       speedLocationListener = new LocationListener () {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onLocationChanged(Location location) {
                int speed = (int) ((location.getSpeed() * 3600) / 1000);
                vitesse.setText(String.valueOf(speed));
            }
       };
       speedManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0 , speedLocationListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 6868 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if ( matches.size() > 0) {
                Toast.makeText(getBaseContext(), matches.get(0),
                        Toast.LENGTH_LONG).show();

                // On est dans le cas de la recherche des radars en parametre que ce soit le département ou a pertir de la plaque
                String recognizeSentence = matches.get(0);
                // A département command needs "liste", "véhicule" and "département" together.
                // "tous les départements" selects index 0.
                if (recognizeSentence.contains("liste") && recognizeSentence.contains("véhicule") && recognizeSentence.contains("département")) {
                    if ( recognizeSentence.contains("tous les départements")) {
                        dptChoice.setSelection(0);
                    } else {

                        int length = recognizeSentence.length();
                        int start = recognizeSentence.indexOf("département");

                        // This skips "département" (11 characters) and the following space. The
                        // rest, for example "13", is matched by substring against the spinner
                        // entries, and the first hit wins. Nothing after the word selects "Tous".
                        String strDpt = recognizeSentence.substring(Math.min(start + 12, length), length);

                        int tailleCombo = dptChoice.getAdapter().getCount();

                        int dpt;
                        boolean trouve = false;

                        for (dpt = 0; dpt < tailleCombo; dpt++)  {
                            if ( ((String) dptChoice.getAdapter().getItem(dpt)).contains(strDpt)) {
                                trouve = true;
                                break;
                            }
                        }
                        if (trouve) dptChoice.setSelection(dpt);
                    }


                } else if (recognizeSentence.contains("signaler") )  {
                    // 9 skips "signaler" and its space. Shorter than 18 characters is ignored:
                    // "signaler AB 123 CD" is exactly 18 and passes.
                    int begin = 9;
                    if ( recognizeSentence.length() < 18) return;
                    // Spoken words are mapped to letters ("c'était" to CT, "décès" to DC), commas
                    // are dropped and spaces become %. For example, "signaler AB 123 CD" gives
                    // "AB%123%CD".
                    String plaque = recognizeSentence.substring(begin).replace("c'était", "CT").replace("décès","DC").replace(",","").replace(" ","%");
                    List<Radar> lr = rsl.getRadarsByPlaque(plaque);
                    if ( lr == null || lr.size() <= 0) {
                        // With no match, the last two characters are dropped and the search is
                        // tried again: "AB%123%CD" becomes "AB%123%".
                        lr = rsl.getRadarsByPlaque(plaque.substring(0,plaque.length()-2));
                    }
                    if ( lr != null && lr.size() > 0) {
                        // Only a single match leads to the spoken question. Several matches end
                        // the command with no reply.
                        if ( lr.size() == 1 ) {
                            vocalRadar = lr.get(0);
                            if (mTts != null) {
                                HashMap<String, String> parameters = new HashMap<String, String>();
                                // Utterance id 6869 makes the completion listener start yes or no
                                // recognition once the question has been spoken.
                                parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6869");
                                mTts.speak("Voulez vous vraiement signaler le véhicule " + vocalRadar.getPlaque(), TextToSpeech.QUEUE_ADD, parameters);
                            }
                        }
                    } else {
                        if (mTts != null) {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            // Utterance id 6870 leads on to the recognition that asks whether to
                            // retry.
                            parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6870");
                            mTts.speak("Désolé je nez pas compris. Voulez-vous rééssayé?", TextToSpeech.QUEUE_ADD, parameters);

                        }
                    }
                }
            }
        }
        else if (requestCode == 6869 && resultCode == RESULT_OK) {
            // On est dans le cas du controle pour valider qu'on veut bien signaler le radar.
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if ( matches.size() > 0) {
                String recognizeSentence = matches.get(0);

                // "non" is tested first, so an answer containing both words counts as a refusal.
                if (recognizeSentence.contains("non")) {
                    if (mTts != null) {
                        mTts.speak("Bien je ne fais rien", TextToSpeech.QUEUE_ADD, null);
                    }
                }
                else if  (recognizeSentence.contains("oui")) {
                    if (mTts != null) {
                        mTts.speak("D'accord je lance l'alerte", TextToSpeech.QUEUE_ADD, null);
                    }
                    // Manual mode is false, so no dialog appears: the alert starts waiting for a
                    // fix at once.
                    radarAlert(vocalRadar, false);
                }
            }
        } else if (requestCode == 6870 && resultCode == RESULT_OK) {

            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if ( matches.size() > 0) {
                String recognizeSentence = matches.get(0);
                // As above, "non" wins over "oui". A yes speaks with id 6871, which restarts
                // command recognition.
                if (recognizeSentence.contains("non")) {
                    if (mTts != null) {
                        mTts.speak("Bien, au revoir", TextToSpeech.QUEUE_ADD, null);
                    }
                } else  if  (recognizeSentence.contains("oui")) {

                    if ( mTts != null) {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6871");

                        mTts.speak("Bien, veuillez éssayé à nouveau.", TextToSpeech.QUEUE_ADD, parameters);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts an alert for a radar, or offers to cancel the pending one while isAlertActive is set.
     * Manual calls from the list confirm through a dialog first, while voice calls have already
     * been confirmed.
     */
    private void radarAlert(Radar r, boolean manual) {
        if ( isAlertActive) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            View alertView = getLayoutInflater().inflate(R.layout.radar_attention_dialog, null);
            adb.setCustomTitle(alertView);
            adb.setMessage("Une alerte est déjà en cours d'envoi.");
            adb.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            adb.setNegativeButton("Annuler l'envoi",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling clears the flag and stops location updates unless auto mode still
                    // uses them, so the coming fix sends nothing.
                    if (isAlertActive) {
                        isAlertActive= false;
                        if ( ! isRequestActive) lManager.removeUpdates(RadarMainActivity.this);
                    }
                    dialog.cancel();
                }
            });
            adb.show();
        } else {
            // The flag is set before any fix or dialog answer, so a second request in the meantime
            // lands in the branch above.
            isAlertActive = true;
            // On lance le résultat
            if ( ! manual) {
                radarToWarn = r;
                // Asks for fixes with no minimum time or distance so that the first fix comes as
                // soon as possible. In auto mode this listener is already registered, and this
                // call replaces its request settings.
                lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0 ,  RadarMainActivity.this);
            }  else  {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                View alertView = getLayoutInflater().inflate(R.layout.radar_alert_dialog, null);
                adb.setCustomTitle(alertView);
                adb.setMessage("Signaler la voiture " + r.getPlaque() + " ?");
                adb.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // On lance le résultat
                        // position_voiture is set by the list click handler before the user
                        // can answer this dialog. Auto mode already gets the fixes.
                        radarToWarn = (Radar) listDpt.getItemAtPosition(position_voiture);
                        if ( ! isRequestActive)  {
                            lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0 ,  RadarMainActivity.this);
                        }
                        // Dismissed, not cancelled: cancelling means no alert, as below.
                        dialog.dismiss();
                    }
                });
                adb.setNegativeButton("Non",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Refusal clears the flag. Location updates were never requested in this
                        // path, so nothing else needs undoing.
                        isAlertActive= false;
                        dialog.cancel();
                    }
                });
                // Leaving the dialog with the back button is a refusal too.
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        isAlertActive= false;
                    }
                });
                adb.show();
            }
        }
    }
    }
