// Stand-in for Unity's player, the engine that hosts the plug-in and is not here: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The game's activity; Unity sets it. */
	public static Activity currentActivity;

	/** Unity hands the text to the method of the named game object; here the message goes to the log. */
	public static void UnitySendMessage(String obj, String method, String msg)
	{
		Log.i("Unity", obj + "." + method + ": " + msg);
	}
}
