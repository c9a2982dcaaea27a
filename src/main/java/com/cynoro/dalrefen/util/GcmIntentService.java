/*
 * Handles push messages from Google Cloud Messaging, but only while the user is signed in. A
 * regular message is routed by its "message" extra, or failing every match by its "type" extra,
 * and may update local SQLite tables for friend requests, friends and unread chats before
 * sendNotification is called with a title, text and notification id. sendNotification uses the
 * same key to pick a launch target and wraps it in a PendingIntent, then posts the notification,
 * so a later message with the same id replaces the earlier one. A chat message for the thread open
 * in Chat_Listings is rebroadcast as "broadcast_chat" instead of being stored and notified. The
 * contentIntent and db fields carry state from onHandleIntent into sendNotification.
 */
package com.cynoro.dalrefen.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import co.uk.DalreFen.Chat_Listings;
import co.uk.DalreFen.MainActivity;
import co.uk.DalreFen.R;
import co.uk.DalreFen.StartPage;
import co.uk.DalreFen.TimelineActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cynoro.dalrefen.data.DbHelper;

import java.text.ParseException;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Set by the branch of sendNotification that matches the message key. When no branch matches,
	 * it keeps whatever an earlier call on this instance set, or null on the first call.
	 */
	PendingIntent contentIntent;
	SharedPreferences my_pref;
	/**
	 * Opened writable at the start of each onHandleIntent; the unfriend branch reassigns it, and
	 * sendNotification closes it for friend requests.
	 */
	SQLiteDatabase db;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The "app_data" preferences supply the sign-in flag here and the user_id and entity_id
		// read for like and comment messages.
		my_pref = this.getSharedPreferences("app_data", MODE_PRIVATE);

		// The database is opened before the sign-in check, so it is opened even for messages that
		// are then dropped.
		DbHelper mydb = new DbHelper(this, "my_table.db", null, 2);
		db = mydb.getWritableDatabase();

		// If the "signed_in" flag is false or was never stored, the message is dropped with no
		// notification.
		if (my_pref.getBoolean("signed_in", false) == true) {

			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			// getMessageType sorts the intent into send error, deleted-on-server or regular
			// message; any other type falls through every branch.
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type; message types that
				 * are not recognized are ignored.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					// Send-error and deleted reports pass an empty key, so no branch in
					// sendNotification sets contentIntent for them.
					sendNotification("Wall", "Send error: " + extras.toString(), "", null, 1);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {

					sendNotification("Wall", "Deleted messages on server: "
							+ extras.toString(), "", null, 1);
					// If it's a regular GCM message, do some work.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {

					System.out.println("Push: " + extras.toString());

					// The "message" extra must be present, because its value is compared directly
					// in each branch.
					if (extras.getString("message").equalsIgnoreCase(
							"new_entity_added")) {

						sendNotification(getResources().getString(
								R.string.app_name), "Entity has been added",
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"an_entity_deleted")) {

						sendNotification(getResources().getString(
								R.string.app_name), "Entity has been deleted",
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"Admin notification")) {

						// Admin notifications show the server's "details" text as the body instead
						// of a fixed string.
						sendNotification(getResources().getString(
								R.string.app_name), extras.getString("details"),
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"frnd_rqst_made")) {

						// The request is stored as a pending row with friend_view_request "N",
						// marking it unseen, before the notification is posted.
						ContentValues cv = new ContentValues();

						cv.put("friend_id", extras.getString("f_id"));
						cv.put("friend_req_from_id",
								extras.getString("rqst_from_UserID"));
						cv.put("friend_req_from",
								extras.getString("rqst_from"));
						cv.put("friend_pic",
								extras.getString("ProfileImage"));
						cv.put("friend_add_date", extras.getString("adddate"));
						cv.put("friend_pic_hide",
								extras.getString("pic_hide"));
						cv.put("friend_view_request", "N");

						db.insert("friend_pending_table", null, cv);

						// The body is built from the requester's name; for example, rqst_from
						// "Ana" gives "Ana wants to mingle with you."
						sendNotification(getResources().getString(
								R.string.app_name),
								extras.getString("rqst_from") + " wants to mingle with you.",
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"friend_rply")) {

						// Only an "accepted" reply adds a row to friend_list_table; any other
						// status only notifies, e.g. status "declined" gives "<Friend_name>
						// declined your Mingle request."
						if (extras.getString("status").equals("accepted")) {

							ContentValues cv = new ContentValues();

							cv.put("friend_id",
									extras.getString("Friend_UserID"));
							cv.put("friend_name",
									extras.getString("Friend_name"));
							cv.put("friend_pic",
									extras.getString("ProfileImage"));
							cv.put("friend_interest",
									extras.getString("interest"));
							cv.put("friend_profession",
									extras.getString("profession"));
							cv.put("friend_status_now",
									extras.getString("user_status"));
							cv.put("friend_pic_hide",
									extras.getString("pic_hide"));
							cv.put("friend_f_type",
									extras.getString("f_reg"));
							cv.put("friend_l_type",
									extras.getString("l_reg"));

							db.insert("friend_list_table", null, cv);

							System.out.println("hiiiiiiiiiiiiii");
						}

						sendNotification(
								getResources().getString(R.string.app_name),
								extras.getString("Friend_name") + " "
										+ extras.getString("status")
										+ " your Mingle request.",
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"unfriend")) {
						// Removes the friend rows whose friend_id equals f_id. The body appends
						// the raw key, so f_name "Kim" gives "Kim  has unfriend you".
						DbHelper mydb1 = new DbHelper(this, "my_table.db", null, 2);
						db = mydb1.getReadableDatabase();

						db.delete("friend_list_table",
								"friend_id=?", new String[] { extras.getString("f_id") });
						sendNotification(
								getResources().getString(R.string.app_name),
								extras.getString("f_name") + "  has "
										+ extras.getString("message") + " you",
								extras.getString("message"), extras, 1);

					} else if (extras.getString("message").equalsIgnoreCase(
							"chat_message")) {
						// An empty group_id becomes 0; otherwise it is parsed as an integer. With
						// an empty group_id and an open thread id of 0, the match below succeeds
						// for any sender.
						int groupId = 0;
						if (extras.getString("group_id").length() == 0) {
							groupId = 0;
						} else {
							groupId = Integer.parseInt(extras.getString("group_id"));
						}

						// The open chat thread belongs to this sender or group:
						// hand the message to it directly.
						if (Chat_Listings.msg_thread_id == Integer
								.parseInt(extras.getString("sender"))
								|| Chat_Listings.msg_thread_id == groupId) {

							// Only the open chat screen is told about the message; nothing is
							// written to UnreadChatTable and no notification is shown.
							Intent i = new Intent("broadcast_chat");

							i.putExtra("sender_id", extras.getString("sender"));
							i.putExtra("sender_name",
									extras.getString("sender_name"));
							i.putExtra("message", extras.getString("text"));
							i.putExtra("profile_img",
									extras.getString("ProfileImage"));
							i.putExtra("pic_hide", extras.getString("pic_hide"));
							i.putExtra("add_date", extras.getString("adddate"));
							i.putExtra("c_img", extras.getString("c_img"));

							sendBroadcast(i);
						} else {

							// A message for a thread that is not open is stored as unread,
							// notified, and then announced to the unread counter.
							ContentValues cv = new ContentValues();

							cv.put("ChatSenderID", extras.getString("sender"));
							cv.put("SenderName",
									extras.getString("sender_name"));
							cv.put("Message", extras.getString("text"));
							cv.put("ProfileImage",
									extras.getString("ProfileImage"));
							cv.put("pic_hide",
									extras.getString("pic_hide"));
							cv.put("group_id",
									extras.getString("group_id"));
							// adddate is converted from UTC to local time using the pattern
							// "yyyy-MM-dd hh:mm:ss". On ParseException the row is still inserted,
							// just without add_date.
							try {
								cv.put(
										"add_date",
										Utils.UTCToLocalTime(
												extras.getString("adddate"),
												"yyyy-MM-dd hh:mm:ss"));
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// insertOrThrow throws SQLException if the insert fails, and that
							// skips both the notification and the counter broadcast below.
							db.insertOrThrow("UnreadChatTable", null, cv);

							// Every chat notification uses id 6, so a new unread chat replaces the
							// previous chat notification instead of stacking.
							sendNotification(
									getResources().getString(R.string.app_name),
									"New message from "
											+ extras.getString("sender_name")
											+ ".", extras.getString("message"),
									extras, 6);

							// The broadcast carries no data; receivers must recount unread rows
							// themselves.
							Intent i = new Intent(
									"broadcast_unread_msg_counter");
							sendBroadcast(i);

						}

					} else if (extras.getString("message").equalsIgnoreCase(
							"profile_viewed")) {

						sendNotification(getResources().getString(
								R.string.app_name), extras.getString("message1"),
								extras.getString("message"), extras, 1);

					} else if (extras.getString("type").equalsIgnoreCase("like")) {
						// Likes reach this point only when "message" matched none of the keys
						// above. The notification is skipped when Like_user_id equals the stored
						// user_id, so users are not told about their own likes; likes use id 11.
						if (!extras.getString("Like_user_id", "").equalsIgnoreCase(my_pref.getString("user_id", ""))) {
							sendNotification(getResources().getString(R.string.app_name),
									extras.getString("message"), extras.getString("type"), extras, 11);
						}
					} else if (extras.getString("type").equalsIgnoreCase("comment")) {
						// Same self-check for comments using cmnt_user_id; comments use id 12,
						// separate from likes.
						if (!extras.getString("cmnt_user_id", "").equalsIgnoreCase(my_pref.getString("user_id", ""))) {
							sendNotification(getResources().getString(R.string.app_name),
									extras.getString("message"), extras.getString("type"), extras, 12);
						}
					}

				}
			}

		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String title, String msg, String noti_msg,
			Bundle extras_value, int noti_id) {
		// noti_msg is the raw message key, or "like"/"comment" from the type extra, and only
		// selects the launch target; title and msg are only displayed.
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The three entity and admin keys all open MainActivity with no extras.
		if (noti_msg.equalsIgnoreCase("new_entity_added")) {

			Intent i = new Intent(this, MainActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("an_entity_deleted")) {

			Intent i = new Intent(this, MainActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("Admin notification")) {

			Intent i = new Intent(this, MainActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("frnd_rqst_made")) {

			// Closes the database that onHandleIntent just used for the pending-request insert, so
			// that insert must happen before this call.
			db.close();
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("friend_id",
					extras_value.getString("rqst_from_UserID"));

			// Copies the whole push bundle into the intent, so MainActivity receives every server
			// field alongside friend_id.
			i.putExtras(extras_value);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		}

		else if (noti_msg.equalsIgnoreCase("friend_rply")) {

			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("friend_id",
					extras_value.getString("Friend_UserID"));
			i.putExtra("status", extras_value.getString("status"));

			i.putExtras(extras_value);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("unfriend")) {

			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("friend_id", extras_value.getString("f_id"));
			i.putExtra("status", extras_value.getString("status"));

			i.putExtras(extras_value);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("chat_message")) {

			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("friend_id", extras_value.getString("sender"));

			i.putExtras(extras_value);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		}

		else if (noti_msg.equalsIgnoreCase("profile_viewed")) {

			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("friend_id", extras_value.getString("UserID"));

			i.putExtras(extras_value);
			contentIntent = PendingIntent.getActivity(this, 0, i,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("like")) {

			Intent intent;
			// An entity_id stored as the literal string "null" means no current entity: the user
			// is sent to StartPage with isNull and the entity name. Otherwise TimelineActivity
			// opens with no extras.
			if (my_pref.getString("entity_id", "").equalsIgnoreCase("null")) {
				intent =new Intent(this, StartPage.class);
				intent.putExtra("isNull", true);
				intent.putExtra("entity_name", extras_value.getString("e_name"));
			} else {
				intent =new Intent(this, TimelineActivity.class);
			}
			contentIntent = PendingIntent.getActivity(this, 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (noti_msg.equalsIgnoreCase("comment")) {

			Intent intent;
			// Same routing as for likes, decided by the same entity_id preference.
			if (my_pref.getString("entity_id", "").equalsIgnoreCase("null")) {
				intent =new Intent(this, StartPage.class);
				intent.putExtra("isNull", true);
				intent.putExtra("entity_name", extras_value.getString("e_name"));

			} else {
				intent =new Intent(this, TimelineActivity.class);
			}
			contentIntent = PendingIntent.getActivity(this, 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);

		}

		// BigTextStyle lets long text expand, while setContentText supplies the collapsed single
		// line.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.push_img)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						.setContentText(msg);

		Uri defaultSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		if (defaultSoundUri == null) {
			defaultSoundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// If the device has no default ringtone, the default notification sound is used
			// instead.
			if (defaultSoundUri == null) {
				defaultSoundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}

		mBuilder.setSound(defaultSoundUri);

		mBuilder.setContentIntent(contentIntent);

		mBuilder.setDefaults(Notification.DEFAULT_ALL);

		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);

		// The id picks the notification slot: for example, a friend request and an entity notice
		// both use 1, so the later one replaces the earlier.
		mNotificationManager.notify(noti_id, mBuilder.build());
	}
}
