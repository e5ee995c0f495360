/*
 * Pushes one store's create, update or delete to the server and tracks it with notifications that
 * all use one id. save picks the operation: no id means create, an id on a store not marked
 * deleted means update, and a deleted store is deleted on the server. Each path first shows an
 * indeterminate progress notice on the shared builder. On success that builder is turned into a
 * low-priority finished notice, a cancel after 5000 ms is requested, and a broadcast reports the
 * store and action to the main app package. On any failure the store is saved offline, and an
 * error notice pointing at the offline menu is posted under the same id.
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
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONObject;

public class SaveStoreJob {

    public static final String TAG = "SaveStoreJob";

    private Context context;
    private CstObjStore store;
    /**
     * Body for create and update; the delete call sends only the store id, so this object is not
     * used on that path.
     */
    private JSONObject request;

    /**
     * Shared by the in-progress notice and the finished notice, so each show...ed method must run
     * after its matching show...ing method. The finished notice keeps settings it does not reset,
     * such as the CATEGORY_PROGRESS category.
     */
    private NotificationCompat.Builder builder;
    /**
     * Taken once per job; every notice this job posts, whether progress, result or failure, uses
     * this id.
     */
    private int notificationId;

    public SaveStoreJob(Context context, CstObjStore store) {
        // The request is built from the store's own JSON, so it is whatever toJSON produces before
        // "type" is removed.
        this(context, store, store.toJSON());
    }

    public SaveStoreJob(Context context, CstObjStore store, JSONObject request) {
        this.context = context;
        this.store = store;
        // A null request becomes an empty object, so create and update still send a body.
        if(request == null) { request = new JSONObject(); }
        this.request = request;
        // This removes "type" from the given object itself, so a caller that passed its own
        // JSONObject also loses that key.
        this.request.remove("type");

        this.builder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Used for both a network error and a rejected response on the create path. The store is saved
     * offline first, and then an error notice is built on a fresh builder, so none of the progress
     * settings carry over.
     */
    private void notifyCreateFailed() {
        App.saveOffline(new CstObjLocal(store));

        Intent intent = new Intent(context, ActWork.class);
        // The same offline-menu intent is built by all three failure methods, so every failure
        // notice leads to one screen.
        intent.putExtra("ARG.id_menu", R.id.mi_offline);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                UtilsStatic.pendingIntentFlags()
        );

        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_fail_create_store);
        String msg = resource.getString(R.string.job_fmt_fail_create_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder runningBuilder
                = new NotificationCompat.Builder(context, "notification_channel_location");
        // setAutoCancel removes the notice when tapped, and setOnlyAlertOnce keeps a re-post under
        // this id from alerting again.
        runningBuilder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, runningBuilder.build());
    }

    private void showCreatingNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_creating_store);
        String subtitle = resource.getString(R.string.job_state_sending_data_to_server);
        String msg = resource.getString(R.string.job_fmt_creating_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        // setProgress(0, 0, true) shows an indeterminate bar, since no upload size is tracked.
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    private void showCreatedNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_created_store);
        String msg = resource.getString(R.string.job_fmt_created_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // Only title, text, ticker, priority and icons are reset here. setProgress(0, 0, false)
        // removes the bar left by showCreatingNotification on this shared builder.
        builder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
        // Asks UtilsNotification to cancel this id after 5000 ms, so the finished notice does not
        // stay in the tray.
        UtilsNotification.cancelDelayed(notificationId, 5000L);
        // Status 2 with action 1 reports the finished create; the store sent along already holds
        // the id set from the response.
        broadcastStatus(2, 1);
    }

    /**
     * Same flow as notifyCreateFailed, with delete strings: the store is saved offline, and the
     * error notice opens the offline menu.
     */
    private void notifyDeleteFailed() {
        App.saveOffline(new CstObjLocal(store));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                UtilsStatic.pendingIntentFlags()
        );

        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_fail_delete_store);
        String msg = resource.getString(R.string.job_fmt_fail_delete_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder runningBuilder
                = new NotificationCompat.Builder(context, "notification_channel_location");
        // A new builder again, so the error notice does not inherit the progress bar or category
        // from the deleting notice.
        runningBuilder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, runningBuilder.build());
    }

    private void showDeletingNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_deleting_store);
        String subtitle = resource.getString(R.string.job_state_sending_data_to_server);
        String msg = resource.getString(R.string.job_fmt_deleting_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        // Same setup as the creating notice; only the three strings differ.
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    private void showDeletedNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_deleted_store);
        String msg = resource.getString(R.string.job_fmt_deleted_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        builder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);
        // Action 3 reports the finished delete.
        broadcastStatus(2, 3);
    }

    /**
     * Same flow as the other two failure methods, with update strings.
     */
    private void notifyUpdateFailed() {
        App.saveOffline(new CstObjLocal(store));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                UtilsStatic.pendingIntentFlags()
        );

        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_fail_update_store);
        String msg = resource.getString(R.string.job_fmt_fail_update_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder runningBuilder
                = new NotificationCompat.Builder(context, "notification_channel_location");
        runningBuilder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, runningBuilder.build());
    }

    private void showUpdatingNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_updating_store);
        String subtitle = resource.getString(R.string.job_state_sending_data_to_server);
        String msg = resource.getString(R.string.job_fmt_updating_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        // The indeterminate bar set here is removed by showUpdatedNotification on success, or
        // covered by the error notice posted under the same id on failure.
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    private void showUpdatedNotification() {
        Resources resource = context.getResources();

        String title = resource.getString(R.string.job_updated_store);
        String msg = resource.getString(R.string.job_fmt_updated_store, store.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        builder.setContentTitle(title)
                .setContentText(store.getName())
                .setTicker(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_stores)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);
        // Action 2 reports the finished update.
        broadcastStatus(2, 2);
    }

    // Tells the main app about the finished job; action is 1 create, 2 update, 3 delete
    private void broadcastStatus(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        // setPackage limits delivery to the package named by the pckg_app_main string, so the
        // store object in the extras goes only to that app.
        intent.setPackage(App.getAppContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 6);
        // The store is sent as it is when the broadcast is made, so after a create it carries the
        // id taken from the server response.
        intent.putExtra("key_object", store);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        // Sent through the job's context; the package name above is read through App.getAppContext
        // instead.
        context.sendBroadcast(intent);
    }

    /**
     * Starts exactly one server call and returns at once; success and failure are handled in the
     * callbacks, which run the matching notification method.
     */
    public void save() {
        // The empty-id test comes first, so a store with no id is created even if it is marked
        // deleted.
        if(TextUtils.isEmpty(this.store.getId())) {
            showCreatingNotification();

            UtilsHttpHelper.createStore(
                    TAG,
                    request,
                    new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onErrorResponse(String errMsg) {
                            UtilsLog.logError(TAG, errMsg);
                            LibErrors.handleError(errMsg, null);
                            // A network-level error gets the message-based LibErrors.handleError;
                            // a rejected response below gets handleErrorCode instead, and both end
                            // in notifyCreateFailed.
                            notifyCreateFailed();
                        }

                        @Override
                        public void onResponseJSON(JSONObject jsRsp) {
                            // A null response, a missing "status" or a false "status" all count as
                            // failure.
                            if(jsRsp != null && jsRsp.optBoolean("status", false)) {
                                JSONObject jsData = jsRsp.optJSONObject("data");
                                if (jsData != null) {
                                    // If "data" has no "_id", the id becomes "", so a later save
                                    // would take the create branch again.
                                    store.setId(jsData.optString("_id", ""));
                                }
                                showCreatedNotification();
                            } else {
                                // A null response or a missing "error" field yields code 0.
                                LibErrors.handleErrorCode(jsRsp != null ? jsRsp.optInt("error", 0) : 0, null);
                                notifyCreateFailed();
                            }
                        }
                    }
            );
        } else if(!this.store.isDeleted()) {
            showUpdatingNotification();

            UtilsHttpHelper.updateStore(
                    TAG,
                    store.getId(),
                    request,
                    new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onErrorResponse(String errMsg) {
                            UtilsLog.logError(TAG, errMsg);
                            LibErrors.handleError(errMsg, null);
                            // The store is saved offline even though it already has a server id.
                            notifyUpdateFailed();
                        }

                        @Override
                        public void onResponseJSON(JSONObject jsRsp) {
                            if(jsRsp != null && jsRsp.optBoolean("status", false)) {
                                showUpdatedNotification();
                            } else {
                                // Same null handling as the create path: code 0 when there is no
                                // response or no "error" field.
                                LibErrors.handleErrorCode(jsRsp != null ? jsRsp.optInt("error", 0) : 0, null);
                                notifyUpdateFailed();
                            }
                        }
                    }
            );
        } else {
            // The progress notice is shown before the call, so a fast failure still lands on a
            // notice already posted under this id.
            showDeletingNotification();

            // Only the id is sent; the request object is not passed.
            UtilsHttpHelper.deleteStore(
                    TAG,
                    store.getId(),
                    new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onErrorResponse(String errMsg) {
                            UtilsLog.logError(TAG, errMsg);
                            LibErrors.handleError(errMsg, null);
                            notifyDeleteFailed();
                        }

                        @Override
                        public void onResponseJSON(JSONObject jsRsp) {
                            if(jsRsp != null && jsRsp.optBoolean("status", false)) {
                                // Success reports action 3 through showDeletedNotification; the
                                // store is not changed locally here.
                                showDeletedNotification();
                            } else {
                                LibErrors.handleErrorCode(jsRsp != null ? jsRsp.optInt("error", 0) : 0, null);
                                // A rejected delete saves the store offline and posts the
                                // delete-failure notice, the same as a network error.
                                notifyDeleteFailed();
                            }
                        }
                    }
            );
        }
    }

}
