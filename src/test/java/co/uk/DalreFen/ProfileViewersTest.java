/*
 * Robolectric tests of the profile viewers list opened from the main menu. Each test creates fresh
 * users on the backend through TestSupport, records profile views with the ViewUser call, signs in
 * and opens MainActivity. It then checks a row's name and its Connect or Pending button, what
 * tapping that button opens, how the recent-viewer mark behaves when a row is reused, and leaving
 * the screen while it loads. The helpers open() and row() give the first viewer row below the list
 * headers.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** J13 Profile_Viewers: who opened my profile; Connect sends them a mingle request. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewersTest {

	@Test
	public void viewerIsListedAndConnectSendsRequest() throws Exception {
		// A nanoTime suffix makes new users on every run, so no views or requests from earlier
		// runs show up.
		String myFb = "tp-pv-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String vic = TestSupport.otherUser(myFb + "-v", "Vic Viewer");
		TestSupport.signIn(myFb, "Mia Me");
		// Vic opens my profile in Friends_Profile on his device
		TestSupport.call("wslogincontroller/ViewUser", new JSONObject().put("UserID", me).put("view_user_id", vic));

		MainActivity main = open();
		assertEquals("Vic Viewer", ((TextView) row(main).findViewById(R.id.tv_name)).getText().toString());
		TextView connect = (TextView) row(main).findViewById(R.id.tv_accept);
		assertEquals("Connect", connect.getText().toString());
		// Connect returns to the home fragment; the request is then confirmed by signing in as Vic
		// through the login call and reading his pending_list.
		connect.performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("home") != null);
		assertEquals("Mingle request sent.", ShadowToast.getTextOfLatestToast());
		JSONArray vicsRequests = TestSupport.call("wslogincontroller/login", new JSONObject()
				.put("F_userid", myFb + "-v").put("log_type", "F")).getJSONObject("response")
				.getJSONObject("user_details").getJSONArray("pending_list");
		assertEquals(me, vicsRequests.getJSONObject(0).getString("rqst_frm_UID"));
	}

	@Test
	public void viewerWhoAskedMeIsPendingAndOpensMyRequests() throws Exception {
		String myFb = "tp-pv-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String vic = TestSupport.otherUser(myFb + "-v", "Vic Viewer");
		// Vic asking me first leaves a request pending from him, so his row shows Pending and
		// tapping it opens the mingle_request fragment.
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", vic).put("FriendID", me));
		TestSupport.call("wslogincontroller/ViewUser", new JSONObject().put("UserID", me).put("view_user_id", vic));
		TestSupport.signIn(myFb, "Mia Me");

		MainActivity main = open();
		TextView button = (TextView) row(main).findViewById(R.id.tv_accept);
		assertEquals("Pending", button.getText().toString());
		button.performClick();
		TestSupport.idleUntil(() -> true);
		assertNotNull(main.getFragmentManager().findFragmentByTag("mingle_request"));
	}

	/** From a push, the recent viewer is marked; his row, reused for the next viewer, is not. */
	@Test
	public void recentViewerMarkStaysWithHisRow() throws Exception {
		String myFb = "tp-pv-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String ann = TestSupport.otherUser(myFb + "-a", "Ann Viewer");
		String vic = TestSupport.otherUser(myFb + "-v", "Vic Viewer");
		TestSupport.call("wslogincontroller/ViewUser", new JSONObject().put("UserID", me).put("view_user_id", ann));
		// Vic's view is recorded after Ann's, and the list shows his row first.
		TestSupport.call("wslogincontroller/ViewUser", new JSONObject().put("UserID", me).put("view_user_id", vic));
		TestSupport.signIn(myFb, "Mia Me");
		// The profile_viewed push names Vic in friend_id, so his row is the one marked as the
		// recent viewer.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("message", "profile_viewed").putExtra("friend_id", vic);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
		TestSupport.settle();

		android.view.View vicsRow = row(main);
		assertEquals("Vic Viewer", ((TextView) vicsRow.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, vicsRow.findViewById(R.id.iv_recent_view).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.lv_profile_view);
		// getView for the second data row is passed Vic's row as its convertView, so Ann's data is
		// bound into a reused view that must hide the mark again.
		android.view.View reused = list.getAdapter().getView(list.getHeaderViewsCount() + 1, vicsRow, list);
		assertEquals("Ann Viewer", ((TextView) reused.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, reused.findViewById(R.id.iv_recent_view).getVisibility());
	}

	/** Leaving while the viewers load: the app goes on, home. */
	@Test
	public void leavingWhileViewersLoadGoesHome() throws Exception {
		String myFb = "tp-pv-" + System.nanoTime();
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String vic = TestSupport.otherUser(myFb + "-v", "Vic Viewer");
		TestSupport.call("wslogincontroller/ViewUser", new JSONObject().put("UserID", me).put("view_user_id", vic));
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_viewers).performClick();
		main.getFragmentManager().executePendingTransactions();
		// back on the progress dialog, then back on the screen, before the list comes
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		main.onBackPressed();
		main.getFragmentManager().executePendingTransactions();
		TestSupport.settle();
		// After both back presses the container holds Home rather than the viewers screen.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.ll_container) instanceof Home);
	}

	private static MainActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_viewers).performClick();
		// A ListView adapter's count includes header views, so the wait ends only once at least
		// one viewer row has loaded.
		TestSupport.idleUntil(() -> {
			ListView list = (ListView) main.findViewById(R.id.lv_profile_view);
			return list != null && list.getAdapter() != null
					&& list.getAdapter().getCount() > list.getHeaderViewsCount();
		});
		return main;
	}

	private static android.view.View row(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.lv_profile_view);
		// populateItems makes the shadow lay out child views; the child just past the headers is
		// the first viewer row.
		Shadows.shadowOf(list).populateItems();
		return list.getChildAt(list.getHeaderViewsCount());
	}
}
