/*
 * Shows the list of entities the user has visited, first from a VisitedPlaces response cached by
 * DbHelper2 under row id 1. onCreateView fills the list from that cache at once; when a connection
 * is available it also schedules GetAllEntities one second later. That task posts the user id,
 * stores a successful reply back into the cache row and replaces the adapter with the fresh
 * entries. Each row shows the entity name with its first letter upper-cased, and tapping it opens
 * TimelineActivity with the entity id and name; the back arrow swaps the Home fragment into the
 * container.
 */
package co.uk.DalreFen;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.dalrefen.data.DbHelper2;
import com.cynoro.dalrefen.model.PastFeedsData;
import com.cynoro.dalrefen.util.PostData;
import com.cynoro.dalrefen.util.StaticContents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastGeoFeeds extends Fragment implements View.OnClickListener {

    private ListView listView;
    private TextView noFeeds;
    private DbHelper2 dbHelper2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.past_geofeeds, container, false);
        // Opened here and closed in onDetach, so cache reads and writes rely on the fragment still
        // being attached.
        dbHelper2 = new DbHelper2(getActivity());

        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_data"
                , Context.MODE_PRIVATE);

        ImageView iv_back = (ImageView) view.findViewById(R.id.past_feeds_back);
        iv_back.setOnClickListener(this);

        noFeeds = (TextView) view.findViewById(R.id.past_geo_feeds_no_feeds);
        listView = (ListView) view.findViewById(R.id.pastfeeds_list_view);

        // Both branches show the cached list first; only the online branch also schedules the
        // network refresh.
        if (!StaticContents.isInternetON(getActivity())) {
            try {
                loadJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                loadJson();
            } catch (JSONException e) {
                e.printStackTrace();}
            // The handler is created on the main thread, so the runnable and the execute call it
            // makes run there after 1000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetAllEntities(sharedPreferences.getString("user_id", "")).execute();
                }
            }, 1000);
        }
        return view;
    }

    private void loadJson() throws JSONException {
        // When cache row 1 is absent nothing is set: the list stays empty and the no-feeds text is
        // not shown.
        if (dbHelper2.isJsonIdAvailablePastFeeds(String.valueOf(1))) {
            ListViewAdapter listViewAdapter;
            String reply;
            JSONArray array;
            PastFeedsData pastFeedsData;
            ArrayList<PastFeedsData> arrayList = new ArrayList<>();

            reply = dbHelper2.getJsonPastFeeds(1);
            // The cached reply must hold an "Entity_details" array; otherwise JSONException
            // reaches the caller, which only logs it.
            array = new JSONObject(reply).getJSONArray("Entity_details");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                pastFeedsData = new PastFeedsData();
                pastFeedsData.entityID = jsonObject.getString("id");
                pastFeedsData.entityName = jsonObject.getString("entity_name");
                pastFeedsData.lastVisitDate = jsonObject.getString("last_visit_date");
                arrayList.add(pastFeedsData);
            }
            listViewAdapter = new ListViewAdapter(arrayList);
            listView.setAdapter(listViewAdapter);
            listViewAdapter.notifyDataSetChanged();
            // The no-feeds text is only ever made visible in this class, never hidden again.
            if (arrayList.size() == 0) {
                noFeeds.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.past_feeds_back:
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.ll_container, new Home(), "home").commit();
                break;
        }
    }

    private class ListViewAdapter extends BaseAdapter {

        private ArrayList<PastFeedsData> mArrayList;

        ListViewAdapter(ArrayList<PastFeedsData> arrayList) {
            mArrayList = arrayList;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null; rows read their data straight from mArrayList by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // When a recycled view is passed in, this new holder is replaced by the one stored in
            // the view's tag.
            ViewHolder viewHolder = new ViewHolder();

            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.past_feeds_single_view, viewGroup, false);

                viewHolder.entityName = (TextView) view.findViewById(R.id.pastfeeds_single_view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Splits the name to capitalise its first letter: "london" gives restOfName "ondon"
            // and firstChar "l", shown as "London". An empty name makes substring(1) throw, so
            // names must be non-empty.
            final String restOfName = mArrayList.get(i).entityName.substring(1);
            final String firstChar = mArrayList.get(i).entityName.substring(0, mArrayList.get(i).entityName.length() - restOfName.length());

            viewHolder.entityName.setText(String.format("%s%s", firstChar.toUpperCase(), restOfName));

            // The listener is set on every bind so a recycled row opens the entity at its current
            // position.
            viewHolder.entityName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), TimelineActivity.class);
                    intent.putExtra("from", "past_feeds");
                    intent.putExtra("entity_id", mArrayList.get(i).entityID);
                    intent.putExtra("entity_name", firstChar.toUpperCase() + restOfName);
                    startActivity(intent);
                    // Zero animation ids start the timeline screen without a transition animation.
                    getActivity().overridePendingTransition(0, 0);
                }
            });

            return view;
        }

        private class ViewHolder {
            private TextView entityName;
        }
    }

    private class GetAllEntities extends AsyncTask<Void, Void, Void> {

        String mUserID = null, reply = null;
        int status;
        ArrayList<PastFeedsData> arrayList = new ArrayList<>();

        GetAllEntities(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here skips doInBackground and onPostExecute, so the cached list stays on
            // screen.
            if (!StaticContents.isInternetON(getActivity()))
                cancel(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jo;
            Map<String, String> postData = new HashMap<String, String>();
            jo = new JSONObject();
            try {
                jo.put("UserID", mUserID);
                postData.put("requestParam", jo.toString());
                try {
                    reply = new PostData().post(
                            "https://app-server.example/service/wscontroller/VisitedPlaces", postData);

                    JSONObject jObject = new JSONObject(reply);
                    status = jObject.getInt("status");
                    // The cache row is written before the entries are parsed; if parsing then
                    // fails, the catch below sets status to 0, so the cache holds the new reply
                    // while the list on screen is not refreshed.
                    if (status == 1) {

                        // Updates row 1 if it already exists, otherwise inserts it, so only one
                        // cached reply is kept.
                        if (dbHelper2.isJsonIdAvailablePastFeeds(String.valueOf(1))) {
                            dbHelper2.updateJsonPastFeeds(1, reply);
                        } else {
                            dbHelper2.putJSONPastFeeds(1, reply);
                        }


                        JSONArray entityArray = jObject.getJSONArray("Entity_details");

                        for (int i = 0; i < entityArray.length(); i++) {
                            JSONObject jsonObject = entityArray.getJSONObject(i);
                            PastFeedsData pastFeedsData = new PastFeedsData();
                            pastFeedsData.entityID = jsonObject.getString("id");
                            pastFeedsData.entityName = jsonObject.getString("entity_name");
                            pastFeedsData.lastVisitDate = jsonObject.getString("last_visit_date");
                            arrayList.add(pastFeedsData);
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // Resetting to 0 makes onPostExecute keep the current list; an IOException from
                // the post is thrown before status is assigned, so it leaves status at 0 too.
                status = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (status != 1) return; // the request failed: the cached list stays
            ListViewAdapter listViewAdapter = new ListViewAdapter(arrayList);
            listView.setAdapter(listViewAdapter);
            listViewAdapter.notifyDataSetChanged();
            if (arrayList.size() == 0) {
                noFeeds.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the database helper created in onCreateView.
        dbHelper2.close();

    }
}
