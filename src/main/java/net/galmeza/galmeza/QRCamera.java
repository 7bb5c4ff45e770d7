package net.galmeza.galmeza;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The surface becomes the camera's preview display once it exists,
 * and each change of the surface (re)starts the preview with the given frame and autofocus
 * callbacks; ScanCodeActivity keeps the autofocus going from there.
 */
public class QRCamera extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "QRCamera";

    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autofocusCallback;

    public QRCamera(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autofocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autofocusCallback = autofocusCallback;
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        try {
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autofocusCallback);
        } catch (RuntimeException e) {
            // autofocus throws this sometimes, so just gracefully handle the case
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // ScanCodeActivity stops and releases the camera in onStop
    }
}
