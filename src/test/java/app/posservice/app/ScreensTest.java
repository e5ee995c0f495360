/*
 * Exercises the app's smaller screens end to end against the shared test server. Each test signs
 * up and reaches a screen the way the launcher does, through the drawer, a button or a bottom
 * sheet. It then acts on that screen and checks the started intent, the screen's result, or what
 * the server lists afterwards. Helpers open a drawer section after sign-up, query server lists
 * (listed, names), build fixtures through screens (tipsJar, annLee, withClient) or directly over
 * HTTPS (shift), and find views by their text or tag. Work runs asynchronously, so checks poll
 * with Jobs.await and lay views out so that lists make their rows.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.ml.scan.HmsScan;
import com.mellelor.App;
import com.mellelor.activity.ActAbout;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActFilter;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActHmsBCAddClient;
import com.mellelor.activity.ActListGroup;
import com.mellelor.activity.ActMainActionsSettings;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActProductStock;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActStaff;
import com.mellelor.activity.ActStore;
import com.mellelor.activity.ActSupplier;
import com.mellelor.activity.ActTaxesSettings;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjFilterDZeroBalance;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstview.CSChartView;
import com.mellelor.fragment.FrgDetailRegister;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;

/** The small screens, each opened the way the app opens it, doing what it is for. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One server serves every test of the class through the class rule; open and the other setup
     * helpers call server.use() before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    private static ActWork open(String email, int menuItem) {
        server.use();
        // Signs up with the given email and opens that drawer section, returning the launcher for
        // the test to drive.
        return Jobs.drawer(Jobs.signUp(email, "secret12"), menuItem);
    }

    /** Whether the server's list has an entry that the check accepts. */
    private static boolean listed(Consumer<UtilsHttpHelper.ResponseJSON> request, Predicate<JSONObject> check) {
        // Walks the data array and stops at the first accepted entry; a missing or empty array
        // gives false, so an await around it keeps polling.
        JSONArray list = Jobs.answer(request).optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++)
            if (check.test(list.optJSONObject(i))) return true;
        return false;
    }

    @Test
    public void storeMadeFromTheStoreListReachesTheServer() {
        // The store list's fab must start the store screen for a result, and that intent is used
        // to build it.
        ActWork work = open("stores@shop.test", R.id.mi_store);
        work.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActStore.class.getName(), create.getComponent().getClassName());
        ActStore screen = Robolectric.buildActivity(ActStore.class, create).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("North warehouse");
        ((EditText) screen.findViewById(R.id.et_address)).setText("1 Quay St");
        // Clicking the Menu.FIRST item must finish the screen with RESULT_OK, and the server list
        // is then polled until the store appears by name.
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getAllStores("test", cb), s -> "North warehouse".equals(s.optString("name"))));
    }

    @Test
    public void cashierInvitedFromTheStaffListReachesTheServer() {
        ActWork work = open("staff@shop.test", R.id.mi_staff);
        work.findViewById(R.id.fab).performClick();
        Intent invite = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActStaff.class.getName(), invite.getComponent().getClassName());
        ActStaff screen = Robolectric.buildActivity(ActStaff.class, invite).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Ann Till");
        ((EditText) screen.findViewById(R.id.et_email)).setText("ann@shop.test");
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The staff entry must be a cashier whose nested data carries both the typed email and the
        // typed name.
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getStaffs("test", cb), s -> "cashier".equals(s.optString("type"))
                && "ann@shop.test".equals(s.optJSONObject("data").optString("email")) && "Ann Till".equals(s.optJSONObject("data").optString("name"))));
    }

    @Test
    public void registerRowOpensItsCardInTheFrameScreenWhereItIsRenamedAndDeleted() throws Exception {
        ActWork work = open("till@shop.test", R.id.mi_main);
        JSONObject till = new JSONObject().put("name", "Till 1");
        Jobs.answer(cb -> UtilsHttpHelper.addRegister("test", till, cb));
        UtilsNetwork.getRegisters(true); // the registers' refresh (job 902), as the register list asks for it after a change
        Jobs.await(() -> !UtilsNetwork.getRegisters(false).isEmpty());
        Jobs.drawer(work, R.id.mi_register);
        View root = work.getWindow().getDecorView();
        // The launcher is laid out again on every poll because the register list is filled
        // asynchronously; a null list or one without rows means not ready yet.
        Jobs.await(() -> {
            RecyclerView registers = laidOut(work).findViewById(R.id.list);
            return registers != null && registers.getChildCount() > 0;
        });
        RecyclerView list = root.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent frame = shadowOf(work).getNextStartedActivity();
        // The tapped row must ask the frame screen for its register page, checked both by the
        // extra and by the fragment placed in content.
        assertEquals("com.mellelor.activity.ActFrame.FRAME_REGISTER", frame.getStringExtra(ActFrame.KEY_FRAME));
        ActFrame screen = Robolectric.buildActivity(ActFrame.class, frame).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FrgDetailRegister);
        Consumer<UtilsHttpHelper.ResponseJSON> registers = cb -> UtilsHttpHelper.getRegisters("test", cb);
        // The rename goes through the card, and the server must then list only the new name;
        // deleting through the confirm dialog must then empty the list.
        rename(screen, "Till 2");
        Jobs.await(() -> names(registers).equals(List.of("Till 2")));
        shadowOf(screen).clickMenuItem(R.id.ac_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> names(registers).isEmpty());
    }

    /** Lays the launcher's screen out, so that its lists make their rows. */
    private static View laidOut(ActWork work) {
        return Jobs.laidOut(work.getWindow().getDecorView());
    }

    @Test
    public void plannedDebitShowsOnTheDashboardUnderItsDateAndItsTapOpensTheOrder() throws Exception {
        ActWork work = open("plan@shop.test", R.id.mi_main);
        JSONObject client = new JSONObject().put("name", "Ann");
        String ann = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createClient("test", client, cb)));
        // The planned debit is not completed and is dated two days ahead, now in seconds plus 2 ×
        // 86400, so the dashboard's plan list shows it under a future date.
        JSONObject plan = new JSONObject().put("type", "debit").put("sum", 50).put("status", false).put("source", 100)
                .put("date", System.currentTimeMillis() / 1000 + 2 * 86400)
                .put("contragent", new JSONObject().put("_id", ann).put("name", "Ann").put("type", "clients"));
        Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrder("test", plan, cb));
        Jobs.drawer(work, R.id.mi_main);
        ExpandableListView list = work.findViewById(R.id.lv_plan);
        // Two children are awaited, the date header at position 0 and the order at position 1,
        // along with a visible list and a fresh layout.
        Jobs.await(() -> list.getVisibility() == View.VISIBLE && laidOut(work) != null && list.getChildCount() == 2);
        assertTrue(list.getHeight() > 0); // its own height inside the dashboard's scroll view
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString().isEmpty()); // the date
        View order = list.getChildAt(1);
        // The order row must have a height and a title containing " #", and its sum is compared
        // with the app's own two-decimal format of 50.
        assertTrue(order.getHeight() > 0 && ((TextView) order.findViewById(R.id.tv_name)).getText().toString().contains(" #"));
        assertEquals("Ann", ((TextView) order.findViewById(R.id.tv_cntr)).getText().toString());
        assertEquals(com.mellelor.utils.UtilsConverter.formatDecimal(50.0, 2), ((TextView) order.findViewById(R.id.tv_sum)).getText().toString());
        // Tapping the order must start the frame screen with the order under ARG.data, and its sum
        // of 50 ties it to the plan created above.
        list.performItemClick(order, 1, list.getItemIdAtPosition(1));
        Intent opened = shadowOf(work).getNextStartedActivity();
        assertEquals(ActFrame.class.getName(), opened.getComponent().getClassName());
        assertEquals(50, ((com.mellelor.cstobj.CstObjOrder) opened.getSerializableExtra("ARG.data")).getSum().intValue());
    }

    @Test
    public void walletMadeFromTheAccountListKeepsItsOpeningBalance() throws Exception {
        View balance = tipsJar("wallet@shop.test").findViewById(R.id.ev_balance);
        // The card from tipsJar already shows 100, and the balance editor is reopened so its field
        // can be emptied and saved.
        balance.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) balance.findViewById(R.id.exp_et_balance)).setText("");
        balance.findViewById(R.id.btn_save).performClick();
        assertEquals(com.mellelor.utils.UtilsConverter.formatCurrency(100.0), // a blank balance is not saved as 0
                ((TextView) balance.findViewById(R.id.col_tv_balance)).getText().toString());
    }

    @Test
    public void walletDeletedOnTheCardWhereItWasMadeLeavesTheAccountList() throws Exception {
        ActDetail card = tipsJar("jar@shop.test");
        // The card that created the wallet deletes it here; after confirming, the account list is
        // polled until no Tips jar remains.
        shadowOf(card).clickMenuItem(R.id.ac_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> !listed(cb -> UtilsHttpHelper.getAccounts("test", cb), a -> "Tips jar".equals(a.optString("name"))));
    }

    /** Makes a wallet "Tips jar" with 100 in it on the card that the account list's button opens, and gives that card. */
    private static ActDetail tipsJar(String email) throws Exception {
        ActWork work = open(email, R.id.mi_account);
        work.findViewById(R.id.fab).performClick();
        // The fab opens a sheet, so the looper is idled before the wallet entry is picked and
        // again before the detail screen's intent is read.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsAccountWallet).performClick();
        ShadowLooper.idleMainLooper();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        View name = card.findViewById(R.id.ev_name), balance = card.findViewById(R.id.ev_balance);
        // The name is saved and awaited on the server before the balance is edited, so the balance
        // change is made to an account the server already lists.
        name.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) name.findViewById(R.id.exp_et_name)).setText("Tips jar");
        name.findViewById(R.id.btn_save).performClick();
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getAccounts("test", cb), a -> "Tips jar".equals(a.optString("name"))));
        balance.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) balance.findViewById(R.id.exp_et_balance)).setText("100");
        balance.findViewById(R.id.btn_save).performClick();
        // The account counts as ready only when the server shows the name, a balance of 100 and
        // the type wallet together.
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getAccounts("test", cb), a -> "Tips jar".equals(a.optString("name"))
                && a.optDouble("balance") == 100 && "wallet".equals(a.optString("type"))));
        return card;
    }

    @Test
    public void cashboxCardChartsTheIncomeAndTheOutcomePickedUnderIt() throws Exception {
        ActWork work = open("chart@shop.test", R.id.mi_main);
        App.startJob(602); // the accounts' refresh
        String cashbox = Jobs.cashbox();
        for (String type : new String[]{"debit", "credit"}) {
            // One completed debit of 40 and one credit of 15 go to the cashbox, both dated now, so
            // the chart has income 40, outgoing 15 and a balance of 40 − 15 = 25.
            JSONObject order = new JSONObject().put("store", cashbox).put("type", type).put("source", 300)
                    .put("sum", type.equals("debit") ? 40 : 15).put("status", true).put("date", System.currentTimeMillis() / 1000);
            Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrderDefault(order, cb));
        }
        Jobs.drawer(work, R.id.mi_account);
        // Waits until the launcher shows a view with the text Cashbox before that row is looked up
        // in the list and tapped.
        Jobs.await(() -> Jobs.shown(laidOut(work), "Cashbox") != null);
        Jobs.row(work.findViewById(R.id.list), "Cashbox").performClick(); // the accounts list shows the store too
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        CSChartView chart = card.findViewById(R.id.col_chart_revenue);
        Spinner series = card.findViewById(R.id.col_sp_chartIndex);
        Jobs.await(() -> chart.getMaxValue() == 25); // the balance: 40 in, 15 out
        // Series entry 1 must chart only the 40 of income and entry 2 only the 15 of outgoing
        // money, each awaited because the chart reloads asynchronously.
        series.setSelection(1);
        Jobs.await(() -> chart.getMaxValue() == 40);
        series.setSelection(2);
        Jobs.await(() -> chart.getMaxValue() == 15);
    }

    @Test
    public void taxAddedInTheTaxSettingsShowsInTheirList() {
        ActWork work = open("taxes@shop.test", R.id.mi_company_settings);
        Jobs.await(() -> { // the settings open once the company has come in
            // The edit icon is clicked on each poll until a started activity is seen, so clicks
            // made before the settings have loaded are just repeated.
            work.findViewById(R.id.ev_taxes).findViewById(R.id.iv_edit).performClick();
            return shadowOf(work).peekNextStartedActivityForResult() != null;
        });
        ActTaxesSettings screen = Robolectric.buildActivity(ActTaxesSettings.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = Jobs.laidOut(screen.getWindow().getDecorView()).findViewById(R.id.list);
        // The add button opens a sheet whose name and rate fields are filled before adding; the
        // tax must then reach the server and appear on the screen, which is laid out again on each
        // poll.
        screen.findViewById(R.id.btn_add_taxes).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_tax_name)).setText("VAT");
        ((EditText) sheet.findViewById(R.id.et_tax_rate)).setText("20");
        sheet.findViewById(R.id.btn_add).performClick();
        Jobs.await(() -> names(cb -> UtilsHttpHelper.getTaxes("test", cb)).equals(List.of("VAT")));
        Jobs.await(() -> Jobs.shown(Jobs.laidOut(screen.getWindow().getDecorView()), "VAT") != null);
    }

    @Test
    public void managerPickedOnACashiersCardReachesTheServer() throws Exception {
        ActWork work = open("roles@shop.test", R.id.mi_main);
        // The cashier is created directly on the server, and the staff refresh then brings that
        // entry into the list.
        JSONObject cashier = new JSONObject().put("email", "bob@shop.test").put("password", "bob12345").put("type", "cashier").put("name", "Bob");
        Jobs.answer(cb -> UtilsHttpHelper.createStaff("test", cashier, cb));
        App.startJob(702); // the staff's refresh
        Jobs.drawer(work, R.id.mi_staff);
        Jobs.await(() -> Jobs.shown(laidOut(work), "Bob") != null);
        RecyclerView staff = work.findViewById(R.id.list);
        // Every row showing the cashier's name is clicked; the server holds one such staff member,
        // so one card is started.
        for (int i = 0; i < staff.getChildCount(); i++) if (Jobs.shown(staff.getChildAt(i), "Bob") != null) staff.getChildAt(i).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        View role = card.findViewById(R.id.ev_role);
        role.findViewById(R.id.ll_collapsed).performClick();
        // Choosing the manager radio and saving must change the staff entry's type to manager
        // while keeping its name.
        role.findViewById(R.id.rb_manager).performClick();
        role.findViewById(R.id.btn_save).performClick();
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getStaffs("test", cb), s -> "manager".equals(s.optString("type"))
                && "Bob".equals(s.optJSONObject("data").optString("name"))));
    }

    @Test
    public void financeReportShowsTheCashboxsIncomeOnItsPageAndInTheTotal() throws Exception {
        ActWork work = open("finance@shop.test", R.id.mi_report);
        App.startJob(602); // the accounts' refresh
        String cashbox = Jobs.cashbox();
        JSONObject income = new JSONObject().put("store", cashbox)
                .put("type", "debit").put("source", 300).put("sum", 40).put("status", true).put("date", System.currentTimeMillis() / 1000);
        Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrderDefault(income, cb));
        // The finance report tile starts the report screen, which is built from the started
        // intent.
        work.findViewById(R.id.ll_reportFinance).performClick();
        ActReport report = Robolectric.buildActivity(ActReport.class, shadowOf(work).getNextStartedActivity()).setup().get();
        View root = report.getWindow().getDecorView();
        for (String name : new String[]{"Cashbox", report.getString(R.string.lbl_report_finance_total)}) // the cashbox's page and the total's
            Jobs.await(() -> { // once its sums have come in
                // Each page is found by its quoted title and then climbed through its parents
                // until a view holding tv_debit is reached; the page passes once that field reads
                // 40.00, the cashbox's single income.
                View page = Jobs.shown(root, report.getString(R.string.smb_quotation_mark, name));
                while (page != null && page.findViewById(R.id.tv_debit) == null) page = (View) page.getParent();
                return page != null && "40.00".equals(((TextView) page.findViewById(R.id.tv_debit)).getText().toString());
            });
    }

    /** Opens a shift of the register on the server, as the till app does (this app only reads shifts); closed, or not when null. */
    private static void shift(String register, Object closed) throws Exception {
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.stub().port() + "/shifts").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "Bearer " + App.getPreferences().getString("token", ""));
        post.setDoOutput(true);
        long now = System.currentTimeMillis() / 1000;
        // The shift opened a minute before now; closed is either a time in seconds or
        // JSONObject.NULL, which is written as JSON null so the shift stays open.
        post.getOutputStream().write(new JSONObject().put("_register", register).put("open", now - 60).put("closed", closed)
                .put("data", new JSONObject().put("open_money", 0).put("close_money", 0)).toString().getBytes(StandardCharsets.UTF_8));
        // Any response code other than 200 fails the test at once.
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void openShiftsFilterLeavesOnlyTheOpenShift() throws Exception {
        ActWork work = open("shifts@shop.test", R.id.mi_main);
        String till = Jobs.answer(cb -> UtilsHttpHelper.addRegister("test", new JSONObject(), cb)).getJSONObject("data").getString("_id");
        // One closed shift and one open shift, so the list first counts 2 and the open-shifts
        // filter must bring it down to 1.
        shift(till, System.currentTimeMillis() / 1000);
        shift(till, JSONObject.NULL);
        Jobs.drawer(work, R.id.mi_register);
        ((ViewPager) work.findViewById(R.id.pager)).setCurrentItem(1);
        Jobs.await(() -> Jobs.shown(laidOut(work), work.getString(R.string.fmt_list_item_count, "2")) != null);
        // The parent of the count text is taken as the shifts' header, which holds their filter
        // icon.
        View shifts = (View) Jobs.shown(work.getWindow().getDecorView(), work.getString(R.string.fmt_list_item_count, "2")).getParent();
        shifts.findViewById(R.id.iv_filter).performClick();
        Intent filter = shadowOf(work).getNextStartedActivityForResult().intent;
        ActFilter screen = Robolectric.buildActivity(ActFilter.class, filter).setup().get();
        box(screen.findViewById(R.id.ll_filters), screen.getString(R.string.filter_name_shifts_open)).performClick();
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        // receiveResult passes the filter screen's code and intent back to the launcher, as the
        // system would once that screen finishes.
        shadowOf(work).receiveResult(filter, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Jobs.await(() -> Jobs.shown(laidOut(work), work.getString(R.string.fmt_list_item_count, "1")) != null);
    }

    @Test
    public void moneyListFilteredToLaterOnlyLeavesThePostedOrderOut() throws Exception {
        ActWork work = open("held@shop.test", R.id.mi_main);
        // A single completed debit, so the money list starts with one item.
        JSONObject income = new JSONObject().put("type", "debit").put("source", 300).put("sum", 40).put("status", true)
                .put("date", System.currentTimeMillis() / 1000);
        Jobs.answer(cb -> UtilsHttpHelper.createMoneyOrderDefault(income, cb));
        Jobs.drawer(work, R.id.mi_motion_money);
        Jobs.await(() -> Jobs.shown(laidOut(work), work.getString(R.string.fmt_list_item_count, "1")) != null);
        work.findViewById(R.id.iv_filter).performClick();
        Intent filter = shadowOf(work).getNextStartedActivityForResult().intent;
        ActFilter screen = Robolectric.buildActivity(ActFilter.class, filter).setup().get();
        ((View) box(screen.findViewById(R.id.ll_filters), screen.getString(R.string.filter_name_status)).getParent()).performClick();
        AlertDialog statuses = (AlertDialog) ShadowDialog.getLatestDialog();
        Jobs.laidOut(statuses.getWindow().getDecorView()); // its rows show the ticks
        statuses.getListView().performItemClick(null, 0, 0); // "Completed" off, "Later" (the orders not posted yet) left on
        statuses.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        shadowOf(work).receiveResult(filter, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The refresh indicator must stop before the count is read, and the count must then be 0,
        // since the only order is completed.
        Jobs.await(() -> !((SwipeRefreshLayout) work.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(work.getString(R.string.fmt_list_item_count, "0"), ((TextView) work.findViewById(R.id.tv_count)).getText().toString());
    }

    /** Renames on a card: opens its name field, types and saves. */
    static void rename(Activity card, String name) {
        // Expands the name field from its collapsed row, replaces the text and saves; callers wait
        // on the server for the change to land.
        View field = card.findViewById(R.id.ev_name);
        field.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) field.findViewById(R.id.exp_et_name)).setText(name);
        field.findViewById(R.id.btn_save).performClick();
    }

    /** The names the server's list holds. */
    private static List<String> names(Consumer<UtilsHttpHelper.ResponseJSON> request) {
        // Collects each entry's name in server order; a missing data array gives an empty list,
        // which the delete checks wait for.
        JSONArray list = Jobs.answer(request).optJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
        return names;
    }

    /** The server's clients. */
    private static final Consumer<UtilsHttpHelper.ResponseJSON> clients = cb -> UtilsHttpHelper.getClients("test", 0, 100, cb);

    @Test
    public void clientMadeFromTheClientListIsRenamedAndDeletedOnItsCard() {
        ActWork work = open("clients@shop.test", R.id.mi_client);
        rename(annLee(work), "Ann Park");
        Jobs.await(() -> names(clients).equals(List.of("Ann Park")));
        RecyclerView list = work.findViewById(R.id.list); // back in the list, which shows the saved client
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() == 1);
        // Tapping the row opens a new card for the saved client, which deletes it after the
        // confirm dialog.
        list.getChildAt(0).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(card).clickMenuItem(R.id.ac_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> names(clients).isEmpty());
    }

    @Test
    public void clientRenamedOnTheCardWhereItWasMadeIsDeletedThere() {
        // Here the card that created and named the client deletes it without going back to the
        // list.
        ActDetail card = annLee(open("annlee@shop.test", R.id.mi_client));
        shadowOf(card).clickMenuItem(R.id.ac_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> names(clients).isEmpty());
    }

    /** Makes a client "Ann Lee" on the card that the client list's button opens, and gives that card. */
    private static ActDetail annLee(ActWork work) {
        // The fab's sheet offers a person client; the card it starts is built, named Ann Lee, and
        // handed back once the server lists exactly that name.
        work.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsClientPerson).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        rename(card, "Ann Lee");
        Jobs.await(() -> names(clients).equals(List.of("Ann Lee")));
        return card;
    }

    @Test
    public void supplierMadeFromTheSupplierListIsRenamedOnItsCard() {
        ActWork work = open("suppliers@shop.test", R.id.mi_supplier);
        work.findViewById(R.id.fab).performClick();
        // The supplier screen is started without a result request, so getNextStartedActivity reads
        // it here rather than the for-result variant.
        ActSupplier screen = Robolectric.buildActivity(ActSupplier.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.exp_et_name)).setText("Tea farm");
        shadowOf(screen).clickMenuItem(R.id.ac_ok);
        Consumer<UtilsHttpHelper.ResponseJSON> suppliers = cb -> UtilsHttpHelper.getAllSuppliers("test", cb);
        Jobs.await(() -> names(suppliers).equals(List.of("Tea farm")));
        RecyclerView list = work.findViewById(R.id.list);
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() == 1);
        list.getChildAt(0).performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        rename(card, "Tea garden");
        Jobs.await(() -> names(suppliers).equals(List.of("Tea garden")));
    }

    @Test
    public void aboutFromTheAppSettingsShowsTheVersion() {
        ActWork work = open("about@shop.test", R.id.mi_app_settings);
        // The about row must start the about screen, whose version text must contain the app's
        // version name; that text is also the failure message.
        work.findViewById(R.id.tv_about).performClick();
        Intent about = shadowOf(work).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());
        ActAbout screen = Robolectric.buildActivity(ActAbout.class, about).setup().get();
        String version = ((TextView) screen.findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version, version.contains(App.getVersionName()));
    }

    /** The check box with that text among the views under root. */
    static CheckBox box(View root, String text) {
        // Casts the view Jobs.shown finds for that text; a view of another type throws
        // ClassCastException.
        return (CheckBox) Jobs.shown(root, text);
    }

    @Test
    public void filterFromTheProductListAppliesTheToggledFilter() {
        ActWork work = open("filter@shop.test", R.id.mi_product);
        work.findViewById(R.id.iv_filter).performClick();
        Intent filter = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActFilter.class.getName(), filter.getComponent().getClassName());
        ActFilter screen = Robolectric.buildActivity(ActFilter.class, filter).setup().get();
        CheckBox zero = box(screen.findViewById(R.id.ll_filters), screen.getString(R.string.filter_name_zero_balance));
        // The starting state is read first, so the test holds whether the filter began on or off,
        // and the result must carry the opposite.
        boolean was = zero.isChecked();
        zero.performClick();
        shadowOf(screen).clickMenuItem(Menu.FIRST);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ArrayList<?> filters = (ArrayList<?>) shadowOf(screen).getResultIntent().getSerializableExtra(ActFilter.KEY_FILTERS);
        CstObjFilterParent applied = null;
        // The last zero-balance filter in the returned list is taken as the applied one.
        for (Object f : filters) if (f instanceof CstObjFilterDZeroBalance) applied = (CstObjFilterParent) f;
        assertEquals(!was, applied.isEnabled());
    }

    @Test
    public void actionChosenFromTheDashboardsMoreActionsIsSaved() {
        server.use();
        ActWork work = Jobs.signUp("actions@shop.test", "secret12");
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The more actions entry is found in the sheet by its tag_object tag.
        tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "more_actions").performClick();
        Intent settings = shadowOf(work).getNextStartedActivity();
        assertEquals(ActMainActionsSettings.class.getName(), settings.getComponent().getClassName());
        ActivityController<ActMainActionsSettings> screen = Robolectric.buildActivity(ActMainActionsSettings.class, settings).setup();
        // The saved order is read before any change, and staff must not be its last entry yet.
        ArrayList<String> before = UtilsStatic.getMainActions();
        assertNotEquals("staff", before.get(before.size() - 1));
        CheckBox staff = box(screen.get().findViewById(R.id.ll_actions), screen.get().getString(UtilsStatic.getActionName("staff")));
        assertTrue(staff.isChecked());
        // Two clicks leave the box checked but move staff to the end: the expected order below is
        // the old one with staff removed and then appended.
        staff.performClick();
        staff.performClick();
        // Leaving with back must still report RESULT_OK and save the new order.
        screen.get().onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        before.remove("staff");
        before.add("staff");
        assertEquals(before, UtilsStatic.getMainActions());
    }

    /** The view under root whose tag_object is that tag. */
    static View tagged(View root, String tag) {
        // Depth-first search that checks the root itself first and then each child in order,
        // returning the first match; a view that is not a group ends its branch with null.
        if (tag.equals(root.getTag(R.id.tag_object))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tagged(((ViewGroup) root).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void groupPickedForANewProductIsReturned() {
        server.use();
        ActWork work = Jobs.signUp("groups@shop.test", "secret12");
        // onFragmentAction is called directly with the sheet entry's id, as if that entry were
        // picked, to start the group screen.
        work.onFragmentAction(R.id.ll_bsProductGroup);
        ActProduct group = Robolectric.buildActivity(ActProduct.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ((EditText) group.findViewById(R.id.et_name)).setText("Drinks");
        shadowOf(group).clickMenuItem(Menu.FIRST);
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb), p -> "Drinks".equals(p.optString("name"))));
        Jobs.drawer(work, R.id.mi_product);
        // A one-element array lets the lambda below store the group it finds.
        CstObjProduct[] drinks = {null};
        Jobs.await(() -> {
            for (CstObjProduct p : UtilsNetwork.getProducts().values()) if (p.isGroup() && "Drinks".equals(p.getName())) drinks[0] = p;
            return drinks[0] != null;
        });

        work.onFragmentAction(R.id.ll_bsProductInventory);
        ActProduct product = Robolectric.buildActivity(ActProduct.class, shadowOf(work).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.tv_group).performClick();
        Intent pick = shadowOf(product).getNextStartedActivityForResult().intent;
        assertEquals(ActListGroup.class.getName(), pick.getComponent().getClassName());
        ActListGroup screen = Robolectric.buildActivity(ActListGroup.class, pick).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The list is measured and laid out in a 1000 × 2000 area so that it creates the rows
        // searched below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Drinks".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) row = list.getChildAt(i);
        // Ticking the row's check and confirming must return the group's id under ARG.id_group.
        row.findViewById(R.id.iv_check).performClick();
        shadowOf(screen).clickMenuItem(Menu.FIRST);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(drinks[0].getId(), shadowOf(screen).getResultIntent().getStringExtra("ARG.id_group"));
    }

    /** Opens the selection screen and taps its first row (the list takes touches, not clicks). */
    static ActSelect pickFirst(Intent selectIntent) {
        ActSelect select = Robolectric.buildActivity(ActSelect.class, selectIntent).setup().get();
        RecyclerView list = select.findViewById(R.id.list);
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() > 0);
        View row = list.getChildAt(0);
        // The touch lands on the centre of row 0, a down and then an up 50 ms later at the same
        // point, which the list reads as a tap.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return select;
    }

    @Test
    public void openingStockFromAPickedSupplierStocksTheNewProduct() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("pick@shop.test", "secret12");
        JSONObject acme = new JSONObject().put("name", "Acme Tea");
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", acme, cb)).optBoolean("status"));
        // Job 302 is started, and the test waits until a current supplier is set before the stock
        // screen is opened.
        App.startJob(302);
        Jobs.await(() -> UtilsNetwork.getCurrentSupplier() != null);

        work.onFragmentAction(R.id.ll_bsProductInventory);
        ActProduct product = Robolectric.buildActivity(ActProduct.class, shadowOf(work).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.btn_stock).performClick();
        Intent stockIntent = shadowOf(product).getNextStartedActivityForResult().intent;
        ActivityController<ActProductStock> stock = Robolectric.buildActivity(ActProductStock.class, stockIntent).setup();
        stock.get().findViewById(R.id.btn_selectSupplier).performClick();
        Intent selectIntent = shadowOf(stock.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActSelect.class.getName(), selectIntent.getComponent().getClassName());

        ActSelect select = pickFirst(selectIntent);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(stock.get()).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The picked supplier's name must show on the select button once its result has been
        // passed back.
        assertEquals("Acme Tea", ((TextView) stock.get().findViewById(R.id.btn_selectSupplier)).getText().toString());

        ((EditText) stock.get().findViewById(R.id.et_stock)).setText("6"); // in the main store, bought at 2
        ((EditText) stock.get().findViewById(R.id.exp_et_pprice)).setText("2");
        // Leaving through home must return the stock entries in the result intent, which is then
        // handed to the product screen.
        shadowOf(stock.get()).clickMenuItem(android.R.id.home);
        shadowOf(product).receiveResult(stockIntent, Activity.RESULT_OK, shadowOf(stock.get()).getResultIntent());
        ((EditText) product.findViewById(R.id.et_name)).setText("Green tea"); // no code: the server gives one
        shadowOf(product).clickMenuItem(Menu.FIRST);
        // The product passes once the server's stock for the current store is 6.
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb),
                p -> CstObjProduct.fromJson(p).getStockFor(UtilsNetwork.getCurrentStore().getId()) == 6));
    }

    /** Signs up with a client "Ann" (that card, no discount) in the cache, as the clients' refresh fills it. */
    private static ActWork withClient(String email, String card) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        // The discount card may be empty, as in the loyalty test; job 402 is then awaited until
        // the client cache is not empty.
        JSONObject ann = new JSONObject().put("name", "Ann").put("discount_card", card);
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb)).optBoolean("status"));
        App.startJob(402);
        Jobs.await(() -> !UtilsNetwork.getClients().isEmpty());
        return work;
    }

    @Test
    public void cardScannedFromTheClientListOpensThatClient() throws Exception {
        ActWork work = withClient("card@shop.test", "4600123");
        Jobs.drawer(work, R.id.mi_client);
        // A camera entry and the camera permission are added so that the scan screen can open its
        // camera view.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(work.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(work).clickMenuItem(R.id.ac_bc);
        Intent scan = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActHmsBCAddClient.class.getName(), scan.getComponent().getClassName());
        ActHmsBCAddClient screen = Robolectric.buildActivity(ActHmsBCAddClient.class, scan).setup().get();
        // the scan kit hands what its camera decodes to the callback the screen gave its view
        View camera = ((ViewGroup) screen.findViewById(R.id.fl_remote)).getChildAt(0);
        // The callback field is read by reflection from the first child of fl_remote and called
        // with one result carrying 4600123, the client's card.
        java.lang.reflect.Field callback = camera.getClass().getDeclaredField("callback");
        callback.setAccessible(true);
        ((OnResultCallback) callback.get(camera)).onResult(new HmsScan[]{new HmsScan("4600123")});

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(work).receiveResult(scan, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // On the scanned result the list must start that client's card, whose toolbar title must
        // be the client's name.
        Intent detail = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActDetail.class.getName(), detail.getComponent().getClassName());
        ActDetail card = Robolectric.buildActivity(ActDetail.class, detail).setup().get();
        assertEquals("Ann", ((androidx.appcompat.widget.Toolbar) card.findViewById(R.id.toolbar_detail)).getTitle().toString());
    }

    /** The server's client "Ann" once the check accepts it. */
    private static void awaitAnn(Predicate<JSONObject> check) {
        // Polls the client list until an entry named Ann also passes the given check.
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getClients("test", 0, 100, cb), c -> "Ann".equals(c.optString("name")) && check.test(c)));
    }

    @Test
    public void discountSavedOnTheClientCardStaysADiscountListedAsAPercentAndBonusSavesBonus() throws Exception {
        ActWork work = withClient("loyalty@shop.test", "");
        // The bonus program is enabled on the server first, so the discount row on the card offers
        // a bonus choice.
        JSONObject bonus = new JSONObject().put("bonus_program", new JSONObject().put("enabled", true));
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.updateSettingsCompany("test", bonus, cb)).optBoolean("status"));
        NavigationView drawer = work.findViewById(R.id.nav_view);
        work.onNavigationItemSelected(drawer.getMenu().findItem(R.id.mi_main)); // the dashboard reads the company's settings
        Jobs.await(UtilsStatic::isBonusEnabled);
        work.onNavigationItemSelected(drawer.getMenu().findItem(R.id.mi_client));
        View root = work.getWindow().getDecorView();
        Jobs.await(() -> {
            RecyclerView clients = Jobs.laidOut(root).findViewById(R.id.list);
            return clients != null && clients.getChildCount() > 0;
        });
        ((RecyclerView) root.findViewById(R.id.list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        View discount = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.ev_discount);

        // The switch is pressed and the root laid out again before the discount field is filled
        // with 7.5.
        discount.findViewById(R.id.iv_switch).performClick();
        Jobs.laidOut(discount.getRootView());
        ((EditText) discount.findViewById(R.id.exp_et_dis)).setText("7.5");
        discount.findViewById(R.id.btn_save).performClick();
        // The server must store 7.5 as a discount, and the list's caption must read 7.5% once it
        // refreshes.
        awaitAnn(c -> "discount".equals(c.optString("loyalty_type")) && c.optDouble("discount") == 7.5);
        Jobs.await(() -> "7.5%".equals(((TextView) ((RecyclerView) Jobs.laidOut(root).findViewById(R.id.list)).getChildAt(0).findViewById(R.id.tv_caption)).getText().toString()));

        // Pressing the switch again, picking entry 1 of the bonus program spinner and saving must
        // change the loyalty type to bonus.
        discount.findViewById(R.id.iv_switch).performClick();
        Jobs.laidOut(discount.getRootView());
        ((Spinner) discount.findViewById(R.id.spinnerBonusProgram)).setSelection(1);
        ShadowLooper.idleMainLooper();
        discount.findViewById(R.id.btn_save).performClick();
        awaitAnn(c -> "bonus".equals(c.optString("loyalty_type")));
    }
}
