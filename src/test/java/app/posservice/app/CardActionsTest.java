/*
 * Drives the card screens of a purchase document and of a money order through Robolectric, against
 * the test server that the class rule starts. It checks both what the card shows and what the
 * server then stores. Every test first calls shopWithTea, which signs up, creates the tea, a
 * supplier and a client, and waits until the cached current store, supplier and client are set.
 * purchaseOfTen and twentyFiveFromAnn read those cached values, so they must run after it. card
 * and deleteAnswered open a list from the drawer, tap a row, build the started card activity from
 * its recorded intent and use the card's actions sheet.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/** The actions sheet of a document's card and of a money order's card, tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
    /**
     * One server serves the whole class; each test's setup calls server.use() before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Set by shopWithTea and read by the other helpers, so each test's sign-up replaces them.
     */
    private static ActWork work;
    private static String teaId;

    /**
     * Reads the tea from the server rather than the app's cache, so the stock seen is what the
     * server has booked.
     */
    private static double teasInStock() {
        JSONObject tea = Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", teaId, cb)).optJSONObject("data");
        return CstObjProduct.fromJson(tea).getStoreTotal();
    }

    /** Signs up and makes the tea, a supplier and a client, with the lists' refresh that fills the cache. */
    private static void shopWithTea(String email) throws Exception {
        server.use();
        work = Jobs.signUp(email, "secret12");
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("cost", 2);
        JSONObject made = Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb));
        Object data = made.opt("data");
        // The create answer's data may be an array or a single object; the id is taken from the
        // array's first element or from the object itself.
        teaId = (data instanceof JSONArray ? ((JSONArray) data).optJSONObject(0) : (JSONObject) data).optString("_id");
        JSONObject farm = new JSONObject().put("name", "Tea farm"), ann = new JSONObject().put("name", "Ann");
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", farm, cb));
        Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb));
        // Starts the three list refreshes, then waits for the cache they fill. The purchase and
        // order helpers below take the current store, supplier and client from that cache.
        for (int job : new int[]{502, 302, 402}) App.startJob(job);
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && UtilsNetwork.getCurrentSupplier() != null
                && UtilsNetwork.getCurrentClient() != null);
    }

    /** A purchase of ten teas from the supplier, saved posted or as a draft, as the document screen saves it. */
    private static CstObjDoc purchaseOfTen(boolean posted) {
        JSONObject tea = Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", teaId, cb)).optJSONObject("data");
        // The line is built from the server's copy of the product, not the cached one.
        CstObjProductToDoc line = new CstObjProductToDoc(CstObjProduct.fromJson(tea));
        line.setQty(10.0);
        // Ten units at 2 each, below the product's selling price of 4.5.
        line.setPrice(2.0);
        CstObjDoc doc = new CstObjDoc(new TypeDoc(Enums.Docs.PURCHASE));
        // false saves a draft, which must not move stock; the first test asserts the stock is
        // still 0 afterwards.
        doc.setStatus(posted);
        doc.setProducts(new ArrayList<>(Collections.singletonList(line)));
        doc.setFromCntr(UtilsNetwork.getCurrentSupplier());
        doc.setToCntr(UtilsNetwork.getCurrentStore());
        doc.recalculateTotals();
        new SaveDocJob(work, doc).save();
        // A non-empty id means the save has come back from the server, so callers can look the
        // document up there.
        Jobs.await(() -> !doc.getId().isEmpty());
        return doc;
    }

    /** Opens the list from the drawer, taps its row that shows `name`, and opens the card's actions. */
    private static ActDetail card(int menuItem, String name, ShadowActivity.IntentForResult[] asked) {
        // The card is built here from the recorded intent, since Robolectric does not start
        // activities itself. That intent is also kept in asked[0], so a caller can later hand the
        // card's result back to ActWork with receiveResult.
        Jobs.drawer(work, menuItem);
        RecyclerView list = work.findViewById(R.id.list);
        // The list fills after the drawer switch, so the row is awaited among the laid-out rows
        // before it is tapped.
        Jobs.await(() -> Jobs.row(Jobs.laidOut(list), name) != null);
        Jobs.row(list, name).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(work).getNextStartedActivityForResult();
        asked[0] = opened;
        ActDetail card = Robolectric.buildActivity(ActDetail.class, opened.intent).setup().get();
        // Callers then find the actions sheet as the latest dialog.
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        return card;
    }

    @Test
    public void draftPurchaseCompletedFromItsCardBringsItsTeasIn() throws Exception {
        shopWithTea("state@shop.test");
        CstObjDoc draft = purchaseOfTen(false);
        assertEquals(0, teasInStock(), 1e-9);
        // A draft's row shows the "later" label after its name and number; the row is found by
        // that full text.
        ActDetail card = card(R.id.mi_motion_product, draft.getName() + " #" + draft.getNumber() + " " + work.getString(R.string.lbl_later), new ShadowActivity.IntentForResult[1]);
        Jobs.loaded(FrgDetailDoc.LOG_TAG);
        // The state row of the actions sheet opens a list of states; the item at position 3 is
        // picked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsState).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3); // Completed
        // Stock moves only once the completed state has reached the server, so the wait ends at 10
        // teas.
        Jobs.await(() -> teasInStock() == 10);
        JSONObject stored = Jobs.answer(cb -> UtilsHttpHelper.getDocuments("test", new JSONObject(), 0, 0, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals(3, stored.getInt("state"));
        // Once completed, the card's title has lost the draft label.
        assertEquals(draft.getName() + " #" + draft.getNumber(), card.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void purchaseSharedFromItsCardSendsALinkToItsPdf() throws Exception {
        shopWithTea("share@shop.test");
        CstObjDoc purchase = purchaseOfTen(true);
        ActDetail card = card(R.id.mi_motion_product, purchase.getName() + " #" + purchase.getNumber(), new ShadowActivity.IntentForResult[1]);
        // Share opens a sheet of targets; tapping the first makes the card start a chooser, whose
        // wrapped intent (EXTRA_INTENT) carries the subject and text.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsShare).performClick();
        Jobs.<RecyclerView>laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_list)).getChildAt(0).performClick();
        Intent sent = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(purchase.getName() + " #" + purchase.getNumber()));
        // EXTRA_TEXT holds a URL, which is downloaded from the test server.
        try (InputStream pdf = new URL(sent.getStringExtra(Intent.EXTRA_TEXT)).openStream()) {
            // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without errors and
            // the product name stays searchable.
            String text = new String(pdf.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(text.startsWith("%PDF") && text.contains("Green tea"));
        }
    }

    /** Ann pays 25 into the cashbox, saved as the money screen saves it. */
    private static CstObjOrder twentyFiveFromAnn() {
        // The cashbox is found by name among the server's accounts; if none is named Cashbox, the
        // order gets no store.
        JSONArray accounts = Jobs.answer(cb -> UtilsHttpHelper.getAccounts("test", cb)).optJSONArray("data");
        CstObjOrder order = new CstObjOrder();
        order.setOrderType(new TypeOrder(Enums.Order.DEBIT));
        order.setSource(new TypeOrderSource(100));
        order.setSum(25.0);
        order.setStatus(true);
        for (int i = 0; i < accounts.length(); i++)
            if ("Cashbox".equals(accounts.optJSONObject(i).optString("name"))) order.setStore(CstObjStore.fromJson(accounts.optJSONObject(i)));
        order.setContragent(UtilsNetwork.getCurrentClient());
        new SaveOrderJob(work, order).save();
        Jobs.await(() -> !order.getId().isEmpty());
        return order;
    }

    /**
     * Queries the server anew on each call, so waits can poll it while a save is under way.
     */
    private static JSONArray storedOrders() {
        return Jobs.answer(cb -> UtilsHttpHelper.searchMoney("test", new JSONObject(), 0, 0, cb)).optJSONArray("data");
    }

    @Test
    public void moneyOrderEditedFromItsCardTakesTheNewSum() throws Exception {
        shopWithTea("order-edit@shop.test");
        CstObjOrder order = twentyFiveFromAnn();
        // In the money list, the order's row shows its title.
        ActDetail card = card(R.id.mi_motion_money, order.getTitle(), new ShadowActivity.IntentForResult[1]);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsEdit).performClick();
        Intent edit = shadowOf(card).getNextStartedActivityForResult().intent;
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.et_sum)).setText("30");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        // Waits for the new sum on the server; the next line checks that the edit replaced the
        // order rather than adding a second one.
        Jobs.await(() -> storedOrders().optJSONObject(0).optDouble("sum") == 30);
        assertEquals(1, storedOrders().length());
        // The card refreshes only when it gets the editor's result, so that result is handed back
        // and the looper run before the total is read.
        shadowOf(card).receiveResult(edit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) card.findViewById(R.id.tv_total)).getText().toString().startsWith("30"));
    }

    /** Opens the order's card from the money list, taps Delete there and answers the confirmation with that button. */
    private static ActDetail deleteAnswered(CstObjOrder order, ShadowActivity.IntentForResult[] asked, int button) {
        // The looper runs after Delete so that the confirmation dialog is showing, and again after
        // the answer so that the button's handlers have run.
        ActDetail card = card(R.id.mi_motion_money, order.getTitle(), asked);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsDelete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return card;
    }

    @Test
    public void moneyOrderDeletedFromItsCardLeavesTheServer() throws Exception {
        shopWithTea("order-delete@shop.test");
        CstObjOrder order = twentyFiveFromAnn();
        ShadowActivity.IntentForResult[] asked = {null};
        ActDetail card = deleteAnswered(order, asked, AlertDialog.BUTTON_POSITIVE);
        // The card's result goes to the list screen through the intent that card() kept; only
        // after that is the server expected to lose the order.
        shadowOf(work).receiveResult(asked[0].intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        Jobs.await(() -> storedOrders().length() == 0);
    }

    @Test
    public void moneyOrderWhoseDeletionWasCancelledOnItsCardStaysListedAfterAnEditThere() throws Exception {
        shopWithTea("order-keep@shop.test");
        CstObjOrder order = twentyFiveFromAnn();
        // Cancel leaves the card open and the order in place, so its actions sheet is opened again
        // for the edit.
        ActDetail card = deleteAnswered(order, new ShadowActivity.IntentForResult[1], AlertDialog.BUTTON_NEGATIVE); // Cancel
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsEdit).performClick();
        Intent edit = shadowOf(card).getNextStartedActivityForResult().intent;
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.et_sum)).setText("30");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        // The wait also ends on an empty list, so a lost order fails the count assertion below
        // instead of running the wait to its end.
        Jobs.await(() -> storedOrders().length() == 0 || storedOrders().optJSONObject(0).optDouble("sum") == 30); // saved
        assertEquals(1, storedOrders().length()); // a deleted order leaves the list
        assertEquals(30, storedOrders().getJSONObject(0).getDouble("sum"), 1e-9);
    }
}
