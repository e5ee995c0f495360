/*
 * Saves one product to the server in chained asynchronous steps and reports progress and outcome
 * through one notification. saveProduct, run by start(), deletes a product that has an id and a
 * deleted flag, updates any other product with an id, and creates the rest. updatePhotos replaces
 * one photo slot and then updates. Creation uploads up to four photos in turn, using Handler codes
 * 101 to 103 after the first, then code 104 creates one product or one per modification; updates
 * go through code 108. Upload and save steps share and amend productJson and photoUrls. Failures
 * store a local copy and point the notification at the offline menu.
 */
package com.mellelor.jobs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Handler callback. Upload callbacks post integer codes to the handler built in
 * the constructor, so each next step runs in handleMessage on the looper of the thread that
 * constructed the job, whatever thread the HTTP helper replies on. Codes 101 to 103 upload the
 * second to fourth photo, 104 creates, 108 updates, and 105 to 107 are consumed without action.
 */
public class SaveProductJob implements Handler.Callback {

    /**
     * Tag for every log line of this job; it is also passed to the upload, delete and create calls
     * of UtilsHttpHelper.
     */
    public static final String logTag = "SaveProductJob";

    private Context context;
    /**
     * Shared by the progress notifications and by the created, updated and deleted ones, so a
     * success notice edits the progress notice in place. Failure notices build a fresh builder
     * instead, which drops the progress bar and adds a content intent.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken once per job from UtilsNotification.nextId(). Every notification of the job is posted
     * under it, so each one replaces the one before, and the delayed cancel after success targets
     * it.
     */
    private int notificationId;
    private Handler handler;

    /**
     * The create path (unless skipPhotoUpload is set), the update path and updatePhotos upload the
     * first photo; only the create chain in handleMessage uploads the second to fourth. uploadFile
     * reports a null, missing or unreadable file as an error with a null message.
     */
    private File firstPhoto;
    private File secondPhoto;
    private File thirdPhoto;
    private File fourthPhoto;

    /**
     * Request body sent to the server. Upload callbacks write "pic" and "pic_uploaded" into it,
     * createOneProduct adds "component", updateProduct may add "group", and createManyProducts
     * overwrites name, code, barcode and group for each modification.
     */
    private JSONObject productJson;

    /**
     * saveProduct sets this to true only on the create path. createStoreDocs reads it to choose
     * between posting a stock difference and posting the full quantity.
     */
    private boolean isNew;
    private CstObjProduct product;
    /**
     * Raw list whose items are read as V4ProductModify. When it is non-null and non-empty,
     * creation makes one product per item instead of a single product.
     */
    private ArrayList modifies;
    /**
     * List of CstObjStore. A null list is replaced by an empty one, so the index checks and loops
     * over it need no null test.
     */
    private ArrayList stores;
    /**
     * Maps a store id to a Double target quantity; a store with no entry is read as zero.
     */
    private HashMap storeQuantities;
    /**
     * Counterparty written as the "to" side of each income document.
     */
    private CstObjCntr contragent;
    private CstObjDoc document;
    private int productMenuId;

    private final boolean isBackground;
    private final boolean skipPhotoUpload;

    /**
     * URLs gathered so far. The create chain appends one per successful upload, in upload order,
     * while the update paths rebuild it from the product's picture list.
     */
    private JSONArray photoUrls;

    /**
     * Slot for the single photo given to the four-argument constructor. A value of -1 means no
     * slot, which the update path in saveProduct treats as "insert at the front".
     */
    private int photoIndex = -1;

    /**
     * Builds a job for updatePhotos that carries only a first photo. photoIndex is set after the
     * delegated call because this(...) must be the first statement, and the delegated constructors
     * leave it at -1.
     */
    public SaveProductJob(Context context, CstObjProduct product, File photo, int photoIndex) {
        this(context, product, photo, null, null, null);
        this.photoIndex = photoIndex;
    }

    /**
     * Builds a job with no photos, no modifications, an empty store list and quantity map, a new
     * CstObjSupplier as counterparty and skipPhotoUpload set. A create therefore goes straight to
     * code 104 without touching the upload chain.
     */
    @SuppressWarnings("unchecked")
    public SaveProductJob(Context context, CstObjProduct product, boolean isBackground) {
        this(context, product, product.toJson(), null, null, null, null, null, null, (HashMap) (new HashMap()), R.id.mi_product, (CstObjCntr) (new CstObjSupplier()),
                isBackground, true, (CstObjDoc) (null));
    }

    /**
     * Builds a job with up to four photos and no stock data. All the photos are uploaded on
     * create, but an update uploads only the first.
     */
    @SuppressWarnings("unchecked")
    public SaveProductJob(Context context, CstObjProduct product, File firstPhoto, File secondPhoto, File thirdPhoto, File fourthPhoto) {
        this(context, product, product.toJson(), null, firstPhoto, secondPhoto, thirdPhoto, fourthPhoto, null, (HashMap) (new HashMap()), R.id.mi_product, (CstObjCntr) (new CstObjSupplier()),
                false, false, (CstObjDoc) (null));
    }

    /**
     * Builds a job from every editor input: modifications, photos, stores with their target
     * quantities and the counterparty for income documents. The photos are uploaded and the body
     * comes from product.toJson().
     */
    @SuppressWarnings("unchecked")
    public SaveProductJob(Context context, CstObjProduct product, ArrayList modifies, File firstPhoto, File secondPhoto, File thirdPhoto, File fourthPhoto, ArrayList stores, HashMap storeQuantities, int currentMenuId, CstObjCntr contragent) {
        this(context, product, product.toJson(), modifies, firstPhoto, secondPhoto, thirdPhoto, fourthPhoto, stores, storeQuantities, currentMenuId, contragent, false, false,
                (CstObjDoc) (null));
    }

    /**
     * Main constructor, reached by all the others. It stores its inputs in fields whose names
     * differ from the parameters: productExcel becomes product, the CstObjCntr named document
     * becomes contragent, and documentIncome becomes document. The Handler is created here, so the
     * constructing thread must have a Looper, because Handler(Callback) throws otherwise.
     */
    @SuppressWarnings("unchecked")
    public SaveProductJob(Context context, CstObjProduct productExcel, JSONObject json, ArrayList modifies, File firstPhoto, File secondPhoto, File thirdPhoto, File fourthPhoto, ArrayList stores, HashMap storeQuantities, int productMenuId, CstObjCntr document, boolean isBackground, boolean skipPhotoUpload, CstObjDoc documentIncome) {
        this.context = context;
        this.product = productExcel;
        // A null body becomes an empty object, so the later put calls have a target.
        this.productJson = (null == json) ? new JSONObject() : json;
        // A missing or empty "code" is removed. For example, {"code":""} leaves the body with no
        // code key, while {"code":"A1"} is kept.
        if (TextUtils.isEmpty(this.productJson.optString("code", ""))) {
            this.productJson.remove("code");
        }
        this.modifies = modifies;
        this.firstPhoto = firstPhoto;
        this.secondPhoto = secondPhoto;
        this.thirdPhoto = thirdPhoto;
        this.fourthPhoto = fourthPhoto;
        this.stores = (null != stores) ? stores : new ArrayList();
        this.storeQuantities = storeQuantities;
        this.productMenuId = productMenuId;
        this.contragent = document;
        this.document = documentIncome;

        // The channel id is fixed; the progress and success notifications reuse this builder.
        notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
        notificationId =  UtilsNotification.nextId();
        this.isBackground = isBackground;
        this.skipPhotoUpload = skipPhotoUpload;

        handler = new Handler(this); // its pending steps keep the job alive; nothing else holds it

        photoUrls = new JSONArray();

        // Logs the json argument as it was passed, before the null replacement and code removal
        // above.
        UtilsLog.logDebug(logTag, "request>>" + json);
    }

    /**
     * Records the product as a local object, then shows a high-priority error notice that opens
     * ActWork on the offline menu. It uses a new builder under the same notificationId, so it
     * replaces the deleting progress notice rather than adding a second one.
     */
    private void notifyDeleteFailed() {
        CstObjLocal errorObj = new CstObjLocal(product);
        App.addLocalObject(errorObj);

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();

        final String title, msg;

        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        // Picks the title and ticker by product type, and any other type falls back to the
        // inventory strings. The title is shown; msg, formatted with the product name, is used
        // only as the ticker.
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_delete_product_group);
                msg = res.getString(R.string.job_fmt_fail_delete_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_fail_delete_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_delete_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_delete_product_service);
                msg = res.getString(R.string.job_fmt_fail_delete_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_delete_product_set);
                msg = res.getString(R.string.job_fmt_fail_delete_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_fail_delete_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_delete_product_inventory, product.getName());
                break;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        // Priority 2 is the maximum NotificationCompat priority. setOnlyAlertOnce keeps a repeat
        // post under the same id from alerting again.
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setCategory("err")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(bitmapIcon)
        ;
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Shows an indeterminate progress bar with the "sending data" text on the shared builder until
     * the delete answer arrives.
     */
    private void notifyDeleting() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_deleting_product_group);
                msg = res.getString(R.string.job_fmt_deleting_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_deleting_product_inventory);
                msg = res.getString(R.string.job_fmt_deleting_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_deleting_product_service);
                msg = res.getString(R.string.job_fmt_deleting_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_deleting_product_set);
                msg = res.getString(R.string.job_fmt_deleting_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_deleting_product_inventory);
                msg = res.getString(R.string.job_fmt_deleting_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory("progress")
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(0)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Turns the shared progress notice into a minimum-priority success notice, clears the bar with
     * setProgress(0, 0, false), has UtilsNotification cancel it after 5000 ms and broadcasts
     * status 2 with action 3. The other success notices use action 1 for a single create, 2 for an
     * update and 4 for a group create.
     */
    private void notifyDeleted() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_deleted_product_group);
                msg = res.getString(R.string.job_fmt_deleted_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_deleted_product_inventory);
                msg = res.getString(R.string.job_fmt_deleted_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_deleted_product_service);
                msg = res.getString(R.string.job_fmt_deleted_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_deleted_product_set);
                msg = res.getString(R.string.job_fmt_deleted_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_deleted_product_inventory);
                msg = res.getString(R.string.job_fmt_deleted_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setPriority(-2)
                .setLargeIcon(bitmapIcon)
                .setProgress(0, 0, false)
        ;
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        sendBroadcastResult(2, 3);
    }

    /**
     * Records the failed creation locally before notifying. With modifications, one local object
     * is added per modification, all carrying the same random UUID key; without them, one object
     * holds the whole product. For example, three modifications give three local objects that
     * share one key.
     */
    private void notifyCreateFailed() {
        if (null != modifies && !modifies.isEmpty()) {
            String key = UUID.randomUUID().toString();
            // The list is raw, so each item is cast to V4ProductModify as the loop reads it.
            for (V4ProductModify modify : (ArrayList<V4ProductModify>) modifies) {
                CstObjLocal errorObj = new CstObjLocal(product, modify, key);
                App.addLocalObject(errorObj);
            }
        } else {
            CstObjLocal errorObj = new CstObjLocal(product);
            App.addLocalObject(errorObj);
        }

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();

        final String title, msg;

        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_create_product_group);
                msg = res.getString(R.string.job_fmt_fail_create_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_create_product_service);
                msg = res.getString(R.string.job_fmt_fail_create_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_create_product_set);
                msg = res.getString(R.string.job_fmt_fail_create_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setAutoCancel(true)
                .setCategory("err")
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for creating many products at once. GROUP and INVENTORY both use the
     * inventory group strings.
     */
    private void notifyCreatingGroup() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case INVENTORY:
            case GROUP: {
                title = res.getString(R.string.job_creating_group_product_inventory);
                msg = res.getString(R.string.job_fmt_creating_group_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_creating_group_product_service);
                msg = res.getString(R.string.job_fmt_creating_group_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_creating_group_product_set);
                msg = res.getString(R.string.job_fmt_creating_group_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_creating_group_product_inventory);
                msg = res.getString(R.string.job_fmt_creating_group_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory("progress")
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(0)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Success notice for creating many products at once, broadcasting action 4. Its type switch
     * matches the one in notifyCreatingGroup.
     */
    private void notifyGroupCreated() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case INVENTORY:
            case GROUP: {
                title = res.getString(R.string.job_created_group_product_inventory);
                msg = res.getString(R.string.job_fmt_created_group_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_created_group_product_service);
                msg = res.getString(R.string.job_fmt_created_group_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_created_group_product_set);
                msg = res.getString(R.string.job_fmt_created_group_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_created_group_product_inventory);
                msg = res.getString(R.string.job_fmt_created_group_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setPriority(-2)
                .setLargeIcon(bitmapIcon)
                .setProgress(0, 0, false)
        ;
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        sendBroadcastResult(2, 4);
    }

    /**
     * Failure notice for creating a single product. Unlike notifyCreateFailed, it ignores
     * modifications and stores exactly one local object for the product.
     */
    private void notifyCreateFailedSingle() {
        CstObjLocal errorObj = new CstObjLocal(product);
        App.addLocalObject(errorObj);

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();

        final String title, msg;

        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_create_product_group);
                msg = res.getString(R.string.job_fmt_fail_create_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_create_product_service);
                msg = res.getString(R.string.job_fmt_fail_create_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_create_product_set);
                msg = res.getString(R.string.job_fmt_fail_create_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setCategory("err")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Same progress notice as the other operations, except that its priority is 1 (high) instead
     * of 0 (default).
     */
    private void notifyCreating() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_creating_product_group);
                msg = res.getString(R.string.job_fmt_creating_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_creating_product_inventory);
                msg = res.getString(R.string.job_fmt_creating_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_creating_product_service);
                msg = res.getString(R.string.job_fmt_creating_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_creating_product_set);
                msg = res.getString(R.string.job_fmt_creating_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_creating_product_inventory);
                msg = res.getString(R.string.job_fmt_creating_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory("progress")
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(1)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Success notice for a single created product. By the time it runs, createOneProduct has set
     * the server id on product, so the broadcast carries that id.
     */
    private void notifyCreated() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_created_product_group);
                msg = res.getString(R.string.job_fmt_created_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_created_product_inventory);
                msg = res.getString(R.string.job_fmt_created_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_created_product_service);
                msg = res.getString(R.string.job_fmt_created_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_created_product_set);
                msg = res.getString(R.string.job_fmt_created_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_created_product_inventory);
                msg = res.getString(R.string.job_fmt_created_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setAutoCancel(true)
                .setPriority(-2)
                .setLargeIcon(bitmapIcon)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setProgress(0, 0, false)
        ;
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        sendBroadcastResult(2, 1);
    }

    /**
     * Failure notice for an update. It is reached from a transport error or from a response
     * without a true "status".
     */
    private void notifyUpdateFailed() {
        CstObjLocal errorObj = new CstObjLocal(product);
        App.addLocalObject(errorObj);

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        Resources res = context.getResources();

        final String title, msg;

        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_update_product_group);
                msg = res.getString(R.string.job_fmt_fail_update_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_fail_update_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_update_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_update_product_service);
                msg = res.getString(R.string.job_fmt_fail_update_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_update_product_set);
                msg = res.getString(R.string.job_fmt_fail_update_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_fail_update_product_inventory);
                msg = res.getString(R.string.job_fmt_fail_update_product_inventory, product.getName());
                break;
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
        builder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setCategory("err")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(bitmapIcon)
        ;
        UtilsNotification.notifyWithChannel(notificationId, builder.build());
    }

    /**
     * Progress notice for updates; updatePhotos also shows it before its upload.
     */
    private void notifyUpdating() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_updating_product_group);
                msg = res.getString(R.string.job_fmt_updating_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_updating_product_inventory);
                msg = res.getString(R.string.job_fmt_updating_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_updating_product_service);
                msg = res.getString(R.string.job_fmt_updating_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_updating_product_set);
                msg = res.getString(R.string.job_fmt_updating_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_updating_product_inventory);
                msg = res.getString(R.string.job_fmt_updating_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory("progress")
                .setTicker(msg)
                .setProgress(0, 0, true)
                .setPriority(0)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(bitmapIcon)
        ;

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Success notice for an update, with action 2. It is posted as soon as the update answer
     * arrives, while the stock documents started just before it may still be in flight.
     */
    private void notifyUpdated() {
        Resources res = context.getResources();

        final String title, msg;
        Bitmap bitmapIcon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_updated_product_group);
                msg = res.getString(R.string.job_fmt_updated_product_group, product.getName());
                break;
            }
            case INVENTORY: {
                title = res.getString(R.string.job_updated_product_inventory);
                msg = res.getString(R.string.job_fmt_updated_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_updated_product_service);
                msg = res.getString(R.string.job_fmt_updated_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_updated_product_set);
                msg = res.getString(R.string.job_fmt_updated_product_set, product.getName());
                break;
            }
            default: {
                title = res.getString(R.string.job_updated_product_inventory);
                msg = res.getString(R.string.job_fmt_updated_product_inventory, product.getName());
                break;
            }
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(msg)
                .setPriority(-2)
                .setLargeIcon(bitmapIcon)
                .setProgress(0, 0, false)
        ;
        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelDelayed(notificationId, 5000L);

        sendBroadcastResult(2, 2);
    }

    /**
     * Chooses the path from the product's id and deleted flag. An empty id means create, even when
     * the product is flagged deleted; a non-empty id with the flag means delete; a non-empty id
     * without it means update. For example, id "" gives create, id "p1" flagged deleted gives
     * delete, and id "p1" not deleted gives update.
     */
    private void saveProduct() {
        // Reset so that a second start() on the same job does not carry URLs from the previous run
        // into the create chain.
        photoUrls = new JSONArray();

        final boolean hasId = !(TextUtils.isEmpty(product.getId()));
        final boolean isDeleted = product.isDeleted();
        if (hasId) {
            if (isDeleted) {
                isNew = false;

                notifyDeleting();

                // A delete sends no photos and no stock documents; only the response decides
                // between the deleted notice and the failed notice.
                UtilsHttpHelper.deleteProduct(logTag, product.getId(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        // Transport errors are logged and passed as text to LibErrors before the
                        // failed notice is shown.
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);

                        notifyDeleteFailed();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Success needs a true "status". Otherwise the numeric "error" field goes
                        // to LibErrors.dispatchError, or 0 when the response is null or lacks that
                        // field.
                        if (null != response && response.optBoolean("status", false)) {
                            notifyDeleted();
                        } else {
                            LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            notifyDeleteFailed();
                        }
                    }
                });
            } else {
                isNew = false;

                notifyUpdating();

                // The update path uploads only the first photo. Both callbacks post code 108, so
                // the update is sent whether or not a photo was uploaded.
                uploadFile(firstPhoto, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        try {
                            // On any upload error, including a missing file, the body keeps the
                            // product's current pictures and is marked pic_uploaded false.
                            photoUrls = new JSONArray(product.getPics());
                            productJson.put("pic", photoUrls);
                            productJson.put("pic_uploaded", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(108);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                        try {
                            if (null != response && response.optBoolean("status", false)) {
                                String picUrl = response.optString("url", "");
                                // Places the new URL by photoIndex: an index inside the list
                                // replaces that slot, an index at or past the end appends it, and
                                // -1 puts it at the front. For example, pictures [a, b] give [a,
                                // url] with index 1, [a, b, url] with index 5, and [url, a, b]
                                // with -1.
                                if (photoIndex >= 0 && photoIndex < product.getPics().size()) {
                                    product.getPics().set(photoIndex, picUrl); // the card's slot replaces its photo
                                } else if (photoIndex >= 0) {
                                    product.getPics().add(picUrl);
                                } else {
                                    product.getPics().add(0, picUrl);
                                }
                                // The product's own picture list is changed in place, and the body
                                // is rebuilt from it.
                                photoUrls = new JSONArray(product.getPics());

                                productJson.put("pic", photoUrls);
                                productJson.put("pic_uploaded", true);
                            } else {
                                // A response without a true status leaves the body's pictures
                                // untouched, and the update still goes ahead.
                                LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(108);
                    }
                });
            }
        } else {
            isNew = true;

            // With modifications the group progress text is shown. Code 104 makes the choice
            // between creating many products and creating one again.
            if (null != modifies && !modifies.isEmpty()) {
                notifyCreatingGroup();
            } else {
                notifyCreating();
            }
            // With skipPhotoUpload the chain starts directly at creation, and the body's "pic" is
            // left as it was.
            if (skipPhotoUpload) {
                handler.sendEmptyMessage(104);
            } else {
                UtilsLog.logDebug(logTag, "uploadPhoto 1: " + firstPhoto);
                // First step of the create chain; its callbacks decide whether code 101 goes on to
                // upload the second photo.
                uploadFile(firstPhoto, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        try {
                            productJson.put("pic", photoUrls);
                            // photoUrls is still empty at this point, so the body gets an empty
                            // "pic" and pic_uploaded false.
                            productJson.put("pic_uploaded", !(photoUrls.length() == 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A null or empty error, which uploadFile gives for a missing file, skips
                        // the remaining photos and starts creation with code 104. A real error
                        // message moves on to the second photo with code 101. For example, a null
                        // firstPhoto gives onError(null) and jumps straight to 104.
                        handler.sendEmptyMessage(TextUtils.isEmpty(error) ? 104 : 101);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                        try {
                            if (null != response && response.optBoolean("status", false)) {
                                // URLs are appended in upload order, so the body's pictures follow
                                // the first to fourth photo, minus any that failed.
                                photoUrls.put(response.optString("url", ""));

                                productJson.put("pic", photoUrls);
                                productJson.put("pic_uploaded", true);
                            } else {
                                LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Any answer, good or bad, continues to the second photo.
                        handler.sendEmptyMessage(101);
                    }
                });
            }
        }
    }

    /**
     * Broadcasts the job result only to the package named by the pckg_app_main string, because
     * setPackage limits delivery to that package. It carries the product, a fixed type 5, and the
     * status and action codes given by the notify methods.
     */
    private void sendBroadcastResult(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        intent.setPackage(App.getContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type", 5);
        intent.putExtra("key_object", product);
        intent.putExtra("key_status", status);
        intent.putExtra("key_action", action);
        context.sendBroadcast(intent);
    }

    /**
     * Rewrites the component lists of the kits that contain this product. For every cached product
     * P: if product.getContainers() holds P's id, a component entry for this product is added to
     * P; if only the old copy held P's id, productId is removed from P's components. Every P
     * touched is then sent in one bulk update.
     */
    private void saveComponents(String productId, CstObjProduct productOld) {
        // One template is reused for every kit. Its unit, price, quantity and sum are set per kit
        // and a copy is stored, so the next pass's changes do not reach entries already added. It
        // starts with zeros and an empty string.
        CstObjProductToKit component = new CstObjProductToKit(productId, product.getName(), product.getProductType(), 0., 0., 0., "");

        JSONArray body = new JSONArray();
        for (CstObjProduct cstObjProduct : (Collection<CstObjProduct>) UtilsNetwork.getProducts().values()) {
            boolean wasExists = (null != productOld && productOld.getContainers().containsKey(cstObjProduct.getId()));
            if (product.getContainers().containsKey(cstObjProduct.getId())) {
                CstObjProductToKit container = (CstObjProductToKit) product.getContainers().get(cstObjProduct.getId());
                try {
                    JSONObject productJS = new JSONObject();
                    // Each touched kit is sent as its id, its name and its full component list,
                    // not just the changed entry.
                    productJS.put("_id", cstObjProduct.getId());
                    productJS.put("name", cstObjProduct.getName());

                    // The unit comes from the kit P, while the price, quantity and sum come from
                    // the container entry this product holds for P.
                    component.setUnit(cstObjProduct.getUnit());
                    component.setPrice(container.getPrice());
                    component.setQty(container.getQty());
                    component.setSum(container.getSum());

                    cstObjProduct.addComponent(new CstObjProductToKit(component));

                    productJS.put("component", cstObjProduct.getComponentsJson());
                    body.put(productJS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (wasExists) {
                    try {
                        JSONObject productJS = new JSONObject();
                        productJS.put("_id", cstObjProduct.getId());
                        productJS.put("name", cstObjProduct.getName());

                        // The removal uses productId, the id passed in, as the key in P's
                        // components.
                        cstObjProduct.getComponents().remove(productId);
                        productJS.put("component", cstObjProduct.getComponentsJson());

                        body.put(productJS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The answer is ignored and errors are only logged, so a failed component update does not
        // change the success notice.
        UtilsHttpHelper.updateProducts(body.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(logTag, error);
            }

            @Override
            public void onSuccess(JSONObject response) {

            }
        });
    }

    /**
     * Sends the update. On success it refreshes kit components, adds group data and starts stock
     * documents when shouldCreateStockDocs is set, then shows the updated notice. The product
     * parameter hides the field of the same name; code 108 passes the field itself.
     */
    private void updateProduct(final CstObjProduct product, JSONObject body, final boolean shouldCreateStockDocs) {
        UtilsHttpHelper.updateProduct(product.getId(), body, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(logTag, error);
                LibErrors.dispatchErrorMessage(error, null);

                notifyUpdateFailed();
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (null != response && response.optBoolean("status", false)) {
                    JSONArray data = response.optJSONArray("data");
                    // Takes the id from data[0]._id, or "" when data or its first entry is
                    // missing. For example, {"status":true,"data":[{"_id":"p1"}]} gives "p1".
                    String productId = (null != data) ? (null != data.optJSONObject(0) ? data.optJSONObject(0).optString("_id", "") : "") : "";
                    // The cached copy under the same id supplies the kits the product belonged to
                    // before this edit.
                    CstObjProduct productOld = (CstObjProduct) UtilsNetwork.getProducts().get(product.getId());
                    // && binds tighter than ||, so components are saved when the new product has
                    // containers, or when the cached copy exists and had containers.
                    if (!product.getContainers().isEmpty() || null != productOld && !productOld.getContainers().isEmpty()) {
                        saveComponents(productId, productOld);
                    }
                    if (shouldCreateStockDocs) {
                        // With a group id, the body gets a "group" object holding the id, the name
                        // and the properties, each value trimmed. The store documents built from
                        // the body then carry that group.
                        if (!product.getGroupId().isEmpty()) {
                            try {
                                JSONObject group = new JSONObject();
                                JSONArray properties = new JSONArray();
                                for (String property : (Set<String>) product.getProperties().keySet()) {
                                    JSONObject prop = new JSONObject();
                                    prop.put("key", property);
                                    prop.put("value", ((String) product.getProperties().get(property)).trim());
                                    properties.put(prop);
                                }
                                group.put("property", properties);
                                group.put("_id", product.getGroupId());
                                group.put("name", product.getGroupName());
                                body.put("group", group);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Starts the per-store chain at index 0. The chain then runs on its own,
                        // and notifyUpdated below does not wait for it.
                        createStoreDocs(productId, body, 0);
                    }

                    notifyUpdated();

                    finish();
                } else {
                    LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);

                    notifyUpdateFailed();
                }
            }
        });
    }

    private void finish() {

    }

    /**
     * A null, missing or unreadable file is reported at once through onError(null), with no
     * request made. The create chain treats that empty error as the end of the photos.
     */
    private void uploadFile(File file, UtilsHttpHelper.ResponseJSON responseJSON) {
        if (null == file || !file.exists() || !file.canRead()) {
            responseJSON.onError(null);
        } else {
            UtilsHttpHelper.uploadPhoto(logTag, file, responseJSON);
        }
    }

    /**
     * Posts one CHANGE document of sub_type "in" for each store with a non-zero quantity, from
     * that store to the counterparty, priced at doubleValue. It walks the stores recursively: each
     * response, error or success, calls it again with i + 1, and it stops when i passes the end of
     * the list. For example, stores [A, B, C] with quantities {A: 2, C: 1} post for A, skip B,
     * post for C, then stop at i = 3.
     */
    private void createIncomeDocs(String productId, JSONObject productJson, int i, Double doubleValue) {
        UtilsLog.logVerbose("AAA", "---------------------Create inchange doc------------------");
        final CstObjStore s = (i >= 0 && i < stores.size()) ? (CstObjStore) stores.get(i) : null;
        if (null != s) {
            UtilsLog.logVerbose("AAA", "store -> " + s.getName());
            UtilsLog.logVerbose("AAA", "store number -> " + i);
            // A store missing from the map counts as 0 and is skipped without a request.
            double qty = (null != storeQuantities.get(s.getId())) ? ((Double) storeQuantities.get(s.getId())) : 0.0;
            if (qty != 0) {
                JSONArray products = new JSONArray();
                JSONObject productJS = new JSONObject();
                try {
                    productJS.put("_id", productId);
                    productJS.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(qty)));
                    productJS.put("price", doubleValue);
                    // The line total is price times quantity, passed through formatFixedBoxed with
                    // 2 and parsed back to a double. For example, price 12.5 and quantity 4 give
                    // 50.0 for both sub and sum.
                    productJS.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(doubleValue * qty, 2)));
                    productJS.put("discount_sum", 0.0);
                    productJS.put("discount_percent", 0.0);
                    productJS.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(doubleValue * qty, 2)));
                    JSONObject product = new JSONObject();
                    // getString and getJSONArray throw when name, sku, barcode, categories, type
                    // or unit is missing. The catch then only logs, and the recursion stops, so no
                    // later store gets a document.
                    product.put("name", productJson.getString("name"));
                    product.put("sku", productJson.getString("sku"));
                    product.put("barcode", productJson.getString("barcode"));
                    product.put("code", productJson.optString("code"));
                    // Code and group are the only product fields that may be missing: code falls
                    // back to optString's default, and group to an empty object.
                    product.put("group", productJson.has("group") ? productJson.optJSONObject("group") : new JSONObject());
                    product.put("categories", productJson.getJSONArray("categories"));
                    product.put("type", productJson.getString("type"));
                    product.put("unit", productJson.getString("unit"));

                    productJS.put("product", product);

                    products.put(productJS);
                    JSONObject requestPut = new JSONObject();
                    JSONObject to = new JSONObject();
                    // The counterparty is the receiving side and the store is the sending side.
                    to.put("_id", contragent.getId());
                    to.put("name", contragent.getName());
                    to.put("type", contragent.getCntrType().getValue());
                    requestPut.put("to", to);

                    JSONObject from = new JSONObject();
                    from.put("_id", s.getId());
                    from.put("name", s.getName());
                    from.put("type", s.getCntrType().getValue());
                    requestPut.put("from", from);

                    requestPut.put("store", s.getId());
                    requestPut.put("products", products);
                    requestPut.put("status", true);
                    // The document totals equal the line totals, because the document holds
                    // exactly one product line.
                    requestPut.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(doubleValue * qty, 2)));
                    requestPut.put("discount_sum", 0.0);
                    requestPut.put("discount_percent", 0.0);
                    requestPut.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(doubleValue * qty, 2)));
                    requestPut.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(qty)));
                    // The date is in seconds from UtilsTimeProvider, and the currency is read from
                    // the app preferences.
                    requestPut.put("date", UtilsTimeProvider.getNowSeconds());
                    requestPut.put("comment", "");
                    requestPut.put("currency", App.getPreference("currency"));
                    requestPut.put("sub_type", "in");

                    // The same random UUID goes into the body and is also passed to
                    // createDocument.
                    String uuid = UUID.randomUUID().toString();
                    requestPut.put("uuid", uuid);
                    UtilsLog.logVerbose("AAA", "doc -> " + requestPut);

                    UtilsHttpHelper.createDocument(null, new TypeDoc(Enums.Docs.CHANGE), requestPut, uuid, new UtilsHttpHelper.ResponseJSON() {
                                @Override
                                public void onError(String error) {
                                    UtilsLog.logVerbose("AAA", "onErrorResponse -> " + error);
                                    UtilsLog.logError(logTag, error);
                                    // A failed document does not stop the chain; the next store is
                                    // tried.
                                    createIncomeDocs(productId, productJson, i + 1, doubleValue);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    UtilsLog.logVerbose("AAA", "onResponseJSON -> " + response);
                                    createIncomeDocs(productId, productJson, i + 1, doubleValue);
                                }
                            }
                    );
                } catch (JSONException e) {
                    UtilsLog.logVerbose("AAA", "1 -> ");
                    e.printStackTrace();
                }
            } else {
                UtilsLog.logVerbose("AAA", "Inchange NOT need -> ");
                createIncomeDocs(productId, productJson, i + 1, doubleValue);
            }
        }

    }

    /**
     * Posts one stock CHANGE document for each store whose quantity needs changing, with the store
     * on both sides. It advances by recursion like createIncomeDocs, calling itself with i + 1
     * after each response or skipped store, and ends after the last store.
     */
    private void createStoreDocs(String productId, JSONObject productJson, int i) {
        final CstObjStore s = (i >= 0 && i < stores.size()) ? (CstObjStore) stores.get(i) : null;
        if (null != s) {
            // A store absent from the map has target 0, so an update posts minus its whole current
            // stock. For example, stock 5 with no entry posts -5.
            double qty = (null != storeQuantities.get(s.getId())) ? ((Double) storeQuantities.get(s.getId())) : 0.;
            boolean shouldPost;
            // For an existing product with both ids known, the document carries the difference
            // between the target and the current stock. For example, stock 10 and target 7 post
            // -3, while a target equal to the stock posts nothing. In every other case, a non-zero
            // target is posted as it is.
            if (!isNew && null != product && !TextUtils.isEmpty(product.getId()) && !TextUtils.isEmpty(productId)) {
                if (qty != product.getStockFor(s.getId())) {
                    shouldPost = true;
                    qty = qty - product.getStockFor(s.getId());
                } else {
                    shouldPost = false;
                }
            } else {
                shouldPost = (qty != 0.);
            }
            if (shouldPost) {
                JSONObject requestPut = new JSONObject();
                JSONArray products = new JSONArray();
                JSONObject productJS = new JSONObject();
                try {
                    productJS.put("_id", productId);
                    productJS.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(qty)));
                    // Every money field is the string "0.0"; only the quantity carries a value.
                    productJS.put("price", "0.0");
                    productJS.put("sub", "0.0");
                    productJS.put("discount_sum", "0.0");
                    productJS.put("discount_percent", "0.0");
                    productJS.put("sum", "0.0");
                    JSONObject product = new JSONObject();
                    product.put("name", productJson.getString("name"));
                    product.put("sku", productJson.getString("sku"));
                    product.put("barcode", productJson.getString("barcode"));
                    product.put("code", productJson.optString("code"));
                    product.put("group", productJson.has("group") ? productJson.optJSONObject("group") : new JSONObject());
                    product.put("categories", productJson.getJSONArray("categories"));
                    product.put("type", productJson.getString("type"));
                    product.put("unit", productJson.getString("unit"));

                    productJS.put("product", product);

                    products.put(productJS);

                    JSONObject from = new JSONObject();
                    from.put("_id", s.getId());
                    from.put("name", s.getName());
                    from.put("type", s.getCntrType().getValue());
                    requestPut.put("from", from);
                    // "from" and "to" are the same store object, so the document adjusts only that
                    // store's stock.
                    requestPut.put("to", from);
                    requestPut.put("store", s.getId());
                    requestPut.put("products", products);
                    requestPut.put("status", true);
                    requestPut.put("sub", "0.0");
                    requestPut.put("discount_sum", "0.0");
                    requestPut.put("discount_percent", "0.0");
                    requestPut.put("sum", "0.0");
                    requestPut.put("qty", qty);
                    requestPut.put("date", UtilsTimeProvider.getNowSeconds());
                    requestPut.put("comment", "");
                    requestPut.put("currency", App.getPreference("currency"));

                    String uuid = UUID.randomUUID().toString();
                    requestPut.put("uuid", uuid);

                    UtilsHttpHelper.createDocument(null, new TypeDoc(Enums.Docs.CHANGE), requestPut, uuid, new UtilsHttpHelper.ResponseJSON() {
                                @Override
                                public void onError(String error) {
                                    UtilsLog.logError(logTag, error);
                                    createStoreDocs(productId, productJson, i + 1);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    createStoreDocs(productId, productJson, i + 1);
                                }
                            }
                    );
                } catch (JSONException e) {
                    // As in createIncomeDocs, a missing required body field ends the chain here.
                    e.printStackTrace();
                }
            } else {
                createStoreDocs(productId, productJson, (i + 1));
            }
        }
    }

    /**
     * Creates one product per modification in a single request. Each entry is the body with the
     * name "<product name> (<modification name>)", the modification's code and barcode, and a
     * group object shared by all entries. That group's _id is one random UUID, its name is the
     * product name, and it carries the modification's properties. For example, product "Shirt"
     * with modifications "Red" and "Blue" yields "Shirt (Red)" and "Shirt (Blue)" in one group.
     */
    private void createManyProducts(JSONObject productJson) {
        JSONArray requestPut = new JSONArray();
        try {
            String groupId = UUID.randomUUID().toString();
            JSONObject group = new JSONObject();
            group.put("_id", groupId);
            group.put("name", product.getName());
            for (V4ProductModify modify : (ArrayList<V4ProductModify>) modifies) {
                // productJson itself is overwritten on each pass, so after the loop it holds the
                // last modification's name, code, barcode and group.
                productJson.put("name", product.getName() + " (" + modify.getName() + ")");
                productJson.put("code", modify.getCode());
                productJson.put("barcode", modify.getBarcode());
                JSONArray array = new JSONArray();
                for (Map.Entry entry : ((Set<Map.Entry>) modify.getProperties().entrySet())) {
                    JSONObject property = new JSONObject();
                    property.put("key", entry.getKey());
                    property.put("value", entry.getValue());
                    array.put(property);
                }
                group.put("property", array);
                // The group and the body are copied by toString and reparsing, so later passes
                // that change them do not alter entries already in the array.
                productJson.put("group", new JSONObject(group.toString()));
                requestPut.put(new JSONObject(productJson.toString()));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, and the entries built before it are still sent.
            e.printStackTrace();
        }

        UtilsLog.logVerbose(logTag, "requestARRAY -> " + requestPut);

        // The whole array goes in one createProducts call, so a single answer decides success or
        // failure for all the modifications.
        UtilsHttpHelper.createProducts(logTag, requestPut.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(logTag, error);
                LibErrors.dispatchErrorMessage(error, null);

                // A transport error stores every modification locally, all under one shared key,
                // through notifyCreateFailed.
                notifyCreateFailed();
            }

            @Override
            public void onSuccess(JSONObject response) {
                UtilsLog.logVerbose(logTag, "CREATE MANY PRODS>>>>" + response);
                if (null != response && response.optBoolean("status", false)) {
                    if (!product.isGroup()) {
                        // Only non-group products send a createProduct event. Its parameters
                        // include pic_uploaded from the body, the modification count and
                        // skipPhotoUpload, and its answer is ignored. This path saves no
                        // components and posts no stock documents.
                        final JSONObject event = UtilsStatic.buildEventPayload("createProduct", product.getEventParams(productJson.optBoolean("pic_uploaded", false), false, true, modifies.size(), skipPhotoUpload));
                        UtilsHttpHelper.sendEvent(logTag, event, new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String error) {

                            }

                            @Override
                            public void onSuccess(JSONObject response) {

                            }
                        });
                    }

                    notifyGroupCreated();

                    finish();
                } else {
                    LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                    notifyCreateFailed();
                }
            }
        });
    }

    /**
     * Creates a single product. On success it sends an event, stores the new id on the product,
     * saves kit components, posts income documents when stock is enabled and shows the created
     * notice.
     */
    private void createOneProduct(JSONObject productJson, final boolean isStockEnabled) {
        try {
            // The body goes out with an empty "component" array; saveComponents afterwards writes
            // this product into the kits' component lists.
            productJson.put("component", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsLog.logVerbose(logTag, "request one -> " + productJson);
        UtilsHttpHelper.createProduct(logTag, productJson, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(logTag, error);
                LibErrors.dispatchErrorMessage(error, null);

                notifyCreateFailedSingle();
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (null != response && response.optBoolean("status", false)) {
                    if (!product.isGroup()) {
                        boolean stock = false;
                        // The event's stock flag is true when stock is enabled and any listed
                        // store has a non-zero quantity. For example, {A: 0, B: 3} gives true,
                        // while {A: 0} gives false.
                        if (isStockEnabled && !storeQuantities.isEmpty()) {
                            for (CstObjStore o : (ArrayList<CstObjStore>) stores) {
                                if (storeQuantities.containsKey(o.getId())) {
                                    double st = ((Double) storeQuantities.get(o.getId()));
                                    if (st != 0.) {
                                        stock = true;
                                        break;
                                    }
                                }
                            }
                        }
                        final JSONObject event = UtilsStatic.buildEventPayload("createProduct", product.getEventParams(productJson.optBoolean("pic_uploaded", false), stock, false, 1, skipPhotoUpload));
                        UtilsHttpHelper.sendEvent(logTag, event, new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String error) {

                            }

                            @Override
                            public void onSuccess(JSONObject response) {

                            }
                        });
                    }
                    JSONArray data = response.optJSONArray("data");
                    String productId = "";
                    // The server id from data[0]._id is set on the product before saveComponents,
                    // the income documents and the broadcast in notifyCreated use it. With no
                    // data, the product's id stays as it was and productId is "".
                    if (null != data) {
                        JSONObject created = data.optJSONObject(0);
                        if (null != created) {
                            productId = created.optString("_id", "");
                            product.setId(productId);
                        }
                    }
                    if (!product.getContainers().isEmpty()) {
                        // Passing null as the old copy means kits are only added to here, never
                        // removed from.
                        saveComponents(productId, null);
                    }
                    if (isStockEnabled) {
                        // Income documents are priced at the purchase price and run on their own;
                        // notifyCreated does not wait for them.
                        createIncomeDocs(productId, productJson, 0, product.getPurchase());
                    }

                    notifyCreated();

                    finish();
                } else {
                    LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);

                    notifyCreateFailedSingle();
                }
            }
        });

    }

    /**
     * Runs the job; every later step follows from server answers and handler messages.
     */
    public void start() {
        saveProduct();
    }

    /**
     * Replaces or removes the photo at photoIndex, then updates the product through code 108,
     * without going through saveProduct.
     */
    public void updatePhotos() {
        notifyUpdating();

        uploadFile(firstPhoto, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                // On failure, including a missing file, the photo at photoIndex is left out of the
                // body, while the product's own list stays unchanged. For example, pictures [a, b,
                // c] with index 1 give "pic" [a, c].
                UtilsLog.logError(logTag, error);
                try {
                    photoUrls = new JSONArray();
                    for (int i = 0; i < product.getPics().size(); i++) {
                        if (photoIndex != i) {
                            photoUrls.put(product.getPic(i));
                        }
                    }
                    productJson.put("pic", photoUrls);
                    // pic_uploaded stays true as long as any picture remains.
                    productJson.put("pic_uploaded", !(photoUrls.length() == 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(108);
            }

            @Override
            public void onSuccess(JSONObject response) {
                UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                    try {
                        if (null != response && response.optBoolean("status", false)) {
                            String url = response.optString("url", "");

                            // The URL replaces the slot at photoIndex, and an index at or past the
                            // end appends it. For example, [a, b] gives [a, url] with index 1, and
                            // [a, b, url] with index 2 or 5.
                            photoUrls = new JSONArray();
                            for (int i = 0; i < product.getPics().size(); i++) {
                                photoUrls.put(photoIndex == i ? url : product.getPic(i));
                            }
                            if (photoIndex >= photoUrls.length()) {
                                photoUrls.put(url);
                            }

                            productJson.put("pic", photoUrls);
                            productJson.put("pic_uploaded", true);
                            // The product's list is then replaced with the new array, so the
                            // product matches the body that is sent.
                            product.getPics().clear();
                            for (int i = 0; i < photoUrls.length(); i++) {
                                product.getPics().add(photoUrls.getString(i));
                            }
                        } else {
                            LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                handler.sendEmptyMessage(108);
            }
        });

    }

    /**
     * Runs the step named by msg.what. Codes 101 and 102 jump to 104 on an empty error and
     * otherwise advance to the next photo, while 103 goes to 104 either way.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 101: {
                UtilsLog.logDebug(logTag, "uploadPhoto 2: " + secondPhoto);
                // Second photo of the create chain; on success its URL is appended after the first
                // one's.
                uploadFile(secondPhoto, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        try {
                            productJson.put("pic", photoUrls);
                            productJson.put("pic_uploaded", !(photoUrls.length() == 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // As in the first step, an empty error skips the remaining photos and goes
                        // straight to creation.
                        handler.sendEmptyMessage(TextUtils.isEmpty(error) ? 104 : 102);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                        try {
                            if (null != response && response.optBoolean("status", false)) {
                                photoUrls.put(response.optString("url", ""));

                                productJson.put("pic", photoUrls);
                                productJson.put("pic_uploaded", true);
                            } else {
                                LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(102);
                    }
                });
                return true;
            }
            case 102: {
                UtilsLog.logDebug(logTag, "uploadPhoto 3: " + thirdPhoto);
                uploadFile(thirdPhoto, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        try {
                            productJson.put("pic", photoUrls);
                            productJson.put("pic_uploaded", !(photoUrls.length() == 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(TextUtils.isEmpty(error) ? 104 : 103);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                        try {
                            if (null != response && response.optBoolean("status", false)) {
                                photoUrls.put(response.optString("url", ""));

                                productJson.put("pic", photoUrls);
                                productJson.put("pic_uploaded", true);
                            } else {
                                LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(103);
                    }
                });
                return true;
            }
            case 103: {
                UtilsLog.logDebug(logTag, "uploadPhoto 4: " + fourthPhoto);
                uploadFile(fourthPhoto, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(logTag, error);
                        LibErrors.dispatchErrorMessage(error, null);
                        try {
                            productJson.put("pic", photoUrls);
                            productJson.put("pic_uploaded", !(photoUrls.length() == 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The fourth photo ends the upload chain whatever the outcome.
                        handler.sendEmptyMessage(104);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        UtilsLog.logDebug(logTag, "uploadPhoto: " + response);
                        try {
                            if (null != response && response.optBoolean("status", false)) {
                                photoUrls.put(response.optString("url", ""));

                                productJson.put("pic", photoUrls);
                                productJson.put("pic_uploaded", true);
                            } else {
                                LibErrors.dispatchError((null != response) ? response.optInt("error", 0) : 0, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(104);
                    }
                });
                return true;
            }
            case 104: {
                // The same modification test as in saveProduct picks between creating one product
                // per modification and creating one product.
                if (null != modifies && !modifies.isEmpty()) {
                    createManyProducts(productJson);
                } else {
                    UtilsLog.logDebug(logTag, "createOneProduct: " + productJson);
                    // Income documents are enabled only for INVENTORY products.
                    createOneProduct(productJson, product.getProductType().getValue() == Enums.Products.INVENTORY);
                }
                return true;
            }
            // These codes are consumed with no action, and no code in this class posts them.
            case 105:
            case 106:
            case 107: {
                return true;
            }
            case 108: {
                // Stock documents are enabled only for INVENTORY products.
                updateProduct(product, productJson, product.getProductType().getValue() == Enums.Products.INVENTORY);
                return true;
            }
        }
        // Unknown codes return false, so Handler falls back to its own handleMessage.
        return false;
    }
}
