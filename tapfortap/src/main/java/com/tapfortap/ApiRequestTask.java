/*
 * Runs one ApiRequest off the UI thread as an HTTP POST and hands the outcome back to it. The body
 * is a JSON payload of app, SDK, asset and device fields, which the request may extend through
 * addTo. The reply is gunzipped when the server says it is compressed, then parsed as JSON, and
 * any assets in it are stored through AssetManager before onSuccess runs. Each stage has its own
 * catch that logs, calls onFailure with a message for that stage and ends the task, so no later
 * stage runs after an earlier one fails.
 */
package com.tapfortap;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {
    private static final String TAG = ApiRequestTask.class.getName();

    @Override
    protected Void doInBackground(ApiRequest... params) {
        // Only the first request is run; submit passes exactly one.
        ApiRequest apiRequest = params[0];

        if (TapForTap.isDisabled()) {
            TapForTapLog.e(TAG, "Tap for Tap is disabled.");
            apiRequest.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
            return null;
        }

        HttpPost post;
        try {
            post = getPostRequest(apiRequest);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to create post request.");
            apiRequest.onFailure("Failed to create post request.", e);
            return null;
        }

        HttpClient client;
        HttpResponse response;
        try {
            client = new DefaultHttpClient();
            response = client.execute(post);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to execute post request.");
            apiRequest.onFailure("Failed to execute post request.", e);
            return null;
        }

        InputStream input = null;
        try {
            input = getInputStream(response);

            // The \A delimiter makes the whole stream a single token, so next() returns the full
            // body; an empty body makes next() throw, which is reported as a read failure below.
            String content = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
            JSONObject jsonResponse = new JSONObject(content);

            // A missing status key throws JSONException and is reported as a read failure; a fail
            // status is reported with a null Throwable.
            if (jsonResponse.getString("status").equals("fail")) {
                TapForTapLog.e(TAG, "Failed to request ad.");
                apiRequest.onFailure("Failed to request ad.", null);
                return null;
            }

            // Assets are saved before onSuccess runs. The reply must carry asset_version along
            // with them, or the JSONException turns the whole reply into a failure.
            if (jsonResponse.has("assets")) {
                AssetManager.writeAssets(jsonResponse.getString("asset_version"), jsonResponse.getJSONObject("assets"));
            }

            apiRequest.onSuccess(jsonResponse);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to read response.");
            apiRequest.onFailure("Failed to read response.", e);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                TapForTapLog.v(TAG, "Failed to close input stream.");
            }
        }

        return null;
    }

    private InputStream getInputStream(HttpResponse response) throws IOException {
        InputStream input = response.getEntity().getContent();

        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // The header is compared case-insensitively; addHeaders asks for gzip, but a reply without
        // this header is read as the raw stream.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            input = new GZIPInputStream(input);
        }

        return input;
    }

    private HttpPost getPostRequest(ApiRequest apiRequest) throws JSONException, UnsupportedEncodingException {
        HttpPost post = new HttpPost(apiRequest.getPath());

        addHeaders(post);

        JSONObject jsonParams = createJSONPayload();
        // addTo runs after the common fields are set, so a request can add fields or overwrite
        // existing ones.
        apiRequest.addTo(jsonParams);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        post.setEntity(entity);

        return post;
    }

    private JSONObject createJSONPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Outside test mode, test_mode is left out entirely rather than sent as false.
        if (TapForTap.isInTestMode()) {
            payload.put("test_mode", true);
        }
        payload.put("format", "json");
        payload.put("platform_id", "android");
        payload.put("api_key", TapForTap.getApiKey());
        payload.put("sdk_version", "3.0.0");
        payload.put("plugin", "android");
        payload.put("plugin_version", "3.0.0");
        payload.put("bundle_id", IdInfo.getPackageName());
        try {
            payload.put("asset_version", AssetManager.getVersion());
        } catch (IOException e) {
            payload.put("asset_version", "");
        }
        payload.put("orientation", DeviceInfo.getOrientation());

        JSONObject devicePayload = new JSONObject();
        IdInfo.addTo(devicePayload);
        DeviceInfo.addTo(devicePayload);
        UserInfo.addTo(devicePayload);
        payload.put("device", devicePayload);

        return payload;
    }

    private void addHeaders(HttpPost post) {
        // Each header is added only if it is absent; on the fresh HttpPost from getPostRequest
        // none are, so all three are added.
        if (!post.containsHeader("Accept-Encoding")) {
            post.addHeader("Accept-Encoding", "gzip");
        }
        if (!post.containsHeader("Accept")) {
            post.addHeader("Accept", "application/json");
        }
        if (!post.containsHeader("Content-type")) {
            post.addHeader("Content-type", "application/json");
        }
    }
}
