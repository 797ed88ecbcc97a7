/*
 * Bundles an API path, form parameters and a result listener for RequestTask to run. Constructors
 * called without parameters supply an empty list. Those called without a listener supply one that
 * ignores both the result and any failure.
 */
package com.tapfortap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

class Request {

    String path;
    List<NameValuePair> params;
    RequestListener listener;

    Request(String path) {
        this(path, new ArrayList<NameValuePair>(), new RequestListener() {
            @Override
            public void onResult(String json, Map<String, String> times) {}

            @Override
            public void onFail(String reason) {}

        });
    }

    Request(String path, RequestListener listener) {
        this(path, new ArrayList<NameValuePair>(), listener);
    }

    Request(String path, List<NameValuePair> params) {
        this(path, params, new RequestListener() {
            @Override
            public void onResult(String json, Map<String, String> times) {}

            @Override
            public void onFail(String reason) {}

        });
    }

    /**
     * Each field is stored exactly as passed, with the same list object, not a copy.
     */
    Request(String path, List<NameValuePair> params, RequestListener listener) {
        this.path = path;
        this.params = params;
        this.listener = listener;
    }

}
