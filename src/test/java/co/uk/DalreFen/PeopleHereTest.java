/*
 * Tests Home's people grid and the friend profile opened from it. The setup puts another user,
 * with a profession unique to the run, at place 1 and at coordinates that match mine in the prefs.
 * It runs GetUserList, grants fine location and starts MainActivity. Tests find that user's cell
 * by profession. They check the profile's fields and its mingle, chat, common connection and
 * add-group actions, and read the server's ProfileViewer list for the recorded view.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cynoro.dalrefen.util.GetUserList;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J9 Home: the people at my place; J10 Friends_Profile opened from there. */
@RunWith(RobolectricTestRunner.class)
public class PeopleHereTest {

	private String myId, beaId, profession;
	private MainActivity main;

	/** Bea is at Riverside Market (seed place 1) and so am I; GetUserList stores her in Near_User_Table. */
	@Before
	public void bothAtOnePlace() throws Exception {
		// The remainder keeps at most 12 digits: stamp 123456789012 gives the ids 43123456789012
		// and 44123456789012, which differ only in their prefix.
		String stamp = String.valueOf(System.nanoTime() % 1000000000000L);
		// The stamp in the profession lets openBea match only this run's user, whatever other
		// users are near.
		profession = "Baker " + stamp;
		beaId = TestSupport.otherUser("43" + stamp, "Bea Near");
		TestSupport.call("wslogincontroller/EditProfile", new JSONObject().put("UserID", beaId)
				.put("profession", profession).put("interest", "Bread").put("user_status", "Here now"));
		TestSupport.call("wslogincontroller/update_user_position", new JSONObject().put("UserID", beaId)
				.put("entity_id", "1").put("latitude", "51.5072").put("longitude", "-0.1276"));
		myId = TestSupport.signIn("44" + stamp, "Max Here");
		// My lat/lon match hers, so GetUserList is called with both at the same coordinates.
		TestSupport.prefs().edit().putString("lat", "51.5072").putString("lon", "-0.1276").commit();
		new GetUserList(RuntimeEnvironment.getApplication()).execute("");
		TestSupport.settle();
		// Permission is granted before the activity is built, so Home starts with location
		// allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
	}

	@Test
	public void homeShowsPeopleHereAndTapOpensProfile() {
		assertTrue(shown() instanceof Home);
		assertEquals(View.VISIBLE, main.findViewById(R.id.gv_people).getVisibility());
		openBea();
		assertTrue(main.getFragmentManager().findFragmentByTag("friends_profile") instanceof Friends_Profile);
		assertEquals("Bea Near", text(R.id.tv_name));
		assertEquals(profession, text(R.id.tv_profession));
		assertEquals("Here now", text(R.id.tv_status));
	}

	@Test
	public void profileRecordsViewSendsMingleAndOpensItsScreens() throws Exception {
		openBea();
		main.findViewById(R.id.tv_mingle).performClick();
		TestSupport.settle();
		assertEquals("Mingle request sent.", ShadowToast.getTextOfLatestToast());
		// After sending, the mingle button reads "Pending".
		assertEquals("Pending", text(R.id.tv_mingle));
		// The server lists me among her profile viewers, with no answer yet and me as the sender
		// of the request.
		JSONObject viewer = myViewOf(TestSupport.call("wslogincontroller/ProfileViewer",
				new JSONObject().put("UserID", beaId)).getJSONArray("viewer_list"));
		assertNotNull(viewer);
		assertEquals("NoResp", viewer.getString("friend_status"));
		assertEquals(myId, viewer.getString("frnd_sender_id"));

		main.findViewById(R.id.tv_chat).performClick();
		TestSupport.settle();
		assertTrue(shown() instanceof Chat_Listings);
		// The chat thread gets her id as an int receiver argument.
		assertEquals(Integer.parseInt(beaId), shown().getArguments().getInt("receiver"));

		// Going Home through the menu before reopening the profile, since the chat screen replaced
		// it.
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_home).performClick();
		TestSupport.settle();
		openBea();
		main.findViewById(R.id.tv_common_connection).performClick();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentByTag("common_connection") instanceof Common_Connection);
		assertEquals(beaId, shown().getArguments().getString("friend_id"));

		main.onBackPressed();
		TestSupport.settle();
		openBea();
		main.findViewById(R.id.tv_add_group).performClick();
		TestSupport.settle();
		assertTrue(main.getFragmentManager().findFragmentByTag("geo_list") instanceof Geo_List);
		// Add-group opens the group list marked as coming from the friend profile, with her id.
		assertEquals("friend_profile", shown().getArguments().getString("from"));
		assertEquals(beaId, shown().getArguments().getString("friend_id"));
	}

	/** Taps Bea's cell (the one showing her profession) on Home. */
	private void openBea() {
		GridView grid = (GridView) main.findViewById(R.id.gv_people);
		// Every cell is built and checked; if none shows the profession, the test fails with an
		// AssertionError.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (profession.equals(((TextView) cell.findViewById(R.id.tv_designation)).getText().toString())) {
				cell.performClick();
				TestSupport.settle();
				return;
			}
		}
		throw new AssertionError("Bea is not on Home");
	}

	private JSONObject myViewOf(JSONArray viewers) throws Exception {
		for (int i = 0; i < viewers.length(); i++) {
			if (viewers.getJSONObject(i).getString("UserID").equals(myId)) {
				return viewers.getJSONObject(i);
			}
		}
		return null;
	}

	private android.app.Fragment shown() {
		// The fragment now in the main container, i.e. the screen on show.
		return main.getFragmentManager().findFragmentById(R.id.ll_container);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

}
