/*
 * Robolectric tests of the settings screen. Each test opens it with openSettings and clicks a
 * preference by key through click(), then checks summaries, stored values, started intents or
 * their effect on a main activity that is already running. RingtoneAnswer is installed for the
 * whole class so that a picked sound can be looked up. The click helper needs settings to be set
 * first.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: summaries, sound, TTS check, departments, Update_Now, isSpeedActive and Thanks. */
@Config(shadows = SettingsTest.RingtoneAnswer.class)
public class SettingsTest extends AppHost {

	/** The phone has a ringtone for every sound the picker gives. */
	@Implements(RingtoneManager.class)
	public static class RingtoneAnswer {
		@Implementation
		protected static Ringtone getRingtone(Context context, Uri uri) {
			return Shadow.newInstanceOf(Ringtone.class);
		}
	}

	/**
	 * Set by openSettings; click and the result helpers use it.
	 */
	private UserSettingsActivity settings;

	private Preference click(String key) {
		Preference preference = settings.findPreference(key);
		// Runs the preference's own click handling, as a tap on the screen would.
		preference.performClick(settings.getPreferenceScreen());
		idle();
		return preference;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void openSettings() {
		settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
	}

	@Test
	public void summariesFollowValuesAndDepartmentsChangeTheSpinner() throws Exception {
		addCar("33", "Renault", "AB-123-CD");
		addCar("69", "Peugeot", "EF-456-GH");
		addCar("13", "Dacia", "IJ-789-KL");
		ActivityController<RadarMainActivity> main = Robolectric.buildActivity(RadarMainActivity.class).setup();
		openSettings();
		// Before any choice, the frequency summary shows the daily entry.
		assertEquals("Tous les jours", settings.findPreference("sync_frequency").getSummary());
		click("sync_frequency");
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("Toutes les semaines", settings.findPreference("sync_frequency").getSummary());
		// Item 1 is stored as "7", and its label becomes the summary.
		assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app).getString("sync_frequency", ""));

		click("multiprefered_dpt");
		ListView choices = dialog().getListView();
		assertEquals("01 - Ain", choices.getItemAtPosition(0));
		assertEquals(0, choices.getCheckedItemCount());
		// List indexes are passed here, not department numbers. Items 33 and 69 give a summary of
		// "33 - Gironde,69 - Rhône", joined by a comma.
		shadowOf(dialog()).clickOnItem(33);
		shadowOf(dialog()).clickOnItem(69);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("33 - Gironde,69 - Rhône", settings.findPreference("multiprefered_dpt").getSummary());
		// The spinner is only rebuilt from the favourites when the main activity restarts.
		main.pause().stop().restart();
		Spinner spinner = main.get().findViewById(R.id.spinnerDpt);
		// There are 4 entries: the favourites entry at 1, then the two chosen departments.
		assertEquals(4, spinner.getCount());
		assertEquals("Mes dpts préférés", spinner.getItemAtPosition(1));
		assertEquals("33 - Gironde", spinner.getItemAtPosition(2));
		assertEquals("69 - Rhône", spinner.getItemAtPosition(3));
		spinner.setSelection(1);
		idle();
		// Selecting the favourites lists only the cars in 33 and 69, so 2 of the 3.
		assertEquals(2, ((ListView) main.get().findViewById(R.id.listViewDpts)).getCount());
	}

	@Test
	public void updateNowReplacesTheCars() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		openSettings();
		addCar("83", "Peugeot", "IJ-789-KL");
		Preference update;
		// The server is held: the click must return before its answer.
		synchronized (server) {
			update = click("Update_Now");
			// The preference stays disabled while the update is running.
			assertFalse(update.isEnabled());
		}
		// Enabled again means the update finished, at which point the summary and the local
		// database are checked.
		idleUntil(update::isEnabled);
		assertEquals("2 radars trouvés", update.getSummary());
		// The local list is replaced by the server's two cars, including the one added after the
		// screen opened.
		assertEquals(2, new RadarBDD(app).getRadars("").size());
	}

	@Test
	public void speedCheckboxHidesAndShowsTheSpeedometer() {
		RadarMainActivity main = startMain();
		openSettings();
		click("isSpeedActive");
		// The settings change acts on the main activity that is already running.
		assertEquals(View.GONE, main.findViewById(R.id.speedRelativeLayout).getVisibility());
		click("isSpeedActive");
		assertEquals(View.VISIBLE, main.findViewById(R.id.speedRelativeLayout).getVisibility());
	}

	@Test
	public void soundPickerStoresTheChosenSound() {
		openSettings();
		click("ChooseNotificationSound");
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri chosen = Settings.System.DEFAULT_NOTIFICATION_URI;
		// The picked sound's URI is stored under the preference key as a string.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		assertEquals(chosen.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("ChooseNotificationSound", ""));
	}

	@Test
	public void speechCheckLoadsTheEngineOrOffersTheInstall() {
		// The main activity must exist before the engine check can be handled.
		startMain();
		openSettings();
		click("isTextSpeechActivated");
		Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		idle();
		// A passing voice-data check creates the TTS engine that GCMIntentService shares.
		assertNotNull(GCMIntentService.mTts);

		click("isVoiceRecognitionActive");
		check = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		// A failing check starts the install and switches speech off.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isTextSpeechActivated", true));
	}

	@Test
	public void thanksOpensTheThanksScreen() {
		openSettings();
		click("Thanks");
		assertEquals(RemerciementsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
