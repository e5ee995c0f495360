package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
