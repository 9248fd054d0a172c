/*
 * Shows the ringing alarm over the lock screen and lets the user snooze or dismiss it, optionally
 * only after a bird quiz. onCreate may first pick a new random bird index and store it in the
 * "pointer" preference, then builds the layout; the quiz answers are checked against that same
 * pointer. A correct answer, or running out of tries in spinner mode, reveals the snooze and
 * dismiss bar. Snooze and dismiss both stop the alarm service and finish the activity, while an
 * "alarm_killed" broadcast for the same alarm id only finishes it. A banner ad is reloaded on a
 * timer while the activity is resumed.
 */
package com.normetia.birdalarmclock.free;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Random;

public class AlarmAlert extends Activity {
    private Alarm mAlarm;
    private SharedPreferences mPrefs;
    /**
     * Default snooze length in minutes, stored as a string and parsed in snooze().
     */
    private static final String DEFAULT_SNOOZE = "10";
    /**
     * Default for volume_button_setting; "2" maps to dismiss in dispatchKeyEvent.
     */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "2";

    private AdView adView;

    /** Whether the alarm should be snoozed or dismissed */
    private int mVolumeBehavior;
    
    /**
     * Bird names, indexed the same way as the "pointer" preference; loaded in onCreate before any
     * quiz lookup.
     */
    private String[] birdname;
    /**
     * Counts wrong spinner answers; with maxAnswer 2, the first two wrong picks only show a
     * warning and the third reveals the answer.
     */
    private int no_answer = 0;
    private int maxAnswer = 2;
    /**
     * Button ids for multi-choice mode; answerarr and corrans_loc use the same 0 to 3 slot index.
     */
    private int[] answerid = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    /**
     * Bird index shown on each answer button, in the same order as answerid.
     */
    private int[] answerarr = new int[4];
    private int quizmode = 1;  // 1 for spinner selection, 2 for multi-choice button
    private int corrans_loc = 0;  // correct answer button location
    
    private Handler mHandler = new Handler();
    
    /**
     * Registered in onCreate and unregistered in onDestroy; it listens for "alarm_killed" so the
     * screen closes when its alarm is stopped elsewhere.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
    		// Only the alarm this screen shows is closed; dismiss(true) skips cancelling the
    		// notification and stopping the service.
    		if (mAlarm.id == alarm.id) {
    			dismiss(true);
    		}
    	}
    };
    
    /**
     * Reloads the banner and reschedules itself, so one post from onResume keeps a refresh every
     * AlarmClock.adViewRefresh milliseconds until onPause or onDestroy removes it.
     */
    private Runnable updateAds = new Runnable() {
    	public void run() {
    		adView.loadAd(new AdRequest.Builder().build());
   		 	mHandler.postDelayed(updateAds, AlarmClock.adViewRefresh);
    	}
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mPrefs = getSharedPreferences("BirdAlarmClock", MODE_PRIVATE);
        
        boolean random = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("randomize", false);
        // Randomize mode draws a new bird index, redrawing until it differs from the stored one.
        // It commits the index before the layout and quiz read "pointer", so the full-screen
        // subclass sees it too.
        if (random) {
        	Random randomgen = new Random();
        	int mPosition = randomgen.nextInt(AlarmClock.Sounds.length);
        	if (mPosition == mPrefs.getInt("pointer", 0)) {
        		while (mPosition == mPrefs.getInt("pointer", 0)) {
        			mPosition = randomgen.nextInt(AlarmClock.Sounds.length);
        		}
        	}
        	SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt("pointer", mPosition);
        	ed.commit();
        }

        // The alarm arrives as a parcelable extra; its id and label are used by the receiver, the
        // title, snooze and dismiss.
        mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");
        // Get the volume/camera button behavior setting
        final String vol =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("volume_button_setting",
                                DEFAULT_VOLUME_BEHAVIOR);
        // The setting is stored as a string. 1 snoozes, 2 dismisses, and any other value leaves
        // the keys doing nothing.
        mVolumeBehavior = Integer.parseInt(vol);
        
        // This must run before setContentView, which updateLayout calls; Android throws if a
        // window feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* This activity needs to show over the keyguard. */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Sets the content view, which the findViewById calls below rely on.
        updateLayout();
        
        final LinearLayout bttnbar = (LinearLayout) this.findViewById(R.id.bttnbaralert);
        final LinearLayout birdquestll = (LinearLayout) this.findViewById(R.id.birdquestll);
        final Spinner birdspinner = (Spinner) findViewById(R.id.birdspinner);
        final LinearLayout answerpanel = (LinearLayout) findViewById(R.id.answerpanelll);
        final TextView corranswer = (TextView) this.findViewById(R.id.corr_answer);
        
        birdname = getResources().getStringArray(R.array.birdname_arr);
    
        boolean quizmode_p = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_quiz_mode", true);
        // Quiz mode hides the snooze/dismiss bar until the quiz is passed; without quiz mode the
        // bar is shown at once.
        if (quizmode_p) {
        	bttnbar.setVisibility(View.GONE);
        	birdquestll.setVisibility(View.VISIBLE);
        	corranswer.setVisibility(View.VISIBLE);
        	// Quiz type is a string preference: 1 shows the spinner and 2 the four answer buttons.
        	// Any other value leaves both views as laid out.
        	quizmode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
        			.getString("quiz_mode", "1"));
        	switch (quizmode) {
        	case 1:
				birdspinner.setVisibility(View.VISIBLE);
				answerpanel.setVisibility(View.GONE);
                break;
			case 2:
				birdspinner.setVisibility(View.GONE);
				answerpanel.setVisibility(View.VISIBLE);
        	}
        } else {
        	bttnbar.setVisibility(View.VISIBLE);
        	birdquestll.setVisibility(View.GONE);
        	corranswer.setVisibility(View.GONE);
        }
        // Starts on the placeholder at position 0, so the listener's first call reports no answer
        // rather than a guess.
        birdspinner.setSelection(0);
        birdspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (position == 0) {
					corranswer.setText(getResources().getString(R.string.noanswer));
					corranswer.setTextColor(0xffffbb33);
				} else if (position == mPrefs.getInt("pointer", 0) + 1) {
					corranswer.setText(getResources().getString(R.string.correct_answer));
					corranswer.setTextColor(0xff99cc00);
					bttnbar.setVisibility(View.VISIBLE);
					birdquestll.setVisibility(View.GONE);
				} else {
					// Trace with maxAnswer 2: wrong picks at no_answer 0 and 1 raise it to 2. The
					// third wrong pick shows the right bird's name and unlocks the bar.
					if (no_answer < maxAnswer) {
						corranswer.setText(getResources().getString(R.string.wrong_answer));
						corranswer.setTextColor(0xffff4444);
						no_answer ++;
					} else {
						corranswer.setText(getResources().getString(R.string.conso_answer)+" "
								+ birdname[mPrefs.getInt("pointer", 0)] + getResources().getString(R.string.advise));
						corranswer.setTextColor(0xffffbb33);
						bttnbar.setVisibility(View.VISIBLE);
						birdquestll.setVisibility(View.GONE);
					}
				}	
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				corranswer.setText(getResources().getString(R.string.noanswer));
				corranswer.setTextColor(0xffaa66cc);
			}		
        });
        
        // Multi-choice mode puts the correct bird in a random slot from 0 to 3 and fills the other
        // slots with different birds.
        if (quizmode == 2) {
        	corranswer.setText(getResources().getString(R.string.noanswer));
        	corranswer.setTextColor(0xffffbb33);
        	Random answerRandom = new Random();
        	corrans_loc = answerRandom.nextInt(answerarr.length);
        	answerarr[corrans_loc] = mPrefs.getInt("pointer", 0);

        	// Fill the other buttons with distinct random wrong answers
        	for (int i = 0; i < answerarr.length; i++) {
        		if (i != corrans_loc) {
        			Random duplicateRandom = new Random();
        			// Each wrong slot redraws until it differs from the correct bird and from
        			// every earlier slot. Later slots not yet filled are not compared, and the
        			// redraw loop relies on birdname having at least four entries.
        			answerarr[i] = duplicateRandom.nextInt(birdname.length);
        			boolean duplicateFlag = true;
        			while (duplicateFlag == true) {
        				duplicateFlag = false;
        				if (answerarr[i] != answerarr[corrans_loc]) {
        					for (int j = 0; j < i; j++) { 
        						if (answerarr[i] == answerarr[j]) {
        							duplicateFlag = true;
        							break;
        						}
        					}
        				} else {
        					duplicateFlag = true;
        				}
        				if (duplicateFlag == true) {
        					answerarr[i] = duplicateRandom.nextInt(birdname.length);
        				}
        			}
        		}
        	} for (int i = 0; i < answerid.length; i++) {
        		// Copied to a final local so each click listener keeps its own slot index.
        		final int tempi = i;
        		final Button ansbttn = (Button) findViewById(answerid[i]);
        		ansbttn.setText(birdname[answerarr[i]]);
        		ansbttn.setOnClickListener(new View.OnClickListener() {		
        			@Override
        			public void onClick(View v) {
        				// Wrong button presses have no limit here, unlike the spinner; only the
        				// correct slot unlocks the bar.
        				if (tempi == corrans_loc) {
        					corranswer.setText(getResources().getString(R.string.correct_answer));
        					corranswer.setTextColor(0xff99cc00);
        					bttnbar.setVisibility(View.VISIBLE);
        					birdquestll.setVisibility(View.GONE);
        				} else {
        					corranswer.setText(getResources().getString(R.string.wrong_answer));
        					corranswer.setTextColor(0xffff4444);
        				}
        			}
        		});
        	}
        
        }
        
        registerReceiver(mReceiver, new IntentFilter("alarm_killed"));
        
    }

    /**
     * Shows the alarm's label, or the default from getLabelOrDefault; onNewIntent calls this again
     * when the alarm changes.
     */
    private void setTitle() {
        /* Set the title from the passed in alarm */
        String label = mAlarm.getLabelOrDefault(this);
        TextView title = (TextView) findViewById(R.id.alertTitle);
        title.setText(label);
    }

    /**
     * Protected, so a subclass may override which layout is inflated; it is inflated with no
     * parent.
     */
    protected View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.alarm_alert, null);
    }

    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        
        setContentView(inflateView(inflater));
        
        //This allows the clock to change styles.
        int face = 0;

        // face is fixed at 0, so the first entry of AlarmClock.CLOCKS is always inflated into
        // clockView.
        ViewGroup clockView = (ViewGroup) findViewById(R.id.clockView);
            inflater.inflate(AlarmClock.CLOCKS[face], clockView);
        View clock = findViewById(R.id.clock);
        if (clock instanceof android.widget.DigitalClock) {
            ((android.widget.DigitalClock) clock).animate();
        }       
            Button snooze = (Button) findViewById(R.id.snooze);
            // The snooze button takes the initial focus.
            snooze.requestFocus();
            snooze.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    snooze(); 
                }
            });
        /* dismiss button: close notification */
        findViewById(R.id.dismiss).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss(false);
                    }
                });
        // Set the title based on the alarm for accessibility.
        setTitle();
        
        AdRequest adRequest = new AdRequest.Builder().build();

		// The ad view is created and attached only once; later calls keep the existing one.
		if (adView == null) {
			// Create an ad.
			adView = new AdView(this);
			adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
			adView.setAdSize(AdSize.BANNER);

			// Add the AdView to the view hierarchy. The view will have no size
			// until the ad is loaded.
			RelativeLayout adLayout=(RelativeLayout) findViewById(R.id.adLayout);
			adLayout.addView(adView);

			// Start loading the ad in the background.
			adView.loadAd(adRequest);		
		}  
    }
    
    // Attempt to snooze this alert.
    private void snooze() {
        final String snooze =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("snooze_duration", DEFAULT_SNOOZE);
        int snoozeMinutes = Integer.parseInt(snooze);

        // Minutes become milliseconds: the default "10" gives 10 × 60 × 1000 = 600000 ms from now.
        final long snoozeTime = System.currentTimeMillis()
                + (1000 * 60 * snoozeMinutes);
        // Stores the snooze time for this alarm id before the notification is posted.
        Alarms.saveSnoozeAlert(AlarmAlert.this, mAlarm.id,
                snoozeTime);

        // Get the display time for the snooze and update the notification.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);

        // Append (snoozed) to the label.
        String label = mAlarm.getLabelOrDefault(this);
        label = getString(R.string.alarm_notify_snooze_label, label);

        // Notify the user that the alarm has been snoozed.
        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("cancel_snooze");
        cancelSnooze.putExtra("alarm_id", mAlarm.id);
        // The request code is the alarm id, so each alarm gets its own PendingIntent. The same
        // broadcast fires on tap and, through deleteIntent, when the notification is swiped away.
        PendingIntent broadcast =
                PendingIntent.getBroadcast(this, mAlarm.id, cancelSnooze, 0);
        NotificationManager nm = getNotificationManager();
        Notification n = new Notification(R.drawable.stat_notify_alarm,
                label, 0);
        n.setLatestEventInfo(this, label,
                getString(R.string.alarm_notify_snooze_text,
                        Alarms.formatTime(this, c)), broadcast);
        n.deleteIntent = broadcast;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posted under the alarm id, the same id that dismiss cancels.
        nm.notify(mAlarm.id, n);

        String displayTime = getString(R.string.alarm_alert_snooze_set,
                snoozeMinutes);
        Log.v(displayTime);
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();

        // Stop the alarm service.
        stopService(new Intent("com.normetia.birdalarmclock.free.ALARM_ALERT").setPackage(getPackageName()));

        finish();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Dismiss the alarm.
    private void dismiss(boolean killed) {
        if (!killed) {
            // If the service killed the alarm, the notification and the
            // service are left alone.
            NotificationManager nm = getNotificationManager();
            // Cancels whatever notification is posted under this alarm id, including a snooze
            // notice from snooze().
            nm.cancel(mAlarm.id);

            // Stop the alarm service.
            stopService(new Intent("com.normetia.birdalarmclock.free.ALARM_ALERT").setPackage(getPackageName()));
        }
        finish();
    }

    // Retrieve the alarm from the new intent
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the alarm, so the receiver, snooze and dismiss act on the new id; the quiz is
        // not rebuilt.
        mAlarm = intent.getParcelableExtra("intent.extra.alarm");

        setTitle();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);  	
    	// Leaving the foreground ends the Flurry session and also closes the alert, so a stopped
    	// alert does not stay in the background.
    	finish();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with registerReceiver in onCreate; the queued ad refresh is removed before the ad
    	// view is destroyed.
    	unregisterReceiver(mReceiver);
    	mHandler.removeCallbacks(updateAds);
    	adView.destroy();
    }

    /**
     * this is called when a key is pressed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Acting only on key up makes one press fire once. Down events are still consumed,
                // so these keys do not change the volume or reach the camera.
                if (up) {
                    // Snooze or dismiss the alarm when the user presses up.
                    switch (mVolumeBehavior) {
                        case 1:
                            snooze();
                            break;

                        case 2:
                            dismiss(false);
                            break;

                        default:
                            break;
                    }                    
                }
                handled = true;
                break;

            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }

        return handled;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// Starts the ad refresh loop; onPause removes it, so it runs only while the activity is
		// resumed.
		mHandler.postDelayed(updateAds, AlarmClock.adViewRefresh);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(updateAds);
		adView.pause();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_id));
	}    
}
