// Stand-in for the LinkedIn Mobile SDK's LISessionManager: no LinkedIn app or screen; the account is the one named
// by system property linkedin.id. init reports onAuthSuccess on the main looper, or onAuthError when linkedin.id is unset.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, final AuthListener callback, boolean showGoToAppStoreDialog) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = System.getProperty("linkedin.id");
                if (id == null || id.isEmpty()) {
                    callback.onAuthError(new LIAuthError("No LinkedIn account: system property linkedin.id is not set"));
                } else {
                    callback.onAuthSuccess();
                }
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void clearSession() {
    }
}
