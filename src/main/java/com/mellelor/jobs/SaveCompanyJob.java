/*
 * Sends a company update to the server and shows its progress and result in a system notification.
 * It follows the same pattern as the client job, but execute always performs an update, with no
 * create or delete branch. Progress, success and failure posts share one notification id, so each
 * post replaces the previous one. On success it broadcasts the company with key_type 7 and then
 * calls UtilsStatic.onCompanyUpdated. On failure it only posts an error notification.
 */
package com.mellelor.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONObject;

/**
 * Each instance handles one company and one call to execute; the notification id and shared
 * builder belong to it.
 */
public class SaveCompanyJob {

    public static final String TAG = "SaveCompanyJob";

    /**
     * Fields play the same roles as in the client job: body, shared builder for progress and
     * success, and one id per job.
     */
    private Context context;
    private CstObjCompany company;
    private JSONObject requestParams;

    private NotificationCompat.Builder notificationBuilder;
    private int notificationId;

    public SaveCompanyJob(Context context, CstObjCompany company) {
        // Uses the company's own JSON as the request body.
        this(context, company, company.toJson());
    }

    public SaveCompanyJob(Context context, CstObjCompany company, JSONObject requestParams) {
        this.context = context;
        this.company = company;
        // A null body is replaced with an empty JSONObject.
        this.requestParams = requestParams == null ? new JSONObject() : requestParams;

        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Unlike the client job, a failure here stores nothing locally and sets no content intent, so
     * tapping the notice opens nothing.
     */
    private void notifyUpdateFailed() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_fail_update_company);
        String contentText = res.getString(R.string.job_fmt_fail_update_company, company.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder notify = new NotificationCompat.Builder(context, "notification_channel_location");
        notify.setContentTitle(contentTitle)
                .setContentText(company.getName())
                .setTicker(contentText)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_update)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notify.build());
    }

    /**
     * Must be posted before the request so that the success or failure post, which uses the same
     * id, replaces the indeterminate bar.
     */
    private void notifyUpdating() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_updating_company);
        String contentText = res.getString(R.string.job_fmt_updating_company, company.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_update)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the shared builder, clears the bar with setProgress(0, 0, false) and passes the id
     * with 5000 ms to cancelDelayed.
     */
    private void notifyUpdated() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_updated_company);
        String contentText = res.getString(R.string.job_fmt_updated_company, company.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(company.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_update)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        broadcastResult(2, 2);
    }

    /**
     * Same broadcast as in the client job, but with key_type 7 and the company as key_object.
     */
    private void broadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        intent.setPackage(App.getAppContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 7);
        intent.putExtra("key_object", company);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

    public void execute() {
        notifyUpdating();
        // No id is passed, unlike the client update; the request carries only the body.
        UtilsHttpHelper.updateCompany(TAG, requestParams, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String response) {
                UtilsLog.error(TAG, response);
                LibErrors.showError(response, null);
                notifyUpdateFailed();
            }

            @Override
            public void onResponse(JSONObject jResponse) {
                if (jResponse != null && jResponse.optBoolean("status", false)) {
                    notifyUpdated();
                    // Runs after notifyUpdated, so the broadcast has already been sent when
                    // onCompanyUpdated is called.
                    UtilsStatic.onCompanyUpdated();
                } else {
                    // Reports error code 0 when the response is null or has no error field.
                    LibErrors.showErrorCode(jResponse != null ? jResponse.optInt("error", 0) : 0, null);
                    notifyUpdateFailed();
                }
            }
        });
    }

}
