/*
 * Shows the signed-in user's friends, read from the local SQLite table friend_list_table, in a
 * list whose title strip slides in once the list header scrolls away. Tapping a row runs
 * GetUserDetails, which fetches the friend from the server, stores the friend's groups locally and
 * opens Friends_Profile. A long press asks for confirmation and then runs Unfriend_friend, which
 * posts the request, deletes the local row and removes the entry from al_users. Both tasks reuse
 * the dbHelper and db fields, and each reports its outcome to the UI thread through an integer
 * status_flag.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.SignInProcess;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend_List extends Fragment implements OnClickListener{

	/**
	 * Has the "FRIEND LIST" header view added at position 0, so row 0 of the list is the header
	 * rather than a friend.
	 */
	ListView list_lv;
	private static final String TAG = Friend_List.class.getSimpleName();
	/**
	 * Stays unset until implementListView runs, which happens only when the table holds at least
	 * one friend.
	 */
	ArrayAdapter<MemberData> ad;
	/**
	 * Backs the adapter directly: removing an element and calling notifyDataSetChanged is how a
	 * row leaves the screen.
	 */
	ArrayList<MemberData> al_users;
	/**
	 * Reassigned by each background task, so the db handle closed in onPostExecute is the one that
	 * task opened.
	 */
	DbHelper dbHelper;
	SQLiteDatabase db;
	Cursor c;
	/**
	 * The "app_data" preferences; only user_id is read here, as the caller's id in unfriend
	 * requests.
	 */
	SharedPreferences my_pref;
	/**
	 * Title strip outside the list, shown while the in-list header is scrolled out of view.
	 */
	TextView sticky;
	/**
	 * animation1 slides the strip up by twice its own height (hide), animation2 slides it back
	 * from there to its place (show); setFillAfter keeps the end position after each run.
	 */
	TranslateAnimation animation1, animation2;
	LinearLayout no_data;
	/**
	 * Records whether the strip is currently shown, so each animation starts once per change
	 * rather than on every scroll callback.
	 */
	boolean is_shown;
	
	/**
	 * Inflates the layout, wires the header, back button, ad, animations and scroll listener, then
	 * fills al_users from the database; the list or the empty-state view is made visible depending
	 * on whether any rows came back.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.friend_list, container,false);
		my_pref = getActivity().getSharedPreferences("app_data",Context.MODE_PRIVATE);
		al_users=new ArrayList<MemberData>();
		list_lv = (ListView)v.findViewById(R.id.lv_friend_list);
		LayoutInflater header_inflater = LayoutInflater.from(getActivity());
		ViewGroup header = (ViewGroup) header_inflater.inflate(R.layout.header,list_lv, false);
		
		TextView header_title = (TextView) header.findViewById(R.id.sticky);
		header_title.setText("FRIEND LIST");		
	    // Must be added before the list gets its adapter; older ListView versions reject
	    // addHeaderView after setAdapter.
	    list_lv.addHeaderView(header);
	    ImageView back=(ImageView)v.findViewById(R.id.iv_back);
	    back.setOnClickListener(this);
		
		
		AdView mAdView = (AdView)v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(getResources().getString(R.string.TestDeviceId1))
		.addTestDevice(getResources().getString(R.string.TestDeviceId2))
		.build();

		mAdView.loadAd(adRequest);
		sticky = (TextView) v.findViewById(R.id.head);
		sticky.setText("FRIEND LIST");
		no_data = (LinearLayout) v.findViewById(R.id.lv_no_data);
		animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -2.0f);
		animation1.setDuration(500);
		animation1.setFillAfter(true);
		animation1.setInterpolator(new DecelerateInterpolator());

		animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0f);
		animation2.setDuration(500);
		animation2.setFillAfter(true);
		animation2.setInterpolator(new DecelerateInterpolator());
		
		list_lv.setAdapter(ad);
		// show or hide the sticky title while scrolling.
		list_lv.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.v(TAG, "onScrollStateChanged: "+scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				Log.v(TAG, "onScroll: firstVisibleItem: "+firstVisibleItem+" visibleItemCount: "+visibleItemCount+" totalItemCount: "+totalItemCount);

				// Index 0 is the header view, so while it is visible the strip is redundant; for
				// example, scrolling from firstVisibleItem 0 to 1 with is_shown false shows the
				// strip once, and later callbacks at 2, 3 and so on change nothing.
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
		//to populate all data at the start.
		dbHelper=new DbHelper(getActivity(),"my_table.db",null,2);
	    db=dbHelper.getReadableDatabase();
	    c=db.query("friend_list_table", new String[]{"sequence","friend_id","friend_name","friend_pic","friend_interest","friend_profession","friend_status_now","friend_pic_hide","friend_f_type","friend_l_type"},
       null,null,null,null,null);
	    // Columns are read by index in the order of the projection above; index 0 (sequence) is
	    // queried but not stored, and friend_group_id stays null.
	    while(c.moveToNext()){
	    	
	    	System.out.println("data base query "+c.getString(1));
	    MemberData md=new MemberData();	
	    md.friend_id=c.getString(1);
	    md.friend_name=c.getString(2);
	    md.friend_pic=c.getString(3);
	    md.friend_interest=c.getString(4);
	    md.friend_profession=c.getString(5);
	    md.friend_status_now=c.getString(6);
	    md.friend_pic_hide=c.getString(7);
	    md.friend_f_type=c.getString(8);
	    md.friend_l_type=c.getString(9);
	    
	    al_users.add(md);
	    }
	    c.close();
	    // With no rows the list is hidden and the no-data layout shown instead, and no adapter is
	    // built.
	    if (al_users.size()==0) {
			list_lv.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		} else {
			list_lv.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			implementListView(al_users);
		}
		return v;
	}
	
	/**
	 * Builds MyAdapter over the given list itself, so al_users and the adapter share one
	 * ArrayList.
	 */
	private void implementListView(ArrayList<MemberData> users) {
		ad = new MyAdapter(getActivity(), R.layout.geo_list_details_cell, users);
		list_lv.setAdapter(ad);
		ad.notifyDataSetChanged();
		list_lv.setTextFilterEnabled(true);
	}
	
	
	/**
	 * One friend row; the values are the raw strings from friend_list_table, and an SQL NULL
	 * column stays null.
	 */
	private class MemberData{
		
		public String friend_id,friend_name,friend_pic,friend_interest,friend_profession,friend_status_now,friend_pic_hide,friend_f_type,friend_l_type,friend_group_id;
	}
	
	private class MyAdapter extends ArrayAdapter<MemberData>{

		ArrayList<MemberData> my_al;
		public MyAdapter(Context context, int textViewResourceId,ArrayList<MemberData> users){
			super(context, textViewResourceId,users);
			my_al=users;
		}
		
		/**
		 * Reuses convertView when the list recycles a row and inflates the cell layout only when
		 * there is none, then rebinds the picture, name and both listeners for this position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=convertView;
			if(v==null){
				LayoutInflater vi=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=vi.inflate(R.layout.geo_list_details_cell, null);
				
			}
			
			ImageView profile_pic=(ImageView)v.findViewById(R.id.iv_friend_pic);
			// An empty picture path shows the bundled user image; otherwise friend_pic_hide
			// decides: "N" loads friend_pic, "Y" loads the unknown image, and any other value
			// starts no load.
			if(my_al.get(position).friend_pic.isEmpty()){
				Picasso.with(getActivity()).load(R.drawable.user).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);
			}
			else{
			if(my_al.get(position).friend_pic_hide.equals("N")){
				Picasso.with(getActivity()).load(my_al.get(position).friend_pic).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);
			}
			else if(my_al.get(position).friend_pic_hide.equals("Y")){
				Picasso.with(getActivity()).load(R.drawable.unknown).transform(new RoundedTransformation(50)).placeholder(R.drawable.people_icon).resize(100, 100).into(profile_pic);
			}
			}
			TextView name=(TextView)v.findViewById(R.id.tv_name);
			name.setText(my_al.get(position).friend_name);
			
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the profile through a server round trip rather than from local data;
					// the task ignores the null listener.
					new GetUserDetails(getActivity(), my_al.get(position).friend_id, "friend", null).execute("");
				}
			});
			
			v.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Greys the row while the dialog is open; both buttons set it back to
					// transparent.
					v.setBackgroundColor(getResources().getColor(R.color.grey4));
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		  			 
						// set dialog message
						alertDialogBuilder
							.setMessage("Are you sure, you want to unfriend?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									System.out.println("friendid"+my_al.get(position).friend_id);
									v.setBackgroundColor(Color.TRANSPARENT);
									// The captured position indexes al_users, which onPostExecute
									// removes on success.
									new Unfriend_friend(getActivity(),my_al.get(position).friend_id,position	, null).execute();
									
									
								}
							  })
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
									v.setBackgroundColor(Color.TRANSPARENT);
								}
							});
		 
						AlertDialog alertDialog = alertDialogBuilder.create();
		 
						// show alert
						alertDialog.show();	
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
			
			return v;
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only the back image is registered with this listener; any other id falls to default and
		// does nothing.
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces whatever is in ll_container with a new Home fragment rather than popping a back
	 * stack entry.
	 */
	public void performBack() {
		FragmentManager fragmentManager = getActivity()
				.getFragmentManager();
		fragmentManager
				.beginTransaction()
				.replace(R.id.ll_container,
						new Home(), "home")
				.commit();
	}
	
	/**
	 * Asks the server to end a friendship and mirrors a success locally. status_flag values: 2
	 * success, 3 network failure, 4 unparseable reply, 5 server refusal with its message, 6 null
	 * value; nothing sets 1, and onPostExecute has no branch for 6, so in that case only the
	 * progress dialog closes.
	 */
	private class Unfriend_friend extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int status;
		String reply;
		int status_flag;
		String message,member_id,friend_group_id;
		int position;

		/**
		 * Keeps only the friend id and list position; the context and listener arguments are not
		 * used.
		 */
		public Unfriend_friend(Context ctx,String friend_id,int pos,
				SignInProcess.OnTaskCompleted listener) {
			member_id=friend_id;
			position=pos;
			
		}

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Deleting friend....");
			// Touching outside does not close the dialog, so it stays until onPostExecute
			// dismisses it.
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			JSONObject jo = new JSONObject();
			try {
				// Falls back to an empty string when no user_id has been saved.
				jo.put("UserID", my_pref.getString("user_id", ""));
				jo.put("FriendID", member_id);
				jo.put("do", "Unfriend");
				// The server receives a single form field, requestParam, holding the JSON object
				// as text.
				data.put("requestParam", jo.toString());
				reply = new PostData()
						.post("https://api.example/service/wscontroller/Unfriend",
								data);
				JSONObject jObject = new JSONObject(reply);
				status = jObject.getInt("status");
				message = jObject.getString("message");
				// Only status 1 counts as success; any other value keeps the server's message for
				// the status 5 dialog.
				if (status == 1) {

					// Removing the friend from the database (from the list in onPostExecute)......

						dbHelper=new DbHelper(pd.getContext(),"my_table.db",null,2);
					    db=dbHelper.getReadableDatabase();
					    // Removes every local row with this friend_id, so the friend is also gone
					    // when the screen is rebuilt from the table.
					    db.delete("friend_list_table","friend_id=?",new String[]{member_id});
					 

					status_flag = 2;
				} else {
					status_flag = 5;
				}

			} catch (JSONException e) {
				status_flag = 4;
				e.printStackTrace();

			} catch (IOException e) {
				// Covers failures of the HTTP post itself; a reply that is not valid JSON or lacks
				// status or message lands in the JSONException branch instead.
				status_flag = 3;
				e.printStackTrace();
			} catch (NullPointerException e) {
				status_flag = 6;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Dismissed before the getActivity check, so the dialog closes even when the fragment
			// has already been detached.
			pd.dismiss();
			// the screen was left while this ran: nothing is left to show the result on
			if (getActivity() == null) {
				return;
			}
			if (status_flag == 1) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Internet connection not available !")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

									}
								}).setIcon(android.R.drawable.stat_notify_error)
						.show();
			} else if (status_flag == 2) {
				// Removes by the list position captured at the long press; since ad wraps this
				// same list, notifyDataSetChanged below redraws it without the friend.
				al_users.remove(position);
				// Removing the last friend switches to the empty-state view, just as an empty
				// table does in onCreateView.
				if (al_users.size() <= 0) {
					list_lv.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);
				}
				ad.notifyDataSetChanged();
				Toast.makeText(getActivity(), "Unfriend successfully!!", Toast.LENGTH_SHORT).show();

				// Closes the database opened in doInBackground; the failure branches leave it
				// open.
				db.close();

			

		
		} else if (status_flag == 3) {
			new AlertDialog.Builder(getActivity())
					.setMessage("Connection error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).setIcon(android.R.drawable.stat_notify_error)
					.show();
		} else if (status_flag == 4) {
			new AlertDialog.Builder(getActivity())
					.setMessage("Server error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).setIcon(android.R.drawable.stat_notify_error)
					.show();
		} else if (status_flag == 5) {
			new AlertDialog.Builder(getActivity()).setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).setIcon(android.R.drawable.stat_notify_error)
					.show();
		}
	}

}
	
	/**
	 * Fetches one user's details and group list, stores each group in friend_group_table and opens
	 * Friends_Profile with the details. It uses the same status_flag meanings as Unfriend_friend,
	 * but status 5 shows nothing here.
	 */
	private class GetUserDetails extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int status;
		String reply;
		int status_flag;
		String message, user_id, friend_type;
		JSONObject user_details;

		/**
		 * Only user_id is stored; friend_type is kept but not read later, and the context and
		 * listener are ignored.
		 */
		public GetUserDetails(Context ctx, String user_id, String friend_type, SignInProcess.OnTaskCompleted listener) {
			this.user_id = user_id;
			this.friend_type = friend_type;
		}

		@Override
		public void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait....");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			JSONObject jo = new JSONObject();
			try {
				// The request carries only the friend's id, not the signed-in user's.
				jo.put("UserID", user_id);
				data.put("requestParam", jo.toString());
				reply = new PostData().post( "https://api.example/service/wslogincontroller/user_details", data);
				JSONObject jObject = new JSONObject(reply);
				status = jObject.getInt("status");
				message = jObject.getString("message");
				if (status == 1) {

					dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
					db = dbHelper.getReadableDatabase();
					// A reply without user_details or group_details throws JSONException and ends
					// up as status 4; groups inserted before the failure stay in the table.
					user_details = jObject.getJSONObject("user_details");

					JSONArray friend_group_list = user_details.getJSONArray("group_details");
					
					// getting the friend's group list..
					for (int j = 0; j < friend_group_list.length(); j++) {
						// Each group becomes one inserted row keyed by the UserID from the reply;
						// insert adds a row each time, so repeated taps can store the same group
						// again unless the table definition prevents it.
						JSONObject group = friend_group_list.getJSONObject(j);
						ContentValues cv_group = new ContentValues();
						cv_group.put("friend_id", user_details.getString("UserID"));
						cv_group.put("group_id", group.getString("group_id"));
						cv_group.put("creator_id", group.getString("CreatorID"));
						cv_group.put("group_name", group.getString("group_name"));
						cv_group.put("group_location", group.getString("location"));
						
						db.insert("friend_group_table", null, cv_group);
					}
					status_flag = 2;
				} else {
					status_flag = 5;
				}

			} catch (JSONException e) {
				status_flag = 4;
				e.printStackTrace();

			} catch (IOException e) {
				status_flag = 3;
				e.printStackTrace();
			} catch (NullPointerException e) {
				status_flag = 6;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Dismissed before the detach check, so the dialog also closes when the fragment has
			// already gone.
			pd.dismiss();
			// the screen was left while this ran: nothing is left to show the result on
			if (getActivity() == null) {
				return;
			}
			if (status_flag == 1) {
				new AlertDialog.Builder(getActivity()).setMessage("Internet connection not available !").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).setIcon(android.R.drawable.stat_notify_error).show();
			} else if (status_flag == 2) {

				// Closes the handle opened for the group inserts before leaving this screen.
				db.close();
				Friends_Profile fragment = new Friends_Profile();
				Bundle bundle = new Bundle();
				try {
					// Every key is filled so Friends_Profile receives a complete set; values this
					// reply does not carry (email, position, distances, minutes) are passed as
					// empty strings.
					bundle.putString("from_f","friend_list");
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
					bundle.putString("frnd_status","friend");
				} catch (JSONException e) {
					// A missing field stops the filling here, yet the fragment below still opens
					// with whatever keys were already set.
					e.printStackTrace();
				}
				// Replaces the list in ll_container; the transaction is not added to the back
				// stack.
				fragment.setArguments(bundle);
				getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment,"friends_profile").commit();
			} else if (status_flag == 3) {
				new AlertDialog.Builder(getActivity()).setMessage("Connection error. Please try later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
									}
								}).setIcon(android.R.drawable.stat_notify_error).show();
			} else if (status_flag == 4) {
				new AlertDialog.Builder(getActivity()).setMessage("Server error. Please try later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
									}
								}).setIcon(android.R.drawable.stat_notify_error).show();
			} else if (status_flag == 5) {
				
			}
		}
	}
}
