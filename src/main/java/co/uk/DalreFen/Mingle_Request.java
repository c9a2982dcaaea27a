/*
 * Shows the pending mingle requests stored in the local friend_pending_table as a list, and lets
 * the user accept, reject or open each one. onCreateView reads every pending row into al_users and
 * binds it through MyAdapter. Each row's buttons start Reply_to_Friend_Request, which posts the
 * reply, updates the local tables and then removes the row. Tapping a row starts GetUserDetails,
 * which fetches the profile, stores its groups and replaces the container with Friends_Profile.
 * Both tasks share the fragment's db, dbHelper, al_users and ad fields, so they rely on
 * onCreateView having opened db and set the adapter.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.EntityData;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.SignInProcess;
import com.cynoro.dalrefen.util.ViewUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener so the back image is routed through onClick below.
 */
public class Mingle_Request extends Fragment implements View.OnClickListener{

	private static final String TAG = Mingle_Request.class.getSimpleName();
	/**
	 * Holds the rows still flagged friend_view_request = 'N'; it is read in onCreateView to
	 * collect the senders' ids.
	 */
	Cursor c_unviewed;	
	SQLiteDatabase db;
	/**
	 * animation1 slides the sticky title up by twice its own height and animation2 slides it down
	 * from there into place; both keep their end position because fill-after is set.
	 */
	TranslateAnimation animation1;
	TranslateAnimation animation2;

	/**
	 * Backing list of the adapter; Reply_to_Friend_Request removes from it by row position, so its
	 * order must match the rows shown.
	 */
	ArrayList<MemberData> al_users;
	Cursor c;	
	private ListView mListView;
	ArrayAdapter<MemberData> ad;
	DbHelper dbHelper;
	/**
	 * Set in the background by an accepted reply to the new friend's UserID1, and read afterwards
	 * in onPostExecute to open that profile.
	 */
	String friend_id_details;
	TextView sticky;
	/**
	 * Tracks whether the sticky title is on screen, so each slide animation starts once per change
	 * rather than on every scroll callback.
	 */
	boolean is_shown;
	LinearLayout no_data;
	SharedPreferences my_pref;
	/**
	 * Progress dialog shared with Reply_to_Friend_Request; GetUserDetails uses its own.
	 */
	ProgressDialog pd;



	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.mingle_request_listing, container, false);
		
		my_pref=getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
	
		// The two test device ids come from string resources, so those devices receive test ads
		// instead of live ones.
		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(getResources().getString(R.string.TestDeviceId1))
		.addTestDevice(getResources().getString(R.string.TestDeviceId2))
		.build();
		mAdView.loadAd(adRequest);
		
		al_users = new ArrayList<MemberData>();
		ImageView back=(ImageView) view.findViewById(R.id.iv_back);
	    back.setOnClickListener(this);
		
		
		mListView = (ListView) view.findViewById(R.id.lv_mingle_list);
		
		// The header row carries the same title as the sticky view; while the header is visible
		// the sticky copy stays hidden.
		LayoutInflater header_inflater = LayoutInflater.from(getActivity());
		ViewGroup header = (ViewGroup)header_inflater.inflate(R.layout.header, mListView, false);
		TextView header_title=(TextView) header.findViewById(R.id.sticky);
		header_title.setText("MINGLE REQUEST");
		mListView.addHeaderView(header);	
		
		sticky=(TextView) view.findViewById(R.id.head);
		sticky.setText("MINGLE REQUEST");
		no_data=(LinearLayout) view.findViewById(R.id.lv_no_data);
		
		animation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -2.00f);
		animation1.setDuration(500);
		animation1.setFillAfter(true);
		animation1.setInterpolator(new DecelerateInterpolator());

		animation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -2.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		animation2.setDuration(500);
		animation2.setFillAfter(true);
		animation2.setInterpolator(new DecelerateInterpolator());

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.v(TAG, "onScrollStateChanged: " + scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.v(TAG, "onScroll: firstVisibleItem: " + firstVisibleItem + " visibleItemCount: "
						+ visibleItemCount + " totalItemCount: " + totalItemCount);

				// firstVisibleItem counts the header row, so 0 means the header is still visible
				// and the sticky title is hidden; any larger value means the header scrolled off
				// and the title is shown. Example: scrolling from item 0 to item 1 flips is_shown
				// to true and runs animation2 once; items 2, 3 and onward do nothing until the
				// list is back at 0.
				if (firstVisibleItem == 0) {
					if (is_shown) {
						sticky.setVisibility(View.GONE);
						sticky.startAnimation(animation1);
						is_shown = false;
					}
				} else {
					if (!is_shown) {	
						sticky.setVisibility(View.VISIBLE);
						sticky.startAnimation(animation2);
						is_shown = true;
					}
				}

			}
		});
		
		
		// db stays open as a field because Reply_to_Friend_Request later deletes through it; both
		// tasks open the same my_table.db at version 2.
		dbHelper=new DbHelper(getActivity(), "my_table.db", null, 2);
		db=dbHelper.getReadableDatabase();
		// The getString indexes below follow this projection order: 1 friend_id, 2
		// friend_req_from_id, 3 friend_req_from, 4 friend_pic, 5 friend_add_date, 6
		// friend_pic_hide, 7 friend_view_request. Reordering the array would shift every index.
		c=db.query("friend_pending_table", new String[]{"sequence","friend_id","friend_req_from_id","friend_req_from","friend_pic","friend_add_date","friend_pic_hide","friend_view_request"}, null, null, null, null, null);
		while(c.moveToNext())
		{	
			System.out.println("data base query "+c.getString(2));

			MemberData md=new MemberData();
			md.friend_id=c.getString(1);
			md.friend_req_from_id=c.getString(2);
			md.friend_req_from=c.getString(3);
			md.friend_pic=c.getString(4);
			md.friend_add_date=c.getString(5);
			md.friend_pic_hide=c.getString(6);
			md.friend_view=c.getString(7);
			al_users.add(md);

		}

		c.close();

		// An empty table shows the no-data layout instead of the list, and no adapter is set.
		if (al_users.size()==0) {
			mListView.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		}
		else
		{
			mListView.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			implementListView(al_users);
		}
		// Collects the trimmed sender ids of requests not yet marked viewed and hands them, tagged
		// "Mingle_Request", to a ViewUser task. This runs on every view creation, even when the
		// list is empty.
		ArrayList<String> unviewed_ids=new ArrayList<String>();
		c_unviewed=db.query("friend_pending_table", new String[]{"sequence","friend_id","friend_req_from_id"},
				"friend_view_request = 'N'", null, null, null, null);
		System.out.println("count id"+c_unviewed.getCount());
		while (c_unviewed.moveToNext()) {
			System.out.println("count id"+c_unviewed.getString(1));
			System.out.println("count frnd_req from"+c_unviewed.getString(2));
			unviewed_ids.add(c_unviewed.getString(2).trim());
		}
		ViewUser view_user=new ViewUser(getActivity(), null , "Mingle_Request",unviewed_ids,null);
		view_user.execute("");

		return view;
	}

	/**
	 * Binds the given list itself, so later changes to al_users reach the ListView once
	 * notifyDataSetChanged is called.
	 */
	private void implementListView(ArrayList<MemberData> users) {
		ad=new MyAdapter(getActivity(), R.layout.mingle_request_listing_cell, users);
		mListView.setAdapter(ad);
		ad.notifyDataSetChanged();
		mListView.setTextFilterEnabled(true);
	}
	/**
	 * One pending request row holding the table columns as strings; friend_view mirrors
	 * friend_view_request, and friend_pic_hide is compared against "N" and "Y" by the adapter.
	 */
	private class MemberData {

		public String friend_id;
		public String friend_pic_hide;
		public String friend_pic;
		public String friend_req_from;
		public String friend_req_from_id;
		public String friend_add_date;
		public String friend_view;

	}



	private class MyAdapter extends ArrayAdapter<MemberData>
	{
		/**
		 * Same list object as al_users, so removals made there are seen here.
		 */
		ArrayList<MemberData> my_al;
		public MyAdapter(Context context, int textViewResourceId,ArrayList<MemberData> al) 
		{
			super(context, textViewResourceId, al);
			my_al = al;
		}

		/**
		 * Reuses convertView when given and rebinds the picture, the name and three click handlers
		 * each time. The handlers capture position, which indexes my_al directly because this
		 * adapter does not count the ListView header row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) 
		{

			View v = convertView;

			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.mingle_request_listing_cell, null);
			}
			ImageView profile_pic = (ImageView) v.findViewById(R.id.iv_profile_pic);
			// A null or empty friend_pic shows the default user image. Otherwise pic_hide "N"
			// loads the URL and "Y" shows the unknown image, both made round and resized to 100 by
			// 100. Any other pic_hide value starts no load.
			if(my_al.get(position).friend_pic!=null)
			{
				if(my_al.get(position).friend_pic.length()==0)		
				{
					Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);			
				}
				else
				{
					if(my_al.get(position).friend_pic_hide.equals("N"))
					{
						Picasso.with(getActivity()).load(my_al.get(position).friend_pic).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);
					}
					else if(my_al.get(position).friend_pic_hide.equals("Y"))
					{
						Picasso.with(getActivity()).load(R.drawable.unknown).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);			
					}
				}
			}
			else
			{
				Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);			
			}
			TextView name=(TextView) v.findViewById(R.id.tv_name);
			name.setText(my_al.get(position).friend_req_from);
			
			
			TextView accept=(TextView) v.findViewById(R.id.tv_accept);
			accept.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {	
					
					System.out.print("friend id 1"+my_al.get(position).friend_id);
					System.out.print("friend id 1"+"position" +position);
					
					// Accept sends "accepted" with this row's friend_id column and passes position
					// so the row can be removed afterwards; the sender's friend_req_from_id is
					// only used to open the profile.
					Reply_to_Friend_Request accept_reply=new Reply_to_Friend_Request(getActivity(),my_al.get(position).friend_id,position,"accepted",null);
					accept_reply.execute("");
					
				}
			});
			
			
			
			TextView not_now=(TextView) v.findViewById(R.id.tv_not_now);
			not_now.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					// Same request as accept but with "rejected", which only deletes the pending
					// row.
					Reply_to_Friend_Request rej=new Reply_to_Friend_Request(getActivity(),my_al.get(position).friend_id,position,"rejected",null);
					rej.execute("");	
				}
			});
			
			
			
			v.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Tapping the row opens the sender's profile with type "pending", which
					// GetUserDetails turns into frnd_status "pending".
					GetUserDetails details_task=new GetUserDetails(getActivity(),my_al.get(position).friend_req_from_id,"pending",null);
					details_task.execute("");
				}
			});
			
			return v;
		}

	}
	
	// Sends the accept/reject reply for a friend request
	public class Reply_to_Friend_Request  extends AsyncTask<String, Void, Void>
	{

		String reply;
		/**
		 * Outcome code read in onPostExecute: 1 no active network, 2 reply stored locally, 3 I/O
		 * failure, 4 bad or missing JSON, 6 null value; only 2 changes the screen.
		 */
		int status_flag;
		private SignInProcess.OnTaskCompleted listener;
		JSONObject user_details;
		Context my_con;
		String friend_id;
		String reply_msg;
		int position;
		String status;	
		String message;
		ContentValues cv;
		EntityData al;
		ArrayList<EntityData> al_entity_data;
		int x;
		ArrayList<Float> arrayList;
		float min;
		int id;
		double lat;
		double lon;
		SharedPreferences my_pref;

		public Reply_to_Friend_Request(Context con,String f_id, int position,String reply_str,SignInProcess.OnTaskCompleted listener2) {

			my_con=con;
			listener=listener2;
			friend_id=f_id;
			reply_msg=reply_str;
			this.position=position;

			my_pref=my_con.getSharedPreferences("app_data", Context.MODE_PRIVATE);

		}

		@Override
		public void onPreExecute() 
		{
			// Shows the fragment-wide pd, which onPostExecute dismisses; touching outside does not
			// cancel it.
			pd=new ProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("Please wait....");
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params1) 
		{
			ConnectivityManager connect=(ConnectivityManager) my_con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getActiveNetworkInfo();

			boolean isConnected=false;

			// getActiveNetworkInfo returns null when no network is active; the resulting
			// NullPointerException is caught to set flag 1 and skip the request.
			try
			{
				isConnected=info.isConnectedOrConnecting();
			}
			catch(NullPointerException e)
			{
				status_flag=1;
			}

			if(isConnected)
			{
				Map<String, String>params=new HashMap<String, String>();
				JSONObject jo=new JSONObject();

				try 
				{
					System.out.println("friend id 2"+friend_id);
					System.out.println("friend id 2"+"position" +position);
					// The body is one form field, requestParam, whose value is the JSON object
					// {"id": friend_id, "status": reply}.
					jo.put("id",friend_id);
					jo.put("status",reply_msg);
					params.put("requestParam", jo.toString());

					reply=new PostData().post("https://dalrefen.co.uk/dalrefen/wscontroller/RplyToFriendRequest",params);

					// The response must carry string fields status and message, and a missing one
					// throws JSONException, giving flag 4. A status other than accepted or
					// rejected leaves status_flag at 0, so onPostExecute does nothing.
					JSONObject jObject  = new JSONObject(reply);
					status = jObject.getString("status");
					message = jObject.getString("message");
					if(status.equals("accepted"))
					{
						// Deletes through the fragment's db field; the local db declared below
						// shadows it only from that point on.
						db.delete("friend_pending_table", "friend_id=?", new String[]{friend_id});
						System.out.println("chgdcdghdfriend_id");

						user_details=jObject.getJSONObject("user_details");
						friend_id_details=user_details.getString("UserID1");
						
						DbHelper db_helper=new DbHelper(my_con,"my_table.db", null,2);
						SQLiteDatabase db=db_helper.getWritableDatabase();
						// Inserts the new friend into friend_list_table only when no row has that
						// UserID1 yet, so repeated accepts add no duplicates; the values come from
						// the keys suffixed with 1.
						Cursor cursor=db.query("friend_list_table", new String[]{"friend_id"}, "friend_id = ?", new String[]{user_details.getString("UserID1")}, null, null, null);
						if(cursor.getCount()==0)
						{
							ContentValues cv=new ContentValues();
							cv.put("friend_id", user_details.getString("UserID1"));
							cv.put("friend_name", user_details.getString("name1"));
							cv.put("friend_pic",user_details.getString("ProfileImage1"));
							cv.put("friend_interest",user_details.getString("interest1"));
							cv.put("friend_profession",user_details.getString("profession1"));
							cv.put("friend_status_now", user_details.getString("user_status1"));
							cv.put("friend_pic_hide", user_details.getString("pic_hide1"));
							cv.put("friend_f_type", user_details.getString("f_reg1"));
							cv.put("friend_l_type", user_details.getString("l_reg1"));
							db.insert("friend_list_table", null, cv);
							db.close();

						}	
						status_flag=2;
					}
					else if(status.equals("rejected"))
					{
						db.delete("friend_pending_table", "friend_id=?", new String[]{friend_id});
						System.out.println("chgdcdghdfriend_id");
						status_flag=2;
					}

				}
				catch (JSONException e) 
				{
					status_flag=4;
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					status_flag=3;
					e.printStackTrace();

				}
				catch (NullPointerException e) 
				{
					status_flag=6;
					e.printStackTrace();
				}

			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) 
		{
			pd.dismiss();
			// the screen was left while this ran: nothing is left to show the result on
			if(getActivity()==null)
				return;

			// On success the row at position is removed and the adapter refreshed, and when the
			// last row goes the no-data layout replaces the list. Example: accepting row 1 of 3
			// leaves 2 rows, and the old row 2 moves to index 1.
			if(status_flag==2)
			{
				al_users.remove(position);
				ad.notifyDataSetChanged();

				if (al_users.size()==0) {
					mListView.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);

				
				}

				// Only an accept goes on to open the new friend's profile, using friend_id_details
				// from the reply and "accepted" as the type, which gives frnd_status "friend".
				if(status.equals("accepted"))
				{
					Toast.makeText(getActivity(), "Friend updated successfully.", Toast.LENGTH_SHORT).show();
					GetUserDetails details_task=new GetUserDetails(getActivity(),friend_id_details,status,null);
					details_task.execute("");
				}	
			}
		}
	}
	
	
	
    /**
     * Fetches one user's details, stores their groups locally and opens Friends_Profile with them;
     * the context and listener arguments are not kept.
     */
    private class GetUserDetails  extends AsyncTask<String, Void, Void>  
    {
	
	String user_id;
	String friend_type;
	String reply;
	/**
	 * status is the server's integer code, where 1 means success. status_flag is the outcome read
	 * in onPostExecute: 2 success, 3 I/O, 4 JSON, 5 another server status, 6 null value.
	 */
	int status;
	int status_flag;
	String message;
	JSONObject user_details;
	/**
	 * Own dialog, separate from the fragment's pd used by replies.
	 */
	ProgressDialog pd;

	public GetUserDetails(Context con,String user_id,String friend_type,SignInProcess.OnTaskCompleted listener2)
	{
		this.user_id=user_id;
		this.friend_type=friend_type;
	}


	@Override
	public void onPreExecute() 
	{
		pd=new ProgressDialog(getActivity());
		pd.setMessage("Please wait....");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Void doInBackground(String... params1) 
	{
		Map<String, String> params =new HashMap<String, String>();
		JSONObject jo=new JSONObject();

		try 
		{
			jo.put("UserID", user_id);	
			params.put("requestParam",jo.toString());

			// Posts {"UserID": user_id} as requestParam; unlike the reply call, status here is
			// read as an integer.
			reply=new PostData().post("https://dalrefen.co.uk/dalrefen/wslogincontroller/user_details",params);
			JSONObject jObject  = new JSONObject(reply);

			status = jObject.getInt("status");
			message = jObject.getString("message");

			if(status==1)
			{	
				// Replaces the fragment's dbHelper and db fields with a fresh helper, and
				// onPostExecute closes this same field on success.
				dbHelper=new DbHelper(getActivity(), "my_table.db", null, 2);
				db=dbHelper.getReadableDatabase();
				user_details=jObject.getJSONObject("user_details");


				JSONArray friend_group_list=user_details.getJSONArray("group_details");
				// Adds one friend_group_table row per entry of group_details, each tagged with the
				// user's UserID; an empty array adds none.
				for (int j = 0; j < friend_group_list .length(); j++) 
				{
					JSONObject group = friend_group_list.getJSONObject(j);	
					ContentValues cv_group=new ContentValues();
					cv_group.put("friend_id", user_details.getString("UserID"));
					cv_group.put("group_id",group.getString("group_id"));
					cv_group.put("creator_id",group.getString("CreatorID"));
					cv_group.put("group_name",group.getString("group_name"));
					cv_group.put("group_location",group.getString("location"));
	                db.insert("friend_group_table", null, cv_group);
				}	
				status_flag=2;

			}
			else
			{
				status_flag=5;
			}
		} 
		catch (JSONException e) 
		{
			status_flag=4;
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			status_flag=3;
			e.printStackTrace();

		}
		catch (NullPointerException e) 
		{
			status_flag=6;
		}
		return null;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onPostExecute(Void result) 
	{
		pd.dismiss();
		// the screen was left while this ran: nothing is left to show the result on
		if(getActivity()==null)
			return;
		if(status_flag==1)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage("Internet connection not available !").setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int id)
				{

				}			
					})
					.setIcon(android.R.drawable.stat_notify_error).show();
		}
		else if(status_flag==2)
		{
			// Fills a Bundle for Friends_Profile; fields this endpoint does not return (email,
			// location, distances, minute) are passed as empty strings.
			db.close();
			Friends_Profile fragment = new Friends_Profile();
			Bundle bundle = new Bundle();

			try
			{
				bundle.putString("from_f", "mingle_request");
				bundle.putString("friend_id",user_details.getString("UserID")); 
				bundle.putString("friend_name",user_details.getString("Name")); 
				bundle.putString("friend_f_reg",user_details.getString("f_reg")); 
				bundle.putString("friend_l_reg",user_details.getString("l_reg")); 
				bundle.putString("friend_email","");
				bundle.putString("friend_profession",user_details.getString("profession"));
				bundle.putString("friend_pro_image",user_details.getString("ProfileImage"));
				bundle.putString("friend_lat",""); 
				bundle.putString("friend_lon",""); 
				bundle.putString("friend_ent_distance",""); 
				bundle.putString("friend_dist",""); 
				bundle.putString("friend_interest",user_details.getString("interest"));
				bundle.putString("entity_friend_status",user_details.getString("user_status"));
				bundle.putString("entity_friend_pic_hide",user_details.getString("pic_hide"));
				bundle.putString("friend_minute","");
				// friend_type maps to frnd_status: "accepted" to friend, "rejected" to not_friend,
				// and anything else, such as "pending", to pending.
				if(friend_type.equals("accepted"))
				{
					bundle.putString("frnd_status", "friend");
				}
				else if(friend_type.equals("rejected"))
				{
					bundle.putString("frnd_status", "not_friend");
				}
				else
				{
					bundle.putString("frnd_status", "pending");
				}



			}
			catch(JSONException je)
			{
				// A missing key stops filling the bundle at that point, but the profile is still
				// opened with the keys set so far.
				je.printStackTrace();
			}

			fragment.setArguments(bundle);

			// Replaces the ll_container content under the tag "friends_profile" without adding a
			// back-stack entry.
			getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container,fragment, "friends_profile").commit();
		}
		else if(status_flag==3)
		{
			// I/O failure (flag 3) and JSON failure (flag 4) each show an alert whose OK button
			// only closes it.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage("Connection error. Please try later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
					{

				public void onClick(DialogInterface dialog, int id)
				{

				}
					})
					.setIcon(android.R.drawable.stat_notify_error).show();
		}
		else if(status_flag==4)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage("Server error. Please try later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int id)
				{

				}
					})
					.setIcon(android.R.drawable.stat_notify_error).show();
		}
		else if(status_flag==5)
		{

		}
	}




}	




	@Override
	public void onClick(View v) {
		// Only the back image is handled; any other id falls through to default.
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;
			default:
			break;
		}

		
	}
	public void performBack()
	{
		
		  // Returns to Home by replacing the container, tagged "home", without a back-stack entry.
		  getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container,new Home(),"home").commit();
	}
}
