/*
 * Holds one ad in either of two shapes. The JSON constructor wraps a v2 response and reads its
 * "ads" array by index. The map constructor copies flat string fields decoded from a banner or app
 * wall line. AdView later stores the fetched image in bitmap and draws it at getWidth of the view
 * width.
 */
package com.tapfortap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Ad {
    public String type = null;
    public String target = null;
    public String impressionId = null;
    public String imageUrl = null;
    public String url = null;
    public boolean internal = false;

    /**
     * Stays null until the image is ready; onDraw then skips a whole view width for this ad.
     */
    public Bitmap bitmap = null;
    /**
     * Fraction of the view width this ad takes; stays 0 after the JSON constructor.
     */
    public float widthRatio = 0;
    public String json = null; // used for pitch pages and app wall

    /**
     * A v2 API response: {"refresh_rate": seconds, "ads": [{"impression_id", "image_url",
     * "url"}, ...]}. Each ad gets a "file_url" once its image is on disk.
     */
    private JSONObject response;
    private JSONArray ads;

    Ad(JSONObject response) throws JSONException {
        this.response = response;
        // getJSONArray throws JSONException when "ads" is missing or is not an array, so no Ad is
        // made.
        this.ads = response.getJSONArray("ads");
    }

    int length() {
        return ads.length();
    }

    String getImageUrl(int i) throws JSONException {
        return ads.getJSONObject(i).getString("image_url");
    }

    void putFileUrl(int i, String fileUrl) throws JSONException {
        ads.getJSONObject(i).put("file_url", fileUrl);
    }

    /**
     * Each getFirst method throws JSONException when the array is empty or the first ad lacks the
     * key.
     */
    String getFirstFileUrl() throws JSONException {
        return ads.getJSONObject(0).getString("file_url");
    }

    String getFirstUrl() throws JSONException {
        return ads.getJSONObject(0).getString("url");
    }

    String getFirstImpressionId() throws JSONException {
        return ads.getJSONObject(0).getString("impression_id");
    }

    List<String> getImpressionIds() throws JSONException {
        List<String> impressionIds = new ArrayList<String>();
        for (int i = 0; i < ads.length(); i++) {
            impressionIds.add(ads.getJSONObject(i).getString("impression_id"));
        }
        return impressionIds;
    }

    /**
     * In seconds; 30 when the response gives none.
     */
    long getRefreshRate() {
        return response.optLong("refresh_rate", 30);
    }

    /**
     * The whole response, from which {@link #Ad(JSONObject)} makes this ad again.
     */
    String getAdAsString() {
        return response.toString();
    }

    String getAdsAsString() throws JSONException {
        return ads.toString();
    }

    Ad(Map<String, String> params) {
        type = params.get("type");
        target = params.get("target");
        impressionId = params.get("impression_id");
        imageUrl = params.get("image_url");
        url = params.get("url");

        String tempInternal = params.get("internal");
        internal = tempInternal != null && tempInternal.equals("true");

        String widthString = params.get("width");
        // With no width the ad takes half the view, so two ads share it; a non-numeric value
        // throws NumberFormatException.
        widthRatio = (widthString == null) ? 0.5f : Float.parseFloat(widthString);
        json = params.get("json");
    }

    public boolean hasTapPath() {
        // With a null or empty id, onTouchEvent sends no tap request.
        return impressionId != null && impressionId.length() > 0;
    }

    public String getTapPath() {
        return "tap/" + impressionId;
    }

    public int getWidth(int adViewWidth) {
        // Truncates toward zero: 0.5 of a 321-pixel view gives 160.
        return (int) (widthRatio * adViewWidth);
    }
}
