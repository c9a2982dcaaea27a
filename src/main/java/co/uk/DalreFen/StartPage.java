/*
 * Entry screen for signing in. If the "signed_in" preference is true, it forwards to MainActivity;
 * otherwise it shows animated Facebook and LinkedIn buttons, asks for runtime permissions and
 * starts a GPS tracker once location access is granted. A tap on a button sets `type`, and
 * onActivityResult uses it to hand the login result back to the matching SDK. A successful login
 * fetches the user's profile as JSON and passes the fields to SignInProcess; the Facebook path
 * also fetches the friend list and sends it through AddFriendList. Location callbacks refresh the
 * latitude and longitude strings and post the position to GetEntityAndUpdateLocation.
 */
package co.uk.DalreFen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.cynoro.dalrefen.util.AddFriendList;
import com.cynoro.dalrefen.util.GPSTracker;
import com.cynoro.dalrefen.util.GetEntityAndUpdateLocation;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.SignInProcess;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPage extends Activity implements View.OnClickListener, LocationListener {

    /**
     * Built only on the login branch of onCreate. onActivityResult forwards results into it when
     * `type` is 1, so the Facebook callback registered below gets the login outcome.
     */
    CallbackManager callbackManager;
    LoginManager loginManager;
    /*for linkedin*/
    private static final String host = "api.linkedin.com";
    /**
     * Profile fields asked of LinkedIn. onApiSuccess reads the reply with camelCase keys such as
     * emailAddress, firstName and pictureUrl, not the hyphenated names used in this URL.
     */
    private static final String topCardUrl = "https://" + host + "/v1/people/~:(id,email-address,first-name,last-name,picture-url,location,headline)?format=json";
    /**
     * Picture URL from the LinkedIn reply, or null when the reply has no pictureUrl key.
     */
    String img;
    /**
     * 0 until a button is tapped, then 1 for Facebook or 2 for LinkedIn. It keeps the last tapped
     * value, and onActivityResult uses it to pick which SDK gets the result.
     */
    int type = 0;
    SharedPreferences my_pref;
    /**
     * A single request code for every permission request, including phone state and storage.
     * onRequestPermissionsResult switches on it.
     */
    private static final int ACCESS_LOCATION = 1;//for marshmello permission
    /**
     * The last known position as text. initGPSTracker and onLocationChanged set it, and
     * stringLatitude stays null until one of them succeeds.
     */
    String stringLatitude = null, stringLongitude;
    /**
     * Null until initGPSTracker runs. onLocationChanged reads it directly, so the tracker must
     * already exist before any location callback arrives.
     */
    GPSTracker gpsTracker;
    /**
     * Created only when a Facebook login succeeds before any profile is loaded. It stops itself on
     * the first profile change so the requests inside run once.
     */
    private ProfileTracker mProfileTracker;

    /**
     * LinkedIn permissions for basic profile, share and email address. The email scope is what
     * lets the emailAddress field in topCardUrl come back.
     */
    private static Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE,
                Scope.W_SHARE, Scope.R_EMAILADDRESS);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An "isNull" extra from the launching intent shows an info dialog that names entity_name
        // twice; its OK button only closes the dialog.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().getBoolean("isNull", false)) {
                    new AlertDialog.Builder(StartPage.this).setMessage("You are not in " + getIntent().getExtras().getString("entity_name") + ", please visit at " + getIntent().getExtras().getString("entity_name") + " to see updated GeoFeeds.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }

        }


        // Finishing after the redirect keeps this screen out of the
        // back stack. In that branch none of the login objects below are created, and type stays
        // 0.
        my_pref = getSharedPreferences("app_data", MODE_PRIVATE);
        if (my_pref.getBoolean("signed_in", false)) {
            startActivity(new Intent(StartPage.this, MainActivity.class));
            finish();
        } else {
            setContentView(R.layout.start_page);
            // If location is already granted, the tracker starts at once. Otherwise it waits for
            // onRequestPermissionsResult after the user responds.
            if (isLocationGranted()) {
                initGPSTracker();
            }
            // Called whether or not permissions are already held. On newer SDKs the dialog still
            // appears, but when everything is granted, pressing OK requests nothing.
            askForPermission();
            Animation leftToCenter = AnimationUtils.loadAnimation(StartPage.this, R.anim.left_to_center);
            Animation rightToCenter = AnimationUtils.loadAnimation(StartPage.this, R.anim.right_to_center);
            LinearLayout ll_linkedin, ll_facebook;
            ll_facebook = (LinearLayout) findViewById(R.id.ll_facebook);
            ll_facebook.setOnClickListener(this);
            ll_linkedin = (LinearLayout) findViewById(R.id.ll_linkedin);
            ll_linkedin.setOnClickListener(this);
            ll_facebook.startAnimation(leftToCenter);
            // Fill-after keeps each button at the end position of its slide-in animation instead
            // of jumping back to its layout position.
            leftToCenter.setFillAfter(true);
            ll_linkedin.startAnimation(rightToCenter);
            rightToCenter.setFillAfter(true);
           /*--------facebook-----*/
            FacebookSdk.sdkInitialize(getApplicationContext());
            // The callback manager must exist before registerCallback, and onActivityResult
            // forwards into it for Facebook logins.
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            // onCancel and onError are empty, so a cancelled or failed Facebook login gives the
            // user no feedback and leaves the screen as it was.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    Log.d("GEOLOG-fa", "on success called");
                    // no profile loaded yet: wait for it before fetching the user data
                    if (Profile.getCurrentProfile() == null) {
                        Log.d("GEOLOG-fa", "profile is null");
                        // The Graph requests need the profile's picture URI, so they are deferred
                        // until the SDK reports a current profile. stopTracking runs first so that
                        // later changes do not repeat the sign-in.
                        mProfileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldP, final Profile currentProfile) {
                                mProfileTracker.stopTracking();
                                Log.d("GEOLOG-fa", "on current profile change called");

                                // If the user did not share email, the sign-in goes on with an
                                // empty one. A failed request gives no object: the error is shown.
                                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (object == null) {
                                            Toast.makeText(getApplicationContext(), "failed " + response.toString(), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        try {
                                            System.out.println("hiiiiii obj" + object);
                                            // Compared with the LinkedIn call, the Facebook id
                                            // goes in the slot LinkedIn leaves empty, and "F"
                                            // replaces "L". The name is "first last" with one
                                            // space. The picture is the 200x200 profile URI,
                                            // percent-encoded by Uri.encode.
                                            new SignInProcess(StartPage.this, object.getString("id"), "", object.optString("email"), "F", object.getString("first_name") + " " + object.getString("last_name"), Uri.encode(currentProfile.getProfilePictureUri(200, 200).toString()), "", "Connecting via DalreFen", "I am using DalreFen", "", "", null).execute("");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                Bundle parameters = new Bundle();
                                // Of these fields only id, first_name, last_name and email are
                                // read. A missing name or id makes getString throw, which is
                                // caught and printed, so no sign-in starts. A missing email only
                                // yields an empty string through optString.
                                parameters.putString("fields", "id, first_name, last_name, email, gender, birthday");
                                request.setParameters(parameters);
                                request.executeAsync();

                                // Issued right after the me request without waiting for it, so
                                // AddFriendList and SignInProcess may start in either order.
                                GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                                    @Override
                                    public void onCompleted(JSONArray objects, GraphResponse response) {
                                        System.out.println(response.toString());
                                        // A failed request gives no array: no friend list is sent.
                                        if (objects == null) {
                                            return;
                                        }
                                        ArrayList<String> friend_name = new ArrayList<String>();
                                        ArrayList<Long> friend_id = new ArrayList<Long>();
                                        ArrayList<String> friend_url = new ArrayList<String>();
                                        // picture.data is read before anything is added, so a
                                        // friend whose entry has no picture object throws and is
                                        // skipped without adding a name.
                                        for (int i = 0; i < objects.length(); i++) {

                                            try {
                                                JSONObject friend = objects.getJSONObject(i);
                                                JSONObject pictureData = friend.getJSONObject("picture").getJSONObject("data");
                                                friend_name.add(friend.getString("name"));

                                                friend_id.add(friend.getLong("id"));

                                                friend_url.add(Uri.encode(pictureData.getString("url")));

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        System.out.println(friend_name.toString());
                                        // The lists travel as ArrayList.toString text. For
                                        // example, names Ann and Bo with ids 12 and 34 send "[Ann,
                                        // Bo]" and "[12, 34]". An empty friend array still sends
                                        // "[]" for all three.
                                        new AddFriendList(StartPage.this, friend_name.toString(), friend_id.toString(), friend_url.toString()).execute("");
                                    }
                                });
                                Bundle friendsParameters = new Bundle();
                                friendsParameters.putString("fields", "id, name , picture");
                                friendsRequest.setParameters(friendsParameters);
                                friendsRequest.executeAsync();

                            }

                        };
                        mProfileTracker.startTracking();
                    } else {
                        // Profile already loaded, so the same me and friends requests go out at
                        // once without a tracker.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The profile is read again when the request completes, not when
                                // it was sent.
                                Profile profile = Profile.getCurrentProfile();
                                if (object == null) {
                                    Toast.makeText(getApplicationContext(), "failed " + response.toString(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    System.out.println("hiiiiii obj" + object);
                                    new SignInProcess(StartPage.this, object.getString("id"), "", object.optString("email"), "F", object.getString("first_name") + " " + object.getString("last_name"), Uri.encode(profile.getProfilePictureUri(200, 200).toString()), "", "Connecting via DalreFen", "I am using DalreFen", "", "", null).execute("");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, first_name, last_name, email, gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();

                        // Same friend parsing and sending as the tracker branch above.
                        GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                            @Override
                            public void onCompleted(JSONArray objects, GraphResponse response) {
                                System.out.println(response.toString());
                                if (objects == null) {
                                    return;
                                }
                                ArrayList<String> friend_name = new ArrayList<String>();
                                ArrayList<Long> friend_id = new ArrayList<Long>();
                                ArrayList<String> friend_url = new ArrayList<String>();
                                for (int i = 0; i < objects.length(); i++) {

                                    try {
                                        JSONObject friend = objects.getJSONObject(i);
                                        JSONObject pictureData = friend.getJSONObject("picture").getJSONObject("data");
                                        friend_name.add(friend.getString("name"));

                                        friend_id.add(friend.getLong("id"));

                                        friend_url.add(Uri.encode(pictureData.getString("url")));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                System.out.println(friend_name.toString());
                                new AddFriendList(StartPage.this, friend_name.toString(), friend_id.toString(), friend_url.toString()).execute("");
                            }
                        });
                        Bundle friendsParameters = new Bundle();
                        friendsParameters.putString("fields", "id, name , picture");
                        friendsRequest.setParameters(friendsParameters);
                        friendsRequest.executeAsync();
                    }

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
        }
    }

    /* FOR MARSHMALLOW STARTS HERE--------------------------------------------*/
    private void askForPermission() {
        // The condition covers API 22 and above. The explanatory dialog cannot be dismissed by
        // tapping outside, and Cancel ends the whole process.
        if (Build.VERSION.SDK_INT > 21)
        {
            Log.d("GEOLOG", "It's Marshmallow ++");
            new AlertDialog.Builder(StartPage.this).setCancelable(false).setMessage("DalreFen uses GPS to get current location, you have to accept some permissions to use this app. Thanks.")
                    .setTitle("Alert").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int hasFineLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    int hasPhoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_PHONE_STATE);
                    int hasExternalStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    boolean isLocationGranted = (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) ? true : false;

                    boolean isPhoneStateGranted = (hasPhoneStatePermission == PackageManager.PERMISSION_GRANTED) ? true : false;

                    boolean isStorageGranted = (hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED) ? true : false;

                    // The branches ask for exactly the permissions still missing: all three first,
                    // then each pair, then each single. For example, with location granted but
                    // phone and storage missing, the first two tests fail and the third requests
                    // those two. With all three granted, no branch matches and nothing is
                    // requested.
                    if ((!isLocationGranted && !isPhoneStateGranted && !isStorageGranted))
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ACCESS_LOCATION);
                    else if (!isLocationGranted && !isPhoneStateGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                                ACCESS_LOCATION);
                    else if (!isPhoneStateGranted && !isStorageGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ACCESS_LOCATION);
                    else if (!isLocationGranted && !isStorageGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ACCESS_LOCATION);
                    else if (!isLocationGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                ACCESS_LOCATION);
                    else if (!isPhoneStateGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.READ_PHONE_STATE},
                                ACCESS_LOCATION);
                    else if (!isStorageGranted)
                        ActivityCompat.requestPermissions(StartPage.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ACCESS_LOCATION);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // System.exit ends the whole process, not just this activity.
                    System.exit(0);
                }
            }).show();

        }
    }

    ///-----checking for location update
    private boolean isLocationGranted() {
        // Only fine location is checked. Phone state and storage do not affect whether the tracker
        // starts.
        int hasLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        return (hasLocationPermission == PackageManager.PERMISSION_GRANTED);
    }

    //-----Initialising GPS Tracker
    private void initGPSTracker() {
        Log.d("GEOLOG", "GPS tracker initiated");
        // Each call builds a new tracker and replaces the old one. It can run both from onCreate
        // and from onRequestPermissionsResult.
        gpsTracker = new GPSTracker(StartPage.this);
        // check if GPS enabled
        if (gpsTracker.canGetLocation()) {
            stringLatitude = String.valueOf(gpsTracker.getLatitude());
            stringLongitude = String.valueOf(gpsTracker.getLongitude());
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gpsTracker.showSettingsAlert();
        }
    }

    //----Showing Alert if permission is denied
    private void showPermissionError() {
        // The dialog cannot be cancelled by tapping outside; its only button closes the process.
        // Any denied permission therefore ends the app after the tracker has had a chance to
        // start.
        new AlertDialog.Builder(StartPage.this).setTitle("Alert").setCancelable(false)
                .setMessage("Sorry, you can not use this app without accepting those permission.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        System.exit(0);
                    }
                }).show();
    }

    /**
     * grantResults has one entry per permission that askForPermission asked for, so its length is
     * 1, 2 or 3. An empty array, as when the request is interrupted, matches no branch and nothing
     * happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ACCESS_LOCATION: {
                int len = grantResults.length;
                // In the three-permission request, location sits at index 0. If any permission is
                // denied, the tracker still starts when location itself was granted, and then the
                // error dialog exits the app.
                if(len == 3){//when three permission is needed
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)//all permission is granted
                    {
                        initGPSTracker();
                    }
                    else//if denied for any a permission
                    {
                        if(isLocationGranted())
                            initGPSTracker();
                        showPermissionError();
                    }
                }
                else if(len == 2){//when two permission is needed
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)//all permission is granted
                    {
                        // A pair may not include location (phone plus storage), so the loop looks
                        // for it by name before starting the tracker.
                        for(int i =0 ; i<len ; i++){
                            if(permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)){//if this one is the location permission
                                initGPSTracker();//init gps tracker
                                break;
                            }
                        }
                    }
                    else//if denied for any a permission
                    {
                        if(isLocationGranted())
                            initGPSTracker();
                        showPermissionError();
                    }
                }
                else if(len == 1){//when one permission is needed
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED)//all permission is granted
                    {
                        // A single granted permission starts the tracker only if it is location. A
                        // lone phone or storage grant leaves the tracker untouched.
                        if(permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)){//if it is the location permission
                            initGPSTracker();//init gps tracker
                        }

                    }
                    else//if denied for any a permission
                    {
                        if(isLocationGranted())
                            initGPSTracker();
                        showPermissionError();
                    }
                }
                break;
            }
        }
    }


    /* FOR MARSHMALLOW ENDS HERE-----------------------------------------------------*/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_linkedin:
                // `type` is set before init so that onActivityResult sends LinkedIn's auth result
                // to LISessionManager.
                type = 2;
                LISessionManager.getInstance(getApplicationContext()).init(this, buildScope(), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        APIHelper apiHelper = APIHelper.getInstance(StartPage.this);
                        apiHelper.getRequest(StartPage.this, topCardUrl, new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                System.out.println("hiii" + apiResponse.toString());
                                try {
                                    JSONObject jobj_response = apiResponse.getResponseDataAsJson();
                                    // getString throws if emailAddress, firstName, lastName, id or
                                    // headline is missing, which skips the sign-in. Only
                                    // pictureUrl is checked with has and treated as optional.
                                    System.out.println("emailAddress" + jobj_response.getString("emailAddress"));
                                    System.out.println("name" + jobj_response.getString("firstName") + "  " + jobj_response.getString("lastName"));
                                    if (jobj_response.has("pictureUrl"))
                                        img = jobj_response.getString("pictureUrl");
                                    else
                                        img = null;
                                    System.out.println("id img" + img);
                                    // The LinkedIn id goes in the second slot and "L" marks this
                                    // path. Unlike the Facebook path, the name is joined with two
                                    // spaces.
                                    new SignInProcess(StartPage.this, "", jobj_response.getString("id"), jobj_response.getString("emailAddress"), "L", jobj_response.getString("firstName") + "  " + jobj_response.getString("lastName"), Uri.encode(img), jobj_response.getString("headline"), "Connecting via DalreFen", "I am using DalreFen", "", "", null).execute("");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onApiError(LIApiError liApiError) {
                                // API errors are only printed, so the user sees nothing.
                                System.out.println("hiii" + liApiError.toString());

                            }
                        });
                    }

                    @Override
                    public void onAuthError(LIAuthError liAuthError) {
                        Toast.makeText(getApplicationContext(),
                                "failed " + liAuthError.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                }, true);
                break;
            case R.id.ll_facebook:
                type = 1;
                // With no network, the tap does nothing beyond setting `type`. The two read
                // permissions match the email field and the friends request used in the login
                // callback.
                if (new PostData().checkNetworkConnection(StartPage.this)) {
                    loginManager.logInWithReadPermissions(StartPage.this, Arrays.asList("email", "user_friends"));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing depends on the last tapped button, and results for any other request code also
        // go to that SDK while `type` is set.
        if (type == 1) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (type == 2) {
            LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The Location argument is ignored; coordinates come from the tracker. The update below is
        // posted even when the tracker reports it cannot get a location.
        if (gpsTracker.canGetLocation()) {
            stringLatitude = String.valueOf(gpsTracker.getLatitude());
            stringLongitude = String.valueOf(gpsTracker.getLongitude());
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gpsTracker.showSettingsAlert();
        }
        new GetEntityAndUpdateLocation(StartPage.this, gpsTracker.getLatitude(), gpsTracker.getLongitude(), null).execute("");
    }

    /**
     * Status and provider changes are ignored here; only onLocationChanged has an effect.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
