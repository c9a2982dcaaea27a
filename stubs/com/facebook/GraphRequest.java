// Stand-in for the Facebook SDK's GraphRequest: "me" and "my friends" requests answered from system properties
// (facebook.id, facebook.email, facebook.first_name, facebook.last_name, facebook.friends = JSON array of {"id","name"}),
// in the Graph shapes the app reads; the callback runs on the main looper. With facebook.graph_error set, each request
// fails as the SDK reports it: the callback gets no data (null) and the response carries that error text.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests never reach the network here: the access token and any parameters set are ignored,
 * whereas the SDK sends them and returns only the fields that were asked for.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters;

    private GraphRequest(GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String error = System.getProperty("facebook.graph_error");
                if (error != null) {
                    if (objectCallback != null) {
                        objectCallback.onCompleted(null, new GraphResponse(error));
                    } else {
                        arrayCallback.onCompleted(null, new GraphResponse(error));
                    }
                    return;
                }
                try {
                    if (objectCallback != null) {
                        JSONObject me = me();
                        objectCallback.onCompleted(me, new GraphResponse(me.toString()));
                    } else {
                        JSONObject friends = new JSONObject().put("data", friends());
                        arrayCallback.onCompleted(friends.getJSONArray("data"), new GraphResponse(friends.toString()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException("facebook.friends is not a JSON array of {\"id\",\"name\"}", e);
                }
            }
        });
    }

    private static JSONObject me() throws JSONException {
        JSONObject me = new JSONObject();
        putIfSet(me, "id", "facebook.id");
        putIfSet(me, "email", "facebook.email");
        putIfSet(me, "first_name", "facebook.first_name");
        putIfSet(me, "last_name", "facebook.last_name");
        return me;
    }

    private static void putIfSet(JSONObject o, String key, String property) throws JSONException {
        String value = System.getProperty(property);
        if (value != null) {
            o.put(key, value);
        }
    }

    private static JSONArray friends() throws JSONException {
        JSONArray given = new JSONArray(System.getProperty("facebook.friends", "[]"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject f = given.getJSONObject(i);
            JSONObject data = new JSONObject().put("url", Profile.pictureUrl(f.getString("id"), 50, 50));
            out.put(new JSONObject()
                    .put("id", f.get("id"))
                    .put("name", f.getString("name"))
                    .put("picture", new JSONObject().put("data", data)));
        }
        return out;
    }
}
