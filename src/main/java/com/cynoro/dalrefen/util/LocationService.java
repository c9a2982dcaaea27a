/*
 * Runs as a sticky background service that takes one fresh device fix, reports it to a remote
 * endpoint while the user is signed in, and copies the reply into SharedPreferences and a local
 * SQLite database. onStartCommand holds a partial wake lock, starts provider updates, resets the
 * stored fix to 0,0 and calls acquireLocationData. That method polls the last known location every
 * 5 s until it gets one no older than two minutes. A fix that has moved is saved and, after 2 s,
 * sent by a GetUserList task, whose onPostExecute broadcasts REFRESH_DATA and
 * REFRESH_DATA_LOCATION and then stops the service. When polling ends with a fix or after ten
 * misses, an alarm is set that broadcasts to AlarmReceiver, and the registered
 * REFRESH_DATA_LOCATION receiver restarts polling while the service is alive.
 */
package com.cynoro.dalrefen.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.uk.DalreFen.MainActivity;
import co.uk.DalreFen.R;

import com.cynoro.dalrefen.data.DbHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {

    // TIME INTERVALS BEFORE GOING TO NEXT REQUEST
    private final long FIVE_MINUTES;
    private final long TEN_MINUTES;
    private final long FIFTEEN_MINUTES;
    private final long TWENTY_MINUTES;
    private final long THIRTY_MINUTES;

    /**
     * A new Handler is created on each acquireLocationData call. The no-argument constructor binds
     * it to the calling thread's Looper, which is the main thread for service and receiver
     * callbacks.
     */
    Handler handler;
    IBinder mBinder;
    LocationManager locationManager;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    /**
     * Counts consecutive polls that found no fresh fix. It is shared across runs of the runnable
     * and reset to 0 on a fix or when it reaches 10.
     */
    int retryCount;
    SharedPreferences my_pref;
    /**
     * After the loop in GetUserList this holds the last element of near_users, and pending_list is
     * read from it.
     */
    JSONObject nearUser;
    PendingIntent contentIntent;
    /**
     * Created once and kept across start commands. It is held from onStartCommand until a fix is
     * found or polling gives up, so the CPU stays awake between 5 s polls.
     */
    PowerManager.WakeLock mWakeLock;
    /**
     * Kept as a field so the runnable can repost itself through handler after a miss.
     */
    Runnable locationRunnable;

    /**
     * Each interval is set to 1000 * 35 ms, i.e. 35 s. acquireLocationData uses FIVE_MINUTES after
     * ten missed polls and TWENTY_MINUTES after a fix.
     */
    public LocationService() {
        // TIME INTERVALS BEFORE GOING TO NEXT REQUEST
        FIVE_MINUTES = 1000 * 35;
        TEN_MINUTES = 1000 * 35;
        FIFTEEN_MINUTES = 1000 * 35;
        TWENTY_MINUTES = 1000 * 35;
        THIRTY_MINUTES = 1000 * 35;
    }

    // INITIALIZING THE BINDER AND REGISTERING THE RECEIVER THAT STARTS FETCHING THE LOCATION AGAIN
    @Override
    public void onCreate() {
        // The binder is created before super.onCreate so it exists by the time any client binds
        // and onBind returns it.
        mBinder = new ServiceBinder();
        super.onCreate();
        // The registration lasts until onDestroy, and each REFRESH_DATA_LOCATION broadcast starts
        // a new poll cycle.
        registerReceiver(refreshLocationReceiver, new IntentFilter("REFRESH_DATA_LOCATION"));
    }

    // UNREGISTERS THE RECEIVER THAT STARTS FETCHING THE LOCATION AGAIN
    @Override
    public void onDestroy() {
        System.out.println("hello on destroy.................hiii");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(refreshLocationReceiver);
    }

    // RECIEVES THE BROADCAST WHEN SOMETHING IS FETCHED AND CALL GET LOCATION TO START IT AGAIN
    BroadcastReceiver refreshLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            acquireLocationData();
        }
    };

    // INITIALIZES THE SERVICE
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        my_pref = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference-counted by default, so reusing one lock and acquiring only when
        // it is not held keeps a single release enough to free it.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        Intent myintent = new Intent(this, AlarmReceiver.class);
        // Each alarm set in acquireLocationData fires this broadcast to AlarmReceiver.
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with request code 12345 before
        // this one is created.
        pendingIntent = PendingIntent.getBroadcast(this, 12345,
                myintent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        int hasFineLocationPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Updates are requested from GPS if it is enabled, otherwise from the network provider,
        // with a 1 s / 1 m minimum. onLocationChanged ignores them; they only keep the provider
        // producing fixes for getLastKnownLocation to read.
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 1, this);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000, 1, this);
            }
        }

        //*** TO STORE THE NO OF TIMES CALL HAS BEEN MADE FOR LAST LAT AND LONG
        SharedPreferences.Editor ed = my_pref.edit();
        // Because lat and lon are reset to "0" on every start, the first fix is compared against
        // 0,0 and counts as moved unless it lies within 1 m of that point.
        ed.putInt("static_occurance", 0);
        ed.putString("lat", "0");
        ed.putString("lon", "0");
        ed.apply();
        // Without the permission no polling starts, so the lock acquired above is released
        // straight away. START_STICKY is still returned.
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED)
            acquireLocationData();
        else
            mWakeLock.release();

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    public void callServerNow() {
        Log.d("DEV-s", "call server method called");
    }

    // FUNCTION TO FETCH LOCATION AND REQUEST TIME
    public void acquireLocationData() {

        handler = new Handler();
        locationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Getting Current Location
                    Location location = null;
                    // If GPS is off, retryCount is set to 6 so that this poll takes the network
                    // branch.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        retryCount = 6;
                    // With GPS on, polls made while retryCount is 0 to 5 read the GPS provider.
                    // Later polls remove the current updates and request network updates again
                    // each time before reading the network fix.
                    if (retryCount < 6) {
                        location = locationManager.getLastKnownLocation(LocationManager
                                .GPS_PROVIDER);
                    } else {
                        locationManager.removeUpdates(LocationService.this);

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                1000, 1, LocationService.this);

                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (location != null) {
                        // A fix older than 120 000 ms is treated as none. For example, a GPS fix
                        // taken 3 minutes ago is dropped and the poll counts as a miss.
                        if (System.currentTimeMillis() - location.getTime() > 1000 * 60 * 2)
                            location = null;
                    }
                    if (location != null) {
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();

                        // LATITUDE AND LONGITUDE
                        System.out.println("Current location: Latitude = " +
                                lat + " & Longitude = " + lon);
                        // A usable fix ends this cycle: updates stop, the retry count resets and
                        // the wake lock is released before the new fix is compared with the stored
                        // one.
                        locationManager.removeUpdates(LocationService.this);
                        retryCount = 0;
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }

                        //** NOW STORE THE 2 LOCATIONS IN 2 LOCATION OBJECTS
                        // FOR COMPARING THEM
                        //*** PREVIOUS LATITUDE = prev_loc
                        Location prev_loc = new Location("");
                        // Coordinates are kept as strings, and the "0" written by onStartCommand
                        // parses to 0.0.
                        prev_loc.setLatitude(Double.parseDouble(my_pref.
                                getString("lat", "0")));
                        prev_loc.setLongitude(Double.parseDouble(
                                my_pref.getString("lon", "0")));

                        // NEW LATITUDE
                        Location now_loc = new Location("");
                        now_loc.setLatitude(lat);
                        now_loc.setLongitude(lon);

                        // DISTANCE TO COMPARE
                        float check_distance = prev_loc.distanceTo(now_loc);

                        //** IF THE NEW LOCATION IS MORE THAN 1 METRE AWAY FROM THE STORED ONE
                        if (check_distance > 1) {
                            // STORING THE NEW LATITUDE AND LONGITUDE IN PREFERENCE AND MAKE THE STATIC OCCURNCE TO ZERO
                            SharedPreferences.Editor ed = my_pref.edit();
                            // lat + "" stores the double's decimal text, which parseDouble reads
                            // back when the next fix is compared.
                            ed.putString("lat", lat + "");
                            ed.putString("lon", lon + "");
                            // Moving resets the static count, so the next unmoved fix again starts
                            // at branch 0.
                            ed.putInt("static_occurance", 0);
                            ed.apply();

                            // IF SIGNED IN THEN GOING AND FETCHING DATA
                            Handler handler = new Handler();
                            // Sending is put off by 2 s and checks signed_in at that moment. The
                            // alarm below is set right away, whether or not the request is sent.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (my_pref.getBoolean("signed_in", false)) {
                                        new GetUserList(lat, lon).execute("");
                                    }
                                }
                            }, 2000);
                            // SCHEDULING THE NEXT REQUEST
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                    TWENTY_MINUTES, pendingIntent);
                        } else {
                            // DEVICE DID NOT MOVE: SCHEDULE THE NEXT REQUEST BY HOW OFTEN IT STAYED STATIC
                            if (my_pref.getInt("static_occurance", 0) == 0) {
                                // Each branch (0, 1, 2, 3, and 4 or more) sets the same
                                // TWENTY_MINUTES delay, so the next alarm comes 35 s from now
                                // whatever the count.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                        TWENTY_MINUTES, pendingIntent);
                            } else if (my_pref.getInt("static_occurance", 0) == 1) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                        TWENTY_MINUTES, pendingIntent);
                            } else if (my_pref.getInt("static_occurance", 0) == 2) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                        TWENTY_MINUTES, pendingIntent);
                            } else if (my_pref.getInt("static_occurance", 0) == 3) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                        TWENTY_MINUTES, pendingIntent);
                            } else if (my_pref.getInt("static_occurance", 0) >= 4) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                        TWENTY_MINUTES, pendingIntent);
                            }
                            //** THE USER HAS NOT MOVED, SO INCREMENT THE STATIC OCCURANCE
                            SharedPreferences.Editor ed = my_pref.edit();
                            // apply updates the in-memory preferences at once, so the next fix
                            // reads the incremented count even before the write reaches disk.
                            ed.putInt("static_occurance", my_pref.getInt("static_occurance", 0) + 1);
                            ed.apply();
                        }
                    } else {
                        // A miss retries in 5 s. With GPS enabled and never fixing, polls 1–6 read
                        // GPS and 7–10 the network provider. The tenth miss, about 47 s after the
                        // first post (2 s + 9 × 5 s), releases the wake lock and leaves the next
                        // attempt to an alarm 35 s away.
                        retryCount++;
                        System.out.println("++++ " + retryCount);
                        if (retryCount == 10) {
                            retryCount = 0;
                            if (mWakeLock.isHeld()) {
                                mWakeLock.release();
                            }
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                                    FIVE_MINUTES, pendingIntent);
                        } else {
                            handler.postDelayed(locationRunnable, 5000);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };
        // The first poll waits 2 s, giving the updates requested in onStartCommand time to produce
        // a fix.
        handler.postDelayed(locationRunnable, 2000);
    }

    /**
     * Builds a notification that opens MainActivity when tapped and posts it under noti_id.
     * Posting again with the same id replaces the shown one.
     */
    private void sendNotification(String title, String msg, int noti_id) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(this,
                MainActivity.class);
        contentIntent = PendingIntent.getActivity(this,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.push_img)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(
                                msg);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Falls back to the default notification sound only when no default ringtone URI is found.
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        mBuilder.setSound(alarmSound);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(noti_id, mBuilder.build());
    }

    /**
     * Fixes are read through getLastKnownLocation in the poll, so the listener callbacks stay
     * empty. Registering this listener is what keeps the providers delivering.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a client that binds to the service reach this instance directly through getService.
     */
    public class ServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Sends the saved fix to the server on a background thread, stores the reply, and then in
     * onPostExecute notifies the app and stops the service.
     */
    public class GetUserList extends AsyncTask<String, Void, Void> {
        int status;
        String reply;
        double lat, lon;

        public GetUserList(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        protected Void doInBackground(String... params1) {
            // getActiveNetworkInfo returns null when there is no default network. isConnected then
            // stays false and nothing is sent, but onPostExecute still broadcasts and stops the
            // service.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            try {
                // Guard against a missing active network.
                isConnected = activeNetwork.isConnectedOrConnecting();
            } catch (
                    NullPointerException e
                    )

            {
            }

            if (isConnected) {
                Map<String, String> params = new HashMap<>();
                JSONObject jo = new JSONObject();
                try {
                    // The request is one JSON object sent as the form field requestParam. Missing
                    // preferences become empty strings, start is 0 and limit is an empty string.
                    jo.put("UserID", my_pref.getString("user_id", ""));
                    jo.put("deviceToken", my_pref.getString("device_token_id", ""));
                    jo.put("IMEI", my_pref.getString("IMEI_no", ""));
                    jo.put("latitude", lat);
                    jo.put("longitude", lon);
                    jo.put("start", 0);
                    jo.put("limit", "");
                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://service.example/app/wscontroller/Near_Entity_To_User", params);

                    JSONObject js = new JSONObject(reply);
                    status = js.getInt("status");
                    // Status 1 and status 0 both lead to storage. Any other status skips it, and
                    // onPostExecute still runs.
                    if (status == 1 || status == 0) {

                        JSONObject entity = js.getJSONObject("Entity_details");

                        SharedPreferences appData = getSharedPreferences("app_data", MODE_PRIVATE);
                        SharedPreferences.Editor edit = appData.edit();
                        edit.putString("entity_name", entity.getString("entity_name"));
                        edit.apply();

                        System.out.println("helloooo location!!!1111111" + entity);
                        // The id is compared before entity_id is overwritten below, so a
                        // notification comes once per change of entity. For example, stored "7"
                        // and reply "9" with a message notifies; on the next round stored "9"
                        // matches and stays silent.
                        if (!entity.getString("id").equals(my_pref.getString("entity_id", ""))) {
                            System.out.println("helloooo location!!!" + entity);
                            if (!entity.getString("push_message").equals("")) {
                                sendNotification(getResources().getString(R.string.app_name),
                                        entity.getString("push_message"), 1);
                            
                                //*** set the entity names and id
                                SharedPreferences.Editor ed = my_pref.edit();
                                ed.putString("entity_name",entity.getString("entity_name"));
                                ed.putString("entity_id",entity.getString("id"));
                                ed.apply();
                            }
                        }

                        // Name and id are stored whatever the comparison gave, so the next round
                        // compares against this entity.
                        edit = appData.edit();
                        edit.putString("entity_name", entity.getString("entity_name"));
                        edit.putString("entity_id", entity.getString("id"));
                        edit.apply();
                        // Tells in-process listeners that the timeline should be shown.
                        sendMessage();

                        DbHelper dbHelper = new DbHelper(LocationService.this, "my_table.db", null, 2);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Near_User_Table is emptied and refilled from this reply. The unread
                        // count below is added as a new row each round.
                        db.delete("Near_User_Table", null, null);

                        ContentValues cv_unread = new ContentValues();
                        cv_unread.put("unread_chat_count",
                                js.getString("no_of_not_viewed_chat"));
                        db.insert("unread_chat_count_table", null, cv_unread);

                        System.out.println("gfgfgfg count" + cv_unread.toString());

                        JSONArray near_users = js.getJSONArray("near_users");
                        Log.d("DEV-JSON", String.valueOf(near_users.length()));

                        // Each nearby user gets one row, plus one friend_group_table row per entry
                        // in its group_details.
                        for (int i = 0; i < near_users.length(); i++) {
                            nearUser = near_users.getJSONObject(i);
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

                            // getJSONArray throws JSONException when group_details is missing.
                            // That ends the whole update at the catch below, and rows already
                            // inserted stay.
                            JSONArray friend_group_list = nearUser.getJSONArray("group_details");
                            for (int j = 0; j < friend_group_list.length(); j++) {
                                JSONObject jnu_group = friend_group_list.getJSONObject(j);

                                ContentValues cv_group = new ContentValues();
                                cv_group.put("friend_id", nearUser.getString("UserID"));
                                cv_group.put("group_id", jnu_group.getString("group_id"));
                                cv_group.put("creator_id", jnu_group.getString("CreatorID"));
                                cv_group.put("group_name", jnu_group.getString("group_name"));
                                cv_group.put("group_location", jnu_group.getString("location"));
                                db.insert("friend_group_table", null, cv_group);
                            }
                        }

                        // An empty near_users gives an empty array, because nearUser would then
                        // still hold a user from an earlier round or be null.
                        JSONArray jarray_pending = near_users.length() == 0 ? new JSONArray()
                                : nearUser.getJSONArray("pending_list");
                        for (int k = 0; k < jarray_pending.length(); k++) {
                            JSONObject jobj = jarray_pending.getJSONObject(k);

                            ContentValues cv_pending = new ContentValues();
                            cv_pending.put("friend_id", jobj.getString("f_id"));
                            cv_pending.put("friend_req_from_id", jobj.getString("rqst_frm_UID"));
                            cv_pending.put("friend_req_from", jobj.getString("rqst_frm"));
                            cv_pending.put("friend_pic", jobj.getString("p_img"));
                            cv_pending.put("friend_add_date", jobj.getString("adddate"));
                            cv_pending.put("friend_pic_hide", jobj.getString("pic_hide"));
                            cv_pending.put("friend_view_request", jobj.getString("view"));
                            // a request stored before (an earlier round, sign-in or push) is replaced
                            db.delete("friend_pending_table", "friend_id=?", new String[]{jobj.getString("f_id")});
                            db.insert("friend_pending_table", null, cv_pending);
                        }

                        db.close();
                    }
                } catch (IOException | JSONException e) {

                    // Network and parse failures are only printed, and onPostExecute still runs
                    // afterwards.
                    e.printStackTrace();
                } catch (NullPointerException e) {

                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, whatever it managed to store.
         */
        @Override
        public void onPostExecute(Void result) {
            Intent i = new Intent("REFRESH_DATA");
            sendBroadcast(i);
            Intent j = new Intent("REFRESH_DATA_LOCATION");
            sendBroadcast(j);
            // stopSelf leads to onDestroy, which unregisters the REFRESH_DATA_LOCATION receiver.
            LocationService.this.stopSelf();
        }
    }

    /**
     * LocalBroadcastManager delivers the "timeline" intent only to receivers registered with it in
     * this process.
     */
    private void sendMessage() {
        Log.d("DEV", "send message called");
        Intent intent = new Intent("timeline");
        intent.putExtra("show_timeline", "Y");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
