/*
 * Tests that each camera launch starts a screen for result, and that the screen's result settles
 * the JavaScript promise. A capture resolves with a file URI holding the picture, and backing out
 * rejects. closeCameraScreen runs the started screen, acts on it, and feeds its result back to
 * MainActivity.
 */
package com.mellevel.kiosk.modules;

import android.app.Activity;
import android.net.Uri;

import com.mellevel.kiosk.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import jshost.Device;
import jshost.ShadowPictureCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CamerasModuleTest extends ModuleTestBase {

    /** Opens the camera screen the launch started and hands its result back to MainActivity. */
    private void closeCameraScreen(java.util.function.Consumer<Activity> onScreen) throws Exception {
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Activity screen = Device.launch(activity).get();
        onScreen.accept(screen);
        // The request code is taken before the screen runs, and the screen's own result code and
        // intent are passed back under it.
        shadowOf(activity).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void cardFrameCaptureResolvesWithThePhotoFile() throws Exception {
        RecordingPromise photo = new RecordingPromise();
        ((CamerasModule) module("CamerasModule")).launchCardFrameCamera(photo);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        ShadowPictureCamera.handPicture(picture);
        closeCameraScreen(screen -> screen.findViewById(R.id.capture).performClick());
        // The promise value is a URI string, and the file at its path must hold exactly the bytes
        // that were handed to the camera.
        assertArrayEquals(picture, Files.readAllBytes(new File(Uri.parse((String) photo.value).getPath()).toPath()));
    }

    @Test
    public void backingOutOfTheFrontCameraRejects() throws Exception {
        RecordingPromise photo = new RecordingPromise();
        ((CamerasModule) module("CamerasModule")).launchFrontCamera(photo);
        closeCameraScreen(Activity::onBackPressed);
        // Backing out leaves the value null and rejects with the CANCELLED code.
        assertNull(photo.value);
        assertEquals("CANCELLED No photo was taken", photo.rejection);
    }
}
