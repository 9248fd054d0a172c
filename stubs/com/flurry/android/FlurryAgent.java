/*
 * Stand-in for the Flurry analytics agent. The analytics service is not rebuilt here: sessions are
 * taken and nothing is sent.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
