/*
 * Shows the user's points and rank overall, for the month and for the week. The data comes from a
 * "getRadarGameInfo" query keyed by the GCM id that RadarMainActivity.rma holds, and onCreate
 * waits for it. Every number is parsed before any label is set, so a missing or non-numeric
 * property leaves all labels as the layout defines them. Closing the screen plays a dedicated pair
 * of close animations.
 */
package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ClassementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classement);
		
		// RadarMainActivity.rma must already be set, since its gcmId is read here.
		AsyncTask <String, Integer, SoapSerializationEnvelope> task = new RadarServiceQuery(this).execute(new String[] { "getRadarGameInfo", RadarMainActivity.rma.gcmId });
		SoapSerializationEnvelope envelope;

		try {
			// Waiting on get() makes onCreate finish only after the reply; a null envelope or an
			// interrupted or failed query leaves the screen unfilled.
			envelope = task.get();
			if(envelope == null)
				return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return;
		}
			
		// A null body leaves every label untouched.
		SoapObject result = (SoapObject)envelope.bodyIn;
		if (result != null) {
			// Read the points and ranks and fill the labels
			try
			{
				// new Integer(String) throws on text such as "12.5"; the catch below then prints
				// the error and no label changes.
				Integer points = new Integer(((SoapPrimitive)result.getProperty("points")).toString());
				Integer classement = new Integer(((SoapPrimitive)result.getProperty("classement")).toString());
				Integer nbTotal = new Integer(((SoapPrimitive)result.getProperty("nbTotal")).toString());
				Integer points_month = new Integer(((SoapPrimitive)result.getProperty("points_month")).toString());
				Integer classement_month = new Integer(((SoapPrimitive)result.getProperty("classement_month")).toString());
				Integer points_week = new Integer(((SoapPrimitive)result.getProperty("points_week")).toString());
				Integer classement_week = new Integer(((SoapPrimitive)result.getProperty("classement_week")).toString());
				
				TextView textPoints = (TextView) findViewById(R.id.textPoints);
				// A total of zero or less shows the "no points yet" text after the label prefix
				// instead of a number.
				if(points > 0)	
				{
					textPoints.setText(getString(R.string.textPoints)+points);
				}
				else
					textPoints.setText(getString(R.string.textPoints)+"Pas de points pour l'instant");
				
				TextView textClassement = (TextView) findViewById(R.id.TextClassement);
				// In the rank template, "xxx" takes the rank and "yyy" the total count: rank 3
				// with nbTotal 120 puts "3" and "120" in their places. A rank of zero or less
				// blanks the label.
				if(classement > 0){
					String textToRework = getString(R.string.textClassement);
					textToRework = textToRework.replace("xxx", String.valueOf(classement));
					textToRework = textToRework.replace("yyy", String.valueOf(nbTotal));
					textClassement.setText(textToRework);
				}
				else
					textClassement.setText("");
				

				TextView textPointsMonth = (TextView) findViewById(R.id.TextPointsMonth);
				if(points_month > 0)	
				{
					textPointsMonth.setText(getString(R.string.textPoints)+points_month);
				}
				else
					textPointsMonth.setText(getString(R.string.textPoints)+"Pas de points pour l'instant");
				
				TextView textClassementMonth = (TextView) findViewById(R.id.TextClassementMonth);
				if(classement_month > 0){
					String textToRework = getString(R.string.textClassement);
					textToRework = textToRework.replace("xxx", String.valueOf(classement_month));
					// The monthly and weekly ranks are also shown out of the overall nbTotal.
					textToRework = textToRework.replace("yyy", String.valueOf(nbTotal));
					textClassementMonth.setText(textToRework);
				}
				else
					textClassementMonth.setText("");
				
				TextView textPointsWeek = (TextView) findViewById(R.id.TextPointsWeek);
				if(points_week > 0)	
				{
					textPointsWeek.setText(getString(R.string.textPoints)+points_week);
				}
				else
					textPointsWeek.setText(getString(R.string.textPoints)+"Pas de points pour l'instant");
				
				TextView textClassementWeek = (TextView) findViewById(R.id.TextClassementWeek);
				if(classement_week > 0){
					String textToRework = getString(R.string.textClassement);
					textToRework = textToRework.replace("xxx", String.valueOf(classement_week));
					textToRework = textToRework.replace("yyy", String.valueOf(nbTotal));
					textClassementWeek.setText(textToRework);
				}
				else
					textClassementWeek.setText("");
			}catch (Exception ex) {
				ex.printStackTrace();
			}
				
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no items are added.
		return true;
	}
	
	@Override
	public void finish() {
	    super.finish();
	    // Called right after super.finish() so the close transition replaces the default one.
	    overridePendingTransition(R.anim.activity_down_up_close_enter,
                                  R.anim.activity_down_up_close_exit);
	}

}
