/*
 * A NativeActivity that loads the "isar-client" native library, copies connection settings from
 * the Intent that launched it into fields, and exposes them through public getters. Settings are
 * read in onCreate, and again in onNewIntent, and the JSON ICE server list is parsed into
 * IceServer objects each time. A low-latency Wi-Fi lock is held from onCreate until onDestroy.
 * finishPlayerActivity ends the activity with result code 2 and a "MESSAGE" extra, which
 * UnityActivity.onActivityResult forwards to Unity. A normal exit also finishes UnityActivity, but
 * an exit through finishPlayerActivity leaves it running so it can receive that message.
 */
package com.SydaTia.ISARClient;

import android.app.NativeActivity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends NativeActivity
{
	/**
	 * Same tag as UnityActivity.TAG, so both activities log under one tag.
	 */
	public static final String TAG = "IsarClient";

	/**
	 * These strings are the Intent extra keys; UnityActivity.StartNativeActivity writes its extras
	 * under the same constants, so a key changed here changes on both sides.
	 */
	public static String IP = "ISAR SERVER IP";
	public static String PORT = "ISAR SERVER PORT";
	public static String ColorSpaceString = "ISAR Color Space";
	public static String ConnectionTimeoutString = "Connection Timeout";
	public static String CodecPreferenceString = "CodecPreference";
	public static String BandwidthString = "Bandwidth";
	public static final String DeviceNameString = "Device Name";
	public static String RecordingGrantedString = "RecordingGranted";
	public static String PassthroughEnabledString = "PassthroughEnabled";
    public static String IsLatencyLoggingEnabledString = "IsLatencyLoggingEnabled";
	public static String AnchorPoseString = "AnchorPose";
	public static String JsonIceServerListString = "JsonIceServerList";
	public static String CustomRenderWidthString = "CustomRenderWidth";
	public static String CustomRenderHeightString = "CustomRenderHeight";

	/**
	 * getStringExtra returns null for a key the Intent lacks, so every field assigned in onCreate
	 * becomes null in that case, replacing the initial value written here.
	 */
	private String CustomRenderWidth = "";
	private String CustomRenderHeight = "";

    /**
     * Static, unlike the other settings, so every onCreate or onNewIntent overwrites the one value
     * shared by all instances.
     */
    public static String IsLatencyLoggingEnabled = "false";

	private WifiManager.WifiLock wifiLock;

	private String ISARServerIP = "192.168.1.1"; //placeholder, is overridden but if remains the same will attempt to connect to this IP
	private String ISARServerPort = "9999"; //placeholder, is overridden but if remains the same will attempt to connect to this port
	private String ISARColorSpace = "GL_SRGB8_ALPHA8"; //placeholder
	private String DefaultConnectionTimeout = "10"; //placeholder, is overridden by the value sent from unity
	private String ISARCodecPreference = "IsarCodecType_AUTO";
	/**
	 * getFloatArrayExtra replaces this array in onCreate, so its length is whatever the sender put
	 * in the Intent, or null if none was sent.
	 */
	private float[] AnchorPose = new float[7];
	private String ISARBandwidth = "50000";
	private String DeviceName;
	private String IsRecordingGranted = "false";
	private String IsPassthroughEnabled = "false";
	private String JsonIceServerList = "";
	private String ConnectionErrorMessage = "";
	/**
	 * Set only by finishPlayerActivity; onDestroy reads it to decide whether to finish
	 * UnityActivity as well.
	 */
	private boolean ConnectionError = false;

	/**
	 * Null before the first parse, and whenever the JSON extra is absent.
	 */
	private List<IceServer> IceServerList;

	/**
	 * One entry of the parsed ICE list; the fields are package-private and keep exactly the
	 * strings read from JSON.
	 */
	public static class IceServer {
        public IceServer(String url, String username, String credential) {
            this.url = url;
			this.username = username;
			this.credential = credential;
        }
		
		String url;
		String username;
		String credential;
	}

	/**
	 * Runs once, when the class is initialized, so the native library is loaded before any
	 * instance's onCreate.
	 */
	static 
	{
		System.loadLibrary("isar-client");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Player Activity OnCreate");
		Intent intent = getIntent();
		ISARServerIP = intent.getStringExtra(IP);
		ISARServerPort = intent.getStringExtra(PORT);
		ISARColorSpace = intent.getStringExtra(ColorSpaceString);
		DefaultConnectionTimeout = intent.getStringExtra(ConnectionTimeoutString);
		IsRecordingGranted = intent.getStringExtra(RecordingGrantedString);
		IsPassthroughEnabled = intent.getStringExtra(PassthroughEnabledString);
        IsLatencyLoggingEnabled = intent.getStringExtra(IsLatencyLoggingEnabledString);
		AnchorPose = intent.getFloatArrayExtra(AnchorPoseString);
		DeviceName = intent.getStringExtra(DeviceNameString);
		ISARBandwidth = intent.getStringExtra(BandwidthString);
		ISARCodecPreference = intent.getStringExtra(CodecPreferenceString); 
		JsonIceServerList = intent.getStringExtra(JsonIceServerListString); 
		CustomRenderWidth = intent.getStringExtra(CustomRenderWidthString);
		CustomRenderHeight = intent.getStringExtra(CustomRenderHeightString);

		Log.v(TAG, "ISARServerIP: " + ISARServerIP);
		Log.v(TAG, "ISARServerPort: " + ISARServerPort);
		Log.v(TAG, "ISARColorSpace: " + ISARColorSpace);
		Log.v(TAG, "DefaultConnectionTimeout: " + DefaultConnectionTimeout);
		Log.v(TAG, "IsRecordingGranted: " + IsRecordingGranted);
		Log.v(TAG, "IsPassthroughEnabled: " + IsPassthroughEnabled);
		Log.v(TAG, "Device Name is: " + DeviceName);
		Log.v(TAG, "ISARBandwidth is: " + ISARBandwidth);
		Log.v(TAG, "ISARCodecPreference is: " + ISARCodecPreference);
		// The ICE server list carries credentials, so only its presence is logged
		Log.v(TAG, "JsonIceServerList is set: " + (JsonIceServerList != null));
		Log.v(TAG, "CustomRenderWidth is: " + CustomRenderWidth);
		Log.v(TAG, "CustomRenderHeight is: " + CustomRenderHeight);

		// The lock stays held for the activity's whole lifetime and is released in onDestroy.
		WifiManager wifiManager = getSystemService(WifiManager.class);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "HololightStream.LowLatency.WifiLock");
		wifiLock.acquire();

		parseIceServerList();

		// NativeActivity loads and starts the native code in super.onCreate, so every field is set
		// and the ICE list parsed before the native side can call the getters.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent (intent);
		// This repeats the field extraction from onCreate, and parses the ICE server list again.
		ISARServerIP = intent.getStringExtra(IP);
		ISARServerPort = intent.getStringExtra(PORT);
		ISARColorSpace = intent.getStringExtra(ColorSpaceString);
		DefaultConnectionTimeout = intent.getStringExtra(ConnectionTimeoutString);
		IsRecordingGranted = intent.getStringExtra(RecordingGrantedString);
		IsPassthroughEnabled = intent.getStringExtra(PassthroughEnabledString);
        IsLatencyLoggingEnabled = intent.getStringExtra(IsLatencyLoggingEnabledString);
		AnchorPose = intent.getFloatArrayExtra(AnchorPoseString);
		DeviceName = intent.getStringExtra(DeviceNameString);
		ISARBandwidth = intent.getStringExtra(BandwidthString);
		ISARCodecPreference = intent.getStringExtra(CodecPreferenceString); 
		JsonIceServerList = intent.getStringExtra(JsonIceServerListString);
		CustomRenderWidth = intent.getStringExtra(CustomRenderWidthString);
		CustomRenderHeight = intent.getStringExtra(CustomRenderHeightString);

		Log.v(TAG, "ISARServerIP: " + ISARServerIP);
		Log.v(TAG, "ISARServerPort: " + ISARServerPort);
		Log.v(TAG, "ISARColorSpace: " + ISARColorSpace);
		Log.v(TAG, "DefaultConnectionTimeout: " + DefaultConnectionTimeout);
		Log.v(TAG, "IsRecordingGranted: " + IsRecordingGranted);
		Log.v(TAG, "IsPassthroughEnabled: " + IsPassthroughEnabled);
		Log.v(TAG, "Device Name is: " + DeviceName);
		Log.v(TAG, "ISARBandwidth is: " + ISARBandwidth);
		Log.v(TAG, "ISARCodecPreference is: " + ISARCodecPreference);
		Log.v(TAG, "CustomRenderWidth is: " + CustomRenderWidth);
		Log.v(TAG, "CustomRenderHeight is: " + CustomRenderHeight);

		// Reparsing makes getIceServerList reflect the new Intent's list, or null if it carries
		// none.
		parseIceServerList();
	}

	private void parseIceServerList() {
		// Reset first so a missing JSON extra yields null rather than leaving the previous
		// Intent's list.
		IceServerList = null;
		if (JsonIceServerList != null) {
			try {
				// The list exists before parsing starts, so a failure keeps the entries already
				// added: with three servers where the second lacks "Credential", getString throws
				// and the list holds only the first.
				IceServerList = new ArrayList<>();
				JSONObject listJson = new JSONObject(JsonIceServerList);
				// Expected shape is an object whose "IceServers" array holds objects with "Url",
				// "Username" and "Credential"; a missing key throws a JSONException, which the
				// catch below only prints.
				JSONArray serversJson = listJson.getJSONArray("IceServers");
				for(int i=0; i<serversJson.length(); i++) {
					JSONObject serverJson = serversJson.getJSONObject(i);
					IceServer iceServer = new IceServer(serverJson.getString("Url"), serverJson.getString("Username"), serverJson.getString("Credential"));
					IceServerList.add(iceServer);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected  void onStart() 	{
		super.onStart();
		Log.v(TAG, "Player Activity onStart");
	}

	@Override
	protected  void onResume()
	{
		super.onResume();
		Log.v(TAG, "Player Activity onResume");
	}
	
	@Override
	protected void onPause(){
		Log.v(TAG, "Player Activity onPause"); 
		super.onPause(); 
	}
	
	@Override
	protected void onStop() { 
		Log.v(TAG, "Player Activity onStop");
		super.onStop(); 
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "Player Activity onDestroy");
		// Releases the lock acquired in onCreate.
		wifiLock.release();

		// On a normal exit the Unity activity is closed too; after finishPlayerActivity it stays
		// alive to receive the result and pass the message to Unity.
		if(!ConnectionError) {
			Log.v(TAG, "unityActivityStaticInstance.finish()");
			UnityActivity.unityActivityStaticInstance.finish();
		}

		Log.v(TAG, "Player Activity super.onDestroy()");
		super.onDestroy();
	}

	public String getServerIP()
	{
		return ISARServerIP;
	}
	
	public String getServerPort()
	{
		return ISARServerPort;
	}
	
	public String getISARColorSpace()
	{
		return ISARColorSpace;
	}

	@Override
	public String getPackageName()
	{
		// Returns the static name UnityActivity.onCreate records, so it is null if UnityActivity
		// has not been created in this process.
		return UnityActivity.PACKAGE_NAME;
	}

	public String getDeviceName()
	{
		return DeviceName;
	}

	public void setDeviceName(String deviceName)
	{
		DeviceName = deviceName;
	}

	public String getDefaultConnectionTimeout()
	{
		return DefaultConnectionTimeout;
	}

	public String getCodecPreference()
	{
		return this.ISARCodecPreference;
	}

	public String getBandwidth()
	{
		return ISARBandwidth;
	}

	public String isRecordingGranted()
	{
		return IsRecordingGranted;
	}

	public String isPassthroughEnabled()
	{
		return IsPassthroughEnabled;
	}

	public float[] getAnchorPose()
	{
		return AnchorPose;
	}

    public String isLatencyLoggingEnabled() {
        return IsLatencyLoggingEnabled;
    }

	public List<IceServer> getIceServerList() {
		return IceServerList;
	}

	public String getCustomRenderWidth() {
		return CustomRenderWidth;
	}

	public String getCustomRenderHeight() {
		return CustomRenderHeight;
	}

	/**
	 * An empty message does nothing and a null one throws NullPointerException. Otherwise the
	 * result carries the text under "MESSAGE", and onDestroy sees ConnectionError and leaves
	 * UnityActivity running. UnityActivity.onActivityResult matches on its request code and
	 * ignores the result code 2.
	 */
	public void finishPlayerActivity(String message) {
		if(!message.isEmpty()) {
			Log.v(TAG, "sendErrorMessageToUnityActivity ---> "  + message);
			this.ConnectionError = true;
			this.ConnectionErrorMessage = message;

			Intent intent = new Intent();
			intent.putExtra("MESSAGE", message);
			setResult(2, intent);

			finish();
		}
	}
	 
	public void sendExceptionMessageToSentry (String errorMessage)
	{
		Log.v(TAG, "Sentry has been removed and deprecated in our usage");
	}
}
