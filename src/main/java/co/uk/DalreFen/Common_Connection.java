/*
 * Shows the connections the signed-in user shares with another user, in two galleries of up to
 * three avatars each, fed by one server call. onCreateView wires the views and starts
 * GetCommonConnection. That task posts both user ids, fills al_users_geo and al_users_fb in the
 * background, then on the UI thread draws round avatars through Picasso or shows a no-data label.
 * Tapping an avatar opens Friends_Profile for that entry, and tapping a list's dot opens
 * Common_Connection_Details with the whole list. Every navigation, including back, picks its
 * container from the from_f argument and the static Friends_Profile.fromTimeline flag.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.MemberData;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments Bundle: friend_id names the other user for the request, and
 * from_f is read again on every navigation. If getArguments() returns null, the fetch ends with
 * flag 6.
 */
public class Common_Connection extends Fragment implements View.OnClickListener {
	/**
	 * friend_pic1 to friend_pic3 show al_users_geo entries 0 to 2, and friend_pic4 to friend_pic6
	 * show al_users_fb entries 0 to 2. dot and dot_fb become visible only when their list holds
	 * more than three entries, and they open the full list.
	 */
	ImageView dot, dot_fb, friend_pic1, friend_pic2, friend_pic3,
			friend_pic4, friend_pic5, friend_pic6;
	/**
	 * Made visible in place of a gallery when its list comes back empty or the server status is
	 * not 1.
	 */
	TextView no_data, no_data_fb;
	/**
	 * geo_mingle_gal and fb_gal wrap the two galleries. friend1 to friend3 wrap the first-list
	 * slots and are hidden as whole rows when that list is short, whereas the second list hides
	 * its ImageViews directly.
	 */
	LinearLayout fb_gal, linkdin_gal, friend1, friend2, friend3,
			geo_mingle_gal;
	
	/**
	 * Assigned by GetCommonConnection in the background and read on the UI thread afterwards. They
	 * stay null until a reply with status 1 arrives, which is why the avatar handlers test for
	 * null before indexing.
	 */
	ArrayList<MemberData> al_users_geo, al_users_fb;
	ArrayAdapter<MemberData> ad, ad_fb;
	/**
	 * Holds the signed-in user's id under user_id; when the key is absent, an empty UserID1 is
	 * sent to the server.
	 */
	SharedPreferences my_pref;

	/**
	 * Empty public constructor, which the framework needs to recreate the fragment; data arrives
	 * through setArguments instead.
	 */
	public Common_Connection() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching, because the FragmentManager adds the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.common_connection, container,
				false);
		// Must be assigned before the task starts, since doInBackground reads user_id from it on
		// the worker thread.
		my_pref = getActivity().getSharedPreferences("app_data",
				Context.MODE_PRIVATE);

		// The back arrow is routed through onClick to performBack.
		ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		//------------------ Advertisement
		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		// Requests from the two devices whose ids sit in string resources are marked as test
		// requests, so those devices receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getResources().getString(R.string.TestDeviceId1))
				.addTestDevice(getResources().getString(R.string.TestDeviceId2)).
				build();

		mAdView.loadAd(adRequest);
		//---------------------------------------
		
		/*---------------------------DALREFEN-----------------------------*/
		geo_mingle_gal = (LinearLayout) view.findViewById(R.id.gal_mingle);

		/*---------------------------FACEBOOK-----------------------------*/
		fb_gal = (LinearLayout) view.findViewById(R.id.gal_facebook);
		// Both dots listen from now on but only appear once the matching list has more than three
		// entries.
		dot = (ImageView) view.findViewById(R.id.iv_dot);
		dot.setOnClickListener(this);
		dot_fb = (ImageView) view.findViewById(R.id.iv_dot_fb);
		dot_fb.setOnClickListener(this);
		// Row containers for the first-list slots; getDetailsGeo hides friend2 and friend3 when
		// fewer entries arrive.
		friend1 = (LinearLayout) view.findViewById(R.id.ll_friend1);
		friend2 = (LinearLayout) view.findViewById(R.id.ll_friend2);
		friend3 = (LinearLayout) view.findViewById(R.id.ll_friend3);
		
		// All six avatars route to onClick, which maps each view id to a fixed list and index.
		friend_pic1 = (ImageView) view.findViewById(R.id.iv_friend_pic1);
		friend_pic1.setOnClickListener(this);
		friend_pic2 = (ImageView) view.findViewById(R.id.iv_friend_pic2);
		friend_pic2.setOnClickListener(this);
		friend_pic3 = (ImageView) view.findViewById(R.id.iv_friend_pic3);
		friend_pic3.setOnClickListener(this);
		
		friend_pic4 = (ImageView) view.findViewById(R.id.iv_friend_pic4);
		friend_pic4.setOnClickListener(this);
		friend_pic5 = (ImageView) view.findViewById(R.id.iv_friend_pic5);
		friend_pic5.setOnClickListener(this);
		friend_pic6 = (ImageView) view.findViewById(R.id.iv_friend_pic6);
		friend_pic6.setOnClickListener(this);
		
		// Both labels are switched on by onPostExecute only for an empty list or a status other
		// than 1.
		no_data = (TextView) view.findViewById(R.id.tv_no_data);
		no_data_fb = (TextView) view.findViewById(R.id.tv_no_data_fb);
		
		/*---------------------GETTING COMMON CONNECTIONS------------------------*/		
		new GetCommonConnection().execute("");
		/*-----------------------------------------------------------------------*/		
		return view;
	}

	/**
	 * Dispatches by view id. Avatar taps build a Friends_Profile argument Bundle from one
	 * MemberData, and dot taps hand a whole list to Common_Connection_Details. Nothing happens
	 * while the static Friends_Profile.fromTimeline is true. When this fragment was opened with
	 * from_f "timeline" (any case), it removes itself and puts the target in timeline_container_2;
	 * otherwise the target replaces the content of ll_container.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/*----------------------------------FIRST CONNECTION IN DALREFEN ARRAY----------------------------*/
		case R.id.iv_friend_pic1:
			// Index 0 of al_users_geo backs friend_pic1; the null check covers taps made before a
			// successful fetch.
			if(!Friends_Profile.fromTimeline && al_users_geo != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			// Tells Friends_Profile where it was opened from. Keys this screen has no data for
			// (email, lat, lon, both distances and minute) go out as empty strings.
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_geo.get(0).UserID);
				data.putString("friend_name", al_users_geo.get(0).Name);
				data.putString("friend_f_reg", al_users_geo.get(0).F_reg);
				data.putString("friend_l_reg", al_users_geo.get(0).L_reg);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_geo.get(0).profession
				);			
				data.putString("friend_pro_image",
						al_users_geo.get(0).ProfileImage);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_geo.get(0).interest);
				// user_status travels as entity_friend_status and friend_status as frnd_status;
				// the two keys differ only in which source field they carry.
				data.putString("entity_friend_status",
						al_users_geo.get(0).user_status);
				data.putString("entity_friend_pic_hide",
						al_users_geo.get(0).pic_hide
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_geo.get(0).friend_status);
							
			fp.setArguments(data);
			// The decision uses this fragment's own from_f argument, not the Bundle just built. A
			// missing key defaults to empty and takes the else branch.
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				// Two commits run in sequence: this fragment leaves first, then the profile takes
				// timeline_container_2 under the tag friends_profile.
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				// replace removes whatever fragments ll_container holds and adds the profile under
				// the tag friends_profile.
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			}
			}
			break;

		/*-------------------------SECOND CONNECTION IN DALREFEN ARRAY----------------------------*/
		case R.id.iv_friend_pic2:
			// Same steps as friend_pic1, reading index 1 of al_users_geo.
			if(!Friends_Profile.fromTimeline && al_users_geo != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_geo.get(1).UserID);
				data.putString("friend_name", al_users_geo.get(1).Name);
				data.putString("friend_f_reg", al_users_geo.get(1).F_reg);
				data.putString("friend_l_reg", al_users_geo.get(1).L_reg);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_geo.get(1).profession
				);			
				data.putString("friend_pro_image",
						al_users_geo.get(1).ProfileImage);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_geo.get(1).interest);
				data.putString("entity_friend_status",
						al_users_geo.get(1).user_status);
				data.putString("entity_friend_pic_hide",
						al_users_geo.get(1).pic_hide
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_geo.get(1).friend_status);
			
			fp.setArguments(data);
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			}
			
			}
			break;

		/*-------------------------THIRD CONNECTION IN DALREFEN ARRAY----------------------------*/
		case R.id.iv_friend_pic3:
			// Same steps again, reading index 2 of al_users_geo.
			if(!Friends_Profile.fromTimeline && al_users_geo != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_geo.get(2).UserID);
				data.putString("friend_name", al_users_geo.get(2).Name);
				data.putString("friend_f_reg", al_users_geo.get(2).F_reg);
				data.putString("friend_l_reg", al_users_geo.get(2).L_reg);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_geo.get(2).profession
				);			
				data.putString("friend_pro_image",
						al_users_geo.get(2).ProfileImage);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_geo.get(2).interest);
				data.putString("entity_friend_status",
						al_users_geo.get(2).user_status);
				data.putString("entity_friend_pic_hide",
						al_users_geo.get(2).pic_hide
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_geo.get(2).friend_status);
			fp.setArguments(data);
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			
			}
			}
			break;
			
		/*-------------------------GOTO DALREFEN DETAILS----------------------------*/
		case R.id.iv_dot:
			// The dot passes on the viewed user's friend_id and the whole first list as a
			// Serializable under temp1, so the details screen can show entries beyond the first
			// three.
			if(!Friends_Profile.fromTimeline)
			{
				Common_Connection_Details ccd = new Common_Connection_Details();
			Bundle data = new Bundle();
			data.putString("friend_id", getArguments().getString("friend_id"));
			data.putSerializable("temp1", al_users_geo);
			ccd.setArguments(data);
			// Container choice matches the avatar taps, under the tag common_connection_details.
			if(getArguments().getString("from_f", "").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction().replace(R.id.timeline_container_2, ccd, "common_connection_details")
					.commit();
				
			}
			else{
				// Outside the timeline flow, the details screen replaces ll_container's content.
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, ccd,
								"common_connection_details").commit();
			}
			}
			break;
		
		/*---------------------------FIRST CONNECTION IN FACEBOOK ARRAY----------------------------*/
		case R.id.iv_friend_pic4:
			// The second list reads the _fb copies of each field; the parse loop fills these with
			// the same values as the plain fields.
			if(!Friends_Profile.fromTimeline && al_users_fb != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_fb.get(0).UserID_fb);
				data.putString("friend_name", al_users_fb.get(0).Name_fb);
				data.putString("friend_f_reg", al_users_fb.get(0).F_reg_fb);
				data.putString("friend_l_reg", al_users_fb.get(0).L_reg_fb);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_fb.get(0).profession_fb
				);			
				data.putString("friend_pro_image",
						al_users_fb.get(0).ProfileImage_fb);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_fb.get(0).interest_fb);
				data.putString("entity_friend_status",
						al_users_fb.get(0).user_status_fb);
				data.putString("entity_friend_pic_hide",
						al_users_fb.get(0).pic_hide_fb
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_fb.get(0).friend_status_fb);
			fp.setArguments(data);
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			}
			}
			break;

		/*-------------------------SECOND CONNECTION IN FACEBOOKL ARRAY----------------------------*/
		case R.id.iv_friend_pic5:
			// Index 1 of al_users_fb, otherwise as friend_pic4.
			if(!Friends_Profile.fromTimeline && al_users_fb != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_fb.get(1).UserID_fb);
				data.putString("friend_name", al_users_fb.get(1).Name_fb);
				data.putString("friend_f_reg", al_users_fb.get(1).F_reg_fb);
				data.putString("friend_l_reg", al_users_fb.get(1).L_reg_fb);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_fb.get(1).profession_fb
				);			
				data.putString("friend_pro_image",
						al_users_fb.get(1).ProfileImage_fb);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_fb.get(1).interest_fb);
				data.putString("entity_friend_status",
						al_users_fb.get(1).user_status_fb);
				data.putString("entity_friend_pic_hide",
						al_users_fb.get(1).pic_hide_fb
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_fb.get(1).friend_status_fb);
			fp.setArguments(data);
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			}
			}
			break;

		/*-------------------------THIRD CONNECTION IN FACEBOOK ARRAY----------------------------*/
		case R.id.iv_friend_pic6:
			// Index 2 of al_users_fb, otherwise as friend_pic4.
			if(!Friends_Profile.fromTimeline && al_users_fb != null)
			{
			
			Friends_Profile fp=new Friends_Profile();
							
			Bundle data=new Bundle();
			data.putString("from_f", "common_connection");
				data.putString("friend_id", al_users_fb.get(2).UserID_fb);
				data.putString("friend_name", al_users_fb.get(2).Name_fb);
				data.putString("friend_f_reg", al_users_fb.get(2).F_reg_fb);
				data.putString("friend_l_reg", al_users_fb.get(2).L_reg_fb);
				data.putString("friend_email", "");				
				data.putString(
						"friend_profession",
						al_users_fb.get(2).profession_fb
				);			
				data.putString("friend_pro_image",
						al_users_fb.get(2).ProfileImage_fb);
				data.putString("friend_lat", "");
				data.putString("friend_lon", "");
				data.putString(
						"friend_ent_distance",
						"");
				data.putString("friend_dist", "");
				data.putString("friend_interest",
						al_users_fb.get(2).interest_fb);
				data.putString("entity_friend_status",
						al_users_fb.get(2).user_status_fb);
				data.putString("entity_friend_pic_hide",
						al_users_fb.get(2).pic_hide_fb
				);
				data.putString("friend_minute", ""
						);
				data.putString("frnd_status",
						al_users_fb.get(2).friend_status_fb);
			fp.setArguments(data);
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, fp, "friends_profile")
						.commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();
			}			
			
			}
			break;
			
		/*-------------------------GOTO FACEBOOK DETAILS----------------------------*/
		case R.id.iv_dot_fb:
			// Same as iv_dot, but al_users_fb goes under temp1.
			if(!Friends_Profile.fromTimeline)
			{
				Common_Connection_Details ccd = new Common_Connection_Details();
			Bundle data = new Bundle();
			data.putString("friend_id", getArguments().getString("friend_id"));
			data.putSerializable("temp1", al_users_fb);
			ccd.setArguments(data);
			if(getArguments().getString("from_f", "").equalsIgnoreCase("timeline"))
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.timeline_container_2, ccd,
								"common_connection_details").commit();
				
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, ccd,
								"common_connection_details").commit();
			}
			}
			break;

		case R.id.iv_back:
			performBack();
			break;
		default:
			break;
		}

	}
	/**
	 * Leaves this screen. Only when from_f is timeline and Friends_Profile.fromTimeline is also
	 * set does it simply remove itself, uncovering what lies beneath. Every other case, including
	 * from_f timeline with the flag false, replaces ll_container with a new Home.
	 */
	public void performBack()
	{
		if(getArguments().getString("from_f","").equalsIgnoreCase("timeline") &&
				Friends_Profile.fromTimeline)
		{
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			
			
		}
		else
		{
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Home(), "home").commit();
		}
	
	}
	/**
	 * Fetches common connections off the UI thread. status_flag carries the outcome from
	 * doInBackground to onPostExecute: 1 means no network, 2 lists built, 3 I/O failure, 4
	 * malformed JSON, 5 server status other than 1, and 6 a null met on the way. The lists are
	 * outer fields, so the click handlers see them once assigned.
	 */
	private class GetCommonConnection extends AsyncTask<String, Void, Void> {
		/**
		 * reply is the raw response body; status and message are read from its top level.
		 */
		String reply, message;
		int status;
		int status_flag;

		/**
		 * Shown before the request and dismissed first in onPostExecute; doInBackground also
		 * borrows its context to reach the connectivity service.
		 */
		ProgressDialog pd;

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("Please wait....");
			pd.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			ConnectivityManager cm = (ConnectivityManager) pd.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active. The resulting
			// NullPointerException is caught and mapped to flag 1, the same outcome as a network
			// that is present but not connecting.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = false; // Check if user is connected to
											// internet or not
			try {
				isConnected = activeNetwork.isConnectedOrConnecting();
			} catch (NullPointerException e) {
				status_flag = 1;
			}
			if (isConnected) {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject jo = new JSONObject();
				try {
					// The body is one form field, requestParam, holding JSON such as
					// {"UserID1":"12","UserID2":"34"}. UserID1 is the stored user_id and UserID2
					// is the friend_id argument.
					jo.put("UserID1", my_pref.getString("user_id", ""));
					jo.put("UserID2", getArguments().getString("friend_id"));
					params.put("requestParam", jo.toString());
					// PostData performs the blocking request on this worker thread; an IOException
					// from it becomes flag 3.
					reply = new PostData().post(
							"https://app-server.example/app/wscontroller/CommonFriends",
							params);
					
					// The top level must hold an integer status and a string message. A missing
					// key or non-JSON text throws JSONException, which gives flag 4.
					JSONObject js = new JSONObject(reply);
					status = js.getInt("status");
					message = js.getString("message");					
					// The lists are created only on status 1, so on any other status they keep
					// their earlier value, which is null on first load.
					if (status == 1) {
						al_users_geo = new ArrayList<MemberData>();
						al_users_fb = new ArrayList<MemberData>();
						
						// Both arrays must be present. If either is missing, parsing aborts with
						// flag 4 after the lists have already been created.
						JSONArray root_dalrefen = js.getJSONArray("dalrefen_frnd");
						JSONArray root_fb = js.getJSONArray("fcb_frnd");

						// Each entry must carry every key read below, with group_details as an
						// array; one missing key aborts the whole parse. Order is kept, so entry 0
						// lands in the first slot.
						for (int i = 0; i < root_dalrefen.length(); i++) {
							JSONObject j = root_dalrefen.getJSONObject(i);
							MemberData md = new MemberData();							
							md.UserID = j.getString("UserID");
							md.Name = j.getString("Name");
							md.pic_hide = j.getString("pic_hide");
							
							md.ProfileImage = j.getString("ProfileImage");
							md.F_reg = j.getString("f_reg");
							md.L_reg = j.getString("l_reg");
							md.interest = j.getString("interest");
							md.profession = j.getString("profession");
							md.friend_status = j.getString("frnd_status");
							md.user_status = j.getString("user_status");
							md.log_type = j.getString("log_type");
							// group_details is stored as the raw JSONArray, not split into
							// objects.
							md.group_details = j.getJSONArray("group_details");
							al_users_geo.add(md);
						}
						
						for (int i = 0; i < root_fb.length(); i++) {
							JSONObject j = root_fb.getJSONObject(i);
							MemberData md = new MemberData();							
							// Chained assignment writes each value into both the _fb field and the
							// plain field, so the entry reads the same either way. log_type and
							// group_details go only into their _fb fields.
							md.UserID_fb = md.UserID = j.getString("UserID");
							md.Name_fb = md.Name = j.getString("Name");
							md.pic_hide_fb = md.pic_hide = j.getString("pic_hide");
							
							md.ProfileImage_fb = md.ProfileImage = j.getString("ProfileImage");
							md.F_reg_fb = md.F_reg = j.getString("f_reg");
							md.L_reg_fb = md.L_reg = j.getString("l_reg");
							md.interest_fb = md.interest = j.getString("interest");
							md.profession_fb = md.profession = j.getString("profession");
							md.friend_status_fb = md.friend_status = j.getString("frnd_status");
							md.user_status_fb = md.user_status = j.getString("user_status");
							md.log_type_fb = j.getString("log_type");
							md.group_details_fb = j.getJSONArray("group_details");
							al_users_fb.add(md);
						}
						// Reached only when both loops finish without throwing.
						status_flag = 2;
					} else {
						status_flag = 5;
					}
				} catch (IOException e) {
					// On any error flag, the lists may hold a partial parse, but onPostExecute
					// draws nothing unless the flag is 2.
					status_flag = 3;
					e.printStackTrace();
				} catch (JSONException e) {
					status_flag = 4;
					e.printStackTrace();
				}catch (NullPointerException e) 
				{
					// A null met during the request or the parse, such as absent arguments, gives
					// flag 6.
					status_flag = 6;
				}
			} else {
				// The connectivity check reported no usable connection.
				status_flag = 1;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Dismissing first means the dialog goes away on every outcome, including the early
			// return below.
			pd.dismiss();
			// the screen was left while loading: nothing is left to show the result on
			if (getActivity() == null) {
				return;
			}
			// Each list is judged on its own, so one may draw while the other shows its label.
			// Example: 0 first-list entries and 4 second-list entries hides geo_mingle_gal, shows
			// no_data, and draws three second-list avatars plus dot_fb.
			if (status_flag == 2) {
				// al_users_geo is non-null here, because flag 2 is set only after both lists were
				// assigned.
				if (al_users_geo.size() > 0) 
				{					
					getDetailsGeo();					
				} 
				else
				{
						geo_mingle_gal.setVisibility(View.GONE);
						no_data.setVisibility(View.VISIBLE);
				}
				
				if (al_users_fb.size() > 0) {					
					getDetailsGeo_Fb();
				} else {
					// With no second-list entries, fb_gal collapses and no_data_fb takes its
					// place.
					fb_gal.setVisibility(View.GONE);
					no_data_fb.setVisibility(View.VISIBLE);
				}
			}
			else if (status_flag == 3) {
				// Error flags 3, 4, 6 and 1 each show a one-button dialog with an empty listener.
				// The button's default dismissal closes it, and the galleries stay as the layout
				// set them.
				new AlertDialog.Builder(getActivity())
						.setMessage("Connection error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
			else if (status_flag == 4) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Server error. Please try later.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}
			else if (status_flag == 5) 
			{
				// A status other than 1 is treated as no connections in either list.
				geo_mingle_gal.setVisibility(View.GONE);
				fb_gal.setVisibility(View.GONE);
				no_data.setVisibility(View.VISIBLE);
				no_data_fb.setVisibility(View.VISIBLE);
			}
			else if (status_flag == 6) 
			{
				// Flag 6: a null was met during the request or parse.
				new AlertDialog.Builder(getActivity())
				.setMessage(
						"No data received. Please try later.")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						}).show();
			}
			else if (status_flag == 1) 
			{
				// Flag 1: no network, whether info was absent or not connecting.
				new AlertDialog.Builder(getActivity())
				.setMessage("Internet connection not available !")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						}).show();
			}
		}
		
		/*---------------------------FACEBOOK-----------------------------*/		
		
		private void getDetailsGeo_Fb()
		{
			// Fills friend_pic4 to friend_pic6 from al_users_fb by count: 1 hides pic5 and pic6, 2
			// hides pic6, 3 fills every slot, and more than 3 also shows dot_fb. Each slot picks
			// its image the same way. An empty ProfileImage_fb gives the user drawable,
			// pic_hide_fb "N" loads the URL, "Y" gives the unknown drawable, and any other value
			// loads nothing. It is called only with a non-empty list and leaves fb_gal's
			// visibility as the layout has it.
			if(al_users_fb.size()==1)
			{
				// The empty-URL test comes first, so an entry with no image gets the default
				// drawable whatever pic_hide_fb says.
				if(al_users_fb.get(0).ProfileImage_fb.isEmpty())
				{
					// Every load is resized to 100 by 100 pixels and then cropped by
					// RoundedTransformation(50), with friend_pic shown until the load completes.
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.friend_pic)
					.resize(100, 100)
					.into(friend_pic4);
				}
				else if (al_users_fb.get(0).pic_hide_fb.equals("N")) {
					// Picasso fetches the URL asynchronously and sets the bitmap on the main
					// thread when it arrives.
					Picasso.with(getActivity())
							.load(al_users_fb.get(0).ProfileImage_fb)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.friend_pic)
							.resize(100, 100 )
							.into(friend_pic4);
				}
				else if (al_users_fb.get(0).pic_hide_fb.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.friend_pic)
							.resize(100, 100 )
							.into(friend_pic4);
				}
				// Unused slots are hidden as single ImageViews, unlike the first list, which hides
				// whole rows.
				friend_pic5.setVisibility(View.GONE);
				friend_pic6.setVisibility(View.GONE);
			}
		else if(al_users_fb.size()==2)
		{
			// Two entries: the same three-way choice for slots 4 and 5.
			if(al_users_fb.get(0).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(0).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			
			// The second entry gets its own independent choice; its pic_hide_fb is not tied to the
			// first entry's.
			if(al_users_fb.get(1).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(1).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			
			friend_pic6.setVisibility(View.GONE);
		}
		else if(al_users_fb.size()==3)
		{
			// Three entries fill every slot, and no dot appears since nothing further remains to
			// list.
			if(al_users_fb.get(0).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(0).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			
			if(al_users_fb.get(1).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(1).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			
			if(al_users_fb.get(2).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic6);
			}
			else if (al_users_fb.get(2).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(2).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic6);
			}
			else if (al_users_fb.get(2).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic6);
			}
		}
		
		else if(al_users_fb.size()>3)
		{			
			// More than three: the first three are drawn, and the rest are reachable only through
			// dot_fb.
			if(al_users_fb.get(0).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(0).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			else if (al_users_fb.get(0).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic4);
			}
			
			if(al_users_fb.get(1).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(1).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			else if (al_users_fb.get(1).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic5);
			}
			
			if(al_users_fb.get(2).ProfileImage_fb.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder(R.drawable.friend_pic)
				.resize(100, 100)
				.into(friend_pic6);
			}
			else if (al_users_fb.get(2).pic_hide_fb.equals("N")) {
				Picasso.with(getActivity())
						.load(al_users_fb.get(2).ProfileImage_fb)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic6);
			}
			else if (al_users_fb.get(2).pic_hide_fb.equals("Y")) {

				Picasso.with(getActivity())
						.load(R.drawable.unknown)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.friend_pic)
						.resize(100, 100 )
						.into(friend_pic6);
			}
			// Example: 5 entries draw indices 0 to 2 and make dot_fb visible; tapping it passes
			// all 5 on.
			dot_fb.setVisibility(View.VISIBLE);
		}
	}		
		/*---------------------------DALREFEN-----------------------------*/		
		
		private void getDetailsGeo()
		{
			// Mirrors getDetailsGeo_Fb for al_users_geo into friend_pic1 to friend_pic3, with
			// three differences. It makes geo_mingle_gal visible first, hides the friend2 and
			// friend3 rows instead of single images, and uses people_icon as the placeholder.
			geo_mingle_gal.setVisibility(View.VISIBLE);
			if(al_users_geo.size()==1)
			{
				// When pic_hide is neither "N" nor "Y", no load is issued and the slot keeps
				// whatever the layout set.
				if(al_users_geo.get(0).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(0).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				// One entry: rows 2 and 3 go away.
				friend2.setVisibility(View.GONE);
				friend3.setVisibility(View.GONE);
			}
			else if(al_users_geo.size()==2)
			{
				if(al_users_geo.get(0).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(0).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				
				// The second entry is decided on its own fields, into friend_pic2.
				if(al_users_geo.get(1).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(1).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				// Two entries: only row 3 goes away.
				friend3.setVisibility(View.GONE);
			}
			else if(al_users_geo.size()==3)
			{
				// Three entries: every row stays, and no dot appears.
				if(al_users_geo.get(0).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(0).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				
				if(al_users_geo.get(1).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(1).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				
				// The third entry lands in friend_pic3, the last visible slot.
				if(al_users_geo.get(2).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic3);
				}
				else if (al_users_geo.get(2).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(2).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic3);
				}
				else if (al_users_geo.get(2).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic3);
				}
			}
			
			else if(al_users_geo.size()>3)
			{				
				// More than three: the first three show, and the remainder is reached through dot.
				if(al_users_geo.get(0).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(0).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				else if (al_users_geo.get(0).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic1);
				}
				
				if(al_users_geo.get(1).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(1).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				else if (al_users_geo.get(1).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic2);
				}
				
				if(al_users_geo.get(2).ProfileImage.isEmpty())
				{
					Picasso.with(getActivity())
					.load(R.drawable.user)
					.transform(new RoundedTransformation(50))
					.placeholder(R.drawable.people_icon)
					.resize(100, 100)
					.into(friend_pic3);
				}
				else if (al_users_geo.get(2).pic_hide.equals("N")) {
					Picasso.with(getActivity())
							.load(al_users_geo.get(2).ProfileImage)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic3);
				}
				else if (al_users_geo.get(2).pic_hide.equals("Y")) {

					Picasso.with(getActivity())
							.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100 )
							.into(friend_pic3);
				}
				// dot opens Common_Connection_Details with the full al_users_geo list, not just
				// the three shown.
				dot.setVisibility(View.VISIBLE);
			}
		}
	}
}
