/*
 * Settings screen that lets the user change language, scanner options, notification and overlay
 * permissions, auto search and screen learning. Taps on rows and switches all arrive at onClick,
 * which either flips a switch and writes its boolean to App.getPrefs(), opens a system settings
 * screen, or builds a bottom sheet through showBottomSheet. Rows inside a bottom sheet are routed
 * separately to onBottomSheetItemClick, which can dismiss the sheet, pass a language choice on, or
 * open a further sheet. System settings screens are started with request codes 153 and 154, and
 * onActivityResult reads the permission state again for those codes to refresh the status icons.
 * Whether a permission is shown as a switch or an icon depends on the Android version, and the
 * view fields are filled only in onViewCreated.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActAbout;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The fragment is its own OnClickListener, so every clickable row and switch in its layout is
 * dispatched by view id in onClick.
 */
public class FrgAppSettings extends FrgParent implements View.OnClickListener {

    public static final String logTag = "FrgAppSettings";
    /**
     * View references are set in onViewCreated. notificationSwitch and notificationStatusIcon are
     * alternatives chosen by SDK level, as are supportNotificationSwitch and
     * supportNotificationStatusIcon, so one field of each pair stays null.
     */
    public SwitchCompat notificationSwitch;
    public ImageView notificationStatusIcon;
    public SwitchCompat autoSearchSwitch;
    public SwitchCompat supportNotificationSwitch;
    public ImageView supportNotificationStatusIcon;
    public LinearLayout drawOverContainer;
    public SwitchCompat screenLearningSwitch;

    /**
     * Opens the system notification page for this app, using request code 154 so that
     * onActivityResult refreshes the notification icon on return.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        // From API 26 the platform constants are used; below that the same action is built from
        // literal strings with package name and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", requireContext().getPackageName());
            intent.putExtra("app_uid", requireContext().getApplicationInfo().uid);
        }
        startActivityForResult(intent, 154);
    }

    /**
     * Runs from the sheet's show listener. On large screens the window is narrowed to its content
     * width while keeping full height; otherwise the default dialog layout is kept. The
     * dialogInterface argument is not read.
     */
    private static void adjustSheetWindow(BottomSheetDialog bottomSheetDialog, DialogInterface dialogInterface) {
        if (App.isLargeScreen()) {
            Window window = bottomSheetDialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    public static FrgAppSettings newInstance() {
        return new FrgAppSettings();
    }

    /**
     * Click handler for rows inside any bottom sheet built by showBottomSheet. A null view gives
     * id 0, which matches no case and does nothing.
     */
    private void onBottomSheetItemClick(BottomSheetDialog bottomSheetDialog, View v) {
        int sheetItemId = 0;
        if (v != null) sheetItemId = v.getId();
        switch (sheetItemId) {
            case R.id.ll_bsLangRussion:
            case R.id.ll_bsLangEnglish:
            case R.id.ll_bsLangUkranian:
            case R.id.ll_bsLangAzerbaijan:
            case R.id.ll_bsLangFrench:
            case R.id.ll_bsLangChinese:
            case R.id.ll_bsLangTurkish:
            case R.id.ll_bsLangUzbek:
            case R.id.ll_bsLangKazakh:
                // Language rows close the sheet and pass the tapped row id to the listener, if one
                // is set, so the row id itself identifies the chosen language.
                bottomSheetDialog.dismiss();
                if (null != listener) {
                    listener.onFragmentAction(sheetItemId);
                }
                break;
            case R.id.ll_bsScannerSound:
                // The switch is looked up inside the tapped row, so it must be a child of that row
                // in the layout. setChecked also fires the checked-change listener set in
                // showBottomSheet, so the same value is written to preferences twice.
                SwitchCompat scanSound = v.findViewById(R.id.sw_scaner_sound);
                scanSound.setChecked(!scanSound.isChecked());
                saveScanSoundPref(scanSound, scanSound.isChecked());
                break;
            case R.id.ll_bsScannerRequest:
                SwitchCompat requestQty = v.findViewById(R.id.sw_scaner_request_qty);
                requestQty.setChecked(!requestQty.isChecked());
                saveScanRequestQtyPref(requestQty, requestQty.isChecked());
                break;
            case R.id.ll_bsScannerContinuous:
                SwitchCompat continuous = v.findViewById(R.id.sw_scaner_continuous);
                continuous.setChecked(!continuous.isChecked());
                saveScanContinuousPref(continuous, continuous.isChecked());
                break;
            case R.id.ll_bsScannerLibrary:
                // Closes the scanner sheet and opens the library choice sheet, so only one dialog
                // is on screen.
                bottomSheetDialog.dismiss();
                showBottomSheet(R.id.ll_bs_set_scan_lib);
                break;
            case R.id.tv_GMS:
                // Choosing a library applies it through UtilsStatic and closes the sheet; the
                // check mark shows the choice the next time the sheet is built.
                UtilsStatic.useGmsScanLibrary();
                bottomSheetDialog.dismiss();
                break;
            case R.id.tv_HMS:
                UtilsStatic.useHmsScanLibrary();
                bottomSheetDialog.dismiss();
                break;
        }
    }

    /**
     * Each of the three save helpers writes one boolean key with apply(), so the write is
     * asynchronous. The button argument is not used; it matches the checked-change listener
     * signature.
     */
    private static void saveScanContinuousPref(CompoundButton button, boolean isOn) {
        App.getPrefs().edit().putBoolean("scan_continuous", isOn).apply();
    }

    private static void saveScanSoundPref(CompoundButton button, boolean isOn) {
        App.getPrefs().edit().putBoolean("scan_sound", isOn).apply();
    }

    private static void saveScanRequestQtyPref(CompoundButton button, boolean isOn) {
        App.getPrefs().edit().putBoolean("scan_request_qty", isOn).apply();
    }

    /**
     * Makes the icon visible, then shows a green check when isOn or a red cancel mark otherwise.
     */
    private void updateStatusIcon(ImageView icon, boolean isOn) {
        icon.setVisibility(View.VISIBLE);
        if (isOn) showActiveIcon(icon);
        else showInactiveIcon(icon);
    }

    private void showInactiveIcon(ImageView icon) {
        icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.vector_ic_cancel_black_24dp));
        icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveRed));
    }

    private void showActiveIcon(ImageView activeStatus) {
        activeStatus.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_check_circle_checked_black_24dp));
        activeStatus.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveGreen));
    }

    /**
     * Builds a new dialog on each call. tag selects the layout and which rows get
     * itemClickListener. An unknown tag leaves content null, so nothing is shown. Nothing happens
     * if the fragment has no activity.
     */
    private void showBottomSheet(int tag) {
        Activity activity = getActivity();
        if (null != activity) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
            LayoutInflater inflater = activity.getLayoutInflater();
            View content = null;
            // One listener is shared by all rows and bound to this dialog, so the row handler can
            // dismiss it.
            View.OnClickListener itemClickListener = v -> onBottomSheetItemClick(bottomSheetDialog, v);
            switch (tag) {
                case R.id.ll_bs_set_language:
                    content = inflater.inflate(R.layout.bottom_sheet_set_language, null, false);
                    content.findViewById(R.id.ll_bsLangRussion).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangEnglish).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangUkranian).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangAzerbaijan).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangFrench).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangChinese).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangTurkish).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangUzbek).setOnClickListener(itemClickListener);
                    content.findViewById(R.id.ll_bsLangKazakh).setOnClickListener(itemClickListener);
                    break;
                case R.id.ll_bs_scanner_settings:
                    content = inflater.inflate(R.layout.bottom_sheet_scanner_settings, null, false);
                    // Opening this sheet records in preferences that the scanner settings have
                    // been shown.
                    App.getPrefs().edit().putBoolean("set_scan_settings", true).apply();
                    content.findViewById(R.id.ll_bsScannerSound).setOnClickListener(itemClickListener);
                    SwitchCompat scanSound = content.findViewById(R.id.sw_scaner_sound);
                    // Each switch starts from its stored value, which is on when the key is
                    // absent, then saves on every change.
                    scanSound.setChecked(App.getPrefs().getBoolean("scan_sound", true));
                    scanSound.setOnCheckedChangeListener((button, isOn) -> saveScanSoundPref(button, isOn));
                    content.findViewById(R.id.ll_bsScannerRequest).setOnClickListener(itemClickListener);
                    SwitchCompat scanQty = content.findViewById(R.id.sw_scaner_request_qty);
                    scanQty.setChecked(App.getPrefs().getBoolean("scan_request_qty", true));
                    scanQty.setOnCheckedChangeListener((button, isOn) -> saveScanRequestQtyPref(button, isOn));
                    content.findViewById(R.id.ll_bsScannerContinuous).setOnClickListener(itemClickListener);
                    SwitchCompat scanContinuous = content.findViewById(R.id.sw_scaner_continuous);
                    scanContinuous.setChecked(App.getPrefs().getBoolean("scan_continuous", true));
                    scanContinuous.setOnCheckedChangeListener((button, isOn) -> saveScanContinuousPref(button, isOn));
                    // Choosing a scan library is only offered when Google Play services are available
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) {
                        content.findViewById(R.id.ll_bsScannerLibrary).setVisibility(View.GONE);
                    } else {
                        content.findViewById(R.id.ll_bsScannerLibrary).setOnClickListener(itemClickListener);
                    }
                    break;

                case R.id.ll_bs_set_scan_lib:
                    content = inflater.inflate(R.layout.bottom_sheet_set_scan_lib, null, false);

                    TextView tvGms = content.findViewById(R.id.tv_GMS);
                    tvGms.setOnClickListener(itemClickListener);
                    // The current library gets a check icon at the end of its text. If neither
                    // check returns true, no row is marked.
                    if (UtilsStatic.isGmsLibrary())
                        tvGms.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);

                    TextView tvHms = content.findViewById(R.id.tv_HMS);
                    tvHms.setOnClickListener(itemClickListener);
                    if (UtilsStatic.isHmsLibrary())
                        tvHms.setCompoundDrawablesWithIntrinsicBounds(null, null, UtilsStatic.getPrimaryCheckIcon(), null);
                    break;
            }

            if (null != content) {

                bottomSheetDialog.setContentView(content);
                // The content's parent is the sheet container created by setContentView, so these
                // calls must come after it. The peek height equals the screen height in pixels, so
                // the sheet opens fully expanded instead of half way.
                BottomSheetBehavior.from((View) content.getParent()).setHideable(true);
                BottomSheetBehavior.from((View) content.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
                bottomSheetDialog.setOnShowListener(dialogInterface -> adjustSheetWindow(bottomSheetDialog, dialogInterface));

                // The standard sheet container is made transparent so only the inflated layout's
                // own background is drawn.
                View bottomSheet = bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
                bottomSheetDialog.show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the action bar title. The cast requires the host activity to be an
        // AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) actionBar.setTitle(R.string.mi_app_settings);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_orientation_coordinator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ll_language).setOnClickListener(this);
        drawOverContainer = view.findViewById(R.id.ll_draw_over);
        drawOverContainer.setOnClickListener(this);
        // From API 23 the overlay permission is shown as a status icon from App.canDrawOverlays().
        // On older versions a plain switch is shown instead, and onClick toggles it when no
        // permission screen is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportNotificationStatusIcon = view.findViewById(R.id.iv_support_notif_status);
            updateStatusIcon(supportNotificationStatusIcon, App.canDrawOverlays());
        } else {
            supportNotificationSwitch = view.findViewById(R.id.sw_support_notification);
            supportNotificationSwitch.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.tv_about).setOnClickListener(this);
        view.findViewById(R.id.ll_notification).setOnClickListener(this);
        // From API 33 the notification state is shown as a status icon, otherwise as a switch.
        // Both read App.areNotificationsEnabled().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            initNotifStatusIcon(view);
        } else {
            initNotificationSwitch(view);
        }
        view.findViewById(R.id.ll_auto_search).setOnClickListener(this);
        autoSearchSwitch = view.findViewById(R.id.sw_auto_search);
        // Both switches are on when their key was never saved. They get this fragment as a click
        // listener, not a checked-change listener, so onClick handles their taps.
        autoSearchSwitch.setChecked(App.getPrefs().getBoolean("set_auto_search", true));
        autoSearchSwitch.setOnClickListener(this);
        view.findViewById(R.id.tv_scanner_settings).setOnClickListener(this);

        view.findViewById(R.id.ll_screen_learning).setOnClickListener(this);
        screenLearningSwitch = view.findViewById(R.id.sw_screen_learning);
        screenLearningSwitch.setChecked(App.getPrefs().getBoolean("screen_learning", true));
        screenLearningSwitch.setOnClickListener(this);
    }

    /**
     * Used below API 33. The switch starts from the current notification state, and its taps go to
     * onClick.
     */
    private void initNotificationSwitch(@NonNull View view) {
        notificationSwitch = view.findViewById(R.id.sw_notification);
        notificationSwitch.setVisibility(View.VISIBLE);
        notificationSwitch.setChecked(App.areNotificationsEnabled());
        notificationSwitch.setOnClickListener(this);
    }

    /**
     * Used from API 33 to show the current notification state as an icon instead of a switch.
     */
    private void initNotifStatusIcon(@NonNull View view) {
        notificationStatusIcon = view.findViewById(R.id.iv_notif_status);
        notificationStatusIcon.setVisibility(View.VISIBLE);
        updateStatusIcon(notificationStatusIcon, App.areNotificationsEnabled());
        notificationStatusIcon.setOnClickListener(this);
    }

    /**
     * The result code is only logged. For both request codes the state is queried again from App
     * rather than taken from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UtilsLog.logDebug(logTag, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
        switch (requestCode) {
            case 153:
                // After the overlay screen closes, the new permission state is also stored under
                // draw_over_other_apps.
                App.getPrefs().edit().putBoolean("draw_over_other_apps", App.canDrawOverlays()).apply();
                updateStatusIcon(supportNotificationStatusIcon, App.canDrawOverlays());
                break;
            case 154:
                Log.d(logTag, "onActivityResult: 555 " + resultCode);
                updateStatusIcon(notificationStatusIcon, App.areNotificationsEnabled());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A null view gives id 0 and matches no case.
        int id = 0;
        if (v != null) id = v.getId();
        switch (id) {
            case R.id.ll_language:
                showBottomSheet(R.id.ll_bs_set_language);
                break;
            case R.id.ll_draw_over:
                // While the overlay permission still has to be granted, the system overlay screen
                // for this package opens with request code 153. Otherwise the support switch is
                // toggled and stored.
                if (App.isOverlayPermissionRequired()) startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + App.getAppContext().getPackageName())), 153);
                else {
                    supportNotificationSwitch.setChecked(!supportNotificationSwitch.isChecked());
                    App.getPrefs().edit().putBoolean("show_support_draw_over_notifications", supportNotificationSwitch.isChecked()).apply();
                }
                break;
            case R.id.tv_about:
                Intent intent = new Intent(getContext(), ActAbout.class);
                ContextCompat.startActivity(getActivity(), intent, null);
                break;
            // A tap on a switch has already toggled it; undo that before the shared toggle below
            case R.id.sw_notification:
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
            // Switch taps fall through to here after the undo. If notification permission is
            // required, the system page opens and the switch is left unchanged; otherwise the
            // switch is flipped and saved. Example: the switch is off and the user taps it, so it
            // turns on; the case above turns it off, and here it becomes on and true is saved.
            case R.id.ll_notification:
                if (App.isNotificationPermissionRequired()) openNotificationSettings();
                else {
                    notificationSwitch.setChecked(!notificationSwitch.isChecked());
                    App.getPrefs().edit().putBoolean("ARG.get_notifications", notificationSwitch.isChecked()).apply();
                }
                break;
            case R.id.sw_auto_search:
                // Same undo-then-toggle pattern as notifications: a tap on the switch is reverted
                // here, then the fall-through flips it once and saves it, so row and switch taps
                // behave alike.
                autoSearchSwitch.setChecked(!autoSearchSwitch.isChecked());
            case R.id.ll_auto_search:
                autoSearchSwitch.setChecked(!autoSearchSwitch.isChecked());
                App.getPrefs().edit().putBoolean("set_auto_search", autoSearchSwitch.isChecked()).apply();
                break;
            case R.id.sw_screen_learning:
                screenLearningSwitch.setChecked(!screenLearningSwitch.isChecked());
            case R.id.ll_screen_learning:
                // checked is read after any undo, so it holds the state from before the tap.
                // Turning learning on sets all three list keys to true, and turning it off sets
                // them to false. For example, checked false gives screen_learning true and all
                // three list keys true.
                boolean checked = screenLearningSwitch.isChecked();
                screenLearningSwitch.setChecked(!checked);
                App.getPrefs().edit().putBoolean("screen_learning", screenLearningSwitch.isChecked()).apply();
                if (!checked)
                    App.getPrefs().edit().putBoolean("screen_learning_list_product", true)
                            .putBoolean("screen_learning_list_supplier", true)
                            .putBoolean("screen_learning_list_client", true)
                            .apply();
                else
                    App.getPrefs().edit().putBoolean("screen_learning_list_product", false)
                            .putBoolean("screen_learning_list_supplier", false)
                            .putBoolean("screen_learning_list_client", false)
                            .apply();
                break;
            case R.id.tv_scanner_settings:
                showBottomSheet(R.id.ll_bs_scanner_settings);
                break;
        }
    }
}
