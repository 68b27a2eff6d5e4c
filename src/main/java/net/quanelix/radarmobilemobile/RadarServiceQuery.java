/*
 * Sends one SOAP request per run on a background thread and reports the outcome on the UI thread.
 * doInBackground takes the operation name as its first argument, checks connectivity, packs the
 * remaining arguments as named properties and posts them to an endpoint built from a host
 * resource. onPostExecute then either warns the user about a null result or passes the envelope to
 * a RadarMainActivity handler chosen by that operation name. Both phases share serverError,
 * errorToPrint and currentAction, which doInBackground sets before onPostExecute reads them.
 */
package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class RadarServiceQuery extends AsyncTask<String, Integer, SoapSerializationEnvelope> {
	
	/**
	 * Static, so each constructor call rewrites the endpoints seen by every instance; both stay
	 * empty until an instance is built.
	 */
	private static String URL = "";
	private static String URLPING = "";
	
	private static final String NAMESPACE = "urn:radarService";

	private static final String SOAP_ACTION = "urn:radar.ballet#getRadars";
	
	
	/**
	 * Means no network failure was detected; a null result that still carries this value in
	 * onPostExecute comes from a parse or other I/O failure.
	 */
	private static final int NETWORK_NO_ERROR = -1;

	private static final int NETWORK_HOST_UNREACHABLE = 1;

	private static final int NETWORK_NO_ACCESS_TO_INTERNET = 2;
	
	private static final int NETWORK_TIME_OUT = 3;

	
	
	
	Integer serverError = NETWORK_NO_ERROR;
	
	Context context = null;

	Activity activity = null;
	
	private boolean errorToPrint = true;
	
	private boolean isConnected = true;

	private  String currentAction="";

	/**
	 * Both endpoints are read from the host and host1 string resources, so the context must be
	 * usable here.
	 */
	public RadarServiceQuery(Context ctx){
		context = ctx;
		URL = context.getString(R.string.host)+"/GetRadars12.php";
		URLPING = context.getString(R.string.host1)+"/ping1.php";

	}
	
	public RadarServiceQuery(Context ctx, Activity act){
		this(ctx);
		
		activity = act;
		
	}
	
	
	@Override
	protected SoapSerializationEnvelope doInBackground(String... method) {

		SoapSerializationEnvelope env = null;
		
		
		HttpTransportSE transport;
		String UrlToUse = URL;
		
		
		// Kept for onPostExecute, which picks the result handler by this name; method must hold at
		// least one element.
		currentAction = method[0];
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		
		// With no active network no request is built and env stays null, so onPostExecute reports
		// NETWORK_NO_ACCESS_TO_INTERNET unless the action silenced errors.
		if (!isConnected ){
			// Si pas de connection reseau
			// Un message sera alors affiche automatiquement
			
			if (method[0].equals("getCurrentVersion")|| method[0].equals("ping")){
				errorToPrint = false; // pour ne pas afficher de message
			}
			
			serverError = NETWORK_NO_ACCESS_TO_INTERNET;
		} else {

		
		SoapObject request = new SoapObject(NAMESPACE, method[0]);
		
		// Tested before any name, so any call with eight arguments sends the Dpt through Nom
		// fields whatever its operation name; an unmatched name sends a request with no
		// properties.
		if (method.length ==8)
		{
			 request.addProperty("Dpt", method[1]);
			 request.addProperty("Marque", method[2]);
			 request.addProperty("Type", method[3]);
			 request.addProperty("Couleur", method[4]);
			 request.addProperty("Plaque", method[5]);
			 request.addProperty("Photo", method[6]);
			 request.addProperty("Nom", method[7]);
		} else if (method[0].equals("registerDevice") || method[0].equals("getRadarGameInfo")){
			request.addProperty("deviceId", method[1]);
			
		}else if (method[0].equals("radarAlert")){
			request.addProperty("plaque", method[1]);
			request.addProperty("latitude", method[2]);		
			request.addProperty("longitude", method[3]);
			request.addProperty("gcm_id", method[4]);
		}else if (method[0].equals("merci")){
			request.addProperty("plaque",method[1]);
			request.addProperty("latitude",method[2]);		
			request.addProperty("longitude", method[3]);
			request.addProperty("gcm_id", method[4]);
			
		}else if (method[0].equals("getRadarAlertMerci")){
			request.addProperty("plaques",method[1]);
		}else if (method[0].equals("ping")){
			 	  errorToPrint = false; // pour ne pas afficher de message d erreur si probleme connection
				  request.addProperty("gcm_id", method[1]);
				  request.addProperty("latitude", method[2]);
				  request.addProperty("longitude", method[3]);
				  request.addProperty("distance", method[4] );
				  // Only ping goes to the separate host1 endpoint.
				  UrlToUse = URLPING;
			
		} else if (method[0].equals("getRadarAlertHistory")){
			 	  request.addProperty("latitude", method[1]);
			  	  request.addProperty("longitude", method[2]);
				  request.addProperty("distance", method[3] );
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;

		// The timeout is 4.5 × 1000 = 4500 milliseconds.
		transport = new HttpTransportSE(UrlToUse,(int) (4.5 * 1000));

		try {
			transport.call(SOAP_ACTION, envelope);
			
			env = envelope;
		} catch (XmlPullParserException e) {
			env = null;
			e.printStackTrace();
		} catch (ConnectException e) {
			env = null;
			serverError = NETWORK_NO_ACCESS_TO_INTERNET;
		} catch (UnknownHostException e) {
			env = null;
			serverError = NETWORK_HOST_UNREACHABLE;
		} catch ( SocketTimeoutException e){
			env = null;
			serverError = NETWORK_TIME_OUT;
		} catch (IOException e) {
			env = null;
			e.printStackTrace();
		}

		
		
		
		
		}
		return env;
	}
	
	@Override
    protected void onPostExecute(SoapSerializationEnvelope result)
    {
		// En cas d'erreur, message pour prevenir
		Toast toast;

		// When result is null but errorToPrint is false, control falls through to the dispatch
		// branch below, so a RadarMainActivity handler can receive null.
		if (result == null && errorToPrint){
			switch (serverError){

			    case NETWORK_NO_ERROR: // cas d'erreur interne du serveur
					toast = Toast.makeText(context, "Maintenance en cours.Merci de reessayer dans quelques instants",
										   Toast.LENGTH_LONG);
					toast.show();
					break;
					
					
				case NETWORK_HOST_UNREACHABLE:
				case NETWORK_NO_ACCESS_TO_INTERNET:
				case NETWORK_TIME_OUT:

					AlertDialog.Builder mesAlert = new AlertDialog.Builder(context);
					mesAlert.setTitle("Erreur Réseau");
					mesAlert.setMessage("Probleme de connection. Verifier que vous etes connectes sur internet et reessayer plus tard");
					mesAlert.setNeutralButton("Fermer", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						} // do nothing
					}); // End of mesAlert.setNeutralButton
					
					// Showing a dialog can throw if the context cannot host a window, for example
					// a non-activity context; the failure is only logged.
					try{
						mesAlert.show(); }
					catch (Exception e){
						Log.w("RadarServiceQuery", "Problem in show");
					} // End of catch
					break;

				default:
					break;
			}


		} else if (activity!=null && activity.getClass() == RadarMainActivity.class){
			if ("getCurrentVersion".equals(currentAction)){
				((RadarMainActivity) activity).processIsLastVersion(result);
			} else if ("getRadars".equals(currentAction)){
				((RadarMainActivity) activity).processGetRadars(result);
			} else if ("getRadarAlert".equals(currentAction)){
				((RadarMainActivity) activity).processGetRadarsAlert(result);
			} else if ("getNiveauAlerte".equals(currentAction)){
				((RadarMainActivity) activity).processGetNiveauAlerte(result);
			}
		}
    }	
}
