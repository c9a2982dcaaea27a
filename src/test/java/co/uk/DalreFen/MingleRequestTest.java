package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * J12 Mingle_Request: my pending requests, marked viewed; a tap opens the requester; Not now
 * rejects and the screen stays; Accept makes us friends on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class MingleRequestTest {

	@Test
	public void requestsAreViewedOpenedRejectedAndAccepted() throws Exception {
		// nanoTime makes the ids new on each run; the requesters reuse it with -a and -b suffixes.
		String myFb = "tp-mr-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String ann = TestSupport.otherUser(myFb + "-a", "Ann Asker");
		String bob = TestSupport.otherUser(myFb + "-b", "Bob Asker");
		// UserID is the asker and FriendID is me, which leaves a pending request for me.
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", ann).put("FriendID", me));
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", bob).put("FriendID", me));
		TestSupport.signIn(myFb, "Mia Me");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_mingle).performClick();
		// Opening the screen marks both local rows viewed; waiting for both 'Y' flags also means
		// both requests have arrived.
		TestSupport.idleUntil(() -> count("friend_view_request='Y'") == 2);
		// laid out, the list has room for its rows
		ListView list = (ListView) main.findViewById(R.id.lv_mingle_list);
		// Layout needs an idle pass; before it the list has no height and no child rows, so
		// getChildAt would give null.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getHeight() > 0);
		// The child index skips header views; +1 is the second request, while row 0 (opened below)
		// is the first asker.
		assertEquals("Bob Asker", ((TextView) list.getChildAt(list.getHeaderViewsCount() + 1)
				.findViewById(R.id.tv_name)).getText().toString());
		JSONArray pending = login(myFb).getJSONArray("pending_list");
		// The viewed flag reached the server as well, for both requests.
		assertEquals("Y", pending.getJSONObject(0).getString("view"));
		assertEquals("Y", pending.getJSONObject(1).getString("view"));

		// a tap opens the requester, still pending; back returns to the requests
		row(main, 0).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		Friends_Profile fp = (Friends_Profile) main.getFragmentManager().findFragmentByTag("friends_profile");
		assertEquals(ann, fp.getArguments().getString("friend_id"));
		assertEquals("pending", fp.getArguments().getString("frnd_status"));
		main.onBackPressed();
		// Back pops the profile, and the requests screen must be current again before rows are
		// read.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("mingle_request") != null);

		// Not now on Bob: rejected, the screen stays with Ann
		row(main, 1).findViewById(R.id.tv_not_now).performClick();
		// A null where counts every row, so 1 left means only the rejected request was removed.
		TestSupport.idleUntil(() -> count(null) == 1);
		assertEquals("Ann Asker", ((TextView) row(main, 0).findViewById(R.id.tv_name)).getText().toString());

		// Accept on Ann: friends on both sides
		row(main, 0).findViewById(R.id.tv_accept).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		// Accepting shows the toast and opens the asker's profile, now with status "friend".
		assertEquals("Friend updated successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("friend", ((Friends_Profile) main.getFragmentManager().findFragmentByTag("friends_profile"))
				.getArguments().getString("frnd_status"));
		// The pending table is empty and friend_list_table holds exactly the accepted friend.
		assertEquals(0, count(null));
		SQLiteDatabase db = db();
		Cursor c = db.query("friend_list_table", new String[] { "friend_id" }, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(ann, c.getString(0));
		assertEquals(1, c.getCount());
		c.close();
		db.close();
		JSONObject mine = login(myFb);
		// On the server too: nothing pending, and FriendList has only the accepted friend.
		assertEquals(0, mine.getJSONArray("pending_list").length());
		assertEquals(ann, mine.getJSONArray("FriendList").getJSONObject(0).getString("UserID"));
		assertEquals(1, mine.getJSONArray("FriendList").length());
	}

	/** A frame measures the list before a reply's answer and lays it out after: rows and list agree. */
	@Test
	public void listLaidOutWhileAReplyRunsKeepsInStep() throws Exception {
		String myFb = "tp-mr-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String ann = TestSupport.otherUser(myFb + "-a", "Ann Asker");
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", ann).put("FriendID", me));
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_mingle).performClick();
		TestSupport.settle();

		View notNow = row(main, 0).findViewById(R.id.tv_not_now);
		// Not now is clicked during the frame, and the wait ends once the local pending table is
		// empty, i.e. the rejection's answer was handled.
		TestSupport.measureThenLayoutAfter((ListView) main.findViewById(R.id.lv_mingle_list), notNow::performClick,
				() -> count(null) == 0);
		TestSupport.settle();
		// With the only request gone, the no-data view must show.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lv_no_data).getVisibility());
	}

	private static SQLiteDatabase db() {
		return new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2).getReadableDatabase();
	}

	/** Rows of friend_pending_table matching where. */
	private static int count(String where) {
		// Each call opens and closes its own database, so no cursor or handle is kept between
		// checks.
		SQLiteDatabase db = db();
		Cursor c = db.query("friend_pending_table", null, where, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static android.view.View row(MainActivity main, int i) {
		ListView list = (ListView) main.findViewById(R.id.lv_mingle_list);
		// populateItems makes the ListView build child views for its adapter; header views come
		// first among the children, so row i is at header count + i.
		Shadows.shadowOf(list).populateItems();
		return list.getChildAt(list.getHeaderViewsCount() + i);
	}

	private static JSONObject login(String fb) throws Exception {
		// Login with the fb id and log_type "F" returns user_details, whose pending_list and
		// FriendList give the server's view.
		return TestSupport.call("wslogincontroller/login", new JSONObject().put("F_userid", fb).put("log_type", "F"))
				.getJSONObject("response").getJSONObject("user_details");
	}
}
