/*
 * Exercises the launcher's sign-up and log-in flows against a test server built with the promo
 * code SPRING10, which the promo test later finds accepted. Tests sign up or log in through the
 * Jobs helpers. They then check the shown fragment, the title, the drawer items and the role
 * rights from UtilsStatic, or the toasts and dialogs the sign-in screen shows on failure. Several
 * tests build a fresh ActWork after sign-up to get the signed-in launcher. Two move through other
 * screens: the profile's account deletion and the settings' language change. The trial test shifts
 * the stub server's clock and undoes the shift in a finally block, so later tests see normal time.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.mellelor.App;
import com.mellelor.activity.ActAlertDialog;
import com.mellelor.activity.ActProfile;
import com.mellelor.activity.ActStartAnim;
import com.mellelor.activity.ActWork;
import com.mellelor.fragment.FrgListProduct;
import com.mellelor.fragment.FrgMain;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launcher: sign-up and log-in, the dashboard, the drawer, the role's rights and the trial. */
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {
    /**
     * The code given here is the one the promo test expects the server to accept.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server("SPRING10");

    @Before
    public void pointAtServer() {
        server.use();
    }

    @Test
    public void newUserSignsUpAndOpensTheCatalogFromTheDrawer() {
        ActWork work = Jobs.signUp("owner@shop.test", "secret12");
        // Sign-up lands on the dashboard fragment with the new user as owner.
        assertTrue(work.getSupportFragmentManager().findFragmentById(R.id.frg_list) instanceof FrgMain);
        assertTrue(UtilsStatic.isOwner());

        MenuItem catalog = ((NavigationView) work.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mi_product);
        // Selects the catalog item directly rather than through the drawer; idling the looper lets
        // the fragment transaction run before it is checked.
        work.onNavigationItemSelected(catalog);
        ShadowLooper.idleMainLooper();
        assertTrue(work.getSupportFragmentManager().findFragmentById(R.id.frg_list) instanceof FrgListProduct);
        // The launcher's title follows the selected item's title.
        assertEquals(catalog.getTitle(), work.getTitle());
    }

    @Test
    public void cashierLogsInAndTheDrawerKeepsToTheRole() throws Exception {
        Jobs.signUp("boss@shop.test", "secret12");
        JSONObject cashier = new JSONObject().put("email", "till@shop.test").put("password", "till1234")
                .put("type", "cashier").put("name", "Till");
        // The owner creates the cashier while still signed in, and status true confirms that the
        // server accepted it before the owner logs out.
        assertTrue(Jobs.answer(cb -> UtilsHttpHelper.createStaff("test", cashier, cb)).optBoolean("status"));
        Jobs.logOut();

        ActWork work = Jobs.logIn("till@shop.test", "till1234");
        assertTrue(UtilsStatic.isCashier());
        // A cashier may not open the staff menu or purchase operations, and the drawer hides the
        // staff item to match.
        assertFalse(UtilsStatic.isMenuAllowed("menu_staff"));
        assertFalse(UtilsStatic.hasAccess("opr_purchase"));
        NavigationView drawer = work.findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.mi_staff).isVisible());
        // A cashier starts on the product list rather than the dashboard an owner sees.
        assertTrue(work.getSupportFragmentManager().findFragmentById(R.id.frg_list) instanceof FrgListProduct);
    }

    @Test
    public void wrongPasswordKeepsTheSignInScreenAndSaysWhy() throws Exception {
        Jobs.signUp("shop@shop.test", "secret12");
        Jobs.logOut();
        ActStartAnim start = Jobs.signInScreen(Robolectric.buildActivity(ActWork.class).setup().get());
        ((EditText) start.findViewById(R.id.et_email_login)).setText("shop@shop.test");
        ((EditText) start.findViewById(R.id.et_password_login)).setText("wrong-one");
        // Runs the work queued by the text changes before the button is pressed.
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btn_accept_login).performClick();
        // The generic error text, a colon and space, then the server's 501 message.
        String wrongPassword = start.getString(R.string.toast_error) + ": " + start.getString(R.string.toast_error_server_501);
        Jobs.await(() -> ShadowToast.showedToast(wrongPassword));
        assertFalse(start.isFinishing());
    }

    @Test
    public void promoCodeOnTheSignUpScreenIsAcceptedOnlyWhenTheServerKnowsIt() {
        ActStartAnim start = Jobs.signInScreen(Robolectric.buildActivity(ActWork.class).setup().get());
        start.findViewById(R.id.ll_switch).performClick(); // the "Sign up" words under the log-in form
        start.findViewById(R.id.btn_set_promocode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // left empty
        // An unchecked code leaves no event to wait for, so the test waits a fixed 1.5 s. The
        // checks after it then show a closed dialog and no error toast.
        long checked = System.currentTimeMillis() + 1500; // an empty code closes the dialog and is not checked
        Jobs.await(() -> System.currentTimeMillis() > checked);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToast.showedToast(start.getString(R.string.toast_promocode_error)));
        start.findViewById(R.id.btn_set_promocode).performClick();
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = promo.findViewById(R.id.et_promocode);
        code.setText("NOSUCHCODE");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unknown code brings the error toast and leaves the dialog open for another try.
        Jobs.await(() -> ShadowToast.showedToast(start.getString(R.string.toast_promocode_error)));
        assertTrue(promo.isShowing());
        code.setText("SPRING10");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A code the server knows closes the dialog.
        Jobs.await(() -> !promo.isShowing());
        start.findViewById(R.id.btn_set_promocode).performClick(); // the dialog shows the code that sign-up sends
        // Reopening the dialog shows the accepted code still set.
        assertEquals("SPRING10", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_promocode)).getText().toString());
    }

    @Test
    public void passwordRestoreIsSentOnlyForAKnownEmail() {
        Jobs.signUp("forgot@shop.test", "secret12");
        Jobs.logOut();
        ActStartAnim start = Jobs.signInScreen(Robolectric.buildActivity(ActWork.class).setup().get());
        // Tries an unknown email first, then the signed-up one, on the same screen.
        for (String email : new String[]{"nobody@shop.test", "forgot@shop.test"}) {
            ((EditText) start.findViewById(R.id.et_email_login)).setText(email); // the restore dialog takes it
            start.findViewById(R.id.btn_forgot_password).performClick();
            AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
            restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The answer arrives in a new dialog, so the test waits until the latest dialog is no
            // longer the restore dialog.
            Jobs.await(() -> ShadowDialog.getLatestDialog() != restore);
            TextView answer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The unknown email must get the restore error message and the known one the sent
            // message.
            assertEquals(start.getString(email.startsWith("nobody") ? R.string.msg_pass_restore_error : R.string.msg_pass_restore),
                    answer.getText().toString());
        }
    }

    @Test
    public void firstTapOnTheFeedShowsItsEntries() throws Exception {
        ActWork work = Jobs.signUp("feed@shop.test", "secret12");
        JSONObject goods = new JSONObject().put("name", "Green tea").put("type", "inventory");
        // The product created here gives the feed something to list, so its count is expected to
        // become positive.
        Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", goods, cb));
        shadowOf(work).clickMenuItem(R.id.ac_notify);
        ListView feed = work.findViewById(R.id.lv_notify);
        Jobs.await(() -> feed.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, work.findViewById(R.id.notify_container).getVisibility());
    }

    @Test
    public void afterTheTrialTheOwnerIsSentToTheTariffs() {
        ActWork work = Jobs.signUp("late@shop.test", "secret12");
        // Moves the stub's clock 15 days ahead (15 × 86400 = 1,296,000 seconds) so the trial has
        // run out. The finally block moves it back by the same amount even if the checks fail.
        server.stub().shiftClock(15 * 86400L);
        try {
            Jobs.drawer(work, R.id.mi_product);
            Intent[] alert = {null};
            Jobs.await(() -> {
                // Drains the queue of started activities until an ActAlertDialog intent turns up;
                // other intents taken from the queue are skipped. The one-element array lets the
                // lambda keep the match across polls.
                for (Intent i; alert[0] == null && (i = shadowOf(App.getInstance()).getNextStartedActivity()) != null; )
                    if (ActAlertDialog.class.getName().equals(i.getComponent().getClassName())) alert[0] = i;
                return alert[0] != null;
            });
            // The alert must carry ARG.type 5002; a missing extra reads as 0 and fails the check.
            assertEquals(5002, alert[0].getIntExtra("ARG.type", 0));
        } finally {
            server.stub().shiftClock(-15 * 86400L);
        }
    }

    @Test
    public void deletedAccountBringsTheSignInScreenBack() {
        Jobs.signUp("gone@shop.test", "secret12");
        ActivityController<ActWork> work = Robolectric.buildActivity(ActWork.class).setup(); // the signed-in owner's launcher
        work.get().findViewById(R.id.iv_avatar).performClick();
        Intent profile = shadowOf(work.get()).getNextStartedActivity();
        // Pauses and stops the launcher while the profile screen is on top, so restart and resume
        // below replay its return.
        work.pause().stop();
        ActProfile screen = Robolectric.buildActivity(ActProfile.class, profile).setup().get();
        screen.findViewById(R.id.col_btn_delete).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_password)).setText("secret12");
        // Deletion is confirmed with the account's own password from sign-up.
        sheet.findViewById(R.id.btn_del).performClick();
        // The profile screen finishes once the deletion has gone through.
        Jobs.await(screen::isFinishing);

        work.restart().resume();
        // With the account gone, the returning launcher starts ActStartAnim for a result.
        Intent login = shadowOf(work.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActStartAnim.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void drawerKeepsTheAccountAndTheOpenSectionsTitleAfterALanguageChange() {
        Jobs.signUp("lang@shop.test", "secret12");
        ActivityController<ActWork> work = Robolectric.buildActivity(ActWork.class).setup(); // the signed-in owner's launcher
        ActWork before = work.get();
        Jobs.drawer(before, R.id.mi_app_settings);
        before.findViewById(R.id.ll_language).performClick();
        // Picks English in the language sheet; idling lets the change take effect.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsLangEnglish).performClick();
        ShadowLooper.idleMainLooper();

        // The language change recreates the activity, so the controller now holds a new instance,
        // and the title and drawer header are read from it.
        assertNotSame(before, work.get());
        NavigationView drawer = work.get().findViewById(R.id.nav_view);
        assertEquals(drawer.getMenu().findItem(R.id.mi_app_settings).getTitle(), work.get().getTitle());
        TextView email = ((NavigationView) work.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_email);
        // The drawer header still shows the signed-up email after recreation.
        assertEquals("lang@shop.test", email.getText().toString());
    }
}
