package com.mellevel.kiosk.modules;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BiometricModuleTest extends ModuleTestBase {

    @Test
    public void promptOutcomesReachJavaScriptAsFaceIdEvents() throws Exception {
        BiometricModule biometric = module("BiometricModule");
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.USE_BIOMETRIC\"]}");
        biometric.doFaceID();
        device("{\"device\":\"biometric\",\"outcome\":\"failed\"}");
        device("{\"device\":\"biometric\",\"outcome\":\"success\"}");
        assertEquals("authenticationFailed", reactContext.getEmittedEvents().get(0).data());
        assertEquals("authenticationSuccess", reactContext.getEmittedEvents().get(1).data());
    }

    @Test
    public void availabilityNeedsThePermissionAndFaceHardware() throws Exception {
        BiometricModule biometric = module("BiometricModule");
        RecordingPromise noPermission = new RecordingPromise(), noFace = new RecordingPromise(), face = new RecordingPromise();
        biometric.isAvailable(noPermission);
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.USE_BIOMETRIC\"]}");
        biometric.isAvailable(noFace);
        device("{\"device\":\"feature\",\"name\":\"android.hardware.biometrics.face\"}");
        biometric.isAvailable(face);
        assertEquals(false, noPermission.value);
        assertEquals("false", noFace.value);
        assertEquals("true", face.value);
    }

    @Test
    public void faceIdAuthKeyIsKept() {
        BiometricModule biometric = module("BiometricModule");
        biometric.setFaceIDAuthKey("face-key-1");
        assertEquals("face-key-1", biometric.getFaceIDAuthKey());
    }
}
