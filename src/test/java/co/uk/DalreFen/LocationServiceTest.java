/*
 * Runs the background location round that MainActivity's alarm starts: sending the alarm's
 * PendingIntent runs AlarmReceiver, which starts LocationService. runRound builds that service
 * with Robolectric and waits until it stops itself. Tests place the user by setting the last known
 * GPS fix, seed nearby users, groups, requests and chats on the server, and then check the prefs,
 * the SQLite tables, the notification with id 1, the next scheduled alarm and the wake lock.
 * Several tests go on to the next fetch by advancing the main looper 5 s, once against a stub
 * HttpServer that reports nobody nearby. The ShadowAlarmManager field is shared by setUp, the
 * tests and runRound.
 */
package co.uk.DalreFen;

import static co.uk.DalreFen.TestSupport.call;
import static co.uk.DalreFen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.AlarmReceiver;
import com.cynoro.dalrefen.util.LocationService;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** J34: the location round that MainActivity's alarm starts (AlarmReceiver -> LocationService). */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private static int counter;
	private Application app;
	/**
	 * getNextScheduledAlarm removes the alarm it returns, while peekNextScheduledAlarm leaves it
	 * in place; the tests rely on this difference.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		lm.setLocationEnabled(true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void alarmRoundStoresPlaceAndPeopleThenHomeShowsThem() throws Exception {
		String me = TestSupport.signIn("bg-ls-" + (++counter), "Lou Round");
		String other = TestSupport.otherUser("bg-ls-o" + counter, "Ola Cafe");
		String second = TestSupport.otherUser("bg-ls-s" + counter, "Bea Cafe");
		// both others are at Harbour Cafe and in my group; one asks me to mingle and wrote to me
		String group = call("wscontroller/AddGroup", new JSONObject().put("UserID", me)
				.put("group_name", "Cafe crowd").put("location", "Harbour")).getString("group_id");
		// Both users are placed at entity 4 and added to the group, so the group rows for each of
		// them can be checked separately.
		for (String user : new String[] { second, other }) {
			call("wslogincontroller/update_user_position", new JSONObject().put("UserID", user)
					.put("latitude", 55.9533).put("longitude", -3.1883).put("entity_id", "4"));
			call("wscontroller/AddGroupMember", new JSONObject().put("group_id", group).put("UserID", user));
		}
		call("wscontroller/AddFriends", new JSONObject().put("UserID", other).put("FriendID", me));
		call("chatcontroller/chatMessage", new JSONObject().put("sender", other)
				.put("receiver", new JSONArray().put(me)).put("message", "hello"));
		// The fix is a few metres from the seeded users, so the place the round finds is entity 4.
		setLocation(55.95335, -3.18832);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocationService service = runRound();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("4", prefs().getString("entity_id", ""));
		assertEquals("Harbour Cafe", prefs().getString("entity_name", ""));
		assertEquals(1, count("Near_User_Table", "User_ID=? AND Name='Ola Cafe'", other));
		// each person's own groups are stored, not only the last person's
		assertEquals(1, count("friend_group_table", "friend_id=? AND creator_id=? AND group_name='Cafe crowd'", other, me));
		assertEquals(1, count("friend_group_table", "friend_id=? AND creator_id=? AND group_name='Cafe crowd'", second, me));
		// The request from the other user is stored with friend_view_request 'N', meaning it has
		// not yet been viewed.
		assertEquals(1, count("friend_pending_table", "friend_req_from_id=? AND friend_view_request='N'", other));
		assertEquals("1", lastUnreadCount());
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Harbour Cafe: say hello to the people here.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		// The next round is set at least 30000 ms (30 s) from now, and it goes to AlarmReceiver.
		assertTrue(next.triggerAtTime >= System.currentTimeMillis() + 30000);

		GridView people = (GridView) main.findViewById(R.id.gv_people);
		assertEquals("Harbour Cafe", ((TextView) main.findViewById(R.id.tv_place)).getText().toString());
		// The home grid shows as many people as Near_User_Table holds, without needing to know how
		// many the server returned.
		assertEquals(count("Near_User_Table", null), people.getAdapter().getCount());
	}

	@Test
	public void samePlaceAgainGivesNoNotification() throws Exception {
		TestSupport.signIn("bg-ls-" + (++counter), "Sam Place");
		// entity_id is preset to "2" and the fix is inside that place, so the round sees no change
		// of place.
		prefs().edit().putString("entity_id", "2").apply();
		setLocation(51.5560, -0.1580);
		Robolectric.buildActivity(MainActivity.class).setup();
		runRound();
		assertEquals("Hilltop Park", prefs().getString("entity_name", ""));
		// The name is still stored, but notification 1 is not posted when the place is the same as
		// before.
		assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1));
	}

	@Test
	public void withoutALocationItRetriesThenSetsTheNextAlarm() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// No sign-in and no last-known fix is set, so the service has nothing to report.
		alarms.getNextScheduledAlarm().operation.send();
		// nothing is known: retries every 5 s, the tenth miss sets the next alarm
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
		// The alarm was removed by getNextScheduledAlarm above, so null here means the service has
		// not yet set a new one after 46 s.
		assertNull(alarms.peekNextScheduledAlarm());
		// Another 5 s brings the total to 51 s; by then the next alarm is set and the wake lock
		// has been released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutPermissionTheWakeLockIsLetGo() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).setup();
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Without permission the service stops early, and the wake lock must not stay held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aStoppedServiceLeavesNoReceiverBehind() throws Exception {
		TestSupport.signIn("bg-ls-" + (++counter), "Rae Ceiver");
		setLocation(51.5073, -0.1275);
		Robolectric.buildActivity(MainActivity.class).setup();
		runRound().onDestroy();
		// After onDestroy, no receiver for REFRESH_DATA_LOCATION may remain registered on the app.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("REFRESH_DATA_LOCATION")).isEmpty());
	}

	@Test
	public void theNextFetchWithNobodyNearStoresNoOldRequestAgain() throws Exception {
		String me = TestSupport.signIn("bg-ls-" + (++counter), "Nell Alone");
		String other = TestSupport.otherUser("bg-ls-o" + counter, "Asa Asker");
		call("wslogincontroller/update_user_position", new JSONObject().put("UserID", other)
				.put("latitude", 53.4808).put("longitude", -2.2426).put("entity_id", "3"));
		call("wscontroller/AddFriends", new JSONObject().put("UserID", other).put("FriendID", me));
		setLocation(53.4809, -2.2427);
		Robolectric.buildActivity(MainActivity.class).setup();
		runRound();
		assertEquals(1, count("friend_pending_table", "friend_req_from_id=?", other));

		// the round's REFRESH_DATA_LOCATION starts the next fetch; I have moved and nobody is near now
		setLocation(53.4830, -2.2400);
		// The stub keeps the user at entity 3 but returns an empty near_users list, so the fetch
		// has no one to store.
		HttpServer nobody = server(new JSONObject().put("status", 1).put("message", "Users near you.")
				.put("Entity_details", new JSONObject().put("id", "3").put("entity_name", "Central Station")
						.put("push_message", ""))
				.put("no_of_not_viewed_chat", "0").put("near_users", new JSONArray()).toString());
		try {
			// Advancing 5 s runs the next fetch; the server is stopped and the backend restored in
			// finally even if this throws.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			TestSupport.settle();
		} finally {
			nobody.stop(0);
			TestSupport.backend();
		}
		assertEquals(0, count("Near_User_Table", null));
		// The pending request from the first round stays as a single row even though this fetch
		// returned no one.
		assertEquals(1, count("friend_pending_table", "friend_req_from_id=?", other));
	}

	@Test
	public void aRequestStaysOneRowRoundAfterRound() throws Exception {
		String me = TestSupport.signIn("bg-ls-" + (++counter), "Rob Again");
		String other = TestSupport.otherUser("bg-ls-o" + counter, "Ira Asker");
		call("wslogincontroller/update_user_position", new JSONObject().put("UserID", other)
				.put("latitude", 53.4808).put("longitude", -2.2426).put("entity_id", "3"));
		call("wscontroller/AddFriends", new JSONObject().put("UserID", other).put("FriendID", me));
		setLocation(53.4809, -2.2427);
		Robolectric.buildActivity(MainActivity.class).setup();
		runRound();
		// I walk a few metres: the round's REFRESH_DATA_LOCATION starts the next fetch, with the same request
		setLocation(53.4810, -2.2428);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestSupport.settle();
		// A second fetch that returns the same request must not add a second row.
		assertEquals(1, count("friend_pending_table", "friend_req_from_id=?", other));
	}

	private void setLocation(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// This only sets the last known GPS location; it does not deliver an update to listeners,
		// so the service reads it when it asks for a fix.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Fires MainActivity's alarm, runs the service AlarmReceiver starts, and waits until it stops. */
	private LocationService runRound() throws Exception {
		// Sending the alarm and then idling lets AlarmReceiver run and start the service; the
		// started intent is read back and checked to be LocationService.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		LocationService service = Robolectric.buildService(LocationService.class, started).create()
				.startCommand(0, 1).get();
		// Four seconds of looper time lets the posted steps of the round run before the wait for
		// stopSelf.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/** Points the app at a server that gives every request this reply. */
	private static HttpServer server(String reply) throws Exception {
		// Binding port 0 picks a free port. The caller must stop the server and restore the
		// backend setting.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// Every request gets the same bytes with a 200 status, and the Content-Length is the
			// UTF-8 byte count.
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		System.setProperty("backend.url", "http://127.0.0.1:" + s.getAddress().getPort());
		return s;
	}

	private int count(String table, String where, String... args) {
		SQLiteDatabase db = new DbHelper(app, "my_table.db", null, 2).getReadableDatabase();
		Cursor c = db.query(table, null, where, args, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private String lastUnreadCount() {
		SQLiteDatabase db = new DbHelper(app, "my_table.db", null, 2).getReadableDatabase();
		// Sorting by sequence DESC with a limit of "1" returns only the newest row; if the table
		// is empty, moveToFirst fails and getString throws.
		Cursor c = db.query("unread_chat_count_table", new String[] { "unread_chat_count" }, null, null, null,
				null, "sequence DESC", "1");
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		db.close();
		return s;
	}
}
