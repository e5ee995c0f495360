/*
 * Exercises the report screens opened from the work screen against the test server. Each test
 * first calls buyAndSell, which signs up, creates a product, supplier and client, and posts one
 * purchase and one sale through Jobs.post. The work screen and the product are kept in static
 * fields that the later helpers read. drillDown opens one report, waits for a given value, taps
 * its last row and builds the detail screen. Other tests add stores, groups and sales before
 * opening the movement or categories report and comparing its rows' names and counts.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.App;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActFilter;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The reports that the drawer's reports screen opens, over a purchase of 10 teas at 2 and a sale of 3 at 4.50. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Each test calls use() on it through buyAndSell before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Set by buyAndSell and read by post and the report helpers, so buyAndSell must run first in
     * every test; each test overwrites them.
     */
    private static ActWork work;
    private static CstObjProduct tea;

    private static void post(Enums.Docs type, CstObjProduct product, double qty, double price, CstObjCntr from, CstObjCntr to) {
        // Passes 0 for the argument between price and the parties, which this class never varies.
        Jobs.post(work, type, product, qty, price, 0, from, to);
    }

    /** The product made on the server from the JSON, as the server keeps it. */
    private static CstObjProduct created(JSONObject product) {
        // Reads the product back by id, so the tests work with the server's copy rather than the
        // JSON sent.
        String id = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb)));
        return CstObjProduct.fromJson(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", id, cb)).optJSONObject("data"));
    }

    /** Signs up, makes a tea, a supplier and a client, buys 10 at 2 and sells 3 at 4.50 in the main store. */
    private static void buyAndSell(String email) throws Exception {
        server.use();
        work = Jobs.signUp(email, "secret12");
        // Price 4.5 and cost 2 give the sale of 3 a sum of 13.5, a cost of 6 and a profit of 7.5,
        // the figures the month test expects.
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("cost", 2);
        tea = created(goods);
        JSONObject farm = new JSONObject().put("name", "Tea farm"), ann = new JSONObject().put("name", "Ann");
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", farm, cb));
        Jobs.answer(cb -> UtilsHttpHelper.createClient("test", ann, cb));
        // These jobs start before the wait that needs a current store, supplier and client.
        App.startJob(502);
        App.startJob(302);
        App.startJob(402);
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && UtilsNetwork.getCurrentSupplier() != null
                && UtilsNetwork.getCurrentClient() != null);
        CstObjStore store = UtilsNetwork.getCurrentStore();
        // Buying 10 and then selling 3 leaves 7 in the main store.
        post(Enums.Docs.PURCHASE, tea, 10, 2, UtilsNetwork.getCurrentSupplier(), store);
        post(Enums.Docs.SALE, tea, 3, 4.5, store, UtilsNetwork.getCurrentClient());
    }

    /** The screen's view of the id, once it shows the text. */
    private static void shows(android.app.Activity screen, int id, String text) {
        // Idles the main looper on every check so posted UI updates run; the view is looked up
        // afresh each time, and a missing view keeps the condition false.
        Jobs.await(() -> {
            ShadowLooper.idleMainLooper();
            TextView view = Jobs.laidOut(screen.getWindow().getDecorView()).findViewById(id);
            return view != null && text.equals(view.getText().toString());
        });
    }

    /** After buyAndSell, the report opened from the button, once its view of the id shows the text, and the drill-down
     *  that a tap on its last row opens. */
    private static ActDetailReport drillDown(String email, int button, int id, String text) throws Exception {
        buyAndSell(email);
        ActReport report = Jobs.openReport(work, button);
        shows(report, id, text);
        RecyclerView rows = report.findViewById(R.id.rv_list);
        // Measures and lays out the list at a fixed 1000 by 5000 so a view holder exists for the
        // last position; without layout, findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        // The last adapter position's row is tapped, and the Intent it starts is used unchanged to
        // build the detail screen.
        rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView.performClick();
        return Robolectric.buildActivity(ActDetailReport.class, shadowOf(report).getNextStartedActivity()).setup().get();
    }

    @Test
    public void movementReportShowsTheTeasStockBeforeAndAfterTheWeekAndItsDrillDownThePurchaseAndTheSale() throws Exception {
        // An end stock of 7 is 10 bought less 3 sold; the detail shows counts with a pcs suffix,
        // starting from 0 before the purchase.
        ActDetailReport tea = drillDown("movement@shop.test", R.id.ll_reportMovement, R.id.tv_end, "7");
        assertEquals("0 pcs", ((TextView) tea.findViewById(R.id.tv_startCount)).getText().toString());
        assertEquals("7 pcs", ((TextView) tea.findViewById(R.id.tv_endCount)).getText().toString());
        assertEquals("10 pcs", ((TextView) tea.findViewById(R.id.tv_receipt)).getText().toString());
        assertEquals("3 pcs", ((TextView) tea.findViewById(R.id.tv_expense)).getText().toString());
    }

    @Test
    public void movementReportFilteredByTheBackRoomShowsOnlyItsPurchase() throws Exception {
        // A second store is created and refreshed until the map holds two; buying 4 there lifts
        // the unfiltered end stock to 7 + 4 = 11.
        buyAndSell("stores@shop.test");
        JSONObject back = new JSONObject().put("name", "Back room").put("type", "stores");
        Jobs.answer(cb -> UtilsHttpHelper.createStore("test", back, cb));
        App.startJob(502);
        Jobs.await(() -> UtilsNetwork.getStoreMap().size() == 2);
        CstObjStore room = UtilsNetwork.getStoreMap().values().stream().filter(s -> s.getName().equals("Back room")).findFirst().get();
        post(Enums.Docs.PURCHASE, tea, 4, 2, UtilsNetwork.getCurrentSupplier(), room);
        ActReport report = Jobs.openReport(work, R.id.ll_reportMovement);
        shows(report, R.id.tv_end, "11");
        report.findViewById(R.id.btn_filter).performClick();
        Intent open = shadowOf(report).getNextStartedActivityForResult().intent;
        ActFilter filter = Robolectric.buildActivity(ActFilter.class, open).setup().get();
        ((View) ScreensTest.box(filter.findViewById(R.id.ll_filters), filter.getString(R.string.filter_name_store)).getParent()).performClick();
        Intent select = shadowOf(filter).getNextStartedActivityForResult().intent;
        ActSelect store = ScreensTest.pickFirst(select); // the stores by name: the back room
        shadowOf(filter).receiveResult(select, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(filter).clickMenuItem(Menu.FIRST);
        shadowOf(report).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // With only the back room selected, the end stock and receipts are 4, and the sale from
        // the main store drops out, so expenses are 0.
        shows(report, R.id.tv_end, "4");
        assertEquals("4", ((TextView) report.findViewById(R.id.tv_receipt)).getText().toString());
        assertEquals("0", ((TextView) report.findViewById(R.id.tv_expense)).getText().toString());
    }

    @Test
    public void monthReportsDrillDownShowsTheMonthsSaleItsCostAndProfit() throws Exception {
        // The month list's count text is fmt_list_item_count with 1; the drill-down shows the sale
        // of 3 at 4.50 = 13.5, its cost of 3 at 2 = 6, and the difference of 7.5.
        ActDetailReport month = drillDown("month@shop.test", R.id.btn_reportTotalMonths, R.id.tv_count,
                App.getAppContext().getString(R.string.fmt_list_item_count, "1"));
        assertEquals(UtilsConverter.formatCurrency(13.5), ((TextView) month.findViewById(R.id.tv_salesSum)).getText().toString());
        assertEquals(UtilsConverter.formatCurrency(6), ((TextView) month.findViewById(R.id.tv_salesCost)).getText().toString());
        assertEquals(UtilsConverter.formatCurrency(7.5), ((TextView) month.findViewById(R.id.tv_profit)).getText().toString());
    }

    @Test
    public void staffReportDrillDownShowsTheOwnersSaleAndItsItems() throws Exception {
        // The owner row is named "staff"; one sale of 3 items gives a sum of 13.5 and an average
        // of 3 pcs.
        ActDetailReport owner = drillDown("staff@shop.test", R.id.ll_reportStaff, R.id.tv_name, "staff");
        assertEquals(UtilsConverter.formatCurrency(13.5), ((TextView) owner.findViewById(R.id.tv_sumSales)).getText().toString());
        assertEquals("3 pcs", ((TextView) owner.findViewById(R.id.tv_averageSalesPcs)).getText().toString());
    }

    @Test
    public void clientsReportDrillDownShowsTheSaleToTheCent() throws Exception {
        // With a single sale of 13.5, the sum and the average per sale are equal, both to the
        // cent.
        ActDetailReport ann = drillDown("clients@shop.test", R.id.btn_reportCntrClients, R.id.tv_name, "Ann");
        for (int sumOrAverage : new int[]{R.id.tv_sum, R.id.tv_average})
            assertEquals(UtilsConverter.formatCurrency(13.5), ((TextView) ann.findViewById(sumOrAverage)).getText().toString());
    }

    @Test
    public void categoriesReportNamesTheSoldProductsGroupsAndTheUncategorised() throws Exception {
        // The tea has no group and the coffee sits in Coffees, so two rows are expected: the 3
        // teas as uncategorised and 1 coffee under its group.
        buyAndSell("categories@shop.test");
        JSONObject folder = new JSONObject().put("name", "Coffees").put("type", "group");
        JSONObject beans = new JSONObject().put("name", "Coffee").put("type", "inventory").put("price", 6).put("id_group", created(folder).getId());
        CstObjProduct coffee = created(beans);
        post(Enums.Docs.SALE, coffee, 1, 6, UtilsNetwork.getCurrentStore(), UtilsNetwork.getCurrentClient());
        RecyclerView rows = Jobs.openReport(work, R.id.btn_reportDetailCategories).findViewById(R.id.rv_list);
        Jobs.await(() -> Jobs.laidOut(rows).getChildCount() == 2);
        List<String> names = new ArrayList<>();
        // Rows are read in display order, so the expected list fixes the order too.
        for (int i = 0; i < 2; i++) names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText() + " "
                + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_index)).getText());
        assertEquals(List.of("Uncategorised 3 pcs", "Coffees 1 pcs"), names);
    }

    /** The report rows' names and indexes, once it shows n rows. */
    private static List<String> rows(RecyclerView rows, int n) {
        // Waits for exactly n laid-out children, then joins each row's name and index with a
        // space.
        Jobs.await(() -> Jobs.laidOut(rows).getChildCount() == n);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText() + " "
                + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_index)).getText());
        return names;
    }

    @Test
    public void categoriesReportTapOnAGroupListsItsSubgroupAndProductsAndAProductOpensItsDetail() throws Exception {
        // Drinks holds the Teas subgroup and Coffee, and Mint tea sits in Teas; selling 2 mint
        // teas and 1 coffee gives Drinks 3, while the tea's 3 stay uncategorised.
        buyAndSell("drinks@shop.test");
        String drinks = created(new JSONObject().put("name", "Drinks").put("type", "group")).getId();
        String teas = created(new JSONObject().put("name", "Teas").put("type", "group").put("id_group", drinks)).getId();
        CstObjProduct mint = created(new JSONObject().put("name", "Mint tea").put("type", "inventory").put("price", 5).put("id_group", teas));
        CstObjProduct coffee = created(new JSONObject().put("name", "Coffee").put("type", "inventory").put("price", 6).put("id_group", drinks));
        post(Enums.Docs.SALE, mint, 2, 5, UtilsNetwork.getCurrentStore(), UtilsNetwork.getCurrentClient());
        post(Enums.Docs.SALE, coffee, 1, 6, UtilsNetwork.getCurrentStore(), UtilsNetwork.getCurrentClient());
        ActReport report = Jobs.openReport(work, R.id.btn_reportDetailCategories);
        RecyclerView list = report.findViewById(R.id.rv_list);
        List<String> top = rows(list, 2);
        assertEquals(List.of("Uncategorised 3 pcs", "Drinks 3 pcs"), top);
        // Tapping the group replaces the list with its contents; waiting for Coffee keeps the top
        // level, which also has two rows, from passing as the new list.
        list.getChildAt(top.indexOf("Drinks 3 pcs")).performClick();
        Jobs.await(() -> rows(list, 2).contains("Coffee 1 pcs"));
        List<String> inDrinks = rows(list, 2);
        assertEquals(List.of("Coffee 1 pcs", "Teas 2 pcs"), inDrinks);
        // A product row starts the detail screen rather than listing further, and the detail names
        // that product.
        list.getChildAt(inDrinks.indexOf("Coffee 1 pcs")).performClick();
        ActDetailReport detail = Robolectric.buildActivity(ActDetailReport.class, shadowOf(report).getNextStartedActivity()).setup().get();
        assertEquals("Coffee", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
    }
}
