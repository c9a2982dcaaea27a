/*
 * Shows the signed-in user's profile from the "app_data" shared preferences and lets the user link
 * a second social account, Facebook or LinkedIn, from the same screen. Views are filled once in
 * onCreateView, and most clicks go to the fragment's own onClick, which dispatches by view id. A
 * connect click asks for confirmation, ends the other network's session if that network was used
 * to sign in, then starts FBConnect or LNKConnect. Each flow fetches the user's identity and
 * passes it, along with the stored user_id, to SignInProcess. The type field records which flow
 * started, so onActivityResult can route the login result.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.cynoro.dalrefen.util.EntityData;
import com.cynoro.dalrefen.util.GPSTracker;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.SignInProcess;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GMProfile extends Fragment implements OnClickListener
{
    private static final String host = "api.linkedin.com";

    ImageView profile_pic;
    String prof_img;
    SharedPreferences my_pref;
    CallbackManager callbackManager;
    LoginManager loginManager;
    /**
     * Which connect flow was started last: 0 until one is chosen, 1 after FBConnect, 2 after
     * LNKConnect; onActivityResult branches on it.
     */
    int type;
    TextView description_interested_in,  status_update;
    LinearLayout connect_ll, now_ll, interest_ll;
    ImageView fb, lnk, fb_connect, lnk_connect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gm_profile, container, false);
        // Every profile value below comes from this preferences file, keyed by strings such as
        // "Name", "log_type", "f_reg", "l_reg" and "user_id"; a missing key reads as the default
        // given at each call.
        my_pref = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);

        connect_ll = (LinearLayout) view.findViewById(R.id.ll_connect);

        now_ll = (LinearLayout) view.findViewById(R.id.ll_now);
        now_ll.setOnClickListener(this);

        interest_ll = (LinearLayout) view.findViewById(R.id.ll_interest);
        interest_ll.setOnClickListener(this);

        // The Facebook SDK is initialized before the callback manager and login manager are
        // obtained on the next lines, which depend on it.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        loginManager = LoginManager.getInstance();

        // This callback fires only after callbackManager is handed the login activity result,
        // which onActivityResult does only while type is 1.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // On login success a Graph "me" request is built; its callback runs later on
                // completion and starts SignInProcess with the Facebook id in the second argument,
                // an empty LinkedIn id, type "F", the first and last name joined by one space, and
                // a URL-encoded 200x200 profile picture address.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
                                Profile profile = Profile.getCurrentProfile();
                                try
                                {
                                    new SignInProcess(getActivity(), object.getString("id"), "", email, "F", object.getString("first_name") + " " + object.getString("last_name"), Uri.encode(profile.getProfilePictureUri(200, 200).toString()), "", "",
                                            "", my_pref.getString("user_id", ""), "yes",null
                                    ).execute("");
                                }
                                catch (JSONException e)
                                {
                                    // If id, first_name or last_name is missing, getString throws,
                                    // the stack trace is printed and no sign-in is started.
                                    e.printStackTrace();
                                }
                            }
                        });

                // The "fields" parameter selects which profile fields the Graph response contains;
                // it must be set before executeAsync, which sends the request without blocking the
                // UI thread.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, first_name, last_name, email, gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled Facebook login leaves the screen unchanged and shows nothing.
            @Override
            public void onCancel()
            {

            }

            // A failed Facebook login is likewise dropped without any message.
            @Override
            public void onError(FacebookException exception)
            {

            }
        });

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        // The two device ids come from string resources; requests from those devices are marked as
        // test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.TestDeviceId1))
                .addTestDevice(getResources().getString(R.string.TestDeviceId2))
                .build();
        mAdView.loadAd(adRequest);

        profile_pic = (ImageView) view.findViewById(R.id.iv_profile_pic);

        // "dummy" is used when no image was ever stored, and an empty stored value becomes
        // "no_img", so Picasso always gets a non-empty path, which its load(String) requires; the
        // placeholder drawable shows until the load finishes or fails.
        prof_img = my_pref.getString("ProfileImage","dummy");

        if(prof_img.length()==0){
            prof_img = "no_img";
        }

        // The transformation gets 100, half of the 200x200 resize target applied below.
        Picasso.with(getActivity())
                // load
                .load(prof_img)
                        // transform to circle
                .transform(new RoundedTransformation(100))
                        //set load image
                .placeholder(R.drawable.user)
                        //resize image
                .resize(200, 200)
                        //set image
                .into(profile_pic);

        profile_pic.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The full-screen viewer is given the same string used for loading, so it also
                // receives "dummy" or "no_img" when there is no real image.
                Intent intent = new Intent(getActivity(), FullScreenImage.class);
                profile_pic.buildDrawingCache();
                intent.putExtra("image_url", prof_img);
                startActivity(intent);
            }
        });

        fb = (ImageView) view.findViewById(R.id.iv_fb);
        lnk = (ImageView) view.findViewById(R.id.iv_lnk);

        fb_connect = (ImageView) view.findViewById(R.id.iv_fb_connect);
        fb_connect.setOnClickListener(this);
        lnk_connect = (ImageView) view.findViewById(R.id.iv_lnk_connect);
        lnk_connect.setOnClickListener(this);

        // log_type names the network used to sign in: "F" hides the Facebook connect button and
        // shows LinkedIn, "L" does the opposite, and any other value keeps the layout's own
        // visibility.
        if (my_pref.getString("log_type", "").equals("F"))
        {
            fb_connect.setVisibility(View.GONE);
            lnk_connect.setVisibility(View.VISIBLE);
        }
        else if (my_pref.getString("log_type", "").equals("L"))
        {
            fb_connect.setVisibility(View.VISIBLE);
            lnk_connect.setVisibility(View.GONE);
        }

        // f_reg and l_reg are compared with "Y" and "N" for each network; both "Y" shows both
        // icons and hides the whole connect row, one "Y" with the other "N" shows just that icon,
        // and other pairs such as missing keys change nothing.
        if (my_pref.getString("f_reg", "").equals("Y") && my_pref.getString("l_reg", "").equals("Y") )
        {
            fb.setVisibility(View.VISIBLE);
            lnk.setVisibility(View.VISIBLE);

            connect_ll.setVisibility(View.GONE);
        }
        else if (my_pref.getString("f_reg", "").equals("Y") && my_pref.getString("l_reg", "").equals("N"))
        {
            fb.setVisibility(View.VISIBLE);
            lnk.setVisibility(View.GONE);
        }
        else if (my_pref.getString("f_reg", "").equals("N") && my_pref.getString("l_reg", "").equals("Y"))
        {
            fb.setVisibility(View.GONE);
            lnk.setVisibility(View.VISIBLE);
        }

        ImageView back = (ImageView) view.findViewById(R.id.iv_back);
        back.setOnClickListener(this);

        TextView name = (TextView) view.findViewById(R.id.tv_name);
        // Name is set only when stored; otherwise the layout text stays, whereas profession,
        // status and interest fall back to fixed text below.
        if (!my_pref.getString("Name", "").isEmpty())
        {
            name.setText(my_pref.getString("Name", ""));
        }

        TextView profession = (TextView) view.findViewById(R.id.tv_profession);
        if (!my_pref.getString("profession", "").isEmpty())
        {
            profession.setText(my_pref.getString("profession", ""));
        }
        else
        {
            profession.setText("Connecting Via DalreFen");
        }

        status_update = (TextView) view.findViewById(R.id.tv_status_update);
        if (!my_pref.getString("user_status", "").isEmpty())
        {
            status_update.setText(my_pref.getString("user_status", ""));
        }
        else
        {
            status_update.setText("I am using DalreFen..");
        }

        description_interested_in = (TextView) view.findViewById(R.id.tv_description_interested_in);

        if (!my_pref.getString("interest", "").isEmpty())
        {
            description_interested_in.setText(my_pref.getString("interest", ""));
        }
        else
        {
            description_interested_in.setText("Test Interest..");
        }

        TextView edit_profile = (TextView) view.findViewById(R.id.tv_edit_profile);
        edit_profile.setOnClickListener(this);

        // The "from" argument is required here; it is passed on to Edit_Profile and read again by
        // performBack to choose where back leads.
        from = getArguments().getString("from");

        return view;
    }

    private static final String shareUrl = "https://api.linkedin.com/v1/people/~/shares";
    String from;

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_back:
                performBack();
                break;

            case R.id.ll_now:
                // Only a status longer than 30 characters opens the popup with the full text; for
                // example 31 characters opens it and 30 does nothing.
                if( status_update.getText().toString().length()>30){
                    final Dialog dialog1 = new Dialog(getActivity());
                    dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The transparent window background leaves only the custom alert_dialog layout
                    // visible, without a default frame.
                    dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog1.setContentView(R.layout.alert_dialog);
                    TextView text = (TextView) dialog1.findViewById(R.id.tv_msg_text);
                    text.setText(status_update.getText().toString());

                    // The offsets are written into the window attributes before show(); the
                    // interest popup uses 30 where this one uses -60.
                    WindowManager.LayoutParams wmlp1 = dialog1.getWindow().getAttributes();
                    wmlp1.gravity = Gravity.CENTER;
                    wmlp1.x = -60;   //x position
                    wmlp1.y = -60;   //y position
                    dialog1.show();
                }
                break;

            case R.id.ll_interest:
                // The interest popup uses a limit of 26 characters instead of the 30 used for the
                // status.
                if( description_interested_in.getText().toString().length()>26){
                    final Dialog dialog2 = new Dialog(getActivity());
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.setContentView(R.layout.alert_dialog);
                    TextView text_in = (TextView) dialog2.findViewById(R.id.tv_msg_text);
                    text_in.setText(description_interested_in.getText().toString());

                    WindowManager.LayoutParams wmlp = dialog2.getWindow().getAttributes();
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.x = 30;   //x position
                    wmlp.y = 30;   //y position
                    dialog2.show();
                }
                break;

            case R.id.iv_fb_connect:
                System.out.println("hiiiiiii");
                // Connecting to Facebook always goes through this yes/no dialog; "No" only cancels
                // it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // set dialog message
                alertDialogBuilder
                        .setMessage("Are you sure, you want to connect to Facebook?")
                        .setPositiveButton("Coonect",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // When the current sign-in is LinkedIn, its session is cleared
                                // before the Facebook login begins.
                                if (my_pref.getString("log_type", "").equals("L"))
                                {
                                    LISessionManager.getInstance(getActivity()).clearSession();
                                    System.out.println("Logout linked in");
                                }
                                SharedPreferences.Editor editor = my_pref.edit();
                                // user_id is written back with its own current value and signed_in
                                // is set to true; commit writes synchronously, so both values are
                                // stored before FBConnect starts.
                                editor.putString("user_id", my_pref.getString("user_id", ""));
                                editor.putBoolean("signed_in", true);
                                editor.commit();

                                // FBConnect sets type to 1 first, so the login result reaches
                                // callbackManager.
                                FBConnect();
                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothin
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;

            case R.id.iv_lnk_connect:
                System.out.println("hiiiiiii");
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());

                // set dialog message
                alertDialogBuilder1
                        .setMessage("Are you sure, you want to connect to LinkedIn?")
                        .setPositiveButton("Coonect",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Mirror of the Facebook case: a Facebook sign-in is logged out
                                // before the LinkedIn flow starts.
                                if (my_pref.getString("log_type", "").equals("F"))
                                {
                                    LoginManager.getInstance().logOut();
                                }

                                SharedPreferences.Editor editor = my_pref.edit();
                                editor.putString("user_id", my_pref.getString("user_id", ""));
                                editor.putBoolean("signed_in", true);
                                editor.commit();

                                System.out.println("Logout Facebook" + my_pref.getString("user_id", ""));

                                // LNKConnect sets type to 2 and starts LinkedIn authentication.
                                LNKConnect();
                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothin
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog1 = alertDialogBuilder1.create();

                // show it
                alertDialog1.show();
                break;

            case R.id.tv_edit_profile:
                // The origin is passed on under "from_edit"; the edit screen replaces the content
                // of ll_container1, not ll_container used by performBack, and no back-stack entry
                // is added.
                Edit_Profile fragment_edit = new Edit_Profile();
                Bundle bundle = new Bundle();
                bundle.putString("from_edit", from);
                fragment_edit.setArguments(bundle);

                Log.i(from,"hiiii");

                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.ll_container1, fragment_edit, "edit_profile")
                        .commit();
                break;
        }
    }

    /**
     * Maps the "from" argument to the screen to return to: "update_status", "privacy_setting" or
     * "home" replaces ll_container with that fragment, and any other value leaves the screen
     * unchanged.
     */
    public void performBack()
    {
        if (getArguments().getString("from").equals("update_status"))
        {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.ll_container, new Update_Status(), "update_status")
                    .commit();
        }
        else if (getArguments().getString("from").equals("privacy_setting"))
        {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.ll_container, new Privacy_Setting(), "privacy_setting")
                    .commit();
        }
        else if (getArguments().getString("from").equals("home"))
        {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.ll_container, new Home(), "home")
                    .commit();
        }
    }

    /**
     * type must be set before the login starts, because onActivityResult checks it when the result
     * comes back; only email and user_friends read permissions are requested.
     */
    void FBConnect()
    {
        type = 1;
        loginManager.logInWithReadPermissions(getActivity(),Arrays.asList("email", "user_friends"));
    }

    /**
     * img holds the LinkedIn picture URL, or null when the response has none.
     */
    String img, email;
    /**
     * Authenticates with the scope from buildScope, then on success makes a GET to topCardUrl and
     * turns the JSON into a SignInProcess call; authentication and the request both report through
     * callbacks, so nothing here waits for them.
     */
    void LNKConnect()
    {
        type = 2;
        LISessionManager.getInstance(getActivity().getApplicationContext()).init(getActivity(), buildScope(), new AuthListener()
        {
            @Override
            public void onAuthSuccess()
            {
                // Authentication was successful.  You can now do
                // other calls with the SDK.

                APIHelper apiHelper = APIHelper.getInstance(getActivity().getApplicationContext());
                // The request uses the session just authenticated; its fields come from the
                // selector list in topCardUrl.
                apiHelper.getRequest(getActivity().getApplicationContext(), topCardUrl, new ApiListener()
                {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse)
                    {
                        // Success!
                        System.out.println("hiii" + apiResponse.toString());

                        try
                        {
                            // get response
                            JSONObject jobj_response = apiResponse.getResponseDataAsJson();
                            System.out.println("emailAddress" + jobj_response.getString("emailAddress"));
                            System.out.println("name" + jobj_response.getString("firstName") + "  " + jobj_response.getString("lastName"));

                            // pictureUrl is optional, so its absence sets img to null instead of
                            // throwing, unlike the other fields read below.
                            if(jobj_response.has("pictureUrl")){
                                img = jobj_response.getString("pictureUrl");
                            }else{
                                img = null;
                            }

                            System.out.println("id img" + img);

                            // LinkedIn values fill the third argument (id) and email, with type
                            // "L", first and last name joined by two spaces, and the headline; if
                            // id, emailAddress, firstName, lastName or headline is missing, a
                            // JSONException skips the sign-in.
                            new SignInProcess(getActivity(), "", jobj_response.getString("id"),jobj_response.getString("emailAddress"), "L", jobj_response.getString("firstName") + "  " + jobj_response.getString("lastName"),
                                    Uri.encode(img), jobj_response.getString("headline"), "",
                                    "", my_pref.getString("user_id", ""), "yes",null
                            ).execute("");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A failed profile request is only printed to standard output; the user sees
                    // nothing.
                    @Override
                    public void onApiError(LIApiError apiError)
                    {
                        // Error making GET request!
                        System.out.println("hiii" + apiError.toString());
                    }
                });
            }
            // Authentication failures, unlike the other failures here, are shown to the user as a
            // long toast containing the error text.
            @Override
            public void onAuthError(LIAuthError error)
            {
                // Handle authentication errors

                Toast.makeText(getActivity(), "failed "
                        + error.toString(), Toast.LENGTH_LONG).show();
            }
        }, true);
    }
    /**
     * The field selector asks for exactly the values onApiSuccess reads, plus location, and
     * format=json makes the response parse as JSON.
     */
    private static final String topCardUrl = "https://api.linkedin.com/v1/people/~:(id,email-address,first-name,last-name,picture-url,location,headline)?format=json";

    // Build the list of member permissions our LinkedIn session requires
    private static Scope buildScope()
    {
        // R_EMAILADDRESS is needed for the emailAddress field read after authentication;
        // R_BASICPROFILE covers the name, headline and picture.
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE, Scope.R_EMAILADDRESS);
    }

    /**
     * Routes a returning activity result by the last flow started: with type 1 it goes to the
     * Facebook callbackManager, which triggers the registered login callback; with type 2 nothing
     * is done here; with type 0 (no flow started) it falls back to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (type == 1)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            System.out.println("hiiii resultCode" + resultCode);
        }
        else if (type == 2)
        {
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    LISessionManager liSessionManager;
    SQLiteDatabase mydatabase = null;

    GPSTracker gpsTracker;
    LocationManager lm;
    LocationManager locationManager;
    String provider, stringLatitude, stringLongitude;
    ArrayList<EntityData> al_entity_data = null;
    ArrayList<Float> arrayList = null;

}
