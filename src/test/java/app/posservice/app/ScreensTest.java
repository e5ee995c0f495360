package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActAbout;
import com.mellelor.activity.ActStaff;
import com.mellelor.activity.ActStore;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

/** The small screens, each opened the way the app opens it, doing what it is for. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    private static ActWork open(String email, int menuItem) {
        server.use();
        ActWork work = Jobs.signUp(email, "secret12");
        work.onNavigationItemSelected(((NavigationView) work.findViewById(R.id.nav_view)).getMenu().findItem(menuItem));
        ShadowLooper.idleMainLooper();
        return work;
    }

    /** Whether the server's list has an entry with that value under that key. */
    private static boolean listed(Consumer<UtilsHttpHelper.ResponseJSON> request, String key, String value) {
        JSONArray list = Jobs.answer(request).optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++)
            if (value.equals(list.optJSONObject(i).optString(key))) return true;
        return false;
    }

    @Test
    public void storeMadeFromTheStoreListReachesTheServer() {
        ActWork work = open("stores@shop.test", R.id.mi_store);
        work.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActStore.class.getName(), create.getComponent().getClassName());
        ActStore screen = Robolectric.buildActivity(ActStore.class, create).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("North warehouse");
        ((EditText) screen.findViewById(R.id.et_address)).setText("1 Quay St");
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getAllStores("test", cb), "name", "North warehouse"));
    }

    @Test
    public void cashierInvitedFromTheStaffListReachesTheServer() {
        ActWork work = open("staff@shop.test", R.id.mi_staff);
        work.findViewById(R.id.fab).performClick();
        Intent invite = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActStaff.class.getName(), invite.getComponent().getClassName());
        ActStaff screen = Robolectric.buildActivity(ActStaff.class, invite).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Ann Till");
        ((EditText) screen.findViewById(R.id.et_email)).setText("ann@shop.test");
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Jobs.await(() -> listed(cb -> UtilsHttpHelper.getStaffs("test", cb), "email", "ann@shop.test"));
    }

    @Test
    public void aboutFromTheAppSettingsShowsTheVersion() {
        ActWork work = open("about@shop.test", R.id.mi_app_settings);
        work.findViewById(R.id.tv_about).performClick();
        Intent about = shadowOf(work).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());
        ActAbout screen = Robolectric.buildActivity(ActAbout.class, about).setup().get();
        String version = ((TextView) screen.findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version, version.contains(App.getVersionName()));
    }
}
