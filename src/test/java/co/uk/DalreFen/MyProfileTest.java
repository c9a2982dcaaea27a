/*
 * Tests my own profile screens from the menu: the profile page, edit, status and privacy. Each
 * test signs in a fresh user and opens an entry with menu(), then checks a change in up to three
 * places: the latest toast, the prefs through TestSupport.prefs(), and the server through
 * details(). The LinkedIn account is supplied as linkedin.* System properties set just before the
 * connect tap and cleared afterwards. The last test leaves each screen while its save is still
 * running and checks the change is saved.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J17 GMProfile, J18 Edit_Profile, J19 Update_Status, J20 Privacy_Setting: my profile from the
 * prefs, linking LinkedIn, the picture full screen, and the changes that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	@Test
	public void profileShowsPictureOpensEditAndLinksLinkedIn() throws Exception {
		String me = TestSupport.signIn("tp-mp-" + System.nanoTime(), "Mia Me");
		MainActivity main = menu(R.id.tv_menu_profile);
		assertEquals("Mia Me", text(main, R.id.tv_name));
		// The fb connect icon is hidden for this user, who was signed in with an fb id.
		assertEquals(View.GONE, main.findViewById(R.id.iv_fb_connect).getVisibility());

		main.findViewById(R.id.iv_profile_pic).performClick();
		// The picture tap starts an activity rather than a fragment; Robolectric records that
		// intent without running it.
		Intent picture = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), picture.getComponent().getClassName());
		// Building the activity from the recorded intent checks that it starts and has its full
		// image view.
		assertNotNull(Robolectric.buildActivity(FullScreenImage.class, picture).setup().get()
				.findViewById(R.id.iv_full_image));

		main.findViewById(R.id.tv_edit_profile).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("edit_profile") != null);

		String liId = "tp-li-" + System.nanoTime();
		String[][] account = { { "id", liId }, { "emailAddress", "mia@li.test" }, { "firstName", "Mia" },
				{ "lastName", "Me" }, { "pictureUrl", "" }, { "headline", "Baker" } };
		// The finally clears every property even when a wait fails, so no later test sees a
		// LinkedIn account.
		try {
			for (String[] p : account) {
				System.setProperty("linkedin." + p[0], p[1]);
			}
			main.findViewById(R.id.iv_lnk_connect).performClick();
			// Linking needs a yes on the confirmation dialog before it runs.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Linking is done when the prefs hold "Linked" = "yes".
			TestSupport.idleUntil(() -> "yes".equals(TestSupport.prefs().getString("Linked", "")));
		} finally {
			for (String[] p : account) {
				System.clearProperty("linkedin." + p[0]);
			}
		}
		// user_id is unchanged, so linking kept the same account rather than signing in a new one.
		assertEquals(me, TestSupport.prefs().getString("user_id", ""));
		assertEquals("Y", TestSupport.prefs().getString("l_reg", ""));
		assertEquals("Y", details(me).getString("l_reg"));
		// The server keeps both sign-ins flagged: l_reg and f_reg are both "Y".
		assertEquals("Y", details(me).getString("f_reg"));
	}

	@Test
	public void editProfileSavesOnServerAndPrefs() throws Exception {
		String me = TestSupport.signIn("tp-mp-" + System.nanoTime(), "Mia Me");
		MainActivity main = menu(R.id.tv_menu_profile);
		main.findViewById(R.id.tv_edit_profile).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.ed_info) != null);
		((EditText) main.findViewById(R.id.ed_info)).setText("Baker");
		((EditText) main.findViewById(R.id.ed_status)).setText("Baking");
		((EditText) main.findViewById(R.id.ed_interest)).setText("Bread");
		// Flipping the switch sets picture hiding, expected below as pic_hide "Y" on the server
		// and in the prefs.
		main.findViewById(R.id.iv_switch).performClick();
		main.findViewById(R.id.iv_correct).performClick();
		TestSupport.idleUntil(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
		// The edit screen is popped after the save, and the profile page then shows the new
		// profession.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("edit_profile") == null);
		assertEquals("Baker", text(main, R.id.tv_profession));
		JSONObject server = details(me);
		assertEquals("Baker", server.getString("profession"));
		assertEquals("Baking", server.getString("user_status"));
		assertEquals("Bread", server.getString("interest"));
		assertEquals("Y", server.getString("pic_hide"));
		assertEquals("Bread", TestSupport.prefs().getString("interest", ""));
		assertEquals("Y", TestSupport.prefs().getString("pic_hide", ""));
	}

	@Test
	public void updateStatusSavesOnServerAndPrefs() throws Exception {
		String me = TestSupport.signIn("tp-mp-" + System.nanoTime(), "Mia Me");
		MainActivity main = menu(R.id.tv_menu_status);
		((EditText) main.findViewById(R.id.ed_status)).setText("At the park");
		// The save arrow is visible once the status has text.
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_right_arrow).getVisibility());
		main.findViewById(R.id.iv_right_arrow).performClick();
		// A saved status returns to Home, where the toast is checked.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("home") != null);
		assertEquals("Status Updated Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("At the park", details(me).getString("user_status"));
		assertEquals("At the park", TestSupport.prefs().getString("user_status", ""));
	}

	@Test
	public void privacyHidesPictureAndOpensTermsAndPolicy() throws Exception {
		String me = TestSupport.signIn("tp-mp-" + System.nanoTime(), "Mia Me");
		MainActivity main = menu(R.id.tv_menu_privacy);
		// On the privacy screen the switch saves right away, with no confirm button.
		main.findViewById(R.id.iv_switch).performClick();
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("home") != null);
		assertEquals("Privacy Settings Updated Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Y", details(me).getString("pic_hide"));
		assertEquals("Y", TestSupport.prefs().getString("pic_hide", ""));

		// Reopening privacy reads the saved value back, so the switch must be checked.
		main.findViewById(R.id.tv_menu_privacy).performClick();
		TestSupport.idleUntil(() -> true);
		assertTrue(((android.widget.ToggleButton) main.findViewById(R.id.iv_switch)).isChecked());
		main.findViewById(R.id.tv_terms).performClick();
		// The content view may not exist yet; text() gives "" then, so the wait does not throw.
		TestSupport.idleUntil(() -> text(main, R.id.tv_content).startsWith("Use the app kindly"));
		main.onBackPressed();
		// Back pops the terms screen, which the assertNull below then confirms before the policy
		// opens.
		TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentByTag("privacy_setting") != null);
		main.findViewById(R.id.tv_policy).performClick();
		TestSupport.idleUntil(() -> text(main, R.id.tv_content).startsWith("We keep your name"));
		assertNull(main.getFragmentManager().findFragmentByTag("terms"));
	}

	/** Leaving each screen while it saves: the change is saved all the same, and the app goes on. */
	@Test
	public void leavingWhileSavingKeepsTheChange() throws Exception {
		String me = TestSupport.signIn("tp-mp-" + System.nanoTime(), "Mia Me");
		MainActivity main = menu(R.id.tv_menu_status);
		((EditText) main.findViewById(R.id.ed_status)).setText("Out and about");
		main.findViewById(R.id.iv_right_arrow).performClick();
		// The status save runs while the screen is left; the server value is checked after
		// settling.
		leaveWhileSaving(main);
		assertEquals("Out and about", details(me).getString("user_status"));

		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_privacy).performClick();
		TestSupport.idleUntil(() -> true);
		main.findViewById(R.id.iv_switch).performClick();
		leaveWhileSaving(main);
		assertEquals("Y", details(me).getString("pic_hide"));

		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_profile).performClick();
		TestSupport.idleUntil(() -> true);
		main.findViewById(R.id.tv_edit_profile).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.ed_info) != null);
		((EditText) main.findViewById(R.id.ed_info)).setText("Baker");
		main.findViewById(R.id.iv_correct).performClick();
		leaveWhileSaving(main);
		assertEquals("Baker", details(me).getString("profession"));
		// After leaving the edit screen mid-save, the profile page is current again.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.ll_container) instanceof GMProfile);
	}

	/** Back on the progress dialog, then back on the screen, before the save's answer comes. */
	private static void leaveWhileSaving(MainActivity main) {
		// Back on the progress dialog dismisses it; back on the activity then pops the screen
		// while the save's request is still going.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		main.onBackPressed();
		// Applies the back-stack pop now, so settle() only has the save's reply left to deliver.
		main.getFragmentManager().executePendingTransactions();
		TestSupport.settle();
	}

	private static MainActivity menu(int entry) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(entry).performClick();
		// The condition is already true, so this call waits for no state and is kept for the
		// idling it does.
		TestSupport.idleUntil(() -> true);
		return main;
	}

	private static String text(MainActivity main, int id) {
		TextView view = (TextView) main.findViewById(id);
		// Returns "" for a missing view, so polling lambdas can run before a screen is built.
		return view == null ? "" : view.getText().toString();
	}

	private static JSONObject details(String userId) throws Exception {
		// Reads user_details straight from the server, independent of what the app stored.
		return TestSupport.call("wslogincontroller/user_details", new JSONObject().put("UserID", userId))
				.getJSONObject("user_details");
	}
}
