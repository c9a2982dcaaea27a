/*
 * Keeps one latitude and longitude pair, filled first from the providers' last known fixes and
 * then overwritten by each update from either provider. Callers construct it, check
 * canGetLocation(), then read the getters, or call showSettingsAlert when both providers are off.
 * The same object is registered as the listener with every enabled provider, so its fields change
 * after construction.
 */
package com.cynoro.dalrefen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Current location from the GPS and network providers. The constructor takes the last known
 * location and asks for updates; each update is kept here and, when the context is itself a
 * LocationListener (StartPage), passed on to it.
 */
public class GPSTracker implements LocationListener {

	// updates at most once a minute or every 10 metres
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	/**
	 * Becomes true as soon as either provider is enabled, even with no known fix; latitude and
	 * longitude then stay 0.0 until an update arrives.
	 */
	private boolean canGetLocation = false;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	private void getLocation() {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isGPSEnabled || isNetworkEnabled) {
			canGetLocation = true;
			Location location = null;
			// The network fix is taken first and replaced by GPS's last fix when GPS has one, so
			// GPS wins when both exist.
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gpsLocation != null) {
					location = gpsLocation;
				}
			}
			// With no last known fix from either provider, the coordinates keep their previous
			// values, 0.0 on a new object.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// GPS and network are both off: offer to open the location settings.
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location settings");
		alertDialog.setMessage("GPS or network is not enabled. Do you want to go to the settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// A context that is a LocationListener receives the same fix after the fields are updated,
		// so this object's getters already match it.
		if (mContext instanceof LocationListener) {
			((LocationListener) mContext).onLocationChanged(location);
		}
	}
}
