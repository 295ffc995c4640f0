// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer class, which is not rebuilt here.
// The engine sets currentActivity to the game's activity; Android code in the game uses it as its Context.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * This stub never assigns the field, so it stays null until a test sets it.
     */
    public static Activity currentActivity;
}
