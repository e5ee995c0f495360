/*
 * Drives the catalogue screen under Robolectric against a stub server. Each test signs up a fresh
 * owner, puts three goods (plus any extras) on the server, syncs them into the list and
 * long-presses the two teas, then runs one group action from the More sheet. The helpers run in
 * that order: teasPicked sets up the selection, groupAction opens the sheet and taps a row, and
 * field reads the server back for comparison with teas, which expects the value on both teas and
 * nothing on Mugs. Picker screens started for a result are built by hand, and their result is fed
 * back to the catalogue activity.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.activity.ActListGroup;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActSelectCountry;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The catalogue's group actions from the More sheet over products picked by a long press: each change reaches the
 * server for the picked products only (Green tea and Black tea, not Mugs). */
@RunWith(RobolectricTestRunner.class)
public class GroupActionsTest {
    /**
     * One stub server for the whole class, started on a free port before the first test and
     * stopped after the last; each test points the app at it again through use().
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    private static JSONObject goods(String name) throws Exception {
        // Every good is an inventory item priced 2; teasPicked adds the expiry to it afterwards.
        return new JSONObject().put("name", name).put("type", "inventory").put("price", 2);
    }

    /** Opens the catalogue from the drawer, puts the three goods (each with that expiry, if any) and the others on the
     * server, fetches them with the sync button and picks the two teas by a long press. */
    private static ActWork teasPicked(String email, Long expiry, JSONObject... others) throws Exception {
        // Must run before signing up, so that the sign-up request already goes to the stub server.
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        Jobs.drawer(work, R.id.mi_product);
        // A mutable copy so the three goods can be appended after the extras; its size later tells
        // the wait how many rows to expect, e.g. one extra group gives four.
        List<JSONObject> goods = new ArrayList<>(List.of(others));
        // org.json's put with a null value leaves the key out, so without an expiry the goods
        // carry no expiration_date.
        for (String name : List.of("Green tea", "Black tea", "Mugs")) goods.add(goods(name).put("expiration_date", expiry));
        // Each create waits for its answer before the next, so every good is on the server before
        // the sync is tapped.
        for (JSONObject product : goods) Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb));
        work.findViewById(R.id.btn_sync).performClick();
        // Waits for both the app's product cache and the laid-out list to hold every good, since
        // the long presses need the rows to exist.
        Jobs.await(() -> UtilsNetwork.getProducts().size() == goods.size() && Jobs.rows(work).size() == goods.size());
        Jobs.rows(work).get("Green tea").performLongClick();
        Jobs.rows(work).get("Black tea").performLongClick();
        // Runs what the long presses posted, so the selection is in place before the More sheet
        // opens.
        ShadowLooper.idleMainLooper();
        return work;
    }

    /** Taps the group action's row on the sheet that the toolbar's More opens. */
    private static void groupAction(ActWork work, int row) {
        ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ab_more, 0);
        // The sheet is taken as the latest dialog, so the More action must have shown one just
        // before.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The field of each of the three goods on the server, by name ("" where it has none). */
    private static Map<String, String> field(String name) {
        // Reads up to 100 products; a transport error answers an empty object, so list is null and
        // the map stays empty, failing the comparison.
        JSONArray list = Jobs.answer(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb)).optJSONArray("data");
        Map<String, String> values = new TreeMap<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject product = list.optJSONObject(i);
            // Only the three goods are kept, so extras such as the Drinks group don't disturb the
            // comparison with teas.
            if (Set.of("Green tea", "Black tea", "Mugs").contains(product.optString("name")))
                values.put(product.optString("name"), product.isNull(name) ? "" : String.valueOf(product.opt(name)));
        }
        return values;
    }

    private static Map<String, String> teas(String value) {
        // What a group action should leave: the value on both teas and an empty string on Mugs,
        // which was never picked; e.g. teas("15") expects a discount of 15 on each tea.
        return Map.of("Black tea", value, "Green tea", value, "Mugs", "");
    }

    /** Types the value into the action's dialog and confirms it. */
    private static void typeAndConfirm(int field, String value) {
        // The action's dialog is taken as the latest one shown, so this must run right after
        // groupAction.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void discountAndMinimumQuantityTypedInTheirDialogsReachThePickedProducts() throws Exception {
        ActWork work = teasPicked("discount@shop.test", null);
        groupAction(work, R.id.ll_bs_ga_discount);
        typeAndConfirm(R.id.et_discount, "15");
        // Polls the server through field until both teas hold the typed value and Mugs has none.
        Jobs.await(() -> field("discount").equals(teas("15")));
        // The test expects the selection to still hold after the first action, so the second one
        // applies to the same two teas.
        groupAction(work, R.id.ll_bs_ga_min_qty);
        typeAndConfirm(R.id.et_min_qty, "3");
        Jobs.await(() -> field("min_qty").equals(teas("3")));
    }

    @Test
    public void weightChosenFromTheListMakesThePickedProductsWeighed() throws Exception {
        ActWork work = teasPicked("weight@shop.test", null);
        groupAction(work, R.id.ll_bs_ga_weight);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Weight
        // The server's boolean comes back through String.valueOf as "true".
        Jobs.await(() -> field("is_weighed").equals(teas("true")));
    }

    @Test
    public void barcodesGeneratedAfterTheWarningReachThePickedProducts() throws Exception {
        ActWork work = teasPicked("barcode@shop.test", null);
        groupAction(work, R.id.ll_bs_ga_barcode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Barcodes are checked only for 13 characters, for differing between the two teas and for
        // Mugs having none; their digits aren't predicted.
        Jobs.await(() -> {
            Map<String, String> codes = field("barcode");
            return codes.get("Green tea").length() == 13 && codes.get("Black tea").length() == 13
                    && !codes.get("Green tea").equals(codes.get("Black tea")) && codes.get("Mugs").isEmpty();
        });
    }

    @Test
    public void productsMovedIntoAGroupPickedOnTheGroupScreenListInIt() throws Exception {
        // The extra group Drinks becomes a fourth row, so the sync waits for four.
        ActWork work = teasPicked("move@shop.test", null, new JSONObject().put("name", "Drinks").put("type", "group"));
        // The group's id is read from the app's cache after the sync, since the moved goods'
        // id_group should equal it.
        String drinks = UtilsNetwork.getProducts().values().stream().filter(p -> p.getName().equals("Drinks")).findFirst().get().getId();
        groupAction(work, R.id.ll_bs_ga_move);
        // The move action starts the group screen for a result; its intent is reused both to build
        // that screen and to hand the result back.
        Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
        ActListGroup screen = Robolectric.buildActivity(ActListGroup.class, pick).setup().get();
        // Laid out so the RecyclerView creates its rows; without a layout pass it has no children
        // to search.
        RecyclerView list = Jobs.laidOut(screen.findViewById(R.id.list));
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Drinks".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString()))
                list.getChildAt(i).findViewById(R.id.iv_check).performClick();
        // Clicks the menu item with id Menu.FIRST, after which the screen's result code and intent
        // are read.
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        // Robolectric doesn't pass results between activities on its own, so the picker's result
        // is handed to the catalogue by hand.
        shadowOf(work).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Jobs.await(() -> field("id_group").equals(teas(drinks)));
        // Expects the catalogue to show just the two moved teas afterwards.
        Jobs.await(() -> Jobs.rows(work).keySet().equals(Set.of("Black tea", "Green tea")));
    }

    /** Taps the first row of the screen's list (the lists take touches, not clicks) and answers the name it shows. */
    private static String tapFirst(Activity screen, int listId) {
        RecyclerView list = screen.findViewById(listId);
        // Waits until the list has rows laid out, as the screen may fill it from a request.
        Jobs.await(() -> Jobs.laidOut(list).getChildCount() > 0);
        View row = list.getChildAt(0);
        // Both events share this down time; the event time is now for ACTION_DOWN (0) and now + 50
        // for ACTION_UP (1), a 50 ms tap 10 px inside the row's corner.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * action, action, row.getX() + 10, row.getY() + 10, 0));
        // Runs what the touch handler posted, so the screen's result is set before it is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void countryPickedOnTheCountryScreenReachesThePickedProducts() throws Exception {
        ActWork work = teasPicked("country@shop.test", null);
        groupAction(work, R.id.ll_bs_ga_country);
        Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
        ActSelectCountry screen = Robolectric.buildActivity(ActSelectCountry.class, pick).setup().get();
        // The country's name as shown on the row is what the server is expected to store.
        String country = tapFirst(screen, R.id.rv_list);
        shadowOf(work).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Jobs.await(() -> field("country").equals(teas(country)));
    }

    @Test
    public void supplierPickedOnTheSelectionScreenReachesThePickedProducts() throws Exception {
        ActWork work = teasPicked("supplier@shop.test", null);
        JSONObject teaFarm = new JSONObject().put("name", "Tea farm");
        // The supplier's id from the create answer is what the picked products should carry.
        String farm = Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", teaFarm, cb))
                .getJSONObject("data").getString("_id");
        groupAction(work, R.id.ll_bs_ga_supplier);
        Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
        ActSelect screen = Robolectric.buildActivity(ActSelect.class, pick).setup().get();
        // The owner's only supplier, so it must be the first row.
        assertEquals("Tea farm", tapFirst(screen, R.id.list));
        shadowOf(work).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Jobs.await(() -> field("supplier").equals(teas(farm)));
    }

    @Test
    public void taxTickedOnTheTaxSheetReachesThePickedProducts() throws Exception {
        ActWork work = teasPicked("vat@shop.test", null);
        JSONObject tax = new JSONObject().put("name", "VAT").put("rate", 20);
        Jobs.answer(cb -> UtilsHttpHelper.createTaxes("test", tax, cb));
        // Refetches the taxes so the VAT sheet can list the new one; the wait covers the
        // asynchronous answer.
        UtilsStatic.loadProfileAndTaxes(); // as the app loads the firm's taxes
        Jobs.await(() -> UtilsStatic.getTaxesRates().contains("VAT"));
        // The rates are JSON array text; for a fresh owner the one tax just created is the first
        // entry.
        String vat = new JSONArray(UtilsStatic.getTaxesRates()).getJSONObject(0).getString("_id");
        groupAction(work, R.id.ll_bs_ga_vat);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.ll_list);
        // Rows are found among the sheet's touchable views by text starting with VAT, since a row
        // may show more than the name.
        for (View row : sheet.getTouchables())
            if (row instanceof TextView && ((TextView) row).getText().toString().startsWith("VAT")) row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Taxes are stored as a JSON array of ids, e.g. ["<id>"], and ticking a tax is expected to
        // set tax_free to false too.
        Jobs.await(() -> field("taxes").equals(teas("[\"" + vat + "\"]")) && field("tax_free").equals(teas("false")));
    }

    /** Opens the expiry date picker of the group actions. */
    private static DatePickerDialog expiryPicker(ActWork work) {
        groupAction(work, R.id.ll_bs_ga_expclear);
        // The picker is a dialog fragment on the catalogue's fragment manager, not one of the
        // shadow's dialogs, so it is looked up there.
        return (DatePickerDialog) work.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void expiryPickedAndThenClearedFromTheDatePickerReachesThePickedProducts() throws Exception {
        // Thirty days ahead in Unix seconds: 30 × 86400 = 2592000 s past now.
        long later = System.currentTimeMillis() / 1000 + 30 * 86400;
        ActWork work = teasPicked("expiry@shop.test", later);
        DatePickerDialog picker = expiryPicker(work);
        // Months are zero-based, so (2031, 0, 15) is 15 January, day 15 of the year.
        picker.onDayOfMonthSelected(2031, 0, 15);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Calendar day = Calendar.getInstance();
        Jobs.await(() -> {
            Map<String, String> dates = field("expiration_date");
            // Seconds times 1000 for Calendar, read in the default time zone.
            day.setTimeInMillis(Long.parseLong(dates.get("Green tea")) * 1000);
            // Mugs must keep its original expiry, showing the change reached only the picked
            // goods.
            return dates.get("Green tea").equals(dates.get("Black tea")) && dates.get("Mugs").equals(String.valueOf(later))
                    && day.get(Calendar.YEAR) == 2031 && day.get(Calendar.DAY_OF_YEAR) == 15;
        });
        expiryPicker(work).getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel).performClick(); // Clear
        // Cleared dates come back null, which field maps to an empty string, while Mugs keeps the
        // later date.
        Jobs.await(() -> field("expiration_date").equals(Map.of("Black tea", "", "Green tea", "", "Mugs", String.valueOf(later))));
    }
}
