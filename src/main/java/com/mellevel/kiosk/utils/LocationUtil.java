/*
 * Tracks the device location through Android's LocationManager and pushes fixes to React Native.
 * startLocationUpdate registers one listener with each enabled GPS, network and passive provider.
 * Each fix passes through the mock check and processLocation, which keeps the better of the new
 * fix and the stored one in currentLocation. While listenerStatus is 1, every fix is emitted to
 * JavaScript as "updateLocationEvent" with lat and long, and stopLocationUpdate both unregisters
 * and sets the status to 2. The fake-GPS flag stays set from the first mocked fix until the next
 * start.
 */
package com.mellevel.kiosk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellevel.kiosk.request.ApiRequest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class LocationUtil {
    Activity activity;

    /**
     * Minimum distance in meters between updates, kept so that a provider that is enabled again
     * restarts with the last requested value.
     */
    private int distanceFilter = 50;
    String logTag = "LocationUtility";

    /**
     * 120000 ms, the window within which fixes are compared by accuracy instead of by age.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;
    public int listenerStatus = 0; // 0 initial 1 start 2 stop

    private LocationManager locationManager;
    private LocationListener locationListener;
    private ReactApplicationContext reactContext;

    private String locationProvider;
    private Location currentLocation;
    private ApiRequest mApiRequest;
    private boolean blockFakeGPS = false;
    private boolean isFakeGPS = false;

    public LocationUtil(final ReactApplicationContext reactContext) {
        this.reactContext = reactContext;

        locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

        // The listener is created once and reused, so removeUpdates with this same object cancels
        // every provider registration at once.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // getCurrentBestLocation can return null, and both onStatusChanged and
                // startLocationUpdate pass its result here, hence the guard.
                if (location != null) {
                    checkMockLocation(location);
                    currentLocation = processLocation(location);

                    // Only the emit depends on the status; currentLocation is updated whatever the
                    // status is.
                    if (listenerStatus == 1) {
                        WritableMap locData = getCurrentCoord();
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("updateLocationEvent", locData);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (provider.equals(locationProvider)) {
                    stopLocationUpdate();
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (provider.equals(locationProvider)) {
                    startLocationUpdate(blockFakeGPS, distanceFilter);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle bundle) {
                Location location = getCurrentBestLocation();
                onLocationChanged(location);
            }
        };
    }

    /**
     * Keeps the stored fix when the new one reports a larger accuracy radius, meaning it is less
     * precise. On a tie or an improvement the new fix wins. Example: stored 10 m and new 25 m give
     * a delta of 15, so the stored fix is kept.
     */
    private Location checkLocationAccuracy(Location newLocation, long timeDelta) {
        double deltaAccuracy = newLocation.getAccuracy() - currentLocation.getAccuracy();
        if (deltaAccuracy > 0) {
            newLocation = currentLocation;
        }
        return newLocation;
    }

    /**
     * Checks only when blockFakeGPS is set. Newer platforms ask the fix itself, and older ones
     * read the global allow-mock setting. A positive result sets isFakeGPS, which this method
     * never clears.
     */
    private boolean checkMockLocation(Location location) {
        boolean isMocked;
        if (blockFakeGPS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMocked = location.isFromMockProvider();
            } else {
                String mockLocation = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                isMocked = !mockLocation.equals("0");
            }
            if (isMocked) {
                isFakeGPS = true;
            }
        } else {
            isMocked = false;
        }
        return isMocked;
    }

    /**
     * Returns the more recent of the last known GPS and network fixes. When neither location
     * permission is granted, it requests permission and returns null. A missing fix counts as time
     * 0, so the other fix wins, and on equal times, including both missing, the network value
     * (possibly null) is returned. Example: GPS at 1000 and network at 900 returns GPS.
     */
    private Location getCurrentBestLocation() {
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(reactContext.getCurrentActivity() , Constants.PERMISSIONS, 7);
            return null;
        }

        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;
        if (null != locationNetwork) {
            NetLocationTime = locationNetwork.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNetwork;
        }
    }

    /**
     * Decides which fix becomes currentLocation. The first fix is adopted as is. A fix more than
     * two minutes newer replaces the stored one, a fix more than two minutes older is dropped, and
     * anything in between goes to checkLocationAccuracy. Example: a stored fix at 0 ms and a new
     * one at 150000 ms differ by more than 120000, so the new fix is taken whatever its accuracy.
     */
    private Location processLocation(Location location) {
        if (currentLocation == null) {
            currentLocation = location;
        }
        long timeDelta = location.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        Location finalLocation = location;
        if (!isSignificantlyNewer) {
            if (!isSignificantlyOlder) {
                finalLocation = checkLocationAccuracy(location, timeDelta);
            } else {
                finalLocation = currentLocation;
            }
        }

        return finalLocation;
    }

    /**
     * Only checks permission, requesting it with request code 7 when missing, and logs the
     * distance. It does not register for updates.
     */
    public void gaodeRequestLocationUpdate(int distance) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS, 7);
            return;
        }
        Log.v(logTag, "Gaode RequestLocationUpdate");
        Log.v(logTag, "Gaode distanceFilter:" + distance);
    }

    /**
     * Returns an empty map while no fix has been stored, so JavaScript must handle missing lat and
     * long.
     */
    public WritableMap getCurrentCoord() {
        WritableMap locData = Arguments.createMap();
        if (currentLocation != null) {
            locData.putDouble("lat", currentLocation.getLatitude());
            locData.putDouble("long", currentLocation.getLongitude());
        }
        return locData;
    }

    public boolean getIsFakeGPS() {
        return isFakeGPS;
    }

    /**
     * Re-registers the listener from scratch. Old registrations are removed and the fake flag
     * cleared before the permission check, so a call without permission leaves updates off and
     * returns false. Each enabled provider delivers at most every 2000 ms and only after a move of
     * distance meters. The status is set to 1 before the last known fix is pushed through the
     * listener, so that fix is emitted at once.
     */
    @SuppressLint("MissingPermission")
    public boolean startLocationUpdate(boolean blockFakeGPS, int distance) {
        this.blockFakeGPS = blockFakeGPS;
        this.distanceFilter = distance;
        locationManager.removeUpdates(locationListener);
        isFakeGPS = false;

        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(reactContext.getCurrentActivity() , Constants.PERMISSIONS, 7);
            return false;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, distance, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, distance, locationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2000, distance, locationListener);
        }

        Log.e("locationManager", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "GPS_PROVIDER" : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "NETWORK_PROVIDER" : "null");

        listenerStatus = 1;
        Location location = getCurrentBestLocation();
        locationListener.onLocationChanged(location);
        return true;
    }

    /**
     * Setting status 2 stops the emitting, and the null check only guards against a manager that
     * getSystemService did not return.
     */
    public void stopLocationUpdate() {
        if (locationManager != null) {
            listenerStatus = 2;
            locationManager.removeUpdates(locationListener);
        }
    }

    public interface LocationCallback {
        void getCurrentLocation(double lat, double lng, String address, Boolean fakeGPS);
    }
}
