/*
 * Sends one supplier to the server as a create, update or delete request, and shows each stage as
 * a system notification. save picks the operation: an empty id means create; otherwise the
 * supplier's deleted flag chooses delete over update. Each branch first posts an indeterminate
 * progress notice, using the shared builder and notification id. The HTTP callback then either
 * replaces that notice with a low-priority success notice, cancelled after five seconds, and
 * broadcasts the result, or stores the supplier locally and replaces it with an error notice that
 * opens the offline screen. Server error codes and messages also go to LibErrors.
 */
package com.mellelor.jobs;

import android.app.Notification;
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
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONObject;

/**
 * One instance handles a single supplier. Progress, success and failure notices all use the same
 * notificationId, so each one replaces the previous notice instead of adding another.
 */
public class SaveSupplierJob {
    /**
     * Serves both as the log tag and as the first argument to every UtilsHttpHelper call below.
     */
    public static final String TAG = SaveSupplierJob.class.getSimpleName();
    private Context context;
    private CstObjSupplier supplier;
    /**
     * Shared only by the progress and success methods, so a success notice keeps any builder field
     * it does not override, such as CATEGORY_PROGRESS. The failure methods build a fresh builder
     * instead.
     */
    private NotificationCompat.Builder notificationBuilder;
    private int notificationId;
    /**
     * Body sent by the create and update requests; the delete request sends only the id and
     * ignores it.
     */
    private JSONObject requestData;

    public SaveSupplierJob(Context context, CstObjSupplier supplier) {
        // supplier.toJson() is evaluated here, so this constructor needs a non-null supplier.
        this(context, supplier, supplier.toJson());
    }

    public SaveSupplierJob(Context context, CstObjSupplier supplier, JSONObject requestData) {
        this.context = context;
        this.supplier = supplier;
        // A null body is replaced with an empty JSONObject, so create and update always receive a
        // non-null body.
        this.requestData = requestData == null ? new JSONObject() : requestData;
        this.notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        // Taken once per job and reused by every notice this job posts.
        this.notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Stores the supplier as a local object before posting the error notice, so the data is kept
     * even though the server rejected it or could not be reached. No result broadcast is sent on
     * failure.
     */
    private void showCreateFailed() {
        // keep a local copy of the supplier
        App.storeLocalObject(new CstObjLocal(supplier));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        // The create, update and delete failure methods all build an equal intent with request
        // code 0; tapping the notice opens ActWork with ARG.id_menu set to mi_offline.
        PendingIntent pdi = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_fail_create_supplier);
        String text = rsrc.getString(R.string.job_fmt_fail_create_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // A fresh builder carries none of the progress bar or progress category that was set on
        // the shared builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        // The short content text shows only the supplier name; the formatted sentence that
        // includes the name goes into the ticker.
        builder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setTicker(text)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pdi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        // Same id as the progress notice, so the progress notice is replaced. Unlike a success
        // notice, this one is not cancelled on a timer.
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Called before the create request is issued, so the notice is visible while the request is
     * pending.
     */
    private void showCreatingProgress() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_creating_supplier);
        String text = rsrc.getString(R.string.job_fmt_creating_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // The content text says data is being sent, and the title names the operation.
        // setProgress(0, 0, true) sets an indeterminate bar because no byte count is tracked.
        notificationBuilder.setContentTitle(title)
                .setContentText(rsrc.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setTicker(text)
                .setProgress(0, 0, true)                       // indeterminate progress bar
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the builder from showCreatingProgress, so the category and channel carry over. Only
     * the title, text, priority and progress bar change.
     */
    private void showCreated() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_created_supplier);
        String text = rsrc.getString(R.string.job_fmt_created_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setAutoCancel(true)
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(lrgIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setProgress(0, 0, false); // remove progress bar

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        // Removes the success notice after 5000 ms, that is five seconds.
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000L);
        // The success methods pass status 2 with action 1 for create, 2 for update and 3 for
        // delete; no other status value is passed anywhere here.
        broadcastResult(2, 1);
    }

    /**
     * Same flow as showCreateFailed but with the delete failure strings: store locally, then post
     * an error notice that opens the offline screen.
     */
    private void showDeleteFailed() {
        // keep a local copy of the supplier
        App.storeLocalObject(new CstObjLocal(supplier));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pdi = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_fail_delete_supplier);
        String text = rsrc.getString(R.string.job_fmt_fail_delete_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setTicker(text)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pdi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Posted before the delete request, replacing nothing yet; the callback later overwrites it
     * under the same id.
     */
    private void showDeletingProgress() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_deleting_supplier);
        String text = rsrc.getString(R.string.job_fmt_deleting_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(title)
                .setContentText(rsrc.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setTicker(text)
                .setProgress(0, 0, true)                       // indeterminate progress bar
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the builder prepared by showDeletingProgress, removes the bar, cancels the notice
     * after five seconds and broadcasts action 3.
     */
    private void showDeleted() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_deleted_supplier);
        String text = rsrc.getString(R.string.job_fmt_deleted_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setAutoCancel(true)
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(lrgIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setProgress(0, 0, false); // remove progress bar

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000L);
        broadcastResult(2, 3);
    }

    /**
     * Same flow as showCreateFailed but with the update failure strings; the local copy holds the
     * supplier with its existing id.
     */
    private void showUpdateFailed() {
        // keep a local copy of the supplier
        App.storeLocalObject(new CstObjLocal(supplier));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pdi = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_fail_update_supplier);
        String text = rsrc.getString(R.string.job_fmt_fail_update_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setTicker(text)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pdi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Posted before the update request; the callback replaces it under the same id with a success
     * or failure notice.
     */
    private void showUpdatingProgress() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_updating_supplier);
        String text = rsrc.getString(R.string.job_fmt_updating_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(title)
                .setContentText(rsrc.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setTicker(text)
                .setProgress(0, 0, true)                       // indeterminate progress bar
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setLargeIcon(lrgIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the builder prepared by showUpdatingProgress, removes the bar, cancels the notice
     * after five seconds and broadcasts action 2.
     */
    private void showUpdated() {
        Resources rsrc = context.getResources();
        String title = rsrc.getString(R.string.job_updated_supplier);
        String text = rsrc.getString(R.string.job_fmt_updated_supplier, supplier.getName());
        Bitmap lrgIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(title)
                .setContentText(supplier.getName())
                .setAutoCancel(true)
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(lrgIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_suppliers)
                .setProgress(0, 0, false); // remove progress bar
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000L);
        broadcastResult(2, 2);
    }

    /**
     * Sends an intent with the action "com.mellelor.jobs" that carries the supplier, type 7, a
     * status and an action code. After a successful create, the supplier already holds the id set
     * in onSuccess.
     */
    private void broadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        // setPackage limits delivery to the package named by the pckg_app_main resource; that name
        // is read through App.getContext() rather than the job's own context.
        intent.setPackage(App.getContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 7);
        intent.putExtra("key_object", supplier);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

    /**
     * Only delegates to save; no other setup happens before the request.
     */
    public void start() {
        save();
    }

    /**
     * Chooses the operation from the supplier's current state. A supplier with an empty id always
     * goes to create, even if it is flagged deleted.
     */
    public void save() {
        // no id yet: create, otherwise update or delete
        if (TextUtils.isEmpty(supplier.getId())) {
            // The progress notice is posted before the request starts, so a fast callback can
            // replace it immediately.
            showCreatingProgress();
            UtilsHttpHelper.createSupplier(TAG, requestData, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String error) {
                    UtilsLog.logError(TAG, error);
                    LibErrors.dispatchErrorMessage(error, null);
                    showCreateFailed();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // status starts false, so a null response or a missing or non-boolean "status"
                    // field counts as failure.
                    boolean status = false;
                    if (json != null) {
                        status = json.optBoolean("status", false);
                    }
                    if (status) {
                        // For {"status":true,"data":{"_id":"abc"}} the supplier id becomes "abc".
                        // If "data" is missing the id stays empty; if "_id" is missing it is set
                        // to "".
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            supplier.setId(data.optString("_id", ""));
                        }
                        showCreated();
                    } else {
                        // For {"status":false,"error":12}, dispatchError receives 12. A null
                        // response or a missing "error" field gives 0.
                        int errorCode = json != null ? json.optInt("error", 0) : 0;
                        LibErrors.dispatchError(errorCode, null);
                        showCreateFailed();
                    }
                }
            });
        } else {
            // Reached only when the supplier already has a server id; the deleted flag decides
            // between delete and update.
            if (!supplier.isDeleted()) {
                showUpdatingProgress();
                // Update sends the stored id in addition to the request body.
                UtilsHttpHelper.updateSupplier(TAG, supplier.getId(), requestData, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        showUpdateFailed();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // Same status check as in create: anything but an explicit true "status"
                        // is treated as failure.
                        boolean status = false;
                        if (json != null) {
                            status = json.optBoolean("status", false);
                        }
                        if (status) {
                            showUpdated();
                        } else {
                            // With no "error" field the code is 0, and the failure notice is still
                            // shown.
                            int errorCode = json != null ? json.optInt("error", 0) : 0;
                            LibErrors.dispatchError(errorCode, null);
                            showUpdateFailed();
                        }
                    }
                });
            } else {
                // Delete shows its own progress notice before the request, under the same
                // notification id.
                showDeletingProgress();
                // Only the id is sent; requestData is not used on this path.
                UtilsHttpHelper.deleteSupplier(TAG, supplier.getId(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        showDeleteFailed();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // Same status rule as the other two branches: a null response counts as
                        // failure.
                        boolean status = false;
                        if (json != null) {
                            status = json.optBoolean("status", false);
                        }
                        if (status) {
                            showDeleted();
                        } else {
                            // Falls back to 0 like the other branches, then stores the supplier
                            // locally through showDeleteFailed.
                            int errorCode = json != null ? json.optInt("error", 0) : 0;
                            LibErrors.dispatchError(errorCode, null);
                            showDeleteFailed();
                        }
                    }
                });
            }
        }
    }
}
