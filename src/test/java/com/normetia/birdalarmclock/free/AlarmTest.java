/*
 * Drives the alarm flow end to end under Robolectric: settings defaults, the receiver choosing a
 * screen, the service's looping and timeout, the two quiz modes, snooze, dismiss, the volume key
 * and the full-screen pictures. Tests talk to the app through two preference files, the default
 * one that the settings screen writes and "BirdAlarmClock", which holds "pointer" and the labels.
 * setUp hooks the media player so every created player is collected in order and its data source
 * records the raw resource's start offset, letting assertPlays tell which bird is sounding. Most
 * steps idle the main looper so broadcasts and posted work run before asserting.
 */
package com.normetia.birdalarmclock.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences birds = app.getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE);
    private final String[] names = app.getResources().getStringArray(R.array.birdname_arr);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Longer than the ring time, so that a looping player never wraps within a test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo((int) AlarmService.RING_TIME * 2, 0));
        // Players land in creation order, so players.get(0) is the first sound started in a test
        // and players.get(1) is the one after a restart.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Maps each file descriptor to its offset text; raw resources share one file, so the start
        // offset is what tells one bird's sound from another.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    }

    /**
     * Runs everything queued on the main looper, such as delivered broadcasts and posted
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent alert(int id, String label) {
        return new Intent(Alarms.ALARM_ALERT_ACTION).setPackage(app.getPackageName())
                .putExtra("intent.extra.alarm", new Alarm(id, label));
    }

    /**
     * setup takes the screen through create, start and resume with the alarm intent, then idling
     * lets its posted work finish before the test looks at views.
     */
    private <T extends AlarmAlert> ActivityController<T> ring(Class<T> screen, int id, String label) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, alert(id, label)).setup();
        idle();
        return controller;
    }

    private AlarmAlert ring(int id) {
        return ring(AlarmAlert.class, id, null).get();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Selects without animation, then idles so the spinner's posted selection callback runs.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position, false);
        idle();
    }

    @Test
    public void settingsScreenChangesWhatTheAlarmScreenDoes() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBoxPreference) screen.findPreference("randomize")).isChecked());
        assertEquals("10", ((ListPreference) screen.findPreference("snooze_duration")).getValue());
        assertEquals(Arrays.asList("1", "2"),
                Arrays.asList(((ListPreference) screen.findPreference("quiz_mode")).getEntryValues()));
        ListPreference keys = (ListPreference) screen.findPreference("volume_button_setting");
        assertEquals("2", keys.getValue());
        assertEquals(Arrays.asList("1", "2", "0"), Arrays.asList(keys.getEntryValues()));

        CheckBoxPreference quiz = (CheckBoxPreference) screen.findPreference("enable_quiz_mode");
        assertTrue(quiz.isChecked());
        // The checkbox writes to the default preferences, which the next alarm screen reads, so
        // with the quiz off the buttons show at once and the question panel stays hidden.
        quiz.setChecked(false);
        AlarmAlert alarm = ring(1);
        assertTrue(shown(alarm, R.id.bttnbaralert));
        assertFalse(shown(alarm, R.id.birdquestll));
    }

    @Test
    public void alarmStartsTheServiceAndTheScreenForTheKeyguard() {
        // The broadcast reaches AlarmReceiver only after idling; it then records one service start
        // and one activity start, both carrying alarm 4.
        app.sendBroadcast(alert(4, "Up"));
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Alarms.ALARM_ALERT_ACTION, service.getAction());
        assertEquals(4, ((Alarm) service.getParcelableExtra("intent.extra.alarm")).id);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), screen.getComponent().getClassName());
        assertEquals(4, ((Alarm) screen.getParcelableExtra("intent.extra.alarm")).id);

        // With the keyguard in restricted input mode, the receiver picks the full-screen variant
        // instead.
        shadowOf((KeyguardManager) app.getSystemService(app.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        app.sendBroadcast(alert(4, "Up"));
        idle();
        assertEquals(AlarmAlertFullScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks that the player is started, looping and on the alarm stream, and that its data source
     * is "offset N" with N the start offset of Sounds[bird], matching the transform set in setUp.
     */
    private void assertPlays(MediaPlayer player, int bird) throws IOException {
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        try (AssetFileDescriptor sound = app.getResources().openRawResourceFd(AlarmClock.Sounds[bird])) {
            assertEquals(DataSource.toDataSource("offset " + sound.getStartOffset()),
                    shadowOf(player).getDataSource());
        }
    }

    @Test
    public void serviceLoopsTheChosenBirdFollowsItAndStops() throws IOException {
        // Pointer is set before the service starts, so the first player must sound bird 1.
        birds.edit().putInt("pointer", 1).commit();
        AlarmService service = Robolectric.buildService(AlarmService.class, alert(1, null)).create()
                .startCommand(0, 1).get();
        assertPlays(players.get(0), 1);
        // The commit fires the service's listener, which releases player 0 (state END) and starts
        // player 1 with bird 3.
        birds.edit().putInt("pointer", 3).commit();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertPlays(players.get(1), 3);
        // Destroying the service releases the player that was still ringing.
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void ringTimeEndClosesTheScreenOfThatAlarmOnly() {
        AlarmAlert other = ring(1);
        AlarmAlert screen = ring(2);
        // Two screens are open but the service rings alarm 2, so its timeout broadcast names alarm
        // 2.
        AlarmService service = Robolectric.buildService(AlarmService.class, alert(2, null)).create()
                .startCommand(0, 1).get();
        // One second short of RING_TIME the kill has not run and the screen stays; the remaining
        // 1000 ms then fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmService.RING_TIME - 1000));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen.isFinishing());
        // Screen 1 stays open because the broadcast carries alarm 2 only.
        assertFalse(other.isFinishing());
    }

    @Test
    public void showsTheLabelOrTheDefaultLabelAClockAndABanner() {
        AlarmAlert screen = ring(AlarmAlert.class, 1, "Wake up").get();
        assertEquals("Wake up", text(screen, R.id.alertTitle));
        assertTrue(screen.findViewById(R.id.clock) instanceof DigitalClock);
        assertTrue(((ViewGroup) screen.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
        // An empty label falls back to the default label, shown here as "Alarm".
        assertEquals("Alarm", text(ring(AlarmAlert.class, 2, "").get(), R.id.alertTitle));
    }

    @Test
    public void spinnerQuizShowsTheButtonsForTheRightBird() {
        // With pointer 2 the right answer is bird 2, which this spinner offers at position 3; both
        // the buttons and the answer panel start hidden.
        birds.edit().putInt("pointer", 2).commit();
        AlarmAlert screen = ring(1);
        assertFalse(shown(screen, R.id.bttnbaralert));
        assertFalse(shown(screen, R.id.answerpanelll));
        select((Spinner) screen.findViewById(R.id.birdspinner), 3);
        assertTrue(shown(screen, R.id.bttnbaralert));
        assertFalse(shown(screen, R.id.birdquestll));
    }

    @Test
    public void spinnerQuizTellsTheAnswerAfterTheWrongTriesRunOut() {
        birds.edit().putInt("pointer", 2).commit();
        AlarmAlert screen = ring(1);
        Spinner spinner = screen.findViewById(R.id.birdspinner);
        // Two wrong picks show the wrong_answer text and keep the buttons hidden.
        select(spinner, 1);
        select(spinner, 2);
        assertEquals(app.getString(R.string.wrong_answer), text(screen, R.id.corr_answer));
        assertFalse(shown(screen, R.id.bttnbaralert));
        // A third wrong pick ends the tries: the text now names the right bird and the buttons
        // appear.
        select(spinner, 4);
        assertTrue(text(screen, R.id.corr_answer).contains(names[2]));
        assertTrue(shown(screen, R.id.bttnbaralert));
    }

    @Test
    public void multipleChoiceOffersFourBirdsOneRight() {
        // quiz_mode "2" swaps the spinner for four answer buttons.
        settings.edit().putString("quiz_mode", "2").commit();
        birds.edit().putInt("pointer", 1).commit();
        AlarmAlert screen = ring(1);
        assertFalse(shown(screen, R.id.birdspinner));
        Set<String> offered = new HashSet<>();
        Button right = null;
        // Clicks every wrong button before the right one, so the buttons showing afterwards can
        // only come from the right answer.
        for (int id : new int[] {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
            Button button = screen.findViewById(id);
            offered.add(button.getText().toString());
            if (names[1].equals(button.getText().toString())) {
                right = button;
            } else {
                button.performClick();
            }
        }
        // Four distinct names, with names[1] among them, since right is clicked below.
        assertEquals(4, offered.size());
        assertFalse(shown(screen, R.id.bttnbaralert));
        right.performClick();
        assertTrue(shown(screen, R.id.bttnbaralert));
    }

    @Test
    public void randomPicksABirdOtherThanTheLast() {
        // Eight rings in a row; each must store a "pointer" different from the value just before
        // it.
        settings.edit().putBoolean("randomize", true).commit();
        for (int i = 0; i < 8; i++) {
            int last = birds.getInt("pointer", 0);
            ring(1);
            assertNotEquals(last, birds.getInt("pointer", 0));
        }
    }

    @Test
    public void snoozeNotifiesClosesAndComesBackUnlessItsNotificationCancelsIt() throws Exception {
        // Quiz off so snooze works at once; snooze_duration "5" sets a five-minute snooze.
        settings.edit().putBoolean("enable_quiz_mode", false).putString("snooze_duration", "5").commit();
        // Called directly so the label is saved under "label7", which saveSnoozeAlert reads back
        // when building the snooze alarm.
        new AlarmReceiver().onReceive(app, alert(7, "Wake up"));
        AlarmAlert screen = ring(AlarmAlert.class, 7, "Wake up").get();
        // Captured before the click to bound the trigger time: expected before + 300000 ms, within
        // 1000 ms.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snooze).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Snoozing for 5 minutes.", ShadowToast.getTextOfLatestToast());
        assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
        // The snooze notification is posted under the alarm's own id, with " (snoozed)" added to
        // the label.
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Wake up (snoozed)", n.tickerText.toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(app.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        assertEquals(before + 5 * 60 * 1000, snooze.getTriggerAtMs(), 1000);
        // Cleared so the next started activity can only come from the snooze firing.
        shadowOf(app).clearNextStartedActivities();
        // Firing the snooze delivers the broadcast to AlarmReceiver, which opens the screen for id
        // 7 with the label restored from preferences.
        snooze.operation.send();
        idle();
        Alarm back = shadowOf(app).getNextStartedActivity().getParcelableExtra("intent.extra.alarm");
        assertEquals(7, back.id);
        assertEquals("Wake up", back.label);

        ring(AlarmAlert.class, 7, "Wake up").get().findViewById(R.id.snooze).performClick();
        // The content intent reaches AlarmReceiver as "cancel_snooze"; the id -1 alert it builds
        // matches the scheduled one by component and action, so cancel leaves nothing scheduled.
        n.contentIntent.send();
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dismissCancelsTheNotificationStopsTheSoundAndCloses() {
        settings.edit().putBoolean("enable_quiz_mode", false).commit();
        // Posted beforehand under the alarm's id so the test can see dismiss cancel it.
        nm.notify(5, new Notification());
        AlarmAlert screen = ring(5);
        screen.findViewById(R.id.dismiss).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(nm).getNotification(5));
        assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void volumeKeySnoozesDismissesOrDoesNothingAsSet() {
        // For i = 0, 1, 2 the settings "1", "2", "0" mean snooze, dismiss and nothing; each uses
        // alarm id i, so only i = 0 leaves a notification.
        String[] setting = {"1", "2", "0"};
        for (int i = 0; i < setting.length; i++) {
            settings.edit().putString("volume_button_setting", setting[i]).commit();
            AlarmAlert screen = ring(i);
            // The action fires on key up; key down alone must not close the screen.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertFalse(screen.isFinishing());
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals(i != 2, screen.isFinishing());
            assertEquals(i == 0, shadowOf(nm).getNotification(i) != null);
        }
    }

    /**
     * Returns the resource id the screen's background drawable was built from, to compare against
     * the picture arrays.
     */
    private static int background(Activity screen) {
        return shadowOf(screen.findViewById(R.id.alertll).getBackground()).getCreatedFromResId();
    }

    @Test
    public void fullScreenShowsTheBirdByOrientationAndIgnoresBack() {
        // Pointer 3 gives PICS_POR[3] in portrait and PICS_LAND[3] after rotating; back does not
        // close this screen.
        birds.edit().putInt("pointer", 3).commit();
        ActivityController<AlarmAlertFullScreen> controller = ring(AlarmAlertFullScreen.class, 1, null);
        AlarmAlertFullScreen screen = controller.get();
        assertEquals(AlarmClock.PICS_POR[3], background(screen));
        Configuration land = new Configuration(screen.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertEquals(AlarmClock.PICS_LAND[3], background(screen));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void fullScreenFallsBackToPictureZeroForAnOutOfRangeBird() {
        // Pointer 9 is past the four pictures; the screen is expected to use picture 0, here the
        // landscape one from the "land" qualifier.
        birds.edit().putInt("pointer", 9).commit();
        assertEquals(AlarmClock.PICS_LAND[0], background(ring(AlarmAlertFullScreen.class, 1, null).get()));
    }
}
