// Stand-in for Google Analytics (Play services): nothing is collected or sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Logger getLogger() {
        return new Logger();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
