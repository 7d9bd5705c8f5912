package com.mellevel.kiosk.camera;

import android.hardware.Camera;

import com.mellevel.kiosk.R;

/**
 * The back camera, with a card-shaped frame over the preview to line up an ID card.
 */
public class CardFrameCameraActivity extends FrontCameraActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_card_frame_camera;
    }

    @Override
    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }
}
