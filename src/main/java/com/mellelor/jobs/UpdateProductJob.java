/*
 * Pushes one edited product to the server, or deletes it there when the product is flagged as
 * deleted, and reports each stage through a notification. execute picks the branch. After a
 * successful update it can also rewrite the component lists of other cached products that hold
 * this one and post them as one batch. The progress and success stages reuse one shared builder
 * under one notificationId, so each stage replaces the last in place. Failure stages build a fresh
 * notification under the same id, save the product locally and link to the offline screen; success
 * stages also broadcast the product with a status code.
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
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProductJob {
    public static final String TAG = "UpdateProductJob";

    private Context context;
    private CstObjProduct product;
    /**
     * JSON body sent by the update call; the constructors replace a null with an empty object, so
     * execute can read and edit it without a null check.
     */
    private JSONObject request;
    /**
     * Shared by every notification stage of this job, so each stage replaces the previous one
     * instead of stacking a new notification.
     */
    private int notificationId;
    /**
     * Reused across stages, so settings from the in-progress stage (small icon, auto-cancel,
     * category) carry over to the success stage, which does not set them again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Kit entries keyed by product id, taken from product.getContainers(); null when the first
     * constructor is used, and then syncComponents is never reached.
     */
    private HashMap kitsByProductId;
    /**
     * Product ids whose component lists must lose this product; only keys are read. Null with the
     * first constructor.
     */
    private HashMap removeIds;

    /**
     * Builds the body from the product itself. No kit or removal maps are set, so only the product
     * record is sent.
     */
    public UpdateProductJob(Context context, CstObjProduct product) {
        this.context = context;
        this.product = product;
        this.request = product.toJson();

        if(request == null) {
            request = new JSONObject();
        }

        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Takes a body built by the caller, not by product.toJson(), plus the ids to unlink; the kit
     * map comes from the product, so both component-sync inputs exist after this constructor.
     */
    public UpdateProductJob(Context context, CstObjProduct product, HashMap removeIds, JSONObject jsonObject) {
        this.context = context;
        this.product = product;
        this.request = jsonObject;

        if(request == null) {
            request = new JSONObject();
        }

        this.kitsByProductId = product.getContainers();
        this.removeIds = removeIds;

        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId = UtilsNotification.nextNotificationId();
    }

    @SuppressWarnings("unchecked")
    public void execute() {
        UtilsLog.logInfo("TAG", "request>>" + request);
        // optString returns "" both for a missing key and for an empty value, so an empty code is
        // dropped from the body rather than sent; a missing key makes remove a no-op.
        if(TextUtils.isEmpty(request.optString("code", ""))) {
            request.remove("code");
        }

        //DO UPDATE
        if(!product.isDeleted()){
            notifyUpdating();
            // Both callbacks below reach a failure notification, which also saves the product
            // locally. Only a response with status true counts as success.
            UtilsHttpHelper.updateProductDefault(product.getId(), request, new UtilsHttpHelper.ResponseJSON() {

                @Override
                public void onSuccess(final JSONObject json) {
                    boolean isConnected = false;
                    // A null response, a missing status or status false all leave isConnected
                    // false and fall through to the failure branch below.
                    if (json != null && json.optBoolean("status", false)) {
                        isConnected = true;
                        notifyUpdated();

                        // && binds tighter than ||, so this reads as (kit map non-empty) or
                        // (removal map non-empty); component sync runs only after the product
                        // update itself succeeded.
                        if(kitsByProductId != null && !kitsByProductId.isEmpty() || removeIds != null && !removeIds.isEmpty()) {
                            syncComponents(product.getId());
                        }
                    }

                    if(!isConnected) {
                        // Error code 0 is passed when the response is null or has no error field.
                        LibErrors.dispatchError((json != null) ? json.optInt("error", 0):0, null);
                        notifyUpdateFailed();
                    }
                }

                @Override
                public void onError(String error) {
                    UtilsLog.logError(UpdateProductJob.TAG, error);
                    LibErrors.dispatchErrorMessage(error, null);
                    notifyUpdateFailed();
                }
            });
            //DELETE
        }else{
            notifyDeleting();
            Log.v(TAG, "DELETE product Background");

            // Delete mirrors the update branch: same success test on status, same error-code
            // fallback to 0, but no component sync.
            UtilsHttpHelper.deleteProduct(TAG, product.getId(), new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject json) {
                    Log.v(TAG,"DELETE product onResponseJSON>>"+json);
                    boolean isConnected = false;
                    if (json != null && json.optBoolean("status", false)) {
                        isConnected = true;
                        notifyDeleted();
                    }

                    if(!isConnected) {
                        LibErrors.dispatchError((json != null) ? json.optInt("error", 0):0, null);
                        notifyDeleteFailed();
                    }
                }

                @Override
                public void onError(String error) {
                    UtilsLog.logError(TAG, error);
                    LibErrors.dispatchErrorMessage(error, null);
                    notifyDeleteFailed();
                }
            });
        }

    }

    /**
     * Rewrites the component list of every cached product that either contains this product as a
     * kit entry or is listed for removal, then posts all rewritten products in one import call.
     * Each element of the array is {_id, name, component}, where component is that product's
     * complete list after the change. For example, if products A and B hold this product in
     * kitsByProductId and C is in removeIds, the array has three elements: A and B now hold an
     * entry for this product, and C lacks it.
     */
    private void syncComponents(final String productId) {
        // One template entry describing this product, with price, quantity and sum starting at
        // zero; it is mutated on every matching pass below.
        CstObjProductToKit component = new CstObjProductToKit(productId, product.getName(), product.getProductType(), 0D, 0D, 0D, "");
        JSONArray jArray = new JSONArray();

        for(final CstObjProduct p: (Collection<CstObjProduct>) UtilsNetwork.getProducts().values()) {
            // Checked before the kit test, but used only when the product is not also a kit key:
            // an id in both maps is treated as an add, never a removal.
            final boolean isRemove = removeIds.containsKey(p.getId());

            if(kitsByProductId.containsKey(p.getId())) {
                CstObjProductToKit productToKit = (CstObjProductToKit) kitsByProductId.get(p.getId());

                try {
                    JSONObject jsonObjectE = new JSONObject();
                    jsonObjectE.put("_id", p.getId());
                    jsonObjectE.put("name", p.getName());

                    // The unit comes from the container product p, while price, quantity and sum
                    // come from that container's kit entry.
                    component.setUnit(p.getUnit());
                    component.setPrice(productToKit.getPrice());
                    component.setQty(productToKit.getQty());
                    component.setSum(productToKit.getSum());
                    // p receives a new CstObjProductToKit constructed from the template, not the
                    // template itself, because the template is overwritten on the next matching
                    // pass.
                    p.addComponent(new CstObjProductToKit(component));
                    jsonObjectE.put("component", p.getComponentsJson());
                    jArray.put(jsonObjectE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(isRemove) {
                try {
                    JSONObject jsonObjectE = new JSONObject();
                    jsonObjectE.put("_id", p.getId());
                    jsonObjectE.put("name", p.getName());
                    // Removes the entry under this product's id from p's components before
                    // serialising, so the JSON sent reflects the removal.
                    p.getComponents().remove(productId);

                    jsonObjectE.put("component", p.getComponentsJson());
                    jArray.put(jsonObjectE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent even when no product matched and the array is empty. A success response is not
        // inspected.
        UtilsHttpHelper.importProductsDefault(jArray.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
                // A failed sync raises the update-failure notification under the same id,
                // replacing the success notification posted earlier.
                notifyUpdateFailed();
            }
        });
    }

    private void notifyUpdating() {
        Resources resources = context.getResources();
        Bitmap largeIcon =  UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;

        // Each kind has its own title and ticker strings; any other kind falls back to the
        // inventory strings. The ticker text is formatted with the product name.
        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_updating_product_service);
                text = resources.getString(R.string.job_fmt_updating_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_updating_product_group);
                text = resources.getString(R.string.job_fmt_updating_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_updating_product_inventory);
                text = resources.getString(R.string.job_fmt_updating_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_updating_product_set);
                text = resources.getString(R.string.job_fmt_updating_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_updating_product_inventory);
                text = resources.getString(R.string.job_fmt_updating_product_inventory, product.getName());
                break;
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(resources.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(text)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    private void notifyUpdated() {
        Resources resources = context.getResources();
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;

        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_updated_product_service);
                text = resources.getString(R.string.job_fmt_updated_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_updated_product_group);
                text = resources.getString(R.string.job_fmt_updated_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_updated_product_inventory);
                text = resources.getString(R.string.job_fmt_updated_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_updated_product_set);
                text = resources.getString(R.string.job_fmt_updated_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_updated_product_inventory);
                text = resources.getString(R.string.job_fmt_updated_product_inventory, product.getName());
                break;
        }

        // Only the fields that change are set; the small icon, auto-cancel and category remain
        // from notifyUpdating on the shared builder. setProgress(0, 0, false) removes the bar.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        // The success notification disappears by itself after 5000 ms.
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000L);
        // status 2, action 2: update completed
        sendStatusBroadcast(2, 2);
    }

    /**
     * Called on any update failure, including a failed component sync. Stores the product locally,
     * then shows an error notification that opens ActWork on the offline menu item.
     */
    private void notifyUpdateFailed() {
        App.saveLocal(new CstObjLocal(product));
        Intent pendingIntent = new Intent(context, ActWork.class);
        pendingIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        // Request code 0 with an explicit component target; the flags come from
        // UtilsStatic.getPendingIntentFlags.
        PendingIntent impendingIntentFinal = PendingIntent.getActivity(context, 0, pendingIntent, UtilsStatic.getPendingIntentFlags());

        Resources resources = context.getResources();
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;
        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_fail_update_product_service);
                text = resources.getString(R.string.job_fmt_fail_update_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_fail_update_product_group);
                text = resources.getString(R.string.job_fmt_fail_update_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_fail_update_product_inventory);
                text = resources.getString(R.string.job_fmt_fail_update_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_fail_update_product_set);
                text = resources.getString(R.string.job_fmt_fail_update_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_fail_update_product_inventory);
                text = resources.getString(R.string.job_fmt_fail_update_product_inventory, product.getName());
                break;
        }

        // A new builder, not the shared one, so the indeterminate bar and progress category from
        // the in-progress stage are not inherited.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(text)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setContentIntent(impendingIntentFinal)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(largeIcon);
        // Same notificationId as the progress notification, so the error replaces it rather than
        // appearing beside it.
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Same layout as notifyUpdating, with deleting strings chosen by product kind and the
     * inventory strings as the fallback.
     */
    private void notifyDeleting() {
        Resources resources = context.getResources();
        Bitmap largeIcon =  UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;

        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_deleting_product_service);
                text = resources.getString(R.string.job_fmt_deleting_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_deleting_product_group);
                text = resources.getString(R.string.job_fmt_deleting_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_deleting_product_inventory);
                text = resources.getString(R.string.job_fmt_deleting_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_deleting_product_set);
                text = resources.getString(R.string.job_fmt_deleting_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_deleting_product_inventory);
                text = resources.getString(R.string.job_fmt_deleting_product_inventory, product.getName());
                break;
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(resources.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(text)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Delete counterpart of notifyUpdated: clears the bar on the shared builder, schedules removal
     * after 5000 ms and broadcasts action 3.
     */
    private void notifyDeleted() {
        Resources resources = context.getResources();
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;

        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_deleted_product_service);
                text = resources.getString(R.string.job_fmt_deleted_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_deleted_product_group);
                text = resources.getString(R.string.job_fmt_deleted_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_deleted_product_inventory);
                text = resources.getString(R.string.job_fmt_deleted_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_deleted_product_set);
                text = resources.getString(R.string.job_fmt_deleted_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_deleted_product_inventory);
                text = resources.getString(R.string.job_fmt_deleted_product_inventory, product.getName());
                break;
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(largeIcon)
                .setProgress(0, 0, false);
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000L);
        // status 2, action 3: delete completed
        sendStatusBroadcast(2, 3);
    }

    /**
     * Delete counterpart of notifyUpdateFailed: the product is also saved locally and the
     * notification opens the offline screen.
     */
    private void notifyDeleteFailed() {
        App.saveLocal(new CstObjLocal(product));
        Intent pendingIntent = new Intent(context, ActWork.class);
        pendingIntent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent impendingIntentFinal = PendingIntent.getActivity(context, 0, pendingIntent, UtilsStatic.getPendingIntentFlags());

        Resources resources = context.getResources();
        Bitmap largeIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

        String title, text;
        switch(product.getProductType().getKind()) {
            case SERVICE:
                title = resources.getString(R.string.job_fail_delete_product_service);
                text = resources.getString(R.string.job_fmt_fail_delete_product_service, product.getName());
                break;
            case GROUP:
                title = resources.getString(R.string.job_fail_delete_product_group);
                text = resources.getString(R.string.job_fmt_fail_delete_product_group, product.getName());
                break;
            case INVENTORY:
                title = resources.getString(R.string.job_fail_delete_product_inventory);
                text = resources.getString(R.string.job_fmt_fail_delete_product_inventory, product.getName());
                break;
            case SET:
                title = resources.getString(R.string.job_fail_delete_product_set);
                text = resources.getString(R.string.job_fmt_fail_delete_product_set, product.getName());
                break;
            default:
                title = resources.getString(R.string.job_fail_delete_product_inventory);
                text = resources.getString(R.string.job_fmt_fail_delete_product_inventory, product.getName());
                break;
        }

        // A fresh builder for the same reason as in notifyUpdateFailed: progress state from
        // notifyDeleting must not carry over.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(text)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setContentIntent(impendingIntentFinal)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(largeIcon);
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Only the success stages call this, so listeners hear nothing about failures. The product
     * itself travels as the key_object extra next to the status and action codes.
     */
    private void sendStatusBroadcast(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        // setPackage restricts delivery to receivers in the package named by
        // R.string.pckg_app_main.
        intent.setPackage(App.getContext().getString(R.string.pckg_app_main));
        // The constant 5 is sent as key_type on every broadcast from this job.
        intent.putExtra("key_type", 5);
        intent.putExtra("key_object", product);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }
}
