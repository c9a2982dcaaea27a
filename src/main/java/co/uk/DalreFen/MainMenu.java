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
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.Constants;

/**
 * The menu shown beside the screen. Each entry puts its screen in ll_container under the tag the
 * back chain looks up, then asks the activity to close the menu. Log out ends the session.
 */
public class MainMenu extends Fragment implements View.OnClickListener {

	/**
	 * Implemented by the hosting activity; called after a menu choice to close the menu.
	 */
	public interface ToggleMenu {
		void onToggle();
	}

	/**
	 * A member as the common connection screens hold it.
	 */
	public static class MemberData extends com.cynoro.dalrefen.data.MemberData {
		private static final long serialVersionUID = 1L;
	}

	SharedPreferences my_pref;
	TextView message_count, request_count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_menu, container, false);
		my_pref = getActivity().getSharedPreferences("app_data", 0);

		int[] entries = { R.id.tv_menu_home, R.id.tv_menu_profile, R.id.tv_menu_friends,
				R.id.tv_menu_mingle, R.id.tv_menu_messages, R.id.tv_menu_groups,
				R.id.tv_menu_viewers, R.id.tv_menu_past_feeds, R.id.tv_menu_status,
				R.id.tv_menu_privacy, R.id.tv_menu_faq, R.id.tv_menu_geofeeds,
				R.id.tv_menu_logout };
		for (int i = 0; i < entries.length; i++) {
			view.findViewById(entries[i]).setOnClickListener(this);
		}

		message_count = (TextView) view.findViewById(R.id.tv_message_count);
		request_count = (TextView) view.findViewById(R.id.tv_request_count);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("broadcast_unread_msg_counter");
		filter.addAction("broadcast_request_unviewed_counter");
		getActivity().registerReceiver(counter, filter);
		showCounts();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(counter);
	}

	private BroadcastReceiver counter = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showCounts();
		}
	};

	/**
	 * Unread chats: the newest row of unread_chat_count_table. Requests: the pending requests not
	 * yet viewed.
	 */
	private void showCounts() {
		DbHelper dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("unread_chat_count_table", new String[] { "unread_chat_count" },
				null, null, null, null, "sequence DESC", "1");
		String unread = "0";
		if (c.moveToFirst() && c.getString(0) != null) {
			unread = c.getString(0);
		}
		c.close();
		Cursor c1 = db.query("friend_pending_table", new String[] { "sequence" },
				"friend_view_request=?", new String[] { "N" }, null, null, null);
		int requests = c1.getCount();
		c1.close();
		db.close();

		message_count.setText(unread);
		message_count.setVisibility(unread.equals("0") || unread.length() == 0 ? View.GONE : View.VISIBLE);
		request_count.setText(String.valueOf(requests));
		request_count.setVisibility(requests == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		Fragment fragment = null;
		String tag = null;
		Bundle bundle = new Bundle();

		switch (v.getId()) {
		case R.id.tv_menu_home:
			fragment = new Home();
			tag = "home";
			break;
		case R.id.tv_menu_profile:
			fragment = new GMProfile();
			bundle.putString("from", "home");
			fragment.setArguments(bundle);
			tag = "gm_profile";
			break;
		case R.id.tv_menu_friends:
			fragment = new Friend_List();
			tag = "friend_list";
			break;
		case R.id.tv_menu_mingle:
			fragment = new Mingle_Request();
			tag = "mingle_request";
			break;
		case R.id.tv_menu_messages:
			fragment = new Messages();
			tag = "message";
			break;
		case R.id.tv_menu_groups:
			fragment = new Geo_List();
			bundle.putString("from", "home");
			bundle.putString("friend_id", null);
			fragment.setArguments(bundle);
			tag = "geo_list";
			break;
		case R.id.tv_menu_viewers:
			// No viewer is marked as the recent one when opened from the menu.
			fragment = new Profile_Viewers();
			bundle.putString("friend_id", "");
			fragment.setArguments(bundle);
			tag = "profile_viewers";
			break;
		case R.id.tv_menu_past_feeds:
			fragment = new PastGeoFeeds();
			tag = "past_feeds";
			break;
		case R.id.tv_menu_status:
			fragment = new Update_Status();
			tag = "update_status";
			break;
		case R.id.tv_menu_privacy:
			fragment = new Privacy_Setting();
			tag = "privacy_setting";
			break;
		case R.id.tv_menu_faq:
			fragment = new FAQ();
			tag = "faq";
			break;
		case R.id.tv_menu_geofeeds:
			// The feed needs a place: none is stored before the first location round.
			String place = my_pref.getString("entity_id", "");
			if (place.length() == 0 || place.equalsIgnoreCase("null")) {
				Toast.makeText(getActivity(), "GPS is disabled or You are not in a entity!", Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(getActivity(), TimelineActivity.class));
			}
			((ToggleMenu) getActivity()).onToggle();
			return;
		case R.id.tv_menu_logout:
			new Logout().execute("");
			return;
		default:
			return;
		}

		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, fragment, tag).commit();
		((ToggleMenu) getActivity()).onToggle();
	}

	/**
	 * Tells the server the user logged out; on success clears the signed-in preferences and the
	 * signed-in user's local tables, then opens StartPage.
	 */
	private class Logout extends ServerTask {

		Logout() {
			super(getActivity(), Constants.LOGOUT, "Logging out....",
					"UserID", my_pref.getString("user_id", ""));
		}

		@Override
		void onSuccess() {
			my_pref.edit().clear().commit();

			// Sign-in seeds these tables again, so the old user's rows go now.
			DbHelper dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String[] tables = { "Near_User_Table", "add_friend_table", "add_friend_reply_table",
					"my_group_table", "friend_pending_table", "friend_list_table",
					"friend_group_table", "UnreadChatTable", "unread_chat_count_table" };
			for (int i = 0; i < tables.length; i++) {
				db.delete(tables[i], null, null);
			}
			db.close();

			startActivity(new Intent(getActivity(), StartPage.class));
			getActivity().finish();
		}
	}

}
