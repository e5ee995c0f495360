/*
 * Sends one document to the server as a delete, create or update, and reports progress and outcome
 * in a single notification slot. save() picks the operation: a deleted document is deleted, an
 * empty id means create, and any other id means update. It shows a progress notification, and the
 * HTTP callback then calls a success or failure handler. Success handlers reuse the shared builder
 * and id, so the progress entry turns into the result, which is cancelled after a delay and then
 * broadcast to the main app. Failure handlers store the document locally and post an error that
 * opens the work screen. The silent flag stops posting only; local saves, statistics and
 * broadcasts still happen.
 */
package com.mellelor.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import org.json.JSONObject;

public class SaveDocJob implements Handler.Callback {
    public static final String TAG = "SaveDocJob";
    /**
     * On a successful create, its id and (if blank) its number are filled from the server reply
     * before the broadcast sends it on.
     */
    private CstObjDoc doc;
    private Context context;

    /**
     * Shared by the progress and success handlers, so the success state overwrites the progress
     * entry under the same notificationId instead of adding a second one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken once per job, so every notification this job posts, error ones included, lands in one
     * slot and replaces the previous one.
     */
    private int notificationId;
    /**
     * When true, the progress methods return early and the result methods skip posting, but they
     * still save locally, schedule the cancel, send statistics and broadcast.
     */
    private boolean silent;

    /**
     * Set only just before a create or update request; it stays 0 for deletes and when toJson
     * fails, and a 0 here makes the reported duration 0.
     */
    private long startTime = 0L;

    /**
     * Delegates with silent set to false, so notifications are shown.
     */
    public SaveDocJob(Context c, CstObjDoc d) {
        this(c, d, false);
    }

    public SaveDocJob(Context c, CstObjDoc d, boolean slct) {
        context = c;
        doc = d;
        silent = slct;

        // The progress and success entries go to the "notification_channel_location" channel, as
        // do the error builders created later.
        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextId();
    }

    public void save() {
        // The deleted flag is checked first, so a deleted document is never serialised or saved,
        // whatever its id.
        if (doc.isDeleted()) {//deletion
            notifyDeleting();
            // A reply counts as success only when it is non-null and holds status true; a missing
            // status defaults to false and is treated as a failure.
            UtilsHttpHelper.deleteDoc(TAG, doc.getId(), doc.getDocType(), new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject res) {
                    if (res != null && res.optBoolean("status", false)) {
                        notifyDeleted();
                    } else {
                        notifyDeleteFailed();
                        // A null reply is passed on as error code 0.
                        LibErrors.handleErrorCode(res != null ? res.optInt("error", 0) : 0, null);
                    }
                }

                @Override
                public void onError(String message) {
                    UtilsLog.error(TAG, message);
                    // The error text is logged and passed to LibErrors before the failure handler
                    // stores the document locally.
                    LibErrors.handleErrorMessage(message, null);
                    notifyDeleteFailed();
                }

            });

        } else {//create or update
            // A null result stops the job before any request: no progress notification is shown
            // and no start time is recorded, only the failure path runs.
            JSONObject orderJson = doc.toJson();
            if (orderJson == null) {
                // An empty id marks a document the server does not know yet, so the failure is
                // filed as a create failure; any non-empty id makes it an update failure.
                if (doc.getId().isEmpty()) {
                    notifyCreateFailed();
                } else {
                    notifyUpdateFailed();
                }
            } else {
                // Recorded before the progress notification so that the statistics duration covers
                // the whole round trip.
                startTime = UtilsTimeProvider.now();

                if (doc.getId().isEmpty()) {
                    notifyCreating();
                } else {
                    notifyUpdating();
                }

                UtilsLog.debug(TAG, "DOC IS>>" + orderJson);

                // The current id is sent as is, so a new document goes out with an empty id
                // together with its uuid.
                UtilsHttpHelper.saveDoc(TAG, doc.getId(), doc.getDocType(), orderJson, doc.getUuid(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.info(TAG, "DOC IS onResponseJSON>>" + response);
                        if (response != null && response.optBoolean("status", false)) {
                            // This check runs before setId below, so it still tells whether the
                            // request was a create.
                            if (doc.getId().isEmpty()) {

                                JSONObject data = response.optJSONObject("data");
                                if (data != null) {
                                    // A reply without data leaves the id empty, and the create is
                                    // still reported as done.
                                    doc.setId(data.optString("_id", ""));
                                    // An existing number is kept; the server's number is used only
                                    // when the document had none.
                                    if (doc.getNumber().isEmpty())
                                        doc.setNumber(data.optString("number", ""));
                                }

                                notifyCreated();
                            } else {
                                notifyUpdated();
                            }
                        } else {
                            // A null response is reported as error code 0, and the failure handler
                            // runs after LibErrors has been told.
                            LibErrors.handleErrorCode(response != null ? response.optInt("error", 0) : 0, null);
                            if (doc.getId().isEmpty()) {
                                notifyCreateFailed();
                            } else {
                                notifyUpdateFailed();
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        UtilsLog.error(TAG, message);
                        LibErrors.handleErrorMessage(message, null);
                        // The id is unchanged on the error path, so this picks the same create or
                        // update branch that was chosen before the request.
                        if (doc.getId().isEmpty()) {
                            notifyCreateFailed();
                        } else {
                            notifyUpdateFailed();
                        }
                    }


                });
            }
        }
    }

    /**
     * Notifications
     */

    private void notifyCreating() {
        // Silent jobs show no progress at all; the builder is left unset until a success handler
        // fills it.
        if (silent) return;
        Resources r = context.getResources();

        String title = r.getString(R.string.job_creating_doc);
        String message = r.getString(R.string.job_fmt_creating_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // setProgress(0, 0, true) shows an indeterminate bar while the request runs; priority 1 is
        // the high level.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true).setCategory("progress")
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(1)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    private void notifyCreated() {
        Resources r = context.getResources();

        String title = r.getString(R.string.job_created_doc);
        String message = r.getString(R.string.job_fmt_created_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // setProgress(0, 0, false) removes the bar left by the progress step; priority -2 is the
        // minimum level.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setAutoCancel(true)
                .setPriority(-2)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        // The cancel is scheduled 5000 ms later even in silent mode, where nothing was posted.
        if (!silent) UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000);

        //-----------statistics start
        long duration = 0L;
        // Example: a request started at 1000 and finished at 1800 reports 800 in UtilsTimeProvider
        // units; a start of 0 reports 0.
        if (startTime != 0L) {
            duration = UtilsTimeProvider.now() - startTime;
        }
        JSONObject jsonObjectR = doc.toStatisticsJson(duration);

        JSONObject resJsonObject = UtilsStatic.buildEvent("createDocument", jsonObjectR);

        // The outcome is ignored by both callbacks, so a failed statistics upload does not change
        // what the job reports.
        UtilsHttpHelper.sendStatistics(TAG, resJsonObject, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(final JSONObject res) {
            }

            @Override
            public void onError(String message) {

            }
        });
        //-----------statistics end

        sendResult(2, 1);
    }

    private void notifyCreateFailed() {
        // The document is stored locally before any notification, so it is kept even when silent
        // suppresses the alert.
        App.saveLocal(new CstObjLocal(doc));

        Intent resultIntent = new Intent(context, ActWork.class);
        // Tapping the error opens ActWork with the offline menu item id as its menu argument.
        resultIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, UtilsStatic.pendingIntentFlags());

        Resources r = context.getResources();

        String title = r.getString(R.string.job_fail_create_doc);
        String message = r.getString(R.string.job_fmt_fail_create_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        // A fresh builder is used so that the bar and progress category on notificationBuilder do
        // not carry over; reusing notificationId still replaces the progress entry.
        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(context, "notification_channel_location");
        nb.setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setCategory("err")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        // No delayed cancel follows, so the error stays until it is tapped, and auto-cancel then
        // removes it.
        if (!silent) UtilsNotification.notifyWithChannel(notificationId, nb.build());
    }

    private void notifyUpdating() {
        // As in notifyCreating, silent jobs skip the progress entry.
        if (silent) return;
        Resources r = context.getResources();

        String title = r.getString(R.string.job_updating_doc);
        String message = r.getString(R.string.job_fmt_updating_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder
                .setContentTitle(title)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true).setCategory("progress")
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(1)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    private void notifyUpdated() {
        // Same result sequence as notifyCreated, but no statistics event is sent for updates.
        Resources r = context.getResources();

        String title = r.getString(R.string.job_updated_doc);
        String message = r.getString(R.string.job_fmt_updated_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder
                .setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setAutoCancel(true)
                .setPriority(-2)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        if (!silent) UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000);

        // Action 2 marks an update in the broadcast.
        sendResult(2, 2);
    }

    private void notifyUpdateFailed() {
        // The document is stored locally first, as in the create failure path.
        App.saveLocal(new CstObjLocal(doc));

        Intent resultIntent = new Intent(context, ActWork.class);
        resultIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, UtilsStatic.pendingIntentFlags());

        Resources r = context.getResources();

        String title = r.getString(R.string.job_fail_update_doc);
        String message = r.getString(R.string.job_fmt_fail_update_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(context, "notification_channel_location");
        nb.setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setCategory("err")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        if (!silent) UtilsNotification.notifyWithChannel(notificationId, nb.build());
    }

    private void notifyDeleting() {
        // Silent jobs show no progress for deletes either.
        if (silent) return;
        Resources r = context.getResources();

        String title = r.getString(R.string.job_deleting_doc);
        String message = r.getString(R.string.job_fmt_deleting_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder
                .setContentTitle(title)
                .setContentText(r.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true).setCategory("progress")
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(1)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Does not touch startTime, which is never set on the delete path.
     */
    private void notifyDeleted() {
        Resources r = context.getResources();

        String title = r.getString(R.string.job_deleted_doc);
        String message = r.getString(R.string.job_fmt_deleted_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        notificationBuilder
                .setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setAutoCancel(true)
                .setPriority(-2)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setProgress(0, 0, false);

        if (!silent) UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000);

        // Action 3 marks a delete in the broadcast.
        sendResult(2, 3);
    }

    private void notifyDeleteFailed() {
        // The deleted document is stored locally, so it can be retried from the offline list that
        // the error notification opens.
        App.saveLocal(new CstObjLocal(doc));

        Intent resultIntent = new Intent(context, ActWork.class);
        resultIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, UtilsStatic.pendingIntentFlags());

        Resources r = context.getResources();

        String title = r.getString(R.string.job_fail_delete_doc);
        String message = r.getString(R.string.job_fmt_fail_delete_doc, doc.getTitle());
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(context, "notification_channel_location");
        nb.setContentTitle(title)
                .setContentText(doc.getTitle())
                .setTicker(message)
                .setCategory("err")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_docs)
                .setLargeIcon(largeIcon);

        if (!silent) UtilsNotification.notifyWithChannel(notificationId, nb.build());
    }

    // Broadcasts the job result to the main app; the document travels through the shared bundle.
    private void sendResult(int status, int action) {
        // setPackage limits delivery to the package named by the pckg_app_main string resource.
        Intent result = new Intent("com.mellelor.jobs");
        result.setPackage(App.getContext().getString(R.string.pckg_app_main));
        // The same "ARG.contain" key names the bundle entry and the boolean flag extra that tells
        // the receiver to read it.
        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
        result.putExtra("ARG.contain", true);
        result.putExtra("key_type", 3);
        // Callers always pass status 2, with action 1, 2 or 3 for create, update and delete.
        result.putExtra("key_status", status);
        result.putExtra("key_action", action);

        context.sendBroadcast(result);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The switch has no cases, so every message reaches return false, and the Handler then
        // runs its own handleMessage.
        switch (msg.what) {
        }

        return false;
    }
}
