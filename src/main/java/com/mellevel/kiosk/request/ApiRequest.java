/*
 * Reverse-geocodes a latitude/longitude into an address string from several sources: Baidu, Google
 * and LocationIQ web services, sent through a Volley queue that each instance owns, and the
 * platform Geocoder. Service URLs and keys come from setting, so a default shared preference can
 * override a string resource. The *Address methods parse the reply and report through
 * ApiRequestCallback, handing back the source name, the input coordinates and the caller's Promise
 * unchanged so the callback can settle it. The *Location methods only enqueue and return the
 * Request, leaving parsing to the caller's listeners. Web replies arrive asynchronously;
 * getGeocoderAddress calls back on the caller's thread.
 */
package com.mellevel.kiosk.request;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.Promise;
import com.mellevel.kiosk.R;
import com.lbt05.EvilTransform.GeoPointer;
import com.lbt05.EvilTransform.WGSPointer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * One queue per ApiRequest instance; all web lookups of this instance go through it.
     */
    private RequestQueue requestQueue;
    /**
     * Log tag for the per-source success and failure messages.
     */
    String tag = "ApiRequest";
    Activity activity;
    Context context;
    /**
     * Stays null unless the two-argument Activity constructor supplies it.
     */
    String callbackId = null;

    /**
     * api is the source name ("Baidu", "Google", "LocationIQ" or "Geocoder"). lat and lng are
     * always the values the caller passed in, even for Baidu, which sends converted coordinates.
     * The promise is passed through untouched.
     */
    public interface ApiRequestCallback {
        void onError(String api, double lat, double lng, Promise promise);
        void onSuccess(String api, double lat, double lng, String address, Promise promise);
    }

    /**
     * The activity doubles as the context that setting and the queue use.
     */
    public ApiRequest(Activity activity) {
        this.activity = activity;
        this.context = activity;
        this.requestQueue = Volley.newRequestQueue(activity);
        requestQueue.start();
    }


    public ApiRequest(Activity activity, String callbackId) {
        this.activity = activity;
        this.callbackId = callbackId;
        this.context = activity;
        this.requestQueue = Volley.newRequestQueue(activity);
        requestQueue.start();
    }

    /**
     * Leaves activity and callbackId null.
     */
    public ApiRequest(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        requestQueue.start();
    }

    /**
     * A geocoding service's address or key: the default-preferences string named as the resource,
     * else the resource (res/values/geocoding.xml).
     */
    public static String setting(Context context, int id) {
        // For example, R.string.geocoding_google_key is looked up under the preference key
        // "geocoding_google_key"; if no such preference exists, the resource's own string is
        // returned.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getResourceEntryName(id), context.getString(id));
    }

    /**
     * Writes only the address, under its own log tag.
     */
    public void evaluateLogRequest(double lat, double lng, String str, String address, int countCall) {
        Log.v("LocationManagerAndroid ",address);
    }

    public void getBaiduAddress(final double lat, final double lng, final ApiRequestCallback callback, final Promise promise) {
        // The input point is converted with toBDPointer, and the converted latitude and longitude
        // go into the URL labelled coord_type=bd09ll.
        WGSPointer wgPoint = new WGSPointer(lat, lng);
        GeoPointer latLng = wgPoint.toBDPointer();
        String url = setting(context, R.string.geocoding_baidu_url)+"?location="+latLng.getLatitude()+","+latLng.getLongitude()+"&geotable_id="+setting(context, R.string.geocoding_baidu_geotable_id)+"&coord_type=bd09ll&ak="+setting(context, R.string.geocoding_baidu_ak);

        Request stringRequest;
        stringRequest = new StringRequest (Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(tag, "Baidu resp:" + response);

                // Stays empty when the reply is not JSON or lacks a top-level formatted_address,
                // and an empty value is what routes to onError below.
                String address = "";

                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("formatted_address")) {
                        address = obj.getString("formatted_address");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (address.isEmpty()) {
                    Log.v(tag, "Baidu can't address");
                    callback.onError("Baidu", lat, lng, promise);
                }  else {
                    // Backslash-escapes quotes, so O'Brien St becomes O\'Brien St and "A" becomes
                    // \"A\".
                    address = address.replace("'", "\\'").replace("\"", "\\\"");
                    Log.v(tag, "Baidu address "+address);
                    callback.onSuccess("Baidu", lat, lng, address, promise);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "Baidu error" + error);

                // Tries to decode the error body using the charset named in the response headers.
                String resp = "";
                try {
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                        resp = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // An empty decoded body falls back to Volley's own error message.
                if(resp != null && resp.isEmpty()) {
                    resp = error.getMessage();
                }

                if (error != null) {
                    error.printStackTrace();
                    Log.d("baiduloc", "err:" + error.getMessage());
                }

                // Every network or HTTP failure ends in onError tagged "Baidu"; there is no retry
                // beyond the queue's retry policy.
                callback.onError("Baidu", lat, lng, promise);

            }
        });

        // Each attempt may wait up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Returns at once; one of the two listeners above runs later, once the queue has a reply
        // or has given up.
        requestQueue.add(stringRequest);
    }



    public void getGaodeLocation(final double lat, final double lng, final ApiRequestCallback callback, final Promise promise) {
    }


    /**
     * Unlike getBaiduAddress, this sends lat and lng as given, without conversion, under the same
     * coord_type. It returns the queued request so the caller can cancel it, and the caller's
     * listeners get the raw reply text.
     */
    public Request<String> getBaiduLocation(final double lat, final double lng, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = setting(context, R.string.geocoding_baidu_url)+"?location="+lat+","+lng+"&geotable_id="+setting(context, R.string.geocoding_baidu_geotable_id)+"&coord_type=bd09ll&ak="+setting(context, R.string.geocoding_baidu_ak);

        Request stringRequest;
        // The empty anonymous subclass behaves exactly like a plain StringRequest.
        stringRequest = new StringRequest (Request.Method.GET, url, responseListener, errorListener) {

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
        return stringRequest;
    }

    /**
     * Same shape as getBaiduLocation, for LocationIQ: the request is queued and returned, and the
     * response is left unparsed for the caller's listeners.
     */
    public Request<String> getLocationIQGeoLocation(final double lat, final double lng, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = setting(context, R.string.geocoding_locationiq_url)+"?key="+setting(context, R.string.geocoding_locationiq_key)+"&lat="+lat+"&lon="+lng+"&format=json";

        Request stringRequest;
        stringRequest = new StringRequest (Request.Method.GET, url, responseListener, errorListener) {

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
        return stringRequest;
    }


    /**
     * Queues a Google reverse-geocoding request built from the same URL as getGoogleAddress, and
     * returns it for the caller to track or cancel.
     */
    public Request<String> getGeoLocation(final double lat, final double lng, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = setting(context, R.string.geocoding_google_url)+"?&latlng="+lat+","+lng+"&key="+setting(context, R.string.geocoding_google_key);

        Request stringRequest;
        stringRequest = new StringRequest (Request.Method.GET, url, responseListener, errorListener) {

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
        return stringRequest;
    }

    public void getGoogleAddress(final double lat, final double lng, final ApiRequestCallback callback, final Promise promise) {
        String url = setting(context, R.string.geocoding_google_url)+"?&latlng="+lat+","+lng+"&key="+setting(context, R.string.geocoding_google_key);

        Request stringRequest;
        stringRequest = new StringRequest (Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String formatted_address = "";
                try {
                    JSONObject jObject = new JSONObject(response);
                    // Takes the first result's formatted_address. An empty results array leaves
                    // the address empty, and a missing "results" key throws a JSONException caught
                    // below; both end in onError.
                    if (jObject.getJSONArray("results").length()>0) {
                        if (jObject.getJSONArray("results").get(0)!=null) {
                            formatted_address = jObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (formatted_address.isEmpty()) {
                    Log.v(tag, "Google can't get address");
                    callback.onError("Google", lat, lng, promise);
                }  else {
                    Log.v(tag, "Google address "+formatted_address);
                    // Escaping happens after the log line, so the log shows the unescaped text.
                    formatted_address = formatted_address.replace("'", "\\'").replace("\"", "\\\"");
                    callback.onSuccess("Google", lat, lng, formatted_address, promise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Decodes the error body with the header charset when a body and headers are
                // present; the outcome does not change which callback runs.
                String resp = "";
                try {
                    if(error != null && error.networkResponse != null && error.networkResponse.data != null &&
                            error.networkResponse.headers != null) {
                        resp = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                    if (!e.getMessage().isEmpty()) {
                        resp = e.getMessage();
                    }
                }

                if(resp != null && resp.isEmpty()) {
                    resp = error.getMessage();
                }

                if (error != null) {
                    Log.d("err1", "resp: " + error.getMessage());
                }

                // Any Volley failure reports onError tagged "Google".
                callback.onError("Google", lat, lng, promise);

            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }


    public void getLocationIQAddress(final double lat, final double lng, final ApiRequestCallback callback, final Promise promise) {
        String url = setting(context, R.string.geocoding_locationiq_url)+"?key="+setting(context, R.string.geocoding_locationiq_key)+"&lat="+lat+"&lon="+lng+"&format=json";

        Request stringRequest;

        stringRequest = new StringRequest (Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String formatted_address = "";
                try {
                    JSONObject jObject = new JSONObject(response);
                    // getString throws a JSONException when display_name is absent, so a reply
                    // without it reaches the catch, stays empty and reports onError.
                    if (jObject.getString("display_name")!=null) {
                        formatted_address = jObject.getString("display_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (formatted_address.isEmpty()) {
                    Log.v(tag, "LocationIQ can't get address");
                    callback.onError("LocationIQ", lat, lng, promise);
                }  else {
                    Log.v(tag, "LocationIQ address "+formatted_address);
                    formatted_address = formatted_address.replace("'", "\\'").replace("\"", "\\\"");
                    callback.onSuccess("LocationIQ", lat, lng, formatted_address, promise);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String resp = "";
                try {
                    if(error != null && error.networkResponse != null && error.networkResponse.data != null &&
                            error.networkResponse.headers != null) {

                        // Same error-body decoding as the other services, guarded against a null
                        // body or null headers.
                        resp = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));

                    }
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {

                    if (e.getMessage()!=null && !e.getMessage().isEmpty()) {
                        resp = e.getMessage();
                    }
                }

                if(resp != null && resp.isEmpty()) {
                    resp = error.getMessage();
                }

                if (error != null) {
                    Log.d("err", "resp: " + error.getMessage() + ", use google instead");
                }

                Log.v(tag, "LocationIQ can't get address");
                // All failures of this request end in onError tagged "LocationIQ"; choosing
                // another source is left to the callback.
                callback.onError("LocationIQ", lat, lng, promise);
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Runs synchronously on the calling thread, because Geocoder.getFromLocation blocks, and it
     * uses the context argument rather than the instance's context.
     */
    public void getGeocoderAddress(double lat, double lng, final ApiRequestCallback callback, final Promise promise, Context context) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String formatted_address = "";

        try {
            // Asks for at most one result, so only the best match is considered.
            List<Address> list = geocoder.getFromLocation(lat, lng, 1);

            if (list != null && list.size() != 0) {
                Address address = list.get(0);
                if (address != null) {
                    String addressLine = "";
                    // Joins all address lines with ", ", for example "1 Main St" and "Springfield"
                    // give "1 Main St, Springfield". getMaxAddressLineIndex is -1 when there are
                    // no lines, so the loop is skipped.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (!addressLine.isEmpty()) {
                            addressLine += ", ";
                        }
                        addressLine += address.getAddressLine(i);
                    }

                    if (addressLine.isEmpty() == false) {
                        formatted_address = addressLine;
                    } else {
                        // No address lines: build the address from its individual parts
                        if (address.getFeatureName() != null) {
                            if (!addressLine.isEmpty()) {
                                addressLine += ", ";
                            }
                            Log.d("feature", "feat:" + address.getFeatureName());
                            addressLine += address.getFeatureName();
                        }
                        if (address.getThoroughfare() != null) {
                            if (!addressLine.isEmpty()) {
                                addressLine += ", ";
                            }
                            Log.d("throughfare", "thoroughfare:" + address.getThoroughfare());
                            addressLine += address.getThoroughfare();
                        }
                        if (address.getAdminArea() != null) {
                            if (!addressLine.isEmpty()) {
                                addressLine += ", ";
                            }
                            Log.d("admin", "admin:" + address.getAdminArea());
                            addressLine += address.getAdminArea();
                        }
                        if (address.getPostalCode() != null) {
                            if (!addressLine.isEmpty()) {
                                addressLine += ", ";
                            }
                            Log.d("pc", "pc:" + address.getPostalCode());
                            addressLine += address.getPostalCode();
                        }
                        if (address.getCountryName() != null) {
                            if (!addressLine.isEmpty()) {
                                addressLine += ", ";
                            }
                            Log.d("cc", "pc:" + address.getCountryName());
                            addressLine += address.getCountryName();
                        }
                        // Null parts are skipped, so feature "12", thoroughfare "High St", no
                        // admin area, postal code "AB1" and country "Land" give "12, High St, AB1,
                        // Land". If every part is null, the result stays empty and onError
                        // follows.
                        formatted_address = addressLine;
                    }
                }
            }

        } catch (IOException e) {
            // An IOException from the geocoder service leaves the address empty and results in
            // onError.
            e.printStackTrace();
        }

        if (formatted_address.isEmpty()) {
            Log.v(tag, "Geocoder can't address");
            callback.onError("Geocoder", lat, lng, promise);
        }  else {
            // Quotes are escaped the same way as the web sources before onSuccess is called.
            formatted_address = formatted_address.replace("'", "\\'").replace("\"", "\\\"");
            Log.v(tag, "Geocoder address "+formatted_address);
            callback.onSuccess("Geocoder", lat, lng, formatted_address, promise);
        }

    }


}
