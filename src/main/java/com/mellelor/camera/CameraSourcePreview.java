/*
 * Shows camera frames on a SurfaceView child and starts the camera source only once a start has
 * been requested through start() and the surface exists. The surfaceCreated callback, start() and
 * onLayout all call startIfReady, so whichever of these events comes last is the one that starts
 * the camera. After a start, it passes the preview size to the overlay, with width and height
 * swapped in portrait, together with the camera facing, and empties the overlay. The two flags
 * startRequested and surfaceAvailable are the state these paths share.
 */
package com.mellelor.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Превью камеры: a surface that shows the camera source; the camera starts once the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start() and cleared only after a start that does not throw, so a failed start is
     * tried again on the next layout or surface creation.
     */
    private boolean startRequested;
    /**
     * Tracks the SurfaceHolder lifecycle; the camera cannot be started on a surface that has not
     * been created.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag changes here; the camera source itself is not stopped by this
                // callback.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source acts as a stop request, and the previous source is kept, not replaced.
        if (cameraSource == null) {
            stop();
            return;
        }
        // a new source or a restart after a setting changed: the old camera is closed first
        if (this.cameraSource != null) this.cameraSource.stop();
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // The flag is set before the attempt so that, if the surface is not ready yet,
        // surfaceCreated or onLayout completes the start later.
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // All three conditions must hold; otherwise this returns quietly and a later caller
        // retries.
        if (!startRequested || !surfaceAvailable || cameraSource == null) return;
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            Camera.Size size = cameraSource.getPreviewSize();
            if (size != null) {
                // Preview sizes are given in sensor orientation, so in portrait the overlay gets
                // them swapped: a 1280x720 preview becomes 720 wide and 1280 high.
                boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                overlay.setCameraInfo(portrait ? size.height : size.width, portrait ? size.width : size.height, cameraSource.getCameraFacing());
            }
            overlay.clear();
        }
        startRequested = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child fills the whole view, so the overlay coordinates match the full preview
        // area.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, right - left, bottom - top);
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
