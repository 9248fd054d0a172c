/*
 * Prints what a screen shows after a normal launch or after an alarm goes off. In alarm mode the
 * broadcast passes through AlarmReceiver and the activity intent it records is reused, so the
 * printed screen is the one the receiver chose. The view tree is then printed depth-first as plain
 * text lines.
 */
package com.normetia.birdalarmclock.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example, not a test. It does the host's part only: it launches the manifest's
 * launcher activity, or with -Dalarm=LABEL delivers the ALARM_ALERT broadcast for an alarm with that
 * label and starts the screen that AlarmReceiver asks for, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without the property the launcher intent is used as is.
        String label = System.getProperty("alarm");
        if (label != null) {
            app.sendBroadcast(new Intent(Alarms.ALARM_ALERT_ACTION).setPackage(app.getPackageName())
                    .putExtra("intent.extra.alarm", new Alarm(1, label)));
            shadowOf(Looper.getMainLooper()).idle();
            // After idling, the receiver's startActivity intent is the latest recorded one,
            // carrying alarm 1 and its flags.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The class comes from the intent's component; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Skips an invisible view together with all its children; empty texts are not printed, and
     * checkable ones get "(x) " or "( ) " from their checked state.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String mark = view instanceof Checkable ? (((Checkable) view).isChecked() ? "(x) " : "( ) ") : "";
            System.out.println(mark + ((TextView) view).getText());
        }
        // An ad view prints one fixed line in place of its content.
        if (view instanceof AdView) {
            System.out.println("[ad banner: stand-in]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
