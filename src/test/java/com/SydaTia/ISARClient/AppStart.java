/*
 * Launches UnityActivity under Robolectric and grants its microphone request if one is pending. It
 * then calls StartNativeActivity with settings from system properties or their defaults, and
 * builds PlayerActivity from the intent that call recorded. It prints what the player read back,
 * and if a message property is set, it finishes the player and returns the result to
 * UnityActivity.
 */
package com.SydaTia.ISARClient;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Starts the app in Robolectric, its host here, doing Android's and the Unity scene's part
 * (see README). It is no test, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		// Sends Robolectric's log output to standard output, so Log calls from both activities
		// show during the run.
		ShadowLog.stream = System.out;
		UnityActivity unity = Robolectric.setupActivity(UnityActivity.class);
		// A request is pending only when UnityActivity asked for one at launch; if the microphone
		// is already granted there is none and dialog is null. Any pending request is answered as
		// granted.
		PermissionsRequest dialog = shadowOf(unity).getLastRequestedPermission();
		if (dialog != null) {
			unity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		}

		// The pose is a comma-separated list of floats, seven by default; each value is passed on
		// as given, and one that is not a number throws NumberFormatException.
		String[] pose = System.getProperty("anchorPose", "0,0,0,0,0,0,1").split(",");
		float[] anchorPose = new float[pose.length];
		for (int i = 0; i < pose.length; i++) anchorPose[i] = Float.parseFloat(pose[i]);
		// iceServers has no default, so it is null when unset; the null check before printing the
		// ICE servers covers that case.
		unity.StartNativeActivity(System.getProperty("ip", "127.0.0.1"), System.getProperty("port", "9999"),
				System.getProperty("colorSpace", "GL_SRGB8_ALPHA8"), System.getProperty("passthrough", "false"),
				System.getProperty("timeout", "10"), System.getProperty("latencyLogging", "false"), anchorPose,
				System.getProperty("deviceName", "Robolectric"), System.getProperty("bandwidth", "50000"),
				System.getProperty("codec", "IsarCodecType_AUTO"), System.getProperty("iceServers"));

		// Robolectric only records the started activity, so this replays its intent into a real
		// PlayerActivity.
		IntentForResult sent = shadowOf(unity).getNextStartedActivityForResult();
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, sent.intent).setup();
		PlayerActivity player = controller.get();
		System.out.println("The native side reads: server " + player.getServerIP() + ":" + player.getServerPort()
				+ ", color space " + player.getISARColorSpace() + ", timeout " + player.getDefaultConnectionTimeout()
				+ ", codec " + player.getCodecPreference() + ", bandwidth " + player.getBandwidth()
				+ ", recording granted " + player.isRecordingGranted() + ", passthrough " + player.isPassthroughEnabled()
				+ ", latency logging " + player.isLatencyLoggingEnabled() + ", device " + player.getDeviceName()
				+ ", anchor pose " + Arrays.toString(player.getAnchorPose()) + ", render size "
				+ player.getCustomRenderWidth() + "x" + player.getCustomRenderHeight() + ", package " + player.getPackageName());
		if (player.getIceServerList() != null) {
			for (PlayerActivity.IceServer server : player.getIceServerList()) {
				System.out.println("ICE server " + server.url + " (user " + server.username + ")");
			}
		}

		String message = System.getProperty("message");
		if (message != null) {
			player.finishPlayerActivity(message);
			// Returns the player's result code and intent to UnityActivity's onActivityResult, as
			// the system would when the player closes.
			shadowOf(unity).receiveResult(sent.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
			controller.pause().stop().destroy();
		}
	}
}
