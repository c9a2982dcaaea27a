/*
 * Robolectric tests of the common-connections screen reached from a friend's profile in
 * MainActivity. Each test builds users and friendships straight on the backend with befriend,
 * signs in as one of them, then openFirstFriendsProfile goes Menu, Friends, first row, and a tap
 * on tv_common_connection loads the shared people. iv_dot and iv_dot_fb are the two "more"
 * buttons; their becoming visible is what the tests wait on, and details waits for the detail
 * fragment and returns its grid. Friendships are all created before signIn, and the tests keep
 * that order.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J14 Common_Connection from a friend's profile: the friends and the Facebook friends we share;
 * "more" on either list opens Common_Connection_Details, whose people open their profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonConnectionTest {

	@Test
	public void sharedFriendsAndFacebookFriendsWithMore() throws Exception {
		// The nanoTime prefix keeps each run's fb IDs apart; the other user's and the common
		// users' fb IDs are all derived from it.
		String myFb = "tp-cc-" + System.nanoTime(), otherFb = myFb + "-o";
		String me = TestSupport.otherUser(myFb, "Mia Me");
		String other = TestSupport.otherUser(otherFb, "Olga Other");
		befriend(me, other, otherFb);
		java.util.List<String> fbFriends = new java.util.ArrayList<String>();
		// Four common users, each befriended by both sides, so both detail grids are expected to
		// hold 4 people.
		String[] common = new String[4];
		for (int i = 0; i < 4; i++) {
			String fb = myFb + "-c" + i;
			common[i] = TestSupport.otherUser(fb, "Common " + i);
			befriend(me, common[i], fb);
			befriend(other, common[i], fb);
			fbFriends.add(fb);
		}
		// both Facebook friend lists, as AddFriendList sends them at sign-in
		TestSupport.call("wscontroller/AddFriendList", new JSONObject().put("UserID", me).put("FrndID", fbFriends.toString()));
		TestSupport.call("wscontroller/AddFriendList", new JSONObject().put("UserID", other).put("FrndID", fbFriends.toString()));
		TestSupport.signIn(myFb, "Mia Me");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFirstFriendsProfile(main);
		main.findViewById(R.id.tv_common_connection).performClick();
		// The null check comes first because iv_dot does not exist until the common-connections
		// screen is showing.
		TestSupport.idleUntil(() -> main.findViewById(R.id.iv_dot) != null
				&& main.findViewById(R.id.iv_dot).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_dot_fb).getVisibility());

		main.findViewById(R.id.iv_dot).performClick();
		assertEquals(4, details(main).getAdapter().getCount());
		// Back returns to the common-connections screen, which is waited on again through
		// iv_dot_fb before its click.
		main.onBackPressed();
		TestSupport.idleUntil(() -> main.findViewById(R.id.iv_dot_fb) != null
				&& main.findViewById(R.id.iv_dot_fb).getVisibility() == View.VISIBLE);

		main.findViewById(R.id.iv_dot_fb).performClick();
		GridView grid = details(main);
		assertEquals(4, grid.getAdapter().getCount());
		// A cell built with a null convertView is clicked, and the opened profile's friend_id must
		// be common[0], the first one created.
		grid.getAdapter().getView(0, null, grid).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
		assertEquals(common[0], main.getFragmentManager().findFragmentByTag("friends_profile").getArguments()
				.getString("friend_id"));
	}

	@Test
	public void sharedFriendsListSurvivesTheAppGoingToTheBackground() throws Exception {
		String myFb = "tp-cc-" + System.nanoTime(), otherFb = myFb + "-o";
		String me = TestSupport.otherUser(myFb, "Bo Back");
		String other = TestSupport.otherUser(otherFb, "Ivo Other");
		befriend(me, other, otherFb);
		// Same friendships as the first test but no AddFriendList call; only the friends grid is
		// opened.
		for (int i = 0; i < 4; i++) {
			String common = TestSupport.otherUser(myFb + "-c" + i, "Common " + i);
			befriend(me, common, myFb + "-c" + i);
			befriend(other, common, myFb + "-c" + i);
		}
		TestSupport.signIn(myFb, "Bo Back");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		openFirstFriendsProfile(main);
		main.findViewById(R.id.tv_common_connection).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.iv_dot) != null
				&& main.findViewById(R.id.iv_dot).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.iv_dot).performClick();
		assertEquals(4, details(main).getAdapter().getCount());

		// going to the background, the screen's state (the people in its arguments) is written to a parcel
		Bundle state = new Bundle();
		// Pause and stop run before saveInstanceState, the order the framework follows when the
		// app goes to the background.
		controller.pause().stop().saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		// Writing the Bundle to a Parcel throws if a saved value can't be parcelled, so reaching
		// the size check is the real test; a size above zero shows the state was written.
		state.writeToParcel(parcel, 0);
		assertTrue(parcel.dataSize() > 0);
		// recycle hands the parcel back to the pool that obtain took it from.
		parcel.recycle();
	}

	/** Offline: the message, and the pictures, with nobody loaded behind them, open nothing. */
	@Test
	public void offlineShowsMessageAndPicturesOpenNothing() throws Exception {
		String myFb = "tp-cc-" + System.nanoTime(), otherFb = myFb + "-o";
		// Only one friend here and no common users.
		befriend(TestSupport.otherUser(myFb, "Mia Me"), TestSupport.otherUser(otherFb, "Olga Other"), otherFb);
		TestSupport.signIn(myFb, "Mia Me");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFirstFriendsProfile(main);
		TestSupport.settle();

		// A disconnected Wi-Fi network is set as active only after the profile is open, so only
		// the common-connection request sees the app as offline.
		Shadows.shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
		main.findViewById(R.id.tv_common_connection).performClick();
		TestSupport.settle();
		assertEquals("Internet connection not available !",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		main.findViewById(R.id.iv_friend_pic1).performClick();
		main.findViewById(R.id.iv_friend_pic4).performClick();
		TestSupport.settle();
		assertNull(main.getFragmentManager().findFragmentByTag("friends_profile"));
	}

	/** Menu, Friends, then the first friend's profile. */
	private static void openFirstFriendsProfile(MainActivity main) {
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_friends).performClick();
		// The condition is always true, so this wait checks no state; the later waits carry the
		// real conditions.
		TestSupport.idleUntil(() -> true);
		ListView friends = (ListView) main.findViewById(R.id.lv_friend_list);
		// populateItems lays out the list's children so getChildAt returns views; the first
		// friend's row sits right after any header views.
		Shadows.shadowOf(friends).populateItems();
		friends.getChildAt(friends.getHeaderViewsCount()).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("friends_profile") != null);
	}

	private static GridView details(MainActivity main) {
		// gv_people can only be read once the detail fragment with this tag exists.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("common_connection_details") != null);
		return (GridView) main.findViewById(R.id.gv_people);
	}

	/** a asks b to mingle and b accepts, straight on the backend. */
	private static void befriend(String a, String b, String bFb) throws Exception {
		// Sends a request from a to b, then logs in as b by fb ID to read b's pending requests.
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", a).put("FriendID", b));
		JSONArray pending = TestSupport.call("wslogincontroller/login", new JSONObject().put("F_userid", bFb)
				.put("log_type", "F")).getJSONObject("response").getJSONObject("user_details").getJSONArray("pending_list");
		for (int i = 0; i < pending.length(); i++) {
			// Only requests from a are accepted; if none is pending, nothing is accepted and no
			// friendship forms.
			if (pending.getJSONObject(i).getString("rqst_frm_UID").equals(a)) {
				TestSupport.call("wscontroller/RplyToFriendRequest", new JSONObject()
						.put("id", pending.getJSONObject(i).getString("f_id")).put("status", "accepted"));
			}
		}
	}
}
