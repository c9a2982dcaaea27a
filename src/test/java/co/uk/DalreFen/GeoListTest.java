/*
 * Exercises the group screens of MainActivity under Robolectric and checks each step in three
 * places: what the list rows show, what the server returns, and what the app's SQLite tables hold.
 * Each test builds its user ids from a nanoTime-based string. It may create friendships and groups
 * directly through TestSupport.call, then signs in and opens the groups screen with menu. The
 * helpers find list rows by forcing a ListView to populate, count local table rows, and read
 * groups or members back from the server. The last test keeps the main looper from running to show
 * that the group list changes only when main-thread work runs.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J15 Geo_List: create a group, add a friend to it from the friend's profile, delete it.
 * J16 Geolist_Details: a group's members; a tap opens the member, a long press removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoListTest {

	@Test
	public void createAddFriendFromProfileAndDelete() throws Exception {
		// A nanoTime suffix gives each run its own ids, so rows left on the server by earlier runs
		// are never matched; the friend's id reuses the same suffix plus "-f".
		String myFb = "tp-gl-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String fay = TestSupport.otherUser(myFb + "-f", "Fay Friend");
		// The friendship has to exist before sign-in, because the friend list opened later must
		// already contain this friend at row 0.
		befriend(me, fay, myFb + "-f");
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = menu(R.id.tv_menu_groups);

		((EditText) main.findViewById(R.id.ed_name)).setText("Hikers");
		((EditText) main.findViewById(R.id.ed_place)).setText("Park");
		// Both fields are filled before the tick is pressed; the empty-name case is covered by
		// emptyGroupNameIsRefused.
		main.findViewById(R.id.iv_done).performClick();
		TestSupport.idleUntil(() -> "Group added successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Hikers", ((TextView) row(main, R.id.lv_geo_list, 0).findViewById(R.id.tv_name)).getText().toString());
		// The group is checked in both stores: one row in my_group_table locally, and the server's
		// copy of the group from login, which is the only place the "location" field is read back.
		assertEquals(1, rows("my_group_table"));
		JSONArray groups = login(myFb).getJSONArray("users_group");
		assertEquals("Park", groups.getJSONObject(0).getString("location"));
		// The server-side group_id is kept so that the member added from the profile can be looked
		// up on the server afterwards.
		String groupId = groups.getJSONObject(0).getString("group_id");

		// add Fay from her profile
		main.findViewById(R.id.tv_menu_friends).performClick();
		TestSupport.idleUntil(() -> true);
		row(main, R.id.lv_friend_list, 0).performClick();
		// The friend's profile is opened in a fragment tagged "friends_profile", and its "add to
		// group" button brings back a group list in which each row has a tick.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		main.findViewById(R.id.tv_add_group).performClick();
		TestSupport.idleUntil(() -> true);
		row(main, R.id.lv_geo_list, 0).findViewById(R.id.iv_tick).performClick();
		TestSupport.idleUntil(() -> "Group member added successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(fay, members(groupId).getJSONObject(0).getString("UserID"));
		// Once the friend is a member, the tick on that group's row is disabled, so the same
		// member cannot be added twice from this screen.
		assertEquals(false, row(main, R.id.lv_geo_list, 0).findViewById(R.id.iv_tick).isEnabled());

		// A long press on a group row shows a confirm dialog; pressing its positive button deletes
		// the group both locally and on the server.
		row(main, R.id.lv_geo_list, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "Group deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows("my_group_table"));
		assertEquals(0, login(myFb).getJSONArray("users_group").length());
	}

	@Test
	public void emptyGroupNameIsRefused() throws Exception {
		String myFb = "tp-gl-" + System.nanoTime();
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = menu(R.id.tv_menu_groups);
		// The tick is pressed with the name field left empty.
		main.findViewById(R.id.iv_done).performClick();
		TestSupport.idleUntil(() -> true);
		// The refusal comes as an alert dialog rather than a toast, and the server still holds no
		// group for this user.
		assertEquals("Please enter group name",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, login(myFb).getJSONArray("users_group").length());
	}

	@Test
	public void membersOpenAndRemove() throws Exception {
		String myFb = "tp-gl-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String fay = TestSupport.otherUser(myFb + "-f", "Fay Friend");
		befriend(me, fay, myFb + "-f");
		// The group and its member are created through the backend before the app signs in, so the
		// screen sees them only through what sign-in stores.
		String groupId = TestSupport.call("wscontroller/AddGroup", new JSONObject().put("UserID", me)
				.put("group_name", "Hikers").put("location", "Park")).getString("group_id");
		TestSupport.call("wscontroller/AddGroupMember", new JSONObject().put("group_id", groupId).put("UserID", fay));
		TestSupport.signIn(myFb, "Mia Me");
		TestSupport.settle(); // the groups are stored after the signed-in flag
		MainActivity main = menu(R.id.tv_menu_groups);

		row(main, R.id.lv_geo_list, 0).performClick();
		// A tap on a group row opens its member list in lv_geo_list_details; row 0 returns null
		// until that list has an adapter, which is what this waits for.
		TestSupport.idleUntil(() -> row(main, R.id.lv_geo_list_details, 0) != null);
		assertEquals("Fay Friend", ((TextView) row(main, R.id.lv_geo_list_details, 0).findViewById(R.id.tv_name))
				.getText().toString());
		row(main, R.id.lv_geo_list_details, 0).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		// Tapping a member opens that person's profile, and the profile fragment receives the
		// member's server id as the "friend_id" argument.
		assertEquals(fay, main.getFragmentManager().findFragmentByTag("friends_profile").getArguments()
				.getString("friend_id"));

		// Back from the profile returns to the group list tagged "geo_list", not to the members,
		// so the group has to be tapped again to reach the member row.
		main.onBackPressed();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("geo_list") != null);
		row(main, R.id.lv_geo_list, 0).performClick();
		TestSupport.idleUntil(() -> row(main, R.id.lv_geo_list_details, 0) != null);
		row(main, R.id.lv_geo_list_details, 0).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait skips both the confirm dialog that was just answered and any ProgressDialog
		// shown while the request runs, and stops at the next plain alert, which carries the
		// result.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("Member removed.",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, members(groupId).length());
	}

	@Test
	public void aLongPressOnAGroupOrAMemberOnlyAsksToDelete() throws Exception {
		String myFb = "tp-gl-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String fay = TestSupport.otherUser(myFb + "-f", "Fay Friend");
		befriend(me, fay, myFb + "-f");
		String groupId = TestSupport.call("wscontroller/AddGroup", new JSONObject().put("UserID", me)
				.put("group_name", "Hikers").put("location", "Park")).getString("group_id");
		TestSupport.call("wscontroller/AddGroupMember", new JSONObject().put("group_id", groupId).put("UserID", fay));
		TestSupport.signIn(myFb, "Mia Me");
		TestSupport.settle();
		MainActivity main = menu(R.id.tv_menu_groups);

		// longPress sends real touch events held past the long-press timeout, unlike
		// performLongClick; this shows that the gesture opens only the delete prompt and no tap
		// handler opens the group's details.
		longPress(row(main, R.id.lv_geo_list, 0));
		assertEquals("Are you sure you want to delete?",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(main.getFragmentManager().findFragmentByTag("geolist_details"));

		row(main, R.id.lv_geo_list, 0).performClick();
		TestSupport.idleUntil(() -> row(main, R.id.lv_geo_list_details, 0) != null);
		longPress(row(main, R.id.lv_geo_list_details, 0));
		// The member list uses its own wording for the prompt, with a comma, and the profile must
		// stay closed even after the looper settles.
		assertEquals("Are you sure, you want to delete?",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.settle();
		assertNull(main.getFragmentManager().findFragmentByTag("friends_profile"));
	}

	@Test
	public void offlineAGroupsMembersSaySo() throws Exception {
		String myFb = "tp-gl-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		TestSupport.call("wscontroller/AddGroup", new JSONObject().put("UserID", me).put("group_name", "Hikers").put("location", "Park"));
		TestSupport.signIn(myFb, "Mia Me");
		TestSupport.settle();
		MainActivity main = menu(R.id.tv_menu_groups);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, tapping a group shows the offline alert instead of sending the
		// member request.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);

		row(main, R.id.lv_geo_list, 0).performClick();
		// Progress dialogs are skipped so that the assertion reads the alert that follows them.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("Internet connection not available !",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theGroupListChangesOnTheMainThreadOnly() throws Exception {
		String myFb = "tp-gl-" + System.nanoTime();
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = menu(R.id.tv_menu_groups);
		ListView list = (ListView) main.findViewById(R.id.lv_geo_list);
		((EditText) main.findViewById(R.id.ed_name)).setText("Cyclists");
		main.findViewById(R.id.iv_done).performClick();
		// the server has it, and the main thread has not yet run: what the list shows is unchanged
		whileMainThreadWaits(() -> login(myFb).getJSONArray("users_group").length() == 1);
		assertEquals(0, list.getAdapter().getCount());
		TestSupport.idleUntil(() -> "Group added successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());

		row(main, R.id.lv_geo_list, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the button's message, up to the task's start, and no further
		for (int i = 0; i < 1000 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("Deleting Group....", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		whileMainThreadWaits(() -> login(myFb).getJSONArray("users_group").length() == 0);
		// The server already has no group, yet the list still shows one row until the main looper
		// runs the result.
		assertEquals(1, list.getAdapter().getCount());
		TestSupport.idleUntil(() -> "Group deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Waits, without running the main looper, until done holds, and a little longer. */
	private static void whileMainThreadWaits(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		// Both events share the down time t; the up event's event time is read again after the
		// looper has advanced, so the press lasts longer than the long-press timeout.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advancing the paused looper by the timeout plus 300 ms runs the long-press check that
		// the ACTION_DOWN scheduled.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity menu(int entry) {
		// Each call builds a new activity; the menu button is tapped first to open the menu, and
		// then the entry is tapped.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(entry).performClick();
		TestSupport.idleUntil(() -> true);
		return main;
	}

	/** The row showing item i of the list, or null while it has none. */
	private static View row(MainActivity main, int listId, int i) {
		ListView list = (ListView) main.findViewById(listId);
		if (list == null || list.getAdapter() == null) {
			return null;
		}
		// Robolectric does not lay out ListView children by itself; populateItems creates them so
		// that getChildAt can find them.
		Shadows.shadowOf(list).populateItems();
		// Header views come before the items, so item i is at child index headers + i. getChildAt
		// returns null past the last child.
		return list.getChildAt(list.getHeaderViewsCount() + i);
	}

	private static int rows(String table) {
		// Opens the same database file name and version that the app uses, and closes the cursor
		// and the database after counting so that no handle stays open for the next check.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2).getReadableDatabase();
		Cursor c = db.query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static JSONArray members(String groupId) throws Exception {
		return TestSupport.call("wscontroller/MemberList", new JSONObject().put("group_id", groupId))
				.getJSONArray("user_list");
	}

	private static JSONObject login(String fb) throws Exception {
		// Logging in again with the same id and log_type "F" returns the user's current server
		// state; the callers read users_group and pending_list from it.
		return TestSupport.call("wslogincontroller/login", new JSONObject().put("F_userid", fb).put("log_type", "F"))
				.getJSONObject("response").getJSONObject("user_details");
	}

	/** a asks b to mingle and b accepts, straight on the backend. */
	private static void befriend(String a, String b, String bFb) throws Exception {
		// The request goes from a to b, so it appears in b's pending_list; b's login is read to
		// find its f_id.
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", a).put("FriendID", b));
		JSONArray pending = login(bFb).getJSONArray("pending_list");
		for (int i = 0; i < pending.length(); i++) {
			// Every pending entry from a is accepted, so a request that was sent twice is accepted
			// twice rather than left waiting.
			if (pending.getJSONObject(i).getString("rqst_frm_UID").equals(a)) {
				TestSupport.call("wscontroller/RplyToFriendRequest", new JSONObject()
						.put("id", pending.getJSONObject(i).getString("f_id")).put("status", "accepted"));
			}
		}
	}
}
