package net.quanelix.radarmobilemobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.RadarStubServer;

/**
 * The host's part for the tests: the stub server on this machine, AsyncTasks run where they are
 * started, and the main thread's pending work run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	protected RadarStubServer server;

	@Before
	public void startHost() throws Exception {
		server = new RadarStubServer(8089, 5, "1.0");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RadarListAdapter.getRadars().clear();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
