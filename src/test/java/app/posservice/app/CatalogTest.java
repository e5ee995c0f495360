package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageDecoder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActFullPhoto;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import javax.imageio.ImageIO;

/** The catalogue: a product made on the product screen reaches the server and comes back in the list; its card's stock and photos. */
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

    /** Makes the product on the server and opens its card with a tap on its row in the catalogue. */
    private static ActDetail card(ActWork work, JSONObject product) throws Exception {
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
        server.use();
        ActDetail card = card(Jobs.signUp("stock@shop.test", "secret12"), new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5));
        View stock = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.ev_stock);
        count(stock, "7");
        Jobs.await(() -> stockInMainStore() == 7);
        count(stock, "4");
        Jobs.await(() -> stockInMainStore() == 4);
    }

    /**
     * Robolectric's ImageDecoder (legacy graphics) lacks the file-descriptor source of SDK 35, which an image view's
     * file URI takes; this one reads that file as its stream source does.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
        }
    }

    /** The full-size viewer shows the photo with its download button. */
    private static void showsThePhoto(ActFullPhoto viewer) {
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_download_original).getVisibility());
        ImageView photo = viewer.findViewById(R.id.iv_photo);
        Jobs.await(() -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void photoViewedFromThePhotoSheetShowsWithItsDownloadButtonAlsoAfterRecreation() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("photo@shop.test", "secret12");
        File png = File.createTempFile("tea", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // the server speaks HTTPS only, whatever scheme its upload answer names
        String url = Jobs.answer(cb -> UtilsHttpHelper.uploadImage("test", png, cb)).getString("url").replace("http://", "https://");
        ActDetail card = card(work, new JSONObject().put("name", "Green tea").put("type", "inventory").put("pic", new JSONArray().put(url)));
        View photo = Jobs.laidOut(card.getWindow().getDecorView()).findViewById(R.id.iv_addPhoto1);
        Jobs.await(() -> Boolean.TRUE.equals(photo.getTag())); // the card has fetched it
        photo.performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsView).performClick();
        Intent view = shadowOf(card).getNextStartedActivity();
        assertEquals(ActFullPhoto.class.getName(), view.getComponent().getClassName());
        ActivityController<ActFullPhoto> viewer = Robolectric.buildActivity(ActFullPhoto.class, view).setup();
        showsThePhoto(viewer.get());
        viewer.recreate();
        showsThePhoto(viewer.get());
    }
}
