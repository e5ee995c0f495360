package app.posservice.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.navigation.NavigationView;

import com.mellelor.App;
import com.mellelor.activity.ActReport;
import com.mellelor.activity.ActStartAnim;
import com.mellelor.activity.ActWork;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.lib.LibDBCache;
import com.mellelor.server.StubServer;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import javax.net.ssl.HttpsURLConnection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the job tests share: the server replacement, the app pointed at it, and a signed-in owner. */
final class Jobs {
    private Jobs() {
    }

    /** One server replacement per test class, on a free loopback port. */
    static final class Server extends ExternalResource {
        private final String[] promoCodes;
        private StubServer stub;

        /** A server that accepts the given promo codes. */
        Server(String... promoCodes) {
            this.promoCodes = promoCodes;
        }

        @Override
        protected void before() throws IOException {
            stub = StubServer.start(0, promoCodes);
        }

        @Override
        protected void after() {
            stub.stop();
        }

        StubServer stub() {
            return stub;
        }

        /** Points the app at the server, as the server setting of the sign-in screen does, trusting its certificate. */
        void use() {
            // the file provider keeps its roots for the process, and each test has its own files folder
            ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.tls.getSocketFactory());
            App.getPreferences().edit().putString("api_server_setting", "https://127.0.0.1:" + stub.port()).apply();
            App.applyServerSetting();
        }
    }

    /** Sends one request of the app's and waits for its answer (an empty object on a transport error). */
    static JSONObject answer(Consumer<UtilsHttpHelper.ResponseJSON> request) {
        JSONObject[] answer = {null};
        request.accept(new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onError(String error) {
                answer[0] = new JSONObject();
            }
        });
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** The id of the cashbox among the accounts that the app has loaded (they hold the stores too), once it is there. */
    static String cashbox() {
        String[] id = {null};
        await(() -> (id[0] = UtilsNetwork.getAccounts().values().stream().filter(a -> a.getName().equals("Cashbox"))
                .map(a -> a.getId()).findFirst().orElse(null)) != null);
        return id[0];
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The view laid out on a 1080 x 1920 screen, as a frame drawn on the device lays it out: a window's root fills the
     * screen, a view inside it takes at most its height. */
    static <T extends View> T laidOut(T root) {
        int height = root.getParent() instanceof View ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, height));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Picks the drawer's item, as a tap on it does. */
    static ActWork drawer(ActWork work, int menuItem) {
        ((NavigationView) work.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItem, 0);
        ShadowLooper.idleMainLooper();
        return work;
    }

    /** Opens a report from the reports screen's button or row, as the drawer leads there. */
    static ActReport openReport(ActWork work, int button) {
        drawer(work, R.id.mi_report);
        work.findViewById(button).performClick();
        return Robolectric.buildActivity(ActReport.class, shadowOf(work).getNextStartedActivity()).setup().get();
    }

    /** The text view under root that shows that text; null when none does. */
    static TextView shown(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the list (or the entry under root) that shows that text; null when none does. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) if (shown(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** The catalogue's rows by name, laid out as the screen lays them out. */
    static Map<String, View> rows(ActWork work) {
        RecyclerView list = work.getSupportFragmentManager().findFragmentById(R.id.frg_list).getView().findViewById(R.id.list);
        laidOut(list);
        Map<String, View> rows = new TreeMap<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString(), list.getChildAt(i));
        return rows;
    }

    /** The id of the object that the server's answer to its creation holds (as the object or the first of a list). */
    static String created(JSONObject answer) {
        Object data = answer.opt("data");
        return (data instanceof JSONArray ? ((JSONArray) data).optJSONObject(0) : (JSONObject) data).optString("_id");
    }

    /** The server's products. */
    static JSONArray products() {
        JSONArray list = answer(cb -> UtilsHttpHelper.getProducts("test", 0, 100, cb)).optJSONArray("data");
        return list == null ? new JSONArray() : list;
    }

    /** Posts a document of the type with one line (dated now, or at `date` seconds), its sides set as the document
     *  screen sets them, and its payments, as the document screen saves it. */
    static CstObjDoc post(ActWork work, Enums.Docs type, CstObjProduct product, double qty, double price, long date,
                          CstObjCntr from, CstObjCntr to, CstObjOrder... payments) {
        CstObjDoc doc = new CstObjDoc(new TypeDoc(type));
        if (date > 0) doc.setDate(date);
        doc.setFromCntr(from);
        doc.setToCntr(to);
        CstObjProductToDoc line = new CstObjProductToDoc(product);
        line.setPrice(price);
        line.setQty(qty);
        doc.setProducts(new ArrayList<>(List.of(line)));
        doc.recalculateTotals();
        doc.setOrders(new ArrayList<>(Arrays.asList(payments)));
        doc.setStatus(true);
        new SaveDocJob(work, doc).save();
        await(() -> !doc.getId().isEmpty());
        return doc;
    }

    /** Starts the launcher as a new user does and signs up through the sign-in screen it opens. */
    static ActWork signUp(String email, String password) {
        return start(start -> {
            start.findViewById(R.id.ll_switch).performClick(); // the "Sign up" words under the log-in form
            ((EditText) start.findViewById(R.id.et_email_reg)).setText(email);
            ((EditText) start.findViewById(R.id.et_password_reg)).setText(password);
            ((EditText) start.findViewById(R.id.et_phone_reg)).setText("+15550100");
            ((EditText) start.findViewById(R.id.et_country_reg)).setText("United States");
            ShadowLooper.idleMainLooper();
            start.findViewById(R.id.btn_accept_reg).performClick();
        });
    }

    /** Logs out and waits until the cache has wiped its tables, as a user's next sign-in comes after that. */
    static void logOut() {
        App.logout();
        settle();
    }

    /** Waits until the cache has run its queued operations: its database is static, so a table wipe or creation still
     * running when a test ends would land in the next test's database. */
    private static void settle() {
        try {
            java.lang.reflect.Field queue = LibDBCache.class.getDeclaredField("operationStack");
            queue.setAccessible(true);
            List<?> operations = (List<?>) queue.get(App.getDbCache());
            await(operations::isEmpty);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the requests sent under that tag are answered, as a screen's own load lands before a user's first
     * edit there: an answer that came after the edit would put the data from before it back on the screen. A request
     * whose answer is handed on counts as answered (an earlier test's answer may never have run). */
    static void loaded(String tag) {
        Set<Request<?>> requests = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(UtilsHttpHelper.class, "queue"), "mCurrentRequests");
        await(() -> {
            synchronized (requests) {
                return requests.stream().noneMatch(request -> tag.equals(request.getTag()) && !request.hasHadResponseDelivered());
            }
        });
        ShadowLooper.idleMainLooper(); // runs the answers just handed on
    }

    /** Starts the launcher with no one signed in and logs in on the sign-in screen it opens. */
    static ActWork logIn(String email, String password) {
        return start(start -> {
            ((EditText) start.findViewById(R.id.et_email_login)).setText(email);
            ((EditText) start.findViewById(R.id.et_password_login)).setText(password);
            ShadowLooper.idleMainLooper();
            start.findViewById(R.id.btn_accept_login).performClick();
        });
    }

    /** The sign-in screen that the launcher opened, with what the user does there. */
    static ActStartAnim signInScreen(ActWork work) {
        Intent login = shadowOf(work).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActStartAnim.class, login).setup().get();
    }

    private static ActWork start(Consumer<ActStartAnim> user) {
        ActivityController<ActWork> work = Robolectric.buildActivity(ActWork.class).setup();
        Intent login = shadowOf(work.get()).peekNextStartedActivityForResult().intent;
        ActStartAnim start = signInScreen(work.get());
        work.pause();
        user.accept(start);
        await(start::isFinishing);
        assertTrue(shadowOf(start).getResultCode() == Activity.RESULT_OK);
        shadowOf(work.get()).receiveResult(login, Activity.RESULT_OK, shadowOf(start).getResultIntent());
        work.resume();
        ShadowLooper.idleMainLooper();
        settle();
        return work.get();
    }
}
