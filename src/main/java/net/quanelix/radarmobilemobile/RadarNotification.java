/*
 * Screen without a title bar that shows the title, time and message of a pushed alert and offers
 * close and thanks buttons. onCreate binds the views and listeners, and onResume fills the texts
 * from the intent extras. It does this only once, marking the intent with a Printed extra so later
 * resumes leave the texts as they are. Both buttons close this screen and, when the main activity
 * exists and is stopped, start it again with its own intent or a new one.
 */
package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class RadarNotification extends Activity {

	private Button closeButton;
	private Button thanksButton;
	private TextView titre;
	private TextView message;
	private TextView time;

	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
		  	// Must come before setContentView for the no-title feature to take effect.
		  	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_radar_notification);
	        
	        this.titre = (TextView) findViewById(R.id.TitleNotification);
	        this.message = (TextView) findViewById(R.id.MessageNotification);
	        
	        this.closeButton = (Button)findViewById(R.id.buttonClose);
	        this.thanksButton = (Button)findViewById(R.id.buttonMerci);
	        this.time = (TextView)findViewById(R.id.textViewTime);
	        
	        this.closeButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();

				// Reopens the main screen only if it is known and stopped; otherwise only this
				// screen closes.
				if (RadarMainActivity.rma != null && RadarMainActivity.rma.stopped) {
					if (RadarMainActivity.rma.getIntent() != null) {

						RadarMainActivity.rma.startActivity(RadarMainActivity.rma.getIntent());
					} else {
						Intent i = new Intent(RadarNotification.this, RadarMainActivity.class);
						startActivity(i);

					}
				}

			}
		} );
	        
	    this.thanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Extras are read at click time, so any missing extra is passed to the query as
				// null.
				Bundle bundle = getIntent().getExtras();
				String plaque = bundle.getString("plaque");
				String latStr = bundle.getString("latitude");
				String longStr = bundle.getString("longitude");
				// Appel du service
				RadarServiceQuery reqTask = new RadarServiceQuery(RadarNotification.this);
				// Sends plate and position from the notification extras, and the stored gcmId as the
				// list button does.
				reqTask.execute("merci",plaque,latStr,longStr,PreferenceManager.getDefaultSharedPreferences(RadarNotification.this).getString("gcmId", ""));
				finish();

				if (RadarMainActivity.rma != null && RadarMainActivity.rma.stopped) {
					if (RadarMainActivity.rma.getIntent() != null) {

						RadarMainActivity.rma.startActivity(RadarMainActivity.rma.getIntent());
					} else {
						Intent i = new Intent(RadarNotification.this, RadarMainActivity.class);
						startActivity(i);

					}
				}
			}
		});   	
	}
	    
	@Override
public void onResume() {
	    // Retrieve data in the intent
	    String action = getIntent().getAction();
	    Bundle bundle = getIntent().getExtras();
	    
	        // Only intents whose action contains the package name fill the screen.
	        if (action != null && action.contains("net.quanelix.radarmobilemobile")) {

				if (bundle.getString("Printed") == null) {
					
					// Marks the intent so that later resumes do not refill the texts.
					getIntent().putExtra("Printed", "Yes");
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

					LayoutInflater inflater = getLayoutInflater();
					View alertDialogLayout = inflater.inflate(R.layout.radar_alert_dialog, null);

					String title = bundle.getString("Title");
					
					// The thanks button ends up hidden whatever the title is.
					if (!title.equals("Alerte")) {
	
						thanksButton.setVisibility(View.GONE);
	
					} else {
						thanksButton.setVisibility(View.GONE);
					}
					
					String msg = bundle.getString("Message");
					String heure = bundle.getString("Heure");
					
					titre.setText(title);
					time.setText(heure);
					     
					message.setText(msg);
					
				}
	        }
	
    super.onResume();
}
}
