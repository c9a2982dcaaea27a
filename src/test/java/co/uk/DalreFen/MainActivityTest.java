/*
 * Tests MainActivity under Robolectric as a signed-in user with location permission: its menu and
 * back handling, how push extras choose the first screen, registration of the device token, and
 * log out. Screens are identified by the fragment tag the menu or push opens, and by the fragment
 * in ll_container. The fb id and the user id returned by signIn are shared with serverDetails,
 * which reads the user back from the server to compare the device token.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J5 the main screen and its menu, J6 opened from a push, J7 device registration, J8 log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private String fb, myId;

	@Before
	public void signIn() {
		// nanoTime modulo 10^12 keeps the last 12 digits; for example, 123456789012345678 gives
		// 789012345678, so fb becomes "42789012345678", an id made only of digits and new to this
		// test.
		fb = "42" + (System.nanoTime() % 1000000000000L);
		myId = TestSupport.signIn(fb, "Mia Main");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void menuOpensEachScreenAndBackReturnsHomeThenExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		assertTrue(shown(main) instanceof Home);
		View menu = main.findViewById(R.id.fl_menu);
		assertEquals(View.GONE, menu.getVisibility());
		main.findViewById(R.id.iv_main_menu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.findViewById(R.id.iv_main_menu).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		// The three arrays line up by index: menu entry, the fragment tag it opens, and the
		// fragment class.
		int[] entries = { R.id.tv_menu_profile, R.id.tv_menu_friends, R.id.tv_menu_mingle,
				R.id.tv_menu_messages, R.id.tv_menu_groups, R.id.tv_menu_viewers,
				R.id.tv_menu_status, R.id.tv_menu_privacy, R.id.tv_menu_faq, R.id.tv_menu_past_feeds,
				R.id.tv_menu_home };
		String[] tags = { "gm_profile", "friend_list", "mingle_request", "message", "geo_list",
				"profile_viewers", "update_status", "privacy_setting", "faq", "past_feeds", "home" };
		Class<?>[] screens = { GMProfile.class, Friend_List.class, Mingle_Request.class,
				Messages.class, Geo_List.class, Profile_Viewers.class, Update_Status.class,
				Privacy_Setting.class, FAQ.class, PastGeoFeeds.class, Home.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(R.id.iv_main_menu).performClick();
			main.findViewById(entries[i]).performClick();
			TestSupport.settle();
			assertEquals(View.GONE, menu.getVisibility());
			assertTrue(tags[i], screens[i].isInstance(main.getFragmentManager().findFragmentByTag(tags[i])));
			// Back from the first ten screens returns to Home; the eleventh entry is Home itself,
			// so it is not followed by a back press.
			if (i < 10) {
				main.onBackPressed();
				TestSupport.settle();
				assertTrue(tags[i], shown(main) instanceof Home);
			}
		}

		// GeoFeeds before any place is stored: the message, and no feed (TimeLineTest opens one)
		TestSupport.prefs().edit().remove("entity_id").commit();
		// Started activities are cleared first so that the null check below sees only what the
		// GeoFeeds entry does.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_geofeeds).performClick();
		assertEquals("GPS is disabled or You are not in a entity!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, menu.getVisibility());

		// From Home, the first back press shows a toast and keeps the activity open; only a second
		// one finishes it.
		main.onBackPressed();
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushExtrasOpenTheirScreens() {
		// The arrays line up by index: push message, expected fragment tag, fragment class.
		String[] messages = { "frnd_rqst_made", "friend_rply", "chat_message", "unfriend", "profile_viewed" };
		String[] tags = { "mingle_request", "friends_profile", "message", "home", "profile_viewers" };
		Class<?>[] screens = { Mingle_Request.class, Friends_Profile.class, Messages.class, Home.class,
				Profile_Viewers.class };
		for (int i = 0; i < messages.length; i++) {
			Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
					.putExtra("friend_id", "7").putExtra("message", messages[i])
					.putExtra("Friend_UserID", "7").putExtra("Friend_name", "Ada Reply")
					.putExtra("f_reg", "Y").putExtra("l_reg", "N").putExtra("Friend_emailid", "ada@mail.test")
					.putExtra("profession", "Pilot").putExtra("ProfileImage", "").putExtra("interest", "")
					.putExtra("user_status", "").putExtra("pic_hide", "N").putExtra("status", "accepted");
			MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
			TestSupport.settle();
			Fragment shown = main.getFragmentManager().findFragmentByTag(tags[i]);
			assertTrue(messages[i], screens[i].isInstance(shown));
			// The fragment must be the one in ll_container, not just added somewhere.
			assertTrue(messages[i], shown == shown(main));
			if (shown instanceof Friends_Profile) {
				assertEquals("Ada Reply", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
				// The push carries status "accepted", so the opened profile shows the relation as
				// "Friends".
				assertEquals("Friends", ((TextView) main.findViewById(R.id.tv_mingle)).getText().toString());
			}
		}
	}

	@Test
	public void registersDeviceTokenWithServer() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The device_token pref defaults to "N" here and becomes "Y" once registration has
		// finished; the reg_id must then match both the stored token id and the server's value.
		TestSupport.idleUntil(() -> "Y".equals(TestSupport.prefs().getString("device_token", "N")));
		TestSupport.settle();
		String regId = TestSupport.prefs().getString("reg_id", "");
		assertTrue(regId.length() > 0);
		assertEquals(regId, TestSupport.prefs().getString("device_token_id", ""));
		assertEquals(regId, serverDetails().getString("deviceToken"));
	}

	@Test
	public void logoutFromMenuReturnsToStartPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil(() -> "Y".equals(TestSupport.prefs().getString("device_token", "N")));
		TestSupport.settle();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_logout).performClick();
		// Logout finishes the activity, starts StartPage, clears signed_in and user_id, empties
		// the unread chat table, and sets the server's token to an empty string.
		TestSupport.idleUntil(() -> main.isFinishing());

		assertEquals(StartPage.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TestSupport.prefs().getBoolean("signed_in", false));
		assertNull(TestSupport.prefs().getString("user_id", null));
		SQLiteDatabase db = new DbHelper(main, "my_table.db", null, 2).getReadableDatabase();
		Cursor c = db.query("unread_chat_count_table", null, null, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		assertEquals("", serverDetails().getString("deviceToken"));
	}

	private static Fragment shown(MainActivity main) {
		// The fragment currently in the main container, whatever its tag.
		return main.getFragmentManager().findFragmentById(R.id.ll_container);
	}

	/** My user as the server holds it (a login with the same Facebook id answers it). */
	private JSONObject serverDetails() throws Exception {
		JSONObject login = new JSONObject().put("F_userid", fb).put("L_userid", "")
				.put("Email", fb + "@mail.test").put("log_type", "F").put("Name", "Mia Main")
				.put("ProfileImage", "").put("profession", "").put("interest", "")
				.put("user_status", "").put("UserID", "").put("Linked", "no").put("IMEI", "");
		JSONObject details = TestSupport.call("wslogincontroller/login", login).getJSONObject("response")
				.getJSONObject("user_details");
		// Checks that the login returned the existing user rather than a new one before its
		// details are compared.
		assertEquals(myId, details.getString("UserID"));
		return details;
	}

}
