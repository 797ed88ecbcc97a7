package com.tapfortap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs device identifiers.
 */
class IdInfo {

    private static Context context;
    private static AppVersion appVersion = new AppVersion();
    /**
     * These are read once in initialize(); addTo() writes whatever was read then.
     */
    private static String telephonyId, androidId,  macAddress, packageName;

    /**
     * Sets up the object.
     *
     * @param context an application context
     */
    static void initialize(Context context) {
        IdInfo.context = context.getApplicationContext();
        // getDeviceId() needs the READ_PHONE_STATE permission and can be null on devices without
        // telephony.
        telephonyId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
            .getDeviceId();
        androidId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // Reading the connection info needs the ACCESS_WIFI_STATE permission.
        macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
            .getConnectionInfo().getMacAddress();
        packageName = context.getPackageName();
    }

    /**
     * Adds the telephony id, the android id, the mac address of the device and the version of
     * the app.
     *
     * @param data a container for unique identifiers.
     * @throws JSONException if a value fails to be written.
     */
    static void addTo(JSONObject data) throws JSONException {
        // In org.json, putting a null value removes the key, so an unavailable id is left out
        // rather than written as null.
        data.put("device_id", telephonyId);
        data.put("android_id", androidId);
        data.put("mac_address", macAddress);

        appVersion.addTo(data);
    }

    /**
     * Provides the package name of the app.
     *
     * @return package
     */
    static String getPackageName() {
        return packageName;
    }

    /**
     * Logs the version name of the app, or "0" if it is unknown.
     */
    static class AppVersion extends InfoHelpers.OneShotVariable {

        AppVersion() {
            super("app_version");
        }

        @Override
        String get() {
            try {
                String stringVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
                // versionName is null when the manifest declares none, and that case is reported
                // as "0".
                return stringVersion != null ? stringVersion : "0";
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, the version is reported as "0" as well.
                return "0";
            }
        }
    }
}
