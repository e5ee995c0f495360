/*
 * Drives the company card end to end against the test server shared by every test through the
 * class rule. Each test signs up a new owner with a distinct e-mail, opens a launcher screen from
 * the drawer and works the UI with Robolectric. When a screen is started for a result, the test
 * builds it by hand from the recorded intent and later passes its result back to the caller
 * through answered. Server state is read back through UtilsHttpHelper requests inside Jobs.await
 * checks, so each assertion sees what was saved and not only what the UI shows.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellelor.App;
import com.mellelor.activity.ActCompany;
import com.mellelor.activity.ActCreateBankMaster;
import com.mellelor.activity.ActDetail;
import com.mellelor.activity.ActSelectCountry;
import com.mellelor.activity.ActSelectCurrency;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The company's card, opened from the company settings, the pickers it opens, and a bank account's bank from the registry. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
    /**
     * Every test calls server.use() through open before it signs up, so this one server instance
     * holds the accounts of all the tests in the class.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /** The company card, opened from the company settings' name row. */
    private static ActCompany companyCard(ActWork work) {
        // The click is repeated inside the check until a start for a result is recorded, because
        // the settings' name row may not be usable until the company has arrived.
        Jobs.await(() -> { // the settings open once the company has come in
            work.findViewById(R.id.ev_name).findViewById(R.id.iv_edit).performClick();
            // peek leaves the recorded start in place, so the get on the next line can still take
            // it and clear it for the next caller.
            return shadowOf(work).peekNextStartedActivityForResult() != null;
        });
        Intent card = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(ActCompany.class.getName(), card.getComponent().getClassName());
        // setup() runs the card through create, start and resume, so its views exist before they
        // are laid out and looked up.
        ActCompany screen = Robolectric.buildActivity(ActCompany.class, card).setup().get();
        Jobs.laidOut(screen.getWindow().getDecorView());
        Jobs.loaded(ActCompany.TAG);
        return screen;
    }

    /** A new owner's launcher with that drawer item picked. */
    private static ActWork open(String email, int menuItem) {
        server.use();
        // Every caller passes its own e-mail, so each test works on a fresh owner whose data does
        // not mix with another test's.
        return Jobs.drawer(Jobs.signUp(email, "secret12"), menuItem);
    }

    /** The company as the server's profile holds it. */
    private static JSONObject company() {
        // Takes the first user of the profile's data array and, below, the first key of its
        // positions, so it assumes a new owner holds a single position.
        JSONObject user = Jobs.answer(cb -> UtilsHttpHelper.getProfileDefault("test", cb)).optJSONArray("data").optJSONObject(0);
        JSONObject positions = user.optJSONObject("positions");
        return positions.optJSONObject(positions.keys().next()).optJSONObject("data").optJSONObject("settings").optJSONObject("company");
    }

    /** The started screen, its result handed back to the screen that started it. */
    private static void answered(Activity caller, Intent start, Activity screen) {
        // Without this hand-back the caller never sees the picked value or the card's close,
        // because the started screen is built by hand and not by the platform.
        shadowOf(caller).receiveResult(start, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the row of the screen's list that shows that text (the list takes touches, not clicks). */
    private static void tap(Activity screen, int textId, String text) {
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // A one-element array, because the lambda passed to Jobs.await cannot assign a local
        // variable but can fill an array slot.
        View[] row = {null};
        Jobs.await(() -> {
            // Laid out again on each check so rows that arrive late become children of the list
            // before it is scanned.
            Jobs.laidOut(screen.getWindow().getDecorView());
            for (int i = 0; i < list.getChildCount(); i++)
                if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        // The touch goes to the row's centre in list coordinates: a row with left 0, width 320,
        // top 96 and height 48 is touched at x 160, y 120.
        float x = row[0].getLeft() + row[0].getWidth() / 2f, y = row[0].getTop() + row[0].getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so the list sees a tap and
        // not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void companyDetailsSavedOnTheCardReachTheServerAndShowAgainOnReopening() throws Exception {
        ActWork work = open("company@shop.test", R.id.mi_company_settings);
        ActCompany card = companyCard(work);
        View name = card.findViewById(R.id.ev_name);
        name.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) name.findViewById(R.id.exp_et_name)).setText("Corner Shop");
        name.findViewById(R.id.btn_save).performClick();
        Jobs.await(() -> "Corner Shop".equals(company().optString("name"))); // each save sends the whole company: one at a time
        ((ViewPager) card.findViewById(R.id.pager)).setCurrentItem(1);
        Jobs.laidOut(card.getWindow().getDecorView());
        // Both panels live on the pager's second page, so they are looked up only after the pager
        // has been moved and the window laid out again.
        View legal = card.findViewById(R.id.ev_name_legal), requisites = card.findViewById(R.id.ev_company);
        legal.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) legal.findViewById(R.id.exp_et_name_legal)).setText("Corner Shop LLC");
        legal.findViewById(R.id.btn_save).performClick();
        Jobs.await(() -> "Corner Shop LLC".equals(company().optString("legal_name")));
        requisites.findViewById(R.id.ll_collapsed).performClick();
        ((EditText) requisites.findViewById(R.id.et_tax_number)).setText("7701234567");
        requisites.findViewById(R.id.btn_save).performClick();
        Jobs.await(() -> "7701234567".equals(company().optString("tax_number")));
        shadowOf(card).clickMenuItem(android.R.id.home);
        answered(work, card.getIntent(), card);
        // Checking all three fields together shows that the later saves of the legal name and tax
        // number left the earlier name in place.
        Jobs.await(() -> "Corner Shop".equals(company().optString("name")) && "Corner Shop LLC".equals(company().optString("legal_name"))
                && "7701234567".equals(company().optString("tax_number")));

        // Opening the card a second time clicks the settings row again, so the data shown comes
        // from a fresh load.
        ActCompany again = companyCard(work);
        Jobs.await(() -> "Corner Shop".equals(((TextView) again.findViewById(R.id.col_tv_name)).getText().toString()));
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
        Jobs.laidOut(again.getWindow().getDecorView());
        assertEquals("Corner Shop LLC", ((TextView) again.findViewById(R.id.col_tv_name_legal)).getText().toString());
    }

    @Test
    public void countryPickedOnTheCardBecomesTheCompanys() throws Exception {
        View country = picked("country@shop.test", R.id.ev_country, ActSelectCountry.class, R.id.tv_name, "Germany");
        Jobs.await(() -> "country_DE".equals(company().optString("country")));
        Jobs.await(() -> "country_DE".equals(App.getPreference("country"))); // the settings reloaded after the save
        // The row's title only has to end with the country name, so any text placed before it does
        // not matter.
        assertTrue(((TextView) country.findViewById(R.id.tv_title)).getText().toString().endsWith("Germany"));
    }

    @Test
    public void currencyPickedOnTheCardBecomesTheCompanys() throws Exception {
        View currency = picked("currency@shop.test", R.id.ev_currency, ActSelectCurrency.class, android.R.id.text1, "Euro");
        Jobs.await(() -> "EUR".equals(company().optString("currency_iso")));
        Jobs.await(() -> "€".equals(App.getPreference("currency"))); // the sign that the app's sums show
        assertTrue(((TextView) currency.findViewById(R.id.tv_title)).getText().toString().endsWith("€"));
    }

    /** Opens the company card, taps the row's edit button and the named entry on the picker it opens: the row. */
    private static View picked(String email, int row, Class<? extends Activity> picker, int textId, String text) {
        ActCompany card = companyCard(open(email, R.id.mi_company_settings));
        View view = card.findViewById(row);
        // The edit button starts the picker for a result. The test then builds the picker from
        // that intent, taps the entry and hands the result back to the card.
        view.findViewById(R.id.iv_edit).performClick();
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(picker, pick).setup().get();
        tap(screen, textId, text);
        answered(card, pick, screen);
        return view;
    }

    @Test
    public void bankAccountTakesItsBankFromTheBankSearch() throws Exception {
        ActWork work = open("bank@shop.test", R.id.mi_account);
        // The search is expected to find this bank through the supplier created next, which exists
        // only on the server.
        JSONArray bank = new JSONArray() // as the bank search fills a supplier's bank details, values with the trailing space that earlier saves left
                .put(new JSONObject().put("key", "Наименование").put("value", "First Bank ")).put(new JSONObject().put("key", "БИК").put("value", "044525225 "))
                .put(new JSONObject().put("key", "Адрес").put("value", "1 Bank St ")).put(new JSONObject().put("key", "Кор/Сч").put("value", "30101810400000000225 "));
        JSONObject supplier = new JSONObject().put("name", "Acme").put("bank_details", bank);
        Jobs.answer(cb -> UtilsHttpHelper.createSupplier("test", supplier, cb));
        // The FAB opens a sheet of account kinds, and picking the bank kind starts the new
        // account's card for a result.
        work.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_bsAccountBank).performClick();
        ShadowLooper.idleMainLooper();
        Intent create = shadowOf(work).getNextStartedActivityForResult().intent;
        ActDetail card = Robolectric.buildActivity(ActDetail.class, create).setup().get();
        View details = card.findViewById(R.id.ev_bank);
        details.findViewById(R.id.ll_collapsed).performClick();
        // The search-by-code button starts the bank search screen for a result. The query below
        // matches the БИК value of the supplier's bank.
        details.findViewById(R.id.btn_searchBankByBic).performClick();
        Intent search = shadowOf(card).getNextStartedActivityForResult().intent;
        ActCreateBankMaster banks = Robolectric.buildActivity(ActCreateBankMaster.class, search).setup().get();
        ((EditText) banks.findViewById(R.id.et_query)).setText("044525225");
        View icon = Jobs.laidOut(banks.getWindow().getDecorView()).findViewById(R.id.iv_search);
        assertTrue("the search icon shows", icon.getHeight() > 0);
        icon.performClick();
        tap(banks, android.R.id.text1, "First Bank");
        // After a bank has been picked, the loading spinner must be hidden.
        assertFalse("no spinner beside the found banks", banks.findViewById(R.id.pb_loading).isShown());
        answered(card, search, banks);
        ((EditText) details.findViewById(R.id.et_account_number)).setText("40702810000000000001");
        details.findViewById(R.id.btn_save).performClick();
        // Scans the accounts for the new number. The result is false while it is absent, and once
        // it is found the result depends on the type and a БИК value equal to 044525225 with no
        // trailing space.
        Jobs.await(() -> {
            JSONArray accounts = Jobs.answer(cb -> UtilsHttpHelper.getAccounts("test", cb)).optJSONArray("data");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                if ("40702810000000000001".equals(account.optString("account_number")))
                    return "bank_account".equals(account.optString("type")) && account.optJSONArray("bank_details").toString()
                            .contains("{\"key\":\"БИК\",\"value\":\"044525225\"}");
            }
            return false;
        });
    }
}
