// Stand-in for the Zeus analytics SDK: each event it gets is written to the Android log under tag
// "ZeusAnalytics".
package com.zeus.analytics.api;

import android.util.Log;

import java.util.Map;

public class ZeusAnalytics {
    public static final String TAG = "ZeusAnalytics";
    private static final ZeusAnalytics instance = new ZeusAnalytics();

    public static ZeusAnalytics getInstance() {
        return instance;
    }

    public void customEvent(String eventId, Map<String, String> params) {
        Log.i(TAG, "customEvent " + eventId + " " + params);
    }

    public void onUserLv(int level) {
        Log.i(TAG, "onUserLv " + level);
    }

    public void onLevelStart(String level, String source) {
        Log.i(TAG, "onLevelStart " + level + " " + source);
    }

    public void onLevelGiveUp(String level) {
        Log.i(TAG, "onLevelGiveUp " + level);
    }

    public void onLevelFailed(String level) {
        Log.i(TAG, "onLevelFailed " + level);
    }

    public void onUnlockLevel(String level) {
        Log.i(TAG, "onUnlockLevel " + level);
    }
}
