package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of URI utilities.
 */
class URIUtils {

    private static final String TAG = URIUtils.class.getName();

    private static final String PROTOCOL = "http://";
    private static String DOMAIN = "api.sdkhost.example:";
    private static String PORT = "80/";
    private static String API_VERSION = "v2/";

    private static String BASE_URL = PROTOCOL + DOMAIN + PORT + API_VERSION;

    private static boolean isDevelopment = false;

    /**
     * This method will set the information necessary to make all API and image
     * calls to the 'dev' server.
     */
    static void configureForDevelopment() {
        TapForTapLog.v(TAG, "Configure for development");
        DOMAIN = "dev.sdkhost.example:";
        PORT = "4004/";
        BASE_URL = PROTOCOL + DOMAIN + PORT + API_VERSION;
        isDevelopment = true;
        TapForTapLog.v(TAG, "Development Parameters = \n" + printParams());
    }

    /**
     * This method will set the information necessary to make all API and image
     * calls to the production server. Everything is set to the default
     * parameters.
     */
    static void configureForProduction() {
        TapForTapLog.v(TAG, "Configure for production");
        DOMAIN = "api.sdkhost.example:";
        PORT = "80/";
        API_VERSION = "v2/";
        BASE_URL = PROTOCOL + DOMAIN + PORT + API_VERSION;
        isDevelopment = false;
        TapForTapLog.v(TAG, "Production Parameters = \n" + printParams());
    }

    static String getUriForPath(String pathAndQueries) {
        return BASE_URL + pathAndQueries;
    }

    /**
     * Decodes keys and values from a URL.
     * <p/>
     * All of these cases have to be handled:
     * <p/>
     * key0=val0&amp;key1=val1 becomes [key0:val0] and [key1:val1]
     * <p/>
     * key3=val3&amp;key4 becomes [key3:val3] and [key4:].
     * <p/>
     * key6&amp;key5=val5 becomes [key6:] and [key5:val5].
     * <p/>
     * With the exception of "%26" in the url, the ampersand separates the
     * key-value pairs. If the value is omitted, it becomes an empty string;
     * pairs with an empty key are skipped.
     *
     * @param url holds the actual url encoded data.
     * @return a mapping of keys to values.
     */
    static Map<String, String> decodeUrl(String url) {
        Map<String, String> keysAndValues = new HashMap<String, String>();
        String[] pairs = TextUtils.split(url, "&");
        for (String pair : pairs) {
            String[] split = TextUtils.split(pair, "=");
            try {
                String key = split.length > 0 ? URLDecoder.decode(split[0], "UTF-8")
                        : "";
                String value = split.length > 1 ? URLDecoder.decode(split[1], "UTF-8")
                        : "";
                if (key.length() > 0) {
                    keysAndValues.put(key, value);
                }
            } catch (Exception e) {
                TapForTapLog.e(TAG, "Failed to decode key/value.", e);
            }
        }
        return keysAndValues;
    }

    /**
     * Opens market and http(s) URLs in the application which is registered to
     * handle them. Returns true when it opened the URL, so callers open it no
     * second time.
     */
    static boolean loadUrl(Context context, String url) {
        if (url.startsWith("market://") || url.contains("play.google.com")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    private static String printParams() {
        String str = "";
        str += "Mode = " + (isDevelopment ? "development" : "production") + "\n";
        str += "Protocol = " + PROTOCOL + "\n";
        str += "Domain = " + DOMAIN + "\n";
        str += "Port = " + PORT + "\n";
        str += "API Version = " + API_VERSION + "\n";
        return str;
    }

}
