/*
 * Sends one register to the server as a create, update or delete, chosen in save() from its id and
 * deleted flag, and reports each stage in one notification slot. The create and update requests
 * send extraData, which by default is register.toJson() taken in the constructor. Success replaces
 * the progress notice with a completion notice that cancels itself, and broadcasts the register to
 * the main app package. Failure posts an error notice that reopens ActRegister with the register.
 * A successful save completes at once, with no follow-up request.
 */
package com.mellelor.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActRegister;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Each instance handles one register. notificationId and the shared builder are fixed in the
 * constructor, so all of this job's notices replace each other.
 */
public class SaveRegisterJob {
    public static final String TAG = SaveRegisterJob.class.getSimpleName();

    private Context context;
    private CstObjRegister register;
    /**
     * Request body for addRegister and updateRegister. The delete request does not use it.
     */
    private JSONObject extraData;
    /**
     * Shared by the progress and completion notices, so progress-stage settings such as the
     * category remain unless the completion stage overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private int notificationId;
    /**
     * Small icon for every notice of this job, set once in the constructor.
     */
    private int smallIconRes;

    public SaveRegisterJob(Context context, CstObjRegister register) {
        // Uses register.toJson(), computed here, as the request body.
        this(context, register, register.toJson());
    }

    public SaveRegisterJob(Context context, CstObjRegister register, JSONObject extraData) {
        this.context = context;
        this.register = register;
        // A null extraData becomes an empty object, so create and update never pass a null body.
        this.extraData = extraData == null ? new JSONObject() : extraData;
        this.notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        // One id per job, so progress, completion and failure notices replace one another.
        this.notificationId = UtilsNotification.nextNotificationId();
        this.smallIconRes = R.mipmap.notify_small_icon_clients;
    }

    /**
     * Handles a failed create. The error notice's tap opens ActRegister with this register in
     * ARG.data. Unlike the order job, the register is not stored locally.
     */
    private void showCreateFailure() {
        final Resources res = this.context.getResources();

        Intent intent = new Intent(context, ActRegister.class);
        intent.putExtra("ARG.data", register);
        // PendingIntent matching ignores extras, so the random action makes each intent distinct.
        // With request code 0 shared by every call, each failure notice still carries its own
        // register rather than an earlier one.
        intent.setAction(UUID.randomUUID().toString());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final String subTitle = res.getString(R.string.job_fail_create_register);
        final String title = res.getString(R.string.job_fmt_fail_create_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder.setContentTitle(subTitle)
                .setContentText(register.getName())
                .setTicker(title)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Indeterminate progress notice at high priority on the shared builder. The ticker names the
     * register, and the text says data is being sent.
     */
    private void showCreatingNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_creating_register);
        final String contentText = res.getString(R.string.job_fmt_creating_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(res.getString(R.string.job_state_sending_data_to_server)).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_PROGRESS).setTicker(contentText).setProgress(0, 0, true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(smallIconRes).setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Completion of a create. It drops the progress bar, posts at minimum priority, cancels after
     * 5000 ms and broadcasts action 1. The id from the create response is already on the register
     * when it is broadcast.
     */
    private void showCreatedNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_created_register);
        final String contentText = res.getString(R.string.job_fmt_created_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(register.getName()).setTicker(contentText).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MIN).setLargeIcon(largeIcon).setSmallIcon(smallIconRes).setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastResult(2, 1);
    }

    /**
     * Same flow as showCreateFailure with the delete strings, again opening ActRegister with the
     * register.
     */
    private void showDeleteFailure() {
        final Resources res = this.context.getResources();

        Intent intent = new Intent(context, ActRegister.class);
        intent.putExtra("ARG.data", register);
        intent.setAction(UUID.randomUUID().toString());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final String subTitle = res.getString(R.string.job_fail_delete_register);
        final String title = res.getString(R.string.job_fmt_fail_delete_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder.setContentTitle(subTitle)
                .setContentText(register.getName())
                .setTicker(title)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for a delete, built like the create and update ones.
     */
    private void showDeletingNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_deleting_register);
        final String contentText = res.getString(R.string.job_fmt_deleting_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(res.getString(R.string.job_state_sending_data_to_server)).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_PROGRESS).setTicker(contentText).setProgress(0, 0, true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(smallIconRes).setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Completion of a delete: broadcasts action 3 after scheduling the cancel.
     */
    private void showDeletedNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_deleted_register);
        final String contentText = res.getString(R.string.job_fmt_deleted_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(register.getName()).setTicker(contentText).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MIN).setLargeIcon(largeIcon).setSmallIcon(smallIconRes).setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastResult(2, 3);
    }

    /**
     * Same flow as showCreateFailure with the update strings.
     */
    private void showUpdateFailure() {
        final Resources res = context.getResources();

        Intent intent = new Intent(context, ActRegister.class);
        intent.putExtra("ARG.data", register);
        intent.setAction(UUID.randomUUID().toString());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final String subTitle = res.getString(R.string.job_fail_update_register);
        final String title = res.getString(R.string.job_fmt_fail_update_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder.setContentTitle(subTitle)
                .setContentText(register.getName())
                .setTicker(title)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for an update on the shared builder.
     */
    private void showUpdatingNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_updating_register);
        final String contentText = res.getString(R.string.job_fmt_updating_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(res.getString(R.string.job_state_sending_data_to_server)).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_PROGRESS).setTicker(contentText).setProgress(0, 0, true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(smallIconRes).setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Completion of an update: broadcasts action 2, and the register keeps its existing id.
     */
    private void showUpdatedNotification() {
        final Resources res = context.getResources();
        final String contentTitle = res.getString(R.string.job_updated_register);
        final String contentText = res.getString(R.string.job_fmt_updated_register, register.getName());
        final Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle).setContentText(register.getName()).setTicker(contentText).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MIN).setLargeIcon(largeIcon).setSmallIcon(smallIconRes).setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastResult(2, 2);
    }

    /**
     * Broadcasts with action com.mellelor.jobs to the package named in pckg_app_main. key_type 12
     * marks a register payload here, while the order job uses 4. Status and action are passed
     * through unchanged.
     */
    private void broadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        intent.setPackage(App.getInstance().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 12);
        intent.putExtra("key_object", register);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

    /**
     * Branches on the register's state: an empty id means a create, an id with isDeleted() false
     * means an update, and otherwise a delete. Each branch posts its progress notice before the
     * request so the callbacks can replace it.
     */
    public void save() {
        // TextUtils.isEmpty treats a null id like an empty one, so both start a create.
        if (TextUtils.isEmpty(register.getId())) {
            showCreatingNotification();

            UtilsHttpHelper.addRegister(TAG, extraData, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String errorMsg) {
                    UtilsLog.logError(TAG, errorMsg);
                    LibErrors.dispatchErrorMessage(errorMsg, null);
                    showCreateFailure();
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    if (jo != null && jo.optBoolean("status", false)) {
                        // In the create response, data is a single object, not an array. Its _id,
                        // or an empty string if the field is missing, becomes the register's id
                        // before the completion broadcast. If data itself is absent, the id is
                        // left empty.
                        JSONObject jData = jo.optJSONObject("data");
                        if( jData != null ){
                            register.setId(jData.optString("_id", ""));
                        }
                        showCreatedNotification();

                    } else {
                        // The error number falls back to 0 when the body is null or has no error
                        // field, and a missing status counts as failure.
                        int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                        LibErrors.dispatchError(errorNumber, null);
                        showCreateFailure();
                    }
                }
            });
        } else if (!register.isDeleted()) {
            showUpdatingNotification();

            UtilsHttpHelper.updateRegister(TAG, register.getId(), extraData, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String errorMsg) {
                    UtilsLog.logError(TAG, errorMsg);
                    LibErrors.dispatchErrorMessage(errorMsg, null);
                    showUpdateFailure();
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    // Only status is read from the update response. Nothing from its body is
                    // applied to the register.
                    if (jo != null && jo.optBoolean("status", false)) {
                        showUpdatedNotification();
                    } else {
                        int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                        LibErrors.dispatchError(errorNumber, null);
                        showUpdateFailure();
                    }
                }
            });
        } else {
            showDeletingNotification();

            // A delete sends only the register id; extraData is not used.
            UtilsHttpHelper.deleteRegister(TAG, register.getId(), new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String errorMsg) {
                    UtilsLog.logError(TAG, errorMsg);
                    LibErrors.dispatchErrorMessage(errorMsg, null);
                    showDeleteFailure();
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    if (jo != null && jo.optBoolean("status", false)) {
                        showDeletedNotification();
                    } else {
                        int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                        LibErrors.dispatchError(errorNumber, null);
                        showDeleteFailure();
                    }
                }
            });
        }
    }
}
