package com.normetia.birdalarmclock.free;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the alarm service and the alarm screen when an alarm goes off, and cancels the pending
 * snooze when its notification sends "cancel_snooze".
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cancel_snooze".equals(intent.getAction())) {
            Alarms.saveSnoozeAlert(context, -1, -1);
            return;
        }
        Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
        // Kept for Alarms.saveSnoozeAlert, which brings a snoozed alarm back by its id.
        context.getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE).edit()
                .putString("label" + alarm.id, alarm.label).commit();
        context.startService(new Intent(Alarms.ALARM_ALERT_ACTION)
                .setPackage(context.getPackageName()).putExtra("intent.extra.alarm", alarm));

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Class<?> screen = km.inKeyguardRestrictedInputMode()
                ? AlarmAlertFullScreen.class : AlarmAlert.class;
        context.startActivity(new Intent(context, screen).putExtra("intent.extra.alarm", alarm)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
    }
}
