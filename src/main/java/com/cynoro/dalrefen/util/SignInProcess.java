/*
 * Signs a user in against the backend and fills local storage from the reply. onPreExecute shows a
 * progress dialog that a touch outside does not dismiss. doInBackground posts the login fields
 * plus the telephony device id. On a status of 1 or 2 it stores the profile in the "app_data"
 * preferences and inserts the unread chat count, groups, pending requests and friends into the
 * local database. The outcome is reduced to status_flag, which onPostExecute reads on the UI
 * thread to open MainActivity or show an error dialog. The context must be an Activity, since
 * success casts it to one.
 */
package com.cynoro.dalrefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import co.uk.DalreFen.MainActivity;

import com.cynoro.dalrefen.data.DbHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInProcess extends AsyncTask<String, Void, Void> {
	Context my_con;
	private String F_userid, L_userid, Email, log_type, Name, ProfileImage,
			profession, interest, user_status, UserID, linked;
	/**
	 * status_flag codes: 2 success, 3 I/O failure, 4 malformed or incomplete JSON, 5 the server
	 * reported another status, 6 a NullPointerException; every path through doInBackground sets
	 * exactly one of them.
	 */
	int status, status_flag;
	ProgressDialog pd;
	SharedPreferences my_pref;
	SQLiteDatabase db;
	DbHelper dbHelper;
	String reply, message;
	GPSTracker gpsTracker;
	String stringLatitude, stringLongitude;
	/**
	 * Called only from the OK button of the status-5 dialog, and only when not null.
	 */
	private OnTaskCompleted listener;

	public interface OnTaskCompleted {
		void onTaskCompleted();
	}

	public SignInProcess(Context con, String F_userid, String L_userid,
			String Email, String log_type, String Name, String ProfileImage,
			String profession, String interest, String user_status,
			String UserID, String linked, OnTaskCompleted listener) {
		this.my_con = con;
		this.F_userid = F_userid;
		this.L_userid = L_userid;
		this.Email = Email;
		this.log_type = log_type;
		this.Name = Name;
		this.ProfileImage = ProfileImage;
		this.profession = profession;
		this.interest = interest;
		this.user_status = user_status;
		this.UserID = UserID;
		this.linked = linked;
		this.listener = listener;
		my_pref = this.my_con.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	}

	@Override
	public void onPreExecute() {
		// Built here because onPreExecute runs on the UI thread; onPostExecute dismisses it before
		// acting on the result.
		pd = new ProgressDialog(my_con);
		pd.setMessage("Signing in...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	@Override
	protected Void doInBackground(String... arg0) {

		Map<String, String> params = new HashMap<String, String>();
		// add parameters
		JSONObject jo = new JSONObject();
		try {
			jo.put("F_userid", F_userid);
			jo.put("L_userid", L_userid);
			jo.put("Email", Email);
			jo.put("log_type", log_type);
			jo.put("Name", Name);
			jo.put("ProfileImage", ProfileImage);
			jo.put("profession", profession);
			jo.put("interest", interest);
			jo.put("user_status", user_status);
			jo.put("UserID", UserID);
			jo.put("Linked", linked);
			TelephonyManager telephonyManager = (TelephonyManager) my_con
					.getSystemService(Context.TELEPHONY_SERVICE);
			String IMEI = telephonyManager.getDeviceId();
			jo.put("IMEI", IMEI);
			params.put("requestParam", jo.toString());
			reply = new PostData().post("https://api.example/app/wslogincontroller/login", params);
			JSONObject js_obj = new JSONObject(reply);
			status = js_obj.getInt("status");
			message = js_obj.getString("message");
			// Both statuses take the same path. For example, a reply with status 2 and a full
			// response.user_details object ends with status_flag 2, while status 0 or 3 ends with
			// 5 and shows the server's message.
			if (status == 1 || status == 2) {
				JSONObject resp_obj = js_obj.getJSONObject("response");
				JSONObject user_resp_obj = resp_obj
						.getJSONObject("user_details");
				// commit writes synchronously, which is acceptable here because this runs off the
				// UI thread. The preferences are committed before any database row, so a
				// JSONException from a later array such as users_group leaves signed_in true while
				// status_flag becomes 4.
				SharedPreferences.Editor edit = my_pref.edit();
				edit.putBoolean("signed_in", true);
				edit.putString("user_id", user_resp_obj.getString("UserID"));
				edit.putString("f_reg", user_resp_obj.getString("f_reg"));
				edit.putString("l_reg", user_resp_obj.getString("l_reg"));
				edit.putString("Name", user_resp_obj.getString("Name"));
				edit.putString("Email", user_resp_obj.getString("Email"));
				edit.putString("ProfileImage",user_resp_obj.getString("ProfileImage"));
				edit.putString("profession",user_resp_obj.getString("profession"));
				edit.putString("interest",user_resp_obj.getString("interest"));
				edit.putString("user_status",user_resp_obj.getString("user_status"));
				edit.putString("pic_hide",user_resp_obj.getString("pic_hide"));
				edit.putString("log_type",user_resp_obj.getString("log_type"));
				edit.putString("deviceToken",user_resp_obj.getString("deviceToken"));
				edit.putString("Linked", user_resp_obj.getString("Linked"));
				edit.commit();
				dbHelper = new DbHelper(this.my_con, "my_table.db",
						null, 2);
				db = dbHelper.getWritableDatabase();
				ContentValues cv_chat = new ContentValues();
				// The count is stored as the text from the reply, and each successful sign-in
				// calls insert on this table again.
				cv_chat.put("unread_chat_count",user_resp_obj.getString("no_of_not_viewed_chat"));
				
				db.insert("unread_chat_count_table", null, cv_chat);
				JSONArray jarray = user_resp_obj.getJSONArray("users_group");
				// An empty array inserts nothing. Every element must carry group_id, group_name
				// and location, or getString throws and the remaining rows are skipped.
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobj = jarray.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("group_id", jobj.getString("group_id"));
					cv.put("group_name", jobj.getString("group_name"));
					cv.put("group_location", jobj.getString("location"));
					db.insert("my_group_table", null, cv);
				}

				// parsing of pending requests.
				JSONArray jarray_pending = user_resp_obj
						.getJSONArray("pending_list");
				// Each pending request keeps the view flag the server sent. ViewUser later sets
				// friend_view_request to "Y" for the requester ids it reports as viewed.
				for (int i = 0; i < jarray_pending.length(); i++) {
					JSONObject jobj = jarray_pending.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("friend_id", jobj.getString("f_id"));
					cv.put("friend_req_from_id", jobj.getString("rqst_frm_UID"));
					cv.put("friend_req_from", jobj.getString("rqst_frm"));
					cv.put("friend_pic", jobj.getString("p_img"));
					cv.put("friend_add_date", jobj.getString("adddate"));
					cv.put("friend_pic_hide", jobj.getString("pic_hide"));
					cv.put("friend_view_request", jobj.getString("view"));
					db.insert("friend_pending_table", null, cv);
				}

				// parsing of friend list
				JSONArray jarray_friend = user_resp_obj
						.getJSONArray("FriendList");
				// One row per friend goes into friend_list_table, with f_reg and l_reg kept as the
				// friend's type columns.
				for (int i = 0; i < jarray_friend.length(); i++) {
					JSONObject jobj = jarray_friend.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("friend_id", jobj.getString("UserID"));
					cv.put("friend_name", jobj.getString("Name"));
					cv.put("friend_pic", jobj.getString("ProfileImage"));
					cv.put("friend_interest", jobj.getString("interest"));
					cv.put("friend_profession", jobj.getString("profession"));
					cv.put("friend_status_now", jobj.getString("user_status"));
					cv.put("friend_pic_hide", jobj.getString("pic_hide"));
					cv.put("friend_f_type", jobj.getString("f_reg"));
					cv.put("friend_l_type", jobj.getString("l_reg"));
					db.insert("friend_list_table", null, cv);
				}

				status_flag = 2;
			}
			// status is neither 1 nor 2
			else {
				status_flag = 5;
			}
		} catch (JSONException e1) {
			status_flag = 4; // Server Error
			e1.printStackTrace();
		} catch (IOException e) {
			status_flag = 3; // Connection Error
			e.printStackTrace();
		} catch (NullPointerException e) {
			status_flag = 6; // No Data Recived
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		// Dismissed first, so the progress dialog is gone before the next activity starts or an
		// error dialog appears.
		pd.dismiss();
		// The database is opened only on the success path, and a reply that breaks off after
		// that still leaves it open, so it is closed whenever it was opened.
		if (db != null)
			db.close();
		// Finishing the current activity after starting MainActivity keeps the back button from
		// returning to sign-in.
		if (status_flag == 2) {
			Intent in = new Intent(my_con, MainActivity.class);
			my_con.startActivity(in);
			((Activity) my_con).finish();
		} else if (status_flag == 3) // connection error
		{
			new AlertDialog.Builder(my_con)
					.setMessage("Connection error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} else if (status_flag == 4) // server error
		{
			new AlertDialog.Builder(my_con)
					.setMessage("Server error. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} else if (status_flag == 5) // status is neither 1 nor 2
		{
			// Only this branch shows the server's own message text.
			new AlertDialog.Builder(my_con).setMessage(message)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,
												int id) {
											// The listener fires before any retry starts, so the
											// caller is told that the first attempt ended even
											// when a retry follows.
											if (listener != null) {
												listener.onTaskCompleted();
											}
											// The retry resends with Linked set to "no", the other
											// provider's id blanked and a null listener. For
											// example, a failed "F" attempt is repeated with only
											// F_userid filled. A log_type other than "L" or "F"
											// starts no retry. A retry that also ends in status 5
											// shows this dialog again and retries on OK, without
											// calling any listener.
											if (log_type.equals("L")) {
												new SignInProcess(my_con,"", L_userid,Email, "L", Name,ProfileImage, profession,interest, user_status,UserID, "no", null).execute("");
											} else if (log_type.equals("F")) {
												new SignInProcess(my_con,F_userid, "", Email, "F",Name, ProfileImage,profession, interest,user_status, UserID, "no",null).execute("");
											}
										}
									}).show();
		} else if (status_flag == 6) // No Data Recived
		{
			new AlertDialog.Builder(my_con)
					.setMessage("No data received. Please try later.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		}
	}
}
