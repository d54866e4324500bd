// Stand-in for the Unity engine's player class, which Unity itself hands the plug-ins on a phone.
// It holds only the two members the plug-ins use, and writes each message to the log as one line,
// where the example and the tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String LOG_TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + ": " + message);
    }
}
