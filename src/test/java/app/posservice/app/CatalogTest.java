package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActFilter;
import com.mellelor.activity.ActGetPricelist;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.fragment.FrgOperationDoc;
import com.mellelor.jobs.SaveProductJob;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list; products picked in
 * the list make a document, take a new price and come out as price labels; the filter screen filters the list; a group
 * opens as a folder; an uploaded photo loads from its link. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    private static JSONArray products() {
        JSONArray list = Jobs.answer(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb)).optJSONArray("data");
        return list == null ? new JSONArray() : list;
    }

    private static JSONObject goods(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("price", 2);
    }

    /** Signs up, puts the goods on the server and opens the catalogue from the drawer, refreshed by its sync button. */
    private static ActWork catalog(String email, JSONObject... goods) {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        for (JSONObject product : goods) Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb));
        ((NavigationView) work.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.mi_product, 0);
        ShadowLooper.idleMainLooper();
        work.findViewById(R.id.btn_sync).performClick();
        Jobs.await(() -> UtilsNetwork.getProducts().size() == goods.length && !rows(work).isEmpty());
        return work;
    }

    /** The catalogue's rows by name, laid out as the screen lays them out. */
    private static Map<String, View> rows(ActWork work) {
        RecyclerView list = work.getSupportFragmentManager().findFragmentById(R.id.frg_list).getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        Map<String, View> rows = new TreeMap<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString(), list.getChildAt(i));
        return rows;
    }

    @Test
    public void documentFromTheSelectedProductsOpensWithThem() throws Exception {
        ActWork work = catalog("select@shop.test", goods("Green tea", "inventory"), goods("Black tea", "inventory"), goods("Mugs", "inventory"));
        rows(work).get("Green tea").performLongClick();
        rows(work).get("Black tea").performLongClick();
        ShadowLooper.idleMainLooper();
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_operation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsOperationSale).performClick();

        Intent open = shadowOf(work).getNextStartedActivityForResult().intent;
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, open).setup().get();
        Set<String> lines = new TreeSet<>();
        for (CstObjProductToDoc line : ((FrgOperationDoc) screen.getSupportFragmentManager().findFragmentById(R.id.frame)).getDoc().getProducts())
            lines.add(line.getProduct().getName());
        assertEquals(Set.of("Black tea", "Green tea"), lines);
    }

    /** Opens the catalogue's filter screen from its button, changes the zero-balance filter there and applies it. */
    private static void filterZeroBalance(ActWork work, Consumer<View> change) {
        work.findViewById(R.id.iv_filter).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(work).getNextStartedActivityForResult();
        ActFilter screen = Robolectric.buildActivity(ActFilter.class, asked.intent).setup().get();
        change.accept(ScreensTest.box(screen.findViewById(R.id.ll_filters), screen.getString(R.string.filter_name_zero_balance)));
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        shadowOf(work).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void zeroBalanceFilterHidesTheProductsWithoutStockAndShowsThemAgain() throws Exception {
        ActWork work = catalog("zero@shop.test", goods("Green tea", "inventory"), goods("Black tea", "inventory"));
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null);
        String tea = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Green tea")).findFirst().get().getId();
        JSONObject purchase = new JSONObject().put("store", UtilsNetwork.getCurrentStore().getId()).put("status", true)
                .put("products", new JSONArray().put(new JSONObject().put("_id", tea).put("qty", 5)));
        Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.PURCHASE), purchase, "purchase-1", cb));
        work.findViewById(R.id.btn_sync).performClick();
        Jobs.await(() -> UtilsNetwork.getProducts().get(tea).getStoreTotal() == 5.0);

        filterZeroBalance(work, box -> {
            ((View) box.getParent()).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // hide zero
        });
        Jobs.await(() -> rows(work).keySet().equals(Set.of("Green tea")));
        filterZeroBalance(work, View::performClick); // off
        Jobs.await(() -> rows(work).keySet().equals(Set.of("Black tea", "Green tea")));
    }

    @Test
    public void groupRowOpensTheGroupAndItsRootCrumbReturns() throws Exception {
        ActWork work = catalog("folders@shop.test", goods("Drinks", "group"));
        JSONObject cola = goods("Cola", "inventory").put("id_group", UtilsNetwork.getProducts().keySet().iterator().next());
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", cola, cb));
        work.findViewById(R.id.btn_sync).performClick();
        Jobs.await(() -> UtilsNetwork.getProducts().size() == 2 && rows(work).keySet().equals(Set.of("Drinks")));

        rows(work).get("Drinks").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of("Cola"), rows(work).keySet());
        ((ViewGroup) work.findViewById(R.id.ll_path)).getChildAt(0).performClick();
        assertEquals(Set.of("Drinks"), rows(work).keySet());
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

    /** The window's action bar of the screen, with its title and menu. */
    private static Toolbar actionBar(Activity screen) {
        ShadowLooper.idleMainLooper();
        return screen.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
    }

    @Test
    public void twoSelectedProductsTakeARoundedPriceRiseAndComeOutAsPriceLabels() throws Exception {
        ActWork work = catalog("labels@shop.test", goods("Green tea", "inventory").put("price", 4.5), goods("Black tea", "inventory").put("price", 6));
        rows(work).get("Green tea").performLongClick();
        rows(work).get("Black tea").performLongClick();
        Toolbar toolbar = work.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_price).performClick();
        Intent edit = shadowOf(work).getNextStartedActivityForResult().intent;
        ActEditPrice prices = Robolectric.buildActivity(ActEditPrice.class, edit).setup().get();
        assertEquals(prices.getString(R.string.lbl_edit_price), actionBar(prices).getTitle().toString());
        prices.findViewById(R.id.tv_relative).performClick();
        ((EditText) prices.findViewById(R.id.et_relative)).setText("10");
        prices.findViewById(R.id.tgBtn_Percent).performClick();
        ((Spinner) prices.findViewById(R.id.sp_round)).setSelection(3); // up to whole units
        prices.findViewById(R.id.btn_applyRelative).performClick();
        assertEquals(101, shadowOf(prices).getResultCode());
        shadowOf(work).receiveResult(edit, 101, shadowOf(prices).getResultIntent());
        Jobs.await(() -> price("Green tea") == 5 && price("Black tea") == 7); // 4.95 and 6.60 rounded up

        toolbar.getMenu().performIdentifierAction(R.id.ab_more, 0);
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
        assertTrue(text, text.contains("Green tea   5") && text.contains("Black tea   7"));
    }

    @Test
    public void productRenamedOnItsCardAndDeletedThere() throws Exception {
        ActWork work = catalog("card@shop.test", goods("Green tea", "inventory"));
        rows(work).get("Green tea").performClick();
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        ScreensTest.rename(card, "Black tea");
        Jobs.await(() -> price("Black tea") == 2);
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> products().length() == 0);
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
