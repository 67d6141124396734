// Stand-in for Unity's UnityPlayer: Unity is the host that loads this plug-in and is not rebuilt here.
// It holds the activity Unity would run and prints each message Unity would receive, one line each.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
