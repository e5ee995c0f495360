/*
 * Signs up through Jobs, creates an inventory product over UtilsHttpHelper and deletes it, then
 * drives the recycle bin's products section as a user would. The test opens the period dialog,
 * sets its two date pickers to thirty days ago and today, confirms, and taps apply. It then checks
 * the start and end extras, in epoch seconds, on the Intent the work screen starts. Finally it
 * builds ActRecycleBin from that same Intent, so the list it shows comes from the query that the
 * picked range produced.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mellelor.activity.ActRecycleBin;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;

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

/** The recycle bin: a range picked in its settings reaches the query, which finds what was deleted in it. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
    /**
     * The class-level rule whose use() the test calls first, before any sign-up or request.
     */
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    /**
     * Walks the view tree depth first and appends each DatePicker in layout order, so the first
     * found is taken as the start picker and the second as the end picker; it does not descend
     * into a DatePicker's own children.
     */
    private static void findPickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) found.add((DatePicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findPickers(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void deletedProductIsFoundInThePickedRange() throws Exception {
        server.use();
        ActWork work = Jobs.signUp("bin@shop.test", "secret12");
        JSONObject mug = new JSONObject().put("name", "Old mug").put("type", "inventory").put("price", 3);
        // Jobs.created reads the new product's id from the create response; the deletion that
        // follows makes it the item the bin is expected to list.
        String id = Jobs.created(Jobs.answer(cb -> UtilsHttpHelper.createProduct("test", mug, cb)));
        Jobs.answer(cb -> UtilsHttpHelper.deleteProduct("test", id, cb));

        Jobs.drawer(work, R.id.mi_recycle_bin);
        work.findViewById(R.id.tv_prods).performClick(); // the products' section opens
        work.findViewById(R.id.tv_periodProd).performClick();
        // Runs pending main-looper work so the dialog opened by the tap exists before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = new ArrayList<>();
        findPickers(picker.getWindow().getDecorView(), pickers);
        Calendar monthAgo = Calendar.getInstance();
        // Thirty days back puts the start inside the window asserted further down.
        monthAgo.add(Calendar.DAY_OF_MONTH, -30);
        Calendar today = Calendar.getInstance();
        // Months are zero-based in both Calendar and DatePicker.updateDate, so the values pass
        // through unchanged.
        pickers.get(0).updateDate(monthAgo.get(Calendar.YEAR), monthAgo.get(Calendar.MONTH), monthAgo.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling finish before apply reads the range.
        ShadowLooper.idleMainLooper();
        work.findViewById(R.id.btn_applyProd).performClick();

        Intent query = shadowOf(work).getNextStartedActivity();
        assertEquals(ActRecycleBin.class.getName(), query.getComponent().getClassName());
        // Compared in seconds since the epoch: the start must be above now minus 31 days and at
        // most now minus 29 days, for example with now = 3,000,000 it must lie in (321,600,
        // 494,400], leaving a day either side of thirty days ago.
        long now = System.currentTimeMillis() / 1000;
        long start = query.getLongExtra("ARG.time_start", 0), end = query.getLongExtra("ARG.time_end", 0);
        assertTrue(start <= now - 29 * 86400L && start > now - 31 * 86400L);
        // The end must be no earlier than now and less than a day later, which admits an end
        // placed anywhere up to the close of today.
        assertTrue(end >= now && end < now + 86400L);

        // The bin screen is built from the started Intent itself, so its list reflects the range
        // extras checked above.
        ListView list = Robolectric.buildActivity(ActRecycleBin.class, query).setup().get().findViewById(R.id.lv_items);
        Jobs.await(() -> items(list) == 1);
    }

    /**
     * Unwraps a HeaderViewListAdapter so header and footer rows are not counted; with no adapter
     * set yet the count is 0, which keeps the awaited condition false instead of throwing.
     */
    private static int items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }
}
