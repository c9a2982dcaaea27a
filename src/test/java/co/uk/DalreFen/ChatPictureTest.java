/*
 * Checks picture messages end to end with native graphics, so real JPEGs encode and decode: a file
 * picked from the library through the attachment dialog is previewed with a caption, sent, read
 * back from the server at its full size and opened full screen from its cell. The second test
 * takes a photo with the camera while the hosting TimelineActivity is recreated, then hands the
 * camera result straight to the recreated Chat_Listings fragment and checks the caption screen
 * gets the photo's address. MediaScanner stands in for the platform media provider that starting
 * the camera calls. waitForTasks waits out the latest progress dialog after each step that loads
 * or sends.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.senab.photoview.PhotoView;

/** J24: a picture in chat: ImagePicker, AddImageCaption, chatMessage with the file; FullScreenImage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPictureTest {

	@Test
	public void pickedPictureWithCaptionReachesTheOtherUserAndOpensFullScreen() throws Exception {
		// Fixed sign-in keys, distinct from the tchat-c keys of the chat listing tests.
		String me = TestSupport.signIn("tchat-p1", "Max Reed");
		String bea = TestSupport.otherUser("tchat-p2", "Bea Moss");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Chat_Listings thread = new Chat_Listings();
		Bundle args = new Bundle();
		args.putInt("receiver", Integer.parseInt(bea));
		args.putString("from_f", "messages");
		thread.setArguments(args);
		main.getFragmentManager().beginTransaction().replace(R.id.ll_container, thread, "chat_listings").commit();
		waitForTasks();

		main.findViewById(R.id.iv_attachment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The library button starts a pick request, which is answered with a file Uri to the 64x48
		// JPEG from picture().
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_library).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		shadowOf(Looper.getMainLooper()).idle();

		ImageView preview = (ImageView) main.findViewById(R.id.iv_caption_image);
		// The caption preview holds the picture at its full 64 px width.
		assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		((EditText) main.findViewById(R.id.ed_caption)).setText("sunset");
		main.findViewById(R.id.tv_caption_send).performClick();
		waitForTasks();

		// Reading as the other user shows the message arrived; the first message of the first day
		// key is taken, as this thread holds just that one.
		JSONObject days = TestSupport.call("chatcontroller/MessageListing", new JSONObject().put("sender", bea)
				.put("receiver", me).put("start", "0").put("limit", 14).put("group_id", ""))
				.getJSONObject("response").getJSONObject("message_details");
		JSONObject got = days.getJSONArray(days.keys().next()).getJSONObject(0);
		assertEquals(me, got.getString("sender"));
		assertEquals("sunset", got.getString("message"));
		// The server's copy decodes to 64x48, so the picture arrived at its original size.
		byte[] file = download(got.getString("chat_image"));
		Bitmap served = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(64, served.getWidth());
		assertEquals(48, served.getHeight());

		ListView list = (ListView) main.findViewById(R.id.lv_chat_listing);
		// Cleared so the next started activity is the full-screen one, not the earlier pick.
		shadowOf(main).clearNextStartedActivities();
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_img).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), open.getComponent().getClassName());
		assertEquals(got.getString("chat_image"), open.getStringExtra("image_url"));

		FullScreenImage full = Robolectric.buildActivity(FullScreenImage.class, open).setup().get();
		PhotoView image = (PhotoView) full.findViewById(R.id.iv_full_image);
		// Picasso batches its results with a delay on its own thread: let the clock run.
		for (int i = 0; i < 100 && width(image.getDrawable()) != 64; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Thread.sleep(50);
		}
		assertEquals(64, width(image.getDrawable()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the caption's decodeFile: native decoding here needs java.io opened to Robolectric
	public void aPhotoTakenWhileTheFeedWasRecreatedOpensItsCaption() throws Exception {
		TestSupport.signIn("tchat-p3", "Max Reed");
		String bea = TestSupport.otherUser("tchat-p4", "Bea Moss");
		TestSupport.prefs().edit().putString("entity_id", "1").putString("entity_name", "Riverside Market").commit();
		// a chat opened from a person's profile in the GeoFeeds, as Friends_Profile opens it there
		ActivityController<TimelineActivity> feed = Robolectric.buildActivity(TimelineActivity.class).setup();
		Chat_Listings thread = new Chat_Listings();
		Bundle args = new Bundle();
		args.putInt("receiver", Integer.parseInt(bea));
		// From_f "timeline" and an add into timeline_container_2, unlike the replace into
		// ll_container from Messages.
		args.putString("from_f", "timeline");
		thread.setArguments(args);
		feed.get().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, thread, "chat_listings").commit();
		waitForTasks();
		// Registered under MediaStore.AUTHORITY before the photo button is tapped, so the camera
		// start gets its scanFile answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		feed.get().findViewById(R.id.iv_attachment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The EXTRA_OUTPUT Uri given to the camera is where the photo is expected; after recreate
		// it must come back as the caption screen's "uri" argument.
		Uri photo = shadowOf(feed.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// the app is recreated while the camera app is in front; the photo then comes back
		feed.recreate();
		waitForTasks();
		// Request code 1 with null data, as a camera that wrote to EXTRA_OUTPUT returns it; the
		// recreated fragment gets no Uri from the result itself.
		feed.get().getFragmentManager().findFragmentByTag("chat_listings").onActivityResult(1, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(photo.toString(), feed.get().getFragmentManager().findFragmentByTag("add_image_caption").getArguments().getString("uri"));
	}

	/**
	 * The device's media provider as far as starting the camera uses it: the platform has a file
	 * address given to the camera scanned (MediaStore.scanFile) and hands on the address it returns.
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/** A small real JPEG, as a picked file. */
	private static File picture() throws Exception {
		// A solid 64x48 picture saved as JPEG at quality 90 in the app's cache folder.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		File f = File.createTempFile("pick", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	private static byte[] download(String url) throws Exception {
		// Reads the whole body into memory in 4 KB chunks.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			bytes.write(chunk, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static int width(Drawable d) {
		// -1 for null or for any drawable that is not a BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** Until the latest progress dialog has gone. */
	private static void waitForTasks() {
		// Idle first so the dialog opened by the pending work is shown before it is captured; it
		// is captured once, so a dialog opened later is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog wait = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !(wait instanceof ProgressDialog) || !wait.isShowing());
	}
}
