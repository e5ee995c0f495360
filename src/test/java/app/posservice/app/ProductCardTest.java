/*
 * Opens a product's card under Robolectric by tapping its row in the catalogue, after the server
 * has been given one product and, when asked, a purchase of it. Tests check the history tab's link
 * to the documents that moved the product and which country-specific rows a US company hides.
 * Other tests clone the card's product and open the price and variant screens from the clone. Each
 * such screen is built from the intent the asking activity recorded, and its result is handed back
 * with receiveResult. After the clone is saved, the products are read back from the server by
 * name.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActListDocByProduct;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActProductPriceStores;
import com.mellelor.activity.ActProductPropertyAdd;
import com.mellelor.activity.ActProductPropertyDetail;
import com.mellelor.activity.ActProductPropertyList;
import com.mellelor.activity.ActWork;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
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

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/** A product's card: the documents that moved it, from its history tab; the prices per store and the variants of its
 * clone, given on the product screen that the card's clone action opens. */
@RunWith(RobolectricTestRunner.class)
public class ProductCardTest {
    /**
     * Every test goes through card, which calls server.use() before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** Signs up, puts one product on the server, buys the quantity of it (none: 0) and opens its card with a tap on its
     * row in the catalogue. */
    private static ActDetail card(String email, int bought) throws Exception {
        // When bought is 0, no purchase is saved, so the card shows a product with no history.
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        JSONObject tea = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 2);
        String id = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", tea, cb)));
        App.startJob(502); // the stores' refresh, as the list of counterparties starts it
        Jobs.drawer(work, R.id.mi_product);
        // The purchase below needs the current store's id, which is read only after the store is
        // set.
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null);
        String store = UtilsNetwork.getCurrentStore().getId();
        // The purchase goes from a supplier into the current store and is saved with status true,
        // carrying the product's id and the bought quantity.
        JSONObject purchase = new JSONObject().put("store", store).put("status", true)
                .put("from", new JSONObject().put("_id", "s1").put("name", "Tea farm").put("type", "suppliers"))
                .put("to", new JSONObject().put("_id", store).put("name", "Shop").put("type", "stores"))
                .put("products", new JSONArray().put(new JSONObject().put("_id", id).put("qty", bought)));
        if (bought > 0) Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.PURCHASE), purchase, "purchase-1", cb));
        // Only one product is created, so the first row of the catalogue opened here is that
        // product.
        RecyclerView rows = work.getSupportFragmentManager().findFragmentById(R.id.frg_list).getView().findViewById(R.id.list);
        Jobs.await(() -> Jobs.laidOut(rows).getChildCount() > 0);
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The catalogue starts the card for a result; it is built from the recorded intent.
        Intent open = shadowOf(work).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActDetail.class, open).setup().get();
    }

    @Test
    public void documentThatMovedTheProductListsFromTheMoreButtonOfItsHistoryTab() throws Exception {
        ActDetail card = card("moves@shop.test", 5);
        View root = card.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        int[] price = new int[2]; // on the first layout: the picture at its height, the tabs and the detail fields under it
        root.findViewById(R.id.ev_price).getLocationInWindow(price);
        // The tabs must have a height and the price field must start inside the window, so the
        // first layout must not push the detail fields off screen.
        assertTrue(root.findViewById(R.id.tabs).getHeight() > 0 && price[1] < root.getHeight());
        Jobs.laidOut(root);
        ((TabLayout) root.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The second tab is the history tab, whose more button appears only once its content is
        // shown, so the test waits for it to become visible.
        View more = Jobs.laidOut(root).findViewById(R.id.btn_more);
        Jobs.await(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        // The card starts the documents list without asking for a result, so the plain next
        // started activity is used.
        ActListDocByProduct screen = Robolectric.buildActivity(ActListDocByProduct.class, shadowOf(card).getNextStartedActivity()).setup().get();
        View list = screen.getSupportFragmentManager().findFragmentById(R.id.frg_list).getView();
        RecyclerView docs = list.findViewById(R.id.list);
        Jobs.await(() -> Jobs.laidOut(docs).getChildCount() == 2); // the day's header and the document
        // The count label is the formatted string with "1", for the single purchase.
        assertEquals(screen.getString(R.string.fmt_list_item_count, "1"), ((TextView) list.findViewById(R.id.tv_count)).getText().toString());
        View row = docs.getChildAt(1);
        assertEquals("Purchase #1", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The row shows the quantity the purchase bought, so 5 bought starts with "+5".
        assertTrue(((TextView) row.findViewById(R.id.tv_qty)).getText().toString().startsWith("+5"));
    }

    @Test
    public void usCompanysCardListsNoOtherCountrysMarkingTypeSnoOrEdrpouRows() throws Exception {
        ActDetail card = card("rows@shop.test", 0);
        // These hidden rows depend on the signed-up account being set to the US country.
        assertEquals("country_US", App.getSetting("country"));
        View root = Jobs.laidOut(card.getWindow().getDecorView());
        for (int row : new int[]{R.id.ev_sno, R.id.ev_marking_type, R.id.ev_marking_type_kz, R.id.ev_marking_type_ua,
                R.id.ev_marking_type_ukr, R.id.ev_ua_enterprise_id}) {
            View shown = root.findViewById(row);
            // The resource entry name is the assertion message, so a failure names the row still
            // shown.
            assertEquals(card.getResources().getResourceEntryName(row), View.GONE, shown.getVisibility());
            // A hidden row must also take no height, not just carry the GONE flag.
            assertEquals(0, shown.getHeight());
        }
    }

    /** Clones the card's product from its actions sheet: the product screen that opens with the copy. */
    private static ActProduct cloneOf(ActDetail card) {
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsClone).performClick();
        // The clone action starts the product screen for a result with the copy; it is built from
        // the recorded intent.
        return Robolectric.buildActivity(ActProduct.class, shadowOf(card).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Opens the screen that the view's tap asks a result of, lets the user work there and hands its result back. */
    private static <T extends Activity> void ask(Activity from, View tap, Class<T> screen, Consumer<T> user) {
        // The tap must start an activity for a result, or getNextStartedActivityForResult has
        // nothing to return.
        tap.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        T opened = Robolectric.buildActivity(screen, asked.intent).setup().get();
        user.accept(opened);
        // The result is fed back after user has run, so whatever the opened screen set before
        // finishing reaches the asking activity.
        shadowOf(from).receiveResult(asked.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** The server's products by name. */
    private static Map<String, JSONObject> products() {
        JSONArray list = Jobs.products();
        Map<String, JSONObject> byName = new TreeMap<>();
        // If two products share a name, the later one in the list replaces the earlier one, so the
        // map has one entry per name.
        for (int i = 0; i < list.length(); i++) byName.put(list.optJSONObject(i).optString("name"), list.optJSONObject(i));
        return byName;
    }

    @Test
    public void priceOfOneStoreGivenToTheCloneReachesTheServer() throws Exception {
        ActProduct clone = cloneOf(card("prices@shop.test", 0));
        ((EditText) clone.findViewById(R.id.et_name)).setText("Black tea");
        ask(clone, clone.findViewById(R.id.btn_price_stores), ActProductPriceStores.class, prices -> {
            ((EditText) prices.findViewById(R.id.ll_contentPrice).findViewById(R.id.et_price)).setText("3.5");
            // Leaving by the home button is what hands the price back to the clone.
            shadowOf(prices).clickMenuItem(android.R.id.home);
        });
        // The clone is saved through the menu item with id Menu.FIRST.
        shadowOf(clone).clickMenuItem(Menu.FIRST);
        Jobs.await(() -> products().containsKey("Black tea"));
        JSONObject prices = products().get("Black tea").getJSONObject("store_prices");
        assertEquals(3.5, prices.getDouble(UtilsNetwork.getCurrentStore().getId()), 1e-9);
        // Only the one store given a price appears in store_prices, so its length is 1.
        assertEquals(1, prices.length());
    }

    @Test
    public void variantsGeneratedEditedAndAddedForTheCloneReachTheServerByTheirSizes() throws Exception {
        ActProduct clone = cloneOf(card("variants@shop.test", 0));
        ask(clone, clone.findViewById(R.id.btn_properties), ActProductPropertyList.class, variants -> {
            ((EditText) variants.findViewById(R.id.et_key1)).setText("Size");
            ((EditText) variants.findViewById(R.id.et_value1)).setText("S, M");
            // Generating from key "Size" and values "S, M" builds one variant per value, in the
            // order given.
            variants.findViewById(R.id.btn_generate).performClick();
            RecyclerView list = Jobs.laidOut(variants.getWindow().getDecorView()).findViewById(R.id.list);
            // The row at index 1 is the M variant, which is the one that gets the barcode.
            ask(variants, list.getChildAt(1), ActProductPropertyDetail.class, detail -> {
                ((EditText) detail.findViewById(R.id.exp_et_bc)).setText("4600000000017");
                shadowOf(detail).clickMenuItem(android.R.id.home);
            });
            // The add screen takes one more size value, L, making three variants in all.
            ask(variants, variants.findViewById(R.id.fab), ActProductPropertyAdd.class, add -> {
                ((EditText) add.findViewById(R.id.et_property1)).setText("L");
                shadowOf(add).clickMenuItem(R.id.ac_ok);
            });
            shadowOf(variants).clickMenuItem(android.R.id.home);
        });
        shadowOf(clone).clickMenuItem(Menu.FIRST);
        // The original plus the S, M and L variants makes four products.
        Jobs.await(() -> products().size() == 4);
        Map<String, JSONObject> products = products();
        assertEquals(Set.of("Green tea", "Green tea (S)", "Green tea (M)", "Green tea (L)"), products.keySet());
        assertEquals("4600000000017", products.get("Green tea (M)").getString("barcode"));
        // The S variant was never given a barcode and comes back as an empty string.
        assertEquals("", products.get("Green tea (S)").getString("barcode"));
        // Each variant stores its size in the first entry of its group's property array.
        assertEquals("M", products.get("Green tea (M)").getJSONObject("group").getJSONArray("property").getJSONObject(0).getString("value"));
    }
}
