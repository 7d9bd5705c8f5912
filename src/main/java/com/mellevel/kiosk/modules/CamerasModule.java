package com.mellevel.kiosk.modules;

import android.app.Activity;
import android.content.Intent;

import com.mellevel.kiosk.camera.CardFrameCameraActivity;
import com.mellevel.kiosk.camera.FrontCameraActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Summary:
 * This class is used to connect from react native to android native
 * @access public
 */
public class CamerasModule extends ReactContextBaseJavaModule {

    /**
     * Kept so the module can reach the React context directly.
     */
    private final ReactApplicationContext reactContext;

    /**
     * The launch waiting for its photo; MainActivity hands the camera screen's result on.
     */
    private static Promise cameraPromise;

    public CamerasModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CamerasModule";
    }

    @ReactMethod
    public void launchCardFrameCamera(Promise promise) {
        cameraPromise = promise;
        Intent intent = new Intent(getReactApplicationContext(), CardFrameCameraActivity.class);
        // Request code 1 lets the host activity's result handler tell the card-frame capture apart
        // from the front-camera capture.
        getCurrentActivity().startActivityForResult(intent, 1);

    }

    @ReactMethod
    public void launchFrontCamera(Promise promise){
        cameraPromise = promise;
        Intent intentFC = new Intent(getReactApplicationContext(), FrontCameraActivity.class);
        // Request code 2 marks front-camera results and must stay different from the card-frame
        // code 1.
        getCurrentActivity().startActivityForResult(intentFC,2);
    }

    /**
     * Resolves the launch with the photo's file URI, or rejects it when the screen closed without one.
     */
    public static void onCameraResult(int resultCode, Intent data) {
        if (cameraPromise == null) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            cameraPromise.resolve(data.getDataString());
        } else {
            cameraPromise.reject("CANCELLED", "No photo was taken");
        }
        cameraPromise = null;
    }
}
