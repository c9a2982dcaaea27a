/*
 * Robolectric tests of video posts in TimelineActivity's feed. openFeedWithStoredVideos has
 * another user upload two clips as multipart AddPost requests, opens the feed, runs the
 * VideoDownloadService the feed started, and waits until DbHelper2 maps each video URL to a stored
 * file path. scrollTo brings a row to rest and delivers the idle scroll event, and the feed then
 * starts that row's player. players records every MediaPlayer created, so its newest entry belongs
 * to the last scroll. ShadowMediaPlayer is given media info for each data source used, since it
 * only knows sources registered with addMediaInfo.
 */
package co.uk.DalreFen;

import static co.uk.DalreFen.TestSupport.backend;
import static co.uk.DalreFen.TestSupport.call;
import static co.uk.DalreFen.TestSupport.idleUntil;
import static co.uk.DalreFen.TestSupport.otherUser;
import static co.uk.DalreFen.TestSupport.prefs;
import static co.uk.DalreFen.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.util.PostData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J31: videos in the feed play one at a time, mute and unmute; VideoDownloadService stores each once. */
@RunWith(RobolectricTestRunner.class)
public class FeedVideoTest {
	// The URL prefix the app stores and looks up the downloaded videos under
	private static final String VIDEOS = "https://api.example/app/uploads/post/post_video/";

	/**
	 * Filled in creation order by the create listener set in setUp.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private TimelineActivity feed;
	/**
	 * The backend's post_list for the viewer, whose order the tests index by; set by
	 * openFeedWithStoredVideos.
	 */
	private JSONArray posts;

	@Before
	public void setUp() {
		backend();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The create listener is static, so it is set again before each test to add to this
		// instance's list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void videosAreStoredOncePlayedFromTheStoredFileOneAtATimeAndMuteOnTap() throws Exception {
		openFeedWithStoredVideos("tpost-fv-1", "8201");
		// Stored videos live in a folder named after the app under the public Movies directory;
		// two posts give two files.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), app.getString(R.string.app_name));
		assertEquals(2, dir.list().length);
		// a second run finds both stored and stops at once
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		Robolectric.buildService(VideoDownloadService.class, new Intent(app, VideoDownloadService.class)).create();
		// Only create is called, with no start command; a stopped record shows the second service
		// ended with both files already there, and the count stays 2.
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(2, dir.list().length);

		scrollTo(0);
		// The newest player belongs to the row just scrolled to.
		MediaPlayer first = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(stored(0)), shadowOf(first).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
		// Playback starts muted at left volume 0; one tap on the video sets 1 and hides the mute
		// icon, a second tap sets 0 again.
		assertEquals(0f, shadowOf(first).getLeftVolume(), 0f);
		View row = list().getWrappedList().getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.mute_imageView).getVisibility());
		VideoPlayerView video = (VideoPlayerView) row.findViewById(R.id.video_player);
		video.performClick();
		assertEquals(1f, shadowOf(first).getLeftVolume(), 0f);
		assertEquals(View.GONE, row.findViewById(R.id.mute_imageView).getVisibility());
		video.performClick();
		assertEquals(0f, shadowOf(first).getLeftVolume(), 0f);

		scrollTo(1);
		MediaPlayer second = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(stored(1)), shadowOf(second).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
		// END means the first player was released when row 1 started, so only one video plays at a
		// time.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void aStoredVideoWhoseFileIsGoneIsStreamedAndForgotten() throws Exception {
		openFeedWithStoredVideos("tpost-fv-2", "8202");
		String url = VIDEOS + posts.getJSONObject(0).getString("video");
		// The stored file is removed while its database entry stays.
		new File(stored(0)).delete();
		// streamed from the backend, as the download service fetches it
		String streamed = PostData.mapUrl(url);
		// The streamed address needs its own media info, or the shadow player could not prepare
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamed), new ShadowMediaPlayer.MediaInfo(2000, 0));
		scrollTo(0);
		assertEquals(DataSource.toDataSource(streamed), shadowOf(players.get(players.size() - 1)).getDataSource());
		DbHelper2 db = new DbHelper2(app);
		// After falling back to the stream, the URL is no longer listed as available.
		assertFalse(db.isUrlAvailable(url));
		db.close();
	}

	@Test
	public void aVideoTheServerCannotSendIsNotStoredSoItIsFetchedAgain() throws Exception {
		String me = signIn("tpost-fv-3", "Viewer tpost-fv-3");
		String maker = otherUser("tpost-fv-3-maker", "Maker tpost-fv-3");
		// a video post whose file the server doesn't have: fetching it answers 404
		call("wscontroller/AddPost", new JSONObject().put("user_id", maker).put("entity_id", "8203")
				.put("post_text", "Lost").put("post_type", "video").put("video_caption", "Lost"));
		prefs().edit().putString("entity_id", "8203").putString("entity_name", "Quay").commit();
		feed = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
		// The service is created with the very intent the feed started.
		Robolectric.buildService(VideoDownloadService.class, shadowOf(feed).getNextStartedService()).create();
		idleUntil(() -> shadowOf(app).getNextStoppedService() != null);
		DbHelper2 db = new DbHelper2(app);
		assertFalse(db.isUrlAvailable(VIDEOS));
		db.close();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), app.getString(R.string.app_name));
		// The failed fetch leaves no file in the Movies folder.
		assertEquals(0, dir.list().length);
	}

	// Another user posts two videos here; I open the feed, and its download service stores them
	private void openFeedWithStoredVideos(String fbId, String placeId) throws Exception {
		String me = signIn(fbId, "Viewer " + fbId);
		String maker = otherUser(fbId + "-maker", "Maker " + fbId);
		// Both posts upload the same clip file, built at the given path in the cache directory.
		File clip = PostFragmentTest.clip(new File(app.getCacheDir(), "clip.mp4"));
		videoPost(maker, placeId, clip, "Morning");
		videoPost(maker, placeId, clip, "Evening");
		// This post_list fixes the index order that stored and scrollTo rely on.
		posts = call("wscontroller/UserTimeLine", new JSONObject().put("UserID", me).put("entity_id", placeId))
				.getJSONArray("post_list");
		prefs().edit().putString("entity_id", placeId).putString("entity_name", "Quay").commit();
		feed = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both posts must have rows before the download service the feed started is checked.
		idleUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
		Intent download = shadowOf(feed).getNextStartedService();
		assertEquals(VideoDownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(VideoDownloadService.class, download).create();
		// stored returns null until the service records a path, so both must be non-null.
		idleUntil(() -> stored(0) != null && stored(1) != null);
		for (int i = 0; i < 2; i++) {
			// MediaInfo(2000, 0) gives each stored file a duration of 2000 ms and no preparation
			// delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored(i)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
	}

	private void videoPost(String userId, String placeId, File clip, String text) throws Exception {
		// The JSON request goes in a text part named requestParam and the clip in a part named
		// video, posted to AddPost under the backend's /app path.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("requestParam", new StringBody(new JSONObject().put("user_id", userId).put("entity_id", placeId)
				.put("post_text", text).put("post_type", "video").put("video_caption", text).toString()));
		entity.addPart("video", new FileBody(clip));
		new PostData().postMultyPartData(backend() + "/app/wscontroller/AddPost", entity);
	}

	// The stored file of the feed's i-th video, or null
	private String stored(int i) {
		// A new helper is opened per call and closed in finally, so repeated polling from
		// idleUntil leaves no database open.
		DbHelper2 db = new DbHelper2(app);
		try {
			return db.getVideoPath(VIDEOS + posts.getJSONObject(i).getString("video"));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		} finally {
			db.close();
		}
	}

	private StickyListHeadersListView list() {
		return (StickyListHeadersListView) feed.findViewById(R.id.timeline_listView);
	}

	// The list comes to rest with row i at the top
	private void scrollTo(int i) throws Exception {
		list().setSelection(i);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The list's private scroll-listener delegate is reached by reflection and told the
		// wrapped list is idle, the event a real scroll ends with.
		Field delegate = StickyListHeadersListView.class.getDeclaredField("mOnScrollListenerDelegate");
		delegate.setAccessible(true);
		((AbsListView.OnScrollListener) delegate.get(list())).onScrollStateChanged(list().getWrappedList(),
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Drains the work the idle event posts, such as starting the row's player.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
