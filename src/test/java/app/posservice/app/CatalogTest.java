package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.mellelor.App;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActGetPricelist;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.fragment.FrgListProduct;
import com.mellelor.jobs.SaveProductJob;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list; selected products
 * take a new price and come out as price labels; an uploaded photo loads from its link. */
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

    private static double price(String name) {
        JSONArray list = products();
        for (int i = 0; i < list.length(); i++)
            if (name.equals(list.optJSONObject(i).optString("name"))) return list.optJSONObject(i).optDouble("price");
        return Double.NaN;
    }

    /** The catalogue's list, laid out on a phone's screen (an empty list until the fragment is there). */
    private static RecyclerView rows(View root) {
        RecyclerView rows = root.findViewById(R.id.list);
        if (rows == null) return new RecyclerView(root.getContext());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    /** The window's action bar of the screen, with its title and menu. */
    private static Toolbar actionBar(Activity screen) {
        ShadowLooper.idleMainLooper();
        return screen.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
    }

    @Test
    public void twoSelectedProductsTakeAPriceRiseAndComeOutAsPriceLabels() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("labels@shop.test", "secret12");
        for (Object[] p : new Object[][]{{"Green tea", 4.5}, {"Black tea", 6}}) {
            JSONObject goods = new JSONObject().put("name", p[0]).put("type", "inventory").put("price", p[1]);
            Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb));
        }
        work.onNavigationItemSelected(((NavigationView) work.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mi_product));
        View root = work.getWindow().getDecorView();
        Jobs.await(() -> rows(root).getChildCount() == 2);
        rows(root).getChildAt(0).performLongClick();
        rows(root).getChildAt(1).performLongClick();
        // the selection's "more" action: ActWork has no action bar for a selection yet, so it is asked as its host would
        FrgListProduct list = (FrgListProduct) work.getSupportFragmentManager().findFragmentById(R.id.frg_list);
        list.isGroupItemSelected(R.id.ab_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_price).performClick();
        Intent edit = shadowOf(work).getNextStartedActivityForResult().intent;
        ActEditPrice prices = Robolectric.buildActivity(ActEditPrice.class, edit).setup().get();
        assertEquals(prices.getString(R.string.lbl_edit_price), actionBar(prices).getTitle().toString());
        prices.findViewById(R.id.tv_relative).performClick();
        ((EditText) prices.findViewById(R.id.et_relative)).setText("10");
        prices.findViewById(R.id.tgBtn_Percent).performClick();
        prices.findViewById(R.id.btn_applyRelative).performClick();
        assertEquals(101, shadowOf(prices).getResultCode());
        shadowOf(work).receiveResult(edit, 101, shadowOf(prices).getResultIntent());
        Jobs.await(() -> Math.abs(price("Green tea") - 4.95) < 1e-9 && Math.abs(price("Black tea") - 6.6) < 1e-9);

        list.isGroupItemSelected(R.id.ab_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_pricelist).performClick();
        Intent labels = shadowOf(work).getNextStartedActivityForResult().intent;
        ActGetPricelist screen = Robolectric.buildActivity(ActGetPricelist.class, labels).setup().get();
        Toolbar bar = actionBar(screen);
        assertEquals(screen.getString(R.string.title_activity_pricelist), bar.getTitle().toString());
        assertTrue(bar.getMenu().findItem(R.id.ac_help).isVisible());
        screen.findViewById(R.id.btn_download).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(work).receiveResult(labels, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        File[] pdf = {null};
        Jobs.await(() -> {
            File[] saved = work.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("pricelist_"));
            pdf[0] = saved.length == 1 ? saved[0] : null;
            return pdf[0] != null && pdf[0].length() > 0;
        });
        String text = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Green tea   4.95") && text.contains("Black tea   6.6"));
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
