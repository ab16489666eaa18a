/*
 * Stand-in for the easycamera library (net.bozho.easycamera), which is not served: a thin working
 * wrapper over android.hardware.Camera, written from this project's calls.
 */
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface EasyCamera {
    Camera getRawCamera();

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters parameters);

    /** Starts the preview on the holder's surface; the returned actions take pictures. */
    CameraActions startPreview(SurfaceHolder holder) throws IOException;

    void stopPreview();

    interface PictureCallback {
        void onPictureTaken(byte[] data, CameraActions actions);
    }

    interface CameraActions {
        void takePicture(Callbacks callbacks);
    }

    class Callbacks {
        boolean restartPreview;
        PictureCallback jpegCallback;

        public static Callbacks create() {
            return new Callbacks();
        }

        public Callbacks withRestartPreviewAfterCallbacks(boolean restartPreview) {
            this.restartPreview = restartPreview;
            return this;
        }

        public Callbacks withJpegCallback(PictureCallback jpegCallback) {
            this.jpegCallback = jpegCallback;
            return this;
        }
    }
}
