// Stand-in for the Facebook SDK's Profile: the signed-in stand-in account's profile (system property facebook.id).
// Its picture address points at the local backend (system property backend.url, else http://127.0.0.1), never a remote host.
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        ProfileTracker.notifyChanged(old, profile);
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse(pictureUrl(id, width, height));
    }

    static String pictureUrl(String id, int width, int height) {
        return System.getProperty("backend.url", "http://127.0.0.1") + "/" + id + "/picture?width=" + width + "&height=" + height;
    }
}
