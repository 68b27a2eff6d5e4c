package net.quanelix.radarmobilemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: runs the launcher activity under Robolectric against the stub server already
 * running on this machine, plays the phone's part (the registration service, the alarm and a
 * GPS fix) and prints the main screen. Not part of the test run: the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RadarMainActivity main = Robolectric.buildActivity(RadarMainActivity.class).setup().get();
		settle();
		// The phone starts the services the app asked for.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			if (service.getComponent().getClassName().endsWith("GCMIntentService")) {
				Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
			}
		}
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Robolectric.buildService(MyAlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		settle();
		shadowOf(location).simulateLocation(AppHost.fix(LocationManager.NETWORK_PROVIDER, 43.2965, 5.3698));
		settle();

		System.out.println("Département : " + ((Spinner) main.findViewById(R.id.spinnerDpt)).getSelectedItem());
		ListView list = main.findViewById(R.id.listViewDpts);
		for (int i = 0; i < list.getCount(); i++) {
			Radar r = (Radar) list.getItemAtPosition(i);
			System.out.println("  " + r.getDpt() + " | " + r.getMarque() + " | " + r.getType() + " | " + r.getCouleur() + " | " + r.getPlaque());
		}
		System.out.println(list.getCount() + " véhicule(s)");
		System.out.println("Éclaireurs : " + ((TextView) main.findViewById(R.id.watcherText)).getText());
		ImageView light = main.findViewById(R.id.imageViewTrafic);
		int res = shadowOf(light.getDrawable()).getCreatedFromResId();
		System.out.println("Feu : " + (res == 0 ? "aucun" : main.getResources().getResourceEntryName(res)));
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
