/*
 * Background task that posts the signed-in user's id, device token, IMEI and stored position to
 * Near_Entity_To_User. When the reply's status is 1, it replaces Near_User_Table with the returned
 * users and adds each user's groups to friend_group_table. Nothing is handed back to the caller;
 * the data is left in the database. With no active network, or on an I/O, JSON or null-pointer
 * failure before the delete, the tables are not touched. A failure partway through the rows leaves
 * only the rows inserted so far.
 */
package com.cynoro.dalrefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cynoro.dalrefen.data.DbHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserList extends AsyncTask<String, Void, Void>{

	SharedPreferences my_pref;

	String reply;
int status;
	SharedPreferences.Editor edit;

	Context context;

	public GetUserList(Context con) {
		context=con;
		my_pref = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	}

	@Override
	protected Void doInBackground(String... params1) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;

		try {
			// No active network gives null network info; the NullPointerException is swallowed and
			// the task ends without a request.
			isConnected = activeNetwork.isConnectedOrConnecting();
		} catch (NullPointerException e) {
		}

		if (isConnected) {

			Map<String, String> params = new HashMap<String, String>();

			JSONObject jo = new JSONObject();

			try {
				jo.put("UserID", my_pref.getString("user_id", ""));
				jo.put("deviceToken", my_pref.getString("device_token_id", ""));
				jo.put("IMEI", my_pref.getString("IMEI_no", ""));
				// Latitude and longitude are read from preferences as strings and sent as strings.
				jo.put("latitude", my_pref.getString("lat", ""));
				jo.put("longitude", my_pref.getString("lon", ""));
				// Requests the first 1000 users starting at offset 0; any beyond that are not
				// fetched.
				jo.put("start", 0);
				jo.put("limit", 1000);

				params.put("requestParam", jo.toString());

				PostData post = new PostData();
				reply = post
						.post("https://server.example/app/wscontroller/Near_Entity_To_User",
								params);

				JSONObject js = new JSONObject(reply);

				status = js.getInt("status");

				if (status == 1) {
					DbHelper db_hlpr = new DbHelper(context,
							 "my_table.db", null, 2);
					SQLiteDatabase db = db_hlpr.getWritableDatabase();

					// Clears every row so the table holds only the latest reply.
					// friend_group_table is not cleared here, so its rows are added on top of
					// earlier ones.
					db.delete("Near_User_Table", null, null);

					JSONArray near_users = js.getJSONArray("near_users");

					for (int i = 0; i < near_users.length(); i++) {
						JSONObject nearUser = near_users.getJSONObject(i);

						ContentValues cv = new ContentValues();

						cv.put("User_ID", nearUser.getString("UserID"));
						cv.put("f_reg", nearUser.getString("f_reg"));
						cv.put("l_reg", nearUser.getString("l_reg"));
						cv.put("Name", nearUser.getString("Name"));
						cv.put("Email", nearUser.getString("Email"));
						cv.put("profession", nearUser.getString("profession"));
						cv.put("profile_pic", nearUser.getString("ProfileImage"));
						cv.put("Lat", nearUser.getString("latitude"));
						cv.put("Lon", nearUser.getString("longitude"));
						cv.put("interest", nearUser.getString("interest"));
						cv.put("user_status", nearUser.getString("user_status"));
						cv.put("pic_hide", nearUser.getString("pic_hide"));
						cv.put("Friend_Status", nearUser.getString("frnd_status"));

						db.insert("Near_User_Table", null, cv);

						// Each user must carry a "group_details" array; if it is missing, a
						// JSONException ends the loop after that user's own row has been inserted.
						JSONArray friend_group_list = nearUser
								.getJSONArray("group_details");

						for (int j = 0; j < friend_group_list.length(); j++) {

							JSONObject jnu_group = friend_group_list
									.getJSONObject(j);

							ContentValues cv_group = new ContentValues();

							cv_group.put("friend_id", nearUser.getString("UserID"));
							cv_group.put("group_id",
									jnu_group.getString("group_id"));
							cv_group.put("creator_id",
									jnu_group.getString("CreatorID"));
							cv_group.put("group_name",
									jnu_group.getString("group_name"));
							cv_group.put("group_location",
									jnu_group.getString("location"));
							

							db.insert("friend_group_table", null, cv_group);
						}

					}

					// Reached only after every row has been inserted; on an exception the database
					// is not closed here.
					db.close();

				}

			} 
			
			catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch(NullPointerException e4)
			{
			}
		}
		return null;
	}

	/**
	 * Does nothing on completion; callers learn of new data only by reading the tables.
	 */
	@Override
	public void onPostExecute(Void result) {
	}
}
