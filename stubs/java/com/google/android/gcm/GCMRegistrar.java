// Stand-in for the GCM client library's GCMRegistrar (not served here), a push sign-in service
// that is not rebuilt: register makes a registration id, keeps it on the device and hands it to
// the app's GCMIntentService as a registration intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** Push messages are always available on this stand-in. */
	public static void checkDevice(Context context) {
	}

	/** The manifest needs nothing but the app's GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(EXTRA_REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString(EXTRA_REGISTRATION_ID, regId).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
