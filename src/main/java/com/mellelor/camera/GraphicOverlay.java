/*
 * Draws a set of Graphic objects over the camera preview, each mapping its preview-frame
 * coordinates to view coordinates through translateX and translateY. The set and the preview size
 * and facing are guarded by one lock, shared by add, remove, clear, setCameraInfo and onDraw, so
 * callers on a detector thread can change them while the view draws. Each change ends with
 * postInvalidate, which can be called from a thread other than the UI thread.
 */
package com.mellelor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Слой поверх превью камеры: draws graphics (e.g. a box around a found barcode) given in preview-frame
 * coordinates, scaled to the view and mirrored for the front camera.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    /**
     * A HashSet keeps a graphic once even if it is added twice, and draws in no fixed order.
     */
    private final Set<Graphic> graphics = new HashSet<>();
    private int previewWidth, previewHeight;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // For example, with previewWidth 720 and a view 1080 wide, x 100 scales to 150; with
            // the front camera it is mirrored to 1080 - 150 = 930. If the preview width is not set
            // yet, x is used unscaled.
            float scaled = overlay.previewWidth > 0 ? x * overlay.getWidth() / overlay.previewWidth : x;
            return overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            // No mirroring on this axis; with previewHeight 0 the value passes through unchanged.
            return overlay.previewHeight > 0 ? y * overlay.getHeight() / overlay.previewHeight : y;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    // size of the frames the graphics are given in, as shown (rotated), and the camera facing
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // The graphics draw while the lock is held, so a concurrent add or clear waits until
            // the frame is done.
            for (Graphic graphic : graphics) graphic.draw(canvas);
        }
    }
}
