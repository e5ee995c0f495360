/*
 * Handles the JSON reply to a document status change for FrgDetailDoc. A missing reply, or one
 * whose status is not true, goes to LibErrors with the reply's error code, or 0. Success shows a
 * toast and broadcasts the change to the package named by R.string.pckg_app_main. Transport errors
 * are logged and passed on as a message.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.widget.Toast;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import org.json.JSONObject;

class FrgDetailDocStatusResponse implements UtilsHttpHelper.ResponseJSON {
    final FrgDetailDoc fragment;

    FrgDetailDocStatusResponse(FrgDetailDoc fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject result) {
        int errorCode;
        // optBoolean defaults to false here, so a reply without a status field counts as a
        // failure.
        if (result == null || !result.optBoolean("status", false)) {
            if (result != null) {
                errorCode = result.optInt("error", 0);
            } else {
                errorCode = 0;
            }
            LibErrors.dispatchError(errorCode, null);
        } else {
            try {
                // If showing the toast throws, the error is only printed, so the broadcast below
                // still goes out.
                Toast.makeText(this.fragment.getContext(), R.string.toast_msg_document_status_change_success, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Notify the main app that the document status changed
            Intent intent = new Intent("com.mellelor.utils");
            intent.setPackage(App.getAppContext().getString(R.string.pckg_app_main));
            // The document travels in the shared LibCons.DATA_TRANSFER bundle, not in the intent;
            // the "ARG.contain" extra only flags that it is there.
            LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", this.fragment.mDocument);
            intent.putExtra("ARG.contain", true);
            intent.putExtra("key_type", 3);
            intent.putExtra("key_status", 2);
            intent.putExtra("key_action", 2);
            App.getAppContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onError(String errorHandler) {
        UtilsLog.logError(FrgDetailDoc.LOG_TAG, errorHandler);
        LibErrors.dispatchErrorMessage(errorHandler, null);
    }
}
