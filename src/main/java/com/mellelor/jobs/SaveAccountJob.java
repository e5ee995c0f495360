/*
 * Pushes one account to the server, choosing create, update or delete from its state, and reports
 * each stage through a single notification. sync picks the branch: an empty id means create,
 * otherwise a non-deleted account is updated and a deleted one is removed. Each branch first posts
 * an indeterminate progress notification from the shared builder, then on success swaps in a
 * finished notification that is cancelled after five seconds, broadcasts the outcome and sends the
 * balance change as a money order. On any failure a CstObjLocal copy of the account is stored
 * through App.saveLocal and an error notification that opens ActWork replaces the progress one
 * under the same id.
 */
package com.mellelor.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAccountJob {

    /**
     * Used both as the log tag and as the tag handed to the UtilsHttpHelper store requests.
     */
    public static final String TAG = SaveAccountJob.class.getSimpleName();
    private Context context;
    private CstObjAccount account;
    /**
     * Balance before the edit; update and delete send the balance minus this value as the money
     * order amount, while create ignores it.
     */
    private double previousSum;
    /**
     * Shared by the progress and success stages so the success post rewrites the same
     * notification; failure paths build a fresh builder instead.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One id per job, so progress, success and failure notifications all replace one another
     * rather than stacking.
     */
    private int notificationId;
    /**
     * Request body for create and update; the update branch removes its "type" key in place.
     */
    private JSONObject requestParams;

    /**
     * Uses the account's own JSON as the request body, so account must not be null here.
     */
    public SaveAccountJob(final Context context, final CstObjAccount account, final double previousSum) {
        this(context, account, previousSum, account.toJson());
    }

    public SaveAccountJob(final Context context, final CstObjAccount account, final double previousSum, final JSONObject requestParams) {
        this.context = context;
        this.account = account;
        this.previousSum = previousSum;
        // A null body becomes an empty object, so the later remove("type") in sync always has an
        // object to work on.
        this.requestParams = (requestParams == null ? new JSONObject() : requestParams);
        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Keeps a local copy of the account, then posts a maximum-priority error notification whose
     * tap opens ActWork; a new builder is used so no progress bar carries over from the shared
     * one.
     */
    private void showCreateFailure() {
        CstObjLocal lcl = new CstObjLocal(account);
        App.saveLocal(lcl);
        Log.v(TAG, "local>>" + lcl);
        Log.v(TAG, "created local>>" + lcl.getObjectId());

        //notification click intent
        Intent notificationIntent = new Intent(context, ActWork.class);
        // Sends the mi_offline menu id under ARG.id_menu to the opened activity.
        notificationIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        // Request code 0 is shared by the create, update and delete failure intents; the flags
        // come from UtilsStatic.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, UtilsStatic.getPendingIntentFlags());
        //set message
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_fail_create_account);
        String saveMessage = r.getString(R.string.job_fmt_fail_create_account, account.getName());

        //big icon
        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        //set notify error intent and build it
        NotificationCompat.Builder notifyErrorBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notifyErrorBuilder
                .setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setTicker(saveMessage)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);

        // Same id as the progress notification, so the error replaces it on screen.
        UtilsNotification.notifyWithChannel(notificationId, notifyErrorBuilder.build());
    }

    /**
     * Turns a balance change into a money order: a positive sum becomes "debit", a negative one
     * "credit", and only the absolute value is sent, e.g. -150.5 gives type credit with sum 150.5.
     * A zero sum sends nothing.
     */
    private void sendAccountTransaction(final String storeId, final double sum) {
        if (sum == 0) return;
        JSONObject moneyOrderReqData = new JSONObject();
        try {
            moneyOrderReqData.put("store", storeId);
            moneyOrderReqData.put("type", sum > 0 ? "debit" : "credit");
            // Passed through unchanged; its meaning is not defined in this class.
            moneyOrderReqData.put("source", 300);
            moneyOrderReqData.put("base", "");
            // Timestamp in seconds from UtilsTimeProvider.
            moneyOrderReqData.put("date", UtilsTimeProvider.getNowSeconds());
            moneyOrderReqData.put("status", true);
            moneyOrderReqData.put("comment", "");
            moneyOrderReqData.put("sum", Math.abs(sum));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success reply is ignored and errors are only logged, so a failed money order never
        // changes the account notification.
        UtilsHttpHelper.createMoneyOrderDefault(moneyOrderReqData, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(String errMessage) {
                UtilsLog.logError(TAG, errMessage);
            }
        });
    }

    /**
     * Puts the shared builder into an indeterminate, high-priority progress state for the create
     * request and posts it.
     */
    private void showCreatingProgress() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_creating_account);
        String saveMessage = r.getString(R.string.job_fmt_creating_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(saveMessage)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Reuses the shared builder, clears the progress bar with setProgress(0, 0, false), drops
     * priority to minimum, reposts under the same id and schedules removal.
     */
    private void showCreatedNotification() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_created_account);
        String saveMessage = r.getString(R.string.job_fmt_created_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setAutoCancel(true)
                .setTicker(saveMessage)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(bigIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        // Removes the notification 5000 ms after it is shown.
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);
        broadcastState(2/*success*/, 1/*create*/);
    }

    /**
     * Same local-save and error-notification steps as the create failure, with delete wording.
     */
    private void showDeleteFailure() {
        CstObjLocal lcl = new CstObjLocal(account);
        App.saveLocal(lcl);
        Log.v(TAG, "local>>" + lcl);
        Log.v(TAG, "created local>>" + lcl.getObjectId());

        //notification click intent
        Intent notificationIntent = new Intent(context, ActWork.class);
        notificationIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, UtilsStatic.getPendingIntentFlags());
        //set message
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_fail_delete_account);
        String saveMessage = r.getString(R.string.job_fmt_fail_delete_account, account.getName());

        //big icon
        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        //set notify error intent and build it
        NotificationCompat.Builder notifyErrorBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notifyErrorBuilder
                .setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setTicker(saveMessage)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);

        UtilsNotification.notifyWithChannel(notificationId, notifyErrorBuilder.build());
    }

    /**
     * Same local-save and error-notification steps as the create failure, with update wording.
     */
    private void showUpdateFailure() {
        CstObjLocal lcl = new CstObjLocal(account);
        App.saveLocal(lcl);
        Log.v(TAG, "local>>" + lcl);
        Log.v(TAG, "created local>>" + lcl.getObjectId());

        //notification click intent
        Intent notificationIntent = new Intent(context, ActWork.class);
        notificationIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, UtilsStatic.getPendingIntentFlags());
        //set message
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_fail_update_account);
        String saveMessage = r.getString(R.string.job_fmt_fail_update_account, account.getName());

        //big icon
        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        //set notify error intent and build it
        NotificationCompat.Builder notifyErrorBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notifyErrorBuilder
                .setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setTicker(saveMessage)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);

        UtilsNotification.notifyWithChannel(notificationId, notifyErrorBuilder.build());
    }

    /**
     * Indeterminate, high-priority progress state for the delete request, posted through the
     * shared builder.
     */
    private void showDeletingProgress() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_deleting_account);
        String saveMessage = r.getString(R.string.job_fmt_deleting_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(saveMessage)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Completes the delete notification the same way as the create one; the broadcast carries
     * action 3.
     */
    private void showDeletedNotification() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_deleted_account);
        String saveMessage = r.getString(R.string.job_fmt_deleted_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setAutoCancel(true)
                .setTicker(saveMessage)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(bigIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);
        broadcastState(2/*success*/, 3/*delete*/);
    }


    /**
     * Completes the update notification the same way as the create one; the broadcast carries
     * action 2.
     */
    private void showUpdatedNotification() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_updated_account);
        String saveMessage = r.getString(R.string.job_fmt_updated_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(account.getName())
                .setAutoCancel(true)
                .setTicker(saveMessage)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(bigIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);
        broadcastState(2/*success*/, 2/*update*/);
    }

    /**
     * Indeterminate, high-priority progress state for the update request, posted through the
     * shared builder.
     */
    private void showUpdatingProgress() {
        Resources r = context.getResources();
        String saveTitle = r.getString(R.string.job_updating_account);
        String saveMessage = r.getString(R.string.job_fmt_updating_account, account.getName());

        Bitmap bigIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        notificationBuilder.setContentTitle(saveTitle)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(saveMessage)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_accounts)
                .setLargeIcon(bigIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Broadcasts the job outcome with key_type 1, the account object, a status and an action code;
     * success callers send status 2 with action 1 create, 2 update or 3 delete.
     */
    private void broadcastState(final int status, final int action) {
        Intent i = new Intent("com.mellelor.jobs");
        // Limits delivery to the package named in R.string.pckg_app_main.
        i.setPackage(App.getContext().getString(R.string.pckg_app_main));
        i.putExtra("key_type", 1);
        // This putExtra overload compiles only because CstObjAccount is Parcelable or
        // Serializable.
        i.putExtra("key_object", account);
        i.putExtra("key_status", status);
        i.putExtra("key_action", action);
        context.sendBroadcast(i);
    }

    /**
     * Only delegates, so execute and sync behave identically.
     */
    public void execute() {
        sync();
    }

    /**
     * Starts one request and returns at once; all outcome handling happens in the ResponseJSON
     * callbacks.
     */
    public void sync() {

        // TextUtils.isEmpty treats a null id as empty too, so any account without an id is
        // created.
        if (TextUtils.isEmpty(account.getId())) {
            showCreatingProgress();
            UtilsHttpHelper.createStore(TAG, requestParams, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null reply or a missing or false "status" counts as failure, not just a
                    // transport error.
                    if (response == null || !response.optBoolean("status", false)) {

                        // The error code falls back to 0 when there is no reply or no "error"
                        // field.
                        int error = (response != null ? response.optInt("error", 0) : 0);
                        LibErrors.dispatchError(error, null);

                        showCreateFailure();
                        return;
                    }
                    // When "data" is absent the account keeps its empty id; when "_id" is absent
                    // it is set to "".
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        account.setId(data.optString("_id", ""));
                    }
                    // The notification is posted before the money order, so it reflects only the
                    // store request.
                    showCreatedNotification();
                    // A new account has no earlier server balance, so the full balance, passed
                    // through UtilsConverter.round2, is sent rather than a difference.
                    sendAccountTransaction(account.getId(), UtilsConverter.round2(account.getBalance()));

                }

                @Override
                public void onError(String errMessage) {
                    // Transport errors are logged, reported through LibErrors, then handled like a
                    // rejected reply.
                    UtilsLog.logError(TAG, errMessage);
                    LibErrors.dispatchErrorMessage(errMessage, null);

                    showCreateFailure();
                }
            });
        } else if (!account.isDeleted()) {
            showUpdatingProgress();
            // Drops "type" before updating; this edits the same object the caller supplied, not a
            // copy.
            requestParams.remove("type"); /*remove type from parameters*/
            UtilsHttpHelper.updateStore(TAG, account.getId(), requestParams, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response == null || !response.optBoolean("status", false)) {

                        int error = (response != null ? response.optInt("error", 0) : 0);
                        LibErrors.dispatchError(error, null);

                        showUpdateFailure();
                        return;
                    }

                    // Success is shown before reading the reply's data, so a malformed "data"
                    // still leaves a success notification.
                    showUpdatedNotification();
                    try {
                        // getJSONObject and getString throw when "data" or "_id" is missing; the
                        // catch then skips the money order entirely.
                        JSONObject jsonData = response.getJSONObject("data");
                        // Sends the change since the edit, e.g. balance 500 after 350 gives 150
                        // before rounding, a debit; 100 after 300 gives -200, a credit.
                        sendAccountTransaction(jsonData.getString("_id"),
                                UtilsConverter.round2(account.getBalance() - previousSum));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String errMessage) {
                    UtilsLog.logError(TAG, errMessage);
                    LibErrors.dispatchErrorMessage(errMessage, null);

                    showUpdateFailure();
                }
            });
        } else {
            // Delete sends no body; only the account id reaches deleteStore.
            showDeletingProgress();
            UtilsHttpHelper.deleteStore(TAG, account.getId(), new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject response) {

                    // Same failure test as create: null reply or a missing or false "status".
                    if (response == null || !response.optBoolean("status", false)) {

                        int error = (response != null ? response.optInt("error", 0) : 0);
                        LibErrors.dispatchError(error, null);

                        showDeleteFailure();
                        return;
                    }
                    // Deletion still records any balance change; if the balance equals previousSum
                    // the zero sum sends nothing.
                    showDeletedNotification();

                    try {
                        // A missing "data" or "_id" throws here, so no money order is sent even
                        // though success was shown.
                        JSONObject jsonData = response.getJSONObject("data");
                        sendAccountTransaction(jsonData.getString("_id"),
                                UtilsConverter.round2(account.getBalance() - previousSum));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errMessage) {
                    // Transport errors are logged, reported through LibErrors, then handled like a
                    // rejected reply.
                    UtilsLog.logError(TAG, errMessage);
                    LibErrors.dispatchErrorMessage(errMessage, null);

                    showDeleteFailure();
                }
            });
        }
    }
}
