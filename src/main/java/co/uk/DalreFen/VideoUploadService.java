/*
 * Shrinks a chosen video with FFmpeg in the background and posts it, with a thumbnail and the post
 * details, to the server as one multipart request. onCreate reads the shared bitmap and video path
 * from AppData and the post fields from the "app_data_video" preferences, shows an ongoing
 * progress notification, then starts the FFmpeg job. When that job finishes, whether it succeeded
 * or not, UploadVideo runs. The transcoded flag, set by the FFmpeg success callback, decides
 * whether anything is sent, and the server's status decides the final notification and whether the
 * source file is deleted.
 */
package co.uk.DalreFen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.cynoro.dalrefen.util.AppData;
import com.cynoro.dalrefen.util.PostData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadService extends Service {
    /**
     * Filled once in onCreate and read later by UploadVideo on its worker thread.
     */
    String videoPath, outputPath, user_id, post_text, post_type, video_caption, country,
            city, entity_id;
    SharedPreferences sharedPreferences;
    FFmpeg fFmpeg;
    /**
     * Taken from the first entry of AppData.arrayListBitmap, so that list must hold at least one
     * bitmap before the service starts, or get(0) throws.
     */
    Bitmap bitmap = null;
    NotificationManager manager;
    /**
     * Set to true only in the FFmpeg onSuccess callback and read by UploadVideo to decide whether
     * to upload.
     */
    boolean transcoded = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //obtaining the selected bitmap
        bitmap = AppData.arrayListBitmap.get(0);

        //obtaining the video path
        videoPath = AppData.videoPath;

        //retrieving all the necessary data for uploading to server
        sharedPreferences = getSharedPreferences("app_data_video", Context.MODE_PRIVATE);
        // Missing keys become empty strings, so the request still carries every field.
        user_id = sharedPreferences.getString("user_id", "");
        post_text = sharedPreferences.getString("post_text", "");
        post_type = sharedPreferences.getString("post_type", "");
        video_caption = sharedPreferences.getString("video_caption", "");
        country = sharedPreferences.getString("country", "");
        city = sharedPreferences.getString("city", "");
        entity_id = sharedPreferences.getString("entity_id", "");

        Log.d("TANAY-ser-userid", user_id);

        //sending notification in notification bar
        manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The same id is passed to manager.cancel(106) in onPostExecute, so the two must match for
        // the progress notification to be removed.
        final int id = 106;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VideoUploadService.this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        mBuilder.setContentTitle(getString(R.string.app_name));
        // An indeterminate bar, because no progress fraction is tracked; setOngoing stops the user
        // from swiping it away while work runs.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        mBuilder.setContentText("Uploading video..");

        manager.notify(id, mBuilder.build());

        /**
         * Initializing the FFMPEG class for editing the video
         *
         **/
        fFmpeg = FFmpeg.getInstance(this);

        try {
            // The load handlers are empty, so a failed load is not reported here, and on an
            // unsupported device the exception is caught and execute below is still attempted.
            fFmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // ignored: FFmpeg is not supported by the device
        }

        //temp output video path
        File file = new File(getCacheDir(), "csoulz_video.mp4");
        // A fixed name in the cache directory, so each run overwrites the previous output; "-y"
        // lets FFmpeg overwrite without asking.
        outputPath = file.getAbsolutePath();

        // Skips the first second of input and keeps 15 seconds, scaled to 640x480 at 25 fps with
        // the mpeg4 video codec and two-channel audio at 22050 Hz; a 60-second clip, for example,
        // yields its seconds 1 to 16.
        String[] command = {"-ss", "00:00:01.000", "-y", "-i", videoPath, "-strict",
                "experimental", "-t", "00:00:15.000",
                "-s", "640x480", "-r", "25", "-vcodec", "mpeg4",
                "-b", "1000k", "-ab", "48000", "-ac", "2",
                "-b", "1200k", "-ar", "22050", outputPath};

        try {
            fFmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d("TANAY", "starting");
                }

                @Override
                public void onProgress(String message) {
                    Log.d("TANAY-process", message);
                }

                @Override
                public void onFailure(String message) {
                    Log.d("TANAY-fail", message);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d("TANAY-success", message);
                    transcoded = true;
                }

                @Override
                public void onFinish() {
                    Log.d("TANAY-finish", "finished");
                    // onFinish runs after both success and failure, so the upload task always
                    // starts; when transcoding failed it returns early, and its onPostExecute
                    // still cleans up and reports failure.
                    new UploadVideo(VideoUploadService.this).execute();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // ignored: FFmpeg is already running
        }
    }

    /**
     * Builds and posts the multipart request off the main thread, then cleans up and notifies on
     * the main thread.
     */
    private class UploadVideo extends AsyncTask<String, Integer, String> {

        Context mContext;
        String reply;
        /**
         * Stays 0 unless the server reply parses and holds a "status"; only 1 counts as success in
         * onPostExecute.
         */
        int status = 0;

        UploadVideo(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            //a failed transcode leaves no whole video to send
            if (!transcoded) {
                // Nothing is sent, status stays 0, and the failure notification follows.
                return null;
            }
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            JSONObject jo = new JSONObject();
            try {
                jo.put("user_id", user_id);
                jo.put("entity_id", entity_id);
                jo.put("post_text", post_text);
                jo.put("post_type", post_type);
                jo.put("video_caption", video_caption);
                jo.put("country", country);
                jo.put("city", city);

                // All post fields travel as one JSON string in the "requestParam" part.
                entity.addPart("requestParam", new StringBody(jo.toString()));

                File videoFile = new File(outputPath);

                //writing the bitmap to file from byte array
                File thumbFile = new File(mContext.getCacheDir(), "temp-image.jpeg");
                // createNewFile returns false if the file already exists; the FileOutputStream
                // below overwrites it in either case.
                thumbFile.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG at quality 50 keeps the thumbnail part small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(thumbFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();

                entity.addPart("video", new FileBody(videoFile));
                entity.addPart("video_thumb", new FileBody(thumbFile));

                reply = new PostData().postMultyPartData("https://upload-host.example/app/wscontroller/AddPost", entity);
                Log.d("TANAY", reply);
                // A reply that is not JSON or lacks "status" throws JSONException, caught below,
                // leaving status at 0.
                status = new JSONObject(reply).getInt("status");
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            // The result is always null; the outcome is carried only through status.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            //stopping the service
            stopService(new Intent(VideoUploadService.this, VideoUploadService.class));

            //removing the output file, and the source video once it is uploaded
            File outputFile = new File(outputPath);
            File sourceFile = new File(videoPath);
            // The transcoded copy is always removed, while the source video is deleted only after
            // a confirmed upload, so a failed upload keeps the original.
            outputFile.delete();
            if (status == 1) {
                sourceFile.delete();
            }

            //clearing the shared post data
            AppData.arrayList.clear();
            PostFragment.captions.clear();
            AppData.arrayListVideo.clear();
            AppData.arrayListBitmap.clear();

            //cancelling the progress notification
            manager.cancel(106);

            manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            //if user clicks the notification, he will be redirected to main activity
            Intent resultIntent = new Intent(VideoUploadService.this, MainActivity.class);
            resultIntent.putExtra("source", "sign_in");
            // NEW_TASK with CLEAR_TASK makes tapping the result notification replace the existing
            // task with a fresh MainActivity.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            //Notifying the user through notification in Status bar
            final int id = 105;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VideoUploadService.this);
            // With status 1 the success text and blue_tick icon are used; any other value,
            // including the default 0, gives the failure text and launcher icon.
            String text = status == 1 ? "The video is successfully uploaded!" : "The video could not be uploaded.";
            mBuilder.setSmallIcon(status == 1 ? R.drawable.blue_tick : R.drawable.ic_launcher);
            mBuilder.setAutoCancel(true);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(text);

            // FLAG_UPDATE_CURRENT, with request code 0, makes a later result replace the extras of
            // an existing matching pending intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(VideoUploadService.this, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            manager.notify(id, mBuilder.build());
        }
    }
}
