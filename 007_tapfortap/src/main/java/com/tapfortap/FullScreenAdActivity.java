package com.tapfortap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FullScreenAdActivity class
 *
 * Manages full screen interstitial ads
 */
final public class FullScreenAdActivity extends Activity {

    private static final String TAG = FullScreenAdActivity.class.getName();
    /**
     * Template type: it selects the asset file and tags the page's console logs.
     */
    private String type;
    private Ad ad;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        try {
            ad = new Ad(new JSONObject(extras.getString("com.tapfortap.full_screen_ad")));
        } catch (JSONException e) {
            // The ad is still null here, so the error broadcast carries an empty impression id,
            // and the activity finishes before any view is built.
            broadcastError("Failed to parse ad.");
            finish();
            return;
        }
        type = extras.getString("com.tapfortap.full_screen_ad_type");

        setOrientation();
        // Android requires this before setContentView below, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new TapForTapWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                TapForTapLog.e(TAG + "-" + type + ".js ",
                        String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
                // Returning true marks the message as handled, so it is not passed on to default
                // console handling.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                // handled here, so the page's script goes on
                result.confirm();
                return true;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Transparent so the dimmed content behind the window shows around the ad.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API 11, hence the guard; on those versions the view
        // renders in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(fl);
        layout.addView(webView);

        // Dims what lies behind this window to 80%; back() later sets it to 0 before dismissing.
        dimBackground(0.800f);
        setContentView(layout);
    }

    protected void onResume() {
        super.onResume();
        webView.loadUrl("file://" + AssetManager.getAssetFor(type));
    }

    protected void onPause() {
        super.onPause();
        // Replacing the page stops its scripts while paused; onResume starts it again from
        // scratch.
        webView.loadUrl("about:blank");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Uses the same keys as the launch extras.
        outState.putString("com.tapfortap.full_screen_ad_type", type);
        outState.putString("com.tapfortap.full_screen_ad", ad.getAdAsString());
        super.onSaveInstanceState(outState);
    }

    private void dimBackground(float intensity) {
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().dimAmount = intensity;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Get data from ad to be used in template
     */
    private void getData() {
        float density = getResources().getDisplayMetrics().density;
        String data = null;
        try {
            // A JavaScript object literal passed straight to setData, e.g. a 320x480 pixel view at
            // density 2.0 gives "{ dimensions : { width : 320,height : 480,density : 2.0}, ads :
            // <ads>}". The view must already be laid out, or width and height are 0.
            data = "{ dimensions : { width : " + webView.getWidth() + "," +
                    "height : " + webView.getHeight() + "," +
                    "density : " + density + "}, " +
                    "ads : " + ad.getAdsAsString() + "}";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the ads cannot be serialised, data stays null and the page receives setData(null).
        webView.loadUrl("javascript:setData(" + data + ")");
    }

    /**
     * Process a tap in the ad
     *
     * @param params query params of tap URL
     * @return true if a tap was processed
     */
    private boolean tap(Map<String, String> params) {
        // A missing or non-numeric coordinate is sent as 0.
        TapRequest.start(
                params.get("tap_id"),
                toFloat(params.get("x_coordinate")),
                toFloat(params.get("y_coordinate")));
        sendEventBroadcast("tap", "");

        String url = params.get("url");
        // URIUtils gets the first chance to open the target; when it declines, a plain ACTION_VIEW
        // intent opens the URL.
        if (!URIUtils.loadUrl(this, url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        // Always true, so shouldOverrideUrlLoading cancels the web view's own navigation.
        return true;
    }

    /**
     * Convert a string to a float
     *
     * @param number string of number to be converted
     * @return number as a float
     */
    private float toFloat(String number) {
        try {
            // Null or unparsable input yields 0, e.g. "12.5" gives 12.5 and "abc" gives 0.
            return Float.valueOf(number);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Submit impression logs
     */
    private void logImpression() {
        try {
            // All of the ad's impression ids go in one request, and "show" is broadcast only when
            // reading them raised no JSONException.
            ImpressionRequest.start(ad.getImpressionIds());
            sendEventBroadcast("show", "");
        } catch (JSONException e) {
            broadcastError("Failed to log impression.");
        }
    }


    private void back() {
        // Before API 11 the view is hidden at once; later versions keep it visible while the
        // page's dismiss() runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webView.setVisibility(View.GONE);
        }

        dimBackground(0.000f);
        webView.loadUrl("javascript:dismiss()");
    }

    /**
     * Sends the back key through the page instead of closing the activity straight away.
     */
    public void onBackPressed() {
        back();
    }

    private void broadcastError(String message) {
        sendEventBroadcast("error", message);
    }

    private void sendEventBroadcast(String event, String message) {
        // Receivers filter on this action and read the event, message and impression_id extras.
        Intent intent = new Intent("FULL_SCREEN_AD_EVENT");
        try {
            // ad is null when parsing failed in onCreate; in that case, and on a JSON error, the
            // id is empty.
            intent.putExtra("impression_id", ad != null ? ad.getFirstImpressionId() : "");
        } catch (JSONException e) {
            intent.putExtra("impression_id", "");
        }
        intent.putExtra("event", event);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Generic web view client for full screen ads
     */
    private class TapForTapWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            TapForTapLog.d(TAG, url);

            // Every URL is offered to URIUtils first; if it handles the URL, the web view's
            // navigation is cancelled.
            if (URIUtils.loadUrl(FullScreenAdActivity.this, url)) {
                return true;
            }
            if (!url.startsWith("tapfortap://")) {
                return false;
            }

            String urlData = url.replace("tapfortap://", ""),
                    action = urlData;

            // Without a "?" the whole remainder is decoded as the query
            if (action.contains("?")) {
                action = urlData.substring(0, urlData.indexOf("?"));
                urlData = urlData.substring(urlData.indexOf("?") + 1);
            }
            Map<String, String> params = URIUtils.decodeUrl(urlData);

            if (action.equals("getData")) {
                getData();
            } else if (action.equals("logImpression")) {
                logImpression();
            } else if (action.equals("tap")) {
                return tap(params);
            } else if (action.equals("back")) {
                onBackPressed();
            } else if (action.equals("dismiss")) {
                // finish() only schedules destruction, so the broadcast below is still sent.
                finish();
                sendEventBroadcast("dismiss", "");
            } else if (action.equals("error")) {
                broadcastError(params.get("message"));
                finish();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Reports the failure, then runs the same path as the back key to clear the dim.
            broadcastError(description + ": " + failingUrl);
            onBackPressed();
            // the page that would finish the activity did not load
            finish();
        }

    }

    /**
     * Lock the activity to the orientation the display currently has
     */
    private void setOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = Utils.getDisplaySize(display);

        int orientation;
        // The size check tells apart devices whose natural orientation is portrait or landscape,
        // e.g. a portrait-natural phone at ROTATION_90 has width > height and locks to LANDSCAPE,
        // while a landscape-natural device at ROTATION_90 measures taller than wide and locks to
        // REVERSE_PORTRAIT.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) {
                orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else {
            if (size.x > size.y) {
                orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        setRequestedOrientation(orientation);
    }

    public void onConfigurationChanged (Configuration config) {
        // Runs for configuration changes this activity handles itself, and locks the orientation
        // again to the current one.
        setOrientation();
    }
}
