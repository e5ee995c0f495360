/*
 * Runs whole flows of the registers screen, reached from the work screen's drawer, against the
 * test server. One test creates a register from the list's add button, choosing its store,
 * terminal and cashier on picker screens whose results are handed back by hand, then reads the
 * register back from the server. The other three share shiftCard, which seeds a register, a
 * product, an open shift, sales and two cash orders over UtilsHttpHelper and a raw HTTPS post,
 * then opens the shift's card from the shifts page. Each of those tests checks a different part of
 * that card.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mellelor.App;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActMultipleSelectionRegisterTerminals;
import com.mellelor.activity.ActMultipleSelectionRegisterUsers;
import com.mellelor.activity.ActRegister;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActWork;
import com.mellelor.fragment.FrgDetailShiftDocs;
import com.mellelor.fragment.FrgDetailShiftOrders;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;

/** The registers and their shifts, from the launcher's registers screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Each test calls use() on it first, directly or through shiftCard, and post reads its stub's
     * port.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** Taps the edit button of a field of the screen and opens the screen it starts. */
    private static <T extends Activity> T edit(Activity screen, int field, Class<T> picker) {
        // The picker is started for a result and only peeked here, so the Intent stays queued
        // until back takes it with getNextStartedActivityForResult to pair it with the result.
        screen.findViewById(field).findViewById(R.id.iv_edit).performClick();
        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), pick.getComponent().getClassName());
        // Built with setup(), so the picker is created, started and resumed and can take clicks at
        // once.
        return Robolectric.buildActivity(picker, pick).setup().get();
    }

    /** Ticks the row showing that name on a multiple-selection screen and goes back with the choice. */
    private static void tick(Activity screen, Activity picker, String name) {
        // Waits for the name to be shown after layout, then looks it up again and taps the parent
        // of the matched view.
        Jobs.await(() -> Jobs.shown(Jobs.laidOut(picker.getWindow().getDecorView()), name) != null);
        ((View) Jobs.shown(picker.getWindow().getDecorView(), name).getParent()).performClick(); // its row takes the tap
        // The home item is the action whose result code and Intent back then forwards to the
        // screen.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        back(screen, picker);
    }

    /** Hands the picker's result back to the screen that started it. */
    private static void back(Activity screen, Activity picker) {
        // Takes the started-for-result Intent off the queue that edit and the store tap only
        // peeked, and delivers the picker's result code and data to the screen as its result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void registerMadeFromTheRegisterListKeepsItsStoreTerminalAndCashier() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("new.till@shop.test", "secret12");
        JSONObject cashier = new JSONObject().put("email", "bob@shop.test").put("password", "bob12345").put("type", "cashier").put("name", "Bob");
        String bob = Jobs.answer(cb -> UtilsHttpHelper.createStaff("test", cashier, cb)).getJSONObject("data").getString("_id");
        // These refreshes run before the screen opens; the wait that follows needs an account and
        // the new cashier's id in the staff map, so the pickers opened later can offer them.
        App.startJob(602); // the accounts' refresh
        App.startJob(702); // the staff's refresh
        Jobs.await(() -> !UtilsNetwork.getAccounts().isEmpty() && UtilsNetwork.getStaffs().containsKey(bob));
        Jobs.drawer(work, R.id.mi_register);
        work.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(work).getNextStartedActivity();
        assertEquals(ActRegister.class.getName(), create.getComponent().getClassName());
        ActRegister screen = Robolectric.buildActivity(ActRegister.class, create).setup().get();
        ((EditText) screen.findViewById(R.id.exp_et_name)).setText("Till 7");
        // The store field is tapped directly rather than through edit, since ScreensTest.pickFirst
        // takes the started Intent itself and returns the picker whose result back forwards.
        screen.findViewById(R.id.ev_store).findViewById(R.id.iv_edit).performClick();
        back(screen, ScreensTest.pickFirst(shadowOf(screen).peekNextStartedActivityForResult().intent)); // the main store
        tick(screen, edit(screen, R.id.ev_terminals, ActMultipleSelectionRegisterTerminals.class), "Cashbox");
        tick(screen, edit(screen, R.id.ev_users, ActMultipleSelectionRegisterUsers.class), "Bob");
        // The ok action submits the register; RESULT_OK shows the screen accepted the name and all
        // three choices.
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String storeId = UtilsNetwork.getCurrentStore().getId(), cashbox = Jobs.cashbox();
        // Polls the server until exactly one register exists with the typed name, the current
        // store's id, and accounts and users arrays holding only the cashbox and the cashier. The
        // arrays are compared as JSON strings, so element count matters, and a missing array turns
        // into the text "null" and fails.
        Jobs.await(() -> {
            JSONArray registers = Jobs.answer(cb -> UtilsHttpHelper.getRegisters("test", cb)).optJSONArray("data");
            JSONObject till = registers == null || registers.length() != 1 ? null : registers.optJSONObject(0);
            return till != null && "Till 7".equals(till.optString("name")) && storeId.equals(till.optString("_store"))
                    && new JSONArray().put(cashbox).toString().equals(String.valueOf(till.optJSONArray("accounts")))
                    && new JSONArray().put(bob).toString().equals(String.valueOf(till.optJSONArray("users")));
        });
        // The work screen's list must also come to show the new register.
        Jobs.await(() -> Jobs.shown(Jobs.laidOut(work.getWindow().getDecorView()), "Till 7") != null);
    }

    /** Signs up, sells 2 x "Green tea" for 40 in cash in an open shift of a register (opened with 10) and pays 5 out in
     * cash, as the till app does (with walkIn also 1 for 20 to no client, no `to`), sees the register's row hold 45, and
     * opens that shift's card from its row in the registers' shifts page. */
    private static ActFrame shiftCard(String email, boolean walkIn) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        JSONObject register = new JSONObject().put("name", "Till 1"), tea = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 20);
        String till = Jobs.answer(cb -> UtilsHttpHelper.addRegister("test", register, cb)).getJSONObject("data").getString("_id");
        String product = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", tea, cb)));
        // The shift is posted raw, opened a minute ago, not closed, with 10 as its opening money;
        // its id ties the sales and money orders below to it.
        String shift = post("/shifts", new JSONObject().put("_register", till).put("open", System.currentTimeMillis() / 1000 - 60)
                .put("closed", JSONObject.NULL).put("data", new JSONObject().put("open_money", 10).put("close_money", JSONObject.NULL)));
        App.startJob(602); // the accounts' refresh
        // The current store must be known because the sale names it as its source.
        Jobs.await(() -> !UtilsNetwork.getAccounts().isEmpty() && UtilsNetwork.getCurrentStore() != null);
        long now = System.currentTimeMillis() / 1000;
        // Each party is an object with an _id and a type; the client's _id comes from its create
        // response before the type is added.
        JSONObject ann = new JSONObject().put("name", "Ann"), store = new JSONObject().put("_id", UtilsNetwork.getCurrentStore().getId()).put("type", "stores");
        ann.put("_id", Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb)).getJSONObject("data").getString("_id")).put("type", "clients");
        JSONObject sale = new JSONObject().put("from", store).put("to", ann).put("status", true).put("date", now).put("_shift", shift).put("sum", 40)
                .put("products", new JSONArray().put(new JSONObject().put("_id", product).put("qty", 2).put("price", 20)));
        Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.SALE), sale, "sale-1", cb));
        // Copied through a string round trip, so removing its `to` leaves the first sale
        // untouched; it is saved only when walkIn is set, under its own key.
        JSONObject walkInSale = new JSONObject(sale.toString()).put("sum", 20).put("products", new JSONArray().put(new JSONObject().put("_id", product).put("qty", 1).put("price", 20)));
        walkInSale.remove("to");
        if (walkIn) Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.SALE), walkInSale, "sale-2", cb));
        // The walk-in sale gets no money order of its own, so the register total expected below is
        // the same with or without it.
        JSONObject cash = new JSONObject().put("store", Jobs.cashbox()).put("type", "debit").put("source", 100)
                .put("cash", true).put("sum", 40).put("status", true).put("date", now).put("_shift", shift).put("_register", till);
        Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrderDefault(cash, cb));
        // Copied from the debit order, so it keeps its shift, register, store and cash flag and
        // changes only type, source and sum.
        JSONObject payOut = new JSONObject(cash.toString()).put("type", "credit").put("source", 200).put("sum", 5);
        Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrderDefault(payOut, cb));
        App.startJob(902); // the registers' refresh
        Jobs.drawer(work, R.id.mi_register);
        String held = UtilsConverter.formatCurrency(45); // 10 + 40 - 5
        // The held amount is looked for only within the row naming the register, so a 45 shown
        // elsewhere does not satisfy the wait.
        Jobs.await(() -> Jobs.shown(Jobs.row(Jobs.laidOut((ViewGroup) work.findViewById(R.id.list)), "Till 1"), held) != null);
        ((ViewPager) work.findViewById(R.id.pager)).setCurrentItem(1);
        // The first shift's label is fmt_shift_name formatted with 1.
        String name = work.getString(R.string.fmt_shift_name, "1");
        View[] row = {null}; // the shift's row, once it names its register (which comes after it): the card shows that register's money
        Jobs.await(() -> {
            row[0] = Jobs.shown(Jobs.laidOut(work.getWindow().getDecorView()), name);
            while (row[0] != null && !row[0].hasOnClickListeners()) row[0] = (View) row[0].getParent();
            return row[0] != null && ((TextView) row[0].findViewById(R.id.tv_store)).getText().toString().startsWith("Till 1");
        });
        row[0].performClick();
        Intent frame = shadowOf(work).getNextStartedActivity();
        // The card is an ActFrame, so its frame extra, naming the shift frame, is what tells which
        // card opened.
        assertEquals("com.mellelor.activity.ActFrame.FRAME_SHIFT", frame.getStringExtra(ActFrame.KEY_FRAME));
        return Robolectric.buildActivity(ActFrame.class, frame).setup().get();
    }

    @Test
    public void shiftCardShowsItsCashSaleAndListsItsPayment() throws Exception {
        ActFrame card = shiftCard("shift.card@shop.test", false);
        View root = Jobs.laidOut(card.getWindow().getDecorView());
        // The card's figures use formatMoney: 40 in cash from one sale, 10 at opening, 5 paid out,
        // and 45 under the current-money label since the shift is still open.
        assertEquals(UtilsConverter.formatMoney(40), ((TextView) root.findViewById(R.id.tv_cashSales)).getText().toString());
        assertEquals("1", ((TextView) root.findViewById(R.id.tv_countSales)).getText().toString());
        assertEquals(UtilsConverter.formatMoney(10), ((TextView) root.findViewById(R.id.tv_moneyStart)).getText().toString());
        assertEquals(UtilsConverter.formatMoney(5), ((TextView) root.findViewById(R.id.tv_moneyCredit)).getText().toString());
        assertEquals(card.getString(R.string.lbl_shift_sum_money_current), ((TextView) root.findViewById(R.id.lbl_moneyEnd)).getText().toString());
        assertEquals(UtilsConverter.formatMoney(45), ((TextView) root.findViewById(R.id.tv_moneyEnd)).getText().toString());
        // The list pages show amounts through formatCurrencyDigits with two digits; both the
        // documents page and the orders page must show 40, one for the sale and one for its
        // payment.
        String paid = UtilsConverter.formatCurrencyDigits(40, 2);
        for (Class<?> tab : new Class<?>[]{FrgDetailShiftDocs.class, FrgDetailShiftOrders.class}) // the sale, and its payment
            for (Fragment page : card.getSupportFragmentManager().getFragments())
                if (tab.isInstance(page)) Jobs.await(() -> Jobs.shown(Jobs.laidOut(page.getView()), paid) != null);
    }

    @Test
    public void shiftCardsSoldProductsReportListsTheProductSoldInTheShift() throws Exception {
        ActFrame card = shiftCard("shift.sales@shop.test", false);
        // The sold-products button starts ActReport, built here from that same Intent, which must
        // list the product by name.
        card.findViewById(R.id.btn_product_list_sale).performClick();
        Intent report = shadowOf(card).getNextStartedActivity();
        assertEquals(ActReport.class.getName(), report.getComponent().getClassName());
        ActReport screen = Robolectric.buildActivity(ActReport.class, report).setup().get();
        Jobs.await(() -> Jobs.shown(Jobs.laidOut(screen.getWindow().getDecorView()), "Green tea") != null);
    }

    @Test
    public void shiftCardListsItsWalkInSaleAmongItsDocuments() throws Exception {
        ActFrame card = shiftCard("shift.walk-in@shop.test", true);
        // The documents page must show 20 with two digits; only the walk-in sale carries 20, since
        // the other sale is 40.
        Fragment docs = card.getSupportFragmentManager().getFragments().stream().filter(FrgDetailShiftDocs.class::isInstance).findFirst().get();
        String walkIn = UtilsConverter.formatCurrencyDigits(20, 2);
        Jobs.await(() -> Jobs.shown(Jobs.laidOut(docs.getView()), walkIn) != null);
    }

    /** Posts to the server as the till app does (this app only reads shifts) and gives the new entity's id. */
    private static String post(String path, JSONObject body) throws Exception {
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.stub().port() + path).openConnection();
        post.setRequestMethod("POST");
        // Sends the token saved in preferences as a bearer header; an absent token leaves nothing
        // after "Bearer ".
        post.setRequestProperty("Authorization", "Bearer " + App.getPreferences().getString("token", ""));
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Any status but 200 fails the test before the body is read; the response is then parsed
        // as UTF-8 JSON and data._id returned.
        assertEquals(200, post.getResponseCode());
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("_id");
    }
}
