/*
 * Drives the staff card end to end against the test server held in the class rule. Each test signs
 * up an owner, creates a cashier through the HTTP helper and opens that cashier's card from the
 * drawer's staff list. It then changes one section of the card and polls the server's staff list
 * until the change is stored. Last, it logs out and signs in as the cashier to check the effect:
 * the storeman's drawer, a single store, or a refused sign-in with the server's error toast. Owner
 * and cashier emails differ per test, so the tests do not share accounts on the shared server.
 */
package app.posservice.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActStartAnim;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A staff member's card, opened from the staff list: what the owner changes there holds when that member signs in. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    @Before
    public void pointAtServer() {
        server.use();
    }

    /** Signs up an owner who adds the stores and a cashier, and opens that cashier's card from the staff list of the drawer. */
    private static ActDetail cashiersCard(String owner, String cashier, String... stores) throws Exception {
        // The owner stays signed in from here on, so the store and staff calls below are made for
        // that account.
        ActWork work = Jobs.signUp(owner, "secret12");
        for (String name : stores) {
            JSONObject store = new JSONObject().put("name", name).put("type", "stores");
            // Each store is created on the server before the refresh job is started, so the
            // refresh sees all of them. With no store names given, none are created and the
            // refresh still runs.
            Jobs.answer(cb -> UtilsHttpHelper.createStore("test", store, cb));
        }
        App.startJob(502); // the stores' refresh
        // The cashier's password is the one each test later signs in with.
        JSONObject staff = new JSONObject().put("email", cashier).put("password", "till1234").put("type", "cashier").put("name", "Till");
        Jobs.answer(cb -> UtilsHttpHelper.createStaff("test", staff, cb));
        App.startJob(702); // the staff's refresh
        Jobs.drawer(work, R.id.mi_staff);
        // The staff list fills asynchronously, so the test polls the laid-out window until a row
        // named Till exists. Clicking earlier could find no row.
        Jobs.await(() -> Jobs.row(Jobs.laidOut(work.getWindow().getDecorView()).findViewById(R.id.list), "Till") != null);
        Jobs.row(work.findViewById(R.id.list), "Till").performClick();
        // The click starts the card for a result, and the recorded intent is replayed into a fresh
        // ActDetail, which is what the tests act on.
        return Robolectric.buildActivity(ActDetail.class, shadowOf(work).getNextStartedActivityForResult().intent).setup().get();
    }

    private static List<String> storeNames() {
        List<String> names = new ArrayList<>();
        // Collects the names of the stores the app currently holds, in the map's iteration order;
        // the single-store test compares it with a one-element list.
        for (Object store : UtilsNetwork.getStoreMap().values()) names.add(((CstObjStore) store).getName());
        return names;
    }

    /** Whether the server's entry of that staff member passes the check. */
    private static boolean stored(String email, Predicate<JSONObject> check) {
        // Fetches the staff list afresh on every call, so await can poll it. A missing data array
        // yields false.
        JSONArray list = Jobs.answer(cb -> UtilsHttpHelper.getStaffs("test", cb)).optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++)
            if (email.equals(list.optJSONObject(i).optJSONObject("data").optString("email"))) return check.test(list.optJSONObject(i));
        return false;
    }

    @Test
    public void cashierMadeStoremanOnTheCardSignsInToTheStoremansDrawer() throws Exception {
        View role = cashiersCard("chief@shop.test", "keeper@shop.test").findViewById(R.id.ev_role);
        // The role section must be expanded through its collapsed header before the storeman
        // option and save can be clicked.
        role.findViewById(R.id.ll_collapsed).performClick();
        role.findViewById(R.id.rb_storeman).performClick();
        role.findViewById(R.id.btn_save).performClick();
        // Waits until the server holds type storeman, so the later sign-in reads the new role
        // rather than cashier.
        Jobs.await(() -> stored("keeper@shop.test", s -> "storeman".equals(s.optString("type"))));
        Jobs.logOut();

        ActWork work = Jobs.logIn("keeper@shop.test", "till1234");
        assertTrue(UtilsStatic.isStoreman());
        NavigationView drawer = work.findViewById(R.id.nav_view);
        // A storeman's drawer shows the supplier item and hides the client item.
        assertTrue(drawer.getMenu().findItem(R.id.mi_supplier).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.mi_client).isVisible());
        Jobs.logOut();
    }

    @Test
    public void cashierGivenOneStoreOnTheCardSignsInToThatStoreAlone() throws Exception {
        View access = cashiersCard("stores@shop.test", "backroom@shop.test", "Back room").findViewById(R.id.ev_store);
        access.findViewById(R.id.ll_collapsed).performClick();
        // Back room is the only store created for this owner, and its row is picked in the
        // expanded list.
        Jobs.row(access.findViewById(R.id.exp_ll_list), "Back room").performClick();
        access.findViewById(R.id.btn_save).performClick();
        // Waits for the entry's stores array to hold exactly one store.
        Jobs.await(() -> stored("backroom@shop.test", s -> s.optJSONArray("stores").length() == 1));
        Jobs.logOut();

        Jobs.logIn("backroom@shop.test", "till1234");
        // The store map fills after sign-in, so the names are polled until they are exactly Back
        // room.
        Jobs.await(() -> storeNames().equals(List.of("Back room")));
        Jobs.logOut();
    }

    @Test
    public void firedCashierIsRefusedAtSignInAndToldWhy() throws Exception {
        ActDetail card = cashiersCard("firing@shop.test", "fired@shop.test");
        View fire = card.findViewById(R.id.ev_delete);
        fire.findViewById(R.id.col_btn_delete).performClick();
        fire.findViewById(R.id.btn_save).performClick();
        // Saving the dismissal closes the card at once, before the server is checked.
        assertTrue(card.isFinishing());
        // A positive stopped value on the entry marks the member as dismissed.
        Jobs.await(() -> stored("fired@shop.test", s -> s.optLong("stopped") > 0));
        Jobs.logOut();

        ActStartAnim start = Jobs.signInScreen(Robolectric.buildActivity(ActWork.class).setup().get());
        for (int field : new int[]{R.id.et_email_login, R.id.et_password_login})
            ((EditText) start.findViewById(field)).setText(field == R.id.et_email_login ? "fired@shop.test" : "till1234");
        // Runs the work queued on the main looper by the text changes before the button is
        // pressed.
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btn_accept_login).performClick();
        // The expected toast is the generic error text, a colon and space, then the server's 506
        // message. The sign-in screen stays open.
        Jobs.await(() -> ShadowToast.showedToast(start.getString(R.string.toast_error) + ": " + start.getString(R.string.toast_error_server_506)));
        assertFalse(start.isFinishing());
    }
}
