/*
 * The launcher. Without a signed-in account it starts ActStartAnim for a result and goes on when
 * that returns OK. It hosts the top-level fragments behind a navigation drawer (header
 * CstObjNavigationView), selects the item named by ARG.id_menu / ARG.ga_menu_id, and answers the
 * fragments' requests by opening the screens their codes and action ids name. Coming back to the
 * front after the account went (deleted on the profile screen), it opens the sign-in screen again.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDExp;
import com.mellelor.cstobj.CstObjFilterDZeroBalance;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjNavigationView;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.fragment.FrgAppSettings;
import com.mellelor.fragment.FrgCompanySettings;
import com.mellelor.fragment.FrgListAccount;
import com.mellelor.fragment.FrgListClient;
import com.mellelor.fragment.FrgListDoc;
import com.mellelor.fragment.FrgListOffline;
import com.mellelor.fragment.FrgListOrder;
import com.mellelor.fragment.FrgListProduct;
import com.mellelor.fragment.FrgListStaff;
import com.mellelor.fragment.FrgListStore;
import com.mellelor.fragment.FrgListSupplier;
import com.mellelor.fragment.FrgMain;
import com.mellelor.fragment.FrgRecycleBinSettings;
import com.mellelor.fragment.FrgRegister;
import com.mellelor.fragment.FrgReportSetting;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrGroupAction;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeAccount;
import com.mellelor.types.TypeClient;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeProduct;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.LocaleManager;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

public class ActWork extends ActBase implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request code of the sign-in screen. onActivityResult handles it before every other code, and
	 * it either starts the work or finishes this activity.
	 */
	private static final int REQUEST_LOGIN = 100;

	private DrawerLayout drawer;
	/**
	 * Wraps the drawer view. Its selectedItemId is the section on screen: openMenuItem writes it
	 * and onSaveInstanceState saves it.
	 */
	private CstObjNavigationView navigation;
	/** The sign-in screen is open for a result. */
	private boolean signingIn;

	//********************* Navigation **********************

	/** Shows the fragment of a drawer item; items the signed-in role may not open show nothing. */
	public void openMenuItem(int id) {
		openMenuItem(id, null);
	}

	/** As above; the catalogue starts with the given filters (null: its default ones). */
	private void openMenuItem(int id, ArrayList productFilters) {
		// Each case builds the fragment of one drawer item, and a failed rights check leaves frg
		// null. The product, document, app settings and offline items are built without a rights
		// check.
		Fragment frg = null;
		switch (id) {
			case R.id.mi_main:
				frg = UtilsStatic.isMenuAllowed("menu_main") ? FrgMain.newInstance() : null;
				break;
			case R.id.mi_product:
				frg = FrgListProduct.newInstanceWithFilters(productFilters);
				break;
			case R.id.mi_client:
				frg = UtilsStatic.isMenuAllowed("menu_client") ? FrgListClient.newInstance() : null;
				break;
			case R.id.mi_supplier:
				frg = UtilsStatic.isMenuAllowed("menu_supplier") ? FrgListSupplier.newInstance() : null;
				break;
			case R.id.mi_store:
				frg = UtilsStatic.isMenuAllowed("menu_store") ? FrgListStore.newInstance() : null;
				break;
			case R.id.mi_account:
				frg = UtilsStatic.isMenuAllowed("menu_account") ? FrgListAccount.newInstance() : null;
				break;
			case R.id.mi_staff:
				frg = UtilsStatic.isMenuAllowed("menu_staff") ? FrgListStaff.newInstance() : null;
				break;
			case R.id.mi_register:
				frg = UtilsStatic.isMenuAllowed("menu_register") ? FrgRegister.newInstance() : null;
				break;
			case R.id.mi_motion_product:
				frg = FrgListDoc.newInstance();
				break;
			case R.id.mi_motion_money:
				frg = UtilsStatic.isMenuAllowed("menu_payment") ? FrgListOrder.newInstance() : null;
				break;
			case R.id.mi_report:
				frg = UtilsStatic.isMenuAllowed("menu_report") ? FrgReportSetting.newInstance() : null;
				break;
			case R.id.mi_company_settings:
				frg = UtilsStatic.isMenuAllowed("menu_company_settings") ? FrgCompanySettings.newInstance() : null;
				break;
			case R.id.mi_app_settings:
				frg = FrgAppSettings.newInstance();
				break;
			case R.id.mi_recycle_bin:
				frg = UtilsStatic.isMenuAllowed("menu_recycle_bin") ? FrgRecycleBinSettings.newInstance() : null;
				break;
			case R.id.mi_offline:
				frg = FrgListOffline.newInstance();
				break;
		}
		// Null means an unknown id or a refused role. The title, the drawer selection and the
		// fragment on screen then all stay as they were.
		if (frg == null) return;
		// The id is stored before checkSelectedItem, so the drawer marks this item and the title
		// comes from its menu entry.
		navigation.selectedItemId = id;
		MenuItem item = navigation.checkSelectedItem();
		setTitle(item.getTitle());
		// replace takes out whatever fragment is in frg_list, so one top-level section sits there
		// at a time.
		getSupportFragmentManager().beginTransaction().replace(R.id.frg_list, frg).commit();
	}

	/** Hides the drawer items that the signed-in role may not open. */
	private void applyMenuRights() {
		// ids and keys are parallel arrays: keys[i] is the right checked for ids[i], so both must
		// be edited together. For example, index 7 pairs mi_motion_money with "menu_payment".
		int[] ids = {R.id.mi_main, R.id.mi_client, R.id.mi_supplier, R.id.mi_store, R.id.mi_account, R.id.mi_staff,
				R.id.mi_register, R.id.mi_motion_money, R.id.mi_report, R.id.mi_company_settings, R.id.mi_recycle_bin};
		String[] keys = {"menu_main", "menu_client", "menu_supplier", "menu_store", "menu_account", "menu_staff",
				"menu_register", "menu_payment", "menu_report", "menu_company_settings", "menu_recycle_bin"};
		// Allowed items are shown again as well as refused ones hidden, so a later sign-in with a
		// wider role gets its items back.
		for (int i = 0; i < ids.length; i++) {
			if (UtilsStatic.isMenuAllowed(keys[i])) navigation.showMenuItem(ids[i]);
			else navigation.hideMenuItem(ids[i]);
		}
	}

	/** The signed-in account in the drawer: the header, the rights, the indicator of unread chats. */
	private void showAccount() {
		navigation.updateProfile();
		applyMenuRights();
		// The observer is tied to this activity's lifecycle and updates the chat indicator in the
		// drawer header.
		App.getChatManager().observeUnreadConversations().observe(this, navigation::setNewChatIndicator);
	}

	/** After sign-in: the drawer, the push token to the chat, the download of the cache (catalogue and counterparties), the first screen. */
	private void startWork(Intent intent) {
		showAccount();
		String pushToken = App.getPrefString("fcm_token");
		// An empty stored token is not sent to the chat.
		if (!pushToken.isEmpty()) App.getChatManager().sendPushToken(pushToken);
		// Seven download jobs are started by their codes, one App.startJob call each, before the
		// first section opens.
		for (int download : new int[]{201, 301, 401, 501, 601, 701, 901}) App.startJob(download);
		// ARG.id_menu wins. ARG.ga_menu_id is read only when it is absent, and 0 stands for
		// neither.
		int menuId = intent.getIntExtra("ARG.id_menu", intent.getIntExtra("ARG.ga_menu_id", 0));
		// With no requested item, the dashboard opens if the role allows it, and otherwise the
		// catalogue, which openMenuItem builds with no rights check.
		if (menuId == 0) menuId = UtilsStatic.isMenuAllowed("menu_main") ? R.id.mi_main : R.id.mi_product;
		openMenuItem(menuId);
	}

	private void login() {
		// Set before the screen starts. Android calls onRestart before onActivityResult when the
		// sign-in screen returns, and the flag keeps onRestart from starting a second sign-in.
		signingIn = true;
		startActivityForResult(new Intent(this, ActStartAnim.class), REQUEST_LOGIN);
	}

	private void openDetail(TypeSelect data) {
		// The selection travels in the shared LibCons.DATA_TRANSFER bundle; the intent carries
		// only a boolean under the same key.
		LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", data);
		// The result for 103 is handed by onActivityResult to the fragment on screen.
		startActivityForResult(new Intent(this, ActDetail.class).putExtra("ARG.contain", true), 103);
	}

	private void openOperation(int config, java.io.Serializable data, java.io.Serializable productIds) {
		Intent intent = new Intent(this, ActOperationFrame.class);
		intent.putExtra("ARG.config", config);
		intent.putExtra("ARG.data", data);
		// The product id list is optional. Only the code 109 request from a fragment passes one.
		if (productIds != null) intent.putExtra("ARG.list", productIds);
		// Code 118 is shared with openLocal. Like every code except the sign-in and filter ones,
		// its result goes back to the fragment on screen.
		startActivityForResult(intent, 118);
	}

	/** An unsent entry of the offline list opens in the screen that saves its kind (a document, a money order, a supplier),
	 * which sends it and takes it off the list; other kinds open nothing. */
	private void openLocal(CstObjLocal local) {
		Intent intent;
		// The object returned by toParent travels as ARG.data (or ARG.supllier), and the local
		// wrapper itself is added under ARG.local, so the opened screen gets both.
		java.io.Serializable entry = (java.io.Serializable) local.toParent();
		switch (local.getType().getSelection()) {
			// Config 3 means a document and 4 a money order, the same values onFragmentAction and
			// newOrder pass to openOperation.
			case DOC: intent = new Intent(this, ActOperationFrame.class).putExtra("ARG.config", 3).putExtra("ARG.data", entry); break;
			case ORDER: intent = new Intent(this, ActOperationFrame.class).putExtra("ARG.config", 4).putExtra("ARG.data", entry); break;
			case SUPPLIER: intent = new Intent(this, ActSupplier.class).putExtra("ARG.supllier", entry); break;
			default: return;
		}
		startActivityForResult(intent.putExtra("ARG.local", local), 118);
	}

	/** A new document of the operation that a list's creation sheet names. */
	private CstObjDoc newDocument(int actionId) {
		CstObjDoc doc;
		// Each creation-sheet id maps to one document kind. The three CHANGE cases differ only in
		// name, sub type and pricing fields; for example, the recycling sheet gives a CHANGE with
		// sub type "out", price type "store" and out type "internal".
		switch (actionId) {
			case R.id.ll_bsOperationSale: doc = new CstObjDoc(new TypeDoc(Enums.Docs.SALE)); break;
			case R.id.ll_bsOperationPurchase: doc = new CstObjDoc(new TypeDoc(Enums.Docs.PURCHASE)); break;
			case R.id.ll_bsOperationReturnSale: doc = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_SALE)); break;
			case R.id.ll_bsOperationReturnPurchase: doc = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_PURCHASE)); break;
			case R.id.ll_bsOperationMovement: doc = new CstObjDoc(new TypeDoc(Enums.Docs.MOVEMENT)); break;
			case R.id.ll_bsOperationCapitalization:
				doc = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
				doc.setName(getString(R.string.lbl_in_change));
				doc.setSubType("in");
				break;
			case R.id.ll_bsOperationRecycling:
				doc = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
				doc.setName(getString(R.string.lbl_out_change));
				doc.setSubType("out");
				doc.setPriceType("store");
				doc.setOutType("internal");
				break;
			case R.id.ll_bsOperationInventory:
				doc = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
				doc.setName(getString(R.string.lbl_inventory2));
				doc.setSubType("inventory");
				doc.setPriceType("price");
				// Of these cases, only the inventory document is made non-editable here.
				doc.setEditable(false);
				break;
			default:
				// Null tells callers that the id is not a document sheet; onFragmentAction then
				// tries its own switch.
				return null;
		}
		// Every document built here gets the signed-in name from preferences as its author.
		doc.setAuthor(App.getPrefString("name"));
		return doc;
	}

	private void newProduct(Enums.Products type) {
		// Without the catalog=>create right the tap does nothing and shows no message.
		if (UtilsStatic.hasAccess("catalog=>create")) {
			startActivity(new Intent(this, ActProduct.class).putExtra("ARG.type", new TypeProduct(type)));
		}
	}

	private void newOrder(Enums.Order type) {
		CstObjOrder order = new CstObjOrder(new TypeOrder(type));
		order.setAuthorName(App.getPrefString("name"));
		// The order goes through openOperation with config 4 and no product list.
		openOperation(4, order, null);
	}

	private void newAccount(Enums.Accounts type) {
		CstObjAccount account = new CstObjAccount(new TypeAccount(type));
		openDetail(new TypeSelect(Enums.Selects.ACCOUNT, account));
	}

	/** The catalogue's default filters, with the one of a dashboard's stock warning on: expired, or at the minimum quantity. */
	private static ArrayList stockWarningFilters(boolean expired) {
		// Starts from the catalogue's default list. Every zero-balance filter is switched to
		// SHOW_MIN for both warnings, and then one kind is enabled: expiry filters when expired is
		// true, zero-balance filters otherwise. For example, the minimum-quantity tile passes
		// false, so a CstObjFilterDZeroBalance ends as SHOW_MIN and enabled, while the expiry
		// filters keep their default state.
		ArrayList filters = FrgListProduct.defaultFilters(true);
		for (Object filter : filters) {
			if (filter instanceof CstObjFilterDZeroBalance) ((CstObjFilterDZeroBalance) filter).setBalance(CstObjFilterDZeroBalance.ZeroBalance.SHOW_MIN);
			if (expired ? filter instanceof CstObjFilterDExp : filter instanceof CstObjFilterDZeroBalance) ((CstObjFilterParent) filter).setEnabled(true);
		}
		return filters;
	}

	private void newClient(Enums.Clients type) {
		CstObjClient client = new CstObjClient();
		client.setClientType(new TypeClient(type));
		openDetail(new TypeSelect(Enums.Selects.CLIENT, client));
	}

	//********************* Requests of the fragments **********************

	@Override
	public void onFragmentAction(int id) {
		// Document sheets are tried first; any id newDocument knows opens an operation and returns
		// before the switch.
		CstObjDoc doc = newDocument(id);
		if (doc != null) {
			openOperation(3, doc, null);
			return;
		}
		switch (id) {
			case R.id.ll_bsProductInventory: newProduct(Enums.Products.INVENTORY); break;
			case R.id.ll_bsProductService: newProduct(Enums.Products.SERVICE); break;
			case R.id.ll_bsProductSet: newProduct(Enums.Products.SET); break;
			case R.id.ll_bsProductGroup: newProduct(Enums.Products.GROUP); break;
			case R.id.ll_bsProductBarcode:
				// isGmsFlavor picks which of the two barcode screens is started.
				startActivity(new Intent(this, UtilsStatic.isGmsFlavor() ? ActBarcodeAddProduct.class : ActHmsBCAddProduct.class));
				break;
			case R.id.ll_bsOrderCredit: newOrder(Enums.Order.CREDIT); break;
			case R.id.ll_bsOrderDebit: newOrder(Enums.Order.DEBIT); break;
			case R.id.ll_bsOrderMove: newOrder(Enums.Order.MOVE); break;
			case R.id.ll_bsAccountBank: newAccount(Enums.Accounts.BANK_ACCOUNT); break;
			case R.id.ll_bsAccountCard: newAccount(Enums.Accounts.BANK_CARD); break;
			case R.id.ll_bsAccountWallet: newAccount(Enums.Accounts.WALLET); break;
			case R.id.ll_bsClientPerson: newClient(Enums.Clients.PERSON); break;
			case R.id.ll_bsClientLegal: newClient(Enums.Clients.COMPANY); break;
			case R.id.ll_bsSupplierManual: startActivity(new Intent(this, ActSupplier.class)); break;
			// The result for 125 reaches the fragment on screen through onActivityResult.
			case R.id.ll_bsSupplierDB: startActivityForResult(new Intent(this, ActCreateSupplierMaster.class), 125); break;
			case R.id.ll_bsStoreExp:
			case R.id.ll_bsStoreMinQty:
				// Both tiles open the catalogue with prepared filters, and the tapped id picks
				// which kind: ll_bsStoreExp gives the expiry filters.
				openMenuItem(R.id.mi_product, stockWarningFilters(id == R.id.ll_bsStoreExp));
				break;
			case R.id.iv_firm_settings: openMenuItem(R.id.mi_company_settings); break;
			case R.id.back: openMenuItem(R.id.mi_main); break;
			case R.id.ll_bsLangRussion:
			case R.id.ll_bsLangEnglish:
			case R.id.ll_bsLangUkranian:
			case R.id.ll_bsLangAzerbaijan:
			case R.id.ll_bsLangFrench:
			case R.id.ll_bsLangChinese:
			case R.id.ll_bsLangTurkish:
			case R.id.ll_bsLangUzbek:
			case R.id.ll_bsLangKazakh:
				// The index of the tapped id in langs is the index read from arr_lang, so this
				// array must list its ids in the same order as that resource array.
				int[] langs = {R.id.ll_bsLangRussion, R.id.ll_bsLangEnglish, R.id.ll_bsLangUkranian, R.id.ll_bsLangAzerbaijan,
						R.id.ll_bsLangChinese, R.id.ll_bsLangFrench, R.id.ll_bsLangTurkish, R.id.ll_bsLangUzbek, R.id.ll_bsLangKazakh};
				for (int i = 0; i < langs.length; i++) {
					if (langs[i] == id) LocaleManager.setLanguage(this, getResources().getStringArray(R.array.arr_lang)[i]);
				}
				// recreate rebuilds the activity in the new language. onCreate then receives saved
				// state, so it restores the section instead of starting the work again.
				recreate();
				break;
		}
	}

	@Override
	public void onFragmentResult(int code, Bundle args) {
		switch (code) {
			case 104:
				// The fragment's arguments are passed on unchanged to the filter screen, and
				// request 102 brings the chosen filters back through onActivityResult.
				startActivityForResult(new Intent(this, ActFilter.class).putExtras(args), 102);
				break;
			case 109: {
				// Code 109 carries a sheet id and an optional product list. An id that is not a
				// document sheet opens nothing.
				CstObjDoc doc = newDocument(args.getInt("ARG.id"));
				if (doc != null) openOperation(3, doc, args.getSerializable("ARG.list"));
				break;
			}
			case 112:
				// The results for 122 here and 124 below go back to the fragment on screen.
				startActivityForResult(new Intent(this, ActStore.class), 122);
				break;
			case 114:
				startActivityForResult(new Intent(this, ActStaff.class), 124);
				break;
			case 128:
				startActivity(new Intent(this, ActRegister.class));
				break;
			case 130: { // the catalogue's selection was deleted: it leaves multi-select
				Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frg_list);
				if (frag instanceof IntrGroupAction) ((IntrGroupAction) frag).setSelectionMode(true);
				break;
			}
			case 131:
				// The account is cleared before the sign-in screen starts, and that screen's
				// result then decides whether work resumes or the activity finishes.
				App.logout();
				login();
				break;
		}
	}

	@Override
	public void onTypeSelected(int code, TypeSelect item) {
		// Only code 105 with a non-null item is handled; everything else is ignored.
		if (code != 105 || item == null) return;
		// a group of the catalogue opens in the list, as in ActListFrame
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frg_list);
		// This applies only while the catalogue is the fragment on screen; a group picked anywhere
		// else falls through to the checks below.
		if (frag instanceof FrgListProduct && item.getValue() instanceof CstObjProduct && ((CstObjProduct) item.getValue()).isGroup()) {
			((FrgListProduct) frag).openGroup(((CstObjProduct) item.getValue()).getId());
			return;
		}
		// Offline entries go to openLocal, which starts nothing for kinds it does not know.
		if (item.getType() == Enums.Selects.LOCAL) {
			openLocal((CstObjLocal) item.getValue());
			return;
		}
		// a register or a shift opens in ActFrame, which hosts their detail screens; the rest in ActDetail
		boolean register = item.getType() == Enums.Selects.REGISTER;
		if (register || item.getType() == Enums.Selects.SHIFT) {
			// ARG.data carries the raw value, not the TypeSelect wrapper that openDetail sends.
			startActivity(new Intent(this, ActFrame.class).putExtra("ARG.data", (java.io.Serializable) item.getValue())
					.putExtra(ActFrame.KEY_FRAME, register ? "com.mellelor.activity.ActFrame.FRAME_REGISTER" : "com.mellelor.activity.ActFrame.FRAME_SHIFT"));
		} else openDetail(item);
	}

	@Override
	public void onDialogAction(int action, Bundle args) {
		// A null bundle is replaced so that the dialog id can be added.
		if (args == null) args = new Bundle();
		args.putInt("dialog_id", action);
		// The action number is also the fragment tag, so a request for a dialog that is already
		// shown is dropped instead of stacking a second copy.
		String tag = String.valueOf(action);
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			CSAlertDialog.newInstance(args).show(getSupportFragmentManager(), tag);
		}
	}

	@Override
	public void onDialogResult(int dialogId, int which, Bundle args) {
		// Only the positive button of the paid-end dialog acts here, by opening the billing URL;
		// other dialogs and buttons are ignored.
		if (dialogId == R.id.dlg_paid_end && which == DialogInterface.BUTTON_POSITIVE) {
			UtilsStatic.openUrl(this, UtilsHttpHelper.getBillingUrl());
		}
	}

	//********************* Overrides **********************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the group actions of the catalogue over the products picked by a long press
		if (getSupportFragmentManager().findFragmentById(R.id.frg_list) instanceof IntrGroupAction) {
			// These two items are added only while the fragment in frg_list implements
			// IntrGroupAction.
			menu.add(Menu.NONE, R.id.ab_delete, Menu.NONE, R.string.btn_menu_delete);
			menu.add(Menu.NONE, R.id.ab_more, Menu.NONE, R.string.bs_main_action_more_actions);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item goes to the base class. For these two, the fragment is cast without a
		// check, which relies on onCreateOptionsMenu adding them only for an IntrGroupAction
		// fragment.
		if (item.getItemId() != R.id.ab_more && item.getItemId() != R.id.ab_delete) return super.onOptionsItemSelected(item);
		((IntrGroupAction) getSupportFragmentManager().findFragmentById(R.id.frg_list)).isGroupItemSelected(item.getItemId());
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// The drawer closes first, and the method returns true whether or not openMenuItem showed
		// a fragment.
		drawer.closeDrawer(GravityCompat.START);
		openMenuItem(item.getItemId());
		return true;
	}

	@Override
	public void onBackPressed() {
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frg_list);
		// Back is taken by the first case that applies: an open drawer, then catalogue
		// multi-select, then the catalogue group path. When none applies, the activity handles it.
		if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
		// back leaves the catalogue's multi-select first
		else if (frag instanceof FrgListProduct && ((FrgListProduct) frag).isMultiSelect()) ((IntrGroupAction) frag).setSelectionMode(true);
		// then walks up the catalogue's group path, as ActListFrame does
		else if (frag instanceof FrgListProduct && ((FrgListProduct) frag).hasActivePath()) ((FrgListProduct) frag).navigateUp();
		else super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// The sign-in result is handled first: OK starts the work with the launch intent, and any
		// other result finishes the activity.
		if (request == REQUEST_LOGIN) {
			signingIn = false;
			if (result == RESULT_OK) startWork(getIntent());
			else finish();
			return;
		}
		// The filters go to the list on screen, as ActList hands them (the shift list of the registers' pager is in this
		// manager too); every other result goes back to the fragment on screen, which asked for it.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frg_list);
		// Filters go only to visible IntrFilters fragments, and only for an OK result with data.
		// The loop covers every fragment in this manager, not just the one in frg_list.
		if (request == 102) {
			for (Fragment list : getSupportFragmentManager().getFragments())
				if (list instanceof IntrFilters && list.isVisible() && result == RESULT_OK && data != null)
					((IntrFilters) list).applyFilters((ArrayList) data.getSerializableExtra(ActFilter.KEY_FILTERS));
		} else if (frag != null) frag.onActivityResult(request, result, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// the account went while another screen was in front (deleted on the profile screen): sign in again, as at start
		if (!signingIn && !App.getPreferences().contains("last_valid_login")) login();
		else navigation.updateProfile(); // the profile screen may have changed the name, email or photo
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key as the launch extra, and onCreate reads it back from the saved
		// state.
		outState.putInt("ARG.id_menu", navigation.selectedItemId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The same lookup as in startWork, but 0 keeps the current section, and nothing opens
		// before onCreate has set navigation.
		int menuId = intent.getIntExtra("ARG.id_menu", intent.getIntExtra("ARG.ga_menu_id", 0));
		if (menuId != 0 && navigation != null) openMenuItem(menuId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_work);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawer.addDrawerListener(toggle);
		// syncState sets the drawer icon to match the drawer's current state.
		toggle.syncState();
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigation = new CstObjNavigationView(this, navigationView);
		// The header avatar opens the profile screen. When it returns, onRestart refreshes the
		// header or starts sign-in again.
		navigation.avatarImage.setOnClickListener(v -> startActivity(new Intent(this, ActProfile.class)));
		// Sign-in is tested only by the presence of the "last_valid_login" preference, here and in
		// onRestart; its value is never read.
		boolean signedIn = App.getPreferences().contains("last_valid_login");
		// After recreation, for example after a language change, the fragment manager restores the
		// open fragment itself. So only the drawer account, the selection and the title are set
		// again, and no download or sign-in starts.
		if (savedInstanceState != null) {
			if (signedIn) showAccount();
			navigation.selectedItemId = savedInstanceState.getInt("ARG.id_menu");
			MenuItem open = navigation.checkSelectedItem(); // the section still open: its title, in the new language
			if (open != null) setTitle(open.getTitle());
		} else if (signedIn) startWork(getIntent());
		else login();
	}
}
