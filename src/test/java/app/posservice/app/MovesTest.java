/*
 * Drives the work screen under Robolectric against the test server to check that documents move
 * stock and money. Each stock test first signs up a fresh user and buys ten teas into the main
 * store, which sets the static work, tea, mainStore and backRoom fields that the helpers read
 * afterwards. A document screen is opened from a list's add button and bottom sheet. It is filled
 * by simulated barcode keys and by taps on selection screens whose results are handed back by
 * hand, then saved from its OK menu item. Outcomes are read back from the server rather than the
 * screen, and each test waits for them before asserting.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Stock moved between stores and written off, and money moved between accounts, from the lists' creation sheets. */
@RunWith(RobolectricTestRunner.class)
public class MovesTest {
    /**
     * Each test calls server.use() before it signs up, in its own setup or through
     * tenTeasInTheMainStore.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Shared by the helpers and overwritten by each test's sign-up, so a test must run its setup
     * before calling stock, post or newDocument.
     */
    private static ActWork work;
    private static String tea, mainStore, backRoom;

    /**
     * Fetches the tea from the server on each call, so the value reflects saved documents and not
     * the app's cache.
     */
    private static double stock(String store) {
        JSONObject product = Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", tea, cb)).optJSONObject("data");
        return CstObjProduct.fromJson(product).getStockFor(store);
    }

    /** Signs up, makes the tea, a back room beside the main store and a supplier, and buys 10 teas into the main store. */
    private static void tenTeasInTheMainStore(String email) throws Exception {
        server.use();
        work = Jobs.signUp(email, "secret12");
        // The barcode here is the one scanTea types digit by digit; both must change together.
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("cost", 2)
                .put("barcode", "4600000000017");
        tea = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb)));
        JSONObject back = new JSONObject().put("name", "Back room").put("type", "stores");
        backRoom = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createStore("test", back, cb)));
        JSONObject farm = new JSONObject().put("name", "Tea farm");
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", farm, cb));
        App.startJob(502);
        App.startJob(302);
        // Reads below dereference the current store and supplier, so the test waits until both are
        // set.
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && UtilsNetwork.getCurrentSupplier() != null);
        mainStore = UtilsNetwork.getCurrentStore().getId();
        // The purchase runs from the supplier into the main store, so the main store starts every
        // stock test at 10 teas.
        post(Enums.Docs.PURCHASE, 10, UtilsNetwork.getCurrentSupplier(), UtilsNetwork.getCurrentStore());
    }

    /** Posts a document of the type with `qty` teas at 4.50 between its sides, as the document screen saves it. */
    private static CstObjDoc post(Enums.Docs type, double qty, CstObjCntr from, CstObjCntr to) {
        // The product is fetched again before posting, so the document carries the tea as the
        // server currently has it.
        CstObjProduct product = CstObjProduct.fromJson(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", tea, cb)).optJSONObject("data"));
        return Jobs.post(work, type, product, qty, 4.5, 0, from, to);
    }

    /** The screen that the list's add button opens for the sheet's item. */
    private static ActOperationFrame create(int menuItem, int sheetItem) {
        // The drawer item picks the list, and the list's add button opens the sheet whose item is
        // then tapped.
        Jobs.drawer(work, menuItem);
        work.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(sheetItem).performClick();
        // The list starts the document screen for a result, and Robolectric does not launch it, so
        // the screen is built from the intent the work activity recorded.
        return Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The document screen of the operation, once the documents list has brought the tea and its stock to the cache. */
    private static ActOperationFrame newDocument(int operation) {
        Jobs.drawer(work, R.id.mi_motion_product);
        // Opening the screen before the cache holds the tea with 10 in the main store would leave
        // a scan with no product or stale stock to match.
        Jobs.await(() -> UtilsNetwork.getProducts().get(tea) != null && UtilsNetwork.getProducts().get(tea).getStockFor(mainStore) == 10);
        return create(R.id.mi_motion_product, operation);
    }

    /** The scanner types the tea's barcode on the document screen until the line holds `qty`. */
    private static void scanTea(ActOperationFrame screen, double qty) {
        // Each digit becomes its key code by offset from KEYCODE_0: for example '7' gives
        // KEYCODE_0 + 7, which is KEYCODE_7.
        for (char digit : "4600000000017".toCharArray())
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        // A repeated scan of the same barcode must raise the single line's quantity, not add a
        // line, so the check requires exactly one line holding qty.
        Jobs.await(() -> {
            // The main looper is advanced 300 ms on each check, so work the screen posts with a
            // delay after the keys gets to run.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return screen.docTab.getDoc().getProductCount() == 1 && screen.docTab.getDoc().getProducts().get(0).getQty() == qty;
        });
    }

    /** Taps `side` on the screen and, on the selection screen it opens, the row that shows `name`. */
    private static void pick(ActOperationFrame screen, View side, String name) {
        // The side starts the selection screen for a result; the picker is built from that
        // recorded intent.
        side.performClick();
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActSelect picker = Robolectric.buildActivity(ActSelect.class, select).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        View row = rowShowing(list, name);
        // The tap lands at the row's centre in list coordinates, so it goes through the list's own
        // touch handling as a finger would.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, which makes a short tap
        // and not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // Separately built activities are not linked, so the picker's result code and intent are
        // delivered to the screen by hand.
        shadowOf(screen).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The row of the list that shows the text, once the list has it. */
    private static View rowShowing(RecyclerView list, String text) {
        // The row is looked up again after the wait, since the wait only yields true or false.
        Jobs.await(() -> Jobs.row(Jobs.laidOut(list), text) != null);
        return Jobs.row(list, text);
    }

    @Test
    public void threeTeasMovedToTheBackRoomLeaveTheMainStoreForIt() throws Exception {
        tenTeasInTheMainStore("move@shop.test");
        ActOperationFrame move = newDocument(R.id.ll_bsOperationMovement);
        // The document's destination side is set to the back room; its source stays at the current
        // main store.
        pick(move, move.docTab.getView().findViewById(R.id.tv_to), "Back room");
        scanTea(move, 1);
        // Tapping the single scanned line opens the dialog that edits its quantity.
        Jobs.<RecyclerView>laidOut(move.docTab.getView().findViewById(R.id.list)).getChildAt(0).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog(); // the line's quantity to move
        ((EditText) sheet.findViewById(R.id.et_qty)).setText("3");
        sheet.findViewById(R.id.btn_ok).performClick();
        shadowOf(move).clickMenuItem(R.id.ac_ok);
        // 10 bought minus 3 moved leaves 3 in the back room and 7 in the main store; once the back
        // room shows 3, the main store is read just once.
        Jobs.await(() -> stock(backRoom) == 3);
        assertEquals(7, stock(mainStore), 1e-9);
    }

    @Test
    public void twoTeasWrittenOffLeaveTheStore() throws Exception {
        tenTeasInTheMainStore("writeoff@shop.test");
        ActOperationFrame writeOff = newDocument(R.id.ll_bsOperationRecycling);
        // The second scan raises the same line from 1 to 2, so the write-off holds 2 teas and 10
        // minus 2 leaves 8.
        for (int qty = 1; qty <= 2; qty++) scanTea(writeOff, qty);
        shadowOf(writeOff).clickMenuItem(R.id.ac_ok);
        Jobs.await(() -> stock(mainStore) == 8);
    }

    @Test
    public void threeTeasReturnedFromTheSalesCardComeBackToTheStore() throws Exception {
        tenTeasInTheMainStore("return@shop.test");
        JSONObject ann = new JSONObject().put("name", "Ann");
        Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb));
        App.startJob(402);
        Jobs.await(() -> UtilsNetwork.getCurrentClient() != null);
        // The sale takes 3 teas from the main store to the client, leaving 7.
        CstObjDoc sale = post(Enums.Docs.SALE, 3, UtilsNetwork.getCurrentStore(), UtilsNetwork.getCurrentClient());
        Jobs.drawer(work, R.id.mi_motion_product);
        // The documents list shows the sale by its name, a space, "#" and its number.
        rowShowing(work.findViewById(R.id.list), sale.getName() + " #" + sale.getNumber()).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsReturn).performClick();
        // The card starts the return screen without asking for a result, so the plain next started
        // activity is used.
        ActOperationFrame back = Robolectric.buildActivity(ActOperationFrame.class, shadowOf(card).getNextStartedActivity()).setup().get();
        shadowOf(back).clickMenuItem(R.id.ac_ok);
        // Returning the sale's 3 teas brings the main store from 7 back to 10.
        Jobs.await(() -> stock(mainStore) == 10);
    }

    private static double balance(String account) {
        JSONArray accounts = Jobs.answer(cb -> UtilsHttpHelper.getAccounts("test", cb)).optJSONArray("data");
        // A missing data array or an absent account name yields NaN, and NaN compares unequal to
        // every number, so a wait on balance keeps going until the account appears.
        for (int i = 0; accounts != null && i < accounts.length(); i++)
            if (account.equals(accounts.optJSONObject(i).optString("name"))) return accounts.optJSONObject(i).optDouble("balance");
        return Double.NaN;
    }

    @Test
    public void moneyMovedFromTheCashboxToAWalletLeavesTheOneForTheOther() throws Exception {
        server.use();
        work = Jobs.signUp("transfer@shop.test", "secret12");
        // The wallet is created through the same call as stores, with its type set to wallet.
        JSONObject jar = new JSONObject().put("name", "Tips jar").put("type", "wallet");
        Jobs.answer(cb -> UtilsHttpHelper.createStore("test", jar, cb));
        // The money list's sheet item opens a transfer screen instead of a stock document.
        ActOperationFrame transfer = create(R.id.mi_motion_money, R.id.ll_bsOrderMove);
        ((EditText) transfer.findViewById(R.id.et_sum)).setText("25");
        // The cashbox is picked on the counterparty side as the source and the tips jar on the
        // store side as the destination.
        pick(transfer, transfer.findViewById(R.id.ll_contragent), "Cashbox");
        pick(transfer, transfer.findViewById(R.id.ll_store), "Tips jar");
        shadowOf(transfer).clickMenuItem(R.id.ac_ok);
        Jobs.await(() -> balance("Tips jar") == 25);
        // The cashbox holds nothing before, so sending 25 from it leaves its balance at -25.
        assertEquals(-25, balance("Cashbox"), 1e-9);
    }
}
