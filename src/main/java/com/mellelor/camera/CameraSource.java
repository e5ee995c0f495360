/*
 * Opens the camera whose facing matches the setting, picks the supported preview size and
 * frame-rate range nearest the requested ones, shows the preview on a SurfaceHolder and feeds each
 * preview frame to a vision Detector on its own thread. The Builder only fills fields. start opens
 * the camera and starts the thread; stop joins the thread before releasing the camera; release
 * also releases the detector. cameraLock guards the camera and its settings, while the frame
 * processor's own lock guards the pending frame shared with the camera callback. Two callback
 * buffers circulate between camera and detector.
 */
package com.mellelor.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Камера для сканера: shows the preview of an android.hardware.Camera on a surface and feeds the preview
 * frames to a detector on a worker thread (the newest frame wins; frames that come while the detector is
 * busy are dropped).
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    /**
     * Guards camera, the two modes and processingThread across the public methods.
     */
    private final Object cameraLock = new Object();

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * These are targets: openCamera picks the supported size and fps range nearest to them.
     */
    private int requestedWidth = 1024, requestedHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * Null keeps the camera's default. openCamera then writes back the mode the camera actually
     * uses.
     */
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Quarter turns, 0 to 3, computed in setRotation and stamped on every frame.
     */
    private int rotation;

    private Thread processingThread;
    private final FrameProcessor frameProcessor = new FrameProcessor();

    /**
     * build returns the instance the setters filled; nothing is opened until start.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public int getCameraFacing() {
        return facing;
    }

    // the preview frame size (camera orientation), null before start
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start while a camera is open does nothing and keeps the first surface.
            if (camera != null) return this;
            camera = openCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            processingThread = new Thread(frameProcessor, TAG);
            // active is set before the thread starts, so its first check does not see it inactive
            // and exit at once.
            frameProcessor.setActive(true);
            processingThread.start();
        }
        return this;
    }

    public void stop() {
        synchronized (cameraLock) {
            // Clearing active wakes the processor, which exits at its next check. The join also
            // waits for a frame still inside receiveFrame.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // Clearing the buffer callback stops frames from reaching the processor once the
                // preview has stopped.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        synchronized (cameraLock) {
            // stop runs first, so the processing thread has ended before the detector is released.
            stop();
            frameProcessor.release();
        }
    }

    public String getFlashMode() {
        return flashMode;
    }

    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            // The field takes the new mode before the support check. With no open camera, true is
            // returned, and openCamera applies the mode on the next start if it is supported.
            return apply(p -> p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(mode), p -> p.setFlashMode(mode));
        }
    }

    public String getFocusMode() {
        return focusMode;
    }

    public boolean setFocusMode(String mode) {
        synchronized (cameraLock) {
            focusMode = mode;
            return apply(p -> p.getSupportedFocusModes().contains(mode), p -> p.setFocusMode(mode));
        }
    }

    public ArrayList<String> getSupportedFocusModes() {
        synchronized (cameraLock) {
            // With a camera open, its parameters are read. Otherwise a camera is opened only for
            // this query and released in finally, and any failure gives an empty list.
            if (camera != null) return new ArrayList<>(camera.getParameters().getSupportedFocusModes());
            Camera probe = null;
            try {
                probe = Camera.open(cameraId());
                return new ArrayList<>(probe.getParameters().getSupportedFocusModes());
            } catch (RuntimeException | IOException e) {
                return new ArrayList<>();
            } finally {
                if (probe != null) probe.release();
            }
        }
    }

    // pinch zoom: a scale above 1 zooms in, below 1 zooms out
    public int zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) return 0;
            Camera.Parameters p = camera.getParameters();
            if (!p.isZoomSupported()) return 0;
            int max = p.getMaxZoom();
            // The step is relative to the full zoom range. Example: max 60, current 10, scale 1.1
            // gives 10 + round(0.1 × 60) = 16; scale 0.5 gives 10 − 30 = −20, clamped to 0. The
            // result is 0 with no camera or no zoom support.
            int zoom = Math.max(0, Math.min(max, p.getZoom() + Math.round((scale - 1f) * max)));
            p.setZoom(zoom);
            camera.setParameters(p);
            return zoom;
        }
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        synchronized (cameraLock) {
            if (camera != null) camera.autoFocus(callback);
        }
    }

    private interface Check { boolean ok(Camera.Parameters p); }

    private interface Change { void set(Camera.Parameters p); }

    // applies a supported setting to the open camera
    private boolean apply(Check check, Change change) {
        // With no camera, true is returned and nothing is checked; the field set by the caller is
        // checked later in openCamera.
        if (camera == null) return true;
        Camera.Parameters p = camera.getParameters();
        if (!check.ok(p)) return false;
        change.set(p);
        camera.setParameters(p);
        return true;
    }

    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with a matching facing wins. If none matches, an IOException is thrown,
        // and start passes it on.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        throw new IOException("Could not find requested camera.");
    }

    private Camera openCamera() throws IOException {
        int id = cameraId();
        Camera cam = Camera.open(id);
        try {
            Camera.Parameters p = cam.getParameters();

            previewSize = null;
            // Nearest by summed width and height difference. With 1024x768 requested, 1280x720
            // scores 256 + 48 = 304 and 960x720 scores 64 + 48 = 112, so 960x720 wins. On a tie,
            // the size listed first stays.
            for (Camera.Size size : p.getSupportedPreviewSizes()) {
                if (previewSize == null || distance(size) < distance(previewSize)) previewSize = size;
            }
            if (previewSize == null) throw new IOException("Could not find suitable preview size.");
            p.setPreviewSize(previewSize.width, previewSize.height);
            p.setPreviewFormat(ImageFormat.NV21);

            int[] fps = null;
            // Fps ranges are in thousandths, so 30 fps becomes 30000. The range with the smallest
            // summed distance of both ends wins, e.g. [30000,30000] scores 0 and beats
            // [15000,30000], which scores 15000.
            int wanted = (int) (requestedFps * 1000f);
            for (int[] range : p.getSupportedPreviewFpsRange()) {
                if (fps == null || Math.abs(wanted - range[0]) + Math.abs(wanted - range[1]) < Math.abs(wanted - fps[0]) + Math.abs(wanted - fps[1])) fps = range;
            }
            if (fps != null) p.setPreviewFpsRange(fps[0], fps[1]);

            // When the wanted mode is unsupported, the field takes the camera's current mode, so
            // the getters report the mode in use.
            if (focusMode != null && p.getSupportedFocusModes().contains(focusMode)) p.setFocusMode(focusMode);
            else focusMode = p.getFocusMode();
            if (flashMode != null && p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(flashMode)) p.setFlashMode(flashMode);
            else flashMode = p.getFlashMode();

            setRotation(cam, p, id);
            cam.setParameters(p);

            // two buffers: one being filled by the camera while the detector reads the other
            for (int i = 0; i < 2; i++) cam.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
            cam.setPreviewCallbackWithBuffer((data, c) -> frameProcessor.setNextFrame(data, c));
            return cam;
        } catch (RuntimeException | IOException e) {
            // The camera is released before the exception goes on, so a failed open holds no
            // camera.
            cam.release();
            throw e;
        }
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    // turns the preview to the screen and gives the frames the rotation the detector needs
    private void setRotation(Camera cam, Camera.Parameters p, int id) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int angle, displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras add the display rotation and mirror the preview angle; back cameras
            // subtract it. Example: back sensor 90, display 0 gives angle 90 and rotation 1; front
            // sensor 270, display 90 gives angle 0 and display angle 0.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Quarter turns 0 to 3, the form the Frame rotation values take.
        rotation = angle / 90;
        cam.setDisplayOrientation(displayAngle);
        p.setRotation(angle);
    }

    // the preview frames go to the detector here, one at a time
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private boolean active;
        /**
         * The newest frame the thread has not yet taken; at most one frame waits.
         */
        private byte[] pending;
        private Camera pendingCamera;
        private long startTime = android.os.SystemClock.elapsedRealtime();
        private int frameId;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void release() {
            detector.release();
        }

        void setNextFrame(byte[] data, Camera cam) {
            synchronized (lock) {
                // The older pending frame never reached the detector, so its buffer goes straight
                // back to the camera and the newer frame replaces it.
                if (pending != null) cam.addCallbackBuffer(pending);
                pending = data;
                pendingCamera = cam;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera cam;
                Frame frame;
                synchronized (lock) {
                    // Waits until a frame arrives or stop clears active; an interrupt ends the
                    // thread.
                    while (active && pending == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        // On stop, the pending frame is dropped without returning its buffer to
                        // the camera.
                        pending = null;
                        return;
                    }
                    data = pending;
                    cam = pendingCamera;
                    pending = null;
                    // ByteBuffer.wrap shares the camera's array instead of copying it, so the
                    // buffer can go back to the camera only after receiveFrame returns, which the
                    // finally block ensures.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(android.os.SystemClock.elapsedRealtime() - startTime)
                            .setRotation(rotation)
                            .build();
                }
                try {
                    // receiveFrame runs outside the lock, so the camera callback can queue the
                    // next frame meanwhile.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    // A detector failure is logged and the loop goes on to the next frame.
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    // the camera is released only after this thread ends (stop joins it first)
                    synchronized (lock) {
                        // The buffer goes back to the camera only while the processor is active.
                        if (active) cam.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
