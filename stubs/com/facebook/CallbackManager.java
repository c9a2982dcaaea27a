// Stand-in for the Facebook SDK's CallbackManager: holds the log-in callback the app registered through
// LoginManager; LoginManager hands the stand-in account's result to it (no log-in activity, so no activity result).
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private FacebookCallback<?> callback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setCallback(FacebookCallback<?> callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public <R> void deliver(R result, FacebookException error) {
        FacebookCallback<R> c = (FacebookCallback<R>) callback;
        if (c == null) {
            return;
        }
        if (error != null) {
            c.onError(error);
        } else {
            c.onSuccess(result);
        }
    }
}
