/*
 * Tests TimelineActivity, the feed of posts at one place, against the backend server. setUp signs
 * me in, records my place on the server and in the app_data prefs, and registers a second user.
 * Posts are created with direct server calls rather than through the UI. The helpers find a post's
 * row or sticky header by rebuilding views from the list's adapter and matching the post text.
 * Each test then clicks buttons on those views and checks three things: toasts and dialogs, the
 * local DbHelper2 cache, and the post as the server lists it. The serverDown helper makes requests
 * fail until TestSupport.backend() restores the server address.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J25: the place's GeoFeeds (UserTimeLine), cached, pull to refresh. J26: like, report, mingle, profile, delete. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {
	/**
	 * The place id shared by setUp, every post, every like and every timeline query, so all posts
	 * land in the one feed the activity shows.
	 */
	private static final String PLACE = "1";
	private String me;
	private String other;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix keeps each run's users apart on the server, which keeps its data
		// between tests.
		me = TestSupport.signIn("tfeed-tl-" + System.nanoTime(), "Tess Feed");
		// my place, sent and stored as LocationService does
		TestSupport.call("wslogincontroller/update_user_position", new JSONObject().put("UserID", me).put("entity_id", PLACE));
		// The activity reads the place from these prefs; entity_name becomes the feed title.
		TestSupport.prefs().edit().putString("entity_name", "Riverside Market").putString("entity_id", PLACE).commit();
		other = TestSupport.otherUser("tfeed-tl-o" + System.nanoTime(), "Olga Post");
	}

	@Test
	public void menuOpensThePlacesFeedWhichIsCachedAndPullRefreshes() throws Exception {
		// Posted before the activity opens, so the first load fetches it.
		post(other, "Fresh bread at stall 4");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_geofeeds).performClick();
		// The menu item only starts TimelineActivity; the started intent is then built by hand.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TimelineActivity.class.getName(), started.getComponent().getClassName());

		TimelineActivity timeline = open(started, "Fresh bread at stall 4");
		assertEquals("Riverside Market GeoFeeds", ((TextView) timeline.findViewById(R.id.timeline_entity_name)).getText().toString());
		// Opening online also wrote the post into DbHelper2's cache, which the offline test
		// depends on.
		assertTrue(new DbHelper2(timeline).getJson(1).contains("Fresh bread at stall 4"));

		// Posted after the first load, so only a refresh can bring it in.
		post(other, "Fish stall opens at six");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) timeline.findViewById(R.id.swipeRefresh);
		pull(swipe);
		// Passes only once the new row appears and the spinner has stopped.
		TestSupport.idleUntil(() -> row(timeline, "Fish stall opens at six") != null && !swipe.isRefreshing());
	}

	@Test
	public void offlineTheFeedIsShownFromTheCache() throws Exception {
		post(other, "Market closes early today");
		open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Market closes early today");
		post(other, "Not seen while offline");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the activity reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		TimelineActivity offline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// The cached row appears right after setup, before any looper time passes.
		assertNotNull(row(offline, "Market closes early today"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds later the newer post is still missing, so no fetch ran while offline.
		assertNull(row(offline, "Not seen while offline"));
	}

	@Test
	public void onAnothersPostILikeReportMingleAndOpenTheAuthor() throws Exception {
		String id = post(other, "Who lost a red umbrella?");
		TimelineActivity t = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Who lost a red umbrella?");

		row(t, "Who lost a red umbrella?").findViewById(R.id.timeline_like).performClick();
		// The like count text has three leading spaces and is polled until the server answer is
		// handled.
		TestSupport.idleUntil(() -> likes(t, "Who lost a red umbrella?").equals("   1 like"));
		assertEquals(me, serverPost(id).getJSONArray("LikeUsers").getJSONObject(0).getString("UserID"));
		// The local like record in DbHelper2 is updated along with the server.
		assertEquals("Y<TT>1", new DbHelper2(t).getAllLikes(id));

		// On another user's post, the dots offer to report it; on my own they offer to delete (see
		// iDeleteMyOwnPost).
		row(t, "Who lost a red umbrella?").findViewById(R.id.timeline_dots).performClick();
		assertEquals("Do you want to report this post?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "The post is successfully reported".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Y", serverPost(id).getString("flagged"));

		header(t, "Who lost a red umbrella?").findViewById(R.id.timeline_user).performClick();
		assertEquals("Send mingle request to Olga Post?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "Mingle request sent".equals(ShadowToast.getTextOfLatestToast()));
		// Accepting the mingle dialog leaves a pending request on the server and hides the mingle
		// icon in the header.
		assertEquals("pending", serverPost(id).getString("frnd_status"));
		assertEquals(View.GONE, header(t, "Who lost a red umbrella?").findViewById(R.id.timeline_user).getVisibility());

		header(t, "Who lost a red umbrella?").findViewById(R.id.timeline_user_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the author's name adds a fragment tagged friends_profile that shows that user's
		// name.
		View profile = t.getFragmentManager().findFragmentByTag("friends_profile").getView();
		assertEquals("Olga Post", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void iDeleteMyOwnPost() throws Exception {
		String id = post(me, "My note to delete");
		TimelineActivity t = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "My note to delete");
		row(t, "My note to delete").findViewById(R.id.timeline_dots).performClick();
		assertEquals("Do you want to delete this post?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "The post is successfully deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(row(t, "My note to delete"));
		// serverPost returns null once the post is gone from the server's list.
		assertNull(serverPost(id));
	}

	@Test
	public void aPostILikedBeforeCannotBeLikedAgain() throws Exception {
		String id = post(other, "Free samples at noon");
		// The like is made on the server before the feed loads, so the row shows it from the first
		// fetch.
		TestSupport.call("wscontroller/LikePost", new JSONObject().put("post_id", id).put("user_id", me).put("islike", "Y").put("entity_id", PLACE));
		TimelineActivity t = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Free samples at noon");
		assertEquals("   1 like", likes(t, "Free samples at noon"));
		assertFalse(row(t, "Free samples at noon").findViewById(R.id.timeline_like).hasOnClickListeners());
	}

	@Test
	public void aFailedRefreshKeepsTheCachedPosts() throws Exception {
		post(other, "Stall 9 sells honey");
		open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Stall 9 sells honey");
		// The server is made unreachable after the first load has filled the cache.
		serverDown();
		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// settle waits until the failed refresh has finished, so the checks below see its result.
		TestSupport.settle();
		assertNotNull(row(t, "Stall 9 sells honey"));
		// The no-post view stays hidden because the cached rows remain.
		assertEquals(View.GONE, t.findViewById(R.id.timeline_no_post).getVisibility());
	}

	@Test
	public void withTheServerUnreachableNothingIsShownAsDone() throws Exception {
		String mine = post(me, "My stall is open");
		String id = post(other, "Lost a blue scarf");
		TimelineActivity t = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Lost a blue scarf");
		serverDown();
		row(t, "My stall is open").findViewById(R.id.timeline_dots).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast text is polled because each request fails on a background thread.
		TestSupport.idleUntil(() -> "Connection error. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(row(t, "My stall is open"));
		// Resets toasts so the next wait cannot pass on the toast already shown.
		ShadowToast.reset();
		row(t, "Lost a blue scarf").findViewById(R.id.timeline_dots).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "Connection error. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		row(t, "Lost a blue scarf").findViewById(R.id.timeline_like).performClick();
		TestSupport.idleUntil(() -> "Connection error. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed like leaves the count text unchanged.
		assertEquals("   No like", likes(t, "Lost a blue scarf"));
		ShadowToast.reset();
		header(t, "Lost a blue scarf").findViewById(R.id.timeline_user).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> "Connection error. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed mingle request leaves the icon visible.
		assertEquals(View.VISIBLE, header(t, "Lost a blue scarf").findViewById(R.id.timeline_user).getVisibility());
		// Points requests back at the running server so its state can be checked: my post still
		// exists and the other post is not flagged.
		TestSupport.backend();
		assertNotNull(serverPost(mine));
		assertEquals("N", serverPost(id).getString("flagged"));
	}

	@Test
	public void aRowReusedForAPostILikedDoesNotLikeThePostItShowedBefore() throws Exception {
		String first = post(other, "Apples half price");
		String liked = post(other, "Pears half price");
		TestSupport.call("wscontroller/LikePost", new JSONObject().put("post_id", liked).put("user_id", me).put("islike", "Y").put("entity_id", PLACE));
		TimelineActivity t = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Apples half price");
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// Passes the apples row as convertView when asking for the pears row, as the list does
		// when it recycles a row on scroll.
		View reused = list.getAdapter().getView(position(t, "Pears half price"), row(t, "Apples half price"), list.getWrappedList());
		reused.findViewById(R.id.timeline_like).performClick();
		TestSupport.settle();
		// The click on the reused view must reach no listener left over from the apples post, so
		// that post keeps zero likes.
		assertEquals(0, serverPost(first).getJSONArray("LikeUsers").length());
	}

	@Test
	public void aCachedCommentWithEmptyLastFieldsIsShown() throws Exception {
		String id = post(other, "Who has a ladder?");
		TimelineActivity first = open(new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class), "Who has a ladder?");
		// a comment as GetUsersPostLists caches it when the server sends no l_reg and frnd_status
		new DbHelper2(first).updateAllComments(Integer.parseInt(id), "I do<TT>2024-05-01 10:00:00<TT>" + other + "<TT>Olga Post<TT><TT>N<TT><TT><TT><TT>Y<TT><TT>");
		// A new activity builds its rows from the edited cache before any fetch replaces it.
		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		assertEquals("I do", ((TextView) row(t, "Who has a ladder?").findViewById(R.id.timeline_comment_text1)).getText().toString());
		row(t, "Who has a ladder?").findViewById(R.id.comments_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView comments = (android.widget.ListView) t.getFragmentManager().findFragmentByTag("comment_fragment").getView().findViewById(R.id.lv_comment_list);
		// The comments fragment lists the cached comment rather than dropping it.
		assertEquals(1, comments.getAdapter().getCount());
	}

	@Test
	public void closingTheFeedStopsItsLocationUpdates() {
		org.robolectric.android.controller.ActivityController<TimelineActivity> c = Robolectric.buildActivity(TimelineActivity.class).setup();
		android.location.LocationManager lm = (android.location.LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		// After setup, the activity is registered as a location listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
		c.pause().stop().destroy();
		// Walking the lifecycle through destroy removes that registration.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
	}

	/** The backend unreachable (nothing listens there); TestSupport.backend() points back at it. */
	private static void serverDown() {
		// PostData reads backend.url on each request, so the change takes effect at once.
		System.setProperty("backend.url", "http://127.0.0.1:1");
	}

	/** A text post at my place, sent straight to the backend as PostFragment sends it. */
	private String post(String userId, String text) throws Exception {
		// Returns the post_id string from the AddPost response.
		return TestSupport.call("wscontroller/AddPost", new JSONObject().put("user_id", userId).put("entity_id", PLACE)
				.put("post_text", text).put("post_type", "text").put("video_caption", "").put("country", "").put("city", ""))
				.getString("post_id");
	}

	/** The post as the backend lists it for me, or null. */
	private JSONObject serverPost(String id) throws Exception {
		// A linear search of the place's timeline as the server returns it for me; a missing id
		// yields null.
		JSONArray list = TestSupport.call("wscontroller/UserTimeLine", new JSONObject().put("UserID", me).put("entity_id", PLACE))
				.getJSONArray("post_list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("post_id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private TimelineActivity open(Intent intent, String text) {
		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class, intent).setup().get();
		// One second of looper time runs work posted with a delay at startup; then the row is
		// polled for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.idleUntil(() -> row(t, text) != null);
		return t;
	}

	private int position(TimelineActivity t, String text) {
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		StickyListHeadersAdapter adapter = list.getAdapter();
		// Each row is built fresh from the adapter with no convertView and matched on its post
		// text; -1 means no match or no adapter yet.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list.getWrappedList());
			if (((TextView) v.findViewById(R.id.timeline_post_text)).getText().toString().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private View row(TimelineActivity t, String text) {
		int i = position(t, text);
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// The view returned is a fresh copy from the adapter, not the one on screen, but it has
		// the same click listeners.
		return i < 0 ? null : list.getAdapter().getView(i, null, list.getWrappedList());
	}

	private View header(TimelineActivity t, String text) {
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// getHeaderView gives the sticky header for a post, where the author name and mingle icon
		// sit.
		return list.getAdapter().getHeaderView(position(t, text), null, list.getWrappedList());
	}

	private String likes(TimelineActivity t, String text) {
		// The like count label of the matching row; throws if the row is missing.
		return ((TextView) row(t, text).findViewById(R.id.timeline_likes)).getText().toString();
	}

	/**
	 * A finger dragged down the feed and let go. SwipeRefreshLayout tells its listener when its spinner's
	 * animation ends (View.onAnimationEnd), which Robolectric's animation runner skips: that call is made here.
	 */
	private void pull(SwipeRefreshLayout swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		// One press at y = 10, then 20 moves from 40 to 610 in steps of 30, and a release at 610;
		// the drag runs far past what is needed to start a refresh.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 610; y += 30) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
		// Refresh starts on release; the listener is reached only once the spinner's animation
		// ends.
		assertTrue(swipe.isRefreshing());
		Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		spinner.setAccessible(true);
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		// The end-of-animation call on the private spinner view, made through reflection, lets
		// SwipeRefreshLayout notify its refresh listener.
		end.invoke(spinner.get(swipe));
	}
}
