/*
 * Handles the server's reply to a promo-code check for ActStartAnim: a true "status" confirms the
 * code and closes the dialog, while any failure clears the activity's promoCode and shows an error
 * toast.
 */
package com.mellelor.activity;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.posservice.app.R;

import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONObject;

class ActStartAnimClosure7 implements UtilsHttpHelper.ResponseJSON {
    final ActStartAnim activity;
    final AlertDialog dialog;

    ActStartAnimClosure7(ActStartAnim activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onError(String message) {
        this.activity.promoCode = "";
        Toast.makeText(this.activity, R.string.toast_promocode_check_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (object != null && object.optBoolean("status", false)) {
            Toast.makeText(this.activity, R.string.toast_promocode_success, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } else {
            this.activity.promoCode = "";
            // A null reply or one without "error" counts as 400; only 404 gets the specific
            // promo-code message, and every other code gets the general check error.
            int code = object != null ? object.optInt("error", 400) : 400;
            if (code == 404) {
                Toast.makeText(this.activity, R.string.toast_promocode_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.activity, R.string.toast_promocode_check_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
