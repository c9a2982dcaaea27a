/*
 * Shows the members of one group in a list. On creation it posts the group_id from the fragment
 * arguments to the member list endpoint on a background task, parses the user_list array into
 * MemberData rows and hands them to MyAdapter. Each background task records its outcome in an
 * integer status_flag during doInBackground. Then onPostExecute, on the UI thread, dismisses the
 * progress dialog and uses that flag to choose an alert, the list or the empty view. Tapping a row
 * fetches that user's details, stores their groups in the local friend_group_table and opens a
 * profile fragment. Long-pressing a row asks to delete the member, then removes them on the
 * server, in the local table and from the al_users list that the adapter also displays.
 */
package co.uk.DalreFen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynoro.dalrefen.data.DbHelper;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.RoundedTransformation;
import com.cynoro.dalrefen.util.SignInProcess;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments group_name, shown in the list header, and group_id, used for the member request
 * and the local delete. getArguments() is dereferenced directly in onCreateView, so the arguments
 * must be set before the view is created.
 */
public class Geolist_Details extends Fragment implements View.OnClickListener {

    private static final String TAG = Geolist_Details.class.getSimpleName();
    /**
     * Empty-state layout. It is shown when the server status is not 1, when the parsed member list
     * is empty, or when the OK button is pressed after deleting the last member.
     */
    LinearLayout no_data;
    private ListView mListView;
    /**
     * Filled by GeoListDetailsList on the background thread and then passed by reference into
     * MyAdapter, so my_al and this field are the same list. DeleteGroupMember reads and removes
     * entries by position here, and the adapter sees those changes.
     */
    ArrayList<MemberData> al_users;
    ArrayAdapter<MemberData> ad;
    /**
     * Title view laid over the list. It is made visible while the list header row is scrolled out
     * of view.
     */
    TextView sticky;
    /**
     * Records whether sticky is currently shown, so the scroll callback starts an animation only
     * when the state changes and not on every onScroll call.
     */
    boolean is_shown;
    TranslateAnimation animation1, animation2;
    /**
     * Opened by GetUserDetails and DeleteGroupMember on their success paths in doInBackground.
     * onPostExecute closes db on those same paths, so both fields hold whatever the most recent
     * task opened.
     */
    DbHelper dbHelper;
    SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires the back icon, loads the banner ad, adds the group name header,
        // sets up the sticky title animations and starts the member fetch. A new fetch starts each
        // time the view is created.
        View view = inflater.inflate(R.layout.geo_list_details, container, false);

//--------------------------- Set Onclick Listener-----------------
        ImageView back = (ImageView) view.findViewById(R.id.iv_back);
        back.setOnClickListener(this);

        //---------------------- Set AD -------------------------------
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        // Registers the two test device ids from string resources, so those devices get test ads.
        // loadAd then fetches the banner asynchronously.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.TestDeviceId1))
                .addTestDevice(getResources().getString(R.string.TestDeviceId2))
                .build();
        mAdView.loadAd(adRequest);

        mListView = (ListView) view.findViewById(R.id.lv_geo_list_details);

        LayoutInflater inflater1 = LayoutInflater.from(getActivity());

        // Inflated with the list as parent but not attached, so its layout params resolve against
        // the ListView. addHeaderView then makes it row 0, which is why firstVisibleItem 0 means
        // the group name is still on screen.
        ViewGroup header = (ViewGroup) inflater1.inflate(R.layout.header, mListView,
                false);
        TextView header_text = (TextView) header.findViewById(R.id.sticky);
        header_text.setText(getArguments().getString("group_name"));
        mListView.addHeaderView(header);

        sticky = (TextView) view.findViewById(R.id.head);
        no_data = (LinearLayout) view.findViewById(R.id.lv_no_data);

        // The Y offsets are multiples of sticky's own height. This one moves it from its normal
        // place to two heights above it, sliding it up out of view; animation2 below does the
        // reverse. setFillAfter holds the end position after the 500 ms run.
        animation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -2.0f);
        animation1.setDuration(500);
        animation1.setFillAfter(true);
        animation1.setInterpolator(new DecelerateInterpolator());

        animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -2.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation2.setDuration(500);
        animation2.setFillAfter(true);
        animation2.setInterpolator(new DecelerateInterpolator());

        // Only onScroll changes state. onScrollStateChanged just logs the scroll state.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.v(TAG, "onScrollStateChanged: " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.v(TAG, "onScroll: firstVisibleItem: " + firstVisibleItem + " visibleItemCount: " + visibleItemCount
                        + " totalItemCount: " + totalItemCount);
                // Show the sticky title once the list header has scrolled away, hide it when back at the top
                if (firstVisibleItem == 0) {
                    // onScroll fires many times during a fling. For example, scrolling from row 0
                    // to row 3 starts animation2 once, when row 1 becomes first, and the is_shown
                    // guard stops it at rows 2 and 3.
                    if (is_shown) {
                        sticky.setVisibility(View.GONE);
                        sticky.startAnimation(animation1);
                        is_shown = false;
                    }
                } else {
                    if (!is_shown) {
                        sticky.setVisibility(View.VISIBLE);
                        sticky.startAnimation(animation2);
                        is_shown = true;
                    }
                }
            }
        });


        // The string argument is ignored by doInBackground. Results are applied in onPostExecute
        // on the UI thread.
        new GeoListDetailsList().execute("");

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                performBack();
                break;
            default:
                break;

        }
    }

    /**
     * Replaces this fragment in ll_container with Geo_List, passing from "home" and a null
     * friend_id. The transaction is committed without being added to the back stack.
     */
    public void performBack() {
        Geo_List fragment_list = new Geo_List();
        Bundle bundle1 = new Bundle();
        bundle1.putString("from", "home");
        bundle1.putString("friend_id", null);
        fragment_list.setArguments(bundle1);
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.ll_container, fragment_list, "geo_list")
                .commit();
    }

    /**
     * Meaning of status_flag: 1 means no active network, 2 members parsed, 3 I/O error, 4
     * malformed JSON, 5 server status other than 1, 6 a null was hit. If a network exists but is
     * neither connected nor connecting, the flag stays 0, and onPostExecute only dismisses the
     * dialog.
     */
    private class GeoListDetailsList extends AsyncTask<String, Void, Void> {
        int status_flag, status;
        String reply, message;
        ProgressDialog pd;

        @Override
        public void onPreExecute() {
            // Shown on the UI thread before doInBackground starts. Touches outside the dialog do
            // not close it.
            pd = new ProgressDialog(getActivity());
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Please wait....");
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when there is no default network. The catch below
            // turns that null into status_flag 1 instead of a crash.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = false;
            try {
                isConnected = activeNetwork.isConnectedOrConnecting();
            } catch (NullPointerException e) {
                status_flag = 1;
            }
            if (isConnected) {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject jo = new JSONObject();
                try {
                    // The request is one form field, requestParam, whose value is JSON such as
                    // {"group_id":"12"}.
                    jo.put("group_id", getArguments().getString("group_id"));
                    params.put("requestParam", jo.toString());
                    reply = new PostData()
                            .post("https://backend.example/service/wscontroller/MemberList",
                                    params);


                    // The reply must be a JSON object with an integer status and a string message.
                    // A missing key or non-JSON text throws JSONException, which becomes flag 4.
                    JSONObject js = new JSONObject(reply);
                    status = js.getInt("status");
                    message = js.getString("message");


                    if (status == 1) {
                        // A new list is built on each fetch. Every user_list element must have
                        // member_id, Name, pic_hide, ProfileImage and UserID; one missing key
                        // aborts the whole parse with flag 4.
                        al_users = new ArrayList<>();

                        JSONArray root = js.getJSONArray("user_list");
                        for (int i = 0; i < root.length(); i++) {
                            JSONObject member = root.getJSONObject(i);
                            MemberData md = new MemberData();
                            md.member_id = member.getString("member_id");
                            md.Name = member.getString("Name");
                            md.pic_hide = member.getString("pic_hide");
                            md.ProfileImage = member.getString("ProfileImage");
                            md.UserID = member.getString("UserID");
                            al_users.add(md);
                        }
                        // Set only after every member has been parsed, so flag 2 always comes with
                        // a complete al_users.
                        status_flag = 2;
                    } else {
                        status_flag = 5;
                    }


                } catch (IOException e) {
                    status_flag = 3;
                    e.printStackTrace();
                } catch (JSONException e) {
                    status_flag = 4;
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    // Catches nulls met in this block, such as absent fragment arguments, and
                    // reports them as flag 6.
                    status_flag = 6;
                }

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Dismissed before the branch on status_flag, so the spinner closes whatever the
            // outcome.
            pd.dismiss();
            if (status_flag == 1) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Internet connection not available !")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (status_flag == 2) {
                implementListView(al_users);
            } else if (status_flag == 3) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Connection error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .show();
            } else if (status_flag == 4) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Server error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .show();
            } else if (status_flag == 5) {
                // Status other than 1 shows the empty view. The server's message is not displayed
                // here.
                no_data.setVisibility(View.VISIBLE);
            } else if (status_flag == 6) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("No data received. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .show();
            }

        }
    }

    /**
     * An empty list shows no_data and leaves the current adapter in place. Otherwise a new
     * MyAdapter wraps this same list object, so later removals from al_users appear after
     * notifyDataSetChanged.
     */
    private void implementListView(ArrayList<MemberData> members) {
        if (members.size() == 0) {
            no_data.setVisibility(View.VISIBLE);
        } else {
            ad = new MyAdapter(getActivity(), R.layout.geo_list_details_cell, members);
            mListView.setAdapter(ad);
            ad.notifyDataSetChanged();
            mListView.setTextFilterEnabled(true);
        }
    }

    /**
     * Positions passed to getView are adapter positions, which do not count the header row. So
     * my_al.get(position) and al_users.get(position) name the same member.
     */
    private class MyAdapter extends ArrayAdapter<MemberData> {
        ArrayList<MemberData> my_al;

        public MyAdapter(Context context, int textViewResourceId,
                         ArrayList<MemberData> al) {
            super(context, textViewResourceId, al);
            my_al = al;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one. It inflates geo_list_details_cell
            // only for new rows.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.geo_list_details_cell, null);

            }

            ImageView profile_pic = (ImageView) v.findViewById(R.id.iv_friend_pic);
            // An empty ProfileImage shows the user drawable. Otherwise pic_hide "N" loads the
            // remote image and "Y" shows the unknown drawable. Any other pic_hide value loads
            // nothing and leaves the ImageView as it was. Each branch uses the same rounding
            // transform, placeholder and 100 by 100 resize.
            if (my_al.get(position).ProfileImage.isEmpty()) {
                Picasso.with(getActivity()).load(R.drawable.user)
                        .transform(new RoundedTransformation(50))
                        .placeholder(R.drawable.people_icon)
                        .resize(100, 100)
                        .into(profile_pic);
            } else if (my_al.get(position).pic_hide.equals("N")) {
                Picasso.with(getActivity()).load(my_al.get(position).ProfileImage)
                        .transform(new RoundedTransformation(50))
                        .placeholder(R.drawable.people_icon)
                        .resize(100, 100)
                        .into(profile_pic);
            } else if (my_al.get(position).pic_hide.equals("Y")) {
                Picasso.with(getActivity()).load(R.drawable.unknown)
                        .transform(new RoundedTransformation(50))
                        .placeholder(R.drawable.people_icon)
                        .resize(100, 100)
                        .into(profile_pic);

            }

            TextView name = (TextView) v.findViewById(R.id.tv_name);
            name.setText(my_al.get(position).Name);


            // Listeners are set again on every bind, so a recycled row acts on the member at its
            // current position. The final position is captured by each closure.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Loads the tapped member's details by UserID. The profile fragment opens only
                    // if that request succeeds.
                    new GetUserDetails(getActivity(), my_al.get(position).UserID, "friend", null).execute("");
                }
            });

            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    // set dialog message
                    alertDialogBuilder.setMessage("Are you sure, you want to delete?");
                    alertDialogBuilder.setPositiveButton("Delete",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // member_id identifies the member to the server. position is
                                    // kept so the same entry can be found in al_users for the
                                    // local delete and then removed from the list.
                                    new DeleteGroupMember(getActivity(), my_al.get(position).member_id, position, null).execute();


                                }
                            });

                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();


                    return true;
                }
            });
            return v;
        }
    }

    /**
     * Uses the same status_flag codes as GeoListDetailsList. The constructor's context and
     * listener are not stored; getActivity() supplies the context wherever one is needed.
     */
    private class GetUserDetails extends AsyncTask<String, Void, Void> {
        int status_flag, status;
        String reply, message;
        ProgressDialog pd;
        String user_id, friend_type;
        JSONObject user_details;

        public GetUserDetails(Context con, String user_id, String friend_type, SignInProcess.OnTaskCompleted listener) {
            this.user_id = user_id;
            this.friend_type = friend_type;
        }

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait....");
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();


            try {
                // The request body is the form field requestParam holding {"UserID": ...}.
                jo.put("UserID", user_id);
                params.put("requestParam", jo.toString());
                reply = new PostData().post("https://backend.example/service/wslogincontroller/user_details", params);

                JSONObject jObject = new JSONObject(reply);
                status = jObject.getInt("status");
                message = jObject.getString("message");

                if (status == 1) {
                    // Opens the local database my_table.db at version 2. Each entry of
                    // user_details.group_details becomes one friend_group_table row, keyed by the
                    // user's UserID together with that group's id, creator, name and location.
                    dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);
                    db = dbHelper.getReadableDatabase();
                    user_details = jObject.getJSONObject("user_details");
                    JSONArray friend_group_list = user_details.getJSONArray("group_details");
                    for (int j = 0; j < friend_group_list.length(); j++) {

                        JSONObject group = friend_group_list.getJSONObject(j);
                        ContentValues cv_group = new ContentValues();
                        cv_group.put("friend_id", user_details.getString("UserID"));
                        cv_group.put("group_id", group.getString("group_id"));
                        cv_group.put("creator_id", group.getString("CreatorID"));
                        cv_group.put("group_name", group.getString("group_name"));
                        cv_group.put("group_location", group.getString("location"));
                        db.insert("friend_group_table", null, cv_group);
                    }

                    // Reached only after every group row is inserted. db is left open here and
                    // closed in onPostExecute.
                    status_flag = 2;

                } else {
                    status_flag = 5;
                }


            } catch (JSONException e1) {
                status_flag = 4;
                e1.printStackTrace();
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
            pd.dismiss();
            if (status_flag == 1) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Internet connection not available !")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 2) {
                // Closes the database opened in doInBackground on this success path.
                db.close();
                Friends_Profile fragment = new Friends_Profile();
                Bundle bundle = new Bundle();
                // A missing key here is only logged, so the profile may open with some fields
                // unset. Fields this response does not carry are set to empty strings, and from_f
                // records geolist_details as the calling screen.
                try {


                    bundle.putString("from_f", "geolist_details");
                    bundle.putString("friend_id", user_details.getString("UserID"));
                    bundle.putString("friend_name", user_details.getString("Name"));
                    bundle.putString("friend_f_reg", user_details.getString("f_reg"));
                    bundle.putString("friend_l_reg", user_details.getString("l_reg"));
                    bundle.putString("friend_email", "");
                    bundle.putString("friend_profession", user_details.getString("profession"));
                    bundle.putString("friend_pro_image", user_details.getString("ProfileImage"));
                    bundle.putString("friend_lat", "");
                    bundle.putString("friend_lon", "");
                    bundle.putString("friend_ent_distance", "");
                    bundle.putString("friend_dist", "");
                    bundle.putString("friend_interest", user_details.getString("interest"));
                    bundle.putString("entity_friend_status", user_details.getString("user_status"));
                    bundle.putString("entity_friend_pic_hide", user_details.getString("pic_hide"));
                    bundle.putString("friend_minute", "");
                    bundle.putString("frnd_status", "friend");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fragment.setArguments(bundle);
                // Replaces this fragment in ll_container with the profile, tagged friends_profile.
                // The transaction is not added to the back stack.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.ll_container, fragment, "friends_profile")
                        .commit();

            } else if (status_flag == 3) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Connection error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 4) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Server error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 5) {
            }


        }
    }

    /**
     * Uses the same status_flag codes. position must still index the same member in al_users when
     * both doInBackground and onPostExecute run.
     */
    private class DeleteGroupMember extends AsyncTask<String, Void, Void> {
        int status_flag, position, status;
        String reply, message, member_id;
        ProgressDialog pd;

        public DeleteGroupMember(Context con, String member_id, int position, SignInProcess.OnTaskCompleted listener) {
            this.member_id = member_id;
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Deleting Group Member....");
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jo = new JSONObject();


            try {
                // The request body is the form field requestParam holding {"member_id": ...}.
                jo.put("member_id", member_id);
                params.put("requestParam", jo.toString());
                reply = new PostData().post("https://backend.example/service/wscontroller/DeleteGroupMember", params);

                JSONObject jObject = new JSONObject(reply);
                status = jObject.getInt("status");
                message = jObject.getString("message");

                if (status == 1) {
                    dbHelper = new DbHelper(getActivity(), "my_table.db", null, 2);

                    db = dbHelper.getReadableDatabase();

                    // The local row is deleted only when a group_id argument exists. It matches
                    // this group and the member's UserID, which is read from al_users at the
                    // stored position.
                    String groupId = getArguments().getString("group_id");
                    if (groupId != null) {
                        db.delete("friend_group_table", "group_id=? AND friend_id=?", new String[]{groupId, al_users.get(position).UserID});
                    }

                    // Set after the server confirms the delete, whether or not a local row
                    // matched.
                    status_flag = 2;

                } else {
                    status_flag = 5;
                }


            } catch (JSONException e1) {
                status_flag = 4;
                e1.printStackTrace();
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
            pd.dismiss();
            if (status_flag == 1) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Internet connection not available !")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 2) {
                // Removes the member from the list the adapter shows. The refresh at
                // notifyDataSetChanged below runs straight away, while the dialog is still open.
                al_users.remove(position);
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Checked only when OK is pressed. Removing the last member then
                                // hides the list and shows the empty view.
                                if(al_users.size()<=0)
                                {
                                    mListView.setVisibility(View.GONE);
                                    no_data.setVisibility(View.VISIBLE);
                                }

                            }

                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
                ad.notifyDataSetChanged();
                // Closes the database opened in doInBackground on this success path.
                db.close();


            } else if (status_flag == 3) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Connection error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 4) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Server error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing, but close the dialog
                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();
            } else if (status_flag == 5) {
                // Status other than 1 shows the server's own message for the failed delete.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setIcon(android.R.drawable.stat_notify_error)
                        .show();

            }


        }

    }

    /**
     * Holder for one member parsed from user_list. getView reads ProfileImage, pic_hide and Name
     * for display, and the tasks read UserID and member_id for requests.
     */
    private class MemberData {
        public String UserID;
        public String Name;
        public String location;
        public String group_id;
        public String member_id;
        public String ProfileImage;
        public String pic_hide;


    }

}
