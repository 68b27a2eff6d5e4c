/*
 * Covers the background paths. The repeating alarm starts MyAlarmService, which asks for a fix and
 * pings the server; the reply sets the scouts line and the alarm period. The file also checks the
 * push messages that GCMIntentService handles and the device registration at first start. Alarms
 * and services are fired by hand through Robolectric shadows, and fixes are simulated on the
 * shadow LocationManager. The service answers from its own threads, so the tests poll with
 * idleUntil or join its thread before checking.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import net.quanelix.radarmobilemobile.tools.TimeoutableLocationListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.RadarStubServer;

/** The scouts alarm, push messages and device registration. */
public class PushAndScoutsTest extends AppHost {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The repeating alarm fires and the phone starts MyAlarmService. */
	private void alarmFires() {
		// Firing only records the service start; the service is then built and run by hand with
		// the recorded intent.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Robolectric.buildService(MyAlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Whether MyAlarmService waits for a fix from that provider. */
	private boolean listensOn(String provider) {
		// Only a TimeoutableLocationListener counts, so other listeners on the same provider are
		// ignored.
		for (LocationListener listener : shadowOf(locationManager()).getLocationUpdateListeners(provider)) {
			if (listener instanceof TimeoutableLocationListener) return true;
		}
		return false;
	}

	@Test
	public void scoutsLineFollowsThePingAndItsDelay() throws Exception {
		// With this phone's own ping added, the server counts 2 scouts within 50 km.
		call("ping", "other phone", "43.534", "5.4", "50"); // 26 km away
		RadarMainActivity main = startMain();
		// AppHost marks "gps" as timed out, so with the network provider enabled the service asks
		// that provider for its fix.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		alarmFires();
		// The server is held while the fix comes: the main thread must not wait for its answer.
		synchronized (server) {
			shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.3, 5.4));
			idle();
		}
		TextView scouts = main.findViewById(R.id.watcherText);
		idleUntil(() -> scouts.getText().length() > 0);
		assertEquals("2 éclaireurs dans un rayon de 50km", scouts.getText().toString());
		// The period follows the stub's value: 5 gives 5 minutes, and after the restart 10 gives
		// 10 minutes.
		assertEquals(5 * 60000, alarms().peekNextScheduledAlarm().interval);

		server.stop();
		server = new RadarStubServer(8089, 10, "1.0");
		alarmFires();
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.3, 5.4));
		idleUntil(() -> alarms().peekNextScheduledAlarm().interval == 10 * 60000);
		assertEquals(10 * 60000, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void timedOutProviderIsAvoided() throws Exception {
		// An empty mark means no provider is avoided, so the service first listens on GPS.
		setStatic(MyAlarmService.class, "timeoutedProvider", "");
		startMain();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		alarmFires();
		assertTrue(listensOn(LocationManager.GPS_PROVIDER));
		// Thirty-one seconds pass the service's timeout, so the GPS listener is removed and the
		// next alarm turns to the network provider.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(listensOn(LocationManager.GPS_PROVIDER));
		alarmFires();
		assertTrue(listensOn(LocationManager.NETWORK_PROVIDER));
	}

	private Intent push(String type, String plaque, double latitude, double longitude) throws InterruptedException {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("type", type).putExtra("plaque", plaque).putExtra("message", "Alerte " + plaque + " ");
		push.putExtra("latitude", String.valueOf(latitude)).putExtra("longitude", String.valueOf(longitude));
		// onHandleIntent is called directly on the test thread rather than through the service's
		// own queue.
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		// The main list's refresh is posted from a thread of the service's: it is waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Thread1")) thread.join();
		}
		idle();
		return push;
	}

	private NotificationManager notifier() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void alertPushWithinTheDistanceIsKeptShownAndSpoken() throws Exception {
		standAt(43.29, 5.38);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isTextSpeechActivated", true).commit();
		startMain();
		push("alert", "AB-123-CD", 43.30, 5.37);
		assertTrue(RadarListAdapter.getRadars().containsKey("AB-123-CD"));
		// The message is the pushed text followed by the distance from the standing point, which
		// is about 1 km here.
		String message = "Alerte AB-123-CD Distance Alerte = 1 Km";
		assertNotNull(shadowOf(notifier()).getNotification(message, 0));
		assertEquals(message, shadowOf(GCMIntentService.mTts).getLastSpokenText());

		push("alert", "EF-456-GH", 48.85, 2.35);
		// An alert far from the phone is not kept.
		assertFalse(RadarListAdapter.getRadars().containsKey("EF-456-GH"));

		push("merci", "AB-123-CD", 0, 0);
		// A "merci" push raises the kept alert's count.
		assertEquals(1, RadarListAdapter.getRadars().get("AB-123-CD").merci);

		push("info", null, 0, 0);
		// An info push with no plate notifies with the text that push() builds from a null plate.
		assertNotNull(shadowOf(notifier()).getNotification("Alerte null ", 0));
	}

	@Test
	public void fullScreenModeOpensTheAlertScreenAndSpeaks() throws Exception {
		standAt(43.29, 5.38);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAlertNotificationInFullScreenMode", true)
				.putBoolean("isTextSpeechActivated", true).commit();
		startMain();
		push("alert", "AB-123-CD", 43.30, 5.37);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RadarAlertNotificationActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("AB-123-CD", opened.getStringExtra("plaque"));
		String message = "Alerte AB-123-CD Distance Alerte = 1 Km";
		// In full-screen mode the alert screen opens instead of the notification, and the message
		// is still spoken.
		assertNull(shadowOf(notifier()).getNotification(message, 0));
		assertEquals(message, shadowOf(GCMIntentService.mTts).getLastSpokenText());
	}

	@Test
	public void alertPushAfterANoticeClosedWithoutTheAppIsHandled() throws Exception {
		standAt(43.29, 5.38);
		// The main activity is never started here: only the notice, opened from the notification's
		// intent and then closed.
		push("info", null, 0, 0);
		Intent tapped = shadowOf(shadowOf(notifier()).getNotification("Alerte null ", 0).contentIntent).getSavedIntent();
		RadarNotification notice = Robolectric.buildActivity(RadarNotification.class, tapped).setup().get();
		notice.findViewById(R.id.buttonClose).performClick();
		assertTrue(notice.isFinishing());

		push("alert", "AB-123-CD", 43.30, 5.37);
		// The alert is still kept and notified after that notice has gone.
		assertTrue(RadarListAdapter.getRadars().containsKey("AB-123-CD"));
		assertNotNull(shadowOf(notifier()).getNotification("Alerte AB-123-CD Distance Alerte = 1 Km", 0));
	}

	@Test
	public void startWithoutRegistrationRegistersTheDevice() {
		RadarMainActivity main = startMain();
		// A first start with no registration starts GCMIntentService, and handling that intent
		// registers main.gcmId with the server.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
		assertTrue(server.isRegistered(main.gcmId));
	}
}
