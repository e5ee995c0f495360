/*
 * Creates a list of documents on the server one at a time, starting each request from the callback
 * of the one before it. Every element becomes a new CstObjDoc that is sent with an empty id, so
 * each one is handled as a create. On success that object gets the server id and number, a result
 * notification and statistics, and is broadcast; on failure it is stored locally and an error is
 * posted. A new notification id is taken after each result, so later documents get their own
 * entries. Nothing here suppresses notifications.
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
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class SaveDocsListJob implements Handler.Callback {
    public static final String TAG = "SaveDocsListJob";
    private Context context;

    private NotificationCompat.Builder notificationBuilder;
    private int notificationId;
    /**
     * Reset for each document at the start of saveFrom, so each duration covers only that
     * document.
     */
    private long startTime = 0L;
    /**
     * A raw list; its elements are cast to CstObjDoc when read.
     */
    private ArrayList docs;

    public SaveDocsListJob(Context c, ArrayList aList) {
        context = c;
        docs = aList;

        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextId();

    }

    public void saveAll() {
        // A null list does nothing; an empty list reaches saveFrom(0), whose bounds check also
        // does nothing.
        if (docs != null) {
            saveFrom(0);

        }
    }

    // Saves the documents one after another, starting at the given index.
    private void saveFrom(final int index) {

        UtilsLog.info("AAA", "_---------------------Create inchange doc------------------");
        // The bounds check ends the chain: with 3 documents the calls go 0, 1, 2, 3, and index 3
        // stops.
        if (index >= 0 && index < docs.size()) {
            // The new object built from the list element is the one that gets the server id and is
            // broadcast.
            CstObjDoc wD = new CstObjDoc((CstObjDoc) docs.get(index));
            final CstObjDoc doc = wD;

            JSONObject orderJson = doc.toJson();
            // Set before the toJson check, so it is updated even for a document that fails to
            // serialise.
            startTime = UtilsTimeProvider.now();

            if (orderJson == null) {
                notifyCreateFailed(doc);
                // This failure calls the next index at once, with no request in between.
                saveFrom(index + 1);
            } else {
                notifyCreating(doc);

                UtilsLog.debug(TAG, "DOC IS>>" + orderJson);

                // The empty id forces a create request for every element, whatever id the element
                // already holds.
                UtilsHttpHelper.saveDoc(TAG, "", doc.getDocType(), orderJson, doc.getUuid(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null && response.optBoolean("status", false)) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                doc.setId(data.optString("_id", ""));
                                if (doc.getNumber().isEmpty())
                                    doc.setNumber(data.optString("number", ""));
                            }
                            notifyCreated(doc);
                        } else {
                            notifyCreateFailed(doc);
                        }
                        // The next document starts only after this reply has been handled,
                        // whichever outcome it had.
                        saveFrom(index + 1);
                    }

                    @Override
                    public void onError(String message) {
                        UtilsLog.error(TAG, message);

                        // Unlike the single-document job, the error is only logged here and not
                        // passed to LibErrors.
                        notifyCreateFailed(doc);
                        saveFrom(index + 1);

                    }


                });
            }
        }
    }

    /**
     * Notifications
     */

    private void notifyCreating(CstObjDoc doc) {
        // Posts under the current notificationId, which a result handler of the previous document
        // has already replaced.
        Resources r = context.getResources();

        String title = r.getString(R.string.job_creating_doc);
        String message = r.getString(R.string.job_fmt_creating_doc, doc.getTitle());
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

    private void notifyCreated(CstObjDoc doc) {
        Resources r = context.getResources();

        String title = r.getString(R.string.job_created_doc);
        String message = r.getString(R.string.job_fmt_created_doc, doc.getTitle());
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

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000);
        // Taken after the cancel is scheduled, so the delayed cancel removes only this document's
        // entry and the next progress entry does not reuse it.
        notificationId = UtilsNotification.nextId();

        //-----------statistics start
        long duration = 0L;
        if (startTime != 0L) {
            duration = UtilsTimeProvider.now() - startTime;
        }
        JSONObject jsonObjectR = doc.toStatisticsJson(duration);

        JSONObject resJsonObject = UtilsStatic.buildEvent("createDocument", jsonObjectR);

        UtilsHttpHelper.sendStatistics(TAG, resJsonObject, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(final JSONObject res) {
            }

            @Override
            public void onError(String message) {

            }
        });
        //-----------statistics end

        sendResult(2, 1, doc);
    }

    private void notifyCreateFailed(CstObjDoc doc) {
        // The document is stored locally before the error is shown, as in the single-document job.
        App.saveLocal(new CstObjLocal(doc));

        Intent resultIntent = new Intent(context, ActWork.class);
        resultIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, UtilsStatic.pendingIntentFlags());

        Resources r = context.getResources();

        String title = r.getString(R.string.job_fail_create_doc);
        String message = r.getString(R.string.job_fmt_fail_create_doc, doc.getTitle());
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

        // No delayed cancel is scheduled, so the error stays until it is tapped.
        UtilsNotification.notifyWithChannel(notificationId, nb.build());
        notificationId = UtilsNotification.nextId(); // the next document must not replace this alert

    }

    // Broadcasts the job result to the main app; the document travels through the shared bundle.
    private void sendResult(int status, int action, CstObjDoc doc) {
        Intent result = new Intent("com.mellelor.jobs");
        result.setPackage(App.getContext().getString(R.string.pckg_app_main));
        // The same "ARG.contain" key names the bundle entry and the boolean flag extra; each
        // successful document overwrites the previous one in the bundle.
        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
        result.putExtra("ARG.contain", true);
        result.putExtra("key_type", 3);
        result.putExtra("key_status", status);
        result.putExtra("key_action", action);

        context.sendBroadcast(result);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // With no cases, every message reaches return false, and the Handler runs its own
        // handleMessage.
        switch (msg.what) {
        }

        return false;
    }
}
