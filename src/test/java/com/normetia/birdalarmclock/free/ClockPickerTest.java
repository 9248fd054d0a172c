/*
 * Tests the bird chooser screen under Robolectric. setUp stores pointer 1 before the activity is
 * created, collects each media player as it is made and fetches the list and the bird names.
 * openBird clicks a row, idles, and returns the view of the dialog fragment tagged "birdPicker",
 * and each test works through that dialog's buttons. Together the tests cover the list marks and
 * banner, the dialog content kept across recreation, the sample sound stopping on tap, back or
 * leaving, the learn-more page, and setting the bird.
 */
package com.normetia.birdalarmclock.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockPickerTest {
    private ActivityController<ClockPicker> controller;
    private ClockPicker picker;
    private ListView list;
    private String[] names;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Sounds are given a 300 ms length, enough for the state checks here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(ClockPicker.class);
        // Written before setup because the adapter reads "pointer" only when it is created.
        controller.get().getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE).edit().putInt("pointer", 1).commit();
        picker = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) picker.findViewById(R.id.bird_list);
        names = picker.getResources().getStringArray(R.array.birdname_arr);
    }

    private View openBird(int position) {
        // Uses the row view and position as the item id, as the list's click listener receives
        // them.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog().getView();
    }

    private DialogFragment dialog() {
        return (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("birdPicker");
    }

    /**
     * Checks that row i shows names[i] and that only the given position is checked.
     */
    private void assertMarked(int position) {
        for (int i = 0; i < names.length; i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            assertEquals(names[i], row.getText().toString());
            assertEquals(i == position, row.isChecked());
        }
    }

    private boolean playing(MediaPlayer player) {
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void listsEveryBirdWithTheChosenOneMarkedAndABanner() {
        assertEquals(4, list.getChildCount());
        assertMarked(1);
        RelativeLayout adLayout = (RelativeLayout) picker.findViewById(R.id.adLayout);
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void rowOpensItsBirdAndKeepsItOnRotation() {
        View view = openBird(2);
        assertEquals(names[2], ((TextView) view.findViewById(R.id.birdnametop)).getText().toString());
        assertEquals(picker.getResources().getStringArray(R.array.birddesc_arr)[2],
                ((TextView) view.findViewById(R.id.birddesc)).getText().toString());
        ImageView pic = view.findViewById(R.id.birdpic);
        // The dialog shows the landscape picture of the chosen bird.
        assertEquals(AlarmClock.PICS_LAND[2], shadowOf(pic.getDrawable()).getCreatedFromResId());

        // Recreating the activity must restore the dialog for the same bird.
        picker = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(names[2], ((TextView) dialog().getView().findViewById(R.id.birdnametop)).getText().toString());
    }

    @Test
    public void samplePlaysOnTheAlarmStreamUntilTappedAgainBackOrLeaving() {
        View view = openBird(0);
        view.findViewById(R.id.samplebttn).performClick();
        MediaPlayer first = players.get(0);
        assertTrue(playing(first));
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(first).getTheAudioStreamType());

        // A second tap stops the first player, and a new player (players.get(1)) is then playing.
        view.findViewById(R.id.samplebttn).performClick();
        assertFalse(playing(first));
        assertTrue(playing(players.get(1)));

        Dialog dialog = dialog().getDialog();
        // Back in the dialog stops the sample.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(playing(players.get(1)));

        openBird(1).findViewById(R.id.samplebttn).performClick();
        // Leaving the activity stops a sample started from another bird's dialog.
        controller.pause().stop();
        assertFalse(playing(players.get(2)));
    }

    @Test
    public void learnMoreOpensTheBirdsPage() {
        openBird(3).findViewById(R.id.learnmore).performClick();
        Intent page = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(picker.getResources().getStringArray(R.array.birdurl)[3], page.getDataString());
    }

    @Test
    public void setChoosesTheBirdAndClosesTheDialog() {
        // Set stores 3 under "pointer", re-marks row 3 and removes the dialog fragment.
        openBird(3).findViewById(R.id.setbttn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, picker.getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE).getInt("pointer", 0));
        assertMarked(3);
        assertEquals(null, dialog());
    }
}
