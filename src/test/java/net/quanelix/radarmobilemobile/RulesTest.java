/*
 * Checks the rules beneath the screens and services: DepartmentNeighbour's matching,
 * ListPreferenceMultiSelect.contains, the spinner with no preferred department, and RadarBDD's
 * queries. It also checks the minute timer that raises thanks from server counts, and how
 * RadarServiceQuery reports server and network failures. The first checks call the code directly,
 * while the timer and error checks run against the stub server.
 */
package net.quanelix.radarmobilemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.content.Context;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import net.quanelix.radarmobilemobile.tools.DepartmentNeighbour;
import net.quanelix.radarmobilemobile.tools.ListPreferenceMultiSelect;
import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens and services rest on. */
public class RulesTest extends AppHost {

	@Test
	public void neighbourIsTheSameOrABorderingDepartment() {
		assertTrue(DepartmentNeighbour.isNeighbour("13", "13"));
		assertTrue(DepartmentNeighbour.isNeighbour("13", "84"));
		// Borders are stored both ways, so the order of the two codes does not matter.
		assertTrue(DepartmentNeighbour.isNeighbour("84", "13"));
		assertTrue(DepartmentNeighbour.isNeighbour("75", "92"));
		assertFalse(DepartmentNeighbour.isNeighbour("13", "75"));
		assertFalse(DepartmentNeighbour.isNeighbour("13", "06"));
		// Both Corsican codes fold to "20", which is what a Corsican postal code begins with.
		assertTrue(DepartmentNeighbour.isNeighbour("2A", "20"));
		assertTrue(DepartmentNeighbour.isNeighbour("2B", "20"));
		assertFalse(DepartmentNeighbour.isNeighbour("2A", "13"));
		// A three-character overseas code folds to "97".
		assertTrue(DepartmentNeighbour.isNeighbour("971", "97"));
		assertFalse(DepartmentNeighbour.isNeighbour("971", "13"));
		// "00" has no border entry, so only an equal code could match it.
		assertFalse(DepartmentNeighbour.isNeighbour("00", "13"));
		assertFalse(DepartmentNeighbour.isNeighbour("13", ""));
	}

	@Test
	public void containsMatchesWholeJoinedValuesOnly() {
		assertTrue(ListPreferenceMultiSelect.contains("13 - Bouches-du-Rhône", "Tous,13 - Bouches-du-Rhône", ","));
		// Only a whole joined value matches, never a prefix.
		assertFalse(ListPreferenceMultiSelect.contains("13", "13 - Bouches-du-Rhône", ","));
		// An empty string splits into one empty value, so "Tous" is not found.
		assertFalse(ListPreferenceMultiSelect.contains("Tous", "", ","));
	}

	@Test
	public void noPreferredDepartmentLeavesOnlyTous() {
		pref("multiprefered_dpt", "");
		Spinner spinner = startMain().findViewById(R.id.spinnerDpt);
		// An empty preference leaves "Tous" as the only item.
		assertEquals(1, spinner.getCount());
		assertEquals("Tous", spinner.getItemAtPosition(0));
	}

	private static Radar radar(String dpt, String type, String couleur, String plaque) {
		Radar radar = new Radar();
		radar.setDpt(dpt);
		radar.setMarque("Renault");
		radar.setType(type);
		radar.setCouleur(couleur);
		radar.setPlaque(plaque);
		return radar;
	}

	@Test
	public void databaseQueries() {
		RadarBDD bdd = new RadarBDD(app);
		// A query on the empty table gives null, not an empty list. The checks for no match below
		// rely on the same.
		assertNull(bdd.getRadars(""));
		bdd.open(RadarBDD.WRITE_MODE);
		bdd.insertRadar(radar("83", "Megane", "gris", "IJ-789-KL"));
		bdd.insertRadar(radar("13", "Clio", "rouge", "AB-123-CD"));
		bdd.insertRadar(radar("06", "Clio", "gris", "EF-456-GH"));
		bdd.close();

		// Rows come back with "06" first, not in insertion order.
		assertEquals("06", bdd.getRadars("").get(0).getDpt());
		assertEquals(1, bdd.getRadars("13").size());
		// The departments are passed as a quoted, comma-joined list, and "13" comes back before
		// "83".
		List<Radar> several = bdd.getRadarsMultiSelect("'13','83'");
		assertEquals(2, several.size());
		assertEquals("13", several.get(0).getDpt());
		// The plate is a pattern whose % matches any run of characters.
		assertEquals("AB-123-CD", bdd.getRadarsByPlaque("AB%123%CD").get(0).getPlaque());
		assertNull(bdd.getRadarsByPlaque("ZZ%"));
		// "ro" matches the colour "rouge" as a prefix.
		assertEquals("AB-123-CD", bdd.getRadars("Clio", "ro", "13").get(0).getPlaque());
		assertNull(bdd.getRadars("Clio", "gris", "13"));
		// An empty type matches nothing, even though an "06" car is grey.
		assertNull(bdd.getRadars("", "gris", "06"));
	}

	private static RadarAlertInfo liveAlert(int merci) {
		RadarAlertInfo alert = new RadarAlertInfo();
		alert.date = new Date();
		alert.merci = merci;
		return alert;
	}

	@Test
	public void minuteTimerRaisesThanksToHigherServerCounts() throws Exception {
		call("radarAlert", "AB-123-CD", "43.3", "5.4", "sender");
		call("radarAlert", "EF-456-GH", "43.3", "5.4", "sender");
		call("merci", "AB-123-CD", "43.3", "5.4", "me");
		call("merci", "AB-123-CD", "43.3", "5.4", "me");
		// The server counts 2 thanks for the first plate and 1 for the second.
		call("merci", "EF-456-GH", "43.3", "5.4", "me");
		RadarAlertInfo raised = liveAlert(0);
		RadarAlertInfo ahead = liveAlert(5);
		RadarListAdapter.addPlate("AB-123-CD", raised);
		RadarListAdapter.addPlate("EF-456-GH", ahead);
		startMain();
		// Waits up to five seconds for the timer's first pass.
		for (int i = 0; i < 50 && raised.merci == 0; i++) Thread.sleep(100);
		assertEquals(2, raised.merci);
		// A local count of 5 stays above the server's 1, so the timer never lowers a count.
		assertEquals(5, ahead.merci);
	}

	@Test
	public void serverErrorsShowTheirMessages() throws Exception {
		// An unknown operation gives null and the maintenance toast.
		assertNull(new RadarServiceQuery(app).execute("unknownOperation").get());
		idle();
		assertEquals("Maintenance en cours.Merci de reessayer dans quelques instants", ShadowToast.getTextOfLatestToast());

		server.stop();
		assertNull(new RadarServiceQuery(app).execute("getRadars").get());
		idle();
		// With the server stopped, a network error dialog is shown.
		assertEquals("Erreur Réseau", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.reset();

		// The socket accepts connections but never answers, so the query must give up within ten
		// seconds and show the same dialog.
		try (ServerSocket silent = new ServerSocket(8089)) {
			long start = System.currentTimeMillis();
			assertNull(new RadarServiceQuery(app).execute("getRadars").get());
			assertTrue(System.currentTimeMillis() - start < 10000);
			idle();
			assertEquals("Erreur Réseau", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		// Restarted so that stopHost has a server to stop.
		server = new stubserver.RadarStubServer(8089, 5, "1.0");

		ShadowAlertDialog.reset();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, the query gives null without any dialog.
		assertNull(new RadarServiceQuery(app).execute("ping", "id", "43.3", "5.4", "50").get());
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
