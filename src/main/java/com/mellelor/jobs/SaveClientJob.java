/*
 * Sends one client to the server as a create, update or delete, and shows each step in a system
 * notification. The constructor fixes the request body and reserves one notification id. execute
 * picks the operation from the client's id and deleted flag, posts a progress notification under
 * that id, then calls the matching UtilsHttpHelper method. Its callbacks replace the progress
 * notification with a success or failure one under the same id. Success also broadcasts the client
 * to the main app package. Failure stores the client as a local object and links the notification
 * to the offline menu of ActWork.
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
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONObject;

/**
 * Each instance handles one client and one call to execute. The notification id and the shared
 * builder belong to the instance, so calling execute a second time would reuse both.
 */
public class SaveClientJob {

    /**
     * Used as the log tag and also passed as the first argument to every UtilsHttpHelper call in
     * this class.
     */
    public static final String TAG = "SaveClientJob";

    private Context context;
    private CstObjClient client;
    /**
     * Body sent by the create and update calls; the delete call does not take it.
     */
    private JSONObject requestParams;

    /**
     * Shared by the progress and success notifications of one run, so the success post keeps
     * fields set during the progress step, such as the progress category, unless it overrides
     * them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken once per job from nextNotificationId. Every notification this job posts uses this id,
     * so each new post replaces the previous one instead of adding another.
     */
    private int notificationId;

    /**
     * Uses the client's own JSON as the request body.
     */
    public SaveClientJob(Context context, CstObjClient client) {
        this(context, client, client.toJson());
    }

    public SaveClientJob(Context context, CstObjClient client, JSONObject requestParams) {
        this.context = context;
        this.client = client;
        // A null body is replaced with an empty JSONObject, so the HTTP calls never get null from
        // this field.
        this.requestParams = requestParams == null ? new JSONObject() : requestParams;

        // Every builder in this class posts to the channel with this id.
        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Builds a new builder instead of using the shared one, so the indeterminate bar from the
     * progress step is not carried over. Because it posts under the same id, it replaces the
     * progress notification.
     */
    private void notifyCreateFailed() {
        // keep the client locally so it can be sent again from the offline screen
        App.addLocalObject(new CstObjLocal(client));

        // Tapping the notification opens ActWork with ARG.id_menu set to the offline menu item,
        // which is where the locally stored client can be sent again.
        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_fail_create_client);
        // The formatted text with the client name goes to the ticker, while the visible content
        // text is only the bare name.
        String contentText = res.getString(R.string.job_fmt_fail_create_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder notify = new NotificationCompat.Builder(context, "notification_channel_location");
        notify.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notify.build());
    }

    /**
     * Shows an indeterminate bar (max 0, progress 0, indeterminate true) while the create request
     * runs. It must be posted before the request, so that the later success or failure post
     * replaces it.
     */
    private void notifyCreating() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_creating_client);
        String contentText = res.getString(R.string.job_fmt_creating_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the shared builder, so the category set during the progress step is still in place.
     * setProgress(0, 0, false) removes the bar.
     */
    private void notifyCreated() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_created_client);
        String contentText = res.getString(R.string.job_fmt_created_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        // Passes the same id and 5000 ms to cancelDelayed. Only success notices are passed to it;
        // failure notices are not.
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        // Status 2 with action 1 follows a finished create, while update sends action 2 and delete
        // sends action 3. In execute this runs after setId, so the client put into the broadcast
        // already carries the server id.
        broadcastResult(2, 1);
    }

    /**
     * Same steps as notifyCreateFailed but with the delete strings, so a failed delete also stores
     * the client locally and links to the offline menu.
     */
    private void notifyDeleteFailed() {
        // keep the client locally so it can be sent again from the offline screen
        App.addLocalObject(new CstObjLocal(client));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_fail_delete_client);
        String contentText = res.getString(R.string.job_fmt_fail_delete_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder notify = new NotificationCompat.Builder(context, "notification_channel_location");
        notify.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notify.build());
    }

    /**
     * Delete counterpart of notifyCreating: posts an indeterminate progress bar under the job's id
     * before the delete request starts.
     */
    private void notifyDeleting() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_deleting_client);
        String contentText = res.getString(R.string.job_fmt_deleting_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Same steps as notifyCreated, with the delete strings, and broadcasts action 3.
     */
    private void notifyDeleted() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_deleted_client);
        String contentText = res.getString(R.string.job_fmt_deleted_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        broadcastResult(2, 3);
    }

    /**
     * Same steps as notifyCreateFailed but with the update strings, including storing the client
     * locally.
     */
    private void notifyUpdateFailed() {
        // keep the client locally so it can be sent again from the offline screen
        App.addLocalObject(new CstObjLocal(client));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_fail_update_client);
        String contentText = res.getString(R.string.job_fmt_fail_update_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder notify = new NotificationCompat.Builder(context, "notification_channel_location");
        notify.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notify.build());
    }

    /**
     * Update counterpart of notifyCreating, posted before the update request starts.
     */
    private void notifyUpdating() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_updating_client);
        String contentText = res.getString(R.string.job_fmt_updating_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Same steps as notifyCreated, with the update strings, and broadcasts action 2.
     */
    private void notifyUpdated() {
        Resources res = context.getResources();
        String contentTitle = res.getString(R.string.job_updated_client);
        String contentText = res.getString(R.string.job_fmt_updated_client, client.getName());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(client.getName())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_clients)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        broadcastResult(2, 2);
    }

    /**
     * Sends the intent action com.mellelor.jobs, limited by setPackage to the package named in
     * pckg_app_main. key_type is 2 in this job and 7 in the company job. key_object is the client
     * itself, so CstObjClient must fit one of the Intent.putExtra overloads.
     */
    private void broadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        intent.setPackage(App.getAppContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 2);
        intent.putExtra("key_object", client);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

    // no id yet: create; has id and not marked deleted: update; otherwise: delete
    public void execute() {
        // A null or empty id (as tested by TextUtils.isEmpty) means the client was never created
        // on the server, so it is sent as a create.
        if (TextUtils.isEmpty(client.getId())) {
            notifyCreating();
            UtilsHttpHelper.createClient(TAG, requestParams, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String response) {
                    UtilsLog.error(TAG, response);
                    // Logs the raw error text and shows it to the user, then stores the client
                    // locally through notifyCreateFailed.
                    LibErrors.showError(response, null);
                    notifyCreateFailed();
                }

                @Override
                public void onResponse(JSONObject jResponse) {
                    // Success needs a non-null response whose status is true. A missing status
                    // field counts as failure.
                    if (jResponse != null && jResponse.optBoolean("status", false)) {
                        JSONObject jData = jResponse.optJSONObject("data");
                        if (jData != null) {
                            // Stores the server id on the same client object. A missing _id gives
                            // an empty string, and missing data leaves the empty id unchanged, so
                            // either way a later run would create the client again.
                            client.setId(jData.optString("_id", ""));
                        }
                        notifyCreated();
                    } else {
                        // Reports error code 0 when the response is null or has no error field.
                        LibErrors.showErrorCode(jResponse != null ? jResponse.optInt("error", 0) : 0, null);
                        notifyCreateFailed();
                    }
                }
            });

        } else if (!client.isDeleted()) {
            notifyUpdating();
            // Update sends the existing id together with the body.
            UtilsHttpHelper.updateClient(TAG, client.getId(), requestParams, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String response) {
                    UtilsLog.error(TAG, response);
                    LibErrors.showError(response, null);
                    notifyUpdateFailed();
                }

                @Override
                public void onResponse(JSONObject jResponse) {
                    // Same success test as the create branch; nothing from the response data is
                    // read here.
                    if (jResponse != null && jResponse.optBoolean("status", false)) {
                        notifyUpdated();
                    } else {
                        LibErrors.showErrorCode(jResponse != null ? jResponse.optInt("error", 0) : 0, null);
                        notifyUpdateFailed();
                    }
                }
            });

        } else {
            notifyDeleting();
            // Delete sends only the id, without requestParams.
            UtilsHttpHelper.deleteClient(TAG, client.getId(), new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String response) {
                    UtilsLog.error(TAG, response);
                    LibErrors.showError(response, null);
                    notifyDeleteFailed();
                }

                @Override
                public void onResponse(JSONObject jResponse) {
                    // Same success test as the other branches. Either failure route ends in
                    // notifyDeleteFailed, which stores the client locally.
                    if (jResponse != null && jResponse.optBoolean("status", false)) {
                        notifyDeleted();
                    } else {
                        LibErrors.showErrorCode(jResponse != null ? jResponse.optInt("error", 0) : 0, null);
                        notifyDeleteFailed();
                    }
                }
            });
        }
    }

}
