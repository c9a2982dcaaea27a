/*
 * Shows the users who viewed the signed-in user's profile, fetched from a web service, and lets
 * the user send a connection request or open a viewer's profile. onCreateView builds the ad, the
 * list header and a sliding title label, then starts GetViewerList. That task parses the reply
 * into MemberData rows, and implementListView binds them through MyAdapter. A row's connect label
 * either starts Mingle_Request_Send or opens the request screen, and tapping the row opens
 * Friends_Profile with the row's fields. Both tasks read the signed-in id from the "app_data"
 * preferences and report their outcome to the UI thread through a numeric status_flag.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Profile_Viewers extends Fragment implements View.OnClickListener
{
	private ListView mListView;
	LinearLayout no_data;
	SharedPreferences my_pref;
	/**
	 * Set only when the fetched list is non-empty; otherwise the list is left with no adapter.
	 */
	ArrayAdapter<MemberData> ad;
	/**
	 * Title label outside the list that shows the header text once the header row has scrolled off
	 * screen.
	 */
	TextView sticky;
	private static final String TAG = Profile_Viewers.class.getSimpleName();	
	TranslateAnimation animation1; 
	TranslateAnimation animation2;
	
	/**
	 * Whether sticky is currently shown, so each animation starts once per crossing of the first
	 * row rather than on every scroll callback.
	 */
	boolean is_shown;
	
	/**
	 * Connect label of the row most recently bound in getView; it is reassigned on every call.
	 */
	TextView accept;
	String friend_stat;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view=inflater.inflate(R.layout.profile_viewer_listing, container,false);		
		 // Same preferences that both tasks and the row binding read for "user_id"; an absent id
		 // reads as an empty string.
		 my_pref=getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);			
		
		     
	     //---------------------Admob Ads-------------------------------------------
	     AdView mAdView=(AdView) view.findViewById(R.id.adView);
	     // The two test device ids come from string resources so that those devices are served
	     // test ads.
	     AdRequest adRequest = new AdRequest.Builder()
	     .addTestDevice(getResources().getString(R.string.TestDeviceId1))	
	     .addTestDevice(getResources().getString(R.string.TestDeviceId2))
	     .build();
	     mAdView.loadAd(adRequest);
		 
		 ImageView back=(ImageView) view.findViewById(R.id.iv_back);
		 back.setOnClickListener(this);
		 
		 
		 mListView=(ListView) view.findViewById(R.id.lv_profile_view);
		 
		 LayoutInflater activityInflater = LayoutInflater.from(getActivity());			
	     // Inflated against mListView without attaching it (false), so it takes the list's layout
	     // params without joining the list twice.
	     ViewGroup headerView = (ViewGroup) activityInflater.inflate(R.layout.header, mListView, false);			
	     TextView txt_head=(TextView) headerView.findViewById(R.id.sticky);
	     txt_head.setText("PROFILE VIEWERS");
	     
	        
		 // The header becomes list position 0, ahead of every adapter row, and is added here
		 // before implementListView sets the adapter.
		 mListView.addHeaderView(headerView);
		 
		 // Same text as the header, so the title stays readable after the header row scrolls away.
		 sticky=(TextView) view.findViewById(R.id.head);
		 sticky.setText("PROFILE VIEWERS");
		 
		 
		 
		 no_data=(LinearLayout) view.findViewById(R.id.lv_no_data);
		 
		 //------TranslateAnimation For Animated Label On Scroll------------------------
	    	animation1 = new TranslateAnimation(                          
	                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
	                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -2.0f );

		    animation1.setDuration(500);
		    animation1.setFillAfter(true);
		    animation1.setInterpolator(new DecelerateInterpolator());

		    // Reverse of animation1: slides the label down from twice its height above back into
		    // place.
		    animation2 = new TranslateAnimation(
		                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,                          
		                TranslateAnimation.RELATIVE_TO_SELF, -2.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f );
		    animation2.setDuration(500);
		    animation2.setFillAfter(true);
		    animation2.setInterpolator(new DecelerateInterpolator());
		 
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() 
			{
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					Log.v(TAG, "onScrollStateChanged: " + scrollState);

				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) 
				{
					Log.v(TAG, "onScroll: firstVisibleItem: " + firstVisibleItem
							+ " visibleItemCount: " + visibleItemCount
							+ " totalItemCount: " + totalItemCount);

					// Position 0 is the header row, so while it is visible the in-list title shows
					// and sticky is hidden. Example: scrolling until firstVisibleItem is 1 shows
					// sticky and sets is_shown; later calls with 2 or 3 do nothing until the value
					// returns to 0.
					if (firstVisibleItem == 0) 
					{

						if (is_shown) 
						{
							sticky.setVisibility(View.GONE);
							sticky.startAnimation(animation1);
							is_shown = false;
						}

					} 
					else 
					{

						if (!is_shown) 
						{

							sticky.setVisibility(View.VISIBLE);
							sticky.startAnimation(animation2);
							is_shown = true;

						}

					}

				}
			});
		 
		 
		 
		 // Runs on every view creation; the "" argument is not read by doInBackground.
		 new GetViewerList().execute("");
		 
		
		return view;
	}

	/**
	 * Called only from GetViewerList on the UI thread with status_flag 2, when the list has been
	 * created. An empty list shows the no_data panel instead of binding an adapter.
	 */
	private void implementListView(ArrayList<MemberData> viewers) 
	{
		if(viewers.size()==0)
		{
			no_data.setVisibility(View.VISIBLE);
		}
		
		else
		{
			ad = new MyAdapter(getActivity(),R.layout.profile_viewer_listing_cell, viewers);
			mListView.setAdapter(ad);
			ad.notifyDataSetChanged();		
			mListView.setTextFilterEnabled(true);
		}
		
		
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the back arrow is handled here; row and label clicks have their own listeners in
		// MyAdapter.
		switch(v.getId())
		{
		case R.id.iv_back:
			
			performBack();
			break;
			
			
		default:
			
			break;
		}

	}
	
	
	
	//------------------Performing Back-----------------------------------------------------
	void performBack()
	{
		// Replaces this screen with a new Home in R.id.ll_container; the transaction is not added
		// to the back stack.
		getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, new Home(), "home").commit();

	}
	
	/**
	 * Keeps its own reference to the same list given to super, so positions index my_al and the
	 * adapter's count alike.
	 */
	private class MyAdapter extends ArrayAdapter<MemberData>
    {
		ArrayList<MemberData> my_al;

		public MyAdapter(Context context, int textViewResourceId,ArrayList<MemberData> al) 
		{
			super(context, textViewResourceId, al);
			my_al=al;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent)
		{
			// A recycled row view is reused as is, so every field below is set again on each call.
			View v = convertView;

			// first check to see if the view is null. if so, we have to inflate it.
			// to inflate it basically means to render, or show, the view.

			if (v == null) 
			{

				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.profile_viewer_listing_cell, null);

			}
			
			ImageView profile_image=(ImageView) v.findViewById(R.id.iv_profile_pic);
			
			// An empty image URL shows the default user drawable. Otherwise pic_hide "N" loads the
			// URL and "Y" shows the unknown drawable. Any other pic_hide value leaves the
			// ImageView unchanged.
			if(my_al.get(position).ProfileImage.isEmpty())
			{
				Picasso.with(getActivity())
				.load(R.drawable.user)
				.transform(new RoundedTransformation(50))
				.placeholder((R.drawable.people_icon))
				.resize(100, 100)
				.into(profile_image);
			}
			
			else
			{
				if(my_al.get(position).pic_hide.equals("N"))
				{
					Picasso.with(getActivity())
					.load(my_al.get(position).ProfileImage)
					.transform(new RoundedTransformation(50))
					.placeholder((R.drawable.people_icon))
					.resize(100, 100)
					.into(profile_image);
				}
				
			
				else if(my_al.get(position).pic_hide.equals("Y"))
				{
					Picasso.with(getActivity())
					.load(R.drawable.unknown)
					.transform(new RoundedTransformation(50))
					.placeholder((R.drawable.people_icon))
					.resize(100, 100)
					.into(profile_image);
				}
				
			}
			
			
			ImageView recent_view=(ImageView) v.findViewById(R.id.iv_recent_view);
			// The marker shows only for the row whose UserID equals the "friend_id" argument this
			// fragment was created with, so the arguments bundle must hold that key.
			if(getArguments().getString("friend_id").equals(my_al.get(position).UserID))
			{
				recent_view.setVisibility(View.VISIBLE);
			}
			else
			{
				recent_view.setVisibility(View.GONE);
			}
			
			
			TextView name=(TextView) v.findViewById(R.id.tv_name);
			name.setText(my_al.get(position).Name);
			
			TextView view_date=(TextView) v.findViewById(R.id.tv_last_view);
			view_date.setText(my_al.get(position).view_date);
	        
	        accept=(TextView) v.findViewById(R.id.tv_accept);
	        
	        
	        System.out.println("done ghdfdhhfd"+my_al.get(position).UserID);
	        // accepted reads Connected; rejected and not_friend read Connect. NoResp reads
	        // Requested when the current user sent the request and Pending when the other user
	        // did.
	        if(my_al.get(position).friend_status.equals("accepted"))
			{
				accept.setText("Connected");
				
				
			}
			
			else if(my_al.get(position).friend_status.equals("rejected"))
			{
				accept.setText("Connect");
				
			}
			
			else if(my_al.get(position).friend_status.equals("not_friend"))
			{
				accept.setText("Connect");
			}
			
			else if(my_al.get(position).friend_status.equals("NoResp"))
			{
				if(my_al.get(position).frnd_sender_id.equals(my_pref.getString("user_id", "")))
				{
					accept.setText("Requested");
				}
				else
				{
					accept.setText("Pending");

				}
			}
	        
	        // position is final, so each listener reads its own row. rejected or not_friend sends
	        // a request, and NoResp from the other user opens Mingle_Request to answer it. NoResp
	        // sent by the current user disables the label, and accepted does nothing.
	        accept.setOnClickListener(new View.OnClickListener() 
	        {						
				@Override
				public void onClick(View v) 
				{
					if(my_al.get(position).friend_status.equals("rejected")||  my_al.get(position).friend_status.equals("not_friend"))
					{
						// No completion listener is passed; the task's own onPostExecute handles
						// the result.
						new Mingle_Request_Send(getActivity(), my_al.get(position).UserID, null).execute("");
					}
					
					else if(my_al.get(position).friend_status.equals("NoResp"))
					{
						if(!my_al.get(position).frnd_sender_id.equals(my_pref.getString("user_id", "")))
						{
							getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, new Mingle_Request(), "mingle_request").commit();
						}
						
						else
						{
							v.setEnabled(false);
						}
					}
				}
			});
	        
	        
	        // Opens Friends_Profile for the row. MemberData holds no location, distance or minute
	        // values, so those keys are passed as empty strings.
	        v.setOnClickListener(new View.OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					Friends_Profile fragment = new Friends_Profile();
				    Bundle bundle = new Bundle();
				    bundle.putString("from_f", "profile_viewers");
				    bundle.putString("friend_id", my_al.get(position).UserID);
				    bundle.putString("friend_name", my_al.get(position).Name);
				    bundle.putString("friend_f_reg", my_al.get(position).F_reg);
					 bundle.putString("friend_l_reg", my_al.get(position).L_reg );
					 bundle.putString("friend_email", my_al.get(position).Email );
					 bundle.putString("friend_profession", my_al.get(position).profession);
					 bundle.putString("friend_pro_image", my_al.get(position).ProfileImage );
					 bundle.putString("friend_lat", "");
					 bundle.putString("friend_lon", "" );
					 bundle.putString("friend_ent_distance", "");
					 bundle.putString("friend_dist", "" );
					 bundle.putString("friend_interest", my_al.get(position).interest );
					 bundle.putString("entity_friend_status", my_al.get(position).user_status );
					 bundle.putString("entity_friend_pic_hide", my_al.get(position).pic_hide);
					 bundle.putString("friend_minute", "");
					 
					 // Maps the server status onto the three values passed as frnd_status; any
					 // other status puts no frnd_status key.
					 if(my_al.get(position).friend_status.equals("accepted"))
					 {
						 bundle.putString("frnd_status", "friend");
					 }
					 
					 else if(my_al.get(position).friend_status.equals("NoResp"))
					 {
						 bundle.putString("frnd_status", "pending");
					 }
					 
					 else if(my_al.get(position).friend_status.equals("not_friend") || my_al.get(position).friend_status.equals("rejected"))
					 {
						 bundle.putString("frnd_status", "not_friend");
					 }
					 
					 
					 
					 
				    
				   fragment.setArguments(bundle);
				   getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment, "friends_profile").commit();

				}
			});
	        
			return v;
			}
    }
	
	/**
	 * One viewer row, filled in GetViewerList from the JSON keys of the same names (F_reg and
	 * L_reg come from lowercase f_reg and l_reg). Every key is read with getString, so a missing
	 * key fails the whole load with status_flag 4.
	 */
	private class MemberData 
	{
		public String UserID;
		public String Email;
		public String Name;
		public String ProfileImage;
		public String F_reg;
		public String L_reg;
		public String profession;
		public String interest;
		public String pic_hide;
		public String friend_status;
		public String frnd_sender_id;
		public String user_status;
		public String view_date;
		
	}
	
	 //--------------------------------Get Default Data------------------------------------------------------
    private class GetViewerList extends AsyncTask<String, Void, Void>
    {	
    	/**
    	 * Created on the UI thread in onPreExecute; doInBackground also borrows its context to
    	 * reach the connectivity service.
    	 */
    	ProgressDialog pd;
		/**
		 * status_flag codes: 1 no active network, 2 list parsed, 3 I/O failure, 4 bad JSON, 5
		 * server status other than 1, 6 NullPointerException. onPostExecute acts on 2 to 6; with 0
		 * or 1 it only dismisses the dialog.
		 */
		int status_flag,status;		
		String reply,message;
		ArrayList<MemberData> al_users;
    	
		@Override
		public void onPreExecute() 
		{
			pd=new ProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("Please wait....");
			pd.show();
		}
    	
		@Override
		protected Void doInBackground(String... params)
		{
    		ConnectivityManager cm =(ConnectivityManager)pd.getContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
    		
    		boolean isConnected = false;
    		try 
    		{
    			// getActiveNetworkInfo returns null when there is no active network, and the catch
    			// turns that into status_flag 1 with isConnected left false.
    			isConnected = activeNetwork.isConnectedOrConnecting(); 
    			
    		} 
    		catch (NullPointerException e) 
    		{
				status_flag=1;
			}
    			
    		// When offline no request is made and status_flag stays 0 or 1.
    		if(isConnected) 
    		{ 
    			Map<String,String> requestParams = new HashMap<String,String>(); 

    			JSONObject jo = new JSONObject();

    			try 
    			{
    				
    				
    				// The body is a JSON object holding only UserID, passed to PostData.post under
    				// the single key "requestParam".
    				jo.put("UserID", my_pref.getString("user_id", ""));
    				requestParams.put("requestParam", jo.toString());		
    				reply = new PostData().post("https://api.example/app/wslogincontroller/ProfileViewer",requestParams);
    				JSONObject js = new JSONObject(reply); 
    				
	    			// status and message are both read with strict getters, so a reply missing
	    			// either key ends as status_flag 4.
	    			status = js.getInt("status");
	    			message = js.getString("message");
	    								

	    			if(status == 1) 
	    			{
	    				// Created only when status is 1, so al_users is non-null whenever
	    				// status_flag is 2.
	    				al_users=new ArrayList<MemberData>();
	    				JSONArray root=js.getJSONArray("viewer_list");
	    				
	    				
	    				// Rows keep the server's order, which becomes the display order below the
	    				// header.
	    				for(int i=0;i<root.length();i++)
	    				{
	    					JSONObject j=root.getJSONObject(i);
	    					MemberData md=new MemberData();	    					    					
	    					md.UserID = j.getString("UserID");
	    					md.Email = j.getString("Email");
	    					md.Name = j.getString("Name");
	    					md.pic_hide = j.getString("pic_hide");
	    					md.ProfileImage = j.getString("ProfileImage");
	    					md.F_reg = j.getString("f_reg");
	    					md.L_reg = j.getString("l_reg");
	    					md.interest = j.getString("interest");
	    					md.profession = j.getString("profession");
	    					md.friend_status = j.getString("friend_status");
	    					md.frnd_sender_id = j.getString("frnd_sender_id");
	    					md.user_status = j.getString("user_status");
	    					md.view_date = j.getString("view_date");
	    					al_users.add(md);
	    				}
	    				// Set after the loop, so a failure on any row leaves the flag at 4 and no
	    				// partial list is shown.
	    				status_flag=2;
	    			}
	    			
	    			else
	    			{
	    				status_flag=5;
	    			}
	    			
    			} 
    			catch (IOException e) 
    			{
    				status_flag=3;
    				e.printStackTrace();
    			}
    			catch (JSONException e)
    			{
    				status_flag=4;
    				e.printStackTrace();
    			}
    			catch (NullPointerException e) 
    			{
    				// Any NullPointerException in this block ends here and is shown as "No data
    				// received".
    				status_flag=6;
				}
    			
    		} 
    		return null;
		}

		@Override
		public void onPostExecute(Void result) 
		{
			// Dismissed before the activity check, so the dialog closes even when the screen has
			// been left.
			pd.dismiss();
			// the screen was left while this ran: nothing is left to show the result on
			if(getActivity()==null)
				return;
			if(status_flag == 2)
			{
				implementListView(al_users);
			}
			else if(status_flag==3)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("Connection error. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
			else if(status_flag==4)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("Server error. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
			else if(status_flag==5)
			{
				// A server status other than 1 shows the same empty panel as an empty list.
				no_data.setVisibility(View.VISIBLE);
			}
			
			else if(status_flag==6)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("No data received. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
		}
    }
    
    
  //----------------------Mingle Request Sending----------------------------------------------
    private class Mingle_Request_Send extends AsyncTask<String, Void, Void>
    {	
    	/**
    	 * Same flag codes as GetViewerList, except that flag 5 shows the server's own message.
    	 */
    	ProgressDialog pd;
		int status_flag,status;
		String friend_id,reply,message;
		private SignInProcess.OnTaskCompleted listener;
		String my_email;
    	
		/**
		 * friend_id is the user the request is addressed to.
		 */
		public Mingle_Request_Send(Context context,String f_id,SignInProcess.OnTaskCompleted listener)
		{
			this.listener=listener;
			friend_id=f_id;
		}
    	
    	
		@Override
		public void onPreExecute() 
		{
			pd=new ProgressDialog(getActivity());
			pd.setMessage("Loading....");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}


		@Override
		protected Void doInBackground(String... params)
		{
    		ConnectivityManager cm =(ConnectivityManager)pd.getContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
    		
    		boolean isConnected = false;
    		try 
    		{
    			isConnected = activeNetwork.isConnectedOrConnecting(); 
    			
    		} 
    		catch (NullPointerException e) 
    		{
				status_flag=1;
			}
    			
    		if(isConnected) 
    		{ 
    			Map<String,String> requestParams = new HashMap<String,String>(); 

    			JSONObject jo = new JSONObject();

    			try 
    			{
    				// The body carries both the sender's UserID and the target FriendID under
    				// "requestParam".
    				jo.put("UserID", my_pref.getString("user_id", ""));
    				jo.put("FriendID", friend_id);	    				
    				requestParams.put("requestParam", jo.toString());		
    				reply = new PostData().post("https://api.example/app/wscontroller/AddFriends",requestParams);
    				
    				JSONObject js = new JSONObject(reply); 
    				
			     	status = js.getInt("status");
			     	message=js.getString("message");
	    			
	    			// Any status other than 1 becomes flag 5, and the server's message is shown in
	    			// a dialog.
	    			if(status == 1)
	    			{
	    				status_flag=2;				    				
					}
	    			
	    			else 
	    			{
	    				status_flag=5;
					}
	    			
	    			
    			} 
    			catch (IOException e) 
    			{
    				status_flag=3;
    				e.printStackTrace();
    			}
    			catch (JSONException e)
    			{
    				status_flag=4;
    				e.printStackTrace();
    			}
    			catch (NullPointerException e) 
    			{
    				status_flag=6;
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
			if(status_flag == 2)
			{
				// On success the screen returns to Home, and the server's message is shown as a
				// toast.
				performBack();
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
			else if(status_flag==3)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("Connection error. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
			else if(status_flag==4)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("Server error. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
			else if(status_flag==5)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				// Unlike the fixed texts of the other branches, this shows the message string the
				// server returned.
				alert.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
			
			else if(status_flag==6)
			{
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setMessage("No data received. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
							
					}
				}).show();
			}
		}
    }
	
	
}
