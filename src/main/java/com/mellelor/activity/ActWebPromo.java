/*
 * Shows a promotional screen with an auto-advancing image carousel, a button that shares a text
 * message through an app the user picks, and a button that scans a QR code to sign in. onCreate
 * reads the image list, wires both buttons and calls setupPager, whose timer runs until onDestroy
 * cancels it. Scanning runs in a fixed order: requestCameraScan checks for a camera and asks for
 * the camera permission, startScanner launches a scanner activity for a result, and
 * onActivityResult sends the scanned text to checkQrAuth and reports any failure. Page-view and
 * scan events are also sent as metrics whose outcome is ignored.
 */
package com.mellelor.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterImageCarousel;
import com.mellelor.cstview.WrapViewPager;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActWebPromo extends ActBase {

    public static final String TAG = ActWebPromo.class.getSimpleName();
    /**
     * Fallback pictures used when the starting intent carries no "ARG.data" int array.
     */
    private final int[] defaultImages = {
            R.mipmap.web_based_a,
            R.mipmap.web_based_b,
            R.mipmap.web_based_c,
            R.mipmap.web_based_d
    };
    /**
     * Resource ids shown by the carousel; being static, one array is shared by every instance of
     * the activity and is replaced in each onCreate.
     */
    private static int[] images;

    /**
     * Index of the next page the timer will select; being static, it is not reset when the
     * activity is recreated, so a new instance resumes from where the last one stopped.
     */
    private static int currentPage = 0;
    private static int imageCount;

    private Toolbar toolbar;
    private WrapViewPager viewPager;
    private FrameLayout pagerContainer;
    private TextView pageIndicator;
    private View browseView;
    private View scanView;
    /**
     * Created in setupPager; its background thread keeps firing until onDestroy cancels it.
     */
    private Timer swipeTimer;

    /**
     * Requires images to be set first, which onCreate does before calling it; builds one page per
     * image, keeps the indicator in step with the selected page and starts the auto-advance timer.
     */
    private void setupPager() {
        pagerContainer = findViewById(R.id.fl_pager);
        pageIndicator = findViewById(R.id.tv_indicator);
        // The pager opens on its first page, so the indicator starts at "1/N", e.g. "1/4" for the
        // four default images.
        pageIndicator.setText(String.format("%s/%s", "1", String.valueOf(images.length)));
        ArrayList<View> pagerViews = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            // Passing the container with attachToRoot false gives the page its layout params
            // without attaching it to the container.
            View view = LayoutInflater.from(this).inflate(R.layout.layout_image_pager, pagerContainer, false);
            ImageView imageView = view.findViewById(R.id.image);
            imageView.setImageResource(images[i]);
            pagerViews.add(view);
        }
        viewPager = new WrapViewPager(this);
        viewPager.setAdapter(new AdapterImageCarousel(pagerViews));
        pagerContainer.addView(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so selecting position 1 of four images shows "2/4".
                pageIndicator.setText(String.format("%s/%s", String.valueOf(position + 1), String.valueOf(images.length)));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        imageCount = images.length;

        // Created on the main thread during onCreate, so work posted to it runs on the thread that
        // may touch the pager.
        Handler handler = new Handler();

        final Runnable updateTask = new Runnable() {
            public void run() {
                // With four images the ticks select pages 0, 1, 2, 3; currentPage then reaches 4,
                // is reset here, and the next tick selects 0 again.
                if (currentPage >= imageCount) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            }
        };

        // Auto-advance the carousel every 3 seconds
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; posting moves the page change onto
                // the main thread.
                handler.post(updateTask);
            }
        }, 3000, 3000);

    }

    /**
     * Builds a plain-text ACTION_SEND intent with subject and body from string resources and shows
     * a chooser, so the user picks the sending app.
     */
    private void shareUrl(View button) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        String aEmailList[] = {""};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lbl_web_share_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.lbl_web_share_text));
        startActivity(Intent.createChooser(emailIntent, App.getAppContext().getString(R.string.title_send_url)));
    }

    private void onScanClick(View button) {
        requestCameraScan();
    }

    /**
     * In the GMS build a scanner opens only if Play services report SUCCESS, otherwise a snackbar
     * is shown on the scan button; other builds open ActHmsQRSingin directly. Both scanners get
     * "scan_qr_web" under "ARG.data" and report back through onActivityResult.
     */
    private void startScanner(int requestCode) {
        if (UtilsStatic.isGmsLibrary()) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int errCode = api.isGooglePlayServicesAvailable(getApplicationContext());
            if (errCode == ConnectionResult.SUCCESS) {
                Intent intent = new Intent(asActBase(), ActBarcodeQRSignin.class);
                intent.putExtra("ARG.data", "scan_qr_web");
                startActivityForResult(intent, requestCode);
            } else
                LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, scanView);
        } else {
            Intent intent = new Intent(asActBase(), ActHmsQRSingin.class);
            intent.putExtra("ARG.data", "scan_qr_web");
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Registered as the cancel callback; it does nothing, so a denied camera permission leaves the
     * screen as it was.
     */
    private static void onPermissionDenied() {
    }

    /**
     * Without camera hardware only a snackbar is shown. Otherwise a new checker is stored in the
     * inherited permissionChecker field with startScanner as its grant callback, and 114 is the
     * request code that onActivityResult later checks.
     */
    private void requestCameraScan() {
        if (UtilsStatic.hasCamera()) {
            permissionChecker = UtilsPermissionChecker.createFor(this);
            permissionChecker.setPermissionCallback(this::startScanner);
            permissionChecker.setPermissionCancel(ActWebPromo::onPermissionDenied);
            String permissions[] = new String[]{Manifest.permission.CAMERA};
            permissionChecker.checkAndRequestPermissions(114, permissions);
        } else
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, scanView);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result carrying data under code 114 is handled; any other result is
        // passed to super alone.
        if (resultCode == RESULT_OK && data != null && requestCode == 114) {
            String scanResult = data.getStringExtra("SCAN_RESULT");
            // Logs only whether text arrived, never the scanned content.
            UtilsLog.logVerbose("GGG", "Scan is >> " + (TextUtils.isEmpty(scanResult) ? "empty" : "received"));
            if (!TextUtils.isEmpty(scanResult)) {
                try {
                    // The scan metric is sent before the auth check; any failure building it is
                    // printed and does not stop the check.
                    JSONObject data1 = new JSONObject();
                    data1.put("type", "QRCodeAuth");
                    JSONObject metricsData = UtilsStatic.buildEventPayload("authQRCodeScan", data1);
                    UtilsHttpHelper.addMetric(TAG, metricsData, new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onSuccess(JSONObject json) {
                        }

                        @Override
                        public void onError(String message) {
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                UtilsHttpHelper.checkQrAuth(TAG, scanResult, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A null reply or a missing or false "status" counts as failure; the
                        // reply's "error" code, or 0 when there is none, goes to dispatchError.
                        if (json == null || !json.optBoolean("status", false)) {
                            int errCode = (json != null ? json.optInt("error", 0) : 0);
                            LibErrors.dispatchError(errCode, null);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        UtilsLog.logError(TAG, message);
                        LibErrors.dispatchErrorMessage(message, null);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_promo);
        toolbar = findViewById(R.id.toolbar_detail);
        // The toolbar is optional in the layout; without it no action bar is set and the up arrow
        // is not shown.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_web));
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        browseView = findViewById(R.id.v_browse);
        browseView.setOnClickListener(this::shareUrl);
        scanView = findViewById(R.id.v_scan);
        scanView.setOnClickListener(this::onScanClick);

        // Page-view metric; both its result and any exception are ignored, so a failure here never
        // blocks the screen.
        try {
            JSONObject data = new JSONObject();
            data.put("type", "screenView");
            JSONObject metricsData = UtilsStatic.buildEventPayload("webPromoPageView", data);
            UtilsHttpHelper.addMetric(TAG, metricsData, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject json) {
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Images passed by the caller take precedence over the defaults.
        images = getIntent().getIntArrayExtra("ARG.data");
        if (images == null)
            images = defaultImages;

        // Other white labels hide the carousel block, but setupPager below still runs, so the
        // pager and timer are created for them as well.
        if (App.getWhiteLabel() != Enums.WhiteLabel.MELLELOR)
            findViewById(R.id.rl_carusel).setVisibility(View.GONE);

        setupPager();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks from posting page changes once the activity is gone; nulling the
        // field makes a repeated call harmless.
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to 0, which falls to the default branch.
        int id = item != null ? item.getItemId() : 0;
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
