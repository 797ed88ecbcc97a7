package com.tapfortap;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DefaultWebActivityHelper implements WebActivityHelper {
    private static final String TAG = "com.tapfortap.DefaultWebActivityHelper";

    protected TapForTapActivity activity;

    public DefaultWebActivityHelper() {}

    public DefaultWebActivityHelper(TapForTapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setWebActivity(TapForTapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(TapForTapActivity activity, String url) {
        int width;
        int height;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        // Display.getSize exists from API 13; older devices use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        else {
            width = display.getWidth();
            height = display.getHeight();
        }
        String json = activity.getJson();
        // Dividing by density gives dp; for example, 720 px at density 2.0 gives 360.
        activity.getWebView().loadUrl("javascript:fill(" + json + "," + (int)(width / density) + "," + (int)(height / density) + ")");
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith("tapfortap://")) {
            String rest = url.replace("tapfortap://", "");
            String action = rest;
            Map<String, String> params = new HashMap<String, String>();
            // Splits at the first "?", so "web?url=...&internal=true" gives the action "web" and a
            // query string to decode; without "?", the whole rest is both the action and the text
            // that gets decoded.
            if (rest.contains("?")) {
                action = rest.substring(0, rest.indexOf("?"));
                rest = rest.substring(rest.indexOf("?") + 1);
            }
            // If decoding throws, params stays an empty map, and the actions below then see every
            // key as null.
            try {
                params = Utils.decodeLine(rest);
            }
            catch (Exception e) {}

            Log.d(TAG, url);

            // "back" returns before any impression_id tap report is sent.
            if (action.equals("back")) {
                this.activity.onBackPressed();
                return true;
            }

            // Any action that carries an impression_id also sends a tap report for it, before the
            // action itself runs.
            if (params.containsKey("impression_id")) {
                String path = "tap/" + params.get("impression_id");
                Request request = new Request(path);
                new RequestTask().execute(request);
            }

            if (action.equals("impressions")) {
                List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
                requestParams.add(new BasicNameValuePair("impression_ids", params.get("impression_ids")));
                Request request = new Request("impressions", requestParams);
                new RequestTask().execute(request);
            }
            else if (action.equals("pitch")) {
                TapForTap.showPitchPage(activity, params.get("json"));
            }
            else if (action.equals("web")) {
                // The link opens outside TapForTapActivity unless internal is exactly "true".
                String internal = params.containsKey("internal") ? params.get("internal") : "false";
                if (internal.equals("true")) {
                    Intent intent = new Intent(this.activity, TapForTapActivity.class);
                    intent.putExtra("url", params.get("url"));
                    this.activity.startActivity(intent);
                }
                else {
                    Utils.openUrl(this.activity, params.get("url"));
                }
            }
            else if (action.equals("app-wall")) {
                if (params.containsKey("json")) {
                    TapForTap.showAppWall(this.activity, params.get("json"));
                }
                else {
                    // Without JSON, a new AppWall separate from the shared instance starts loading
                    // in its constructor; show then sets showImmediately, so the wall appears once
                    // the response arrives.
                    AppWall appWall = new AppWall(this.activity);
                    appWall.show();
                }
            }
            else {
                Log.e(TAG, "error, unknown action: " + action + " (" + url + ")");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
