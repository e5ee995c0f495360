/*
 * Drives the catalogue and product screens through Robolectric against the class rule's test
 * server. Products are put on the server by direct HTTP calls and the screens are used by taps,
 * and results are read back from the server or from the app's cached products. catalog signs up,
 * creates the goods, opens the catalogue from the drawer and waits until a sync has filled both
 * the cache and the rows. card opens the first row's card after a store refresh, and count,
 * stockInMainStore, created and kitsOf serve the stock and kit tests on it. Activities that a
 * screen starts are built from the recorded intent, and their results are handed back with
 * receiveResult.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.mellelor.App;
import com.mellelor.activity.ActCategory;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActFilter;
import com.mellelor.activity.ActFullPhoto;
import com.mellelor.activity.ActGetPricelist;
import com.mellelor.activity.ActListFrame;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list; products picked in
 * the list make a document, take a new price, come out as price labels or are deleted (back leaves the selection); the
 * filter screen filters the list; a group opens as a folder; a product card's stock changes and its uploaded photo in
 * the viewer. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * One test server serves the class; each test calls server.use() before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Every product gets price 2 unless the caller puts another; the rename test relies on that 2.
     */
    private static JSONObject goods(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("price", 2);
    }

    /** Signs up, puts the goods on the server and opens the catalogue from the drawer, refreshed by its sync button. */
    private static ActWork catalog(String email, JSONObject... goods) {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        for (JSONObject product : goods) Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb));
        Jobs.drawer(work, R.id.mi_product);
        work.findViewById(R.id.btn_sync).performClick();
        // The wait needs exactly as many cached products as were created, and at least one row
        // shown, so that tests can look up rows by name right after.
        Jobs.await(() -> UtilsNetwork.getProducts().size() == goods.length && !Jobs.rows(work).isEmpty());
        return work;
    }

    @Test
    public void documentFromTheSelectedProductsOpensWithThem() throws Exception {
        ActWork work = catalog("select@shop.test", goods("Green tea", "inventory"), goods("Black tea", "inventory"), goods("Mugs", "inventory"));
        // Long clicks start the multi-select and pick rows; Mugs stays unpicked.
        Jobs.rows(work).get("Green tea").performLongClick();
        Jobs.rows(work).get("Black tea").performLongClick();
        // Running the looper lets the toolbar menu update for the selection before its more item
        // is used.
        ShadowLooper.idleMainLooper();
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_operation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsOperationSale).performClick();

        // The sale screen is built from the intent the catalogue asked to start.
        Intent open = shadowOf(work).getNextStartedActivityForResult().intent;
        ActOperationFrame screen = Robolectric.buildActivity(ActOperationFrame.class, open).setup().get();
        // A sorted set compares the document's product names regardless of line order; the
        // unpicked Mugs must be absent.
        Set<String> lines = new TreeSet<>();
        for (CstObjProductToDoc line : ((FrgOperationDoc) screen.getSupportFragmentManager().findFragmentById(R.id.frame)).getDoc().getProducts())
            lines.add(line.getProduct().getName());
        assertEquals(Set.of("Black tea", "Green tea"), lines);
    }

    @Test
    public void twoSelectedProductsAreDeletedAfterTheConfirmationAndBackLeavesTheSelection() throws Exception {
        ActWork work = catalog("delete@shop.test", goods("Green tea", "inventory"), goods("Black tea", "inventory"), goods("Mugs", "inventory"));
        // The id is taken while the product is still cached, so it can be looked up on the server
        // after the delete.
        String tea = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Green tea")).findFirst().get().getId();
        Jobs.rows(work).get("Green tea").performLongClick();
        Jobs.rows(work).get("Black tea").performLongClick();
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Mugs")));
        assertEquals("Mugs", Jobs.products().getJSONObject(0).getString("name"));
        assertEquals(1, Jobs.products().length());
        // The listing holds only Mugs, yet the single-product answer for the tea still exists and
        // carries deleted true.
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", tea, cb)).getJSONObject("data").getBoolean("deleted"));
        View filters = work.findViewById(R.id.ll_filter);
        assertEquals(View.VISIBLE, filters.getVisibility()); // the deletion ended the multi-select

        Jobs.rows(work).get("Mugs").performLongClick();
        Jobs.rows(work).get("Mugs").performLongClick(); // picked and unpicked: multi-select stays on with nothing picked
        assertEquals(View.GONE, filters.getVisibility());
        // With nothing picked, back must end the multi-select rather than close the activity; both
        // key events are sent, as a real press delivers them.
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, filters.getVisibility());
        // The row's selection marker is hidden again.
        assertEquals(View.GONE, Jobs.rows(work).get("Mugs").findViewById(R.id.v_select).getVisibility());
        assertFalse(work.isFinishing());
    }

    /** Opens the catalogue's filter screen from its button, changes the zero-balance filter there and applies it. */
    private static void filterZeroBalance(ActWork work, Consumer<View> change) {
        work.findViewById(R.id.iv_filter).performClick();
        // The filter screen is started for a result and is built here from that request's intent.
        ShadowActivity.IntentForResult asked = shadowOf(work).getNextStartedActivityForResult();
        ActFilter screen = Robolectric.buildActivity(ActFilter.class, asked.intent).setup().get();
        // ScreensTest.box finds the zero-balance control by its label; the caller's change acts on
        // it.
        change.accept(ScreensTest.box(screen.findViewById(R.id.ll_filters), screen.getString(R.string.filter_name_zero_balance)));
        // The apply action is clicked by the id Menu.FIRST. Its result is handed to the catalogue
        // with RESULT_OK, and the looper run so that the list reloads.
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        shadowOf(work).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void zeroBalanceFilterHidesTheProductsWithoutStockAndShowsThemAgain() throws Exception {
        ActWork work = catalog("zero@shop.test", goods("Green tea", "inventory"), goods("Black tea", "inventory"));
        Jobs.await(() -> UtilsNetwork.getCurrentStore() != null);
        String tea = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Green tea")).findFirst().get().getId();
        // A posted purchase of five Green tea into the current store gives that product stock,
        // while Black tea stays at zero.
        JSONObject purchase = new JSONObject().put("store", UtilsNetwork.getCurrentStore().getId()).put("status", true)
                .put("products", new JSONArray().put(new JSONObject().put("_id", tea).put("qty", 5)));
        Jobs.answer(cb -> UtilsHttpHelper.saveDoc("test", "", new TypeDoc(Enums.Docs.PURCHASE), purchase, "purchase-1", cb));
        work.findViewById(R.id.btn_sync).performClick();
        // The sync has to bring the new stock into the cache before the filter can tell the two
        // products apart.
        Jobs.await(() -> UtilsNetwork.getProducts().get(tea).getStoreTotal() == 5.0);

        filterZeroBalance(work, box -> {
            ((View) box.getParent()).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // hide zero
        });
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Green tea")));
        // Clicking the box itself rather than its row switches the filter off, so both products
        // come back.
        filterZeroBalance(work, View::performClick); // off
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Black tea", "Green tea")));
    }

    @Test
    public void expiryWarningOfTheDashboardOpensTheCatalogueWithTheExpiredProductOnly() throws Exception {
        // Expiry dates are seconds since the epoch. Old milk expired two days ago (now - 172800),
        // Fresh milk expires in 30 days (now + 2592000), and Cups has none.
        long now = System.currentTimeMillis() / 1000;
        ActWork work = catalog("expired@shop.test", goods("Old milk", "inventory").put("expiration_date", now - 2 * 86400),
                goods("Fresh milk", "inventory").put("expiration_date", now + 30 * 86400), goods("Cups", "inventory"));
        Jobs.drawer(work, R.id.mi_main);
        View warning = work.findViewById(R.id.btn_attention_store);
        // The dashboard's store warning is awaited before it is tapped. Its sheet's expiry row
        // must narrow the catalogue to Old milk only, leaving out both the fresh milk and the
        // product without a date.
        Jobs.await(() -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsStoreExp).performClick();
        ShadowLooper.idleMainLooper();
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Old milk")));
    }

    @Test
    public void categoryAddedByTappingItsRowOnTheCategoryScreenReachesTheSelectedProduct() throws Exception {
        ActWork work = catalog("category@shop.test", goods("Green tea", "inventory"), goods("Mugs", "inventory"));
        String tea = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Green tea")).findFirst().get().getId();
        Jobs.rows(work).get("Green tea").performLongClick();
        ShadowLooper.idleMainLooper();
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_categories).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(work).getNextStartedActivityForResult();
        ActCategory screen = Robolectric.buildActivity(ActCategory.class, asked.intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Tea");
        TextView add = screen.findViewById(R.id.tv_name);
        assertEquals(screen.getString(R.string.btn_dlg_add) + ": Tea", add.getText().toString());
        ((View) add.getParent()).performClick(); // a tap on the row's text
        // Home closes the category screen; its result goes to the catalogue, which puts the
        // category on the selected product.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        shadowOf(work).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // String.valueOf turns a missing array into "null", so the wait keeps polling until the
        // server holds exactly the one category.
        Jobs.await(() -> String.valueOf(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", tea, cb)).optJSONObject("data").optJSONArray("categories")).equals("[\"Tea\"]"));
    }

    @Test
    public void pickedSortTabReadsAsLightWordsOnADarkFillAndTheOthersAsDarkWordsOnTheLightBar() throws Exception {
        ActWork work = catalog("sort@shop.test", goods("Green tea", "inventory"));
        TabLayout tabs = Jobs.laidOut(work.getWindow().getDecorView()).findViewById(R.id.tab_sort);
        tabs.getTabAt(1).view.performClick(); // the price sort
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the indicator slides under it
        Jobs.laidOut(work.getWindow().getDecorView());
        // Drawing into an offscreen bitmap runs the tab layout's drawing, which sets the
        // indicator's bounds compared below.
        tabs.draw(new Canvas(Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888)));
        View price = tabs.getTabAt(1).view;
        assertEquals(new Rect(price.getLeft(), 0, price.getRight(), ((View) price.getParent()).getHeight()),
                tabs.getTabSelectedIndicator().getBounds()); // the fill covers the picked tab and no other
        // The indicator colour is read by reflection from TabLayout's private field.
        int fill = ReflectionHelpers.getField(tabs, "tabSelectedIndicatorColor");
        int picked = ((TextView) price.findViewById(R.id.tv_sort_name)).getCurrentTextColor();
        int other = ((TextView) tabs.getTabAt(0).view.findViewById(R.id.tv_sort_name)).getCurrentTextColor();
        // Both pairs must reach a contrast ratio of 4.5: the picked tab's text on the fill, and
        // another tab's text on a white bar.
        assertTrue(ColorUtils.calculateContrast(picked, fill) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(other, Color.WHITE) >= 4.5);
    }

    @Test
    public void groupRowOpensTheGroupAndBackReturns() throws Exception {
        ActWork work = catalog("folders@shop.test", goods("Drinks", "group"));
        // At this point the cache holds only Drinks, so its one key is the group's id, and Cola is
        // filed under it.
        JSONObject cola = goods("Cola", "inventory").put("id_group", UtilsNetwork.getProducts().keySet().iterator().next());
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", cola, cb));
        work.findViewById(R.id.btn_sync).performClick();
        // Two products are cached, but only the group shows at the top level.
        Jobs.await(() -> UtilsNetwork.getProducts().size() == 2 && Jobs.rows(work).keySet().equals(Set.of("Drinks")));

        // A plain tap on a group row opens it in the same list instead of starting a card.
        Jobs.rows(work).get("Drinks").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of("Cola"), Jobs.rows(work).keySet());
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of("Drinks"), Jobs.rows(work).keySet());
        assertFalse(work.isFinishing());
    }

    @Test
    public void groupDeletedFromItsRowMenuIsMarkedDeletedOnTheServer() throws Exception {
        ActWork work = catalog("groupmenu@shop.test", goods("Drinks", "group"), goods("Mugs", "inventory"));
        String drinks = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Drinks")).findFirst().get().getId();
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Drinks", "Mugs")));
        Jobs.rows(work).get("Drinks").findViewById(R.id.iv_action).performClick(); // the group row's "more" button
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsGroupDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Mugs")));
        // The server still answers for the group, but flags it deleted; the listing below holds
        // only Mugs.
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", drinks, cb)).getJSONObject("data").getBoolean("deleted"));
        assertEquals("Mugs", Jobs.products().getJSONObject(0).getString("name"));
        assertEquals(1, Jobs.products().length());
    }

    @Test
    public void productCreatedFromTheCreationSheetComesBackFromTheServer() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("goods@shop.test", "secret12");
        // The creation sheet's inventory item is fired straight on ActWork, which starts the
        // product screen without asking for a result.
        work.onFragmentAction(R.id.ll_bsProductInventory);
        Intent create = shadowOf(work).getNextStartedActivity();
        ActProduct screen = Robolectric.buildActivity(ActProduct.class, create).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Green tea");
        ((EditText) screen.findViewById(R.id.et_price)).setText("4.50");
        // Menu.FIRST is clicked as the save action.
        shadowOf(screen).clickMenuItem(Menu.FIRST);

        // The price typed as "4.50" must be stored as the number 4.5, and the type must come from
        // the sheet item chosen.
        Jobs.await(() -> Jobs.products().length() == 1);
        JSONObject product = Jobs.products().getJSONObject(0);
        assertEquals("Green tea", product.getString("name"));
        assertEquals("inventory", product.getString("type"));
        assertEquals(4.5, product.getDouble("price"), 1e-9);
    }

    /**
     * Searches the server's listing by name; NaN answers a missing name, and since NaN equals
     * nothing, waits comparing it keep polling.
     */
    private static double price(String name) {
        JSONArray list = Jobs.products();
        for (int i = 0; i < list.length(); i++)
            if (name.equals(list.optJSONObject(i).optString("name"))) return list.optJSONObject(i).optDouble("price");
        return Double.NaN;
    }

    /** The window's action bar of the screen, with its title and menu. */
    private static Toolbar actionBar(Activity screen) {
        // Running the looper first lets the support action bar finish its setup before its title
        // and menu are read.
        ShadowLooper.idleMainLooper();
        return screen.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
    }

    @Test
    public void twoSelectedProductsTakeARoundedPriceRiseAndComeOutAsPriceLabels() throws Exception {
        // The prices 4.5 and 6 replace the default 2, so the ten per cent rise gives different
        // rounded results.
        ActWork work = catalog("labels@shop.test", goods("Green tea", "inventory").put("price", 4.5), goods("Black tea", "inventory").put("price", 6));
        Jobs.rows(work).get("Green tea").performLongClick();
        Jobs.rows(work).get("Black tea").performLongClick();
        Toolbar toolbar = work.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_price).performClick();
        Intent edit = shadowOf(work).getNextStartedActivityForResult().intent;
        ActEditPrice prices = Robolectric.buildActivity(ActEditPrice.class, edit).setup().get();
        assertEquals(prices.getString(R.string.lbl_edit_price), actionBar(prices).getTitle().toString());
        // Switches the screen to a relative change; with the percent toggle below, the 10 means
        // ten per cent rather than ten units.
        prices.findViewById(R.id.tv_relative).performClick();
        ((EditText) prices.findViewById(R.id.et_relative)).setText("10");
        prices.findViewById(R.id.tgBtn_Percent).performClick();
        ((Spinner) prices.findViewById(R.id.sp_round)).setSelection(3); // up to whole units
        prices.findViewById(R.id.btn_applyRelative).performClick();
        // The price screen ends with result code 101, and the catalogue gets that code unchanged.
        assertEquals(101, shadowOf(prices).getResultCode());
        shadowOf(work).receiveResult(edit, 101, shadowOf(prices).getResultIntent());
        Jobs.await(() -> price("Green tea") == 5 && price("Black tea") == 7); // 4.95 and 6.60 rounded up

        toolbar.getMenu().performIdentifierAction(R.id.ab_more, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bs_ga_pricelist).performClick();
        Intent labels = shadowOf(work).getNextStartedActivityForResult().intent;
        ActGetPricelist screen = Robolectric.buildActivity(ActGetPricelist.class, labels).setup().get();
        Toolbar bar = actionBar(screen);
        assertEquals(screen.getString(R.string.title_activity_pricelist), bar.getTitle().toString());
        // The price-label screen must show its help action in the bar.
        assertTrue(bar.getMenu().findItem(R.id.ac_help).isVisible());
        Spinner types = screen.findViewById(R.id.sp_pricelist_type);
        Jobs.await(() -> types.getSelectedItemPosition() >= 0); // the label types come from the server
        // Download ends the screen with RESULT_OK; once the result reaches the catalogue, the
        // labels' PDF is expected in the app's files.
        screen.findViewById(R.id.btn_download).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(work).receiveResult(labels, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // A one-element array lets the polling lambda pass the found file out.
        File[] pdf = {null};
        Jobs.await(() -> {
            // The wait ends only with exactly one file named pricelist_… in the external files
            // directory and a non-empty length, so the file has been written.
            File[] saved = work.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("pricelist_"));
            pdf[0] = saved.length == 1 ? saved[0] : null;
            return pdf[0] != null && pdf[0].length() > 0;
        });
        // ISO-8859-1 maps each byte to one char, so the label text, name then price such as "Green
        // tea   5", can be searched in the raw PDF.
        String text = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Green tea   5") && text.contains("Black tea   7"));
    }

    @Test
    public void productRenamedOnItsCardAndDeletedThere() throws Exception {
        ActWork work = catalog("card@shop.test", goods("Green tea", "inventory"));
        Jobs.rows(work).get("Green tea").performClick();
        // The card is built from the intent the row's tap asked to start.
        ActDetail card = Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
        ScreensTest.rename(card, "Black tea");
        // The renamed product keeps price 2 from goods, so the wait ends once the server lists it
        // under the new name.
        Jobs.await(() -> price("Black tea") == 2);
        shadowOf(card).clickMenuItem(R.id.ac_actions);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting from the card's actions empties the server's product listing.
        Jobs.await(() -> Jobs.products().length() == 0);
    }

    /** Opens the product's card with a tap on its row in the catalogue. */
    private static ActDetail card(ActWork work) {
        App.startJob(502); // the stores' refresh, as the list of counterparties starts it
        Jobs.drawer(work, R.id.mi_product);
        View root = work.getWindow().getDecorView();
        // The rows and a current store are both awaited; stockInMainStore later reads that store's
        // id.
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
        // The switch icon opens the stock editor; laying out the window again makes its edit field
        // findable.
        stock.findViewById(R.id.iv_switch).performClick();
        Jobs.laidOut(stock.getRootView());
        ((EditText) stock.findViewById(R.id.et_edit)).setText(quantity);
        stock.findViewById(R.id.btn_save).performClick();
    }

    private static double stockInMainStore() {
        // The stock answer's data maps store ids to objects with a count; a missing map or a
        // missing store counts as 0.
        JSONObject stores = Jobs.answer(cb -> UtilsHttpHelper.getStock("test", cb)).optJSONObject("data");
        JSONObject main = stores == null ? null : stores.optJSONObject(UtilsNetwork.getCurrentStore().getId());
        return main == null ? 0 : main.optDouble("count");
    }

    @Test
    public void secondStockChangeOnOneProductCardReachesTheServer() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("stock@shop.test", "secret12");
        JSONObject tea = goods("Green tea", "inventory");
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", tea, cb));
        ActDetail card = card(work);
        View stock = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.ev_stock);
        count(stock, "7");
        Jobs.await(() -> stockInMainStore() == 7);
        // The second change on the same open card must reach the server too, moving the count from
        // 7 to 4.
        count(stock, "4");
        Jobs.await(() -> stockInMainStore() == 4);
    }

    /** Puts the product on the server as the app creates one and answers its id. */
    private static String created(JSONObject product) throws Exception {
        // Jobs.created takes the new product's id out of the create answer.
        return Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb)));
    }

    /** The kits that the server lists the product in (its "component"). */
    private static String kitsOf(String id) {
        // String.valueOf gives "null" when the product has no component array, and that string
        // contains no id.
        return String.valueOf(Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", id, cb)).optJSONObject("data").optJSONArray("component"));
    }

    @Test
    public void componentTakenOutOfAKitOnItsCardNoLongerListsTheKit() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("kit@shop.test", "secret12");
        String tea = created(goods("Green tea", "inventory")), mug = created(goods("Mug", "inventory"));
        JSONArray parts = new JSONArray().put(goods("Green tea", "inventory").put("_id", tea).put("qty", 1)).put(goods("Mug", "inventory").put("_id", mug).put("qty", 1));
        // The kit, of type set, contains the tea and the mug, one of each.
        String kit = created(goods("Gift box", "set").put("container", parts));
        JSONArray inKit = new JSONArray().put(goods("Gift box", "set").put("_id", kit).put("qty", 1));
        JSONArray components = new JSONArray().put(new JSONObject().put("_id", tea).put("name", "Green tea").put("component", inKit))
                .put(new JSONObject().put("_id", mug).put("name", "Mug").put("component", inKit));
        // createProducts rewrites the tea and the mug with the kit in their component list, so
        // both start out linked to it.
        Jobs.answer(cb -> UtilsHttpHelper.createProducts("test", components.toString(), cb));
        ActDetail card = card(work); // the first row: Gift box
        // The add button of the card's contents section starts the product picker for a result.
        Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.ev_contain).findViewById(R.id.btn_add).performClick();
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        ActListFrame list = Robolectric.buildActivity(ActListFrame.class, pick).setup().get();
        Map<String, View> rows = new TreeMap<>();
        // Rows are collected by name on each poll until the Mug row is laid out.
        Jobs.await(() -> {
            RecyclerView products = Jobs.laidOut(list.getWindow().getDecorView()).findViewById(R.id.list);
            for (int i = 0; i < products.getChildCount(); i++)
                rows.put(((TextView) products.getChildAt(i).findViewById(R.id.tv_name)).getText().toString(), products.getChildAt(i));
            return rows.containsKey("Mug");
        });
        rows.get("Mug").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) quantity.findViewById(R.id.et_edit)).setText("0");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(list).clickMenuItem(android.R.id.home);
        // The picker's result goes back to the card, which saves the kit's new contents.
        shadowOf(card).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Only the Mug must lose the kit; the tea must still list it.
        Jobs.await(() -> !kitsOf(mug).contains(kit) && kitsOf(tea).contains(kit));
    }

    /**
     * Robolectric's ImageDecoder (legacy graphics) lacks the file-descriptor source of SDK 35, which an image view's
     * file URI takes; this one reads that file as its stream source does.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Opens a FileInputStream on the descriptor and passes it to the stream overload with a
         * new 8192-byte buffer; the length argument goes unused.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
        }
    }

    /** The full-size viewer shows the photo with its download button, once the server's copy has come (no spinner). */
    private static void showsThePhoto(ActFullPhoto viewer) {
        // The download button must show at once, while the photo itself is awaited until the
        // spinner is gone.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_download_original).getVisibility());
        ImageView photo = viewer.findViewById(R.id.iv_photo);
        Jobs.await(() -> viewer.findViewById(R.id.progress).getVisibility() == View.GONE && photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);
    }

    /** Signs up with a product "Green tea" whose photo (png) the card's first slot saved, and opens its card. */
    private static ActDetail teaCardWithAPhoto(String email, File png) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        JSONObject tea = goods("Green tea", "inventory");
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", tea, cb));
        // An 8×8 all-black PNG; only the fact that it decodes matters.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The last argument, 0, picks the first photo slot; the wait below ends when the server's
        // product has a pic array.
        new SaveProductJob(App.getAppContext(), CstObjProduct.fromJson(Jobs.products().getJSONObject(0)), png, 0).start(); // as the card's photo slot saves a photo
        Jobs.await(() -> Jobs.products().optJSONObject(0).optJSONArray("pic") != null);
        return card(work);
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void photoViewedFromThePhotoSheetShowsWithItsDownloadButtonAlsoAfterRecreation() throws Exception {
        ActDetail card = teaCardWithAPhoto("photo@shop.test", File.createTempFile("tea", ".png"));
        View photo = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.iv_addPhoto1);
        Jobs.await(() -> Boolean.TRUE.equals(photo.getTag())); // the card has fetched it
        // Tapping the photo opens its sheet, whose view row starts the full-size viewer without
        // asking for a result.
        photo.performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsView).performClick();
        Intent view = shadowOf(card).getNextStartedActivity();
        assertEquals(ActFullPhoto.class.getName(), view.getComponent().getClassName());
        ActivityController<ActFullPhoto> viewer = Robolectric.buildActivity(ActFullPhoto.class, view).setup();
        showsThePhoto(viewer.get());
        // Recreating the viewer checks that the photo and the button come back without another
        // tap.
        viewer.recreate();
        showsThePhoto(viewer.get());
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void photoAddedFromTheGalleryInTheCardsSecondSlotKeepsTheFirstPhoto() throws Exception {
        File png = File.createTempFile("tea", ".png");
        ActDetail card = teaCardWithAPhoto("photos@shop.test", png);
        // before keeps the whole pic value, so any change to it ends the later wait; first is its
        // first entry.
        String before = Jobs.products().getJSONObject(0).getString("pic"), first = new JSONArray(before).getString(0);
        View second = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.iv_addPhoto2);
        Jobs.await(() -> second.getVisibility() == View.VISIBLE); // shown once the card has fetched the first photo
        second.performClick();
        // The gallery row starts the picker for a result, which is answered below with the same
        // PNG's file URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsLibrary).performClick();
        Intent gallery = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png))); // the photo picked there
        Jobs.await(() -> !Jobs.products().optJSONObject(0).optString("pic").equals(before));
        JSONArray pics = Jobs.products().getJSONObject(0).getJSONArray("pic");
        // The new photo is appended: the first entry is unchanged and the list has two.
        assertEquals(first, pics.getString(0));
        assertEquals(2, pics.length());
    }
}
