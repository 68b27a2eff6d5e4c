package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppHost {

	@Test
	public void startShowsAllDepartments() {
		RadarMainActivity activity = Robolectric.buildActivity(RadarMainActivity.class).setup().get();
		idle();
		Spinner spinner = activity.findViewById(R.id.spinnerDpt);
		assertEquals("Tous", spinner.getSelectedItem());
	}
}
