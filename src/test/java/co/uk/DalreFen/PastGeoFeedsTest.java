/*
 * Tests the past places screen. visit() records a position on the server and in the prefs, and
 * openPastFeeds opens the menu entry and waits for an exact row count. The first test checks the
 * order of places and that a tap starts TimelineActivity for that place, read-only. The other two
 * check that with no network, or with a backend that fails, the list fetched before is kept. The
 * field me is set fresh before each test.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J33: PastGeoFeeds lists the places I visited (VisitedPlaces); a tap opens that place's feed. */
@RunWith(RobolectricTestRunner.class)
public class PastGeoFeedsTest {
	private String me;

	@Before
	public void setUp() {
		me = TestSupport.signIn("tfeed-pf-" + System.nanoTime(), "Tess Feed");
	}

	@Test
	public void menuListsMyPlacesAndATapOpensThatPlacesFeedReadOnly() throws Exception {
		visit("1", "Riverside Market");
		visit("2", "Hilltop Park");
		String other = TestSupport.otherUser("tfeed-pf-o" + System.nanoTime(), "Olga Post");
		// Another user posts at place 1 so that place's feed has a row to find.
		TestSupport.call("wscontroller/AddPost", new JSONObject().put("user_id", other).put("entity_id", "1")
				.put("post_text", "Old news from the market").put("post_type", "text").put("video_caption", "")
				.put("country", "").put("city", ""));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView places = openPastFeeds(main, 2);
		// The place visited last is row 0.
		assertEquals("Hilltop Park", place(places, 0).getText().toString());
		// Row 1 is the first place visited, the one that has the post.
		place(places, 1).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TimelineActivity.class.getName(), started.getComponent().getClassName());

		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class, started).setup().get();
		// Delayed tasks up to one second run before polling for the post's row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.idleUntil(() -> row(t, "Old news from the market") != null);
		assertEquals("Riverside Market GeoFeeds", ((TextView) t.findViewById(R.id.timeline_entity_name)).getText().toString());
		// Read-only: the post box is hidden, and the row's like and menu views have no listeners.
		assertEquals(View.GONE, t.findViewById(R.id.timeline_post).getVisibility());
		assertFalse(row(t, "Old news from the market").findViewById(R.id.timeline_like).hasOnClickListeners());
		assertFalse(row(t, "Old news from the market").findViewById(R.id.timeline_dots).hasOnClickListeners());
	}

	@Test
	public void offlineMyPlacesComeFromTheCache() throws Exception {
		visit("3", "Central Station");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first, online opening fills the cache with this one place.
		openPastFeeds(main, 1);
		// This visit is made after the cache was filled, so the server has two places while
		// offline must still show one.
		visit("4", "Harbour Cafe");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		ListView places = openPastFeeds(main, 1);
		// Two more seconds of delayed work run, so any late reload would already have changed the
		// count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, places.getAdapter().getCount());
		assertEquals("Central Station", place(places, 0).getText().toString());
	}

	@Test
	public void aFailedRequestKeepsTheCachedPlaces() throws Exception {
		visit("4", "Harbour Cafe");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openPastFeeds(main, 1);
		System.setProperty("backend.url", "http://127.0.0.1:1"); // nothing listens there

		ListView places = openPastFeeds(main, 1);
		TestSupport.settle();
		assertEquals(1, places.getAdapter().getCount());
		// The cached row stays and the no-feeds view is not shown for the failed request.
		assertEquals(View.GONE, main.findViewById(R.id.past_geo_feeds_no_feeds).getVisibility());
	}

	/** My position at a place, sent and stored as LocationService does. */
	private void visit(String id, String name) throws Exception {
		TestSupport.call("wslogincontroller/update_user_position", new JSONObject().put("UserID", me).put("entity_id", id));
		// The prefs keep only the latest place, so each visit overwrites the name and id.
		TestSupport.prefs().edit().putString("entity_name", name).putString("entity_id", id).commit();
	}

	private ListView openPastFeeds(MainActivity main, int count) {
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_past_feeds).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment's view is looked up only after idling, once the menu tap's transaction and
		// delayed work have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView places = (ListView) main.getFragmentManager().findFragmentByTag("past_feeds").getView()
				.findViewById(R.id.pastfeeds_list_view);
		// Waits for exactly count rows, so callers get a list already filled, not one still
		// loading.
		TestSupport.idleUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() == count);
		return places;
	}

	private TextView place(ListView places, int i) {
		return (TextView) places.getAdapter().getView(i, null, places).findViewById(R.id.pastfeeds_single_view);
	}

	private View row(TimelineActivity t, String text) {
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// The adapter may still be null; then null is returned and the caller's wait keeps
		// polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// The sticky-header list wraps a plain ListView, which is passed as the parent of each
			// row.
			View v = list.getAdapter().getView(i, null, list.getWrappedList());
			if (((TextView) v.findViewById(R.id.timeline_post_text)).getText().toString().equals(text)) {
				return v;
			}
		}
		return null;
	}
}
