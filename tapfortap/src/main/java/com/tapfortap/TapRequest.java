/*
 * Reports a tap on a shown ad to the server. start formats the touch position as text and submits
 * a request whose path contains the impression id. addTo adds the coordinates to the request body,
 * and the result is only logged.
 */
package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs when a user clicks an ad. Does this asynchronously.
 */
class TapRequest extends ApiRequest {

    private static final String TAG = TapRequest.class.getName();

    private static final String CLICK_PATH = "tap";

    private final String coordinates;

    private TapRequest(String impressionId, String coordinates) {
        // The impression id becomes part of the path: an id of abc gives tap/abc.
        super(CLICK_PATH + "/" + impressionId);
        this.coordinates = coordinates;
    }

    static void start(String impressionId, float x, float y) {
        // The floats are joined with Java's default formatting: x 12.5 and y 40 give "12.5,40.0".
        String coordinates = x + "," + y;
        submit(new TapRequest(impressionId, coordinates));
    }

    @Override
    protected JSONObject addTo(JSONObject params) throws JSONException {
        params.put("coordinates", coordinates);
        return params;
    }

    @Override
    void onSuccess(JSONObject response) {
        TapForTapLog.d(TAG, "Successfully logged the tap.");
    }

    @Override
    void onFailure(String message, Throwable ex) {
        TapForTapLog.d(TAG, "Failed to log the tap.");
    }

}
