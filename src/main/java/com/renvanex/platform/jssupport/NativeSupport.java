/*
 * Static bridge between the Cocos2d-x JavaScript layer and Android services. All methods share one
 * stored Activity, so init must run before any other call; it stores the Activity and then starts
 * Firebase, whose push token arrives later by callback and is read back through getFirebaseToken.
 * The other methods read app and device data, keep a cached device id in the private
 * "native_support" preferences, open store, share, mail and clipboard actions, and forward game
 * events to AppsFlyer and Datafun. callJsFunction carries data the other way, into the JS function
 * window.nativeEvent.
 */
package com.renvanex.platform.jssupport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.renvanex.datafun.Datafun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupport {
	public static final String TAG = "NativeSupport";
	private static Activity activity;
	private static String token;
	private static Uri deepLink;

	/**
	 * The Activity must be stored before FirebaseInit runs, because initializeApp is given that
	 * field.
	 */
	public static void init(Activity activity) {
		NativeSupport.activity = activity;
		FirebaseInit();
	}

	public static void FirebaseInit() {
		FirebaseApp.initializeApp(activity);

		// The token is fetched asynchronously; until the listener fires, token stays null.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// On failure token keeps its previous value, so getFirebaseToken returns
						// "" if no fetch has ever succeeded.
						if(!task.isSuccessful()){
							return;
						}

						// Get new FCM registration token
						token = task.getResult();

						// Log
						Log.d(TAG,token);
					}
				});
	}

	public static String getFirebaseToken() {
		// Turns a missing token into "" so callers never get null, but the value is only a
		// placeholder until the Firebase callback sets a real token.
		if(token == null){
			token = "";
		}
		return token;
	}

	public static boolean isNetworkAvailable() {
		Context context = activity.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports no network both when the service is missing and when there is no active network.
		if (connectivity == null) {
			return false;
		}

		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		return null != networkInfo && networkInfo.isAvailable();
	}
	
	public static void  gotoRate() {

		Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			// Restricting the intent to the Play Store app's package means resolveActivity returns
			// null when that app is absent, which selects the web URL fallback; if neither
			// resolves, nothing opens.
			marketIntent.setPackage("com.android.vending");
			if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(marketIntent);
			} else {
				marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
				if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(marketIntent);
				}
			}

		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e(TAG,  "GoogleMarket Intent not found");
		}
	}

	public static String getClientVersion() {
		PackageManager packageManager = activity.getPackageManager();
		String clientVersion;
		try
		{
			// The integer versionCode is turned into a string, for example 57 becomes "57"; "100"
			// is returned only when the package lookup fails.
			clientVersion = "" + packageManager.getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			clientVersion = "100";
		}
		return clientVersion;
	}

	public static String getClientVersionName() {
		PackageManager packageManager = activity.getPackageManager();
		String clientVersionName;
		try {
			clientVersionName = packageManager.getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			clientVersionName = "0";
		}
		return clientVersionName;
	}

	public static String getDeviceId() {
		String deviceId = getPreferences(activity, "deviceId");
		// The first call computes the id through Datafun and stores it, so later calls return the
		// same stored value.
		if (deviceId == null) {
			deviceId = Datafun.getDeviceId(activity);
			savePreferences(activity, "deviceId", deviceId);
		}
		// Every call also sets the id as the AppLovin user identifier.
		AppLovinSdk.getInstance(activity).setUserIdentifier(deviceId);
		return deviceId;
	}

	public static void savePreferences(Context context, String key, String value) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("native_support", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// apply() queues the write asynchronously, and any exception is only printed.
			editor.putString(key, value).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("native_support", Context.MODE_PRIVATE);
		return preferences.getString(key, null);
	}

	public static String getLanguage() {
		String lan = "";
		Locale locale;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = LocaleList.getDefault().get(0);
			// Produces language and country joined by an underscore, for example "en_US"; a locale
			// with no country gives "en_".
			lan = locale.getLanguage() + "_" + locale.getCountry();

		} else {
			locale = Locale.getDefault();
			lan = locale.getLanguage() + "_" + locale.getCountry();
		}

		return lan;
	}


	public static void shareWithSys(final String text) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		sharingIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(sharingIntent, "share"));
	}

	public static void toEmail(final String to, final String title, String uid, String loginType) {
		Log.i("NativeSupoort", "uid = " + uid);
		// The three %s slots after the blank lines are filled, in order, with the device id, uid,
		// login type, version name, "android", OS release and device model.
		String bodyTemplate = "Feedback:\n\n\n\n********** DO NOT DELETE **********\nDevice id : %s\nUser id : %s\nLogin Type: %s\nVersion : %s\nPlatform : %s\nOS Version : %s\nDevice Model : %s\n***********************************";
		String typeAndroid = "android";
		// getDeviceId is called here, so sending mail also stores the id and sets the AppLovin
		// identifier when needed.
		final String body = String.format(bodyTemplate, getDeviceId(), uid, loginType, getClientVersionName(),
				typeAndroid, android.os.Build.VERSION.RELEASE, android.os.Build.MODEL);
		final String subject = title;

		Uri uri = Uri.parse("mailto:" + to);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}

	public static void copyToClip(final String text) {
		try {
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", text);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(activity, "Copy success", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onEvent(String event, String data) {
		Log.i(TAG, String.format("BaseSdk.onEvent(%s, %s)", event, data));
		appsFlyerEvent(event, data);

	}

	public static void onEvent(String event) {

	}

	public static void appsFlyerEvent(String event, String data) {
		// This check stands apart from the if/else chain below, so every event also reaches the
		// generic log at the end. For "clickAd_no_fill" with data {"type":"banner"}, three events
		// are logged: "clickAd_no_fill_banner", "clickAd_no_fill", and then "clickAd_no_fill" with
		// type=banner.
		if (event.equals("clickAd_no_fill")) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				// optString returns "" for a missing key, which would give the event name
				// "clickAd_no_fill_".
				String type = jsonObject.optString("type");
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "clickAd_no_fill_" + type, null);
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), event, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (event.equals("watch_video_success")) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				String type = jsonObject.optString("type");
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "ad_type_" + type, null);
				Map<String, Object> hashMap = new HashMap<>();
				hashMap.put("af_adrev_ad_type", "rewardVideo");
				AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "af_ad_view", hashMap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (event.equals("interstitial_event")) {
			Map<String, Object> hashMap = new HashMap<>();
			hashMap.put("af_adrev_ad_type", "interstitial");
			AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "af_ad_view", hashMap);

		}
		// Every event is logged here with its "type" value; if data is not valid JSON, only the
		// stack trace is printed and this log is skipped.
		try {
			JSONObject jsonObject = new JSONObject(data);
			String type = jsonObject.optString("type");
			Map<String, Object> hashMap = new HashMap<>();
			hashMap.put("type", type);
			AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), event, hashMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void datafunEvent(String event, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			Iterator<String> iterator = jsonObject.keys();
			Map<String, Object> map = new HashMap<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Copies each top-level JSON key and value unchanged, so nested objects stay as
				// JSON objects in the map.
				map.put(key, jsonObject.get(key));
			}
			Datafun.onEvent(event, null, map);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void goGooglePlay(String unused) {
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=com.tgeegames.idlecamp.construction&pid=game_hd&referrer=utm_source%3Dhomedefense"));
			marketIntent.setPackage("com.android.vending");
			// Same two-step lookup as gotoRate, but with a fixed package id and referrer instead
			// of this app's own package.
			if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(marketIntent);
			} else {
				marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tgeegames.idlecamp.construction&pid=game_hd&referrer=utm_source%3Dhomedefense"));
				if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(marketIntent);
				}
			}

		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e(TAG,  "GoogleMarket Intent not found");
		}
	}

	public static void callJsFunction(final String data) {
		// Escape so the data cannot break out of the JS string literal
		String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		final String script = String.format("window.%s('%s')", "nativeEvent", escaped);
		// The script is queued onto the Cocos2d-x GL thread instead of being run on the calling
		// thread.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(script);
			}
		});
	}

}
