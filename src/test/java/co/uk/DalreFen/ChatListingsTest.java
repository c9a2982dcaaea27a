/*
 * Exercises the chat thread screen, Chat_Listings, against the server reached through
 * TestSupport.call: messages are seeded with chatMessage, the thread is opened either through
 * MainActivity's menu and Messages list or by placing the fragment directly with openThread, and
 * outcomes are checked on screen, on the server through MessageListing and ListingChatDetails, and
 * in the local SQLite tables read through DbHelper. Every test signs in under a fresh key from
 * fb(), so server data from other tests does not mix into its thread or its conversation list.
 * pushChat hands a push to the app through a broadcast and then runs the started GcmIntentService
 * by hand.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.GcmIntentService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J23: a thread opened from Messages (MessageListing, by day), marked read (ViewChat), a text sent
 * (chatMessage), a pushed message shown at once; older messages on pull; a blank message is not
 * sent; a refused message shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListingsTest {
	/**
	 * Static so keys from fb() stay distinct across all tests in the run.
	 */
	private static int n;

	@Test
	public void threadMarksReadSendsAndShowsPushedMessage() throws Exception {
		// Both calls hand back user ids as numeric strings, which later calls parse with
		// Integer.parseInt.
		String me = TestSupport.signIn(fb(), "Max Reed");
		String bea = TestSupport.otherUser(fb(), "Bea Moss");
		chat(bea, me, "hi");
		chat(bea, me, "are you in?");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The thread is reached as a user reaches it; the lists fill after loading, so idleUntil
		// waits for each adapter.
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_messages).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.lv_messages) != null
				&& ((ListView) main.findViewById(R.id.lv_messages)).getAdapter() != null);
		ListView conversations = (ListView) main.findViewById(R.id.lv_messages);
		// performClick on a freshly built row fires only that row's own click listener, so opening
		// the thread depends on the adapter setting it on the row view.
		conversations.getAdapter().getView(0, null, conversations).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.lv_chat_listing) != null
				&& ((ListView) main.findViewById(R.id.lv_chat_listing)).getAdapter() != null);
		ListView list = (ListView) main.findViewById(R.id.lv_chat_listing);

		// Bea's two messages of the same day share one cell.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("hi", text(cell(list, 0), R.id.tv_msg_text));
		assertEquals("are you in?", text(cell(list, 0), R.id.tv_msg_text1));
		// Opening the thread marks its messages read on the server: wait until not_view_msg_ids is
		// empty.
		TestSupport.idleUntil(() -> unreadIds(me).length() == 0);

		((EditText) main.findViewById(R.id.ed_msg)).setText("on my way");
		main.findViewById(R.id.iv_send).performClick();
		// The sent text gets its own cell after the other user's day cell, and the input is
		// cleared.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("on my way", text(cell(list, 1), R.id.tv_msg_text));
		assertEquals("", text(main, R.id.ed_msg));
		JSONObject sent = last(thread(bea, me));
		assertEquals(me, sent.getString("sender"));
		assertEquals("on my way", sent.getString("message"));

		// The message is stored on the server first and then pushed, and the third cell is there
		// right after pushChat without any reload.
		chat(bea, me, "great");
		pushChat(bea, "great", "sea.jpg");
		ListView shown = (ListView) main.findViewById(R.id.lv_chat_listing);
		assertEquals(3, shown.getAdapter().getCount());
		assertEquals("great", text(cell(shown, 2), R.id.tv_msg_text));
		// A pushed message gets its own cell without a second text line.
		assertNull(cell(shown, 2).findViewById(R.id.tv_msg_text1));
		// the pushed picture is fetched from the backend, as the listing's pictures are
		cell(shown, 2).findViewById(R.id.iv_img).performClick();
		// The picture name from the push is resolved against the backend's chat_image upload
		// folder.
		assertEquals(TestSupport.backend() + "/service/uploads/chat_image/sea.jpg",
				shadowOf(main).getNextStartedActivity().getStringExtra("image_url"));
		// A push for the open thread leaves no row in UnreadChatTable.
		assertEquals(0, unreadRows());
	}

	@Test
	public void readingTheUnreadMessagesUpdatesTheStoredCountInPlace() throws Exception {
		// The account is made without signing in, so both messages are unread when sign-in later
		// stores a count of 2.
		String myFb = fb();
		String me = TestSupport.otherUser(myFb, "Max Reed");
		String bea = TestSupport.otherUser(fb(), "Bea Moss");
		chat(bea, me, "hi");
		chat(bea, me, "are you in?");
		TestSupport.signIn(myFb, "Max Reed");
		TestSupport.settle();
		assertEquals("2", newestUnreadCount());
		// Taken before reading and compared after: reading must rewrite the newest row to "0"
		// instead of adding rows.
		int rows = rows("unread_chat_count_table");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_messages).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.lv_messages) != null
				&& ((ListView) main.findViewById(R.id.lv_messages)).getAdapter() != null);
		ListView conversations = (ListView) main.findViewById(R.id.lv_messages);
		conversations.getAdapter().getView(0, null, conversations).performClick();
		TestSupport.idleUntil(() -> unreadIds(me).length() == 0);
		TestSupport.settle();
		assertEquals("0", newestUnreadCount());
		assertEquals(rows, rows("unread_chat_count_table"));
	}

	@Test
	public void pullingDownLoadsOlderMessages() throws Exception {
		String me = TestSupport.signIn(fb(), "Max Reed");
		String bea = TestSupport.otherUser(fb(), "Bea Moss");
		// Sixteen messages alternating sender: odd i from the other user, even i from this one,
		// with m1 the oldest.
		for (int i = 1; i <= 16; i++) {
			chat(i % 2 == 0 ? me : bea, i % 2 == 0 ? bea : me, "m" + i);
		}
		MainActivity main = openThread(bea);
		ListView list = (ListView) main.findViewById(R.id.lv_chat_listing);
		// Senders alternate, so every message is its own cell; the first load shows 14 of 16, m3
		// to m16, so the oldest shown is m3.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("m3", text(cell(list, 0), R.id.tv_msg_text));

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
		// A refresh cannot be fired without a touch gesture, so the private mListener field is
		// read by reflection; a renamed field in the support library breaks this.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The pull loads the two older ones, giving 16 cells with m1 first.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 16);
		assertEquals("m1", text(cell(list, 0), R.id.tv_msg_text));
	}

	@Test
	public void blankMessageIsNotSent() throws Exception {
		String me = TestSupport.signIn(fb(), "Max Reed");
		String bea = TestSupport.otherUser(fb(), "Bea Moss");
		MainActivity main = openThread(bea);
		// If the latest dialog is still this same object after the tap, no progress dialog was
		// opened for a send.
		Dialog before = ShadowDialog.getLatestDialog();

		((EditText) main.findViewById(R.id.ed_msg)).setText("   ");
		main.findViewById(R.id.iv_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(0, thread(bea, me).length());
	}

	@Test
	public void refusedMessageShowsServerMessage() throws Exception {
		TestSupport.signIn(fb(), "Max Reed");
		String bea = TestSupport.otherUser(fb(), "Bea Moss");
		// An account the server no longer knows.
		TestSupport.prefs().edit().putString("user_id", "999999").commit();
		MainActivity main = openThread(bea);

		((EditText) main.findViewById(R.id.ed_msg)).setText("hello");
		main.findViewById(R.id.iv_send).performClick();
		// ProgressDialog is itself an AlertDialog, so the wait skips it until the error alert is
		// the latest one.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("User not found.", shadowOf(alert).getMessage().toString());
		// A refused send leaves the text in the input.
		assertEquals("hello", text(main, R.id.ed_msg));
	}

	/**
	 * Returns a new key per call: tchat-c1, tchat-c2, and so on.
	 */
	private static String fb() {
		return "tchat-c" + (++n);
	}

	/** Chat_Listings placed in ll_container as Messages places it; waits for its listing. */
	private static MainActivity openThread(String other) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Chat_Listings thread = new Chat_Listings();
		Bundle args = new Bundle();
		// The receiver goes in as an int, with from_f "messages" as the Messages screen passes it.
		args.putInt("receiver", Integer.parseInt(other));
		args.putString("from_f", "messages");
		thread.setArguments(args);
		main.getFragmentManager().beginTransaction().replace(R.id.ll_container, thread, "chat_listings").commit();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog right after the fragment starts is taken as its loading dialog; if it
		// is not a ProgressDialog the wait ends at once.
		Dialog wait = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !(wait instanceof ProgressDialog) || !wait.isShowing());
		return main;
	}

	private static View cell(ListView list, int position) {
		// A null convertView builds a new cell each call, so asserts never see a recycled view;
		// the cell is not attached to the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Object in, int id) {
		// Takes either a View or the MainActivity itself.
		View v = in instanceof View ? ((View) in).findViewById(id) : ((MainActivity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void chat(String from, String to, String text) throws Exception {
		// The receiver is sent as a one-element array of int ids, with an empty group_id as in the
		// other calls.
		TestSupport.call("chatcontroller/chatMessage", new JSONObject().put("sender", from)
				.put("receiver", new JSONArray().put(Integer.parseInt(to))).put("message", text).put("group_id", ""));
	}

	/** The thread as `who` sees it on the server, oldest first. */
	private static JSONArray thread(String who, String other) throws Exception {
		JSONObject reply = TestSupport.call("chatcontroller/MessageListing", new JSONObject().put("sender", who)
				.put("receiver", other).put("start", "0").put("limit", 0).put("group_id", ""));
		JSONArray all = new JSONArray();
		// With no "response" object the reply counts as an empty thread, which the blank-message
		// test relies on for a length of 0.
		JSONObject days = reply.optJSONObject("response") == null ? new JSONObject()
				: reply.getJSONObject("response").getJSONObject("message_details");
		for (java.util.Iterator<String> it = days.keys(); it.hasNext();) {
			JSONArray day = days.getJSONArray(it.next());
			for (int i = 0; i < day.length(); i++) {
				all.put(day.get(i));
			}
		}
		return all;
	}

	private static JSONObject last(JSONArray a) throws Exception {
		return a.getJSONObject(a.length() - 1);
	}

	private static JSONArray unreadIds(String me) {
		try {
			// Takes the first conversation only; each test's fresh accounts share only the one
			// thread it opens.
			JSONArray conversations = TestSupport.call("chatcontroller/ListingChatDetails",
					new JSONObject().put("UserID", me)).getJSONArray("response");
			return conversations.getJSONObject(0).getJSONArray("not_view_msg_ids");
		} catch (Exception e) {
			// Wrapped so the method can be used in idleUntil lambdas, which cannot throw checked
			// exceptions.
			throw new AssertionError(e);
		}
	}

	/** The unread chat count as MainMenu shows it: the newest row. */
	private static String newestUnreadCount() {
		// Newest row by descending sequence, limit 1; null when the table is empty.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2)
				.getReadableDatabase();
		Cursor c = db.query("unread_chat_count_table", new String[] { "unread_chat_count" }, null, null, null, null,
				"sequence DESC", "1");
		String count = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return count;
	}

	private static int rows(String table) {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2)
				.getReadableDatabase();
		Cursor c = db.query(table, null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	private static int unreadRows() {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "my_table.db", null, 2)
				.getReadableDatabase();
		Cursor c = db.query("UnreadChatTable", null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	/** The chat push as GCM delivers it: through the app's receiver to GcmIntentService. */
	private static void pushChat(String sender, String text, String picture) {
		// The push's adddate is formatted in UTC, with Locale.US so its digits are ASCII.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "chat_message")
				.putExtra("sender", sender).putExtra("sender_name", "Bea Moss").putExtra("text", text)
				.putExtra("ProfileImage", "").putExtra("pic_hide", "N").putExtra("adddate", utc.format(new Date()))
				.putExtra("c_img", picture).putExtra("group_id", ""));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only starts the service, which the shadow records without running, so the
		// next started service intent is taken and the service is built and run by hand; the idle
		// after it lets its posted UI updates run.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
