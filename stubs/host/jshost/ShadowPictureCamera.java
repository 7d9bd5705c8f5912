// Stand-in for the device's camera sensor: Robolectric's camera answers a picture with no bytes,
// so the host hands the camera the picture it is to take (handPicture), as the device would see it.
package jshost;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static byte[] nextPicture = new byte[0];

    @RealObject
    private Camera camera;

    public static void handPicture(byte[] picture) {
        nextPicture = picture;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(nextPicture, camera);
    }
}
