/*
 * Checks that a post with two pictures opens in a swipeable picture screen that shows each
 * caption. setUp signs in one user at place PLACE and creates a second user, who then adds an
 * image post with two uploaded pictures. The test opens the timeline, finds that post's row and
 * taps its picture. It then checks the pager's pages, captions and next/previous buttons, waits
 * for both bitmaps to load, and closes the screen with the done button.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.dalrefen.util.PostData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J30: a post's pictures in ViewPagerImage, swiped, with their captions. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerImageTest {
	/**
	 * The same place id is used for the signed-in user's position, the stored preferences and the
	 * post, so the post lands in the timeline being shown.
	 */
	private static final String PLACE = "1";
	private String other;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix makes the id differ on each run, so no earlier account is matched.
		String me = TestSupport.signIn("tfeed-vp-" + System.nanoTime(), "Tess Feed");
		TestSupport.call("wslogincontroller/update_user_position", new JSONObject().put("UserID", me).put("entity_id", PLACE));
		TestSupport.prefs().edit().putString("entity_name", "Riverside Market").putString("entity_id", PLACE).commit();
		other = TestSupport.otherUser("tfeed-vp-o" + System.nanoTime(), "Olga Post");
	}

	@Test
	public void aPostsPicturesSwipeWithTheirCaptions() throws Exception {
		// The post carries no video, so the pictures must be attached afterwards with addPicture,
		// using the returned post_id.
		String id = TestSupport.call("wscontroller/AddPost", new JSONObject().put("user_id", other).put("entity_id", PLACE)
				.put("post_text", "Two views of the quay").put("post_type", "image").put("video_caption", "")
				.put("country", "").put("city", "")).getString("post_id");
		// Upload order sets page order: dawn is expected on page 0 and dusk on page 1.
		addPicture(id, "The quay at dawn");
		addPicture(id, "The quay at dusk");

		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class)).setup().get();
		// Loading is asynchronous, so the main looper is idled and then polled until the row
		// appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.idleUntil(() -> row(t, "Two views of the quay") != null);
		View row = row(t, "Two views of the quay");
		// With two pictures on the post, the row is expected to show "+1".
		assertEquals("+1", ((TextView) row.findViewById(R.id.timeline_no_of_images)).getText().toString());

		row.findViewById(R.id.timeline_image).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = t.getFragmentManager().findFragmentByTag("view_pager_image").getView();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.vpi_view_pager);
		// ViewPager keeps one page on each side of the current page by default, so both pages
		// exist as children here.
		assertEquals(2, pager.getChildCount());
		assertEquals("The quay at dawn", caption(pager, 0));
		assertEquals("The quay at dusk", caption(pager, 1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vpi_next).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.vpi_prev).getVisibility());
		// 48 is the width that addPicture writes, while picture returns -1 until a bitmap arrives.
		TestSupport.idleUntil(() -> picture(pager, 0) == 48 && picture(pager, 1) == 48);

		pager.setCurrentItem(1);
		assertEquals(View.GONE, screen.findViewById(R.id.vpi_next).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vpi_prev).getVisibility());

		screen.findViewById(R.id.vpi_done).performClick();
		// Idling lets the fragment removal run before the lookup below.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(t.getFragmentManager().findFragmentByTag("view_pager_image"));
	}

	/** A 48 x 36 picture sent as MultipleImageUploadService sends it (multipart AddPostImage). */
	private void addPicture(String postId, String caption) throws Exception {
		File file = File.createTempFile("tfeed-picture", ".png");
		// The image is all black, 48 by 36, so only its width is checked later.
		ImageIO.write(new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB), "png", file);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("post_image", new FileBody(file));
		entity.addPart("requestParam", new StringBody(new JSONObject().put("post_id", postId).put("caption", caption)
				.put("upload", "1").toString()));
		// The reply text is parsed as JSON, and status 1 means the picture was attached.
		assertEquals(1, new JSONObject(new PostData().postMultyPartData(TestSupport.backend() + "/app/wscontroller/AddPostImage",
				entity)).getInt("status"));
	}

	private View row(TimelineActivity t, String text) {
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// The null check is made on every pass, so this returns null until the list has an
		// adapter, which keeps idleUntil polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row view on each call, which is then
			// searched by its post text.
			View v = list.getAdapter().getView(i, null, list.getWrappedList());
			if (((TextView) v.findViewById(R.id.timeline_post_text)).getText().toString().equals(text)) {
				return v;
			}
		}
		return null;
	}

	private String caption(ViewPager pager, int page) {
		return ((TextView) pager.getChildAt(page).findViewById(R.id.view_pager_custom_text)).getText().toString();
	}

	/** The width of the picture loaded into a page, or -1 while none is there. */
	private int picture(ViewPager pager, int page) {
		ImageView image = (ImageView) ((ViewGroup) pager.getChildAt(page)).findViewById(R.id.view_pager_custom_image);
		if (image.getDrawable() instanceof BitmapDrawable) {
			return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		}
		return -1;
	}
}
