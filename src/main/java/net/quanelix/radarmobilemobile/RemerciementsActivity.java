/*
 * Shows the acknowledgements screen and makes two text views open their own text as a web address
 * in whichever app handles ACTION_VIEW.
 */
package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class RemerciementsActivity extends Activity {

	private TextView autoPassion = null;
	
	private TextView abcMoteur = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remerciements);
		setTitle("Remerciements");
		
		autoPassion = (TextView) findViewById(R.id.textViewUrl);
		
		autoPassion.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                // The displayed text is parsed as the URI, so it must be a full address with a
                // scheme; if no app can handle it, startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(autoPassion.getText().toString()));
                startActivity(browserIntent);
            }
		});
		
		abcMoteur = (TextView) findViewById(R.id.TextViewurl02);
		
		// Works like the listener above; the text is read at click time, so changing the view's
		// text changes the target.
		abcMoteur.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(abcMoteur.getText().toString()));
                startActivity(browserIntent);
            }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.remerciements, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
