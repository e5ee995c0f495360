package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    private static JSONArray products() {
        JSONArray list = Jobs.answer(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb)).optJSONArray("data");
        return list == null ? new JSONArray() : list;
    }

    @Test
    public void productCreatedFromTheCreationSheetComesBackFromTheServer() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("goods@shop.test", "secret12");
        work.onFragmentAction(R.id.ll_bsProductInventory);
        Intent create = shadowOf(work).getNextStartedActivity();
        ActProduct screen = Robolectric.buildActivity(ActProduct.class, create).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Green tea");
        ((EditText) screen.findViewById(R.id.et_price)).setText("4.50");
        shadowOf(screen).clickMenuItem(Menu.FIRST);

        Jobs.await(() -> products().length() == 1);
        JSONObject product = products().getJSONObject(0);
        assertEquals("Green tea", product.getString("name"));
        assertEquals("inventory", product.getString("type"));
        assertEquals(4.5, product.getDouble("price"), 1e-9);
    }

    /** Signs up, makes the product on the server and opens its card with a tap on its row in the catalogue. */
    private static ActDetail card(String email, JSONObject product) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb)).optBoolean("status"));
        App.startJob(502); // the stores' refresh, as the list of counterparties starts it
        work.onNavigationItemSelected(((NavigationView) work.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mi_product));
        View root = work.getWindow().getDecorView();
        Jobs.await(() -> {
            RecyclerView rows = Jobs.laidOut(root).findViewById(R.id.list);
            return rows != null && rows.getChildCount() > 0 && UtilsNetwork.getCurrentStore() != null;
        });
        ((RecyclerView) root.findViewById(R.id.list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(work).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActDetail.class, open).setup().get();
    }

    /** Opens the card's stock editor, types the main store's quantity and saves it. */
    private static void count(View stock, String quantity) {
        stock.findViewById(R.id.iv_switch).performClick();
        Jobs.laidOut(stock.getRootView());
        ((EditText) stock.findViewById(R.id.et_edit)).setText(quantity);
        stock.findViewById(R.id.btn_save).performClick();
    }

    private static double stockInMainStore() {
        JSONObject stores = Jobs.answer(cb -> UtilsHttpHelper.getStock("test", cb)).optJSONObject("data");
        JSONObject main = stores == null ? null : stores.optJSONObject(UtilsNetwork.getCurrentStore().getId());
        return main == null ? 0 : main.optDouble("count");
    }

    @Test
    public void secondStockChangeOnOneProductCardReachesTheServer() throws Exception {
        ActDetail card = card("stock@shop.test", new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5));
        View stock = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.ev_stock);
        count(stock, "7");
        Jobs.await(() -> stockInMainStore() == 7);
        count(stock, "4");
        Jobs.await(() -> stockInMainStore() == 4);
    }
}
