/*
 * Lets the user edit a status line and send it to the server. onCreateView fills the text box from
 * the "app_data" preferences, remembers the text it shows, and attaches a watcher that shows the
 * right arrow only while the trimmed text differs from that remembered text. Tapping the arrow
 * runs an AsyncTask that posts the status along with the other stored profile fields. On success
 * it writes them back to preferences and returns to the Home fragment; the back and left arrows go
 * Home without saving. setupUI makes touching any non-text view close the soft keyboard.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Update_Status extends Fragment implements View.OnClickListener {

    TextView dalrefen_profile;
    ImageView right_arrow, profile_pic;
    EditText update_status;
    Boolean is_checked = null;
    /**
     * Shared by onCreateView, the upload task and changeDP; assigned in onCreateView, so those
     * later calls need the view to have been created first.
     */
    SharedPreferences my_pref;
    SharedPreferences.Editor edit;
    /**
     * The trimmed text shown when the view was built; the watcher compares against it to decide
     * whether there is anything to save.
     */
    String saved_status;
    /**
     * Kept on the fragment, so a view rebuilt for the same instance restores the arrow's
     * visibility from it instead of always hiding it.
     */
    Boolean is_edited=false;


    public Update_Status() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_status, container, false);
        // Runs on the freshly inflated tree before anything else, so every non-text view in the
        // layout gets the keyboard-hiding touch listener.
        setupUI(view);

        my_pref = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        edit = my_pref.edit();

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.TestDeviceId1)).addTestDevice(getResources().getString(R.string.TestDeviceId2)).build();
        mAdView.loadAd(adRequest);

        profile_pic = (ImageView) view.findViewById(R.id.iv_profile_pic);
        String prof_img = my_pref.getString("ProfileImage", "dummy");
        // Picasso refuses an empty path, so a blank stored value is swapped for a non-empty one;
        // the placeholder is shown while it loads.
        if (prof_img.length() == 0) {
            prof_img = "no_img";
        }
        Picasso.with(getActivity()).load(prof_img)
                .transform(new RoundedTransformation(100)).placeholder(R.drawable.user)
                .resize(200, 200).into(profile_pic);

        ImageView back = (ImageView) view.findViewById(R.id.iv_back);
        back.setOnClickListener(this);

        ImageView left_arrow = (ImageView) view.findViewById(R.id.iv_left_arrow);
        left_arrow.setOnClickListener(this);

        right_arrow = (ImageView) view.findViewById(R.id.iv_right_arrow);
        if (is_edited) {
            right_arrow.setVisibility(View.VISIBLE);
        } else {
            right_arrow.setVisibility(View.GONE);
        }
        right_arrow.setOnClickListener(this);

        dalrefen_profile = (TextView) view.findViewById(R.id.tv_dalrefen_profile);
        dalrefen_profile.setOnClickListener(this);

        update_status = (EditText) view
                .findViewById(R.id.ed_status);
        update_status.setSelection(update_status.getText().length());
        // With no saved status, the default text is used, and it then counts as the unchanged
        // value for the watcher.
        if (!my_pref.getString("user_status", "").isEmpty()
                ) {


                update_status.setText(my_pref.getString("user_status", ""));
            } else {

                update_status.setText("I am using DalreFen..");
            }

        // Posted so it runs after the text has been set and the view laid out, putting the cursor
        // at the end of the filled-in status; the earlier setSelection ran before any text was
        // set.
        update_status.post(new Runnable() {
            public void run() {
                update_status.setSelection(update_status.getText().length());
            }
        });

        // Captured after the box is filled. Example: the box shows "Hi", so saved_status is "Hi";
        // typing "Hi " trims back to "Hi" and leaves the arrow hidden.
        saved_status = update_status.getText().toString().trim();
        update_status.requestFocus();
        // Attached last so that filling the box above does not fire the watcher and reveal the
        // arrow.
        update_status.addTextChangedListener(StatusWatcher);
        return view;
    }





    private final TextWatcher StatusWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Runs on every keystroke. Deleting an edit back to the original text hides the arrow
            // again, so only a real change can be saved.
            if(!s.toString().trim().equals(saved_status)) {
                is_edited = true;

                right_arrow.setVisibility(View.VISIBLE);
            }
            else
            {

                is_edited = false;
                right_arrow.setVisibility(View.GONE);


            }


        }

        public void afterTextChanged(Editable s) {

        }

    };
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:

                performBack();
                break;
            case R.id.tv_dalrefen_profile:

                // Opens the profile screen with "from" set to "update_status", which tells it
                // which screen opened it.
                GMProfile fragment = new GMProfile();
                Bundle bundle = new Bundle();
                bundle.putString("from", "update_status");
                fragment.setArguments(bundle);

                Log.i(bundle.getString("status"), "hiiii");
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.ll_container, fragment, "gm_profile").commit();
                break;
            case R.id.iv_left_arrow:

                // Same destination as the back icon; neither path saves the edited text.
                getActivity().getFragmentManager().beginTransaction().replace(R.id.ll_container,new Home(),"home").commit();
                break;

            case R.id.iv_right_arrow:
               // The empty argument is ignored; the task reads the status text from the box
               // itself.
               new Edit_ProfileService().execute("");

                break;

        }
    }
    /**
     * Status update request. onPreExecute runs on the UI thread and takes a copy of the text,
     * doInBackground does the network call and records the outcome in status_flag, and
     * onPostExecute reports that outcome on the UI thread.
     */
    private class Edit_ProfileService extends AsyncTask<String, Void, Void> {
        String reply, message, status_text;
        int status, status_flag;
        ProgressDialog pd;

        @Override
        public void onPreExecute() {
            // Read here on the UI thread, untrimmed, because doInBackground must not touch the
            // view.
            status_text = update_status.getText().toString();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Updating Profile....");
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();
            try {

                // The profession, interest and pic_hide values are resent exactly as stored, so
                // the request changes only the status.
                jo.put("UserID", my_pref.getString("user_id", ""));
                jo.put("profession", my_pref.getString("profession", ""));
                jo.put("interest", my_pref.getString("interest", ""));
                jo.put("user_status", status_text);
                jo.put("pic_hide", my_pref.getString("pic_hide", ""));
                System.out.println("pic hide stat"+my_pref.getString("pic_hide", ""));
                // The whole JSON object travels as one form field named "requestParam".
                params.put("requestParam", jo.toString());

                reply = new PostData().post("https://api.example/app/wslogincontroller/EditProfile", params);
                JSONObject jObject = new JSONObject(reply);
                // A reply without "status" or "message" throws JSONException and is shown as a
                // server error (flag 4).
                status = jObject.getInt("status");
                message = jObject.getString("message");
                if (status == 1) {

                    // Only a status of 1 commits the new text, and commit writes it synchronously
                    // before the task reports back.
                    edit = my_pref.edit();
                    edit.putBoolean("signed_in", true);
                    edit.putString("profession", my_pref.getString("profession", ""));
                    edit.putString("interest", my_pref.getString("interest", ""));
                    edit.putString("user_status", status_text);
                    edit.putString("pic_hide", my_pref.getString("pic_hide", ""));
                    edit.commit();
                    status_flag = 2;


                } else {


                    // The server refused the update; its "message" is shown to the user as it is.
                    status_flag = 5;
                }

            } catch (JSONException jsonError) {
                // Flags: 2 success, 3 network failure, 4 unreadable reply, 5 refused by server, 6
                // null value met. Flags 4 and 6 show the same "Server error" dialog.
                status_flag = 4;
                jsonError.printStackTrace();
            } catch (IOException e) {
                status_flag = 3;
                e.printStackTrace();
            } catch (NullPointerException e) {
                status_flag = 6;

            }
            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            // The dialog is dismissed in every case, including when the fragment is no longer
            // attached.
            pd.dismiss();
            // the screen was left while saving: nothing is left to show the result on
            if (getActivity() == null) {
                return;
            }
            if (status_flag == 1) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("Internet connection not available !")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                }).setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 2) {

                // On success the screen goes back to Home, so the arrow never stays up for text
                // that has already been saved.
                Toast.makeText(getActivity(), "Status Updated Successfully", Toast.LENGTH_SHORT).show();
                performBack();

            } else if (status_flag == 3) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("Connection error. Please try later.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                }).setIcon(android.R.drawable.stat_notify_error)
                        .show();

            } else if (status_flag == 4 || status_flag == 6) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("Server error. Please try later.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                }).setIcon(android.R.drawable.stat_notify_error)
                        .show();

            } else if (status_flag == 5) {

                // Shows the server's own reason for rejecting the update.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                }).setIcon(android.R.drawable.stat_notify_error)
                        .show();

            }




        }

    }
    /**
     * Uses the fragment's root view for the window token, so it works only while the fragment has
     * a view.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().    getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth first. Returning false from onTouch hides the keyboard without
     * consuming the touch, so buttons and scrolling still get their events.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
    /**
     * Replaces whatever fills ll_container with a new Home fragment; it is used by the back icon
     * and after a successful save.
     */
    public void performBack()
    {
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.ll_container, new Home(), "home").commit();
    }
    /**
     * Reloads the profile image from preferences, for example after the stored picture changes. It
     * uses the same empty-path guard as onCreateView but a different placeholder image, and it
     * needs profile_pic and my_pref to have been set by onCreateView.
     */
    public void changeDP(){
        String prof_img = my_pref.getString("ProfileImage", "dummy");
        if (prof_img.length() == 0) {
            prof_img = "no_img";
        }
        Picasso.with(getActivity()).load(prof_img)
                .transform(new RoundedTransformation(100)).placeholder(R.drawable.profile_pic)
                .resize(200, 200).into(profile_pic);
    }

}
