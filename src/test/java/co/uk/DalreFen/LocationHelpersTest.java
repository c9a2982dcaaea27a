/*
 * Tests the app's location helpers under Robolectric: the nearest-place lookup that StartPage runs
 * when a location arrives, and the GetUserList and Update_User_Position AsyncTasks. setUp grants
 * fine location and turns on the GPS and network providers so that location calls go through. Each
 * test seeds the server through call, runs the code, waits until the result is visible, and then
 * checks the shared prefs, the app's SQLite tables or the server's answer. One test swaps the
 * server for a local HttpServer that lists no places, to show that this case stores nothing and
 * throws nothing on any thread.
 */
package co.uk.DalreFen;

import static co.uk.DalreFen.TestSupport.call;
import static co.uk.DalreFen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.GetUserList;
import com.cynoro.dalrefen.util.Update_User_Position;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J35 GetEntityAndUpdateLocation (from StartPage's location updates), J37 GetUserList and Update_User_Position. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {
	/**
	 * Incremented before each signIn, so every test in a run gets different user ids.
	 */
	private static int counter;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.backend();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		lm.setLocationEnabled(true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void startPageLocationStoresTheNearestPlace() {
		Robolectric.buildActivity(StartPage.class).setup();
		// a fix a few hundred metres from Hilltop Park, far from the other places
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(51.5581);
		l.setLongitude(-0.1552);
		l.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to registered listeners, unlike a last-known location,
		// so the StartPage set up above receives it.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		TestSupport.idleUntil(() -> prefs().contains("near_entity_id"));
		// The stored value is the id of the nearest place, kept as a string.
		assertEquals("2", prefs().getString("near_entity_id", ""));
	}

	@Test
	public void startPageWithNoPlacesOnTheServerStoresNone() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Background threads do not fail the test by themselves, so the default handler is
		// replaced to collect their exceptions; the test then asserts that the list is empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Port 0 lets the OS choose a free port, which is read back to build backend.url.
		HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		none.createContext("/", ex -> {
			// Every path gets the same answer: status 1 with an empty entity array.
			byte[] b = "{\"status\":1,\"message\":\"Places.\",\"entity\":[]}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		none.start();
		System.setProperty("backend.url", "http://127.0.0.1:" + none.getAddress().getPort());
		try {
			Robolectric.buildActivity(StartPage.class).setup();
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(51.5581);
			l.setLongitude(-0.1552);
			l.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
			TestSupport.settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			none.stop(0);
			TestSupport.backend();
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
		assertFalse(prefs().contains("near_entity_id"));
	}

	@Test
	public void getUserListRefreshesThePeopleHere() throws Exception {
		String me = TestSupport.signIn("bg-lh-" + (++counter), "Gil Lister");
		String other = TestSupport.otherUser("bg-lh-o" + counter, "Ona Station");
		call("wslogincontroller/update_user_position", new JSONObject().put("UserID", other)
				.put("latitude", 53.4808).put("longitude", -2.2426).put("entity_id", "3"));
		String group = call("wscontroller/AddGroup", new JSONObject().put("UserID", me)
				.put("group_name", "Commuters").put("location", "Station")).getString("group_id");
		call("wscontroller/AddGroupMember", new JSONObject().put("group_id", group).put("UserID", other));
		// LocationService keeps my last position in the prefs
		prefs().edit().putString("lat", "53.4809").putString("lon", "-2.2427").apply();

		GetUserList task = new GetUserList(app);
		task.execute("");
		// getStatus becomes FINISHED only after the task has finished, so both tables have been
		// written before the counts run.
		TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals(1, count("Near_User_Table", "User_ID=? AND Name='Ona Station'", other));
		// The group row is stored for the nearby person, keyed by friend and group.
		assertEquals(1, count("friend_group_table", "friend_id=? AND group_id=?", other, group));
	}

	@Test
	public void updateUserPositionSendsMyPosition() throws Exception {
		String me = TestSupport.signIn("bg-lh-" + (++counter), "Pia Poser");
		// The position is sent with entity "1" at these coordinates; the final null argument is
		// passed through unchanged.
		Update_User_Position task = new Update_User_Position(app, "1", 51.5073, -0.1275, null);
		task.execute("");
		TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		// someone else at Riverside Market now finds me there
		String other = TestSupport.otherUser("bg-lh-o" + counter, "Rio Market");
		// A second user about 15 m away asks the server who is nearby, and the loop checks that
		// the first user is in near_users.
		JSONArray near = call("wscontroller/Near_Entity_To_User", new JSONObject().put("UserID", other)
				.put("latitude", 51.5072).put("longitude", -0.1276)).getJSONArray("near_users");
		boolean found = false;
		for (int i = 0; i < near.length(); i++) {
			found |= near.getJSONObject(i).getString("UserID").equals(me);
		}
		assertTrue(found);
	}

	/**
	 * A null where counts every row; args fill the ? placeholders in order.
	 */
	private int count(String table, String where, String... args) {
		SQLiteDatabase db = new DbHelper(app, "my_table.db", null, 2).getReadableDatabase();
		Cursor c = db.query(table, null, where, args, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}
