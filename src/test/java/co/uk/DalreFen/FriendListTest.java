/*
 * Robolectric tests of the friend list in MainActivity. befriend creates an accepted friendship on
 * the backend, the user signs in, openFromMenu opens the list, and row lays out the list to reach
 * a row view. Results are checked against the list adapter, the local friend_list_table counted by
 * friendRows, and the other user's FriendList from a backend login. The third test clicks Delete
 * through TestSupport.measureThenLayoutAfter and then checks that the adapter has no friend rows
 * left.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 Friend_List: my friends from the menu; a tap opens the friend, a long press unfriends. */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

	@Test
	public void tapOpensFriendAndLongPressUnfriends() throws Exception {
		String myFb = "tp-fl-" + System.nanoTime(), otherFb = myFb + "-o";
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String other = TestSupport.otherUser(otherFb, "Olga Other");
		befriend(me, other, otherFb, "Olga Other");
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = openFromMenu(R.id.tv_menu_friends);

		ListView list = (ListView) main.findViewById(R.id.lv_friend_list);
		// The only friend is in row 0.
		assertEquals("Olga Other", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
		row(list, 0).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		Friends_Profile fp = (Friends_Profile) main.getFragmentManager().findFragmentByTag("friends_profile");
		assertEquals(other, fp.getArguments().getString("friend_id"));
		// frnd_status "friend" shows the profile was opened as an existing friend's.
		assertEquals("friend", fp.getArguments().getString("frnd_status"));

		main.onBackPressed();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friend_list") != null);
		// The list is looked up again after going back, rather than reusing the old reference.
		ListView list2 = (ListView) main.findViewById(R.id.lv_friend_list);
		row(list2, 0).performLongClick();
		// The positive button of the confirmation dialog confirms the unfriend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "Unfriend successfully!!".equals(ShadowToast.getTextOfLatestToast()));
		// Header views are subtracted, so 0 means no friend rows remain.
		assertEquals(0, list2.getAdapter().getCount() - list2.getHeaderViewsCount());
		assertEquals(0, friendRows());
		// The other user's backend FriendList must be empty as well as the local table.
		assertEquals(0, login(otherFb, "Olga Other").getJSONArray("FriendList").length());
	}

	@Test
	public void unfriendRefusedByServerShowsItsMessage() throws Exception {
		String myFb = "tp-fl-" + System.nanoTime(), otherFb = myFb + "-o";
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String other = TestSupport.otherUser(otherFb, "Olga Other");
		befriend(me, other, otherFb, "Olga Other");
		TestSupport.signIn(myFb, "Mia Me");
		// the other user unfriends me first
		TestSupport.call("wscontroller/Unfriend", new JSONObject().put("UserID", other).put("FriendID", me));
		MainActivity main = openFromMenu(R.id.tv_menu_friends);

		row((ListView) main.findViewById(R.id.lv_friend_list), 0).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog that is neither the confirmation nor a progress dialog, which here is
		// the server's reply.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("You are not friends.", shadowMessage());
		// A refused unfriend leaves the local row in place.
		assertEquals(1, friendRows());
	}

	/**
	 * Unfriend confirmed: a frame that measured the list before the answer and lays it out after
	 * finds rows and list in step.
	 */
	@Test
	public void listLaidOutWhileUnfriendRunsKeepsInStep() throws Exception {
		String myFb = "tp-fl-" + System.nanoTime(), otherFb = myFb + "-o";
		befriend(TestSupport.otherUser(myFb, "Mia Me"), TestSupport.otherUser(otherFb, "Olga Other"), otherFb,
				"Olga Other");
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = openFromMenu(R.id.tv_menu_friends);
		ListView list = (ListView) main.findViewById(R.id.lv_friend_list);
		row(list, 0).performLongClick();
		TestSupport.settle();
		View delete = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		// the button's click reaches the dialog's listener through the main looper
		TestSupport.measureThenLayoutAfter(list, () -> {
			delete.performClick();
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}, () -> friendRows() == 0);
		TestSupport.idleUntil(() -> "Unfriend successfully!!".equals(ShadowToast.getTextOfLatestToast()));
		// Once the toast shows, the adapter must hold no friend rows besides its headers.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	private static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int friendRows() {
		// Counts all rows of friend_list_table in my_table.db, version 2, and closes cursor and
		// database each call.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2).getReadableDatabase();
		Cursor c = db.query("friend_list_table", null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static MainActivity openFromMenu(int entry) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(entry).performClick();
		// The condition is always true, so this wait checks no state.
		TestSupport.idleUntil(() -> true);
		return main;
	}

	/** The list's row showing item i. */
	private static android.view.View row(ListView list, int i) {
		// The offset skips header views; e.g. with one header, item 0 is child 1.
		org.robolectric.Shadows.shadowOf(list).populateItems();
		return list.getChildAt(list.getHeaderViewsCount() + i);
	}

	/** a asks b to mingle and b accepts, straight on the backend. */
	private static void befriend(String a, String b, String bFb, String bName) throws Exception {
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", a).put("FriendID", b));
		// Logging in as b returns b's pending requests, each carrying the f_id the reply needs.
		JSONArray pending = login(bFb, bName).getJSONArray("pending_list");
		for (int i = 0; i < pending.length(); i++) {
			if (pending.getJSONObject(i).getString("rqst_frm_UID").equals(a)) {
				TestSupport.call("wscontroller/RplyToFriendRequest", new JSONObject()
						.put("id", pending.getJSONObject(i).getString("f_id")).put("status", "accepted"));
			}
		}
	}

	private static JSONObject login(String fb, String name) throws Exception {
		// Unwraps response.user_details, the object holding FriendList and pending_list.
		return TestSupport.call("wslogincontroller/login", new JSONObject().put("F_userid", fb).put("log_type", "F")
				.put("Name", name)).getJSONObject("response").getJSONObject("user_details");
	}
}
