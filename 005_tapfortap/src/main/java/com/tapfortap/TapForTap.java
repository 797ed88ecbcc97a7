/*
 * Static entry point that holds SDK-wide state: context, API key, initialization flags, user
 * targeting values and cached device properties. initialize checks the key, creates the
 * AssetManager and posts one check-in RequestTask on the main looper; that request's listener sets
 * the initialized flag and may set earningPaused, which RequestTask reads. urlFor and
 * getDeviceInfo give RequestTask its endpoint and device parameters, and showHTMLWebActivity
 * starts TapForTapActivity with an asset layout chosen by name plus JSON parameters. notify shows
 * a dialog only for an Activity and logs otherwise.
 */
package com.tapfortap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides static methods and helpers for requesting Tap for Tap ads.
 * <h2>Required Integration Steps</h2> In order to request ads, you must
 * initialize the library using {@link #initialize(Context, String)}.
 * <h2>Initialization Options</h2>
 * <ul>
 * <li><strong>apiKey</strong> - Tap for Tap API key</li>
 * </ul>
 */
public class TapForTap {
	public static final String SDK_VERSION = "2.3.1";
	public static final String API_VERSION = "v2";
	
	public static enum Gender {NONE, MALE, FEMALE}

	/**
	 * Port 443 makes urlFor choose https.
	 */
	private static final String DOMAIN = "api.tapfortap.com";
	private static final String PORT = "443";

	private static final String TAG = "com.tapfortap.TapForTap";

	/**
	 * Application context stored by initialize; hasContext tests it and getPackageName
	 * dereferences it.
	 */
	private static Context context;
	/**
	 * Activity passed to initialize, kept only for dialogs; the dialog runnable in notify clears
	 * it once a dialog is shown.
	 */
	private static Activity activity;
	
	private static String apiKey;
	/**
	 * This field and the other device fields below are computed on first use and then reused for
	 * the life of the process.
	 */
	private static String androidId;
	private static String telephonyId;
	private static String deviceClass;
	/**
	 * initializing blocks a second check-in while one is running; initialized is set once a
	 * check-in succeeds.
	 */
	private static boolean initializing = false;
	private static boolean initialized = false;
	private static String deviceResolution;
	private static String deviceScreenScale;
	private static String macAddress;
	
	/**
	 * 0 means unset; getAge and getYearOfBirthString treat any value that is not positive as
	 * unset.
	 */
	private static int yearOfBirth = 0;
	private static Gender gender = Gender.NONE;
	private static Location location = null;
	private static String userAccountId = null;
	
	/**
	 * "development" makes urlFor use the dev host and lets getPackageName return bundleId.
	 */
	public static String environment = "production";
	public static String bundleId;
	/**
	 * Overwritten by initialize from the app's debuggable flag.
	 */
	public static boolean testMode = false;
	public static String plugin = "android";
	public static String pluginVersion = SDK_VERSION;
    /**
     * Set to true when a check-in reply contains paused=true; RequestTask then refuses every
     * non-check-in request.
     */
    static boolean earningPaused = false;

	/**
	 * Initializes the SDK and checks in with the server.
	 * 
	 * @param context
	 *            A reference to the current context using this SDK
	 * @param apiKey
	 *            The Tap for Tap API key.
	 */
	public static void initialize(final Context context, final String apiKey) {
		if (context == null) {
			Log.e(TAG, "Cannot initialize without a context.");
			return;
		}
		// The Activity is saved before the key checks so their errors can appear as a dialog.
		if (context instanceof Activity)
			activity = (Activity) context;
		TapForTap.context = context.getApplicationContext();

		if (apiKey == null || apiKey.equals("YOUR API KEY")) {
			Log.e(TAG, "Cannot initialize without a Tap for Tap API key.");
			notify(activity, "Error", "Cannot initialize without a Tap for Tap API key.");
			return;
		}
		// A key containing a dash is rejected as an old-style app ID.
		if (apiKey.contains("-")) {
			Log.e(TAG, "Tap for Tap v2 switched from an app ID to an API key. Please use your API key from http://tapfortap.com/account");
			notify(activity, "Error", "Tap for Tap v2 switched from an app ID to an API key. Please use your API key from http://tapfortap.com/manage/account");
			return;
		}
		
		TapForTap.apiKey = apiKey;
		// Debuggable builds run in test mode, which adds test=true to every request.
		testMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		AssetManager.createManager(context.getCacheDir());

		// In test mode the check-in runs on every call; otherwise it stops once one has succeeded.
		// initializing prevents overlapping check-ins in both cases.
		if (!testMode && initialized)
			return;
		
		if (initializing)
			return;
		else
			initializing = true;

		final Request request = new Request("check-in", new RequestListener() {
			// Queues this check-in's timing for the next request, then reads the reply as one
			// encoded key/value line.
			public void onResult(String response, Map<String, String> requestTimes) {
                requestTimes.put("name", "check-in");
                Utils.addRequestTimes(requestTimes);
				initializing = false;
				initialized = true;
				Map<String, String> params = Utils.decodeLine(response);
				String created = params.get("created");
				if(created != null && created.equals("true")) {
					TapForTap.notify(activity, "New App", "Alright, we created your app! You can manage it at tapfortap.com/manage.", "Sweet!");
				}
				String paused = params.get("paused");
				if(paused != null && paused.equals("true")) {
					earningPaused = true;
				}


			}

			// Clearing initializing lets a later initialize call try the check-in again.
			public void onFail(String reason) {
				initializing = false;
			}
		});
		
		// The check-in is started once, from the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
        	public void run() {
        		new RequestTask().start(request);
        	}
        });
        
	}

	/**
	 * Joins protocol, host, port, API_VERSION and path with "://", ":" and "/"; https is used only
	 * for port 443, so development goes over plain http on port 4004.
	 */
	static String urlFor(String path) {
		String domain = DOMAIN;
		String port = PORT;

		// Change DOMAIN:PORT here to switch between dev and prod
		if(environment.equals("development")) {
			domain = "dev.tapfortap.com";
			port = "4004";
		}

		String protocol = port.equals("443") ? "https" : "http";

		return new StringBuilder().append(protocol).append("://")
				.append(domain).append(":").append(port).append("/")
                .append(API_VERSION).append("/")
                .append(path)
                .toString();
	}

	/**
	 * Uses the context stored by initialize.
	 */
	static List<NameValuePair> getDeviceInfo() {
		return getDeviceInfo(context);
	}
	
	/**
	 * Builds a new list of device[...] pairs on each call; hardware values come from the caches,
	 * while locale, time zone and user fields are read fresh. The time zone is the raw offset in
	 * minutes without daylight saving, so UTC+5:30 gives 330.
	 */
	static List<NameValuePair> getDeviceInfo(Context context) {
		Locale locale = Locale.getDefault();
		List<NameValuePair> device = new ArrayList<NameValuePair>();
		device.add(new BasicNameValuePair("device[device_id]", 	getTelephonyId(context)));
		device.add(new BasicNameValuePair("device[android_id]", getAndroidId(context)));
		device.add(new BasicNameValuePair("device[mac_address]", getMacAddress(context)));
		device.add(new BasicNameValuePair("device[make]", 		Build.MANUFACTURER));
		device.add(new BasicNameValuePair("device[model]", 		Build.MODEL));
		device.add(new BasicNameValuePair("device[system]", 		"Android"));
		device.add(new BasicNameValuePair("device[version]", 	Build.VERSION.RELEASE));
		device.add(new BasicNameValuePair("device[class]", 		getDeviceClass(context)));
		device.add(new BasicNameValuePair("device[resolution]", getDeviceResolution(context)));
		device.add(new BasicNameValuePair("device[screen_scale]", getDeviceScreenScale(context)));
		device.add(new BasicNameValuePair("device[country]", 	locale.getCountry()));
		device.add(new BasicNameValuePair("device[language]", 	locale.getLanguage()));
		device.add(new BasicNameValuePair("device[timezone]", 	TimeZone.getDefault().getRawOffset()/60000 +""));
		device.add(new BasicNameValuePair("device[year_of_birth]", getYearOfBirthString()));
		device.add(new BasicNameValuePair("device[gender]", 	 getGenderString()));
		device.add(new BasicNameValuePair("device[location]", 	 getLocationString()));
		device.add(new BasicNameValuePair("device[user_account_id]", 	getUserAccountIdString()));
		return device;
	}

	static boolean hasContext() {
		return context != null;
	}

	static boolean isInitializing() {
		return initializing;
	}

	static String getApiKey() {
		return apiKey;
	}

	/**
	 * In development a non-null bundleId replaces the real package name; otherwise the stored
	 * context must be set.
	 */
	static String getPackageName() {
		if (environment.equals("development") && bundleId != null)
			return bundleId;
		else
			return context.getApplicationContext().getPackageName();
	}

	static void showPitchPage(Context context, String jsonParams) {
		showHTMLWebActivity(context, DefaultWebActivityHelper.class.getName(), "app", jsonParams);
	}

	static void showAppWall(Context context, String jsonParams, boolean bypassDismissListener) {
		showHTMLWebActivity(context, AppWallHelper.class.getName(), "app-wall", jsonParams, bypassDismissListener);		
	}

	static void showAppWall(Context context, String jsonParams) {
		showHTMLWebActivity(context, AppWallHelper.class.getName(), "app-wall", jsonParams);		
	}

	static void showInterstitial(Context context, String jsonParams, boolean bypassDismissListener) {
		showHTMLWebActivity(context, InterstitialHelper.class.getName(), "interstitial", jsonParams, bypassDismissListener);
	}

	/**
	 * The dialog is built on the main looper. After it is shown the static activity is cleared, so
	 * later notify calls that pass activity only log.
	 */
	static void notify(final Context context, final String title, final String message, final String noAction) {
		// If we don't have a context (which most likely means we don't have an
		// Activity), just log
		if (context == null || !(context instanceof Activity)) {
			Log.d(TAG, title + ": " + message);
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setNegativeButton(noAction, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { /* Do nothing */} }).show();
                activity = null;
			}
		});
	}
	
	static void notify(Context context, String title, String message) {
		notify(context, title, message, "OK");
	}
	
	/**
	 * Combines package name, SDK version and API key, e.g. "pkg-initialized-2.3.1-KEY".
	 */
	private static String getPrefsKey() {
		return getPackageName() + "-initialized-" + SDK_VERSION + "-" + apiKey;
	}

	private static void showHTMLWebActivity(Context context, String helper, String layoutName, String jsonParams) {
		showHTMLWebActivity(context, helper, layoutName, jsonParams, false);
	}

	/**
	 * Returns silently without an AssetManager. The html extra is the layout fetched by name, and
	 * FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
	 * from a context that is not an Activity.
	 */
	private static void showHTMLWebActivity(Context context, String helper, String layoutName, String jsonParams, boolean bypassDismissListener) {
		AssetManager manager = AssetManager.getManager();
		if (manager == null) {
			return;
		}
		Intent intent = new Intent(context, TapForTapActivity.class);
		intent.putExtra("helper-class", helper);
		intent.putExtra("html", manager.get(layoutName));
		intent.putExtra("json", jsonParams);
		intent.putExtra("bypass-dismiss-listener", bypassDismissListener);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * A null ID is stored as an empty string so the lookup is not repeated.
	 */
	private static String getAndroidId(final Context context) {
		if(androidId == null) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(androidId == null) androidId = "";
		}
		return androidId;
	}

	/**
	 * Any exception, such as a missing service or permission, yields ""; a null result stays null
	 * and is looked up again on the next call.
	 */
	private static String getTelephonyId(final Context context) {
		if(telephonyId == null) {
			try {
				telephonyId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch(Exception ex) {
				telephonyId = "";
			}
		}
		return telephonyId;
	}

	/**
	 * "tablet" only for large or xlarge screens on API 11 and up; everything else is "phone".
	 */
	private static String getDeviceClass(final Context context) {
		if(deviceClass == null) {
			int screenLayout = context.getResources().getConfiguration().screenLayout;
			boolean isTablet = (((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
								(screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean isNewAndroid = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
			if(isTablet && isNewAndroid) {
				deviceClass = "tablet";
			} else {
				deviceClass = "phone";
			}
		}
		return deviceClass;
	}

	/**
	 * Pixel size of the default display, e.g. "720x1280".
	 */
	private static String getDeviceResolution(final Context context) {
		if(deviceResolution == null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			deviceResolution = metrics.widthPixels + "x" + metrics.heightPixels;
		}
		return deviceResolution;
	}
	
	private static String getDeviceScreenScale(final Context context) {
		if(deviceScreenScale == null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// Two decimals with a dot in every locale; for example, density 1.5 becomes "1.50".
			deviceScreenScale = String.format(Locale.US, "%1.2f", metrics.density);
		}
		return deviceScreenScale;
	}
	
	/**
	 * Any exception gives ""; a null result is fetched again on the next call.
	 */
	private static String getMacAddress(final Context context) {
		if(macAddress == null) {
			try {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				macAddress = wm.getConnectionInfo().getMacAddress();
			} catch(Exception ex) {
				macAddress = "";
			}
		}
		return macAddress;
	}

	private static String getYearOfBirthString() {
		return (yearOfBirth > 0) ? "" + yearOfBirth : "";
	}	

	private static String getGenderString() {
		if(gender == Gender.MALE)
			return "m";
		else if(gender == Gender.FEMALE)
			return "f";
		else
			return "";
	}

	/**
	 * Nine decimals with a dot in every locale, e.g. "1.500000000,2.250000000"; no location gives
	 * "".
	 */
	private static String getLocationString() {
		if(location != null)
			return String.format(Locale.US, "%1.9f,%1.9f", location.getLatitude(),location.getLongitude());
		else
			return "";
	}	
	
	private static String getUserAccountIdString() {
		return (userAccountId == null) ? "" : userAccountId;
	}

	private static int thisYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
	
	/** Gets the age of the end user, or returns 0 if not set. */
	public static int getAge() {
		// Uses calendar years only, ignoring the birthday, so the result can be one more than the
		// real age.
		if(yearOfBirth > 0) return thisYear() - yearOfBirth;
		return 0;
	}
	
	/** Sets the age of the end user, takes precedence over any setYearOfBirth calls. */
	public static void setAge(int age) {
		// Stores the current year minus age; setAge and setYearOfBirth write the same field, so
		// whichever runs last decides.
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
		// A null gender is also sent as an empty string.
		TapForTap.gender = g;
	}
	
	/** Gets the location of the end user. */
	public static Location getLocation() {
		return TapForTap.location;
	}
	
	/** Sets the location of the end user. */
	public static void setLocation(Location l) {
		// Passing null clears the location, which is then sent as "".
		TapForTap.location = l;
	}

	/** Sets the user ID or account ID of the end user. */
	public static void setUserAccountId(String id) {
		// A null ID is sent as an empty string.
		TapForTap.userAccountId = id;
	}
}
