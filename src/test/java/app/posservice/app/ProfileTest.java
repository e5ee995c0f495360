/*
 * Checks three screens reached from the work screen: the profile opened from the drawer header's
 * avatar, a report's help and the dashboard's web promo. Each test points the app at the shared
 * server before signing up a fresh user. The profile test saves a new name and password through
 * expandable fields, then confirms both on the server by logging in with the new password. It also
 * confirms that the drawer header shows the new name once the work screen comes back to the front.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.activity.ActHelp;
import com.mellelor.activity.ActProfile;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActWebPromo;
import com.mellelor.activity.ActWork;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.WrapViewPager;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The signed-in user's profile, opened from the drawer header's avatar; a report's help and the dashboard's web promo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Runs before every test, so each sign-up talks to the test server.
     */
    @Before
    public void pointAtServer() {
        server.use();
    }

    @Test
    public void nameAndPasswordChangedOnTheProfileReachTheServerAndTheDrawer() {
        Jobs.signUp("me@shop.test", "secret12");
        ActivityController<ActWork> work = Robolectric.buildActivity(ActWork.class).setup(); // the signed-in owner's launcher
        work.get().findViewById(R.id.iv_avatar).performClick();
        // The work screen is paused and stopped as it would be when the profile covers it, and the
        // profile is built from the intent the avatar tap started.
        ActProfile screen = Robolectric.buildActivity(ActProfile.class, shadowOf(work.pause().stop().get()).getNextStartedActivity()).setup().get();

        ExpView name = screen.findViewById(R.id.ev_name);
        // Tapping the collapsed part opens the name field for editing; saving collapses it again,
        // which is what the test then waits for.
        name.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) name.findViewById(R.id.exp_et_name)).setText("Anna Baker");
        name.findViewById(R.id.btn_save).performClick();
        Jobs.await(name::isCollapsed);
        ExpView password = screen.findViewById(R.id.ev_password);
        password.findViewById(R.id.iv_switch).performClick();
        ((EditText) password.findViewById(R.id.exp_et_old_pas)).setText("secret12");
        ((EditText) password.findViewById(R.id.exp_et_new_pas)).setText("better34");
        password.findViewById(R.id.btn_save).performClick();

        // An array holds the answer so the lambda can store it; each check logs in again until the
        // new password succeeds.
        JSONObject[] login = {new JSONObject()};
        Jobs.await(() -> (login[0] = Jobs.answer(cb -> UtilsHttpHelper.login("test", "me@shop.test", "better34", cb))).optBoolean("status"));
        // The name comes from the first entry of the login answer's data.
        assertEquals("Anna Baker", login[0].optJSONArray("data").optJSONObject(0).optString("name"));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Restarting and resuming the work screen is what lets its drawer header pick up the
        // changed name.
        work.restart().resume();
        TextView header = ((NavigationView) work.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_name);
        assertEquals("Anna Baker", header.getText().toString());
    }

    @Test
    public void aReportsHelpShowsItsText() {
        ActWork work = Jobs.signUp("help@shop.test", "secret12");
        Jobs.drawer(work, R.id.mi_report);
        work.findViewById(R.id.btn_reportTotalDays).performClick();
        ActReport report = Robolectric.buildActivity(ActReport.class, shadowOf(work).getNextStartedActivity()).setup().get();
        shadowOf(report).clickMenuItem(R.id.ac_help);
        ActHelp help = Robolectric.buildActivity(ActHelp.class, shadowOf(report).getNextStartedActivity()).setup().get();
        assertEquals(help.getString(R.string.help_report_day), ((TextView) help.findViewById(R.id.tv_help)).getText().toString());
        // The help screen's title is the total report's title, and its text is the day report's
        // help.
        assertEquals(help.getString(R.string.title_report_total), help.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theDashboardsWebBlockOpensThePromoWithItsPictures() {
        ActWork work = Jobs.signUp("web@shop.test", "secret12");
        work.findViewById(R.id.ll_webBlock).performClick();
        ActWebPromo promo = Robolectric.buildActivity(ActWebPromo.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ViewGroup pager = promo.findViewById(R.id.fl_pager);
        assertEquals(4, ((WrapViewPager) pager.getChildAt(0)).getAdapter().getCount());
        // The indicator starts on the first of the pager's four pictures.
        assertEquals("1/4", ((TextView) promo.findViewById(R.id.tv_indicator)).getText().toString());
        promo.findViewById(R.id.v_browse).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT, so the text is read from
        // the inner intent.
        Intent share = shadowOf(promo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(promo.getString(R.string.lbl_web_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
