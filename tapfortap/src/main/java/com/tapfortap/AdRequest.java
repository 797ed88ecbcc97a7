package com.tapfortap;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AdRequest extends ApiRequest {
    private static final String TAG = AdRequest.class.getName();

    private final ResponseListener responseListener;

    static void start(String path, ResponseListener responseListener) {
        TapForTapLog.d(TAG, "Starting a new AdRequest for path " + path);
        submit(new AdRequest(path, responseListener));
    }

    interface ResponseListener {
        void onSuccess(Ad ad);

        void onFailure(String message, Throwable e);
    }

    private AdRequest(String path, ResponseListener responseListener) {
        super(path);
        this.responseListener = responseListener;
    }

    @Override
    void onSuccess(JSONObject object) throws JSONException {
        String fileUrl;

        Ad ad = new Ad(object);
        // One image that cannot be fetched aborts the whole ad: onFailure is called and onSuccess
        // is never reached.
        for (int i = 0; i < ad.length(); i++) {
            try {
                fileUrl = DiskCache.get(ad.getImageUrl(i));
                ad.putFileUrl(i, "file://" + fileUrl);
            } catch (IOException e) {
                responseListener.onFailure("Could not get image.", new Exception());
                return;
            }
        }

        responseListener.onSuccess(ad);
    }

    @Override
    void onFailure(String message, Throwable e) {
        responseListener.onFailure(message, e);
    }
}
