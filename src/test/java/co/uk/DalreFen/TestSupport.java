package co.uk.DalreFen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.SignInProcess;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/**
	 * Waits until no AsyncTask runs and the main looper is idle, and it stays so for a while (a
	 * task just handed to the pool is not counted as active until its thread starts).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = { 0 };
		idleUntil(() -> {
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] >= 10;
		});
	}

	/**
	 * As a frame does across a task: measures the list, runs the action, and once the task is
	 * done (the main looper not run meanwhile, so its answer not yet handled) lays the list out.
	 */
	public static void measureThenLayoutAfter(ListView list, Runnable action, BooleanSupplier done) throws Exception {
		list.forceLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		action.run();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() || pool.getActiveCount() > 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** The app's prefs ("app_data"). */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_data", 0);
	}

	/**
	 * Signs a Facebook user in on this device through SignInProcess, as StartPage does, and waits
	 * for the prefs it writes. Returns the server's UserID.
	 */
	public static String signIn(String facebookId, String name) {
		backend();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new SignInProcess(host, facebookId, "", facebookId + "@mail.test", "F", name, "", "", "", "",
				"", "no", null).execute("");
		idleUntil(() -> prefs().getBoolean("signed_in", false));
		return prefs().getString("user_id", null);
	}

	/** Another user's request to the backend stand-in (e.g. "wscontroller/AddFriends"). */
	public static JSONObject call(String action, JSONObject request) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("requestParam", request.toString());
		return new JSONObject(new PostData().post(backend() + "/app/" + action, params));
	}

	/** Registers another user on the server (not on this device); returns the UserID. */
	public static String otherUser(String facebookId, String name) throws Exception {
		JSONObject login = new JSONObject().put("F_userid", facebookId).put("L_userid", "")
				.put("Email", facebookId + "@mail.test").put("log_type", "F").put("Name", name)
				.put("ProfileImage", "").put("profession", "").put("interest", "")
				.put("user_status", "").put("UserID", "").put("Linked", "no").put("IMEI", "");
		return call("wslogincontroller/login", login).getJSONObject("response")
				.getJSONObject("user_details").getString("UserID");
	}
}
