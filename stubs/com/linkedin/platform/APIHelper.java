// Stand-in for the LinkedIn Mobile SDK's APIHelper: a GET of the member's profile is answered, on the main looper,
// from system properties linkedin.id, linkedin.emailAddress, linkedin.firstName, linkedin.lastName,
// linkedin.pictureUrl, linkedin.headline (an unset one is left out of the answer); with linkedin.id unset, onApiError.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final String[] FIELDS = {"id", "emailAddress", "firstName", "lastName", "pictureUrl", "headline"};

    private static APIHelper instance;

    private APIHelper() {
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, final ApiListener apiListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = System.getProperty("linkedin.id");
                if (id == null || id.isEmpty()) {
                    apiListener.onApiError(new LIApiError("No LinkedIn account: system property linkedin.id is not set"));
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    for (String field : FIELDS) {
                        String value = System.getProperty("linkedin." + field);
                        if (value != null) {
                            data.put(field, value);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                apiListener.onApiSuccess(new ApiResponse(data));
            }
        });
    }
}
