/*
 * Builds the bird list's rows from the name array with the bird_row layout and checks the row
 * whose position equals the "pointer" value read once when the adapter is made.
 */
package com.normetia.birdalarmclock.free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * The bird list's rows: one per name, the bird stored under "pointer" checked.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {
    private int mPointer;

    public CustomArrayAdapter(Context context, String[] birdnames) {
        super(context, R.layout.bird_row, birdnames);
        // Read only here, so a later change to "pointer" shows only in an adapter created after
        // it.
        mPointer = context.getSharedPreferences("BirdAlarmClock", Context.MODE_PRIVATE).getInt("pointer", 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Set on every call because a recycled row may still carry the check from another
        // position.
        row.setChecked(position == mPointer);
        return row;
    }
}
