/*
 * Robolectric tests for each push type the app handles, delivered as GCM does. deliver sends the
 * RECEIVE broadcast to the app's receiver, checks that it started GcmIntentService and runs that
 * service's handleIntent synchronously. Tests then check the notification under its id, rows in
 * the local SQLite tables, sent broadcasts, and the screen or activity that the notification's
 * content intent opens. setUp creates the other user for each test; signIn sets `me` and is called
 * by every test except the signed-out one.
 */
package co.uk.DalreFen;

import static co.uk.DalreFen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.GcmIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J36: each push type, as GCM delivers it to the app's receiver, through GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * Static and incremented in each setUp, so each test in a run signs in and creates users under
	 * ids no other test has used.
	 */
	private static int counter;
	private Application app;
	private String me, other;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.backend();
		counter++;
		other = TestSupport.otherUser("bg-push-o" + counter, "Otto Pusher");
	}

	@Test
	public void placeAndAdminPushesNotifyAndOpenHome() {
		signIn();
		// All three types post under notification id 1, so each delivery replaces the previous
		// one's text and the final check opens the last one.
		String[][] types = { { "new_entity_added", "Entity has been added" },
				{ "an_entity_deleted", "Entity has been deleted" },
				{ "Admin notification", "Maintenance tonight" } };
		for (String[] t : types) {
			deliver(push("message", t[0], "details", "Maintenance tonight"));
			assertEquals(t[1], text(notification(1)));
		}
		assertTrue(open(notification(1)).getFragmentManager().findFragmentByTag("home") instanceof Home);
	}

	@Test
	public void friendRequestPushStoresItAndOpensMingleRequest() {
		signIn();
		deliver(push("message", "frnd_rqst_made", "f_id", "77", "rqst_from_UserID", other, "rqst_from", "Otto Pusher",
				"ProfileImage", "", "adddate", "2016-03-01 10:00:00", "pic_hide", "N"));
		// The push's f_id is stored as friend_id and the request is saved as not yet viewed ('N').
		assertEquals(1, count("friend_pending_table", "friend_req_from_id=? AND friend_id='77' AND friend_view_request='N'", other));
		assertEquals("Otto Pusher wants to mingle with you.", text(notification(1)));
		assertTrue(shown(open(notification(1))) instanceof Mingle_Request);
	}

	@Test
	public void acceptedReplyPushStoresTheFriendAndOpensTheirProfile() {
		signIn();
		deliver(push("message", "friend_rply", "status", "accepted", "Friend_UserID", other, "Friend_name", "Otto Pusher",
				"Friend_emailid", "otto@mail.test", "ProfileImage", "", "interest", "sailing", "profession", "Pilot",
				"user_status", "", "pic_hide", "N", "f_reg", "Y", "l_reg", "N"));
		assertEquals(1, count("friend_list_table", "friend_id=? AND friend_name='Otto Pusher' AND friend_profession='Pilot'", other));
		assertEquals("Otto Pusher accepted your Mingle request.", text(notification(1)));
		Fragment profile = open(notification(1)).getFragmentManager().findFragmentByTag("friends_profile");
		assertEquals(other, profile.getArguments().getString("friend_id"));
		assertEquals("friend", profile.getArguments().getString("frnd_status"));
	}

	@Test
	public void unfriendPushRemovesTheFriendAndOpensHome() {
		signIn();
		// The friend row is inserted straight into the local table so the unfriend push has a row
		// to remove; the double space in the expected text is the app's own wording.
		ContentValues cv = new ContentValues();
		cv.put("friend_id", other);
		cv.put("friend_name", "Otto Pusher");
		SQLiteDatabase db = db();
		db.insert("friend_list_table", null, cv);
		db.close();
		deliver(push("message", "unfriend", "f_id", other, "f_name", "Otto Pusher"));
		assertEquals(0, count("friend_list_table", "friend_id=?", other));
		assertEquals("Otto Pusher  has unfriend you", text(notification(1)));
		assertTrue(open(notification(1)).getFragmentManager().findFragmentByTag("home") instanceof Home);
	}

	@Test
	public void chatPushWithTheThreadClosedIsUnreadAndOpensMessages() {
		signIn();
		deliver(chatPush());
		assertEquals(1, count("UnreadChatTable", "ChatSenderID=? AND Message='are you here?'", other));
		assertEquals("New message from Otto Pusher.", text(notification(6)));
		// With no chat thread open, the message goes into UnreadChatTable, notification 6 is
		// posted and the unread counter broadcast is sent.
		assertTrue(broadcasts().contains("broadcast_unread_msg_counter"));
		assertTrue(shown(open(notification(6))) instanceof Messages);
	}

	@Test
	public void chatPushWithTheThreadOpenGoesStraightToIt() {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Chat_Listings thread = new Chat_Listings();
		Bundle args = new Bundle();
		// The thread's receiver argument is an int, so this test needs the other user's id to be
		// numeric.
		args.putInt("receiver", Integer.parseInt(other));
		args.putString("from_f", "messages");
		thread.setArguments(args);
		main.get().getFragmentManager().beginTransaction().replace(R.id.ll_container, thread, "chat_listings").commit();
		shadowOf(Looper.getMainLooper()).idle();

		deliver(chatPush());
		main.pause().stop().destroy();
		Intent sent = null;
		// The loop keeps the last "broadcast_chat" intent; with the thread open, the message goes
		// to it by broadcast, and no unread row or notification is created.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			sent = "broadcast_chat".equals(i.getAction()) ? i : sent;
		}
		assertEquals("are you here?", sent.getStringExtra("message"));
		assertEquals(other, sent.getStringExtra("sender_id"));
		assertEquals(0, count("UnreadChatTable", null));
		assertNull(notification(6));
	}

	@Test
	public void profileViewedPushOpensProfileViewers() {
		signIn();
		deliver(push("message", "profile_viewed", "message1", "Otto Pusher viewed your profile.", "UserID", other));
		assertEquals("Otto Pusher viewed your profile.", text(notification(1)));
		Fragment viewers = shown(open(notification(1)));
		assertTrue(viewers instanceof Profile_Viewers);
		assertEquals(other, viewers.getArguments().getString("friend_id"));
	}

	@Test
	public void likePushOpensTheFeedButMyOwnLikeIsQuiet() {
		signIn();
		// With entity_id "1" the like notification opens TimelineActivity; cancelAll clears it so
		// the second check sees only what the next delivery posts.
		prefs().edit().putString("entity_id", "1").apply();
		deliver(push("type", "like", "message", "Otto Pusher liked your post.", "Like_user_id", other, "e_name", "Riverside Market"));
		assertEquals("Otto Pusher liked your post.", text(notification(11)));
		assertEquals(TimelineActivity.class.getName(), opened(notification(11)).getComponent().getClassName());

		manager().cancelAll();
		// A like whose Like_user_id is the signed-in user posts no notification.
		deliver(push("type", "like", "message", "You liked your post.", "Like_user_id", me, "e_name", "Riverside Market"));
		assertNull(notification(11));
	}

	@Test
	public void commentPushAwayFromAPlaceOpensStartPageWithTheNotice() {
		signIn();
		// The string "null" as entity_id sends the comment notification to StartPage, which tells
		// the user to visit the place named in e_name.
		prefs().edit().putString("entity_id", "null").apply();
		deliver(push("type", "comment", "message", "Otto Pusher commented on your post.", "cmnt_user_id", other,
				"e_name", "Riverside Market"));
		assertEquals("Otto Pusher commented on your post.", text(notification(12)));
		Intent opens = opened(notification(12));
		assertEquals(StartPage.class.getName(), opens.getComponent().getClassName());
		Robolectric.buildActivity(StartPage.class, opens).setup();
		assertEquals("You are not in Riverside Market, please visit at Riverside Market to see updated GeoFeeds.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendErrorAndDeletedMessagesNotify() {
		signIn();
		// Pushes keyed by message_type rather than message also post under id 1, each text
		// starting with a fixed prefix.
		deliver(push("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(text(notification(1)).startsWith("Send error: "));
		deliver(push("message_type", "deleted_messages", "total_deleted", "3"));
		assertTrue(text(notification(1)).startsWith("Deleted messages on server: "));
	}

	@Test
	public void pushWhileSignedOutIsIgnored() {
		// No signIn here, so nothing is posted for the push.
		deliver(push("message", "new_entity_added"));
		assertEquals(0, shadowOf(manager()).getAllNotifications().size());
	}

	private void signIn() {
		me = TestSupport.signIn("bg-push-" + counter, "Mae Pushed");
	}

	private Bundle chatPush() {
		return push("message", "chat_message", "sender", other, "sender_name", "Otto Pusher", "text", "are you here?",
				"ProfileImage", "", "pic_hide", "N", "group_id", "", "adddate", "2016-03-01 10:00:00", "c_img", "");
	}

	private static Bundle push(String... keysAndValues) {
		Bundle b = new Bundle();
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			b.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return b;
	}

	/** As GCM delivers it: the RECEIVE broadcast to the app's receiver, which starts GcmIntentService. */
	private void deliver(Bundle push) {
		// Idling lets the receiver run and start the service; Robolectric only records that start,
		// so the intent service is built and handleIntent is called directly.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	private NotificationManager manager() {
		return app.getSystemService(NotificationManager.class);
	}

	private Notification notification(int id) {
		return shadowOf(manager()).getNotification(id);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent opened(Notification n) {
		// The PendingIntent shadow gives back the intent it wraps, which is what tapping the
		// notification would launch.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Opens the notification's MainActivity screen. */
	private static MainActivity open(Notification n) {
		// Idling after setup commits the fragment transactions the launch intent causes, so
		// callers can look fragments up right away.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, opened(n)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Fragment shown(MainActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.ll_container);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	private SQLiteDatabase db() {
		// Opens "my_table.db" at version 2 through the app's DbHelper; callers close it
		// themselves.
		return new DbHelper(app, "my_table.db", null, 2).getWritableDatabase();
	}

	private int count(String table, String where, String... args) {
		SQLiteDatabase db = db();
		// A null where clause counts every row; each call opens and closes its own database
		// handle.
		Cursor c = db.query(table, null, where, args, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}
