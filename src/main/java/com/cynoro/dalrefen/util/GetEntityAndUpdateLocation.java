/*
 * Background task that fetches the entity list from the server and finds the nearest entity to the
 * latitude and longitude given to the constructor, using straight-line distance. It then posts
 * that position and the nearest entity's id to update_user_position. status_flag records the
 * outcome for onPostExecute, which acts only when it is 2: it saves the nearest id under
 * "near_entity_id" and then calls the optional listener. The other values (1 no network info, 3
 * I/O, 4 JSON, 5 no entities, 6 null) leave preferences unchanged. The LocationListener callbacks
 * are empty, so the position comes only from the constructor.
 */
package com.cynoro.dalrefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEntityAndUpdateLocation extends AsyncTask<String, Void, Void>
		implements LocationListener {

	Context my_con;
	ArrayList<EntityData> al_entity_data;
	ArrayList<Float> distances;
	EntityData al;
	SharedPreferences my_pref;
	String reply, message;
	int status;
	/**
	 * Index into both al_entity_data and distances, which are filled in the same order so one
	 * index selects matching entries.
	 */
	int nearestIndex;
	/**
	 * After getIndexOfMin runs, holds the smallest distance in meters, or Float.MAX_VALUE if the
	 * list was empty.
	 */
	float min;

	private SignInProcess.OnTaskCompleted listener;
	int status_flag = 0;

	/**
	 * Fixed at construction; they are used both for the distance calculation and in the position
	 * update request.
	 */
	double lat, lon;

	ContentValues cv;

	public GetEntityAndUpdateLocation(Context con, double latitude,
			double longitude, SignInProcess.OnTaskCompleted listener) {
		my_con = con;
		this.listener = listener;
		lat = latitude;
		lon = longitude;
		my_pref = my_con.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	}

	@Override
	protected Void doInBackground(String... params1) {
		ConnectivityManager cm = (ConnectivityManager) my_con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;

		try {
			// getActiveNetworkInfo returns null when no network is active. The
			// NullPointerException is caught and sets status 1, and the request is then skipped
			// because isConnected stays false.
			isConnected = activeNetwork.isConnectedOrConnecting();
		} catch (NullPointerException e) {
			status_flag = 1;
		}

		if (isConnected) {

			Map<String, String> params = new HashMap<String, String>();

			JSONObject jo = new JSONObject();

			try {

				jo.put("entity_id", "");

				params.put("requestParam", jo.toString());

				PostData post = new PostData();
				reply = post.post(
						"https://server.example/app/wscontroller/Entity",
						params);

				// The reply must be JSON with integer "status" and string "message"; a missing key
				// throws JSONException, which sets status 4.
				JSONObject jObject = new JSONObject(reply);

				status = jObject.getInt("status");
				message = jObject.getString("message");

				// Distances are computed only for status 1 with a non-empty "entity" array; any
				// other reply sets status 5.
				if (status == 1 && jObject.getJSONArray("entity").length() > 0) {
					al_entity_data = new ArrayList<EntityData>();

					JSONArray root = jObject.getJSONArray("entity");
					distances = new ArrayList<Float>();

					Location my_loc;
					// The empty provider name does not matter, because only the coordinates are
					// used by distanceTo.
					my_loc = new Location("");

					my_loc.setLatitude(lat);

					my_loc.setLongitude(lon);

					for (int i = 0; i < root.length(); i++) {
						JSONObject j = root.getJSONObject(i);

						EntityData entityData = new EntityData();
						Location entity;
						entityData.entity_id = j.getString("id");
						entityData.entity_name = j.getString("entity_name");
						entityData.entity_address = j.getString("entity_address");
						entityData.latitude = j.getDouble("latitude");
						entityData.longitude = j.getDouble("longitude");
						entityData.distance = j.getString("distance");
						entityData.push_message = j.getString("push_message");
						entityData.unit = j.getString("unit");
						entityData.duration = j.getString("duration");
						entityData.status = j.getString("status");
						entityData.adddate = j.getString("adddate");

						entity = new Location("");
						entity.setLatitude(j.getDouble("latitude"));

						entity.setLongitude(j.getDouble("longitude"));
						// Uses the device-side distance in meters to choose the nearest entity;
						// the server's "distance" string is stored but not compared.
						float distanceInMeters = entity.distanceTo(my_loc);

						al_entity_data.add(entityData);
						distances.add(distanceInMeters);

						System.out.println("id: " + al_entity_data.get(i).entity_id);
						System.out.println("distance: " + distanceInMeters);

					}

					// Nearest entity to the given position
					nearestIndex = getIndexOfMin(distances);
					
					System.out.println("arrayList print"+nearestIndex);			
					System.out.println("nearest entity id: " + al_entity_data.get(nearestIndex).entity_id);
					
					Map<String, String> positionParams = new HashMap<String, String>();

					JSONObject positionRequest = new JSONObject();
					positionRequest.put("UserID", my_pref.getString("user_id", ""));
					positionRequest.put("latitude", lat);
					positionRequest.put("longitude", lon);
					// Sends the id of the entity at nearestIndex, the one closest to the given
					// position.
					positionRequest.put("entity_id", al_entity_data.get(nearestIndex).entity_id);

					positionParams.put("requestParam", positionRequest.toString());
					
					reply = new PostData()
							.post("https://server.example/app/wslogincontroller/update_user_position",
									positionParams);

					JSONObject positionReply = new JSONObject(reply);
					
					status = positionReply.getInt("status");
					message = positionReply.getString("message");

					if (status == 1) {
						status_flag = 2;
					} else {
						status_flag = 5;
					}
					status_flag=2;

				} else {
					status_flag = 5; 
				}

			} catch (JSONException e) {
				status_flag = 4;

				e.printStackTrace();

			} catch (IOException e) {
				status_flag = 3;

				e.printStackTrace();

			} catch (NullPointerException e) {
				status_flag = 6;

				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void onPostExecute(Void result) {

		if (status_flag == 2) {

			SharedPreferences.Editor edit = my_pref.edit();
			// onPostExecute runs after doInBackground has finished, so the list and nearestIndex
			// are already filled when status_flag is 2.
			edit.putString("near_entity_id", al_entity_data.get(nearestIndex).entity_id);
			edit.commit();
			
			if (listener != null) // StartPage, the only caller, passes none
				listener.onTaskCompleted();
		}
	}



	/**
	 * Linear scan where a strict less-than keeps the first of equal minima; for example, [120.5,
	 * 40.0, 40.0] returns 1. An empty list returns -1, and a NaN value never compares below min.
	 */
	public int getIndexOfMin(List<Float> data) {

		int index = -1;
		min = Float.MAX_VALUE;

		for (int i = 0; i < data.size(); i++) {
			Float temp = data.get(i);

			if (Float.compare(temp, min) < 0) {
				min = temp;
				index = i;
			}
		}

		return index;
	}


	/**
	 * No-op, since the position comes from the constructor rather than from location updates.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
