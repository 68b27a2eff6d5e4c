package net.quanelix.radarmobilemobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.ListPreferenceMultiSelect;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class UserSettingsActivity extends PreferenceActivity {
	private SharedPreferences sharedPreferences;
	private Preference pref = null;
	private Preference prefRemerciement = null;
	private Preference prefSound = null;
	private CheckBoxPreference prefIsSpeedActive = null;
	private CheckBoxPreference prefTextToSpeech = null;
	private CheckBoxPreference prefIsAlertNotificationInFullScreen = null;
	private CheckBoxPreference prefIsVoiceRecognitionActive = null;
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	/**
	 * This is set in onCreate and read by the static fillDb, storeDate and summary listener.
	 * fillDb returns -1 while it is null.
	 */
	private static android.content.Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		
		context=this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// This is paired with the closing transition in finish.
		overridePendingTransition(R.anim.activity_left_right_enter,
				R.anim.activity_left_right_exit);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				// This throws if no parent activity is declared. The exception is caught so that
				// Up is still reported as handled.
				NavUtils.navigateUpFromSameTask(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The preferences are inflated here, so this must run before the findPreference calls
		// below. Otherwise they return null and no listener is attached.
		this.setupSimplePreferencesScreen();

		

		// pref
		Preference.OnPreferenceClickListener updateNowListener = new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				pref = findPreference("Update_Now");

				if (pref != null) {
					pref.setEnabled(false);
				}
				// The query runs off the main thread; the summary is set back on it.
				new Thread() {
					public void run() {
						// A result of -1 means no context, an interrupted or failed query, or an
						// unreadable body, and the summary is then left as it was. A count of 0 is
						// still shown.
						final int taille = fillDb();

						runOnUiThread(new Runnable() {
							public void run() {
								if (taille != -1) {
									pref.setSummary(taille + " radars trouv\u00e9s");
								}

								if (pref != null) {
									pref.setEnabled(true);
								}
							}
						});
					}
				}.start();
				return true;
			}

		};

		pref = findPreference("Update_Now");
		if (pref != null) {
			pref.setOnPreferenceClickListener(updateNowListener);
			pref.setEnabled(true);
		}

		// prefRemerciement
		Preference.OnPreferenceClickListener thanksListener = new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				prefRemerciement = findPreference("Thanks");

				if (prefRemerciement != null) {
					prefRemerciement.setEnabled(false);
					Intent remerciementActivity = new Intent(
							UserSettingsActivity.this,
							RemerciementsActivity.class);
					startActivity(remerciementActivity);
					prefRemerciement.setEnabled(true);
				}

				return true;
			}

		};

		prefRemerciement = findPreference("Thanks");
		if (prefRemerciement != null) {
			prefRemerciement.setOnPreferenceClickListener(thanksListener);
			prefRemerciement.setEnabled(true);
		}

		// ChooseNotificationSound
		prefSound = findPreference("ChooseNotificationSound");

		
		Preference.OnPreferenceClickListener soundListener = new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				prefSound = findPreference("ChooseNotificationSound");

				if (prefSound != null) {
					prefSound.setEnabled(false);
					Intent tmpIntent = new Intent(
							RingtoneManager.ACTION_RINGTONE_PICKER);
					tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
							RingtoneManager.TYPE_NOTIFICATION);
					String prefSoundString = prefSound.getSharedPreferences().getString("ChooseNotificationSound", "");
					
					// An empty string means no sound has been stored yet, so the picker opens
					// without a preselection.
					if(!prefSoundString.equals("")){
						Uri prefSoundUri = Uri.parse(prefSoundString);
						
						tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,prefSoundUri);
					}
					
					// Request code 1 is matched in onActivityResult to store the picked sound.
					startActivityForResult(tmpIntent, 1);

					prefSound.setEnabled(true);
				}
				return true;
			}

		};
		if (prefSound != null) {
			// This is a click listener, so it coexists with the change listener that
			// bindPreferenceSummaryToValue already set on this preference.
			prefSound.setOnPreferenceClickListener(soundListener);
			prefSound.setEnabled(true);
		}

		//isSpeedActive
		Preference.OnPreferenceChangeListener speedListener = new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The checkbox passes a Boolean, so its string form is compared. The broadcasts
				// reach only receivers registered in this process.
				if (newValue.toString().equals("true")) {
					Intent intentBc = new Intent("SPEED_START");
					LocalBroadcastManager.getInstance(
							getApplicationContext()).sendBroadcast(intentBc);
				} else {
					Intent intentBc = new Intent("SPEED_STOP");
					LocalBroadcastManager.getInstance(
							getApplicationContext()).sendBroadcast(intentBc);
				}
				return true;
			}

		};
		
		prefIsSpeedActive = (CheckBoxPreference) findPreference("isSpeedActive");
		if (prefIsSpeedActive != null) {
			prefIsSpeedActive.setOnPreferenceChangeListener(speedListener);
			prefIsSpeedActive.setEnabled(true);
		}
		
		//isTextSpeechActivated & isVoiceRecognitionActive
		Preference.OnPreferenceChangeListener voiceCheckListener = new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if(newValue.toString().equals("true")){
					Intent checkIntent = new Intent();
					checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					// Request code 2 is matched in onActivityResult against the voice-data check
					// result. This listener is shared by the text-to-speech and voice-recognition
					// checkboxes, and only enabling either one triggers the check.
					startActivityForResult(checkIntent, 2); 
				}
				return true;
			}

		};
		
		prefTextToSpeech = (CheckBoxPreference) findPreference("isTextSpeechActivated");
		if (prefTextToSpeech != null) {
			prefTextToSpeech.setOnPreferenceChangeListener(voiceCheckListener);
			prefTextToSpeech.setEnabled(true);
		}

		prefIsAlertNotificationInFullScreen = (CheckBoxPreference) findPreference("isAlertNotificationInFullScreenMode");

		prefIsVoiceRecognitionActive = (CheckBoxPreference) findPreference("isVoiceRecognitionActive");
		if (prefIsVoiceRecognitionActive != null) {
			prefIsVoiceRecognitionActive.setOnPreferenceChangeListener(voiceCheckListener);
		}

	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'data and sync' preferences.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_data_sync);
		addPreferencesFromResource(R.xml.pref_data_sync);

		// Each key must exist in pref_data_sync, because bindPreferenceSummaryToValue calls getKey
		// on its argument. Each stored value must also be a String, since it is read with
		// getString.
		bindPreferenceSummaryToValue(findPreference("sync_frequency"));
		bindPreferenceSummaryToValue(findPreference("multiprefered_dpt"));
		bindPreferenceSummaryToValue(findPreference("prefered_distance"));
		bindPreferenceSummaryToValue(findPreference("Show_Icon"));
		bindPreferenceSummaryToValue(findPreference("ChooseNotificationSound"));

	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// The masked size class is compared, so any size at or above extra-large counts.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * always the case while ALWAYS_SIMPLE_PREFS is set.
	 */
	private static boolean isSimplePreferences(Context context) {
		// While ALWAYS_SIMPLE_PREFS is true, this is always true. onIsMultiPane is then always
		// false, onBuildHeaders loads nothing, and setupSimplePreferencesScreen always inflates
		// the screen.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	}

	/** {@inheritDoc} */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@SuppressLint("NewApi")
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreferenceMultiSelect) {
				// Set the summary to reflect the new value.
				preference.setSummary(stringValue);

			} else if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// An unknown value gives -1, which clears the summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);
				
			} else if (preference.getKey().equals("ChooseNotificationSound")) {
				// An empty or unresolvable URI can yield no ringtone, and the previous summary is
				// then kept.
				Ringtone ringtone = RingtoneManager.getRingtone(context,Uri.parse(stringValue));
				
				if (ringtone != null) {
					preference.setSummary(ringtone.getTitle(context));
				}
				
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		System.out.println("Preference="+preference.getKey());
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener
				.onPreferenceChange(
						preference,
						PreferenceManager
								.getDefaultSharedPreferences(
										preference.getContext()).getString(
										preference.getKey(), ""));
	}
	/**
	 * This fragment shows the data and sync preferences. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public 
	static class DataSyncPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_sync);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("sync_frequency"));
		}
	}

	private static int fillDb() {
		if (context != null) {
			int i=0;
			
			RadarBDD rsl = new RadarBDD(context);

			AsyncTask<String, Integer, SoapSerializationEnvelope> task = new RadarServiceQuery(
					context).execute("getRadars");

			SoapSerializationEnvelope envelope = null;

			try {
				// This waits for the query result. A null envelope returns 0 (i is still 0), so
				// the summary reads "0 radars trouvés" and the stored radars are left unchanged.
				envelope = task.get();
				
				if(envelope == null){
					return i;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			} catch (ExecutionException e) {
				e.printStackTrace();
				return -1;
			}

			SoapObject bodyIn = (SoapObject) envelope.bodyIn;

			Vector<SoapObject> radarList = null;

			// Property 0 must be the list of radar objects. Any failure returns -1 before the
			// database is opened, so the existing rows survive.
			try {
				radarList = (Vector<SoapObject>) bodyIn.getProperty(0);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

			// storeDate opens settings.dat in append mode, so the old file is deleted first; this
			// way it holds only the eight-digit yyyyMMdd stamp of this refresh, once the cars
			// have come.
			context.deleteFile("settings.dat");
			storeDate();

			// The table is emptied and refilled in one pass, so the returned size equals the
			// number of rows inserted.
			rsl.open("W");
			rsl.deleteRadars();

			while (i < radarList.size()) {
				// Every element must carry Dpt, Marque, Type, Couleur and Plaque properties.
				SoapObject radarItem = radarList.elementAt(i);
				Radar radar = new Radar();
				
				radar.setDpt(radarItem.getProperty("Dpt").toString());
				radar.setMarque(radarItem.getProperty("Marque").toString());
				radar.setType(radarItem.getProperty("Type").toString());
				radar.setCouleur(radarItem.getProperty("Couleur").toString());
				radar.setPlaque(radarItem.getProperty("Plaque").toString());
				rsl.insertRadar(radar);
				i++;
			}

			rsl.close();
			return radarList.size();
		}
		return -1;
	}

	private static void storeDate() {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;

		try {
			fOut = context.openFileOutput("settings.dat",
					Context.MODE_APPEND);
			osw = new OutputStreamWriter(fOut);

			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			osw.write(sdf.format(d));

			osw.flush();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {

			try {
				osw.close();
				fOut.close();
			} catch (IOException e) {

			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
            	// A null URI, as for a silent choice, stores nothing, so the previous sound stays.
            	Uri uri = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        String ringTonePath = uri.toString();
                        if (prefSound != null) {
                        	prefSound.getEditor()
                                    .putString(prefSound.getKey(), ringTonePath)
                                    .commit();
                            
                            Ringtone ringtone = RingtoneManager.getRingtone(this,uri);
                            
                            prefSound.setSummary(ringtone.getTitle(this));
                        }
                    }
            }
           
        }
        if (requestCode == 2) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	Intent intentBc = new Intent("LOAD_TEXTTOSPEECH");
		        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentBc);
            }
            else {
            	// A failed check forces isTextSpeechActivated to false in storage, even when the
            	// check came from the voice-recognition checkbox.
            	sharedPreferences.edit().putBoolean("isTextSpeechActivated", false).commit();
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
	}
	
	@Override
	public void finish() {
	    super.finish();


	    // This must follow super.finish() to replace the default exit animation.
	    overridePendingTransition(R.anim.activity_left_right_close_enter,
	        R.anim.activity_left_right_close_exit);
	}
}
