/*
 * Shows one chat thread between the signed-in user and the receiver id passed in the fragment
 * arguments. GetChatDetailsList loads the thread from the server and folds runs of messages from
 * the same sender into list rows of six kinds. MyAdapter picks one of six layouts for each row
 * kind. SendChat posts new text or images and appends them locally, and a "broadcast_chat"
 * receiver registered between onResume and onStop appends incoming messages the same way. All of
 * these paths share the row list al, the adapter ad and the paging fields limit, scroll_flag and
 * flag. ViewUser marks listed message ids as viewed and lowers the locally stored unread counts.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.ImagePicker;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat_Listings extends Fragment implements View.OnClickListener{
	
	/**
	 * Display rows, oldest first. A row's type says which sender it belongs to and how it was
	 * grouped. Types 1 to 3 are the user's own messages and types 4 to 6 are the other side's.
	 * Type 1 or 4 is a single message that opens a run. Type 2 or 5 is the same row after a second
	 * message was merged into its message1, add_date1, add_time1 and chat_img1 fields. Type 3 or 6
	 * continues a run without a name or avatar.
	 */
	ArrayList<ChatData> al,al_new;
	ListView chat_list;
	ImageView img,img1;
	EditText msg;
	TextView sticky;
	SharedPreferences my_pref;
	private Uri mImageCaptureUri;
	private static final int PICK_FROM_CAMERA=1;
	private static final int PICK_FROM_FILE=3;
	TranslateAnimation animation1,animation2;
	ArrayAdapter<ChatData> ad;
	/**
	 * Static so that code outside this instance can read it. It holds the receiver id from
	 * onResume until onStop, and -1 before the first onResume and after each onStop.
	 */
	public static int msg_thread_id=-1;
	private static final String TAG = Messages.class.getSimpleName();
	SwipeRefreshLayout swipeRefreshLayout;
	SQLiteDatabase db;
	DbHelper dbHelper;
	Cursor c;
	/**
	 * The server request always asks from offset 0, and limit is how many messages to fetch. It
	 * starts at 14 and grows by 15 on each pull-to-refresh, so a refresh reloads the whole thread
	 * with a larger window rather than fetching one page.
	 */
	int start = 0,limit=14;
	/**
	 * 0 makes implementListView jump to the newest (last) row, and 1 makes it jump to the first
	 * row, where the older messages loaded by a refresh appear. Only onRefresh sets it, to 1, and
	 * nothing shown resets it.
	 */
	int scroll_flag=0;
	ArrayList<Date> al_date;
	/**
	 * True while the list is scrolled away from its first row; it is updated only when that state
	 * flips.
	 */
	boolean is_shown;
	/**
	 * 1 marks a load started by pull-to-refresh, so GetChatDetailsList shows no blocking progress
	 * dialog; 0 is the initial load with the dialog.
	 */
	int flag =0;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.chat_listing, container, false);
		al=new ArrayList<ChatData>();
		// The camera writes to the file named by mImageCaptureUri, and the fragment can be
		// recreated before the result arrives. The URI saved in onSaveInstanceState is restored
		// here so that onActivityResult can still find the photo.
		if(savedInstanceState!=null){
			mImageCaptureUri = savedInstanceState.getParcelable("capture_uri");
		}
		
		my_pref = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
            @Override
            public void onRefresh() {
				// A refresh without a network connection starts no task, and nothing on this path
				// calls setRefreshing(false).
				if(new PostData().checkNetworkConnection(getActivity())){
					// Widens the window. For example, the first refresh turns 14 into 29 and a
					// second one turns it into 44. The task then re-reads that many messages from
					// the start.
					limit = limit+15;
					scroll_flag =1 ;
					flag = 1;
					new GetChatDetailsList().execute("");
				}
            }
        });
		
		ImageView back=(ImageView)rootView.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
	    // The two device ids come from string resources and are registered as test devices on the
	    // ad request.
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.TestDeviceId1)).addTestDevice(getResources().getString(R.string.TestDeviceId2)).build();
	    mAdView.loadAd(adRequest);
		
		chat_list=(ListView)rootView.findViewById(R.id.lv_chat_listing);
		LayoutInflater inflater1 = LayoutInflater.from(getActivity());
		ViewGroup header = (ViewGroup) inflater1.inflate(R.layout.header1, chat_list, false);
		sticky = (TextView) header.findViewById(R.id.sticky);
		msg=(EditText)rootView.findViewById(R.id.ed_msg);
		msg.setSelection(msg.getText().length());
		
		sticky=(TextView)rootView.findViewById(R.id.head);
		
		ImageView attachment=(ImageView)rootView.findViewById(R.id.iv_attachment);
		attachment.setOnClickListener(this);
		ImageView send=(ImageView)rootView.findViewById(R.id.iv_send);
		send.setOnClickListener(this);
		
		dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
		db=dbHelper.getReadableDatabase();
		// Opening the thread removes this sender's rows from the local unread-chat table. The
		// receiver argument is concatenated straight into the where clause as an int.
		db.delete("UnreadChatTable", "ChatSenderID="+getArguments().getInt("receiver"), null);
		db.close();
		
		
		
		// animation1 slides a view up by twice its own height over 500 ms and keeps it there,
		// because fill-after is set. animation2 runs the reverse path from that offset back to
		// rest.
		animation1 = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -2.0f);
		animation1.setDuration(500); // animation duration 
		animation1.setFillAfter(true);
		animation1.setInterpolator(new DecelerateInterpolator()); 

		animation2 = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		        Animation.RELATIVE_TO_SELF, -2.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		animation2.setDuration(500); // animation duration 
		animation2.setFillAfter(true);
		animation2.setInterpolator(new DecelerateInterpolator()); // slow down the animation

		
		// Only when the caller passed a JSON array of unseen message ids does ViewUser report them
		// as viewed.
		if(getArguments().getString("not_view_msg_ids")!=null){
			new ViewUser().execute("");
		}
		
		
		// The initial load runs with flag still 0, so a progress dialog is shown, and with
		// scroll_flag 0, so the list lands on the newest message.
		if(new PostData().checkNetworkConnection(getActivity())){
			new GetChatDetailsList().execute("");
		}
	
		
		chat_list.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override 
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        Log.v(TAG, "onScrollStateChanged: " + scrollState);            
		    }
		    
		    @Override 
		    public void onScroll(AbsListView view, int first, int count, int total) {
		        Log.v(TAG, "onScroll: firstVisibleItem: " + first + " visibleItemCount: " + count + " totalItemCount: " + total);
		        // is_shown flips when the first visible row changes between position 0 and any
		        // other position. Both branches hide the sticky header.
		        if( first == 0) {
		        	// At the TOP
		        	if(is_shown){
		        		sticky.setVisibility(View.GONE);
		        		is_shown=false;
		        	}
		        } else {
		        	// Not the TOP
		        	if(!is_shown){
		        		sticky.setVisibility(View.GONE);
		        		is_shown=true;
		        	}
		        }
		    }                   
		});
		
		return rootView;
	}
	
	
	
		/**
		 * A new adapter is built on every call, so callers only need to replace or mutate al and
		 * then call this. The scroll target depends on scroll_flag. With 0 and an empty list,
		 * setSelection receives -1.
		 */
		private void implementListView(ArrayList<ChatData> items) {
			ad=new MyAdapter(getActivity(),R.layout.chat_listing_cell1,items);
			chat_list.setAdapter(ad);
			ad.notifyDataSetChanged();
			chat_list.setTextFilterEnabled(true);
			
			if(scroll_flag==0){
				chat_list.setSelection(items.size()-1);
			}
			else if(scroll_flag==1){
				chat_list.setSelection(0);
			}
			
			
		}
		
		/**
		 * Because there are six view types, a recycled convertView always came from a row of the
		 * same type as the one being bound. That lets the inflate step be skipped safely.
		 */
		private class MyAdapter extends ArrayAdapter<ChatData> {
			private final static int SENDER1=0,SENDER2=1,SENDER3=2,RECEIVER1=3,RECEIVER2=4,RECEIVER3=5;
			ArrayList<ChatData> items;
			
			public MyAdapter(Context context, int textViewResourceId,
					ArrayList<ChatData> objects) {
				super(context, textViewResourceId, objects);
				items = objects;
			}


			@Override
			public int getViewTypeCount() {
				return 6;
			}

			@Override
			public int getItemViewType(int position) {
				// Maps row types 1..6 onto the view-type range 0..5 that the constants below use.
				// A type outside 1..6 would give a view type the ListView does not expect.
				return items.get(position).type-1;
			}
			@SuppressLint("CutPasteId") @Override
			public View getView(final int position, View v, ViewGroup parent) {
				
				// Inflates the layout only for a fresh row. For types outside 0..5, v stays null
				// and the binding below would dereference it.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					switch (getItemViewType(position)) {
					case SENDER1:
						v = vi.inflate(R.layout.chat_listing_cell2, null);
						break;
					case SENDER2:
						v = vi.inflate(R.layout.chat_listing_cell2_2, null);
						break;
					case SENDER3:
						v = vi.inflate(R.layout.chat_listing_cell2_1, null);
						break;
					case RECEIVER1:
						v = vi.inflate(R.layout.chat_listing_cell1, null);
						break;
					case RECEIVER2:
						v = vi.inflate(R.layout.chat_listing_cell1_2, null);
						break;
					case RECEIVER3:
						v = vi.inflate(R.layout.chat_listing_cell1_1, null);
						break;
					default:
						break;
					}
					
				}
				// Every branch rebinds all of its views, because recycled rows still hold the
				// previous row's text, images and click listeners.
				switch (getItemViewType(position)) {
				
				case SENDER1:
					TextView s_name=(TextView)v.findViewById(R.id.tv_name);
					s_name.setText(items.get(position).sender_name);
					
					TextView s_message=(TextView)v.findViewById(R.id.tv_msg_text);
					s_message.setText(items.get(position).message);
					
					TextView s_time=(TextView)v.findViewById(R.id.tv_time);
					s_time.setText(items.get(position).add_date+" "+items.get(position).add_time);
					
					ImageView s_profile_img=(ImageView)v.findViewById(R.id.iv_profile_img);
					Picasso.with(getActivity())
					.load(items.get(position).profile_img)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.unknown)
						.resize(100, 100)
						.into(s_profile_img);
					
					img=(ImageView)v.findViewById(R.id.iv_img);
					// A row without an image has its ImageView cleared, so a recycled row does not
					// keep showing another message's picture.
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					// position is final and is captured here, and the listener is reattached on
					// every bind. A tap therefore always opens this row's image URL in
					// FullScreenImage.
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});
					
					break;
					
					
				// Merged own row: the first message fills tv_msg_text, tv_time and iv_img, and the
				// merged second message fills tv_msg_text1, tv_time1 and iv_img1.
				case SENDER2:
					TextView s_name1=(TextView)v.findViewById(R.id.tv_name);
					s_name1.setText(items.get(position).sender_name);
					
					TextView s_message1=(TextView)v.findViewById(R.id.tv_msg_text);
					s_message1.setText(items.get(position).message);
					
					TextView s_time2=(TextView)v.findViewById(R.id.tv_time);
					s_time2.setText(items.get(position).add_date+" "+items.get(position).add_time);
					
					ImageView s_profile_img2=(ImageView)v.findViewById(R.id.iv_profile_img);
					Picasso.with(getActivity())
					.load(items.get(position).profile_img)
						.transform(new RoundedTransformation(50))
						.placeholder(R.drawable.unknown)
						.resize(100, 100)
						.into(s_profile_img2);
					
					TextView s_message2=(TextView)v.findViewById(R.id.tv_msg_text1);
					s_message2.setText(items.get(position).message1);
					
					TextView s_time3=(TextView)v.findViewById(R.id.tv_time1);
					s_time3.setText(items.get(position).add_date1+" "+items.get(position).add_time1);
					
					img=(ImageView)v.findViewById(R.id.iv_img);
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});

					
					img1=(ImageView)v.findViewById(R.id.iv_img1);
					if(items.get(position).chat_img1.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img1)
							.resize(600, 600)
							.into(img1);
					}
					else{
						img1.setImageResource(0);
					}
					img1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img1);
							startActivity(intent);
						}
					});

					
					break;
					
				// Continuation row: it binds only the message, time and image and has no name or
				// avatar, so consecutive own messages after a merged pair read as one block.
				case SENDER3:
					TextView s_message3=(TextView)v.findViewById(R.id.tv_msg_text);
					s_message3.setText(items.get(position).message);
					
					TextView s_time4=(TextView)v.findViewById(R.id.tv_time);
					s_time4.setText(items.get(position).add_date+" "+items.get(position).add_time);
					
					img=(ImageView)v.findViewById(R.id.iv_img);
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});

					break;
					
				case RECEIVER1:
									
					TextView r_name=(TextView)v.findViewById(R.id.tv_name);
					r_name.setText(items.get(position).sender_name);
					
					TextView r_message=(TextView)v.findViewById(R.id.tv_msg_text);
					r_message.setText(items.get(position).message);
					
					TextView r_time=(TextView)v.findViewById(R.id.tv_time);
					r_time.setText(items.get(position).add_date+" "+items.get(position).add_time);
					
					ImageView profile_img=(ImageView)v.findViewById(R.id.iv_profile_img);
					// The other side's avatar is chosen in order: an empty URL shows the default
					// user drawable, pic_hide "N" loads the real picture, and "Y" shows the
					// unknown drawable. Any other pic_hide value leaves whatever the recycled view
					// held.
					if(items.get(position).profile_img.isEmpty()){
						Picasso.with(getActivity())
						.load(R.drawable.user)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img);
					}
					else if(items.get(position).pic_hide.equals("N")){
						Picasso.with(getActivity())
						.load(items.get(position).profile_img)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img);
					}
					else if(items.get(position).pic_hide.equals("Y")){
						Picasso.with(getActivity())
						.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img);
					}
					
					
					img=(ImageView)v.findViewById(R.id.iv_img);
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});

							
					break;
					
				case RECEIVER2:
					TextView r_name1=(TextView)v.findViewById(R.id.tv_name);
					r_name1.setText(items.get(position).sender_name);
					
					TextView r_message1=(TextView)v.findViewById(R.id.tv_msg_text);
					r_message1.setText(items.get(position).message);
					
					TextView r_time1=(TextView)v.findViewById(R.id.tv_time);
					r_time1.setText(items.get(position).add_date+" "+items.get(position).add_time);
					
					ImageView profile_img1=(ImageView)v.findViewById(R.id.iv_profile_img);
					if(items.get(position).profile_img.isEmpty()){
						Picasso.with(getActivity())
						.load(R.drawable.user)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img1);
					}
					else if(items.get(position).pic_hide.equals("N")){
						Picasso.with(getActivity())
						.load(items.get(position).profile_img)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img1);
					}
					else if(items.get(position).pic_hide.equals("Y")){
						Picasso.with(getActivity())
						.load(R.drawable.unknown)
							.transform(new RoundedTransformation(50))
							.placeholder(R.drawable.people_icon)
							.resize(100, 100)
							.into(profile_img1);
					}
					
					
					TextView r_message2=(TextView)v.findViewById(R.id.tv_msg_text1);
					r_message2.setText(items.get(position).message1);
					
					TextView r_time2=(TextView)v.findViewById(R.id.tv_time1);
					r_time2.setText(items.get(position).add_date1+" "+items.get(position).add_time1);
					
					img=(ImageView)v.findViewById(R.id.iv_img);
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});

					
					img1=(ImageView)v.findViewById(R.id.iv_img1);
					if(items.get(position).chat_img1.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img1)
							.resize(600, 600)
							.into(img1);
					}
					else{
						img1.setImageResource(0);
					}
					img1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img1);
							startActivity(intent);
						}
					});

					
					break;
					
				// Continuation row for incoming messages, the mirror of SENDER3.
				case RECEIVER3:
					TextView r_message3=(TextView)v.findViewById(R.id.tv_msg_text);
					r_message3.setText(items.get(position).message);
					
					TextView r_time4=(TextView)v.findViewById(R.id.tv_time);
					r_time4.setText(items.get(position).add_date+" "+items.get(position).add_time);

					img=(ImageView)v.findViewById(R.id.iv_img);
					if(items.get(position).chat_img.length()>0){
						Picasso.with(getActivity())
						.load(items.get(position).chat_img)
							.resize(600, 600)
							.into(img);
					}
					else{
						img.setImageResource(0);
					}
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), FullScreenImage.class);
							intent.putExtra("image_url", items.get(position).chat_img);
							startActivity(intent);
						}
					});

					
					break;
					
				default:
					break;
				}
				return v;

				
			}

			
		}
		
		
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.iv_send:
					// Whitespace-only input is ignored. The text sent is the untrimmed field
					// content, so leading and trailing spaces reach the server.
					if(msg.getText().toString().trim().length()>0){
						if(new PostData().checkNetworkConnection(getActivity())){
							new SendChat(false,msg.getText().toString()).execute("");
						}
					}
					
					break;
			case R.id.iv_back:
				performBack();
				break;
					
			// Opens the picker dialog. The image itself comes back through addChangeDPCam or
			// addChangeDPLib and then onActivityResult.
			case R.id.iv_attachment:
				ImagePicker ip = new ImagePicker();
				ip.show(getActivity().getFragmentManager(),"image_picker");
				break;
			}
			
		}
	
		
		public void addChangeDPCam() {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo is always written to the same file name in external storage root, so each
			// capture overwrites the previous one. If no camera app exists, the exception is only
			// logged.
			mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
					"DalreFen+.jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			try {
				startActivityForResult(intent, PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {

				e.printStackTrace();
			}
		}


		
		/**
		 * Lets the user choose any image content through a chooser. The picked URI arrives in
		 * onActivityResult under PICK_FROM_FILE.
		 */
		public void addChangeDPLib() {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Complete action using"),
					PICK_FROM_FILE);
		}

		
		public void hideSoftKeyboard() {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Needs the fragment's view to exist, because the window token comes from getView().
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}


		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Pairs with the restore in onCreateView so that a pending camera target survives
			// recreation.
			outState.putParcelable("capture_uri", mImageCaptureUri);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Cancelled or failed picks fall through silently.
			if (resultCode == Activity.RESULT_OK) {

				switch (requestCode) {

				// The camera result carries no data URI, so the path fixed in addChangeDPCam is
				// passed on. Type 1 tells AddImageCaption the image came from the camera.
				case PICK_FROM_CAMERA:
					System.out.println(mImageCaptureUri);
					Fragment frag=new AddImageCaption();
					Bundle b=new Bundle();
					b.putString("uri", mImageCaptureUri.toString());
					b.putInt("type", 1);
					frag.setArguments(b);
					getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container1, frag,"add_image_caption").commit();
					
					break;
				case PICK_FROM_FILE:
					// The gallery result's URI replaces the field, and type 3 marks the source.
					// Both cases hand the image to AddImageCaption in ll_container1.
					mImageCaptureUri = data.getData();
					Fragment frag1=new AddImageCaption();
					Bundle b1=new Bundle();
					b1.putString("uri", mImageCaptureUri.toString());
					b1.putInt("type", 3);
					frag1.setArguments(b1);
					getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container1, frag1,"add_image_caption").commit();
					break;

				}
			}

		}
		
		
		/**
		 * Walks the view tree depth first. Every view that is not an EditText gets a touch
		 * listener that hides the keyboard.
		 */
		public void setupUI(View view) {

		    // Set up touch listener for non-text box views to hide keyboard.
		    if (!(view instanceof EditText)) {
		        view.setOnTouchListener(new View.OnTouchListener() {

		            @Override
		            @SuppressLint("ClickableViewAccessibility")
		            public boolean onTouch(View v, MotionEvent event) {
		                hideSoftKeyboard();
		                // Returning false leaves the touch unconsumed, so normal clicks and
		                // scrolling still happen after the keyboard is hidden.
		                return false;
		            }
		        });
		    }
		    
		    

		    //If a layout container, iterate over children and seed recursion.
		    if (view instanceof ViewGroup) {

		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

		            View innerView = ((ViewGroup) view).getChildAt(i);

		            setupUI(innerView);
		        }
		    }
		}

		
		public void performBack() {
			// Both the "from_f" argument (case-insensitive "timeline") and the static
			// Friends_Profile.fromTimeline must agree before the fragment is simply removed.
			// Otherwise ll_container is replaced with the Messages list.
			if(getArguments().getString("from_f","").equalsIgnoreCase("timeline")&&Friends_Profile.fromTimeline){
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			}
			else{
				getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Messages(),"message").commit();
			}
			
		}
		
		
		
		/**
		 * Handles live incoming messages while registered. It builds a ChatData from the intent
		 * extras and appends it to al using the same grouping as the loader, but only for incoming
		 * row types.
		 */
		private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ChatData cd = new ChatData();

				cd.sender = intent.getStringExtra("sender_id");
				cd.sender_name = intent.getStringExtra("sender_name");
				cd.profile_img = intent.getStringExtra("profile_img");
				cd.pic_hide = intent.getStringExtra("pic_hide");
				// Empty profile and chat-image values become "dummy", so these fields are never
				// empty strings. A missing extra returns null and would throw on length().
				if (cd.profile_img.length() == 0) {
					cd.profile_img = "dummy";
				}
				// The message is unescaped twice, so one level more of Java escaping is removed
				// than the loader removes from server replies.
				cd.message = StringEscapeUtils.unescapeJava(StringEscapeUtils
						.unescapeJava(intent.getStringExtra("message")));
				// add_date is everything before the first space. add_time is the second
				// space-separated token, or "" when the value has no space.
				cd.add_date = intent.getStringExtra("add_date").split(" ")[0];
				cd.chat_img = intent.getStringExtra("c_img");
				if (cd.chat_img.length() == 0) {
					cd.chat_img = "dummy";
				} else {
					// A non-empty image name is turned into a full URL by prefixing the server's
					// chat-image upload path and passing it through PostData.mapUrl.
					cd.chat_img = PostData.mapUrl("https://api.example/service/uploads/chat_image/"
							+ cd.chat_img);
				}
				try {
					cd.add_time = intent.getStringExtra("add_date").split(" ")[1];
				} catch (IndexOutOfBoundsException e) {
					cd.add_time = "";

				}

			

				// If the last row is a single incoming message (type 4), the new message merges
				// into it and the row becomes type 5. If the last row is already 5 or 6, the new
				// message becomes a type-6 continuation. Otherwise it opens a new type-4 run.
				// chat_img1 is not copied on merge, so a merged row's second image stays "".
				if (al != null) {
					if (al.size() > 0) {
						ChatData cd1 = al.get(al.size() - 1);
						if (cd1.type == 4) {
							cd1.add_date1 = cd.add_date;
							cd1.add_time1 = cd.add_time;
							cd1.message1 = cd.message;
							cd1.type = 5;
							al.set(al.size() - 1, cd1);
						} else if (cd1.type == 5 || cd1.type == 6) {
							cd.type = 6;
							al.add(cd);
						} else {
							cd.type = 4;
							al.add(cd);
						}
					} else {
						cd.type = 4;
						al.add(cd);
					}

					implementListView(al);
				}

			}
		};
		
		
		@Override
		public void onResume(){
			// Registration here is paired with unregistration in onStop. msg_thread_id is
			// published for the same span.
			getActivity().registerReceiver(broadcastReceiver, new IntentFilter("broadcast_chat"));
			msg_thread_id=getArguments().getInt("receiver");
			super.onResume();
		}
		
		@Override
		public void onStop(){
			super.onStop();
			getActivity().unregisterReceiver(broadcastReceiver);
			msg_thread_id=-1;
		}
		
		
		
		/**
		 * Precondition: AddImageCaption.b must already hold the bitmap, because SendChat reads it
		 * from there. The caption becomes the text of the image message.
		 */
		public void sendImageCaption(final String caption){
			if(new PostData().checkNetworkConnection(getActivity())){
				new SendChat(true,caption).execute("");
				}
		}
		
		
		/**
		 * Fetches the newest limit messages and rebuilds al from scratch. It reports its outcome
		 * through status_flag: 2 success, 3 network IO error, 4 malformed JSON, 5 server status
		 * other than 1, and 6 NullPointerException.
		 */
		private class GetChatDetailsList extends AsyncTask<String, Void, Void> {
			String reply;
			ProgressDialog pd;
			int status,status_flag;
			String message;

			@Override
			public void onPreExecute() {
				pd = new ProgressDialog(getActivity());
				// On a refresh, the dialog is created but never shown; the swipe indicator serves
				// as the feedback instead.
				if(flag==0){
					pd.setCanceledOnTouchOutside(false);
					pd.setMessage("Please wait....");
					pd.show();
				}
				else if(flag==1){
					pd.dismiss();
				}
				
			}

			@Override
			protected Void doInBackground(String... urls) {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject jo = new JSONObject();
				try {

					jo.put("sender", my_pref.getString("user_id", ""));
					jo.put("receiver", getArguments().getInt("receiver"));
					// start is always "0". Older messages are reached only by increasing limit.
					jo.put("start", "0");
					jo.put("limit",limit);
					jo.put("group_id", "");

					params.put("requestParam", jo.toString());

					reply = new PostData()
							.post("https://api.example/service/chatcontroller/MessageListing",
									params);
					JSONObject jObject = new JSONObject(reply);
					status = jObject.getInt("status");
					message = jObject.getString("message");
					// al is replaced as soon as the reply parses, even when status is not 1, so a
					// failed load leaves an empty list behind.
					al=new ArrayList<ChatData>();

					if (status == 1) {
						JSONObject response = jObject.getJSONObject("response");
						JSONObject message_details = response
								.getJSONObject("message_details");
						
						
						// message_details maps day keys in yyyy-MM-dd form to arrays of messages.
						// Keys that do not parse are logged and skipped, so their messages are
						// never shown.
						Iterator<String> keys = message_details.keys();
						al_date = new ArrayList<Date>();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
					    while(keys.hasNext()){
					        String currentDynamicKey = keys.next();
					        try {
								Date d =sdf.parse(currentDynamicKey);
								al_date.add(d);
								
							} catch (ParseException e) {
								e.printStackTrace();
							}
					    }
					    
					    // Sorting the parsed dates orders the days oldest first. Each date is
					    // formatted back to the same pattern to fetch its array, so a key is found
					    // again only if it formats identically.
					    Collections.sort(al_date);
					   
					    // type_flag1 and type_flag2 are 1 while the last row is a single own or
					    // incoming message still open for merging. Each is cleared when the other
					    // side speaks.
					    int type_flag1=0,type_flag2=0;
						for (int i = 0; i < al_date.size(); i++) {
							String currentDynamicKey =sdf.format(al_date.get(i));
							JSONArray jArray = message_details
									.getJSONArray(currentDynamicKey);
							for (int j = 0; j < jArray.length(); j++) {
								ChatData cd = new ChatData();
								JSONObject message_json = jArray.getJSONObject(j);
								cd.message_id = message_json.getString("message_id");
								cd.sender = message_json.getString("sender");
								cd.sender_name = message_json.getString("sender_name");
								cd.pic_hide = message_json.getString("pic_hide");
								cd.profile_img = message_json.getString("ProfileImage");
								cd.chat_img = message_json.getString("chat_image");
								// Empty image and avatar values become "dummy" so that later
								// length and isEmpty checks see a value.
								if (cd.chat_img.length() == 0) {
									cd.chat_img = "dummy";
								}
								if (cd.profile_img.length() == 0) {
									cd.profile_img = "dummy";
								}
								cd.message = StringEscapeUtils.unescapeJava(message_json
										.getString("message"));

								String datetime;
								// Display date and time come from the server's UTC "adddate"
								// converted to local time as "yyyy-MM-dd HH:mm". If conversion
								// fails, the raw string is shown.
								try {
									datetime = Utils.UTCToLocalTime(
											message_json.getString("adddate"),
											"yyyy-MM-dd HH:mm");
								} catch (ParseException e1) {
									e1.printStackTrace();
									datetime = message_json.getString("adddate");
								}

								// The raw server timestamp is kept unconverted; CustomComparator
								// parses this field.
								cd.add_date_time = message_json.getString("adddate");
								cd.add_date = datetime.split(" ")[0];
								try {
									cd.add_time = datetime.split(" ")[1];
								} catch (IndexOutOfBoundsException e) {
									cd.add_time = "";

								}

								// This first assignment is provisional. For j>0 the branch below
								// decides whether the message merges, continues or opens a run,
								// and for j==0 the else branch resets it.
								if (cd.sender.equals(my_pref.getString("user_id", ""))) {
									type_flag2=0;
									if(type_flag1==0){
										cd.type = 1;
									}
									else if(type_flag1==1){
										cd.type = 2;
									}
								} else {
									type_flag1=0;
									if(type_flag2==0){
										cd.type = 4;
									}
									else if(type_flag2==1){
										cd.type = 5;
									}
								}
								
								
								// Worked example for own messages A, B, C on one day. A becomes
								// type 1 and sets type_flag1. B merges into A's row, making it
								// type 2, and clears the flag. C then sees a type-2 previous row
								// and is added as type 3. A later reply from the other side starts
								// a new type-4 row.
								if(j>0){
									ChatData cd1 = al.get(al.size() - 1);
									if(cd.sender.equals(my_pref.getString("user_id", ""))){
										if(type_flag1==1){
											cd1.add_date1 =cd.add_date;
											cd1.add_time1 = cd.add_time;
											cd1.message1 = cd.message;
											cd1.chat_img1 = cd.chat_img;
											cd1.type = 2;
											al.set(al.size() - 1, cd1);
											type_flag1=0;
										}
										else{
											// A continuation is chosen only when the previous row
											// already holds a merged or continued own run.
											// Otherwise the message opens a fresh single row that
											// the next own message may merge into.
											if(cd1.type == 2 || cd1.type == 3){
												cd.type = 3;
											}
											else{
												type_flag1=1;
											}
											al.add(cd);
										}
									}
									else{
										if(type_flag2==1){
											cd1.add_date1 =cd.add_date;
											cd1.add_time1 = cd.add_time;
											cd1.message1 = cd.message;
											cd1.chat_img1 = cd.chat_img;
											cd1.type = 5;
											al.set(al.size() - 1, cd1);
											type_flag2=0;
										}
										else{
											if(cd1.type == 5 || cd1.type == 6){
												cd.type = 6;
											}
											else{
												type_flag2=1;
											}
											al.add(cd);
										}
									}
									
									
								}
								else{
									// The first message of each day always opens a new row, even
									// if the previous day ended with the same sender. Runs
									// therefore never merge across day boundaries.
									if (cd.sender.equals(my_pref.getString("user_id", ""))) {
										cd.type = 1;
										type_flag1=1;
									} else {
										cd.type = 4;
										type_flag2=1;
									}
									al.add(cd);
									
								}

							}

						}

						status_flag = 2;
					} else {
						status_flag = 5;
					}
				} catch (IOException e) {
					status_flag = 3;
					e.printStackTrace();
				} catch (JSONException e) {
					status_flag = 4;
					e.printStackTrace();

				} catch (NullPointerException e) {
					status_flag = 6;

				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				pd.dismiss();				

				// Only success rebuilds the list. The input box is cleared here as well.
				if (status_flag == 2) {
					msg.setText("");
					swipeRefreshLayout.setRefreshing(false);
					
					implementListView(al);
					
				} else if (status_flag == 3) {
					new AlertDialog.Builder(getActivity())
					.setMessage("Connection error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
				} else if (status_flag == 4) {
					new AlertDialog.Builder(getActivity())
							.setMessage("Server error. Please try later.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();

				} else if (status_flag == 5) {
					// A non-1 server status just stops the swipe indicator with no dialog. The
					// error branches show a dialog but leave the indicator as it was.
					swipeRefreshLayout.setRefreshing(false);
				}
				else if(status_flag==6){
					new AlertDialog.Builder(getActivity())
					.setMessage("No data received. Please try later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}).show();
				}
			}
		}
		
		
		
		/**
		 * Posts one message as multipart data with an optional JPEG attachment. On success it
		 * appends the sent message to al locally instead of reloading the thread.
		 */
		private class SendChat extends AsyncTask<String, Void, Void> {
			String reply,server_message,chat_img;
			ProgressDialog pd;
			int status,status_flag;
			boolean has_image;
			String message;

			public SendChat(boolean has_image, String msg) {
				this.has_image = has_image;
				this.message=msg;
			}

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(getActivity());
				pd.setMessage("Please wait...");
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				super.onPreExecute();

			}

			@Override
			protected Void doInBackground(String... urls) {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				JSONObject jo = new JSONObject();
				try {
						// The text is Java-escaped before sending, which mirrors the unescapeJava
						// applied when messages are read back.
						jo.put("sender", my_pref.getString("user_id", ""));
						jo.put("message",
								StringEscapeUtils.escapeJava(message));
					JSONArray ja = new JSONArray();
					// The receiver is sent as a one-element JSON array.
					ja.put(getArguments().getInt("receiver"));

					jo.put("receiver", ja);
					jo.put("group_id", "");
					entity.addPart("requestParam", new StringBody(jo.toString()));

					// Reads the shared static bitmap set by AddImageCaption and writes it to the
					// fixed cache file temp.jpeg, which each image send overwrites.
					if (has_image) {
						Bitmap bitmap = AddImageCaption.b;
						File f = new File(getActivity().getCacheDir(),
								"temp.jpeg");
						try {
							f.createNewFile();
							// Convert bitmap to byte array
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// JPEG quality 50 trades image detail for upload size.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
							byte[] bitmapdata = bos.toByteArray();
							// write the bytes in file
							FileOutputStream fos = new FileOutputStream(f);
							fos.write(bitmapdata);
							fos.close();
							fos.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						entity.addPart("chat_image",new FileBody(f));
					}

					reply = new PostData()
							.postMultyPartData(
									"https://api.example/service/chatcontroller/chatMessage",
									entity);

					JSONObject jObject = new JSONObject(reply);
					status = jObject.getInt("status");
					server_message = jObject.getString("message");
						// The image path is read even for text-only sends. If the key is missing,
						// a JSONException lands the task in status_flag 4 even when the send
						// itself succeeded.
						chat_img = jObject.getString("chat_img_path");
						if (chat_img.length() == 0) {
							chat_img = "dummy";
						}

					if (status == 1) {
						status_flag = 2;
					} else {
						status_flag = 5;
					}

				} catch (IOException e) {
					status_flag = 3;
					e.printStackTrace();
				} catch (JSONException e) {
					status_flag = 4;
					e.printStackTrace();

				}

				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				pd.dismiss();

				if (status_flag == 2) {

					// The shared bitmap is cleared only after a confirmed send, so a failed image
					// send leaves it available for a retry.
					AddImageCaption.b = null;
					ChatData cd = new ChatData();

					cd.sender = my_pref.getString("user_id", "");
					cd.sender_name = my_pref.getString("Name", "");
					if (my_pref.getString("ProfileImage", "").length() == 0) {
						cd.profile_img = "dummy";
					} else {
						cd.profile_img = my_pref.getString("ProfileImage",
								"");
					}
					cd.message = StringEscapeUtils.unescapeJava(message);
					cd.chat_img = chat_img;
					// Date and time are taken from the device clock in local time, in the same
					// "yyyy-MM-dd" and "HH:mm" forms the loader displays.
					Calendar c = Calendar.getInstance(Locale.getDefault());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
					SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm",Locale.getDefault());
					cd.add_date = sdf.format(c.getTime());
					cd.add_time = sdf1.format(c.getTime());
					msg.setText("");

					// Provisional type from the last row: after 1 it is 2, after 2 or 3 it is 3,
					// and after anything else, including incoming rows, it is 1.
					if (al == null || al.size() == 0) {

						cd.type = 1;
					} else {

						ChatData cd1 = al.get(al.size() - 1);
						if (cd1.type == 1) {
							cd.type = 2;
						} else if (cd1.type == 2) {
							cd.type = 3;
						} else if (cd1.type == 3) {
							cd.type = 3;
						} else {
							cd.type = 1;
						}

					}
					
					// With an adapter present, a last row of type 1 absorbs the message as its
					// second half and becomes type 2. Otherwise the row is appended with the type
					// chosen above. ad still wraps the list it was built with, so
					// notifyDataSetChanged reflects these changes only while al is that same list.
					if(ad!=null){
						if (al != null) {
							if (al.size() > 0) {
								ChatData cd1 = al.get(al.size() - 1);
								if (cd1.type == 1) {
									cd1.add_date1 = cd.add_date;
									cd1.add_time1 = cd.add_time;
									cd1.message1 = cd.message;
									cd1.chat_img1 = cd.chat_img;
									cd1.type = 2;
									al.set(al.size() - 1, cd1);
								} else {
									al.add(cd);
								}
							} else {
								al.add(cd);
							}
						}
						ad.notifyDataSetChanged();
					}
					else{
						// Without an adapter, no list has been shown yet, so a one-row list is
						// built and the type-1 row is displayed.
						al=new ArrayList<ChatData>();
						al.add(cd);
						implementListView(al);
					}

				} else if (status_flag == 3) {
					new AlertDialog.Builder(getActivity())
					.setMessage("Connection error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();

				} else if (status_flag == 4) {
					new AlertDialog.Builder(getActivity())
					.setMessage("Server error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();

				} else if (status_flag == 5) {
					new AlertDialog.Builder(getActivity())
							.setMessage(server_message)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();

				}
			}
		}
		
		/**
		 * Reports the ids in the "not_view_msg_ids" argument as viewed, then adjusts local unread
		 * counters and notifies listeners.
		 */
		private class ViewUser extends AsyncTask<String, Void, Void> {
		
			String reply;
			int status,status_flag;
			String message;
			JSONArray ja;

			
			@Override
			public void onPreExecute() {
			}

			@Override
			protected Void doInBackground(String... urls) {
				ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);


				 // With no active network, getActiveNetworkInfo returns null and the call below
				 // throws. status_flag then becomes 1, a value onPostExecute has no branch for, so
				 // nothing happens. A non-1 server status (5) is likewise silent.
				 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				 boolean isConnected = false;
				 try{
				  isConnected = activeNetwork.isConnectedOrConnecting();
				 }
				 catch (NullPointerException e){
					 status_flag=1;
				 }


				 if(isConnected){
					Map<String, String> params = new HashMap<String, String>();
					JSONObject jo = new JSONObject();
					
					try {
						// The argument must be a JSON array string; malformed input is reported as
						// a server error (4).
						ja=new JSONArray(getArguments().getString("not_view_msg_ids"));
						jo.put("message_id",ja );
						params.put("requestParam", jo.toString());
						reply=new PostData().post("https://api.example/service/wscontroller/ViewChat", params);
						JSONObject js = new JSONObject(reply);
						status = js.getInt("status");
                        message = js.getString("message");
						
						if (status == 1){
                            status_flag = 2;
						}
						else{
                            status_flag = 5;
						}
						
						
					} catch (IOException e) {
						status_flag = 3;
						e.printStackTrace();
					} catch (JSONException e) {
						status_flag = 4;
						e.printStackTrace();
					}
					catch (NullPointerException e){
						status_flag = 6;
					}
				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {

				if (status_flag == 2) {
                    
					dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
					db=dbHelper.getWritableDatabase();
					// Every row in unread_chat_count_table is lowered by the number of ids that
					// were just marked read, not only a row for this thread.
					c=db.query("unread_chat_count_table", new String[]{"sequence","unread_chat_count"}, null, null, null, null, null);
					System.out.println("unread array length "+ja.length());
					int read_chat_count=ja.length();
					System.out.println("unread chat count "+c.getCount());
					while(c.moveToNext()){
						int unread_chat_count=Integer.parseInt(c.getString(1));
						
						System.out.println("unread chat count "+unread_chat_count);
						// For example, a stored count of 7 with 3 ids becomes 4. The result is
						// stored as is, with no lower bound, so 2 minus 3 stores -1.
						int decrement=unread_chat_count-read_chat_count;
						ContentValues cv=new ContentValues();
						cv.put("unread_chat_count", decrement);
						db.update("unread_chat_count_table", cv, "sequence=?", new String[]{c.getString(0)});
					}
					c.close();
					db.close();
					
					// Lets other screens refresh their unread badge after the table changes.
					Intent unreadIntent = new Intent("broadcast_unread_msg_counter");
			        getActivity().sendBroadcast(unreadIntent);         
				
				} else if (status_flag == 3) {
					new AlertDialog.Builder(getActivity()).setMessage("Connection error. Please try later.").
					setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}).show();
				} else if (status_flag == 4) {
					new AlertDialog.Builder(getActivity()).setMessage("Server error. Please try later.")
							.setPositiveButton("OK",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id) {}
					}).show();

				}
				else if(status_flag==6){
					new AlertDialog.Builder(getActivity()).setMessage("No data received. Please try later.").setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {}
					}).show();
				}

			}
		}
		
		
		/**
		 * One display row. The fields with suffix 1 hold the second message of a merged type-2 or
		 * type-5 row.
		 */
		class ChatData {
			public String message, add_date, add_time,sender, sender_name,
					pic_hide, profile_img, message1, add_date1, add_time1,
					message11, chat_img,chat_img1,message_id,add_date_time;
			public int type;

			/**
			 * Both image fields start as "" so the adapter's length checks are safe on rows that
			 * never had an image or a merge.
			 */
			public ChatData() {
				chat_img="";
				chat_img1="";
			}
		}
	
		/**
		 * Orders rows by the raw add_date_time, parsed as "yyyy-MM-dd HH:mm:ss".
		 */
		public class CustomComparator implements Comparator<ChatData> {
			@Override
			public int compare(ChatData b1, ChatData b2) {
				int comp = 0;
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// If either value fails to parse, the pair compares as equal (0), which keeps
					// such rows in place relative to each other during a stable sort.
					comp = fmt.parse(b1.add_date_time).compareTo(fmt.parse(b2.add_date_time));
				} catch (ParseException e) {
					e.printStackTrace();
					comp = 0;
				}
				return comp;
			}
		}
		
		
	
}
