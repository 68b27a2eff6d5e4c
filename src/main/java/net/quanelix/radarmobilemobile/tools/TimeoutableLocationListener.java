/*
 * Waits for a single location fix with a deadline. The constructor posts a task that, after
 * timeOutMS, removes this listener from the LocationManager and reports to the TimeoutListener. A
 * fix that arrives first cancels that task and removes the listener. The timer starts at
 * construction, not at registration.
 */
package net.quanelix.radarmobilemobile.tools;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * A LocationListener that waits for one fix. When none comes within the timeout, it stops the
 * updates and tells its TimeoutListener.
 */
public abstract class TimeoutableLocationListener implements LocationListener {

	public interface TimeoutListener {
		void onTimeouted(LocationListener sender);
	}

	private final LocationManager locationManager;
	/**
	 * Bound to the main looper, so the timeout runs on the main thread whichever thread builds the
	 * listener.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutTask;

	public TimeoutableLocationListener(LocationManager locationManager, long timeOutMS, final TimeoutListener timeoutListener) {
		this.locationManager = locationManager;
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				TimeoutableLocationListener.this.locationManager.removeUpdates(TimeoutableLocationListener.this);
				// With a null listener, updates still stop but nothing is reported.
				if (timeoutListener != null) timeoutListener.onTimeouted(TimeoutableLocationListener.this);
			}
		};
		handler.postDelayed(timeoutTask, timeOutMS);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Cancelled before removal, so a fix is never followed by a timeout report.
		handler.removeCallbacks(timeoutTask);
		locationManager.removeUpdates(this);
	}
}
