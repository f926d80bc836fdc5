/*
 * Owns one android.hardware.Camera for scanning. openDriver opens it and configures it on a
 * preview surface, startPreview and stopPreview toggle the preview, and requestPreviewFrame
 * delivers a single frame to a Handler. Every method is synchronized on the instance, so camera
 * and previewing stay consistent across threads. requestPreviewFrame does nothing until the driver
 * is open and the preview is running.
 */
package com.zxing.camera;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/** The back camera for scanning: opened onto the preview surface in portrait, frames on request. */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Application application;
    private Camera camera;
    private boolean previewing;

    public CameraManager(Application application) {
        this.application = application;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // Opening twice does nothing; the camera already open stays in use.
        if (camera != null) {
            return;
        }
        Camera opened;
        try {
            opened = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera unavailable", e);
        }
        // Camera.open() returns null when the device has no back-facing camera.
        if (opened == null) {
            throw new IOException("no back camera on " + application.getPackageName());
        }
        try {
            opened.setPreviewDisplay(holder);
            // Rotates the on-screen preview 90 degrees for a portrait screen; the frame bytes
            // handed to callbacks stay in landscape order.
            opened.setDisplayOrientation(90);
            Camera.Parameters params = opened.getParameters();
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                opened.setParameters(params);
            }
        } catch (IOException | RuntimeException e) {
            // Releases the half-configured camera so it is not held after a failure; camera stays
            // null, so openDriver can be tried again.
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        camera = opened;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The preview size (landscape: width is the longer side); null while closed. */
    public synchronized Camera.Size getPreviewSize() {
        return camera == null ? null : camera.getParameters().getPreviewSize();
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback so no frame arrives after the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what (obj = NV21 bytes, arg1/arg2 = size). */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera == null || !previewing) {
            return;
        }
        // One-shot: each call yields at most one frame, so the consumer has to ask again for the
        // next one.
        camera.setOneShotPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
        });
    }
}
