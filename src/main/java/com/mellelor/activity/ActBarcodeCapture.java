/*
 * Shows a camera preview feeding a barcode detector and ends the activity with the first decoded
 * value. createCameraSource builds the detector and a CameraSource from the facing and focus mode
 * saved in UtilsStatic. startCameraSource attaches that source to the preview on resume and after
 * camera or flash changes. onBarcodeDetected vibrates and beeps, saves the value under the
 * ARG.data key, and returns it as ARG.barcode. A background focus thread shares cameraSource and
 * focusRunning with the UI and, while focus mode is auto, posts message 101 every three seconds so
 * handleMessage triggers autofocus.
 */
package com.mellelor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.camera.BarcodeTrackerFactory;
import com.mellelor.camera.CameraSource;
import com.mellelor.camera.CameraSourcePreview;
import com.mellelor.camera.GraphicOverlay;
import com.mellelor.interfaces.IntrBarcodeDetectListener;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.WeakHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Scans barcodes with the camera and returns the first detected value to the calling Activity.
 * During detection overlay graphics are drawn for each tracked barcode.
 */

@SuppressWarnings("WeakerAccess")
public class ActBarcodeCapture extends ActBase
        implements IntrBarcodeDetectListener, Handler.Callback {
    private static final String TAG = "ActBarcodeCapture";

    /**
     * createCameraSource replaces this source, and startCameraSource sets it to null when the
     * preview fails to start, so each use in this class checks for null first.
     */
    protected CameraSource cameraSource;
    protected CameraSourcePreview cameraPreview;

    private GraphicOverlay graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    protected SoundPool soundPool;
    protected int beepSoundId;
    /**
     * Set after the first handled detection so that later detector callbacks return early;
     * onCreate resets it to false.
     */
    protected boolean barcodeCaptured;
    private Vibrator vibrator;

    protected ImageButton okButton;
    protected ImageButton facingButton;
    protected ImageButton settingsButton;
    protected ImageButton lightButton;
    protected TextView helpText;
    protected RecyclerView resultList;

    /**
     * Loop condition for the focus thread. onPause clears it, as does the thread itself when the
     * focus mode is not auto or there is no camera source, and so does handleMessage.
     */
    protected boolean focusRunning = false; // 포커스 조종활성
    /**
     * Volatile so a running focus thread sees that it has been replaced; each loop keeps going
     * only while it is still the thread stored here.
     */
    private volatile Thread focusThread;
    private WeakHandler handler;

    /**
     * SharedPreferences key taken from the ARG.data extra or from the saved state. The detected
     * value is written under it, and onCreate clears it first.
     */
    private String prefKey = "";
    protected String pendingValue = "";

    /**
     * Creates the barcode detector and the camera source, then starts the focus thread.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // receives the detection results; the factory creates a separate tracker instance for
        // each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // A detector that is not operational is still used. In that case the code only warns, and
        // additionally checks whether the device is low on storage.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "R.string.low_storage_error", Toast.LENGTH_LONG).show();
                Log.w(TAG, "R.string.low_storage_error");
            }
        }
        // Fallback size, used when App.getDisplayMetrics returns null.
        int width = 768;
        int height = 1024;
        DisplayMetrics dm = App.getDisplayMetrics();
        if (dm != null) {
            height = dm.heightPixels;
            width = dm.widthPixels;
            Log.v("LAYOUT", "dm.widthPixels>>" + dm.widthPixels + "    dm.heightPixels>>" + dm.heightPixels);
        }

        // Release any previous camera source before building a new one.
        if (cameraSource != null) {
            cameraSource.release();
        }
        // The height is passed as the first preview dimension and the width as the second. A 1080
        // by 2340 display requests 2340 by 1080, and with no metrics the request is 1024 by 768.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(UtilsStatic.getScanFacing())
                .setRequestedPreviewSize(height, width)
                .setFocusMode(UtilsStatic.getScanFocusMode())
                .setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                .setRequestedFps(30.0f);
        cameraSource = builder.build();
        // Each new source gets a new focus thread; startFocusThread stops the previous one.
        startFocusThread();
    }

    /**
     * Flips the stored facing between back (0) and front, then rebuilds and restarts the camera
     * source. It does nothing without camera permission or a current source, and because the
     * choice is stored in UtilsStatic, later camera sources use it too.
     */
    private void switchCamera(View v) {
        if (cameraSource != null) {
            if (cameraSource.getCameraFacing() == 0) {//Back camera
                if (hasCameraPermission()) {
                    UtilsStatic.setScanFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    createCameraSource();
                    startCameraSource();
                }
            } else {//Front camera
                if (hasCameraPermission()) {
                    UtilsStatic.setScanFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                    createCameraSource();
                    startCameraSource();
                }
            }
        }
    }

    /**
     * The tapped row's tag holds the focus mode string. The mode is saved for later sources and
     * applied to the current one. The restarted focus thread keeps looping only if the new mode is
     * auto.
     */
    private void onFocusModeSelected(BottomSheetDialog dialog, View v) {
        String mode = String.valueOf(v.getTag());
        UtilsStatic.setScanFocusMode(mode);
        if (cameraSource != null) {
            cameraSource.setFocusMode(mode);
        }
        startFocusThread();
        dialog.dismiss();
    }

    /**
     * Handles a single tap on the preview.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return always false; the tap is not consumed.
     */
    private boolean onSingleTap(float rawX, float rawY) {
        return false;
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
        // Clearing the flag lets the focus thread end after its current pass, which can take up to
        // its three-second sleep.
        focusRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cameraPreview != null) {
            cameraPreview.release();
        }

        // soundPool was created in onCreate and is released here along with the preview.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Builds a bottom sheet with one row per supported focus mode and a check icon on the mode
     * currently saved; tapping a row passes its tag to onFocusModeSelected.
     */
    private void showFocusModes() {
        if (cameraSource == null) {
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View.OnClickListener listener = v -> onFocusModeSelected(dialog, v);

        ArrayList<String> modes = cameraSource.getSupportedFocusModes();

        Resources resources = getResources();
        View sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_camera_focus_modes, null, false);

        // This row stands for the first supported mode among auto, continuous picture and
        // continuous video, in that order. A camera offering only continuous video gets that mode
        // here, and with none of the three the row is hidden.
        TextView tv_auto = sheet.findViewById(R.id.tv_auto);
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            tv_auto.setVisibility(View.VISIBLE);
            tv_auto.setOnClickListener(listener);
            tv_auto.setTag(Camera.Parameters.FOCUS_MODE_AUTO);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                tv_auto.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            tv_auto.setVisibility(View.VISIBLE);
            tv_auto.setOnClickListener(listener);
            tv_auto.setTag(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                tv_auto.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            tv_auto.setVisibility(View.VISIBLE);
            tv_auto.setOnClickListener(listener);
            tv_auto.setTag(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                tv_auto.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else {
            tv_auto.setVisibility(View.GONE);
        }

        TextView tv_macro = sheet.findViewById(R.id.tv_macro);
        if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            tv_macro.setVisibility(View.VISIBLE);
            tv_macro.setOnClickListener(listener);
            tv_macro.setTag(Camera.Parameters.FOCUS_MODE_MACRO);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                tv_macro.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else {
            tv_macro.setVisibility(View.GONE);
        }

        TextView tv_infinity = sheet.findViewById(R.id.tv_infinity);
        if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            tv_infinity.setVisibility(View.VISIBLE);
            tv_infinity.setOnClickListener(listener);
            tv_infinity.setTag(Camera.Parameters.FOCUS_MODE_INFINITY);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                tv_infinity.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else {
            tv_infinity.setVisibility(View.GONE);
        }

        TextView tv_fixed = sheet.findViewById(R.id.tv_fixed);
        if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            tv_fixed.setVisibility(View.VISIBLE);
            tv_fixed.setOnClickListener(listener);
            tv_fixed.setTag(Camera.Parameters.FOCUS_MODE_FIXED);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                tv_fixed.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else {
            tv_fixed.setVisibility(View.GONE);
        }

        TextView tv_edof = sheet.findViewById(R.id.tv_edof);
        if (modes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            tv_edof.setVisibility(View.VISIBLE);
            tv_edof.setOnClickListener(listener);
            tv_edof.setTag(Camera.Parameters.FOCUS_MODE_EDOF);
            if (UtilsStatic.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
                tv_edof.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
            }
        } else {
            tv_edof.setVisibility(View.GONE);
        }


        // The content must be set before the parent lookups below, because sheet has no parent
        // until the dialog wraps it.
        dialog.setContentView(sheet);

        BottomSheetBehavior.from((View) sheet.getParent()).setHideable(true);
        // A peek height equal to the screen height makes the sheet open at full height instead of
        // partly collapsed.
        BottomSheetBehavior.from((View) sheet.getParent()).setPeekHeight(resources.getDisplayMetrics().heightPixels);
        // On tablets the window width shrinks to the content once the dialog is shown.
        dialog.setOnShowListener(shownDialog -> {
            if (App.isTablet()) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        });

        // Makes the dialog's design_bottom_sheet container transparent, so only the inflated
        // layout draws a background.
        dialog.getWindow().findViewById(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * The icon shows the action a tap will take. It is the flash-off icon while flash is on or in
     * torch mode, and the flash-on icon otherwise; a null or empty mode counts as off.
     */
    private void updateFlashIcon() {
        if (cameraSource != null) {
            String flashMode = cameraSource.getFlashMode();
            if (TextUtils.isEmpty(flashMode)) {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            }

            switch (flashMode) {
                case Camera.Parameters.FLASH_MODE_ON:
                case Camera.Parameters.FLASH_MODE_TORCH:
                    lightButton.setImageResource(R.drawable.vector_ic_flash_off_black_24dp);
                    break;
                case Camera.Parameters.FLASH_MODE_AUTO:
                case Camera.Parameters.FLASH_MODE_OFF:
                default:
                    lightButton.setImageResource(R.drawable.vector_ic_flash_on_black_24dp);
                    break;
            }
        }
    }

    /**
     * Removes any value left under prefKey, so the key holds a value only once this screen has
     * detected one.
     */
    protected void clearSavedData() {
        SharedPreferences preferences = App.getPreferences();

        if (preferences != null) {
            preferences.edit().remove(prefKey).apply();
        }
    }

    /**
     * apply writes in the background. Nothing is written when App.getPreferences returns null.
     */
    protected void saveBarcode(String barcode) {
        SharedPreferences preferences = App.getPreferences();

        if (preferences != null) {
            preferences.edit().putString(prefKey, barcode).apply();
        }
    }

    /**
     * 레이아웃과 카메라원천, 녹색네모칸선, 고속포커스, 진동, 소리 그리고 제스쳐를 초기화한다.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Window flags and the no-title feature are set before super.onCreate and setContentView,
        // since window features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.act_barcode_capture);
        barcodeCaptured = false;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The beep uses the alarm stream, and the pool allows one stream, so only one beep plays
        // at a time.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_ALARM)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build();

        // Loading is asynchronous; playScanFeedback plays this id.
        beepSoundId = soundPool.load(getApplicationContext(), R.raw.beep, 0);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        resultList = (RecyclerView) findViewById(R.id.rl_list);
        resultList.setVisibility(View.GONE);

        helpText = (TextView) findViewById(R.id.tv_help);

        lightButton = (ImageButton) findViewById(R.id.btn_light);
        // Toggles between torch and off, so any other mode, such as auto or on, switches to torch.
        // The preview is then restarted and the icon refreshed.
        lightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (cameraSource != null) {
                    if (TextUtils.equals(cameraSource.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    startCameraSource();
                    updateFlashIcon();
                }
            }
        });

        facingButton = (ImageButton) findViewById(R.id.btn_facing);
        facingButton.setOnClickListener(view -> switchCamera(view));

        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showFocusModes();
            }
        });

        okButton = (ImageButton) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // The handler must exist before createCameraSource starts the focus thread, which posts
        // messages to it.
        handler = new WeakHandler(this);

        // Without camera permission no source is built here, so startCameraSource later finds
        // nothing to start.
        if (hasCameraPermission()) {
            createCameraSource();
        }

        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // Saved state takes precedence over the launching intent, so after recreation prefKey
        // comes from onSaveInstanceState.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            prefKey = bundle.getString("ARG.data", "");
        }

        clearSavedData();
    }

    @Override
    protected void onResume() {
        // Each resume restarts the preview and, when a source exists, a new focus thread to
        // replace the one onPause stopped.
        super.onResume();
        if (hasCameraPermission()) {
            startCameraSource();
            if (cameraSource != null) {
                startFocusThread();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("ARG.data", prefKey);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors receive every event before the results are combined, so a scale gesture
        // does not keep the gesture detector from seeing the event.
        boolean b = scaleDetector.onTouchEvent(e);

        boolean c = gestureDetector.onTouchEvent(e);

        return b || c || super.onTouchEvent(e);
    }

    /**
     * Called when a tracked barcode is updated; nothing to do here.
     *
     * @param barcode - The updated barcode.
     */
    @Override
    public void onBarcodeUpdated(Barcode barcode) {
    }

    /**
     * 검출된 바코드 값을 저장하고 호출한 Activity에 결과로 돌려준다.
     *
     * @param barcode - The detected barcode.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Only the first detection counts; later calls return here.
        if (barcodeCaptured) {
            return;
        }
        // Feedback, storage and the result all happen before finish, and finish only ends the
        // activity after this callback returns.
        playScanFeedback();
        saveBarcode(barcode.displayValue);
        setResult(RESULT_OK, new Intent().putExtra("ARG.barcode", barcode.displayValue));
        finish();
        barcodeCaptured = true;
    }

    /**
     * This class only checks the permission and does not request it.
     */
    protected boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasVibratePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    protected void startCameraSource() {
        // When Play services are unavailable, the library's error dialog is shown with request
        // code 9001, yet starting the preview is still attempted.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            try {
                // If starting fails, the source is released and dropped, so later calls find null
                // and leave the camera alone.
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Vibrates for 100 ms when VIBRATE is granted. It beeps unless the scan_sound preference is
     * false, and it also beeps when there are no preferences.
     */
    protected void playScanFeedback() {
        if (hasVibratePermission()) {
            vibrator.vibrate(100);
        }

        SharedPreferences preferences = App.getPreferences();
        boolean beepSound = true;

        if (preferences != null) {
            beepSound = preferences.getBoolean("scan_sound", true);
        }

        if (beepSound) {
            soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * A listener for touch events on the CameraSourcePreview.
     */
    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Passes the tap to onSingleTap, falling back to the default handling.
         *
         * @param e The motion event that occurred.
         * @return Whether the tap was consumed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onSingleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * 핀치 제스처로 카메라 줌을 조종하는 리스너
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Returning false lets the detector keep measuring from the span where the pinch began, so
         * onScaleEnd reads a factor for the whole gesture. For example, spreading from a 200 to a
         * 300 pixel span gives about 1.5.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        /**
         * Responds to scaling begin events.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Always true, so the scale gesture continues.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once, when the pinch ends.
            if (cameraSource != null) {
                cameraSource.zoom(detector.getScaleFactor());
            }
        }
    }

    /**
     * Replaces any running focus thread. The field is cleared before the old thread is
     * interrupted, so whether its sleep is cut short or it wakes normally, its loop check finds a
     * different thread stored and exits.
     */
    protected void startFocusThread() {
        Thread oldThread = focusThread;
        focusThread = null;
        if (oldThread != null) {
            oldThread.interrupt();
        }
        focusRunning = true;
        focusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // While the focus mode is auto, each pass posts message 101 and then sleeps three
                // seconds, and an interrupt during the sleep is caught and left to the loop
                // condition. Any other mode, or a missing source, clears focusRunning and ends the
                // loop.
                do {
                    if (cameraSource != null) {
                        if (TextUtils.equals(cameraSource.getFocusMode(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                            try {
                                handler.sendEmptyMessage(101);
                                Thread.sleep(3000);
                                UtilsLog.debug(TAG, "mFocusThread.sleep>>>>>>>>>>>");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            focusRunning = false;
                        }
                    } else {
                        focusRunning = false;
                    }
                } while (focusRunning && focusThread == Thread.currentThread());
            }
        });

        // Low priority and daemon, so the thread does not keep the process from exiting.
        focusThread.setPriority(Thread.MIN_PRIORITY);
        focusThread.setDaemon(true);
        focusThread.start();
    }

    /**
     * Runs the autofocus the focus thread asks for. Message 101 starts a one-shot autoFocus with
     * no callback while the mode is still auto; otherwise it clears focusRunning. Returning false
     * reports the message as not handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 101:
                    if (cameraSource != null) {
                        try {
                            if (TextUtils.equals(cameraSource.getFocusMode(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                                cameraSource.autoFocus(null);
                            } else {
                                focusRunning = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        return false;
    }
}
