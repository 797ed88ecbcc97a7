/*
 * Reports to the impression endpoint that a batch of ads was shown. start wraps the ids in a
 * request and hands it to submit. addTo writes them as a JSON array under impression_ids, and the
 * result is only logged at debug level.
 */
package com.tapfortap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImpressionRequest extends ApiRequest {

    private static final String TAG = ImpressionRequest.class.getName();

    private static final String IMPRESSION_PATH = "impression";

    private List<String> impressionIds;

    /**
     * Logs that the given impressions have been shown to the user. Does this
     * asynchronously.
     */
    static void start(List<String> impressionIds) {
        submit(new ImpressionRequest(impressionIds));
    }

    private ImpressionRequest(List<String> impressionIds) {
        super(IMPRESSION_PATH);
        this.impressionIds = impressionIds;
    }

    @Override
    JSONObject addTo(JSONObject params) throws JSONException {
        // The array is built from the stored list when addTo runs, so the request carries whatever
        // the caller's list holds at that moment.
        params.put("impression_ids", new JSONArray(impressionIds));
        return params;
    }

    @Override
    void onSuccess(JSONObject response) {
        TapForTapLog.d(TAG, "Successfully logged impressions.");
    }

    @Override
    void onFailure(String message, Throwable ex) {
        TapForTapLog.d(TAG, "Failed to log impressions.");
    }

}
