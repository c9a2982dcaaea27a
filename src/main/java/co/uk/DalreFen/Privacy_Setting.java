/*
 * Shows the user's profile picture and a toggle for hiding it, with links to the terms, policy,
 * profile and home screens. Tapping the toggle records "Y" or "N" in pic_hide and starts a
 * background task. That task posts the user's stored profile fields plus the new pic_hide value to
 * the server. On success it saves pic_hide to the "app_data" preferences and returns to Home; on
 * failure it shows an error dialog. onCreateView reads those same preferences to set the toggle's
 * starting state.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Privacy_Setting extends Fragment implements View.OnClickListener{
	
	ImageView profile_pic;
	SharedPreferences my_pref;
	SharedPreferences.Editor edit;
	TextView dalrefen_profile;
	ToggleButton switch_check;
	Boolean is_checked_pr=true;
	/**
	 * Holds "Y" or "N", set in onClick just before the task starts and read by doInBackground, so
	 * it must be assigned before each execute.
	 */
	String pic_hide;

	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState){ 
			View view=inflater.inflate(R.layout.privacy_settings, container,false);
			 // The task reads these preferences too, so they must be opened here before any toggle
			 // tap can start it.
			 my_pref = getActivity().getSharedPreferences("app_data",android.content.Context.MODE_PRIVATE);
			 edit = my_pref.edit();
			 
			AdView mAdView = (AdView) view.findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder()
			        .addTestDevice(getResources().getString(R.string.TestDeviceId1))
			        .addTestDevice(getResources().getString(R.string.TestDeviceId2))
			        .build();

			mAdView.loadAd(adRequest);
			
			profile_pic=(ImageView) view.findViewById(R.id.iv_profile_pic);
			// A missing key yields "dummy"; an empty stored value is swapped for a non-empty
			// string because Picasso rejects an empty path.
			String prof_img=my_pref.getString("ProfileImage", "dummy");
			if (prof_img.length()==0) {

				prof_img="no_img";

			}
			// The image is resized to 200x200 and then rounded; the user drawable shows until
			// loading finishes.
			Picasso.with(getActivity()).load(prof_img).transform(new RoundedTransformation(100)).placeholder(R.drawable.user).resize(200,200).into(profile_pic);

			ImageView back=(ImageView)view.findViewById(R.id.iv_back);
			back.setOnClickListener(this);
			
			TextView terms=(TextView)view.findViewById(R.id.tv_terms);
			terms.setOnClickListener(this);
			
			TextView privacy=(TextView)view.findViewById(R.id.tv_policy);
			privacy.setOnClickListener(this);
			
			dalrefen_profile=(TextView)view.findViewById(R.id.tv_dalrefen_profile);
			dalrefen_profile.setOnClickListener(this);
			
			switch_check=(ToggleButton) view.findViewById(R.id.iv_switch);
			// Clearing all three texts makes the toggle show no on/off label, only its background.
			switch_check.setText(null);
			switch_check.setTextOn(null);
			switch_check.setTextOff(null);
			switch_check.setOnClickListener(this);
			// A stored "Y" checks the toggle and "N" unchecks it; any other value, including the
			// "" default, keeps the layout's initial state.
			if(my_pref.getString("pic_hide", "").equals("Y")){
				switch_check.setChecked(true);
			}else if(my_pref.getString("pic_hide", "").equals("N")){
				switch_check.setChecked(false);
			}
			
		return view;
	 }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_back:
			performBack();
			break;

		case R.id.iv_switch:
			// The click has already flipped the toggle, so isChecked gives the new state: checked
			// means hide ("Y").
			if(switch_check.isChecked()){
				pic_hide="Y";
				 new Edit_ProfileService().execute("");
			}else if(!switch_check.isChecked()){
				pic_hide="N";
				new Edit_ProfileService().execute("");
			}
			break;
			
		case R.id.tv_terms:
			// Each screen change replaces the contents of ll_container without adding to the back
			// stack.
			getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, new Terms(), "terms").commit();
			break;
			
		case R.id.tv_policy:
			getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, new Privacy(), "privacy").commit();
			break;
			
		case R.id.tv_dalrefen_profile:
			GMProfile fragment = new GMProfile();  
			 Bundle bundle = new Bundle();
			 // Tells GMProfile it was opened from this screen.
			 bundle.putString("from", "privacy_setting");  
			fragment.setArguments(bundle);
		
			getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, fragment, "gm_profile").commit();
			break;
			

		default:
			break;
		}
		
	}

	public void performBack(){
		// Also called after a successful save, so the user lands on Home once the setting is
		// stored.
		getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container, new Home(), "home").commit();
	}


	//////////ProFile UPDATE In BackGround//////////////////
	private class Edit_ProfileService extends AsyncTask<String, Void, Void> {
		String reply,message;
		ProgressDialog pd;

		int status;

		/**
		 * Set in doInBackground and read in onPostExecute: 2 success, 3 I/O error, 4 bad JSON, 5
		 * server refusal, 6 null pointer; a value with no branch below only dismisses the progress
		 * dialog.
		 */
		int status_flag;

		@Override
		public void onPreExecute() {

			pd = new ProgressDialog(getActivity());
			pd.setMessage("Updating Profile....");

			// Keeps a stray tap from dismissing the dialog while the request runs.
			pd.setCanceledOnTouchOutside(false);

			pd.show();

		}

		@Override
		protected Void doInBackground(String... args) {

			Map<String, String> params = new HashMap<String, String>();
			JSONObject jo = new JSONObject();

			try{

				// Sends the stored profession, interest and status unchanged, with only pic_hide
				// new, as one JSON string in the "requestParam" field.
				jo.put("UserID",my_pref.getString("user_id", ""));
				jo.put("profession",my_pref.getString("profession", ""));
				jo.put("interest",my_pref.getString("interest", ""));
				jo.put("user_status",my_pref.getString("user_status", ""));
				jo.put("pic_hide",pic_hide);

				// Prints the value stored before this update, not the one being sent.
				System.out.println("pic hide stat"+my_pref.getString("pic_hide", ""));
				params.put("requestParam", jo.toString());

				reply=new PostData().post("https://app.example/api/wslogincontroller/EditProfile",params);

				// RESPONSE

				JSONObject jObject = new JSONObject(reply); 

				// getInt and getString throw JSONException when a key is missing, which ends in
				// flag 4.
				status = jObject.getInt("status");
				message=jObject.getString("message");

				if(status == 1){

					// Rewrites the three fields with their own current values; pic_hide is the
					// only real change, and apply saves it without blocking.
					edit = my_pref.edit();
					edit.putBoolean("signed_in", true);	
					edit.putString("profession",my_pref.getString("profession", ""));	
					edit.putString("interest",my_pref.getString("interest", ""));
					edit.putString("user_status",my_pref.getString("user_status", ""));
					edit.putString("pic_hide",	pic_hide);
					edit.apply();

					status_flag = 2;

				}

				else{
					status_flag = 5;

				}

			}catch(JSONException e){
				status_flag = 4;
				e.printStackTrace();
			}
			catch (IOException e) {
				status_flag = 3;
				e.printStackTrace();
			}catch(NullPointerException e){
				status_flag = 6;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// The dialog is dismissed before the activity check so it never stays on screen after
			// the fragment is detached.
			pd.dismiss();
			// the screen was left while saving: nothing is left to show the result on
			if(getActivity() == null)
				return;

			if(status_flag == 1){
				new AlertDialog.Builder(getActivity()).setMessage("Internet connection not available !")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.setIcon(android.R.drawable.stat_notify_error).show();        //show() should be called to display the dialog
			}else if(status_flag == 2){
				Toast.makeText(getActivity(), "Privacy Settings Updated Successfully", Toast.LENGTH_SHORT).show();
				performBack();
			}
			else if(status_flag == 3){

				new AlertDialog.Builder(getActivity()).setMessage("Connection error. Please try later.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.setIcon(android.R.drawable.stat_notify_error).show();
			}
			else if(status_flag == 4){

				new AlertDialog.Builder(getActivity()).setMessage("Server error. Please try later.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.setIcon(android.R.drawable.stat_notify_error).show();
			}

			else if(status_flag == 5){ 

				// Shows the server's own message for a refused update (status other than 1).
				new AlertDialog.Builder(getActivity()).setMessage(message)       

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
