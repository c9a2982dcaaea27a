/*
 * Fetches the conversation list from CHAT_LISTING and parses each entry into a MessageData. Its
 * unread count starts at the length of not_view_msg_ids. countUnread then raises each count to the
 * number of local rows from that sender, and the list is built. While the screen is resumed, a
 * broadcast_unread_msg_counter broadcast reruns that count on the same objects and redraws. A
 * refused request shows the empty-list text. A tapped row replaces ll_container with
 * Chat_Listings, and back always returns to Home.
 */
package co.uk.DalreFen;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.Constants;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My conversations, from the server's chat listing, each with its count of unread messages: the
 * server's not viewed ids or UnreadChatTable's rows, whichever are more. A tap opens the thread in
 * Chat_Listings, passing the ids of the messages not yet viewed so that they are marked read there.
 */
public class Messages extends Fragment implements View.OnClickListener {

	ListView lv_messages;
	TextView no_data;
	SharedPreferences my_pref;
	/**
	 * Starts empty, so a broadcast that arrives before the reply walks an empty list; onSuccess
	 * replaces it with the parsed one.
	 */
	ArrayList<MessageData> al;
	ArrayAdapter<MessageData> ad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages, container, false);
		my_pref = getActivity().getSharedPreferences("app_data", 0);

		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);

		lv_messages = (ListView) view.findViewById(R.id.lv_messages);
		no_data = (TextView) view.findViewById(R.id.tv_no_data);
		al = new ArrayList<MessageData>();

		new GetConversations().execute("");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(unread_counter, new IntentFilter("broadcast_unread_msg_counter"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(unread_counter);
	}

	// A message that arrived for another thread was stored in UnreadChatTable.
	private BroadcastReceiver unread_counter = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			countUnread();
			// ad stays null until the first reply has built the list, so an early broadcast only
			// runs the count on the empty list.
			if (ad != null) {
				ad.notifyDataSetChanged();
			}
		}
	};

	private void countUnread() {
		DbHelper dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// One query per conversation, counting the UnreadChatTable rows whose ChatSenderID is that
		// user's id.
		for (int i = 0; i < al.size(); i++) {
			Cursor c = db.query("UnreadChatTable", new String[] { "sequence" }, "ChatSenderID=?",
					new String[] { al.get(i).user_id }, null, null, null);
			// A pushed message is both on the server's list and in the local rows: the larger counts.
			al.get(i).unread = Math.max(al.get(i).unread, c.getCount());
			// For example, 2 server ids and 3 local rows give 3, and 2 ids with 0 rows keep 2. The
			// count never falls here, even when rows are gone.
			c.close();
		}
		db.close();
	}

	private void implementListView() {
		if (al.size() == 0) {
			lv_messages.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		} else {
			lv_messages.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
		}
		// A new adapter wraps the current al each time, so the receiver's notifyDataSetChanged
		// redraws the objects it has just counted.
		ad = new MyAdapter(getActivity(), R.layout.messages_cell, al);
		lv_messages.setAdapter(ad);
	}

	/**
	 * not_view_msg_ids stays null when the server lists none, and Chat_Listings receives that
	 * null; unread is the badge number.
	 */
	private class MessageData {
		public String user_id, name, profile_image, pic_hide, message, add_date, not_view_msg_ids;
		public int unread;
	}

	private class MyAdapter extends ArrayAdapter<MessageData> {

		ArrayList<MessageData> my_al;

		public MyAdapter(Context context, int textViewResourceId, ArrayList<MessageData> objects) {
			super(context, textViewResourceId, objects);
			my_al = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.messages_cell, null);
			}

			ImageView profile_image = (ImageView) v.findViewById(R.id.iv_friend_pic);
			// Same picture rule as the home grid: an empty address gives the default picture,
			// pic_hide "N" loads the address and "Y" shows the unknown picture.
			if (my_al.get(position).profile_image.isEmpty()) {
				Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
			} else {
				if (my_al.get(position).pic_hide.equals("N")) {
					Picasso.with(getActivity()).load(my_al.get(position).profile_image).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
				} else if (my_al.get(position).pic_hide.equals("Y")) {
					Picasso.with(getActivity()).load(R.drawable.unknown).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
				}
			}

			((TextView) v.findViewById(R.id.tv_name)).setText(my_al.get(position).name);
			((TextView) v.findViewById(R.id.tv_message)).setText(my_al.get(position).message);
			((TextView) v.findViewById(R.id.tv_date)).setText(my_al.get(position).add_date);

			TextView count = (TextView) v.findViewById(R.id.tv_count);
			count.setText(String.valueOf(my_al.get(position).unread));
			// A zero count hides the badge, so a recycled cell does not keep another row's number.
			count.setVisibility(my_al.get(position).unread > 0 ? View.VISIBLE : View.GONE);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Chat_Listings fragment = new Chat_Listings();
					Bundle bundle = new Bundle();
					// UserID must parse as an int; a non-numeric id throws NumberFormatException
					// on the tap.
					bundle.putInt("receiver", Integer.parseInt(my_al.get(position).user_id));
					bundle.putString("not_view_msg_ids", my_al.get(position).not_view_msg_ids);
					bundle.putString("from_f", "messages");
					fragment.setArguments(bundle);
					getActivity().getFragmentManager().beginTransaction()
							.replace(R.id.ll_container, fragment, "chat_listings").commit();
				}
			});

			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;
		default:
			break;
		}
	}

	public void performBack() {
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Home(), "home").commit();
	}

	private class GetConversations extends ServerTask {
		ArrayList<MessageData> al_conversations;

		GetConversations() {
			super(getActivity(), Constants.CHAT_LISTING, "Please wait....",
					"UserID", my_pref.getString("user_id", ""));
		}

		@Override
		void readReply(JSONObject reply) throws JSONException {
			al_conversations = new ArrayList<MessageData>();
			JSONArray root = reply.getJSONArray("response");
			for (int i = 0; i < root.length(); i++) {
				JSONObject j = root.getJSONObject(i);
				MessageData md = new MessageData();
				md.user_id = j.getString("UserID");
				md.name = j.getString("Name");
				md.profile_image = j.getString("ProfileImage");
				md.pic_hide = j.getString("pic_hide");
				// The message text arrives with Java escapes, which unescapeJava turns back; for
				// example, a backslash followed by n becomes a line break.
				md.message = StringEscapeUtils.unescapeJava(j.getString("message"));
				md.add_date = j.getString("adddate");
				// getJSONArray throws when not_view_msg_ids is missing or not an array, which ends
				// the whole parse, not just that entry.
				JSONArray ids = j.getJSONArray("not_view_msg_ids");
				md.unread = ids.length();
				// Chat_Listings marks messages read only when ids are given.
				if (ids.length() > 0) {
					md.not_view_msg_ids = ids.toString();
				}
				al_conversations.add(md);
			}
		}

		@Override
		void onSuccess() {
			// al is replaced only after the whole reply parsed. countUnread runs before
			// implementListView so the first drawing already shows the merged counts.
			al = al_conversations;
			countUnread();
			implementListView();
		}

		/** No conversations yet: the empty list. */
		@Override
		void onRefused() {
			// Only onSuccess replaces al, so it is still the empty list from onCreateView and
			// tv_no_data is shown.
			implementListView();
		}
	}

}
