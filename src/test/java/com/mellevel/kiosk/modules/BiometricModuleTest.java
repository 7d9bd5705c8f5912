/*
 * Robolectric tests of BiometricModule that drive the prompt through device commands and read the
 * results back. Prompt outcomes are checked as the events emitted to JavaScript, in emission
 * order. Availability is checked as promise values, and the auth key as a getter's return value.
 */
package com.mellevel.kiosk.modules;

import android.hardware.biometrics.BiometricPrompt;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class BiometricModuleTest extends ModuleTestBase {

    @Test
    public void promptOutcomesReachJavaScriptAsFaceIdEvents() throws Exception {
        BiometricModule biometric = module("BiometricModule");
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.USE_BIOMETRIC\"]}");
        biometric.doFaceID();
        device("{\"device\":\"biometric\",\"outcome\":\"failed\"}");
        device("{\"device\":\"biometric\",\"outcome\":\"success\"}");
        // Events are read by position, so the failed attempt must be emitted before the success.
        assertEquals("authenticationFailed", reactContext.getEmittedEvents().get(0).data());
        assertEquals("authenticationSuccess", reactContext.getEmittedEvents().get(1).data());
    }

    @Test
    public void promptEndingsAndHintsAreToldApart() throws Exception {
        BiometricModule biometric = module("BiometricModule");
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.USE_BIOMETRIC\"]}");
        biometric.doFaceID();
        // A fresh doFaceID precedes each further outcome, as the test treats timeout and cancel as
        // ending the prompt.
        device("{\"device\":\"biometric\",\"outcome\":\"timeout\"}");
        biometric.doFaceID();
        device("{\"device\":\"biometric\",\"outcome\":\"cancel\"}");
        biometric.doFaceID();
        // The help callback is called directly, fetched by reflection through
        // getAuthenticationCallback.
        ReflectionHelpers.<BiometricPrompt.AuthenticationCallback>callInstanceMethod(biometric, "getAuthenticationCallback")
                .onAuthenticationHelp(BiometricPrompt.BIOMETRIC_ACQUIRED_PARTIAL, "Move closer");
        // The no-biometrics error goes through the Robolectric prompt shadow, and idle lets the
        // resulting event be posted before the events are read.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No face enrolled");
        idle();
        // Timeout and cancel both come out as authenticationError, while help and the
        // no-biometrics error each get their own event name.
        assertEquals("authenticationError", reactContext.getEmittedEvents().get(0).data());
        assertEquals("authenticationError", reactContext.getEmittedEvents().get(1).data());
        assertEquals("authenticationHelp", reactContext.getEmittedEvents().get(2).data());
        assertEquals("noFaceIDEnrolled", reactContext.getEmittedEvents().get(3).data());
    }

    @Test
    public void availabilityNeedsThePermissionAndFaceHardware() throws Exception {
        BiometricModule biometric = module("BiometricModule");
        // Three promises capture the answer at three steps: before the permission, after it, and
        // after the face feature is added.
        RecordingPromise noPermission = new RecordingPromise(), noFace = new RecordingPromise(), face = new RecordingPromise();
        biometric.isAvailable(noPermission);
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.USE_BIOMETRIC\"]}");
        biometric.isAvailable(noFace);
        device("{\"device\":\"feature\",\"name\":\"android.hardware.biometrics.face\"}");
        biometric.isAvailable(face);
        assertEquals(false, noPermission.value);
        assertEquals(false, noFace.value);
        // Only the step with both the permission and the face hardware resolves true.
        assertEquals(true, face.value);
    }

    @Test
    public void faceIdAuthKeyIsKept() {
        BiometricModule biometric = module("BiometricModule");
        biometric.setFaceIDAuthKey("face-key-1");
        // The key given to setFaceIDAuthKey comes back unchanged from the getter.
        assertEquals("face-key-1", biometric.getFaceIDAuthKey());
    }
}
