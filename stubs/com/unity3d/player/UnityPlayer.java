/*
 * Messages are only logged at info level and never delivered.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity player, which is not rebuilt here: UnitySendMessage only logs the message
 * that the game object's method would receive.
 */
public class UnityPlayer {

	public static void UnitySendMessage(final String gameObject, final String methodName, final String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(\"" + message + "\")");
	}
}
