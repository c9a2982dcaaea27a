/*
 * Shows the posts of one entity as a scrolling feed in which each post has a sticky header naming
 * its author, and lets the user like, comment on, delete, report and share posts and send requests
 * to authors. onCreateView settles which entity to show. loadJson then fills the list at once from
 * the JSON reply cached in DbHelper2, and when online GetUsersPostLists runs a second later to
 * fetch fresh posts, rewrite the caches and start VideoDownloadService. list_al is the one list
 * that ListViewAdapter binds and that the like, delete and request tasks change on the main thread
 * before calling notifyDataSetChanged. Comments and likes are also cached per post in their own
 * tables, as text with <TT> between fields and <&&> between comments, which loadJson and
 * refreshData parse back. One shared VideoPlayerManager plays the video of the top visible row
 * when scrolling stops, and it is reset before any other fragment is opened over the timeline.
 */
package co.uk.DalreFen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.model.CommentsData;
import com.cynoro.dalrefen.model.LikesData;
import com.cynoro.dalrefen.model.MultipleImagesData;
import com.cynoro.dalrefen.model.TimelineData;
import com.cynoro.dalrefen.util.AppData;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.StaticContents;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Must be attached to an activity that implements OnBackPressListener. Every screen it opens
 * (composer, comments, profiles, image pager) is added on top in timeline_container_2 rather than
 * replacing the timeline.
 */
public class TimeLine extends Fragment implements View.OnClickListener {

    /**
     * Static, so every instance shares it, and ListViewAdapter reads it while binding rows. When
     * true the feed is read-only: the post button is hidden, and the menu dots, the like star and
     * the request icon get no actions. onCreateView sets it from the "from" argument and leaves it
     * unchanged when no argument matches.
     */
    public static boolean fromPastFeeds = false;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    private SharedPreferences sp;
    private ListViewAdapter adapter;
    /**
     * The posts being shown. The same list object is handed to each new ListViewAdapter, so tasks
     * change it in place (clear and addAll, remove, field edits) and then notify the adapter
     * instead of building a new list.
     */
    private ArrayList<TimelineData> list_al = new ArrayList<>();
    private StickyListHeadersListView listView; // Making the listview sticky
    private DbHelper2 dbHelper2;
    private TextView noPost; // this will show if there is no post available
    /**
     * Scratch buffer used by GetUsersPostLists while it packs one post's comments for DbHelper2.
     * It is emptied after each post so that one post's comments never carry into the next.
     */
    private String allComment = "";

    /**
     * Implemented by the host activity; runOnBackPress is called after the back button has removed
     * this fragment.
     */
    public interface OnBackPressListener {
        void runOnBackPress();
    }

    private OnBackPressListener mCallback;

    /**
     * Keeps the activity as mCallback. An activity that does not implement OnBackPressListener
     * makes attach fail with a ClassCastException that names it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnBackPressListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBackPressListener");
        }
    }

    /**
     * A single-player manager: starting a new video through it stops whatever it was playing, so
     * at most one row's video plays at a time. The item-change callback does nothing.
     */
    private VideoPlayerManager<MetaData> mVideoPlayerManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {
        @Override
        public void onPlayerItemChanged(MetaData metaData) {

        }
    });

    /**
     * Mute state of the playing video. Each scroll-state change sets it back to true, so a newly
     * started video begins muted; tapping the video flips it.
     */
    private boolean isMuted = true;

    private SwipeRefreshLayout swipeRefreshLayout;

    // The entity whose posts are shown, taken from the arguments
    // or from the shared preferences.
    private String entityID = null;
    private String entityName = null;

    /**
     * Inflates the layout and works out which entity to show from the arguments. It then shows the
     * cached posts and, when online, schedules a fetch. The "share" and "timeline" sources read
     * the entity from the app_data preferences; "past_feeds" reads it from the arguments and makes
     * the feed read-only. The scroll listener set at the end is what starts video playback.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_timeline,container,false);
        listView = (StickyListHeadersListView) view.findViewById(R.id.timeline_listView);
        TextView post = (TextView) view.findViewById(R.id.timeline_post);
        post.setOnClickListener(this);
        ImageView back = (ImageView) view.findViewById(R.id.timeline_back);
        back.setOnClickListener(this);
        TextView entity_name = (TextView) view.findViewById(R.id.timeline_entity_name);
        noPost = (TextView) view.findViewById(R.id.timeline_no_post);
        // The app_data preferences hold the current user id and the selected entity; the row
        // binding, the menus and the tasks below all read the user id from here.
        sp = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);

        // Fetching the parameters sent by the calling fragment
        if(getArguments()!=null){
            // If an user clicks on the "share" btn then in-turn this function
            // will be called
            if(getArguments().getString("from","").equalsIgnoreCase("share")){
                fromPastFeeds = false;
                entityID = sp.getString("entity_id", "");
                entityName = sp.getString("entity_name", "");
                Log.d("TimeLine","share post called");
                // Opens the post composer at once, as though the post button had been tapped, so a
                // shared item goes to PostFragment laid over the timeline.
                onClick(post);
            }
            else if(getArguments().getString("from","").equalsIgnoreCase("timeline")){
                fromPastFeeds = false;
                entityID = sp.getString("entity_id", "");
                entityName = sp.getString("entity_name", "");
                Log.d("TimeLine","timeline called");
            }
            else if(getArguments().getString("from","").equalsIgnoreCase("past_feeds")){
                fromPastFeeds = true;
                entityID = getArguments().getString("entity_id");
                entityName = getArguments().getString("entity_name","");
                Log.d("TimeLine","I am in timeline from PAST FEEDS");
            }
        }
        // entityID is still null when there are no arguments or when "from" matches none of the
        // three sources. In that case, or when the stored id is the text "null", System.exit ends
        // the whole process before any list is built.
        if(entityID==null || entityID.equalsIgnoreCase("null")){
            System.exit(0);
        }
        // Past feeds take no new posts, so the post button is removed from the layout.
        if(fromPastFeeds){
            post.setVisibility(View.GONE);
        }

        // A new helper is made on each view creation, matching the close in onDetach.
        dbHelper2 = new DbHelper2(getActivity());
        // populating the entity name
        entity_name.setText(String.format("%s GeoFeeds", entityName));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        // Pull-to-refresh runs a fresh fetch; GetUsersPostLists.onPostExecute stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetUsersPostLists().execute();
            }
        });

        // Both branches first show the JSON cached for this entity, so the feed is filled while
        // the network is slow or absent. Only when online is a server fetch added, one second
        // later. A cache that fails to parse is logged and leaves the list as it was.
        if(!StaticContents.isInternetON(getActivity())){
            try {
                loadJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            try {
                loadJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // fetching the posts from the server after a small delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    new GetUsersPostLists().execute();
                }
            }, 1000);
        }


        // Playback is driven only by the idle scroll state. Each time scrolling stops, the post at
        // the first visible position decides whether a video starts or any playback is stopped.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // playing the video
                isMuted = true;
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){

                    // An empty feed has nothing to play; returning here also keeps list_al.get
                    // below from failing on index 0.
                    if(list_al.size() <= 0)
                        return;
                    if(list_al.get(listView.getFirstVisiblePosition()).isVideo){


                        // With h header views, firstVisiblePosition is the first visible position
                        // minus h, and wantedPosition works out to h itself. The second check
                        // passes only when h is 0, so playback goes on only for a list with no
                        // header views, using child 0, the top row on screen. Example: with no
                        // headers and post 5 first visible, the code uses child 0 and post 5.
                        int firstVisiblePosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                        int wantedPosition = listView.getFirstVisiblePosition() - firstVisiblePosition;
                        if (wantedPosition < 0 || (wantedPosition >= listView.getChildCount())) {
                            return;
                        }

                        if (listView.getFirstVisiblePosition() != firstVisiblePosition) {
                            return;
                        }


                        // The top row's views are looked up each time because rows are recycled.
                        // The media player is reset before a new source is set on it.
                        View rowView = listView.getChildAt(wantedPosition);
                        final VideoPlayerView videoPlayerView = (VideoPlayerView) rowView.findViewById(R.id.video_player);
                        final ImageView mute_imageView = (ImageView) rowView.findViewById(R.id.mute_imageView);
                        mVideoPlayerManager.resetMediaPlayer();
                        if(videoPlayerView!=null) {
                            // Choosing the source: when DbHelper2 maps the video URL to a local
                            // path and that file exists, the file plays. When the mapping exists
                            // but the file is gone, the mapping is deleted and the URL is
                            // streamed. With no mapping, the URL is streamed.
                            if (dbHelper2.isUrlAvailable(list_al.get(listView.getFirstVisiblePosition()).video_url)) {
                                File file_check = new File(dbHelper2.getVideoPath(list_al.get(listView.getFirstVisiblePosition()).video_url));
                                if (!file_check.exists()) {
                                    dbHelper2.deleteSingleRow(dbHelper2.getVideoPath(list_al.get(listView.getFirstVisiblePosition()).video_url));
                                    mVideoPlayerManager.playNewVideo(null, videoPlayerView, list_al.get(listView.getFirstVisiblePosition()).video_url);
                                } else {
                                    mVideoPlayerManager.playNewVideo(null, videoPlayerView, dbHelper2.getVideoPath(list_al.get(listView.getFirstVisiblePosition()).video_url));
                                }
                            } else {
                                mVideoPlayerManager.playNewVideo(null, videoPlayerView, list_al.get(listView.getFirstVisiblePosition()).video_url);
                            }

                            // When the video is prepared it is brought above the thumbnail and
                            // muted or unmuted to match isMuted, and the mute badge shows only
                            // while muted. Null-pointer and illegal-state errors from a view or
                            // player that has gone away are swallowed.
                            videoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
                                @Override
                                public void onVideoSizeChangedMainThread(int width, int height) {

                                }

                                @Override
                                public void onVideoPreparedMainThread() {
                                    videoPlayerView.bringToFront();
                                    try{
                                        videoPlayerView.setVisibility(View.VISIBLE);
                                        if(isMuted) {
                                            videoPlayerView.muteVideo();
                                            mute_imageView.setVisibility(View.VISIBLE);
                                            mute_imageView.bringToFront();
                                        }
                                        else{
                                            videoPlayerView.unMuteVideo();
                                            mute_imageView.setVisibility(View.GONE);
                                        }
                                    }
                                    catch (NullPointerException | IllegalStateException e){
                                    }
                                }

                                @Override
                                public void onVideoCompletionMainThread() {

                                    try{
                                        mVideoPlayerManager.resetMediaPlayer();
                                        videoPlayerView.bringToFront();
                                        try{
                                            if(isMuted) {
                                                videoPlayerView.muteVideo();
                                                mute_imageView.setVisibility(View.VISIBLE);
                                                mute_imageView.bringToFront();
                                            }
                                            else{
                                                videoPlayerView.unMuteVideo();
                                                mute_imageView.setVisibility(View.GONE);
                                            }
                                        }
                                        catch (NullPointerException | IllegalStateException e){

                                        }
                                        if(dbHelper2.isUrlAvailable(list_al.get(listView.getFirstVisiblePosition()).video_url)){
                                            mVideoPlayerManager.playNewVideo(null, videoPlayerView, dbHelper2.getVideoPath(list_al.get(listView.getFirstVisiblePosition()).video_url));
                                        }
                                        else{
                                            mVideoPlayerManager.playNewVideo(null, videoPlayerView, list_al.get(listView.getFirstVisiblePosition()).video_url);
                                        }
                                    }
                                    catch (NullPointerException e){
                                    }
                                }

                                @Override
                                public void onErrorMainThread(int what, int extra) {

                                }

                                @Override
                                public void onBufferingUpdateMainThread(int percent) {

                                }

                                @Override
                                public void onVideoStoppedMainThread() {

                                }
                            });


                            try {

                                // Tapping the video toggles the sound: unmuting hides the badge
                                // and muting shows it on top. isMuted records the choice, so a
                                // loop restart keeps it until the next scroll stop resets it to
                                // muted.
                                videoPlayerView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(isMuted) {
                                            try {
                                                mute_imageView.setVisibility(View.GONE);
                                                videoPlayerView.unMuteVideo();
                                                isMuted = false;
                                            }catch (NullPointerException e){}
                                        }
                                        else{
                                            try {
                                                mute_imageView.setVisibility(View.VISIBLE);
                                                mute_imageView.bringToFront();
                                                videoPlayerView.muteVideo();
                                                isMuted = true;
                                            }catch (NullPointerException e){}
                                        }
                                    }
                                });
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }


                        }



                    }
                    else{
                        // When the top post is not a video, any playing video is stopped and the
                        // player reset, so no sound continues from a row that has scrolled away.
                        mVideoPlayerManager.stopAnyPlayback();
                        mVideoPlayerManager.resetMediaPlayer();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }

    // Reading the json stored in the database to populate the time line
    private void loadJson() throws JSONException {
        ArrayList<TimelineData> arrayList = new ArrayList<>();
        String json = dbHelper2.getJson(Integer.parseInt(entityID));
        if(json!=null) {
            JSONObject jObject = new JSONObject(json);

            JSONArray jsonArray = jObject.getJSONArray("post_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject singleValue = jsonArray.getJSONObject(i);
                TimelineData tld = new TimelineData();
                // Putting all values in 'tld' variable
                tld.post_id = singleValue.getString("post_id");
                tld.entity_id = singleValue.getString("entity_id");
                tld.post_type = singleValue.getString("post_type");
                tld.user_id = singleValue.getString("user_id");
                tld.post_text = singleValue.getString("post_text");
                tld.image_url = singleValue.getString("image");
                tld.video_url = singleValue.getString("video");
                tld.video_thumb = singleValue.getString("video_thumb");
                tld.video_caption = singleValue.getString("video_caption");
                tld.flagged = singleValue.getString("flagged");
                tld.hidden = singleValue.getString("flagged");
                tld.city = singleValue.getString("city");
                tld.country = singleValue.getString("country");
                tld.status = singleValue.getString("status");
                tld.add_date = singleValue.getString("adddate");
                tld.self_like = singleValue.getString("like");
                tld.profile_image = singleValue.getString("ProfileImage");
                tld.name = singleValue.getString("Name");
                tld.friend_status = singleValue.getString("frnd_status");
                tld.pic_hide = singleValue.getString("pic_hide");
                tld.user_f_reg = singleValue.getString("f_reg");
                tld.user_l_reg = singleValue.getString("l_reg");
                tld.user_profession = singleValue.getString("profession");
                tld.user_interest = singleValue.getString("interest");
                tld.entity_user_status = singleValue.getString("user_status");
                // Only video posts keep a video URL, built by putting the upload folder in front
                // of the stored file name. For other posts it is emptied. isVideo is the flag the
                // scroll listener checks.
                if (tld.post_type.equalsIgnoreCase("video")) {
                    tld.isVideo = true;
                    tld.video_url = "https://api.example/app/uploads/post/post_video/" + tld.video_url;
                } else {
                    tld.isVideo = false;
                    tld.video_url="";
                }
                // Every post must carry an images array, possibly empty. Image posts show the
                // first entry and open the whole list in the pager.
                JSONArray imageArray = singleValue.getJSONArray("images");
                for (int j = 0; j < imageArray.length(); j++) {
                    JSONObject imageObject = imageArray.getJSONObject(j);
                    MultipleImagesData mid = new MultipleImagesData();
                    mid.image_url = imageObject.getString("post_image");
                    mid.image_caption = imageObject.getString("caption");
                    tld.al_images.add(mid);
                }
                // Here we will get all the comments of a
                // particular post from the database

                String postComment = dbHelper2.getAllComments(tld.post_id);

                // The stored text holds comments as records split by <&&>, each with twelve
                // <TT>-separated fields: text, date, user id, name, profile image, pic_hide, user
                // status, profession, interest, f_reg, l_reg and friend status. A first record
                // shorter than four characters is taken to mean no comments. Splitting with limit
                // -1 keeps trailing empty fields, so a record whose last fields are blank still
                // has twelve parts. Records with fewer parts are skipped.
                String[] commentDataList = postComment.split("<&&>");
                if(commentDataList[0].length()>=4) {
                    for (String storedComment : commentDataList) {
                        String[] thisComment = storedComment.split("<TT>", -1);
                        if (thisComment.length < 12) continue;

                        // CommentsData is built over a fresh Parcel; the comment list is later
                        // passed to the Comment fragment as a Parcelable list.
                        CommentsData commentData = new CommentsData(Parcel.obtain());
                        commentData.user_name = thisComment[3];
                        commentData.comment_text = thisComment[0];
                        commentData.profile_image = thisComment[4];
                        commentData.add_date = thisComment[1];
                        commentData.post_id = tld.post_id;
                        commentData.user_id = thisComment[2];
                        commentData.pic_hide = thisComment[5];
                        commentData.entity_user_status = thisComment[6];
                        commentData.user_profession = thisComment[7];
                        commentData.user_interest = thisComment[8];
                        commentData.user_f_reg = thisComment[9];
                        commentData.user_l_reg = thisComment[10];
                        commentData.friend_status = thisComment[11];
                        tld.al_comments.add(commentData);
                    }
                }

                // The list of likers comes from the cached reply. The lines after the loop replace
                // self_like and the count with the pair stored in DbHelper2, so a like made after
                // the reply was cached still shows.
                JSONArray like_array = singleValue.getJSONArray("LikeUsers");
                if (like_array != null) {
                    // Storing the information of all users
                    for (int m = 0; m < like_array.length(); m++) {
                        JSONObject jsonObject = like_array.getJSONObject(m);
                        LikesData likesData = new LikesData();
                        likesData.user_id = jsonObject.getString("UserID");
                        likesData.name = jsonObject.getString("Name");
                        likesData.profile_image = jsonObject.getString("ProfileImage");
                        tld.al_likes.add(likesData);
                    }
                }
                // Here we will get all the likes of a
                // particular post from the database
                String likes_data = dbHelper2.getAllLikes(tld.post_id);
                // The stored like entry is read as "selfLike<TT>count". Example: "Y<TT>3" gives
                // self_like "Y" and a count of 3.
                String[] likes = likes_data.split("<TT>");
                tld.self_like = likes[0];
                tld.no_of_likes = likes[1];

                arrayList.add(tld);

            }
            // Adding 'arrayList' to 'list_al'
            // Here instead of using list_al.addAll(arrayList) we have
            // used list_al.clear() and list_al.addAll(arrayList) to
            // avoid duplication of elements.
            list_al.clear();
            list_al.addAll(arrayList);

            // A new adapter is built over list_al and set on the list, so every row is rebound
            // from the rebuilt posts.
            adapter = new ListViewAdapter(list_al);
            // setAdapter() is used to set an instance of
            // ListViewAdapter to the listView
            listView.setAdapter(adapter);

            if(list_al.size()==0){
                noPost.setVisibility(View.VISIBLE);
            }
            else{
                noPost.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ImageLoader is a process-wide singleton and is configured only on first use, so later
     * fragments reuse that setup. displayImageOptions is shared by every image load in the
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayImageOptions = StaticContents.ImageDisplayOption(getActivity());
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(StaticContents.ImageLoaderConfig(getActivity()).build());
        }
    }

    /**
     * Both buttons reset the video player first, so no sound continues under the next screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timeline_back: {
                // Taking the user back when they click on 'back' btn
                mVideoPlayerManager.resetMediaPlayer();
                // The fragment removes itself and then lets the activity react through
                // runOnBackPress. mCallback is set in onAttach, so this needs an attached
                // activity.
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                mCallback.runOnBackPress();
                break;
            }
            case R.id.timeline_post: {
                mVideoPlayerManager.resetMediaPlayer();
                PostFragment postFragment = new PostFragment();
                // share_data from this fragment's arguments is passed on to PostFragment, and is
                // null when the arguments hold none. The composer is added on top, and the
                // timeline stays beneath it.
                if(getArguments()!=null){
                    Bundle bundle = new Bundle();
                    bundle.putString("share_data",getArguments().getString("share_data"));
                    postFragment.setArguments(bundle);
                }
                getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, postFragment,"post_fragment").commit();
                break;
            }
        }
    }

    /**
     * Turns a server timestamp, read as UTC with pattern yyyy-MM-dd HH:mm:ss, into a short age for
     * the row such as "5m" or "2d". The stamp is moved to the device time zone and rewritten as
     * dd/MM/yyyy HH:mm:ss. It is then parsed back together with the current time in that same
     * pattern, and the two are compared by printDifference. Parse failures are only logged.
     */
    private String formatDate(String old_date) {
        // Formatting the date downloaded from the server

        String old_date_local = null;
        try {
            old_date_local = UTCToLocalTime(old_date, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String converted_date = null;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fmt2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            Date date = fmt.parse(old_date_local);
            converted_date = fmt2.format(date);

        } catch (ParseException pe) {
            pe.printStackTrace();

        }
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The current time is formatted and parsed in the same pattern as the post time, so both
        // lose their milliseconds and are compared in the device's zone.
        String current_date = df.format(Calendar.getInstance().getTime());
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date1;
        Date date2;
        String duration = null;
        try {
            date1 = simpleDateFormat.parse(converted_date);
            date2 = simpleDateFormat.parse(current_date);
            duration = printDifference(date1, date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return duration;
    }


    /**
     * Reports only the largest non-zero unit of endDate minus startDate, rounded down: days, else
     * hours, else minutes, else seconds. Example: 90,061,000 ms is 1 day, 1 hour, 1 minute and 1
     * second and gives "1d"; 3,599,000 ms gives "59m". Under one second, or with the start after
     * the end (every part negative), no branch matches and null is returned, which a TextView
     * shows as empty text.
     */
    private String printDifference(Date startDate, Date endDate) {

        // Function to calculate the time difference between two dates

        String post_duration = null;
        assert endDate != null;
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Each step takes out one whole unit and keeps the remainder for the next, so the hours
        // left after the days are always between 0 and 23 for a positive difference.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        // The inner singular and plural branches give the same text, so only the unit letter after
        // the number varies.
        if (elapsedDays > 0) {
            if (elapsedDays > 1) {
                post_duration = elapsedDays + "d";
            } else {
                post_duration = elapsedDays + "d";
            }
        } else {
            if (elapsedHours > 0) {
                if (elapsedHours > 1) {
                    post_duration = elapsedHours + "h";
                } else {
                    post_duration = elapsedHours + "h";
                }
            } else {
                if (elapsedMinutes > 0) {
                    if (elapsedMinutes > 1) {
                        post_duration = elapsedMinutes + "m";

                    } else {
                        post_duration = elapsedMinutes + "m";
                    }
                } else {
                    if (elapsedSeconds > 0) {
                        if (elapsedSeconds > 1) {
                            post_duration = elapsedSeconds + "s";
                        } else {
                            post_duration = elapsedSeconds + "s";
                        }
                    }
                }
            }
        }

        return post_duration;
    }

    /**
     * Parses dateStr as UTC and formats the same instant in the device's default time zone with
     * the same pattern. Example: "12:00:00" in a stamp becomes "14:00:00" on a device two hours
     * ahead of UTC. Throws ParseException when dateStr does not match the pattern.
     */
    public static String UTCToLocalTime(String dateStr, String pattern) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcDate = simpleDateFormat.parse(dateStr);
        SimpleDateFormat output = new SimpleDateFormat(pattern);
        output.setTimeZone(TimeZone.getDefault());
        return output.format(utcDate);
    }

    /**
     * Compares the class name with each service the ActivityManager reports as running.
     * onPostExecute uses it so that VideoDownloadService is not started a second time.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads each post's comment list from the text stored in DbHelper2, in the format loadJson
     * parses, and rebinds the rows. Posts, likes and images stay as they are. It casts the list's
     * current adapter, so it must run after an adapter has been set.
     */
    public void refreshData() {
        // Getting all the comments of a particular post
        for (int i = 0; i < list_al.size(); i++) {
            TimelineData data = list_al.get(i);
            // Removing all comments from ARRAY LIST
            data.al_comments.clear();
            String[] commentDataList;
            commentDataList = dbHelper2.getAllComments(data.post_id).split("<&&>");
            if(commentDataList[0].length()>=4) {
                for (String storedComment : commentDataList) {
                    String[] thisComment = storedComment.split("<TT>", -1);
                    if (thisComment.length < 12) continue;

                    CommentsData commentData = new CommentsData(Parcel.obtain());
                    commentData.user_name = thisComment[3];
                    commentData.comment_text = thisComment[0];
                    commentData.profile_image = thisComment[4];
                    commentData.add_date = thisComment[1];
                    commentData.post_id = data.post_id;
                    commentData.user_id = thisComment[2];
                    commentData.pic_hide = thisComment[5];
                    commentData.entity_user_status = thisComment[6];
                    commentData.user_profession = thisComment[7];
                    commentData.user_interest = thisComment[8];
                    commentData.user_f_reg = thisComment[9];
                    commentData.user_l_reg = thisComment[10];
                    commentData.friend_status = thisComment[11];
                    data.al_comments.add(commentData);
                }
            }
        }
        ListViewAdapter listViewAdapter = (ListViewAdapter) listView.getAdapter();
        listViewAdapter.notifyDataSetChanged();

    }

    /**
     * The database helper is closed when the fragment leaves its activity; onCreateView makes a
     * new one when the view is created again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        dbHelper2.close();
    }


    /**
     * Fetches this entity's posts for the current user and parses them into its own list off the
     * main thread. It stores each post's comments and likes and the whole reply in DbHelper2, then
     * swaps the list in on the main thread. status stays 0 unless the reply says 1, and any IO or
     * JSON failure sets it back to 0, so the cached posts stay on screen.
     */
    private class GetUsersPostLists extends AsyncTask<String, Void, Void> {

        String reply;
        // 1 = internet not available
        int status_flag;
        Boolean isConnected = false;
        int status;

        ArrayList<TimelineData> arrayList = new ArrayList<>();

        @Override
        protected void onPreExecute() throws NullPointerException {
            super.onPreExecute();
            // Offline, the task cancels itself before doing any work. An AsyncTask cancelled this
            // early skips onPostExecute, and isConnected also guards doInBackground.
            if (StaticContents.isInternetON(getActivity())) {
                isConnected = true;
            } else {
                isConnected = false;
                status_flag = 1;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... arg0) throws NullPointerException {

            Map<String, String> params = new HashMap<>();
            if (isConnected) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("UserID", sp.getString("user_id", ""));
                    jo.put("entity_id", entityID);

                    // The request body is one form field, requestParam, which holds the JSON text
                    // with the user id and the entity id.
                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://feeds-server.example/app/wscontroller/UserTimeLine", params);

                    JSONObject jObject = new JSONObject(reply);

                    status = jObject.getInt("status");

                    // Posts are parsed only when the server reports status 1. Any other status
                    // leaves arrayList empty and list_al unchanged.
                    if (status == 1) {
                        JSONArray jsonArray = jObject.getJSONArray("post_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject singleValue = jsonArray.getJSONObject(i);
                            TimelineData tld = new TimelineData();
                            // Putting all values in 'tld' variable
                            tld.post_id = singleValue.getString("post_id");
                            tld.entity_id = singleValue.getString("entity_id");
                            tld.post_type = singleValue.getString("post_type");
                            tld.user_id = singleValue.getString("user_id");
                            tld.post_text = singleValue.getString("post_text");
                            tld.image_url = singleValue.getString("image");
                            tld.video_url = singleValue.getString("video");
                            tld.video_thumb = singleValue.getString("video_thumb");
                            tld.video_caption = singleValue.getString("video_caption");
                            tld.flagged = singleValue.getString("flagged");
                            tld.hidden = singleValue.getString("flagged");
                            tld.city = singleValue.getString("city");
                            tld.country = singleValue.getString("country");
                            tld.status = singleValue.getString("status");
                            tld.add_date = singleValue.getString("adddate");
                            tld.self_like = singleValue.getString("like");
                            tld.profile_image = singleValue.getString("ProfileImage");
                            tld.name = singleValue.getString("Name");
                            tld.friend_status = singleValue.getString("frnd_status");
                            tld.pic_hide = singleValue.getString("pic_hide");
                            tld.user_f_reg = singleValue.getString("f_reg");
                            tld.user_l_reg = singleValue.getString("l_reg");
                            tld.user_profession = singleValue.getString("profession");
                            tld.user_interest = singleValue.getString("interest");
                            tld.entity_user_status = singleValue.getString("user_status");
                            if (tld.post_type.equalsIgnoreCase("video")) {
                                tld.isVideo = true;
                                tld.video_url = "https://api.example/app/uploads/post/post_video/" + tld.video_url;
                            } else {
                                tld.isVideo = false;
                                tld.video_url="";
                            }
                            JSONArray imageArray = singleValue.getJSONArray("images");
                            for (int j = 0; j < imageArray.length(); j++) {
                                JSONObject imageObject = imageArray.getJSONObject(j);
                                MultipleImagesData mid = new MultipleImagesData();
                                mid.image_url = imageObject.getString("post_image");
                                mid.image_caption = imageObject.getString("caption");
                                tld.al_images.add(mid);
                            }

                            // Each comment is added to the post and also appended to allComment as
                            // a <TT>-separated record with <&&> in front, in the twelve-field
                            // order that loadJson reads by index.
                            JSONArray comment_array = singleValue.getJSONArray("comments");

                            if (comment_array != null) {
                                for (int m = 0; m < comment_array.length(); m++) {
                                    CommentsData commentData = new CommentsData(Parcel.obtain());
                                    JSONObject jsonObject = comment_array.getJSONObject(m);
                                    commentData.comment_text = jsonObject.getString("comment");
                                    commentData.comment_id = jsonObject.getString("ID");
                                    commentData.add_date = jsonObject.getString("AddDate");
                                    commentData.user_id = jsonObject.getString("user_id");
                                    commentData.profile_image = jsonObject.getString("ProfileImage");
                                    commentData.user_name = jsonObject.getString("Name");
                                    commentData.pic_hide = jsonObject.getString("pic_hide");
                                    commentData.entity_user_status = jsonObject.getString("user_status");
                                    commentData.user_profession = jsonObject.getString("profession");
                                    commentData.user_interest = jsonObject.getString("interest");
                                    commentData.user_f_reg = jsonObject.getString("f_reg");
                                    commentData.user_l_reg = jsonObject.getString("l_reg");
                                    commentData.friend_status = jsonObject.getString("frnd_status");
                                    // Adding the entire 'commentData' object to 'al_comments'
                                    // so that later the user will be able to see those comments.
                                    tld.al_comments.add(commentData);

                                    // Adding all the comments to one string
                                    // Separating the fields of a comment by <TT>
                                    // Separating one comment from another comment using <&&>
                                    String singleComment = commentData.comment_text + "<TT>" +
                                            commentData.add_date +
                                            "<TT>" + commentData.user_id +
                                            "<TT>" + commentData.user_name +
                                            "<TT>" + commentData.profile_image +
                                            "<TT>" + commentData.pic_hide +
                                            "<TT>" + commentData.entity_user_status +
                                            "<TT>" + commentData.user_profession +
                                            "<TT>" + commentData.user_interest +
                                            "<TT>" + commentData.user_f_reg +
                                            "<TT>" + commentData.user_l_reg +
                                            "<TT>" + commentData.friend_status;

                                    // Example: with comments A and B the buffer grows to
                                    // "<&&>A<&&>B". Cutting the first four characters below gives
                                    // "A<&&>B", the form that loadJson splits.
                                    allComment = allComment + "<&&>" + singleComment;

                                }
                                // Removing the first four characters because they are <&&>
                                if(allComment.length()>=4) {
                                    allComment = allComment.substring(4);
                                }

                                // A post id not yet stored gets its comment text inserted; a known
                                // one has it overwritten, so the stored text follows the latest
                                // reply. A post with no comments stores empty text, which the
                                // readers treat as no comments. post_id must parse as an int.
                                if (!dbHelper2.isPostIDAvailable(tld.post_id)) {
                                    dbHelper2.addAllComments(Integer.parseInt(tld.post_id), allComment);
                                } else {
                                    dbHelper2.updateAllComments(Integer.parseInt(tld.post_id), allComment);
                                }
                                // Setting 'allComment' to empty String again so that
                                // the comments of the next post are not mixed in.
                                allComment = "";
                            }

                            JSONArray like_array = singleValue.getJSONArray("LikeUsers");

                            // The like count is the length of LikeUsers, so three likers give "3".
                            // self_like keeps the server's "like" value.
                            tld.no_of_likes = String.valueOf(like_array.length());
                            // Storing all user data one by one
                            for (int m = 0; m < like_array.length(); m++) {
                                JSONObject jsonObject = like_array.getJSONObject(m);
                                LikesData likesData = new LikesData();
                                likesData.user_id = jsonObject.getString("UserID");
                                likesData.name = jsonObject.getString("Name");
                                likesData.profile_image = jsonObject.getString("ProfileImage");
                                tld.al_likes.add(likesData);
                            }

                            // The two DbHelper2 calls take their values in different orders:
                            // updateAllLikes takes the count before the self flag, and addAllLikes
                            // takes the self flag before the count.
                            if (dbHelper2.isLikePostIDAvailable(tld.post_id)) {
                                dbHelper2.updateAllLikes(Integer.parseInt(tld.post_id), tld.no_of_likes, tld.self_like);
                            }
                            else {
                                dbHelper2.addAllLikes(Integer.parseInt(tld.post_id), tld.self_like, tld.no_of_likes);
                            }

                            arrayList.add(tld);
                        }
                        // The raw reply is kept per entity so that loadJson can redraw this feed
                        // later without the network. It is written only after every post has
                        // parsed, so a failure partway keeps the previous cache, though per-post
                        // comment and like rows already written stay.
                        if (dbHelper2.isJsonIdAvailable(entityID)) {
                            dbHelper2.updateJson(Integer.valueOf(entityID), reply);
                        } else {
                            dbHelper2.putJSON(Integer.valueOf(entityID), reply);
                        }
                    }

                } catch (IOException | JSONException e) {
                    status = 0;
                    e.printStackTrace();
                }
            }

            return null;
        }


        /**
         * Runs on the main thread, so list_al is changed only here and never from doInBackground,
         * which filled its own arrayList. The list is rebound even when the fetch failed, and then
         * still holds the cached posts.
         */
        @Override
        protected void onPostExecute(Void aVoid) throws NullPointerException {
            super.onPostExecute(aVoid);
            // Replacing the list with the posts received; when the request failed the cached posts stay
            if (status == 1) {
                list_al.clear();
                list_al.addAll(arrayList);
            }
            // setting the ArrayList to the adapter
            adapter = new ListViewAdapter(list_al);
            // setting the adapter to the listview
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (list_al.size() == 0) {
                noPost.setVisibility(View.VISIBLE);
            }
            else {
                // Making the view "No post" disappear
                noPost.setVisibility(View.GONE);
            }

            // Starting the service that downloads the videos
            if (getActivity()!= null) {
                // getActivity() is null once the fragment has been detached while the task ran, so
                // the service start and the spinner update are skipped then. The entity id is
                // passed to the service through the service_data preferences before it starts.
                // While the service is already running, those preferences are not rewritten.
                if (!isMyServiceRunning(VideoDownloadService.class)) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("service_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("entity_id", entityID);
                    editor.apply();
                    Intent intent = new Intent(getActivity(), VideoDownloadService.class);
                    getActivity().startService(intent);
                }
                // Stops the pull-to-refresh spinner, whether this run came from a pull or from the
                // delayed first fetch.
                if(swipeRefreshLayout != null) {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    }

    /**
     * Binds each post to a body row and a sticky header row. getHeaderId returns the position, so
     * each post has its own header showing its author. getItem returns null, so callers read
     * arrayList directly. Because rows are recycled, visibilities, texts and listeners are set
     * again on each bind.
     */
    private class ListViewAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        LayoutInflater inflater;
        ArrayList<TimelineData> arrayList;

        /**
         * Keeps the given list itself rather than a copy, so changes made to list_al show after
         * notifyDataSetChanged.
         */
        ListViewAdapter(ArrayList<TimelineData> posts) {
            try {
                // getActivity() is null after detach; the exception is then only logged and
                // inflater stays null.
                inflater = getActivity().getLayoutInflater();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            arrayList = posts;
        }

        @Override
        public long getHeaderId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // A fresh holder is made on each call but is replaced by the tagged one when
            // convertView is recycled, so findViewById runs only for newly inflated rows.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_timeline_view, viewGroup, false);
                holder.post_text = (TextView) convertView.findViewById(R.id.timeline_post_text);
                holder.post_time = (TextView) convertView.findViewById(R.id.timeline_time);
                holder.post_image = (ResizableImageView) convertView.findViewById(R.id.timeline_image);
                holder.video_PlayerView = (VideoPlayerView) convertView.findViewById(R.id.video_player);
                holder.video_thumb = (ResizableImageView) convertView.findViewById(R.id.video_thumb);
                holder.mute_imageView = (ImageView) convertView.findViewById(R.id.mute_imageView);
                holder.no_of_images = (TextView) convertView.findViewById(R.id.timeline_no_of_images);
                holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
                holder.like_icon = (ImageView) convertView.findViewById(R.id.timeline_like);
                holder.no_of_likes = (TextView) convertView.findViewById(R.id.timeline_likes);
                holder.timeline_dots = (ImageView) convertView.findViewById(R.id.timeline_dots);

                holder.cm_1 = (TextView) convertView.findViewById(R.id.timeline_comment_text1);
                holder.cm_2 = (TextView) convertView.findViewById(R.id.timeline_comment_text2);
                holder.cm_3 = (TextView) convertView.findViewById(R.id.timeline_comment_text3);
                holder.cm_4 = (TextView) convertView.findViewById(R.id.timeline_comment_text4);
                holder.user_1 = (TextView) convertView.findViewById(R.id.timeline_comment_user1);
                holder.user_2 = (TextView) convertView.findViewById(R.id.timeline_comment_user2);
                holder.user_3 = (TextView) convertView.findViewById(R.id.timeline_comment_user3);
                holder.user_4 = (TextView) convertView.findViewById(R.id.timeline_comment_user4);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Up to the last four comments are shown, the oldest of them first. With n comments,
            // slot k (1 to the smaller of n and 4) shows comment n - min(n,4) + k - 1. Example:
            // with 6 comments, slots 1 to 4 show comments 2, 3, 4 and 5; with 2, slots 1 and 2
            // show comments 0 and 1, and slots 3 and 4 are hidden.
            if (arrayList.get(position).al_comments.size() == 0) {
                holder.cm_1.setVisibility(View.GONE);
                holder.cm_2.setVisibility(View.GONE);
                holder.cm_3.setVisibility(View.GONE);
                holder.cm_4.setVisibility(View.GONE);

                holder.user_1.setVisibility(View.GONE);
                holder.user_2.setVisibility(View.GONE);
                holder.user_3.setVisibility(View.GONE);
                holder.user_4.setVisibility(View.GONE);
            }

            if (arrayList.get(position).al_comments.size() == 1) {
                holder.cm_1.setVisibility(View.VISIBLE);
                holder.user_1.setVisibility(View.VISIBLE);

                holder.user_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).user_name);
                holder.cm_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).comment_text);

                // Tapping a commenter's name opens their profile through gotoFriendsProfile, which
                // does nothing for the current user or user id "0". The index is worked out when
                // the name is tapped, from the comment count at that time.
                holder.user_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 1);
                    }
                });

                holder.cm_2.setVisibility(View.GONE);
                holder.cm_3.setVisibility(View.GONE);
                holder.cm_4.setVisibility(View.GONE);
                holder.user_2.setVisibility(View.GONE);
                holder.user_3.setVisibility(View.GONE);
                holder.user_4.setVisibility(View.GONE);
            }

            if (arrayList.get(position).al_comments.size() == 2) {
                holder.cm_1.setVisibility(View.VISIBLE);
                holder.cm_2.setVisibility(View.VISIBLE);
                holder.user_1.setVisibility(View.VISIBLE);
                holder.user_2.setVisibility(View.VISIBLE);

                holder.user_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 2);
                    }
                });

                holder.user_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 1);
                    }
                });

                holder.user_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).user_name);
                holder.user_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).user_name);
                holder.cm_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).comment_text);
                holder.cm_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).comment_text);
                holder.cm_3.setVisibility(View.GONE);
                holder.cm_4.setVisibility(View.GONE);

                holder.user_3.setVisibility(View.GONE);
                holder.user_4.setVisibility(View.GONE);
            }

            if (arrayList.get(position).al_comments.size() == 3) {
                holder.cm_1.setVisibility(View.VISIBLE);
                holder.cm_2.setVisibility(View.VISIBLE);
                holder.cm_3.setVisibility(View.VISIBLE);
                holder.user_1.setVisibility(View.VISIBLE);
                holder.user_2.setVisibility(View.VISIBLE);
                holder.user_3.setVisibility(View.VISIBLE);

                holder.user_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 3);
                    }
                });

                holder.user_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 2);
                    }
                });

                holder.user_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 1);
                    }
                });

                holder.user_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 3).user_name);
                holder.user_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).user_name);
                holder.user_3.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).user_name);
                holder.cm_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 3).comment_text);
                holder.cm_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).comment_text);
                holder.cm_3.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).comment_text);
                holder.cm_4.setVisibility(View.GONE);
                holder.user_4.setVisibility(View.GONE);
            }

            if (arrayList.get(position).al_comments.size() >= 4) {
                holder.cm_1.setVisibility(View.VISIBLE);
                holder.cm_2.setVisibility(View.VISIBLE);
                holder.cm_3.setVisibility(View.VISIBLE);
                holder.cm_4.setVisibility(View.VISIBLE);
                holder.user_1.setVisibility(View.VISIBLE);
                holder.user_2.setVisibility(View.VISIBLE);
                holder.user_3.setVisibility(View.VISIBLE);
                holder.user_4.setVisibility(View.VISIBLE);

                holder.user_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 4);
                    }
                });

                holder.user_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 3);
                    }
                });
                holder.user_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 2);
                    }
                });
                holder.user_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFriendsProfile(arrayList.get(position).al_comments, arrayList.get(position).al_comments.size() - 1);
                    }
                });

                holder.user_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 4).user_name);
                holder.user_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 3).user_name);
                holder.user_3.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).user_name);
                holder.user_4.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).user_name);
                holder.cm_1.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 4).comment_text);
                holder.cm_2.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 3).comment_text);
                holder.cm_3.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 2).comment_text);
                holder.cm_4.setText(arrayList.get(position).al_comments.get(arrayList.get(position).al_comments.size() - 1).comment_text);
            }

            // For the post's author, matched by user id ignoring case, the dots offer delete; for
            // anyone else they offer report. Both ask for confirmation and then start a background
            // task with the post id, and delete also passes the row position.
            if (!fromPastFeeds) {
                holder.timeline_dots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Own posts can be deleted, other posts can be reported
                        if (arrayList.get(position).user_id.equalsIgnoreCase(sp.getString("user_id", ""))) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    getActivity());
                            alert.setMessage("Do you want to delete this post?");
                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });

                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeletePost(arrayList.get(position).post_id, position).execute();
                                }
                            });
                            alert.show();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    getActivity());
                            alert.setMessage("Do you want to report this post?");
                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });

                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new ReportAbuse(arrayList.get(position).post_id).execute();
                                }
                            });
                            alert.show();
                        }
                    }
                });
            }
            // populating the post date and time
            holder.post_time.setText(formatDate(arrayList.get(position).add_date));

            // A null text leaves the view as it was, and empty text hides it. Otherwise the text
            // is shown with every kind of link Linkify knows made clickable.
            if (arrayList.get(position).post_text != null) {
                if (arrayList.get(position).post_text.length() < 1) {
                    holder.post_text.setVisibility(View.GONE);
                } else {
                    holder.post_text.setVisibility(View.VISIBLE);
                    holder.post_text.setText(arrayList.get(position).post_text);
                    Linkify.addLinks(holder.post_text, Linkify.ALL);
                }
            }

            // Image posts show the first image, and the counter shows how many more there are.
            // Example: three images give "+2", and a single image hides the counter. With no
            // images the image view stays visible and no new image is loaded.
            if (arrayList.get(position).post_type.equalsIgnoreCase("image")) {
                holder.video_PlayerView.setVisibility(View.GONE);
                holder.video_thumb.setVisibility(View.GONE);
                holder.mute_imageView.setVisibility(View.GONE);
                holder.post_image.setVisibility(View.VISIBLE);
                if (arrayList.get(position).al_images.size() >= 1) {
                    holder.no_of_images.setVisibility(View.VISIBLE);
                    holder.no_of_images.setText(String.format("+%d", arrayList.get(position).al_images.size() - 1));

                    if(arrayList.get(position).al_images.size()==1){
                        holder.no_of_images.setVisibility(View.GONE);
                    }

                    imageLoader.displayImage("https://feeds-server.example/app/uploads/post/post_image/" + arrayList.get(position).al_images.get(0).image_url, holder.post_image, displayImageOptions);
                }
            }

            // Video posts show the thumbnail and the mute badge above the player view; the player
            // itself is started only by the scroll listener.
            if (arrayList.get(position).post_type.equalsIgnoreCase("video")) {
                holder.no_of_images.setVisibility(View.GONE);
                holder.post_image.setVisibility(View.GONE);
                holder.video_PlayerView.setVisibility(View.VISIBLE);
                holder.video_thumb.setVisibility(View.VISIBLE);
                holder.mute_imageView.setVisibility(View.VISIBLE);
                holder.video_thumb.bringToFront();
                holder.mute_imageView.bringToFront();
                try {
                    imageLoader.displayImage("https://feeds-server.example/app/uploads/post/post_video/video_thumb/" + arrayList.get(position).video_thumb, holder.video_thumb, displayImageOptions);
                } catch (IndexOutOfBoundsException e) {
                }
            }

            if (arrayList.get(position).post_type.equalsIgnoreCase("text")) {
                holder.video_PlayerView.setVisibility(View.GONE);
                holder.post_image.setVisibility(View.GONE);
                holder.video_thumb.setVisibility(View.GONE);
                holder.mute_imageView.setVisibility(View.GONE);
                holder.no_of_images.setVisibility(View.GONE);
            }


            /* On click image view,load a bigger image view */

            holder.post_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mVideoPlayerManager.resetMediaPlayer();
                    AppData.viewPagerImage.clear();
                    AppData.viewPagerImage.addAll(arrayList.get(position).al_images);
                    ViewPagerImage fragment_vpi = new ViewPagerImage();
                    getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, fragment_vpi, "view_pager_image").commit();
                }
            });


            // && binds tighter than ||, so the icon opens comments whenever the feed is not a past
            // feed, and in a past feed only for posts that have comments. The Comment fragment
            // receives the post id and the post's comment list.
            if (arrayList.get(position).al_comments.size() > 0 && fromPastFeeds || !fromPastFeeds) {
                holder.comments_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mVideoPlayerManager.resetMediaPlayer();
                        Comment fragment_comment = new Comment();
                        Bundle bundle = new Bundle();
                        bundle.putString("post_id", arrayList.get(position).post_id);
                        bundle.putParcelableArrayList("comment_list", arrayList.get(position).al_comments);
                        fragment_comment.setArguments(bundle);
                        getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, fragment_comment, "comment_fragment").commit();
                    }
                });
            }


            // A post already liked shows the filled star and loses its tap action, so the row
            // cannot send a second like. LikePost also cancels itself when self_like is "Y".
            if (arrayList.get(position).self_like.equalsIgnoreCase("Y")) {
                holder.like_icon.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                holder.like_icon.setOnClickListener(null);
            } else {
                holder.like_icon.setImageDrawable(getResources().getDrawable(R.drawable.star));

                if (!fromPastFeeds) {
                    holder.like_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LikePost(arrayList.get(position).post_id, "Y", position, arrayList.get(position).self_like).execute();
                        }
                    });
                }
            }

            // The count is parsed from its text on each bind: 1 gives "1 like", more than 1 gives
            // "n likes", and 0 or less gives "No like". A count that is not a number throws
            // NumberFormatException.
            if (Integer.valueOf(arrayList.get(position).no_of_likes) == 1) {
                holder.no_of_likes.setText(String.format("   %s like", arrayList.get(position).no_of_likes));
            } else if (Integer.valueOf(arrayList.get(position).no_of_likes) > 1) {
                holder.no_of_likes.setText(String.format("   %s likes", arrayList.get(position).no_of_likes));
            } else {
                holder.no_of_likes.setText("   No like");
            }

            return convertView;
        }

        /**
         * Builds the author header for one post: profile picture, name and relationship icon. A
         * new holder is made but replaced by the tagged one for recycled headers.
         */
        @Override
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder = new HeaderViewHolder();

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_timeline_headerview, parent, false);
                holder.user_image = (CircleImageView) convertView.findViewById(R.id.timeline_profile_image);
                holder.user_name = (TextView) convertView.findViewById(R.id.timeline_user_name);
                holder.user_right_icon = (ImageView) convertView.findViewById(R.id.timeline_user);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The name opens the author's profile unless the post is the current user's own or its
            // user id is "0". The bundle carries the author's profile fields and leaves the
            // location and distance fields empty.
            if (!arrayList.get(position).user_id.equalsIgnoreCase(sp.getString("user_id", "")) && !arrayList.get(position).user_id.equalsIgnoreCase("0")) {
                holder.user_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Friends_Profile fragment = new Friends_Profile();
                        Bundle bundle = new Bundle();
                        bundle.putString("from_f", "timeline");
                        bundle.putString("friend_id", arrayList.get(position).user_id);
                        bundle.putString("friend_name", arrayList.get(position).name);
                        bundle.putString("friend_f_reg", arrayList.get(position).user_f_reg);
                        bundle.putString("friend_l_reg", arrayList.get(position).user_l_reg);
                        bundle.putString("friend_email","");
                        bundle.putString("friend_profession",arrayList.get(position).user_profession);
                        bundle.putString("friend_pro_image",arrayList.get(position).profile_image);
                        bundle.putString("friend_lat","");
                        bundle.putString("friend_lon","");
                        bundle.putString("friend_ent_distance","");
                        bundle.putString("friend_dist","");
                        bundle.putString("friend_interest",arrayList.get(position).user_interest);
                        bundle.putString("entity_friend_status",arrayList.get(position).entity_user_status);
                        bundle.putString("entity_friend_pic_hide",arrayList.get(position).pic_hide);
                        bundle.putString("friend_minute","");


                        // friend and pending pass through as they are, and not_friend or rejected
                        // both become not_friend. Any other value leaves frnd_status out of the
                        // bundle.
                        if(arrayList.get(position).friend_status.equals("friend")){
                            bundle.putString("frnd_status","friend");
                        }
                        else if(arrayList.get(position).friend_status.equals("pending")){
                            bundle.putString("frnd_status","pending");
                        }
                        else if(arrayList.get(position).friend_status.equals("not_friend")||
                                arrayList.get(position).friend_status.equals("rejected")){
                            bundle.putString("frnd_status","not_friend");
                        }

                        fragment.setArguments(bundle);
                        getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, fragment,"friends_profile").commit();
                    }
                });
            }

            // The icon is hidden for the user's own posts and for pending requests. Friends get
            // the friend icon, and anyone else gets the gray icon, which outside past feeds offers
            // to send a mingle request.
            if (arrayList.get(position).user_id.equalsIgnoreCase(sp.getString("user_id", "")) || arrayList.get(position).friend_status.equalsIgnoreCase("pending")) {
                holder.user_right_icon.setVisibility(View.GONE);
            } else {
                holder.user_right_icon.setVisibility(View.VISIBLE);

                if (arrayList.get(position).friend_status.equalsIgnoreCase("friend")) {
                    holder.user_right_icon.setImageDrawable(getResources().getDrawable(R.drawable.user_is_friend));
                } else {
                    holder.user_right_icon.setImageDrawable(getResources().getDrawable(R.drawable.gray_user));

                    if(!fromPastFeeds) {
                        holder.user_right_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        getActivity());
                                alert.setMessage("Send mingle request to " + arrayList.get(position).name + "?");
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a request that gets a reply, SendMingleRequest
                                        // marks all of this author's posts pending, which hides
                                        // the icon when the headers are next bound.
                                        new SendMingleRequest(arrayList.get(position).user_id, position).execute();

                                    }
                                });
                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alert.show();
                            }
                        });
                    }
                }
            }

            // An image from another user who set pic_hide to "Y" is replaced by a placeholder,
            // while the current user sees their own picture even when it is hidden. A null image
            // shows the no-user picture.
            if (arrayList.get(position).profile_image != null) {

                if (arrayList.get(position).pic_hide.equalsIgnoreCase("Y") && !arrayList.get(position).user_id.equalsIgnoreCase(sp.getString("user_id", ""))) {
                    // Peer has chosen to hide their picture
                    holder.user_image.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
                } else {
                    imageLoader.displayImage(arrayList.get(position).profile_image, holder.user_image, displayImageOptions);
                }

            } else {
                holder.user_image.setImageDrawable(getResources().getDrawable(R.drawable.nouser));
            }
            if (arrayList.get(position).name != null) {
                // Populating the user name
                holder.user_name.setText(arrayList.get(position).name);
            }


            return convertView;
        }


        /**
         * Views of one body row, looked up once when the row is inflated and kept in the row's
         * tag.
         */
        private class ViewHolder {
            ImageView mute_imageView;
            TextView post_text;
            TextView post_time;
            ResizableImageView post_image;
            VideoPlayerView video_PlayerView;
            ResizableImageView video_thumb;
            TextView no_of_images;
            ImageView comments_icon;
            public ImageView timeline_dots;
            public TextView cm_1;
            public TextView cm_2;
            public TextView cm_3;
            public TextView cm_4;
            public TextView user_1;
            public TextView user_2;
            public TextView user_3;
            public TextView user_4;
            public ImageView like_icon;
            TextView no_of_likes;
        }
        // creating a header view holder
        private class HeaderViewHolder {
            CircleImageView user_image;
            TextView user_name;
            public ImageView user_right_icon;
        }
    }

    /**
     * Sends a like for one post. On any non-null reply it updates the post at mPosition in list_al
     * and the stored like pair; the content of the reply is not checked. mPosition is the row
     * index captured when the star was bound.
     */
    private class LikePost extends AsyncTask<String, Void, Void> {

        String mPostId, mUserId, mIsLike, reply;
        int status_flag, mPosition;
        Boolean isConnected;
        String mSelfLike;
        String mEntityID;
        int status;

        LikePost(String postId, String isLike, int position, String selfLike) {
            mPostId = postId;
            // Fetching user_id
            mUserId = sp.getString("user_id", "");
            mIsLike = isLike;
            mPosition = position;
            // selfLike denote whether we have already liked the post or not
            mSelfLike = selfLike;
            // The entity id comes from the app_data preferences, not from the fragment's entityID.
            mEntityID = sp.getString("entity_id", "");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancels when the post is already liked or the device is offline. A task cancelled in
            // onPreExecute never calls onPostExecute, so nothing on screen or in the database
            // changes.
            if (mSelfLike.equalsIgnoreCase("Y")) {
                // if user have already like the post
                cancel(true);
            }
            if (StaticContents.isInternetON(getActivity())) {
                isConnected = true;
            } else {
                isConnected = false;
                status_flag = 1;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... arg0) {

            Map<String, String> params = new HashMap<>();
            if (isConnected) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("post_id", mPostId);
                    jo.put("user_id", mUserId);
                    jo.put("islike", mIsLike);
                    jo.put("entity_id", mEntityID);

                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://feeds-server.example/app/wscontroller/LikePost", params);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // reply is null when the request threw or never ran; only then is the error toast
            // shown.
            if (reply == null) {
                Toast.makeText(getActivity(), "Connection error. Please try later.", Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPreferences sp = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);

            // Updating the ArrayList
            // Here we will put the like value in the selfLike data to denote that the
            // user have already liked it.
            list_al.get(mPosition).self_like = mIsLike;
            LikesData likesData = new LikesData();
            likesData.name = sp.getString("Name", "");
            likesData.user_id = mUserId;
            likesData.profile_image = sp.getString("ProfileImage","");

            list_al.get(mPosition).al_likes.add(likesData);
            // Incrementing the value of number of likes
            list_al.get(mPosition).no_of_likes = String.valueOf(Integer.valueOf(list_al.get(mPosition).no_of_likes) + 1);

            adapter.notifyDataSetChanged();
            // The new pair is written back so that loadJson, which takes the like state from
            // DbHelper2, shows the like after a restart.
            if(dbHelper2.isLikePostIDAvailable(list_al.get(mPosition).post_id)) {
                dbHelper2.updateAllLikes(Integer.parseInt(list_al.get(mPosition).post_id), list_al.get(mPosition).no_of_likes , list_al.get(mPosition).self_like);
            }
            else{
                dbHelper2.addAllLikes(Integer.parseInt(list_al.get(mPosition).post_id), list_al.get(mPosition).self_like, list_al.get(mPosition).no_of_likes);
            }
        }
    }

    /**
     * Opens a commenter's profile on top of the timeline from the comment's data, doing nothing
     * for the current user or user id "0", and resets the video player first. The bundle has the
     * same keys as the header's profile bundle but takes the name from user_name.
     */
    private void gotoFriendsProfile(ArrayList<CommentsData> arrayList, int position) {
        if (!arrayList.get(position).user_id.equalsIgnoreCase(sp.getString("user_id", "")) && !arrayList.get(position).user_id.equalsIgnoreCase("0")) {
            mVideoPlayerManager.resetMediaPlayer();
            Friends_Profile fragment = new Friends_Profile();
            Bundle bundle = new Bundle();
            bundle.putString("from_f", "timeline");
            bundle.putString("friend_id", arrayList.get(position).user_id);
            bundle.putString("friend_name", arrayList.get(position).user_name);
            bundle.putString("friend_f_reg", arrayList.get(position).user_f_reg);
            bundle.putString("friend_l_reg", arrayList.get(position).user_l_reg);
            bundle.putString("friend_email","");
            bundle.putString("friend_profession",arrayList.get(position).user_profession);
            bundle.putString("friend_pro_image",arrayList.get(position).profile_image);
            bundle.putString("friend_lat","");
            bundle.putString("friend_lon","");
            bundle.putString("friend_ent_distance","");
            bundle.putString("friend_dist","");
            bundle.putString("friend_interest",arrayList.get(position).user_interest);
            bundle.putString("entity_friend_status",arrayList.get(position).entity_user_status);
            bundle.putString("entity_friend_pic_hide",arrayList.get(position).pic_hide);
            bundle.putString("friend_minute","");

            // The same friend-status mapping as in the header: friend and pending pass through,
            // and not_friend or rejected become not_friend. Any other value leaves the key out.
            if(arrayList.get(position).friend_status.equals("friend")){
                bundle.putString("frnd_status","friend");
            }
            else if(arrayList.get(position).friend_status.equals("pending")){
                bundle.putString("frnd_status","pending");
            }
            else if(arrayList.get(position).friend_status.equals("not_friend")||
                    arrayList.get(position).friend_status.equals("rejected")){
                bundle.putString("frnd_status","not_friend");
            }

            fragment.setArguments(bundle);
            getActivity().getFragmentManager().beginTransaction().add(R.id.timeline_container_2, fragment,"friends_profile").commit();
        }

    }

    /**
     * Asks the server to delete one post. On any non-null reply it removes the row at mPosition
     * from list_al and rebinds, so the index is the one captured when the dots were bound.
     */
    private class DeletePost extends AsyncTask<String, Void, Void> {

        String reply;
        int status_flag;
        boolean isConnected = false;
        String mPostID;
        int mPosition;

        DeletePost(String postID, int position) {
            mPostID = postID;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StaticContents.isInternetON(getActivity())) {
                isConnected = true;
            } else {
                isConnected = false;
                status_flag = 1;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... arg0) {
            Map<String, String> params = new HashMap<>();
            if (isConnected) {
                JSONObject jo = new JSONObject();
                try {
                    // putting post_id
                    jo.put("post_id", mPostID);
                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://feeds-server.example/app/wscontroller/DeletePost", params);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only a null reply counts as failure; the reply's content is not checked before the
            // row is removed.
            if (reply == null) {
                Toast.makeText(getActivity(), "Connection error. Please try later.", Toast.LENGTH_SHORT).show();
                return;
            }
            list_al.remove(mPosition);
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "The post is successfully deleted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a post for the current user. The list is not changed; only a toast shows the result
     * of the request.
     */
    private class ReportAbuse extends AsyncTask<Void, Void, Void> {

        String reply, mPostID;
        int status_flag;
        boolean isConnected;

        ReportAbuse(String postID) {
            mPostID = postID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StaticContents.isInternetON(getActivity())) {
                isConnected = true;
            } else {
                isConnected = false;
                status_flag = 1;
                cancel(true);
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {

            Map<String, String> params = new HashMap<>();
            if (isConnected) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("UserID", sp.getString("user_id", ""));
                    jo.put("post_id", mPostID);

                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://feeds-server.example/app/wslogincontroller/Reportabuse", params);

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (reply == null) {
                Toast.makeText(getActivity(), "Connection error. Please try later.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "The post is successfully reported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a mingle request from the current user to mUserID. When a reply comes back, every post
     * by that user in list_al is marked pending.
     */
    private class SendMingleRequest extends AsyncTask<String, Void, Void> {

        String mUserID;
        String reply;
        int status_flag;
        Boolean isConnected;
        int mPosition;

        SendMingleRequest(String userID, int position) {
            mUserID = userID;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StaticContents.isInternetON(getActivity())) {
                isConnected = true;
            } else {
                isConnected = false;
                status_flag = 1;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... arg0) {

            Map<String, String> params = new HashMap<>();
            if (isConnected) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("UserID", sp.getString("user_id", ""));
                    jo.put("FriendID", mUserID);

                    params.put("requestParam", jo.toString());
                    reply = new PostData().post("https://feeds-server.example/app/wscontroller/AddFriends", params);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (reply == null) {
                Toast.makeText(getActivity(), "Connection error. Please try later.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Marking every post of this user as having a pending request
            for (int i = 0; i < list_al.size(); i++) {
                // User ids are matched ignoring case, the same way the adapter compares them, so
                // all of this author's headers update together on the next bind.
                if (list_al.get(i).user_id.equalsIgnoreCase(mUserID)) {
                    list_al.get(i).friend_status = "pending";
                }
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Mingle request sent", Toast.LENGTH_SHORT).show();
        }
    }
}
