package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.widget.EditText;

import com.mellelor.App;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.jobs.SaveProductJob;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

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

    @Test
    public void photoUploadedForAProductLoadsFromItsLink() throws Exception {
        server.use();
        Jobs.signUp("photo@shop.test", "secret12");
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory");
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb));
        CstObjProduct tea = CstObjProduct.fromJson(products().getJSONObject(0));
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new SaveProductJob(App.getAppContext(), tea, photo, 0).start(); // as the product card's photo slot saves a photo
        Jobs.await(() -> products().optJSONObject(0).optJSONArray("pic") != null);
        String url = products().getJSONObject(0).getJSONArray("pic").getString(0);
        File[] loaded = {null};
        // the load ActFullPhoto's download makes (its own display-sized load ends in ImageDecoder, which Robolectric's
        // legacy graphics can't run)
        UtilsHttpHelper.getImage(url, 0, 0, new UtilsHttpHelper.ResponseImage() {
            @Override
            public void onSuccess(File image) {
                loaded[0] = image;
            }

            @Override
            public void onError(String error) {
                loaded[0] = new File("");
            }
        });
        Jobs.await(() -> loaded[0] != null);
        assertEquals(photo.length(), loaded[0].length());
    }
}
