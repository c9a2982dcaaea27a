/*
 * Drives StartPage, the sign-in screen, through Robolectric against the backend server that
 * TestSupport starts. Each test supplies Facebook or LinkedIn profile data as system properties
 * before building the activity, and @After clears them. A click on a sign-in row runs network
 * tasks on real threads, so tests poll the main looper until the activity finishes, then read the
 * app_data prefs, the local SQLite tables or the server. Other cases cover a user already signed
 * in, the location-permission dialogs, and the server refusing a LinkedIn account that another
 * user owns.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.cynoro.dalrefen.data.DbHelper;
import com.facebook.login.LoginManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J1 launch, J2 Facebook sign-in, J3 LinkedIn sign-in, and a sign-in the server refuses. The
 * Facebook test is the app started in its host: StartPage, the backend stand-in, the Facebook
 * stand-in account, MainActivity with Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

	private static final String[] ACCOUNT_KEYS = { "facebook.id", "facebook.email",
			"facebook.first_name", "facebook.last_name", "facebook.friends", "linkedin.id",
			"linkedin.emailAddress", "linkedin.firstName", "linkedin.lastName",
			"linkedin.pictureUrl", "linkedin.headline", "facebook.graph_error" };

	@After
	public void clearAccounts() {
		for (String key : ACCOUNT_KEYS) {
			System.clearProperty(key);
		}
	}

	@Test
	public void facebookSignInOpensMainActivityWithHome() throws Exception {
		TestSupport.backend();
		grantAll();
		// Fresh ids on each run, because the backend server outlives a single test and keeps
		// earlier users.
		String me = id(), friend = id(), other = id();
		String myId = TestSupport.otherUser(me, "Fay Book");
		String friendId = TestSupport.otherUser(friend, "Carl Common");
		String otherId = TestSupport.otherUser(other, "Otto Other");
		// Gives the other user a Facebook friend list that holds the same friend, so a common
		// friend can be checked at the end.
		TestSupport.call("wscontroller/AddFriendList", new JSONObject().put("UserID", otherId)
				.put("FrndID", "[" + friend + "]").put("Name", "[Carl Common]").put("ProfileImage", "[]"));
		// The other user's friend request to me, which sign-in must copy into
		// friend_pending_table.
		TestSupport.call("wscontroller/AddFriends", new JSONObject().put("UserID", otherId).put("FriendID", myId));
		System.setProperty("facebook.id", me);
		System.setProperty("facebook.email", "fay@mail.test");
		System.setProperty("facebook.first_name", "Fay");
		System.setProperty("facebook.last_name", "Book");
		System.setProperty("facebook.friends", "[{\"id\":\"" + friend + "\",\"name\":\"Carl Common\"}]");

		// The account properties must be set before the click, since the sign-in reads them when
		// it runs.
		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		start.findViewById(R.id.ll_facebook).performClick();
		// idleUntil runs the main looper every 20 ms for up to 20 s, long enough for the sign-in
		// tasks to post their results back.
		TestSupport.idleUntil(() -> start.isFinishing());

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(myId, TestSupport.prefs().getString("user_id", ""));
		assertEquals("Fay Book", TestSupport.prefs().getString("Name", ""));
		assertEquals("F", TestSupport.prefs().getString("log_type", ""));
		assertEquals(otherId, firstValue("friend_pending_table", "friend_req_from_id"));
		// The unread chat count starts at "0" after a first sign-in.
		assertEquals("0", firstValue("unread_chat_count_table", "unread_chat_count"));

		// The intent StartPage sent is passed on, so MainActivity starts with whatever extras
		// sign-in gave it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.ll_container) instanceof Home);

		// Only the other user's friend list was seeded on the server; my side can come only from
		// facebook.friends, so one common friend shows that sign-in uploaded my list.
		JSONObject common = TestSupport.call("wscontroller/CommonFriends",
				new JSONObject().put("UserID1", myId).put("UserID2", otherId));
		JSONArray fb = common.getJSONArray("fcb_frnd");
		assertEquals(1, fb.length());
		assertEquals(friendId, fb.getJSONObject(0).getString("UserID"));
	}

	/**
	 * Failed Graph requests (no profile yet, then one already loaded) show their error and leave
	 * the user here to try again; an account without an email signs in.
	 */
	@Test
	public void facebookGraphErrorStaysAndAccountWithoutEmailSignsIn() {
		TestSupport.backend();
		grantAll();
		System.setProperty("facebook.id", id());
		System.setProperty("facebook.first_name", "Nomail");
		System.setProperty("facebook.last_name", "User");
		System.setProperty("facebook.graph_error", "expired token");
		// Clears any Facebook login left from an earlier test, so the first click starts signed
		// out.
		LoginManager.getInstance().logOut();

		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		// Two failing clicks in a row: the first with no profile loaded, the second with one
		// already loaded. Each must add exactly one toast, so the count equals the loop index.
		for (int i = 1; i <= 2; i++) {
			start.findViewById(R.id.ll_facebook).performClick();
			TestSupport.settle();
			assertEquals(i, ShadowToast.shownToastCount());
			assertEquals("failed {Response: expired token}", ShadowToast.getTextOfLatestToast());
			assertFalse(start.isFinishing());
		}
		// A failed Graph request writes no signed-in state.
		assertFalse(TestSupport.prefs().getBoolean("signed_in", false));

		// With the error property gone, the next request succeeds.
		System.clearProperty("facebook.graph_error");
		start.findViewById(R.id.ll_facebook).performClick();
		TestSupport.idleUntil(() -> start.isFinishing());
		assertEquals("Nomail User", TestSupport.prefs().getString("Name", ""));
		// The default is null, so the check passes only if Email was written as an empty string,
		// not left out.
		assertEquals("", TestSupport.prefs().getString("Email", null));
	}

	@Test
	public void signedInUserGoesStraightToMainActivity() {
		// commit writes synchronously, so onCreate of the activity built next already sees the
		// flag.
		TestSupport.prefs().edit().putBoolean("signed_in", true).commit();
		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		// No click is needed: setup alone finishes the activity and starts MainActivity.
		assertTrue(start.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutShowsButtonsAndPermissionRequestAndRefusalAlert() {
		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.ll_facebook).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.ll_linkedin).getVisibility());
		// Without grantAll, the app first explains why it needs GPS, before any system permission
		// request.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("DalreFen uses GPS"));

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
		// Three permissions are requested, the same three that grantAll grants.
		assertEquals(3, asked.length);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

		// Request code 1, with the second result denied; one refusal among them brings up the
		// refusal alert.
		start.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertEquals("Sorry, you can not use this app without accepting those permission.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void linkedInSignInOpensMainActivity() {
		TestSupport.backend();
		grantAll();
		String li = id();
		System.setProperty("linkedin.id", li);
		System.setProperty("linkedin.emailAddress", "lin@mail.test");
		System.setProperty("linkedin.firstName", "Lin");
		System.setProperty("linkedin.lastName", "Kedin");
		System.setProperty("linkedin.headline", "Engineer");

		StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
		start.findViewById(R.id.ll_linkedin).performClick();
		TestSupport.idleUntil(() -> start.isFinishing());

		assertEquals(MainActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// The expected name has two spaces between first and last name, exactly as the app stores
		// it.
		assertEquals("Lin  Kedin", TestSupport.prefs().getString("Name", ""));
		assertEquals("L", TestSupport.prefs().getString("log_type", ""));
		// A LinkedIn sign-in also sets l_reg to "Y" and copies the headline into profession.
		assertEquals("Y", TestSupport.prefs().getString("l_reg", ""));
		assertEquals("Engineer", TestSupport.prefs().getString("profession", ""));
	}

	/** Linking, from my profile, a LinkedIn account that another user owns: the server's message. */
	@Test
	public void refusedLoginShowsServersMessage() throws Exception {
		String li = id();
		TestSupport.call("wslogincontroller/login", new JSONObject().put("F_userid", "").put("L_userid", li)
				.put("Email", "x@mail.test").put("log_type", "L").put("Name", "Lee Owner").put("ProfileImage", "")
				.put("profession", "").put("interest", "").put("user_status", "").put("UserID", "")
				.put("Linked", "no").put("IMEI", ""));
		// Signs me in through Facebook, so MainActivity opens directly rather than the sign-in
		// screen.
		TestSupport.signIn(id(), "Me Linking");
		grantAll();
		System.setProperty("linkedin.id", li);
		System.setProperty("linkedin.emailAddress", "me@mail.test");
		System.setProperty("linkedin.firstName", "Me");
		System.setProperty("linkedin.lastName", "Linking");
		System.setProperty("linkedin.headline", "Tester");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		// Menu, then profile, then the LinkedIn connect icon and its confirm button; settle waits
		// until no AsyncTask is running and the looper stays idle.
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_profile).performClick();
		TestSupport.settle();
		main.findViewById(R.id.iv_lnk_connect).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();

		assertEquals("This LinkedIn account is already registered with another user.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static String id() {
		// nanoTime modulo 10^12 gives up to 12 digits after the "41" prefix, so ids taken at
		// different moments differ.
		return "41" + (System.nanoTime() % 1000000000000L);
	}

	private static void grantAll() {
		// Tests that sign in grant these three up front, so the permission dialog shown in the
		// signed-out test does not appear.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}


	private static String firstValue(String table, String column) {
		// Opens the app's own database file, name and version 2 as given here, through DbHelper.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2)
				.getReadableDatabase();
		Cursor c = db.query(table, new String[] { column }, null, null, null, null, null);
		// Returns null when the table is empty; the cursor and database are closed before
		// returning.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}
}
