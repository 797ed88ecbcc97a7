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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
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
 * Full screen ad activities show ads that cover the entire screen in a web view over a dimmed
 * background.
 */
public final class FullScreenAdActivity extends Activity {

    private static final String TAG = FullScreenAdActivity.class.getName();
    /**
     * Created only after the ad parses; when parsing fails onCreate returns before it is set.
     */
    private WebView webView;
    /**
     * Null when the intent's ad JSON failed to parse; sendEventBroadcast allows for that.
     */
    private Ad ad;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads both extras only from the intent, even though onSaveInstanceState writes
        // the same keys to outState.
        Bundle bundle = getIntent().getExtras();

        try {
            ad = new Ad(new JSONObject(bundle.getString(FullScreenAd.FULL_SCREEN_AD)));
        } catch (JSONException e) {
            // The ad is still null here, so the error carries an empty impression id; calling
            // finish() inside onCreate skips onResume, which would otherwise use the null webView.
            broadcastError("Failed to parse ad.");
            finish();
            return;
        }

        type = bundle.getString(FullScreenAd.FULL_SCREEN_AD_TYPE);
        setOrientation();
        // Must come before setContentView, which Android rejects otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(this);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        webView.setWebViewClient(new TapForTapWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                TapForTapLog.e(TAG + "-" + type + ".js ", String.format("%s @ %d: %s",
                        cm.message(), cm.lineNumber(), cm.sourceId()));
                // Returning true marks the console message as handled after it has been logged.
                return true;
            }

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                // The alert is handled here, so the page's script goes on.
                result.confirm();
                return true;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Needed because the activity calls the page's setData() and dismiss() through
        // "javascript:" URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Transparent so the dimmed content behind the window shows around the ad; onPageFinished
        // sets this again after each load.
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType does not exist before Honeycomb, hence the version check.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        FrameLayout frame = new FrameLayout(this);

        frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(webView);
        // 0.8 darkens what lies behind this window to 80%; back() later sets 0 to remove the
        // dimming.
        dimBackground(0.8f);
        setContentView(frame);
    }

    protected void onResume() {
        super.onResume();
        // Runs on every resume, so after onPause has blanked the web view the ad page loads again
        // from the start.
        webView.loadUrl("file://" + AssetManager.getAssetFor(type));
    }

    protected void onPause() {
        super.onPause();
        // Replacing the page stops its scripts and content while the activity is not in the
        // foreground.
        webView.loadUrl("about:blank");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(FullScreenAd.FULL_SCREEN_AD_TYPE, type);
        outState.putString(FullScreenAd.FULL_SCREEN_AD, ad.getAdAsString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Dims the background. 0 is not dimmed and 1 is completely dimmed.
     */
    private void dimBackground(float dimAmount) {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().dimAmount = dimAmount;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Builds a JavaScript object literal with unquoted keys, not strict JSON, and passes it to the
     * page's setData(). A 1080 by 1920 view at density 3.0 gives "{ dimensions : { width :
     * 1080,height : 1920,density : 3.0}, ads : " followed by getAdsAsString() and "}". Width and
     * height are 0 before layout. If the ads cannot be read, data stays null and the page gets
     * setData(null).
     */
    private void getData() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        String data = null;
        float density = metrics.density;

        try {
            data = "{ dimensions : { "
                    + "width : " + webView.getWidth() + ","
                    + "height : " + webView.getHeight() + ","
                    + "density : " + density + "}, "
                    + "ads : " + ad.getAdsAsString() + "}";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        webView.loadUrl("javascript:setData(" + data + ")");
    }

    /**
     * The tap is recorded and broadcast before the target URL opens. The URL goes to
     * URIUtils.loadUrl first; if that declines, it is sent as a browsable ACTION_VIEW intent.
     * Every path returns true, so the web view never navigates to the tap URL itself.
     */
    private boolean tap(Map<String, String> parameters) {
        String tapId = parameters.get("tap_id");
        float x = toFloat(parameters.get("x_coordinate"));
        float y = toFloat(parameters.get("y_coordinate"));
        TapRequest.start(tapId, x, y);
        sendEventBroadcast("tap", "");
        final String url = parameters.get("url");

        if (URIUtils.loadUrl(FullScreenAdActivity.this, url)) {
            return true;
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        viewIntent.setComponent(null);
        startActivity(viewIntent);
        return true;
    }

    private float toFloat(String pixels) {
        float value = 0;

        try {
            // Null input throws NullPointerException and bad text throws NumberFormatException;
            // both are caught and leave 0, so "12.5" gives 12.5 while a missing or "abc"
            // coordinate gives 0.
            value = Float.valueOf(pixels);
        } catch (Exception e) {
            //  Do nothing.
        }

        return value;
    }

    private void logImpression() {
        try {
            ImpressionRequest.start(ad.getImpressionIds());
            // Reached only if the impression ids were read, so "show" and the error broadcast
            // below never both go out for one call.
            sendEventBroadcast("show", "");
        } catch (JSONException e) {
            broadcastError("Failed to log impression.");
        }
    }

    private void back() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // On older versions the ad is hidden at once rather than left for the page's own
            // dismissal.
            webView.setVisibility(View.GONE);
        }

        sendEventBroadcast("dismiss", "");
        dimBackground(0);
        webView.loadUrl("javascript:dismiss()");
    }

    /**
     * Does not call the superclass, so the back key alone never finishes the activity; closing
     * goes through the page.
     */
    public void onBackPressed() {
        back();
    }

    private class TapForTapWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            TapForTapLog.d(TAG, urlString);

            if (URIUtils.loadUrl(FullScreenAdActivity.this, urlString)) {
                return true;
            }

            if (!urlString.startsWith("tapfortap://")) {
                // Any other URL loads in the web view as usual.
                return false;
            }

            String query = urlString.replace("tapfortap://", "");
            String path = query;

            if (path.contains("?")) {
                // query still equals path here, so both use the same index.
                path = path.substring(0, query.indexOf("?"));
                query = query.substring(query.indexOf("?") + 1);
            }

            Map<String, String> parameters = URIUtils.decodeUrl(query);

            if (path.equals("getData")) {
                getData();
            } else if (path.equals("logImpression")) {
                logImpression();
            } else if (path.equals("tap")) {
                return tap(parameters);
            } else if (path.equals("back")) {
                onBackPressed();
            } else if (path.equals("dismiss")) {
                finish();
            } else if (path.equals("error")) {
                broadcastError(parameters.get("message"));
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
            // A load failure is reported as an error before back() broadcasts the dismiss.
            broadcastError(description + ": " + failingUrl);
            // The listener receives the error and then, through back(), a dismiss. The page that
            // would finish the activity did not load, so it is finished here.
            onBackPressed();
            finish();
        }
    }

    /**
     * Broadcasts an error to {@link FullScreenAd#receiver}.
     */
    private void broadcastError(String message) {
        sendEventBroadcast("error", message);
    }

    /**
     * Notifies {@link FullScreenAd#receiver} of this event.
     */
    private void sendEventBroadcast(String event, String message) {
        Intent intent = new Intent("FULL_SCREEN_AD_EVENT");
        // Limits delivery to receivers in this app's package; the action string must match the
        // filter that FullScreenAd registers.
        intent.setPackage(getPackageName());
        try {
            // Receivers compare this id with their current ad's first impression id, so an empty
            // id matches only a receiver whose ad has an empty id.
            intent.putExtra("impression_id", ad != null ? ad.getFirstImpressionId() : "");
        } catch (JSONException e) {
            // The event is still sent when the ad or its impression id cannot be read, carrying an
            // empty id.
            intent.putExtra("impression_id", "");
        }
        intent.putExtra("event", event);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Locks the activity to the orientation it is currently shown in, based on the display's
     * rotation and whether its current size is wider than it is tall.
     */
    private void setOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();

        display.getSize(size);

        int requestedOrientation;

        // Rotations 0 and 180 keep the display's natural axis, so its shape tells the natural
        // orientation: a wider display locks to landscape at 0 and reverse landscape at 180, and a
        // taller one to portrait or reverse portrait.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) {
                requestedOrientation = (rotation == Surface.ROTATION_0)
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                requestedOrientation = (rotation == Surface.ROTATION_0)
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (size.x > size.y) {
            // At 90 or 270 the axis is turned. A portrait-natural phone at 90 measures 1920 by
            // 1080, which is wider, so it locks to landscape; at 270 it locks to reverse
            // landscape.
            requestedOrientation = (rotation == Surface.ROTATION_90)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // A taller display at 90 means a landscape-natural device turned a quarter, such as
            // 800 by 1280, which gives reverse portrait; at 270 it gives portrait.
            requestedOrientation = (rotation == Surface.ROTATION_90)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        setRequestedOrientation(requestedOrientation);
    }

    /**
     * Notification that the configuration has changed since last create.
     *
     * @param newConfig The new device Configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the lock from the new rotation and size, so the activity stays fixed to
        // whatever orientation it now shows.
        setOrientation();
    }
}
