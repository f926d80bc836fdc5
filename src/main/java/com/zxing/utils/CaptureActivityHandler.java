/*
 * Runs a scan loop between the main thread and a dedicated decode thread. start asks the camera
 * for a frame, which arrives on the decode thread as DECODE. decode either posts the text on the
 * EventBus and clears running, or sends decode_failed to this main-thread handler, which requests
 * the next frame while running is set. stop only drops queued messages, while quitSynchronously
 * also halts the preview and ends the decode thread, waiting up to 500 ms.
 */
package com.zxing.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.CaptureActivity;
import com.zxing.camera.CameraManager;

import org.greenrobot.eventbus.EventBus;

import java.util.EnumMap;
import java.util.Map;

import ak.im.R;
import ak.im.utils.Log;
import event.ScanEvent;

/**
 * Drives scanning: asks the camera for preview frames, decodes each one on a worker thread, and
 * posts ScanEvent("scan_success", text) for the first code found; decode_failed asks for the next
 * frame, restart_preview starts over.
 */
public class CaptureActivityHandler extends Handler {
    private static final String TAG = "CaptureActivityHandler";
    /**
     * Message code for frames sent to the decode handler; frames never go to this main-thread
     * handler.
     */
    private static final int DECODE = 0x5C01;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final int maxSide;
    private final String purpose;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Decodes on the decode thread and is reset after every frame so no state carries over.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int maxSide, String purpose) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        this.maxSide = maxSide;
        this.purpose = purpose;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Tells ZXing to read byte-mode text as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // If the camera is not open yet, startPreview and requestPreviewFrame do nothing and no
        // frame is requested.
        start();
    }

    public void start() {
        running = true;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    public void stop() {
        running = false;
        // Drops queued retries; a decode_failed that arrives later is ignored while running is
        // false.
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }

    public void quitSynchronously() {
        stop();
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a decode in progress to finish.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == R.id.decode_failed) {
            if (running) {
                cameraManager.requestPreviewFrame(decodeHandler, DECODE);
            }
        } else if (msg.what == R.id.restart_preview) {
            start();
        }
    }

    /** Decodes a frame (within the crop area when it fits, at most maxSide per side). */
    private void decode(byte[] data, int width, int height) {
        Rect crop = activity.getCropRect();
        // The crop rectangle is used only when it is non-empty and lies within the frame;
        // otherwise the whole frame is decoded.
        Rect area = crop != null && crop.left >= 0 && crop.top >= 0 && crop.right <= width && crop.bottom <= height
                && !crop.isEmpty() ? new Rect(crop) : new Rect(0, 0, width, height);
        // Centers the area within maxSide: with width 1000 and maxSide 600, an inset of 200 on
        // each side leaves 600.
        if (area.width() > maxSide) {
            area.inset((area.width() - maxSide) / 2, 0);
        }
        if (area.height() > maxSide) {
            area.inset(0, (area.height() - maxSide) / 2);
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    area.left, area.top, area.width(), area.height(), false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Resetting after each attempt keeps one frame's state out of the next.
            reader.reset();
        }
        if (result != null) {
            Log.i(TAG, "code found (" + purpose + ")");
            running = false;
            EventBus.getDefault().post(new ScanEvent("scan_success", result.getText()));
        } else {
            // No code was found, so handleMessage on the main thread requests another frame.
            sendEmptyMessage(R.id.decode_failed);
        }
    }
}
