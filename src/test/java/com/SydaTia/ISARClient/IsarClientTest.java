/*
 * Tests under Robolectric how UnityActivity and PlayerActivity hand off to each other. They cover
 * the microphone request at launch, the intent that StartNativeActivity sends with request code 2,
 * and what PlayerActivity reads from it, including the parsed ICE servers. They also check how
 * error results and closing flow back to UnityActivity. Each test gets a fresh UnityActivity from
 * launch; start calls StartNativeActivity with fixed settings and returns the recorded intent, and
 * player builds a set-up PlayerActivity from that intent.
 */
package com.SydaTia.ISARClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsarClientTest {
	/**
	 * The anchor pose that start sends; the settings test compares it with the player's copy at
	 * zero tolerance.
	 */
	private static final float[] POSE = {1, 2, 3, 0, 0, 0, 1};
	/**
	 * Both entries carry Url, Username and Credential, so both survive parsing, unlike the
	 * three-entry list in iceServerListWithoutAListOrWithAMissingKey.
	 */
	private static final String TWO_SERVERS = "{\"IceServers\":[{\"Url\":\"stun:a\",\"Username\":\"ua\",\"Credential\":\"ca\"},"
			+ "{\"Url\":\"turn:b\",\"Username\":\"ub\",\"Credential\":\"cb\"}]}";

	private UnityActivity unity;

	@Before
	public void launch() {
		unity = Robolectric.setupActivity(UnityActivity.class);
	}

	/**
	 * Each call records one more started activity, and getNextStartedActivityForResult removes the
	 * oldest unread one, so each call must be read exactly once.
	 */
	private IntentForResult start(String ip, String iceServers) {
		unity.StartNativeActivity(ip, "9999", "GL_SRGB8_ALPHA8", "true", "10", "false", POSE, "Quest", "50000", "IsarCodecType_H264", iceServers);
		return shadowOf(unity).getNextStartedActivityForResult();
	}

	/**
	 * setup drives the player through create, start and resume, so it has read its intent and
	 * taken the Wi-Fi lock before the test looks.
	 */
	private ActivityController<PlayerActivity> player(String iceServers) {
		return Robolectric.buildActivity(PlayerActivity.class, start("127.0.0.1", iceServers).intent).setup();
	}

	/**
	 * Request code 1001 and RECORD_AUDIO match what UnityActivity asks for at launch; the answer
	 * comes back as the string extra RecordingGranted of the next intent.
	 */
	private String recordingGrantedAfter(int... grantResults) {
		unity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO}, grantResults);
		return start("127.0.0.1", null).intent.getStringExtra("RecordingGranted");
	}

	/**
	 * The lock sits in a private field read by reflection, so renaming wifiLock in PlayerActivity
	 * breaks these tests.
	 */
	private static WifiManager.WifiLock wifiLock(PlayerActivity player) {
		return ReflectionHelpers.getField(player, "wifiLock");
	}

	@Test
	public void launchRecordsItselfAndAsksForTheMicrophone() {
		assertSame(unity, UnityActivity.unityActivityStaticInstance);
		assertEquals("com.valdefen.isar_client", UnityActivity.PACKAGE_NAME);
		PermissionsRequest request = shadowOf(unity).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
		// Nothing was granted in this launch, so the extra is the string false, not null.
		assertEquals("false", start("127.0.0.1", null).intent.getStringExtra("RecordingGranted"));
	}

	@Test
	public void launchWithTheMicrophoneGrantedAsksNothingAndSendsTrue() {
		// The permission must be granted before a new UnityActivity is set up, because the check
		// runs at launch and the one made by launch has already asked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		unity = Robolectric.setupActivity(UnityActivity.class);
		assertNull(shadowOf(unity).getLastRequestedPermission());
		assertEquals("true", start("127.0.0.1", null).intent.getStringExtra("RecordingGranted"));
	}

	@Test
	public void microphoneAnswerIsSent() {
		// Each answer replaces the previous one, so a denial after a grant gives false. An empty
		// result array, which Android sends when the request is cancelled, also gives false.
		assertEquals("true", recordingGrantedAfter(PackageManager.PERMISSION_GRANTED));
		assertEquals("false", recordingGrantedAfter(PackageManager.PERMISSION_DENIED));
		assertEquals("true", recordingGrantedAfter(PackageManager.PERMISSION_GRANTED));
		assertEquals("false", recordingGrantedAfter());
	}

	@Test
	public void startNativeActivityStartsThePlayerForResult() {
		IntentForResult sent = start("127.0.0.5", TWO_SERVERS);
		assertEquals(2, sent.requestCode);
		assertEquals(PlayerActivity.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals("127.0.0.5", sent.intent.getStringExtra(PlayerActivity.IP));
	}

	@Test
	public void playerReadsTheSettingsHoldsTheWifiLockAndParsesTheIceServers() {
		PlayerActivity player = player(TWO_SERVERS).get();
		assertEquals("127.0.0.1", player.getServerIP());
		assertEquals("9999", player.getServerPort());
		assertEquals("GL_SRGB8_ALPHA8", player.getISARColorSpace());
		assertEquals("10", player.getDefaultConnectionTimeout());
		assertEquals("IsarCodecType_H264", player.getCodecPreference());
		assertEquals("50000", player.getBandwidth());
		// The microphone was never granted to this test's UnityActivity, so the player sees false.
		assertEquals("false", player.isRecordingGranted());
		assertEquals("true", player.isPassthroughEnabled());
		assertEquals("false", player.isLatencyLoggingEnabled());
		assertArrayEquals(POSE, player.getAnchorPose(), 0);
		assertEquals("Quest", player.getDeviceName());
		assertEquals("com.valdefen.isar_client", player.getPackageName());
		assertTrue(wifiLock(player).isHeld());

		List<PlayerActivity.IceServer> servers = player.getIceServerList();
		assertEquals(2, servers.size());
		assertEquals("stun:a", servers.get(0).url);
		assertEquals("ua", servers.get(0).username);
		assertEquals("ca", servers.get(0).credential);
		assertEquals("turn:b", servers.get(1).url);
	}

	@Test
	public void iceServerListWithoutAListOrWithAMissingKey() {
		// With no ICE JSON the list is null, not empty.
		assertNull(player(null).get().getIceServerList());

		// The second entry lacks Credential, and the complete third entry is dropped as well,
		// leaving one entry. So parsing stops at the first entry with a missing key rather than
		// skipping that entry.
		List<PlayerActivity.IceServer> servers = player("{\"IceServers\":[{\"Url\":\"stun:a\",\"Username\":\"ua\",\"Credential\":\"ca\"},"
				+ "{\"Url\":\"turn:b\",\"Username\":\"ub\"},{\"Url\":\"turn:c\",\"Username\":\"uc\",\"Credential\":\"cc\"}]}").get().getIceServerList();
		assertEquals(1, servers.size());
		assertEquals("stun:a", servers.get(0).url);
	}

	@Test
	public void newIntentReplacesTheSettingsAndTheIceServers() {
		// The player starts with an empty IceServers array. Each newIntent must then reread every
		// setting, and a null JSON resets the list to null.
		ActivityController<PlayerActivity> controller = player("{\"IceServers\":[]}");
		controller.newIntent(start("127.0.0.2", TWO_SERVERS).intent);
		assertEquals("127.0.0.2", controller.get().getServerIP());
		assertEquals(2, controller.get().getIceServerList().size());
		controller.newIntent(start("127.0.0.3", null).intent);
		assertEquals("127.0.0.3", controller.get().getServerIP());
		assertNull(controller.get().getIceServerList());
	}

	@Test
	public void finishPlayerActivityReturnsAnErrorAndIgnoresAnEmptyMessage() {
		PlayerActivity player = player(null).get();
		// An empty message neither finishes the player nor sets a result.
		player.finishPlayerActivity("");
		assertFalse(player.isFinishing());

		player.finishPlayerActivity("Connection timed out");
		assertTrue(player.isFinishing());
		// Result code 2 marks the error, and the text is sent in the MESSAGE extra.
		assertEquals(2, shadowOf(player).getResultCode());
		assertEquals("Connection timed out", shadowOf(player).getResultIntent().getStringExtra("MESSAGE"));
	}

	@Test
	public void unityGetsTheErrorOfAResultWithData() {
		Intent sent = start("127.0.0.1", null).intent;
		// A result with code 0 and no intent forwards nothing to Unity, so the UnityPlayer log
		// stays empty.
		shadowOf(unity).receiveResult(sent, 0, null);
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

		shadowOf(unity).receiveResult(sent, 2, new Intent().putExtra("MESSAGE", "Connection timed out"));
		// Messages forwarded to Unity appear as log lines under the tag UnityPlayer; this one goes
		// to the object StreamClientManager and its method NativeMessageReceived.
		assertEquals("UnitySendMessage(StreamClientManager, NativeMessageReceived, Connection timed out)",
				ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
	}

	@Test
	public void closeFinishesUnityUnlessThePlayerClosedOnAnError() {
		// A player destroyed after an error leaves UnityActivity running, while a plain close with
		// no message finishes UnityActivity too; both release the Wi-Fi lock.
		ActivityController<PlayerActivity> failed = player(null);
		failed.get().finishPlayerActivity("Connection timed out");
		failed.pause().stop().destroy();
		assertFalse(wifiLock(failed.get()).isHeld());
		assertFalse(unity.isFinishing());

		ActivityController<PlayerActivity> closed = player(null);
		closed.pause().stop().destroy();
		assertFalse(wifiLock(closed.get()).isHeld());
		assertTrue(unity.isFinishing());
	}

	@Test
	public void sentryReportingIsGone() {
		// The call only logs a fixed text under the tag IsarClient, and the test matches that
		// exact text.
		player(null).get().sendExceptionMessageToSentry("crash");
		assertTrue(ShadowLog.getLogsForTag("IsarClient").stream()
				.anyMatch(log -> log.msg.equals("Sentry has been removed and deprecated in our usage")));
	}
}
