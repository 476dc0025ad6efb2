// Stand-in for Unity's player, the host that loads this plug-in; Unity itself is not rebuilt.
// It holds only what the plug-in uses, and logs each message that the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + object + ", " + method + ", " + message + ")");
    }
}
