/*
 * Checks that the panels of client and supplier cards (phones, e-mails, sex, birthday and company
 * details) are saved to the test server and shown again when the card is reopened. Each test signs
 * up a new owner, so the server lists hold exactly the entries that test created. The reopen and
 * awaitServer helpers rely on that single entry. The shared field work holds the launcher that
 * each helper clicks through. Every value typed on a card is read back twice: once from the server
 * inside Jobs.await checks, and once from the views of a card rebuilt from the list row's intent.
 * A further test posts sales directly through UtilsHttpHelper and checks the client's statistic
 * tab.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActList;
import com.mellelor.activity.ActSupplier;
import com.mellelor.activity.ActWork;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** The panels of a client's and a supplier's card, saved to the server and shown again when the card is reopened. */
@RunWith(RobolectricTestRunner.class)
public class CounterpartyTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * A request reused by the tests' awaitServer checks to read the server's clients.
     */
    private final Consumer<UtilsHttpHelper.ResponseJSON> clients = cb -> UtilsHttpHelper.getClients("test", 0, 100, cb);
    /**
     * Set by signUpAndList, or directly by tests that sign up on their own. The list, reopen and
     * newCard helpers all click through it, so it must be set before any of them runs.
     */
    private ActWork work;

    /** Signs up and opens the drawer's list of clients or suppliers. */
    private void signUpAndList(String email, int menuItem) {
        server.use();
        work = Jobs.signUp(email, "secret12");
        list(menuItem);
    }

    private void list(int menuItem) {
        Jobs.drawer(work, menuItem);
    }

    /** A client of the kind picked on the client list's add sheet, named on its new card once the server has it. */
    private ActDetail newClient(String email, int kind, String name) {
        signUpAndList(email, R.id.mi_client);
        work.findViewById(R.id.fab).performClick();
        // The kind id picks the row of the add sheet, which decides whether a person or a legal
        // client's card is built.
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        ScreensTest.rename(card, name);
        // Returns only once the server holds the new name, so later panel saves change an existing
        // client.
        awaitServer(clients, c -> name.equals(c.optString("name")));
        return card;
    }

    /** The server's only entry once the check accepts it. */
    private static void awaitServer(Consumer<UtilsHttpHelper.ResponseJSON> request, Predicate<JSONObject> check) {
        Jobs.await(() -> {
            JSONArray list = Jobs.answer(request).optJSONArray("data");
            // The data array is null when the answer carries none, and that case counts as not yet
            // saved.
            return list != null && list.length() == 1 && check.test(list.optJSONObject(0));
        });
    }

    /** The card of the list's only entry, opened with a tap on its row. */
    private ActDetail reopen() {
        RecyclerView list = work.findViewById(R.id.list);
        // Waits until the list shows its single row before tapping it, since the row appears only
        // after the list has loaded.
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() == 1);
        list.getChildAt(0).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        Jobs.laidOut(card.getWindow().getDecorView());
        return card;
    }

    /** A tap on a view that the user sees. */
    private static void tap(View parent, int id) {
        View view = parent.findViewById(id);
        // Asserting visibility stops a test from passing by clicking a view that the user could
        // not reach.
        assertTrue(view.isShown());
        view.performClick();
    }

    /** Opens the panel, types the first value, adds a row with the add button for the second, and saves. */
    private static void addTwo(View panel, int field, String first, String second) {
        tap(panel, R.id.ll_collapsed);
        ((EditText) panel.findViewById(field)).setText(first);
        tap(panel, R.id.btn_add);
        ((EditText) panel.findViewById(R.id.exp_ll_list).findViewById(R.id.et_single)).setText(second);
        tap(panel, R.id.btn_save);
    }

    /** Adds two phones and two e-mails on the card, as the server then lists them. */
    private static void addPhonesAndEmails(ActDetail card, Consumer<UtilsHttpHelper.ResponseJSON> request) {
        addTwo(card.findViewById(R.id.ev_phone), R.id.exp_et_phone, "+15550101", "+15550102");
        // String.valueOf turns a missing field into "null", so the comparison just fails instead
        // of throwing.
        awaitServer(request, c -> String.valueOf(c.opt("phones")).equals("[\"+15550101\",\"+15550102\"]"));
        addTwo(card.findViewById(R.id.ev_email), R.id.exp_et_email, "ann@lee.test", "ann@work.test");
        awaitServer(request, c -> String.valueOf(c.opt("emails")).equals("[\"ann@lee.test\",\"ann@work.test\"]"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first and the further value that a collapsed phone or e-mail panel shows. */
    private static String two(ActDetail card, int panel) {
        View view = card.findViewById(panel);
        // For the phones added by addPhonesAndEmails this gives "+15550101 +15550102": the
        // description holds the first value and the list row the second.
        return text(view, R.id.col_tv_description) + " " + text(view.findViewById(R.id.col_ll_list), R.id.tv_single);
    }

    @Test
    public void personsPhonesEmailsSexAndBirthdayReachTheServerAndShowOnReopening() {
        ActDetail card = newClient("person@shop.test", R.id.ll_bsClientPerson, "Ann Lee");
        addPhonesAndEmails(card, clients);
        View sex = card.findViewById(R.id.ev_sex);
        tap(sex, R.id.ll_collapsed);
        tap(sex, R.id.col_iv_female);
        tap(sex, R.id.btn_save);
        awaitServer(clients, c -> "female".equals(c.optString("sex")));
        tap(card.findViewById(R.id.ev_birthday), R.id.iv_edit);
        ShadowLooper.idleMainLooper();
        // The date picker is found among the card's fragments, since it is shown as a dialog
        // fragment and not as a started screen.
        for (Fragment picker : card.getSupportFragmentManager().getFragments())
            if (picker instanceof DatePickerDialog) {
                ((DatePickerDialog) picker).onDayOfMonthSelected(1990, 4, 17);
                tap(picker.getView(), com.wdullaer.materialdatetimepicker.R.id.mdtp_ok);
            }
        // The birthday check also requires the sex and the two phones, so the date save must not
        // overwrite the fields saved before it.
        awaitServer(clients, c -> c.optLong("bday") > 0 && "female".equals(c.optString("sex")) && c.optJSONArray("phones").length() == 2);

        card = reopen();
        assertEquals("+15550101 +15550102", two(card, R.id.ev_phone));
        assertEquals("ann@lee.test ann@work.test", two(card, R.id.ev_email));
        // The collapsed sex panel shows its label and value together, for example "Sex: Female".
        assertEquals("Sex: Female", text(card.findViewById(R.id.ev_sex), R.id.col_tv_description));
        String birthday = text(card.findViewById(R.id.ev_birthday), R.id.tv_title);
        assertTrue(birthday, birthday.startsWith("Birthday:") && birthday.contains("1990"));
    }

    /** Opens the company panel, types the first detail, adds a row with the add button for the second, and saves. */
    private static void addDetails(View panel) {
        tap(panel, R.id.ll_collapsed);
        assertFalse(panel.findViewById(R.id.til_tax_number).isShown()); // a client's panel keeps none, a supplier's only for the firm
        ((EditText) panel.findViewById(R.id.et_key)).setText("Reg no");
        ((EditText) panel.findViewById(R.id.et_value)).setText("4455");
        tap(panel, R.id.btn_add);
        View row = panel.findViewById(R.id.exp_ll_list);
        ((EditText) row.findViewById(R.id.et_key)).setText("Director");
        ((EditText) row.findViewById(R.id.et_value)).setText("Ann Lee");
        tap(panel, R.id.btn_save);
    }

    /** The details as the server keeps them: key and value of each, in order. */
    private static String details(JSONObject counterparty) {
        JSONArray list = counterparty.optJSONArray("details");
        StringBuilder details = new StringBuilder();
        // The loop condition covers a missing details array, which yields an empty string.
        for (int i = 0; list != null && i < list.length(); i++)
            details.append(list.optJSONObject(i).optString("key")).append('=').append(list.optJSONObject(i).optString("value")).append(';');
        return details.toString();
    }

    /** The details that the reopened card's company panel lists. */
    private static String shown(ActDetail card) {
        ViewGroup rows = card.findViewById(R.id.ev_company).findViewById(R.id.col_ll_list);
        StringBuilder details = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            details.append(text(rows.getChildAt(i), R.id.tv_caption)).append('=').append(text(rows.getChildAt(i), R.id.tv_subhead)).append(';');
        return details.toString();
    }

    @Test
    public void companysDetailsReachTheServerAndShowOnReopening() {
        ActDetail card = newClient("legal@shop.test", R.id.ll_bsClientLegal, "Lee Trading");
        addDetails(card.findViewById(R.id.ev_company));
        awaitServer(clients, c -> details(c).equals("Reg no=4455;Director=Ann Lee;"));
        assertEquals("Reg no=4455;Director=Ann Lee;", shown(reopen()));
    }

    @Test
    public void suppliersPhonesEmailsAndDetailsReachTheServerAndShowOnReopening() {
        signUpAndList("supplier@shop.test", R.id.mi_supplier);
        work.findViewById(R.id.fab).performClick();
        // The supplier screen is started without a result, so its intent comes from
        // getNextStartedActivity.
        ActSupplier screen = Robolectric.buildActivity(ActSupplier.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.exp_et_name)).setText("Tea farm");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        Consumer<UtilsHttpHelper.ResponseJSON> suppliers = cb -> UtilsHttpHelper.getAllSuppliers("test", cb);
        awaitServer(suppliers, s -> "Tea farm".equals(s.optString("name")));
        ActDetail card = reopen();
        // The same phone, e-mail and details helpers used for clients run on the supplier's card,
        // read back through the suppliers request.
        addPhonesAndEmails(card, suppliers);
        addDetails(card.findViewById(R.id.ev_company));
        awaitServer(suppliers, s -> details(s).equals("Reg no=4455;Director=Ann Lee;") && s.optJSONArray("phones").length() == 2);

        card = reopen();
        assertEquals("+15550101 +15550102", two(card, R.id.ev_phone));
        assertEquals("ann@lee.test ann@work.test", two(card, R.id.ev_email));
        assertEquals("Reg no=4455;Director=Ann Lee;", shown(card));
    }

    /** Posts a sale of one tea to the client (none: a walk-in sale). */
    private static void sale(String store, JSONObject client) throws Exception {
        // The date is sent in seconds, as the division by 1000 of the milliseconds clock shows.
        JSONObject sale = new JSONObject().put("store", store).put("status", true).put("date", System.currentTimeMillis() / 1000)
                .put("from", new JSONObject().put("_id", store).put("type", "stores"))
                .put("products", new JSONArray().put(new JSONObject().put("_id", "tea").put("name", "Tea").put("qty", 1).put("price", 4)));
        // Without a "to" party the sale is a walk-in one, and it must not appear in any client's
        // history.
        if (client != null) sale.put("to", client);
        Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.SALE), sale, null, cb));
    }

    @Test
    public void clientsDocumentsListOnTheCardsStatisticTabAndOpen() throws Exception {
        server.use();
        work = Jobs.signUp("history@shop.test", "secret12");
        JSONObject ann = new JSONObject().put("name", "Ann");
        // The new client's server id goes into the first sale's "to" party, which links that sale
        // to Ann.
        String id = Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb)).getJSONObject("data").getString("_id");
        App.startJob(402);
        App.startJob(502);
        // The sales need the current store's id, so they wait until UtilsNetwork has a store and a
        // non-empty client list.
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && !UtilsNetwork.getClients().isEmpty());
        sale(UtilsNetwork.getCurrentStore().getId(), new JSONObject().put("_id", id).put("name", "Ann").put("type", "clients"));
        sale(UtilsNetwork.getCurrentStore().getId(), null);
        list(R.id.mi_client);
        ActDetail card = reopen();
        TabLayout tabs = card.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup history = card.findViewById(R.id.ev_history_product).findViewById(R.id.ll_history);
        Jobs.await(() -> history.getChildCount() == 1); // Ann's sale, not the walk-in one
        assertTrue(history.getChildAt(0).isShown());
        history.getChildAt(0).performClick();
        // Tapping a history row opens the document in ActFrame.
        assertEquals(ActFrame.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        tap(card.findViewById(R.id.ev_history_product), R.id.btn_more);
        // The more button opens the full list in ActList, whose count must show only the one sale
        // to Ann.
        Intent more = shadowOf(card).getNextStartedActivity();
        View list = Robolectric.buildActivity(ActList.class, more).setup().get().getSupportFragmentManager().findFragmentById(R.id.frg_list).getView();
        Jobs.await(() -> "Items: 1".equals(text(list, R.id.tv_count)));
    }

    /** The card of a new client or account that the FAB of the launcher's screen opens, of the kind picked on its sheet
     *  (the dashboard's: in its quick actions). */
    private ActDetail newCard(String action, int kind) {
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The action tag is looked up on the first sheet and tapped to open the kind sheet. With
        // null, as on the accounts screen, the FAB's sheet already offers the kinds.
        if (action != null) ScreensTest.tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        return Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void newClientsCardFromTheDashboardAndNewAccountsCardOpenWithoutAnError() {
        server.use();
        work = Jobs.signUp("quick@shop.test", "secret12");
        // The statistic list is kept from the first card and checked after the second card opens,
        // so both cards' loads have run.
        ViewGroup statistic = newCard("client", R.id.ll_bsClientPerson).findViewById(R.id.ev_statistic).findViewById(R.id.ll_history);
        list(R.id.mi_account);
        newCard(null, R.id.ll_bsAccountWallet);
        Jobs.await(() -> statistic.getChildCount() > 0);
        // A new client's statistic shows its first row with a value of "0 pcs".
        assertEquals("0 pcs", text(statistic.getChildAt(0), R.id.tv_value));
        Jobs.answer(cb -> UtilsHttpHelper.getAccounts("test", cb)); // a later answer than the new account's history
        // The test passes only if no toast was shown during any of these loads.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
