/*
 * Sends the app's check-in and turns the reply into listener callbacks. onSuccess reads two flags
 * from the response's extra object: created is passed to the listener, and paused switches the SDK
 * off through TapForTap.disableTapForTap. The listener gets exactly one callback per request,
 * onSuccess or onFail.
 */
package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the technical details of calling the TapForTap initialization service.
 * This functionality is performed asynchronously so it will not block the main
 * thread.
 */
class InitializationRequest extends ApiRequest {

    private static final String TAG = InitializationRequest.class.getName();

    private static final String INITIALIZE_PATH = "check-in";

    private final TapForTap.InitializationListener responseListener;

    /**
     * Submits a check-in request for this app.
     */
    static void start(TapForTap.InitializationListener responseListener) {
        submit(new InitializationRequest(responseListener));
    }

    /**
     * Creates a check-in request for this app.
     *
     * @param responseListener receives callbacks for the request.
     */
    private InitializationRequest(TapForTap.InitializationListener responseListener) {
        super(INITIALIZE_PATH);
        this.responseListener = responseListener;
    }

    @Override
    void onSuccess(JSONObject response) {
        // Stays false when extra or created is missing, so a reply without those keys still
        // reaches the listener as not created.
        boolean created = false;
        try {
            JSONObject extra = response.getJSONObject("extra");
            created = extra.getBoolean("created");
        } catch(JSONException e) {}
        // A separate try block, so a missing paused key cannot stop the created value or the
        // callback below.
        try {
            JSONObject extra = response.getJSONObject("extra");
            if (extra.getBoolean("paused"))
                TapForTap.disableTapForTap();
        } catch(JSONException e) {
            e.printStackTrace();
        }

        responseListener.onSuccess(created);
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        responseListener.onFail(message, throwable);
    }

}
