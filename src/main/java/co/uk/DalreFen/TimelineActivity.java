/*
 * Hosts a TimeLine fragment and picks its arguments from the launching intent: a share flow, a
 * past-feeds view, or the plain timeline. While alive it registers for GPS updates and tracks
 * whether the GPS provider is enabled, removing the updates in onDestroy.
 */
package co.uk.DalreFen;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cynoro.dalrefen.util.AppData;

public class TimelineActivity extends Activity implements TimeLine.OnBackPressListener, LocationListener {

    /**
     * Set once in onCreate and refreshed on provider enable or disable events. onCreate reads it
     * only once, to decide whether a share may go ahead.
     */
    private boolean statusOfGPS;
    private LocationManager manager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Updates arrive at most every 1000 ms and only after 10 m of movement. The removeUpdates
        // call in onDestroy undoes this registration.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
        statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        TimeLine timeLine = new TimeLine();
        if (getIntent().getExtras() != null) {
            // The share path needs three things: GPS on, an entity_id preference that is not the
            // literal text "null" (an absent preference gives "" and passes), and no "from" extra.
            if (statusOfGPS && !getSharedPreferences("app_data", MODE_PRIVATE).getString("entity_id", "").equalsIgnoreCase("null") && (getIntent().getExtras().getString("from", "null").equalsIgnoreCase("null"))) {

                Log.d("GEOLOG", "timeline activity if part called");
                AppData.isShareAdded = true;
                Intent intent = getIntent();
                // If the intent has no stream extra, String.valueOf turns the missing Uri into the
                // text "null".
                Uri shared = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                Bundle bundle = new Bundle();
                bundle.putString("post", "post");
                bundle.putString("from", "share");
                bundle.putString("share_data", String.valueOf(shared));
                timeLine.setArguments(bundle);
            } else if (getIntent().getExtras().getString("from", "null").equalsIgnoreCase("past_feeds")) {
                Log.d("GEOLOG","I am from past feeds");
                Bundle bundle = new Bundle();
                bundle.putString("from", "past_feeds");
                bundle.putString("entity_id", getIntent().getStringExtra("entity_id"));
                bundle.putString("entity_name", getIntent().getStringExtra("entity_name"));
                timeLine.setArguments(bundle);
            } else {
                // onBackPressed finishes the activity, but execution continues and the fragment
                // add below still runs, with no arguments set.
                Toast.makeText(getApplicationContext(), "GPS is disabled or You are not in a entity!", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        } else {
            // No extras means a normal launch, so the fragment gets "timeline" as its source.
            Log.d("GEOLOG", "timeline activity else part called");
            Bundle bundle = new Bundle();
            bundle.putString("from", "timeline");
            timeLine.setArguments(bundle);
        }
        getFragmentManager().beginTransaction().add(R.id.timeline_container, timeLine, "timeline").commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        manager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void runOnBackPress() {
        // Lets the TimeLine fragment trigger the same back handling as the device back key.
        onBackPressed();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Both enable and disable re-query the GPS provider rather than assume which one changed,
        // since the callback fires for any provider name.
        this.statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
