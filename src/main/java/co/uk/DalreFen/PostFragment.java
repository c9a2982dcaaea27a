/*
 * Collects one post on a single screen and hands it to the server or to an upload service. Picked,
 * shared and recorded media become local file paths (copies in the app cache, or the recorder's
 * own path) and are shown as rows with caption fields. Pictures and video exclude each other:
 * adding one hides the other's button. On submit the post type is chosen and AddPost runs: it
 * geocodes the stored position, then form-posts a JSON request for text and picture posts, or
 * skips the request for video. Its result step writes what the upload services need into shared
 * preferences and the static AppData lists, starts the service, and removes this fragment.
 */
package co.uk.DalreFen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.DalreFen.camera.CameraActivity;

import com.cynoro.dalrefen.util.AppData;
import com.cynoro.dalrefen.util.Constants;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.StaticContents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a post for the current place: a text, pictures with captions, or a video with a caption.
 * A text post is sent at once (AddPost). A picture post is made with AddPost and its pictures follow
 * through MultipleImageUploadService (AddPostImage). A video goes through VideoUploadService.
 */
public class PostFragment extends Fragment implements View.OnClickListener {

    // The captions of the pictures in AppData.arrayList, in the same order
    public static ArrayList<String> captions = new ArrayList<>();

    /**
     * Request codes that onActivityResult uses to tell the picture chooser's answer from the
     * recorder's.
     */
    private static final int PICK_IMAGES = 100;
    private static final int RECORD_VIDEO = 110;

    /**
     * Preferences file "app_data", read for the user and entity ids and for the stored latitude
     * and longitude.
     */
    private SharedPreferences sp;
    private EditText postText;
    private LinearLayout media;
    private TextView pictures, video;

    // The chosen pictures and their caption fields, in step
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<EditText> imageCaptions = new ArrayList<>();

    // The chosen video, its thumbnail and its caption field
    private String videoPath = null;
    private Bitmap videoThumb;
    private EditText videoCaption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_fragment, container, false);
        sp = getActivity().getSharedPreferences("app_data", 0);

        postText = (EditText) view.findViewById(R.id.ed_post_text);
        media = (LinearLayout) view.findViewById(R.id.ll_post_media);
        TextView back = (TextView) view.findViewById(R.id.tv_post_back);
        back.setOnClickListener(this);
        TextView submit = (TextView) view.findViewById(R.id.tv_post_submit);
        submit.setOnClickListener(this);
        pictures = (TextView) view.findViewById(R.id.tv_post_pictures);
        pictures.setOnClickListener(this);
        video = (TextView) view.findViewById(R.id.tv_post_video);
        video.setOnClickListener(this);

        // A shared item comes as the text of its Uri ("null" when the share had no stream);
        // the sharing intent's type tells a video from a picture.
        if (getArguments() != null) {
            String shareData = getArguments().getString("share_data");
            if (shareData != null && !shareData.equalsIgnoreCase("null")) {
                Uri uri = Uri.parse(shareData);
                // The type is read from the host activity's intent, not from the fragment
                // arguments.
                String type = getActivity().getIntent().getType();
                if (type != null && type.startsWith("video/")) {
                    // A shared video always goes to the same cache name, so a later share
                    // overwrites it; shared pictures get a time-stamped name.
                    addVideo(copyToCache(uri, "shared_video.mp4"));
                } else {
                    addImage(copyToCache(uri, "post_image_" + System.currentTimeMillis() + ".jpg"));
                }
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_post_back: {
                // Removing the fragment drops everything not yet submitted, since the chosen media
                // and captions live only in its fields and views.
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                break;
            }
            case R.id.tv_post_pictures: {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // EXTRA_ALLOW_MULTIPLE lets the chooser return several pictures, which come back
                // as ClipData in onActivityResult.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGES);
                break;
            }
            case R.id.tv_post_video: {
                // CameraActivity reports the clip through AppData.videoPath rather than through
                // the result intent.
                startActivityForResult(new Intent(getActivity(), CameraActivity.class), RECORD_VIDEO);
                break;
            }
            case R.id.tv_post_submit: {
                String type;
                // The order sets the type: a video wins over pictures and pictures over text; text
                // alone must be non-blank after trimming, otherwise submit does nothing.
                if (videoPath != null) {
                    type = "video";
                } else if (imagePaths.size() > 0) {
                    type = "image";
                } else if (postText.getText().toString().trim().length() > 0) {
                    type = "text";
                } else {
                    break;
                }
                // The network is checked first, so no progress dialog appears when offline.
                if (StaticContents.isInternetON(getActivity())) {
                    new AddPost(type).execute();
                } else {
                    Toast.makeText(getActivity(), "Please connect to the internet!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGES && resultCode == Activity.RESULT_OK) {
            // Several picked pictures arrive as ClipData; a single one may arrive only as
            // getData(), which the second branch covers.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    // The index in the name keeps copies made in the same millisecond apart, e.g.
                    // post_image_<time>_0.jpg and post_image_<time>_1.jpg.
                    addImage(copyToCache(clipData.getItemAt(i).getUri(),
                            "post_image_" + System.currentTimeMillis() + "_" + i + ".jpg"));
                }
            } else if (data.getData() != null) {
                addImage(copyToCache(data.getData(), "post_image_" + System.currentTimeMillis() + ".jpg"));
            }
        } else if (requestCode == RECORD_VIDEO && resultCode == 110 && AppData.videoPath != null) {
            // CameraActivity answers 110 once a clip is recorded; a discarded clip leaves no path
            addVideo(AppData.videoPath);
        }
    }

    // Copies a picked or shared item into the cache, where the upload services read it
    private String copyToCache(Uri uri, String name) {
        // The caller chooses the cache file name; an existing file of that name is overwritten.
        File file = new File(getActivity().getCacheDir(), name);
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    // A row with the picture and its caption field
    private void addImage(String path) {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.post_media_row, media, false);
        ImageView image = (ImageView) row.findViewById(R.id.iv_post_row_image);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels, so the row can
        // keep the picture's aspect ratio.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = getScreenSizeInPixel(getActivity(), "x") / 3;
        // Example: on a screen 1080 px wide the width is 360; a 4000x3000 picture gives
        // 360*3000/4000 = 270 px high. Multiplying before dividing keeps integer precision.
        image.setImageBitmap(getResizedBitmap(width, width * options.outHeight / options.outWidth, path));
        // imagePaths and imageCaptions grow together, so index i pairs a picture with its caption
        // field when AddPost copies them.
        imagePaths.add(path);
        imageCaptions.add((EditText) row.findViewById(R.id.ed_post_row_caption));
        media.addView(row);
        // a post holds pictures or a video
        video.setVisibility(View.GONE);
    }

    // A row with the video's thumbnail and its caption field; a new clip replaces the last one
    private void addVideo(String path) {
        videoPath = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // the frame at 1 s, where the uploaded clip starts
        videoThumb = retriever.getFrameAtTime(1000000);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the container drops the previous clip's row before the new one is added.
        media.removeAllViews();
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.post_media_row, media, false);
        ImageView image = (ImageView) row.findViewById(R.id.iv_post_row_image);
        // The same thumbnail is later put into AppData.arrayListBitmap for the upload service.
        image.setImageBitmap(videoThumb);
        videoCaption = (EditText) row.findViewById(R.id.ed_post_row_caption);
        media.addView(row);
        pictures.setVisibility(View.GONE);
    }

    /**
     * Any axis other than "x" (case-insensitive) returns the height.
     */
    public static int getScreenSizeInPixel(Context context, String axis) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (axis.equalsIgnoreCase("x")) {
            return dm.widthPixels;
        }
        return dm.heightPixels;
    }

    // Decodes the picture at path no larger than needed and scales it to width x height
    public static Bitmap getResizedBitmap(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while the halved picture still covers both target sides, so the
        // decode never falls below width x height. Example: 4000x3000 to 360x270 goes 2, 4, 8 and
        // stops before 16 (250 < 360), decoding 500x375.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The final scale is exact and filtered; the aspect ratio is whatever width and height the
        // caller passes.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * One instance per submit: postType picks each step's branch, and status_flag carries the
     * outcome from the background step to onPostExecute.
     */
    private class AddPost extends AsyncTask<Void, Void, Void> {

        String reply, message, postType;
        String city = "", country = "";
        /**
         * status_flag stays 0 until set: 2 success, 3 I/O failure, 4 unreadable or incomplete
         * JSON, 5 reply status other than 1; for video it stays 0.
         */
        int status, status_flag, postID;
        ProgressDialog pd;

        AddPost(String type) {
            postType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            // A touch outside does not cancel the dialog; onPostExecute dismisses it.
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The city and country of the last stored position
            try {
                // Stored coordinates default to "0", so without them the geocoder is asked about
                // 0,0; with no address found, or on an IOException, city and country keep their
                // empty values.
                List<Address> addresses = new Geocoder(getActivity(), Locale.getDefault()).getFromLocation(
                        Double.parseDouble(sp.getString("lat", "0")), Double.parseDouble(sp.getString("lon", "0")), 1);
                if (addresses != null && addresses.size() > 0) {
                    if (addresses.get(0).getLocality() != null) {
                        city = addresses.get(0).getLocality();
                    }
                    if (addresses.get(0).getCountryName() != null) {
                        country = addresses.get(0).getCountryName();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A video is sent by VideoUploadService
            if (postType.equals("video")) {
                // The video branch still waits for the geocoding above, because city and country
                // go into the video preferences in onPostExecute.
                return null;
            }

            // The server gets a single form field, requestParam, that holds the whole request as
            // JSON text.
            Map<String, String> params = new HashMap<>();
            JSONObject jo = new JSONObject();
            try {
                jo.put("user_id", sp.getString("user_id", ""));
                jo.put("entity_id", sp.getString("entity_id", ""));
                // post_text is sent trimmed for picture posts too and may be empty when only
                // pictures were picked.
                jo.put("post_text", postText.getText().toString().trim());
                jo.put("post_type", postType);
                // Posts sent here always carry an empty video_caption.
                jo.put("video_caption", "");
                jo.put("country", country);
                jo.put("city", city);
                params.put("requestParam", jo.toString());

                reply = new PostData().post(Constants.ADD_POST, params);

                JSONObject jObject = new JSONObject(reply);
                status = jObject.getInt("status");
                message = jObject.getString("message");
                // Only status 1 counts as success; post_id is read only then, and the picture
                // upload needs it.
                if (status == 1) {
                    postID = jObject.getInt("post_id");
                    status_flag = 2;
                } else {
                    status_flag = 5;
                }
            } catch (IOException e) {
                // A network failure sets 3; a reply that is not the expected JSON, or lacks a key,
                // sets 4.
                status_flag = 3;
                e.printStackTrace();
            } catch (JSONException e) {
                status_flag = 4;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();

            // Video is checked before status_flag because no request was made for it and
            // status_flag is still 0.
            if (postType.equals("video")) {
                // Clearing first leaves exactly one bitmap, the current thumbnail.
                AppData.arrayListBitmap.clear();
                AppData.arrayListBitmap.add(videoThumb);
                AppData.videoPath = videoPath;
                // VideoUploadService gets the post fields through the separate "app_data_video"
                // preferences and the clip and thumbnail through AppData, all written before
                // startService.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("app_data_video", Context.MODE_PRIVATE).edit();
                editor.putString("user_id", sp.getString("user_id", ""));
                editor.putString("entity_id", sp.getString("entity_id", ""));
                editor.putString("post_text", postText.getText().toString().trim());
                editor.putString("post_type", "video");
                editor.putString("video_caption", videoCaption.getText().toString().trim());
                editor.putString("country", country);
                editor.putString("city", city);
                editor.apply();
                getActivity().startService(new Intent(getActivity(), VideoUploadService.class));
                Toast.makeText(getActivity(), "Uploading the video...", Toast.LENGTH_SHORT).show();
                getActivity().getFragmentManager().beginTransaction().remove(PostFragment.this).commit();
            } else if (status_flag == 2) {
                // A text post needs nothing more; a picture post also hands its pictures to
                // MultipleImageUploadService.
                if (postType.equals("image")) {
                    // The pictures follow the post, each with its caption
                    for (int i = 0; i < imagePaths.size(); i++) {
                        // Appending each path and its caption in the same step keeps the two
                        // shared lists the same length.
                        AppData.arrayList.add(imagePaths.get(i));
                        captions.add(imageCaptions.get(i).getText().toString().trim());
                    }
                    // post_id and user_id go into the "postID" preferences for the picture upload
                    // step.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("postID", Context.MODE_PRIVATE).edit();
                    editor.putInt("post_id", postID);
                    editor.putString("user_id", sp.getString("user_id", ""));
                    editor.apply();
                    getActivity().startService(new Intent(getActivity(), MultipleImageUploadService.class));
                }
                // On success the server's own message is shown.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                getActivity().getFragmentManager().beginTransaction().remove(PostFragment.this).commit();
            } else if (status_flag == 3) {
                // On failure the fragment stays open with its content, so the user can submit
                // again.
                new AlertDialog.Builder(getActivity())
                        .setMessage("Connection error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            } else if (status_flag == 4) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Server error. Please try later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            } else if (status_flag == 5) {
                // Status 5 shows the server's message as returned.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        }
    }
}
