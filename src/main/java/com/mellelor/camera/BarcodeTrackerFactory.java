/*
 * Gives a vision MultiProcessor one tracker per barcode it follows. Each tracker draws a green box
 * around its barcode on a GraphicOverlay and tells a listener when the barcode is first found and
 * when it is updated. The overlay is changed on the calling thread, but the listener calls are
 * posted through a main-looper Handler, so the listener always runs on the main thread. A null
 * overlay turns the drawing off and keeps the listener calls.
 */
package com.mellelor.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.mellelor.interfaces.IntrBarcodeDetectListener;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Создаёт трекер для каждого найденного штрихкода: it outlines the barcode on the overlay and tells the
 * listener (on the main thread) when the barcode is found and updated.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final GraphicOverlay overlay;
    private final IntrBarcodeDetectListener listener;
    /**
     * One Handler, shared by every tracker this factory creates.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeTrackerFactory(GraphicOverlay overlay, IntrBarcodeDetectListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode passed in is not used here; the tracker gets its item from onNewItem.
        return new BarcodeTracker();
    }

    private class BarcodeTracker extends Tracker<Barcode> {
        /**
         * Each tracker owns one graphic, which is null when the factory has no overlay.
         */
        private final BarcodeGraphic graphic = overlay == null ? null : new BarcodeGraphic(overlay);

        @Override
        public void onNewItem(int id, Barcode item) {
            show(item);
            mainHandler.post(() -> listener.onBarcodeDetected(item));
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            show(item);
            mainHandler.post(() -> listener.onBarcodeUpdated(item));
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            // The box leaves the overlay while the barcode is lost, and the next onUpdate sets it
            // and adds it again.
            if (graphic != null) overlay.remove(graphic);
        }

        @Override
        public void onDone() {
            if (graphic != null) overlay.remove(graphic);
        }

        private void show(Barcode item) {
            if (graphic == null) return;
            // The item is stored before the add, so the next draw already uses it.
            graphic.barcode = item;
            overlay.add(graphic);
        }
    }

    private static class BarcodeGraphic extends GraphicOverlay.Graphic {
        private final Paint paint = new Paint();
        /**
         * Written by the tracker and read by draw, possibly on different threads. draw copies it
         * once so that a single frame uses one value.
         */
        private volatile Barcode barcode;

        BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
        }

        @Override
        public void draw(Canvas canvas) {
            Barcode item = barcode;
            if (item == null) return;
            Rect box = item.getBoundingBox();
            // The translated x edges may come out in either order, so min and max keep the
            // rectangle's left edge less than its right.
            float x1 = translateX(box.left), x2 = translateX(box.right);
            canvas.drawRect(Math.min(x1, x2), translateY(box.top), Math.max(x1, x2), translateY(box.bottom), paint);
        }
    }
}
