// Stand-in for the Facebook SDK's LoginManager: no log-in screen; the account is the one named by system property
// facebook.id. Log-in reports, on the main looper, onSuccess to the callback last registered (through its
// CallbackManager), then makes that account the current Profile; with facebook.id unset it reports onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager target = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = System.getProperty("facebook.id");
                if (target == null) {
                    return;
                }
                if (id == null || id.isEmpty()) {
                    target.deliver(null, new FacebookException("No Facebook account: system property facebook.id is not set"));
                    return;
                }
                target.deliver(new LoginResult(new AccessToken(id)), null);
                Profile.setCurrentProfile(new Profile(id));
            }
        });
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
