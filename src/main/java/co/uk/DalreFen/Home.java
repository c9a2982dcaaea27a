/*
 * Lists the people in Near_User_Table as a grid of pictures and professions, under the place name
 * kept in the app_data preferences. showUsers reads the whole table and sets a new adapter. It
 * runs when the view is built and again on each REFRESH_DATA broadcast while the screen is
 * resumed. Each cell opens Friends_Profile in ll_container with that row's values and from_f
 * "home", so its back builds this screen again.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The people at my current place, as LocationService stored them in Near_User_Table. The list is
 * read again when REFRESH_DATA says the table changed. A tap opens the person's Friends_Profile.
 */
public class Home extends Fragment {

	GridView gv_people;
	TextView no_data, place;
	SharedPreferences my_pref;
	ArrayList<MemberData> al_users;
	ArrayAdapter<MemberData> ad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home, container, false);
		my_pref = getActivity().getSharedPreferences("app_data", 0);

		place = (TextView) view.findViewById(R.id.tv_place);
		gv_people = (GridView) view.findViewById(R.id.gv_people);
		no_data = (TextView) view.findViewById(R.id.tv_no_data);

		showUsers();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver lives only between onResume and onPause. onResume does not call showUsers,
		// so table changes made while paused show only when the view is built again.
		getActivity().registerReceiver(refresh_data, new IntentFilter("REFRESH_DATA"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering must stay paired with the register in onResume; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		getActivity().unregisterReceiver(refresh_data);
	}

	private BroadcastReceiver refresh_data = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUsers();
		}
	};

	private void showUsers() {
		place.setText(my_pref.getString("entity_name", ""));

		al_users = new ArrayList<MemberData>();
		// Opens my_table.db at version 2, as MainMenu and Messages do. The cursor and database are
		// closed before the grid is touched.
		DbHelper dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The column order fixes the indexes read below, from User_ID at 0 to Friend_Status at 12,
		// so adding or moving a column means shifting those getString calls.
		Cursor c = db.query("Near_User_Table", new String[] { "User_ID", "f_reg", "l_reg", "Name",
				"Email", "profession", "profile_pic", "Lat", "Lon", "interest", "user_status",
				"pic_hide", "Friend_Status" }, null, null, null, null, null);
		while (c.moveToNext()) {
			MemberData md = new MemberData();
			md.user_id = c.getString(0);
			md.f_reg = c.getString(1);
			md.l_reg = c.getString(2);
			md.name = c.getString(3);
			md.email = c.getString(4);
			md.profession = c.getString(5);
			md.profile_pic = c.getString(6);
			md.lat = c.getString(7);
			md.lon = c.getString(8);
			md.interest = c.getString(9);
			md.user_status = c.getString(10);
			md.pic_hide = c.getString(11);
			md.friend_status = c.getString(12);
			al_users.add(md);
		}
		c.close();
		db.close();

		// An empty table hides the grid and shows tv_no_data; the adapter is still set, on the
		// empty list.
		if (al_users.size() == 0) {
			gv_people.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		} else {
			gv_people.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
		}
		ad = new MyAdapter(getActivity(), R.layout.home_cell, al_users);
		gv_people.setAdapter(ad);
	}

	/**
	 * One row of Near_User_Table, kept as strings, including the "Y"/"N" flags pic_hide, f_reg and
	 * l_reg.
	 */
	private class MemberData {
		public String user_id, f_reg, l_reg, name, email, profession, profile_pic, lat, lon,
				interest, user_status, pic_hide, friend_status;
	}

	private class MyAdapter extends ArrayAdapter<MemberData> {

		ArrayList<MemberData> my_al;

		public MyAdapter(Context context, int textViewResourceId, ArrayList<MemberData> al) {
			super(context, textViewResourceId, al);
			my_al = al;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.home_cell, null);
			}

			ImageView profile_image = (ImageView) v.findViewById(R.id.iv_friend_pic);
			// An empty profile_pic gives the default picture. Otherwise pic_hide "N" loads the
			// address and "Y" shows the unknown picture. Any other value starts no load, so a
			// recycled cell keeps its earlier picture.
			if (my_al.get(position).profile_pic.isEmpty()) {
				Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
			} else {
				if (my_al.get(position).pic_hide.equals("N")) {
					Picasso.with(getActivity()).load(my_al.get(position).profile_pic).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
				} else if (my_al.get(position).pic_hide.equals("Y")) {
					Picasso.with(getActivity()).load(R.drawable.unknown).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_image);
				}
			}

			TextView tv_designation = (TextView) v.findViewById(R.id.tv_designation);
			tv_designation.setText(my_al.get(position).profession);

			// A new listener is set on every bind, so a recycled cell opens the person now at its
			// position, not the one it was first made for.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MemberData md = my_al.get(position);
					Friends_Profile fragment = new Friends_Profile();
					Bundle bundle = new Bundle();
					bundle.putString("from_f", "home");
					bundle.putString("friend_id", md.user_id);
					bundle.putString("friend_name", md.name);
					bundle.putString("friend_f_reg", md.f_reg);
					bundle.putString("friend_l_reg", md.l_reg);
					bundle.putString("friend_email", md.email);
					bundle.putString("friend_profession", md.profession);
					bundle.putString("friend_pro_image", md.profile_pic);
					bundle.putString("friend_lat", md.lat);
					bundle.putString("friend_lon", md.lon);
					// The query reads no distance or minute, so these go as empty strings;
					// Friends_Profile only stores them.
					bundle.putString("friend_ent_distance", "");
					bundle.putString("friend_dist", "");
					bundle.putString("friend_interest", md.interest);
					bundle.putString("entity_friend_status", md.user_status);
					bundle.putString("entity_friend_pic_hide", md.pic_hide);
					bundle.putString("friend_minute", "");
					bundle.putString("frnd_status", md.friend_status);
					fragment.setArguments(bundle);
					getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment, "friends_profile").commit();
				}
			});

			return v;
		}
	}

}
