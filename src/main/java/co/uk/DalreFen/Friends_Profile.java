package co.uk.DalreFen;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.dalrefen.util.Constants;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.ViewUser;
import com.squareup.picasso.Picasso;

/**
 * Another user's profile, shown from the values its caller put in the arguments. Opening it
 * records the view on the server. From here: a mingle request, chat, common connections and
 * adding the user to one of my groups. Opened from the timeline it sits on top of the timeline in
 * timeline_container_2, and the screens it opens are added on top of it there.
 */
public class Friends_Profile extends Fragment implements View.OnClickListener {

	/**
	 * True while the open profile was reached from the timeline (from_f "timeline").
	 */
	public static boolean fromTimeline;

	SharedPreferences my_pref;
	String from_f, friend_id, friend_name, friend_f_reg, friend_l_reg, friend_email,
			friend_profession, friend_pro_image, friend_lat, friend_lon, friend_ent_distance,
			friend_dist, friend_interest, entity_friend_status, entity_friend_pic_hide,
			friend_minute, frnd_status;
	TextView mingle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friends_profile, container, false);
		my_pref = getActivity().getSharedPreferences("app_data", 0);

		Bundle b = getArguments();
		from_f = b.getString("from_f");
		friend_id = b.getString("friend_id");
		friend_name = b.getString("friend_name");
		friend_f_reg = b.getString("friend_f_reg");
		friend_l_reg = b.getString("friend_l_reg");
		friend_email = b.getString("friend_email");
		friend_profession = b.getString("friend_profession");
		friend_pro_image = b.getString("friend_pro_image");
		friend_lat = b.getString("friend_lat");
		friend_lon = b.getString("friend_lon");
		friend_ent_distance = b.getString("friend_ent_distance");
		friend_dist = b.getString("friend_dist");
		friend_interest = b.getString("friend_interest");
		entity_friend_status = b.getString("entity_friend_status");
		entity_friend_pic_hide = b.getString("entity_friend_pic_hide");
		friend_minute = b.getString("friend_minute");
		frnd_status = b.getString("frnd_status");

		fromTimeline = "timeline".equals(from_f);

		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);

		ImageView profile_image = (ImageView) view.findViewById(R.id.iv_friend_pic);
		if (friend_pro_image.isEmpty()) {
			Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(100)).placeholder(R.drawable.people_icon).resize(200, 200).into(profile_image);
		} else {
			if (entity_friend_pic_hide.equals("N")) {
				Picasso.with(getActivity()).load(friend_pro_image).transform(new RoundedTransformation(100)).placeholder(R.drawable.people_icon).resize(200, 200).into(profile_image);
			} else if (entity_friend_pic_hide.equals("Y")) {
				Picasso.with(getActivity()).load(R.drawable.unknown).transform(new RoundedTransformation(100)).placeholder(R.drawable.people_icon).resize(200, 200).into(profile_image);
			}
		}

		((TextView) view.findViewById(R.id.tv_name)).setText(friend_name);
		((TextView) view.findViewById(R.id.tv_profession)).setText(friend_profession);
		((TextView) view.findViewById(R.id.tv_interest)).setText(friend_interest);
		((TextView) view.findViewById(R.id.tv_status)).setText(entity_friend_status);

		// f_reg / l_reg are "Y" when the user signed in with that network.
		view.findViewById(R.id.tv_facebook).setVisibility("Y".equals(friend_f_reg) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.tv_linkedin).setVisibility("Y".equals(friend_l_reg) ? View.VISIBLE : View.GONE);

		mingle = (TextView) view.findViewById(R.id.tv_mingle);
		mingle.setOnClickListener(this);
		showMingle();

		view.findViewById(R.id.tv_chat).setOnClickListener(this);
		view.findViewById(R.id.tv_common_connection).setOnClickListener(this);
		view.findViewById(R.id.tv_add_group).setOnClickListener(this);

		new ViewUser(getActivity(), friend_id, "Friends_Profile", null, null).execute("");

		return view;
	}

	/**
	 * A mingle request can be made unless the user is already a friend or a request is pending.
	 */
	private void showMingle() {
		if ("friend".equals(frnd_status)) {
			mingle.setText("Friends");
			mingle.setEnabled(false);
		} else if ("pending".equals(frnd_status)) {
			mingle.setText("Pending");
			mingle.setEnabled(false);
		} else {
			mingle.setText("Mingle");
			mingle.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;

		case R.id.tv_mingle:
			if (!"friend".equals(frnd_status) && !"pending".equals(frnd_status)) {
				new AddFriends().execute("");
			}
			break;

		case R.id.tv_chat: {
			Chat_Listings fragment = new Chat_Listings();
			Bundle bundle = new Bundle();
			bundle.putInt("receiver", Integer.parseInt(friend_id));
			bundle.putString("from_f", from_f);
			fragment.setArguments(bundle);
			open(fragment, "chat_listings");
			break;
		}

		case R.id.tv_common_connection: {
			Common_Connection fragment = new Common_Connection();
			Bundle bundle = new Bundle();
			bundle.putString("friend_id", friend_id);
			bundle.putString("from_f", from_f);
			fragment.setArguments(bundle);
			open(fragment, "common_connection");
			break;
		}

		case R.id.tv_add_group: {
			Geo_List fragment = new Geo_List();
			Bundle bundle = new Bundle();
			bundle.putString("from", "friend_profile");
			bundle.putString("friend_id", friend_id);
			bundle.putString("from_f", from_f);
			fragment.setArguments(bundle);
			open(fragment, "geo_list");
			break;
		}

		default:
			break;
		}
	}

	/**
	 * From the timeline the screen goes on top of this one in timeline_container_2, so its own back
	 * (which removes it) shows this profile again. Otherwise it takes ll_container.
	 */
	private void open(Fragment fragment, String tag) {
		if (fromTimeline) {
			getActivity().getFragmentManager().beginTransaction()
					.add(R.id.timeline_container_2, fragment, tag).commit();
		} else {
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, fragment, tag).commit();
		}
	}

	/**
	 * Returns to the screen named by from_f; from the timeline it just closes.
	 */
	public void performBack() {
		if ("timeline".equals(from_f)) {
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
		} else if ("friend_list".equals(from_f)) {
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, new Friend_List(), "friend_list").commit();
		} else if ("mingle_request".equals(from_f)) {
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, new Mingle_Request(), "mingle_request").commit();
		} else if ("profile_viewers".equals(from_f)) {
			Profile_Viewers fragment = new Profile_Viewers();
			Bundle bundle = new Bundle();
			bundle.putString("friend_id", friend_id);
			fragment.setArguments(bundle);
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, fragment, "profile_viewers").commit();
		} else if ("geolist_details".equals(from_f)) {
			Geo_List fragment = new Geo_List();
			Bundle bundle = new Bundle();
			bundle.putString("from", "home");
			bundle.putString("friend_id", null);
			fragment.setArguments(bundle);
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, fragment, "geo_list").commit();
		} else {
			// home, push, common_connection
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, new Home(), "home").commit();
		}
	}

	/**
	 * Sends a mingle (friend) request; on success the request is pending.
	 */
	private class AddFriends extends ServerTask {

		AddFriends() {
			super(getActivity(), Constants.ADD_FRIENDS, "Loading....",
					"UserID", my_pref.getString("user_id", ""), "FriendID", friend_id);
		}

		@Override
		void onSuccess() {
			frnd_status = "pending";
			showMingle();
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

}
