package com.normetia.birdalarmclock.free;

/**
 * The app's log, under one tag.
 */
public class Log {
    private static final String TAG = "BirdAlarmClock";

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
