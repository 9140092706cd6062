// Stand-in for Google Analytics: Logger and its LogLevel constants. Nothing is logged.
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
    }
}
