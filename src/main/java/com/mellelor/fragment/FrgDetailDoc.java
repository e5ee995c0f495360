/*
 * Shows one stored document in a tabbed pager and runs the actions its bottom sheets offer: edit,
 * delete, create a return, change state, save or share a printable PDF, and group actions that
 * rewrite fields of the products the document lists. mDocument is the shared state. onCreate fills
 * it from the arguments, and loadDocument and job broadcasts later replace it through setDocument,
 * which also pushes it into the pager pages. Each group action builds one JSON object per product,
 * holding its _id and the changed fields, and hands the array to submitGroupAction, which wraps
 * the import request in progress, success or failure notifications. Screens opened for input
 * report back through onActivityResult, keyed by request code, and PDF downloads are tracked by
 * SaveDocPdfJob once the user sends them to the background.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActCategory;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActGetPricelist;
import com.mellelor.activity.ActListGroup;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActSelectCountry;
import com.mellelor.activity.ActWork;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.adapters.BSAdapterSimpleChoose;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjPrintTemplate;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.dialogs.BSInnerMarkingType;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.livefront.bridge.Bridge;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.State;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPayChangeListener so the payment page, created in setupPager with this fragment as
 * its listener, can retitle its tab through onPayChanged.
 */
public class FrgDetailDoc extends FrgDialogListener implements FrgDetailDocPayment.OnPayChangeListener {

	/**
	 * Serves both as the log tag and as the request tag passed to UtilsHttpHelper, so
	 * cancelRequests(LOG_TAG) reaches the requests issued under it, such as getProduct and
	 * searchSingleDoc.
	 */
	public static final String LOG_TAG = "FrgDetailDoc";

	/**
	 * Bridge saves this field in onSaveInstanceState and restores it in onCreate after the
	 * arguments have been read, so after recreation the saved copy replaces the one from the
	 * arguments.
	 */
	@State
	CstObjDoc mDocument;

	/**
	 * Held so onPayChanged can retitle page 1. It stays null until setupPager runs, and
	 * onPayChanged checks for that.
	 */
	private AdapterDinamicViewPager pagerAdapter;

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	/**
	 * Assigned only while the learning sheet is being built. onBottomSheetClick reads it only for
	 * ll_disable and sw_disable, the two ids that only that sheet contains.
	 */
	SwitchCompat disableSwitch;

	private LinkedHashMap stateMap;
	/**
	 * Handed to the expiration date picker in onGroupActionSelected. It forwards the picked date
	 * to onDateSet, which sends it as the expiration date of every product in the document.
	 */
	public DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> onDateSet(view, year, month, dayOfMonth);

	/**
	 * Tracks one PDF download as a system notification. Nothing is posted until start runs, which
	 * happens only when the user presses the background button in saveDocumentPdf; after that,
	 * notifyDone replaces the progress notification under the same id.
	 */
	private class SaveDocPdfJob {

		private Context context;
		private boolean started;
		private String title;
		private String fileName;
		private File file;
		/**
		 * Assigned in start from UtilsNotification.nextNotificationId. cancel and every notify
		 * method post or remove under this id, so they target the notification that start created.
		 */
		private int notificationId;
		/**
		 * Chooses which notification start posts: 1 preparing, 2 saving, 3 done. Callers set 1
		 * before the download and 3 in onSuccess.
		 */
		private int stage;
		private NotificationCompat.Builder notificationBuilder;
		private boolean legacyUri;

		public SaveDocPdfJob(Context context, File file, String fileName, String title, boolean legacyUri) {
			this.context = context;
			this.file = file;
			this.fileName = fileName;
			this.title = title;
			this.started = false;
			this.legacyUri = legacyUri;
		}

		/**
		 * Removes this job's notification and cancels the HTTP requests tagged "SaveDocPdfJob".
		 * Both download callbacks call it on error or when the file is absent.
		 */
		public void cancel() {
			UtilsNotification.cancelNotification(notificationId);
			UtilsHttpHelper.cancelRequests("SaveDocPdfJob");
		}

		public boolean isStarted() {
			return started;
		}

		public void setStage(int stage) {
			this.stage = stage;
		}

		/**
		 * Must run before notifyPreparing or notifySaving, because those reuse
		 * notificationBuilder, which is created only here. For example, stage 1 posts the
		 * preparing notification as soon as the user sends the download to the background.
		 */
		public void start() {
			started = true;
			// Every notification in this file uses the channel id "notification_channel_location".
			notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_location");
			notificationId = UtilsNotification.nextNotificationId();
			// 1 - preparing, 2 - saving, 3 - done
			if (stage == 1) {
				notifyPreparing();
			} else if (stage == 2) {
				notifySaving();
			} else if (stage == 3) {
				notifyDone();
			}
		}

		/**
		 * Called from onSuccess only when isStarted is true, so notificationId already holds the
		 * id of the progress notification and the finished notification replaces it. Tapping it
		 * opens the file in a viewer, or in a send chooser when no viewer exists.
		 */
		public void notifyDone() {
			Resources resources = context.getResources();

			// Opening generated file
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri fileUri;
			if (legacyUri) {
				fileUri = Uri.fromFile(file);
			} else {
				// Content URIs need an explicit permission grant for each receiving package. The
				// two grant loops below supply it, and they are skipped when legacyUri is true.
				fileUri = UtilsStatic.getFileUri(getContext(), file);
			}
			intent.setDataAndType(fileUri, UtilsStatic.getMimeType(file.getName()));
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// When no activity can view this MIME type, the intent becomes an ACTION_SEND of
			// text/plain that carries the file as EXTRA_STREAM and the job title as subject.
			if (resInfoList == null || resInfoList.isEmpty()) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if ((resolveInfoList != null) && !resolveInfoList.isEmpty() && !legacyUri) {
					for (ResolveInfo resolveInfo : resolveInfoList) {
						// Grants read and write access on the file URI to each package that can
						// take the send intent, so the one the user picks can open the attachment.
						context.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, "");
				intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			} else if (!legacyUri) {
				// Grants read and write access on the URI to each package that can view it.
				for (ResolveInfo resolveInfo : resInfoList) {
					context.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}

			// Request code 0 with flags from UtilsStatic.getPendingIntentFlags. The PendingIntent
			// fires the intent chosen above when the user taps the notification.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

			String notificationTitle = resources.getString(R.string.job_save_doc_pdf_done);
			String notificationTicker = resources.getString(R.string.job_fmt_save_doc_pdf_done, title);
			Bitmap magic = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
			// Builds a fresh builder rather than reusing notificationBuilder. This leaves behind
			// the indeterminate progress bar and progress category set for the earlier stages.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
			builder.setContentTitle(notificationTitle)
					.setContentText(title)
					.setTicker(notificationTicker)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setSmallIcon(R.mipmap.notify_small_icon_pdf)
					.setLargeIcon(magic);

			Notification notification = builder.build();
			UtilsNotification.notifyWithChannel(notificationId, notification);

		}

		/**
		 * Posts an indeterminate progress notification. setProgress(0, 0, true) draws a bar with
		 * no known end. The ticker includes the job title.
		 */
		public void notifyPreparing() {
			Resources resources = context.getResources();
			String notificationTitle = resources.getString(R.string.job_save_doc_pdf_preparing);
			String notificationText = resources.getString(R.string.job_state_sending_data_to_server);
			String notificationTicker = resources.getString(R.string.job_fmt_save_doc_pdf_preparing, title);
			Bitmap bitmap = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
			notificationBuilder.setContentTitle(notificationTitle)
							.setContentText(notificationText)
							.setAutoCancel(true)
							.setCategory("progress")
							.setTicker(notificationTicker)
							.setProgress(0, 0, true)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setSmallIcon(R.mipmap.notify_small_icon_file_download)
							.setLargeIcon(bitmap);
			Notification notification = notificationBuilder.build();
			UtilsNotification.notifyWithChannel(notificationId, notification);
		}

		/**
		 * Same layout as notifyPreparing with the saving strings. Nothing in this file sets stage
		 * 2, so start reaches this only if a caller chooses that stage.
		 */
		public void notifySaving() {
			Resources resources = context.getResources();
			String notificationTitle = resources.getString(R.string.job_save_doc_pdf_saving);
			String notificationText = resources.getString(R.string.job_state_sending_data_to_server);
			String notificationTicker = resources.getString(R.string.job_fmt_save_doc_pdf_saving, title);
			Bitmap bitmap = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
			notificationBuilder.setContentTitle(notificationTitle)
					.setContentText(notificationText)
					.setAutoCancel(true)
					.setCategory("progress")
					.setTicker(notificationTicker)
					.setProgress(0, 0, true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setSmallIcon(R.mipmap.notify_small_icon_file_download)
					.setLargeIcon(bitmap);
			Notification notification = notificationBuilder.build();
			UtilsNotification.notifyWithChannel(notificationId, notification);
		}
	}

	/**
	 * Opens ActOperationFrame with a new, empty document of the chosen type after checking the
	 * matching create rule with isMenuAllowed; a denied rule shows a Snackbar instead. Each case
	 * sets the current user name from the "name" preference and passes ARG.config 3 plus the
	 * selected product ids. onActivityResult has no case for request code 118, so the result of
	 * that screen is not processed here.
	 */
	private void startOperationFromSheet(int itemID, HashSet<String> selectedProductIds) {
		Intent intent;
		CstObjDoc docData;
		switch (itemID) {
			// SALE
			case R.id.ll_bsOperationSale:
				if (UtilsStatic.isMenuAllowed("sales=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.SALE));
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					// onBottomSheetClick always passes a non-null set. A null set would simply
					// leave the ARG.list extra off the intent.
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			case R.id.ll_bsOperationReturnSale:
				if (UtilsStatic.isMenuAllowed("return_sales=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_SALE));
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;

			// PURCHASE
			case R.id.ll_bsOperationPurchase:
				if (UtilsStatic.isMenuAllowed("purchases=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.PURCHASE));
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			case R.id.ll_bsOperationReturnPurchase:
				if (UtilsStatic.isMenuAllowed("return_purchases=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_PURCHASE));
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;

			// CHANGES
			case R.id.ll_bsOperationCapitalization: // Приходный ордер
				// An incoming change: a CHANGE document with subtype "in" and the in-change label
				// as its name.
				if (UtilsStatic.isMenuAllowed("changes=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
					docData.setName(App.getRes().getString(R.string.lbl_in_change));
					docData.setSubType("in");
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			// An outgoing change: subtype "out", price source "store" and remark "internal",
			// unlike the incoming case, which sets only its subtype.
			case R.id.ll_bsOperationRecycling: // Расходный ордер
				if (UtilsStatic.isMenuAllowed("changes=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
					docData.setName(App.getRes().getString(R.string.lbl_out_change));
					docData.setSubType("out");
					docData.setPrice("store");
					docData.setRemark("internal");
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			// An inventory change: subtype "inventory" and price source "price". Status false
			// means updateTitle adds the "later" label until the document is posted.
			case R.id.ll_bsOperationInventory: // Инвентаризация
				if (UtilsStatic.isMenuAllowed("changes=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
					docData.setName(App.getRes().getString(R.string.lbl_inventory2));
					docData.setSubType("inventory");
					docData.setPrice("price");
					docData.setUserName(App.getPrefString("name"));
					docData.setStatus(false);
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;

			case R.id.ll_bsOperationMovement:
				if (UtilsStatic.isMenuAllowed("movements=>create")) {
					docData = new CstObjDoc(new TypeDoc(Enums.Docs.MOVEMENT));
					docData.setUserName(App.getPrefString("name"));
					intent = new Intent(getContext(), ActOperationFrame.class);
					intent.putExtra("ARG.config", 3);
					intent.putExtra("ARG.data", docData);
					if (selectedProductIds != null) {
						intent.putExtra("ARG.list", selectedProductIds);
					}
					startActivityForResult(intent, 118);
				} else {
					Snackbar.make(viewPager, R.string.lbl_operation_deny, Snackbar.LENGTH_LONG).show();
				}
				break;

		}
	}

	/**
	 * Gives every product without a barcode one generated from its product code and sends only
	 * those products to the server. For example, with three products of which one has no barcode,
	 * the JSON array holds one object while the product list passed to submitGroupAction holds all
	 * three.
	 */
	private void generateBarcodes() {
		ArrayList<CstObjProduct> modifiedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		HashSet<Long> createdTimeSet = new HashSet<>();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			modifiedProductList.add(product);
			if ( TextUtils.isEmpty(product.getBarcode())) {

				Long time = product.getCreatedMs();
				while (createdTimeSet.contains(time)) {
					time++;
				}
				createdTimeSet.add(time);

				// The barcode is written onto the in-memory product as well, so the JSON below and
				// the local object carry the same value.
				product.setBarcode(UtilsStatic.generateBarcode(product.getCode()));
				JSONObject object = new JSONObject();
				try {
					object.put("_id", product.getId());
					object.put("barcode", product.getBarcode());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(object);
			}
		}
		submitGroupAction(jsonArray, modifiedProductList, getString(R.string.lbl_generate_barcode));
	}

	/**
	 * Appends one JSON entry for a product: its _id, plus price when the basic price is changing,
	 * plus store_prices when stores were chosen. store_prices copies the product's whole store
	 * price map, not only the chosen stores. For example, needChangeBasicPrice false with one
	 * chosen store gives {"_id": ..., "store_prices": {...}} with no price key.
	 */
	private void appendProductPrices(JSONArray modifiedProducts, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores, CstObjProduct productToDoc) {
		HashMap<String, Double> pricesMap = productToDoc.getStorePricesMap();
		JSONObject priceObject = new JSONObject();
		try {
			priceObject.put("_id", productToDoc.getId());
			if (needChangeBasicPrice) {
				priceObject.put("price", productToDoc.getPrice());
			}
			if (stores != null) {
				JSONObject storePricesObject = new JSONObject();
				for (Map.Entry<String, Double> entry : pricesMap.entrySet()) {
					storePricesObject.put(entry.getKey(), entry.getValue());
				}
				priceObject.put("store_prices", storePricesObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		modifiedProducts.put(priceObject);
	}

	/**
	 * Builds the price label request from the ActGetPricelist result and sends it to the label
	 * endpoint. check_qty repeats each label by the document quantity, check_price takes the price
	 * for the store named in store_price, check_print sets label_per_page, and save_downloads
	 * copies the resulting PDF into Downloads.
	 */
	private void handlePricelistResult(Intent data) {
		UtilsLog.logVerbose(LOG_TAG, "doc is -> " + mDocument.toJson());
		JSONObject labelObject = new JSONObject();
		boolean isBestPrint = data.getBooleanExtra("check_qty", false);
		boolean hasStoreQty = data.getBooleanExtra("check_price", false);
		boolean isSeparate = data.getBooleanExtra("check_print", false);
		boolean isDownload = data.getBooleanExtra("save_downloads", false);
		if (isBestPrint) {
			data.getStringExtra("store_qty");
		}
		String storePrice = "";
		// storePrice stays "" unless check_price is set, and in that case the ternary below never
		// reads it.
		if (hasStoreQty) {
			storePrice = data.getStringExtra("store_price");
		}

		try {
			// The label arrives as a JSON string. If it does not parse, the outer catch skips the
			// whole product list and label_per_page, and only an empty object is sent.
			labelObject.put("label", new JSONObject(data.getStringExtra("label")));
			JSONArray productArray = new JSONArray();
			for (CstObjProductToDoc currentProduct : mDocument.getProducts()) {

				CstObjProduct product = currentProduct.getProduct();

				// Each product has its own try, so a product whose fields fail to serialize is
				// left out while the others are still sent.
				try {
					JSONObject productJson = new JSONObject();
					productJson.put("_app", "MAPP");
					productJson.put("_id", product.getId());
					productJson.put("name", product.getName());
					productJson.put("type", product.getType());
					productJson.put("description", product.getDescription());
					productJson.put("categories", new JSONArray());
					productJson.put("barcode", product.getBarcode());
					productJson.put("code", product.getCode());
					productJson.put("country", product.getCountry());
					productJson.put("sku", product.getSku());

					// With check_price set, the price comes from the store given in store_price;
					// otherwise the product's basic price is used.
					double price = hasStoreQty ? product.getStorePrice(storePrice) : product.getPrice();
					productJson.put("price", price);
					productJson.put("discount", product.getDiscount());
					productJson.put("unit", product.getUnit());
					productJson.put("cost", 5);
					productJson.put("purchase", 5);
					productJson.put("expiration_date", product.getExpirationDate());
					productJson.put("min_qty", JSONObject.NULL);
					if (isBestPrint) {
						// "repeat" is the quantity of this product in the document, so for example
						// a line with qty 3 asks for three copies of its label.
						productJson.put("repeat", currentProduct.getQty());
					}
					JSONArray pics = new JSONArray();
					// Only the first picture of the product is put into the pic array.
					pics.put(product.getPic(0));
					productJson.put("pic", pics);
					productArray.put(productJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			labelObject.put("list", productArray);
			labelObject.put("label_per_page", isSeparate);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String date = UtilsTimeProvider.formatDateTimeShort(UtilsTimeProvider.now());
		String title = data.getStringExtra("name") + "(" + date + ")";
		// The file name reuses the formatted date, so two price lists made within the same
		// formatted minute or second share one name.
		String fileName = "pricelist_" + date;
		boolean legacy = false;
		Context context = getContext();
		// The app's external files directory is preferred, and legacy is then true, so the file
		// URI comes from Uri.fromFile. The cache directory is used only when external storage
		// returns null.
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			legacy = true;
		} else {
			dir = App.getAppContext().getCacheDir();
		}
		File file = new File(dir, fileName + ".pdf");
		SaveDocPdfJob job = new SaveDocPdfJob(context, file, fileName, title, legacy);
		job.setStage(1);

		final View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_download_doc_pdf, null, false);
		TextView textView = (TextView) layout.findViewById(R.id.tv_process);
		textView.setText(R.string.job_save_doc_pdf_preparing);
		// The dialog cannot be dismissed by tapping outside, and its only button cancels requests
		// tagged LOG_TAG. No button here calls job.start, so isStarted stays false and onSuccess
		// opens the chooser itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, FrgDetailDoc::cancelPdfDownload);
		AlertDialog dialog = builder.create();
		dialog.show();

		String encoded = "";
		try {
			// UTF-8 is one of the charsets every Java runtime must support, so the empty catch is
			// not reached in practice. The encoded JSON goes into the form field "data".
			encoded = URLEncoder.encode(labelObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Passes the form body and the target file to UtilsHttpHelper.printLabels. onError closes
		// the dialog and removes any job notification, and onSuccess receives the file that was
		// written.
		UtilsHttpHelper.printLabels("data=" + encoded, file, new UtilsHttpHelper.ResponseFile() {
			@Override
			public void onError(final String message) {
				dialog.dismiss();
				job.cancel();
				UtilsLog.logError(LOG_TAG, message);
				LibErrors.dispatchErrorMessage(message, null);
			}

			@Override
			public void onSuccess(final File file) {
				dialog.dismiss();
				job.setStage(3);
				//--------------------------------                      SHOW_FILE                      --------------------------------\\
				if (file.exists()) {
					Uri generatedUri = null;
					//--------------------------------                      SAVE_INTO_DOWNLOADS                      --------------------------------\\
					if (isDownload) {
						String saveFileName = fileName + ".pdf";
						Uri saveUri = UtilsStatic.saveToDownloads(getContext(), file, saveFileName);
						if (saveUri != null) {
							Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_file_saved_in_downloads), Toast.LENGTH_LONG).show();
							file.delete();
							generatedUri = saveUri;
						}
					}
					else {
						Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_file_saved_in) + ": " + file.getAbsolutePath(),
								Toast.LENGTH_LONG).show();
					}
					// No Downloads URI means either saving there was not requested or it failed.
					// From API 24 (N) on, a content URI from getFileUri is used, with a file URI
					// before that.
					if (generatedUri == null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							generatedUri = UtilsStatic.getFileUri(getContext(), file);
						}
						else {
							generatedUri = Uri.fromFile(file);
						}
					}
					if (job.isStarted()) {
						job.notifyDone();
					}
					else {
						// FLAG_GRANT_READ_URI_PERMISSION lets the chosen PDF viewer read the
						// content URI without a grant per package.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(generatedUri, "application/pdf");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						PackageManager packageManager = getContext().getPackageManager();
						if (intent.resolveActivity(packageManager) != null) {
							startActivity(Intent.createChooser(intent, App.getRes().getString(R.string.title_dlg_select)));
						}
						else {
							// Without a PDF viewer, the file goes out as an ACTION_SEND
							// attachment. From API 24 on, each candidate package is granted read
							// and write access to the URI first.
							Context context = getContext();
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendIntent,
									PackageManager.MATCH_DEFAULT_ONLY);
							if (resInfoList != null && !resInfoList.isEmpty()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									for (ResolveInfo resolveInfo : resInfoList) {
										context.grantUriPermission(resolveInfo.activityInfo.packageName, generatedUri,
												Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									}
								}
							}
							sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
							sendIntent.putExtra(Intent.EXTRA_TEXT, "");
							sendIntent.putExtra(Intent.EXTRA_STREAM, generatedUri);
							startActivity(Intent.createChooser(sendIntent, App.getRes().getString(R.string.title_send_doc)));
						}
					}
				}
				else {
					// The callback fired but no file exists at the path, so the job notification
					// is removed and a toast shows the expected path.
					job.cancel();
					try {
						Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_error_file_saved_in) + ": " + file.getAbsolutePath(),
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * One price rule applied to a product freshly fetched from the server. It appends that
	 * product's JSON entry to the shared array.
	 */
	interface PriceAdjuster {
		void adjust(CstObjProduct product, JSONArray modifiedProducts);
	}

	/**
	 * Starts one getProduct request per document line, and all the callbacks share the two lists
	 * and the JSON array created here. The batch is submitted only by the callback that brings the
	 * processed count up to the number of lines, so a document with no products sends nothing and
	 * shows no notification.
	 */
	private void applyPriceAdjuster(PriceAdjuster adjuster, CstObjDoc document) {
		ArrayList<CstObjProduct> modifiedProductList = new ArrayList<>();
		ArrayList<CstObjProduct> failedList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : document.getProducts()) {
			fetchAndAdjustProduct(modifiedProductList, failedList, productToDoc.getProduct(), adjuster, document.getProducts().size(), jsonArray);
		}
	}

	/**
	 * Fetches the current server copy of a product before applying the rule, so the price is
	 * computed from fresh values rather than from the copy stored in the document.
	 */
	private void fetchAndAdjustProduct(ArrayList<CstObjProduct> modifiedProductList, ArrayList<CstObjProduct> failedList, CstObjProduct product, PriceAdjuster adjuster, int totalCount, JSONArray modifiedProducts) {
		UtilsHttpHelper.getProduct(LOG_TAG, product.getId(), new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onSuccess(JSONObject jo) {
				try {
					CstObjProduct fetchedProduct = CstObjProduct.fromJson(jo.optJSONObject("data"));
					adjuster.adjust(fetchedProduct, modifiedProducts);
					modifiedProductList.add(fetchedProduct);
				} catch (Exception e) {
					// A parse or rule failure records the document's own product in failedList, so
					// it still counts toward the total.
					failedList.add(product);
				} finally {
					// The check sits in finally so that failures count too. For example, with 4
					// lines, 3 successes and 1 error, the fourth callback to arrive sees 3 + 1 ==
					// 4 and submits.
					if (modifiedProductList.size() + failedList.size() == totalCount) {
						onProductsReceived(modifiedProductList, failedList, modifiedProducts);
					}
				}
			}

			@Override
			public void onError(String error) {
				failedList.add(product);
				if (modifiedProductList.size() + failedList.size() == totalCount) {
					onProductsReceived(modifiedProductList, failedList, modifiedProducts);
				}
			}
		});
	}

	/**
	 * Failed products get their own failure notification under a new id. The processed products
	 * are then submitted even if that list is empty.
	 */
	private void onProductsReceived(ArrayList<CstObjProduct> processedList, ArrayList<CstObjProduct> failedList, JSONArray modifiedProducts) {
		if (!failedList.isEmpty()) {
			int failNotificationId = UtilsNotification.nextNotificationId();
			Log.d(LOG_TAG, "handleProductsReceived: notify failed iwth failed list");
			showFailedNotification(failNotificationId, failedList, getString(R.string.lbl_edit_price));
		}

		submitGroupAction(modifiedProducts, processedList, getString(R.string.lbl_edit_price));
	}

	/**
	 * Computes the new price from the purchase cost rather than from the current price. For
	 * example, cost 80 with usePercent true and value 25 gives 80 + 25 * 80 / 100 = 100, and with
	 * usePercent false and value 25 gives 105, before rounding by roundUpToStep with precision as
	 * the step.
	 */
	private void applyAdjustedPrice(boolean usePercent, double newValue, double precision, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores, CstObjProduct product, JSONArray modifiedProducts) {
		double newBasicPrice;
		double costPrice = product.getPurchase();
		// With zero cost this product adds no JSON entry, yet the caller still counts it as
		// processed. One dialog opens for each zero-cost product.
		if (costPrice == 0) {
			showNoPriceError();
			return;
		}

		if (usePercent) {
			newBasicPrice = costPrice + (newValue * costPrice) / 100;
		} else {
			newBasicPrice = costPrice + newValue;
		}
		newBasicPrice = UtilsStatic.roundUpToStep(newBasicPrice, precision);
		if (needChangeBasicPrice) {
			product.setPrice(newBasicPrice);
		}

		HashMap<String, Double> pricesMap = product.getStorePricesMap();
		if (pricesMap == null) {
			pricesMap = new HashMap<>();
		}

		if (stores != null) {
			for (CstObjStore store : stores) {
				// Every chosen store gets the same cost-based price, whatever that store charged
				// before. Stores that were not chosen keep their entries in the map.
				pricesMap.put(store.getId(), newBasicPrice);
			}
		}
		product.setStorePrices(pricesMap);
		appendProductPrices(modifiedProducts, needChangeBasicPrice, stores, product);
	}

	/**
	 * Sets the price so that the margin equals marginPercent of the selling price. Algebraically m
	 * = 100 / p - 1, so the result is cost * 100 / (100 - p). For example, cost 100 with p = 20
	 * gives d = 0.05, m = 4 and 100 + 100 / 4 = 125, and 25 is 20 percent of 125.
	 */
	private void applyMarginPrice(double marginPercent, double precision, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores, CstObjProduct product, JSONArray modifiedProducts) {
		double newBasicPrice = 0;
		double costPrice = product.getPurchase();
		if (costPrice == 0) {
			showNoPriceError();
			return;
		}
		// With marginPercent 0, d and m become infinite in double arithmetic, so cost / m is 0 and
		// the price equals the cost.
		double d = 1 / marginPercent;
		double m = ((d - 0.01) * 100);
		newBasicPrice = costPrice + (costPrice / m);
		newBasicPrice = UtilsStatic.roundUpToStep(newBasicPrice, precision);
		if (needChangeBasicPrice) {
			product.setPrice(newBasicPrice);
		}

		HashMap<String, Double> pricesMap = product.getStorePricesMap();
		if (pricesMap == null) {
			pricesMap = new HashMap<>();
		}

		if (stores != null) {
			for (CstObjStore store : stores) {
				pricesMap.put(store.getId(), newBasicPrice);
			}
		}
		product.setStorePrices(pricesMap);
		appendProductPrices(modifiedProducts, needChangeBasicPrice, stores, product);
	}

	private void showNoPriceError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setMessage(getString(R.string.msg_ga_prod_no_price));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Posts an indeterminate progress notification for a group action. submitGroupAction keeps the
	 * same builder and id, so showSuccessNotification later updates this notification in place.
	 */
	private void showProgressNotification(NotificationCompat.Builder builder, int jobId, String jobTitle) {
		Context context = getContext();
		Resources res = getResources();
		String notificationTitle = res.getString(R.string.job_ga_start);
		String notificationText = res.getString(R.string.job_ga_start);
		Bitmap bmp = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

		builder.setContentTitle(notificationTitle)
				.setContentText(jobTitle)
				.setCategory("progress")
				.setAutoCancel(true)
				.setTicker(notificationText)
				.setProgress(0, 0, true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setLargeIcon(bmp);
		Notification notification = builder.build();
		UtilsNotification.notifyWithChannel(jobId, notification);
	}

	/**
	 * Sends the JSON array of per-product changes in one importProductsDefault request.
	 * updatedProductList is used only to rebuild the failure notification's intent, so the local
	 * objects already hold any changes applied before this call.
	 */
	private void submitGroupAction(JSONArray jsonArray, ArrayList<CstObjProduct> updatedProductList, String groupActionTitle) {
		Log.d(LOG_TAG, "onGroupActionUpdateProducts: " + jsonArray);
		Log.d(LOG_TAG, "onGroupActionUpdateProducts: " + updatedProductList.size());
		Context context = getContext();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
		int notificationId = UtilsNotification.nextNotificationId();
		showProgressNotification(builder, notificationId, groupActionTitle);

		UtilsHttpHelper.importProductsDefault(jsonArray.toString(), new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onSuccess(JSONObject jo) {
				// Only a reply whose "status" is true counts as success. A null reply or a false
				// or absent status is treated as a failure.
				if (jo != null && jo.optBoolean("status", false)) {
					Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_ga_correct), Toast.LENGTH_LONG).show();
					showSuccessNotification(builder, notificationId, groupActionTitle);
				} else {
					Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_error_ga), Toast.LENGTH_LONG).show();
					showFailedNotification(notificationId, updatedProductList, groupActionTitle);
				}
			}

			@Override
			public void onError(String error) {
				UtilsLog.logError(LOG_TAG, error);
				LibErrors.dispatchErrorMessage(error, null);
				// On a network error the failure notification reuses notificationId, so it
				// replaces the progress notification rather than adding a second one.
				showFailedNotification(notificationId, updatedProductList, groupActionTitle);
			}
		});
	}

	/**
	 * Reuses the progress builder and id. setProgress(0, 0, false) removes the progress bar, and
	 * the notification is cancelled 5000 ms later.
	 */
	private void showSuccessNotification(NotificationCompat.Builder builder, int jobId, String jobTitle) {
		Context context = getContext();
		Resources res = getResources();
		String notificationTitle = res.getString(R.string.job_ga_success);
		String notificationText = res.getString(R.string.job_ga_success);
		Bitmap bmp = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));

		builder.setContentTitle(notificationTitle)
				.setContentText(jobTitle)
				.setTicker(notificationText)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setLargeIcon(bmp)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setProgress(0, 0, false);
		Notification notification = builder.build();
		UtilsNotification.notifyWithChannel(jobId, notification);
		UtilsNotification.cancelNotificationDelayed(jobId, 5000L);
	}

	/**
	 * Tapping the failure notification opens ActWork with the product menu id and the products
	 * that failed, so the user can return to them.
	 */
	private void showFailedNotification(int jobId, ArrayList<CstObjProduct> failedList, String groupActionTitle) {
		Context context = getContext();
		Resources res = getResources();
		Intent intent = new Intent(context, ActWork.class);
		intent.putExtra("ARG.ga_menu_id", R.id.mi_product);
		intent.putExtra("ARG.ga_list", failedList);
		// PendingIntents that differ only in extras match an existing one. A random action makes
		// each intent distinct, so this notification carries its own failed list.
		intent.setAction(UUID.randomUUID().toString());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());

		String notificationTitle = res.getString(R.string.job_ga_fail);
		String notificationTicker = res.getString(R.string.job_ga_fail);
		Bitmap magic = UtilsConverter.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.notify_large_icon));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
		builder.setContentTitle(notificationTitle)
				.setContentText(groupActionTitle)
				.setTicker(notificationTicker)
				.setCategory("err")
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOnlyAlertOnce(true)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setLargeIcon(magic);

		Notification notification = builder.build();
		UtilsNotification.notifyWithChannel(jobId, notification);
	}

	// ---------- START GROUP ACTIONS ----------

	private void setPrice(double price, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores) {
		// A negative price is clamped to 0 before use. Every product's basic price is set locally
		// even when needChangeBasicPrice is false, but appendProductPrices sends the price field
		// only when it is true.
		if (price < 0) {
			price = 0;
		}
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			product.setPrice(price);
			updatedProductList.add(product);

			HashMap<String, Double> pricesMap = product.getStorePricesMap();
			if (pricesMap == null) {
				pricesMap = new HashMap<>();
			}

			// Each chosen store gets the same fixed price. For example, price 50 with stores A and
			// B writes A=50 and B=50 into the map and keeps the other entries.
			if (stores != null) {
				for (CstObjStore store : stores) {
					pricesMap.put(store.getId(), price);
				}
			}
			product.setStorePrices(pricesMap);

			appendProductPrices(jsonArray, needChangeBasicPrice, stores, product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_edit_price));
	}

	/**
	 * Routes through applyPriceAdjuster, so every product is fetched first and the rule then runs
	 * on the fresh copy through updateProductPrice.
	 */
	private void applyMarkupPrice(double newValue, boolean usePercent, double precision, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores) {
		applyPriceAdjuster((product, modifiedProducts) ->
				updateProductPrice(needChangeBasicPrice, newValue, usePercent, precision, stores, product, modifiedProducts), mDocument);
	}

	/**
	 * Applies the markup separately to the basic price and to each chosen store's current price.
	 * For example, +10 percent turns a basic price of 100 into 110 and a store price of 120 into
	 * 132, each rounded by calculatePrice.
	 */
	private void updateProductPrice(boolean needChangeBasicPrice, double newValue, boolean usePercent, double precision, ArrayList<CstObjStore> stores, CstObjProduct product, JSONArray modifiedProducts) {
		if (needChangeBasicPrice) {
			double newPriceValue = calculatePrice(newValue, usePercent, precision, product.getPrice());
			product.setPrice(newPriceValue);
		}

		HashMap<String, Double> pricesMap = product.getStorePricesMap();
		if (pricesMap == null) {
			pricesMap = new HashMap<>();
		}

		if (stores != null) {
			for (CstObjStore store : stores) {
				// Each store's new price is computed from its own existing store price, not from
				// the basic price, so stores keep their relative differences.
				double storePrice = product.getStorePrice(store.getId());
				double newStorePrice = calculatePrice(newValue, usePercent, precision, storePrice);
				pricesMap.put(store.getId(), newStorePrice);
			}
		}
		product.setStorePrices(pricesMap);
		appendProductPrices(modifiedProducts, needChangeBasicPrice, stores, product);
	}

	/**
	 * Sends is_weighed for every product except SET products, which are left out of both the JSON
	 * and the product list.
	 */
	private void setWeighed(boolean isWeighed) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			if (product.getProductType().getEnum() == Enums.Products.SET) {
				continue;
			}
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("is_weighed", isWeighed);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_weight));
	}

	/**
	 * Sends ru_tax_system for every product. The sheet passes "01" to "05", or "" for the
	 * ll_bs_sno_not choice.
	 */
	private void setSno(String tax_system) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("ru_tax_system", tax_system);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}

		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_sno));
	}

	/**
	 * Sends the chosen country value for every product. onActivityResult passes the "name" entry
	 * of the selection map.
	 */
	private void setCountry(String country) {
		ArrayList<CstObjProduct> productList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("country", country);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			productList.add(product);
		}
		submitGroupAction(jsonArray, productList, getString(R.string.lbl_set_country));
	}

	/**
	 * Sends expiration_date for every product. A null argument, which the clear button passes, is
	 * sent as JSON null, and otherwise the value from onDateSet is sent.
	 */
	private void setExpirationDate(Long dateInMillis) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				Object value = JSONObject.NULL;
				if (dateInMillis != null) {
					value = dateInMillis;
				}
				object.put("expiration_date", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}

		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_expclear));
	}

	/**
	 * Skips SERVICE products. A negative minQty, including the -1 that applyMinQtyInput uses for
	 * text it cannot parse, is sent as JSON null.
	 */
	private void setMinQty(int minQty) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			if (product.getProductType().getEnum() == Enums.Products.SERVICE) {
				continue;
			}
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				Object value = minQty;
				if (minQty < 0) {
					value = JSONObject.NULL;
				}
				object.put("min_qty", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_min_qty));
	}

	/**
	 * Sends only the supplier id. When the selection screen returns no supplier, onActivityResult
	 * passes a new empty CstObjCntr, whose id is then sent.
	 */
	private void setSupplier(CstObjCntr supplier) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();

		for (CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("supplier", supplier.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}

		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_supplier));
	}

	/**
	 * Writes the value to marking_type. The KZ and UA variants below write kz_marking_type,
	 * ua_marking_type and ua2_marking_type for the same choice.
	 */
	private void setMarkingTypeRu(String markingType) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("marking_type", markingType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_marking));
	}

	/**
	 * Only INVENTORY products receive the excisable flag. Products of other types are neither sent
	 * nor listed.
	 */
	private void setExcisable(Boolean isExcisable) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			if (product.getProductType().getEnum() == Enums.Products.INVENTORY) {
				JSONObject object = new JSONObject();
				try {
					object.put("_id", product.getId());
					object.put("excisable", isExcisable);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(object);
				updatedProductList.add(product);
			}
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_excisable));
	}

	/**
	 * An empty field sends 0. A non-empty one must be a decimal long, because Long.parseLong
	 * throws otherwise and nothing here catches it.
	 */
	private void setEnterpriseId(String enterpriseId) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		long value = 0;
		if (!TextUtils.isEmpty(enterpriseId)) {
			value = Long.parseLong(enterpriseId);
		}
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("ua_enterprise_id", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.dtl_edrpou_ua));
	}

	/**
	 * Takes the free text typed in the UA marking sheet and sends it as ua_marking_type.
	 */
	private void setMarkingTypeUkr(String markingType) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("ua_marking_type", markingType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_marking));
	}

	private void setMarkingTypeKz(String markingType) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("kz_marking_type", markingType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_marking));
	}

	/**
	 * Callers clamp the discount to 0..100 before calling, so this sends the value unchanged for
	 * every product.
	 */
	private void setDiscount(int discount) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("discount", discount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}

		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_discount));
	}

	/**
	 * Sets the group on each local product and sends id_group. onActivityResult passes "0" when
	 * the group list returns no id.
	 */
	private void moveToGroup(String groupID) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			product.setIdGroup(groupID);
			updatedProductList.add(product);
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				// Group "0" is sent as the number 0, and any other id is sent as a string.
				Object value = (groupID.equals("0")) ? 0 : groupID;
				object.put("id_group", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_move_to_group));
	}

	/**
	 * The same tax_free flag and taxes array go to every product. When tax_free is on,
	 * toggleTaxFree has emptied the set, so the array is [].
	 */
	private void setTaxes(Boolean isTaxFree, JSONArray taxes) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("tax_free", isTaxFree);
				object.put("taxes", taxes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.dtl_taxes_set));
	}

	/**
	 * Merges the category screen's map into each product. Keys with value 1 are added, and any
	 * category that is not a key of the map is dropped. For example, a product with {a, b, c} and
	 * map {a: 0, d: 1} ends with {a, d}.
	 */
	private void applyCategories(HashMap<String, Integer> map) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			updatedProductList.add(product);

			// The TreeSet removes duplicates and sorts the merged ids before they are filtered
			// back into the product.
			TreeSet<String> categories = new TreeSet<>(product.getCategories());

			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				if (entry.getValue() == 1) {
					categories.add(entry.getKey());
				}
			}
			// The list returned by getCategories is cleared and refilled, so the local product
			// reflects the new categories without a reload.
			product.getCategories().clear();
			for (String item : categories) {
				if (map.containsKey(item)) {
					product.getCategories().add(item);
				}
			}

			JSONArray categoriesArray = new JSONArray();
			// Copying into a HashSet removes duplicates again, so the JSON array order follows
			// hash order, not the sorted order.
			HashSet<String> cleanSet = new HashSet<>();
			for (String categoryId : product.getCategories()) {
				cleanSet.add(categoryId);
			}
			for(String categoryId : cleanSet) {
				categoriesArray.put(categoryId);
			}

			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("categories", categoriesArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_edit_category));
	}

	// ---------- END GROUP ACTIONS ----------

	private void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Only the calendar date comes from the picker. Hour, minute and second are taken from the
		// current time.
		cal.set(year, monthOfYear, dayOfMonth, cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ));
		// The server field is filled with the result of UtilsConverter.millisToSeconds, not with
		// milliseconds.
		setExpirationDate(UtilsConverter.millisToSeconds(cal.getTimeInMillis()));
	}

	/**
	 * Builds the JSON items of a kit's components; nested kits are expanded recursively.
	 */
	private JSONArray getKitToJSONArray(CstObjProductToDoc productToDoc, int sign, String parentId) {
		UtilsLog.logVerbose(LOG_TAG, "getKitToJSONArray");
		// The document line's sum is spread over the components, and distributedSum tracks the
		// running total. For example, a line sum of 10.00 over three components at 3.33 each
		// totals 9.99, so the last one becomes 3.33 + 10.00 - 9.99 = 3.34.
		JSONArray jsonArray = new JSONArray();
		double distributedSum = 0.0;
		int index = 0;
		for (CstObjProductToKit kit : productToDoc.getProduct().getKit().values()) {
			boolean isLast = true;
			index++;
			// index counts every kit entry, including those skipped below, so isLast is true only
			// for the final entry in iteration order.
			if (index != productToDoc.getProduct().getKit().size()) {
				isLast = false;
			}
			// Components absent from the product cache are skipped entirely. If the final entry is
			// skipped, no component receives the remainder.
			if (UtilsNetwork.getProductCache().containsKey(kit.getId())) {
				CstObjProductToDoc kitItem = new CstObjProductToDoc(new CstObjProduct(UtilsNetwork.getProductCache().get(kit.getId())));
				// The component price is its kit share times the line price, and the quantity is
				// the kit quantity times the line quantity. For example, kit qty 2 on a line of 3
				// gives 6.
				kitItem.setPrice(productToDoc.getProduct().getKitPriceShare(kit.getId()) * productToDoc.getPrice());
				kitItem.setQty(kit.getQty() * productToDoc.getQty());
				kitItem.setDiscountPercent(productToDoc.getDiscountPercent());
				distributedSum += kitItem.getSum();
				// The last component takes the rounding remainder of the kit sum
				if (isLast) {
					kitItem.setSum(kitItem.getSum() + productToDoc.getSum() - distributedSum);
				}
				// A nested SET recurses with the component as the new parent. Its leaves are
				// flattened into this array and keep the top-level parentId.
				if (kit.getProductType().getEnum() == Enums.Products.SET) {
					JSONArray nestedArray = getKitToJSONArray(kitItem, sign, parentId);
					for (int i = 0; i < nestedArray.length(); i++) {
						if (nestedArray.optJSONObject(i) != null) {
							jsonArray.put(nestedArray.optJSONObject(i));
						}
					}
				} else {
					try {
						JSONObject products = new JSONObject();
						products.put("_id", kitItem.getProduct().getId());
						// Quantity is signed by the caller, for example -1 for a sale, formatted
						// by formatTrimmed and parsed back so the JSON holds a number.
						products.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(kitItem.getQty() * sign)));
						// Money fields go through formatFixedBoxed with 2 digits and back through
						// parseDouble, so each is sent as a number.
						products.put("price", Double.parseDouble(UtilsConverter.formatFixedBoxed(kitItem.getPrice(), 2)));
						products.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(kitItem.getSubtotal(), 2)));
						products.put("discount_sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(kitItem.getDiscountSum(), 2)));
						products.put("discount_percent", Double.parseDouble(UtilsConverter.formatFixedBoxed(kitItem.getDiscountPercent(), 2)));
						products.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(kitItem.getSum(), 2)));

						JSONObject productObject = new JSONObject();
						productObject.put("name", kitItem.getProduct().getName());
						productObject.put("sku", kitItem.getProduct().getSku());
						productObject.put("barcode", kitItem.getProduct().getBarcode());
						productObject.put("unit", kitItem.getProduct().getUnit());
						productObject.put("cost", kitItem.getProduct().getCost());

						JSONObject groupObject = new JSONObject();
						JSONArray propertyArray = new JSONArray();
						for (String key : kitItem.getProduct().getProperties().keySet()) {
							JSONObject tempObject = new JSONObject();
							tempObject.put("key", key);
							// Property values are trimmed. Keys are sent as stored.
							tempObject.put("value", kitItem.getProduct().getProperties().get(key).trim());
							propertyArray.put(tempObject);
						}
						groupObject.put("property", propertyArray);
						groupObject.put("_id", kitItem.getProduct().getGroupId());
						groupObject.put("name", kitItem.getProduct().getGroupName());
						productObject.put("group", new JSONObject(groupObject.toString()));

						JSONArray categoriesArray = new JSONArray();
						HashSet<String> categories = new HashSet<>();
						for (String item : kitItem.getProduct().getCategories()) {
							categories.add(item);
						}
						for (String item : categories) {
							categoriesArray.put(item);
						}
						productObject.put("categories", categoriesArray);
						productObject.put("type", kitItem.getProduct().getType());
						productObject.put("container", kitItem.getProduct().getContainersJson());
						// id_parent links each flattened component to the top-level kit line, even
						// when it came from a nested kit.
						productObject.put("id_parent", parentId);
						products.put("product", productObject);
						jsonArray.put(products);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Runs the document-level actions from the detail sheet. Edit, delete and state change first
	 * pick the permission rule for the document type. A type outside the listed six leaves the
	 * rule as "" before it goes to isMenuAllowed.
	 */
	public void onBottomSheetItemClick(int id) {
		UtilsLog.logVerbose(LOG_TAG, "onBottomSheetItemClick");

		String rule = "";
		switch (id) {
			case R.id.ll_bsSave:
				if (getActivity() instanceof ActBase) {
					ActBase initActivity = (ActBase)getActivity();
					// Up to API 28 (P), saving needs WRITE_EXTERNAL_STORAGE, requested with code
					// 146. When it is granted, onSaveClicked opens the template sheet; later
					// versions open it directly.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
						initActivity.permissionChecker = UtilsPermissionChecker.createFor(initActivity);
						initActivity.permissionChecker.setPermissionCallback(FrgDetailDoc.this::onSaveClicked);
						initActivity.permissionChecker.setPermissionCancel(() -> doNothing());
						initActivity.permissionChecker.checkAndRequestPermissions(146, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
					} else {
						showBottomSheet(R.id.ll_bsSave);
					}
				}
				break;
			case R.id.ll_bsShare:
				showBottomSheet(R.id.ll_bsShare);
				break;
			case R.id.ll_bsDelete:
				switch (mDocument.getDocType().getEnum()) {
					case SALE:
						rule = "sales=>delete";
						break;
					case RETURN_SALE:
						rule = "return_sales=>delete";
						break;
					case PURCHASE:
						rule = "purchases=>delete";
						break;
					case RETURN_PURCHASE:
						rule = "return_purchases=>delete";
						break;
					case CHANGE:
						rule = "changes=>delete";
						break;
					case MOVEMENT:
						rule = "movements=>delete";
				}
				if (UtilsStatic.isMenuAllowed(rule)) {
					// Documents tied to a shift register ask for confirmation before deleting.
					// Others are deleted at once.
					if (mDocument.hasShiftRegister()) {
						AlertDialog.Builder alotDelDlgBldr = new AlertDialog.Builder(getContext());
						alotDelDlgBldr.setTitle(R.string.title_dlg_warning);
						alotDelDlgBldr.setMessage(R.string.msg_doc_from_shift);
						alotDelDlgBldr.setPositiveButton(android.R.string.yes, this::onDeleteConfirmed);
						alotDelDlgBldr.setNegativeButton(android.R.string.cancel, null);
						alotDelDlgBldr.create().show();
					} else {
						deleteDocument();
					}
				} else {
					Snackbar.make(viewPager, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			case R.id.ll_bsEdit:
				switch (mDocument.getDocType().getEnum()) {
					case SALE:
						rule = "sales=>edit";
						break;
					case RETURN_SALE:
						rule = "return_sales=>edit";
						break;
					case PURCHASE:
						rule = "purchases=>edit";
						break;
					case RETURN_PURCHASE:
						rule = "return_purchases=>edit";
						break;
					case CHANGE:
						rule = "changes=>edit";
						break;
					case MOVEMENT:
						rule = "movements=>edit";
				}
				if (UtilsStatic.isMenuAllowed(rule)) {
					// Same shift register confirmation as delete, ending in editDocument.
					if (mDocument.hasShiftRegister()) {
						AlertDialog.Builder alotDelDlgBldr = new AlertDialog.Builder(getContext());
						alotDelDlgBldr.setTitle(R.string.title_dlg_warning);
						alotDelDlgBldr.setMessage(R.string.msg_doc_from_shift);
						alotDelDlgBldr.setPositiveButton(android.R.string.yes, this::onEditConfirmed);
						alotDelDlgBldr.setNegativeButton(android.R.string.cancel, null);
						alotDelDlgBldr.create().show();
					} else {
						editDocument();
					}
				} else {
					Snackbar.make(viewPager, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
			// The return button is visible only for SALE and PURCHASE, see showBottomSheet, so
			// only those two cases set a type. Counterparties are swapped so the goods flow back.
			case R.id.ll_bsReturn:
				CstObjDoc docData = new CstObjDoc();
				switch (mDocument.getDocType().getEnum()) {
					case SALE:
						docData.setDocType(new TypeDoc(Enums.Docs.RETURN_SALE));
						docData.setToCntr(mDocument.getFromCntr());
						docData.setFromCntr(mDocument.getToCntr());
						break;
					case PURCHASE:
						docData.setDocType(new TypeDoc(Enums.Docs.RETURN_PURCHASE));
						docData.setToCntr(mDocument.getFromCntr());
						docData.setFromCntr(mDocument.getToCntr());
						break;
				}
				// The return starts with the original product lines. recalculateTotals then
				// derives the totals for the new document.
				docData.setProducts(mDocument.getProducts());
				docData.recalculateTotals();

				String docName = getString(R.string.fmt_title_document, mDocument.getName(), mDocument.getNumber());
				// Document dates are stored in seconds, so they are multiplied by 1000 for
				// DateFormat. The comment names the original document and its date.
				String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(mDocument.getDate() * 1000L);

				docData.setComment(getString(R.string.fmt_return_doc_comment, docName, date));
				Intent intent = new Intent(getContext(), ActOperationFrame.class);
				intent.putExtra("ARG.config", 3);
				intent.putExtra("ARG.data", docData);
				// Started without a request code, so this fragment receives no result from the
				// return screen.
				startActivity(intent);
				break;
			case R.id.ll_bsState:
				switch (mDocument.getDocType().getEnum()) {
					case SALE:
						rule = "sales=>edit";
						break;
					case RETURN_SALE:
						rule = "return_sales=>edit";
						break;
					case PURCHASE:
						rule = "purchases=>edit";
						break;
					case RETURN_PURCHASE:
						rule = "return_purchases=>edit";
						break;
					case CHANGE:
						rule = "changes=>edit";
						break;
					case MOVEMENT:
						rule = "movements=>edit";
				}
				if (UtilsStatic.isMenuAllowed(rule)) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					// The selected index of arr_doc_state goes to changeState, which maps it to a
					// status and saves the document.
					b.setItems(R.array.arr_doc_state, FrgDetailDoc.this::changeState);
					final AlertDialog dialog = b.create();
					dialog.show();
				} else {
					Snackbar.make(viewPager, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
				}
				break;
		}

	}

	/**
	 * Single click handler shared by every sheet that showBottomSheet builds. A null view maps to
	 * id 0, which matches no case, so the sheet just closes.
	 */
	private void onBottomSheetClick(BottomSheetDialog dialog, View view) {
		int id = view != null ? view.getId() : 0;
		if (id == R.id.ll_bsActions) {
			if (UtilsStatic.isMenuAllowed("catalog=>edit")) {
				showBottomSheet(R.id.ll_bs_group_action);
			}
			else {
				Snackbar.make(viewPager, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
			}
		} else if (id == R.id.ll_disable) {
			// Here the tap lands on the row, so the switch is flipped by code and the preference
			// stores its old state. For example, unchecked to checked saves false, so
			// onViewCreated stops showing the learning sheet.
			boolean isShowFunctional = disableSwitch.isChecked();
			disableSwitch.setChecked(!isShowFunctional);
			App.getPrefs().edit().putBoolean("screen_learning_list_product", isShowFunctional).apply();
			// Both learning-sheet branches return early so the sheet stays open after the switch
			// changes.
			return;
		} else if (id == R.id.sw_disable) {
			// The switch already toggled itself on this tap. It is flipped back so the row logic
			// below can run unchanged and leave the same result: the new checked state is kept and
			// the preference stores its opposite.
			disableSwitch.setChecked(!disableSwitch.isChecked());
			boolean isShowFunctional = disableSwitch.isChecked();
			disableSwitch.setChecked(!isShowFunctional);
			App.getPrefs().edit().putBoolean("screen_learning_list_product", isShowFunctional).apply();
			return;
		} else {
			switch (id) {
				case R.id.ll_bsDelete:
				case R.id.ll_bsEdit:
				case R.id.ll_bsReturn:
				case R.id.ll_bsSave:
				case R.id.ll_bsShare:
				case R.id.ll_bsState:
					onBottomSheetItemClick(id);
					break;
				case R.id.ll_bsOperationSale:
				case R.id.ll_bsOperationReturnSale:
				case R.id.ll_bsOperationPurchase:
				case R.id.ll_bsOperationReturnPurchase:
				case R.id.ll_bsOperationCapitalization:
				case R.id.ll_bsOperationRecycling:
				case R.id.ll_bsOperationInventory:
				case R.id.ll_bsOperationMovement:
					// The document's product ids are collected into a set, so a product on several
					// lines is passed once to the new operation.
					HashSet<String> possibleIds = new HashSet<>();
					for (CstObjProductToDoc productToDoc : mDocument.getProducts()) {
						possibleIds.add(productToDoc.getProduct().getId());
					}
					startOperationFromSheet(id, possibleIds);
					break;
				case R.id.ll_bs_ga_barcode:
				case R.id.ll_bs_ga_categories:
				case R.id.ll_bs_ga_country:
				case R.id.ll_bs_ga_discount:
				case R.id.ll_bs_ga_excisable:
				case R.id.ll_bs_ga_expclear:
				case R.id.ll_bs_ga_marking:
				case R.id.ll_bs_ga_marking_kz:
				case R.id.ll_bs_ga_marking_ua:
				case R.id.ll_bs_ga_marking_ukr:
				case R.id.ll_bs_ga_min_qty:
				case R.id.ll_bs_ga_move:
				case R.id.ll_bs_ga_operation:
				case R.id.ll_bs_ga_price:
				case R.id.ll_bs_ga_pricelist:
				case R.id.ll_bs_ga_sno:
				case R.id.ll_bs_ga_supplier:
				case R.id.ll_bs_ga_ua_enterprise_id:
				case R.id.ll_bs_ga_value_store:
				case R.id.ll_bs_ga_vat:
				case R.id.ll_bs_ga_weight:
					onGroupActionSelected(id);
					break;
				// Each tax system row maps to a fixed code sent by setSno. The "not" row sends "".
				case R.id.ll_bs_sno_01:
					setSno("01");
					break;
				case R.id.ll_bs_sno_02:
					setSno("02");
					break;
				case R.id.ll_bs_sno_03:
					setSno("03");
					break;
				case R.id.ll_bs_sno_04:
					setSno("04");
					break;
				case R.id.ll_bs_sno_05:
					setSno("05");
					break;
				case R.id.ll_bs_sno_not:
					setSno("");
					break;
			}
		}
		// Every branch except the two learning-sheet ones ends by closing the sheet.
		dialog.dismiss();
	}

	/**
	 * Permission callback for the price label action. The argument is not read, and
	 * ActGetPricelist always opens with request code 130.
	 */
	private void startPricelistAct(int requestCode) {
		Intent intent = new Intent(getContext(), ActGetPricelist.class).putExtra("ARG.config", "ARG.document");
		startActivityForResult(intent, 130);
	}

	/**
	 * Permission callback for saving. The state argument is not read, and the template sheet is
	 * shown for ll_bsSave.
	 */
	private void onSaveClicked(int state) {
		showBottomSheet(R.id.ll_bsSave);
	}

	private void onDeleteConfirmed(DialogInterface i, int id) {
		deleteDocument();
	}

	private void onEditConfirmed(DialogInterface i, int id) {
		editDocument();
	}

	/**
	 * Item 0 is "weight" and item 1 is "piece", which onWeightChosen maps to is_weighed true and
	 * false.
	 */
	private void showWeightDialog() {
		ArrayList<String> optionsList = new ArrayList<>();
		optionsList.add(App.getRes().getString(R.string.weight));
		optionsList.add(App.getRes().getString(R.string.piece));
		AlertDialog.Builder gaWeightBuilder = new AlertDialog.Builder(getContext());
		gaWeightBuilder.setTitle(R.string.btn_menu_weight);
		gaWeightBuilder.setItems((CharSequence[]) optionsList.toArray(new String[optionsList.size()]), this::onWeightChosen);
		gaWeightBuilder.setNegativeButton(R.string.lbl_cancel, null);
		gaWeightBuilder.show();
	}

	private void onWeightChosen(DialogInterface dialog, int i) {
		dialog.dismiss();
		if (i == 0) {
			setWeighed(true);
		} else {
			setWeighed(false);
		}
	}

	/**
	 * Cancel listener of the expiration date picker, whose cancel button is labelled "clear".
	 * Cancelling sends a null expiration to every product.
	 */
	private void clearExpiration(DialogInterface d) {
		setExpirationDate(null);
	}

	/**
	 * Text that does not parse as an int becomes -1, which setMinQty sends as null, so an empty
	 * field clears the minimum.
	 */
	private void applyMinQtyInput(AppCompatEditText minQtyEditText, DialogInterface dialog, int id) {
		int qty;
		try {
			qty = Integer.parseInt(minQtyEditText.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
			qty = -1;
		}
		setMinQty(qty);
	}

	/**
	 * The keyboard's Next or Done action submits the enterprise id and closes the sheet. Other
	 * actions return false so the default handling runs.
	 */
	private boolean onEnterpriseIdEditorAction(AppCompatEditText editText, BottomSheetDialog dialog, TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			setEnterpriseId(editText.getText().toString());
			dialog.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Same keyboard handling as the enterprise field, submitting the UA marking text.
	 */
	private boolean onMarkingEditorAction(AppCompatEditText editText, BottomSheetDialog dialog, TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			setMarkingTypeUkr(editText.getText().toString());
			dialog.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Values are clamped to 0..100. For example, "150" becomes 100, while "-5" and unparsable text
	 * both leave the default 0.
	 */
	private void applyDiscountFromInput(AppCompatEditText edText, DialogInterface dialog, int id) {
		int discount = 0;
		try {
			int value = Integer.parseInt(edText.getText().toString().trim());
			if (value >= 0) {
				discount = value <= 100 ? value : 100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setDiscount(discount);
	}

	/**
	 * Each preset button carries its discount as a string tag, set in onGroupActionSelected. The
	 * tag is parsed and clamped like typed input.
	 */
	private void applyDiscountButton(AlertDialog dialog, View view) {
		dialog.dismiss();
		int discount = 0;
		try {
			int value = Integer.parseInt(String.valueOf(view.getTag()));
			if (value >= 0) {
				discount = value <= 100 ? value : 100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setDiscount(discount);
	}

	/**
	 * id is ll_bsSave or ll_bsShare, forwarded from showBottomSheet, so the chosen template is
	 * either downloaded or shared as a link.
	 */
	private void onPrintTemplateChosen(int id, BottomSheetDialog dialog, View view, int position, String template) {
		printDocument(id, template);
		dialog.dismiss();
	}

	/**
	 * On tablets the sheet window is given wrap-content width and full height rather than full
	 * width.
	 */
	private static void adjustSheetWindow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
		if (App.isTablet()) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Turning tax-free on empties the selected set and unchecks every tax row. While it is on,
	 * every row is disabled, and turning it off re-enables the rows without restoring the old
	 * selection.
	 */
	private static void toggleTaxFree(HashSet<String> taxes, ArrayList<CheckedTextView> checkTaxes, CompoundButton button, boolean switchOn) {
		if (switchOn) {
			taxes.clear();
		}
		for (CheckedTextView taxView : checkTaxes) {
			if (switchOn) {
				taxView.setChecked(false);
			}
			taxView.setEnabled(!switchOn);
		}
	}

	/**
	 * Toggles one tax in the selected id set and keeps the checkbox in step with it.
	 */
	private static void toggleTax(HashSet<String> taxes, V4ItemTax tax, CheckedTextView taxView, View listItem) {
		if (taxes.contains(tax.getId())) {
			taxView.setChecked(false);
			taxes.remove(tax.getId());
		}
		else {
			taxView.setChecked(true);
			taxes.add(tax.getId());
		}
	}

	/**
	 * The selected tax ids become a JSONArray, and the tax-free switch state is sent with them.
	 */
	private void confirmTaxes(SwitchCompat taxSwitch, HashSet<String> taxes, BottomSheetDialog dialog, View view) {
		setTaxes(taxSwitch.isChecked(), new JSONArray(taxes));
		dialog.dismiss();
	}

	private void confirmExcisable(SwitchCompat excisableSwitch, BottomSheetDialog dialog, View view) {
		setExcisable(excisableSwitch.isChecked());
		dialog.dismiss();
	}

	private void confirmMarkingUkr(AppCompatEditText markingEditText, BottomSheetDialog dialog, View view) {
		setMarkingTypeUkr(markingEditText.getText().toString());
		dialog.dismiss();
	}

	private void confirmEnterpriseId(AppCompatEditText uaEnterpriseIdEditText, BottomSheetDialog dialog, View view) {
		setEnterpriseId(uaEnterpriseIdEditText.getText().toString());
		dialog.dismiss();
	}

	private static void toggleExcisable(SwitchCompat excisableSwitch, View view) {
		excisableSwitch.setChecked(!excisableSwitch.isChecked());
	}

	private static void toggleTaxFreeSwitch(SwitchCompat taxFreeSwitch, View listTaxFreeView) {
		taxFreeSwitch.setChecked(!taxFreeSwitch.isChecked());
	}

	/**
	 * Fetches the stored copy of the document by id and passes the first element of "data" to
	 * setDocument.
	 */
	private void loadDocument(final String objID) {
		UtilsHttpHelper.searchSingleDoc(LOG_TAG, objID, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String error) {
				UtilsLog.logError(LOG_TAG, error);
				LibErrors.dispatchErrorMessage(error, null);
			}

			@Override
			public void onSuccess(JSONObject jo) {
				UtilsLog.logVerbose(LOG_TAG, "searchSingleDocV3 -> jo -> " + jo);
				if (jo != null && jo.optBoolean("status", false)) {
					JSONArray data = jo.optJSONArray("data");
					// A successful reply without a "data" array leaves the current document
					// unchanged.
					if (data != null) {
						CstObjDoc document = CstObjDoc.fromJson(data.optJSONObject(0));
						setDocument(document);
					}
				} else {
					// A failed reply reports its "error" code, or 0 when the reply is null.
					LibErrors.dispatchError(jo != null ? jo.optInt("error", 0) : 0, null);
				}
			}
		});
	}

	// --------------------------------                      MENU                      --------------------------------\\
	public boolean onGroupActionSelected(int action_id) {
		// Returns true for every id it handles, and false only for ids outside the group-action
		// set.
		int id = action_id;
		switch (id) {
			case R.id.ll_bs_ga_operation:
				showBottomSheet(R.id.ll_bs_create_doc);
				return true;
			case R.id.ll_bs_ga_price:
				// Request code 131. onActivityResult then reads ActEditPrice's result code, 100 to
				// 103, to pick the price rule.
				startActivityForResult(new Intent(getContext(), ActEditPrice.class), 131);
				return true;
			case R.id.ll_bs_ga_categories:
				// Passes one category list per document line, in line order, to the category
				// screen.
				ArrayList<ArrayList<String>> categories = new ArrayList<>();
				for (CstObjProductToDoc productToDoc : mDocument.getProducts()) {
					categories.add(productToDoc.getProduct().getCategories());
				}
				Intent intentCategories = new Intent(getContext(), ActCategory.class);
				intentCategories.putExtra("ARG.category", categories);
				startActivityForResult(intentCategories, 129);
				return true;
			case R.id.ll_bs_ga_discount:
				Context context = getContext();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View viewInflated = inflater.inflate(R.layout.layout_ga_dlg_discount, null, false);
				final AppCompatEditText edText = (AppCompatEditText) viewInflated.findViewById(R.id.et_discount);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.btn_menu_set_discount);
				builder.setView(viewInflated);
				builder.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> applyDiscountFromInput(edText, dialogInterface, which));
				builder.setNegativeButton(android.R.string.cancel, null);
				AlertDialog dialog = builder.create();
				dialog.show();

				View.OnClickListener buttonClickListener = view -> applyDiscountButton(dialog, view);

				ArrayList<Button> discountButtons = new ArrayList<>();
				discountButtons.add((Button) viewInflated.findViewById(R.id.btn_dis1));
				discountButtons.add((Button) viewInflated.findViewById(R.id.btn_dis2));
				discountButtons.add((Button) viewInflated.findViewById(R.id.btn_dis3));
				discountButtons.add((Button) viewInflated.findViewById(R.id.btn_dis4));
				discountButtons.add((Button) viewInflated.findViewById(R.id.btn_dis5));

				// All five preset buttons start hidden. Only as many as there are configured
				// discounts are shown below.
				for (View button : discountButtons) {
					button.setVisibility(View.GONE);
					button.setOnClickListener(buttonClickListener);
				}

				try {
					JSONArray discountsJson = new JSONArray(UtilsStatic.getDiscounts());
					int itemLength = discountsJson.length();
					int buttonLength = discountButtons.size();
					// Stops at the shorter of the two lengths. For example, three configured
					// discounts show three buttons, and eight show all five.
					for (int i = 0, j = 0; i < itemLength && j < buttonLength; i++, j++) {
						// A discount entry that cannot be read as a string defaults to "0".
						String discount = discountsJson.optString(i, "0");
						Button button = discountButtons.get(j);
						button.setVisibility(View.VISIBLE);
						button.setTag(discount);
						button.setText(discount + "%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			case R.id.ll_bs_ga_barcode:
				AlertDialog.Builder warningBuilder = new AlertDialog.Builder(getContext());
				warningBuilder.setTitle(R.string.title_dlg_warning);
				warningBuilder.setMessage(R.string.msg_generate_bc);
				warningBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						generateBarcodes();
					}
				});
				warningBuilder.setNegativeButton(android.R.string.cancel, null);
				warningBuilder.create().show();
				return true;
			case R.id.ll_bs_ga_pricelist:
				if (!UtilsStatic.isMenuAllowed("catalog=>price_labels")) {
					Snackbar.make(viewPager, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
					return true;
				}
				if (getActivity() instanceof ActBase) {
					ActBase initActivity = (ActBase)getActivity();
					// Same API 28 permission gate as saving, with the price label screen opened on
					// grant.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
						initActivity.permissionChecker = UtilsPermissionChecker.createFor(initActivity);
						initActivity.permissionChecker.setPermissionCallback(this::startPricelistAct);
						initActivity.permissionChecker.setPermissionCancel(() -> doNothingOnGranted());
						initActivity.permissionChecker.checkAndRequestPermissions(146, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
					} else {
						startActivityForResult(new Intent(getContext(), ActGetPricelist.class).putExtra("ARG.config", "ARG.document"), 130);
					}
				}
				return true;
			case R.id.ll_bs_ga_expclear:
				Calendar.getInstance();
				DatePickerDialog dpd = DatePickerDialog.newInstance(dateSetListener);

				dpd.setOkText(R.string.lbl_setup);
				dpd.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
				dpd.setCancelText(R.string.lbl_clear);
				dpd.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
				// Tapping the picker's cancel button, labelled "clear", clears the expiration
				// instead of only closing the picker.
				dpd.setOnCancelListener(this::clearExpiration);
				dpd.show(getActivity().getSupportFragmentManager(), "");
				return true;
			case R.id.ll_bs_ga_move:
				Intent intentMove = new Intent(getActivity(), ActListGroup.class);
				startActivityForResult(intentMove, 144);
				return true;
			case R.id.ll_bs_ga_supplier:
				Intent intentSelect = new Intent(getActivity(), ActSelect.class);
				intentSelect.putExtra("ARG.mask", 0b00000000000000000000000000000001);
				startActivityForResult(intentSelect, 140);
				return true;
			case R.id.ll_bs_ga_value_store:
				// Only INVENTORY products are passed to the store values screen.
				HashSet<String> products = new HashSet<>();
				for (CstObjProductToDoc productToDoc : mDocument.getProducts()) {
					if (productToDoc.getProduct().getProductType().getEnum() == Enums.Products.INVENTORY) {
						products.add(productToDoc.getProduct().getId());
					}
				}
				// Non-owners get a warning dialog and the screen does not open.
				if (!UtilsStatic.isOwner()) {
					AlertDialog.Builder dlgBldrProd = new AlertDialog.Builder(getContext());
					dlgBldrProd.setTitle(R.string.title_dlg_warning);
					dlgBldrProd.setMessage(R.string.msg_owner_functional);
					dlgBldrProd.create().show();
				}
				else {
					Intent intentFrame = new Intent(getActivity(), ActFrame.class);
					intentFrame.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_VALUE_STORE");
					intentFrame.putExtra("ARG.data", products);
					intentFrame.putExtra("info_subgroup", true);
					startActivityForResult(intentFrame, 145);
				}
				return true;
			case R.id.ll_bs_ga_excisable:
				showBottomSheet(R.id.ll_bs_product_excisable);
				return true;
			case R.id.ll_bs_ga_weight:
				showWeightDialog();
				return true;
			case R.id.ll_bs_ga_sno:
				showBottomSheet(R.id.ll_bs_product_sno);
				return true;
			case R.id.ll_bs_ga_marking:
				// The marking dialog gets the array of marking types for the current country.
				// onMarkingTypeChosen routes the choice by the same country preference.
				Bundle ruBundle = new Bundle();
				ruBundle.putInt("array_content", R.array.arr_marking_type_ru);
				openMarkingDialog(R.id.dlg_bs_marking_type, ruBundle);
				return true;
			case R.id.ll_bs_ga_marking_kz:
				Bundle b = new Bundle();
				b.putInt("array_content", R.array.arr_marking_type_kz);
				openMarkingDialog(R.id.dlg_bs_marking_type, b);
				return true;
			case R.id.ll_bs_ga_marking_ua:
				Bundle uaBundle = new Bundle();
				uaBundle.putInt("array_content", R.array.arr_marking_type_ua);
				openMarkingDialog(R.id.dlg_bs_marking_type, uaBundle);
				return true;
			case R.id.ll_bs_ga_ua_enterprise_id:
				showBottomSheet(R.id.ll_bs_product_ua_enterprise_id);
				return true;
			case R.id.ll_bs_ga_marking_ukr:
				showBottomSheet(R.id.ll_bs_product_marking_type_ukr);
				return true;
			case R.id.ll_bs_ga_country:
				Intent intentCountry = new Intent(getActivity(), ActSelectCountry.class);
				intentCountry.putExtra("ARG.local", true);
				startActivityForResult(intentCountry, 147);
				return true;
			case R.id.ll_bs_ga_min_qty:
				// context and inflater are reused from the discount case; Java switch cases share
				// one scope.
				context = getContext();
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View inflatedView = inflater.inflate(R.layout.layout_ga_dlg_min_qty, null, false);
				final AppCompatEditText minQtyEditText = (AppCompatEditText) inflatedView.findViewById(R.id.et_min_qty);

				AlertDialog.Builder qltDlgBldr = new AlertDialog.Builder(context);
				qltDlgBldr.setTitle(R.string.dtl_min_qty_edit);
				qltDlgBldr.setView(inflatedView);
				qltDlgBldr.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> applyMinQtyInput(minQtyEditText, dialogInterface, which));
				qltDlgBldr.setNegativeButton(android.R.string.cancel, null);
				qltDlgBldr.create().show();
				return true;
			case R.id.ll_bs_ga_vat:
				showBottomSheet(R.id.ll_bs_taxes_list);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Builds and shows one bottom sheet chosen by action_id. Every clickable view in the generic
	 * sheets goes to onBottomSheetClick, and the specialised sheets wire their own listeners.
	 * Nothing is shown if the fragment has no activity.
	 */
	private void showBottomSheet(int action_id) {
		Activity fragmentActivity = getActivity();
		if (fragmentActivity == null) {
			return;
		}
		final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
		View.OnClickListener listener = clickedView -> onBottomSheetClick(dialog, clickedView);
		LayoutInflater layoutInflater = fragmentActivity.getLayoutInflater();
		// The sheet's peek height defaults to the full display height. The group action sheet
		// overrides it with a fixed dimension.
		int height = App.getDisplayMetrics().heightPixels;
		View view = null;
		switch (action_id) {
			case R.id.ll_bs_detail_doc:
				view = layoutInflater.inflate(R.layout.bottom_sheet_detail_doc, null, false);

				View llState = view.findViewById(R.id.ll_bsState);
				View llReturn = view.findViewById(R.id.ll_bsReturn);
				// State and return are hidden by default and shown only for SALE and PURCHASE by
				// the switch below.
				llState.setVisibility(View.GONE);
				llReturn.setVisibility(View.GONE);

				view.findViewById(R.id.ll_bsEdit).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsShare).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsSave).setOnClickListener(listener);
				llState.setOnClickListener(listener);
				llReturn.setOnClickListener(listener);
				view.findViewById(R.id.ll_bsActions).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsDelete).setOnClickListener(listener);

				// Здесь устанавливаем ВИД для кнопок редактирования и удаления
				final ImageView ivEdit = (ImageView) view.findViewById(R.id.iv_edit);
				final ImageView ivDel = (ImageView) view.findViewById(R.id.iv_delete);
				// Если документ создан из смены
				if (mDocument.hasShiftRegister()) {
					// Warning icons signal that editing or deleting will ask for the shift
					// register confirmation.
					ivEdit.setImageResource(R.drawable.choose_icon_edit_warning);
					ivDel.setImageResource(R.drawable.choose_icon_trash_warning);
				}

				switch (mDocument.getDocType().getEnum()) {
					case SALE:
					case PURCHASE:
						llState.setVisibility(View.VISIBLE);
						llReturn.setVisibility(View.VISIBLE);
						break;
				}
				break;
			case R.id.ll_bs_group_action:
				view = layoutInflater.inflate(R.layout.bottom_sheet_group_action, null, false);
				view.findViewById(R.id.ll_bs_ga_categories).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_price).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_discount).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_barcode).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_pricelist).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_expclear).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_vat).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_move).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_operation).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_value_store).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_weight).setOnClickListener(listener);

				// Country-specific actions appear only when the "country" preference matches the
				// given code. The other actions are always wired.
				if (App.getPrefString("country").equals("country_RU")) {
					view.findViewById(R.id.ll_bs_ga_sno).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_sno).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_marking).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_marking).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_excisable).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_excisable).setOnClickListener(listener);
				}
				if (App.getPrefString("country").equals("country_KZ")) {
					view.findViewById(R.id.ll_bs_ga_marking_kz).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_marking_kz).setOnClickListener(listener);
				}
				if (App.getPrefString("country").equals("country_UA")) {
					view.findViewById(R.id.ll_bs_ga_marking_ua).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_marking_ua).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_marking_ukr).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_marking_ukr).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_ua_enterprise_id).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_bs_ga_ua_enterprise_id).setOnClickListener(listener);
				}
				view.findViewById(R.id.ll_bs_ga_country).setOnClickListener(listener);

				view.findViewById(R.id.ll_bs_ga_supplier).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_ga_min_qty).setOnClickListener(listener);

				height = getResources().getDimensionPixelSize(R.dimen.bs_operation_actions_height);
				break;
			case R.id.ll_bs_product_excisable:
				view = layoutInflater.inflate(R.layout.bottom_sheet_product_excisable, null, false);
				SwitchCompat excisableSwitch = (SwitchCompat)view.findViewById(R.id.sw_excisable);
				// The excisable switch always starts off, so OK sends false unless the user turns
				// it on.
				excisableSwitch.setChecked(false);
				view.findViewById(R.id.ll_bsExcisable).setOnClickListener(clickedView -> toggleExcisable(excisableSwitch, clickedView));
				view.findViewById(R.id.btn_ok).setOnClickListener(clickedView -> confirmExcisable(excisableSwitch, dialog, clickedView));

				break;
			case R.id.ll_bs_product_ua_enterprise_id:
				view = layoutInflater.inflate(R.layout.bottom_sheet_product_ua_enterprise_id, null, false);
				AppCompatEditText uaEnterpriseIdEditText = (AppCompatEditText) view.findViewById(R.id.et_enterprise_id);
				uaEnterpriseIdEditText.setOnEditorActionListener((textView, actionId, event) -> onEnterpriseIdEditorAction(uaEnterpriseIdEditText, dialog, textView, actionId, event));
				view.findViewById(R.id.btn_ok).setOnClickListener(clickedView -> confirmEnterpriseId(uaEnterpriseIdEditText, dialog, clickedView));

				break;
			case R.id.ll_bs_product_marking_type_ukr:
				view = layoutInflater.inflate(R.layout.bottom_sheet_product_marking_type_ukr, null, false);
				AppCompatEditText markingEditText = (AppCompatEditText) view.findViewById(R.id.et_marking);
				markingEditText.setOnEditorActionListener((textView, actionId, event) -> onMarkingEditorAction(markingEditText, dialog, textView, actionId, event));
				view.findViewById(R.id.btn_ok).setOnClickListener(clickedView -> confirmMarkingUkr(markingEditText, dialog, clickedView));

				break;
			case R.id.ll_bs_create_doc:
				view = layoutInflater.inflate(R.layout.bottom_sheet_create_doc, null, false);

				view.findViewById(R.id.ll_bsOperationSale).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationPurchase).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationReturnSale).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationReturnPurchase).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationCapitalization).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationRecycling).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationInventory).setOnClickListener(listener);
				view.findViewById(R.id.ll_bsOperationMovement).setOnClickListener(listener);

				break;
			case R.id.ll_bs_display_learn:
				view = layoutInflater.inflate(R.layout.bottom_sheet_display_learn, null, false);

				view.findViewById(R.id.ll_disable).setOnClickListener(listener);
				disableSwitch = (SwitchCompat) view.findViewById(R.id.sw_disable);
				disableSwitch.setChecked(false);
				disableSwitch.setOnClickListener(listener);
				break;
			case R.id.ll_bs_product_sno:
				view = layoutInflater.inflate(R.layout.bottom_sheet_product_sno, null, false);

				view.findViewById(R.id.ll_bs_sno_not).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_sno_01).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_sno_02).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_sno_03).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_sno_04).setOnClickListener(listener);
				view.findViewById(R.id.ll_bs_sno_05).setOnClickListener(listener);
				break;
			case R.id.ll_bs_taxes_list:
				// selectedTaxes and taxViews are shared by the lambdas below and hold the sheet's
				// selection until OK.
				HashSet<String> selectedTaxes = new HashSet<>();
				ArrayList<V4Parent> taxList = new ArrayList<>();
				try {
					JSONArray taxesJson = new JSONArray(UtilsStatic.getTaxesJson());
					for (int i = 0; i < taxesJson.length(); i++) {
						V4Parent parent = V4ItemTax.Companion.fromJson(taxesJson.optJSONObject(i));
						// Deleted taxes are left out of the list.
						if (!parent.isDeleted()) {
							taxList.add(parent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				view = getLayoutInflater().inflate(R.layout.bottom_sheet_taxes_list, null, false);
				TextView infoView = (TextView) view.findViewById(R.id.tv_info);
				if (infoView != null) {
					infoView.setText(R.string.dtl_taxes_info_goods);
					infoView.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(),
							R.drawable.choose_icon_info), null, null, null);
				}
				ViewGroup taxGroup = (LinearLayout) view.findViewById(R.id.ll_list);
				ArrayList<CheckedTextView> taxViews = new ArrayList<>();
				View taxFreeView = getLayoutInflater().inflate(R.layout.cst_elem_switcher, taxGroup, false);
				SwitchCompat taxFreeSwitch = (SwitchCompat) taxFreeView.findViewById(R.id.sw_tax_free);
				taxFreeSwitch.setChecked(false);
				taxFreeView.setOnClickListener(clickedView -> toggleTaxFreeSwitch(taxFreeSwitch, clickedView));
				// The tax-free switch clears and disables the individual tax rows; see
				// toggleTaxFree.
				taxFreeSwitch.setOnCheckedChangeListener((button, isChecked) -> toggleTaxFree(selectedTaxes, taxViews, button, isChecked));
				taxGroup.addView(taxFreeView);
				for (V4Parent parent : taxList) {
					V4ItemTax tax = (V4ItemTax) parent;
					View taxItemView = getLayoutInflater().inflate(R.layout.cst_list_item_multi_select, taxGroup, false);
					CheckedTextView taxView = (CheckedTextView) taxItemView.findViewById(R.id.tv_name);
					taxViews.add(taxView);
					taxView.setEnabled(true);
					taxView.setOnClickListener(clickedView -> toggleTax(selectedTaxes, tax, taxView, clickedView));
					taxView.setText(tax.getName() + " / " + UtilsConverter.formatWithUnit(tax.getRate(), 2, "%"));
					if (selectedTaxes.contains(tax.getId())) {
						taxView.setChecked(true);
					}
					taxGroup.addView(taxItemView);
				}
				view.findViewById(R.id.btn_ok).setOnClickListener(clickedView -> confirmTaxes(taxFreeSwitch, selectedTaxes, dialog, clickedView));
				break;
			case R.id.ll_bsSave:
			case R.id.ll_bsShare:

				view = layoutInflater.inflate(R.layout.bottom_sheet_print_templates, null, false);
				final RecyclerView recyclerView = view.findViewById(R.id.bottom_sheet_list);
				RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
				recyclerView.setLayoutManager(mLayoutManager);
				UtilsLog.logVerbose("ARG", "index [" + mDocument.getDocType().getIndex() + "] >>"
						+ " TypeName [" + mDocument.getDocType().getTypeName() + "] >> SubType " + mDocument.getSubType());
				BSAdapterSimpleChoose mAdapter = new BSAdapterSimpleChoose(getContext(), UtilsStatic.getTemplatesFor(mDocument.getDocType()));

				// For documents paid by bank account, an extra invoice template is offered. If
				// there are no orders, the method returns and no sheet is shown.
				if(mDocument.getBankAccountPay()){
					if(mDocument.getOrders().isEmpty()) return;
					CstObjPrintTemplate cstObjPrintTemplate = new CstObjPrintTemplate("invoice", getString(R.string.lbl_invoice));
					mAdapter.addTemplate(cstObjPrintTemplate);
				}

				// action_id tells printDocument whether to save or share the chosen template.
				mAdapter.setItemClickListener((v, position, template) -> onPrintTemplateChosen(action_id, dialog, v, position, template));
				recyclerView.setAdapter(mAdapter);
				break;
		}
		if (view != null) {
			dialog.setContentView(view);
			// The sheet can be swiped away, and it opens at the chosen peek height.
			BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
			BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(height);
			dialog.setOnShowListener(dialogInterface -> adjustSheetWindow(dialog, dialogInterface));
			// The design sheet container is made transparent so only the inflated layout's own
			// background shows.
			dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
			dialog.show();
		}

	}

	/**
	 * Обновление заголовка документа
	 */
	private void updateTitle() {
		// The title comes from the document, with the "later" label appended while its status is
		// false.
		UtilsLog.logVerbose(LOG_TAG, "updateViews");
		String title = mDocument.getTitle();
		if (!mDocument.getStatus()) {
			title += " (" + App.getRes().getString(R.string.lbl_later) + ")";
		}

		if (toolbar != null) {
			toolbar.setTitle(title);
		}

		// In single-pane mode the toolbar was set as the action bar in onViewCreated, so the
		// action bar title is updated too.
		if (needShowHomeButton()) {
			AppCompatActivity ac = (AppCompatActivity) getActivity();
			ActionBar actionBar = ac.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}

	/**
	 * Applies a markup to basicPrice, rounds it by roundUpToStep with round as the step, and
	 * clamps below 0. For example, basic 200 with -10 percent gives 180, while basic 200 with -300
	 * absolute gives -100, which becomes 0.
	 */
	public double calculatePrice(double price, boolean isPersent, double round, double basicPrice) {
		double result = price;
		if (isPersent) {
			result = basicPrice + (result * basicPrice) / 100;
		} else {
			result = basicPrice + result;
		}
		result = UtilsStatic.roundUpToStep(result, round);
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * Its first argument goes to applyMarginPrice as the margin percent and its second as the
	 * rounding step. Each product is fetched fresh first.
	 */
	public void applyRoundedPrice(double precision, double priceRound, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores) {
		applyPriceAdjuster((product, modifiedProducts) ->
				applyMarginPrice(precision, priceRound, needChangeBasicPrice, stores, product, modifiedProducts), mDocument);
	}

	/**
	 * Routes to applyAdjustedPrice, which adds the value to the purchase cost, with the same
	 * fetch-first flow as the other rules.
	 */
	public void applyDiscountPrice(double value, boolean usePercent, double precision, boolean needChangeBasicPrice, ArrayList<CstObjStore> stores) {
		applyPriceAdjuster((product, modifiedProducts) ->
				applyAdjustedPrice(usePercent, value, precision, needChangeBasicPrice, stores, product, modifiedProducts), mDocument);
	}

	/**
	 * Replaces mDocument, with an empty document if null, and pushes it into the pager pages.
	 * viewPager must already exist, so this relies on onViewCreated having run.
	 */
	public void setDocument(CstObjDoc document) {
		UtilsLog.logVerbose(LOG_TAG, "setDocument");
		mDocument = document;
		if (mDocument == null) {
			mDocument = new CstObjDoc();
		}
		updateTitle();
		if (viewPager.getAdapter().getCount() > 0) {
			// Page 0 is always a FrgDetailDocDetail, as added first in setupPager.
			FrgDetailDocDetail frgDetai = (FrgDetailDocDetail)((AdapterDinamicViewPager)viewPager.getAdapter()).getItem(0);
			frgDetai.setDocument(mDocument);
		}

		if (viewPager.getAdapter().getCount() > 1) {
			Fragment fragment = ((AdapterDinamicViewPager)viewPager.getAdapter()).getItem(1);
			if (fragment != null) {
				// Page 1 is the payment page for sale and purchase types or the inventory result
				// page for inventories. Either receives the new document.
				if (fragment instanceof FrgDetailDocPayment) {
					((FrgDetailDocPayment)fragment).setDocument(mDocument);
				} else if (fragment instanceof FrgDetailDocInventoryResult) {
					((FrgDetailDocInventoryResult)fragment).setDocument(mDocument);
				}
			}
		}
	}

	/**
	 * Opens the marking type dialog; only R.id.dlg_bs_marking_type is supported.
	 *
	 * @param dialogId  dialog id, also used as the fragment tag
	 * @param arguments dialog arguments, may be null
	 */
	public void openMarkingDialog(int dialogId, Bundle arguments) {
		if (arguments == null) {
			arguments = new Bundle();
		}
		// The dialog id travels in its arguments under "dialog_id".
		arguments.putInt("dialog_id", dialogId);
		String tag = String.valueOf(dialogId);
		DialogFragment dialog;
		switch (dialogId) {
			case R.id.dlg_bs_marking_type:
				dialog = BSInnerMarkingType.newInstance(arguments, this::onMarkingTypeChosen);
				break;
			default:
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dialogId + ") не был обработан в switch.");
		}
		FragmentManager manager = getActivity().getSupportFragmentManager();
		// The dialog id doubles as the fragment tag. If a fragment with that tag is already
		// present, no second copy is shown.
		Fragment duplicate = manager.findFragmentByTag(tag);
		if (duplicate == null) {
			dialog.show(manager, tag);
		}

	}

	/**
	 * On RESULT_OK the chosen text goes to the setter for the current country preference. For
	 * other countries, or any other result code, nothing is sent.
	 */
	private void onMarkingTypeChosen(int resultCode, Bundle result) {
		if (resultCode == Activity.RESULT_OK) {
			if (App.getPrefString("country").equals("country_RU")) {
				setMarkingTypeRu(result.getString("choosen_text", ""));
			}
			if (App.getPrefString("country").equals("country_KZ")) {
				setMarkingTypeKz(result.getString("choosen_text", ""));
			}
			if (App.getPrefString("country").equals("country_UA")) {
				setMarkingTypeUa(result.getString("choosen_text", ""));
			}
		}
	}

	/**
	 * Writes the value from the UA marking type list to ua2_marking_type, separate from the
	 * free-text ua_marking_type.
	 */
	private void setMarkingTypeUa(String markingType) {
		ArrayList<CstObjProduct> updatedProductList = new ArrayList<>();
		JSONArray jsonArray = new JSONArray();
		for(CstObjProductToDoc productToDoc : mDocument.getProducts()) {
			CstObjProduct product = productToDoc.getProduct();
			JSONObject object = new JSONObject();
			try {
				object.put("_id", product.getId());
				object.put("ua2_marking_type", markingType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updatedProductList.add(product);
		}
		submitGroupAction(jsonArray, updatedProductList, getString(R.string.lbl_set_marking));
	}

	/**
	 * Dispatches results by request code: 115 edit, 129 categories, 131 price rules, 140 supplier,
	 * 144 group, 147 country, 130 price labels. Codes not listed fall through without action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UtilsLog.logDebug(LOG_TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
		switch (requestCode) {
			case 115:
				if (resultCode == Activity.RESULT_OK) {
					CstObjDoc doc;
					// The edit screen returns large documents through the static
					// LibCons.DATA_TRANSFER bundle and sets ARG.contain to say so. Otherwise the
					// document comes as an intent extra and is copied.
					if (data.getBooleanExtra("ARG.contain", false)) {
						doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
					} else {
						doc = new CstObjDoc((CstObjDoc) data.getSerializableExtra("ARG.data"));
					}
					setDocument(doc);
				}

				break;
			case 129:
				// The result code is not checked here. The category map is read only when data is
				// present, and an empty map is used otherwise.
				HashMap<String, Integer> map = data != null ? (HashMap<String, Integer>) data.getSerializableExtra("ARG.category") : null;
				applyCategories(map != null ? map : new HashMap<>());
				break;
			case 131:
				// The result codes come from ActEditPrice: 100 fixed price, 101 markup, 102
				// cost-based adjustment, 103 margin rounding. Each case reads its own extras.
				switch (resultCode) {
					case 100: {
						double price = data.getDoubleExtra("ARG.data", 0d);
						boolean needChangeBasicPrice = data.getBooleanExtra("ARG.price_basic", false);
						ArrayList<CstObjStore> stores = (ArrayList<CstObjStore>) data.getSerializableExtra("ARG.stores");
						setPrice(price, needChangeBasicPrice, stores);
						break;
					}
					case 101: {
						double marginPercent = data.getDoubleExtra("ARG.data", 0d);
						boolean usePercent = data.getBooleanExtra("ARG.type", false);
						double priceRound = data.getDoubleExtra("ARG.round", 0d);
						boolean needChangeBasicPrice = data.getBooleanExtra("ARG.price_basic", false);
						ArrayList<CstObjStore> stores = (ArrayList<CstObjStore>) data.getSerializableExtra("ARG.stores");
						applyMarkupPrice(marginPercent, usePercent, priceRound, needChangeBasicPrice, stores);
						break;
					}
					case 102: {
						double discount = data.getDoubleExtra("ARG.data", 0d);
						boolean usePercent = data.getBooleanExtra("ARG.type", false);
						double priceRound = data.getDoubleExtra("ARG.round", 0d);
						boolean needChangeBasicPrice = data.getBooleanExtra("ARG.price_basic", false);
						ArrayList<CstObjStore> stores = (ArrayList<CstObjStore>) data.getSerializableExtra("ARG.stores");
						applyDiscountPrice(discount, usePercent, priceRound, needChangeBasicPrice, stores);
						break;
					}
					case 103: {
						double precision = data.getDoubleExtra("ARG.data", 0d);
						double priceRound = data.getDoubleExtra("ARG.round", 0d);
						boolean needChangeBasicPrice = data.getBooleanExtra("ARG.price_basic", false);
						ArrayList<CstObjStore> stores = (ArrayList<CstObjStore>) data.getSerializableExtra("ARG.stores");
						applyRoundedPrice(precision, priceRound, needChangeBasicPrice, stores);
						break;
					}
				}
				break;
			case 140:
				if (resultCode == Activity.RESULT_OK && data != null) {
					CstObjCntr supplier = (CstObjCntr) data.getSerializableExtra("ARG.select");
					// No supplier in the result is replaced by a new, empty CstObjCntr.
					setSupplier(supplier != null ? supplier : new CstObjCntr());
				}
				break;
			case 144:
				if (resultCode == Activity.RESULT_OK) {
					String newIdGroup = data.getStringExtra("ARG.id_group");
					// No group id in the result means group "0", which moveToGroup sends as the
					// number 0.
					moveToGroup(newIdGroup == null ? "0" : newIdGroup);
				}
				break;
			case 147:
				if (resultCode == Activity.RESULT_OK && data != null) {
					HashMap<String,String> idAndValue = (HashMap<String,String>) data.getSerializableExtra("ARG.data");
					String id = idAndValue.get("name");
					String value = idAndValue.get("value");
					setCountry(id);
				}
				break;
			case 130: // pricelist    =>  ActGetPricelist
				if ((resultCode == Activity.RESULT_OK)) {
					if (data != null) {
						handlePricelistResult(data);
					}
				}
				break;
			default:
		}
	}

	/**
	 * Empty callbacks for the permission cancel path, so a denied permission does nothing.
	 */
	private static void doNothing() {}

	private static void doNothingOnGranted() {}

	/**
	 * Button handler of the price label dialog. It cancels requests tagged LOG_TAG and leaves the
	 * dialog to close on its own.
	 */
	private static void cancelPdfDownload(DialogInterface dialog, int which) {
		UtilsHttpHelper.cancelRequests(LOG_TAG);
	}

	/**
	 * Downloads the document's PDF from url and then shows it, shares it, or reports it through
	 * SaveDocPdfJob if the user sent the download to the background. An empty url or docId returns
	 * at once.
	 */
	private void saveDocumentPdf(String url, String docId) {
		UtilsLog.logVerbose(LOG_TAG, "saveDocumentPdf");

		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(docId)) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		// Document dates are in seconds. Day and month are zero-padded, so day 5 and
		// Calendar.MONTH 0 become "05" and "01".
		calendar.setTimeInMillis(mDocument.getDate() * 1_000L);
		String day = String.format(Locale.US, "%02d", calendar.get(Calendar.DATE));
		String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String date = day + "_" + month + "_" + year;
		// File name is name_number_DD_MM_YYYY and the title is "name #number".
		String fileName = mDocument.getName() + "_" + mDocument.getNumber() + "_" + date;
		String title = mDocument.getName() + " #" + mDocument.getNumber();
		boolean legacy = false;
		Context context = getContext();
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			legacy = true;
		} else {
			dir = App.getAppContext().getCacheDir();
		}
		File file = new File(dir, fileName + ".pdf");
		SaveDocPdfJob job = new SaveDocPdfJob(context, file, fileName, title, legacy);
		job.setStage(1);

		final View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_download_doc_pdf, null, false);
		TextView textView = (TextView) layout.findViewById(R.id.tv_process);
		textView.setText(R.string.job_save_doc_pdf_preparing);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setView(layout);
		// Sending to the background starts the job, whose stage 1 posts the preparing
		// notification. onSuccess then calls notifyDone instead of opening the file.
		builder.setPositiveButton(R.string.lbl_to_background, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				job.start();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UtilsHttpHelper.cancelRequests(LOG_TAG);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		// Requests are tagged "FrgDetailDoc.PDF". On completion either callback closes the
		// progress dialog.
		UtilsHttpHelper.downloadFile("FrgDetailDoc.PDF", url, file, new UtilsHttpHelper.ResponseFile() {
			@Override
			public void onError(final String error) {
				dialog.dismiss();
				job.cancel();
				UtilsLog.logError(LOG_TAG, error);
				LibErrors.dispatchErrorMessage(error, null);
			}

			@Override
			public void onSuccess(final File file) {
				dialog.dismiss();
				// Stage 3 is stored before the branches. The notification itself comes only from
				// notifyDone.
				job.setStage(3);
				//--------------------------------                      SHOW_FILE                      --------------------------------\\
				if (file.exists()) {
					try {
						Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_file_saved_in) + ": " + file.getAbsolutePath(),
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (job.isStarted()) {
						job.notifyDone();
					}
					else {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						int sdk = Build.VERSION.SDK_INT;
						Uri fileUri;
						// From API 24 (N) on, a content URI from getFileUri is used, and each
						// resolving package is granted read and write access to it.
						if (sdk >= Build.VERSION_CODES.N) {
							fileUri = UtilsStatic.getFileUri(getContext(), file);
						} else {
							fileUri = Uri.fromFile(file);
						}
						intent.setDataAndType(fileUri, UtilsStatic.getMimeType(file.getName()));
						Context context = getContext();
						List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						if (resInfoList != null && !resInfoList.isEmpty()) {
							if (sdk >= Build.VERSION_CODES.N) {
								for (ResolveInfo resolveInfo : resInfoList) {
									context.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								}
							}

							startActivity(Intent.createChooser(intent, App.getRes().getString(R.string.title_dlg_select)));
						}
						else {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
							if ((resolveInfoList != null) && !resolveInfoList.isEmpty() && sdk >= Build.VERSION_CODES.N) {
								for (ResolveInfo resolveInfo : resolveInfoList) {
									context.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								}
							}

							sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
							sendIntent.putExtra(Intent.EXTRA_TEXT, "");
							sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
							startActivity(Intent.createChooser(sendIntent, App.getRes().getString(R.string.title_send_doc)));
						}
					}
				}
				else {
					job.cancel();
					try {
						Toast.makeText(App.getAppContext(), App.getRes().getString(R.string.toast_error_file_saved_in) + ": " + file.getAbsolutePath(),
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Builds the print URL from the document server host, document id, client id and template
	 * name. The invoice template uses the first order's id instead, so it needs at least one
	 * order, as showBottomSheet ensures.
	 */
	private void printDocument(int id, String printShape) {
		String linkUrl = "https://" + UtilsHttpHelper.docServerHost + "/template/print/" + mDocument.getId() + "/" + App.getPrefString("client_id")
				+ "/" + printShape + ".pdf";
		if(printShape.equals("invoice")){
			linkUrl = "https://" + UtilsHttpHelper.docServerHost + "/print/bso/invoice/" + mDocument.getOrders().get(0).getId()
					+ ".pdf?company=" + App.getPrefString("client_id");
		}
		UtilsLog.logVerbose("ARG", "selectedPrintShape  >> " + linkUrl);
		// Save downloads the PDF through saveDocumentPdf. Share sends only the URL as text, with
		// name, number and date in the subject.
		switch (id) {
			case R.id.ll_bsSave:
				saveDocumentPdf(linkUrl, mDocument != null ? mDocument.getId() : "");
				break;
			case R.id.ll_bsShare:
				// The date is formatted from seconds times 1000, as elsewhere.
				String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(mDocument.getDate() * 1_000L);
				String dateText = App.getRes().getString(R.string.lbl_date) + ": " + date;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, mDocument.getName() + " #" + mDocument.getNumber() + " (" + dateText + ")");
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
				startActivity(Intent.createChooser(sendIntent, App.getRes().getString(R.string.title_send_url)));
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		UtilsLog.logVerbose(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Options menu callbacks are enabled here. onCreateOptionsMenu inflates the menu only in
		// single-pane mode.
		setHasOptionsMenu(true);
		Log.d(LOG_TAG, "onCreate: " + requireActivity().getClass().getName());
		stateMap = UtilsStatic.getVatRatesMap();
		// The arguments set by newInstance are required. The document is copied so this fragment
		// does not share the caller's object.
		mDocument = new CstObjDoc((CstObjDoc) getArguments().getSerializable("ARG.data"));

		// Runs after the arguments are read, so a saved mDocument replaces the argument copy on
		// recreation.
		Bridge.restoreInstanceState(this, savedInstanceState);
		if (mDocument == null) {
			mDocument = new CstObjDoc();
		}
		UtilsLog.logVerbose(LOG_TAG, "mDocument.toString" + " -> " + mDocument.toString());
		UtilsLog.logVerbose(LOG_TAG, "mDocument.getSum" + " -> " + mDocument.getSum());

		// The document is always reloaded from the server, even on first open, so the screen shows
		// the stored version.
		loadDocument(mDocument.getId());

		// Reloads the document when a job for it has finished
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int eventID = intent.getIntExtra("key_type", 0);
				int jobStatus = intent.getIntExtra("key_status", 0);
				int jobAction = intent.getIntExtra("key_action", 0);
				UtilsLog.logVerbose(LOG_TAG, "type -> " + eventID + "        stat -> " + jobStatus + "       action -> " + jobAction);
				// Only broadcasts with key_type 3 are handled. Other job types are ignored.
				if (eventID != 3) {
					return;
				}
				CstObjDoc doc;
				try {
					if (intent.getBooleanExtra("ARG.contain", false)) {
						doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
					} else {
						doc = (CstObjDoc) intent.getSerializableExtra("key_object");
					}
				} catch (Exception e) {
					e.printStackTrace();
					doc = null;
				}
				if (doc == null) {
					return;
				}
				// Only status 2 with action 2 triggers a reload. It uses the broadcast document's
				// id, and setDocument then replaces mDocument with that document.
				if (jobStatus == 2 && jobAction == 2) {
					loadDocument(doc.getId());
				}
			}
		};

		// Listens for "com.mellelor.jobs" broadcasts. From API 26 (O) on, the receiver is
		// registered with RECEIVER_NOT_EXPORTED.
		IntentFilter filter = new IntentFilter("com.mellelor.jobs");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			getContext().registerReceiver(receiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		UtilsLog.logVerbose(LOG_TAG, "onCreateView");
		int layoutId = R.layout.frg_detail_doc;
		// Movements, in and out changes, revaluations and corrections use the layout without tabs,
		// since setupPager gives most of them only page 0.
		if (mDocument.isMovement() || mDocument.isInOutChange() || mDocument.isRevaluation() || mDocument.isCorrection()) { // функция окна без Tabs
			layoutId = R.layout.frg_detail_doc_withouttabs;
		}

		View view = inflater.inflate(layoutId, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		UtilsLog.logVerbose(LOG_TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar)view.findViewById(R.id.toolbar_detail);
		if (toolbar != null) {
			// In single-pane mode the toolbar becomes the action bar with an Up button. In
			// two-pane mode it gets its own menu routed to onOptionsItemSelected.
			if (needShowHomeButton()) {
				AppCompatActivity activity = (AppCompatActivity)getActivity();
				activity.setSupportActionBar(toolbar);

				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
				}
			}
			else {
				toolbar.inflateMenu(R.menu.frg_detail_doc);
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected(item);
					}
				});
			}
		}

		viewPager = (ViewPager)view.findViewById(R.id.pager);
		// The pager must be set up before the tabs are attached, because setupWithViewPager reads
		// its adapter.
		setupPager(viewPager);

		tabLayout = (TabLayout)view.findViewById(R.id.tabs);
		if (tabLayout != null) {
			tabLayout.setupWithViewPager(viewPager);
		}

		updateTitle();
		// The "screen_learning_list_product" preference controls whether the learning sheet opens
		// with the screen. The sheet's switch writes it.
		if (App.getPrefs().getBoolean("screen_learning_list_product", false)) {
			showBottomSheet(R.id.ll_bs_display_learn);
		}

	}

	/**
	 * The lifecycle overrides below only log the caller and delegate to the superclass.
	 */
	@Override
	public void onStart() {
		UtilsLog.logCaller();
		super.onStart();
	}

	@Override
	public void onResume() {
		UtilsLog.logCaller();
		super.onResume();
	}

	@Override
	public void onPause() {
		UtilsLog.logCaller();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		UtilsLog.logCaller();
		super.onSaveInstanceState(outState);
		// outState is cleared after super runs, so the only state that survives is what Bridge
		// writes next, including mDocument.
		outState.clear();
		Bridge.saveInstanceState(this, outState);

		UtilsLog.logVerbose(LOG_TAG, "onSaveInstanceState() Fin");
	}

	@Override
	public void onDestroy() {
		UtilsLog.logCaller();
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		UtilsLog.logCaller();
		super.onDetach();
	}

	@Override
	public void onStop() {
		UtilsLog.logCaller();
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		UtilsLog.logVerbose(LOG_TAG, "onCreateOptionsMenu");
		// The menu is inflated here only in single-pane mode. In two-pane mode onViewCreated
		// inflates it into the fragment's own toolbar.
		if (needShowHomeButton()) {
			inflater.inflate(R.menu.frg_detail_doc, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		UtilsLog.logVerbose(LOG_TAG, "onOptionsItemSelected");
		int id = item != null ? item.getItemId() : 0;
		// Only the actions item is handled here, by opening the detail sheet. Every other item
		// goes to the superclass.
		if (id != R.id.ac_actions) {
			return super.onOptionsItemSelected(item);
		}
		showBottomSheet(R.id.ll_bs_detail_doc);
		return true;
	}

	/**
	 * Single-pane mode is detected by the activity lacking an R.id.frg_list view. A missing
	 * activity counts as two-pane.
	 */
	private boolean needShowHomeButton() {
		UtilsLog.logVerbose(LOG_TAG, "isNeedShowHomeButton");
		Activity activity = getActivity();
		if (activity != null && activity.findViewById(R.id.frg_list) == null) {
			return true;
		}
		return false;
	}

	private void setupPager(ViewPager viewPager) {
		Resources res = App.getRes();
		// Pages are managed by the activity's fragment manager. Each page gets its own copy of the
		// document.
		pagerAdapter = new AdapterDinamicViewPager(getActivity().getSupportFragmentManager());
		pagerAdapter.addFragment(FrgDetailDocDetail.newInstance(new CstObjDoc(mDocument)), res.getString(R.string.title_tab_document));
		switch (mDocument.getDocType().getEnum()) {
			case SALE:
			case RETURN_SALE:
			case RETURN_PURCHASE:
			case PURCHASE:
				// The payment tab title starts as an em dash with "%"; onPayChanged replaces it
				// once the payment page reports its sums.
				pagerAdapter.addFragment(FrgDetailDocPayment.newInstance(new CstObjDoc(mDocument), this), res.getString(R.string.title_tab_payment) + " " + res.getString(R.string.smb_em_dash) + "%");
				break;
			case CHANGE:
				if (mDocument.isInventory()) {
					pagerAdapter.addFragment(FrgDetailDocInventoryResult.newInstanceWithDoc(new CstObjDoc(mDocument)), res.getString(R.string.title_tab_inventory_result));
				}
				break;
			default:
		}
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Saves the document with the state picked from arr_doc_state. Indexes 1, 2 and 4 set status
	 * false and 3 sets true, while 0 keeps the current status. The whole document is rebuilt as
	 * JSON and sent, and FrgDetailDocStatusResponse handles the reply.
	 */
	private void changeState(DialogInterface dialog, int which) {
		mDocument.setState(which);
		switch (which) {
			case 1:
			case 2:
				mDocument.setStatus(false);
				break;
			case 3:
				mDocument.setStatus(true);
				break;
			case 4:
				mDocument.setStatus(false);
				break;

		}
		updateTitle();

		JSONObject object = new JSONObject();
		int sign = 1;
		// Sales, purchase returns and movements send negative quantities, while other types send
		// positive ones.
		switch (mDocument.getDocType().getEnum()) {
			case SALE:
			case RETURN_PURCHASE:
			case MOVEMENT:
				sign = -1;
				break;
		}
		try {
			JSONArray jsonArray = new JSONArray();
			for (CstObjProductToDoc productToDoc : mDocument.getProducts()) {
				JSONObject products = new JSONObject();
				products.put("_id", productToDoc.getProduct().getId());
				products.put("qty", Double.parseDouble(UtilsConverter.formatTrimmed(productToDoc.getQty() * sign)));
				products.put("price", Double.parseDouble(UtilsConverter.formatFixedBoxed(productToDoc.getPrice(), 2)));
				products.put("sub", Double.parseDouble(UtilsConverter.formatFixedBoxed(productToDoc.getSubtotal(), 2)));
				products.put("discount_sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(productToDoc.getDiscountSum(), 2)));
				products.put("discount_percent", Double.parseDouble(UtilsConverter.formatFixedBoxed(productToDoc.getDiscountPercent(), 2)));
				products.put("sum", Double.parseDouble(UtilsConverter.formatFixedBoxed(productToDoc.getSum(), 2)));

				JSONObject productObject = new JSONObject();
				productObject.put("name", productToDoc.getProduct().getName());
				productObject.put("sku", productToDoc.getProduct().getSku());
				productObject.put("barcode", productToDoc.getProduct().getBarcode());
				productObject.put("unit", productToDoc.getProduct().getUnit());
				productObject.put("cost", productToDoc.getProduct().getCost());

				JSONObject groupObject = new JSONObject();
				JSONArray propertyArray = new JSONArray();
				for (String key : productToDoc.getProduct().getProperties().keySet()){
					JSONObject tempObject = new JSONObject();
					tempObject.put("key", key);
					tempObject.put("value", productToDoc.getProduct().getProperties().get(key).trim());
					propertyArray.put(tempObject);
				}
				groupObject.put("property", propertyArray);
				groupObject.put("_id", productToDoc.getProduct().getGroupId());
				groupObject.put("name", productToDoc.getProduct().getGroupName());
				productObject.put("group", new JSONObject(groupObject.toString()));

				JSONArray categoriesArray = new JSONArray();
				HashSet<String> categories = new HashSet<>();
				for (String item : productToDoc.getProduct().getCategories()) {
					categories.add(item);
				}
				for (String item : categories) {
					categoriesArray.put(item);
				}
				productObject.put("categories", categoriesArray);

				productObject.put("type", productToDoc.getProduct().getType());
				productObject.put("container", productToDoc.getProduct().getContainersJson());
				products.put("product", productObject);
				jsonArray.put(products);

				// A kit line is sent once as itself and is followed by its flattened components,
				// signed the same way.
				if (productToDoc.getProduct().getProductType().getEnum() == Enums.Products.SET) {
					final JSONArray kitArray = getKitToJSONArray(productToDoc, sign, productToDoc.getProduct().getId());
					for (int i = 0; i < kitArray.length(); i++) {
						if (kitArray.optJSONObject(i) == null) {
							continue;
						}
						jsonArray.put(kitArray.optJSONObject(i));
					}
				}
			}

			JSONObject from = new JSONObject();
			from.put("_id", mDocument.getFromCntr().getId());
			from.put("name", mDocument.getFromCntr().getName());
			from.put("type", mDocument.getFromCntr().getCntrType().getCode());
			object.put("from", from);

			JSONObject toObject = new JSONObject();
			toObject.put("_id", mDocument.getToCntr().getId());
			toObject.put("name", mDocument.getToCntr().getName());
			toObject.put("type", mDocument.getToCntr().getCntrType().getCode());
			object.put("to", toObject);

			String store = "";

			// The store comes from the source counterparty for sales, purchase returns and
			// changes, and from the destination counterparty for sale returns, purchases and
			// movements.
			switch (mDocument.getDocType().getEnum()) {
				case SALE:
				case RETURN_PURCHASE:
				case CHANGE:
					store = mDocument.getFromCntr().getId();
					break;
				case RETURN_SALE:
				case PURCHASE:
				case MOVEMENT:
					store = mDocument.getToCntr().getId();
					break;
			}

			object.put("store", store);
			object.put("products", jsonArray);

			object.put("status", mDocument.getStatus());
			object.put("state", mDocument.getState());
			object.put("sub", mDocument.getSubtotal());
			// The document-level discount sum is always sent as 0, while the percent is sent as
			// stored.
			object.put("discount_sum", 0d);
			object.put("discount_percent", mDocument.getDiscountPercent());
			object.put("sum", mDocument.getSum());
			object.put("qty", mDocument.getQty() * sign);
			object.put("date", mDocument.getDate());
			object.put("comment", mDocument.getComment());
			object.put("currency", UtilsStatic.getCurrency());
			// Number and uuid are sent only when present, so empty values are left off the
			// request.
			if (!TextUtils.isEmpty(mDocument.getNumber())) {
				object.put("number", mDocument.getNumber());
			}
			if (!TextUtils.isEmpty(mDocument.getUuid())) {
				object.put("uuid", mDocument.getUuid());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		UtilsHttpHelper.saveDocDefault(mDocument.getId(), mDocument.getDocType(), object, mDocument.getUuid(), new FrgDetailDocStatusResponse(this));
	}

	private void deleteDocument() {
		UtilsLog.logVerbose(LOG_TAG, "deleteDoc");
		// The document is flagged deleted before it is handed to the delete dialog action in the
		// bundle.
		mDocument.setDeleted(Boolean.TRUE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARG.data", mDocument);
		dispatchDialogAction(R.id.dlg_del_doc, bundle);
	}

	/**
	 * Перейти на экран редактирования документа
	 */
	private void editDocument() {
		UtilsLog.logVerbose(LOG_TAG, "editDoc");
		// Если редактируем Инвентаризацию и она "Проведена"
		if(mDocument.isInventory() && mDocument.getStatus()) {
			AlertDialog.Builder alotDelDlgBldr = new AlertDialog.Builder(getContext());
			alotDelDlgBldr.setTitle(R.string.title_dlg_warning);
			alotDelDlgBldr.setMessage(R.string.msg_can_not_edit_inventory);
			alotDelDlgBldr.setPositiveButton(R.string.btn_dlg_ok, null);
			alotDelDlgBldr.create().show();
		}
		// Если редактируем Изменение и он Приходный или Расходный
		else if(mDocument.isInOutChange()){
			AlertDialog.Builder alotDelDlgBldr = new AlertDialog.Builder(getContext());
			alotDelDlgBldr.setTitle(R.string.title_dlg_warning);
			alotDelDlgBldr.setMessage(R.string.msg_can_not_edit_change);
			alotDelDlgBldr.setPositiveButton(R.string.btn_dlg_ok, null);
			alotDelDlgBldr.create().show();
		}
		else {
			// Переход на экран редактирования
			ArrayList list = null;
			try {
				// Orders come from page 1 only when it is a FrgDetailDocPayment. Any other page
				// makes the cast throw, the catch leaves list null, and the extra is omitted.
				FrgDetailDocPayment frgDetailDocPayment = (FrgDetailDocPayment) ((AdapterDinamicViewPager)viewPager.getAdapter()).getItem(1);
				list = frgDetailDocPayment.getOrders();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(getContext(), ActOperationFrame.class);
			intent.putExtra("ARG.config", 3);
			// The document travels through the static DATA_TRANSFER bundle rather than as an
			// extra, and onActivityResult reads it back from there when ARG.contain is true.
			LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", mDocument);
			intent.putExtra("ARG.contain", true);
			if (list != null) {
				intent.putExtra("ARG.list_orders", list);
			}
			// Request code 115 brings the edited document back to setDocument through
			// onActivityResult.
			startActivityForResult(intent, 115);
		}
	}

	/**
	 * Supplies the document under "ARG.data", the key onCreate reads.
	 */
	public static FrgDetailDoc newInstance(CstObjDoc document) {
		FrgDetailDoc fragment = new FrgDetailDoc();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARG.data", document);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Retitles the payment tab, page 1, with the paid share of the sum. For example, sum 200 and
	 * pay 50 passes 0.25 to formatPercent. A zero sum with zero pay shows "100 %", and a zero sum
	 * with a nonzero pay keeps the em dash.
	 */
	@Override
	public void onPayChanged(double sum, double pay) {
		UtilsLog.logVerbose(LOG_TAG, "onPayChanged");
		if (pagerAdapter != null) {
			Resources res = App.getRes();
			String title = res.getString(R.string.title_tab_payment);
			String emdash = res.getString(R.string.smb_em_dash);
			String percent = emdash + "%";
			if (sum != 0) {
				percent = UtilsConverter.formatPercent(pay / sum, 0);
			} else if (sum == pay) {
				percent = "100 %";
			}
			pagerAdapter.setTitle(1, title + " " + percent);
			pagerAdapter.notifyDataSetChanged();
		}
	}

}
