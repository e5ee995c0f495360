/*
 * Sends one locally held product to the server according to its state: with no id it is created,
 * alone or as a batch of variants built from every combination of its group property values; with
 * an id it is updated, or deleted when flagged as deleted. Each request is asynchronous, and its
 * success callback drives the follow-up work: relinking kit components across the cached product
 * map and, when asked, posting one stock document per store by walking the store list one request
 * at a time. Progress and outcome notifications share one id, so results replace progress. Callers
 * build the job, then call start().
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
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveProductJobForLocal {
    public static final String TAG = "SaveProductJobForLocal";
    private Context context;
    private CstObjProduct product;
    private JSONObject productJson;
    /**
     * Maps each group property key to a comma-separated string of its values; when non-empty,
     * creation goes through createManyProducts instead of createProduct. Key order matters,
     * because the i-th value of each combination is paired with the i-th key during iteration.
     */
    private LinkedHashMap groupProperties;
    /**
     * Ordered list of CstObjStore objects; both stock document chains use the position in this
     * list as their cursor, so the order here is the order in which documents are posted.
     */
    private ArrayList stores;
    /**
     * Store id to target quantity; values are cast straight to double, so each one must be a boxed
     * Double, and a missing entry is read as zero.
     */
    private HashMap storeQuantities;
    private int menuId;
    /**
     * Used only as the "to" side of the incoming stock documents built in createStoreIncomeDoc.
     */
    private CstObjCntr counterparty; // Контрагент: Поставщик, Покупатель и т.д.
    /**
     * Shared by the progress notifications and most outcome notifications, so settings from an
     * earlier call, such as the small icon and category, stay in effect for the later ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken once per job, so every progress, success and failure notification for this job is
     * posted under the same id.
     */
    private int notificationId;
    private final boolean createStockDocs;
    private CstObjDoc doc;
    /**
     * Passed unchanged into the creation metric in both createProduct and createManyProducts.
     */
    private final boolean fullProductData;

    /**
     * Delegates to the six-argument constructor with all four files null, so the product's own
     * toJson() becomes the request body and no stock documents are created.
     */
    public SaveProductJobForLocal(Context context, CstObjProduct obj) {
        this (context, obj, null, null, null,null);
    }

    /**
     * Progress notification for batch creation; it fills the shared builder, which
     * showCreatedGroupNotification later reuses without setting its own small icon, so this must
     * run first.
     */
    private void showCreatingGroupNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        // The GROUP and default labels sit above INVENTORY with no statements of their own, so
        // GROUP, INVENTORY and any unlisted type all fall through to the inventory strings here.
        switch (product.getProductType().getValue()) {
            case GROUP:
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_creating_group_product_inventory);
                message = res.getString(R.string.job_fmt_creating_group_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_creating_group_product_service);
                message = res.getString(R.string.job_fmt_creating_group_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_creating_group_product_set);
                message = res.getString(R.string.job_fmt_creating_group_product_set, product.getName());
                break;
            }
        }

        // Indeterminate progress, that is setProgress(0, 0, true), shows a moving bar with no
        // percentage while the request is in flight.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }
    /**
     * Outcome notification for batch creation; it does not set a small icon or category, so it
     * depends on showCreatingGroupNotification having already filled the shared builder.
     */
    private void showCreatedGroupNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP:
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_created_group_product_inventory);
                message = res.getString(R.string.job_fmt_created_group_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_created_group_product_service);
                message = res.getString(R.string.job_fmt_created_group_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_created_group_product_set);
                message = res.getString(R.string.job_fmt_created_group_product_set, product.getName());
                break;
            }
        }

        // Turning the progress flag off removes the bar that the progress notification left on the
        // shared builder.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(icon)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        // The success notification is posted and then removed after a fixed delay of 5000 units,
        // as interpreted by UtilsNotification.
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        // Each success path broadcasts status 2 with a different action code: 4 here for a batch,
        // 1 for a single creation, 2 for an update and 3 for a deletion.
        broadcastStatus(
                2,
                4
        );
    }

    /**
     * Failure notification for a single creation; like the other three failure handlers, it first
     * hands the product to App.addLocal so it is kept for a later attempt.
     */
    private void showCreateFailedNotification() {
        App.addLocal(new CstObjLocal(product));

        // Tapping the notification opens ActWork with the offline menu item chosen, where the
        // queued product can be seen.
        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_create_product_group);
                message = res.getString(R.string.job_fmt_fail_create_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                message = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_create_product_service);
                message = res.getString(R.string.job_fmt_fail_create_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_create_product_set);
                message = res.getString(R.string.job_fmt_fail_create_product_set, product.getName());
                break;
            }
        }

        // A fresh builder is used here rather than the shared one, so none of the progress
        // settings such as the bar or progress category carry over; the same notificationId still
        // replaces the progress notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location")
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Progress notification for a single creation; unlike the group variant, GROUP has its own
     * strings here, and the default label falls through to INVENTORY.
     */
    private void showCreatingProductNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_creating_product_group);
                message = res.getString(R.string.job_fmt_creating_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_creating_product_inventory);
                message = res.getString(R.string.job_fmt_creating_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_creating_product_service);
                message = res.getString(R.string.job_fmt_creating_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_creating_product_set);
                message = res.getString(R.string.job_fmt_creating_product_set, product.getName());
                break;
            }
        }

        // This is the only progress notification raised at high priority; the others use the
        // default priority.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Success notification for a single creation; it sets its own small icon and auto-cancel, then
     * schedules removal and broadcasts action 1.
     */
    private void showCreatedProductNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_created_product_group);
                message = res.getString(R.string.job_fmt_created_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_created_product_inventory);
                message = res.getString(R.string.job_fmt_created_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_created_product_service);
                message = res.getString(R.string.job_fmt_created_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_created_product_set);
                message = res.getString(R.string.job_fmt_created_product_set, product.getName());
                break;
            }
        }

        // The priority drops to minimum so the finished notification does not compete with other
        // alerts before its delayed cancel.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(icon)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastStatus(
                2,
                1
        );
    }

    /**
     * Failure notification for an update; the product is queued locally before the notification is
     * built, so a failure still leaves a record of the edit.
     */
    private void showUpdateFailedNotification() {
        App.addLocal(new CstObjLocal(product));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_update_product_group);
                message = res.getString(R.string.job_fmt_fail_update_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_fail_update_product_inventory);
                message = res.getString(R.string.job_fmt_fail_update_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_update_product_service);
                message = res.getString(R.string.job_fmt_fail_update_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_update_product_set);
                message = res.getString(R.string.job_fmt_fail_update_product_set, product.getName());
                break;
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location")
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Progress notification for an update, filling the shared builder that
     * showUpdatedProductNotification later reuses.
     */
    private void showUpdatingProductNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_updating_product_group);
                message = res.getString(R.string.job_fmt_updating_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_updating_product_inventory);
                message = res.getString(R.string.job_fmt_updating_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_updating_product_service);
                message = res.getString(R.string.job_fmt_updating_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_updating_product_set);
                message = res.getString(R.string.job_fmt_updating_product_set, product.getName());
                break;
            }
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

    /**
     * Success notification for an update; it relies on the small icon and category left on the
     * shared builder by showUpdatingProductNotification.
     */
    private void showUpdatedProductNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_updated_product_group);
                message = res.getString(R.string.job_fmt_updated_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_updated_product_inventory);
                message = res.getString(R.string.job_fmt_updated_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_updated_product_service);
                message = res.getString(R.string.job_fmt_updated_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_updated_product_set);
                message = res.getString(R.string.job_fmt_updated_product_set, product.getName());
                break;
            }
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(icon)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastStatus(
                2,
                2
        );
    }

    /**
     * Picks one of four paths from the product id and deleted flag. An empty or null id means the
     * product is not on the server yet, so it is created; otherwise it is updated, or deleted when
     * isDeleted() is true.
     */
    private void uploadProduct() {
        if(TextUtils.isEmpty(product.getId())){
            try {
                // For a new product the picture list is replaced by an empty array and
                // pic_uploaded is set to true; createProduct and createManyProducts later read
                // pic_uploaded back into the creation metric, so that metric reports true on both
                // paths.
                JSONArray array = new JSONArray();
                productJson.put("pic", array);
                productJson.put("pic_uploaded", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null or empty property map means one product; any entries mean one product per
            // combination of property values.
            if(groupProperties != null && !groupProperties.isEmpty()){
                showCreatingGroupNotification();
                createManyProducts(productJson);
            } else{
                showCreatingProductNotification();
                // Stock documents are requested only when the product type is INVENTORY; for
                // SERVICE, SET or GROUP the income document step in createProduct is skipped.
                createProduct(productJson, product.getProductType().getValue() == Enums.Products.INVENTORY);
            }
        } else{
            if(!product.isDeleted()){
                // Обновить товар на сервере
                showUpdatingProductNotification();
                // The same INVENTORY check decides whether stock adjustment documents are posted
                // after the update.
                updateProduct(product, productJson, product.getProductType().getValue() == Enums.Products.INVENTORY);
            } else{
                // Удалить товар с сервера
                showDeletingNotification();
                // Deletion sends only the id; the response decides between the deleted and
                // delete-failed notifications.
                UtilsHttpHelper.deleteProduct(TAG, product.getId(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String desc) {
                        UtilsLog.logError(TAG, desc);
                        LibErrors.dispatchErrorMessage(desc, null);
                        showDeleteFailedNotification();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Success needs both a non-null response and status true; a response
                        // without a status field counts as failure.
                        if (response != null && response.optBoolean("status", false)) {
                            showDeletedNotification();
                        } else {
                            // When the server gives no error code, or there is no response at all,
                            // error 0 is dispatched.
                            LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                            showDeleteFailedNotification();
                        }
                    }
                });
            }
        }
    }

    /**
     * Entry point; all work continues asynchronously in the HTTP callbacks, so this returns before
     * any request completes.
     */
    public void start() {
        uploadProduct();
    }

    public SaveProductJobForLocal(
            Context context,
            CstObjProduct obj,
            File pictureFile,
            final File thumbFile,
            File cacheFile,
            File oldPictureFile
    ) {
        // Uses defaults that turn off every optional step: no group properties, no stores, an
        // empty quantity map, a fresh CstObjSupplier as counterparty, createStockDocs false and
        // fullProductData true.
        this(context, obj, obj.toJson(), null, null, new HashMap(), R.id.mi_product, new CstObjSupplier(), false, true, null);
    }

    public SaveProductJobForLocal(
            Context context,
            CstObjProduct obj,
            JSONObject productJson,
            LinkedHashMap groupProperties,
            ArrayList stores2,
            HashMap storesQuantity,
            int menuId,
            CstObjCntr counterparty,
            boolean createStockDocs,
            boolean fullProductData,
            CstObjDoc doc
    ) {
        this.context = context;
        this.product = obj;
        // A null body becomes an empty object, so later put calls always have an object to write
        // to.
        this.productJson = productJson != null ? productJson : new JSONObject();
        // An empty or absent "code" is removed, so the request never sends an empty code; a
        // non-empty code is kept as it is.
        if(TextUtils.isEmpty(this.productJson.optString("code", ""))) {
            this.productJson.remove("code");
        }
        this.groupProperties = groupProperties;
        // A null store list becomes an empty one, which makes both stock document chains stop at
        // once; storeQuantities gets no such default and must be non-null whenever stores are
        // given.
        this.stores = stores2 != null ? stores2 : new ArrayList<>();
        this.storeQuantities = storesQuantity;
        this.menuId = menuId;
        this.counterparty = counterparty;
        this.doc = doc;

        // The builder is bound to the "notification_channel_location" channel, the same channel
        // the failure builders use.
        notificationBuilder = new NotificationCompat.Builder(this.context, "notification_channel_location");
        notificationId      = UtilsNotification.nextNotificationId();
        this.createStockDocs = createStockDocs;
        this.fullProductData = fullProductData;
        // Logs the argument rather than the field, so a null body is logged as null even though
        // the field holds an empty object.
        UtilsLog.logDebug(TAG, "request>>" + productJson);
    }
    /**
     * Announces the outcome to receivers of the "com.mellelor.jobs" action, with the product
     * itself attached under key_object.
     */
    private void broadcastStatus(int status, int action) {
        Intent intent = new Intent("com.mellelor.jobs");
        // setPackage limits delivery to the package named by the pckg_app_main string resource.
        intent.setPackage(App.getAppContext().getString(R.string.pckg_app_main));
        intent.putExtra("key_type"          , 5);
        intent.putExtra("key_object"        , product);
        intent.putExtra("key_status"        , status);
        intent.putExtra("key_action"        , action);

        context.sendBroadcast(intent);
    }

    /**
     * Обновляет состав комплектов, связанных с данным товаром.
     * Для каждого товара из списка:
     * - если он есть в составе текущего товара, связь добавляется (обновляется);
     * - если ранее связь была, а теперь её нет, она удаляется.
     */
    private void syncKitComponents(String idProductCurrent, CstObjProduct productOld){
        // The pattern describes the current product as a component of another product; price,
        // quantity and sum start at zero and are overwritten for each linked product before use.
        CstObjProductToKit pattern = new CstObjProductToKit(
                idProductCurrent,
                this.product.getName(),
                this.product.getProductType(),
                0.0,
                0.0,
                0.0,
                "");
        // Collects one entry per product whose component list changed, so the server receives all
        // changes in a single import request.
        JSONArray array = new JSONArray();

        // Walks every product in the cached map, not only the linked ones, because removed links
        // are found by comparing against the old version.
        for (CstObjProduct productForLink: (Collection<CstObjProduct>) UtilsNetwork.getProducts().values()) {
            // productOld is null for a newly created product, so in that case only links are added
            // and none are removed.
            boolean isLinked = productOld != null && productOld.getContainers().containsKey(productForLink.getId());
            // Containers are keyed by product id. Example: the current product A holds B with qty
            // 2, and its old version held C; B gets A added as a component with qty 2, C has A
            // removed, and every other product is skipped, giving two entries.
            if(this.product.getContainers().containsKey(productForLink.getId())){
                // добавить связь
                CstObjProductToKit cptk = (CstObjProductToKit) this.product.getContainers().get(productForLink.getId());

                try {
                    JSONObject item = new JSONObject();
                    item.put("_id", productForLink.getId());
                    item.put("name", productForLink.getName());

                    // The unit comes from the linked product, while price, quantity and sum come
                    // from the current product's container entry for it.
                    pattern.setUnit(productForLink.getUnit());
                    pattern.setPrice(cptk.getPrice());
                    pattern.setQty(cptk.getQty());
                    pattern.setSum(cptk.getSum());

                    // The pattern is passed to the constructor rather than added directly, because
                    // the same pattern object is refilled on the next match.
                    productForLink.addComponent(new CstObjProductToKit(pattern));
                    // The full component list of the linked product is sent, not just the changed
                    // link.
                    item.put("component", productForLink.getComponentsJson());
                    array.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(isLinked) {
                // удалить связь
                try {
                    JSONObject item = new JSONObject();
                    item.put("_id", productForLink.getId());
                    item.put("name", productForLink.getName());
                    // Components are keyed by the current product's id, the same key that the add
                    // branch uses.
                    productForLink.getComponents().remove(idProductCurrent);
                    item.put("component", productForLink.getComponentsJson());
                    array.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Import errors are only logged, and success needs no handling, so a failed relink does
        // not change the outcome notification.
        UtilsHttpHelper.importProductsDefault(array.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String desc) {
                UtilsLog.logError(TAG, desc);
            }

            @Override
            public void onSuccess(JSONObject response) {
            }
        });
    }
    /**
     * Updates the product and, if the server confirms, relinks kits and optionally adjusts stock;
     * the outcome notification is shown straight after these follow-up calls are started, without
     * waiting for them.
     */
    private void updateProduct(CstObjProduct cstObj, JSONObject request, boolean createStockDocs_){
        UtilsLog.logDebug(TAG, "updateOneProduct: " + request);
        UtilsHttpHelper.updateProductDefault(cstObj.getId(), request, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String desc) {
                UtilsLog.logError(TAG, desc);
                LibErrors.dispatchErrorMessage(desc, null);
                showUpdateFailedNotification();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // As with deletion, only a non-null response with status true is treated as
                // success.
                if(response != null && response.optBoolean("status", false)){
                    JSONArray data = response.optJSONArray("data");
                    String idProductCurrent = "";
                    // The current id is the "_id" of the first element of "data"; when data is
                    // missing or empty it stays "", and the kit and stock steps then run with an
                    // empty id.
                    if(data != null){
                        JSONObject firstObject = data.optJSONObject(0);
                        if(firstObject != null) idProductCurrent = firstObject.optString("_id", "");
                    }

                    // The previous version is read from the cached product map by the local id, so
                    // its containers show which links existed before this edit.
                    CstObjProduct productOld = (CstObjProduct) UtilsNetwork.getProducts().get(cstObj.getId());
                    // Relinking runs if the product has kit contents now or had them before; this
                    // covers the case where every component was removed.
                    if(!product.getContainers().isEmpty() || productOld != null && !productOld.getContainers().isEmpty()){
                        syncKitComponents(idProductCurrent, productOld);
                    }

                    // createStockDocs_ comes from the INVENTORY check in uploadProduct, not from
                    // the createStockDocs field.
                    if(createStockDocs_){
                        // Добавить в запрос группу товара с её свойствами
                        if(!cstObj.getGroupId().isEmpty()){
                            // The group block is added to the request because createStockAdjustDoc
                            // copies the request's "group" into each document, using an empty
                            // object when it is absent.
                            try {
                                JSONObject group = new JSONObject();
                                JSONArray property = new JSONArray();
                                for(String key_: (Set<String>) cstObj.getProperties().keySet()){
                                    JSONObject eachProp = new JSONObject();
                                    eachProp.put("key", key_);
                                    // Property values are cast to String and trimmed, so the
                                    // properties map must hold String values.
                                    eachProp.put("value", ((String) cstObj.getProperties().get(key_)).trim());

                                    property.put(eachProp);
                                }
                                group.put("property", property);
                                group.put("_id", cstObj.getGroupId());
                                group.put("name", cstObj.getGroupName());
                                request.put("group", group);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adjustment chain starts with the first store; each step schedules
                        // the next from its callback.
                        createStockAdjustDoc(idProductCurrent, request, 0);
                    }

                    showUpdatedProductNotification();
                    finish();

                } else{
                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                    showUpdateFailedNotification();
                }
            }
        });
    }

    private void finish() {
    }

    /**
     * Posts one incoming stock document per store with a non-zero target quantity, moving to the
     * next store when the previous request finishes, whatever its result.
     */
    private void createStoreIncomeDoc(String idProductCurrent, JSONObject productJSONObject, int currentStore, Double buyPrice){
        UtilsLog.logVerbose("AAA", "_---------------------Create inchange doc------------------");

        // Склады обходятся по очереди; за пределами списка обход завершается
        CstObjStore store = (currentStore >= 0 && currentStore < stores.size()) ? (CstObjStore) stores.get(currentStore) : null;
        // An index at or beyond the list size gives a null store, which is what ends the
        // recursion; an empty list ends it on the first call.
        if(store != null){
            UtilsLog.logVerbose("AAA", "store -> " + store.getName());
            UtilsLog.logVerbose("AAA", "store number -> " + currentStore);

            // A missing quantity is read as zero, which skips the store without a document.
            double value = storeQuantities.get(store.getId()) != null
                    ? (double) storeQuantities.get(store.getId())
                    : (double) 0;
            // Exact comparison with zero, so any non-zero quantity, including a negative one,
            // produces a document.
            if(value != 0){
                JSONArray products = new JSONArray();
                JSONObject product = new JSONObject();

                try {
                    product.put("_id", idProductCurrent);
                    // The quantity is formatted to text and parsed back as a double, so the JSON
                    // holds whatever number UtilsConverter.formatTrimmed produces.
                    product.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(value)));
                    product.put("price", buyPrice);
                    // Line and document totals are price times quantity, fixed to two decimals.
                    // Example: buyPrice 12.5 and quantity 3 give 37.5, which is sent as sub and
                    // sum both here and at document level.
                    product.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(buyPrice * value, 2)));
                    product.put("discount_sum", 0.0);
                    product.put("discount_percent", 0.0);
                    product.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(buyPrice * value, 2)));

                    JSONObject joProp = new JSONObject();
                    // getString and getJSONArray throw JSONException when the request lacks name,
                    // sku, barcode, categories, type or unit; the catch below then logs it, and no
                    // further store is visited.
                    joProp.put("name", productJSONObject.getString("name"));
                    joProp.put("sku", productJSONObject.getString("sku"));
                    joProp.put("barcode", productJSONObject.getString("barcode"));
                    // У нового продукта может не быть группы
                    joProp.put("group", productJSONObject.has("group") ? productJSONObject.optJSONObject("group") : new JSONObject());
                    joProp.put("categories", productJSONObject.getJSONArray("categories"));
                    joProp.put("type", productJSONObject.getString("type"));
                    joProp.put("unit", productJSONObject.getString("unit"));
                    product.put("product", joProp);
                    products.put(product);

                    JSONObject doc = new JSONObject();

                    JSONObject to = new JSONObject();
                    // The counterparty is the "to" side and the store is the "from" side of this
                    // document.
                    to.put("_id", counterparty.getId());
                    to.put("name", counterparty.getName());
                    to.put("type", counterparty.getCntrType().getValue());
                    doc.put("to", to);

                    JSONObject from = new JSONObject();
                    from.put("_id", store.getId());
                    from.put("name", store.getName());
                    from.put("type", store.getCntrType().getValue());
                    doc.put("from", from);

                    doc.put("store", store.getId());
                    doc.put("products", products);
                    doc.put("status", true);
                    doc.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(buyPrice * value, 2)));
                    doc.put("discount_sum", 0.0);
                    doc.put("discount_percent", 0.0);
                    doc.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(buyPrice * value, 2)));

                    doc.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(value)));
                    // Each document is dated when it is built, so documents for different stores
                    // can carry different timestamps.
                    doc.put("date", UtilsTimeProvider.getNowSeconds());
                    doc.put("comment", "");
                    doc.put("currency", App.getSetting("currency"));
                    doc.put("sub_type", "in");

                    // A new random UUID per document is both stored in the body and passed to
                    // saveDocDefault.
                    String uuid = UUID.randomUUID().toString();
                    doc.put("uuid", uuid);
                    UtilsLog.logVerbose("AAA", "doc -> " + doc);
                    UtilsHttpHelper.saveDocDefault(null, new TypeDoc(Enums.Docs.CHANGE), doc, uuid, new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onError(String desc) {
                            UtilsLog.logVerbose("AAA","onErrorResponse -> " + desc);
                            UtilsLog.logError(TAG, desc);

                            // An error still advances to the next store, so one failed document
                            // does not stop the others.
                            createStoreIncomeDoc(idProductCurrent, productJSONObject, currentStore + 1, buyPrice);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            UtilsLog.logVerbose("AAA", "onResponseJSON -> " + response);

                            createStoreIncomeDoc(idProductCurrent, productJSONObject, currentStore + 1, buyPrice);
                        }
                    });
                } catch (JSONException e) {
                    UtilsLog.logVerbose("AAA", "1 -> ");
                    e.printStackTrace();
                }
            }else{
                UtilsLog.logVerbose("AAA", "Inchange NOT need -> ");
                // A zero quantity skips the request and goes straight to the next store.
                createStoreIncomeDoc(idProductCurrent, productJSONObject, currentStore + 1, buyPrice);
            }
        }
    }
    /**
     * Posts one adjustment document per store whose target quantity differs from the product's
     * current stock there, one request at a time, advancing on success and error alike.
     */
    private void createStockAdjustDoc(String idProductCurrent, JSONObject productJSONObject, int currentStore){
        // Склады обходятся по очереди; за пределами списка обход завершается
        CstObjStore store = (currentStore >= 0 && currentStore < stores.size()) ? (CstObjStore) stores.get(currentStore) : null;
        if(store != null){
            double newStock = storeQuantities.get(store.getId()) != null
                    ? (double) storeQuantities.get(store.getId())
                    : (double) 0;

            // With a product, the comparison is against its current stock in that store; only when
            // product is null is a non-zero target enough.
            boolean needDoc = this.product == null
                    ? newStock != 0
                    : newStock != this.product.getStockFor(store.getId());
            if(needDoc){

                JSONObject doc = new JSONObject();
                JSONArray products = new JSONArray();
                JSONObject product = new JSONObject();

                try {
                    product.put("_id", idProductCurrent);
                    // The document quantity is the difference, not the target. Example: stock 5
                    // and target 8 give 3; target 2 gives -3; target 5 sends nothing.
                    product.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(this.product != null ? newStock - this.product.getStockFor(store.getId()) : newStock)));
                    // Money fields are sent as the string "0.0", unlike the numeric values used in
                    // createStoreIncomeDoc.
                    product.put("price", "0.0");
                    product.put("sub", "0.0");
                    product.put("discount_sum", "0.0");
                    product.put("discount_percent", "0.0");
                    product.put("sum", "0.0");

                    JSONObject joProp = new JSONObject();
                    joProp.put("name", productJSONObject.getString("name"));
                    joProp.put("sku", productJSONObject.getString("sku"));
                    joProp.put("barcode", productJSONObject.getString("barcode"));
                    // У нового продукта может не быть группы
                    joProp.put("group", productJSONObject.has("group") ? productJSONObject.optJSONObject("group") : new JSONObject());
                    joProp.put("categories", productJSONObject.getJSONArray("categories"));
                    joProp.put("type", productJSONObject.getString("type"));
                    joProp.put("unit", productJSONObject.getString("unit"));
                    product.put("product", joProp);
                    products.put(product);

                    JSONObject joStore = new JSONObject();
                    joStore.put("_id", store.getId());
                    joStore.put("name", store.getName());
                    joStore.put("type", store.getCntrType().getValue());
                    // The same store object is both source and destination, so the document only
                    // changes stock within that store.
                    doc.put("from", joStore);
                    doc.put("to", joStore);
                    doc.put("store", store.getId());
                    doc.put("products", products);

                    doc.put("status", true);
                    doc.put("sub", "0.0");
                    doc.put("discount_sum", "0.0");
                    doc.put("discount_percent", "0.0");
                    doc.put("sum", "0.0");

                    // The document-level quantity is the raw difference, without the formatting
                    // applied to the line quantity.
                    doc.put("qty", this.product != null ? newStock - this.product.getStockFor(store.getId()) : newStock);
                    doc.put("date", UtilsTimeProvider.getNowSeconds());
                    doc.put("comment", "");
                    doc.put("currency", App.getSetting("currency"));

                    String uuid = UUID.randomUUID().toString();
                    doc.put("uuid", uuid);

                    UtilsHttpHelper.saveDocDefault(null, new TypeDoc(Enums.Docs.CHANGE), doc, uuid, new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onError(String desc) {
                            UtilsLog.logError(TAG, desc);
                            createStockAdjustDoc(idProductCurrent, productJSONObject, currentStore + 1);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            createStockAdjustDoc(idProductCurrent, productJSONObject, currentStore + 1);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // Stores whose quantity already matches are skipped without a request.
                createStockAdjustDoc(idProductCurrent, productJSONObject, currentStore + 1);
            }
        }
    }
    /**
     * Builds one product per combination of group property values, all sharing a new group id, and
     * sends them in one batch request.
     */
    private void createManyProducts(JSONObject productJsonObject){
        JSONArray request = new JSONArray();
        try {

            JSONObject mainGroup = new JSONObject();
            // создаем UUID группы и присваиваем его всем товарам
            String idGroup = UUID.randomUUID().toString();

            // One random group id is used for every variant, which is what ties them together as a
            // single group on the server.
            mainGroup.put("_id", idGroup);
            mainGroup.put("name", product.getName());

            // Example: Color "Red, Blue" and Size "S,M" give "Red, S", "Red, M", "Blue, S" and
            // "Blue, M", that is four products.
            ArrayList<String> sumList = buildGroupCombinations();

            for (String group: sumList) {
                // The variant name is the base name followed by the combination in brackets, for
                // example "Shirt(Red, S)".
                productJsonObject.put("name", product.getName() + "(" + group + ")");
                // Combinations are joined with ", " and split on ","; trimming below removes the
                // leading spaces.
                String[] segments = group.split(",");

                JSONArray property = new JSONArray();
                // Keys are read in the map's iteration order, which for a LinkedHashMap is
                // insertion order, matching the order used when the combinations were built;
                // segments holds one value per key only when every key had at least one non-blank
                // value.
                Iterator<String> it = groupProperties.keySet().iterator();
                int i = 0;
                while (it.hasNext()){
                    String next = it.next();
                    JSONObject eachProp = new JSONObject();
                    eachProp.put("key", next);
                    eachProp.put("value", segments[i].trim());
                    i++;
                    property.put(eachProp);
                }

                mainGroup.put("property", property);
                // Both group and product objects are copied through toString, because they are
                // changed again on the next loop turn; without the copies every batch entry would
                // point at the same objects and show the last combination.
                productJsonObject.put("group", new JSONObject(mainGroup.toString()));
                request.put(new JSONObject(productJsonObject.toString()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The batch goes out even if a JSONException broke the loop, so it may carry fewer entries
        // than there are combinations.
        UtilsHttpHelper.createProductFromString(TAG, request.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String desc) {
                UtilsLog.logError(TAG, desc);
                LibErrors.dispatchErrorMessage(desc, null);
                showCreateManyFailedNotification();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.v(TAG, "CREATE MANY PRODS>>>>" + response);
                // Success follows the same rule as elsewhere: a non-null response whose status is
                // true.
                if(response != null && response.optBoolean("status", false)){
                    // логировать только одиночные товары
                    if(!product.isGroup()){
                        // The metric receives pic_uploaded, false, true, the batch size and
                        // fullProductData; its fourth argument is the number of products sent.
                        JSONObject result = UtilsStatic.buildEventPayload(
                                "createProduct",
                                product.buildCreateMetric(
                                        productJsonObject.optBoolean("pic_uploaded", false),
                                        false,
                                        true,
                                        request.length(),
                                        fullProductData
                                )
                        );
                        UtilsHttpHelper.addMetric(TAG, result, new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String desc) {}

                            @Override
                            public void onSuccess(JSONObject response) {}
                        });
                    }

                    // The batch path does no kit relinking or stock documents; it shows the group
                    // result and broadcasts action 4.
                    showCreatedGroupNotification();
                    finish();
                }else{
                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                    showCreateManyFailedNotification();
                }
            }
        });
    }
    /**
     * Creates a single product and, once the server confirms, records the metric, stores the
     * returned id, relinks kits and optionally posts incoming stock documents.
     */
    private void createProduct(JSONObject request, boolean createStockDocs_){
        try {
            // A new product is sent with an empty component list; its kit links are written to the
            // other products by syncKitComponents after creation.
            request.put("component", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.createProductDefault(request, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String desc) {
                UtilsLog.logError(TAG, desc);
                LibErrors.dispatchErrorMessage(desc, null);
                showCreateFailedNotification();
            }

            @Override
            public void onSuccess(JSONObject response) {

                if(response != null && response.optBoolean("status", false)){
                    // логировать только одиночные товары
                    if(!product.isGroup()) {
                        // This flag is true when stock documents are requested and at least one
                        // listed store has a non-zero quantity.
                        boolean isPrivateStore = false;

                        if (createStockDocs_ && !storeQuantities.isEmpty()) {
                            for (CstObjStore store : (ArrayList<CstObjStore>) stores) {
                                // Only stores in the list are checked, so quantities for store ids
                                // not in the list do not set the flag.
                                if (
                                        storeQuantities.containsKey(store.getId())
                                                && (double) storeQuantities.get(store.getId()) != 0
                                ) {
                                    isPrivateStore = true;
                                    break;
                                }
                            }
                        }

                        // The third metric argument is true when the product has a non-empty group
                        // id, and the count is always 1 on this path.
                        JSONObject payload = UtilsStatic.buildEventPayload(
                                "createProduct",
                                product.buildCreateMetric(
                                        request.optBoolean("pic_uploaded", false),
                                        isPrivateStore,
                                        !TextUtils.isEmpty(product.getGroupId()),
                                        1,
                                        fullProductData
                                )
                        );
                        // метрика действия создание продукта
                        UtilsHttpHelper.addMetric(TAG, payload, new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String desc) {
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                            }
                        });
                    }

                    // The new id is taken from the first element of "data"; if it is missing, the
                    // product keeps no id and the later steps use "".
                    JSONArray data = response.optJSONArray("data");
                    String idProductCurrent = "";
                    if(data != null){
                        JSONObject firstObject = data.optJSONObject(0);
                        if(firstObject != null) {
                            idProductCurrent = firstObject.optString("_id", "");
                            // The id is set before the success broadcast, so receivers get the
                            // product with its server id.
                            product.setId(idProductCurrent);
                        }
                    }

                    // A new product has no previous version, so null is passed and only links are
                    // added.
                    if(!product.getContainers().isEmpty()){
                        syncKitComponents(idProductCurrent, null);
                    }

                    // Income documents are priced at the product's purchase price and start at the
                    // first store.
                    if(createStockDocs_){
                        createStoreIncomeDoc(idProductCurrent, request, 0, product.getPurchase());
                    }

                    showCreatedProductNotification();
                    finish();
                } else{
                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                    showCreateFailedNotification();
                }
            }
        });
    }

    // region utils class
    /**
     * Генерирует все возможные комбинации значений свойств группы.
     * Для каждого ключа groupProperties строится список его непустых значений (через запятую),
     * после чего каждое значение добавляется к каждой уже собранной комбинации.
     * В результате список содержит по одному значению из каждого набора свойств
     * во всех сочетаниях.
     */
    private ArrayList buildGroupCombinations() {
        // Each key's values are split on commas, trimmed, and blanks dropped; the running list is
        // then crossed with them, so its length is the product of the per-key value counts.
        ArrayList sumList = new ArrayList();

        for (Object key: groupProperties.keySet()) {
            ArrayList each = new ArrayList();
            for(String values: ((String)groupProperties.get(key)).split(",")){
                if(!values.trim().isEmpty()){
                    each.add(values.trim());
                }
            }
            // Example: after Color "Red, Blue" the list is [Red, Blue]; after Size "S,M" it
            // becomes [Red, S; Red, M; Blue, S; Blue, M], each entry joined with ", ".
            appendCombinations(sumList, each);
        }

        return sumList;
    }
    private void appendCombinations(ArrayList currentList, ArrayList newValues) {
        // The existing entries are copied before clearing, because the list is rebuilt in place
        // from them.
        ArrayList copy = new ArrayList(currentList);
        currentList.clear();

        // For the first key the list is empty, so its values become the combinations directly
        // instead of being crossed with nothing.
        if (copy.isEmpty()) {
            for (Object v : newValues) {
                currentList.add(v);
            }
        } else {
            // Existing entries form the outer loop, so earlier keys change slowest in the final
            // order.
            for (Object existing : copy) {
                for (Object v : newValues) {
                    currentList.add(existing + ", " + v);
                }
            }
        }
    }
    // endregion utils class

    private void showDeleteFailedNotification() {
        // Failure notification for deletion; the product is queued locally first, with its deleted
        // flag, before the error notification replaces the progress notification.
        App.addLocal(new CstObjLocal(product));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_delete_product_group);
                message = res.getString(R.string.job_fmt_fail_delete_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_fail_delete_product_inventory);
                message = res.getString(R.string.job_fmt_fail_delete_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_delete_product_service);
                message = res.getString(R.string.job_fmt_fail_delete_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_delete_product_set);
                message = res.getString(R.string.job_fmt_fail_delete_product_set, product.getName());
                break;
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location")
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setOnlyAlertOnce(true)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }
    /**
     * Progress notification for deletion, filling the shared builder that showDeletedNotification
     * reuses for its icon and category.
     */
    private void showDeletingNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_deleting_product_group);
                message = res.getString(R.string.job_fmt_deleting_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_deleting_product_inventory);
                message = res.getString(R.string.job_fmt_deleting_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_deleting_product_service);
                message = res.getString(R.string.job_fmt_deleting_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_deleting_product_set);
                message = res.getString(R.string.job_fmt_deleting_product_set, product.getName());
                break;
            }
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(res.getString(R.string.job_state_sending_data_to_server))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setTicker(message)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }
    /**
     * Success notification for deletion; it clears the progress bar, schedules removal and
     * broadcasts action 3.
     */
    private void showDeletedNotification() {
        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_deleted_product_group);
                message = res.getString(R.string.job_fmt_deleted_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_deleted_product_inventory);
                message = res.getString(R.string.job_fmt_deleted_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_deleted_product_service);
                message = res.getString(R.string.job_fmt_deleted_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_deleted_product_set);
                message = res.getString(R.string.job_fmt_deleted_product_set, product.getName());
                break;
            }
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setLargeIcon(icon)
                .setProgress(0, 0, false);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
        UtilsNotification.cancelNotificationDelayed(notificationId, 5000);

        broadcastStatus(
                2,
                3
        );
    }
    /**
     * Failure notification for the batch path; it uses the same strings as a single failed
     * creation and, like it, queues the base product rather than the generated variants.
     */
    private void showCreateManyFailedNotification() {
        App.addLocal(new CstObjLocal(product));

        Intent intent = new Intent(context, ActWork.class);
        intent.putExtra("ARG.id_menu", R.id.mi_offline);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

        final Resources res = context.getResources();

        Bitmap icon = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
        String title = "";
        String message = "";
        switch (product.getProductType().getValue()) {
            case GROUP: {
                title = res.getString(R.string.job_fail_create_product_group);
                message = res.getString(R.string.job_fmt_fail_create_product_group, product.getName());
                break;
            }
            default:
            case INVENTORY: {
                title = res.getString(R.string.job_fail_create_product_inventory);
                message = res.getString(R.string.job_fmt_fail_create_product_inventory, product.getName());
                break;
            }
            case SERVICE: {
                title = res.getString(R.string.job_fail_create_product_service);
                message = res.getString(R.string.job_fmt_fail_create_product_service, product.getName());
                break;
            }
            case SET: {
                title = res.getString(R.string.job_fail_create_product_set);
                message = res.getString(R.string.job_fmt_fail_create_product_set, product.getName());
                break;
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location")
                .setContentTitle(title)
                .setContentText(product.getName())
                .setTicker(message)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.notify_small_icon_products)
                .setLargeIcon(icon);

        UtilsNotification.notifyWithChannel(notificationId, notificationBuilder.build());
    }

}
