/*
 * Shows an alert dialog, in an activity without a title bar, chosen by an integer type read from
 * saved state or from the ARG.type intent extra. Types 5000 and 5001 offer the billing page after
 * a payment error, 5002 shows a trial-end view with a billing button, and 10000 shows a blocked
 * message with an optional route into chat; other values get a bare dialog. Every button, cancel
 * and dismiss path ends in finish(), so the activity closes together with its dialog, and a type
 * of 0 finishes right after showing.
 */
package com.mellelor.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.BubbleService;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import io.jaldafen.android.core.main.cqb;

public class ActAlertDialog extends AppCompatActivity {

    /**
     * 0 is the value when no type was passed, and it makes onCreate finish immediately.
     */
    private int dialogType = 0;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_alert_custom);

        Bundle args = savedInstanceState;
        if (args == null)
            args = getIntent().getExtras();

        if (args != null) {
            dialogType = args.getInt("ARG.type");
        }
        UtilsLog.logVerbose("WWW", "ALERT DIALOG -> ");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (dialogType) {
            case 5002:
                builder.setTitle(R.string.er_title);

                LayoutInflater inflater = getLayoutInflater();
                @SuppressLint("InflateParams")
                View view = inflater.inflate(R.layout.dlg_trial_end, null, false);
                // The billing button inside the custom view opens the billing URL and closes the
                // activity, while the Cancel button only closes it.
                view.findViewById(R.id.btn_selectTariff).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UtilsStatic.openUrl(ActAlertDialog.this, UtilsHttpHelper.getBillingUrl());
                        finish();
                    }
                });
                builder.setView(view);
                builder.setNegativeButton(R.string.lbl_cancel, (dialog, which) -> onTrialCancelled(dialog, which));
                break;
            case 10000:
                builder.setTitle(R.string.er_title);
                builder.setMessage(R.string.msg_blocked_error);
                // The Yes and No buttons are added only when cqb.isInit() returns true; otherwise
                // the dialog can only be cancelled or dismissed.
                if (cqb.isInit() || cqb.isInit()) {
                    builder.setPositiveButton(R.string.btn_dlg_yes, (dialog, which) -> openChatAfterBlock(dialog, which));
                    builder.setNegativeButton(R.string.lbl_no, (dialog, which) -> onBlockedCancelled(dialog, which));
                }
                break;
            case 5000:
            case 5001:
                builder.setTitle(R.string.er_payment);
                builder.setMessage(R.string.msg_payment_error);
                builder.setPositiveButton(R.string.btn_dlg_yes, (dialog, which) -> openTariffs(dialog, which));
                builder.setNegativeButton(R.string.lbl_no, (dialog, which) -> cancelDialog(dialog, which));
                break;
            default:
                break;
        }

        builder.setOnCancelListener(dialog -> onCancelled(dialog));
        builder.setOnDismissListener(dialog -> onDismissed(dialog));

        builder.show();

        if (dialogType == 0) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so recreation shows the same dialog.
        outState.putInt("ARG.type", dialogType);
    }

    private void onCancelled(DialogInterface dialog) {
        finish();
    }

    private void onDismissed(DialogInterface dialog) {
        finish();
    }

    private void onBlockedCancelled(DialogInterface dialog, int which) {
        finish();
    }

    private void openChatAfterBlock(DialogInterface dialog, int which) {

        // Chat is opened only if a last_valid_login preference exists. In that case the bubble
        // service is stopped and cq_chat_open is set to true before navigating. The activity
        // finishes either way.
        if (App.getPreferences().contains("last_valid_login")) {
            stopService(new Intent(ActAlertDialog.this, BubbleService.class));
            App.getPreferences().edit().putBoolean("cq_chat_open", true).apply();
            App.getChat().goToChat(ActAlertDialog.this);
        }
        finish();
    }

    private void onTrialCancelled(DialogInterface dialog, int which) {
        finish();
    }

    private void cancelDialog(DialogInterface dialog, int which) {
        finish();
    }

    private void openTariffs(DialogInterface dialog, int which) {
        UtilsStatic.openUrl(ActAlertDialog.this, UtilsHttpHelper.getBillingUrl());
        finish();
    }
}
