// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it logs what Unity
// would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.v("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
