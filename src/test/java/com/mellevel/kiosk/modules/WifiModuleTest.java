/*
 * Checks that WifiModule turns each connectivity change into one isWifiConnectedEvent, carrying
 * the SSID and BSSID or null data when no Wi-Fi is joined.
 */
package com.mellevel.kiosk.modules;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WifiModuleTest extends ModuleTestBase {

    @Test
    public void eachConnectivityChangeReportsTheWifiThenJoined() throws Exception {
        WifiModule wifi = module("WifiModule");
        wifi.startListener(new RecordingPromise());
        device("{\"device\":\"wifi\",\"ssid\":\"Office\",\"bssid\":\"a4:2b:b0:11:22:33\"}");
        device("{\"device\":\"wifi\",\"ssid\":\"Lobby\"}");
        // A change without an SSID means no Wi-Fi is joined, so its event carries null data.
        device("{\"device\":\"wifi\"}");
        List<ReactContext.EmittedEvent> events = reactContext.getEmittedEvents();
        assertEquals("isWifiConnectedEvent", events.get(0).name());
        assertEquals("Office", ((ReadableMap) events.get(0).data()).getString("ssid"));
        assertEquals("a4:2b:b0:11:22:33", ((ReadableMap) events.get(0).data()).getString("bssid"));
        assertEquals("Lobby", ((ReadableMap) events.get(1).data()).getString("ssid"));
        assertNull(events.get(2).data());
        // Started again without a stop: the change is still reported once.
        wifi.startListener(new RecordingPromise());
        device("{\"device\":\"wifi\"}");
        assertEquals(4, reactContext.getEmittedEvents().size());
    }
}
