/*
 * Robolectric tests that drive the post screen from a place's feed through to the backend. Each
 * test signs in and opens a feed, then opens the post fragment and fills in text, picked pictures
 * or a camera recording before tapping Post. It then runs the upload service the fragment started,
 * because Robolectric only records started services, and checks the post both as the UserTimeLine
 * call returns it and as the refreshed feed shows it. The field `me`, set by openFeed, is the user
 * id that serverPost and the last test query with, so openFeed must run before them. Video tests
 * shell out to ffmpeg and ffprobe, because the shadow recorder writes no file.
 */
package co.uk.DalreFen;

import static co.uk.DalreFen.TestSupport.backend;
import static co.uk.DalreFen.TestSupport.call;
import static co.uk.DalreFen.TestSupport.idleUntil;
import static co.uk.DalreFen.TestSupport.prefs;
import static co.uk.DalreFen.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.DalreFen.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J28 PostFragment (text, pictures with captions, video) and J29 sharing into the app. */
@RunWith(RobolectricTestRunner.class)
public class PostFragmentTest {
	/**
	 * User id returned by signIn in openFeed; serverPost sends it as UserID, so it is only valid
	 * after openFeed has run in the same test.
	 */
	private String me;

	@Before
	public void setUp() {
		backend();
		// Both location permissions are granted on the shadow application before any activity is
		// built, so every test starts with them held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void textPostIsAddedAndShowsInTheFeedOnRefresh() throws Exception {
		// Each test uses its own sign-in id and place id, so serverPost searches a feed that holds
		// only that test's posts.
		TimelineActivity feed = openFeed("tpost-pf-1", "8101");
		PostFragment post = openPost(feed);
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Fresh bread at stall 4");
		// submit returns once the fragment has closed or a non-progress alert is up; the toast
		// shows which of the two happened.
		submit(feed, post);
		assertEquals("Post added.", ShadowToast.getTextOfLatestToast());
		assertEquals("text", serverPost("8101", "Fresh bread at stall 4").getString("post_type"));
		// refresh waits for the post fragment to close, pulls to refresh and returns once the list
		// has a new adapter, so row sees the reloaded feed.
		refresh(feed);
		assertNotNull(row(feed, "Fresh bread at stall 4"));
	}

	@Test
	public void twoPicturesWithCaptionsFollowThePostThroughTheUploadService() throws Exception {
		TimelineActivity feed = openFeed("tpost-pf-2", "8102");
		PostFragment post = openPost(feed);
		post.getView().findViewById(R.id.tv_post_pictures).performClick();
		// Tapping Pictures starts a picker for a result; the shadow hands back that intent so the
		// test can answer it.
		ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
		// A ClipData with two items stands in for a multiple selection; the first item comes from
		// newRawUri with an empty label and the second is added after it.
		ClipData picked = ClipData.newRawUri("", picture("a.jpg", 300, 200));
		picked.addItem(new ClipData.Item(picture("b.jpg", 200, 300)));
		Intent data = new Intent();
		data.setClipData(picked);
		shadowOf(feed).receiveResult(pick.intent, Activity.RESULT_OK, data);
		LinearLayout media = (LinearLayout) post.getView().findViewById(R.id.ll_post_media);
		// The media container gets one child per picked picture, and choosing pictures hides the
		// video option.
		assertEquals(2, media.getChildCount());
		assertEquals(View.GONE, post.getView().findViewById(R.id.tv_post_video).getVisibility());
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Market pictures");
		((EditText) media.getChildAt(0).findViewById(R.id.ed_post_row_caption)).setText("The stalls");
		((EditText) media.getChildAt(1).findViewById(R.id.ed_post_row_caption)).setText("The river");
		// Captions are typed into each picture row's own field; the server later returns them in
		// the same order as the rows.
		submit(feed, post);

		// started() takes the intent submit used to start the service from the shadow's queue, and
		// buildService(...).create() runs it here.
		Robolectric.buildService(MultipleImageUploadService.class, started(feed, MultipleImageUploadService.class)).create();
		// Notification 100 is the upload result notice (the offline test reads "1 image is
		// successfully uploaded!" from it), so its presence means the service has finished.
		idleUntil(() -> shadowOf(notifications()).getNotification(100) != null);
		JSONArray images = serverPost("8102", "Market pictures").getJSONArray("images");
		assertEquals(2, images.length());
		assertEquals("The stalls", images.getJSONObject(0).getString("caption"));
		assertEquals("The river", images.getJSONObject(1).getString("caption"));
		refresh(feed);
		// For this two-picture post the feed row's image count reads "+1".
		assertEquals("+1", ((TextView) row(feed, "Market pictures").findViewById(R.id.timeline_no_of_images)).getText());
	}

	@Test
	public void recordedVideoIsTranscodedUploadedAndShowsInTheFeed() throws Exception {
		TimelineActivity feed = openFeed("tpost-pf-3", "8103");
		PostFragment post = openPost(feed);
		post.getView().findViewById(R.id.tv_post_video).performClick();
		ShadowActivity.IntentForResult record = shadowOf(feed).getNextStartedActivityForResult();
		// Tapping Video starts CameraActivity for a result rather than a gallery picker.
		assertEquals(CameraActivity.class.getName(), record.intent.getComponent().getClassName());

		// The camera records into its fixed file: here the recorder is a shadow, so ffmpeg makes the clip.
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		// Camera 0 and a 720p camcorder profile are registered with the shadows so the camera
		// screen has a camera and a profile to set up its recorder with.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(15, android.media.CamcorderProfile.QUALITY_720P, 2, 2, 1000000, 30, 1280, 720, 3, 96000, 44100, 1));
		File clip = clip(new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4"));
		// A frame at 1,000,000 microseconds is registered for the clip's path, so a
		// MediaMetadataRetriever lookup on the recording returns a 160x120 bitmap; video_thumb is
		// later checked to be non-empty.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record.intent).setup().get();
		// Capture is tapped twice before Next; the camera's result code and intent are then handed
		// back to the feed as the answer to its request.
		camera.findViewById(R.id.iv_capture).performClick();
		camera.findViewById(R.id.iv_capture).performClick();
		camera.findViewById(R.id.tv_next).performClick();
		shadowOf(feed).receiveResult(record.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		LinearLayout media = (LinearLayout) post.getView().findViewById(R.id.ll_post_media);
		// After a recording the pictures option is hidden, and media child 0 is the video's row
		// with its own caption field.
		assertEquals(View.GONE, post.getView().findViewById(R.id.tv_post_pictures).getVisibility());
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Market video");
		((EditText) media.getChildAt(0).findViewById(R.id.ed_post_row_caption)).setText("Quay at dusk");
		submit(feed, post);

		Robolectric.buildService(VideoUploadService.class, started(feed, VideoUploadService.class)).create();
		// The service deletes the temporary recording only after a successful upload (the failure
		// tests find it still there), so its disappearance marks the end of the upload.
		idleUntil(() -> !clip.exists());
		JSONObject sent = serverPost("8103", "Market video");
		assertEquals("video", sent.getString("post_type"));
		assertEquals("Quay at dusk", sent.getString("video_caption"));
		assertTrue(sent.getString("video_thumb").length() > 0);
		// the uploaded file is ffmpeg's output: the service's 640x480 mpeg4
		assertEquals("mpeg4,640,480", probe(backend() + "/app/uploads/post/post_video/" + sent.getString("video")));
		refresh(feed);
		// A video post's feed row shows the video player view.
		assertEquals(View.VISIBLE, row(feed, "Market video").findViewById(R.id.video_player).getVisibility());
	}

	@Test
	public void nothingWrittenSendsNothingAndAnotherStatusShowsTheServersMessage() throws Exception {
		TimelineActivity feed = openFeed("tpost-pf-4", "8104");
		PostFragment post = openPost(feed);
		// Whatever dialog was latest before the tap must still be latest after it, showing that
		// tapping Post with no text opened no progress dialog.
		Object signInDialog = ShadowDialog.getLatestDialog();
		post.getView().findViewById(R.id.tv_post_submit).performClick();
		assertSame(signInDialog, ShadowDialog.getLatestDialog());
		assertNotNull(feed.getFragmentManager().findFragmentByTag("post_fragment"));

		// A user_id of "0" makes the server reject the post; its message appears in an alert and
		// the post screen stays open.
		prefs().edit().putString("user_id", "0").commit();
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Nobody's post");
		submit(feed, post);
		assertEquals("User not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(feed.getFragmentManager().findFragmentByTag("post_fragment"));
	}

	@Test
	public void aSharedPictureOpensThePostScreenWithIt() throws Exception {
		signIn("tpost-pf-5", "Sharing Sam");
		prefs().edit().putString("entity_id", "8105").putString("entity_name", "Quay").commit();
		// GPS is enabled before the feed is built from the share intent.
		gps(true);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, picture("shared.jpg", 240, 160));
		// The ACTION_SEND intent with an image in EXTRA_STREAM is the launch intent of
		// TimelineActivity; after the looper idles, the feed has opened the post fragment with
		// that picture in it.
		TimelineActivity feed = Robolectric.buildActivity(TimelineActivity.class, share).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PostFragment post = (PostFragment) feed.getFragmentManager().findFragmentByTag("post_fragment");
		assertEquals(1, ((LinearLayout) post.getView().findViewById(R.id.ll_post_media)).getChildCount());
		assertEquals(View.GONE, post.getView().findViewById(R.id.tv_post_video).getVisibility());
	}

	@Test
	public void aPictureWhoseUploadFailsOfflineIsSentAgain() throws Exception {
		TimelineActivity feed = openFeed("tpost-pf-6", "8106");
		PostFragment post = openPost(feed);
		post.getView().findViewById(R.id.tv_post_pictures).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
		// A single pick is answered with setData instead of ClipData.
		shadowOf(feed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture("c.jpg", 300, 200)));
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Picture sent twice");
		submit(feed, post);

		// the network is down for the first try, and back for the next
		System.setProperty("backend.url", "http://127.0.0.1:1");
		try {
			Robolectric.buildService(MultipleImageUploadService.class, started(feed, MultipleImageUploadService.class)).create();
			// until the failed picture is queued again (or the service has ended)
			idleUntil(() -> PostFragment.captions.size() > 1 || shadowOf(notifications()).getNotification(100) != null);
		} finally {
			// Runs even if the wait throws, so the later wait and any later test run against the
			// normal backend instead of the unreachable address.
			backend();
		}
		idleUntil(() -> shadowOf(notifications()).getNotification(100) != null);
		// The retry stores exactly one image on the server, so the failed attempt left no extra
		// copy.
		assertEquals(1, serverPost("8106", "Picture sent twice").getJSONArray("images").length());
		assertEquals("1 image is successfully uploaded!", text(100));
	}

	@Test
	public void aVideoUploadThatFailsKeepsTheRecordingAndSaysSo() throws Exception {
		// A plain yuv420p clip decodes normally, so here the failure comes only from the
		// unreachable backend.
		TimelineActivity feed = postRecording("tpost-pf-7", "8107", "yuv420p");
		System.setProperty("backend.url", "http://127.0.0.1:1");
		try {
			Robolectric.buildService(VideoUploadService.class, started(feed, VideoUploadService.class)).create();
			// Notification 105 carries the failure notice; the recording on external storage is
			// kept for another try.
			idleUntil(() -> shadowOf(notifications()).getNotification(105) != null);
		} finally {
			backend();
		}
		assertEquals("The video could not be uploaded.", text(105));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4").exists());
	}

	@Test
	public void aRecordingFfmpegCannotReadIsNotUploaded() throws Exception {
		// a codec that ffmpeg has no decoder for: it fails, leaving an empty output
		TimelineActivity feed = postRecording("tpost-pf-8", "8108", "yuv420p", "-c:v", "mpeg4", "-tag:v", "QQQQ", "-strict", "-1", "-f", "avi");
		Robolectric.buildService(VideoUploadService.class, started(feed, VideoUploadService.class)).create();
		idleUntil(() -> shadowOf(notifications()).getNotification(105) != null);
		assertEquals("The video could not be uploaded.", text(105));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4").exists());
		// No post with the text "Recorded video" reaches the server when the clip cannot be
		// transcoded.
		assertFalse(call("wscontroller/UserTimeLine", new JSONObject().put("UserID", me).put("entity_id", "8108"))
				.toString().contains("Recorded video"));
	}

	// Records a clip with the camera and posts it as "Recorded video" (ffmpeg makes the file that the shadow recorder doesn't write)
	private TimelineActivity postRecording(String fbId, String placeId, String... encoding) throws Exception {
		TimelineActivity feed = openFeed(fbId, placeId);
		PostFragment post = openPost(feed);
		post.getView().findViewById(R.id.tv_post_video).performClick();
		ShadowActivity.IntentForResult record = shadowOf(feed).getNextStartedActivityForResult();
		ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(15, android.media.CamcorderProfile.QUALITY_720P, 2, 2, 1000000, 30, 1280, 720, 3, 96000, 44100, 1));
		File clip = new File(Environment.getExternalStorageDirectory(), "csoulz_temp_video.mp4");
		clip.getParentFile().mkdirs();
		// The encoding varargs follow "-pix_fmt", so their first element must be a pixel format;
		// ("yuv420p") gives the same command as clip(), and further elements add encoder and
		// container options.
		List<String> ffmpeg = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=2:size=160x120:rate=10", "-pix_fmt"));
		ffmpeg.addAll(Arrays.asList(encoding));
		ffmpeg.add(clip.getPath());
		// inheritIO sends ffmpeg's errors to the test output; a non-zero exit fails the test
		// before the camera is opened.
		assertEquals(0, new ProcessBuilder(ffmpeg).inheritIO().start().waitFor());
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record.intent).setup().get();
		camera.findViewById(R.id.iv_capture).performClick();
		camera.findViewById(R.id.iv_capture).performClick();
		camera.findViewById(R.id.tv_next).performClick();
		shadowOf(feed).receiveResult(record.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		((EditText) post.getView().findViewById(R.id.ed_post_text)).setText("Recorded video");
		submit(feed, post);
		return feed;
	}

	private static String text(int notification) {
		// Reads EXTRA_TEXT from the notification with this id; callers wait for that notification
		// before reading it.
		return ((Notification) shadowOf(notifications()).getNotification(notification)).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	// Signs in, stands at the place and opens its feed, as the timeline menu entry does
	private TimelineActivity openFeed(String fbId, String placeId) {
		me = signIn(fbId, "Poster " + fbId);
		prefs().edit().putString("entity_id", placeId).putString("entity_name", "Market").commit();
		TimelineActivity feed = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// The main looper clock is advanced one second, and the wait ends once the feed list has
		// an adapter, that is, once the first load is done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> list(feed).getAdapter() != null);
		return feed;
	}

	private PostFragment openPost(TimelineActivity feed) {
		feed.findViewById(R.id.timeline_post).performClick();
		// Idling lets the fragment transaction commit, so the "post_fragment" tag lookup finds the
		// new fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return (PostFragment) feed.getFragmentManager().findFragmentByTag("post_fragment");
	}

	// Taps Post and waits for the screen to close or a dialog to show
	private void submit(TimelineActivity feed, Fragment post) {
		post.getView().findViewById(R.id.tv_post_submit).performClick();
		// ProgressDialog is an AlertDialog, so while it is the latest alert the post is still in
		// flight; any other alert means the server answered with an error.
		idleUntil(() -> feed.getFragmentManager().findFragmentByTag("post_fragment") == null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	private static StickyListHeadersListView list(Activity feed) {
		return (StickyListHeadersListView) feed.findViewById(R.id.timeline_listView);
	}

	// Pull to refresh, and wait for the new list
	private void refresh(TimelineActivity feed) throws Exception {
		idleUntil(() -> feed.getFragmentManager().findFragmentByTag("post_fragment") == null);
		// SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
		// reflection and calling onRefresh does what a pull gesture would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		Object before = list(feed).getAdapter();
		((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.findViewById(R.id.swipeRefresh))).onRefresh();
		// The feed sets a new adapter on reload, so comparing adapter identity with the one from
		// before tells when the refresh has landed.
		idleUntil(() -> list(feed).getAdapter() != before);
	}

	// The feed row showing this post text
	private static View row(TimelineActivity feed, String text) {
		StickyListHeadersListView list = list(feed);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView and matched by its exact post text;
			// null is returned when no row matches.
			View row = list.getAdapter().getView(i, null, list.getWrappedList());
			if (text.contentEquals(((TextView) row.findViewById(R.id.timeline_post_text)).getText())) {
				return row;
			}
		}
		return null;
	}

	private JSONObject serverPost(String placeId, String text) throws Exception {
		// Asks the backend for this user's feed at the place and returns the first post whose text
		// matches exactly, failing the test when none does.
		JSONArray posts = call("wscontroller/UserTimeLine", new JSONObject().put("UserID", me).put("entity_id", placeId))
				.getJSONArray("post_list");
		for (int i = 0; i < posts.length(); i++) {
			if (posts.getJSONObject(i).getString("post_text").equals(text)) {
				return posts.getJSONObject(i);
			}
		}
		throw new AssertionError("no post " + text);
	}

	private static Intent started(Activity feed, Class<?> service) {
		Intent intent;
		// Started-service intents are taken from the shadow's queue in order and intents for other
		// services are dropped, so a second call for the same service needs a new start.
		while ((intent = shadowOf(feed).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	private static android.app.NotificationManager notifications() {
		// "notification" is the value of Context.NOTIFICATION_SERVICE.
		return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
	}

	private static void gps(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private static Uri picture(String name, int width, int height) throws Exception {
		// Writes a solid blue JPEG of the given size at quality 90 into the app's external files
		// directory and returns its file Uri.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	static File clip(File file) throws Exception {
		file.getParentFile().mkdirs();
		// Generates a 2-second, 160x120, 10 fps test pattern in yuv420p at the given path, making
		// parent directories first and failing on a non-zero exit.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=2:size=160x120:rate=10", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		return file;
	}

	private static String probe(String url) throws Exception {
		// The uploaded file is downloaded from the backend into a temp file for ffprobe to read.
		File file = File.createTempFile("uploaded", ".mp4");
		try (InputStream in = new URL(url).openStream()) {
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// Only the first video stream is probed, and its codec, width and height come out as one
		// CSV line such as "mpeg4,640,480".
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=codec_name,width,height", "-of", "csv=p=0", file.getPath()).start();
		// Standard output is read fully before waitFor, so the process is never left blocked on a
		// full pipe.
		String out = new String(ffprobe.getInputStream().readAllBytes(), "UTF-8").trim();
		ffprobe.waitFor();
		return out;
	}
}
