/*
 * Sends one staff member's data to the server, creating the record when the staff object has no id
 * and updating it otherwise. A caller may first merge extra fields into the pending request
 * through handleValidationResponse and then call start. start picks the create or update call and
 * reports the result to the optional listener. A successful create writes the server's new id back
 * into the staff object. A failed create request also posts an error notification that reopens the
 * staff screen for that staff member.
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

import com.mellelor.activity.ActStaff;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.NetworkValidationListener;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveStaffJob implements NetworkValidationJob {

    public static final String TAG = "SaveStaffJob";

    private Context context;
    private CstObjStaff staff;
    /**
     * Request body sent by start. The constructor keeps the caller's JSONObject itself rather than
     * a copy, and handleValidationResponse writes into it, so merged keys also show up in the
     * caller's object.
     */
    private JSONObject request;
    /**
     * Set by setValidationListener and may stay null; every callback below checks for null before
     * using it.
     */
    private NetworkValidationListener listener;

    private NotificationCompat.Builder builder;
    private int notificationId;

    public SaveStaffJob(Context context, CstObjStaff staff, JSONObject request) {
        this.context = context;
        this.staff = staff;
        this.request = request;

        this.builder = new NotificationCompat.Builder(context, "notification_channel_location");
        this.notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Posts the error notice for a failed create, using a fresh builder rather than the builder
     * field. Tapping it opens ActStaff with this staff object passed under "ARG.data".
     */
    private void notifyFailure() {
        Resources resource = context.getResources();

        Intent intent = new Intent(context, ActStaff.class);
        intent.putExtra("ARG.data", staff);
        // PendingIntent matching compares the intent's action but not its extras. A random action
        // keeps this PendingIntent from matching one made earlier for another staff member, which
        // would carry that member's extra.
        intent.setAction(UUID.randomUUID().toString());

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                UtilsStatic.pendingIntentFlags()
        );

        String title = resource.getString(R.string.job_fail_create_staff);
        // The format string gets the staff name as its argument. This message becomes the ticker,
        // and the bare name becomes the content text.
        String msg = resource.getString(R.string.job_fmt_fail_create_staff, staff.getName());

        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        NotificationCompat.Builder runningBuilder
                = new NotificationCompat.Builder(context, "notification_channel_location");
        runningBuilder.setContentTitle(title)
                .setContentText(staff.getName())
                .setTicker(msg)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_staffs)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, runningBuilder.build());
    }

    @Override
    public void setValidationListener(NetworkValidationListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleValidationResponse(JSONObject req) {
        // Copies every key of req into the pending request
        Iterator<String> it = req.keys();
        Object value;
        try {
            // A key already in the request is overwritten by req's value. If get or put throws,
            // the loop stops, and keys copied before the failure stay in the request.
            while(it.hasNext()) {
                String key = it.next();
                value = req.get(key);
                request.put(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleValidationResponse: ", e);
        }
    }

    @Override
    public void start() {
        // A null or empty id means the staff member has never been saved, so it is created; any
        // other id selects the update call against that id.
        if (TextUtils.isEmpty(staff.getId())) {
            UtilsHttpHelper.createStaff(
                    TAG,
                    request,
                    new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onErrorResponse(String errMsg) {
                            Log.d(TAG, "onErrorResponse: " + errMsg);

                            UtilsLog.logError(TAG, errMsg);
                            LibErrors.handleError(errMsg, null);
                            // On the create error path the listener hears the message before the
                            // failure notification is posted.
                            if(listener != null) listener.onErrorMessage(errMsg);

                            notifyFailure();
                        }

                        @Override
                        public void onResponseJSON(JSONObject jsRsp) {
                            Log.d(TAG, "onResponseJSON: " + jsRsp.toString());

                            // A missing "status" counts as failure, because optBoolean falls back
                            // to false.
                            if (jsRsp.optBoolean("status", false)) {
                                JSONObject jsData = jsRsp.optJSONObject("data");
                                if (jsData != null) {
                                    // The new id comes from "data"."_id". If "data" has no "_id",
                                    // the id becomes "", so a later start would take the create
                                    // branch again.
                                    staff.setId(jsData.optString("_id", ""));
                                }
                                if(listener != null) listener.onSuccess();
                            } else {
                                // A response without an "error" field yields code 0, and that 0
                                // goes both to LibErrors and to the listener.
                                int errCode = jsRsp.optInt("error", 0);
                                LibErrors.handleErrorCode(jsRsp.optInt("error",0), null);
                                if(listener != null) listener.onErrorCode(errCode);
                            }
                        }
                    }
            );
        } else {
            UtilsHttpHelper.updateStaff(
                    TAG,
                    staff.getId(),
                    request,
                    new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onErrorResponse(String errMsg) {
                            Log.d(TAG, "onErrorResponse: " + errMsg);

                            UtilsLog.logError(TAG, errMsg);
                            LibErrors.handleError(errMsg, null);
                            // Unlike the create path, an update error posts no notification. The
                            // message is only logged, passed to LibErrors and passed to the
                            // listener.
                            if(listener != null) listener.onErrorMessage(errMsg);
                        }

                        @Override
                        public void onResponseJSON(JSONObject jsRsp) {
                            Log.d(TAG, "onResponseJSON: " + jsRsp.toString());

                            if (jsRsp.optBoolean("status", false)) {
                                if(listener != null) listener.onSuccess();
                            } else {
                                int errCode = jsRsp.optInt("error", 0);
                                LibErrors.handleErrorCode(errCode, null);
                                if(listener != null) listener.onErrorCode(errCode);
                            }
                        }
                    }
            );
        }
    }

}
