package com.tapfortap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.apache.http.util.EntityUtils;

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
	
	private static String androidId;
    private static String telephonyId;
	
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
				// Encoded as UTF-8, like ad/fill.
				httpPost.setEntity(new UrlEncodedFormEntity(loadParams, "UTF-8"));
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
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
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
		deviceInfo.add(new BasicNameValuePair("device[id]", 				getAndroidId(activity)));
		deviceInfo.add(new BasicNameValuePair("device[androidId]", 			getTelephonyId(activity)));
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
	private static String getAndroidId(Activity activity) {
		if (androidId == null) {
			androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}
	
	/**
	 * device[androidId] holds the telephony device id. Both a real id and "" are cached. A null
	 * result is stored as null and read again on the next call.
	 */
	private static String getTelephonyId(Activity activity) {
		if (telephonyId == null) {
			// Falls back to an empty id when the telephony id can't be read
			try {
				TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyId = tm.getDeviceId();
			} catch (Exception e) {
				telephonyId = "";
			}
		}
		return telephonyId;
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
		// Formatted to two decimals, so a density of 2.0 gives "2.00" in every locale.
		return String.format(Locale.US, "%1.2f", dm.density);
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
	// ================================================================
	// Initialization, shared by Banner, BannerAd and the full screen ads

	public interface InitializationListener {
		void onSuccess(boolean isConfigured);
		void onFail(String message, Throwable throwable);
	}

	private static String apiKey;
	/**
	 * The application context of the last initialize. A new one means a new process, which has
	 * neither checked in nor been paused yet.
	 */
	private static Context applicationContext;
	private static boolean checkedIn = false;
	private static boolean disabled = false;
	private static boolean testMode = false;

	/**
	 * Keeps the API key and checks in; the result is only logged.
	 */
	public static void initialize(Context context, String apiKey) {
		TapForTap.apiKey = apiKey;
		initialize(context, new InitializationListener() {
			public void onSuccess(boolean isConfigured) {
				TapForTapLog.d(TAG, "Initialized.");
			}

			public void onFail(String message, Throwable throwable) {
				TapForTapLog.e(TAG, "Failed to initialize: " + message, throwable);
			}
		});
	}

	/**
	 * Called before every ad request. Checks in once per process; after that the listener
	 * succeeds at once.
	 */
	static void initialize(Context context, final InitializationListener listener) {
		Context appContext = context.getApplicationContext();
		if (appContext != applicationContext) {
			applicationContext = appContext;
			checkedIn = false;
			disabled = false;
			DeviceInfo.initialize(appContext);
			IdInfo.initialize(appContext);
			AssetManager.initialize(appContext.getCacheDir());
			// A folder of its own, so that pruning the images never deletes the assets.
			DiskCache.initialize(new File(appContext.getCacheDir(), "tapfortap-images"));
			testMode = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}

		if (apiKey == null || apiKey.length() == 0) {
			listener.onFail("Cannot initialize without a Tap for Tap API key.", null);
			return;
		}
		if (checkedIn) {
			listener.onSuccess(false);
			return;
		}
		InitializationRequest.start(new InitializationListener() {
			public void onSuccess(boolean isConfigured) {
				checkedIn = true;
				listener.onSuccess(isConfigured);
			}

			public void onFail(String message, Throwable throwable) {
				listener.onFail(message, throwable);
			}
		});
	}

	static String getApiKey() {
		return apiKey;
	}

	static boolean isDisabled() {
		return disabled;
	}

	/**
	 * Set when check-in answers that this key is paused: every later request then fails.
	 */
	static void disableTapForTap() {
		disabled = true;
	}

	static boolean isInTestMode() {
		return testMode;
	}

	// ================================================================
	// User data, sent with every v2 API request (UserInfo)

	/**
	 * NONE is sent as an empty gender value.
	 */
	public static enum Gender {NONE, MALE, FEMALE}

	private static int yearOfBirth = 0;
	private static Gender gender = Gender.NONE;
	private static Location location = null;
	private static String userAccountId = null;

	static String getYearOfBirthString() {
		// Zero or negative years, including those produced by setAge, are sent as empty.
		return (yearOfBirth > 0) ? "" + yearOfBirth : "";
	}	

	static String getGenderString() {
		if(gender == Gender.MALE)
			return "m";
		else if(gender == Gender.FEMALE)
			return "f";
		else
			return "";
	}

	static String getLocationString() {
		if(location != null)
			return String.format(Locale.US, "%1.9f,%1.9f", location.getLatitude(),location.getLongitude());
		else
			return "";
	}	
	
	static String getUserAccountIdString() {
		return (userAccountId == null) ? "" : userAccountId;
	}

	private static int thisYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
	
	/** Gets the age of the end user, or returns 0 if not set. */
	public static int getAge() {
		// Uses the year difference only, ignoring the birthday within the year.
		if(yearOfBirth > 0) return thisYear() - yearOfBirth;
		return 0;
	}
	
	/** Sets the age of the end user, takes precedence over any setYearOfBirth calls. */
	public static void setAge(int age) {
		// Both setAge and setYearOfBirth write yearOfBirth, so whichever is called last wins. An
		// age of thisYear() or more leaves yearOfBirth at 0 or below, which counts as unset.
		yearOfBirth = thisYear() - age;
	}
	
	/** Sets the year of birth of the end user. */
	public static void setYearOfBirth(int yob) {
		yearOfBirth = yob;
	}

	/** Gets the gender of the end user. */
	public static Gender getGender() {
		return TapForTap.gender;
	}

	/** Sets the gender of the end user. */
	public static void setGender(Gender g) {
		TapForTap.gender = g;
	}
	
	/** Gets the location of the end user. */
	public static Location getLocation() {
		return TapForTap.location;
	}
	
	/** Sets the location of the end user. */
	public static void setLocation(Location l) {
		TapForTap.location = l;
	}

	/** Sets the user ID or account ID of the end user. */
	public static void setUserAccountId(String id) {
		TapForTap.userAccountId = id;
	}
}
