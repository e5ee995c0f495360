package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.server.StubServer;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JSONArray products() {
        JSONArray[] list = {null};
        UtilsHttpHelper.getProducts("test", 0, 100, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject response) {
                list[0] = response.optJSONArray("data");
            }

            @Override
            public void onError(String error) {
                list[0] = new JSONArray();
            }
        });
        Jobs.await(() -> list[0] != null);
        return list[0];
    }

    @Test
    public void productCreatedFromTheCreationSheetComesBackFromTheServer() throws Exception {
        Jobs.useServer(server);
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
