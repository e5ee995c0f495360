package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mellelor.activity.ActCreateSupplierMaster;
import com.mellelor.activity.ActSupplier;
import com.mellelor.cstobj.CstObjSupplier;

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
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void supplierFromCompanyLookupSurvivesRecreation() throws Exception {
        ActivityController<ActSupplier> controller = Robolectric.buildActivity(ActSupplier.class).setup();
        ActSupplier screen = controller.get();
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
        shadowOf(screen).receiveResult(lookup, Activity.RESULT_OK, new Intent().putExtra("ARG.supllier", found));
        ShadowLooper.idleMainLooper();

        controller.recreate();
        ActSupplier restored = controller.get();
        assertNotSame(screen, restored);
        CstObjSupplier kept = (CstObjSupplier) field(restored, "supplier");
        assertEquals("Horns and Hooves Trading Ltd", kept.getLegalFullName());
        assertEquals("O. Bender", kept.getHeadName());
        assertEquals("7701234567", kept.getDetails().get("ИНН"));
        assertEquals("Horns and Hooves", ((EditText) restored.findViewById(R.id.exp_et_name)).getText().toString());
    }
}
