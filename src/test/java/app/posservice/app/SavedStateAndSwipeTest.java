/*
 * Covers two supplier behaviours. First, a supplier handed back by the company lookup screen must
 * survive the activity being recreated, both in the screen's supplier field and in its name input.
 * Second, a row in the suppliers list that has been slid open must show its action text, close
 * again from the revealed panel, and apply its removal on the server once another row is tapped. A
 * reflective field reader and a frame-pumping settle helper support the two tests.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import com.mellelor.activity.ActCreateSupplierMaster;
import com.mellelor.activity.ActSupplier;
import com.mellelor.cstobj.CstObjSupplier;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/** Bridge/Icepick keep a screen's @State across re-creation; SwipeLayout rows reveal their action in the lists. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateAndSwipeTest {
    /**
     * One server serves every test of the class through the class rule; the swipe test calls
     * server.use() before signing up.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Reads a field declared on the target's own class, even a private one; a field inherited from
     * a superclass is not found, and getDeclaredField then throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void supplierFromCompanyLookupSurvivesRecreation() throws Exception {
        ActivityController<ActSupplier> controller = Robolectric.buildActivity(ActSupplier.class).setup();
        ActSupplier screen = controller.get();
        // The TIN search button must start the lookup screen for a result, and its intent is kept
        // so the reply can be matched to it.
        screen.findViewById(R.id.btn_searchByTin).performClick();
        Intent lookup = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ActCreateSupplierMaster.class.getName(), lookup.getComponent().getClassName());

        CstObjSupplier found = new CstObjSupplier();
        found.setName("Horns and Hooves");
        found.setLegalFullName("Horns and Hooves Trading Ltd");
        found.setHeadName("O. Bender");
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        details.put("ИНН", "7701234567");
        found.setDetails(details);
        // The found supplier comes back as an extra under the key ARG.supllier, spelled exactly
        // so, with RESULT_OK; idling the looper lets the screen apply it before recreation.
        shadowOf(screen).receiveResult(lookup, Activity.RESULT_OK, new Intent().putExtra("ARG.supllier", found));
        ShadowLooper.idleMainLooper();

        // recreate() tears the activity down and builds a new instance, so the field and text
        // checks below pass only if the state was saved and brought back.
        controller.recreate();
        ActSupplier restored = controller.get();
        assertNotSame(screen, restored);
        CstObjSupplier kept = (CstObjSupplier) field(restored, "supplier");
        assertEquals("Horns and Hooves Trading Ltd", kept.getLegalFullName());
        assertEquals("O. Bender", kept.getHeadName());
        assertEquals("7701234567", kept.getDetails().get("ИНН"));
        assertEquals("Horns and Hooves", ((EditText) restored.findViewById(R.id.exp_et_name)).getText().toString());
    }

    /** Runs frames until the row's slide has settled. */
    private static void settle(SwipeLayout row) {
        // A hundred frames of 16 ms give the slide about 1.6 s of clock, and computeScroll after
        // each frame moves the row's scroll on.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            row.computeScroll();
        }
    }

    @Test
    public void swipedSupplierRowOffersRemovalThatCancelsOrApplies() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("swipe@shop.test", "secret12");
        for (String name : new String[]{"Alpha Wholesale", "Beta Farms"}) {
            JSONObject supplier = new JSONObject().put("name", name);
            Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", supplier, cb));
        }
        // Starting job 302 and then waiting for two suppliers in the cache ensures the list opened
        // next is filled from both entries just created.
        App.startJob(302);
        Jobs.await(() -> UtilsNetwork.getSuppliers(false).size() == 2);

        Jobs.drawer(work, R.id.mi_supplier);
        RecyclerView list = work.findViewById(R.id.list);
        Jobs.await(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        SwipeLayout swipe = row.findViewById(R.id.swipe_side_layout);
        // The first row's name is kept to prove later that the supplier removed on the server is
        // this one.
        String swiped = ((android.widget.TextView) row.findViewById(R.id.tv_subhead)).getText().toString();

        swipe.open();
        settle(swipe);
        // While open, the row shows its description text and hides its icon; closing must reverse
        // both.
        assertEquals(SwipeLayout.Status.Open, swipe.getOpenStatus());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_action_description).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_action).getVisibility());

        row.findViewById(R.id.ll_bottom_left).performClick(); // the revealed panel cancels: the row closes
        settle(swipe);
        assertEquals(SwipeLayout.Status.Close, swipe.getOpenStatus());
        assertEquals(View.GONE, row.findViewById(R.id.tv_action_description).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_action).getVisibility());
        // Cancelling must leave both suppliers in the adapter.
        assertEquals(2, list.getAdapter().getItemCount());

        swipe.open();
        settle(swipe);
        list.getChildAt(1).performClick(); // tapping another row applies the pending removal
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        // Passes only when the server lists exactly one supplier whose name differs from the
        // swiped row's; a missing data array counts as not done yet.
        Jobs.await(() -> {
            JSONObject all = Jobs.answer(cb -> UtilsHttpHelper.getAllSuppliers("test", cb));
            return all.optJSONArray("data") != null && all.optJSONArray("data").length() == 1
                    && !all.optJSONArray("data").optJSONObject(0).optString("name").equals(swiped);
        });
    }
}
