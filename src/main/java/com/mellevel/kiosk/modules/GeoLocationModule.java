/*
 * Bridges device location and reverse geocoding to React Native. getCurrentLocation keeps the main
 * and widget coordinates apart and rejects unchanged or unset positions while dragging. It then
 * refreshes timezone and isChina and starts a lookup through ApiRequest, which reports back to
 * onSuccess or onError. onError picks the next provider from requestSequence until one answers or
 * none is left, and the canRequest flag lets only one lookup run at a time. A lifecycle listener
 * stops updates on pause and restarts them on resume with the settings last given to
 * startLocationUpdate, while three blocking methods each reverse-geocode one point through a
 * single provider and return a string, empty on failure.
 */
package com.mellevel.kiosk.modules;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.mellevel.kiosk.R;
import com.mellevel.kiosk.request.ApiRequest;
import com.mellevel.kiosk.utils.Constants;
import com.mellevel.kiosk.utils.LocationUtil;
import com.mellevel.kiosk.utils.TimezoneMapper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationModule extends ReactContextBaseJavaModule implements ApiRequest.ApiRequestCallback, LocationUtil.LocationCallback {

  private LocationUtil locationUtil;
  /**
   * Created anew each time getCurrentLocation starts a lookup; onError reuses it for the fallback
   * providers, so onError must only follow such a lookup.
   */
  private ApiRequest mApiRequest;

  /**
   * timezone and isChina are refreshed on every getCurrentLocation call. A non-empty address
   * short-circuits lookups with provider "Gaode".
   */
  private String timezone = "", address = "", currentAddress = "";
  private Location addressLocation = null;
  /**
   * canRequest is false while a lookup chain runs, and onSuccess and onError set it back to true.
   * blockFakeGPS and distanceFilter keep the last startLocationUpdate arguments so onHostResume
   * can restart with them.
   */
  private boolean isChina = false, useWGSToGCJ = false,
    canRequest = true, blockFakeGPS = false;
  /**
   * Fallback order for reverse geocoding: onError moves to the entry after the provider that
   * failed, and after "Google" nothing is left. A provider name not in the list gives indexOf -1,
   * so the next entry is index 0, "Geocoder".
   */
  private ArrayList<String> requestSequence = new ArrayList<String>() {{
    add("Geocoder");
    add("LocationIQ");
    add("Google");
  }};

  /**
   * 999 marks a coordinate as unset; it lies outside every valid latitude and longitude, so no
   * real position matches it.
   */
  private double latitude = 999, longitude = 999, widgetLatitude = 999, widgetLongitude = 999;
  private int distanceFilter = 50;

  public GeoLocationModule(ReactApplicationContext reactContext) {
    super(reactContext);

    locationUtil = new LocationUtil(reactContext);

    reactContext.addLifecycleEventListener(new LifecycleEventListener() {

      @Override
      public void onHostResume() {
        // Restarts updates only when listenerStatus is 2 and both location permissions are held,
        // using the fake-GPS and distance settings last stored.
        if (locationUtil.listenerStatus == 2) {
          if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationUtil.startLocationUpdate(blockFakeGPS, distanceFilter);
          }
        }
      }

      @Override
      public void onHostPause() {
        if (locationUtil.listenerStatus == 1) {
          locationUtil.stopLocationUpdate();
        }
      }

      @Override
      public void onHostDestroy() {
        // On destroy, listenerStatus is also reset to 0, so onHostResume, which needs 2, does not
        // restart updates afterwards.
        if (locationUtil.listenerStatus == 1) {
          locationUtil.stopLocationUpdate();
          locationUtil.listenerStatus = 0;
        }
      }
    });
  }

  @NonNull
  @Override
  public String getName() {
    return "GeoLocationModule";
  }

  /**
   * Stores the settings before starting, so a later resume restarts with them even if this start
   * fails; the promise resolves with null or rejects with an empty Throwable, depending on
   * LocationUtil's boolean result.
   */
  @ReactMethod
  public void startLocationUpdate(boolean isFakeBlock, int distance, Promise promise) {
    distanceFilter = distance;
    blockFakeGPS = isFakeBlock;
    if (locationUtil.startLocationUpdate(isFakeBlock, distance)) {
      promise.resolve(null);
    } else {
      promise.reject(new Throwable());
    }
  }

  /**
   * Stops updates for both callers alike but resets only the coordinates of the side named by
   * isWidget to 999, so that side's next drag check no longer treats any real position as
   * unchanged.
   */
  @ReactMethod
  public void stopLocationUpdate(Boolean isWidget) {
    if (locationUtil != null) {
      locationUtil.stopLocationUpdate();
    }
    if (isWidget) {
      widgetLatitude = 999.0;
      widgetLongitude = 999.0;
    } else {
      latitude = 999.0;
      longitude = 999.0;
    }
  }

  /**
   * Runs synchronously on the JS thread and asks the platform Geocoder for one result. Its address
   * lines are joined with ", ", e.g. "1 Main St" and "Springfield" give "1 Main St, Springfield".
   * If there are no lines, feature name, thoroughfare, admin area, postal code and country are
   * joined in that order, skipping nulls. No result or an IOException yields "".
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getGeocoderAddress(double latitude, double longitude) {
    String address = "";

    Geocoder geocoder = new Geocoder(getReactApplicationContext(), Locale.getDefault());

    try {

      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      if (null != addresses && addresses.size() != 0) {
        if (addresses.get(0) != null) {
          Address raw = addresses.get(0);

          // The bound is inclusive because getMaxAddressLineIndex returns the last index; it is -1
          // when there are no lines, so the loop is skipped.
          for (int i = 0; i <= raw.getMaxAddressLineIndex(); i++) {
            if (!address.isEmpty()) {
              address += ", ";
            }
            address += raw.getAddressLine(i);
          }

          if (address.isEmpty()) {
            if (raw.getFeatureName() != null) {
              if (!address.isEmpty()) {
                address += ", ";
              }
              Log.d("feature", "feat:" + raw.getFeatureName());
              address += raw.getFeatureName();
            }

            if (raw.getThoroughfare() != null) {
              if (!address.isEmpty()) {
                address += ", ";
              }
              Log.d("throughfare", "thoroughfare:" + raw.getThoroughfare());
              address += raw.getThoroughfare();
            }

            if (raw.getAdminArea() != null) {
              if (!address.isEmpty()) {
                address += ", ";
              }

              Log.d("admin", "admin:" + raw.getAdminArea());
              address += raw.getAdminArea();
            }

            if (raw.getPostalCode() != null) {
              if (!address.isEmpty()) {
                address += ", ";
              }
              Log.d("pc", "pc:" + raw.getPostalCode());
              address += raw.getPostalCode();
            }

            if (raw.getCountryName() != null) {
              if (!address.isEmpty()) {
                address += ", ";
              }
              Log.d("cc", "pc:" + raw.getCountryName());
              address += raw.getCountryName();
            }
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return address;
  }

  /**
   * Blocks the calling thread in future.get() until Volley delivers a response. A fresh
   * RequestQueue is built on every call and stopped when it ends.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getGoogleAddress(double latitude, double longitude) {
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    JSONObject payload = null;
    String url = ApiRequest.setting(getReactApplicationContext(), R.string.geocoding_google_url) + "?&latlng=" + latitude + "," + longitude + "&key=" + ApiRequest.setting(getReactApplicationContext(), R.string.geocoding_google_key);
    String result = "";

    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
      url,
      payload,
      future,
      future);
    RequestQueue queue = Volley.newRequestQueue(getReactApplicationContext());
    queue.add(jsonObjectRequest);

    try {
      // Blocks until Volley's listener or error listener completes the future; a Volley error
      // surfaces as ExecutionException and returns "". The result is the formatted_address of the
      // first entry in "results", and a missing field throws JSONException, which also ends in "".
      JSONObject response = future.get();
      if (response != null) {
        if (response.getJSONArray("results").length() > 0) {
          if (response.getJSONArray("results").get(0) != null) {
            result = response.getJSONArray("results").getJSONObject(0).getString("formatted_address");
          }
        }
      }
      return result;
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      return "";
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      // The per-call queue is stopped on every exit path, including the returns inside try.
      queue.stop();
    }

    return "";
  }

  @ReactMethod
  public void getLocation(Promise promise) {
    // With fake GPS detected, the coordinate is still sent, attached to a rejection with code
    // "FakeGPS", so JS must read it from the error.
    if (locationUtil.getIsFakeGPS()) {
      promise.reject("FakeGPS", "FakeGPS", locationUtil.getCurrentCoord());
      return;
    }
    promise.resolve(locationUtil.getCurrentCoord());
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getLocationIQAddress(double latitude, double longitude) {
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    JSONObject payload = null;
    String url = ApiRequest.setting(getReactApplicationContext(), R.string.geocoding_locationiq_url) + "?key=" + ApiRequest.setting(getReactApplicationContext(), R.string.geocoding_locationiq_key) + "&lat=" + latitude + "&lon=" + longitude + "&format=json";
    String result = "";
    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
      url,
      payload,
      future,
      future);
    RequestQueue queue = Volley.newRequestQueue(getReactApplicationContext());
    queue.add(jsonObjectRequest);

    try {
      // Same blocking pattern as getGoogleAddress; the answer is the top-level display_name, and a
      // missing field, an interrupt or a Volley error all yield "".
      JSONObject response = future.get();
      if (response != null) {
        if (response.getString("display_name") != null) {
          result = response.getString("display_name");
        }
      }
      return result;

    } catch (InterruptedException | ExecutionException e) {
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      queue.stop();
    }

    return "";
  }

  /**
   * LocationUtil.LocationCallback hook left empty: whatever it receives is dropped, and it is
   * separate from the bridge method of the same name below.
   */
  @Override
  public void getCurrentLocation(double latitude, double longitude, String city, Boolean isChina) {

  }

  /**
   * Example: with isDragging true and isWidget false, a call that repeats the stored latitude and
   * longitude, or passes 999 for either, is rejected before anything is stored. Otherwise the
   * coordinates are stored for their side even when the lookup gate later rejects the call.
   */
  @ReactMethod
  public void getCurrentLocation(double latitude, double longitude, Boolean isWidget, Boolean isDragging, Promise promise) {

    // While dragging, positions that are unchanged or unset (999) are rejected
    if (isDragging && isWidget) {
      if ((latitude == widgetLatitude && longitude == widgetLongitude) || (latitude == 999 || longitude == 999)) {
        promise.reject(new Throwable());
        return;
      }
    } else if (!isWidget && isDragging) {
      if ((latitude == this.latitude && longitude == this.longitude) || (latitude == 999 || longitude == 999)) {
        promise.reject(new Throwable());
        return;
      }
    }

    if (isWidget) {
      widgetLatitude = latitude;
      widgetLongitude = longitude;
    } else {
      this.latitude = latitude;
      this.longitude = longitude;
    }

    // On failure, timezone and isChina keep their values from the previous call.
    try {
      timezone = TimezoneMapper.latLngToTimezoneString(latitude, longitude);
      isChina = Constants.chinaCity.contains(timezone);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (!address.isEmpty()) {
      onSuccess("Gaode", latitude, longitude, address, promise);
    } else {

      // While an earlier lookup is still running, the call is rejected at once rather than queued.
      if (canRequest) {

        if (address.isEmpty()) {
          // The gate closes before the first request so overlapping calls are turned away; the
          // chain begins with "Geocoder", the first entry of requestSequence.
          canRequest = false;
          mApiRequest = new ApiRequest(getReactApplicationContext());
          mApiRequest.getGeocoderAddress(latitude, longitude, this, promise, getReactApplicationContext());
        }
      } else {
        promise.reject(new Throwable());
      }
    }
  }

  @Override
  public void onSuccess(String provider, double latitude, double longitude, String address, Promise promise) {
    canRequest = true;

    WritableMap event = Arguments.createMap();
    event.putString("address", address);
    event.putString("provider", provider);

    promise.resolve(event);
  }

  @Override
  public void onError(String provider, double latitude, double longitude, Promise promise) {
    canRequest = true;

    // Example: "Geocoder" is index 0, so the next is "LocationIQ"; "Google" is index 2, and 2+1
    // equals the size 3, so the next is "" and the default branch rejects.
    String nextProvider = requestSequence.indexOf(provider) + 1 != requestSequence.size() ? requestSequence.get(requestSequence.indexOf(provider) + 1) : "";

    Log.v("onError nextProvider", nextProvider);

    if (!canRequest) {
      return;
    } else {
      switch (nextProvider) {
        case "Google":
          // isChina comes from the timezone lookup in the latest getCurrentLocation; when it is
          // set, the chain ends with a rejection instead of calling Google.
          if (!isChina) {
            mApiRequest.getGoogleAddress(latitude, longitude, this, promise);
          } else {
            promise.reject(new Throwable());
          }
          break;
        case "LocationIQ":
          mApiRequest.getLocationIQAddress(latitude, longitude, this, promise);
          break;
        case "Geocoder":
          mApiRequest.getGeocoderAddress(latitude, longitude, this, promise, getReactApplicationContext());
          break;
        default:
          // No provider left.
          promise.reject(new Throwable());
      }
    }
  }
}
