/*
 * Signs up a fresh account against the shared test server, creates a supplier and a tea product,
 * and posts a purchase of that tea into the current store. It then reads the resulting stock value
 * from two screens. The first test long-presses the product in the catalogue and opens the value
 * sheet from the toolbar's more menu. The second opens the store's card and reads its statistic
 * tab. Both tests depend on stocked() having finished saving the purchase, and they expect the
 * same three money figures.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** What the stock posted by a purchase is worth: 10 teas at cost 2, price 4.50, 5 in the main store. */
@RunWith(RobolectricTestRunner.class)
public class StockValueTest {
    /**
     * One server serves both tests, and each test calls server.use() and signs up under its own
     * e-mail.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** Signs up, makes the tea with its main-store price and buys 10 at 2 from a supplier into the main store. */
    private static ActWork stocked(String email) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        JSONObject farm = new JSONObject().put("name", "Tea farm");
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", farm, cb));
        App.startJob(502);
        App.startJob(302);
        // The purchase below takes its from and to counterparts from these two current values, so
        // the wait lasts until both are set.
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null && UtilsNetwork.getCurrentSupplier() != null);
        String store = UtilsNetwork.getCurrentStore().getId();
        // The main-store price 5 is keyed by the store id read just above, so it sits beside the
        // general price 4.5. This is what makes the retail and store-price rows differ, at 45.00
        // and 50.00.
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("cost", 2)
                .put("store_prices", new JSONObject().put(store, 5));
        String id = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb)));
        // The product is read back from the server by the id the create call returned, so the
        // document line is built from the product as the server holds it.
        CstObjProduct tea = CstObjProduct.fromJson(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", id, cb)).getJSONObject("data"));
        CstObjProductToDoc line = new CstObjProductToDoc(tea);
        // The line is 10 pieces at 2, so the cost value is 10 × 2 = 20.00, whether it is taken
        // from this purchase price or from the product's cost, which is also 2.
        line.setQty(10.0);
        line.setPrice(2.0);
        CstObjDoc doc = new CstObjDoc(new TypeDoc(Enums.Docs.PURCHASE));
        doc.setStatus(true);
        doc.setFromCntr(UtilsNetwork.getCurrentSupplier());
        doc.setToCntr(UtilsNetwork.getCurrentStore());
        doc.setProducts(new ArrayList<>(List.of(line)));
        doc.recalculateTotals();
        new SaveDocJob(work, doc).save();
        // save() is not waited on directly; the wait ends once the document has a non-empty id,
        // which the test takes as the save being done.
        Jobs.await(() -> !doc.getId().isEmpty());
        return work;
    }

    /**
     * Throws if the row has no view with this id or the view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row's texts, in the order that the ids are given. */
    private static List<String> rows(ViewGroup list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Each text is followed by a semicolon, so ids title then qty give a row such as "All
            // stores;10 pcs;", and an empty text still leaves its ";".
            for (int id : ids) row.append(text(list.getChildAt(i), id)).append(';');
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void stockValueOfTheLongPressedProductShowsThePostedStockPerStore() throws Exception {
        ActWork work = stocked("value@shop.test");
        Jobs.drawer(work, R.id.mi_product);
        work.findViewById(R.id.btn_sync).performClick();
        RecyclerView catalogue = work.getSupportFragmentManager().findFragmentById(R.id.frg_list).getView().findViewById(R.id.list);
        // Waits both for the single catalogue row and for the cached product to report a store
        // total of 10, so the long press acts on the stocked product.
        Jobs.await(() -> Jobs.laidOut(catalogue).getChildCount() == 1
                && ((CstObjProduct) UtilsNetwork.getProducts().values().iterator().next()).getStoreTotal() == 10);
        catalogue.getChildAt(0).performLongClick();
        // Runs the UI work the long press posted before the toolbar menu is used.
        ShadowLooper.idleMainLooper();
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_value_store).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric does not launch started activities by itself, so the intent the work
        // activity started for a result is replayed into a newly built ActFrame.
        ActFrame frame = Robolectric.buildActivity(ActFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = Jobs.laidOut(frame.getWindow().getDecorView()).findViewById(R.id.list);
        List<String> rows = rows((ViewGroup) list, R.id.tv_title, R.id.tv_qty, R.id.tv_sale_price, R.id.tv_cost_price);
        // The first row is the header with the selected count, which ends in " 1".
        assertTrue(text(list.getChildAt(0), R.id.tv_selectedCount).endsWith(" 1")); // one product picked
        // The value rows are compared from index 1 on: 45.00 is 10 × 4.50, 50.00 is 10 × the
        // main-store price 5, and 20.00 is 10 × cost 2.
        assertEquals(List.of("All stores;10 pcs;45.00 $;20.00 $;", "In store: Main store;10 pcs;50.00 $;20.00 $;"), rows.subList(1, rows.size()));
    }

    @Test
    public void storesCardStatisticShowsThePostedStock() throws Exception {
        ActWork work = stocked("store@shop.test");
        Jobs.drawer(work, R.id.mi_store);
        RecyclerView stores = work.findViewById(R.id.list);
        Jobs.await(() -> Jobs.laidOut(stores).getChildCount() == 1);
        stores.getChildAt(0).performClick();
        // The click starts the card for a result, and its intent is replayed into an ActDetail the
        // same way as the frame in the first test.
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        // The clicked tab is the second child (index 1) of the TabLayout's first child, the strip
        // that holds the tab views.
        TabLayout tabs = card.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup panel = card.findViewById(R.id.ev_statistic).findViewById(R.id.ll_history);
        // Waits for all four statistic rows, which may arrive after the tab click.
        Jobs.await(() -> panel.getChildCount() == 4);
        // These are the same figures as on the product sheet, except that the stock quantity here
        // is a bare 10 with no "pcs".
        assertEquals(List.of("Stock quantity;10;", "Retail value;45.00 $;", "Value at store prices;50.00 $;", "Cost value;20.00 $;"),
                rows(panel, R.id.tv_name, R.id.tv_value));
    }
}
