/*
 * Acts as the app's main screen. It sets up the layout, sends a home screen view to Google
 * Analytics, and then either schedules an immediate AlarmReceiver broadcast or asks the user to
 * turn on location. It picks the first fragment for ll_container from the launching intent's push
 * extras, or shows Home when there is no friend_id extra. It then sends the stored GCM
 * registration id through SendDeviceToken, first registering in the background when no id is
 * stored. Back presses go to whichever known fragment is attached, and both the menu icon and
 * onToggle call toggle().
 */
package co.uk.DalreFen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linkedin.platform.LISessionManager;
import com.cynoro.dalrefen.util.AlarmReceiver;
import com.cynoro.dalrefen.util.GPSTracker;
import com.cynoro.dalrefen.util.SendDeviceToken;

import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONArray;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		MainMenu.ToggleMenu {

	/**
	 * The first back press on a screen with none of the known fragments sets this. A second press
	 * before the 2000 ms reset then exits through super.onBackPressed.
	 */
	private boolean doubleBackToExitPressedOnce;

	GPSTracker gpsTracker;
	/**
	 * Opened in onCreate before any read. The background GCM task also writes reg_id into it, so
	 * it must be set before that task starts.
	 */
	SharedPreferences my_pref;
	String user_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// hash the app's signing certificates (result is not used)
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"co.uk.DalreFen", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getFacebookFriends replaces this manager with a new one. onActivityResult forwards to
		// whichever instance the field holds when a result arrives.
		callbackManager = CallbackManager.Factory.create();

		// Google analytics
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		Tracker tracker = analytics.newTracker(getResources().getString(
				R.string.gtracking_id));
		tracker.setScreenName("DalreFen Home");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		// This activity reads user_id, reg_id and device_token from these prefs.
		my_pref = getSharedPreferences("app_data", MODE_PRIVATE);

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Either provider being on is enough to schedule the alarm. With both off, only the dialog
		// is shown and no alarm is set on this launch.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Intent intent = new Intent(this, AlarmReceiver.class);
			// A fixed request code with FLAG_CANCEL_CURRENT cancels any matching pending broadcast
			// before creating a new one, so repeated launches leave a single pending alarm.
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(this, 12345, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The trigger time is the current elapsed realtime, so the alarm goes off at once and
			// may wake the device. set schedules a single shot, not a repeating alarm.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					pendingIntent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Please enable location provider to continue.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// The OK button only opens the system location settings. The
									// alarm is not scheduled when the user returns, only on a
									// later onCreate.
									Intent viewIntent = new Intent(
											"android.settings.LOCATION_SOURCE_SETTINGS");
									startActivity(viewIntent);

								}
							});
			builder.show();
		}

		// Built after the provider check whichever way it went, so it exists even when location is
		// off.
		gpsTracker = new GPSTracker(MainActivity.this);

		doubleBackToExitPressedOnce = false;

		ImageView main_menu = (ImageView) findViewById(R.id.iv_main_menu);
		main_menu.setOnClickListener(this);

		// Missing keys read as empty strings. An empty reg_id is what later selects the GCM
		// registration path.
		user_id = my_pref.getString("user_id", "");
		reg_id = my_pref.getString("reg_id", "");

		// push notification sub screen navigation from here
		if (getIntent().getStringExtra("friend_id") != null) {

			if (getIntent().getStringExtra("message")
					.equalsIgnoreCase("frnd_rqst_made")) {
				// friend request made push
				Mingle_Request mingleRequest = new Mingle_Request();
				getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, mingleRequest, "mingle_request")
						.commit();
			} else if (getIntent().getStringExtra("message").equalsIgnoreCase(
					"friend_rply")) {

				// Each profile field is copied from the push extras under the names the
				// Friends_Profile arguments use. from_f is set to "push" to mark where the screen
				// was opened from.
				Bundle extras_value = getIntent().getExtras();

				Friends_Profile fp = new Friends_Profile();
				Bundle bundle = new Bundle();
				bundle.putString("from_f", "push");
				bundle.putString("friend_id",
						extras_value.getString("Friend_UserID"));
				bundle.putString("friend_name",
						extras_value.getString("Friend_name"));
				bundle.putString("friend_f_reg",
						extras_value.getString("f_reg"));
				bundle.putString("friend_l_reg",
						extras_value.getString("l_reg"));
				bundle.putString("friend_email",
						extras_value.getString("Friend_emailid"));
				bundle.putString("friend_profession",
						extras_value.getString("profession"));
				bundle.putString("friend_pro_image",
						extras_value.getString("ProfileImage"));
				bundle.putString("friend_lat", extras_value.getString(""));
				bundle.putString("friend_lon", extras_value.getString(""));
				bundle.putString("friend_ent_distance",
						extras_value.getString(""));
				bundle.putString("friend_dist", extras_value.getString(""));
				bundle.putString("friend_interest",
						extras_value.getString("interest"));
				bundle.putString("entity_friend_status",
						extras_value.getString("user_status"));
				bundle.putString("entity_friend_pic_hide",
						extras_value.getString("pic_hide"));
				bundle.putString("friend_minute", extras_value.getString(""));

				// Unlike the message check, this comparison is case-sensitive. "accepted" maps to
				// "friend" and "rejected" to "not_friend". Any other status leaves frnd_status
				// unset.
				if (extras_value.getString("status").equals("accepted")) {
					bundle.putString("frnd_status", "friend");
				} else if (extras_value.getString("status").equals("rejected")) {
					bundle.putString("frnd_status", "not_friend");
				}

				fp.setArguments(bundle);
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.ll_container, fp, "friends_profile")
						.commit();

			} else if (getIntent().getStringExtra("message").equalsIgnoreCase(
					"chat_message")) {
				// chat messages push
				Messages messages = new Messages();
				getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, messages, "message").commit();
			} else if (getIntent().getStringExtra("message").equalsIgnoreCase(
					"unfriend")) {
				// un friend push
				Home home = new Home();
				getFragmentManager().beginTransaction()
						.replace(R.id.ll_container, home, "home").commit();
			} else if (getIntent().getStringExtra("message").equalsIgnoreCase(
					"profile_viewed")) {
				// profile viewed push
				Profile_Viewers profileViewers = new Profile_Viewers();
				Bundle bundle = new Bundle();
				bundle.putString("friend_id",
						getIntent().getStringExtra("friend_id"));
				// Profile_Viewers gets only friend_id, taken straight from the intent extra that
				// selected this branch.
				profileViewers.setArguments(bundle);
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.ll_container, profileViewers, "profile_viewers")
						.commit();
			}

		} else {// normal setting frag

			Home home_fragment = new Home();
			getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, home_fragment, "home").commit();

		}

		// "N" is the default when no device_token is stored, so this block runs on every launch
		// until another value is saved. This activity never writes device_token itself.
		if (my_pref.getString("device_token", "N").equalsIgnoreCase("N")) {
			// A stored reg_id is reused: the token is sent without registering with GCM again.
			if (reg_id.length() > 0) {
				new SendDeviceToken(MainActivity.this, user_id, reg_id)
						.execute("");
			} else {
				// When Play services are unavailable, no registration is attempted on this launch.
				// The next onCreate tries again.
				if (checkPlayServices()) {
					// If this check succeeds, proceed with normal processing.
					// Otherwise, prompt user to get valid Play Services APK.

					new AsyncTask<Void, Void, String>() {

						// Runs off the main thread because gcm.register blocks on network I/O. The
						// new reg_id is saved to prefs before SendDeviceToken starts. A later
						// launch with device_token still "N" therefore takes the reuse branch
						// instead of registering again.
						@Override
						protected String doInBackground(Void... params) {
							String msg = "";
							try {
								// The client is created lazily and kept in the field, so a second
								// run of this task in the same activity reuses it.
								if (gcm == null) {
									gcm = GoogleCloudMessaging
											.getInstance(getApplicationContext());
								}

								reg_id = gcm.register("457669465597");
								msg = "Device registered, registration ID="
										+ reg_id;

								SharedPreferences.Editor edit = my_pref.edit();
								edit.putString("reg_id", reg_id);
								edit.apply();

								new SendDeviceToken(MainActivity.this, user_id,
										reg_id).execute("");

							} catch (IOException ex) {
								msg = "Error :" + ex.getMessage();
							}
							System.out.println(msg);
							return msg;
						}

						// Nothing runs on the main thread after the task; the result message is
						// only printed inside doInBackground.
						@Override
						protected void onPostExecute(String msg) {

						}
					}.execute(null, null, null);
				}
			}
		}

		// Sent at the end of onCreate, after the first fragment transaction has been queued with
		// commit.
		sendBroadcast(new Intent("REFRESH_DATA"));

	}

	GoogleCloudMessaging gcm;
	String reg_id;

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
	 * library's error dialog with request code 9000 and leaves the activity open. Any other error
	 * logs and finishes the activity. Both failure paths return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MainActivity.this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						MainActivity.this, 9000).show();
			} else {
				Log.i("sign up", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Every known tag is looked up first, and then the first non-null one in the if chain handles
	 * the press. When several are attached, that order decides. For example, chat_listings wins
	 * over friends_profile even though friends_profile is looked up earlier.
	 */
	@Override
	public void onBackPressed() {

		Chat_Listings cl = (Chat_Listings) getFragmentManager()
				.findFragmentByTag("chat_listings");
		Edit_Profile ep = (Edit_Profile) getFragmentManager()
				.findFragmentByTag("edit_profile");
		Friends_Profile fp = (Friends_Profile) getFragmentManager()
				.findFragmentByTag("friends_profile");
		Geolist_Details gld = (Geolist_Details) getFragmentManager()
				.findFragmentByTag("geolist_details");
		Common_Connection cc = (Common_Connection) getFragmentManager()
				.findFragmentByTag("common_connection");
		Common_Connection_Details ccd = (Common_Connection_Details) getFragmentManager()
				.findFragmentByTag("common_connection_details");
		Update_Status us = (Update_Status) getFragmentManager()
				.findFragmentByTag("update_status");
		GMProfile gmp = (GMProfile) getFragmentManager().findFragmentByTag(
				"gm_profile");
		Profile_Viewers pv = (Profile_Viewers) getFragmentManager()
				.findFragmentByTag("profile_viewers");
		Geo_List gl = (Geo_List) getFragmentManager().findFragmentByTag(
				"geo_list");
		Friend_List fl = (Friend_List) getFragmentManager().findFragmentByTag(
				"friend_list");
		Messages mm = (Messages) getFragmentManager().findFragmentByTag(
				"message");
		Mingle_Request mr = (Mingle_Request) getFragmentManager()
				.findFragmentByTag("mingle_request");
		Privacy_Setting ps = (Privacy_Setting) getFragmentManager()
				.findFragmentByTag("privacy_setting");
		FAQ fq = (FAQ) getFragmentManager().findFragmentByTag("faq");
		Terms tm = (Terms) getFragmentManager().findFragmentByTag("terms");
		Privacy pr = (Privacy) getFragmentManager().findFragmentByTag(
				"privacy");
		PastGeoFeeds pgf = (PastGeoFeeds) getFragmentManager()
				.findFragmentByTag("past_feeds");

		if (cl != null) {
			cl.performBack();
		} else if (ep != null) {
			ep.performBack();
		} else if (cc != null) {
			cc.performBack();
		} else if (ccd != null) {
			ccd.performBack();
		} else if (us != null) {
			us.performBack();
		} else if (gmp != null) {
			gmp.performBack();
		} else if (pv != null) {
			pv.performBack();
		} else if (gl != null) {
			gl.performBack();
		} else if (fl != null) {
			fl.performBack();
		} else if (mm != null) {
			mm.performBack();
		} else if (mr != null) {
			mr.performBack();
		} else if (ps != null) {
			ps.performBack();
		} else if (fp != null) {
			fp.performBack();
		} else if (gld != null) {
			gld.performBack();
		} else if (fq != null) {
			fq.performBack();
		} else if (tm != null) {
			tm.performBack();
		} else if (pr != null) {
			pr.performBack();
		} else if (pgf != null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.ll_container, new Home(), "home").commit();
		} else {

			// Reached when no listed fragment is attached, such as on Home. The first press only
			// arms the flag and shows a toast.
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
			} else {
				doubleBackToExitPressedOnce = true;
				Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT)
						.show();

				// The Handler posts to the main thread that created it. After 2000 ms the flag
				// clears, so a second press at 2.5 s shows the toast again instead of exiting.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;

					}
				}, 2000);
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The keyboard is hidden before the menu slides. getCurrentFocus can return null when no
		// view has focus, which makes the chained call throw. The empty catch lets toggle still
		// run in that case.
		case R.id.iv_main_menu: {
			// hiding keyboard
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);
			} catch (Exception e) {

			}

			toggle();
			break;
		}

		default:
			break;
		}

	}

	CallbackManager callbackManager;
	LoginManager loginManager;

	/**
	 * Initialises the Facebook SDK, swaps in a fresh callback manager and registers a login
	 * callback. It does not start a login. The callback runs only when a login result is delivered
	 * through onActivityResult. On success it asks the Graph API for the user's friends with id,
	 * name and picture fields and prints the response; cancel and error do nothing.
	 */
	private void getFacebookFriends() {

		// facebook calls................
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		loginManager = LoginManager.getInstance();
		loginManager.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {

						GraphRequest friendsRequest = GraphRequest
								.newMyFriendsRequest(
										loginResult.getAccessToken(),
										new GraphRequest.GraphJSONArrayCallback() {

											@Override
											public void onCompleted(
													JSONArray objects,
													GraphResponse response) {
												System.out.println(response
														.toString());

											}

										});

						Bundle parameters = new Bundle();
						parameters.putString("fields", "id, name , picture");
						friendsRequest.setParameters(parameters);
						friendsRequest.executeAsync();

					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {

					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results with this request code go to the Facebook callback manager currently held in the
		// field, whatever their result code.
		if (requestCode == 64213) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		// Only successful results, for any request code, reach the
		// LinkedIn session manager.
		if (resultCode == RESULT_OK) {
			LISessionManager.getInstance(getApplicationContext())
					.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Called through MainMenu.ToggleMenu. It does the same as tapping the menu icon, minus hiding
	 * the keyboard.
	 */
	@Override
	public void onToggle() {
		toggle();

	}

	/**
	 * A plain holder for a friend's name and id. As a non-static inner class, each instance needs
	 * an enclosing MainActivity to be created.
	 */
	public class ImportData {
		public String friend_name, friend_id;
	}

}
