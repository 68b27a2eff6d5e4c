/*
 * Robolectric tests of reporting a car from the main list. A tapped row asks for confirmation, and
 * the alert is only sent when the next GPS fix arrives. That fix's department, taken from the
 * postal code GeocoderAnswer returns, decides whether the car is close enough. The tests also
 * cover cancelling a pending send, auto mode and voice commands. Each test must set main before
 * tapRow or speak is used; the dialog helpers always act on the latest dialog shown.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending an alert, the department from GPS, voice commands. */
public class SendAlertTest extends AppHost {

	/**
	 * The activity under test; each test sets it before any helper that reads it.
	 */
	private RadarMainActivity main;

	private void tapRow(int position) {
		ListView list = main.findViewById(R.id.listViewDpts);
		// Passes a null view and id 0; only the position selects the car.
		list.performItemClick(null, position, 0);
	}

	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	private void gpsFixIn(String postalCode) {
		// The fix is always at 43.3, 5.4; only the postal code returned for it changes, and that
		// code gives the department.
		GeocoderAnswer.postalCode = postalCode;
		// The fix must come after postalCode is set, because geocoding reads it when the fix
		// arrives.
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.3, 5.4));
		idle();
	}

	private int alertsOnServer() throws Exception {
		return items(call("getRadarAlert")).size();
	}

	@Test
	public void alertIsSentFromTheSameOrANeighbouringDepartment() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		main = startMain();
		tapRow(0);
		assertEquals("Signaler la voiture AB-123-CD ?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The car is in department 13 and the fix is in 84, a neighbour, so the alert is sent and
		// the server holds 1.
		gpsFixIn("84000");
		assertEquals(1, alertsOnServer());

		tapRow(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// A fix in 75 is refused as "trop loin", so the count stays at 1.
		gpsFixIn("75008");
		assertEquals(1, alertsOnServer());
		assertTrue(dialogMessage().contains("trop loin"));
	}

	@Test
	public void secondTapWhilePendingOffersToCancel() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		main = startMain();
		tapRow(0);
		// Answering no leaves nothing pending, so the next tap asks again instead of offering to
		// cancel.
		answer(DialogInterface.BUTTON_NEGATIVE);
		tapRow(0);
		assertEquals("Signaler la voiture AB-123-CD ?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		tapRow(0);
		assertEquals("Une alerte est déjà en cours d'envoi.", dialogMessage());
		AlertDialog pending = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Annuler l'envoi", pending.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancelling drops the pending alert, so the fix that follows sends nothing even though it
		// is in the car's department.
		answer(DialogInterface.BUTTON_NEGATIVE);
		gpsFixIn("13001");
		assertEquals(0, alertsOnServer());
	}

	@Test
	public void autoModeFollowsTheGpsDepartment() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		addCar("83", "Peugeot", "IJ-789-KL");
		main = startMain();
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		Spinner spinner = main.findViewById(R.id.spinnerDpt);
		menu.performIdentifierAction(R.id.action_auto_update, 0);
		// Auto mode takes the department from GPS, so the spinner is locked.
		assertFalse(spinner.isEnabled());
		gpsFixIn("83000");
		assertEquals("83 - Var", spinner.getSelectedItem());
		ListView list = main.findViewById(R.id.listViewDpts);
		// Only the department 83 car remains in the list.
		assertEquals(1, list.getCount());
		assertEquals("IJ-789-KL", ((Radar) list.getItemAtPosition(0)).getPlaque());
		tapRow(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Auto mode takes a fix every 1000 m: the alert goes with the next one.
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.32, 5.4));
		// 43.32 against 43.3 is about 2.2 km north, over the 1000 m step, so this counts as a new
		// fix; its geocoded code is still 83000.
		idle();
		assertEquals("IJ-789-KL", ((SoapObject) items(call("getRadarAlert")).get(0)).getProperty("Plaque"));

		menu.performIdentifierAction(R.id.action_auto_update, 0);
		assertTrue(spinner.isEnabled());
		// With auto mode off again, a fix elsewhere leaves the chosen department alone.
		gpsFixIn("13001");
		assertEquals("83 - Var", spinner.getSelectedItem());
	}

	private void speak(int requestCode, String sentence) {
		// Takes the recognizer request the app started and answers it with one recognized
		// sentence.
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(sentence)));
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
		idle();
	}



	@Test
	public void voiceCommandsSelectADepartmentAndReportAPlate() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVoiceRecognitionActive", true).commit();
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "Recognizer";
		// Without an activity that resolves the recognize-speech intent, the voice button would
		// have nothing to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		main = startMain();
		// The engine is kept in a private static field, so it is read by reflection. Reporting
		// SUCCESS marks it ready to speak.
		TextToSpeech tts = (TextToSpeech) staticField(RadarMainActivity.class, "mTts").get(null);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		main.findViewById(R.id.buttonVoiceRecognition).performClick();
		speak(6868, "liste véhicule département 13");
		assertEquals("13 - Bouches-du-Rhône", ((Spinner) main.findViewById(R.id.spinnerDpt)).getSelectedItem());
		main.findViewById(R.id.buttonVoiceRecognition).performClick();
		// A department command with no number resets the list to "Tous".
		speak(6868, "liste véhicule département");
		assertEquals("Tous", ((Spinner) main.findViewById(R.id.spinnerDpt)).getSelectedItem());

		main.findViewById(R.id.buttonVoiceRecognition).performClick();
		speak(6868, "signaler AB-123-CD");
		assertTrue(shadowOf(tts).getLastSpokenText().contains("AB-123-CD"));
		// Finishing utterance "6869" makes the app listen for the yes-or-no answer to its spoken
		// question.
		shadowOf(tts).getUtteranceProgressListener().onDone("6869");
		speak(6869, "oui");
		gpsFixIn("13001");
		assertEquals("AB-123-CD", ((org.ksoap2.serialization.SoapObject) items(call("getRadarAlert")).get(0)).getProperty("Plaque"));

		main.findViewById(R.id.buttonVoiceRecognition).performClick();
		speak(6868, "signaler ZZ-999-ZZ");
		// An unknown plate gets a spoken request to try again instead of a question.
		assertTrue(shadowOf(tts).getLastSpokenText().contains("rééssayé"));
	}
}
