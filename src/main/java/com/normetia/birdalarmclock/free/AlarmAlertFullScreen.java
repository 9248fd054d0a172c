/*
 * Full-screen alert that sets the picture for the current "pointer" bird as the background,
 * picking the landscape or portrait image from the screen's shape. It reads the pointer after
 * super.onCreate, so a randomized pick is already stored. Back presses do nothing.
 */
package com.normetia.birdalarmclock.free;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

public class AlarmAlertFullScreen extends AlarmAlert {

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SharedPreferences settings = getSharedPreferences("BirdAlarmClock", MODE_PRIVATE);
        LinearLayout alertll = (LinearLayout) this.findViewById(R.id.alertll);
        int mPosition = settings.getInt("pointer", 0);
        // An out-of-range pointer falls back to bird 0 before indexing the picture arrays.
        if (mPosition >= AlarmClock.PICS_POR.length || mPosition < 0) {
         	mPosition = 0;
      	}       
        
        int displayheight = getWindowManager().getDefaultDisplay().getHeight();
        int displaywidth = getWindowManager().getDefaultDisplay().getWidth();
        
        // Wider than tall counts as landscape; a square screen gets the portrait picture.
        if (displaywidth > displayheight) {
        	alertll.setBackgroundResource(AlarmClock.PICS_LAND[mPosition]);
        } else {
        	alertll.setBackgroundResource(AlarmClock.PICS_POR[mPosition]);
        }
    }

    //Disable Back button
    @Override public void onBackPressed() {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences settings = getSharedPreferences("BirdAlarmClock", MODE_PRIVATE);
        LinearLayout alertll = (LinearLayout) this.findViewById(R.id.alertll);
        int mPosition = settings.getInt("pointer", 0);
        if (mPosition >= AlarmClock.PICS_POR.length || mPosition < 0) {
         	mPosition = 0;
      	}
      	// Any other orientation value leaves the background unchanged.
      	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      		alertll.setBackgroundResource(AlarmClock.PICS_LAND[mPosition]);
      	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      		alertll.setBackgroundResource(AlarmClock.PICS_POR[mPosition]);
      	}
    }
    
}
