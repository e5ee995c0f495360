/*
 * Robolectric tests that drive the barcode flows through the real screens, using products created
 * on the test server with UtilsHttpHelper. A scan is faked by reading, through reflection, the
 * result callback held by the scan screen's camera view and calling it with a code. scanned()
 * opens the scan screen that was started and injects the code; returned() passes the finished
 * screen's result back to its starter. catalogue() and sale() set up a signed-up account with one
 * synced product and an open sale. Results that depend on the server are polled with Jobs.await
 * rather than asserted at once.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.ml.scan.HmsScan;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActHmsBCAddProduct;
import com.mellelor.activity.ActHmsBCProductToDoc;
import com.mellelor.activity.ActOperationFrame;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The barcode jobs on the scan kit's screens: a product made from a scanned barcode, a known one opened from the
 * catalogue's scan, products scanned into a sale, with the scanner set in the app settings. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * A single server rule is shared by the whole class; tests call server.use(), directly or
     * through catalogue(), before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** Opens the scan screen that was started, and hands it the code as the scan kit hands what its camera decodes to the
     * callback the screen gave its view. */
    private static <T extends Activity> T scanned(Class<T> type, Intent scan, String code) throws Exception {
        // Checks that the started intent targets the expected screen before building it, so a
        // wrong screen fails here with both class names.
        assertEquals(type.getName(), scan.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, scan).setup().get();
        // The scan view is the first child of fl_remote. Its private field "callback" is read
        // through reflection because the test has no other handle on it.
        View camera = ((ViewGroup) screen.findViewById(R.id.fl_remote)).getChildAt(0);
        // A single HmsScan carrying the code is handed over exactly as a camera decode would be.
        java.lang.reflect.Field callback = camera.getClass().getDeclaredField("callback");
        callback.setAccessible(true);
        ((OnResultCallback) callback.get(camera)).onResult(new HmsScan[]{new HmsScan(code)});
        // Lets the screen's reaction, such as a dialog or finish(), run before the screen is
        // returned.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The finished scan screen's result, back to the screen that started it. */
    private static void returned(Activity host, Intent scan, Activity screen) {
        // The scan screen must already have finished itself; its result code and intent are then
        // delivered to host as the answer to the scan intent.
        assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static JSONObject catalogued(String barcode) {
        // Reads the first 100 products from the server and returns the one with the barcode, or
        // null if there is none or the list is missing.
        JSONArray list = Jobs.answer(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb)).optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++)
            if (barcode.equals(list.optJSONObject(i).optString("barcode"))) return list.optJSONObject(i);
        return null;
    }

    @Test
    public void barcodeScannedFromTheCatalogueMakesTheProductThatTheBarcodeNames() throws Exception {
        server.use();
        // The product with this barcode is created under one account that then signs out, so the
        // scanning account starts with an empty catalogue.
        Jobs.signUp("dairy@shop.test", "secret12");
        JSONObject known = new JSONObject().put("name", "Oat milk").put("type", "inventory").put("barcode", "4601234567893");
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", known, cb));
        Jobs.logOut();
        ActWork work = Jobs.signUp("scan@shop.test", "secret12");
        Jobs.drawer(work, R.id.mi_product);
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // This row of the add menu starts the add-product scan screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsProductBarcode).performClick();
        scanned(ActHmsBCAddProduct.class, shadowOf(work).getNextStartedActivity(), "4601234567893");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.et_name);
        // The form's name is filled asynchronously from the scanned barcode, so the test waits for
        // it instead of asserting at once.
        Jobs.await(() -> "Oat milk".equals(name.getText().toString()));
        ((EditText) form.findViewById(R.id.et_price)).setText("3.5");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until a product with the barcode appears, then checks the name and the
        // typed price.
        Jobs.await(() -> catalogued("4601234567893") != null);
        JSONObject made = catalogued("4601234567893");
        assertEquals("Oat milk", made.optString("name"));
        assertEquals(3.5, made.optDouble("price"), 0);
    }

    /** Signs up with a product of that barcode, opens the catalogue and syncs it; the device has a camera that the app
     * may use. */
    private static ActWork catalogue(String email, String barcode) throws Exception {
        // Must be called before signing up, as in every test.
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory").put("price", 4.5).put("barcode", barcode);
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb));
        Jobs.drawer(work, R.id.mi_product);
        work.findViewById(R.id.btn_sync).performClick();
        // Waits for the sync to bring the one product into the local list.
        Jobs.await(() -> UtilsNetwork.getProducts().size() == 1);
        // Adds a camera and grants the camera permission so the scan screens can start.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(work.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return work;
    }

    @Test
    public void knownBarcodeScannedFromTheCatalogueOpensThatProduct() throws Exception {
        ActWork work = catalogue("known@shop.test", "4600000000031");
        // The catalogue's scan item starts the scan screen for a result.
        shadowOf(work).clickMenuItem(R.id.ac_bc);
        Intent scan = shadowOf(work).getNextStartedActivityForResult().intent;
        returned(work, scan, scanned(ActHmsBCAddProduct.class, scan, "4600000000031"));
        // A known barcode makes the catalogue start the product card, whose toolbar title must be
        // the product's name.
        Intent detail = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActDetail.class.getName(), detail.getComponent().getClassName());
        ActDetail card = Robolectric.buildActivity(ActDetail.class, detail).setup().get();
        assertEquals("Green tea", ((androidx.appcompat.widget.Toolbar) card.findViewById(R.id.toolbar_detail)).getTitle().toString());
    }

    /** A sale opened from the dashboard. */
    private static ActOperationFrame sale(ActWork work) {
        Jobs.drawer(work, R.id.mi_main);
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // Finds the view tagged "sale" in the dashboard's add dialog and taps it, which starts the
        // sale screen.
        ScreensTest.tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "sale").performClick();
        return Robolectric.buildActivity(ActOperationFrame.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The line of the sale's list, as it shows its name and its quantity. */
    private static String line(ActOperationFrame sale) {
        // Lays out the sale's list and takes its first row.
        View row = ((RecyclerView) Jobs.laidOut(sale.docTab.getView().findViewById(R.id.list))).getChildAt(0);
        // Joins name and quantity with a space; the tests use startsWith so whatever follows the
        // quantity in tv_qty does not matter.
        return ((TextView) row.findViewById(R.id.tv_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_qty)).getText();
    }

    @Test
    public void productScannedOnTheSaleScreenLandsInItsLinesWithTheQuantityTyped() throws Exception {
        ActOperationFrame sale = sale(catalogue("till@shop.test", "4600000000017"));
        Jobs.laidOut(sale.docTab.getView().findViewById(R.id.list)).findViewById(R.id.btn_scan).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the first tap shows the scanner's settings; leaving them starts the scan
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(sale).getNextStartedActivityForResult().intent;
        ActHmsBCProductToDoc screen = scanned(ActHmsBCProductToDoc.class, scan, "4600000000017");
        // After the scan, a quantity dialog asks how many; typing 3 and confirming adds that line,
        // and the screen's own OK then finishes with the result.
        Dialog quantity = ShadowDialog.getLatestDialog();
        ((EditText) quantity.findViewById(R.id.et_qty)).setText("3");
        quantity.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_ok).performClick();
        returned(sale, scan, screen);
        assertTrue(line(sale), line(sale).startsWith("Green tea 3 "));
    }

    @Test
    public void weightBarcodeScannedOnTheSaleScreenLandsInItsLinesWithTheWeightItCarries() throws Exception {
        ActWork work = catalogue("scales@shop.test", "4600000000048");
        // A weighed product with PLU 00123 is added to the server and synced, making two products
        // in all.
        JSONObject cheese = new JSONObject().put("name", "Cheese").put("type", "inventory").put("price", 12).put("PLU_code", "00123").put("is_weighed", true);
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", cheese, cb));
        work.findViewById(R.id.btn_sync).performClick();
        // Waits until the second sync has brought both products in.
        Jobs.await(() -> UtilsNetwork.getProducts().size() == 2);
        ActOperationFrame sale = sale(work);
        Jobs.laidOut(sale.docTab.getView().findViewById(R.id.list)).findViewById(R.id.btn_scan).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(sale).getNextStartedActivityForResult().intent;
        // the company's weight-barcode prefix (plu_pref) is 2: prefix 02, PLU 00123, 00500 grams, check digit 9
        ActHmsBCProductToDoc screen = scanned(ActHmsBCProductToDoc.class, scan, "0200123005009");
        Dialog weighed = ShadowDialog.getLatestDialog();
        // The dialog opened by the weight barcode must name the product that the PLU points to.
        assertTrue("no product found for the weight barcode", Jobs.shown(weighed.getWindow().getDecorView(), "Cheese") != null);
        weighed.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_ok).performClick();
        returned(sale, scan, screen);
        // The 00500 grams in the code land in the sale as quantity 0.5.
        assertTrue(line(sale), line(sale).startsWith("Cheese 0.5 "));
    }

    @Test
    public void scannerSetInTheAppSettingsToAskNoQuantityAndStopAddsTheProductOnOneScanAndReturns() throws Exception {
        ActWork work = catalogue("quick@shop.test", "4600000000024");
        ActOperationFrame sale = sale(work);
        Jobs.drawer(work, R.id.mi_app_settings);
        work.findViewById(R.id.tv_scanner_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The two rows switch the quantity prompt and continuous scanning to the state the test's
        // name describes.
        settings.findViewById(R.id.ll_bsScannerRequest).performClick();
        settings.findViewById(R.id.ll_bsScannerContinuous).performClick();
        settings.dismiss();

        // With those settings, the first tap starts the scan directly, with no settings dialog to
        // dismiss as in the earlier sale tests.
        Jobs.laidOut(sale.docTab.getView().findViewById(R.id.list)).findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(sale).getNextStartedActivityForResult().intent;
        returned(sale, scan, scanned(ActHmsBCProductToDoc.class, scan, "4600000000024"));
        // With no quantity asked for, one scan adds the product with quantity 1 and returns to the
        // sale.
        assertTrue(line(sale), line(sale).startsWith("Green tea 1 "));
    }
}
