/*
 * Feeds simulated beacon advertisements into IBeaconModule and checks which ones reach JavaScript
 * as emitted events. It also checks how starting and stopping the listener below API 26 leaves the
 * Bluetooth adapter.
 */
package com.mellevel.kiosk.modules;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IBeaconModuleTest extends ModuleTestBase {

    @Test
    public void beaconsOfTheRegionsAreSentToJavaScript() throws Exception {
        String region = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        ((IBeaconModule) module("IBeaconModule")).startIBeaconListener((ReadableArray) Arguments.fromJavaObject(Collections.singletonList(region)), new RecordingPromise());
        // A beacon from another UUID must be dropped, so only one event is emitted below.
        device("{\"device\":\"beacon\",\"uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"major\":7,\"minor\":7}");
        device("{\"device\":\"beacon\",\"uuid\":\"" + region + "\",\"major\":1,\"minor\":2,\"txPower\":-59,\"rssi\":-79}");
        assertEquals(1, reactContext.getEmittedEvents().size());
        ReadableMap beacon = (ReadableMap) reactContext.getEmittedEvents().get(0).data();
        assertEquals(region, beacon.getString("uuid"));
        assertEquals(1, beacon.getInt("major"));
        assertEquals(2, beacon.getInt("minor"));
        // With txPower -59 and rssi -79 (a 20 dB gap) the expected distance is 10, within 0.01.
        assertEquals(10, beacon.getDouble("distance"), 0.01);
    }

    @Test
    public void belowApi26AStopEndsRangingAndTurnsOffOnlyTheBluetoothItTurnedOn() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to N_MR1 (API 25) for the pre-26 path and restored in finally, so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            IBeaconModule beacons = module("IBeaconModule");
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            bluetooth.disable();
            beacons.startIBeaconListener(null, new RecordingPromise());
            beacons.stopIBeaconListener();
            // Bluetooth was off before the start, so stopping must leave it off again.
            assertFalse(bluetooth.isEnabled());
            bluetooth.enable(); // the user turns Bluetooth on
            // A null region list is accepted, and the unrelated beacon below is then reported.
            beacons.startIBeaconListener(null, new RecordingPromise());
            device("{\"device\":\"beacon\",\"uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"major\":7,\"minor\":7}");
            assertEquals(1, reactContext.getEmittedEvents().size());
            beacons.stopIBeaconListener();
            // The user turned Bluetooth on, so the stop must leave it on.
            assertTrue(bluetooth.isEnabled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
