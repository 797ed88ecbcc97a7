/*
 * Sends one ApiRequest to the server as a gzip-accepting JSON POST on a background thread and
 * reports the outcome through the request's onSuccess or onFailure. doInBackground builds the post
 * with getPostRequest, whose headers come from addHeaders and whose body is createJSONPayload plus
 * the request's own fields. It then executes the post, unwraps the body through getInputStream and
 * parses it as JSON. Any asset bundle in the reply is written through AssetManager before
 * onSuccess runs, and each failing stage logs, calls onFailure with its own message and returns
 * early.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {
    private static final String TAG = ApiRequestTask.class.getName();

    protected Void doInBackground(ApiRequest... apiRequests) {
        // Only the first request is used; any others are ignored, and an empty call throws
        // ArrayIndexOutOfBoundsException.
        ApiRequest apiRequest = apiRequests[0];

        // Checked before anything is built, so a disabled SDK makes no network call.
        if (TapForTap.isDisabled()) {
            TapForTapLog.e(TAG, "Tap for Tap is disabled.");
            apiRequest.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
            return null;
        }

        HttpPost httpPost = null;
        try {
            // The broad catch also covers exceptions from the request's own addTo, not just the
            // declared JSON and encoding exceptions.
            httpPost = getPostRequest(apiRequest);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to create post request.");
            apiRequest.onFailure("Failed to create post request.", e);
            return null;
        }

        InputStream inputStream = null;
        HttpResponse httpResponse = null;
        try {
            // A new client is made for every call, so nothing is pooled between requests.
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            httpResponse = defaultHttpClient.execute(httpPost);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to execute post request.");
            apiRequest.onFailure("Failed to execute post request.", e);
            return null;
        }

        try {
            inputStream = getInputStream(httpResponse);

            // "\\A" as delimiter reads the whole stream as one token
            String responseString = new Scanner(inputStream,"UTF-8").useDelimiter("\\A").next();
            JSONObject responseJSON = new JSONObject(responseString);

            // A reply without "status" makes getString throw, ending in the read-failure branch
            // below; the fail branch itself passes a null throwable.
            if (responseJSON.getString("status").equals("fail")) {
                TapForTapLog.e(TAG, "Failed to request ad.");
                apiRequest.onFailure("Failed to request ad.", null);
                return null;
            }

            if (responseJSON.has("assets")) {
                // When assets are present, asset_version must be too, or the whole reply is
                // reported as a read failure and onSuccess never runs.
                String version = responseJSON.getString("asset_version");
                JSONObject assetsJSON = responseJSON.getJSONObject("assets");
                AssetManager.writeAssets(version, assetsJSON);
            }

            // If onSuccess itself throws, the catch below also calls onFailure for the same
            // request.
            apiRequest.onSuccess(responseJSON);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to read response.", e);
            apiRequest.onFailure("Failed to read response.", e);
            return null;
        } finally {
            try {
                // Stays null when the content or gzip stream could not be opened.
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                TapForTapLog.v(TAG, "Failed to close input stream.", e);
            }
        }

        return null;
    }

    private InputStream getInputStream(HttpResponse httpResponse) throws IOException {
        InputStream inputStream = httpResponse.getEntity().getContent();
        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
        // Accept-Encoding only offers gzip, so the stream is wrapped only when the reply's
        // Content-Encoding says gzip, matched without case.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }

        return inputStream;
    }

    private HttpPost getPostRequest(ApiRequest apiRequest)
            throws JSONException, UnsupportedEncodingException {
        HttpPost httpPost = new HttpPost(apiRequest.getPath());
        addHeaders(httpPost);

        JSONObject content = createJSONPayload();
        // The request adds its own fields after the shared ones, into the same object.
        apiRequest.addTo(content);

        // The body is encoded as UTF-8 to match the charset the reply is read with.
        StringEntity payloadEntity = new StringEntity(content.toString(), "UTF-8");
        payloadEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

        httpPost.setEntity(payloadEntity);
        return httpPost;
    }

    private JSONObject createJSONPayload() throws JSONException {
        JSONObject result = new JSONObject();

        if (TapForTap.isInTestMode()) {
            // The key is left out rather than set false outside test mode.
            result.put("test", true);
        }

        result.put("format", "json");
        result.put("platform_id", "android");
        result.put("api_key", TapForTap.getApiKey());
        result.put("sdk_version", "3.0.9");
        result.put("plugin", TapForTap.PLUGIN);
        result.put("plugin_version", TapForTap.PLUGIN_VERSION);
        result.put("bundle_id", IdInfo.getPackageName());

        try {
            result.put("asset_version", AssetManager.getVersion());
        } catch(IOException e) {
            // An unreadable local asset version is sent as an empty string instead of failing the
            // request.
            result.put("asset_version", "");
        }

        result.put("orientation", DeviceInfo.getOrientation());

        FormatsInfo.addTo(result);

        // Id, device and user details are nested under one "device" object, not mixed into the top
        // level.
        JSONObject deviceInfo = new JSONObject();
        IdInfo.addTo(deviceInfo);
        DeviceInfo.addTo(deviceInfo);
        UserInfo.addTo(deviceInfo);

        result.put("device", deviceInfo);

        return result;
    }

    private void addHeaders(HttpPost httpPost) {
        // Each header is added only if not already present; on the fresh post from getPostRequest
        // all three are added.
        if (!httpPost.containsHeader("Accept-Encoding")) {
            httpPost.addHeader("Accept-Encoding", "gzip");
        }
        if (!httpPost.containsHeader("Accept")) {
            httpPost.addHeader("Accept", "application/json");
        }
        if (!httpPost.containsHeader("Content-type")) {
            httpPost.addHeader("Content-type", "application/json");
        }
    }
}
