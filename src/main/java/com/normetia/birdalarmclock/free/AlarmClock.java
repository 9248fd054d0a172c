package com.normetia.birdalarmclock.free;

/**
 * The birds' sounds and pictures, in the order of birdname_arr, and the alarm screen's clock faces.
 */
public class AlarmClock {
    public static final int[] Sounds = {R.raw.robin, R.raw.bluejay, R.raw.goldfinch, R.raw.dove};
    public static final int[] PICS_POR = {R.drawable.robin_por, R.drawable.bluejay_por,
            R.drawable.goldfinch_por, R.drawable.dove_por};
    public static final int[] PICS_LAND = {R.drawable.robin_land, R.drawable.bluejay_land,
            R.drawable.goldfinch_land, R.drawable.dove_land};
    public static final int[] CLOCKS = {R.layout.digital_clock};
    /** How often a banner asks for a new ad, in ms. */
    public static final long adViewRefresh = 60 * 1000;
}
