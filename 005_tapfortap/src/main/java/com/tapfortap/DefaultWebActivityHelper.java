package com.tapfortap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DefaultWebActivityHelper implements WebActivityHelper {

    private static final String TAG = "com.tapfortap.DefaultWebActivityHelper";

    private TapForTapActivity activity;
    private Bundle extras;

    public DefaultWebActivityHelper() {

    }

    public DefaultWebActivityHelper(TapForTapActivity activity) {
        this.activity = activity;
    }

    public void setWebActivity(TapForTapActivity activity) {
        this.activity = activity;
    }

    public TapForTapActivity getActivity() {
        return activity;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    protected Bundle getExtras() {
        return extras;
    }

    public void onReady(WebView webView) {
        // Pixels are turned into dp by dividing by density: a 720 px wide view at density 2.0
        // gives 360. The width goes into fill as a bare number, and the height as a quoted string
        // with a "px" suffix.
        float scale = activity.getResources().getDisplayMetrics().density;
        int dpWidth = (int)(webView.getWidth() / scale);
        int dpHeight = (int)(webView.getHeight() / scale);
        activity.getWebView().loadUrl("javascript:fill(" + activity.getJson() + "," +
                dpWidth + ",'" + dpHeight + "px')");
    }

    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith("tapfortap://")) {
            // replace drops every occurrence of the scheme text in the URL, not only the leading
            // one.
            String pathAndParams = url.replace("tapfortap://", "");
            String path = pathAndParams;
            Map<String, String> params = new HashMap<String, String>();
            if (pathAndParams.contains("?")) {
                path = pathAndParams.substring(0, pathAndParams.indexOf("?"));
                pathAndParams = pathAndParams.substring(pathAndParams.indexOf("?") + 1);
            }
            // If decoding throws, params stays the empty map, so the later get calls return null.
            try {
                params = Utils.decodeLine(pathAndParams);
            } catch (Exception e) {

            }
            if (path.equals("back")) {
                activity.onBackPressed();
                return true;
            }
            // The impression_id check runs for every action except back, before the path is
            // matched, so a tap is recorded alongside whichever action follows. If encoding fails,
            // the request goes out with an empty path.
            if (params.containsKey("impression_id")) {
                String impressionPath = "";
                try {
                    impressionPath = "tap/" +
                          URLEncoder.encode(params.get("impression_id"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, "Failed to encode url");
                    // use default
                }
                new RequestTask().start(
                      new Request(impressionPath));
            }
            if (path.equals("impressions")) {
                List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
                requestParams.add(
                      new BasicNameValuePair("impression_ids",
                            params.get("impression_ids")));
                new RequestTask().start(
                      new Request("impressions", requestParams));
            } else if (path.equals("pitch")) {
                TapForTap.showPitchPage(activity, params.get("json"));
            } else if (path.equals("web")) {
                // Only the exact value "true" opens the page inside the app. A missing or
                // different value opens it through Utils.openUrl.
                boolean internal =
                        (params.containsKey("internal") ? params.get("internal") :
                                "false").equals("true");
                if (internal) {
                    Intent webIntent = new Intent(activity, TapForTapActivity.class);
                    webIntent.putExtra("url", params.get("url"));
                    activity.startActivity(webIntent);
                } else {
                    Utils.openUrl(activity, params.get("url"));
                }
            } else if (path.equals("app-wall")) {
                // With a json parameter the app wall is built from it. Without one, a fresh
                // AppWall loads its own content.
                if (params.containsKey("json")) {
                    TapForTap.showAppWall(activity, params.get("json"), true);
                } else {
                    new AppWall(activity).show(true);
                }
            } else {
                Log.e(TAG, "error, unknown action: " + path + " (" + url + ")");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false on every call. This helper takes no back-press action of its own.
     */
    public boolean onBackPressed() {
        return false;
    }

}
