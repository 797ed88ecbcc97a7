/*
 * Base class for one API call. A subclass supplies the path, may add fields to the payload through
 * addTo, and gets either the parsed JSON reply or a failure through the two callbacks, which
 * ApiRequestTask calls on its background thread.
 */
package com.tapfortap;

import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ApiRequest {
    private final String path;

    static void submit(ApiRequest apiRequest) {
        // From API 14 the thread pool executor is named explicitly so that requests can run
        // concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new ApiRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiRequest);
        } else {
            new ApiRequestTask().execute(apiRequest);
        }
    }

    ApiRequest(String path) {
        this.path = URIUtils.getUriForPath(path);
    }

    String getPath() {
        return path;
    }

    JSONObject addTo(JSONObject jsonObject) throws JSONException {
        return jsonObject;
    }

    abstract void onSuccess(JSONObject jsonObject) throws JSONException;

    abstract void onFailure(String message, Throwable e);
}
