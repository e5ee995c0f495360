/*
 * Runs Android runtime permission requests for an ActBase activity. checkAndRequestPermissions
 * answers at once when everything is granted; otherwise it shows a rationale dialog or asks the
 * system directly. The system's answer reaches the granted or cancelled callback only when the
 * activity passes it to onRequestPermissionsResult. Callbacks must be set on the checker returned
 * by createFor before requesting.
 */
package com.mellelor.utils;

import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBase;

import java.util.ArrayList;

public class UtilsPermissionChecker {

	private static final String logTag = UtilsPermissionChecker.class.getSimpleName();

    private static UtilsPermissionChecker instance;
    private ActBase activity;
    /**
     * Receives the request code once every requested permission is granted, either at once or
     * after the system dialog.
     */
    protected IntrPermissionCallback permissionCallback;
    /**
     * Called when any entry in a system result is denied.
     */
    protected IntrPermissionCancel permissionCancel;

    public interface IntrPermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    public interface IntrPermissionCancel {
        void onPermissionCancelled();
    }

    private UtilsPermissionChecker(ActBase activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new checker bound to the activity and stores it in the static field,
     * replacing the previous one. Callbacks set on an earlier checker do not carry over.
     */
    public static UtilsPermissionChecker createFor(ActBase activity) {
        return instance = new UtilsPermissionChecker(activity);
    }

    /**
     * Maps a permission to its explanation text from resources. The three network permissions
     * share one text and both storage permissions share another. Any other permission yields an
     * empty string.
     */
    private String getPermissionRationale(String permission) {
        String rationale = "";

        switch(permission) {
            case "android.permission.GET_ACCOUNTS":
                rationale = App.getAppResources().getString(R.string.perm_rationale_accounts);
                break;
            case "android.permission.CAMERA":
                rationale = App.getAppResources().getString(R.string.perm_rationale_camera);
                break;
            case "android.permission.READ_PHONE_STATE":
                rationale = App.getAppResources().getString(R.string.perm_rationale_phone_state);
                break;
            case "android.permission.INTERNET":
            case "android.permission.ACCESS_NETWORK_STATE":
            case "android.permission.ACCESS_WIFI_STATE":
                rationale = App.getAppResources().getString(R.string.perm_rationale_internet);
                break;
            case "android.permission.READ_CONTACTS":
                rationale = App.getAppResources().getString(R.string.perm_rationale_read_contacts);
                break;
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                rationale = App.getAppResources().getString(R.string.perm_rationale_read_write_storage);
        }

        return rationale;
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED. The first denied entry calls the cancel callback and
     * returns, so the grant callback runs only when every entry is granted. An empty result array,
     * which Android delivers for an interrupted request, calls neither callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int[] results = grantResults;
        int count = grantResults.length;

        int index;
        for(index = 0; index < count; ++index) {
            if (results[index] == -1) {
                if (this.permissionCancel != null) {
                    this.permissionCancel.onPermissionCancelled();
                }
                return;
            }
        }

        IntrPermissionCallback clb = this.permissionCallback;
        if (clb != null && count > 0) {
            clb.onPermissionGranted(requestCode);
        }

    }

    /**
     * Returns true only when every permission is already granted, after calling the grant callback
     * synchronously. Below API 23 nothing is checked, so the result is always true. Otherwise it
     * returns false, and the outcome arrives later through onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions(final int requestCode, final String[] permissions) {
        boolean isAllAllowed = true;
        ArrayList rationaleList = new ArrayList();
        ArrayList requestList = new ArrayList();
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = permissions;
            int count = permissions.length;

            for(int index = 0; index < count; ++index) {
                String permission = perms[index];
                // 0 is PackageManager.PERMISSION_GRANTED. A missing permission adds a rationale
                // only when the activity reports that one should be shown.
                if (ContextCompat.checkSelfPermission(this.activity, permission) != 0) {
                    Log.v(logTag, "not granded permission>>" + permission);
                    isAllAllowed = false;
                    if (this.activity.shouldShowRequestPermissionRationale(permission)) {
                        rationaleList.add(this.getPermissionRationale(permission));
                    }
                }
            }
        }

        if (isAllAllowed) {
            if (this.permissionCallback != null) {
                this.permissionCallback.onPermissionGranted(requestCode);
            }

            return true;
        } else if (!rationaleList.isEmpty()) {
            StringBuilder rationaleMessage = new StringBuilder();
            rationaleMessage.append((String)rationaleList.get(0));

            for(int i = 1; i < rationaleList.size(); ++i) {
                rationaleMessage.append("\n");
                rationaleMessage.append((String)rationaleList.get(i));
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.requestPermissions(permissions, requestCode);
                }
            };
            (new AlertDialog.Builder(this.activity)).setTitle(App.getAppResources().getString(R.string.perm_title_needed)).setMessage(rationaleMessage).setPositiveButton(R.string.btn_dlg_ok, listener).create().show();
            return false;
        } else {
            // No rationale is due, so the system is asked directly.
            if (Build.VERSION.SDK_INT >= 23) {
                this.activity.requestPermissions(permissions, requestCode);
            }

            return false;
        }
    }

    /**
     * Alias of createFor, so it also replaces the static checker.
     */
    public static UtilsPermissionChecker create(ActBase activity) {
        return createFor(activity);
    }

    public boolean request(int requestCode, String[] permissions) {
        return checkAndRequestPermissions(requestCode, permissions);
    }

    /**
     * setOnGranted, setOnGrantedListener and setPermissionCallback all write the same field, so
     * the last call wins.
     */
    public void setOnGranted(IntrPermissionCallback callback) {
        setPermissionCallback(callback);
    }

    public void setOnGrantedListener(IntrPermissionCallback callback) {
        setPermissionCallback(callback);
    }

    /**
     * All three denial setters write the same field, so the last call wins.
     */
    public void setOnDenied(IntrPermissionCancel cancel) {
        setPermissionCancel(cancel);
    }

    public void setOnDeniedListener(IntrPermissionCancel cancel) {
        setPermissionCancel(cancel);
    }

    public void setPermissionCallback(IntrPermissionCallback callback) {
        this.permissionCallback = callback;
    }

    public void setPermissionCancel(IntrPermissionCancel cancel) {
        this.permissionCancel = cancel;
    }
}
