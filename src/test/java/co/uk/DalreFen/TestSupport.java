package co.uk.DalreFen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Test helpers: the backend stand-in on a free port, and waiting for the app's AsyncTasks. */
public final class TestSupport {
	private static BackendServer server;

	private TestSupport() {
	}

	/** Starts the backend stand-in once and points PostData at it. */
	public static synchronized String backend() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("backend.url", server.url());
		return server.url();
	}

	/** Runs the main looper until done is true (background tasks run on real threads). */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
