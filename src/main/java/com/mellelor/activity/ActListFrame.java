/*
 * Provides a product picker that edits either a kit's component list (config 2) or the product
 * rows of a document (config 5). onCreate loads the current selection from LibCons.DATA_TRANSFER
 * into hmList, keyed by product id. For documents it also fills listIDs in row order, then shows
 * FrgListProduct in the frame. The fragment reports taps through onTypeSelected, onFragmentAction
 * and onFragmentResult, which add one unit, open a quantity dialog for kits, or open a bottom
 * sheet whose text watchers write straight into the row model. Every exit path writes the
 * selection back per mode before finish, and the fragment is told which ids to select or deselect
 * so its marks follow hmList.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.adapters.AdapterSimpleSpinnerDropDown;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.dialogs.ProductQtyToKitDialog;
import com.mellelor.fragment.FrgListProduct;
import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrQtyByProduct;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibNumberInputFilter;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeProduct;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements IntrQtyByProduct so the list can ask how much of each product is selected, and
 * IntrActionFromDlg, whose onDialogAction and onDialogResult open and apply the dlg_edit_qty
 * quantity dialog.
 */
public class ActListFrame extends ActBase implements IntrQtyByProduct, IntrActionFromDlg {


    public static final String TAG = "ActListFrame";

    /**
     * Mode of the screen, read from the ARG.config extra: 2 edits a kit's components and 5 edits a
     * document's rows. Every mode-dependent branch switches on this value; any other value gets
     * the generic document list and finishes with no result set.
     */
    @State
    int config = 2;

    /**
     * Current selection keyed by product id. In mode 2 the values are TypeSelect PRODUCT_KIT
     * wrapping CstObjProductToKit, and in mode 5 TypeSelect PRODUCT_DOC wrapping
     * CstObjProductToDoc; the casts in getOrCreateKit and getOrCreateDoc rely on that split. This
     * map is what the caller gets back on exit.
     */
    @State
    HashMap<String, TypeSelect> hmList = new HashMap<>();

    private HashSet visibleTypes = new HashSet<>();

    /**
     * Product whose kit is edited in mode 2, read from the ARG.product extra and handed to the
     * list fragment; it stays null in mode 5.
     */
    @State
    CstObjProduct kit;

    /**
     * Document being filled in mode 5 and null in mode 2. Its type and flags (sale, change in,
     * change out, change inventory, price source) decide prices, stock caps and which bottom sheet
     * opens.
     */
    @State
    CstObjDoc doc;

    /**
     * Product ids in the order their rows were added, returned as ARG.list_ids in mode 5. Each add
     * adds the id only when hmList lacked the key, and each removal drops it from both, so every
     * id appears once and in step with hmList. Kit mode never touches this list.
     */
    @State
    ArrayList<String> listIDs = new ArrayList<>();

    /**
     * Anchor for the snackbar messages; onCreate also makes it the support action bar.
     */
    private Toolbar toolbar;
    /**
     * Quantity already on documents for the product open in the inventory sheet. The sheet sets it
     * when it opens, and both its text watcher and the inventory +/- handlers subtract it from the
     * counted total. It always holds the value of the most recently opened inventory sheet.
     */
    Double qtyOnDocs = 0.0;

    /**
     * Key extractor used in onCreate to turn the document's rows into listIDs.
     */
    private static String getProductId(CstObjProductToDoc model) {
        return model.getProduct().getId();
    }

    /**
     * Picks the counterparty id that keys the product's getQtyOnDocs map for the inventory sheet.
     * SALE, RETURN_PURCHASE, MOVEMENT, CHANGE and any other type use getFromCntr. RETURN_SALE and
     * PURCHASE use getToCntr.
     */
    private String getDocTypeKey() {
        // With no document (kit mode) there is no counterparty to read.
        if (doc == null) {
            return "";
        }
        switch (doc.getDocType().getType()) {
            case SALE:
            case RETURN_PURCHASE:
            case MOVEMENT:
            case CHANGE:
                return doc.getFromCntr().getId();

            case RETURN_SALE:
            case PURCHASE:
                return doc.getToCntr().getId();

            default:
                return doc.getFromCntr().getId();
        }
    }

    /**
     * Handles actions raised by the fragment. The inventory action opens ActProduct in config 7,
     * preset to an INVENTORY product, under request 108. The back action returns the selection and
     * closes the screen.
     */
    @Override
    public void onFragmentAction(int id) {
        UtilsLog.logCaller();
        switch (id) {
            case R.id.ll_bsProductInventory:
                // Checked before building the intent, so a user without catalog create access only
                // sees the snackbar and nothing is launched.
                if (!UtilsStatic.isMenuAllowed("catalog=>create")) {
                    Snackbar.make(toolbar, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(ActListFrame.this, ActProduct.class);
                intent.putExtra("ARG.config", 7);
                intent.putExtra("ARG.type", new TypeProduct(Enums.Products.INVENTORY));
                ActivityCompat.startActivityForResult(ActListFrame.this,
                        intent,
                        108,
                        null);
                break;

            // Same write-back as onOptionsItemSelected and onBackPressed. The three must stay in
            // step because the caller reads the result from one fixed place per mode.
            case R.id.back:
                switch (config) {
                    case 2:
                        setResult(RESULT_OK, new Intent().putExtra("ARG.contain", hmList));
                        break;

                    // Mode 5 puts the map in the shared DATA_TRANSFER bundle instead of the
                    // intent, sets ARG.contain to true only as a flag, and sends the row order in
                    // listIDs.
                    case 5:
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", hmList);
                        setResult(RESULT_OK, new Intent().putExtra("ARG.contain", true).putStringArrayListExtra("ARG.list_ids", listIDs));
                        break;
                }

                finish();
                break;
        }
    }

    /**
     * Handles results raised by the fragment. 121 merges a list of picked products into the
     * document and closes the screen at once; 104 opens the filter screen.
     */
    @Override
    public void onFragmentResult(int id, Bundle args) {
        UtilsLog.logCaller();
        switch (id) {
            // Only mode 5 acts on 121. A null bundle or an empty or missing ARG.list leaves the
            // screen open with the selection unchanged.
            case 121:
                switch (config) {
                    case 5:
                        if (args != null) {
                            ArrayList<CstObjProduct> list = (ArrayList<CstObjProduct>) args.getSerializable("ARG.list");
                            if (list != null && !list.isEmpty()) {
                                for (CstObjProduct product : list) {
                                    // A product already present gets one more unit, so a row at
                                    // qty 2 picked again becomes 3. Change-inventory documents
                                    // skip the increment. In both cases the row is marked counted.
                                    if (hmList.containsKey(product.getId())) {
                                        CstObjProductToDoc i = (CstObjProductToDoc) hmList.get(product.getId()).getValue();
                                        if (!doc.isChangeInventory()) {
                                            i.addQty(1d);
                                        }
                                        i.setCounted(true);
                                    } else {
                                        // New rows are priced by document type the same way as
                                        // getOrCreateDoc, but they keep the quantity the
                                        // constructor gives instead of being reset to 0.
                                        CstObjProductToDoc i = new CstObjProductToDoc(product);
                                        switch (doc.getDocType().getType()) {
                                            case SALE:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                // The larger discount wins: a product discount of 5
                                                // and a document discount of 10 give 10. Equal
                                                // values take the document's.
                                                i.setDiscountPercent(i.getProduct().getDiscount() > doc.getDiscountPercent() ? i.getProduct().getDiscount() :
                                                        doc.getDiscountPercent());
                                                break;

                                            case RETURN_SALE:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                break;

                                            case PURCHASE:
                                            case RETURN_PURCHASE:
                                                i.setPrice(i.getProduct().getPurchase());
                                                break;

                                            case MOVEMENT:
                                                i.setPrice(0d);
                                                break;

                                            // Change-in documents use the purchase price.
                                            // Change-out documents take the source named by
                                            // doc.getPrice() and fall back to getPriceForDoc for
                                            // any other name.
                                            case CHANGE:
                                                if (doc.isChangeIn()) {
                                                    i.setPrice(i.getProduct().getPurchase());
                                                } else if (doc.isChangeOut()) {
                                                    switch (doc.getPrice()) {
                                                        case "purchase":
                                                            i.setPrice(i.getProduct().getPurchase());
                                                            break;
                                                        case "cost":
                                                            i.setPrice(i.getProduct().getCost());
                                                            break;
                                                        case "price":
                                                            i.setPrice(i.getProduct().getPrice());
                                                            break;
                                                        case "store":
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                        default:
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                    }
                                                } else {
                                                    // The remaining CHANGE case starts with total 0 and
                                                    // qty equal to minus the stock on the source
                                                    // counterparty. With stock 7, qty starts at -7, so
                                                    // qty tracks total minus stock. Its unknown price
                                                    // source gives 0.
                                                    i.setTotal(0d);
                                                    i.setQty(-i.getProduct().getStockFor(doc.getFromCntr().getId()));
                                                    switch (doc.getPrice()) {
                                                        case "purchase":
                                                            i.setPrice(i.getProduct().getPurchase());
                                                            break;
                                                        case "cost":
                                                            i.setPrice(i.getProduct().getCost());
                                                            break;
                                                        case "price":
                                                            i.setPrice(i.getProduct().getPrice());
                                                            break;
                                                        case "store":
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                        default:
                                                            i.setPrice(0d);
                                                            break;
                                                    }
                                                    i.setCounted(false);
                                                }
                                                break;

                                            default:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                break;
                                        }
                                        // Adding to hmList and listIDs together keeps both in
                                        // step; the key was absent here, so the id cannot be
                                        // duplicated.
                                        hmList.put(i.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, i));
                                        listIDs.add(i.getProduct().getId());
                                    }
                                }

                                // Same write-back as the back paths, done here so the picked
                                // products return to the caller without another tap.
                                LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", hmList);
                                setResult(RESULT_OK, new Intent().putExtra("ARG.contain", true).putStringArrayListExtra("ARG.list_ids", listIDs));
                                finish();
                            }
                        }
                        break;
                }
                break;

            // args is passed whole as extras to ActFilter, and the chosen filters come back in
            // onActivityResult under request 102.
            case 104:
                //Запрос на открытие фильтра
                ActivityCompat.startActivityForResult(ActListFrame.this,
                        new Intent(ActListFrame.this, ActFilter.class).putExtras(args),
                        102,
                        null);
                break;
        }
    }

    /**
     * Replaces the frame's content with a FrgListProduct set up for the mode. Each variant gets a
     * copy of hmList's keys, so later selection changes reach the fragment only through
     * selectProduct, deselectProduct, addSelection and removeSelection. Mode 2 also passes the
     * kit's product.
     */
    private void showProductList() {
        switch (config) {
            case 2:
                Bundle b = new Bundle();
                b.putSerializable("ARG.contain", new HashSet<>(hmList.keySet()));
                b.putSerializable("ARG.visible_types", visibleTypes);
                b.putSerializable("ARG.document", doc);
                b.putSerializable("ARG.product", kit);
                b.putBoolean("ARG.hide_fab", true); //не показываем фаб в любом случае
                b.putBoolean("ARG.hide_back", false); //показываем стандартную стрелку
                b.putString("com.mellelor.fragment.FrgListProduct.KEY_ADAPTER", "com.mellelor.fragment.FrgListProduct.ADAPTER_ADD");

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, FrgListProduct.newInstance(b))
                        .commitAllowingStateLoss();
                break;

            case 5:
                Bundle bundle = new Bundle();
                bundle.putSerializable("ARG.contain", new HashSet<>(hmList.keySet()));
                bundle.putSerializable("ARG.visible_types", visibleTypes);
                bundle.putSerializable("ARG.document", doc);
                // The add button stays visible only for purchase and change-in documents.
                bundle.putBoolean("ARG.hide_fab", !doc.isPurchase() && !doc.isChangeIn());
                bundle.putBoolean("ARG.hide_back", false); //показываем стандартную стрелку
                bundle.putString("com.mellelor.fragment.FrgListProduct.KEY_ADAPTER", "com.mellelor.fragment.FrgListProduct.ADAPTER_ADD");

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, FrgListProduct.newInstance(bundle))
                        .commitAllowingStateLoss();
                break;

            // Any other mode uses the document factory with the same ids, visible types and
            // document.
            default:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, FrgListProduct.newInstanceForDocument(new HashSet<>(hmList.keySet()), visibleTypes, doc))
                        .commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Sets up the views and toolbar, then loads the selection for the mode. Bridge then restores
     * saved state, visibleTypes is rebuilt and the list is shown. visibleTypes reads doc, so it
     * has to come after both the loading and the restore.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_base_frame_progress);
        UtilsLog.logCaller();

        contentView = findViewById(R.id.frame);
        progressView = findViewById(R.id.progress);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The launching intent must carry extras. A missing ARG.config falls back to kit mode 2.
        config = getIntent().getExtras().getInt("ARG.config", 2);

        switch (config) {
            case 2:
                // In mode 2 the caller leaves the kit selection under ARG.contain in the shared
                // transfer bundle, and the kit's product arrives in the intent.
                hmList = (HashMap) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                kit = (CstObjProduct) getIntent().getExtras().getSerializable("ARG.product");
                break;

            case 5:
                // In mode 5 the same transfer key holds the document itself; on exit it is
                // overwritten with hmList.
                doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                // listIDs follows the order of doc.getProducts(), and hmList is built from the
                // same rows, so both start with the same ids.
                listIDs = new ArrayList<>(Stream.of(doc.getProducts())
                        .map(ActListFrame::getProductId)
                        .toList());

                hmList = new HashMap<>();

                for (CstObjProductToDoc c : (ArrayList<CstObjProductToDoc>) doc.getProducts()) {
                    hmList.put(c.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, c));
                }
                break;
        }

        // Runs after the mode-specific loading, so saved @State fields, when there are any, take
        // precedence over what was just loaded.
        Bridge.restoreInstanceState(this, savedInstanceState);

        // здесь указываются типы по умолчанию.
        visibleTypes.clear();
        // GROUP and INVENTORY are always listed, so the user can browse groups and pick stock
        // items in every mode.
        visibleTypes.add(Enums.Products.GROUP);
        visibleTypes.add(Enums.Products.INVENTORY);

        // Only SALE, RETURN_SALE and COST_PRICE documents also list services and sets. Without a
        // document (kit mode) they are always listed.
        if (doc != null) {
            switch (doc.getDocType().getType()) {
                case SALE:
                case RETURN_SALE:
                case COST_PRICE:
                    visibleTypes.add(Enums.Products.SERVICE);
                    visibleTypes.add(Enums.Products.SET);
                    break;

                default:
                    break;
            }
        } else {
            visibleTypes.add(Enums.Products.SERVICE);
            visibleTypes.add(Enums.Products.SET);
        }

        // Runs last so the fragment receives the final selection keys, visible types and document.
        showProductList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bridge.clear(this);
    }

    /**
     * Only request 102 does anything: its filter list goes to every attached fragment that
     * implements IntrFilters. Other request codes, including 101, 103 and 108, change nothing
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                break;

            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList list = (ArrayList) data.getSerializableExtra("com.mellelor.activity.ActFilter.KEY_FILTERS");
                    UtilsLog.logDebug(TAG, "filters " + list.size());
                    for (Fragment frg : getSupportFragmentManager().getFragments()) {
                        UtilsLog.logDebug(TAG, "frg " + frg);
                        if (frg instanceof IntrFilters)
                            ((IntrFilters) frg).applyFilters(list);
                    }
                }
                break;
        }
    }

    /**
     * The toolbar home arrow returns the selection exactly as onBackPressed does and always
     * consumes the event. Unlike back, it does not first walk up the group path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (config) {
                    case 2:
                        setResult(RESULT_OK, new Intent().putExtra("ARG.contain", hmList));
                        break;

                    case 5:
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", hmList);
                        setResult(RESULT_OK, new Intent().putExtra("ARG.contain", true).putStringArrayListExtra("ARG.list_ids", listIDs));
                        break;
                }

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back first walks up the fragment's group path. Only at the root, where the group id is empty
     * or "0", does it return the selection and finish. Inside a nested group, back opens the
     * parent group and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (frg != null && frg instanceof FrgListProduct) {
            FrgListProduct f = (FrgListProduct) frg;
            if (!f.getGroupId().isEmpty() && !f.getGroupId().equals("0")) {
                f.navigateUp();
                return;
            }
        }

        switch (config) {
            case 2:
                setResult(RESULT_OK, new Intent().putExtra("ARG.contain", hmList));
                break;

            case 5:
                LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", hmList);
                setResult(RESULT_OK, new Intent().putExtra("ARG.contain", true).putStringArrayListExtra("ARG.list_ids", listIDs));
                break;
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens a bottom sheet for editing a product row of the document.
     *
     * @param layoutId Id of the operation that selects the sheet layout
     * @param model    Data model for this operation
     */
    private void showOperationSheet(int layoutId, CstObjProductToDoc model) {
        final BottomSheetDialog dialog = new BottomSheetDialog(ActListFrame.this, R.style.BSDialogStyle);//Build the dialog and set up the button click handlers
        // All sheets share one OK handler that gets the row and the dialog, so the keep-or-remove
        // decision lives only in onSheetOkClicked.
        View.OnClickListener onClickListener = view -> onSheetOkClicked(model, dialog, view);
        View sheetView = null;
        // Each branch inflates its own layout and wires its own fields. Any other layoutId leaves
        // sheetView null, so no dialog is shown.
        switch (layoutId) {
            // Sheet for sale rows: quantity and price in the chosen pack, sum, discount, a price
            // lock and an over-stock warning.
            case R.id.ll_bs_operation_max:
                sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_max, null, false);
                sheetView.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);

                ((TextView) sheetView.findViewById(R.id.tv_name)).setText(model.getProduct().getName()); // Product's name

                final TextInputLayout sheetQtyLayout = sheetView.findViewById(R.id.til_qty);
                if (sheetQtyLayout != null) {
                    boolean isNotFound = !model.getProduct().isService();
                    // Services never get the warning, and neither do sets whose total is negative.
                    // For example, qty 5 against a total of 3 warns for a plain product but not
                    // for a service.
                    isNotFound = model.getProduct().isSet() && model.getTotal() < 0 ? false : isNotFound;
                    sheetQtyLayout.setError(model.getQty() > model.getTotal() && model.getQty() > 0 && isNotFound ? getString(R.string.msg_qty_upper_stock) : null);
                }

                final AppCompatEditText sheetQty = (AppCompatEditText) sheetView.findViewById(R.id.et_qty);
                // Sets and other products take different input filters. The same split repeats in
                // every sheet.
                switch (model.getProduct().getProductType().getType()) {
                    case SET:
                        sheetQty.setFilters(new InputFilter[]{new LibNumberInputFilter()});
                        break;

                    default:
                        sheetQty.setFilters(new InputFilter[]{new LibQtyInputFilter()});
                        break;
                }

                final AppCompatEditText sheetPrice = (AppCompatEditText) sheetView.findViewById(R.id.et_price);
                // Price stays editable if the user has document_edit_price access or the product
                // allows price edits. It is disabled only when both are missing.
                if (!UtilsStatic.isMenuAllowed("document_edit_price") && !model.getProduct().isPriceEditable()) {
                    sheetPrice.setEnabled(false);
                }

                sheetPrice.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                // Shows the price per base unit at first; the pack spinner and the +/- handlers
                // then rewrite it per pack.
                sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice(), 2));

                TextView sheetTotal = (TextView) sheetView.findViewById(R.id.tv_total);
                sheetTotal.setText(getString(R.string.hint_sum) + ": "
                        + UtilsConverter.formatCurrencyDigits(model.getSum(), 2));

                TextView sheetDiscount = (TextView) sheetView.findViewById(R.id.tv_discount);
                sheetDiscount.setText(getString(R.string.dtl_discount_edit) + ": "
                        + UtilsConverter.formatCurrencyDigits(model.getDiscountSum(), 2)
                        + " (" + UtilsConverter.formatPercent(model.getDiscountPercent() / 100, 2) + ")");

                // Plus and minus step by one whole pack in base units and rewrite both fields in
                // pack units.
                sheetView.findViewById(R.id.iv_qty_plus).setOnClickListener(v -> {
                    increaseQtyMaxOp(model, sheetQty, sheetPrice, v);
                });

                ImageView sheetDecrementQty = (ImageView) sheetView.findViewById(R.id.iv_qty_minus);
                sheetDecrementQty.setOnClickListener(v -> {
                    decreaseQtyMaxOp(model, sheetQty, sheetPrice, v);
                });

                // Get and render pack list.
                final Spinner sheetPackSpinner = sheetView.findViewById(R.id.sp_pack);
                // Refreshes the row's packs from the product map returned by
                // UtilsNetwork.getProductsLogged, keyed by product id. A product missing from that
                // map keeps the packs it already has.
                CstObjProduct currentProduct = UtilsNetwork.getProductsLogged(false).get(model.getProduct().getId());
                if (currentProduct != null) {
                    model.getProduct().setPacks(currentProduct.getPacks());
                }

                // With no packs the spinner row is hidden, and packQty stays whatever the row
                // already holds.
                if (model.getProduct().getPacks().isEmpty()) {
                    sheetView.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    // Index 0 is the base unit, followed by the pack names. Spinner positions are
                    // mapped back through this list, so the adapter's labels must keep the same
                    // order.
                    final ArrayList<String> packs = new ArrayList<>();
                    packs.add(model.getProduct().getUnit());
                    packs.addAll(model.getProduct().getPacks().keySet());
                    sheetPackSpinner.setAdapter(new AdapterSimpleSpinnerDropDown(ActListFrame.this,
                            AdapterSimpleSpinnerDropDown.buildLabels(model.getProduct().getUnit(), model.getProduct().getPacks())));

                    // A pack name not in the list is reset to the base unit at position 0.
                    if (packs.contains(model.getPackName())) {
                        sheetPackSpinner.setSelection(packs.indexOf(model.getPackName()));
                    } else {
                        model.setPackName(packs.get(0));
                        sheetPackSpinner.setSelection(0);
                    }

                    // Pack selected action
                    sheetPackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                            model.setPackName(packs.get(position));
                            // A name with no entry in getPacks() yields null, and packQty then
                            // falls back to 1.
                            model.setPackQty(model.getProduct().getPacks().get(packs.get((position))));

                            if (model.getPackQty() == null) {
                                model.setPackQty(1 / 1.0D);
                            }

                            UtilsLog.logVerbose(TAG, "Count is -> " + model.getPackQty());

                            // Quantities are stored in base units and shown per pack. With packQty
                            // 6, a qty of 12 shows as 2, and a base price of 10 shows as 60.00.
                            sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
                            sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView adapterView) {
                        }
                    });
                }

                // Add listener
                sheetQty.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Runs once when the sheet opens, because the field is filled after this
                    // watcher is attached, and again on every edit. Sum, discount, minus tint and
                    // warning are therefore always drawn from the current model.
                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
                        String newValue = sheetQty.getText().toString().trim();
                        // The typed pack count is converted back to base units, parsed with a
                        // fallback of 0.0: 3 packs of 6 store qty 18. The model is written as the
                        // user types, not on OK.
                        model.setQty(UtilsStatic.parseDouble(newValue, 0.0D) * model.getPackQty());

                        if (sheetTotal != null) {
                            sheetTotal.setText(getString(R.string.hint_sum) + ": "
                                    + com.mellelor.utils.UtilsConverter.formatCurrencyDigits(model.getSum(), 2));
                        }

                        if (sheetDiscount != null) {
                            sheetDiscount.setText(getString(R.string.dtl_discount_edit) + ": "
                                    + UtilsConverter.formatCurrencyDigits(model.getDiscountSum(), 2)
                                    + " (" + UtilsConverter.formatPercent(model.getDiscountPercent() / 100, 2) + ")");
                        }

                        // The minus button is tinted active only while qty is above 0.
                        sheetDecrementQty.setColorFilter(model.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (sheetQtyLayout != null) {
                            boolean isNotFound = !model.getProduct().isService();
                            isNotFound = model.getProduct().isSet() && model.getTotal() < 0 ? false : isNotFound;
                            sheetQtyLayout.setError(model.getQty() > model.getTotal() && model.getQty() > 0 && isNotFound ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }
                });

                sheetPrice.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged ALL");
                        String newValue = sheetPrice.getText().toString().trim();

                        // An empty price field leaves the stored price unchanged, while an empty
                        // quantity field sets qty to 0.
                        if (!TextUtils.isEmpty(newValue)) {
                            // The entered price is per pack and stored per base unit: 60 with
                            // packQty 6 stores 10.
                            model.setPrice(UtilsStatic.parseDouble(newValue, 0.0D)
                                    / model.getPackQty());
                        }

                        if (sheetTotal != null) {
                            sheetTotal.setText(getString(R.string.hint_sum) + ": "
                                    + UtilsConverter.formatCurrencyDigits(model.getSum(), 2));
                        }

                        if (sheetDiscount != null) {
                            sheetDiscount.setText(getString(R.string.dtl_discount_edit) + ": "
                                    + UtilsConverter.formatCurrencyDigits(model.getDiscountSum(), 2)
                                    + " (" + UtilsConverter.formatPercent(model.getDiscountPercent() / 100, 2) + ")");
                        }
                    }
                });

                // Append values to fields;
                sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
                sheetQty.selectAll();
                break;

            // Sheet for change-inventory rows. The user enters the counted total, and qty becomes
            // the difference from what is already on documents.
            case R.id.ll_bs_operation_inventory:
                sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_inventory, null, false);

                sheetView.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
                ((TextView) sheetView.findViewById(R.id.tv_name)).setText(model.getProduct().getName());

                final AppCompatEditText invSheetQty = (AppCompatEditText) sheetView.findViewById(R.id.et_qty);

                switch (model.getProduct().getProductType().getType()) {
                    case SET:
                        invSheetQty.setFilters(new InputFilter[]{new LibNumberInputFilter()});
                        break;

                    default:
                        invSheetQty.setFilters(new InputFilter[]{new LibQtyInputFilter()});
                        break;
                }

                TextView invSheetFromStorage = (TextView) sheetView.findViewById(R.id.tv_to_doc);
                TextView invSheetDelta = (TextView) sheetView.findViewById(R.id.tv_delta);
                // Plus and minus change the counted total by one base unit; packs play no part in
                // this sheet.
                sheetView.findViewById(R.id.iv_qty_plus).setOnClickListener(view -> {
                    increaseInventoryQty(model, invSheetQty, view);
                });

                ImageView invSheetMinusQty = (ImageView) sheetView.findViewById(R.id.iv_qty_minus);
                invSheetMinusQty.setOnClickListener(view -> {
                    decreaseInventoryQty(model, invSheetQty, view);
                });

                // Resets qtyOnDocs for this sheet, then reads the product's quantity on documents
                // for the counterparty chosen by getDocTypeKey. A missing key leaves it at 0.
                String docType = getDocTypeKey();
                qtyOnDocs = 0.0D;
                if (model.getProduct().getQtyOnDocs().containsKey(docType)) {
                    qtyOnDocs = model.getProduct().getQtyOnDocs().get(docType);
                }

                if (invSheetFromStorage != null) {
                    invSheetFromStorage.setText(getString(R.string.lbl_on_documents) + ": "
                            + UtilsConverter.formatNumberWithUnit(qtyOnDocs, 3, model.getPackName()));
                }

                // Add listener
                invSheetQty.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
                        String newValue = invSheetQty.getText().toString();
                        Double total = UtilsStatic.parseDouble(newValue, 0.0D);
                        model.setTotal(total);
                        // With 5 already on documents, typing 8 gives total 8 and qty 3, while
                        // typing 2 gives qty -3.
                        model.setQty(total - qtyOnDocs);

                        if (invSheetDelta != null) {
                            invSheetDelta.setText(getString(R.string.lbl_on_delta) + ": "
                                    + UtilsConverter.formatNumberWithUnit(model.getQty(), 3, model.getPackName()));
                        }

                        // The tint follows the counted total here, not qty, because qty may be
                        // negative.
                        invSheetMinusQty.setColorFilter(total > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                    }
                });

                // Append values to fields;
                invSheetQty.setText(UtilsConverter.formatTrimmed(model.getTotal()));
                invSheetQty.selectAll();
                break;

            // General sheet for non-sale, non-movement rows. It has the same pack handling as the
            // sale sheet, but no discount line and no price lock, and its warning ignores the
            // product type.
            case R.id.ll_bs_operation_tipical:
                sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_tipical, null, false);
                sheetView.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
                ((TextView) sheetView.findViewById(R.id.tv_name)).setText(model.getProduct().getName()); // Product's name

                UtilsLog.logVerbose("TTT", "product " + model.getProduct().getName() + " -> " + model.getTotal());
                final TextInputLayout til = (TextInputLayout) sheetView.findViewById(R.id.til_qty);
                if (til != null) {
                    // The cap is the row's total. Rows from incoming documents get
                    // Double.MAX_VALUE as total, so the warning never appears for them.
                    til.setError(model.getQty() > model.getTotal() && model.getQty() > 0
                            ? getString(R.string.msg_qty_upper_stock)
                            : null);
                }

                final AppCompatEditText typicalSheetQty = (AppCompatEditText) sheetView.findViewById(R.id.et_qty);
                switch (model.getProduct().getProductType().getType()) {
                    case SET:
                        typicalSheetQty.setFilters(new InputFilter[]{new LibNumberInputFilter()});
                        break;

                    default:
                        typicalSheetQty.setFilters(new InputFilter[]{new LibQtyInputFilter()});
                        break;
                }

                final AppCompatEditText typicalSheetPrice = (AppCompatEditText) sheetView.findViewById(R.id.et_price);
                typicalSheetPrice.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                typicalSheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice(), 2));

                TextView sheetTypicalTotal = (TextView) sheetView.findViewById(R.id.tv_total);
                sheetTypicalTotal.setText(getString(R.string.hint_sum) + ": "
                        + UtilsConverter.formatCurrencyDigits(model.getSum(), 2));

                sheetView.findViewById(R.id.iv_qty_plus).setOnClickListener(v -> {
                    increaseQtyTypicalOp(model, typicalSheetQty, typicalSheetPrice, v);
                });

                ImageView sheetTypicalDecrementQty = (ImageView) sheetView.findViewById(R.id.iv_qty_minus);
                sheetTypicalDecrementQty.setOnClickListener(v -> {
                    decreaseQtyTypicalOp(model, typicalSheetQty, typicalSheetPrice, v);
                });

                // Get and render pack list.
                final Spinner typicalSheetPackSpinner = sheetView.findViewById(R.id.sp_pack);
                // Same pack refresh as the sale sheet, so a product missing from the map keeps its
                // own packs.
                CstObjProduct product = UtilsNetwork.getProductsLogged(false).get(model.getProduct().getId());
                if (product != null) {
                    model.getProduct().setPacks(product.getPacks());
                }

                if (model.getProduct().getPacks().isEmpty()) {
                    sheetView.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    final ArrayList<String> typicalPacks = new ArrayList<>();
                    typicalPacks.add(model.getProduct().getUnit());
                    typicalPacks.addAll(model.getProduct().getPacks().keySet());
                    typicalSheetPackSpinner.setAdapter(new AdapterSimpleSpinnerDropDown(ActListFrame.this,
                            AdapterSimpleSpinnerDropDown.buildLabels(model.getProduct().getUnit(), model.getProduct().getPacks())));

                    if (typicalPacks.contains(model.getPackName())) {
                        typicalSheetPackSpinner.setSelection(typicalPacks.indexOf(model.getPackName()));
                    } else {
                        model.setPackName(typicalPacks.get(0));
                        typicalSheetPackSpinner.setSelection(0);
                    }

                    // Pack selected action
                    typicalSheetPackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                            model.setPackName(typicalPacks.get(position));
                            // Same fallback as the sale sheet: a pack with no entry counts as one
                            // base unit.
                            model.setPackQty(model.getProduct().getPacks().get(typicalPacks.get((position))));
                            if (model.getPackQty() == null) {
                                model.setPackQty(1 / 1.0D);
                            }

                            UtilsLog.logVerbose(TAG, "Count is -> " + model.getPackQty());

                            typicalSheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
                            typicalSheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView adapterView) {
                        }
                    });
                }

                // Add listener for QTY field
                typicalSheetQty.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Runs once on open, because the field is filled after attaching, and again on
                    // each edit. It converts the pack count to base units, e.g. 2 packs of 6 store
                    // qty 12.
                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
                        String newValue = typicalSheetQty.getText().toString().trim();
                        model.setQty(UtilsStatic.parseDouble(newValue, 0.0D) * model.getPackQty());

                        if (sheetTypicalTotal != null) {
                            sheetTypicalTotal.setText(getString(R.string.hint_sum) + ": "
                                    + com.mellelor.utils.UtilsConverter.formatCurrencyDigits(model.getSum(), 2));
                        }

                        sheetTypicalDecrementQty.setColorFilter(model.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (til != null) {
                            til.setError(model.getQty() > model.getTotal() && model.getQty() > 0
                                    ? getString(R.string.msg_qty_upper_stock)
                                    : null);
                        }
                    }
                });

                // Add listener for PRICE field
                typicalSheetPrice.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged ALL");
                        String newValue = typicalSheetPrice.getText().toString().trim();

                        // An empty field keeps the stored price, and a typed per-pack price is
                        // divided down to base units.
                        if (!TextUtils.isEmpty(newValue)) {
                            model.setPrice(UtilsStatic.parseDouble(newValue, 0.0D)
                                    / model.getPackQty());
                        }

                        if (sheetTypicalTotal != null) {
                            sheetTypicalTotal.setText(getString(R.string.hint_sum) + ": "
                                    + UtilsConverter.formatCurrencyDigits(model.getSum(), 2));
                        }
                    }
                });

                // Append values to fields;
                typicalSheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
                typicalSheetQty.selectAll();
                break;

            // Sheet for movement rows: quantity only, in base units with no pack conversion. The
            // price stays as it was set when the row was created.
            case R.id.ll_bs_operation_movement:
                sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_movement, null, false);

                sheetView.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
                ((TextView) sheetView.findViewById(R.id.tv_name)).setText(model.getProduct().getName());

                final TextInputLayout layoutQty = sheetView.findViewById(R.id.til_qty);
                final AppCompatEditText sheetQtyMovement = (AppCompatEditText) sheetView.findViewById(R.id.et_qty);
                switch (model.getProduct().getProductType().getType()) {
                    case SET:
                        sheetQtyMovement.setFilters(new InputFilter[]{new LibNumberInputFilter()});
                        break;

                    default:
                        sheetQtyMovement.setFilters(new InputFilter[]{new LibQtyInputFilter()});
                        break;
                }

                sheetView.findViewById(R.id.iv_qty_plus).setOnClickListener(view -> {
                    increaseMovementQty(model, sheetQtyMovement, view);
                });

                ImageView movementSheetMinusQty = (ImageView) sheetView.findViewById(R.id.iv_qty_minus);
                movementSheetMinusQty.setOnClickListener(view -> {
                    decreaseMovementQty(model, sheetQtyMovement, view);
                });

                // Add listener
                sheetQtyMovement.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable editable) {
                        UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
                        String newValue = sheetQtyMovement.getText().toString().trim();
                        model.setQty(UtilsStatic.parseDouble(newValue, 0.0D));

                        movementSheetMinusQty.setColorFilter(model.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) : ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (layoutQty != null) {
                            // Warns when qty exceeds the row's total, which a new movement row
                            // takes from getCostForDoc.
                            boolean report2 = model.getQty() > model.getTotal() && model.getQty() > 0;
                            layoutQty.setError(report2 ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }
                });

                // Append values to fields;
                sheetQtyMovement.setText(UtilsConverter.formatTrimmed(model.getQty()));
                sheetQtyMovement.selectAll();
                break;
        }

        if (sheetView != null) {
            dialog.setContentView(sheetView);
            // The peek height is the full display height, so the sheet opens fully expanded.
            // Because it is hideable it can be dragged away without OK, and values already typed
            // remain in the model.
            BottomSheetBehavior.from((View) sheetView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            dialog.setOnShowListener(dialogInterface -> {
                adjustSheetWindow(dialog, dialogInterface);
            });

            // The design_bottom_sheet container is made transparent so only the inflated layout's
            // own background shows.
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * Applies the edited row to the selection when OK is pressed and closes the dialog.
     *
     * @param model  Edited row of the document.
     * @param dialog Dialog the row is edited in.
     * @param view   Clicked view.
     */
    private void onSheetOkClicked(CstObjProductToDoc model, BottomSheetDialog dialog, View view) {
        // A null view counts as a non-OK click and only dismisses the dialog.
        int id = view != null ? view.getId() : 0;
        switch (id) {
            case R.id.btn_ok:
                // A zero quantity removes the row and deselects it in the list. Change-inventory
                // documents keep the row even at zero difference. This path is reached only in
                // mode 5, so doc is set.
                if (model.getQty() == 0.0D && !doc.isChangeInventory()) {
                    hmList.remove(model.getProduct().getId());
                    listIDs.remove(model.getProduct().getId());
                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).deselectProduct(model.getProduct().getId());
                    }
                } else {
                    // listIDs gets the id only for a new row, so a re-edited row keeps its place
                    // in the order.
                    if (!hmList.containsKey(model.getProduct().getId())) {
                        listIDs.add(model.getProduct().getId());
                    }
                    // The model is wrapped in a fresh TypeSelect even when already present, which
                    // is also how rows created just for the sheet become part of the selection.
                    hmList.put(model.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, model));
                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).selectProduct(model.getProduct().getId());
                    }
                }
            // The OK branch has no break and falls through, so the dialog closes after the row is
            // applied.
            default:
                dialog.dismiss();
        }
    }

    /**
     * Method to adjust window bounds on occurrence of bottom sheet displaying on the screen.
     */
    private static void adjustSheetWindow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        // On tablets the window wraps its content in width and fills the height; other devices
        // keep the dialog's default size.
        if (App.isTablet()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Adds one pack in base units and redraws both fields per pack. With packQty 6, qty 12 becomes
     * 18 and the field shows 3.
     */
    private static void increaseQtyMaxOp(CstObjProductToDoc model, AppCompatEditText sheetQty, AppCompatEditText sheetPrice, View view) {
        model.setQty(model.getQty() + model.getPackQty());
        sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
        sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
    }

    /**
     * Clamps at 0: qty 4 with packQty 6 becomes 0, not -2.
     */
    private static void decreaseQtyMaxOp(CstObjProductToDoc model, AppCompatEditText sheetQty, AppCompatEditText sheetPrice, View view) {
        model.setQty((model.getQty() - model.getPackQty()) > 0 ? (model.getQty() - model.getPackQty()) : 0);
        sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
        sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
    }

    /**
     * Same pack step as the sale sheet, used by the general sheet.
     */
    private static void increaseQtyTypicalOp(CstObjProductToDoc model, AppCompatEditText sheetQty, AppCompatEditText sheetPrice, View view) {
        model.setQty(model.getQty() + model.getPackQty());
        sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
        sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
    }

    /**
     * Same clamp at 0 as the sale sheet.
     */
    private static void decreaseQtyTypicalOp(CstObjProductToDoc model, AppCompatEditText sheetQty, AppCompatEditText sheetPrice, View view) {
        model.setQty((model.getQty() - model.getPackQty()) > 0 ? (model.getQty() - model.getPackQty()) : 0);
        sheetQty.setText(UtilsConverter.formatTrimmed(model.getQty() / model.getPackQty()));
        sheetPrice.setText(UtilsConverter.formatFixedBoxed(model.getPrice() * model.getPackQty(), 2));
    }

    /**
     * Adds one to the counted total and recomputes qty from qtyOnDocs, so it relies on the
     * inventory sheet having set that field. Setting the text then runs the watcher, which derives
     * the same values again from the text.
     */
    private void increaseInventoryQty(CstObjProductToDoc model, AppCompatEditText inventoryQty, View view) {
        model.setTotal(model.getTotal() + 1);
        model.setQty(model.getTotal() - qtyOnDocs);
        inventoryQty.setText(UtilsConverter.formatTrimmed(model.getTotal()));
    }

    /**
     * A total of 0.5 drops to 0, not -0.5. Qty can still go negative when qtyOnDocs is above the
     * total.
     */
    private void decreaseInventoryQty(CstObjProductToDoc model, AppCompatEditText inventoryQty, View view) {
        model.setTotal(((model.getTotal() - 1) > 0) ? (model.getTotal() - 1) : 0);
        model.setQty(model.getTotal() - qtyOnDocs);
        inventoryQty.setText(UtilsConverter.formatTrimmed(model.getTotal()));
    }

    /**
     * Movement rows step by one base unit, and setting the text refreshes the tint and warning
     * through the watcher.
     */
    private static void increaseMovementQty(CstObjProductToDoc model, AppCompatEditText movementQty, View view) {
        model.setQty(model.getQty() + 1);
        movementQty.setText(UtilsConverter.formatTrimmed(model.getQty()));
    }

    /**
     * Clamps at 0: a qty of 0.5 drops to 0.
     */
    private static void decreaseMovementQty(CstObjProductToDoc model, AppCompatEditText movementQty, View view) {
        model.setQty(((model.getQty() - 1) > 0) ? (model.getQty() - 1) : 0);
        movementQty.setText(UtilsConverter.formatTrimmed(model.getQty()));
    }

    /**
     * Returns the row stored in hmList for the product, or a new priced row that is not stored
     * yet; callers put it into hmList themselves. It needs doc, so it is used only in mode 5.
     */
    public CstObjProductToDoc getOrCreateDoc(CstObjProduct model) {
        CstObjProductToDoc i = null;
        if (hmList.containsKey(model.getId())) {
            i = (CstObjProductToDoc) hmList.get(model.getId()).getValue();
        } else {
            // New rows start at qty 0 before pricing, so a caller's +1 gives 1; the
            // change-inventory branch below overrides this.
            i = new CstObjProductToDoc(model);
            i.setQty(0d);
            switch (doc.getDocType().getType()) {
                case SALE:
                    i.setPrice(i.getProduct().getPriceForDoc(doc));
                    i.setDiscountPercent(i.getProduct().getDiscount() > doc.getDiscountPercent() ? i.getProduct().getDiscount() :
                            doc.getDiscountPercent());
                    break;

                case RETURN_SALE:
                    i.setPrice(i.getProduct().getPriceForDoc(doc));
                    break;

                case PURCHASE:
                case RETURN_PURCHASE:
                    i.setPrice(i.getProduct().getPurchase());
                    break;

                case MOVEMENT:
                    i.setPrice(0d);
                    break;

                case CHANGE:
                    if (doc.isChangeIn()) {
                        i.setPrice(i.getProduct().getPurchase());
                    } else if (doc.isChangeOut()) {
                        switch (doc.getPrice()) {
                            case "purchase":
                                i.setPrice(i.getProduct().getPurchase());
                                break;
                            case "cost":
                                i.setPrice(i.getProduct().getCost());
                                break;
                            case "price":
                                i.setPrice(i.getProduct().getPrice());
                                break;
                            case "store":
                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                break;
                            default:
                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                break;
                        }
                    } else {
                        // Starts with total 0 and qty minus the stock on the source counterparty,
                        // e.g. stock 7 gives qty -7. Each +1 from onTypeSelected then raises both,
                        // giving total 1 and qty -6.
                        i.setTotal(0d);
                        i.setQty(-i.getProduct().getStockFor(doc.getFromCntr().getId()));
                        switch (doc.getPrice()) {
                            case "purchase":
                                i.setPrice(i.getProduct().getPurchase());
                                break;
                            case "cost":
                                i.setPrice(i.getProduct().getCost());
                                break;
                            case "price":
                                i.setPrice(i.getProduct().getPrice());
                                break;
                            case "store":
                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                break;
                            default:
                                i.setPrice(0d);
                                break;
                        }
                    }
                    break;

                default:
                    i.setPrice(i.getProduct().getPriceForDoc(doc));
                    break;
            }
        }
        return i;
    }

    /**
     * Opens a dialog by id after writing dialog_id into the bundle; a null args is replaced by an
     * empty bundle.
     */
    @Override
    public void onDialogAction(int id, final Bundle args) {
        Bundle bundle = args == null ? new Bundle() : args;
        bundle.putInt("dialog_id", id);
        // The id doubles as the fragment tag, so a second request while that dialog is still
        // attached is ignored.
        final String tag = String.valueOf(id);

        switch (id) {
            case R.id.dlg_edit_qty:
                DialogFragment dialog = ProductQtyToKitDialog.newInstance(bundle);
                final FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag(tag) == null) {
                    dialog.show(fm, tag);
                }
                break;

            // Any other id throws, so callers may pass only ids handled here.
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + id
                        + ") не был обработан в switch.");
        }
    }

    /**
     * Returns the kit row stored for the product, or a fresh one at qty 0. The fresh row is built
     * first even when the stored one is returned.
     */
    public CstObjProductToKit getOrCreateKit(CstObjProduct model) {
        CstObjProductToKit i = new CstObjProductToKit(model);
        i.setQty(0d);
        i = hmList.containsKey(model.getId()) ? (CstObjProductToKit) hmList.get(model.getId()).getValue() : i;
        return i;
    }

    /**
     * Applies the kit row returned by the quantity dialog: a nonzero quantity stores and selects
     * it, and zero removes and deselects it. Kit rows are not tracked in listIDs.
     */
    @Override
    public void onDialogResult(int id, int result, Bundle args) {
        Bundle bundle = args == null ? new Bundle() : args;
        switch (id) {
            case R.id.dlg_edit_qty:
                if (result == RESULT_OK) {
                    CstObjProductToKit i = null;
                    // A failed cast is only logged and treated like a missing row, as are a
                    // cancelled dialog and an absent ARG.product.
                    try {
                        i = (CstObjProductToKit) bundle.getSerializable("ARG.product");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (i != null) {
                        if (i.getQty() != 0d) {
                            hmList.put(i.getId(), new TypeSelect(Enums.Selects.PRODUCT_KIT, i));
                            if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).selectProduct(i.getId());
                            }
                        } else {
                            hmList.remove(i.getId());
                            if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).deselectProduct(i.getId());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Dispatches item taps from the fragment. 125 and 122 add one unit, 116 opens the read-only
     * detail screen, and 105 opens a group or an editor.
     */
    @Override
    public void onTypeSelected(int id, TypeSelect item) {
        UtilsLog.logDebug(TAG, item + " " + (item != null ? item.getValue() : null));
        switch (id) {
            // Adds one unit and reports it with selectProduct or deselectProduct. The 122 branch
            // does the same with addSelection and removeSelection, and also accepts PRODUCT_DOC
            // items.
            case 125:
                switch (config) {
                    case 2:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProductToKit i = getOrCreateKit((CstObjProduct) item.getValue());
                            if (i != null) {
                                // A fresh row at qty 0 becomes 1 and is stored; removal happens
                                // only when the stored quantity was -1.
                                i.addQty(1d);
                                if (i.getQty() != 0d) {
                                    hmList.put(i.getId(), new TypeSelect(Enums.Selects.PRODUCT_KIT, i));
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).selectProduct(i.getId());
                                    }
                                } else {
                                    hmList.remove(i.getId());
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).deselectProduct(i.getId());
                                    }
                                }
                            }
                        }
                        break;

                    case 5:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProductToDoc i = getOrCreateDoc((CstObjProduct) item.getValue());
                            if (i != null) {
                                i.addQty(1d);
                                // In change-inventory documents the counted total rises together
                                // with qty, and the row is kept even at qty 0.
                                if (doc.isChangeInventory()) {
                                    i.addTotal(1d);
                                }
                                if (i.getQty() == 0d && !doc.isChangeInventory()) {
                                    hmList.remove(i.getProduct().getId());
                                    listIDs.remove(i.getProduct().getId());
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).deselectProduct(i.getProduct().getId());
                                    }
                                } else {
                                    // Same listIDs rule as the sheet: the id is added only for a
                                    // product not yet in hmList.
                                    if (!hmList.containsKey(i.getProduct().getId())) {
                                        listIDs.add(i.getProduct().getId());
                                    }
                                    hmList.put(i.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, i));
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).selectProduct(i.getProduct().getId());
                                    }
                                }
                            }
                        }
                        break;
                }
                break;

            //открываем режим просмотра
            case 116:
                // Long press passes the tapped item through the transfer bundle, sets ARG.contain
                // only as a flag, and opens ActDetail view-only under request 103.
                Log.v(TAG, "OR LONG CLICK!");
                if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                    Intent intent = new Intent(ActListFrame.this, ActDetail.class);
                    LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", item);
                    intent.putExtra("ARG.contain", true);
                    intent.putExtra("ARG.show_only", true);
                    ActivityCompat.startActivityForResult(ActListFrame.this,
                            intent,
                            103,
                            null);
                }
                break;

            // Open a group or edit the chosen product
            case 105:
                // In kit mode a group opens only if the product is known in
                // UtilsNetwork.getProducts(). Any other product opens the quantity dialog with its
                // stored kit row or a new one.
                switch (config) {
                    case 2:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProduct p = (CstObjProduct) item.getValue();
                            if (p != null) {
                                if (p.getProductType().getType() == Enums.Products.GROUP) {
                                    Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
                                    if (frg != null && frg instanceof FrgListProduct) {
                                        if (UtilsNetwork.getProducts().get(p.getId()) != null) {
                                            ((FrgListProduct) frg).openGroup(p.getId());
                                        }
                                    }
                                } else {
                                    Bundle b = new Bundle();
                                    CstObjProductToKit i = hmList.containsKey(p.getId()) ? (CstObjProductToKit) hmList.get(p.getId()).getValue() :
                                            new CstObjProductToKit((CstObjProduct) item.getValue());
                                    b.putSerializable("ARG.product", i);
                                    onDialogAction(R.id.dlg_edit_qty, b);
                                }
                            }
                        }
                        break;

                    case 5:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProduct p = (CstObjProduct) item.getValue();
                            if (p != null) {
                                if (p.getProductType().getType() == Enums.Products.GROUP) {
                                    Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
                                    if (frg != null && frg instanceof FrgListProduct) {
                                        if (UtilsNetwork.getProducts().get(p.getId()) != null) {
                                            ((FrgListProduct) frg).openGroup(p.getId());
                                        }
                                    }
                                } else {
                                    // PURCHASE, RETURN_PURCHASE, MOVEMENT and CHANGE documents
                                    // refuse services and sets with a snackbar, before any row is
                                    // built.
                                    switch (doc.getDocType().getType()) {
                                        case PURCHASE:
                                        case RETURN_PURCHASE:
                                        case MOVEMENT:
                                        case CHANGE:
                                            if (p.isService() || p.isSet()) {
                                                Snackbar.make(toolbar, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT).show();
                                                return;
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                    CstObjProductToDoc i = null;
                                    // Existing rows keep their price and quantity; only their cap
                                    // is refreshed.
                                    boolean alreadyContain = hmList.containsKey(p.getId());
                                    if (alreadyContain) {
                                        i = (CstObjProductToDoc) hmList.get(p.getId()).getValue();
                                        if (!doc.isChangeInventory()) {
                                            // The cap becomes Double.MAX_VALUE except for sale,
                                            // return purchase, movement and change-out, which take
                                            // getCostForDoc. Change-inventory rows keep their
                                            // total, because there it holds the counted amount.
                                            i.setTotal(!doc.isSale() && !doc.isReturnPurchase()
                                                    && !doc.isMovement() && !doc.isChangeOut() ?
                                                    Double.MAX_VALUE
                                                    : i.getProduct().getCostForDoc(doc));
                                        }
                                    } else {
                                        // New rows are priced as in getOrCreateDoc and also get a
                                        // cap. They join the selection only when OK is pressed in
                                        // the sheet.
                                        i = new CstObjProductToDoc((CstObjProduct) item.getValue());
                                        switch (doc.getDocType().getType()) {
                                            case SALE:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                i.setDiscountPercent(i.getProduct().getDiscount() > doc.getDiscountPercent() ? i.getProduct().getDiscount() :
                                                        doc.getDiscountPercent());
                                                i.setTotal(i.getProduct().getCostForDoc(doc));
                                                break;

                                            case RETURN_SALE:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                i.setTotal(Double.MAX_VALUE);
                                                break;

                                            case PURCHASE:
                                                i.setPrice(i.getProduct().getPurchase());
                                                i.setTotal(Double.MAX_VALUE);
                                                break;

                                            case RETURN_PURCHASE:
                                                i.setPrice(i.getProduct().getPurchase());
                                                i.setTotal(i.getProduct().getCostForDoc(doc));
                                                break;

                                            case MOVEMENT:
                                                i.setPrice(0d);
                                                i.setTotal(i.getProduct().getCostForDoc(doc));
                                                break;

                                            case CHANGE:
                                                if (doc.isChangeIn()) {
                                                    i.setPrice(i.getProduct().getPurchase());
                                                    i.setTotal(Double.MAX_VALUE);
                                                } else if (doc.isChangeOut()) {
                                                    switch (doc.getPrice()) {
                                                        case "purchase":
                                                            i.setPrice(i.getProduct().getPurchase());
                                                            break;
                                                        case "cost":
                                                            i.setPrice(i.getProduct().getCost());
                                                            break;
                                                        case "price":
                                                            i.setPrice(i.getProduct().getPrice());
                                                            break;
                                                        case "store":
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                        default:
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                    }
                                                    i.setTotal(i.getProduct().getCostForDoc(doc));
                                                } else {
                                                    // Unlike getOrCreateDoc, a change-inventory row here
                                                    // starts at qty 0 with its total set to
                                                    // getCostForDoc. The inventory sheet then shows that
                                                    // total as the counted value.
                                                    i.setQty(0d);
                                                    i.setTotal(i.getProduct().getCostForDoc(doc));
                                                    switch (doc.getPrice()) {
                                                        case "purchase":
                                                            i.setPrice(i.getProduct().getPurchase());
                                                            break;
                                                        case "cost":
                                                            i.setPrice(i.getProduct().getCost());
                                                            break;
                                                        case "price":
                                                            i.setPrice(i.getProduct().getPrice());
                                                            break;
                                                        case "store":
                                                            i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                            break;
                                                        default:
                                                            i.setPrice(0d);
                                                            break;
                                                    }
                                                }
                                                break;

                                            default:
                                                i.setPrice(i.getProduct().getPriceForDoc(doc));
                                                break;
                                        }
                                    }

                                    // Sale rows get the sale sheet and movement rows the movement
                                    // sheet. Change-inventory rows get the inventory sheet, and
                                    // every other type the general sheet.
                                    switch (doc.getDocType().getType()) {
                                        case SALE:
                                            showOperationSheet(R.id.ll_bs_operation_max, i);
                                            break;

                                        case MOVEMENT:
                                            showOperationSheet(R.id.ll_bs_operation_movement, i);
                                            break;

                                        case CHANGE:
                                            if (doc.isChangeInventory()) {
                                                showOperationSheet(R.id.ll_bs_operation_inventory, i);
                                                break;
                                            } else {
                                                showOperationSheet(R.id.ll_bs_operation_tipical, i);
                                                break;
                                            }

                                        default:
                                            showOperationSheet(R.id.ll_bs_operation_tipical, i);
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                }
                break;

            // Add to the selection without opening an editor
            case 122:
                // Only modes 5 and 2 react to the quick-add tap; other modes ignore it.
                switch (config) {
                    case 5:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProductToDoc i = getOrCreateDoc((CstObjProduct) item.getValue());
                            if (i != null) {
                                i.addQty(1d);
                                if (doc.isChangeInventory()) {
                                    i.addTotal(1d);
                                }
                                if (i.getQty() == 0d && !doc.isChangeInventory()) {
                                    hmList.remove(i.getProduct().getId());
                                    listIDs.remove(i.getProduct().getId());
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).removeSelection(i.getProduct().getId(), false);
                                    }
                                } else {
                                    if (!hmList.containsKey(i.getProduct().getId())) {
                                        listIDs.add(i.getProduct().getId());
                                    }
                                    hmList.put(i.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, i));
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).addSelection(i.getProduct().getId(), false);
                                    }
                                }
                            }
                        } else if (item != null && item.getType() == Enums.Selects.PRODUCT_DOC) {
                            // A PRODUCT_DOC item carries a delta in getExtra(), which is added to
                            // the stored or new row for the same product. An extra of -1 on a row
                            // at qty 1 brings it to 0 and removes it.
                            CstObjProductToDoc i = (CstObjProductToDoc) item.getValue();
                            CstObjProductToDoc b = getOrCreateDoc(i.getProduct());
                            if (b != null) {
                                b.addQty(i.getExtra());
                                if (doc.isChangeInventory()) {
                                    b.addTotal(i.getExtra());
                                }
                                if (b.getQty() == 0d && !doc.isChangeInventory()) {
                                    hmList.remove(b.getProduct().getId());
                                    listIDs.remove(b.getProduct().getId());
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).removeSelection(b.getProduct().getId(), false);
                                    }
                                } else {
                                    if (!hmList.containsKey(b.getProduct().getId())) {
                                        listIDs.add(b.getProduct().getId());
                                    }
                                    hmList.put(b.getProduct().getId(), new TypeSelect(Enums.Selects.PRODUCT_DOC, b));
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).addSelection(b.getProduct().getId(), false);
                                    }
                                }
                            }
                        }
                        break;

                    // Kit mode adds one unit the same way as 125, reporting through addSelection
                    // and removeSelection.
                    case 2:
                        if (item != null && item.getType() == Enums.Selects.PRODUCT) {
                            CstObjProductToKit i = getOrCreateKit((CstObjProduct) item.getValue());
                            if (i != null) {
                                i.addQty(1d);
                                if (i.getQty() != 0d) {
                                    hmList.put(i.getId(), new TypeSelect(Enums.Selects.PRODUCT_KIT, i));
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).addSelection(i.getId(), false);
                                    }
                                } else {
                                    hmList.remove(i.getId());
                                    if (((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)) != null) {
                                        ((FrgListProduct) getSupportFragmentManager().findFragmentById(R.id.frame)).removeSelection(i.getId(), false);
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Returns the quantity of the product in the current selection.
     */
    @Override
    public Double getProductQty(CstObjProduct kit) {
        // A null product counts as 0.
        if (kit == null) {
            return 0d;
        }
        // In kit mode a product that is not selected returns the fresh row's 0, and nothing is
        // stored by this lookup.
        switch (config) {
            case 2:
                return getOrCreateKit((CstObjProduct) kit).getQty();

            case 5:
                // Change-inventory documents report the counted total instead of the difference.
                // An unselected product then shows 0, while its qty would be minus its stock.
                return doc.isChangeInventory() ? getOrCreateDoc((CstObjProduct) kit).getTotal()
                        : getOrCreateDoc((CstObjProduct) kit).getQty();

            default:
                return 0d;
        }
    }

}
