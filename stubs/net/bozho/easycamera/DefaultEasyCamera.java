/* Stand-in for easycamera's DefaultEasyCamera (see EasyCamera.java): opens the device camera. */
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Forwards each call to the camera opened by id; pictures pass only a JPEG callback, and the
 * preview, if asked, restarts before that callback runs.
 */
public class DefaultEasyCamera implements EasyCamera {
    private final Camera camera;

    private DefaultEasyCamera(Camera camera) {
        this.camera = camera;
    }

    public static EasyCamera open(int cameraId) {
        return new DefaultEasyCamera(Camera.open(cameraId));
    }

    @Override
    public Camera getRawCamera() {
        return camera;
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    @Override
    public CameraActions startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return new CameraActions() {
            @Override
            public void takePicture(final Callbacks callbacks) {
                camera.takePicture(null, null, (data, raw) -> {
                    if (callbacks.restartPreview) {
                        camera.startPreview();
                    }
                    if (callbacks.jpegCallback != null) {
                        callbacks.jpegCallback.onPictureTaken(data, this);
                    }
                });
            }
        };
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }
}
