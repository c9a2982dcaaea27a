// Stand-in for Google Analytics' Logger (Play services): the level is ignored.
package com.google.android.gms.analytics;

public class Logger {

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    Logger() {
    }

    public void setLogLevel(int level) {
    }
}
