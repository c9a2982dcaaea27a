/*
 * Downloads, one after another, every post video for the stored entity that is not yet on the
 * device, then stops itself. onCreate reads "entity_id" from the "service_data" preferences, and
 * loadVideoUrl collects the URLs of video posts from the cached JSON held by DbHelper2. A URL is
 * skipped when the database already records it and its file still exists. The collected list is
 * worked through by a chain of AsyncTasks, each starting the next from onPostExecute. Each
 * successful download is recorded in the database with its local path so it is not fetched again.
 */
package co.uk.DalreFen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.util.StaticContents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloadService extends Service{

    /**
     * Filled once by loadVideoUrl before any task starts; tasks index into it by position and
     * never change it.
     */
    private ArrayList<String> videoUrl = new ArrayList<>();
    private String entityID=null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences pref=getSharedPreferences("service_data", Context.MODE_PRIVATE);
        entityID=pref.getString("entity_id", "");
        loadVideoUrl();
        // Downloads start only with a connection and at least one URL, which also makes index 0
        // valid for the first task; otherwise the service stops straight away.
        if (StaticContents.isInternetON(this) && videoUrl.size()!=0){

            new VideoDownloadAsyncTask(0).execute();
        }
        else {
            Log.d("VIDSVC", "stop service called at first");
            stopService(new Intent(this, VideoDownloadService.class));
        }
    }

    private void loadVideoUrl(){
        DbHelper2 dbHelper2=new DbHelper2(this);
        String json=dbHelper2.getJson(Integer.parseInt(entityID));
        try{
            if (json!=null){
                JSONArray jArray = new JSONObject(json).getJSONArray("post_list");
                for(int i=0;i<jArray.length();i++){
                    JSONObject post=jArray.getJSONObject(i);
                    if (post.getString("post_type").equalsIgnoreCase("video")){
                        // A URL already in the database is queued again only if its recorded file
                        // has gone, and the stale row is deleted first so the new download can be
                        // recorded.
                        if (!dbHelper2.isUrlAvailable("https://api.example/app/uploads/post/post_video/"+post.getString("video"))){
                            Log.d("VIDSVC","in service "+"https://api.example/app/uploads/post/post_video/"+post.getString("video"));
                            videoUrl.add("https://api.example/app/uploads/post/post_video/"+post.getString("video"));
                        }
                        else {
                            File file = new File(dbHelper2.getVideoPath("https://api.example/app/uploads/post/post_video/"+post.getString("video")));
                            if (!file.exists()) {
                                dbHelper2.deleteSingleRow(dbHelper2.getVideoPath("https://api.example/app/uploads/post/post_video/" + post.getString("video")));
                                videoUrl.add("https://api.example/app/uploads/post/post_video/"+post.getString("video"));
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e){e.printStackTrace();
        }
        finally {
            // Closed in every case, including when the cached JSON cannot be parsed; a parse error
            // leaves whatever URLs were gathered before it.
            dbHelper2.close();
        }

    }

    /**
     * Downloads the single URL at mPosition. Running one task at a time keeps the downloads
     * sequential.
     */
    private class VideoDownloadAsyncTask extends AsyncTask<String, Void, Void> {

        private String path;
        private int mPosition;
        VideoDownloadAsyncTask(int pos){
            mPosition=pos;
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url=null;
            try {
                url = new URL(com.cynoro.dalrefen.util.PostData.mapUrl(videoUrl.get(mPosition)));
            } catch (MalformedURLException e) {
                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            FileOutputStream output = null;
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream=null;
            try {
                // Saves into a folder named after the app in the public Movies directory; mkdirs
                // does nothing if the folder already exists.
                File myDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES), getResources().getString(R.string.app_name));

                myDir.mkdirs();
                Random generator = new Random();
                int n = generator.nextInt(10000);
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                // The name is the app name, a random number from 0 to 9999 and a yyyyMMdd_HHmmss
                // timestamp, ending in ".mp4".
                String fname =  getResources().getString(R.string.app_name)+" "+ n + "-"+timeStamp+".mp4";
                File file = new File (myDir, fname);
                if (file.exists ()) file.delete ();
                path=file.getAbsolutePath();
                output = new FileOutputStream(file);

                assert url != null;
                httpURLConnection = (HttpURLConnection) url.openConnection();
                inputStream=httpURLConnection.getInputStream();
                // Copies the response body in 1024-byte chunks until read returns -1 at the end of
                // the stream.
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }
            } catch (final IOException e) {
                e.printStackTrace();
                // a failed or cut-off download keeps no file and is not recorded, so it is fetched again
                if (path != null) {
                    new File(path).delete();
                    path = null;
                }
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // path is null when the download failed, so only completed files are inserted into the
            // database.
            if (path != null) {
                DbHelper2 dbHelper=new DbHelper2(VideoDownloadService.this);
                dbHelper.insertData(videoUrl.get(mPosition),path);
                dbHelper.close();
            }
            // Example with three URLs: the tasks at positions 0 and 1 each start the next one, and
            // the task at position 2 stops the service. A failed download does not break the
            // chain.
            if (mPosition==videoUrl.size()-1) {
                stopService(new Intent(VideoDownloadService.this, VideoDownloadService.class));
                Log.d("VIDSVC", "stop service called finally");
            }
            else{
                new VideoDownloadAsyncTask(mPosition + 1).execute();
            }
        }
    }

}
