/*
 * A parcelable alarm record holding an id and an optional label; it is packed into intents under
 * "intent.extra.alarm" and rebuilt by CREATOR on the receiving side.
 */
package com.normetia.birdalarmclock.free;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An alarm, passed under "intent.extra.alarm".
 */
public class Alarm implements Parcelable {
    public final int id;
    public final String label;

    public Alarm(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Treats null and the empty string alike, so an alarm saved with "" still shows the app's
     * default label.
     */
    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeString(label);
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            // Reads id first and label second, the order writeToParcel wrote them; swapping either
            // side would misread the parcel.
            return new Alarm(p.readInt(), p.readString());
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
