/*
 * Runs the screen where a stock document (sale, purchase, change, movement, returns) or an order
 * is edited line by line. onCreate reads the mode and the document or order from the launching
 * intent. It fills empty counterparties from the current store, supplier or client, and on first
 * launch builds product lines from a set of product ids before placing the editing fragment in the
 * frame. Fragment results and product picks are routed to registered tab fragments or, failing
 * that, to the FrgOperationDoc in the frame. Picks open bottom sheets that edit one
 * CstObjProductToDoc in place and pass it back on OK. Digit key presses are buffered and flushed
 * as one scanned code after a 300 ms pause.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterSimpleSpinnerDropDown;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstview.ExtendedEditText;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.fragment.FrgOperationDoc;
import com.mellelor.fragment.FrgOperationDocTabDocument;
import com.mellelor.fragment.FrgOperationDocTabInventoryResult;
import com.mellelor.fragment.FrgOperationDocTabOrder;
import com.mellelor.fragment.FrgOperatoinOrder;
import com.mellelor.interfaces.IntrToolbar;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibNumberInputFilter;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.WeakHandler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class ActOperationFrame extends ActBase implements IntrToolbar, Handler.Callback {

    public static final String logTag = "ActOperationFrame";
    private Toolbar toolbar;
    /**
     * Set by the document tab through setDocumentTab. When it is null, several paths fall back to
     * the FrgOperationDoc in the frame, and dispatchKeyEvent does no barcode buffering.
     */
    public FrgOperationDocTabDocument docTab = null;
    /**
     * Set through setOrderTab. When it is non-null, order results (amount, counterparty, comment,
     * account) go to it instead of the frame fragment.
     */
    public FrgOperationDocTabOrder orderTab = null;
    /**
     * Takes the inventory result document in onFragmentResult id 127 when non-null. Otherwise that
     * document goes to the frame fragment.
     */
    public FrgOperationDocTabInventoryResult inventoryTab = null;

    /**
     * May stay null when the activity was started in order mode, or before it is taken lazily from
     * the frame fragment's getDoc() in the result and selection handlers.
     */
    @State
    CstObjDoc doc;

    /**
     * 4 selects order mode (order and FrgOperatoinOrder). Any other value shows FrgOperationDoc,
     * and only 3 loads doc from the intent. It defaults to 3 when the extra is missing.
     */
    @State
    int config;

    @State
    CstObjOrder order;

    @State
    CstObjLocal local;

    @State
    ArrayList<CstObjOrder> mOrders;
    /**
     * Stock quantity shown on the last opened inventory sheet. The inventory watcher and
     * incrementQty/decrementQty use it to derive qty as total minus docQty, so opening another
     * inventory sheet replaces it for all of them.
     */
    Double docQty = 0.0;
    /**
     * Created at the end of onCreate and receives the delayed barcode messages that
     * sendBarcodeDelayed posts; this activity is passed in as the Handler.Callback that handles
     * them.
     */
    private WeakHandler handler;
    /**
     * Digits typed since the last flush. It grows one character per digit key and is cleared only
     * in handleMessage once a pause is detected.
     */
    String barcodeBuffer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_base_frame_progress);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UtilsLog.logCaller();

        contentView = findViewById(R.id.frame);
        progressView = findViewById(R.id.progress);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // getExtras() is dereferenced with no null check, so the activity must be started with
        // extras. A missing "ARG.config" means document mode (3).
        config = getIntent().getExtras().getInt("ARG.config", 3);
        local = (CstObjLocal) getIntent().getExtras().getSerializable("ARG.local");
        // The order list is read in every mode and passed only to FrgOperationDoc in
        // showDocumentFragment.
        mOrders = (ArrayList) getIntent().getExtras().getSerializable("ARG.list_orders");
        // Only configs 4 and 3 load data. Any other value leaves both doc and order null here,
        // though @State restore below may still supply them.
        switch (config) {
            case 4:
                order = (CstObjOrder) getIntent().getExtras().getSerializable("ARG.data");
                break;
            case 3:
                // With "ARG.contain" true, the document comes from the shared
                // LibCons.DATA_TRANSFER bundle instead of the intent's own "ARG.data" extra.
                if (getIntent().getExtras().getBoolean("ARG.contain", false)) {
                    doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                } else {
                    doc = (CstObjDoc) getIntent().getExtras().getSerializable("ARG.data");
                }
                break;
        }
        // Runs after the intent has been read, so on recreation the saved @State values replace
        // what the intent supplied.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (doc != null) {
            // The source side is filled only when its name is empty, so a counterparty the caller
            // already chose is kept. Outgoing types (sale, change, movement, purchase return) take
            // the current store, a purchase takes the supplier and a sale return takes the client.
            // Each is applied only when that current value is non-null.
            if (doc.getFromCntr().getName().isEmpty()) {
                switch (doc.getDocType().getType()) {
                    case SALE:
                    case CHANGE:
                    case MOVEMENT:
                    case RETURN_PURCHASE:
                        if (UtilsNetwork.getCurrentStore() != null) {
                            doc.setFromCntr(UtilsNetwork.getCurrentStore());
                        }
                        break;
                    case PURCHASE:
                        if (UtilsNetwork.getCurrentSupplier() != null) {
                            doc.setFromCntr(UtilsNetwork.getCurrentSupplier());
                        }
                        break;
                    case RETURN_SALE:
                        if (UtilsNetwork.getCurrentClient() != null) {
                            doc.setFromCntr(UtilsNetwork.getCurrentClient());
                        }
                        break;
                }
            }
            // Mirrors the source table for the destination side. A sale goes to the current
            // client, incoming types go to the current store and a purchase return goes to the
            // supplier.
            if (doc.getToCntr().getName().isEmpty()) {
                switch (doc.getDocType().getType()) {
                    case SALE:
                        if (UtilsNetwork.getCurrentClient() != null) {
                            CstObjClient client = UtilsNetwork.getCurrentClient();
                            doc.setToCntr(client);

                            // The client's discount becomes the document discount only for clients
                            // without bonus loyalty. For loyalty clients the document discount is
                            // left as it was.
                            if (!client.isBonusLoyalty()) {
                                doc.setDiscountPercent(UtilsNetwork.getCurrentClient().getDiscount());
                            }
                        }
                        break;
                    case CHANGE:
                    case MOVEMENT:
                    case PURCHASE:
                    case RETURN_SALE:
                        if (UtilsNetwork.getCurrentStore() != null) {
                            doc.setToCntr(UtilsNetwork.getCurrentStore());
                        }
                        break;
                    case RETURN_PURCHASE:
                        if (UtilsNetwork.getCurrentSupplier() != null) {
                            doc.setToCntr(UtilsNetwork.getCurrentSupplier());
                        }
                        break;
                }
            }
        }
        //initialization
        if (savedInstanceState == null) {
            // Set of product ids to preload as lines. When it is present, doc must be non-null,
            // because the loop reads its type.
            final HashSet<String> containProductsLogged = (HashSet<String>) getIntent().getExtras().getSerializable("ARG.list");

            if (containProductsLogged != null) {
                for (String id : containProductsLogged) {
                    // Each id is looked up in the product cache and the result is dereferenced, so
                    // every id in the set must be present there.
                    CstObjProduct product = (CstObjProduct) UtilsNetwork.getProducts().get(id);
                    // A product is kept if it is of INVENTORY type or the document is a sale or
                    // sale return. For example, a non-INVENTORY product in a purchase is skipped,
                    // while the same product in a sale is added.
                    if (product.getProductType().getType() != Enums.Products.INVENTORY && doc.getDocType().getType() != Enums.Docs.SALE && doc.getDocType().getType() != Enums.Docs.RETURN_SALE)
                        continue;

                    CstObjProductToDoc ptd = new CstObjProductToDoc(product);

                    switch (doc.getDocType().getType()) {
                        case SALE:
                            // The line gets the larger of the document and product discounts. For
                            // example, with document 5% and product 10%, the line gets 10%.
                            ptd.setDiscountPercent(doc.getDiscountPercent() > product.getDiscount() ? doc.getDiscountPercent() : product.getDiscount());
                            ptd.setPrice(product.getPriceForDoc(doc));
                            break;
                        case RETURN_SALE:
                            ptd.setPrice(product.getPriceForDoc(doc));
                            break;
                        case CHANGE:
                            // A change document is one of three kinds: incoming, outgoing, or (the
                            // last else) inventory. Each kind prices its lines differently.
                            if (doc.isChangeIn()) {
                                //if it is IN -> price will be purchase
                                ptd.setPrice(product.getPurchase());
                            } else if (doc.isChangeOut()) {
                                // doc.getPrice() names which product price feeds the line:
                                // "price", "purchase", "cost" or "store". An unknown value falls
                                // back to getPriceForDoc, the same as "store".
                                switch (doc.getPrice()) {
                                    case "price":
                                        ptd.setPrice(ptd.getProduct().getPrice());
                                        break;
                                    case "purchase":
                                        ptd.setPrice(ptd.getProduct().getPurchase());
                                        break;
                                    case "cost":
                                        ptd.setPrice(ptd.getProduct().getCost());
                                        break;
                                    case "store":
                                        ptd.setPrice(product.getPriceForDoc(doc));
                                        break;

                                    default:
                                        ptd.setPrice(product.getPriceForDoc(doc));

                                }
                            } else {
                                // inventory: total starts at the current stock, qty at zero
                                CstObjParrent cstobjCntr = doc.getFromCntr();
                                // With no source counterparty the key stays "", and the stock
                                // lookup uses that key.
                                String key = "";
                                if (cstobjCntr != null) {
                                    key = cstobjCntr.getId();
                                }
                                // For an inventory line, total holds the counted amount and qty
                                // the difference from stock. Starting total at stock with qty 0
                                // means the line shows no difference until the user changes the
                                // count.
                                Double stock = product.getStockFor(key);
                                ptd.setTotal(stock);
                                ptd.setQty(0.0);

                                switch (doc.getPrice()) {
                                    case "price":
                                        ptd.setPrice(ptd.getProduct().getPrice());
                                        break;
                                    case "purchase":
                                        ptd.setPrice(ptd.getProduct().getPurchase());
                                        break;
                                    case "cost":
                                        ptd.setPrice(ptd.getProduct().getCost());
                                        break;
                                    case "store":
                                        ptd.setPrice(product.getPriceForDoc(doc));
                                        break;

                                    default:
                                        // Unlike the outgoing change, an inventory line with an
                                        // unknown price source gets price 0 rather than
                                        // getPriceForDoc.
                                        ptd.setPrice(0.0);
                                }
                            }

                            break;
                        case MOVEMENT:
                            // Movement lines carry no price.
                            ptd.setPrice(0.0);
                            break;
                        case PURCHASE:
                            ptd.setPrice(product.getPurchase());
                            break;
                        case RETURN_PURCHASE:
                            ptd.setPrice(product.getPurchase());
                            break;
                        default:
                            ptd.setPrice(product.getPriceForDoc(doc));
                    }
                    doc.getProducts().add(ptd);

                }
                // Totals are recomputed once, after all preloaded lines are in, and only when the
                // id set was present.
                doc.recalculateTotals();
            }
            showDocumentFragment();
        }

        // The handler exists only from here on, so barcode messages can be posted only after
        // onCreate has finished.
        handler = new WeakHandler(this);

    }

    /**
     * Called by the document tab fragment to register itself. Registering enables barcode handling
     * in dispatchKeyEvent and makes result routing prefer this tab.
     */
    public void setDocumentTab(FrgOperationDocTabDocument tab) {
        docTab = tab;
    }

    /**
     * Called by the order tab fragment to register itself as the target for order results.
     */
    public void setOrderTab(FrgOperationDocTabOrder tab) {
        orderTab = tab;
    }

    @Override
    public void onFragmentAction(int id) {
        UtilsLog.logCaller();
    }

    /**
     * Receives results from child fragments by numeric id. Each case prefers the registered tab
     * fragment and otherwise casts the frame fragment to FrgOperationDoc. Ids that match no case
     * are ignored.
     */
    @Override
    public void onFragmentResult(int id, Bundle bundle) {
        UtilsLog.logCaller();

        switch (id) {
            // Inventory result: the document is first brought up to date, through the tab or the
            // frame fragment's syncDocFromPages. Then the "ARG.document" from the bundle is handed
            // to the inventory result page.
            case 127: {
                if (docTab != null) {
                    docTab.getDoc();
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.syncDocFromPages();
                    }
                }
                FrgOperationDocTabInventoryResult inventoryPage = inventoryTab;
                if (inventoryPage != null) {
                    inventoryPage.setDocument((CstObjDoc) bundle.getSerializable("ARG.document"));
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.setInventoryResultDoc((CstObjDoc) bundle.getSerializable("ARG.document"));
                    }
                }

                break;
            }

            // Order amount: after the same document sync, the "total" double (0 when absent) goes
            // to the order tab as the amount, or to the frame fragment as the order discount.
            case 117: {
                if (docTab != null) {
                    docTab.getDoc();
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.syncDocFromPages();
                    }
                }

                FrgOperationDocTabOrder orderPage = orderTab;
                if (orderPage != null) {
                    orderPage.setAmount(bundle.getDouble("total", 0.0D));
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.setOrderDiscount(bundle.getDouble("total", 0.0D));
                    }
                }

                break;
            }

            // Order counterparty from "contragent". The frame fragment path also checks the
            // value's type, while the tab receives the cast value without that check.
            case 119: {
                FrgOperationDocTabOrder orderPage = orderTab;
                if (orderPage != null) {
                    orderPage.setCounterparty((CstObjCntr) bundle.getSerializable("contragent"));
                } else if (bundle.getSerializable("contragent") instanceof CstObjCntr) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.setOrderCntr((CstObjCntr) bundle.getSerializable("contragent"));
                    }
                }
                break;
            }

            // Order comment text from "base", passed to the tab or applied through the frame
            // fragment.
            case 120: {
                FrgOperationDocTabOrder orderPage = orderTab;
                if (orderPage != null) {
                    orderPage.setComment(bundle.getString("base"));
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.applyOrderText(bundle.getString("base"));
                    }
                }
                break;
            }

            // Store change. It acts only when a fragment occupies the frame and "store" holds a
            // CstObjCntr; doc is taken from that fragment if still null. If no doc can be found,
            // the whole change is dropped.
            case 118: {

                if (getSupportFragmentManager().findFragmentById(R.id.frame) != null && bundle.getSerializable("store") instanceof CstObjCntr) {
                    if (doc == null) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                        if (fragment != null && fragment instanceof FrgOperationDoc) {
                            FrgOperationDoc frg = (FrgOperationDoc) fragment;
                            doc = frg.getDoc();
                        }
                    }
                    if (doc == null) {
                        break;
                    }

                    // The store replaces the side that onCreate filled from the store. For a
                    // purchase or sale return that is the destination, for example; for all other
                    // types it is the source.
                    switch (doc.getDocType().getType()) {
                        case SALE:
                        case CHANGE:
                        case MOVEMENT:
                        case RETURN_PURCHASE:
                            doc.setFromCntr((CstObjCntr) bundle.getSerializable("store"));
                            break;
                        case PURCHASE:
                        case RETURN_SALE:
                            doc.setToCntr((CstObjCntr) bundle.getSerializable("store"));
                            break;
                        default:
                            doc.setFromCntr((CstObjCntr) bundle.getSerializable("store"));
                            break;
                    }

                    // The same store then goes to the order tab as the account, or to the frame
                    // fragment's clearOrderCntr.
                    FrgOperationDocTabOrder orderPage = orderTab;
                    if (orderPage != null) {
                        orderPage.setAccount((CstObjCntr) bundle.getSerializable("store"));
                    } else {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                        if (fragment != null && fragment instanceof FrgOperationDoc) {
                            FrgOperationDoc frg = (FrgOperationDoc) fragment;
                            frg.clearOrderCntr((CstObjCntr) bundle.getSerializable("store"));
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the leave-screen confirmation is handled. Button -1 (DialogInterface.BUTTON_POSITIVE)
     * closes the activity, and other buttons or ids do nothing.
     */
    @Override
    public void onDialogResult(int id, int button, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        switch (id) {
            case R.id.dlg_breake_alert:
                if (button == -1) {
                    asActBase().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("AAA", "dispatchKeyEvent >> ");
        Log.v("AAA", "event.getKeyCode() >> " + event.getKeyCode());
        Log.v("AAA", "event.geAction() >> " + event.getAction());
        if (docTab == null) {
            return super.dispatchKeyEvent(event);
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (fragment != null && fragment instanceof FrgOperationDoc && !((FrgOperationDoc) fragment).isDocTabSelected()) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events are consumed. Key-up events and keys other than Enter, Back and
        // digits fall through to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter is swallowed here and does not trigger the flush; the flush is driven only
                // by the pause after the last digit.
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back is routed to onBackPressed here, so the fragment's back handling or the
                // confirmation dialog applies while scanning is active.
                onBackPressed();
                return true;
            } else if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
                // For the digit key codes this is the digit character, so KEYCODE_5 appends '5'.
                char unicodeChar = (char) event.getUnicodeChar();
                barcodeBuffer += unicodeChar;

                // A snapshot of the buffer goes with each delayed message. handleMessage flushes
                // only when the snapshot still equals the live buffer, that is, when no digit
                // arrived in the 300 ms since.
                final String finalStr = barcodeBuffer;
                new Thread(() -> sendBarcodeDelayed(finalStr)).start();

                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDialogAction(int id, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        data.putInt("dialog_id", id);

        DialogFragment dialog;
        String tag = String.valueOf(id);

        switch (id) {
            case R.id.dlg_breake_alert:
                dialog = CSQuestionDialog.newDoubleButtonInstance(data);
                break;
            case R.id.dlg_alert:
                dialog = CSAlertDialog.newInstance(data);
                break;
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + id + ") не был обработан в switch.");
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The id string is the fragment tag, so a dialog already showing under that id is not
        // shown a second time.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            dialog.show(fragmentManager, tag);
        }
    }

    @Override
    public void onTypeSelected(int id, TypeSelect selected) {

        switch (id) {
            case 105:
                if (selected.getType() == Enums.Selects.PRODUCT_DOC) {
                    if (doc == null) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                        if (fragment != null && fragment instanceof FrgOperationDoc) {
                            FrgOperationDoc frg = (FrgOperationDoc) fragment;
                            doc = frg.getDoc();
                        }
                    }
                    if (doc == null) {
                        break;
                    }

                    CstObjProductToDoc ptd = (CstObjProductToDoc) selected.getValue();
                    // The picked line's product is replaced with the cached product of the same id
                    // when one exists, so the sheet works with the cached product data. If there
                    // is none, the line keeps its own product.
                    CstObjProduct product = (CstObjProduct) UtilsNetwork.getProducts().get(ptd.getProduct().getId());
                    if (product != null) {
                        ptd.setProduct(product);
                    }

                    // total is the stock limit that the sheets compare qty against. Inventory
                    // lines are skipped because their total already holds the counted amount.
                    if (!doc.isChangeInventory()) {
                        double forDocs = 0;
                        // Outgoing documents take the product's available amount for this
                        // document. If the document is saved (status true and a non-empty id), the
                        // line's own qty is added back. For example, 8 available plus qty 3 gives
                        // a limit of 11.
                        if (doc.isSale() || doc.isReturnPurchase() || doc.isMovement() || doc.isChangeOut()) {
                            forDocs = ptd.getProduct().getCostForDoc(doc);
                            forDocs = doc.getStatus() && !TextUtils.isEmpty(doc.getId()) ? forDocs + ptd.getQty() : forDocs;
                        } else {
                            // Incoming documents get an unlimited limit, so the check qty > total
                            // never shows the over-stock error.
                            forDocs = Double.MAX_VALUE;
                        }
                        ptd.setTotal(forDocs);
                    }

                    // A sale uses the sheet with the discount line and the set/service exemptions.
                    // An inventory change uses the count sheet and a movement uses the base-unit
                    // sheet; every other type uses the typical sheet.
                    switch (doc.getDocType().getType()) {
                        case SALE:
                            showBottomSheet(R.id.ll_bs_operation_max, ptd);
                            break;
                        case CHANGE:
                            if (doc.isChangeInventory()) {
                                showBottomSheet(R.id.ll_bs_operation_inventory, ptd);
                            } else {
                                showBottomSheet(R.id.ll_bs_operation_tipical, ptd);
                            }
                            break;
                        case MOVEMENT:
                            showBottomSheet(R.id.ll_bs_operation_movement, ptd);
                            break;
                        default:
                            showBottomSheet(R.id.ll_bs_operation_tipical, ptd);
                    }
                }
                break;
            case 126:
                CstObjProductToDoc ptd = (CstObjProductToDoc) selected.getValue();
                CstObjProduct product = (CstObjProduct) UtilsNetwork.getProducts().get(ptd.getProduct().getId());
                if (product != null) {
                    ptd.setProduct(product);
                }
                showBottomSheet(R.id.ll_bs_ptd_submenu, ptd);
                break;
            default:

        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (data != null) {
            String barcode = data.getString("barcode", barcodeBuffer);

            // An earlier digit's message fails this check once more digits have arrived. For
            // example, quick keys 1, 2, 3 post "1", "12" and "123"; only "123" still matches, so
            // the code is passed on once.
            if (barcodeBuffer.equals(barcode)) {

                if (docTab != null) {
                    docTab.handleScannedCode(barcodeBuffer);
                }

                // The buffer is cleared even when no document tab is registered, so those digits
                // are dropped.
                barcodeBuffer = "";
            }
        }
        return true;
    }

    /**
     * Places the editor in the frame, replacing whatever is there: the order editor for config 4
     * and the document editor for every other value. commitAllowingStateLoss lets this run even
     * after state has been saved, at the cost of that transaction possibly not being restored.
     */
    private void showDocumentFragment() {
        if (config != 4) {
            UtilsLog.logVerbose(logTag, "DOC >> " + doc);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, FrgOperationDoc.newInstance(doc, mOrders, local))
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, FrgOperatoinOrder.newInstance(order, local))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (fragment != null && fragment instanceof FrgOperationDoc) {
            ((FrgOperationDoc) fragment).onBackRequested();
        } else {
            Bundle data = new Bundle();
            data.putString("ARG.title", getString(R.string.title_dlg_warning));
            data.putString("ARG.message", getString(R.string.er_operation_breake_alert));
            onDialogAction(R.id.dlg_breake_alert, data);
        }
    }

    @Override
    public void onDestroy() {
        UtilsLog.logCaller();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        UtilsLog.logCaller();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        UtilsLog.logCaller();
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        UtilsLog.logCaller();
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        UtilsLog.logCaller();
        super.onStart();

    }

    @Override
    public void onStop() {
        UtilsLog.logCaller();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        // Shows the add-product hint on R.id.ll_main while the "prompt_add_product" preference is
        // true. The first state change of the prompt stores false, so it stops appearing on later
        // focus gains.
        if (App.getPreferences().getBoolean("prompt_add_product", true))
            new MaterialTapTargetPrompt.Builder(asActBase())
                    .setTarget(R.id.ll_main)
                    .setPrimaryText(getString(R.string.prompt_add_product_title))
                    .setSecondaryText(getString(R.string.prompt_add_product_text))
                    .setPromptBackground(new RectanglePromptBackground())
                    .setPromptFocal(new RectanglePromptFocal())
                    .setPromptStateChangeListener((prompt, state) -> {
                        App.getPreferences()
                                .edit()
                                .putBoolean("prompt_add_product", false)
                                .apply();
                    }).show();

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Lowers qty (stored in base units) by one pack, never below 0, then shows it in packs and the
     * price per pack. For example, qty 10 with pack 6 becomes 4, shown as 4/6; from 4 it goes to
     * 0, not -2. Setting the field text also runs its watcher, which re-derives qty from the shown
     * figure times packQty.
     */
    private static void decrementPackQty(CstObjProductToDoc ptd, AppCompatEditText total, AppCompatEditText priceViewETC, View v) {
        ptd.setQty(ptd.getQty() - ptd.getPackQty() > 0 ? ptd.getQty() - ptd.getPackQty() : 0);
        total.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
        priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice() * ptd.getPackQty(), 2));
    }

    /**
     * Raises qty by one pack. For example, qty 12 with pack 12 becomes 24, and the field shows 2
     * packs.
     */
    private static void incrementPackQty(CstObjProductToDoc ptd, AppCompatEditText total, AppCompatEditText priceViewETC, View v) {

        ptd.setQty(ptd.getQty() + ptd.getPackQty());
        total.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
        priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice() * ptd.getPackQty(), 2));

    }


    /**
     * Same arithmetic as decrementPackQty. It is the one the typical sheet uses.
     */
    private static void decrementPackQtyTypical(CstObjProductToDoc ptd, AppCompatEditText total, AppCompatEditText priceViewETC, View v) {
        ptd.setQty(ptd.getQty() - ptd.getPackQty() > 0 ? ptd.getQty() - ptd.getPackQty() : 0);
        total.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
        priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice() * ptd.getPackQty(), 2));
    }

    /**
     * Inventory count +1. For example, with docQty 7 and total 7, total becomes 8 and qty becomes
     * 1. The field's watcher then repeats the same derivation from the shown text.
     */
    private void incrementQty(CstObjProductToDoc ptd, AppCompatEditText total, View v) {
        ptd.setTotal(ptd.getTotal() + 1);
        ptd.setQty(ptd.getTotal() - docQty);
        total.setText(UtilsConverter.formatTrimmed(ptd.getTotal()));
    }

    /**
     * Inventory count -1, not below 0. For example, total 0.5 becomes 0, and qty becomes -docQty.
     */
    private void decrementQty(CstObjProductToDoc ptd, AppCompatEditText total, View v) {
        ptd.setTotal(ptd.getTotal() - 1 > 0 ? ptd.getTotal() - 1 : 0);
        ptd.setQty(ptd.getTotal() - docQty);
        total.setText(UtilsConverter.formatTrimmed(ptd.getTotal()));
    }

    /**
     * Movement qty -1 in base units, not below 0. The field's watcher then re-parses the shown
     * figure into qty.
     */
    private static void decrementQtyMovement(CstObjProductToDoc ptd, AppCompatEditText total, View v) {
        ptd.setQty(ptd.getQty() - 1 > 0 ? ptd.getQty() - 1 : 0);
        total.setText(UtilsConverter.formatTrimmed(ptd.getQty()));
    }

    private static void incrementQtyMovement(CstObjProductToDoc ptd, AppCompatEditText total, View v) {
        ptd.setQty(ptd.getQty() + 1);
        total.setText(UtilsConverter.formatTrimmed(ptd.getQty()));
    }

    /**
     * On tablets the sheet window is sized WRAP_CONTENT (-2) wide and MATCH_PARENT (-1) tall. On
     * phones the default size stays.
     */
    private static void adjustDialogWidth(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(-2, -1);
            }
        }
    }

    /**
     * Builds one bottom sheet for a line from the given layout id. The views start from ptd's
     * values, and every watcher writes into ptd immediately, so edits are already in ptd before
     * OK. OK only hands ptd to the document page through onBottomSheetOk. An unknown id leaves
     * view null, and nothing is shown.
     */
    private void showBottomSheet(int viewSheet, CstObjProductToDoc ptd) {

        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BSDialogStyle);
        View.OnClickListener listener = v -> {
            onBottomSheetOk(ptd, dialog, v);
        };

        View view = null;
        switch (viewSheet) {
            case R.id.ll_bs_product_discount: {
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_product_discount, null, false);
                view.findViewById(R.id.btn_ok).setOnClickListener(listener);

                ((TextView) view.findViewById(R.id.tv_name)).setText(ptd.getProduct().getName());

                ExtendedEditText pc = view.findViewById(R.id.et_discount_percent);
                // Without the "discount_limit" permission, both discount fields are disabled.
                if (!UtilsStatic.isMenuAllowed("discount_limit"))
                    pc.setEnabled(false);

                pc.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                pc.setText(UtilsConverter.formatFixedBoxed(ptd.getDiscountPercent(), 2));
                pc.setSuffix("%");

                ExtendedEditText sp = view.findViewById(R.id.et_discount_money);
                if (!UtilsStatic.isMenuAllowed("discount_limit"))
                    sp.setEnabled(false);

                sp.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                sp.setText(UtilsConverter.formatFixedBoxed(ptd.getDiscountSum(), 2));
                sp.setSuffix(App.getSetting("currency"));

                // Typing a percent updates the line at once and caps it at 100. For example, 150
                // becomes 100.00 and stays selected.
                pc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Double discount = UtilsStatic.parseDouble(pc.getText().toString().trim(), 0D);
                        if (discount > 100) {
                            discount = 100D;
                            pc.setText(UtilsConverter.formatFixedBoxed(discount, 2));
                            pc.selectAll();
                        }
                        ptd.setDiscountPercent(discount);

                        // The money field is rewritten only while the percent field has focus, or
                        // is disabled. When the money field's watcher sets this text, the percent
                        // field is not focused, so the two watchers do not keep rewriting each
                        // other.
                        if (pc.isFocused() || !pc.isEnabled()) {
                            sp.setText(UtilsConverter.formatFixedBoxed(ptd.getDiscountSum(), 2));
                        }

                    }
                });

                sp.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Double discountMoney = UtilsStatic.parseDouble(sp.getText().toString().trim(), 0D);
                        // A money discount is capped at the line subtotal. For example, 80 on a 50
                        // subtotal becomes 50.00.
                        if (discountMoney > ptd.getSubtotal()) {
                            discountMoney = ptd.getSubtotal();
                            sp.setText(UtilsConverter.formatFixedBoxed(discountMoney, 2));
                            sp.selectAll();
                        }
                        ptd.setDiscountSum(discountMoney);

                        // Percent is refreshed from ptd only while the money field has focus, for
                        // the same reason as above.
                        if (sp.isFocused()) {
                            pc.setText(UtilsConverter.formatFixedBoxed(ptd.getDiscountPercent(), 2));
                        }

                    }
                });

                ArrayList<Button> buttons = new ArrayList<>();
                Button button;
                // Five preset buttons start hidden. Each click focuses the percent field first, so
                // its watcher also updates the money field, and then types the button's tag value.
                button = view.findViewById(R.id.btn_dis_default1);
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(v -> {
                        pc.requestFocus();
                        pc.setText(String.valueOf(v.getTag()));
                    });
                    buttons.add(button);
                }
                button = view.findViewById(R.id.btn_dis_default2);
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(v -> {
                        pc.requestFocus();
                        pc.setText(String.valueOf(v.getTag()));
                    });
                    buttons.add(button);
                }
                button = view.findViewById(R.id.btn_dis_default3);
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(v -> {
                        pc.requestFocus();
                        pc.setText(String.valueOf(v.getTag()));
                    });
                    buttons.add(button);
                }
                button = view.findViewById(R.id.btn_dis_default4);
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(v -> {
                        pc.requestFocus();
                        pc.setText(String.valueOf(v.getTag()));
                    });
                    buttons.add(button);
                }
                button = view.findViewById(R.id.btn_dis_default5);
                if (button != null) {
                    button.setVisibility(View.GONE);
                    button.setOnClickListener(v -> {
                        pc.requestFocus();
                        pc.setText(String.valueOf(v.getTag()));
                    });
                    buttons.add(button);
                }

                // The "discounts" setting is a JSON array of percents, shown one per button in
                // order. For example, "[5,10]" shows two buttons tagged 5.0 and 10.0. Entries
                // beyond five are ignored, non-numeric entries become 0, and unparseable JSON
                // leaves all the buttons hidden.
                String discounts = App.getSetting("discounts");
                if (!TextUtils.isEmpty(discounts)) {
                    try {
                        JSONArray array = new JSONArray(discounts);
                        int all = array.length();
                        int max = buttons.size();
                        int i = 0;
                        while (i < all) {
                            if (i < max) {
                                button = buttons.get(i);
                                button.setVisibility(View.VISIBLE);
                                button.setTag(array.optDouble(i, 0D));
                                button.setText(UtilsConverter.formatNumberWithUnit((Double) button.getTag(), 2, "%"));
                            }
                            i++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
            case R.id.ll_bs_operation_max: {
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_max, null, false);
                view.findViewById(R.id.btn_ok).setOnClickListener(listener);

                ((TextView) view.findViewById(R.id.tv_name)).setText(ptd.getProduct().getName());
                TextInputLayout til = view.findViewById(R.id.til_qty);

                // The over-stock error shows when qty is above total and above 0. Services never
                // show it, and neither does a set whose total is negative.
                if (til != null) {
                    boolean c1 = !ptd.getProduct().isService();

                    if (ptd.getProduct().isSet() && ptd.getTotal() < 0) {
                        c1 = false;
                    }
                    til.setError(ptd.getQty() > ptd.getTotal()
                            && ptd.getQty() > 0
                            && c1
                            ? getString(R.string.msg_qty_upper_stock)
                            : null);
                }

                AppCompatEditText quantityView = view.findViewById(R.id.et_qty);
                // SET products get the plain number filter. All other products get the quantity
                // filter.
                quantityView.setFilters(new InputFilter[]{ptd.getProduct().getProductType().getType() == Enums.Products.SET
                        ? new LibNumberInputFilter()
                        : new LibQtyInputFilter()});

                // Price is editable only with the permission or for free-price products
                AppCompatEditText priceViewETC = (AppCompatEditText) view.findViewById(R.id.et_price);

                if (UtilsStatic.isMenuAllowed("document_edit_price") || ptd.getProduct().isFreePrice()) {
                    //enabled
                } else {
                    priceViewETC.setEnabled(false);
                }

                priceViewETC.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice(), 2));


                TextView quantityViewETC = (TextView) view.findViewById(R.id.tv_total);

                quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));

                TextView totalAllPrice = (TextView) view.findViewById(R.id.tv_discount);

                totalAllPrice.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getDiscountSum(), 2) +
                        " (" + UtilsConverter.formatPercent(ptd.getDiscountPercent() / 100, 2) + ")");

                ImageView qtyPlusView, qtyMinusView;

                qtyPlusView = (ImageView) view.findViewById(R.id.iv_qty_plus);
                qtyPlusView.setOnClickListener(v -> incrementPackQty(ptd, quantityView, priceViewETC, v));

                qtyMinusView = (ImageView) view.findViewById(R.id.iv_qty_minus);
                qtyMinusView.setOnClickListener(v -> decrementPackQty(ptd, quantityView, priceViewETC, v));

                Spinner spinner = (Spinner) view.findViewById(R.id.sp_pack);

                // Packs are refreshed from the logged product list when it has the product, so the
                // spinner shows current pack sizes.
                CstObjProduct product = (CstObjProduct) UtilsNetwork.getProductsLogged(false).get(ptd.getProduct().getId());
                if (product != null) {
                    ptd.getProduct().setPacks(product.getPacks());
                }


                // With no packs, the pack row is hidden and packQty stays as it was on the line.
                if (ptd.getProduct().getPacks().isEmpty()) {
                    view.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    // Spinner positions map to this list: the base unit at 0, then pack names in
                    // key order. The adapter labels from buildLabels are assumed to follow the
                    // same order.
                    final ArrayList<String> units = new ArrayList<>();
                    units.add(ptd.getProduct().getUnit());
                    units.addAll(ptd.getProduct().getPacks().keySet());

                    AdapterSimpleSpinnerDropDown adapter = new AdapterSimpleSpinnerDropDown(this, AdapterSimpleSpinnerDropDown.buildLabels(ptd.getProduct().getUnit(), ptd.getProduct().getPacks()));

                    spinner.setAdapter(adapter);

                    // A line whose pack name is not in the list is reset to the base unit.
                    if (units.contains(ptd.getPackName())) {
                        spinner.setSelection(units.indexOf(ptd.getPackName()));
                    } else {
                        ptd.setPackName(units.get(0));
                        spinner.setSelection(0);
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ptd.setPackName(units.get(position));
                            // A unit with no entry in the pack map, such as the base unit, gets
                            // packQty 1. For example, choosing a pack of 12 turns qty 24 into 2 in
                            // the field and price 1.5 into 18.00.
                            ptd.setPackQty((Double) ptd.getProduct().getPacks().get(units.get(position)));
                            if (ptd.getPackQty() == null) {
                                ptd.setPackQty(1D);
                            }
                            UtilsLog.logVerbose(logTag, "Count is -> " + ptd.getPackQty());

                            quantityView.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
                            priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice() * ptd.getPackQty(), 2));

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                quantityView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged QTY");

                        String sQty = quantityView.getText().toString().trim();
                        // The typed figure counts packs, so qty in base units is that figure times
                        // packQty. For example, 3 packs of 6 gives qty 18. Empty or unparseable
                        // text gives 0.
                        ptd.setQty(UtilsStatic.parseDouble(sQty, 0D) * ptd.getPackQty());

                        if (quantityViewETC != null) {
                            quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));
                        }
                        if (totalAllPrice != null) {
                            totalAllPrice.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getDiscountSum(), 2) +
                                    " (" + UtilsConverter.formatPercent(ptd.getDiscountPercent() / 100, 2) + ")");

                        }
                        // The minus icon is coloured active only while qty is above 0.
                        qtyMinusView.setColorFilter(ptd.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (til != null) {
                            boolean c2 = !ptd.getProduct().isService();

                            if (ptd.getProduct().isSet() && ptd.getTotal() < 0) {
                                c2 = false;
                            }

                            til.setError(ptd.getQty() > ptd.getTotal()
                                    && ptd.getQty() > 0
                                    && c2
                                    ? getString(R.string.msg_qty_upper_stock)
                                    : null);
                        }
                    }
                });

                priceViewETC.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged ALL");
                        String sQty = priceViewETC.getText().toString().trim();

                        // The price field shows price per pack, so the stored price is divided
                        // back by packQty. Empty text leaves the stored price unchanged.
                        if (!TextUtils.isEmpty(sQty))
                            ptd.setPrice(UtilsStatic.parseDouble(sQty, 0D) / ptd.getPackQty());

                        if (quantityViewETC != null) {
                            quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));

                        }
                        if (totalAllPrice != null) {
                            totalAllPrice.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getDiscountSum(), 2) + " (" + UtilsConverter.formatPercent(ptd.getDiscountPercent() / 100, 2) + ")");

                        }
                    }
                });
                // Set after the watchers are attached, so the quantity watcher runs once and sets
                // the sum, discount, colour and error. selectAll then lets the first typed digit
                // replace the whole figure.
                quantityView.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
                quantityView.selectAll();
                break;
            }
            // Sheet for non-sale documents. It works like the sale sheet, but the price field is
            // always editable, no discount line is shown and the over-stock error has no service
            // or set exemption.
            case R.id.ll_bs_operation_tipical: {
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_tipical, null, false);
                view.findViewById(R.id.btn_ok).setOnClickListener(listener);

                ((TextView) view.findViewById(R.id.tv_name)).setText(ptd.getProduct().getName());
                UtilsLog.logVerbose("TTT", "product " + ptd.getProduct().getName() + " -> " + ptd.getTotal());
                TextInputLayout til = view.findViewById(R.id.til_qty);
                if (til != null) {
                    til.setError(ptd.getQty() > ptd.getTotal()
                            && ptd.getQty() > 0
                            ? getString(R.string.msg_qty_upper_stock)
                            : null);
                }

                AppCompatEditText quantityView = (AppCompatEditText) view.findViewById(R.id.et_qty);
                quantityView.setFilters(new InputFilter[]{ptd.getProduct().getProductType().getType() == Enums.Products.SET
                        ? new LibNumberInputFilter()
                        : new LibQtyInputFilter()});

                AppCompatEditText priceViewETC = (AppCompatEditText) view.findViewById(R.id.et_price);

                priceViewETC.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice(), 2));

                TextView quantityViewETC = (TextView) view.findViewById(R.id.tv_total);
                quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));

                ImageView qtyPlusView, qtyMinusView;

                qtyPlusView = (ImageView) view.findViewById(R.id.iv_qty_plus);
                qtyPlusView.setOnClickListener(v -> incrementPackQty(ptd, quantityView, priceViewETC, v));

                qtyMinusView = (ImageView) view.findViewById(R.id.iv_qty_minus);
                qtyMinusView.setOnClickListener(v -> decrementPackQtyTypical(ptd, quantityView, priceViewETC, v));

                Spinner spinner = (Spinner) view.findViewById(R.id.sp_pack);

                CstObjProduct product = (CstObjProduct) UtilsNetwork.getProductsLogged(false).get(ptd.getProduct().getId());
                if (product != null) {
                    ptd.getProduct().setPacks(product.getPacks());
                }

                if (ptd.getProduct().getPacks().isEmpty()) {
                    view.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    final ArrayList<String> units = new ArrayList<>();
                    units.add(ptd.getProduct().getUnit());
                    units.addAll(ptd.getProduct().getPacks().keySet());

                    AdapterSimpleSpinnerDropDown adapter = new AdapterSimpleSpinnerDropDown(this, AdapterSimpleSpinnerDropDown.buildLabels(ptd.getProduct().getUnit(), ptd.getProduct().getPacks()));

                    spinner.setAdapter(adapter);

                    if (units.contains(ptd.getPackName())) {
                        spinner.setSelection(units.indexOf(ptd.getPackName()));
                    } else {
                        ptd.setPackName(units.get(0));
                        spinner.setSelection(0);
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ptd.setPackName(units.get(position));
                            ptd.setPackQty((Double) ptd.getProduct().getPacks().get(units.get(position)));
                            if (ptd.getPackQty() == null) {
                                ptd.setPackQty(1D);
                            }
                            UtilsLog.logVerbose(logTag, "Count is -> " + ptd.getPackQty());

                            quantityView.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
                            priceViewETC.setText(UtilsConverter.formatFixedBoxed(ptd.getPrice() * ptd.getPackQty(), 2));

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                quantityView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged QTY");

                        String sQty = quantityView.getText().toString().trim();
                        ptd.setQty(UtilsStatic.parseDouble(sQty, 0D) * ptd.getPackQty());

                        if (quantityViewETC != null) {
                            quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));

                        }

                        qtyMinusView.setColorFilter(ptd.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (til != null) {
                            til.setError(ptd.getQty() > ptd.getTotal()
                                    && ptd.getQty() > 0
                                    ? getString(R.string.msg_qty_upper_stock)
                                    : null);
                        }
                    }
                });

                priceViewETC.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged ALL");
                        String sQty = priceViewETC.getText().toString().trim();

                        if (!TextUtils.isEmpty(sQty))
                            ptd.setPrice(UtilsStatic.parseDouble(sQty, 0D) / ptd.getPackQty());

                        if (quantityViewETC != null) {
                            quantityViewETC.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(ptd.getSum(), 2));

                        }
                    }
                });
                quantityView.setText(UtilsConverter.formatTrimmed(ptd.getQty() / ptd.getPackQty()));
                quantityView.selectAll();
                break;
            }
            // Movement sheet: qty is typed and stepped in base units, with no pack choice or price
            // field.
            case R.id.ll_bs_operation_movement: {
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_movement, null, false);
                view.findViewById(R.id.btn_ok).setOnClickListener(listener);

                ((TextView) view.findViewById(R.id.tv_name)).setText(ptd.getProduct().getName());

                TextInputLayout til = view.findViewById(R.id.til_qty);

                AppCompatEditText quantityView = (AppCompatEditText) view.findViewById(R.id.et_qty);
                quantityView.setFilters(new InputFilter[]{ptd.getProduct().getProductType().getType() == Enums.Products.SET
                        ? new LibNumberInputFilter()
                        : new LibQtyInputFilter()});

                ImageView qtyPlusView, qtyMinusView;

                qtyPlusView = (ImageView) view.findViewById(R.id.iv_qty_plus);
                qtyPlusView.setOnClickListener(v -> incrementQtyMovement(ptd, quantityView, v));

                qtyMinusView = (ImageView) view.findViewById(R.id.iv_qty_minus);
                qtyMinusView.setOnClickListener(v -> decrementQtyMovement(ptd, quantityView, v));

                quantityView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged QTY");

                        String sQty = quantityView.getText().toString().trim();
                        ptd.setQty(UtilsStatic.parseDouble(sQty, 0D));

                        qtyMinusView.setColorFilter(ptd.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (til != null) {
                            til.setError(ptd.getQty() > ptd.getTotal()
                                    && ptd.getQty() > 0
                                    ? getString(R.string.msg_qty_upper_stock)
                                    : null);
                        }
                    }
                });
                quantityView.setText(UtilsConverter.formatTrimmed(ptd.getQty()));
                quantityView.selectAll();
                break;
            }
            // Inventory sheet: the user types the counted amount into total. qty becomes the
            // difference from the stock held for the document's party.
            case R.id.ll_bs_operation_inventory: {
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_inventory, null, false);
                view.findViewById(R.id.btn_ok).setOnClickListener(listener);

                ((TextView) view.findViewById(R.id.tv_name)).setText(ptd.getProduct().getName());

                AppCompatEditText quantityView = (AppCompatEditText) view.findViewById(R.id.et_qty);
                quantityView.setFilters(new InputFilter[]{ptd.getProduct().getProductType().getType() == Enums.Products.SET
                        ? new LibNumberInputFilter()
                        : new LibQtyInputFilter()});


                TextView toDocET = (TextView) view.findViewById(R.id.tv_to_doc);
                TextView deltaET = (TextView) view.findViewById(R.id.tv_delta);

                ImageView qtyPlusView, qtyMinusView;

                qtyPlusView = (ImageView) view.findViewById(R.id.iv_qty_plus);
                qtyPlusView.setOnClickListener(v -> incrementQty(ptd, quantityView, v));

                qtyMinusView = (ImageView) view.findViewById(R.id.iv_qty_minus);
                qtyMinusView.setOnClickListener(v -> decrementQty(ptd, quantityView, v));

                // docQty is the product's stock under the party key, or 0 when that key has no
                // entry.
                String key = getDocPartyKey();
                docQty = 0D;
                if (ptd.getProduct().getStock().containsKey(key)) {
                    docQty = (Double) ptd.getProduct().getStock().get(key);
                }

                if (toDocET != null) {
                    toDocET.setText(getString(R.string.lbl_on_documents) + ": " + UtilsConverter.formatNumberWithUnit(docQty, 3, ptd.getPackName()));
                }
                quantityView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(logTag, "afterTextChanged QTY");

                        Double aDouble = UtilsStatic.parseDouble(quantityView.getText().toString(), 0D);
                        ptd.setTotal(aDouble);
                        // For example, with stock 7 and a count of 5, total is 5 and qty is -2,
                        // shown as the delta.
                        ptd.setQty(aDouble - docQty);

                        if (deltaET != null) {
                            deltaET.setText(getString(R.string.lbl_on_delta) + ": " + UtilsConverter.formatNumberWithUnit(ptd.getQty(), 3, ptd.getPackName()));
                        }
                        qtyMinusView.setColorFilter(aDouble > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                    }
                });
                // The field opens at total, which onCreate set to stock for new inventory lines,
                // so the delta starts at 0.
                quantityView.setText(UtilsConverter.formatTrimmed(ptd.getTotal()));
                quantityView.selectAll();
                break;
            }
            // Line submenu. Sale documents get the layout with a discount entry; the remove entry
            // is wired for all types.
            case R.id.ll_bs_ptd_submenu:
                view = getLayoutInflater().inflate(doc.isSale() ? R.layout.bottom_sheet_ptd_submenu_sale : R.layout.bottom_sheet_ptd_submenu, null, false);

                view.findViewById(R.id.ll_bsRemoveItem).setOnClickListener(v -> removeItemFromDoc(ptd, dialog, v));
                if (doc.isSale()) {
                    view.findViewById(R.id.ll_bsChangeDiscount).setOnClickListener(v -> openDiscountEditor(dialog, ptd, v));
                }
                break;
        }

        if (view != null) {
            dialog.setContentView(view);
            // The sheet's parent gets the bottom sheet behaviour, so the sheet can be dismissed by
            // dragging it down.
            BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
            // Peek height set to the full screen height
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            // Tablet sizing is applied on show, once the dialog window exists with its final
            // layout.
            dialog.setOnShowListener(dialogInterface -> adjustDialogWidth(dialog, dialogInterface));
            Window bottomSheetWindow = dialog.getWindow();
            // Clears the background of the library's sheet container, so the inflated layout's own
            // background is what shows.
            View bottomSheet = bottomSheetWindow.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    private void removeItemFromDoc(CstObjProductToDoc ptd, BottomSheetDialog dialog, View v) {
        // Passes the line to the document tab's setProductIdOnDoc, or to the frame fragment's
        // editProductInDoc. The sheet closes either way.
        FrgOperationDocTabDocument documentPage = docTab;
        if (documentPage != null) {
            documentPage.setProductIdOnDoc(ptd);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
            if (fragment != null && fragment instanceof FrgOperationDoc) {
                FrgOperationDoc frg = (FrgOperationDoc) fragment;
                frg.editProductInDoc(ptd);
            }
        }
        dialog.dismiss();
    }

    private void openDiscountEditor(BottomSheetDialog dialog, CstObjProductToDoc ptd, View v) {
        // The submenu closes before the discount sheet opens for the same line object.
        dialog.dismiss();
        showBottomSheet(R.id.ll_bs_product_discount, ptd);
    }

    /**
     * Stock key for the inventory sheet. It uses the destination counterparty for a sale return or
     * purchase and the source for all other types, matching the side onCreate fills with the
     * store. It returns "" when no document can be found.
     */
    private String getDocPartyKey() {
        if (doc == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
            if (fragment != null && fragment instanceof FrgOperationDoc) {
                FrgOperationDoc frg = (FrgOperationDoc) fragment;
                doc = frg.getDoc();
            }
        }

        if (doc != null) {
            switch (doc.getDocType().getType()) {
                case RETURN_SALE:
                case PURCHASE:
                    return doc.getToCntr().getId();
                case SALE:
                case CHANGE:
                case MOVEMENT:
                case RETURN_PURCHASE:
                    return doc.getFromCntr().getId();
                default:
                    return doc.getFromCntr().getId();
            }
        } else {
            return "";
        }
    }

    private void onBottomSheetOk(CstObjProductToDoc ptd, BottomSheetDialog dialog, View v) {
        // Only the OK button adds the line to the document page. Any other click, or a null view
        // (treated as id 0), just closes the sheet.
        int viewId = v != null ? v.getId() : 0;
        switch (viewId) {
            case R.id.btn_ok:
                FrgOperationDocTabDocument page = docTab;
                if (page != null) {
                    page.addDocProduct(ptd);
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (fragment != null && fragment instanceof FrgOperationDoc) {
                        FrgOperationDoc frg = (FrgOperationDoc) fragment;
                        frg.addProductToDoc(ptd);
                    }
                }
                break;

            default:

        }
        dialog.dismiss();
    }

    /**
     * Runs on the short-lived thread started for each digit key. It posts the snapshot to the
     * handler with a 300 ms delay, and any exception raised while posting is discarded.
     */
    private void sendBarcodeDelayed(String data) {
        try {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("barcode", data);
            message.setData(bundle);
            handler.sendMessageDelayed(message, 300);
        } catch (Exception ex) {

        }

    }
}
