/*
 * Sends one money order to the server as a create, update or delete, chosen in save() from the
 * order's id and deleted flag, and shows each stage in one notification slot. A progress
 * notification goes up first through the shared builder. The HTTP callback then replaces it with a
 * completion notice that clears itself after five seconds, or with an error notice that also files
 * the order as a local object. After a successful create or update of an order whose kind is not
 * MOVE, handleStatusCode(101) checks the order's source and may call verifyOrder before
 * completing. Each completion broadcasts the order to the main app package.
 */
package com.mellelor.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one order. The notification id and builder are fixed in the constructor,
 * so every notification this job posts replaces the one before it.
 */
public class SaveOrderJob {
    public static final String TAG = SaveOrderJob.class.getSimpleName();

    private Context context;
    private CstObjOrder order;
    private JSONObject extraData;
    /**
     * Reused by the progress and completion notifications. Anything set in the progress stage,
     * such as the PROGRESS category, stays on the completion notification unless that stage
     * overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken once from UtilsNotification.nextNotificationId(). Progress, completion and failure
     * notifications all post under it, so the user sees one entry per job.
     */
    private int notificationId;
    /**
     * Filled only from the first data element of a non-MOVE create response. It stays empty for
     * MOVE orders and when the response has no data, and showCreatedNotification copies it into
     * the order only when it is non-empty.
     */
    private String serverId = "";

    /**
     * Delegates with an empty JSONObject as the extra data.
     */
    public SaveOrderJob(Context context, CstObjOrder order) {
        this(context, order, new JSONObject());
    }

    public SaveOrderJob(Context context, CstObjOrder order, JSONObject extraData) {
        this.context = context;
        this.order = order;
        this.extraData = extraData;

        // Every notification of this job uses this channel id, including the failure notices,
        // which build their own builder on the same channel.
        this.notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        this.notificationId = UtilsNotification.nextNotificationId();

    }

    /**
     * Handles any failed create. It keeps the order in App as a CstObjLocal and posts an error
     * notice whose tap opens ActWork on the mi_offline menu item. A fresh builder is used so the
     * progress bar and category of the shared builder do not carry over, but it posts under
     * notificationId and so replaces the progress notice.
     */
    private void showCreateFailure() {
        App.addLocalObject(new CstObjLocal(this.order));

        Intent intent = new Intent( this.context, ActWork.class );
        intent.putExtra("ARG.id_menu", R.id.mi_offline );
        // Request code 0 with the same target, extra and no action on every call, so the failure
        // notices of this class share one PendingIntent identity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = this.context.getResources();
        String subTitle = res.getString(R.string.job_fail_create_order);
        String title = res.getString(R.string.job_fmt_fail_create_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "notification_channel_location");
        // The error notice has maximum priority, is cancelled when tapped, and alerts only once if
        // posted again under the same id.
        builder.setContentTitle(subTitle)
                .setContentText(order.getTitle())
                .setTicker(title)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX )
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Turns the shared builder into an indeterminate progress notification (setProgress(0, 0,
     * true)) at high priority. The ticker names the order title, and the text says that data is
     * being sent.
     */
    private void showCreatingNotification() {
        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_creating_order);
        String contentText = res.getString(R.string.job_fmt_creating_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());
    }

    /**
     * Completion of a create. setProgress(0, 0, false) removes the bar, priority drops to minimum,
     * and the notice is cancelled 5000 ms after it is posted.
     */
    private void showCreatedNotification() {
        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_created_order);
        String contentText = res.getString(R.string.job_fmt_created_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(order.getTitle())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        // The order gets an id only if a create response supplied one. For MOVE orders serverId is
        // empty, so the order's id is left as it was.
        if( !this.serverId.isEmpty() ){
            order.setId(this.serverId);
        }

        // Always status 2. The action is 4 for a MOVE order and 1 for any other kind, so a created
        // non-MOVE order broadcasts action 1.
        this.broadcastResult(2, order.getOrderType().getKind() == Enums.Order.MOVE ? 4 : 1);

    }

    /**
     * Same flow as showCreateFailure but with the delete strings. The order that could not be
     * deleted is still filed as a local object, with its deleted flag as it stands.
     */
    private void showDeleteFailure() {
        App.addLocalObject(new CstObjLocal(this.order));

        Intent intent = new Intent( this.context, ActWork.class );
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = this.context.getResources();
        String subTitle = res.getString(R.string.job_fail_delete_order);
        String title = res.getString(R.string.job_fmt_fail_delete_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "notification_channel_location");
        builder.setContentTitle(subTitle)
                .setContentText(order.getTitle())
                .setTicker(title)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX )
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for a delete, built on the shared builder in the same way as the create and
     * update notices.
     */
    private void showDeletingNotification() {

        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_deleting_order);
        String contentText = res.getString(R.string.job_fmt_deleting_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());

    }

    /**
     * Completion of a delete. It broadcasts action 3 whatever the order kind is, and sets no id.
     */
    private void showDeletedNotification() {

        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_deleted_order);
        String contentText = res.getString(R.string.job_fmt_deleted_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(order.getTitle())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        this.broadcastResult(2, 3);

    }

    /**
     * Same flow as showCreateFailure with the update strings: the order is filed locally and the
     * notice opens the offline menu.
     */
    private void showUpdateFailure() {
        App.addLocalObject(new CstObjLocal(this.order));

        Intent intent = new Intent( this.context, ActWork.class );
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = this.context.getResources();
        String subTitle = res.getString(R.string.job_fail_update_order);
        String title = res.getString(R.string.job_fmt_fail_update_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "notification_channel_location");
        builder.setContentTitle(subTitle)
                .setContentText(order.getTitle())
                .setTicker(title)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX )
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for an update on the shared builder.
     */
    private void showUpdatingNotification() {

        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_updating_order);
        String contentText = res.getString(R.string.job_fmt_updating_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(contentText)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());

    }

    /**
     * Completion of an update. The order already has its id, so only the notice and broadcast
     * action 2 happen here.
     */
    private void showUpdatedNotification() {

        Resources res = this.context.getResources();
        String contentTitle = res.getString(R.string.job_updated_order);
        String contentText = res.getString(R.string.job_fmt_updated_order, order.getTitle() );
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(this.context, R.mipmap.notify_large_icon));

        this.notificationBuilder.setContentTitle(contentTitle)
                .setContentText(order.getTitle())
                .setTicker(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, this.notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        this.broadcastResult(2, 2);

    }

    /**
     * Picks the operation from the order's state. An empty id means a create, a non-empty id with
     * isDeleted() false means an update, and anything else means a delete. Each branch posts its
     * progress notice before the request, so every callback has a notice to replace. Results
     * arrive only through the ResponseJSON callbacks.
     */
    public void save() {
        if (this.order.getId().isEmpty()) {

            this.showCreatingNotification();
            // MOVE orders are sent as an array of entries and complete directly on success,
            // skipping handleStatusCode and its source check. Every other kind is sent as a single
            // object.
            if (this.order.getOrderType().getKind() == Enums.Order.MOVE) {

                final JSONArray jsonOrder = this.order.toJsonEntries();

                UtilsLog.logDebug(TAG, "Order IS>>" + jsonOrder);

                // A null array from toJsonEntries counts as a failed create, and no request is
                // made.
                if (jsonOrder != null) {
                    UtilsHttpHelper.createMoneyOrderFromString(TAG,
                            jsonOrder.toString(),
                            new UtilsHttpHelper.ResponseJSON() {

                                @Override
                                public void onError(String errorMsg) {
                                    UtilsLog.logError(TAG, errorMsg);
                                    LibErrors.dispatchErrorMessage(errorMsg, null);
                                    showCreateFailure();
                                }

                                @Override
                                public void onSuccess(JSONObject jo) {
                                    Log.v(TAG, "ORDER IS onResponseJSON>>" + jo);
                                    // Success needs a non-null body with status true. A missing or
                                    // false status counts as failure, and the error number falls
                                    // back to 0 when the body is null or has no error field.
                                    if (jo != null && jo.optBoolean("status", false)) {
                                        showCreatedNotification();
                                        finish();
                                    } else {
                                        int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                                        LibErrors.dispatchError(errorNumber, null);
                                        showCreateFailure();
                                    }
                                }

                            });
                } else {
                    this.showCreateFailure();
                }

            } else {

                final JSONObject jsonOrder = this.order.toJson();

                UtilsLog.logDebug(this.TAG, "Order IS>>" + jsonOrder);

                if (jsonOrder != null) {
                    UtilsHttpHelper.createMoneyOrder(this.TAG,
                            jsonOrder,
                            new UtilsHttpHelper.ResponseJSON() {

                                @Override
                                public void onError(String errorMsg) {
                                    UtilsLog.logError(TAG, errorMsg);
                                    LibErrors.dispatchErrorMessage(errorMsg, null);
                                    showCreateFailure();
                                }

                                @Override
                                public void onSuccess(JSONObject jo) {
                                    Log.v(TAG, "ORDER IS onResponseJSON>>" + jo);
                                    if (jo != null && jo.optBoolean("status", false)) {
                                        // The new server id and number are read from the first
                                        // element of the data array. If data or that element is
                                        // missing, serverId stays empty and the order keeps its
                                        // empty id.
                                        final JSONArray ja = jo.optJSONArray("data");
                                        if (ja != null) {
                                            final JSONObject j = ja.optJSONObject(0);
                                            if (j != null) {
                                                serverId = j.optString("_id", "");
                                                // order.setNumber is called only while getNumber2()
                                                // returns an empty string. Otherwise the server's
                                                // number is ignored.
                                                if (order.getNumber2().isEmpty()) {
                                                    order.setNumber(j.optString("number", ""));
                                                }
                                            }
                                        }
                                        // Completion is handed to handleStatusCode, which may
                                        // first send an unknown order source to the server.
                                        handleStatusCode(101);
                                    } else {
                                        int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                                        LibErrors.dispatchError(errorNumber, null);
                                        showCreateFailure();
                                    }
                                }

                            });
                } else {
                    this.showCreateFailure();
                }

            }
        } else if (!order.isDeleted()) {

            // Update branch: the order has an id and is not flagged deleted.
            this.showUpdatingNotification();

            final JSONObject jsonOrder = this.order.toJson();

            // A null JSON form counts as a failed update, and no request is sent.
            if (jsonOrder != null) {
                UtilsHttpHelper.updateMoneyOrder(this.TAG,
                        this.order.getId(),
                        jsonOrder,
                        new UtilsHttpHelper.ResponseJSON() {

                            @Override
                            public void onError(String errorMsg) {
                                UtilsLog.logError(SaveOrderJob.TAG, errorMsg);
                                LibErrors.dispatchErrorMessage(errorMsg, null);
                                showUpdateFailure();
                            }

                            @Override
                            public void onSuccess(JSONObject jo) {
                                if (jo != null && jo.optBoolean("status", false)) {
                                    // Only status is read from the update response. The body's
                                    // data is not applied to the order.
                                    handleStatusCode(101);

                                } else {
                                    int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                                    LibErrors.dispatchError(errorNumber, null);
                                    showUpdateFailure();
                                }
                            }

                        }
                );
            } else {
                this.showUpdateFailure();
            }

        } else {

            // A delete needs only the id, so there is no JSON body and no null check before the
            // request.
            this.showDeletingNotification();

            UtilsHttpHelper.deleteMoneyOrder(this.TAG,
                    this.order.getId(),
                    new UtilsHttpHelper.ResponseJSON() {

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
                                showDeleteFailure();
                                int errorNumber = jo != null ? jo.optInt("error", 0) : 0;
                                LibErrors.dispatchError(errorNumber, null);
                            }
                        }

                    });
        }
    }


    // 101: the order was saved on the server, 102: the order source request has been answered
    public void handleStatusCode(int statusCode) {

        // Codes other than 101 and 102 do nothing. For 101, a source number of 999 or less
        // completes at once. A larger number completes at once only if App.getOrderSources() holds
        // a source with the same number; otherwise verifyOrder runs first. For example, source 42
        // finishes directly, a listed 1500 finishes after the scan, and an unlisted 1500 triggers
        // verifyOrder.
        if (statusCode == 101) {

            if (order.getSource().getNumber() > 999) {

                for (TypeOrderSource os : App.getOrderSources()) {
                    if (os.getNumber() == order.getSource().getNumber()) {
                        // The id test picks create or update. A new order's id is still empty here
                        // because serverId is copied into it only inside showCreatedNotification.
                        if (order.getId().isEmpty()) {
                            showCreatedNotification();
                        } else {
                            showUpdatedNotification();
                        }
                        finish();
                        // Returning ends the scan at the first match, so verifyOrder is skipped
                        // once the job has completed.
                        return;
                    }
                }

                this.verifyOrder();
            } else {
                if (order.getId().isEmpty()) {
                    showCreatedNotification();
                } else {
                    showUpdatedNotification();
                }
                finish();
            }

        } else if (statusCode == 102) {
            // Code 102 only reloads the source list and posts no notification. verifyOrder posts
            // the completion itself.
            UtilsStatic.loadSourcesList();
        }
    }

    /**
     * Sends the order's source to the server as id, type and title, then completes the job whether
     * that request fails or succeeds. On success, the source list is reloaded through
     * handleStatusCode(102) before the completion notice.
     */
    private void verifyOrder() {
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put("id", order.getSource().getNumber());
            // Any kind other than DEBIT is reported as credit.
            jsonInfo.put("type", order.getOrderType().getKind() == Enums.Order.DEBIT ? "debit" : "credit");
            jsonInfo.put("title", order.getSource().getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsHttpHelper.getSourcesWithBody(TAG, jsonInfo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMsg) {
                UtilsLog.logError(TAG, errorMsg);
                LibErrors.dispatchErrorMessage(errorMsg, null);

                // A failed source request still reports the order as created or updated, because
                // the order itself was already saved.
                if (order.getId().isEmpty()) {
                    showCreatedNotification();
                } else {
                    showUpdatedNotification();
                }
                finish();
            }

            @Override
            public void onSuccess(JSONObject jo) {
                handleStatusCode(102);
                if (order.getId().isEmpty()) {
                    showCreatedNotification();
                } else {
                    showUpdatedNotification();
                }
                finish();
            }
        });

    }

    private void finish() {

    }

    /**
     * Broadcasts the outcome with action com.mellelor.jobs, limited by setPackage to the package
     * named in pckg_app_main. key_type is 4 for orders (the register job sends 12), and key_object
     * carries the order with any new server id already applied.
     */
    private void broadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        intent.setPackage(App.getInstance().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 4);
        intent.putExtra("key_object", order);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

}
