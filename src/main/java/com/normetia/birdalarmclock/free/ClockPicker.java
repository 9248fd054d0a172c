/*
 * Lists the birds; tapping one opens a dialog with its picture and description and buttons to open
 * a web page, play its sound or set it as the alarm bird. Setting stores the index under the
 * "pointer" preference that the alert screen reads. One MediaPlayer field on the activity is
 * shared with the dialog, and stop() releases it before each new sample, when the web page opens,
 * on back and in onStop. A banner ad is added once and reloaded on a timer while the activity is
 * resumed.
 */
package com.normetia.birdalarmclock.free;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class ClockPicker extends SherlockFragmentActivity {
	
	private ListView mBirdList;
	/**
	 * Player for the current sample, or null when nothing plays; only stop() and the error
	 * listener release it.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Bundle key for the tapped list position; the dialog reads it through the activity.
	 */
	private String posBun = "position_pointer";
	private BirdDialog newDialog;
	private AdView adView;
	private String adId = "";
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate (Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.birdselect);
		
		updateLayout();
		
		mBirdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showBirdDialog(position);
		        }
		});
		
		AdRequest adRequest = new AdRequest.Builder().build();

			// adView starts null, so the banner is built and attached once.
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

	@Override
    public void onStop() {
       super.onStop();
       // Silences any sample once the screen is no longer visible.
       stop();
    }
    
	
	/**
	 * Rebuilds the adapter from birdname_arr; the set button calls this again after saving the
	 * pointer.
	 */
	private void updateLayout() {
		
		mBirdList = (ListView) findViewById(R.id.bird_list);	
		CustomArrayAdapter adapter = new CustomArrayAdapter(
				this, 
				getResources().getStringArray(R.array.birdname_arr));
		mBirdList.setAdapter(adapter);
    	mBirdList.setVerticalScrollBarEnabled(true);
		
	}	
	
    private void showBirdDialog(int position) {
        FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("birdPicker");

        // Any dialog already shown under the same tag is removed, so only one is open.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        newDialog = new BirdDialog();
        // The position goes in the arguments bundle, which the fragment keeps if it is re-created.
        Bundle birdBundle = new Bundle();
      	birdBundle.putInt(posBun, position);
       	newDialog.setArguments(birdBundle);
        newDialog.setCancelable(true);
        newDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        newDialog.show(getSupportFragmentManager(), "birdPicker");
    }
	
    
    /**
     * Static so the fragment manager can re-create it after rotation; it reaches the activity's
     * player, list and updateLayout through getActivity().
     */
	public static class BirdDialog extends DialogFragment  {

        @Override
       	public void onCreate(Bundle savedInstanceState) {
       		super.onCreate(savedInstanceState);
       	}
        
        @Override 
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	View view = inflater.inflate(R.layout.diagfragment_layout, container);
        	final ClockPicker picker = (ClockPicker) getActivity();
        	// Defaults to 0 if the argument is missing. pos indexes the picture, name,
        	// description, URL and sound arrays, so these must share one order.
        	final int pos = getArguments().getInt(picker.posBun, 0); // int value default 0
        	ImageView birdPic = (ImageView) view.findViewById(R.id.birdpic);
        	TextView birdName = (TextView) view.findViewById(R.id.birdnametop);
        	TextView birdDesc = (TextView) view.findViewById(R.id.birddesc);
        	Button moreBttn = (Button) view.findViewById(R.id.learnmore);
        	Button sampleBttn = (Button) view.findViewById(R.id.samplebttn);
        	Button setBttn = (Button) view.findViewById(R.id.setbttn);
        	
        	final String[] birdnamearr = 
        			getResources().getStringArray(R.array.birdname_arr);
        	String[] birddescarr = 
        			getResources().getStringArray(R.array.birddesc_arr);
        	final String[] birdurlarr = 
        			getResources().getStringArray(R.array.birdurl);
        	
        	birdPic.setImageResource(AlarmClock.PICS_LAND[pos]);
        	birdName.setText(birdnamearr[pos]);
        	birdDesc.setText(birddescarr[pos]);

        	moreBttn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	picker.stop();
                	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(birdurlarr[pos]));
                	startActivity(intent);
                }         
        	});
        	
        	sampleBttn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Any sample still playing is released before a new player is made, so taps do
                	// not overlap.
                	picker.stop();
                	picker.mMediaPlayer = new MediaPlayer();
					picker.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					    // On error the player is released and the shared field cleared, so stop()
					    // does not touch it again; returning true marks the error as handled.
					    public boolean onError(MediaPlayer mp, int what, int
					            extra) {
					        Log.e("Error occurred while playing audio.");
					        mp.stop();
					        mp.release();
					        picker.mMediaPlayer = null;
					        return true;
					    }
					});
					try {
						picker.setDataSourceFromResource(getResources(), picker.mMediaPlayer, 
							AlarmClock.Sounds[pos]);
						picker.startAlarm(picker.mMediaPlayer);
					} catch (Exception e) {
						Log.v("Cannot Play Alarm");
					}
                }
        	});

        	setBttn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        // commit writes synchronously, so the pointer is stored before the list is
                        // rebuilt.
                        SharedPreferences.Editor ed = picker.getSharedPreferences("BirdAlarmClock", MODE_PRIVATE).edit();
                        ed.putInt("pointer", pos);
                        ed.commit();
                        picker.stop();
                        // The scroll state is saved around the adapter rebuild, so the list stays
                        // where it was.
                        Parcelable state = picker.mBirdList.onSaveInstanceState();
            			picker.updateLayout();
                        picker.mBirdList.onRestoreInstanceState(state);      	 
                	    dismiss();
                }         
        	});	
        	
        	getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returns false, so the dialog's own back handling still runs after the sound
					// is stopped.
					if (keyCode == KeyEvent.KEYCODE_BACK){
						picker.stop();
                    	dismiss();
					}
					return false;
				}
        	});
        	return view;
        }
	}
	
	/**
	 * Raw resources sit inside the package file, so the player gets the descriptor with the
	 * sample's start offset and length, and the descriptor is closed once handed over. If it is
	 * null, no source is set and the later prepare fails into the caller's catch.
	 */
	private void setDataSourceFromResource(Resources resources,
            MediaPlayer player, int res) throws java.io.IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
       }
    }

	//Plays the loaded sound on the alarm stream.
    private void startAlarm(MediaPlayer player)
            throws java.io.IOException, IllegalArgumentException,
                   IllegalStateException {
        // The stream type must be set before prepare. prepare is synchronous, so playback starts
        // as soon as it returns.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.prepare();
        player.start();
    }
    
    /**
     * Does nothing when no player exists, and clears the field so a repeated call is a no-op.
     */
    public void stop() {
    	if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
    }
    /**
     * Reloads the banner and posts itself again after AlarmClock.adViewRefresh ms; onResume starts
     * it, and onPause and onDestroy remove it.
     */
    private Runnable updateAds = new Runnable() {
    	public void run() {
    		adView.loadAd(new AdRequest.Builder().build());
   		 	mHandler.postDelayed(updateAds, AlarmClock.adViewRefresh);
    	}
    };

    @Override
    protected void onResume() {
    	super.onResume();
    	adView.resume();
    	mHandler.postDelayed(updateAds, AlarmClock.adViewRefresh);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(updateAds);
		adView.pause();
	}
        
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mHandler.removeCallbacks(updateAds);
    	adView.destroy();
    }
}
