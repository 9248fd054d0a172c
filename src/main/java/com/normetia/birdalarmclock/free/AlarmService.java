/*
 * Rings one alarm in the background. Each start command records the alarm, replaces any playing
 * sound with a fresh looping player for the bird index stored under "pointer", and restarts a
 * RING_TIME timer. A shared-preferences listener registered in onCreate calls play again whenever
 * "pointer" changes, so the sound follows a new choice while ringing. When the timer fires, mKill
 * broadcasts "alarm_killed" with the current alarm and stops the service; onDestroy cancels the
 * timer, drops the listener and releases the player.
 */
package com.normetia.birdalarmclock.free;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The alarm service: loops the sound of the bird stored under "pointer" on the alarm stream, and
 * follows "pointer" while it rings. When RING_TIME runs out it stops and sends "alarm_killed".
 */
public class AlarmService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** How long an alarm rings unanswered, in ms. */
    public static final long RING_TIME = 10 * 60 * 1000;

    private SharedPreferences mPrefs;
    private MediaPlayer mMediaPlayer;
    private Alarm mAlarm;
    private Handler mHandler = new Handler();

    /**
     * Puts mAlarm in the broadcast so a receiver can tell which alarm timed out; it holds the
     * alarm of the most recent start command.
     */
    private Runnable mKill = new Runnable() {
        public void run() {
            sendBroadcast(new Intent("alarm_killed").putExtra("intent.extra.alarm", mAlarm));
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = getSharedPreferences("BirdAlarmClock", MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAlarm = intent.getParcelableExtra("intent.extra.alarm");
        play();
        // Removing before posting means a second start restarts the countdown instead of queueing
        // a second kill.
        mHandler.removeCallbacks(mKill);
        mHandler.postDelayed(mKill, RING_TIME);
        return START_NOT_STICKY;
    }

    /**
     * Only "pointer" matters here; any other key written to the same file leaves the sound alone.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("pointer".equals(key)) {
            play();
        }
    }

    private void play() {
        // Releases the old player first, so at most one player is alive and a restart never
        // overlaps two sounds.
        stop();
        mMediaPlayer = new MediaPlayer();
        try {
            // "pointer" indexes Sounds directly, defaulting to bird 0 when nothing is stored.
            AssetFileDescriptor afd = getResources().openRawResourceFd(
                    AlarmClock.Sounds[mPrefs.getInt("pointer", 0)]);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e("Cannot play alarm: " + e);
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so a pending kill cannot broadcast "alarm_killed" after the service is
        // gone.
        mHandler.removeCallbacks(mKill);
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
