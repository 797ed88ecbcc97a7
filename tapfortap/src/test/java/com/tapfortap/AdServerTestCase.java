package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * Runs each test against a fresh stand-in ad server, in an app that holds the permissions that
 * the SDK's manifest asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestCase {
    static final String API_KEY = "test-key";

    AdServer server;
    Activity activity;
    /** What the listeners under test heard, in order. */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        server = new AdServer(new File("../stubs"));
        server.start();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Initializes the SDK with the test key and waits until it has checked in. */
    void checkIn() {
        TapForTap.initialize(activity, API_KEY);
        boolean[] checkedIn = {false};
        TapForTap.initialize(activity, new TapForTap.InitializationListener() {
            public void onSuccess(boolean isConfigured) {
                checkedIn[0] = true;
            }

            public void onFail(String message, Throwable throwable) {
            }
        });
        waitFor(() -> checkedIn[0]);
    }

    /** Puts the view on screen, as a layout would. */
    <T extends View> T show(T view, int width, int height) {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** A finger's tap at (x, y), as the platform delivers it. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background requests go on. Its clock
     * moves on with the real one, so that delayed tasks come due.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Holds back the tasks that AsyncTask's serial executor runs until the latch opens. */
    static CountDownLatch holdSerialExecutor() {
        CountDownLatch ready = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                ready.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return ready;
    }

    /** Waits for the server to have received this many requests on the path. */
    List<JSONObject> waitForRequests(String pathPrefix, int count) throws JSONException {
        waitFor(() -> server.received(pathPrefix).size() >= count);
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (String body : server.received(pathPrefix)) {
            bodies.add(new JSONObject(body));
        }
        return bodies;
    }

    void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    static String waitForPage(WebBannerAd webBannerAd) {
        waitFor(() -> shadowOf(webBannerAd).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webBannerAd).getLastLoadDataWithBaseURL().data;
    }

    /** Waits for a banner's page, then finishes loading it as a WebView would. */
    static String finishPage(WebBannerAd webBannerAd) {
        String page = waitForPage(webBannerAd);
        shadowOf(webBannerAd).getWebViewClient().onPageFinished(webBannerAd, "fake://not/needed");
        return page;
    }

    /** Starts the activity that show() asked for, as the platform would. */
    FullScreenAdActivity startShownActivity(String type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra(FullScreenAd.FULL_SCREEN_AD_TYPE));
        return Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup().get();
    }

    static WebView webView(FullScreenAdActivity shown) {
        ViewGroup content = shown.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A navigation of the page, handed to the activity's WebViewClient as a WebView would. */
    static void navigate(FullScreenAdActivity shown, String url) {
        WebView page = webView(shown);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
