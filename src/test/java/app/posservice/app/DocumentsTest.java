/*
 * Robolectric tests that drive the point-of-sale app's screens against a stub server, then check
 * the results through the app's HTTP helper and its caches. Most tests begin with buyAndSell. It
 * signs up, creates a tea product, a supplier and a client, fills the current store, supplier and
 * client cache, and posts a purchase of 10 at 2 and a sale of 3 at 4.50. That leaves 7 in stock
 * and 13.50 of revenue. The static fields work and sale are set by buyAndSell and newSale, and the
 * other helpers start from them, so those helpers must follow a sign-up in the same test. Screens
 * are built one by one from the intents they start, and each result is handed back with
 * receiveResult.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.App;
import com.mellelor.activity.ActAddOrderCategory;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActGetStarted;
import com.mellelor.activity.ActListFrame;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsTimeProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Posted documents: a purchase and a sale saved by the app's job move the stock, make the sales report and print; then
 * the getting-started steps are done, and a document's items take a new price. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * One stub server serves every test in the class. Each sign-up is preceded by server.use(),
     * either inside buyAndSell or called directly.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Returns the "data" object of the product's answer. optJSONObject gives null when the answer
     * has none. Callers build a CstObjProduct from it or read single fields such as "price".
     */
    private static JSONObject product(String id) {
        return Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", id, cb)).optJSONObject("data");
    }

    /** The launcher that the last buyAndSell signed up in. */
    private static ActWork work;

    /** Signs up, makes a product, a supplier and a client, buys 10 and sells 3 at 4.50 in the main store. */
    private static CstObjDoc[] buyAndSell(String email, CstObjStore[] store, String[] productId, CstObjOrder... salePayments)
            throws Exception {
        // store and productId are one-element out arrays. store[0] receives the current store and
        // productId[0] the new product's id. The returned array holds the purchase at index 0 and
        // the sale at index 1.
        server.use();
        work = Jobs.signUp(email, "secret12");
        // The barcode is the one scanTea types key by key. The price of 4.5 and cost of 2 give the
        // sale's 13.50 and the reports' markup and margin.
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("cost", 2)
                .put("barcode", "4600000000017");
        // The product is read back from the server, so the CstObjProduct handed to Jobs.post is
        // built from the stored record rather than from the JSON sent.
        productId[0] = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb)));
        CstObjProduct tea = CstObjProduct.fromJson(product(productId[0]));
        // The supplier's and client's creation answers are not kept. Both are picked up later from
        // the cache that the refresh jobs fill.
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", json("name", "Tea farm"), cb));
        Jobs.answer(cb -> UtilsHttpHelper.createClient("test", json("name", "Ann"), cb));
        // the lists' refresh (as on the counterparties screen) fills the cache the document screen takes its sides from
        App.startJob(502);
        App.startJob(302);
        App.startJob(402);
        // All three sides must be cached before posting, or the documents below would be built
        // with null counterparties or store.
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && UtilsNetwork.getCurrentSupplier() != null
                && UtilsNetwork.getCurrentClient() != null);
        store[0] = UtilsNetwork.getCurrentStore();
        // A purchase of 10 at 2, from the supplier into the main store. The later sale tests pass
        // a date in seconds where this passes 0.
        CstObjDoc purchase = Jobs.post(work, Enums.Docs.PURCHASE, tea, 10, 2, 0, UtilsNetwork.getCurrentSupplier(), store[0]);
        for (CstObjOrder payment : salePayments) { // the sides of a sale's payment, as the document screen sets them
            // Each payment is given the same store and client as the sale itself before it is
            // posted with it.
            payment.setStore(store[0]);
            payment.setContragent(UtilsNetwork.getCurrentClient());
        }
        // A sale of 3 at 4.50 = 13.50, from the store to the client, which leaves 10 - 3 = 7 in
        // stock.
        CstObjDoc sale = Jobs.post(work, Enums.Docs.SALE, tea, 3, 4.5, 0, store[0], UtilsNetwork.getCurrentClient(), salePayments);
        return new CstObjDoc[]{purchase, sale};
    }

    /**
     * Turns the checked JSONException into an AssertionError, so a malformed pair fails the test
     * instead of needing a throws clause where json is called.
     */
    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The company's documents of the type, as the server keeps them. */
    private static List<JSONObject> stored(String type) {
        // Asks for all documents with an empty filter and keeps those whose "type" equals the
        // argument, for example "sales". A missing "data" array yields an empty list, so a waiting
        // condition such as size() == 2 just stays false until the server answers.
        JSONArray all = Jobs.answer(cb -> UtilsHttpHelper.getDocuments("test", new JSONObject(), 0, 0, cb)).optJSONArray("data");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) if (type.equals(all.optJSONObject(i).optString("type"))) found.add(all.optJSONObject(i));
        return found;
    }

    /**
     * The controller is kept so a test can recreate the activity, as a rotation does, after
     * newSale returns.
     */
    private static ActivityController<ActOperationFrame> sale; // the last sale screen that newSale opened

    /** A new sale from the dashboard's button, with the quantity of the one product picked in its list. */
    private static ActOperationFrame newSale(String qty) {
        // The dashboard's button opens a dialog. The main looper is idled so the dialog is showing
        // before its "sale" entry is looked up.
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ScreensTest.tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "sale").performClick();
        // The sale screen is built from the intent the launcher started for a result, since
        // Robolectric does not launch it on its own.
        sale = Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup();
        ActOperationFrame screen = sale.get();
        // The document tab's list is laid out first so that its add button exists as a child view
        // and can be clicked.
        Jobs.laidOut(screen.docTab.getView().findViewById(R.id.list)).findViewById(R.id.btn_add).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActListFrame products = Robolectric.buildActivity(ActListFrame.class, pick).setup().get();
        RecyclerView list = products.findViewById(R.id.list);
        // The product picker should show exactly one row, the tea made by buyAndSell, so its first
        // child is that product.
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() == 1);
        list.getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog(); // the quantity of the line
        ((EditText) sheet.findViewById(R.id.et_qty)).setText(qty);
        sheet.findViewById(R.id.btn_ok).performClick();
        // Backing out of the picker sets its result. That result is then handed to the sale screen
        // by hand, which is how the picked line reaches the document.
        products.onBackPressed();
        shadowOf(screen).receiveResult(pick, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        return screen;
    }

    @Test
    public void saleMadeOnTheSaleScreenIsPostedWithItsPayment() throws Exception {
        // A second sale of 2 at 4.50 = 9 is made on the screen. Its sum of 9 tells it apart from
        // buyAndSell's 13.50 sale.
        buyAndSell("till@shop.test", new CstObjStore[1], new String[1]);
        ActOperationFrame screen = newSale("2");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);

        // There are two stored sales: buyAndSell's and the one just saved.
        Jobs.await(() -> stored("sales").size() == 2);
        JSONObject sale = stored("sales").stream().filter(d -> d.optDouble("sum") == 9).findFirst().get();
        assertEquals("Ann", sale.getJSONObject("to").getString("name"));
        assertTrue(sale.getJSONObject("payments").getBoolean("paid"));
        // The stock is 10 bought, minus 3 and 2 sold = 5, read from the product on the new sale's
        // first line.
        assertEquals(10 - 3 - 2, CstObjProduct.fromJson(product(sale.getJSONArray("products").getJSONObject(0).getString("_id"))).getStoreTotal(), 1e-9);
    }

    @Test
    public void saleScreenTurnedWithALineKeepsItAndPostsIt() throws Exception {
        buyAndSell("turned@shop.test", new CstObjStore[1], new String[1]);
        newSale("2");
        // recreate destroys and rebuilds the screen. The line of 2 must survive, which the posted
        // sum of 9 then proves.
        ActOperationFrame screen = sale.recreate().get(); // the phone turned
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        Jobs.await(() -> stored("sales").stream().anyMatch(d -> d.optDouble("sum") == 9));
    }

    @Test
    public void aSalesBankSwitchMovesItsPaymentToTheBankAccountAndThePaymentBackInTheStoreShowsOnTheStoresFinancePage() throws Exception {
        CstObjStore[] store = {null};
        buyAndSell("bankswitch@shop.test", store, new String[1]);
        JSONObject bank = new JSONObject().put("name", "Bank").put("type", "bank_account");
        // A second money account of type bank_account is created, whose id the sale's payment
        // switch should then pick.
        String bankId = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createStore("test", bank, cb)));
        App.startJob(602); // the accounts' refresh: the bank account, the cashbox and the store that takes a sale's money
        // The test waits until the refreshed cache names the new account as the bank account,
        // because the switch reads it from there.
        Jobs.await(() -> bankId.equals(UtilsNetwork.getBankAccount().getId()));
        ActOperationFrame screen = newSale("4"); // 18.00
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1); // the payment tab
        // Idling lets the payment tab's fragment attach, so its view and list exist.
        ShadowLooper.idleMainLooper();
        View tab = screen.orderTab.getView();
        CstObjOrder payment = screen.orderTab.getList().get(0);
        // The sale's payment starts on the main store, the same side buyAndSell gave the
        // documents.
        assertEquals(store[0].getId(), payment.getStore().getId());

        tab.findViewById(R.id.sw_payment).performClick(); // to the bank account
        // The payment is read again from the tab's list after the click, and is not taken from the
        // earlier reference.
        payment = screen.orderTab.getList().get(0);
        assertEquals(bankId, payment.getStore().getId());
        // The payment carries the whole document's sum: 4 × 4.50 = 18.
        assertEquals(18, payment.getSum(), 1e-9);
        // off again: the app leaves the payment on the bank account (the switch only gives back the next-payment row)
        tab.findViewById(R.id.sw_payment).performClick();
        // The switch is off again, yet the payment stays on the bank account until it is moved
        // back below.
        assertTrue(!((android.widget.CheckedTextView) tab.findViewById(R.id.sw_payment)).isChecked());
        RecyclerView orders = Jobs.laidOut(tab.findViewById(R.id.list));
        orders.getChildAt(0).findViewById(R.id.tv_order_account).performClick(); // back to the store, picked among the accounts
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActSelect select = Robolectric.buildActivity(ActSelect.class, choose).setup().get();
        RecyclerView picks = select.findViewById(R.id.list);
        // The test waits until the account picker lists a row with the store's name. laidOut runs
        // inside the wait so that newly loaded rows become children.
        Jobs.await(() -> Jobs.row(Jobs.laidOut(picks), store[0].getName()) != null);
        View row = Jobs.row(picks, store[0].getName());
        // The tap goes to the list at the row's centre as a down and an up 50 ms apart, so the
        // list's own touch handling sees a tap on that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        picks.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        picks.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The picker's result goes back to the sale screen, which then sets the payment's store.
        shadowOf(screen).receiveResult(choose, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The payment is back on the main store, as picked among the accounts.
        assertEquals(store[0].getId(), screen.orderTab.getList().get(0).getStore().getId());
        Jobs.laidOut(orders).getChildAt(0).findViewById(R.id.ctv_status).performClick(); // paid
        shadowOf(screen).clickMenuItem(R.id.ac_ok);

        // There are two sales: buyAndSell's and this 18.00 one, found by its sum.
        Jobs.await(() -> stored("sales").size() == 2);
        JSONObject sale = stored("sales").stream().filter(d -> d.optDouble("sum") == 18).findFirst().get();
        JSONObject order = sale.getJSONArray("orders").getJSONObject(0);
        // The posted order keeps the store it was moved back to and the paid status ticked on its
        // row.
        assertEquals(store[0].getId(), order.getString("store"));
        assertTrue(order.getBoolean("status"));
        assertTrue(sale.getJSONObject("payments").getBoolean("paid"));

        // the finance report: the store has a page with the sale's money, and the accounts' pages add up to the total's
        Jobs.drawer(work, R.id.mi_report);
        work.findViewById(R.id.ll_reportFinance).performClick();
        // The finance report is started without a result, so it is taken with
        // getNextStartedActivity.
        ActReport report = Robolectric.buildActivity(ActReport.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ViewPager pages = pager(report.getWindow().getDecorView());
        Jobs.await(() -> (pages.getAdapter() != null ? pages.getAdapter().getCount() : 0) == 4); // the total, the bank, the cashbox, the store
        Map<String, String> debit = new HashMap<>();
        // Each turn reads every page the pager holds as a child, not only the current one. Pages
        // met again overwrite the same name with the same text, so the map ends with one entry per
        // page.
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i); // as the page's arrow turns to it
            Jobs.await(() -> { // the pages beside it, once their sums have come in
                for (int c = 0; c < pages.getChildCount(); c++) if (pages.getChildAt(c).findViewById(R.id.ll_debit).getVisibility() != View.VISIBLE) return false;
                return true;
            });
            for (int c = 0; c < pages.getChildCount(); c++)
                debit.put(((TextView) pages.getChildAt(c).findViewById(R.id.tv_name)).getText().toString(), ((TextView) pages.getChildAt(c).findViewById(R.id.tv_debit)).getText().toString());
        }
        // Page names are shown wrapped in the quotation-mark string, so both the total's key and
        // the store's key are built the same way.
        String total = report.getString(R.string.smb_quotation_mark, report.getString(R.string.lbl_report_finance_total));
        assertEquals(4, debit.size());
        // The store's page and the total page both show the sale's 18.00.
        assertEquals("18.00", debit.get(report.getString(R.string.smb_quotation_mark, store[0].getName())));
        assertEquals("18.00", debit.get(total));
        double accounts = 0;
        // Adding every page but the total gives bank + cashbox + store. This must also be 18,
        // because only the store holds the money.
        for (Map.Entry<String, String> page : debit.entrySet()) if (!page.getKey().equals(total)) accounts += Double.parseDouble(page.getValue());
        assertEquals(18, accounts, 1e-9);
    }

    /** The first view pager under root. */
    private static ViewPager pager(View root) {
        // This is a depth-first search in child order. A root that is itself a ViewPager is
        // returned without looking inside it, and null comes back when no view in the tree is one.
        if (root instanceof ViewPager) return (ViewPager) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            ViewPager found = pager(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The documents list from the drawer, and the card of the sale tapped in it; `asked` keeps the card's request. */
    private static ActDetail openSale(CstObjDoc sale, ShadowActivity.IntentForResult[] asked) {
        // The drawer item opens the documents list in the launcher, and the sale's row is looked
        // for in it.
        Jobs.drawer(work, R.id.mi_motion_product);
        RecyclerView list = work.findViewById(R.id.list);
        View[] row = {null};
        Jobs.await(() -> {
            Jobs.laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().startsWith(sale.getName() + " ")) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        row[0].performClick();
        // The card's start request is kept so the delete test can return the card's result to the
        // launcher with the same intent.
        asked[0] = shadowOf(work).getNextStartedActivityForResult();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, asked[0].intent).setup().get();
        // This opens the card's actions sheet and leaves it as the latest dialog for the caller to
        // click in.
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        return card;
    }

    @Test
    public void saleEditedFromItsCardTakesTheNewQuantity() throws Exception {
        String[] id = {null};
        // Index 1 is the sale, and id[0] receives the tea's id for the stock check.
        CstObjDoc sale = buyAndSell("edit@shop.test", new CstObjStore[1], id)[1];
        ActDetail card = openSale(sale, new ShadowActivity.IntentForResult[1]);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsEdit).performClick();
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, shadowOf(card).getNextStartedActivityForResult().intent).setup().get();
        // Tapping the document's first line opens its quantity sheet, in which 3 is replaced by 5.
        Jobs.<RecyclerView>laidOut(screen.docTab.getView().findViewById(R.id.list)).getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_qty)).setText("5");
        sheet.findViewById(R.id.btn_ok).performClick();
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        // Only one sale exists, so its stored sum is 5 × 4.50 = 22.5.
        Jobs.await(() -> stored("sales").get(0).optDouble("sum") == 22.5);
        // The stock is 10 - 5 = 5, not 10 - 3 - 5. The edit replaces the sold quantity and does
        // not add to it.
        assertEquals(5.0, CstObjProduct.fromJson(product(id[0])).getStoreTotal(), 1e-9);
    }

    @Test
    public void saleDeletedFromItsCardGivesItsStockBack() throws Exception {
        String[] id = {null};
        CstObjDoc sale = buyAndSell("delete@shop.test", new CstObjStore[1], id)[1];
        ShadowActivity.IntentForResult[] asked = {null};
        ActDetail card = openSale(sale, asked);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsDelete).performClick();
        ShadowLooper.idleMainLooper(); // the confirmation, with its payments' check box
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The card's result goes back to the launcher through the request kept by openSale.
        shadowOf(work).receiveResult(asked[0].intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        Jobs.await(() -> stored("sales").isEmpty());
        // With the sale gone, only the purchase's 10 remain.
        assertEquals(10.0, CstObjProduct.fromJson(product(id[0])).getStoreTotal(), 1e-9);
    }

    @Test
    public void cashReceivedFromACounterpartyIsStoredAsADebitOrder() throws Exception {
        buyAndSell("cash@shop.test", new CstObjStore[1], new String[1]);
        // The money list is opened from the drawer, and its add button offers the order types.
        Jobs.drawer(work, R.id.mi_motion_money);
        work.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsOrderDebit).performClick();
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_sum)).setText("25");
        for (int side : new int[]{R.id.ll_contragent, R.id.ll_store}) { // the first counterparty listed (the supplier), then the cash desk
            screen.findViewById(side).performClick();
            Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
            ActSelect picked = ScreensTest.pickFirst(select);
            shadowOf(screen).receiveResult(select, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
        }
        // The source opens the category list, whose first entry is taken.
        screen.findViewById(R.id.ll_source).performClick();
        Intent categories = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActAddOrderCategory category = Robolectric.buildActivity(ActAddOrderCategory.class, categories).setup().get();
        ((ListView) category.findViewById(R.id.list)).performItemClick(null, 0, 0); // Sales
        shadowOf(screen).receiveResult(categories, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        shadowOf(screen).clickMenuItem(R.id.ac_ok);

        JSONArray[] orders = {null};
        // The search is repeated until its "data" array exists and holds exactly one order: the
        // one just saved.
        Jobs.await(() -> (orders[0] = Jobs.answer(cb -> UtilsHttpHelper.searchMoney("test", new JSONObject(), 0, 0, cb)).optJSONArray("data")) != null
                && orders[0].length() == 1);
        JSONObject order = orders[0].getJSONObject(0);
        assertEquals(25, order.getDouble("sum"), 1e-9);
        assertEquals("debit", order.getString("type"));
        // The counterparty is the supplier, picked as the first one listed.
        assertEquals("Tea farm", order.getJSONObject("contragent").getString("name"));
    }

    @Test
    public void postedPurchaseAndSaleLeaveTheDifferenceInStock() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        buyAndSell("stock@shop.test", store, id);
        CstObjProduct tea = CstObjProduct.fromJson(product(id[0]));
        // 10 bought - 3 sold = 7 for the main store, read from the product's per-store stock.
        assertEquals(7.0, tea.getStockFor(store[0].getId()), 1e-9);
        JSONObject summary = Jobs.answer(cb -> UtilsHttpHelper.getStock("test", cb)).getJSONObject("data");
        // The stock summary is keyed by store id and shows the same 7.
        assertEquals(7.0, summary.getJSONObject(store[0].getId()).getDouble("count"), 1e-9);
    }

    @Test
    public void savedSaleComesBackAsThePdfOfItsLines() throws Exception {
        CstObjDoc sale = buyAndSell("pdf@shop.test", new CstObjStore[1], new String[1])[1];
        // The document frame is opened directly, with the sale as its serializable "ARG.data" and
        // the frame key naming the document frame.
        Intent open = new Intent(App.getAppContext(), ActFrame.class).putExtra("ARG.data", sale)
                .putExtra(ActFrame.KEY_FRAME, "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
        ActFrame frame = Robolectric.buildActivity(ActFrame.class, open).setup().get();
        FrgDetailDoc detail = (FrgDetailDoc) frame.getSupportFragmentManager().findFragmentById(R.id.content);
        // The save entry of the detail's bottom sheet is called directly. It shows a list of
        // templates.
        detail.onBottomSheetItemClick(R.id.ll_bsSave);
        RecyclerView templates = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_list);
        // The templates list is measured and laid out by hand at 1000 × 1000, so that its first
        // row exists as a child to click.
        templates.measure(0, 0);
        templates.layout(0, 0, 1000, 1000);
        templates.getChildAt(0).performClick();
        // The expected file name is name_number_date, the date being getDate() seconds × 1000 in
        // milliseconds, formatted as dd_MM_yyyy in the default time zone.
        File pdf = new File(frame.getExternalFilesDir(null), sale.getName() + "_" + sale.getNumber() + "_"
                + new SimpleDateFormat("dd_MM_yyyy", Locale.US).format(new Date(sale.getDate() * 1000L)) + ".pdf");
        // The test waits until the file has bytes, because it is written while the test runs.
        Jobs.await(() -> pdf.length() > 0);
        // ISO-8859-1 maps each byte to one char, so the file can be searched as a string for its
        // "%PDF" header and the product's name.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("Green tea"));
    }

    @Test
    public void aSalePaidWithItsMoneyOrderReadsAsPaid() throws Exception {
        // A debit money order of 13.5, the sale's full sum, with the status set. It is passed to
        // buyAndSell as the sale's payment.
        CstObjOrder cash = new CstObjOrder();
        cash.setOrderType(new TypeOrder(Enums.Order.DEBIT));
        cash.setSource(new TypeOrderSource(100));
        cash.setSum(13.5);
        cash.setStatus(true);
        CstObjDoc sale = buyAndSell("paid@shop.test", new CstObjStore[1], new String[1], cash)[1];
        // The filter asks only for documents flagged as paid.
        JSONObject paidOnly = new JSONObject().put("payment", true);
        JSONArray paid = Jobs.answer(cb -> UtilsHttpHelper.getDocuments("test", paidOnly, 0, 0, cb)).getJSONArray("data");
        // Only the sale comes back. The purchase had no payment.
        assertEquals(1, paid.length());
        CstObjDoc read = CstObjDoc.fromJson(paid.getJSONObject(0));
        assertEquals(sale.getId(), read.getId());
        assertTrue(read.getPaidFlag());
        // The order's 13.5 counts as the document's orders sum.
        assertEquals(13.5, read.getOrdersSum(), 1e-9);
    }

    @Test
    public void todaysSalesReportTotalsTheSale() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        CstObjDoc sale = buyAndSell("report@shop.test", store, id)[1];
        // 3 × 4.50 = 13.5, as buyAndSell posted it.
        assertEquals(13.5, sale.getSum(), 1e-9);
        long now = UtilsTimeProvider.getNowSeconds();
        // The window runs from a day before now to a day after, grouped by day, so it holds just
        // today's row.
        JSONObject query = new JSONObject().put("start", now - 86400).put("end", now + 86400).put("group", "day");
        JSONArray days = Jobs.answer(cb -> UtilsHttpHelper.requestReport("test", query, cb)).getJSONArray("data");
        assertEquals(1, days.length());
        assertEquals(sale.getSum(), days.getJSONObject(0).getDouble("revenue"), 1e-9);
        // This is the sales by product for the same window, narrowed to the main store and the
        // sale's client.
        JSONArray products = Jobs.answer(cb -> UtilsHttpHelper.getReportSales("test", now - 86400, now + 86400, false, "",
                store[0].getId(), sale.getToCntr().getId(), "", cb)).getJSONArray("data");
        assertEquals(1, products.length());
        assertEquals(sale.getSum(), products.getJSONObject(0).getDouble("revenue"), 1e-9);
        // The tea's one row shows 3 sold.
        assertEquals(3.0, products.getJSONObject(0).getDouble("count"), 1e-9);
    }

    @Test
    public void newPriceForADocumentsItemsReachesOnlyTheirProduct() throws Exception {
        String[] tea = {null};
        CstObjDoc sale = buyAndSell("price@shop.test", new CstObjStore[1], tea)[1];
        // A second product at 7, not on the sale. Its price must stay as it is.
        JSONObject coffee = new JSONObject().put("name", "Coffee").put("type", "inventory").put("price", 7);
        String other = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", coffee, cb)));
        Intent open = new Intent(App.getAppContext(), ActFrame.class).putExtra("ARG.data", sale)
                .putExtra(ActFrame.KEY_FRAME, "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
        ActFrame frame = Robolectric.buildActivity(ActFrame.class, open).setup().get();
        // The actions sheet leads to a second sheet, and from there to the price screen started
        // for a result.
        shadowOf(frame).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsActions).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_price).performClick();
        Intent edit = shadowOf(frame).getNextStartedActivityForResult().intent;
        ActEditPrice screen = Robolectric.buildActivity(ActEditPrice.class, edit).setup().get();
        // Choosing an absolute price shows its input field, checked before typing into it.
        screen.findViewById(R.id.tv_absolute).performClick();
        assertTrue(screen.findViewById(R.id.et_absolute).isShown());
        ((EditText) screen.findViewById(R.id.et_absolute)).setText("9.99");
        screen.findViewById(R.id.btn_applyAbsolute).performClick();

        // The price screen returns result code 100, which is passed on unchanged to the document
        // frame.
        assertEquals(100, shadowOf(screen).getResultCode());
        shadowOf(frame).receiveResult(edit, 100, shadowOf(screen).getResultIntent());
        // The test waits until the server holds the tea's new price of 9.99.
        Jobs.await(() -> product(tea[0]).optDouble("price") == 9.99);
        // Coffee keeps 7, because it is not one of the document's items.
        assertEquals(7, product(other).getDouble("price"), 1e-9);
    }

    @Test
    public void eachGettingStartedCardOpensItsScreen() throws Exception {
        buyAndSell("started@shop.test", new CstObjStore[1], new String[1]);
        // A fresh launcher is built after buyAndSell's sign-up, so it opens signed in.
        ActWork work = Robolectric.buildActivity(ActWork.class).setup().get(); // the launcher, signed in
        ShadowLooper.idleMainLooper();
        work.findViewById(R.id.ll_startedBlock).performClick();
        Intent open = shadowOf(work).getNextStartedActivityForResult().intent;
        ActGetStarted started = Robolectric.buildActivity(ActGetStarted.class, open).setup().get();
        // Earlier starts are cleared, so the peek below only sees what the report card starts.
        shadowOf(started).clearNextStartedActivities();
        // the cards open once the server's counts (a product, a purchase, a sale) have come in
        Jobs.await(() -> {
            // The click is repeated inside the wait until a start is recorded, because the cards
            // act only once the counts have come in.
            started.findViewById(R.id.ll_started_report).performClick();
            return shadowOf(started).peekNextStartedActivity() != null;
        });
        assertEquals(ActReport.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
        started.findViewById(R.id.ll_started_product).performClick();
        assertEquals(ActProduct.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
        started.findViewById(R.id.ll_started_qty).performClick();
        Intent stock = shadowOf(started).getNextStartedActivity();
        assertEquals(ActOperationFrame.class.getName(), stock.getComponent().getClassName());
        // The stock card opens the document screen with a new document of type CHANGE.
        assertEquals(Enums.Docs.CHANGE, ((CstObjDoc) stock.getSerializableExtra("ARG.data")).getDocType().getEnum());
        started.findViewById(R.id.ll_started_sale).performClick();
        assertEquals(Enums.Docs.SALE, ((CstObjDoc) shadowOf(started).getNextStartedActivity().getSerializableExtra("ARG.data")).getDocType().getEnum());
        started.findViewById(R.id.ll_started_gift).performClick();
        // The gift card starts an intent whose data is the helper's gift URL.
        assertEquals(UtilsHttpHelper.getGiftUrl(), shadowOf(started).getNextStartedActivity().getDataString());
    }

    /**
     * Returns -1 when the product is not in the cache, so waits comparing with a stock of 7 or 5
     * stay false until it is loaded.
     */
    private static double cachedStock(String productId, CstObjStore store) {
        CstObjProduct cached = UtilsNetwork.getProducts().get(productId);
        return cached == null ? -1 : cached.getStockFor(store.getId());
    }

    @Test
    public void stockMovedByADocumentReachesTheCachedCatalogueOnTheNextRefresh() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        CstObjDoc sale = buyAndSell("refresh@shop.test", store, id)[1];
        App.startJob(201); // the catalogue's full load
        // The cache must first show buyAndSell's 7.
        Jobs.await(() -> cachedStock(id[0], store[0]) == 7);
        // Another sale of 2 leaves 7 - 2 = 5 on the server, while the cache still shows 7.
        Jobs.post(work, Enums.Docs.SALE, UtilsNetwork.getProducts().get(id[0]), 2, 4.5, 0, store[0], sale.getToCntr());
        Jobs.drawer(work, R.id.mi_motion_product); // the documents list refreshes what changed since that load
        Jobs.await(() -> cachedStock(id[0], store[0]) == 5);
    }

    /** The document screen of the operation that the documents list's add button offers, once the list has brought
     *  the stock that buyAndSell left (7) to the cache. */
    private static ActOperationFrame newDocument(int operation, String productId, CstObjStore store) {
        Jobs.drawer(work, R.id.mi_motion_product);
        Jobs.await(() -> cachedStock(productId, store) == 7);
        work.findViewById(R.id.fab).performClick();
        // operation is the view id of the dialog entry for the document type, such as a sale or an
        // inventory.
        ShadowDialog.getLatestDialog().findViewById(operation).performClick();
        return Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The scanner types the tea's barcode on the document screen, for one item, until the line shows it. */
    private static void scanTea(ActOperationFrame screen, BooleanSupplier added) {
        // Each digit's key code is KEYCODE_0 plus the digit, for example '7' gives KEYCODE_0 + 7 =
        // KEYCODE_7. The 13 digits arrive as key-down events.
        for (char digit : "4600000000017".toCharArray())
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        Jobs.await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the scanner's pause that ends a code
            // The document must hold exactly one line, and the caller's check confirms this scan
            // reached that line.
            return screen.docTab.getDoc().getProductCount() == 1 && added.getAsBoolean();
        });
    }

    /** Saves the document screen while the server can't be reached: the save waits in the offline list. */
    private static void saveOffline(ActOperationFrame screen) {
        // A host on port 1 of the local machine cannot answer the save's request.
        UtilsHttpHelper.setHost("https://127.0.0.1:1");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        // The test waits for the save to land in the offline list.
        Jobs.await(() -> !UtilsNetwork.getLocals(false).isEmpty());
        // The stub server's port is restored, so later requests in the test reach it again.
        UtilsHttpHelper.setHost("https://127.0.0.1:" + server.stub().port());
    }

    @Test
    public void aCapitalizationOfFiveSavedOfflineAddsFiveWhenTheOfflineListSendsIt() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        buyAndSell("capitalize@shop.test", store, id); // 7 in stock
        ActOperationFrame in = newDocument(R.id.ll_bsOperationCapitalization, id[0], store[0]);
        // Five scans of the same code raise the one line's quantity from 1 to 5, and each scan
        // waits for its own count.
        for (int added = 1; added <= 5; added++) {
            double qty = added;
            scanTea(in, () -> in.docTab.getDoc().getProducts().get(0).getQty() == qty);
        }
        saveOffline(in);
        Jobs.drawer(work, R.id.mi_offline); // the failed save waits in the offline list, sent again from its menu
        shadowOf(work).clickMenuItem(R.id.ac_sync);
        // After the offline list sends the document, the stock is 7 + 5 = 12.
        Jobs.await(() -> CstObjProduct.fromJson(product(id[0])).getStockFor(store[0].getId()) == 12);
    }

    @Test
    public void aSaleSavedOfflineOpensFromTheOfflineListAndItsScreenSendsIt() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        buyAndSell("unsent@shop.test", store, id);
        ActOperationFrame sale = newDocument(R.id.ll_bsOperationSale, id[0], store[0]);
        // One scan, with no extra condition beyond the single line.
        scanTea(sale, () -> true);
        saveOffline(sale);
        Jobs.drawer(work, R.id.mi_offline);
        RecyclerView list = work.findViewById(R.id.list);
        // The offline list shows one entry: the sale that failed to save.
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() == 1);
        list.getChildAt(0).performClick();

        ActOperationFrame unsent = Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        // The reopened screen holds the saved line.
        assertEquals(1, unsent.docTab.getDoc().getProductCount());
        shadowOf(unsent).clickMenuItem(R.id.ac_ok);
        // Once sent, the server has two sales and the offline list is empty.
        Jobs.await(() -> stored("sales").size() == 2 && list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void countingThreeOfSevenLeavesThreeAndTheResultTabShowsAShortageOfFour() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        buyAndSell("count@shop.test", store, id);
        ActOperationFrame count = newDocument(R.id.ll_bsOperationInventory, id[0], store[0]);
        // Three scans bring the counted total to 3, one per scan.
        for (int counted = 1; counted <= 3; counted++) {
            double total = counted;
            scanTea(count, () -> count.docTab.getDoc().getProducts().get(0).getTotal() == total);
        }
        // Saving the count asks for confirmation, which is accepted.
        shadowOf(count).clickMenuItem(R.id.ac_ok);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The counted 3 becomes the store's stock.
        Jobs.await(() -> CstObjProduct.fromJson(product(id[0])).getStockFor(store[0].getId()) == 3);

        // Documents are asked for by sub_type, and the first one in the answer is taken as the
        // count just posted.
        JSONObject inventories = new JSONObject().put("sub_type", new JSONArray().put(61));
        CstObjDoc posted = CstObjDoc.fromJson(Jobs.answer(cb -> UtilsHttpHelper.getDocuments("test", inventories, 0, 0, cb))
                .getJSONArray("data").getJSONObject(0));
        Intent open = new Intent(App.getAppContext(), ActFrame.class).putExtra("ARG.data", posted)
                .putExtra(ActFrame.KEY_FRAME, "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
        ActFrame frame = Robolectric.buildActivity(ActFrame.class, open).setup().get();
        // The result shows a shortage of 7 expected - 3 counted = 4.
        assertEquals("4", ((TextView) frame.findViewById(R.id.tv_shortageProductCount)).getText().toString());
    }

    @Test
    public void quarterTabTotalsTheSalesOfEveryWeekOfTheQuarter() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        CstObjDoc sale = buyAndSell("quarter@shop.test", store, id)[1];
        // a sale in the quarter's second week: an earlier week than this one for most of the quarter
        long early = (UtilsTimeProvider.getWeekStartOf(UtilsTimeProvider.quarterStart()) + 10 * 86400000L) / 1000;
        // This sale of 2 × 4.50 = 9 is dated in that earlier week.
        Jobs.post(work, Enums.Docs.SALE, CstObjProduct.fromJson(product(id[0])), 2, 4.5, early, store[0], sale.getToCntr());
        ((TabLayout) work.findViewById(R.id.tab_period)).getTabAt(3).select();
        TextView total = work.findViewById(R.id.tv_value_sum);
        // The quarter's total takes both sales: 13.5 + 9 = 22.5.
        Jobs.await(() -> total.getText().toString().equals(UtilsConverter.formatMoney(13.5 + 9)));
    }

    @Test
    public void averageCheckOnTheDashboardOfANewAccountShowsZero() throws Exception {
        // There is no buyAndSell here, so the server and work are set up directly, with no sales
        // made.
        server.use();
        work = Jobs.signUp("average@shop.test", "secret12");
        TextView total = work.findViewById(R.id.tv_value_sum);
        Jobs.await(() -> total.getText().toString().equals(UtilsConverter.formatMoney(0))); // no revenue yet
        work.findViewById(R.id.ll_index).performClick();
        // Switching the index to the average check must still show 0 when there are no sales.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsIndexAverage).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UtilsConverter.formatMoney(0), total.getText().toString());
    }

    @Test
    public void theDashboardChartShowsTheStoreTappedByNameInThePicker() throws Exception {
        CstObjStore[] store = {null};
        buyAndSell("picker@shop.test", store, new String[1]);
        // A second store, which has no sales.
        JSONObject back = new JSONObject().put("name", "Back room").put("type", "stores");
        Jobs.answer(cb -> UtilsHttpHelper.createStore("test", back, cb));
        App.startJob(502);
        // The refresh must have brought both stores into the cache before the picker lists them.
        Jobs.await(() -> UtilsNetwork.getStores().size() == 2);
        TextView total = work.findViewById(R.id.tv_value_sum);
        // Each pair is a store's name and the total expected for it: the main store 13.50, the
        // back room 0.
        for (String[] pick : new String[][]{{store[0].getName(), UtilsConverter.formatMoney(13.5)}, {"Back room", UtilsConverter.formatMoney(0)}}) {
            work.findViewById(R.id.ll_choose_store).performClick();
            android.view.ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.content);
            for (int i = 0; i < rows.getChildCount(); i++) { // a store's name, inside the row the sheet listens to
                View row = rows.getChildAt(i).findViewById(R.id.selectable);
                if (pick[0].equals(((TextView) row.findViewById(R.id.text)).getText().toString())) row.performClick();
            }
            // The picked name shows on the dashboard before its total is awaited.
            assertEquals(pick[0], ((TextView) work.findViewById(R.id.tv_choose_store)).getText().toString());
            Jobs.await(() -> total.getText().toString().equals(pick[1]));
        }
    }

    @Test
    public void aSaleOnLastWeeksFirstDayCountsInLastWeekWhoseDrillDownShowsMarkupAndMarginAsPercents() throws Exception {
        CstObjStore[] store = {null};
        String[] id = {null};
        CstObjDoc sale = buyAndSell("weeks@shop.test", store, id)[1];
        // noon on the first day of last week as the app's calendar counts weeks: a Sunday in the tests' US locale, which
        // a week starting on Monday puts in the week before
        long firstDay = (UtilsTimeProvider.getWeekStart(-1) + 12 * 3600000L) / 1000;
        Jobs.post(work, Enums.Docs.SALE, CstObjProduct.fromJson(product(id[0])), 2, 4.5, firstDay, store[0], sale.getToCntr());
        // This opens the report by weeks from the dashboard's button.
        ActReport report = Jobs.openReport(work, R.id.btn_reportTotalWeeks);
        report.findViewById(R.id.ll_date).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_dateLastWeek).performClick();
        TextView total = report.findViewById(R.id.tv_totalValue);
        // Only this sale of 2 × 4.50 = 9 falls in last week.
        Jobs.await(() -> total.getText().toString().equals(UtilsConverter.formatMoney(9)));
        RecyclerView weeks = report.findViewById(R.id.rv_list);
        weeks.measure(0, 0);
        weeks.layout(0, 0, 1000, 5000);
        weeks.findViewHolderForAdapterPosition(1).itemView.performClick(); // under the chart, last week's row
        ActDetailReport week = Robolectric.buildActivity(ActDetailReport.class, shadowOf(report).getNextStartedActivity()).setup().get();
        // Profit is 9 - 2 × 2 = 5 on a cost of 4, so the markup is 5 / 4 = 125%.
        assertEquals("125%", ((TextView) week.findViewById(R.id.tv_rent)).getText().toString()); // 2 sold at 4.50 that cost 2 each
        // The margin is profit over revenue: 5 / 9 ≈ 55.6%, shown rounded as 56%.
        assertEquals("56%", ((TextView) week.findViewById(R.id.tv_margin)).getText().toString());
    }

    @Test
    public void productsReportListsEveryProductSold() throws Exception {
        CstObjStore[] store = {null};
        CstObjDoc sale = buyAndSell("products@shop.test", store, new String[1])[1];
        JSONObject coffee = new JSONObject().put("name", "Coffee").put("type", "inventory").put("price", 6).put("cost", 3);
        String coffeeId = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", coffee, cb)));
        // One coffee sold at 6, so two products have sales.
        Jobs.post(work, Enums.Docs.SALE, CstObjProduct.fromJson(product(coffeeId)), 1, 6, 0, store[0], sale.getToCntr());
        RecyclerView rows = Jobs.openReport(work, R.id.btn_reportDetailProducts).findViewById(R.id.rv_list);
        // The products report must list both the tea and the coffee.
        Jobs.await(() -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aDaysDrillDownShowsItsMarkupAndMarginAsPercents() throws Exception {
        buyAndSell("day@shop.test", new CstObjStore[1], new String[1]); // 3 sold at 4.50 (13.50) that cost 2 each (6)
        ActReport report = Jobs.openReport(work, R.id.btn_reportTotalDays);
        RecyclerView days = report.findViewById(R.id.rv_list);
        // The test waits until the days' rows have come in, beyond the first item.
        Jobs.await(() -> days.getAdapter().getItemCount() > 1);
        days.measure(0, 0);
        days.layout(0, 0, 1000, 5000);
        // under the chart, this week's days from its last one back: today's row
        long today = UtilsTimeProvider.getDayStartNow(), last = UtilsTimeProvider.getDayStartOf(UtilsTimeProvider.weekEnd());
        // Rows follow the chart at position 1, from the week's last day back. If the week ends 3
        // days after today, today's row is at 1 + 3 = 4. Math.round absorbs a day an hour short or
        // long: 2.958 days rounds to 3.
        days.findViewHolderForAdapterPosition(1 + (int) Math.round((last - today) / 86400000.0)).itemView.performClick();
        ActDetailReport day = Robolectric.buildActivity(ActDetailReport.class, shadowOf(report).getNextStartedActivity()).setup().get();
        // The markup is (13.50 - 6) / 6 = 7.50 / 6 = 125%.
        assertEquals("125%", ((TextView) day.findViewById(R.id.tv_rent)).getText().toString());
        // The margin is 7.50 / 13.50 ≈ 55.6%, shown as 56%.
        assertEquals("56%", ((TextView) day.findViewById(R.id.tv_margin)).getText().toString());
    }
}
