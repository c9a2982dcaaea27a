/*
 * Tells the backend that the signed-in user viewed something, and picks the request from the class
 * name given to the constructor. For "Friends_Profile" it reports a view of one user's profile.
 * For "Mingle_Request" it sends a list of friend ids, and on success onPostExecute marks those
 * pending requests as viewed in the local database and broadcasts
 * "broadcast_request_unviewed_counter". Any other class name sends nothing. The outcome passes
 * from doInBackground to onPostExecute through status_flag, with the same codes as the other tasks
 * in this package.
 */
package com.cynoro.dalrefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cynoro.dalrefen.data.DbHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUser extends AsyncTask<String, Void, Void> implements LocationListener{

	Context my_con;
    String classname;
    int status,status_flag;
    String reply,message,friend_id;
    SharedPreferences my_pref;
    ArrayList<String> friendIds;
    ContentValues cv;
    SQLiteDatabase db;
    DbHelper dbHelper;
    Cursor c;
    double lat,lon;
    
    float min;
	ArrayList<EntityData> al_entity_data;
    ArrayList<Float> arrayList;
	int x;
	EntityData al;
     
    /**
     * friendIds is read only for "Mingle_Request", both when building the request and when
     * updating the database.
     */
    public ViewUser(Context con, String id, String class_name, ArrayList<String> friendIds, SignInProcess.OnTaskCompleted listener){
        this.my_con = con;
        this.friend_id = id;
        this.classname = class_name;
        this.friendIds = friendIds;
        my_pref = this.my_con.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }
     
    @Override
    protected Void doInBackground(String... arg0)
    {
        boolean isInternetPresent;
        ConnectivityManager cm = (ConnectivityManager) my_con
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        try
        {
            // With no active network, activeNetwork is null, the NullPointerException sets
            // status_flag 1, and onPostExecute then does nothing.
            isInternetPresent = activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException e)
        {
            status_flag = 1;
            isInternetPresent = false;
        }
        
        if (isInternetPresent)
        {
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();
            try
            {
            	// classname is compared with equals, so a null class name throws here and ends as
            	// status_flag 6 through the NullPointerException catch.
            	if(classname.equals("Friends_Profile"))
            	{
	            // add parameters
	                jo.put("UserID", friend_id);
	                // The viewed user goes as UserID, and the viewer, read from preferences, goes
	                // as view_user_id.
	                jo.put("view_user_id", my_pref.getString("user_id",""));
	                params.put("requestParam", jo.toString());
	                reply = new PostData().post("https://api.example/app/wslogincontroller/ViewUser", params);
	                JSONObject js_obj = new JSONObject(reply);
	                status      =   js_obj.getInt("status");
	                message     =   js_obj.getString("message");
	                // This endpoint signals success with status 0, unlike ViewFriendRequest and
	                // the login endpoint, which use 1.
	                if(status == 0 )
	                {
	                	status_flag = 2;
	                }
	                else
	                {
	                	status_flag = 5;		//error
	                }
            	}
            	else if(classname.equals("Mingle_Request"))
            	{
            		JSONArray ja = new JSONArray();
            		// friendIds must not be null. An empty list sends an empty FriendID array.
            		for(int i=0;i<friendIds.size();i++)
            		{
            			ja.put(friendIds.get(i));
            		}
            		System.out.println("################# "+ja);
            		jo.put("UserID", my_pref.getString("user_id",""));
            		// For example, friendIds ["12","15"] produces FriendID ["12","15"] beside the
            		// viewer's UserID.
            		jo.put("FriendID", ja);
            		params.put("requestParam", jo.toString());
	                reply = new PostData().post("https://api.example/app/wscontroller/ViewFriendRequest", params);
	                JSONObject js_obj = new JSONObject(reply);
	                status      =   js_obj.getInt("status");
	                message     =   js_obj.getString("message");
	                if(status == 1 )
	                {
	                	status_flag = 2;
	                }
	                else
	                {
	                	status_flag = 5;		//error
	                }
            	}
            }catch (JSONException e1) 
            {
                status_flag = 4;           //Server Error
                e1.printStackTrace();
            }catch (IOException e) 
            {
                status_flag = 3;          //Connection Error
                e.printStackTrace();
            } 
            catch (NullPointerException e) 
            {
            	status_flag = 6;         //No Data Recived
                e.printStackTrace();
            }
            
        }
        return null;
    }
    @Override
    public void onPostExecute(Void result)
    {
        // Only a successful Mingle_Request changes local data; a successful Friends_Profile view
        // and every failure end without any action.
        if(status_flag  == 2 )
		{
            if(classname.equals("Mingle_Request"))
        	{
                dbHelper = new DbHelper(my_con,"my_table.db",null,2);
        	    // Opened and queried on the UI thread, since onPostExecute runs there.
        	    db= dbHelper.getWritableDatabase();
                c = db.query("friend_pending_table",new String[] {"sequence","friend_id","friend_req_from_id","friend_req_from","friend_pic","friend_add_date","friend_pic_hide","friend_view_request"}, null, null, null, null, null);
    			// The updates do not depend on the row read. For each row, every id in friendIds
    			// is updated again, so 3 rows and 2 ids issue 6 updates that repeat the first
    			// pass. An empty table issues none.
    			while(c.moveToNext())
    			{
    				System.out.println("data base query "+c.getString(1));
    				for(int i=0;i<friendIds.size();i++)
    				{
    					ContentValues cv = new ContentValues();
    					cv.put("friend_view_request", "Y");
    					db.update("friend_pending_table", cv, "friend_req_from_id=?", new String[] {friendIds.get(i)}); 
    					System.out.println("Successful");
    				}
    			}
    			// The broadcast goes out even when no row changed, so receivers are notified after
    			// every successful Mingle_Request.
    			Intent i = new Intent("broadcast_request_unviewed_counter");
            	my_con.sendBroadcast(i);
                c.close();
                db.close();
        	}
		}
    }
	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
