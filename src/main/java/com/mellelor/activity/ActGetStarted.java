/*
 * Runs a getting-started checklist screen whose cards stand for successive setup steps: adding a
 * product, stock intake, a first sale, a report and a gift link. Each onResume calls loadStatus,
 * which asks the server for counts. The counts set the shared flags hasCatalog, hasPurchases and
 * hasSales. updateCardStates then repaints the cards so that finished steps look enabled and the
 * first unfinished step is highlighted. onClick uses the same flags to decide whether a card may
 * open its screen, and a broadcast receiver can trigger a fresh loadStatus. Coming back from the
 * report screen arms a one-time tap-target prompt that points at the toolbar's back arrow.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjReportSettingsDetail;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeProduct;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class ActGetStarted extends ActBase implements View.OnClickListener {
	/**
	 * Used as the request tag for loadGetStartedInfo and for cancelRequests in onStop, so both
	 * calls act on the same group of requests.
	 */
	public static final String TAG = "ActGetStarted";

	/**
	 * A single receiver instance is registered for two filters in onCreate and removed once in
	 * onDestroy.
	 */
	protected BroadcastReceiver receiver = null;
	/**
	 * These flags start false, so until the server answers, only the product step looks
	 * actionable. updateCardStates reads them as a chain of catalog, then purchases, then sales,
	 * but onClick checks each one on its own.
	 */
	boolean hasCatalog = false;
	boolean hasPurchases = false;
	boolean hasSales = false;
	/**
	 * Set only when the report screen (request 151) returns. Nothing here clears it, so every
	 * later focus gain may offer the back prompt while the preference still allows it.
	 */
	boolean returnedFromReport = false;
	/**
	 * Root layout: a tap on it closes the screen, and it is the anchor for the "step not done"
	 * snackbars.
	 */
	View rootView;
	private Toolbar toolbar;
	private ScrollView scrollView;
	private CardView productCard, qtyCard, saleCard, reportCard, giftCard;
	private ImageView qtyIcon, saleIcon, reportIcon, giftIcon;
	private TextView
			qtyTitle, qtyDescription,
			saleTitle, saleDescription,
			reportTitle, reportDescription,
			giftTitle, giftDescription;

	/**
	 * Sets RESULT_OK before finishing so that the calling screen always receives OK, whether the
	 * user tapped the root or the home arrow.
	 */
	final private void finishOk() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Must run after setContentView, because it looks up views in the inflated layout. It ends
	 * with a first paint while all flags are still false, which highlights the product card.
	 */
	private void bindViews() {
		scrollView = findViewById(R.id.sv_content);
		productCard = findViewById(R.id.cv_started_product);
		qtyCard = findViewById(R.id.cv_started_qty);
		saleCard = findViewById(R.id.cv_started_sale);
		reportCard = findViewById(R.id.cv_started_report);
		giftCard = findViewById(R.id.cv_started_gift);
		// The gift card is hidden for one fixed login only. updateCardStates still recolours the
		// card even while it is hidden.
		if (App.getLogin().equals("demo.user@shop.example")) {
			giftCard.setVisibility(View.GONE);
		} else {
			giftCard.setVisibility(View.VISIBLE);
		}

		qtyIcon = findViewById(R.id.iv_started_qty);
		saleIcon = findViewById(R.id.iv_started_sale);
		reportIcon = findViewById(R.id.iv_started_report);
		giftIcon = findViewById(R.id.iv_started_gift);

		qtyTitle = findViewById(R.id.tv_started_qty_title);
		qtyDescription = findViewById(R.id.tv_started_qty_descroption);
		saleTitle = findViewById(R.id.tv_started_sale_title);
		saleDescription = findViewById(R.id.tv_started_sale_descroption);
		reportTitle = findViewById(R.id.tv_started_report_title);
		reportDescription = findViewById(R.id.tv_started_report_descroption);
		giftTitle = findViewById(R.id.tv_started_gift_title);
		giftDescription = findViewById(R.id.tv_started_gift_descroption);

		updateCardStates();
	}

	/**
	 * Only taps that no child view consumes reach the root, and they close the screen with an OK
	 * result.
	 */
	private void onRootClick(View view) {
		finishOk();
	}

	/**
	 * Ignores both the prompt and its state and writes false on any state change, so the back
	 * prompt is shown at most once across launches.
	 */
	private static void markPromptShown(final MaterialTapTargetPrompt prompt, final int state) {
		App.getPreferences().edit().putBoolean("prompt_started_back", false).apply();
	}

	/**
	 * Asynchronous: the flags and the card colours change only inside the success callback. For
	 * example, data {catalog:3, docs:{changes:0, purchases:2, sales:0}} gives hasCatalog=true,
	 * hasPurchases=true and hasSales=false, which highlights the sale card.
	 */
	private void loadStatus() {
		UtilsHttpHelper.loadGetStartedInfo(TAG, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String text) {
				UtilsLog.log(Log.ERROR, text);
			}

			@Override
			public void onSuccess(JSONObject json) {
				// A null reply or a false status leaves the flags untouched and skips the repaint;
				// only the error code is logged, with 0 when it is absent.
				if (json == null || !json.optBoolean("status", false)) {
					UtilsLog.log(Log.ERROR, "ERROR CODE FROM SERVER ->" + (json != null ? json.optInt("error", 0) : 0));
					return;
				}

				JSONObject data = json.optJSONObject("data");
				// Missing "data" or "docs" objects keep the flags from the previous load, yet the
				// repaint below still runs.
				if (data != null) {
					hasCatalog = data.optInt("catalog", 0) > 0;
					final JSONObject docs = data.optJSONObject("docs");
					if (docs != null) {
						// Either a stock change document or a purchase is enough to count the
						// intake step as done.
						hasPurchases = docs.optInt("changes", 0) > 0
								|| docs.optInt("purchases", 0) > 0;
						hasSales = docs.optInt("sales", 0) > 0;
					}
				}
				updateCardStates();
			}
		});
	}

	/**
	 * First paints every card inactive, then walks the chain of flags. Each finished step enables
	 * the next card's icon and text, and the first unfinished step gets the primary background.
	 * When all three flags are true, the report card is highlighted, the gift card takes the
	 * product colour and the view scrolls down.
	 */
	private void updateCardStates() {
		// This guard closes the screen when any card view could not be found in the layout.
		if (productCard == null
				|| qtyCard == null
				|| saleCard == null
				|| reportCard == null
				|| giftCard == null
				|| qtyIcon == null
				|| saleIcon == null
				|| reportIcon == null
				|| giftIcon == null
				|| qtyTitle == null
				|| saleTitle == null
				|| reportTitle == null
				|| giftTitle == null
				|| qtyDescription == null
				|| saleDescription == null
				|| reportDescription == null
				|| giftDescription == null
				|| scrollView == null) {
			finish();
		}

		// Scrolls to the top first so that the highlighted early step is in view. Only the
		// all-done branch scrolls back down.
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		// сброс всех состояний карточек
		productCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clWhite));
		qtyCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clWhite));
		saleCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clWhite));
		reportCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clWhite));
		giftCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clWhite));
		// Grey icons and almost transparent text make every step after the product one look
		// disabled until the flags enable it.
		qtyIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
		saleIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
		reportIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
		giftIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
		qtyTitle.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		qtyDescription.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		saleTitle.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		saleDescription.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		reportTitle.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		reportDescription.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		giftTitle.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));
		giftDescription.setTextColor(ContextCompat.getColor(this, R.color.clBlackTrans_12));

		// Задание состояния карточки
		if (!hasCatalog) {
			// Without a catalog, only the product card stands out and every later card stays
			// disabled.
			productCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
		} else {
			// Having a catalog enables the intake card; whether it is also highlighted depends on
			// hasPurchases.
			qtyIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
			qtyTitle.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
			qtyDescription.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
			if (!hasPurchases) {
				qtyCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
			} else {
				saleIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
				saleTitle.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
				saleDescription.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
				if (!hasSales) {
					saleCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
				} else {
					reportIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
					reportTitle.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
					reportDescription.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
					reportCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));

					// The gift card uses the product indicator colour rather than the primary
					// colour, so it differs from the highlighted report card.
					giftIcon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorProduct));
					giftTitle.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
					giftDescription.setTextColor(ContextCompat.getColor(this, R.color.clTextSecondaryDark));
					giftCard.setCardBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.clIndicatorProduct));

					// In the final state the report and gift cards sit at the bottom, so the view
					// scrolls down to show them.
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);

				}
			}
		}
	}

	/**
	 * Only request 151, the report launched from onClick, is tracked; its resultCode is ignored.
	 * Results for request 118 need no handling here because onResume reloads the status anyway.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 151) {
			returnedFromReport = true;
		}
	}

	/**
	 * Each step opens only when the previous step's flag is set; otherwise a snackbar says the
	 * step is not done. The report and gift cards both require hasSales.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_started_product:
				// Creating a product depends on a permission check and not on any flag, so it is
				// always the first card available.
				if (!UtilsStatic.hasAccess("catalog=>create")) {
					Snackbar.make(productCard, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
					break;
				}

				Intent productIntent = new Intent(asActBase(), ActProduct.class);
				productIntent.putExtra("ARG.type", new TypeProduct(Enums.Products.INVENTORY));
				startActivity(productIntent);

				break;
			case R.id.ll_started_qty:
				if (!hasCatalog) {
					// Returning here has the same effect as a break, because nothing runs after
					// the switch.
					Snackbar.make(rootView, R.string.lbl_started_item_not_done, Snackbar.LENGTH_LONG).show();
					return;
				}
				// Builds an inbound stock change document with a name, the direction "in" and the
				// current user's name. It opens in the operation screen with config 3 under
				// request 118.
				CstObjDoc changeDocument = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE ));
				changeDocument.setName(App.getRes().getString(R.string.lbl_in_change));
				changeDocument.setDirection("in");
				changeDocument.setUserName(App.getUserData("name"));

				Intent intent = new Intent(asActBase(), ActOperationFrame.class);
				intent.putExtra("ARG.config", 3);
				intent.putExtra("ARG.data", changeDocument);
				ActivityCompat.startActivityForResult(
						asActBase(),
						intent,
						118,
						null);
				break;
			case R.id.ll_started_sale:
				if (!hasPurchases) {
					Snackbar.make(rootView, R.string.lbl_started_item_not_done, Snackbar.LENGTH_LONG).show();
					return;
				}
				// The sale document carries only the user name before it opens in the same
				// operation screen with the same config and request code as the intake step.
				CstObjDoc saleDocument = new CstObjDoc(new TypeDoc(Enums.Docs.SALE ));
				saleDocument.setUserName(App.getUserData("name"));

				intent = new Intent(asActBase(), ActOperationFrame.class);
				intent.putExtra("ARG.config", 3);
				intent.putExtra("ARG.data", saleDocument);
				ActivityCompat.startActivityForResult(
						asActBase(),
						intent,
						118,
						null);
				break;
			case R.id.ll_started_gift:
				if (!hasSales) {
					Snackbar.make(rootView, R.string.lbl_started_item_not_done, Snackbar.LENGTH_LONG).show();
					return;
				}

				// Opens the gift page URL from the HTTP helper.
				UtilsStatic.openUrl(this, UtilsHttpHelper.getGiftUrl());

				break;
			case R.id.ll_started_report:
				if (!hasSales) {
					Snackbar.make(rootView, R.string.lbl_started_item_not_done, Snackbar.LENGTH_LONG).show();
					return;
				}

				// Restricts the date filter to the current day, from its start to its end, and
				// opens a revenue detail report over that day.
				CstObjFilterDDate reportFilter = new CstObjFilterDDate();
				reportFilter.setActive(Boolean.TRUE);
				reportFilter.setStartDate(UtilsTimeProvider.getDayStart());
				reportFilter.setEndDate(UtilsTimeProvider.getDayEnd());

				CstObjReportSettingsDetail settingsDetail = new CstObjReportSettingsDetail();
				settingsDetail.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Revenue);
				settingsDetail.setReportList(CstObjReportSettingsDetail.ReportList.InventoryService);
				settingsDetail.setDateFilter(reportFilter);

				intent = new Intent(asActBase(), ActReport.class);
				intent.putExtra("ARG.type", new TypeReport(Enums.Reports.DETAIL));
				intent.putExtra("ARG.settings", settingsDetail);
				// Request code 151 has to match the check in onActivityResult, or
				// returnedFromReport never becomes true.
				ActivityCompat.startActivityForResult(this, intent, 151, null);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_get_started);
		UtilsLog.logCaller();

		// The receiver reacts only to type 5; any other type returns without doing anything.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The status and action extras are read, and their values are discarded.
				final int type = intent.getIntExtra("key_type", 0);
				intent.getIntExtra("key_status", 0);
				intent.getIntExtra("key_action", 0);

				switch (type) {
					case 5:
						// The jobs broadcast refreshes the product data, while the utils broadcast
						// reloads the checklist status.
						if (intent.getAction().equals("com.mellelor.jobs"))
							UtilsNetwork.getProductsLogged(true);
						else
							loadStatus();
						break;
					default:
						return;
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter("com.mellelor.jobs");
		IntentFilter intentFilterUtils = new IntentFilter("com.mellelor.utils");

		// The overload that takes flags exists from API 26. The not-exported flag keeps broadcasts
		// from other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			registerReceiver(
					receiver,
					intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(
					receiver,
					intentFilterUtils,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(
					receiver,
					intentFilter);
			registerReceiver(
					receiver,
					intentFilterUtils);
		}

		// The toolbar is optional in the layout. Its up arrow arrives as android.R.id.home and
		// closes the screen with OK.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// rootView must be set here before any click handler can use it as a snackbar anchor.
		rootView = findViewById(R.id.ll_root);
		rootView.setOnClickListener(this::onRootClick);
		bindViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_get_start, menu);
		return true;
	}

	/**
	 * One unregister call removes the receiver's registration for both filters.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ac_web:
				Intent intent = new Intent(this, ActWebPromo.class);
				ContextCompat.startActivity(this, intent, null);

				return true;
			case android.R.id.home:
				finishOk();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads each time the screen returns to the foreground, for example after a document or
	 * report screen, so the cards reflect new data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadStatus();
	}

	/**
	 * Drops the pending requests tagged with TAG; the next onResume issues a fresh one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		UtilsHttpHelper.cancelRequests(TAG);
	}

	/**
	 * Acts only when focus is gained. The prompt needs both the preference, which defaults to
	 * true, and a return from the report screen. It targets the toolbar's second child, and its
	 * listener turns the preference off.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus)
			return;
		if (App.getPreferences().getBoolean("prompt_started_back", true)
				&& returnedFromReport) {
			new MaterialTapTargetPrompt.Builder(asActBase())
					.setTarget(toolbar.getChildAt(1))
					.setIconDrawable(DrawableCompat.wrap(UtilsStatic.getVectorDrawable(this, R.drawable.ic_arrow_back_white_24dp)))
					.setPrimaryText(getString(R.string.prompt_started_back_title))
					.setSecondaryText(getString(R.string.prompt_started_back_text))
					.setPromptStateChangeListener((prompt, state) -> markPromptShown(prompt, state))
					.show();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
