package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which Unity brings at run time. It holds only the field that
 * the plug-in reads: the game's activity, set by the host before the plug-in is made.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
