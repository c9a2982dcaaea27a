/*
 * Shows a grid of members passed in as a serialized list under the "temp1" argument, each cell
 * holding a profile picture picked from that member's image and pic_hide values. Tapping a cell
 * replaces the "ll_container" view with a Friends_Profile fragment built from that member's
 * fields. The back icon replaces it with a Common_Connection fragment that gets only the
 * "friend_id" argument. onCreateView wires the views, hides the keyboard, loads a banner ad and
 * then fills the grid, so the arguments must carry "temp1", and "friend_id" for going back.
 */
package co.uk.DalreFen;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.data.MemberData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Common_Connection_Details extends Fragment implements View.OnClickListener{

	SharedPreferences my_pref;
	DbHelper dbHelper;
	ContentValues cv;
	boolean mBound;
	double lat,lon;
	ArrayList<MainMenu.MemberData> al;
	GridView gv_people;
	ProgressDialog pd;
	ImageView back;
	SQLiteDatabase db;
	ArrayAdapter<MemberData> ad;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.common_connection_details, container, false);
		my_pref=getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		gv_people=(GridView)view.findViewById(R.id.gv_people);
		
		back=(ImageView)view.findViewById(R.id.iv_back);
		// The back icon is handled by this fragment's own onClick, which matches iv_back.
		back.setOnClickListener(Common_Connection_Details.this);
		
		hideKeyboard();
		
		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) view.findViewById(R.id.adView);

		// Both device ids come from string resources and are registered as test devices for the ad
		// request.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getResources().getString(R.string.TestDeviceId1))
				.addTestDevice(getResources().getString(R.string.TestDeviceId2))
				.build();
		mAdView.loadAd(adRequest);
		
		// This is an unchecked cast: the argument must hold an ArrayList of MemberData for the
		// adapter to read its fields.
		final ArrayList<MemberData> myList = (ArrayList<MemberData>) getArguments().getSerializable("temp1"); 
		
		

		implementListView(myList);
		
		
		return view;		
	}
	
	
	
	private void implementListView(ArrayList<MemberData> myList) {
		// The adapter keeps the same list object, so a grid position indexes the same entry in
		// my_al that is read on tap.
		ad=new MyAdapter(getActivity(), R.layout.home_cell, myList);	
		gv_people.setAdapter(ad);		                
   	}



	/**
	 * Builds one grid cell per list entry from home_cell and reuses a recycled view when the grid
	 * supplies one.
	 */
	private class MyAdapter extends ArrayAdapter<MemberData>
	
	{

		ArrayList<MemberData> my_al;
		public MyAdapter(Context context, int textViewResourceId,ArrayList<MemberData> al) {
			super(context, textViewResourceId,al);
			my_al=al;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v=convertView;
			// A layout is inflated only when there is no recycled cell, so a reused cell still
			// holds the previous image until Picasso replaces it.
			if(v==null)
			{
				LayoutInflater vi=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=vi.inflate(R.layout.home_cell, null);
			}
			
			ImageView profile_image=(ImageView)v.findViewById(R.id.iv_friend_pic);
			
						
			// An empty ProfileImage always gets the default user drawable, whatever pic_hide says.
			// Otherwise "N" loads the image URL and "Y" loads the unknown drawable. Any other
			// pic_hide value leaves the image view as it was.
			if(my_al.get(position).ProfileImage.isEmpty())
			{
				// Each branch resizes to 100 by 100, applies the rounding transform and shows
				// people_icon while loading.
				Picasso.with(getActivity())
				  .load(R.drawable.user)
				  .transform(new RoundedTransformation(50))
				  .placeholder(R.drawable.people_icon)
				  .resize(100,100)
				  .into(profile_image);
			}
			else
			{			
			if(my_al.get(position).pic_hide.equals("N"))
			{
				Picasso.with(getActivity())
				  .load(my_al.get(position).ProfileImage)
				  .transform(new RoundedTransformation(50))
				  .placeholder(R.drawable.people_icon)
				  .resize(100,100)
				  .into(profile_image);
			}
			
			else if(my_al.get(position).pic_hide.equals("Y"))
			{
				Picasso.with(getActivity())
				  .load(R.drawable.unknown)
				  .transform(new RoundedTransformation(50))
				  .placeholder(R.drawable.people_icon)
				  .resize(100,100)
				  .into(profile_image);
			}
			}						
			
			TextView tv_designation=(TextView)v.findViewById(R.id.tv_designation);
			// The designation line is not used in this grid.
			tv_designation.setVisibility(View.GONE);
			
			// A new listener is set on every getView call, so a recycled cell always opens the
			// member at its current position.
			v.setOnClickListener(new View.OnClickListener() {					
				
				@Override
				public void onClick(View v) {
					
					// Fields this screen has no data for (email, location, distances, minute) are
					// passed as empty strings, and "from_f" is set to "common_connection".
					Friends_Profile fragment= new Friends_Profile();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("from_f", "common_connection");
	    			bundle.putString("friend_id", my_al.get(position).UserID);
	    			bundle.putString("friend_name", my_al.get(position).Name);
	    			bundle.putString("friend_f_reg", my_al.get(position).F_reg);
	    			bundle.putString("friend_l_reg", my_al.get(position).L_reg);
	    			bundle.putString("friend_email", "");
	    			bundle.putString("friend_profession", my_al.get(position).profession);
	    			bundle.putString("friend_pro_image", my_al.get(position).ProfileImage);
	    			bundle.putString("friend_lat", "");
	    			bundle.putString("friend_lon", "");
	    			bundle.putString("friend_ent_distance", "");
	    			bundle.putString("friend_dist", "");
	    			bundle.putString("friend_interest", my_al.get(position).interest);
	    			bundle.putString("entity_friend_status", my_al.get(position).user_status);
	    			bundle.putString("entity_friend_pic_hide", my_al.get(position).pic_hide);
	    			bundle.putString("friend_minute", "");
	    			bundle.putString("frnd_status", my_al.get(position).friend_status);
	    			fragment.setArguments(bundle);
	    			// There is no addToBackStack call, so returning here depends on
	    			// Friends_Profile rebuilding this screen itself.
	    			getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment, "friends_profile").commit();
	    			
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
	
	/**
	 * Does nothing when no view has focus, because there is then no window token to hide the
	 * keyboard from.
	 */
	private void hideKeyboard() {   
	    // Check if no view has focus:
	    View view = getActivity().getCurrentFocus();
	    if (view != null) {
	        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	/**
	 * Rebuilds Common_Connection from only the friend_id argument rather than popping a back
	 * stack, so that screen reloads its own data.
	 */
	public void performBack() {
		Common_Connection common_connection=new Common_Connection();
		Bundle value=new Bundle();
		value.putString("friend_id", getArguments().getString("friend_id"));
		common_connection.setArguments(value);
		getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container,common_connection,"common_connection").commit();
	}	

	

}
