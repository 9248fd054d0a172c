package com.normetia.birdalarmclock.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.util.Calendar;

public class Alarms {
    public static final String ALARM_ALERT_ACTION = "com.normetia.birdalarmclock.free.ALARM_ALERT";

    /**
     * Makes alarm id go off again at time, through AlarmReceiver. One snooze is pending at a time:
     * a new one replaces it, and id -1 cancels it.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        SharedPreferences prefs = context.getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE);
        // AlarmReceiver keeps each alarm's label under "label" + id.
        Intent alert = new Intent(context, AlarmReceiver.class).setAction(ALARM_ALERT_ACTION)
                .putExtra("intent.extra.alarm", new Alarm(id, prefs.getString("label" + id, null)));
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alert,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (id == -1) {
            am.cancel(sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, sender);
        }
    }

    /** The time of c, in 24-hour or 12-hour form as the device is set. */
    public static String formatTime(Context context, Calendar c) {
        String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        return DateFormat.format(format, c).toString();
    }
}
