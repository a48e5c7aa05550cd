/*
 * A Unity player activity that starts the session. On creation it stores itself and the package
 * name in static fields and asks for the RECORD_AUDIO permission if it is not yet granted.
 * StartNativeActivity packs the connection settings and the known permission outcome into Intent
 * extras and launches PlayerActivity for a result. When PlayerActivity returns a message,
 * onActivityResult passes it to the Unity object "StreamClientManager" after a one-second pause.
 * PlayerActivity uses the static instance to finish this activity when it exits normally.
 */
package com.SydaTia.ISARClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityActivity extends UnityPlayerActivity {
	public static final String TAG = "IsarClient";

	private String DeviceName;

	/**
	 * Assigned in onCreate; PlayerActivity.onDestroy calls finish on it.
	 */
	public static UnityActivity unityActivityStaticInstance = null;
	/**
	 * Read by handlePermissions; while true, the audio permission is requested on creation.
	 */
	public static boolean weWantAudioRecording = true;
	public static boolean weWantLatencyLogging = true;
	/**
	 * Read by PlayerActivity.getPackageName.
	 */
	public static String PACKAGE_NAME;

	private final int CLIENT_PERMISSIONS_REQUEST_CODE = 0;
	private final int CLIENT_WRITE_ACCESS_REQUEST_CODE = 1;
	/**
	 * Tags the RECORD_AUDIO request so onRequestPermissionsResult can match its answer.
	 */
	private final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1001;
	private final static int callSettingsRequestCode = 1;
	/**
	 * Tags the PlayerActivity launch; onActivityResult forwards a message only for this code.
	 */
	private final static int callActivityRequestCode = 2;

	private Boolean Has_User_Responded_To_Permissions_Dialog = false;
	private Boolean Should_Display_Settings_Permissions_Dialog = false;
	private Boolean Recording_Granted = false;
	private Boolean Write_Access_Granted = false;
	private Boolean User_Has_Been_Taken_To_Settings = true;
	private Boolean Have_Started_PlayerActivity = false;
	private Boolean Has_New_SDK_Behavior_For_Write = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q);	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the static reference is available as soon as the Unity
		// player starts.
		unityActivityStaticInstance = this;

		PACKAGE_NAME = getApplicationContext().getPackageName();

		Log.v(TAG, "Unity Activity OnCreate");
		super.onCreate(savedInstanceState);

		// The flag is set only in StartNativeActivity, so a freshly created instance always runs
		// the permission check here.
		if (!Have_Started_PlayerActivity) {
			handlePermissions();
		}
	}

	@Override
	protected  void onStart() 	{
		super.onStart();
		Log.v(TAG, "Unity Activity onStart");
	}

	@Override
	protected  void onResume()
	{
		Log.v(TAG, "Unity Activity onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.v(TAG, "Unity Activity onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "Unity Activity onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "Unity Activity onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.v(TAG, "Unity Activity onActivityResult called");

		// data is null when PlayerActivity finishes without setResult; a result from
		// finishPlayerActivity carries the "MESSAGE" extra.
		if(requestCode == callActivityRequestCode && data != null) {
			 Log.v(TAG, "Same request code is returned.");
			String message = data.getStringExtra("MESSAGE");
			sendErrorMessage(message);
		}
	}

	public void StartNativeActivity(String serverIP, String serverPORT, String colorSpace, String passthroughEnabled, String connectionTimeout, String isLatencyLoggingEnabled, float[] anchorPose, String deviceNameParam, String bandwidth, String codecPreference , String jsonIceServerList)
	{
		// From this point, a later onCreate of this instance would skip the permission request.
		Have_Started_PlayerActivity = true;
		
		Log.v(TAG, "Unity Activity StartApp");

		Log.v(TAG,"serverIP : " + serverIP);
		Log.v(TAG, "serverPORT : " + serverPORT);
		Log.v(TAG, "colorSpace : " + colorSpace);
		Log.v(TAG, "passthroughEnabled : " + passthroughEnabled);
		Log.v(TAG, "connectionTimeout : " + connectionTimeout);
		Log.v(TAG, "isLatencyLoggingEnabled : " + isLatencyLoggingEnabled);
		Log.v(TAG, "deviceName : " + deviceNameParam);
		Log.v(TAG, "bandwidth : " + bandwidth);
		Log.v(TAG, "codecPerference : " + codecPreference);

		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra(PlayerActivity.IP, serverIP);
		intent.putExtra(PlayerActivity.PORT, serverPORT);
		intent.putExtra(PlayerActivity.ColorSpaceString, colorSpace);
		intent.putExtra(PlayerActivity.ConnectionTimeoutString, connectionTimeout);
		// Sent from this activity's own state, not from a parameter, so if the permission dialog
		// is still unanswered the value is "false".
		intent.putExtra(PlayerActivity.RecordingGrantedString, Recording_Granted ? "true" : "false");
		intent.putExtra(PlayerActivity.PassthroughEnabledString, passthroughEnabled);
		intent.putExtra(PlayerActivity.IsLatencyLoggingEnabledString, isLatencyLoggingEnabled);
		intent.putExtra(PlayerActivity.AnchorPoseString, anchorPose);
		intent.putExtra(PlayerActivity.DeviceNameString, deviceNameParam);
		intent.putExtra(PlayerActivity.BandwidthString, bandwidth);
		intent.putExtra(PlayerActivity.CodecPreferenceString, codecPreference);
		intent.putExtra(PlayerActivity.JsonIceServerListString, jsonIceServerList);
		startActivityForResult(intent, callActivityRequestCode);
	}
	
	/**
	 * The 1000 ms pause runs on the calling thread. An interruption is only printed, and the
	 * message is still sent.
	 */
	public static void sendErrorMessage (String message)
	{
		// Wait a moment before passing the message on to Unity
		try {
            Thread.sleep(1000);
        } catch (InterruptedException exception) {
            System.err.format("InterruptedException : %s%n", exception);
        }

		// Calls the method "NativeMessageReceived" on the Unity GameObject "StreamClientManager",
		// with the message as its string argument.
		UnityPlayer.UnitySendMessage("StreamClientManager", "NativeMessageReceived", message);
		Log.v(TAG, "Unity Activity: sendErrorMessage(" + message + ")");
	}

	private void handlePermissions() {
		// Check if we want audio recording ability:
		if(weWantAudioRecording)
		{
			if(!Recording_Granted)
				requestRecordAudioPermissions();
		}
	}

	private void requestRecordAudioPermissions() {
         // If the permission is already granted the flag is set at once; otherwise the answer
         // arrives later in onRequestPermissionsResult.
         if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            Recording_Granted = true;
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    Log.d(TAG, "Audio recording permission granted.");
                    Recording_Granted = true;
                } else {
                    // Permission denied.
                    Log.d(TAG, "Audio recording permission denied.");
                    Recording_Granted = false;
                }
                break;
        }
    }

}
