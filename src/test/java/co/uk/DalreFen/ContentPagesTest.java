/*
 * Robolectric tests of three static text pages: FAQ opened from the menu, and Terms and Privacy
 * opened from Privacy_Setting. Each page is checked by its fragment tag and class and by the start
 * of the text in tv_content. A second test removes the active network and expects the offline
 * dialog and empty content. openMain signs in a fresh user, grants fine location and starts
 * MainActivity before each test.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21 FAQ (from the menu), Terms and Privacy (from Privacy_Setting): their texts; and no network. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

	private MainActivity main;

	@Before
	public void openMain() {
		// The remainder keeps the ID numeric, the 45 prefix plus at most 12 digits, and different
		// in each run.
		TestSupport.signIn("45" + (System.nanoTime() % 1000000000000L), "Cora Content");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
	}

	@Test
	public void faqTermsAndPrivacyShowTheirTexts() {
		menu(R.id.tv_menu_faq);
		assertTrue(main.getFragmentManager().findFragmentByTag("faq") instanceof FAQ);
		assertTrue(content().startsWith("How does it work?"));

		menu(R.id.tv_menu_privacy);
		main.findViewById(R.id.tv_terms).performClick();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentByTag("terms") instanceof Terms);
		assertTrue(content().startsWith("Use the app kindly and lawfully."));

		// Back returns from Terms to Privacy_Setting, the page that holds the policy link.
		main.onBackPressed();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentByTag("privacy_setting") instanceof Privacy_Setting);
		main.findViewById(R.id.tv_policy).performClick();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentByTag("privacy") instanceof Privacy);
		assertTrue(content().startsWith("We keep your name, picture"));
	}

	@Test
	public void withoutNetworkShowsTheMessage() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(R.id.tv_menu_faq);
		assertEquals("Internet connection not available !",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Offline, the content view is left empty.
		assertEquals("", content());
	}

	private void menu(int entry) {
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(entry).performClick();
		TestSupport.settle();
	}

	/**
	 * tv_content is looked up in the activity, so whichever page is showing supplies the text.
	 */
	private String content() {
		return ((TextView) main.findViewById(R.id.tv_content)).getText().toString();
	}

}
