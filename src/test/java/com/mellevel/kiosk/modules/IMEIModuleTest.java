/*
 * Checks that getImei resolves with a one-element array holding a 36-character id, and that a
 * second call returns the same id, so the id stays stable between calls.
 */
package com.mellevel.kiosk.modules;

import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IMEIModuleTest extends ModuleTestBase {

    @Test
    public void deviceIdStaysTheSameAcrossCalls() {
        IMEIModule imei = module("IMEIModule");
        RecordingPromise first = new RecordingPromise();
        RecordingPromise second = new RecordingPromise();
        imei.getImei(first);
        imei.getImei(second);
        ReadableArray ids = (ReadableArray) first.value;
        assertEquals(1, ids.size());
        assertEquals(36, ids.getString(0).length());
        assertEquals(ids.getString(0), ((ReadableArray) second.value).getString(0));
    }
}
