/*
 * Sends one server request that logs a batch of impression ids. start wraps the ids in an instance
 * and hands it to ApiRequest.submit with the path "impressions". addTo then places them in the
 * request parameters, and success or failure is only logged at debug level.
 */
package com.tapfortap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ImpressionRequest class
 *
 * Submits impression logging request to server
 */
class ImpressionRequest extends ApiRequest {
    private static final String TAG = ImpressionRequest.class.getName();
    private static final String IMPRESSION_PATH = "impressions";
    private List<String> impressionIds;

    /**
     * Start a request to submit impression logs
     *
     * @param impressionIds list of impression ids to be logged
     */
    static void start(List<String> impressionIds) {
        submit(new ImpressionRequest(impressionIds));
    }

    /**
     * Create a new impression request
     *
     * @param impressionIds list of impression ids to be logged
     */
    private ImpressionRequest(List<String> impressionIds) {
        super(IMPRESSION_PATH);
        this.impressionIds = impressionIds;
    }

    @Override
    JSONObject addTo(JSONObject params) throws JSONException {
        // Adds the ids in list order as a JSON array and returns the same params object, e.g. ids
        // a and b give impression_ids: ["a","b"].
        return params.put("impression_ids", new JSONArray(impressionIds));
    }

    @Override
    void onSuccess(JSONObject response) {
        TapForTapLog.d(TAG, "Successfully logged impressions.");
    }

    @Override
    void onFailure(String message, Throwable exception) {
        // Failure is only logged; nothing here retries the request or notifies the caller.
        TapForTapLog.d(TAG, "Failed to log impressions: " + message);
    }
}
