/*
 * Stand-in for Crashlytics Answers, an analytics service that can't be had here: a plain stand-in
 * that needs no set-up and only writes each event to logcat.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event.attributes);
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share " + event.attributes);
    }
}
