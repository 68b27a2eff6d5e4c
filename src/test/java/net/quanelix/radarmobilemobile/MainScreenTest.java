/*
 * Drives the main activity against the stub server and checks what it shows. This covers the car
 * list and its department spinner, when a download happens, live alerts and their thanks, the
 * version notice, the traffic light and the permanent notification. Each test seeds the server
 * through AppHost calls before starting the activity, because the activity loads its data as it
 * starts. idle() then runs the posted main-thread work so the views hold the result.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.ksoap2.serialization.SoapObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.RadarStubServer;

/** What the main screen shows from its start. */
public class MainScreenTest extends AppHost {

	/**
	 * Asks the adapter for a new view with no recycled one, so rows that are not laid out on
	 * screen can still be checked.
	 */
	private static View row(RadarMainActivity main, int position) {
		ListView list = main.findViewById(R.id.listViewDpts);
		return list.getAdapter().getView(position, null, list);
	}

	private static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	/**
	 * Gives the resource id that the ImageView's drawable was built from, read through
	 * Robolectric's shadow.
	 */
	private static int drawableOf(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int light(RadarMainActivity main) {
		return drawableOf(main.getWindow().getDecorView(), R.id.imageViewTrafic);
	}

	/**
	 * The screen-size qualifier gives the window a real layout, so the list has a height for the
	 * checks below.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void listShowsCarsByDepartmentAndKeepsTheChoice() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		addCar("13", "Skoda", "EF-456-GH");
		addCar("83", "Peugeot", "IJ-789-KL");
		ActivityController<RadarMainActivity> controller = Robolectric.buildActivity(RadarMainActivity.class).setup();
		idle();
		RadarMainActivity main = controller.get();
		Spinner spinner = main.findViewById(R.id.spinnerDpt);
		ListView list = main.findViewById(R.id.listViewDpts);
		// With no saved choice the spinner starts on "Tous", so all three cars are listed.
		assertEquals("Tous", spinner.getSelectedItem());
		assertEquals(3, list.getCount());
		assertTrue(list.getHeight() > 0);
		assertEquals(0, list.getFirstVisiblePosition());
		assertTrue(list.getChildCount() > 0 && list.getChildAt(0).getBottom() <= list.getHeight());

		View first = row(main, 0);
		assertEquals("13", ((TextView) first.findViewById(R.id.colDpt)).getText().toString());
		// The first row shows its make as an image and hides the make text. The second row shows
		// the text instead.
		assertEquals(R.drawable.renault, drawableOf(first, R.id.imageMarque));
		assertEquals(View.GONE, first.findViewById(R.id.colMarque).getVisibility());
		assertNotEquals(Typeface.DEFAULT, ((TextView) first.findViewById(R.id.colPlaque)).getTypeface());
		View second = row(main, 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.colMarque).getVisibility());
		assertEquals("Skoda", ((TextView) second.findViewById(R.id.colMarque)).getText().toString());
		// Neighbouring rows get different backgrounds.
		assertNotEquals(background(first), background(second));

		spinner.setSelection(84); // "83 - Var", after "Tous", 2A and 2B
		idle();
		assertEquals(1, list.getCount());
		assertEquals("IJ-789-KL", ((Radar) list.getItemAtPosition(0)).getPlaque());

		// The first activity is fully destroyed, so the selection 84 seen by the new one must have
		// been kept outside that instance.
		controller.pause().stop().destroy();
		RadarMainActivity again = startMain();
		assertEquals(84, ((Spinner) again.findViewById(R.id.spinnerDpt)).getSelectedItemPosition());
		assertEquals(1, ((ListView) again.findViewById(R.id.listViewDpts)).getCount());
	}

	@Test
	public void preferredDepartmentsMakeTheSpinner() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		addCar("83", "Peugeot", "IJ-789-KL");
		addCar("06", "Dacia", "MN-012-OP");
		// The value is written in the joined form that ListPreferenceMultiSelect stores.
		pref("multiprefered_dpt", "13 - Bouches-du-Rhône,83 - Var");
		RadarMainActivity main = startMain();
		Spinner spinner = main.findViewById(R.id.spinnerDpt);
		assertEquals(4, spinner.getCount());
		assertEquals("Mes dpts préférés", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		idle();
		// Position 1 lists the cars of both chosen departments: 2 of the 3.
		assertEquals(2, ((ListView) main.findViewById(R.id.listViewDpts)).getCount());
	}

	@Test
	public void downloadRunsOnlyWhenTheSyncPeriodHasPassed() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		assertEquals(1, ((ListView) startMain().findViewById(R.id.listViewDpts)).getCount());
		addCar("83", "Peugeot", "IJ-789-KL");
		// The second start still lists 1 car although the server has 2, because no download
		// happens within the sync period.
		assertEquals(1, ((ListView) startMain().findViewById(R.id.listViewDpts)).getCount());

		pref("sync_frequency", "7");
		// settings.dat is rewritten with a date long past, so with a period of 7 the next start
		// downloads and lists both cars.
		app.deleteFile("settings.dat");
		try (FileOutputStream out = app.openFileOutput("settings.dat", Context.MODE_PRIVATE)) {
			out.write("20000101".getBytes());
		}
		assertEquals(2, ((ListView) startMain().findViewById(R.id.listViewDpts)).getCount());
	}

	@Test
	public void liveAlertsNearbyShowWithTheirThanks() throws Exception {
		addCar("13", "Renault", "AB-123-CD");
		addCar("13", "Peugeot", "EF-456-GH");
		call("radarAlert", "AB-123-CD", "43.30", "5.37", "sender");
		call("radarAlert", "EF-456-GH", "48.85", "2.35", "sender");
		// The phone stands near the first alert only, so only that plate is kept among the live
		// alerts.
		standAt(43.29, 5.38);
		RadarMainActivity main = startMain();
		assertEquals(1, RadarListAdapter.getRadars().size());

		View alerted = row(main, 0);
		// The alerted row takes its own colour and shows its thanks count, starting at "+0".
		assertEquals(0xFFE0741B, background(alerted));
		assertEquals("+0", ((TextView) alerted.findViewById(R.id.colMerci)).getText().toString());
		// A row with no live alert hides its thanks layout.
		assertEquals(View.GONE, row(main, 1).findViewById(R.id.LayoutMerci).getVisibility());
		Button merci = alerted.findViewById(R.id.btnMerci);
		assertEquals(View.VISIBLE, merci.getVisibility());
		// One click raises the count to "+1", hides the button so it cannot be pressed twice, and
		// is recorded by the server.
		merci.performClick();
		idle();
		assertEquals("+1", ((TextView) alerted.findViewById(R.id.colMerci)).getText().toString());
		assertEquals(View.GONE, merci.getVisibility());
		// The plate is passed quoted, in the form the call takes.
		SoapObject counts = (SoapObject) items(call("getRadarAlertMerci", "'AB-123-CD'")).get(0);
		assertEquals("1", counts.getProperty("Merci").toString());
	}

	@Test
	public void expiredAlertsDrop() {
		RadarAlertInfo old = new RadarAlertInfo();
		// Sixteen minutes old: drawing its row must drop the plate from the shared map and paint
		// the plain background.
		old.date = new java.util.Date(System.currentTimeMillis() - 16 * 60 * 1000);
		RadarListAdapter.addPlate("AB-123-CD", old);
		Radar radar = new Radar();
		radar.setDpt("13");
		radar.setMarque("Renault");
		radar.setPlaque("AB-123-CD");
		RadarMainActivity main = startMain();
		// A new adapter over one car, built straight from the activity, shows the effect of
		// drawing that row alone.
		RadarListAdapter adapter = new RadarListAdapter(main, java.util.Collections.singletonList(radar));
		View view = adapter.getView(0, null, null);
		assertEquals(0xFFF0F0F0, background(view));
		assertFalse(RadarListAdapter.getRadars().containsKey("AB-123-CD"));
	}

	@Test
	public void newerServerVersionOpensTheNotice() throws Exception {
		server.stop();
		// A stub announcing "1.1" against the app's "1.0" makes the start open RadarNotification
		// with the update message.
		server = new RadarStubServer(8089, 5, "1.1");
		RadarMainActivity main = startMain();
		Intent notice = shadowOf(main).getNextStartedActivity();
		assertEquals(RadarNotification.class.getName(), notice.getComponent().getClassName());
		assertTrue(notice.getStringExtra("Message").startsWith("Vous n'avez pas la derniere version"));

		server.stop();
		// With matching versions, no activity is started.
		server = new RadarStubServer(8089, 5, "1.0");
		assertNull(shadowOf(startMain()).getNextStartedActivity());
	}

	@Test
	public void trafficLightFollowsTheAlertLevel() throws Exception {
		// With no alert the light is green, with one it is orange, and with three it is red.
		assertEquals(R.drawable.feu_vert, light(startMain()));
		call("radarAlert", "AB-123-CD", "43.30", "5.37", "sender");
		assertEquals(R.drawable.feu_orange, light(startMain()));
		call("radarAlert", "EF-456-GH", "43.30", "5.37", "sender");
		call("radarAlert", "IJ-789-KL", "43.30", "5.37", "sender");
		RadarMainActivity main = startMain();
		assertEquals(R.drawable.feu_rouge, light(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewTrafic).getVisibility());
	}

	@Test
	public void permanentNotificationFollowsShowIcon() {
		// "On" posts an ongoing notification under tag "Title" and id 2.
		pref("Show_Icon", "On");
		ActivityController<RadarMainActivity> controller = Robolectric.buildActivity(RadarMainActivity.class).setup();
		NotificationManager notifier = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifier).getNotification("Title", 2);
		assertNotNull(shown);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		pref("Show_Icon", "Off");
		// After "Off", a restart cancels that notification.
		controller.pause().stop().restart();
		assertNull(shadowOf(notifier).getNotification("Title", 2));
	}
}
