/*
 * Robolectric tests that drive the app's screens through their views and check what they show,
 * what they start and what reaches the server. Each test builds its activity, acts on it and then
 * runs pending main-thread work with idle() before asserting. The GPS, the clock and the server
 * come from AppHost: standAt places the phone, fix and simulateLocation feed positions, and call
 * queries the server. The helpers text and mapOf turn a view into the string a test compares.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Date;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The speedometer, the menu and the app's other screens. */
public class ScreensTest extends AppHost {

	/**
	 * Casts to TextView, so an id that names another kind of view fails with ClassCastException
	 * rather than returning empty text.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** What the map fragment shows, one line per marker; the support library wraps its view. */
	private static String mapOf(FragmentActivity activity, int id) {
		// Only the first child is read, so any marker text beyond that child is not seen by the
		// map assertions.
		ViewGroup view = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(id).getView();
		return ((TextView) view.getChildAt(0)).getText().toString();
	}

	@Test
	public void speedometerShowsGpsSpeedInKmPerHour() {
		// setup() runs create, start and resume, so the first instance has registered for GPS
		// before the recreate.
		ActivityController<RadarMainActivity> screen = Robolectric.buildActivity(RadarMainActivity.class).setup();
		// Turned: the first screen lets go of the GPS and of its receiver.
		RadarMainActivity main = screen.recreate().get();
		idle();
		// Exactly one GPS listener must remain. A count of 2 would mean the destroyed first
		// instance never removed its own.
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		android.location.Location moving = fix(LocationManager.GPS_PROVIDER, 43.3, 5.4);
		// Speed is given in metres per second. 25 m/s × 3.6 = 90 km/h, which is the "90" expected
		// on screen.
		moving.setSpeed(25);
		shadowOf(locationManager()).simulateLocation(moving);
		idle();
		assertEquals("90", text(main, R.id.vitesse));

		screen.pause().stop().destroy();
		// After destroy the activity must have removed its location listener.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
		// proves the speed receiver was unregistered.
		assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SPEED_STOP")));
	}

	@Test
	public void menuItemsStartTheirScreens() {
		RadarMainActivity main = startMain();
		// A bare MenuBuilder has no window behind it; onCreateOptionsMenu fills it with the
		// activity's items.
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.action_settings, 0);
		// getNextStartedActivity removes the intent it returns, so each check sees only what the
		// action just before it started.
		assertEquals(UserSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.action_help, 0);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://localhost:8089/aide.html", help.getDataString());
		menu.performIdentifierAction(R.id.action_seemap, 0);
		assertEquals(RadarMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.action_classement, 0);
		assertEquals(ClassementActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.action_shareApp, 0);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, share.getAction());
		assertEquals("mailto", share.getData().getScheme());
		// The add-car entry exists in the menu but must stay hidden on the main screen.
		assertFalse(menu.findItem(R.id.action_addcar).isVisible());
	}

	private AddCarActivity addCar(String plaque) {
		// The "Position" extra of 13 becomes the car's department, checked below as Dpt "13".
		Intent intent = new Intent(app, AddCarActivity.class).putExtra("Position", 13);
		AddCarActivity activity = Robolectric.buildActivity(AddCarActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.editTextType)).setText("Megane");
		((EditText) activity.findViewById(R.id.editTextPlaque)).setText(plaque);
		// Validation may post its work, so idle() runs it before the caller checks the dialog or
		// the server.
		activity.findViewById(R.id.buttonValidate).performClick();
		idle();
		return activity;
	}

	@Test
	public void reportedCarReachesTheServer() throws Exception {
		// An empty plate must be refused with a dialog before anything is sent, so the server
		// still lists no car.
		addCar("");
		assertEquals("Plaque obligatoire", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0, items(call("getRadars")).size());

		addCar("AB-123-CD");
		// Items come back in server order; with a single car stored, item 0 is the one just sent.
		SoapObject car = (SoapObject) items(call("getRadars")).get(0);
		assertEquals("13", car.getProperty("Dpt"));
		assertEquals("AB-123-CD", car.getProperty("Plaque"));
		assertEquals("Megane", car.getProperty("Type"));
		// The thanks dialog uses a custom title layout, so its title is read from textViewTitle
		// rather than from the dialog's own title.
		View title = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getCustomTitleView();
		assertEquals("Merci", ((TextView) title.findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void rankingShowsPointsAndRanks() throws Exception {
		RadarMainActivity main = startMain();
		// One alert comes from this device's id and two from "other". "other" leads with 2 points,
		// so this device is 2nd of 2 with 1 point.
		call("radarAlert", "AB-123-CD", "43.3", "5.4", main.gcmId);
		call("radarAlert", "EF-456-GH", "43.3", "5.4", "other");
		call("radarAlert", "IJ-789-KL", "43.3", "5.4", "other");
		ClassementActivity ranking = Robolectric.buildActivity(ClassementActivity.class).setup().get();
		assertEquals("Points : 1", text(ranking, R.id.textPoints));
		assertEquals("Classement : 2 sur 2", text(ranking, R.id.TextClassement));
		assertEquals("Points : 1", text(ranking, R.id.TextPointsWeek));

		// The ranking screen is expected to look up its sender through main.gcmId. An id with no
		// alerts gets the no-points text and an empty monthly rank.
		main.gcmId = "nobody";
		ranking = Robolectric.buildActivity(ClassementActivity.class).setup().get();
		assertEquals("Points : Pas de points pour l'instant", text(ranking, R.id.textPoints));
		assertEquals("", text(ranking, R.id.TextClassementMonth));
	}

	@Test
	public void thanksLinksOpenTheirUrls() {
		RemerciementsActivity thanks = Robolectric.buildActivity(RemerciementsActivity.class).setup().get();
		for (int id : new int[] { R.id.textViewUrl, R.id.TextViewurl02 }) {
			thanks.findViewById(id).performClick();
			Intent opened = shadowOf(thanks).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			// Each link's visible text is the exact URL it opens.
			assertEquals(text(thanks, id), opened.getDataString());
			assertTrue(opened.getDataString().startsWith("https://"));
		}
	}

	@Test
	public void mapShowsLiveAlertsAndTheHistoryNearby() throws Exception {
		// Sets the phone's position for the map's "Position Actuelle" marker and for the
		// nearby-history search.
		standAt(43.29, 5.38);
		RadarAlertInfo live = new RadarAlertInfo();
		live.latitude = 43.30;
		live.longitude = 5.37;
		live.date = new Date();
		// AddPlate stores live alerts statically. A plate whose info has no date is expected to
		// get no marker.
		RadarListAdapter.addPlate("AB-123-CD", live);
		RadarListAdapter.addPlate("ZZ-000-ZZ", new RadarAlertInfo()); // its date could not be read
		call("radarAlert", "EF-456-GH", "43.31", "5.36", "sender");
		// This alert is about 5.5 degrees of latitude away from the phone, so the nearby history
		// must leave it out.
		call("radarAlert", "IJ-789-KL", "48.85", "2.35", "sender");
		RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
		idle();
		String shown = mapOf(map, R.id.map);
		assertTrue(shown.contains("Position Actuelle"));
		assertTrue(shown.contains("AB-123-CD Date: "));
		assertFalse(shown.contains("ZZ-000-ZZ"));

		((CheckBox) map.findViewById(R.id.checkBoxHistory)).performClick();
		shown = mapOf(map, R.id.map);
		assertTrue(shown.contains("EF-456-GH"));
		assertFalse(shown.contains("IJ-789-KL"));
		assertFalse(shown.contains("AB-123-CD"));
	}

	@Test
	public void mapHistoryWithoutPositionAsksForGps() {
		// No standAt call here, so the history search has no position and must ask for GPS
		// instead.
		RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
		((CheckBox) map.findViewById(R.id.checkBoxHistory)).performClick();
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().startsWith("Le gps doit etre activé"));
	}

	@Test
	public void alertScreenShowsTheMessageAndTheMap() {
		standAt(43.29, 5.38);
		// The coordinates are passed as strings. "Heure" becomes the marker's date text, as in
		// "AB-123-CD Date: 14:05".
		Intent intent = new Intent(app, RadarAlertNotificationActivity.class).putExtra("Message", "Alerte AB-123-CD")
				.putExtra("plaque", "AB-123-CD").putExtra("latitude", "43.30").putExtra("longitude", "5.37").putExtra("Heure", "14:05");
		RadarAlertNotificationActivity screen = Robolectric.buildActivity(RadarAlertNotificationActivity.class, intent).setup().get();
		idle();
		assertEquals("Alerte AB-123-CD", text(screen, R.id.textMessage));
		String shown = mapOf(screen, R.id.mapAlertNotification);
		assertTrue(shown.contains("Position Actuelle"));
		assertTrue(shown.contains("AB-123-CD Date: 14:05"));
		screen.findViewById(R.id.buttonCloseAlertNotif).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noticeShowsItsTextAndCloseReturnsToTheMainScreen() {
		ActivityController<RadarMainActivity> main = Robolectric.buildActivity(RadarMainActivity.class).setup();
		// The main screen is left stopped, as it would be under a notification, so that closing
		// the notice brings it back.
		main.pause().stop();
		Intent intent = new Intent(app, RadarNotification.class).setAction("net.quanelix.radarmobilemobile.Information")
				.putExtra("Title", "Information").putExtra("Message", "Nouvelle version").putExtra("Heure", "14:05");
		RadarNotification notice = Robolectric.buildActivity(RadarNotification.class, intent).setup().get();
		assertEquals("Information", text(notice, R.id.TitleNotification));
		assertEquals("Nouvelle version", text(notice, R.id.MessageNotification));
		assertEquals("14:05", text(notice, R.id.textViewTime));
		notice.findViewById(R.id.buttonClose).performClick();
		assertTrue(notice.isFinishing());
		// The started main-screen intent is read through the main activity's shadow even though
		// the notice started it.
		assertEquals(RadarMainActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
