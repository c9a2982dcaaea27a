/*
 * Sends one add-friend request to the server on a background thread. The constructor stores the
 * friend's name, id and image URL and opens the app_data preferences. doInBackground then checks
 * for a network and builds a JSON object from those values and the stored user_id. It posts that
 * object as the requestParam form field to Constants.ADD_FRIEND_LISTING through PostData and
 * parses the status from the reply. Nothing is returned to the UI thread, and I/O or JSON errors
 * are printed as stack traces and end the task.
 */
package com.cynoro.dalrefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import co.uk.DalreFen.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public  class AddFriendList extends AsyncTask<String,Void,Void> {

        Context context;
        ArrayList<MainActivity.ImportData>al_frnds;
        SharedPreferences my_pref;
        SharedPreferences.Editor edit;
        String reg_id;
        String user_id;
        String reply;
        int status;
        String name,id,url;

        public AddFriendList(Context con,String name,String id,String url)
        {
            this.context = con;
            this.name = name;
            this.id = id;
            this.url = url;
            // The preferences are opened here because doInBackground reads user_id from them.
            my_pref = context.getSharedPreferences("app_data",Context.MODE_PRIVATE);

        }

        protected Void doInBackground(String... params) {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            boolean isConnected = false;
            // getActiveNetworkInfo returns null when no network is active. The catch leaves
            // isConnected false in that case, so the request is skipped.
            try {
                isConnected = networkInfo.isConnectedOrConnecting();
            }
            catch (NullPointerException e)
            {


            }
            if(isConnected){
                Map<String,String>map_params = new HashMap<String,String>();
                JSONObject jo = new JSONObject();
                try {
                    jo.put("FrndID",id);
                    jo.put("Name",name);
                    jo.put("ProfileImage",url);
                    // A missing user_id is sent as an empty string.
                    jo.put("UserID",my_pref.getString("user_id",""));
                    map_params.put("requestParam",jo.toString());
                    reply = new PostData().post(Constants.ADD_FRIEND_LISTING, map_params);
                    JSONObject replyJson = new JSONObject(reply);
                    status = replyJson.getInt("status");
                    if(status == 1)
                    {
                        System.out.println("hdghvhdsdfhdfbhfb");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }
    }
