/*
 * Collects a car description from spinners and text fields and checks that a plate was entered. It
 * then sends the description as an "insertRadar" query through RadarServiceQuery and waits for the
 * result before thanking the user. The submitter string combines the phone owner's profile name,
 * where the platform supports profiles, with the device's GCM registration id. The launching
 * intent may preselect the department spinner through a "Position" extra.
 */
package net.quanelix.radarmobilemobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.ExecutionException;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class AddCarActivity extends Activity {
	
	Button validateBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car);
		
		// "Position" counts from one: 1 selects the first spinner entry, while 0, also the default
		// when the extra is absent, keeps the layout's initial selection.
		int pos = getIntent().getIntExtra("Position", 0);
		if (pos > 0)
		{
			Spinner addCarDptSpinner = (Spinner) findViewById(R.id.addCarSpinnerDpt);
			addCarDptSpinner.setSelection(pos - 1);
		}
		
		validateBtn = (Button) findViewById(R.id.buttonValidate);
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				Radar radar = new Radar();
				Spinner spin = (Spinner) findViewById(R.id.addCarSpinnerDpt);
				
				//It is important to trim and substring so only the dpt num will be saved
				String dpt = ((String) spin.getSelectedItem()).substring(0,3).trim();
				radar.setDpt(dpt);
				
				Spinner marqueSpin = (Spinner) findViewById(R.id.addCarSpinnerMarque);
				radar.setMarque((String) marqueSpin.getSelectedItem());
			
				EditText typeField = (EditText) findViewById(R.id.editTextType);
				radar.setType(typeField.getText().toString());

				Spinner couleurSpin = (Spinner) findViewById(R.id.addCarspinnerCouleur);
				radar.setCouleur((String) couleurSpin.getSelectedItem());

				EditText plaqueField = (EditText) findViewById(R.id.editTextPlaque);
				radar.setPlaque(plaqueField.getText().toString());
				
				// An empty plate only shows this dialog and sends nothing; the other fields may be
				// empty.
				if(radar.getPlaque().equals(""))
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(AddCarActivity.this);
					adb.setTitle("Plaque obligatoire");
					adb.setMessage("Merci de renseigner la plaque");
					adb.show();
				}
				else
				{
					String nom = "";
					// SDK holds the API level as a string, so parsing it lets the profile lookup
					// run only on level 14 and above.
					String version = Build.VERSION.SDK;
					if(Float.valueOf(version) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						try
						{
							// Reads the owner profile's display name; any failure is printed and
							// leaves nom empty.
							Cursor cursor = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[] { Phone.DISPLAY_NAME}, null, null, null);
							if(cursor != null && cursor.getCount() > 0)
							{
								cursor.moveToFirst(); 
								nom = cursor.getString(0); 
							}
							cursor.close();
						}catch (Exception e){e.printStackTrace();}
					}
						
					// Without a profile name, nom becomes a single space followed by the
					// registration id.
					nom += " " + GCMRegistrar.getRegistrationId(getApplicationContext());
					// The first array element names the remote operation and the rest are its
					// arguments in order; the empty string is the seventh element.
					AsyncTask <String, Integer, SoapSerializationEnvelope> task = new RadarServiceQuery(AddCarActivity.this).execute(new String[] { "insertRadar", radar.getDpt(), radar.getMarque(), radar.getType(), radar.getCouleur(), radar.getPlaque(), "",nom});
					try {
						// get() waits for the query to finish; if it is interrupted or fails, the
						// method returns without showing the thank-you dialog.
						task.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					} catch (ExecutionException e) {
						e.printStackTrace();
						return;
					}
					
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(AddCarActivity.this);
						View alertView =  getLayoutInflater().inflate(R.layout.radar_alert_dialog, null);
						adb.setCustomTitle(alertView);
						TextView tv = (TextView) alertView.findViewById(R.id.textViewTitle);
						tv.setText("Merci");
						adb.setMessage("Le radar apparaitra apres verification");
						// Pressing OK closes this activity.
						adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int id) 
							  {
								  AddCarActivity.this.finish();
							  }
						});
						adb.show();
					}
				}
			}
		};
		validateBtn.setOnClickListener(clickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_car, menu);
		return true;
	}
	

}
