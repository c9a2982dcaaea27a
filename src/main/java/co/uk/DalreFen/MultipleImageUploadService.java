/*
 * Uploads each image path collected in AppData.arrayList to a web service one at a time, while an
 * ongoing progress notification is shown. onCreate copies the paths, reads the post id and user id
 * from the "postID" preferences, posts notification 106 and starts an UploadImage task at position
 * 0. Each task resizes its image on the main thread, then in the background writes it as JPEG to a
 * cache file and posts it with a JSON part. On completion a task either starts the task for the
 * next position or, at the last index, stops the service, clears the shared lists and swaps the
 * progress notification for a completion one. imagePaths and PostFragment.captions are read by the
 * same position, so they must stay in the same order.
 */
package co.uk.DalreFen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cynoro.dalrefen.util.AppData;
import com.cynoro.dalrefen.util.PostData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleImageUploadService extends Service {
    /**
     * The post id is stored as an int preference and kept here as its text form; a missing
     * preference gives "0".
     */
    String mPostID,user_id;
    NotificationManager manager;
    SQLiteDatabase my_db;
    /**
     * Working copy of the queued paths; failed uploads are appended here, and onPostExecute
     * compares positions against its current size, so each append lengthens the chain of tasks.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The copy is taken once at creation; the final task clears AppData.arrayList, so the
        // source list is only read while uploads are still pending.
        imagePaths.addAll(AppData.arrayList);

        sharedPreferences = getSharedPreferences("postID", MODE_PRIVATE);
        mPostID = String.valueOf(sharedPreferences.getInt("post_id", 0));
        user_id = sharedPreferences.getString("user_id", "");

        //Creating notification builder object
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same id is passed to manager.cancel(106) when the last upload finishes, so the two
        // values must match for the progress notification to be removed.
        int idNotify = 106;
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        mBuilder.setContentTitle(getString(R.string.app_name));
        // Zero max and progress with indeterminate set shows a running bar without a percentage;
        // setOngoing keeps the user from swiping it away before it is cancelled.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        mBuilder.setContentText("Uploading Images..");

        //Setting notification to show
        manager.notify(idNotify, mBuilder.build());
        //Starting async task to upload images
        new UploadImage(0, this).execute();
    }

    /**
     * One task per image; tasks never overlap because each next task is started only from the
     * previous task's onPostExecute.
     */
    private class UploadImage extends AsyncTask<String, Integer, String> {

        /**
         * Read from AppData.arrayList, which is cleared only by the final task, so every task sees
         * the original number of queued images; re-queued retries are not counted, and the value
         * is used only in the completion message.
         */
        int mImageCount = AppData.arrayList.size(), mPosition;
        String reply;
        Bitmap mBitmap;
        Context mContext;

        UploadImage(int position, Context context) {
            this.mPosition = position;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image dimensions are decoded here, so no pixel memory is allocated for the
            // full-size file.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePaths.get(mPosition), options);

            int imgHeight = options.outHeight;
            int imgWidth = options.outWidth;


            // The new height keeps the aspect ratio at screen width: a 3000 wide by 4000 high
            // image on a 1080 pixel screen gives 4000 × 1080 / 3000 = 1440.
            double mul = imgHeight * PostFragment.getScreenSizeInPixel(mContext, "x");

            int imgNewHeight = (int) (mul / imgWidth);

            Log.d("postId", mPostID);

            // This runs in onPreExecute on the main thread, so mBitmap is ready before
            // doInBackground reads it.
            mBitmap = PostFragment.getResizedBitmap(PostFragment.getScreenSizeInPixel(mContext.getApplicationContext(), "x"),
                    imgNewHeight, imagePaths.get(mPosition));

        }

        @Override
        protected String doInBackground(String... strings) {
			/*
			 * JSON object having values
			 * 1. Post ID
			 * 2. Caption 
			 * 3. Counter/Uploader
			 */
            JSONObject jo = new JSONObject();
            try {
                // The post id, the caption at the same position and an upload flag of "1" are sent
                // together as the requestParam text part.
                jo.put("post_id", mPostID);
                jo.put("caption", PostFragment.captions.get(mPosition));
                jo.put("upload", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

			/*
			 * Creating MultyPartEntity object to post MultiPart bitmap and JSON data
			 */
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Every task deletes and recreates the same temp.jpeg; this works only because one
            // task runs at a time.
            File imageFile = new File(mContext.getCacheDir(), "temp.jpeg");

			/*
			 * Creating Temporary File to upload 
			 */
            try {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                imageFile.createNewFile();
                //Convert bitmap to byte array
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 88 on the resized bitmap decides the size of the uploaded file.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 88, bos);
                byte[] bitmapdata = bos.toByteArray();
                Log.d("UPLOADER--", Arrays.toString(bitmapdata));
                Log.d("UPLOADER-caption", PostFragment.captions.get(mPosition));

                //write the bytes in file
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.close();
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Adding Modified Bitmap and JSON in MultyPart Entity
            entity.addPart("post_image", new FileBody(imageFile));
            try {
                entity.addPart("requestParam", new StringBody(jo.toString()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //Posting the MultiPart entity to web service
            try {
                // On IOException reply stays null, so the status check below leaves status at 0.
                reply = new PostData().postMultyPartData(
                        "https://app-server.example/service/wscontroller/AddPostImage", entity);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a parsed status of 1 counts as success; a null reply, unparsable JSON or any
            // other value leads to the re-queue below.
            int status = 0;

            //Getting the status of image upload response
            try {
                if (reply != null) {
                    JSONObject jObject = new JSONObject(reply);
                    status = jObject.getInt("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("UPLOADER-status", String.valueOf(status));

            //Re-queue a failed image and its caption for another attempt
            if (status != 1) {
                // The path and caption are appended as a pair at new positions: with 3 images and
                // index 1 failing, the lists grow to 4 and index 3 retries that image. Each
                // further failure appends again, so the chain stops only after an attempt at the
                // last index succeeds.
                imagePaths.add(imagePaths.get(mPosition));
                PostFragment.captions.add(PostFragment.captions.get(mPosition));
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The last index is measured against the current size, which includes re-queued
            // entries.
            if ((imagePaths.size() - 1) == mPosition) {
                stopService(new Intent(MultipleImageUploadService.this, MultipleImageUploadService.class));
                // The static image, caption, bitmap and video lists are cleared so the next post
                // starts with empty queues.
                AppData.arrayList.clear();
                PostFragment.captions.clear();
                AppData.arrayListBitmap.clear();
                AppData.arrayListVideo.clear();

                String ends;
                // Picks singular or plural wording from the original image count, for example "1
                // image is" or "3 images are".
                if (mImageCount == 1)
                    ends = " image is ";
                else
                    ends = " images are ";

                // The progress notification is removed before the completion notification is
                // posted under a different id, 100.
                manager.cancel(106);
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                /*
                 * Clicking on the notification will take us to this intent
                 */
                Intent resultIntent = new Intent(MultipleImageUploadService.this, MainActivity.class);
                resultIntent.putExtra("source", "sign_in");
                // These flags clear the existing task, so tapping opens MainActivity at the root
                // of a fresh task with the "source" extra.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int idNotify = 100;
                NotificationCompat.Builder mBuilder;

                mBuilder = new NotificationCompat.Builder(MultipleImageUploadService.this);
                mBuilder.setSmallIcon(R.drawable.blue_tick);
                mBuilder.setAutoCancel(true);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mImageCount + ends + "successfully uploaded!"));
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setContentText(mImageCount + ends + "successfully uploaded!");

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                MultipleImageUploadService.this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                manager.notify(idNotify, mBuilder.build());
            } else {
                // Next position in the chain; the context is passed on so every task resizes
                // against the same screen width.
                new UploadImage(mPosition + 1, mContext).execute();
            }
        }
    }
}
