package com.tapfortap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TapForTap {
	
	private static final String TAG = "com.tapfortap.TapForTap";
	
	private static final String DOMAIN = "api.adserver.example";
	private static final String PORT = "443";
	
	public static String urlFor(String path) {
		return "https://" + DOMAIN + ":" + PORT + "/v1/" + path;
	}
	
	private static String defaultAppId;
	/**
	 * Set by checkIn and setActivity, and read by getDeviceInfo() and CheckInTask.
	 */
	private static Activity activity;
	
	private static String deviceId;
    private static String androidId;
	
	/**
	 * Uses the default app id. If that is null, check-in only logs an error, but the activity is
	 * still stored.
	 */
	public static void checkIn(Activity activity) {
		checkIn(activity, defaultAppId);
	}
		
	public static void checkIn(Activity activity, final String appId) {
		// Stored before validation, so the no-argument getDeviceInfo() works even when check-in is
		// skipped.
		TapForTap.activity = activity;
		
		// Validate app id
		if (appId == null) {
			Log.e(TAG, "Cannot check in without a Tap for Tap app ID.");
			return;
		}
		
		// Check in, if not already cached
		SharedPreferences prefs = activity.getSharedPreferences("tapfortap", Context.MODE_PRIVATE);
		boolean hasCheckedIn = prefs.getBoolean("has-checked-in", false);
		Log.d(TAG, "has checked in? " + hasCheckedIn);
		if (!hasCheckedIn) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Device info is collected here on the UI thread and passed to the task as a
					// plain Object parameter.
					new CheckInTask().execute(appId, getDeviceInfo());
				}});
		}
	}
	
	/**
	 * Returns "ok" only when the status line contains 200 and the body is exactly "ok". Every
	 * other outcome returns "fail".
	 */
	private static class CheckInTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String appId = (String) params[0];
			@SuppressWarnings("unchecked")
			List<NameValuePair> deviceInfo = (List<NameValuePair>) params[1];
			List<NameValuePair> loadParams = new ArrayList<NameValuePair>();
			String results = "fail";
			loadParams.add(new BasicNameValuePair("app_id", appId));
			loadParams.addAll(deviceInfo);
			
			// Make HTTP request
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlFor("check-in"));
			HttpResponse response = null;
			try {
				// No charset is given, so the form is encoded with HttpClient's default of
				// ISO-8859-1, unlike the UTF-8 used by ad/fill.
				httpPost.setEntity(new UrlEncodedFormEntity(loadParams));
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Failed to check in.", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed to check in.", e);
			}
			if (response != null && response.getStatusLine().toString().contains("200")) {
				try {
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					response.getEntity().writeTo(ostream);
					String body = ostream.toString("UTF-8");
					if (body.equals("ok")) {
						results = "ok";
					} else {
						Log.e(TAG, "Failed to check in: " + body);
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Failed to check in.", e);
				} catch (IOException e) {
					Log.e(TAG, "Failed to check in.", e);
				}
			} else if (response == null){
				Log.e(TAG, "Failed to check in.");
			} else {
				try {
					String body = response.getEntity().getContent().toString();
					Log.e(TAG, "Failed to check in: " + body);
				} catch (IOException exc) {
					Log.e(TAG, "Failed to check in.");
				}
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only cache a successful check-in so a failed one is retried later
			if (!"ok".equals(result)) {
				return;
			}
			// Runs on the UI thread, and uses the activity stored by checkIn or setActivity.
			SharedPreferences.Editor editor = activity.getSharedPreferences("tapfortap", Context.MODE_PRIVATE).edit();
			editor.putBoolean("has-checked-in", true);
			editor.commit();
			Log.d(TAG, "has checked in");
		}
	}

	// ================================================================
	// Device info
	
	public static List<NameValuePair> getDeviceInfo() {
		return getDeviceInfo(activity);
	}
	
	public static List<NameValuePair> getDeviceInfo(Activity activity) {
		Locale locale = Locale.getDefault();
		List<NameValuePair> deviceInfo = new ArrayList<NameValuePair>();
		deviceInfo.add(new BasicNameValuePair("device[id]", 				getDeviceId(activity)));
		deviceInfo.add(new BasicNameValuePair("device[androidId]", 			getAndroidId(activity)));
		deviceInfo.add(new BasicNameValuePair("device[model]", 				Build.MODEL));
		deviceInfo.add(new BasicNameValuePair("device[system]", 			"Android"));
		deviceInfo.add(new BasicNameValuePair("device[version]", 			Build.VERSION.RELEASE));
		deviceInfo.add(new BasicNameValuePair("device[class]", 				getDeviceClass(activity)));
		deviceInfo.add(new BasicNameValuePair("device[resolution]", 		getDeviceResolution(activity)));
		deviceInfo.add(new BasicNameValuePair("device[screenScale]", 		getDeviceScreenScale(activity)));
		deviceInfo.add(new BasicNameValuePair("device[country]", 			locale.getCountry()));
		deviceInfo.add(new BasicNameValuePair("device[language]", 			locale.getLanguage()));
		deviceInfo.add(new BasicNameValuePair("device[timezone]", 			TimeZone.getDefault().getDisplayName(locale)));
		return deviceInfo;
	}
	
	/**
	 * device[id] holds Settings.Secure.ANDROID_ID. It is read once and cached for the process.
	 */
	private static String getDeviceId(Activity activity) {
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
	
	/**
	 * device[androidId] holds the telephony device id. Both a real id and "" are cached. A null
	 * result is stored as null and read again on the next call.
	 */
	private static String getAndroidId(Activity activity) {
		if (androidId == null) {
			// Falls back to an empty id when the telephony id can't be read
			try {
				TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				androidId = tm.getDeviceId();
			} catch (Exception e) {
				androidId = "";
			}
		}
		return androidId;
	}
	
	private static String getDeviceClass(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		
		// Any device with the telephony feature reports "phone", whatever its size.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return "phone";
		}
		return "tablet";
	}
	
	private static String getDeviceResolution(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example "1080x1920", taken from the default display.
		return dm.widthPixels + "x" + dm.heightPixels;
	}
	
	private static String getDeviceScreenScale(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Formatted to two decimals, so a density of 2.0 gives "2.00".
		return String.format("%1.2f", dm.density);
	}

	// ================================================================
	// Getters and setters
	
	public static String getDefaultAppId() {
		return defaultAppId;
	}

	public static void setDefaultAppId(String defaultAppId) {
		TapForTap.defaultAppId = defaultAppId;
	}
	
	public static void setActivity(Activity activity) {
		TapForTap.activity = activity;
	}
}
