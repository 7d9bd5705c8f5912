/*
 * Robolectric tests of the face recognition screen against a local KioskServer, which is started
 * from an employees fixture before each test and stopped after it. open calls doFaceRecognition,
 * grants the camera permission, and launches the screen that was started. frame feeds a fixture
 * picture into the screen's camera. waitFor sleeps in real time and advances the main looper until
 * a condition holds, so server answers and device timers can both arrive. The tests cover
 * registration, attendance, refused faces, token renewal, the lock code, attendance periods and
 * their timers, request building, and the liveness SDK licence refusals.
 */
package com.mellevel.kiosk.modules;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellevel.kiosk.activity.FaceRecognitionActivity;
import com.mellevel.kiosk.activity.ZenmeBexActivity;
import com.mellevel.kiosk.request.NetworkRequest;
import com.mellevel.kiosk.utils.GeneralUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import jshost.Device;
import jshost.DeviceCamera;
import kioskserver.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaceRecognitionModuleTest extends ModuleTestBase {
    private KioskServer server;
    /**
     * The controller of the launched screen is kept so a test can pause it.
     */
    private ActivityController<? extends Activity> shown;
    private Activity screen;
    /**
     * The callback given to doFaceRecognition sets this to its first result value, a file URI that
     * registration later fills.
     */
    private String photoUri;

    @Before
    public void startServer() throws Exception {
        Device.startProviders();
        server = KioskServer.start("stubs/host/kioskserver/employees.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Every string key starts empty, and only the first period, authorization, the server URL and
     * the few set below carry values. Tests pass blank periods when the period should not block
     * attendance.
     */
    private WritableMap params(String authorization, String startPeriod, String endPeriod) {
        WritableMap param = Arguments.createMap();
        for (String key : new String[] {"clientId", "language", "deviceUID", "codePushVersion", "validationMethod", "attendanceRecordId",
                "firstStartPeriod", "firstEndPeriod", "secondStartPeriod", "secondEndPeriod", "thirdStartPeriod",
                "thirdEndPeriod", "fourthStartPeriod", "fourthEndPeriod"}) {
            param.putString(key, "");
        }
        param.putString("firstStartPeriod", startPeriod);
        param.putString("firstEndPeriod", endPeriod);
        param.putString("authorization", authorization);
        param.putString("baseUrl", server.url());
        param.putString("clockEvent", "Clock In");
        param.putString("email", "alice@kiosk.example");
        param.putString("locationId", "L1");
        for (String key : new String[] {"inOutMethod", "isFromDashboard", "hybridMode", "faceOutline"}) param.putBoolean(key, false);
        for (String key : new String[] {"faceRecognitionResolution", "faceRecognitionDistance", "faceScanArea"}) param.putInt(key, 0);
        param.putInt("faceRecognitionSpeed", 2);
        // The offset of 8 is what the server later records as timeZone 8.0.
        param.putDouble("offsetInHours", 8);
        return param;
    }

    private void open(boolean attendance, WritableMap param) throws Exception {
        open(attendance, param, false);
    }

    private void open(boolean attendance, WritableMap param, boolean useZenmeBex) throws Exception {
        FaceRecognitionModule faces = module("FaceRecognitionModule");
        faces.doFaceRecognition(attendance, param, useZenmeBex, result -> photoUri = (String) result[0]);
        // The permission is granted after the request but before the screen is launched, so it is
        // in place when the screen is created.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shown = Device.launch(activity);
        screen = shown.get();
    }

    private boolean frame(String picture) {
        idle();
        // Returns the answer of DeviceCamera.frame, which the tests read as false when the camera
        // is not taking frames. idle first lets pending main-thread work run.
        return DeviceCamera.frame(screen, "stubs/host/kioskserver/pictures/camera-" + picture + ".png");
    }

    /** Lets the device's clock and the server's answers run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 500 rounds of a 10 ms sleep plus 50 ms of looper time, about 5 s real and 25 s of
        // device time, with the condition checked before each round. The assignment keeps the last
        // result for the assert.
        for (int i = 0; i < 500 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(met);
    }

    private boolean shows(String text) {
        // Matches any dialog text that contains the phrase, not only an exact match.
        return Device.dialogTexts(screen).stream().anyMatch(shown -> shown.contains(text));
    }

    /** A check of the attendance periods on another thread, as the screen's timer makes it. */
    private void periodCheck(String start, String end) throws Exception {
        // The period is written into the screen's faceRecogniton preferences with commit, so it is
        // stored before the check reads it.
        screen.getSharedPreferences("faceRecogniton", 0).edit().putString("firstStartPeriod", start).putString("firstEndPeriod", end).commit();
        // runAsync runs the check on a pool thread and get waits for it, so it has finished before
        // idle runs the UI work it posted.
        CompletableFuture.runAsync(((FaceRecognitionActivity) screen)::handleAttendancePeriod).get();
        idle();
    }

    private static long timerThreads() {
        // Counts live threads whose names start with Timer-, the default name java.util.Timer
        // gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void registrationSavesTheFaceOfTheFramesAndReturnsIt() throws Exception {
        open(false, params("Bearer kiosk-token", "", ""));
        // A plain frame saves nothing, so getImageDataString then resolves an empty string.
        assertTrue(frame("plain"));
        idle();
        RecordingPromise image = new RecordingPromise();
        ((FaceRecognitionModule) module("FaceRecognitionModule")).getImageDataString(image);
        assertEquals("", image.value);
        image = new RecordingPromise();

        assertTrue(frame("E001"));
        waitFor(() -> new File(photoUri.replace("file://", "")).length() > 0);
        ((FaceRecognitionModule) module("FaceRecognitionModule")).getImageDataString(image);
        byte[] png = Base64.decode((String) image.value, Base64.DEFAULT);
        Bitmap face = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The returned base64 PNG is the face crop, 240 by 300 within 2 pixels.
        assertEquals(240, face.getWidth(), 2);
        assertEquals(300, face.getHeight(), 2);
    }

    @Test
    public void aCropThatCannotBeSavedLeavesTheNextFrameToBeRecognised() throws Exception {
        open(true, params("Bearer kiosk-token", "", ""));
        File crop = new File(screen.getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT).replace("file://", ""));
        assertTrue(crop.delete() && crop.mkdir()); // the crop's file cannot be opened
        assertTrue(frame("E001"));
        // One second of device time lets the failed save run its course before the directory is
        // removed and the same face is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(crop.delete());
        assertTrue(frame("E001"));
        // Exactly one attendance shows that the second frame was still taken in after the failed
        // save.
        waitFor(() -> server.attendances.size() == 1);
    }

    @Test
    public void attendanceRecordsTheEmployeeAndShowsIt() throws Exception {
        open(true, params("Bearer kiosk-token", "", ""));
        assertTrue(frame("E001"));
        waitFor(() -> shows("E001 - Alice Tan"));
        // The server keeps each posted attendance body, so clockEvent, locationId and the hour
        // offset (as timeZone) come from params.
        assertEquals("Clock In", server.attendances.get(0).getString("clockEvent"));
        assertEquals("L1", server.attendances.get(0).getString("locationId"));
        assertEquals(8.0, server.attendances.get(0).getDouble("timeZone"), 0);
    }

    @Test
    public void unknownFaceAndFaceTooFarAreRefused() throws Exception {
        open(true, params("Bearer kiosk-token", "", ""));
        assertTrue(frame("stranger"));
        waitFor(() -> shows("The face is not recognised."));
        // frame is retried inside waitFor until the screen takes frames again after the refusal.
        waitFor(() -> frame("far"));
        waitFor(() -> shows("Your face is Too far"));
        assertTrue(server.attendances.isEmpty());
    }

    @Test
    public void anExpiredTokenIsRenewedWhileTheSessionLasts() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the cookie session=ended, the expired token is not renewed and the screen asks the
        // user to sign in again.
        prefs.edit().putString("cookie", "session=ended").apply();
        open(true, params("Bearer expired-token", "", ""));
        assertTrue(frame("E002"));
        waitFor(() -> shows("Your session has ended. Please sign in again."));

        // With a live session cookie the same employee's next frame goes through, and the stored
        // authorization no longer holds the expired token.
        prefs.edit().putString("cookie", "session=kiosk-session").apply();
        waitFor(() -> frame("E002"));
        waitFor(() -> shows("E002 - Budi Santoso"));
        assertFalse(prefs.getString("authorization", "").contains("expired-token"));
    }

    @Test
    public void lockedScreenUnlocksOnlyWithTheMailedCode() throws Exception {
        open(true, params("Bearer kiosk-token", "", ""));
        // btn_capture also toggles the lock: its text reads Unlock while the screen is locked and
        // Lock once it is open.
        TextView lock = (TextView) Device.view(screen, "btn_capture");
        lock.performClick();
        assertEquals("Unlock", lock.getText().toString());
        // Back is refused while the screen is locked, and a dialog says so.
        screen.onBackPressed();
        assertTrue(shows("The screen is locked"));

        // A second click asks for the mailed code, and waitFor holds until the server has issued
        // one for the kiosk's email.
        lock.performClick();
        waitFor(() -> server.code("alice@kiosk.example") != null);
        TextView code = (TextView) Device.view(screen, "otpEditText");
        // A wrong code must first show the error text before the right one is entered.
        code.setText("0000");
        waitFor(() -> ((TextView) Device.view(screen, "errorMessageText")).getText().toString().equals("The one-time code is wrong."));
        code.setText(server.code("alice@kiosk.example"));
        waitFor(() -> lock.getText().toString().equals("Lock"));
        // Unlocking clears the module's locked flag and leaves a session cookie stored.
        assertFalse(((FaceRecognitionModule) module("FaceRecognitionModule")).getIsFRLocked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("cookie", "").startsWith("session="));
    }

    @Test
    public void aPeriodCheckLeavesTheCameraStoppedBehindTheCodeDialog() throws Exception {
        open(true, params("Bearer kiosk-token", "0000", "2359"));
        TextView lock = (TextView) Device.view(screen, "btn_capture");
        lock.performClick();
        lock.performClick();
        idle();
        // Locking, asking for the code, then running a check with a whole-day period must leave
        // the camera stopped, so frame returns false.
        periodCheck("0000", "2359");
        assertFalse(frame("E001"));
    }

    @Test
    public void pausingTheAttendanceScreenStopsItsPeriodChecks() throws Exception {
        long before = timerThreads();
        open(true, params("Bearer kiosk-token", "", ""));
        shown.pause();
        // Pausing must stop the screen's timer thread, bringing the count back to what it was
        // before open.
        waitFor(() -> timerThreads() == before);
    }

    @Test
    public void outsideEveryAttendancePeriodTheScreenIsBlocked() throws Exception {
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        Date now = new Date();
        // Picks a one-hour period on the other half of the day, so now is outside it. At 14:05 the
        // format gives 1405, which is at least 1200, so 0100 to 0200 is used; before noon it is
        // 2200 to 2300.
        boolean late = Integer.parseInt(hhmm.format(now)) >= 1200;
        open(true, params("Bearer kiosk-token", late ? "0100" : "2200", late ? "0200" : "2300"));
        // The blocking dialog shows the period as HH:MM - HH:MM.
        waitFor(() -> shows(late ? "01:00 - 02:00" : "22:00 - 23:00"));
        assertTrue(shows("Attendance Period"));
        assertFalse(frame("E001"));
    }

    @Test
    public void theInAndOutButtonsGoWithThePeriodAndComeBackWithTheNext() throws Exception {
        WritableMap param = params("Bearer kiosk-token", "0000", "2359");
        param.putBoolean("inOutMethod", true);
        open(true, param);
        View control = Device.view(screen, "control");
        periodCheck("2400", "2401"); // a period no time of day reaches
        assertTrue(shows("24:00 - 24:01"));
        // Outside the period the control row is INVISIBLE, and a whole-day period brings back the
        // separator and a nonzero control height.
        assertEquals(View.INVISIBLE, control.getVisibility());
        periodCheck("0000", "2359");
        assertEquals(View.VISIBLE, Device.view(screen, "lineSeparator").getVisibility());
        assertTrue(control.getLayoutParams().height != 0);
    }

    @Test
    public void periodTimesAndGetRequestsAreBuiltRight() {
        // The colon is dropped, so 18:30 becomes 1830, the same HHmm form the period strings use.
        assertEquals(1830, GeneralUtil.getIntegerAttendancePeriod("18:30"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("baseUrl", server.url()).commit();
        // The stored baseUrl and the path are joined with a slash, and the one-entry map becomes
        // the query string.
        assertEquals(server.url() + "/api/Attendance?pClientId=client-7",
                new NetworkRequest(activity).getRequest("api/Attendance", Collections.singletonMap("pClientId", "client-7")).url().toString());
    }

    @Test
    public void theLivenessSdkPathShowsTheLicenceRefusalAndCloses() throws Exception {
        // The licence is looked up under LICENSE_FILE in the app's files directory, where it is
        // absent at first.
        File licence = new File(activity.getFilesDir(), ZenmeBexActivity.LICENSE_FILE);
        open(false, params("Bearer kiosk-token", "", ""), true);
        assertEquals("License error. License at " + licence.getPath() + " not found", ShadowToast.getTextOfLatestToast());
        // Each refusal goes out as a toast, and the screen finishes.
        assertTrue(screen.isFinishing());

        // A licence with a base64 payload, a signature and a key field is written, and it must
        // still be refused as an invalid format.
        Files.write(licence.toPath(), ("{\"payload_b64\": \"" + Base64.encodeToString(("{\"expires\": 4102444800, \"features\": {\"liveness\": true}, "
                + "\"app_ids\": [\"com.mellevel.kiosk\"]}").getBytes(), Base64.NO_WRAP) + "\", \"signature\": \"bWFkZSB1cA==\", "
                + "\"enc_public_key\": \"bWFkZSB1cA==\"}").getBytes());
        open(false, params("Bearer kiosk-token", "", ""), true);
        assertEquals("License error. Cannot parse license at " + licence.getPath() + ", invalid format", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
