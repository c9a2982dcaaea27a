/*
 * Sends the signed-in user's position and an entity id to the backend on a background thread. The
 * constructor stores the entity id, coordinates and listener and opens the "app_data" preferences.
 * doInBackground opens the local database, checks for an active network and posts the stored
 * UserID with the coordinates. It records the outcome in status_flag and then closes the database.
 * The LocationListener callbacks have empty bodies, so the position sent is always the one given
 * to the constructor.
 */
package com.cynoro.dalrefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Update_User_Position extends AsyncTask<String, Void, Void> implements LocationListener{

	SharedPreferences my_pref;
	Context my_con;
	SignInProcess.OnTaskCompleted listener;
	int status,status_flag;
	String reply,message,entity_id;
	double lat,lon;
	float min;
	ArrayList<EntityData> al_entity_data;
	ContentValues cv;
	int  x;
	ArrayList<Float> arrayList;
	SQLiteDatabase db;
	DbHelper dbHelper;
	EntityData al;
	 
	public Update_User_Position(Context con,String entity_id,double latitude,double longitude, SignInProcess.OnTaskCompleted listener)
	{
		this.my_con = con;
		this.listener = listener;
		this.entity_id = entity_id;
		this.lat = latitude;
		this.lon = longitude;
		
		my_pref = my_con.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	}

    @Override
    protected Void doInBackground(String... arg0)
    {
    	dbHelper = new DbHelper(my_con,"my_table.db",null,2);
	    // Opened before the network check and closed once at the end of doInBackground, on every
	    // path that returns normally.
	    db= dbHelper.getWritableDatabase();
	    
        boolean isInternetPresent;
        ConnectivityManager cm = (ConnectivityManager) my_con
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // null when no network is active; the NullPointerException below turns that into
        // status_flag 1 and skips the request.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        try
        {
            isInternetPresent = activeNetwork.isConnectedOrConnecting();
        } 
        catch (NullPointerException e) 
        {
        	status_flag = 1;
            isInternetPresent = false;
        }
         
        if (isInternetPresent) {
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();
            	// add parameters
                try {
                    // Falls back to an empty string when no user_id has been stored yet, and the
                    // request is still sent.
                    jo.put("UserID", my_pref.getString("user_id",""));
                    // The coordinates go as JSON numbers, not strings.
                    jo.put("latitude", lat);
                    jo.put("longitude", lon);
                    jo.put("entity_id", entity_id);
                    params.put("requestParam", jo.toString());
    				reply = new PostData().post("https://api.example/app/wslogincontroller/update_user_position", params);
    				JSONObject js_obj = new JSONObject(reply);
    				status = js_obj.getInt("status");
    				message = js_obj.getString("message");
    				// The codes match SignInProcess: 2 for status 1, 5 for any other status, 4 for
    				// bad JSON, 3 for an I/O failure, 6 for a NullPointerException, and 1 when
    				// there is no network.
    				if(status  == 1 )
    				{
    					status_flag = 2;
    					}
    				else
    				{
    					status_flag = 5;
    				}
            
    			} catch (JSONException e1) {
    				status_flag = 4;				//Server Error
    				e1.printStackTrace();
    			}catch (IOException e) {
                    status_flag = 3;           //Connection Error
                    e.printStackTrace();
    			} catch (NullPointerException e) {
    				status_flag = 6;		  //No Data Recived
    				e.printStackTrace();
    			}         
        }
        db.close();
        return null;
    }
    
    @Override
    public void onPostExecute(Void result)
    {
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
