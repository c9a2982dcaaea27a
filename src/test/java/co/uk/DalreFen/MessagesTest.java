/*
 * Drives the Messages screen against the backend: three users are made, chat messages are posted
 * through TestSupport.call, and two of them are also delivered as GCM-style pushes run through
 * GcmIntentService. Then the menu entry is opened and the conversation list is checked for its
 * rows, last message and unread counts. A tap on the first row must open that thread.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.util.GcmIntentService;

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

/** J22: Messages from the menu: my conversations with their unread counts (server's or pushed, counted once); a tap opens the thread. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Shared by the whole class; each ++n gives a new suffix, so one run makes the ids tchat-m1,
	 * tchat-m2 and tchat-m3.
	 */
	private static int n;

	@Test
	public void conversationsShowUnreadCountsAndTapOpensThread() throws Exception {
		// Only this user is signed in; the other two take part only through the backend calls
		// below.
		String me = TestSupport.signIn("tchat-m" + (++n), "Max Reed");
		String bea = TestSupport.otherUser("tchat-m" + (++n), "Bea Moss");
		String cal = TestSupport.otherUser("tchat-m" + (++n), "Cal Ward");
		chat(me, cal, "see you there");
		chat(cal, me, "on my way"); // came while the app was not running: no push
		chat(bea, me, "hello");
		// Each message from this sender is both stored on the server and pushed, so two stored
		// plus two pushed must still show a count of 2, not 4.
		pushChat(bea, "Bea Moss", "hello");
		chat(bea, me, "are you here?");
		pushChat(bea, "Bea Moss", "are you here?");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_main_menu).performClick();
		main.findViewById(R.id.tv_menu_messages).performClick();
		// The list is filled only after the menu tap's work finishes, so the test waits for the
		// list and its adapter before reading rows.
		TestSupport.idleUntil(() -> main.findViewById(R.id.lv_messages) != null
				&& ((ListView) main.findViewById(R.id.lv_messages)).getAdapter() != null);
		ListView list = (ListView) main.findViewById(R.id.lv_messages);

		// One row per peer: my own message to the third user adds no row of its own, and the
		// pushing sender, whose messages came last, is row 0.
		assertEquals(2, list.getAdapter().getCount());
		View beaRow = list.getAdapter().getView(0, null, list);
		assertEquals("Bea Moss", text(beaRow, R.id.tv_name));
		assertEquals("are you here?", text(beaRow, R.id.tv_message));
		// Two unread from the server and pushes counted once; the third user's single stored
		// message, which had no push, gives "1" below.
		assertEquals("2", text(beaRow, R.id.tv_count));
		assertEquals(View.VISIBLE, beaRow.findViewById(R.id.tv_count).getVisibility());
		View calRow = list.getAdapter().getView(1, null, list);
		assertEquals("Cal Ward", text(calRow, R.id.tv_name));
		assertEquals("1", text(calRow, R.id.tv_count));
		assertEquals(View.VISIBLE, calRow.findViewById(R.id.tv_count).getVisibility());

		beaRow.performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.lv_chat_listing) != null
				&& ((ListView) main.findViewById(R.id.lv_chat_listing)).getAdapter() != null);
		Chat_Listings thread = (Chat_Listings) main.getFragmentManager().findFragmentByTag("chat_listings");
		// The thread takes the receiver as an int argument, so the string id is parsed to compare.
		assertEquals(Integer.parseInt(bea), thread.getArguments().getInt("receiver"));
		ListView chat = (ListView) main.findViewById(R.id.lv_chat_listing);
		// Row 0 of the thread is the earliest message, not the latest shown in the list.
		assertEquals("hello", text(chat.getAdapter().getView(0, null, chat), R.id.tv_msg_text));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void chat(String from, String to, String text) throws Exception {
		// The receiver goes as a JSON array holding one int id, with an empty group_id, as the
		// pushes below also carry.
		TestSupport.call("chatcontroller/chatMessage", new JSONObject().put("sender", from)
				.put("receiver", new JSONArray().put(Integer.parseInt(to))).put("message", text).put("group_id", ""));
	}

	/** The chat push as GCM delivers it: through the app's receiver to GcmIntentService. */
	private static void pushChat(String sender, String name, String text) {
		// The push's adddate is written in UTC as "yyyy-MM-dd HH:mm:ss", whatever the test
		// machine's zone.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "chat_message")
				.putExtra("sender", sender).putExtra("sender_name", name).putExtra("text", text)
				.putExtra("ProfileImage", "").putExtra("pic_hide", "N").putExtra("adddate", utc.format(new Date()))
				.putExtra("c_img", "").putExtra("group_id", ""));
		// Idling runs the broadcast receiver, which is expected to start the service.
		shadowOf(Looper.getMainLooper()).idle();
		// The service the receiver asked for is built from that recorded intent and handleIntent
		// is called by hand; Robolectric records started services but does not run them itself.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		// A second idle lets the main-thread work posted by the service run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
