/*
 * Builds and sends HTTP calls to a server whose base address, language, client id, token and
 * cookie are all kept in the default SharedPreferences. The constructor caches the base URL.
 * getRequest and postRequest turn a relative path and an optional query map into OkHttp requests,
 * while post sends a JSON body through Volley and blocks until the reply arrives. refreshToken
 * posts to the refresh endpoint and, on success, writes the new token and cookies back through the
 * setters, so later requests read them from preferences.
 */
package com.mellevel.kiosk.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.mellevel.kiosk.activity.FaceRecognitionActivity;
import com.mellevel.kiosk.utils.DialogUtil;
import com.mellevel.kiosk.utils.GeneralUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

public class NetworkRequest {
    private final OkHttpClient client = new OkHttpClient();
    private final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Cached as the stored base address plus a trailing slash, and relative paths are appended to
     * it directly, so a path that starts with a slash yields a double slash.
     */
    private String baseUrl;
    private Activity mActivity;
    private SharedPreferences sharedPref;

    public NetworkRequest(Activity activity) {
        mActivity = activity;
        try {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getBaseUrl();
    }

    /**
     * Uses form encoding, so a space becomes + and & becomes %26; UTF-8 is always supported, so
     * the catch exists only to satisfy the checked exception.
     */
    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Writes the body of a rebuilt copy into an in-memory buffer and reads it back as UTF-8. The
     * result is empty when there is no body and is a fixed message if writing fails.
     */
    public static String bodyToString(final Request request) {

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() != null) {
                copy.body().writeTo(buffer);
            }
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Joins encoded key=value pairs with & in map iteration order, so {a=1, b=x y} gives
     * a=1&b=x+y. Null and empty maps both give an empty string, but callers still add ? for an
     * empty map, so the URL ends in ?.
     */
    static String buildQueryString(Map<?, ?> queryParams) {
        StringBuilder sb = new StringBuilder();
        if (queryParams != null) {
            for (Map.Entry<?, ?> param : queryParams.entrySet()) {
                if (sb.length() > 0) sb.append("&");
                sb.append(String.format("%s=%s", urlEncode(param.getKey().toString()), urlEncode(param.getValue().toString())));
            }
            return sb.toString();
        }
        return "";
    }

    public String getBaseUrl() {
        try {
            baseUrl = sharedPref.getString("baseUrl", "") + "/";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return baseUrl;
    }

    /**
     * -1 keeps OkHttp's default timeouts. Any other value sets both the connect and read timeouts
     * in seconds; for example, 30 allows 30 s to connect and 30 s between reads. A new client is
     * built on each call.
     */
    public OkHttpClient getClient(int timeOut) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if (timeOut != -1) {
            clientBuilder.connectTimeout(timeOut, TimeUnit.SECONDS);
            clientBuilder.readTimeout(timeOut, TimeUnit.SECONDS);
        }
        return clientBuilder.build();
    }

    public Request getRequest(String strUrl, Map<String, String> queryParams) {
        // Builds a GET request (the Builder default) without sending it. As in post and
        // postRequest, "?" is inserted before the query string.
        String query = queryParams != null ? "?" + buildQueryString(queryParams) : "";
        // Header values are read now, at build time, so a token refreshed later does not reach a
        // request that is already built.
        String url = baseUrl + strUrl + query;
        return new Request.Builder()
                .url(url)
                .header("Accept", "application/json, text/plain, */*")
                .header("Content-Type", "application/json")
                .addHeader("accept-language", sharedPref.getString("language", ""))
                .addHeader("clientID", sharedPref.getString("clientId", ""))
                .addHeader("authorization", sharedPref.getString("authorization", ""))
                .build();
    }

    /**
     * The RequestFuture serves as both the success and error listener, and get blocks until Volley
     * delivers a result. Volley delivers on the main thread, so calling this from the main thread
     * would wait forever. Returns null on any error, including HTTP errors.
     */
    public JSONObject post(String strUrl, Map<String, String> params, Map<String, String> queryParams, Boolean isFaceProcessing) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String jsonParams = "";
        if (params != null) jsonParams = new JSONObject(params).toString();
        String query = queryParams != null ? "?" + buildQueryString(queryParams) : "";
        String url = baseUrl + strUrl + query;
        String finalJsonParams = jsonParams;
        // Passing a non-null JSONObject makes Volley send a POST. Its empty content is ignored
        // because getBody is overridden to send the params JSON, which is zero bytes when params
        // is null.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(), future, future) {
            @Override
            public byte[] getBody() {
                return finalJsonParams.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // The headers are rebuilt from fresh preferences each time Volley sends, so they carry
            // whatever token and cookie are stored at dispatch.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
                String authorization = sp.getString("authorization", "");
                String cookie = sp.getString("cookie", "");
                String lang = sp.getString("language", "");
                String clientId = sp.getString("clientId", "");

                headers.put("authorization", authorization);
                headers.put("cookie", cookie);
                headers.put("accept-language", lang);
                headers.put("clientID", clientId);
                headers.put("content-Type", "application/json;charset=UTF-8");
                headers.put("accept", "application/json, text/plain, */*");
                return headers;
            }
        };
        // Each call gets its own queue, which is stopped in finally once a result or an error
        // arrives.
        RequestQueue queue = Volley.newRequestQueue(mActivity.getApplicationContext());
        queue.add(request);
        try {
            return future.get();

        } catch (Exception e) {
            GeneralUtil.log("InterruptedException", e.toString());
            return null;
        } finally {
            queue.stop();
        }

    }

    /**
     * Builds a POST request without sending it. isSendData controls both the authorization header
     * and whether params becomes a JSON body or an empty one. isApiGateway then replaces the body
     * with the value entry in quotes, so {value=abc} sends "abc". A path starting with https is
     * used as a full URL.
     */
    public Request postRequest(String strUrl, Map<String, Object> params, Map<String, Object> queryParams, Boolean isSendData, Boolean isApiGateway) {
        String paramStr = "";
        RequestBody body;
        if (params != null) {
            JSONObject jsonObject = new JSONObject(params);
            paramStr = jsonObject.toString();
        } else {
            // Gives the isApiGateway branch a map to read, and with no params that branch sends
            // the text null in quotes.
            params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<String, String>() {{
            put("accept", "application/json, text/plain, */*");
            put("content-Type", "application/json");
        }};
        headers.put("accept-language", sharedPref.getString("language", ""));
        headers.put("cookie", sharedPref.getString("cookie", ""));
        headers.put("clientID", sharedPref.getString("clientId", ""));
        if (isSendData) headers.put("authorization", sharedPref.getString("authorization", ""));
        if (isSendData) {
            body = RequestBody.create(paramStr, MEDIA_TYPE);
        } else {
            body = RequestBody.create(new byte[0], null);
        }
        if (isApiGateway) body = RequestBody.create("\"" + params.get("value") + "\"", MediaType.parse("ALL"));
        String query = queryParams != null ? "?" + buildQueryString(queryParams) : "";
        String url;
        if (strUrl.startsWith("https")) {
            url = strUrl + query;
        } else {
            url = baseUrl + strUrl + query;
        }
        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(Headers.of(headers))
                .build();
    }

    /**
     * Blocks the caller until the enqueued refresh call finishes, and returns true only when the
     * server reports success. On success it clears the expired flag, stores the token with a
     * Bearer prefix, and saves every Set-Cookie value joined with no separator. On a reported
     * failure it marks the session expired and shows the first error in a dialog.
     */
    public Boolean refreshToken(boolean isFaceProcessing) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // isSendData true attaches the stored authorization, and because params is null the JSON
        // body is empty.
        Request request = postRequest("api/Auth/RefreshToken", null, null, true, false);
        client.newCall(request).enqueue(new Callback() {
            @Override
            @SuppressLint("NewApi")
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                result.complete(false);
            }

            @Override
            @SuppressLint("NewApi")
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    JSONObject resObj = new JSONObject(response.body().string());
                    Boolean success = resObj.getBoolean("success");
                    if (success) {
                        setIsExpired(false);
                        JSONObject resData = resObj.getJSONObject("data");
                        String authCode = resData.getString("token");
                        setAuthorization(authCode);
                        List<String> cookies = response.headers().values("Set-Cookie");
                        StringBuilder cookie = new StringBuilder();
                        for (String c : cookies) {
                            cookie.append(c);
                        }
                        setCookie(cookie.toString());
                        result.complete(true);
                    } else {
                        String message = resObj.getJSONArray("errors").getString(0);
                        setIsExpired(true);
                        // The cast requires mActivity to be a FaceRecognitionActivity.
                        if (!isFaceProcessing) ((FaceRecognitionActivity) mActivity).globals.setIsFaceProcessing(false);
                        mActivity.runOnUiThread(() -> {
                            DialogUtil dialogUtilAlert = FaceRecognitionActivity.alert;
                            if (dialogUtilAlert != null) dialogUtilAlert.cancelDialog();
                            DialogUtil dialogUtil = new DialogUtil(mActivity);
                            dialogUtil.showDialog(message, "", false, false, true, false, 0.45F, false, "EXPIRED_ERROR_DIALOG");
                        });
                    }
                    // A CompletableFuture keeps its first completion, so after complete(true) this
                    // call has no effect. It sets false only on the reported-failure path.
                    result.complete(false);
                } catch (Exception e) {
                    GeneralUtil.log("Exception Refresh Token", e.toString());
                    result.complete(false);
                    if (!isFaceProcessing) ((FaceRecognitionActivity) mActivity).globals.setIsFaceProcessing(false);
                }
            }
        });
        // Every callback path completes the future, so this wait ends once OkHttp reports a
        // response or a failure.
        try {
            return result.get();
        } catch (Exception e) {
            GeneralUtil.log("RefreshToken", e.toString());
            return false;
        }
    }

    /**
     * Adds the Bearer prefix itself, so callers pass the raw token.
     */
    public void setAuthorization(String authorization) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("authorization", "Bearer " + authorization);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBaseUrl(String baseUrl) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("baseUrl", baseUrl);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCookie(String cookie) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("cookie", cookie);
            editor.putBoolean("isSetCookie", true);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites all four values in one edit, and stores authorization exactly as given, without
     * the Bearer prefix that setAuthorization adds.
     */
    public void setHeaders(String clientId, String language, String authorization, String cookie) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("clientId", clientId);
            editor.putString("language", language);
            editor.putString("authorization", authorization);
            editor.putString("cookie", cookie);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIsExpired(Boolean isExpired) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isExpired", isExpired);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
