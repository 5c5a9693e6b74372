// Stand-in for the Unity engine's bridge to the game: each message is written to the Android log
// under tag "Unity", so that a run can read what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
