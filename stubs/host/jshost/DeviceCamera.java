// Stand-in for the device's camera preview under Robolectric: hands the camera a screen shows (of
// those ShadowPictureCamera saw opened) a picture file as its next preview frame (NV21, at the
// preview size), as the camera would deliver it. The screen's window surfaces, which Robolectric
// never creates, are created first, and the device has a back and a front camera.
package jshost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class DeviceCamera {
    private static final Set<SurfaceHolder> created = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Hands the camera shown on the screen the picture as its next frame; false when none is
     * open.
     */
    public static boolean frame(Activity screen, String file) {
        if (Camera.getNumberOfCameras() == 0) {
            for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                ShadowCamera.addCameraInfo(facing, info);
            }
        }
        List<SurfaceHolder> shown = new ArrayList<>();
        createSurfaces(screen.getWindow().getDecorView(), shown);
        for (Camera opened : ShadowPictureCamera.opened()) {
            ShadowCamera camera = Shadow.extract(opened);
            if (camera.isReleased() || !camera.isPreviewing() || !shown.contains(camera.getPreviewDisplay())) continue;
            Camera.Size size = opened.getParameters().getPreviewSize();
            Bitmap picture = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file), size.width, size.height, true);
            camera.invokePreviewCallback(nv21(picture));
            return true;
        }
        return false;
    }

    /** Creates the surfaces of the screen's surface views that have none yet, and lists them. */
    private static void createSurfaces(View view, List<SurfaceHolder> shown) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            shown.add(holder);
            if (created.add(holder)) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /** The picture in the camera's NV21 form (BT.601). */
    private static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        int[] px = new int[w * h];
        picture.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * w + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) clamp(0.5f * r - 0.4187f * g - 0.0813f * b + 128);
                    out[uv + 1] = (byte) clamp(-0.1687f * r - 0.3313f * g + 0.5f * b + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
