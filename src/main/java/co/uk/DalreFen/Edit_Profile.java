/*
 * Edits the signed-in user's profession, status, interest and picture-hiding flag, prefilled from
 * the "app_data" preferences with fallback text. Three text watchers compare each field's trimmed
 * text with the value captured at creation and show the confirm icon when it differs. The toggle
 * also shows the icon and writes pic_hide to preferences at once. Confirm runs
 * Edit_ProfileService, which posts the fields as JSON. On server status 1 it stores them in
 * preferences and returns to GMProfile, and otherwise it shows an error dialog. The cross icon
 * returns to GMProfile without saving.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.util.PostData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Edit_Profile extends Fragment implements View.OnClickListener{
	
	ImageView correct;
	SharedPreferences my_pref;
	SharedPreferences.Editor edit;
	EditText info,status_ed,interest;
	String status_frag;
	/**
	 * Stays null unless the stored pic_hide is exactly "Y" or "N".
	 */
	Boolean is_checked=null;
	ToggleButton switch_check;
	LinearLayout main_root;
	GMProfile gm_profile;
	String saved_interest,saved_info,saved_status;
	/**
	 * Written by whichever text watcher fired last and read in onCreateView, so the confirm icon
	 * keeps its state when the view is rebuilt on the same fragment instance.
	 */
	Boolean is_edited=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		View view=inflater.inflate(R.layout.edit_profile, container, false);
		// Runs before any other setup and walks the whole inflated tree, so touching outside a
		// text box hides the keyboard.
		setupUI(view);
		my_pref=getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
		
		
		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) view.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(getResources().getString(R.string.TestDeviceId1))
				.addTestDevice(getResources().getString(R.string.TestDeviceId2))
				.build();
		mAdView.loadAd(adRequest);
		
		edit=my_pref.edit();
		correct=(ImageView)view.findViewById(R.id.iv_correct);
		correct.setOnClickListener(this);
		
		if(is_edited==true)
		{
			correct.setVisibility(View.VISIBLE);
		}
		else
		{
			correct.setVisibility(View.GONE);
		}
		
		
		main_root=(LinearLayout)view.findViewById(R.id.ll_main_root);		
		main_root.setOnClickListener(this);
		
		
		ImageView cross=(ImageView)view.findViewById(R.id.iv_cross);
		cross.setOnClickListener(this);
		
		TextView name=(TextView)view.findViewById(R.id.tv_name);
		if(!my_pref.getString("Name", "").isEmpty())
		{
		name.setText(my_pref.getString("Name", ""));
		}
		
		info=(EditText)view.findViewById(R.id.ed_info);
		
		if(!my_pref.getString("profession", "").isEmpty())
			info.setText(my_pref.getString("profession", ""));
		else
			info.setText("Connecting Via DalreFen");
		
		// Posting defers the call until the view is laid out, placing the cursor after the
		// prefilled text.
		info.post(new Runnable() {
			
			@Override
			public void run() {
				
				info.setSelection(info.getText().length());
				
			}
		});
		
		
		
		
		// The saved value is captured after the fallback text is set, so an untouched fallback
		// counts as unchanged.
		saved_info=info.getText().toString().trim();
		
		// The watcher is attached after setText, so prefilling does not mark the screen as edited.
		info.addTextChangedListener(StatusWatcher_info);
		
		status_ed=(EditText)view.findViewById(R.id.ed_status);
		
		if(!my_pref.getString("user_status", "").isEmpty())
		status_ed.setText(my_pref.getString("user_status", ""));
		else 
			status_ed.setText("I am using DalreFen..");
		
		saved_status=status_ed.getText().toString().trim();
		
		status_ed.addTextChangedListener(StatusWatcher_status);
		
		interest=(EditText)view.findViewById(R.id.ed_interest);
		
		if(!my_pref.getString("interest", "").isEmpty())
			interest.setText(my_pref.getString("interest", ""));
		
		else
			interest.setText("Test Interest..");
		
		saved_interest=interest.getText().toString().trim();
		
		interest.addTextChangedListener(StatusWatcher_interest);
		
		switch_check=(ToggleButton)view.findViewById(R.id.iv_switch);
		// Clearing all three texts leaves only the on/off background drawable visible.
		switch_check.setText(null);
		switch_check.setTextOn(null);
		switch_check.setTextOff(null);
		switch_check.setOnClickListener(this);
		
		System.out.println("pic hide stat1111"+my_pref.getString("pic_hide", ""));
		
		// A stored value other than "Y" or "N", including none at all, keeps the layout's default
		// background.
		if(my_pref.getString("pic_hide", "").equals("Y"))
		{
			switch_check.setBackgroundResource(R.drawable.on);
			
			is_checked=true;
		}
			
		else if(my_pref.getString("pic_hide", "").equals("N"))
		{
			
			switch_check.setBackgroundResource(R.drawable.off);
			
			is_checked=false;
		}
		
		
		return view;
		
	}
	
	
	private final TextWatcher StatusWatcher_info = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!s.toString().trim().equals(saved_info))
			{
				is_edited=true;
				correct.setVisibility(View.VISIBLE);
			}
			else
			{
				is_edited=false;
				correct.setVisibility(View.GONE);
			}
			
			
			
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};
	
	private final TextWatcher StatusWatcher_status = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			if(!s.toString().trim().equals(saved_status))
			{
				is_edited=true;
				correct.setVisibility(View.VISIBLE);
			}
			else
			{
				is_edited=false;
				correct.setVisibility(View.GONE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			}
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

	
	private final TextWatcher StatusWatcher_interest = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			if(!s.toString().trim().equals(saved_interest))
			{
				is_edited=true;
				correct.setVisibility(View.VISIBLE);
			}
			else
			{
				is_edited=false;
				correct.setVisibility(View.GONE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			}
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.iv_correct:			
			
			
			new Edit_ProfileService().execute("");			
			
			break;
			
		case R.id.iv_cross:
			performBack();
			break;
			
		case R.id.iv_switch:
			
			// Any toggle press shows the confirm icon, even when the text fields match their saved
			// values.
			correct.setVisibility(View.VISIBLE);
			
			// The new value is committed to preferences here, before the server is contacted, and
			// Edit_ProfileService later sends that stored value.
			if (switch_check.isChecked())
			{
				is_checked=true;
				switch_check.setBackgroundResource(R.drawable.on);
				edit.putString("pic_hide", "Y");
				edit.commit();
			}
			else if(!switch_check.isChecked())
			{
				is_checked=false;
				switch_check.setBackgroundResource(R.drawable.off);
				edit.putString("pic_hide", "N");
				edit.commit();
			}
			
			break;
			
		default:
			break;
		}
	}	
	
	/**
	 * Uses the fragment's root view token, which exists because this is called only from touch
	 * listeners set on that view tree.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setupUI(View view) {
	    //Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {

	            public boolean onTouch(View v, MotionEvent event) {
	                hideSoftKeyboard();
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
	
	/**
	 * The "from_edit" argument is passed on as "from". This fragment is replaced in one
	 * transaction and removed in a second one.
	 */
	public void performBack()
	{
		GMProfile fragment= new GMProfile();
    	Bundle bundle = new Bundle();
    	bundle.putString("from", getArguments().getString("from_edit"));    	
    	
    	fragment.setArguments(bundle);
    	getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment, "gm_profile").commit();
    	getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}
	
	
	/**
	 * Saves the profile on a background thread. status_flag records the outcome for onPostExecute:
	 * 2 is success, 3 is an IOException, 4 is a JSONException, 5 is a server status other than 1
	 * and 6 is a NullPointerException.
	 */
	private class Edit_ProfileService extends AsyncTask<String, Void, Void>
    {
    	ProgressDialog pd;
		int status;
		int status_flag;
		String reply;
		String message;
		  
		
		
		@Override
        public void onPreExecute() {
                  
			pd = new ProgressDialog(getActivity());

	        pd.setMessage("Updating Profile....");

	        // The progress dialog cannot be dismissed by touching outside it while the request
	        // runs.
	        pd.setCanceledOnTouchOutside(false);

	        pd.show();

			
        }
		
		@Override
		protected Void doInBackground(String... args) 
		{
			// The request body is one form parameter, requestParam, holding the JSON object as a
			// string.
			Map<String, String> params = new HashMap<String, String>();
			
			JSONObject jo=new JSONObject();
			
			try 
			{				
				jo.put("UserID", my_pref.getString("user_id", ""));
				
				jo.put("profession", info.getText().toString());
				
				jo.put("interest",interest.getText().toString());
				jo.put("user_status", status_ed.getText().toString());
				jo.put("pic_hide", my_pref.getString("pic_hide", ""));
				
				System.out.println("pic hide stat"+my_pref.getString("pic_hide", ""));
				
				params.put("requestParam", jo.toString());		
				// The reply must be JSON with an integer "status" and a string "message". A
				// missing key or non-JSON text throws JSONException and sets flag 4.
				reply=new PostData().post("https://server.example/app/wslogincontroller/EditProfile", params);
				
				JSONObject jObject= new JSONObject(reply);
				status=jObject.getInt("status");
				message=jObject.getString("message");
				
				// Only status 1 counts as saved, and only then are the preferences updated.
				if(status==1)
				{
					
					edit = my_pref.edit();
					// Besides the edited fields this also sets signed_in to true. pic_hide is
					// written back unchanged because the toggle already stored it.
					edit.putBoolean("signed_in", true);
			        edit.putString("profession", info.getText().toString());
			        edit.putString("interest", interest.getText().toString());
			        edit.putString("user_status", status_ed.getText().toString());
			        edit.putString("pic_hide", my_pref.getString("pic_hide", ""));
			        edit.commit();
						
								
		        status_flag=2; //correct
				}
				else
					status_flag=5;
			} 			
			catch (JSONException e1) 
			{
				status_flag=4; //wrong
				e1.printStackTrace();
			}
			catch (IOException e) 
			{
				status_flag=3; //wrong
				e.printStackTrace();
			}
			catch (NullPointerException e) 
			{
				status_flag=6; //wrong
			}
			
			
			return null;			
		}
		
		public void onPostExecute(Void result) 
		{
		    // The dialog is dismissed before the activity check, so it never outlives a screen the
		    // user has already left.
		    pd.dismiss();
		    // the screen was left while saving: nothing is left to show the result on
		    if(getActivity()==null)
		    	return;
		    
		    if(status_flag==1)

	        {

		    new AlertDialog.Builder(getActivity())
		    .setMessage("Internet connection not available !")
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	
		        }
		     })
		    
		    .setIcon(android.R.drawable.stat_notify_error)
		    .show();

	        }
		    
		    else if(status_flag==2)
			{				

		    	// The server's own message is shown as a toast before returning to the profile
		    	// screen.
		    	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

	            performBack();
				
				
			}
			else if(status_flag==3)
			{
    			new AlertDialog.Builder(getActivity())
    		    .setMessage("Connection error. Please try later.")
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    		        	
    		        }
    		     })
    		    
    		    .setIcon(android.R.drawable.stat_notify_error)
    		    .show();
    			
			}
			else if(status_flag==4 || status_flag==6)
			{
				
                
                new AlertDialog.Builder(getActivity())
    		    .setMessage("Server error. Please try later.")
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    		        	
    		        }
    		     })
    		    
    		    .setIcon(android.R.drawable.stat_notify_error)
    		    .show();
                			
			}
			
			else if(status_flag==5)
			{
				
                
                // When the server answers with a status other than 1, its own message is shown.
                new AlertDialog.Builder(getActivity())
    		    .setMessage(message)
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    		        	
    		        }
    		     })
    		    
    		    .setIcon(android.R.drawable.stat_notify_error)
    		    .show();
                			
			}
			
			
			
			
		}
		
	    
    	
    }
	


}
