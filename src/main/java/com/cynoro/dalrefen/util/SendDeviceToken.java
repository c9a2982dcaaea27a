/*
 * Registers the device's push token with the backend for a user, on a background thread. The
 * constructor keeps the context, user id and token and opens the "app_data" preferences.
 * doInBackground checks for an active network, then posts a JSON payload with the user id, token,
 * platform name and telephony device id. When the reply's status is 1, it records the registration
 * in those preferences. Failures are only printed, and with no network nothing is sent.
 */
package com.cynoro.dalrefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDeviceToken extends AsyncTask<String, Void, Void>
{
	SharedPreferences my_pref;
    String user_id,reg_id,reply;
    Context context;
    SharedPreferences.Editor edit;
    int status;
    public SendDeviceToken(Context con,String id,String reg)
    {
        this.context = con;
        this.user_id = id;
        this.reg_id = reg;
        my_pref = this.context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }
     
    @Override
    protected Void doInBackground(String... arg0)
    {
    	boolean isInternetPresent;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, and the
        // NullPointerException from calling it below is what turns that case into false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        try
        {
            isInternetPresent = activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException e)
        {
            isInternetPresent = false;
        }
         
        if (isInternetPresent) {
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();
            try {
                jo.put("UserID", user_id);
                jo.put("deviceToken", reg_id);
                jo.put("deviceType", "Android");
                 
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String IMEI = telephonyManager.getDeviceId();
                jo.put("IMEI", IMEI);
                 
                // The server receives the whole payload as a single form field, requestParam,
                // holding the JSON text.
                params.put("requestParam", jo.toString());
                reply = new PostData().post("https://api.example/app/wslogincontroller/AddDevicetoken", params);
                 
                JSONObject js_obj = new JSONObject(reply);
                status      =   js_obj.getInt("status");
                // Any status other than 1 leaves device_token, device_token_id and IMEI_no as they
                // were.
                if(status  == 1 )
                {
                	edit = my_pref.edit();
                	edit.putString("device_token","Y");
                	edit.putString("device_token_id",reg_id);
                	edit.putString("IMEI_no",IMEI);
                	edit.commit();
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
