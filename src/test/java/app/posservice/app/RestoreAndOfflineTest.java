/*
 * Drives the signed-up launcher screen against the shared test server to check four side jobs. A
 * product deleted over HTTP and restored from the recycle bin must come back in the catalogue.
 * Suppliers saved while the host is unreachable must be removable by a swipe or sent from the
 * offline list's menu, and that list must empty on clear all. Two app settings rows must change
 * how the catalogue is searched and whether its tip dialog shows. Helpers do the shared setup and
 * hand back the screen or list that the tests assert on: catalogue, savedOffline and settings.
 * Every wait goes through Jobs.await, so background requests and cache work finish before anything
 * is checked.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.mellelor.App;
import com.mellelor.activity.ActRecycleBin;
import com.mellelor.activity.ActSupplier;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Jobs off the main path: restoring from the recycle bin, the offline list, the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class RestoreAndOfflineTest {
    /**
     * One server is shared by all tests of the class through the class rule, and each scenario
     * calls server.use() before it signs up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** The names in the catalogue's list, after its sync button. */
    private static List<String> catalogue(ActWork work) {
        Jobs.drawer(work, R.id.mi_product);
        work.findViewById(R.id.btn_sync).performClick();
        // Pressing sync and then waiting for at least one row keeps the names from being read
        // before the server's products arrive; the row keys are copied into a new list.
        Jobs.await(() -> !Jobs.rows(work).isEmpty());
        return new ArrayList<>(Jobs.rows(work).keySet());
    }

    @Test
    public void aProductRestoredFromTheRecycleBinComesBackInTheCatalogue() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("restore@shop.test", "secret12");
        JSONObject mug = new JSONObject().put("name", "Old mug").put("type", "inventory").put("price", 3);
        // The product is created and then deleted straight over HTTP, so the restore done through
        // the screens below is its only way back into the catalogue.
        String id = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", mug, cb)));
        Jobs.answer(cb -> UtilsHttpHelper.deleteProduct("test", id, cb));

        // In the recycle bin section the products' part is opened, and its apply button starts the
        // bin screen, which is then built from the started intent.
        Jobs.drawer(work, R.id.mi_recycle_bin);
        work.findViewById(R.id.tv_prods).performClick(); // the products' section opens
        work.findViewById(R.id.btn_applyProd).performClick();
        ActRecycleBin bin = Robolectric.buildActivity(ActRecycleBin.class, shadowOf(work).getNextStartedActivity()).setup().get();
        // The list is laid out first so that getChildAt(0) returns a real row view; the wait then
        // asks for more than one adapter entry before row 0 is tapped and the OK item confirms it.
        ListView list = Jobs.laidOut((ListView) bin.findViewById(R.id.lv_items));
        Jobs.await(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(bin).clickMenuItem(R.id.ac_ok);
        // The restore is confirmed on the server itself by fetching the product until its data no
        // longer has deleted set, so the catalogue read below does not run ahead of the request.
        Jobs.await(() -> !Jobs.answer(cb -> UtilsHttpHelper.getProduct("test", id, cb)).optJSONObject("data").optBoolean("deleted"));

        // Only the restored product may be listed, because it is the only product this account
        // ever had.
        assertEquals(List.of("Old mug"), catalogue(work));
    }

    /** Saves new suppliers from the suppliers list while the server can't be reached, and opens the offline list. */
    private static RecyclerView savedOffline(String email, String... names) {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        Jobs.drawer(work, R.id.mi_supplier);
        // Pointing the helper at port 1 on the loopback address makes the saves below miss the
        // server, so each supplier lands in the local list instead.
        UtilsHttpHelper.setHost("https://127.0.0.1:1");
        for (String name : names) {
            work.findViewById(R.id.fab).performClick();
            ActSupplier screen = Robolectric.buildActivity(ActSupplier.class, shadowOf(work).getNextStartedActivity()).setup().get();
            ((EditText) screen.findViewById(R.id.exp_et_name)).setText(name);
            shadowOf(screen).clickMenuItem(R.id.ac_ok);
            // Waits until the local list holds one entry per name saved so far; for Tea farm then
            // Milk farm the targets are 1 and then 2, the name's index plus one, so the names must
            // be distinct.
            Jobs.await(() -> UtilsNetwork.getLocals(false).size() == List.of(names).indexOf(name) + 1);
        }
        // The host is pointed back at the test server before the offline list opens, so a later
        // send from its menu can reach it.
        UtilsHttpHelper.setHost("https://127.0.0.1:" + server.stub().port());
        Jobs.drawer(work, R.id.mi_offline);
        // The cache's pending operations are read by reflection as the list object itself, so the
        // await below sees it drain.
        List<?> cacheJobs = ReflectionHelpers.getField(App.getDbCache(), "operationStack");
        Jobs.await(cacheJobs::isEmpty); // the list's reload from the cache has run, as before a user's swipe
        RecyclerView list = work.findViewById(R.id.list);
        // One visible row per saved name is required before the list is handed back.
        Jobs.await(() -> list.getChildCount() == names.length);
        return list;
    }

    private static JSONArray suppliers() {
        JSONArray all = Jobs.answer(cb -> UtilsHttpHelper.getAllSuppliers("test", cb)).optJSONArray("data");
        // A missing data array becomes an empty one, so callers can compare its length with zero
        // without a null check.
        return all == null ? new JSONArray() : all;
    }

    @Test
    public void anOfflineEntrySwipedAwayIsNotSentAndTheOtherIsSentFromTheMenu() throws Exception {
        RecyclerView list = savedOffline("offline@shop.test", "Tea farm", "Milk farm");
        View row = list.getChildAt(0);
        // The second row's subhead is kept as the name expected on the server, since the first row
        // is the one swiped away.
        String kept = ((TextView) list.getChildAt(1).findViewById(R.id.tv_subhead)).getText().toString();
        SwipeLayout swipe = row.findViewById(R.id.swipe_side_layout);
        swipe.open();
        // open() only starts the slide; a hundred 16 ms frames, about 1.6 s, each followed by
        // computeScroll, carry the row to fully open.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            swipe.computeScroll();
        }
        list.getChildAt(1).performClick(); // tapping another row applies the pending removal
        ShadowLooper.idleMainLooper();
        // The adapter must drop to one row and the local list to one entry before anything is
        // sent.
        assertEquals(1, list.getAdapter().getItemCount());
        Jobs.await(() -> UtilsNetwork.getLocals(false).size() == 1);

        // The launcher's sync item sends what is left in the local list, and the server must then
        // hold exactly one supplier, named as the kept row.
        shadowOf((ActWork) list.getContext()).clickMenuItem(R.id.ac_sync);
        Jobs.await(() -> suppliers().length() == 1);
        assertEquals(kept, suppliers().getJSONObject(0).getString("name"));
    }

    @Test
    public void clearAllEmptiesTheOfflineList() {
        RecyclerView list = savedOffline("clear@shop.test", "Tea farm");
        ActWork work = (ActWork) list.getContext();
        // Clear all is checked against the local list read with getLocals(true), and reopening the
        // offline section must then show the empty layout.
        shadowOf(work).clickMenuItem(R.id.ac_clear_all);
        Jobs.await(() -> UtilsNetwork.getLocals(true).isEmpty());
        Jobs.drawer(work, R.id.mi_offline);
        assertEquals(View.VISIBLE, work.findViewById(R.id.lay_empty).getVisibility());
        // No supplier may reach the server, because the host was unreachable when the entry was
        // saved and the clear removed it before any sync.
        assertEquals(0, suppliers().length());
    }

    /** Signs up, puts the goods on the server and taps the rows of the app settings from the drawer. */
    private static ActWork settings(String email, int... rows) throws Exception {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        // Two products go onto the server so the catalogue has something to filter: one name
        // contains tea and the other does not.
        for (String name : new String[]{"Green tea", "Mugs"}) {
            JSONObject product = new JSONObject().put("name", name).put("type", "inventory").put("price", 2);
            Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", product, cb));
        }
        Jobs.drawer(work, R.id.mi_app_settings);
        // Each given row id is clicked in the order passed; the tips test passes the same row
        // twice to turn its setting off and on again.
        for (int row : rows) work.findViewById(row).performClick();
        return work;
    }

    @Test
    public void searchAsYouTypeTurnedOffFiltersTheCatalogueAtEachKey() throws Exception {
        ActWork work = settings("search@shop.test", R.id.ll_auto_search);
        // Both products show before the search, so the single row left afterwards proves a filter
        // ran.
        assertEquals(2, catalogue(work).size());
        SearchView search = (SearchView) ((Toolbar) work.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ac_search).getActionView();
        // setQuery with submit false only types the text, so a one-row result after idling the
        // main looper shows the catalogue filters as the text changes rather than on submit.
        search.setQuery("tea", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of("Green tea"), Jobs.rows(work).keySet());
    }

    @Test
    public void screenTipsTurnedOnAgainShowTheCataloguesTip() throws Exception {
        ActWork work = settings("tips@shop.test", R.id.ll_screen_learning, R.id.ll_screen_learning);
        catalogue(work);
        // After the double toggle, opening the catalogue must leave a dialog on screen that
        // contains the ll_disable view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ll_disable));
    }
}
