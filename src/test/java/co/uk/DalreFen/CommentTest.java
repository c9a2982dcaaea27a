/*
 * Robolectric tests of a post's comment screen. In each test, the other user creates a post on the
 * backend, TimelineActivity is opened until that post's row appears, the Comment fragment is
 * opened from the row's comments icon, and text is typed and sent with the edit box and done
 * button. Results are checked in up to three places: the fragment's own list adapter, the timeline
 * row, and the comments array the backend lists for the post in the other user's UserTimeLine.
 * setUp must run first, because post, comments and the feed all rely on the signed-in user and the
 * entity PLACE it stores.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.model.CommentsData;

import java.time.Duration;
import java.util.ArrayList;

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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J27: a post's comments, add one (CommentPost), seen by another user; the rules and errors of sending. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	/**
	 * Entity ID shared by setUp, post and comments; the feed, the new posts and the timeline query
	 * must all name the same place or the post's row is never found.
	 */
	private static final String PLACE = "1";
	private String me;
	private String other;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix gives each run a fresh fb ID, so comments from earlier runs never
		// belong to this user.
		me = TestSupport.signIn("tfeed-cm-" + System.nanoTime(), "Tess Feed");
		// Both the backend position and the local prefs are set to PLACE, so the app's feed and
		// the backend calls refer to one place.
		TestSupport.call("wslogincontroller/update_user_position", new JSONObject().put("UserID", me).put("entity_id", PLACE));
		TestSupport.prefs().edit().putString("entity_name", "Riverside Market").putString("entity_id", PLACE).commit();
		other = TestSupport.otherUser("tfeed-cm-o" + System.nanoTime(), "Olga Post");
	}

	@Test
	public void myCommentShowsInThePostAndTheFeedAndItsAuthorSeesIt() throws Exception {
		String id = post("Anyone for tennis?");
		TimelineActivity t = open("Anyone for tennis?");
		Comment comment = openComments(t, "Anyone for tennis?");
		send(comment, "Count me in");

		ListView list = (ListView) comment.getView().findViewById(R.id.lv_comment_list);
		// The post is new and its list started empty, so item 0 is the comment just sent.
		assertEquals("Count me in", ((CommentsData) list.getAdapter().getItem(0)).comment_text);
		// row builds a fresh view from the adapter data, so the comment fields reflect the send
		// rather than an old on-screen view.
		View row = row(t, "Anyone for tennis?");
		assertEquals("Tess Feed", ((TextView) row.findViewById(R.id.timeline_comment_user1)).getText().toString());
		assertEquals("Count me in", ((TextView) row.findViewById(R.id.timeline_comment_text1)).getText().toString());

		// The backend may not list the comment at once, so the test waits for exactly one entry
		// before reading it.
		TestSupport.idleUntil(() -> comments(other, id).length() == 1);
		JSONObject seen = comments(other, id).getJSONObject(0);
		assertEquals("Count me in", seen.getString("comment"));
		assertEquals("Tess Feed", seen.getString("Name"));
	}

	@Test
	public void aBlankCommentIsNotSent() throws Exception {
		String id = post("Quiet morning");
		Comment comment = openComments(open("Quiet morning"), "Quiet morning");
		send(comment, "   ");
		// Real time passes and the main looper is drained, so any send the blank text had started
		// would already show; without the wait, zero could only mean not yet.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) comment.getView().findViewById(R.id.lv_comment_list)).getAdapter().getCount());
		assertEquals(0, comments(other, id).length());
	}

	@Test
	public void aRefusedCommentShowsTheServersMessageAndIsTakenBack() throws Exception {
		String id = post("Lost my keys");
		Comment comment = openComments(open("Lost my keys"), "Lost my keys");
		// the author deletes the post meanwhile
		TestSupport.call("wscontroller/DeletePost", new JSONObject().put("post_id", id));
		send(comment, "Found them?");
		// The toast joins a fixed prefix with the server's message, while the dialog shows the
		// server's message alone.
		TestSupport.idleUntil(() -> "The comment wasn't successful. Post not found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Post not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ((ListView) comment.getView().findViewById(R.id.lv_comment_list)).getAdapter().getCount());
		// The local comment cache is checked as well, so a refused comment must not stay in the
		// database.
		assertFalse(new com.cynoro.dalrefen.data.DbHelper2(comment.getActivity()).getAllComments(id).contains("Found them?"));
	}

	@Test
	public void aPostWithNoCachedCommentsOpensAndKeepsMyComment() throws Exception {
		post("Shown in the feed");
		TimelineActivity t = open("Shown in the feed");
		// Posted after the feed was opened, so the feed's data has no entry for this post and no
		// cached comments.
		String id = post("Posted after the feed was fetched");
		// opened as TimeLine opens it from a post's comment icon, for a post whose comments were never cached
		Comment comment = new Comment();
		Bundle args = new Bundle();
		args.putString("post_id", id);
		// An empty list stands for the never-cached comments the fragment has to handle.
		args.putParcelableArrayList("comment_list", new ArrayList<CommentsData>());
		comment.setArguments(args);
		// The tag matches the one openComments looks up, so both ways of opening leave the
		// fragment findable the same way.
		t.getFragmentManager().beginTransaction().add(R.id.timeline_container_2, comment, "comment_fragment").commit();
		shadowOf(Looper.getMainLooper()).idle();

		send(comment, "First!");
		TestSupport.idleUntil(() -> comments(other, id).length() == 1);
		// The cached comments come back as one string, and a leading "First!<TT>" means the new
		// comment is stored first.
		assertTrue(new DbHelper2(t).getAllComments(id).startsWith("First!<TT>"));
	}

	/**
	 * Creates a text post as the other user at PLACE and returns the post_id from the backend's
	 * answer.
	 */
	private String post(String text) throws Exception {
		return TestSupport.call("wscontroller/AddPost", new JSONObject().put("user_id", other).put("entity_id", PLACE)
				.put("post_text", text).put("post_type", "text").put("video_caption", "").put("country", "").put("city", ""))
				.getString("post_id");
	}

	/** The post's comments as the backend lists them for this user. */
	private JSONArray comments(String userId, String postId) {
		// Scans the user's timeline for postId and returns an empty array when the post isn't
		// listed, so callers can compare lengths with 0; any failure becomes an AssertionError, so
		// the lambdas passed to idleUntil can call it without checked exceptions.
		try {
			JSONArray list = TestSupport.call("wscontroller/UserTimeLine", new JSONObject().put("UserID", userId).put("entity_id", PLACE))
					.getJSONArray("post_list");
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("post_id").equals(postId)) {
					return list.getJSONObject(i).getJSONArray("comments");
				}
			}
			return new JSONArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private TimelineActivity open(String text) {
		TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class)).setup().get();
		// One second of virtual time lets the activity's start-up work run; then the wait lasts
		// until a row with this text can be built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.idleUntil(() -> row(t, text) != null);
		return t;
	}

	private View row(TimelineActivity t, String text) {
		StickyListHeadersListView list = (StickyListHeadersListView) t.findViewById(R.id.timeline_listView);
		// The null check covers the time before the feed sets its adapter; row then returns null
		// and open keeps waiting.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// With a null convertView, getView builds a new row from adapter data; the wrapped
			// plain ListView is passed as parent because StickyListHeadersListView wraps one.
			View v = list.getAdapter().getView(i, null, list.getWrappedList());
			if (((TextView) v.findViewById(R.id.timeline_post_text)).getText().toString().equals(text)) {
				return v;
			}
		}
		return null;
	}

	private Comment openComments(TimelineActivity t, String text) {
		// Throws if no row has this text; callers only pass text that open has already found.
		row(t, text).findViewById(R.id.comments_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click adds the fragment through a transaction run on the main looper, hence the idle
		// before the lookup by tag.
		return (Comment) t.getFragmentManager().findFragmentByTag("comment_fragment");
	}

	private void send(Comment comment, String text) {
		((EditText) comment.getView().findViewById(R.id.ed_comments)).setText(text);
		comment.getView().findViewById(R.id.iv_done).performClick();
	}
}
