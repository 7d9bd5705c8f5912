package com.mellevel.kiosk.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Ranges iBeacons with Android's Bluetooth LE scanner and sends each beacon seen in the given
 * regions (proximity UUIDs; all of them when isRegionNull) to JavaScript as "iBeaconEvent"
 * {uuid, major, minor, distance in metres}.
 */
@SuppressLint("MissingPermission")
public class IBeaconUtil extends ScanCallback {
    private final ReactApplicationContext reactContext;
    private final Set<String> regions = new HashSet<>();
    private boolean rangeAll, backgroundMode;
    private BluetoothLeScanner scanner;

    public IBeaconUtil(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void startIBeaconListener(String[] regionUUIDs, boolean isRegionNull) {
        rangeAll = isRegionNull;
        for (String uuid : regionUUIDs) regions.add(uuid.toLowerCase(Locale.ROOT));
        scan();
    }

    /** In background mode scanning goes on at low power, as with AltBeacon's BeaconManager. */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        scan();
    }

    public void stopIBeaconListener() {
        if (scanner != null) scanner.stopScan(this);
        scanner = null;
    }

    private void scan() {
        stopIBeaconListener();
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(backgroundMode
                    ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this);
        }
    }

    /** An iBeacon frame: Apple's manufacturer data 02 15, UUID, major, minor, power at 1 m. */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(0x004C);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return;
        ByteBuffer frame = ByteBuffer.wrap(data, 2, 21);
        String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
        if (!rangeAll && !regions.contains(uuid)) return;
        WritableMap beacon = Arguments.createMap();
        beacon.putString("uuid", uuid);
        beacon.putInt("major", frame.getShort() & 0xFFFF);
        beacon.putInt("minor", frame.getShort() & 0xFFFF);
        // Free-space path loss from the power measured at 1 m.
        beacon.putDouble("distance", Math.pow(10, (frame.get() - result.getRssi()) / 20.0));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("iBeaconEvent", beacon);
    }
}
