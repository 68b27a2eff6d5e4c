package net.quanelix.radarmobilemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.RadarStubServer;

/**
 * The host's part for the tests: the stub server on this machine, AsyncTasks run where they are
 * started, the main thread's pending work run on demand, GPS fixes and the geocoder's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.GeocoderAnswer.class)
public abstract class AppHost {

	/** The geocoder answers with the postal code that the test sets. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		static String postalCode;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.FRANCE);
			address.setCountryCode("FR");
			address.setPostalCode(postalCode);
			return Collections.singletonList(address);
		}
	}

	protected RadarStubServer server;
	protected Application app;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new RadarStubServer(8089, 5, "1.0");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test is a new process: what the app and the support library keep in statics for
		// the process starts anew.
		RadarListAdapter.getRadars().clear();
		stopListTimer();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(RadarMainActivity.class, "mTts", null);
		RadarMainActivity.rma = null;
		GCMIntentService.mTts = null;
		setStatic(MyAlarmService.class, "timeoutedProvider", "gps");
		setStatic(MyAlarmService.class, "dateErrorProvider", null);
		setStatic(RadarMapActivity.class, "currentLoc", null);
	}

	protected static Field staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Sets a static field and returns its former value. */
	protected static Object setStatic(Class<?> owner, String name, Object value) throws Exception {
		Object former = staticField(owner, name).get(null);
		staticField(owner, name).set(null, value);
		return former;
	}

	@After
	public void stopHost() throws Exception {
		stopListTimer();
		server.stop();
	}

	private static void stopListTimer() throws Exception {
		Timer timer = (Timer) setStatic(RadarListAdapter.class, "timer", null);
		if (timer != null) timer.cancel();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's pending work until the app's own threads have brought the result. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	protected RadarMainActivity startMain() {
		RadarMainActivity main = Robolectric.buildActivity(RadarMainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Calls the server as the app does and returns the reply's body. */
	protected SoapObject call(String... args) throws Exception {
		SoapSerializationEnvelope envelope = new RadarServiceQuery(app).execute(args).get();
		idle();
		return (SoapObject) envelope.bodyIn;
	}

	protected static Vector<?> items(SoapObject body) {
		return (Vector<?>) body.getProperty(0);
	}

	protected void addCar(String dpt, String marque, String plaque) throws Exception {
		call("insertRadar", dpt, marque, "Clio", "Gris", plaque, "", "Test device");
	}

	protected void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	protected static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The phone's last known position, as the passive provider gives it. */
	protected void standAt(double latitude, double longitude) {
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, latitude, longitude));
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}
}
