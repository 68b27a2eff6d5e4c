/*
 * Shows the radar list as rows and keeps one process-wide map of live alerts keyed by plate, which
 * matching rows show highlighted with a thanks counter and button. The constructor registers the
 * instance in rla and, on the first construction only, starts a timer that each minute checks
 * alerts for expiry or asks the web service for newer thanks counts. If either check calls for it,
 * the timer asks the main activity to rebuild its display through onRestart. getView reads the
 * same map and drops expired entries, addPlate and addPlateMerci let other classes feed it, and
 * getRadars hands it to the map screen.
 */
package net.quanelix.radarmobilemobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class RadarListAdapter extends BaseAdapter {

	private List<Radar> radars = new ArrayList<Radar>();
	/**
	 * Static, so every adapter instance and the timer task share one map of alerts, keyed by
	 * plate. getView drops entries once they are older than alertLife. The timer, the push
	 * service and the UI thread all use it, so it is a concurrent map.
	 */
	private static Map<String, RadarAlertInfo> mapAlert = new ConcurrentHashMap<String, RadarAlertInfo>();
	private LayoutInflater radarInflater;// id inflater utilisé pour la liste
											// de radars
	private Context context;
	private Typeface plateFont = null;

	/**
	 * Last adapter constructed; each new instance replaces the previous one here.
	 */
	public static RadarListAdapter rla = null;

	/**
	 * Created by the first constructor only; later adapters reuse it, so its task keeps calling
	 * getRadarsAlertMerci with the context of the adapter that created it.
	 */
	private static Timer timer = null;
	private static int alertLife = 15; // en minutes

	public RadarListAdapter(Context c, List<Radar> listeRadars) {
		super();
		rla = this;
		context = c;
		radars = listeRadars;
		radarInflater = LayoutInflater.from(context);
		
		
		
		
		if ( plateFont == null ) {
		    plateFont = Typeface.createFromAsset(context.getAssets(), "fonts/licenseplate.ttf");		
		}	

		if (timer == null) {

			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					boolean toRefresh = false;
					Set<Map.Entry<String, RadarAlertInfo>> mySet = mapAlert.entrySet();
					String plaqueIn = "";

					// Each dated entry adds its plate to a quoted, comma-separated list, so plates
					// P1 and P2 give 'P1','P2'. It is also tested for expiry: an alert dated 10:00
					// with alertLife 15 counts as expired once the clock passes 10:15.
					for (Map.Entry<String, RadarAlertInfo> entry : mySet) {
						if (entry.getValue().date != null) {
							Date date = entry.getValue().date;
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.add(Calendar.MINUTE, alertLife);

							Date currentDate = new Date();

							if (currentDate.getTime() > cal.getTimeInMillis()) {
								toRefresh = true;
							}

							if (!plaqueIn.equals(""))
								plaqueIn += ",";
							plaqueIn += "'" + entry.getKey() + "'";

						}
					}

					if (!plaqueIn.equals("")) {
						// If an alert has already expired, the server query is skipped because a
						// refresh is due anyway. Otherwise the refresh depends on whether the
						// server reports higher thanks counts.
						toRefresh = toRefresh ? true : getRadarsAlertMerci( plaqueIn);
					}

					if (toRefresh) {
						Thread t = new Thread("Thread1") {
							public void run() {
								// onRestart is posted to the UI thread because the timer task runs
								// on the timer's own thread.
								RadarMainActivity.rma.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										RadarMainActivity.rma.onRestart();
									}
								});
							}
						};
						t.run();
					}

				}
			};
			timer = new Timer();
			// First check after one second, then one every 60000 ms.
			timer.scheduleAtFixedRate(tt, 1000, 1000 * 60);
		}

	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return radars == null ? 0 : radars.size();
	}

	@Override
	public Object getItem(int position) {
		return radars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return radars.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadarHolder radarHolder = new RadarHolder();
		Radar radar;
		convertView = radarInflater.inflate(R.layout.item_radar, null);

		/*************************
		gestion alterance bckground
		*/
		  final int[] colors = { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
		  // Even positions get the first colour and odd positions the second; an active alert
		  // overrides this further down.
		  int colorPos = position % colors.length;
		  convertView.setBackgroundColor(colors[colorPos]);
		  
		  
		/*************************
		 * recupere les elements graphiques
		 */
		radarHolder.colDpt = (TextView) convertView.findViewById(R.id.colDpt);
		radarHolder.colMarque = (TextView) convertView.findViewById(R.id.colMarque);
		radarHolder.imgMarque = (ImageView) convertView.findViewById(R.id.imageMarque);
		radarHolder.colType = (TextView) convertView.findViewById(R.id.colType);
		radarHolder.colCouleur = (TextView) convertView.findViewById(R.id.colCouleur);
		radarHolder.colPlaque = (TextView) convertView.findViewById(R.id.colPlaque);
		
		if ( plateFont != null ) 
			radarHolder.colPlaque.setTypeface(plateFont);
		
		radarHolder.colMerci = (TextView) convertView.findViewById(R.id.colMerci);
		radarHolder.btnMerci = (Button) convertView.findViewById(R.id.btnMerci);
		radarHolder.layoutMerci = (LinearLayout) convertView.findViewById(R.id.LayoutMerci);
		radarHolder.colImage = (ImageView) convertView.findViewById(R.id.colImage);

		radar = (Radar) getItem(position);
		convertView.setTag(radarHolder);
		
		if (radar != null) {
			radarHolder.colDpt.setText(radar.getDpt());
			radarHolder.colMarque.setText(radar.getMarque());
			// The brand comparison ignores case. The four known brands get a logo, while any other
			// brand makes the name text visible and hides the logo view.
			if (radar.getMarque().toLowerCase().equals("citroen"))
				radarHolder.imgMarque.setImageResource(R.drawable.citroen);
			else if (radar.getMarque().toLowerCase().equals("renault"))
				radarHolder.imgMarque.setImageResource(R.drawable.renault);
			else if (radar.getMarque().toLowerCase().equals("peugeot"))
				radarHolder.imgMarque.setImageResource(R.drawable.peugeot);
			else if (radar.getMarque().toLowerCase().equals("dacia"))
				radarHolder.imgMarque.setImageResource(R.drawable.dacia);
			else {
				radarHolder.colMarque.setVisibility(View.VISIBLE);
				radarHolder.imgMarque.setVisibility(View.GONE);
			}

			radarHolder.colType.setText(radar.getType());
			radarHolder.colCouleur.setText(radar.getCouleur());
			radarHolder.colPlaque.setText(radar.getPlaque());

			Date date = null;

			// Only entries with a date count as active; a plate that is present with a null date
			// shows as a normal row.
			if (mapAlert.get(radar.getPlaque()) != null)
				date = mapAlert.get(radar.getPlaque()).date;

			boolean alert = mapAlert.containsKey(radar.getPlaque());
			if (date != null) {
				// Copie de la date radar
				// alertLife minutes pour l'alerte donc ajout, remise a zero si
				// elle est depassee
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.MINUTE, alertLife);

				Date currentDate = new Date();

				// An expired alert is removed from the shared map here, so the map screen also
				// loses it from then on.
				if (currentDate.getTime() > cal.getTimeInMillis()) {
					mapAlert.remove(radar.getPlaque());
					radarHolder.colMerci.setText("");
					radarHolder.btnMerci.setVisibility(View.GONE);
					radarHolder.layoutMerci.setVisibility(View.GONE);
				} else {
					// An active alert gets the alert colour and shows its thanks count as +N, for
					// example +3.
					convertView.setBackgroundColor(Color.parseColor("#E0741B"));
					radarHolder.colMerci.setText("+" + mapAlert.get(radar.getPlaque()).merci);

					final String fPlaque = radar.getPlaque();
					final RadarAlertInfo rai = mapAlert.get(fPlaque);
					// pour executer l'acces Ui
					final RadarHolder rh = radarHolder;
					// The button shows only until this device has thanked for this alert.
					// dejaMerci lives in the shared map entry, so it outlasts the row view, which
					// is rebuilt on each getView.
					if(!rai.dejaMerci)
					{
						if (radarHolder.btnMerci != null) {
							radarHolder.btnMerci.setVisibility(View.VISIBLE);
							radarHolder.layoutMerci.setVisibility(View.VISIBLE);
						}
					}
					radarHolder.btnMerci.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String plaque = fPlaque;
							// The count rises locally at once, so a row at +3 shows +4 before the
							// server answers. The query then sends the plate, the alert position
							// and the main activity's gcmId.
							rai.merci = rai.merci + 1;
							rai.dejaMerci = true;
							rh.btnMerci.setVisibility(View.GONE);
							rh.colMerci.setText("+" + rai.merci);
							RadarServiceQuery reqTask = new RadarServiceQuery(RadarListAdapter.this.context);
							reqTask.execute("merci",plaque,String.valueOf(rai.latitude),String.valueOf(rai.longitude),RadarMainActivity.rma.gcmId);
							
						}
					});

				}
			}
		}

		return convertView;
	}

	private class RadarHolder {
		TextView colDpt;
		TextView colMarque;
		ImageView imgMarque;
		TextView colType;
		TextView colCouleur;
		TextView colPlaque;
		TextView colMerci;
		Button btnMerci;
		LinearLayout layoutMerci;
		ImageView colImage;
	}

	/**
	 * Replaces any alert already stored for the same plate.
	 */
	public static void addPlate(String plaque,RadarAlertInfo rai) {
		mapAlert.put(plaque,rai);
	}

	private void removePlate(String plaque) {
		mapAlert.remove(plaque);
	}

	public static void addPlateMerci(String plaque) {

		// Does nothing for a plate that has no alert.
		RadarAlertInfo rai = mapAlert.get(plaque);
		if (rai != null) {
			rai.merci++;
		}
	}

	/**
	 * Sends the quoted plate list to the service and waits for the answer on the calling thread,
	 * which is the timer thread. Returns true only when some returned plate has a higher thanks
	 * count than the stored one, and that count is copied into the map. A null envelope, an
	 * interruption, a failure or an unreadable body all give false.
	 */
	private boolean getRadarsAlertMerci(String plaqueIn) {

		boolean refreshList = false;
		RadarServiceQuery reqTask = new RadarServiceQuery(context);
		AsyncTask<String, Integer, SoapSerializationEnvelope> atask = reqTask.execute("getRadarAlertMerci",plaqueIn);
		SoapSerializationEnvelope envelope;

		try {
			envelope = atask.get();
			if (envelope == null)
				return refreshList;
		} catch (InterruptedException e) {
			e.printStackTrace();

			return refreshList;
		} catch (ExecutionException e) {
			e.printStackTrace();

			return refreshList;
		}

		SoapObject result = (SoapObject) envelope.bodyIn;

		Vector radarList;

		try {
			radarList = (Vector) result.getProperty(0);
			refreshList = false;
		} catch (Exception e) {
			e.printStackTrace();

			return refreshList;
		}
		for (int i = 0; radarList != null && i < radarList.size(); i++) {
			SoapObject radarItem = (SoapObject) radarList.elementAt(i);

			String plaque = radarItem.getProperty("Plaque").toString();
			String merci = radarItem.getProperty("Merci").toString();

			RadarAlertInfo rai = mapAlert.get(plaque);

			// Counts only rise: a server value of 2 against a local 3 after a click is ignored.
			if (rai != null && merci != null && rai.merci < Integer.valueOf(merci)) {
				rai.merci = Integer.valueOf(merci);
				refreshList = true;
			}

		}
		return refreshList;
	}

	/**
	 * Returns the live map itself, so callers see and can change the same entries as the list and
	 * the timer.
	 */
	static Map<String, RadarAlertInfo> getRadars() {
		return mapAlert;
	}

}
