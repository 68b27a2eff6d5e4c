package net.quanelix.radarmobilemobile.tools;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

/**
 * Starts the speech recognizer in French; its answer comes back to the activity's
 * onActivityResult under the given request code.
 */
public class SpeechRecognitionHelper {

	public static void run(Activity activity, int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
		if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			Toast.makeText(activity, "Aucune reconnaissance vocale n'est installée sur ce téléphone", Toast.LENGTH_LONG).show();
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}
}
