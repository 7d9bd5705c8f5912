// Stand-in for the device's camera sensor: Robolectric's camera answers a picture with no bytes,
// so the host hands the camera the picture it is to take (handPicture), as the device would see it.
// It also keeps the cameras the app opened, so that the host can hand preview frames to the one
// a screen shows (DeviceCamera).
package jshost;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static byte[] nextPicture = new byte[0];
    private static final List<Camera> opened = new ArrayList<>();

    @RealObject
    private Camera camera;

    public static void handPicture(byte[] picture) {
        nextPicture = picture;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        opened.add(camera);
        return camera;
    }

    /** The cameras the app opened, oldest first. */
    public static List<Camera> opened() {
        return opened;
    }

    @Resetter
    public static void forgetOpened() {
        opened.clear();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(nextPicture, camera);
    }
}
