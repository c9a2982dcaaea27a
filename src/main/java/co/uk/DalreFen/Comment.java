/*
 * Shows the comments of one post and lets the user add one. onCreateView reads the post's cached
 * comments from DbHelper2 as one serialized string, splits it into CommentsData rows in
 * al_comments, and MyAdapter draws those rows. A new comment is added at once to the cached
 * string, the database and the list. CommentPost then sends it in the background, and on failure
 * flags 1 and 3 to 6 it removes the last list row and writes previousComments back. postComment,
 * previousComments and al_comments are the shared state that keeps cache and screen in step.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.model.CommentsData;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.StaticContents;
import com.cynoro.dalrefen.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import singleton.Toaster;

/**
 * Acts as its own click listener for the back arrow and the send button; onCreateView must run
 * first because onClick uses the views, preferences and database it sets up.
 */
public class Comment extends Fragment implements View.OnClickListener
{
	private ListView lv_comment;
	private SharedPreferences my_pref;
	/**
	 * MyAdapter keeps this same list object, so every add or remove here is followed by
	 * implementListView to redraw.
	 */
	private ArrayList<CommentsData> al_comments=new ArrayList<CommentsData>();
	private String postId;
	private String userName,profileImage;
	private EditText comment;
	/**
	 * postComment mirrors the cached string in the database; previousComments holds its value from
	 * before the latest send, so a failed post can be rolled back.
	 */
	private String postComment, previousComments;
	private DisplayImageOptions display_img;
	private DbHelper2 db;
	private ImageLoader imageLoader;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.comment, container, false);
		my_pref = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		
		LinearLayout ll_comment = (LinearLayout) rootView.findViewById(R.id.comment_ll);
		// When TimeLine.fromPastFeeds is set, the input row is hidden and the screen only lists
		// comments.
		if(TimeLine.fromPastFeeds)
		{
			ll_comment.setVisibility(View.GONE);
		}
		
		ImageView back = (ImageView) rootView.findViewById(R.id.comments_back);
		back.setOnClickListener(this);
		
		// The post_id argument must be present and numeric, because it is later passed to
		// Integer.parseInt for every database write.
		postId = getArguments().getString("post_id");
		
		userName = my_pref.getString("Name", "");
		profileImage = my_pref.getString("ProfileImage", "");
		
		db = new DbHelper2(getActivity());
		
		if(db.isPostIDAvailable(postId))
		{
			Log.d("TANAY", "post id available");
		}
		
		if(!db.isPostIDAvailable(postId)) db.addAllComments(Integer.parseInt(postId), ""); // no cached comments yet: an empty row for the ones sent here
		// Records are separated by "<&&>" and fields within a record by "<TT>".
		postComment = db.getAllComments(postId);
		// An empty cache splits into one empty element, which fails the length check below and
		// leaves the list empty; only the first element is checked this way.
		String all_comments[] = postComment.split("<&&>");
		if(all_comments[0].length()>=4){
			for(String comment : all_comments){
				// The -1 limit keeps trailing empty fields, so a record with blank last fields
				// still counts all twelve; shorter records are skipped rather than failing on a
				// missing index.
				String comment_unserialized[] = comment.split("<TT>", -1);
				if(comment_unserialized.length<12){
					continue;
				}
				CommentsData cd=new CommentsData(Parcel.obtain());
				// Field order in a record: 0 text, 1 date, 2 user id, 3 name, 4 image, 5
				// picture-hidden flag, 6 entity status, 7 profession, 8 interest, 9 and 10 the two
				// reg values, 11 friend status.
				cd.user_name = comment_unserialized[3];
				cd.comment_text = comment_unserialized[0];
				cd.profile_image = comment_unserialized[4];
				cd.add_date = comment_unserialized[1];
				cd.post_id = postId;
				cd.user_id = comment_unserialized[2];
				cd.pic_hide = comment_unserialized[5];
				cd.friend_status = comment_unserialized[11];
				cd.user_profession = comment_unserialized[7];
				cd.user_interest = comment_unserialized[8];
				cd.user_f_reg = comment_unserialized[9];
				cd.user_l_reg = comment_unserialized[10];
				cd.entity_user_status = comment_unserialized[6];
				al_comments.add(cd);
			}
		}
		lv_comment=(ListView) rootView.findViewById(R.id.lv_comment_list);
		
		display_img=StaticContents.ImageDisplayOption(getActivity());
        // The loader is a process-wide singleton, so it is configured only the first time any
        // screen reaches here.
        imageLoader = ImageLoader.getInstance();
    	if(!imageLoader.isInited())
    	{
    		ImageLoaderConfiguration config = StaticContents.ImageLoaderConfig(getActivity()).build();
    		imageLoader.init(config);
    	}
		
		implementListView(al_comments);
		
		comment = (EditText) rootView.findViewById(R.id.ed_comments);
		ImageView done = (ImageView) rootView.findViewById(R.id.iv_done);
		done.setOnClickListener(this);
		return rootView;
	}
	
	/**
	 * A new adapter is built and set on every call, which redraws the whole list from the shared
	 * al_comments.
	 */
	private void implementListView(ArrayList<CommentsData> comments) 
	{
		ArrayAdapter<CommentsData> adapter=new MyAdapter(getActivity(), R.layout.comment_cell, comments);
	    lv_comment.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	    lv_comment.setTextFilterEnabled(true);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.comments_back:
			// The back arrow only removes this fragment; nothing is saved, since each send has
			// already been written to the database.
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			break;
			
		case R.id.iv_done:
			// The keyboard is closed before any checks, so it goes away even when the text is
			// blank.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(getActivity().getCurrentFocus()!=null)
			{
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			
			// Blank or whitespace-only text is ignored with no message.
			if(comment.getText().toString().trim().length()>0)
			{
				if(StaticContents.isInternetON(getActivity()))
				{
					String addDate = null;
					String timeFormat = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdfFormat = new SimpleDateFormat(timeFormat,Locale.getDefault());
					try {
						// The time used is one second before now, formatted in local time and then
						// converted to UTC by Utils.LocalTimeToUTC; if that parse fails, addDate
						// stays null and is written as the text "null".
						addDate = Utils.LocalTimeToUTC(sdfFormat.format(addTimeBySeconds(new Date(), -1)), timeFormat);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// The record built below has the same twelve fields in the same order that
					// onCreateView parses, and "N" fills the picture-hidden slot.
					String ownPic = "N";
					// The unused trailing fields are padded with spaces so that split() keeps them
					String my_comment = comment.getText().toString()+"<TT>"+addDate+"<TT>"+my_pref.getString("user_id", "")+"<TT>"+
							   userName+"<TT>"+profileImage+"<TT>"+ownPic+"     <TT>     <TT>     <TT>     <TT>     <TT>     <TT>     ";
					
					// Appends the new record after a separator, so the cache grows oldest first,
					// matching list order.
					String updatedComments = postComment+"<&&>"+my_comment;
					
					if(postComment.length()==0){
						// With an empty cache the result begins with the four-character "<&&>",
						// and substring(4) removes it; for example "" becomes "<&&>hi<TT>…", which
						// is cut to "hi<TT>…".
						updatedComments = updatedComments.substring(4);
					}
					
					// The old string must be saved before postComment is overwritten, or
					// CommentPost would have nothing to restore.
					previousComments = postComment;
					postComment = updatedComments;
					Log.d("TANAY-l", updatedComments);
					// The database is updated before the network call, so the comment shows up in
					// the cache at once and is rolled back only on failure.
					db.updateAllComments(Integer.parseInt(postId), updatedComments);
					
					// The in-memory row matches the stored record; the profile fields are set to
					// empty strings because MyAdapter calls methods on them.
					CommentsData cd=new CommentsData(Parcel.obtain());
					cd.post_id = postId;
					cd.user_id = my_pref.getString("user_id", "");
					cd.user_name = userName;
					cd.profile_image = profileImage;
					cd.comment_text = comment.getText().toString();
					cd.add_date = addDate;
					cd.pic_hide = ownPic;
					cd.entity_user_status = "";
					cd.user_profession = "";
					cd.user_interest = "";
					cd.user_f_reg = "";
					cd.user_l_reg = "";
					cd.friend_status = "";
					
					al_comments.add(cd);
					// The request carries trimmed text, while the cache and list keep the text
					// exactly as typed; the thread pool executor lets this task run alongside
					// other AsyncTasks.
					new CommentPost(getArguments().getString("post_id"), comment.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					implementListView(al_comments);
					// Scrolls to the row just appended so the user sees the new comment.
					lv_comment.setSelection(al_comments.size()-1);
					
					// The timeline, found by its "timeline" tag, is refreshed only when it is
					// present.
					TimeLine timeLine_frag = (TimeLine)getActivity().getFragmentManager().findFragmentByTag("timeline");
					if(timeLine_frag!=null)
					{
						timeLine_frag.refreshData();
					}
					
					comment.setText("");
				}
				else
				{
					Toast.makeText(getActivity(), "Please connect to the internet!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	/**
	 * Shifts a date by a signed number of seconds through Calendar, which handles carry across
	 * minutes, hours and days; for example 12:00:00 with -1 gives 11:59:59.
	 */
	public Date addTimeBySeconds(Date date, int sec)
	{
	    System.out.println("Given date:" + date);
	    Calendar calender = Calendar.getInstance();
	    // Set calender by getting the source Date.
	    calender.setTimeInMillis(date.getTime());
	    calender.add(Calendar.SECOND, sec);
	    return calender.getTime();
	}
	
	/**
	 * Computes the age of a UTC time string: it turns it to local time through getDate, subtracts
	 * it from now, and returns the largest non-zero unit; for example a gap of 90 minutes gives
	 * hours 1, so "1h".
	 */
	private String getTimeDifference(String oldDate){

		String return_string = "";
		
		String timeFormat = "yyyy-mm-dd HH:mm:ss";
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
		Date currentDate = new Date();
		String currentDate_string = simpleDateFormat.format(currentDate);
		
		try {
			// The current time is formatted and parsed back so both sides of the subtraction go
			// through the same pattern.
			currentDate = simpleDateFormat.parse(currentDate_string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat sdf1 = new SimpleDateFormat(timeFormat);
		Date d1 = null;
		try {
			d1 = sdf1.parse(getDate(oldDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		assert d1 != null;
		long milliseconds1 = d1.getTime();
		
		long timeDiff = currentDate.getTime() - milliseconds1;
		
		long seconds = timeDiff/1000;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		
		if(days!=0){
			return_string = days+"d";
		}else{
			if(hours!=0){
				return_string = hours+"h";
			}else{
				if(minutes!=0){
					return_string = minutes+"m";
				}else{
					return_string = seconds+"s";
				}
			}
		}
		
		return return_string;
	}
	
	/**
	 * Parses the string as UTC and formats it again in the device's default time zone, with the
	 * same pattern on both sides.
	 */
	private String getDate(String oldString){
		String output = null;
		
		String timeFormat = "yyyy-mm-dd HH:mm:ss";
		SimpleDateFormat sdf_from = new SimpleDateFormat(timeFormat);
		sdf_from.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date d_date = null;
		try {
			d_date = sdf_from.parse(oldString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		
		sdf.setTimeZone(TimeZone.getDefault());
		
		output = sdf.format(d_date);
		
		return output;
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		// Closes the helper opened in onCreateView once the fragment leaves its activity.
		db.close();
	}
	
	//Date formatting
	private String formatDate(String old_date)
	{
		String old_date_local = null;
		try {
			old_date_local = TimeLine.UTCToLocalTime(old_date, "yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	    Date date2 = null;
	    String post_duration = null;
	    String converted_date = null;
		//old_date is here the date received from server that is converted into
		//user local time
		 //old date format
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//new date format
		SimpleDateFormat fmt2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			date2 = fmt.parse(old_date_local);
			converted_date = fmt2.format(date2);
		} catch (ParseException pe) {
		    
		    pe.printStackTrace();
		}
		
		//calendar date
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Formatting now to whole seconds gives both dates the same precision before they are
		// compared.
		String current_date = df.format(Calendar.getInstance().getTime());
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    Date date1 = null;
		try {
			date1 = format.parse(converted_date);
			date2 = format.parse(current_date);
			post_duration = printDifference(date1, date2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return post_duration;
	}
	
	//1 minute = 60 seconds
	// 1 hour = 60 x 60 = 3600
	// 1 day = 3600 x 24 = 86400
	private String printDifference(Date startDate, Date endDate) 
	{ 
	    //milliseconds 	  
	    String post_duration = null;
	    long different = endDate.getTime() - startDate.getTime(); 

	    long secondsInMilli = 1000; 
	    long minutesInMilli = secondsInMilli * 60; 
	    long hoursInMilli = minutesInMilli * 60; 
	    long daysInMilli = hoursInMilli * 24; 

	    long elapsedDays = different / daysInMilli; 
	    // Each remainder carries what is left down to the next smaller unit.
	    different = different % daysInMilli; 

	    long elapsedHours = different / hoursInMilli; 
	    different = different % hoursInMilli; 

	    long elapsedMinutes = different / minutesInMilli; 
	    different = different % minutesInMilli; 

	    long elapsedSeconds = different / secondsInMilli; 
	    
	    if (elapsedDays>0)
	    {
            if(elapsedDays>1)
            {
             	post_duration = elapsedDays+"d" ; 
            }
            else
            {
            	post_duration = elapsedDays+"d" ; 
            }
	    }
	    else if(elapsedHours>0)
	    {
	    	if(elapsedHours>1)
            {
             	post_duration = elapsedHours+"h" ; 
            }
            else
            {
            	post_duration = elapsedHours+"h" ; 
            }
	    }
	    else if(elapsedMinutes>0)
	    {
	    	if(elapsedMinutes>1)
            {
             	post_duration = elapsedMinutes+"m" ; 
            }
            else
            {
            	post_duration = elapsedMinutes+"m" ; 
            }
	    }
	    else if(elapsedSeconds>0)
	    {
	    	if(elapsedSeconds>1)
            {
             	post_duration = elapsedSeconds+"s" ; 
            }
            else
            {
            	post_duration = elapsedSeconds+"s" ; 
            }
	    }
	    return post_duration; 
	} 
	
	/**
	 * Holds the same list object as al_comments, so positions here match the list the fragment
	 * edits.
	 */
	private class MyAdapter extends ArrayAdapter<CommentsData>
	{
		ArrayList<CommentsData> my_al_data;
		public MyAdapter(Context context, int textViewResourceId, ArrayList<CommentsData> al_data) 
		{
			super(context, textViewResourceId, al_data);
			my_al_data=al_data;
		}
		
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View view=convertView;
			// Recycled row views are reused, so each field below is set again for the new
			// position.
			if(view==null)
			{
				LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=li.inflate(R.layout.comment_cell, null);
			}
			TextView tv_user_name=(TextView)view.findViewById(R.id.tv_user_name);
			tv_user_name.setText(my_al_data.get(position).user_name);
			// The listener is cleared first so a recycled row does not keep the click action of
			// the comment it showed before.
			tv_user_name.setOnClickListener(null);
			// Names are clickable only for other users, and never when the user id is "0".
			if(!my_al_data.get(position).user_id.equalsIgnoreCase(my_pref.getString("user_id", "")))
	    	{
	    		if(!my_al_data.get(position).user_id.equalsIgnoreCase("0"))
	        	{
		    		tv_user_name.setOnClickListener(new View.OnClickListener() 
		    		{
						@Override
						public void onClick(View v) 
						{
							// This fragment is removed before the profile fragment is added to
							// timeline_container_2 under the "friends_profile" tag; fields this
							// screen does not have are sent as empty strings.
							getActivity().getFragmentManager().beginTransaction().remove(Comment.this).commit();
							
							Friends_Profile fp = new Friends_Profile();
							Bundle b = new Bundle();
							b.putString("from_f", "timeline");
							b.putString("friend_id", my_al_data.get(position).user_id);
							b.putString("friend_name", my_al_data.get(position).user_name);
							b.putString("friend_f_reg", my_al_data.get(position).user_f_reg);
							b.putString("friend_l_reg", my_al_data.get(position).user_l_reg);
							b.putString("friend_email", "");
							b.putString("friend_profession", my_al_data.get(position).user_profession);
							b.putString("friend_pro_image", my_al_data.get(position).profile_image);
							b.putString("friend_lat", "");
							b.putString("friend_lon", "");
							b.putString("friend_ent_distance", "");
							b.putString("friend_dist", "");
							b.putString("friend_interest", my_al_data.get(position).user_interest);
							b.putString("entity_friend_status", my_al_data.get(position).entity_user_status);
							b.putString("entity_friend_pic_hide", my_al_data.get(position).pic_hide);
							b.putString("friend_minute", "");
							Log.d("TANAY", my_al_data.get(position).friend_status);
							// "rejected" is sent as "not_friend"; any other value, such as the
							// padded blanks in locally added records, leaves frnd_status unset.
							if(my_al_data.get(position).friend_status.equals("friend"))
			            	{
			            		b.putString("frnd_status", "friend");
			            	}
			            	else if(my_al_data.get(position).friend_status.equals("pending"))
			            	{
			            		b.putString("frnd_status", "pending");
			            	}
			            	else if(my_al_data.get(position).friend_status.equals("not_friend")||
			            			my_al_data.get(position).friend_status.equals("rejected"))
			            	{
			            		b.putString("frnd_status", "not_friend");
			            	}
			            	fp.setArguments(b);
			            	
							getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, fp, "friends_profile").commit();
						}
					});
	        	}
	    	}
			
			TextView tv_comment=(TextView)view.findViewById(R.id.textView9);
			tv_comment.setText(my_al_data.get(position).comment_text);
			
			TextView tv_time=(TextView)view.findViewById(R.id.tv_time);
	        tv_time.setText(" "+formatDate(my_al_data.get(position).add_date));
			
			CircleImageView iv_profile=(CircleImageView)view.findViewById(R.id.iv_profille_pic);
	        // No image URL shows the nouser drawable; a hidden picture of another user shows the
	        // unknown drawable; otherwise the URL is loaded with the shared display options.
	        if(my_al_data.get(position).profile_image.length()>0){
	        	if(my_al_data.get(position).pic_hide.equalsIgnoreCase("Y")&&!my_al_data.get(position).user_id
	        			.equalsIgnoreCase(my_pref.getString("user_id", "")))
	        	{
	        		iv_profile.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
	        	}
	        	else
	        	{
	        		imageLoader.displayImage(my_al_data.get(position).profile_image, iv_profile, display_img);
	        	}
	        	
	        }
	        else
	        {
	        	iv_profile.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nouser));
	        }
			
			return view;
		}
	}
	
	/**
	 * Sends one comment in the background and records the outcome in status_flag: 1 no active
	 * network, 2 success, 3 I/O error, 4 bad JSON, 5 server status other than 1, 6 null during the
	 * request. The flag stays 0 when a network exists but is not connected, and nothing is then
	 * rolled back.
	 */
	private class CommentPost extends AsyncTask<String, Void, Void> 
	{
		String my_post_id;
		String comment_text;
		String reply;
		int status,status_flag;
		String message;
		public CommentPost(String post_id, String text) 
		{
			my_post_id=post_id;
			comment_text=text;
		}

		@Override
		public void onPreExecute()
		{
			
		}
			
		@Override
		protected Void doInBackground(String... arg0)throws NullPointerException 
		{
			//checking for internet connection starts
    		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    		// getActiveNetworkInfo returns null when no network is active, so the call below
    		// throws and the catch sets flag 1.
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    		boolean isConnected = false;

    		try{
    			isConnected = activeNetwork.isConnectedOrConnecting();
    		}
    		catch(NullPointerException e)
    		{
    			status_flag = 1;
    		}
            //checking for internet connection ends
            if(isConnected)
            {
				Map<String,String> params=new HashMap<String, String>();
				JSONObject jo=new JSONObject();
				try {
					
					// The fields are sent as one JSON string in the single form parameter
					// "requestParam".
					jo.put("post_id", my_post_id);
					jo.put("user_id", my_pref.getString("user_id", ""));
					jo.put("comment", comment_text);
					jo.put("entity_id", my_pref.getString("entity_id", ""));
					params.put("requestParam", jo.toString());
					
					reply = new PostData().post("https://app-server.example/service/wscontroller/CommentPost", params);
					// The reply must be JSON with an integer "status" and a string "message", or a
					// JSONException sets flag 4.
					JSONObject js = new JSONObject(reply);
					status=js.getInt("status");
					message = js.getString("message");
					if(status==1)
					{
						status_flag = 2;
					}
					else
						status_flag = 5;
				} 
				catch (IOException e) 
				{
					status_flag = 3;
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					status_flag = 4;
					e.printStackTrace();
				}
				catch (NullPointerException e) 
				{
					e.printStackTrace();
					status_flag = 6;
				}
            }
            
            return null;
		}
			
		@Override
		public void onPostExecute(Void result) throws NullPointerException
		{
			// Each failure branch assumes the comment being rolled back is still the last row: it
			// removes that row, redraws and shows a dialog only if still attached, restores the
			// cache, and always shows a toast.
			if(status_flag==1)
			{
				al_comments.remove(al_comments.size()-1);
				
				if(getActivity()!=null)
				{
					implementListView(al_comments);
					new AlertDialog.Builder(getActivity()).setTitle("Alert")
					.setMessage("Internet connection not available !").setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) {
						
					}})
					.setIcon(android.R.drawable.stat_notify_error).show();
				}
				// The assignment inside the argument resets postComment and the database to the
				// saved string in one step.
				db.updateAllComments(Integer.parseInt(postId), postComment = previousComments);
				Toaster.toast("The comment wasn't successful. Internet connection not available!");
			}
			else if(status_flag==2)
			{
				
			}
			else if(status_flag==3)
			{
				al_comments.remove(al_comments.size()-1);
				
				if(getActivity()!=null)
				{
					implementListView(al_comments);
					new AlertDialog.Builder(getActivity()).setTitle("Alert")
					.setMessage("Connection error. Please try later.").setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) {
	
					}})
					.setIcon(android.R.drawable.stat_notify_error).show();
				}
				db.updateAllComments(Integer.parseInt(postId), postComment = previousComments);
				Toaster.toast("The comment wasn't successful. Connection error. Please try later!");
			}
			else if(status_flag==4)
			{
				al_comments.remove(al_comments.size()-1);
				
				if(getActivity()!=null)
				{
					implementListView(al_comments);
					new AlertDialog.Builder(getActivity()).setTitle("Alert")
					.setMessage("Server error. Please try later.").setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) {
	
					}})
					.setIcon(android.R.drawable.stat_notify_error).show();
				}
				db.updateAllComments(Integer.parseInt(postId), postComment = previousComments);
				Toaster.toast("The comment wasn't successful. Server error. Please try later!");
			}
			else if(status_flag==5)
			{
				al_comments.remove(al_comments.size()-1);
				
				if(getActivity()!=null)
				{
					implementListView(al_comments);
					new AlertDialog.Builder(getActivity()).setTitle("Alert")
					.setMessage(message).setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) {
	
					}})
					.setIcon(android.R.drawable.stat_notify_error).show();
				}
				db.updateAllComments(Integer.parseInt(postId), postComment = previousComments);
				// Flag 5 shows the server's own message in both the dialog and the toast.
				Toaster.toast("The comment wasn't successful. "+message);
			}
			else if(status_flag==6)
			{
				al_comments.remove(al_comments.size()-1);
				
				if(getActivity()!=null)
				{
					implementListView(al_comments);
					new AlertDialog.Builder(getActivity()).setTitle("Alert")
					.setMessage("No data received. Please try later.").setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) {
	
					}})
					.setIcon(android.R.drawable.stat_notify_error).show();
				}
				db.updateAllComments(Integer.parseInt(postId), postComment = previousComments);
				Toaster.toast("The comment wasn't successful. No data received. Please try later!");
			}
		}
	}
}
