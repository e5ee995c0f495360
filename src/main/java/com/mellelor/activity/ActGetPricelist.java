/*
 * Lets the user pick a price tag template and its options, then hands the choices back to the
 * calling screen as result extras. onCreate wires the views, builds two store spinners from one
 * name-sorted store list, loads the bundled template types and then asks the server for more,
 * which are appended after the bundled ones. The lists typeNames and priceTagTemplates share their
 * indexes with the type spinner, so one spinner position picks both a name and a template JSON.
 * The download button runs returnResult, which reads every control, sets RESULT_OK and finishes;
 * the home button finishes with RESULT_CANCELED instead.
 */
package com.mellelor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import app.posservice.app.R;

import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActGetPricelist extends ActBase
        implements View.OnClickListener
{
    /**
     * Also passed to the HTTP helper as the request tag.
     */
    public static final String TAG = "ActGetPricelist";
    /**
     * Keys of the extras placed on the result intent.
     */
    private static final String KEY_STORE_QTY = "store_qty";
    private static final String KEY_STORE_PRICE = "store_price";
    private static final String KEY_CHECK_QTY = "check_qty";
    private static final String KEY_CHECK_PRICE = "check_price";
    private static final String KEY_CHECK_PRINT = "check_print";
    /**
     * Also the key of the stored user preference that restores the save-downloads check on the
     * next start.
     */
    private static final String KEY_SAVE_DOWNLOADS = "save_downloads";
    private static final String KEY_NAME = "name";
    private static final String KEY_LABEL = "label";
    /**
     * Key inside a template JSON object whose value is the preview image address given to
     * loadPreviewImage.
     */
    private static final String KEY_PREVIEW = "preview";
    /**
     * Request code handed to the permission checker for the storage permission request.
     */
    private static final int REQ_STORAGE = 1000;

    private ImageView templateImage;
    private Spinner typeSpinner;
    private CheckedTextView qtyCheck;
    private Spinner storeQtySpinner;
    private CheckedTextView priceCheck;
    private Spinner storePriceSpinner;
    private CheckedTextView printCheck;
    private CheckedTextView saveDownloadsCheck;

    /**
     * Caller mode, "ARG.product" unless the caller or restored state says otherwise;
     * "ARG.document" relabels the qty check and keeps the qty store spinner hidden.
     */
    String argConfig = "ARG.product";
    /**
     * Stores sorted by name; the store at index i sits at price spinner position i and qty spinner
     * position i + 1.
     */
    private ArrayList stores = new ArrayList();
    private ArrayList typeNames;
    /**
     * One template JSON per type name; an entry is null when a bundled string fails to parse,
     * which keeps the indexes aligned with typeNames.
     */
    private ArrayList priceTagTemplates;

    @Override
    protected void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.act_get_pricelist);

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);

        // A restored state bundle is read in place of the intent extras when present; in both
        // cases a missing key keeps product mode.
        final Bundle local = bundle != null ? bundle : getIntent().getExtras();
        if (local != null)
            argConfig = local.getString("ARG.config", "ARG.product");

        templateImage = ((ImageView) findViewById(R.id.iv_template));
        typeSpinner = ((Spinner) findViewById(R.id.sp_pricelist_type));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View v, int pos, long id)
            {
                // Positions 0 to 2 use drawables bundled with the app; any later position is a
                // server template whose preview is downloaded, e.g. position 3 reads the preview
                // of priceTagTemplates.get(3).
                switch (pos)
                {
                    case 0:
                        templateImage.setImageResource(R.drawable.simple_price_tag);
                        break;
                    case 1:
                        templateImage.setImageResource(R.drawable.full_price_tag);
                        break;
                    case 2:
                        templateImage.setImageResource(R.drawable.small_price_tag);
                        break;
                    default:
                        loadPreviewImage(((JSONObject) priceTagTemplates.get(pos)).optString(KEY_PREVIEW, ""), pos);
                        break;
                }
            }

           @Override
            public void onNothingSelected(final AdapterView parent)
            {}
        });

        qtyCheck = ((CheckedTextView) findViewById(R.id.ctv_qty));
        if (qtyCheck != null)
        {
            if (argConfig.equals("ARG.document"))
                qtyCheck.setText(getString(R.string.lbl_price_tag_qty_doc));

            qtyCheck.setOnClickListener(v -> onQtyToggled(v));
        }

        storeQtySpinner = (Spinner) findViewById(R.id.sp_store_qty);
        // Both store spinners start hidden and appear only when their check is ticked.
        storeQtySpinner.setVisibility(View.GONE);
        storeQtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // The qty spinner has an extra "all stores" entry at position 0, so qty position p
                // is price position p - 1; with stores [A, B], picking B at qty position 2 selects
                // price position 1. Choosing "all stores" leaves the price spinner as it is.
                if (position != 0)
                    storePriceSpinner.setSelection(position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {}
        });

        priceCheck = (CheckedTextView) findViewById(R.id.ctv_price);
        if (priceCheck != null)
            priceCheck.setOnClickListener(v -> onPriceToggled(v));

        storePriceSpinner = (Spinner) findViewById(R.id.sp_store_price);
        storePriceSpinner.setVisibility(View.GONE);
        storePriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // Reverse of the qty mapping: price position 0 (first store) selects qty position
                // 1.
                storeQtySpinner.setSelection(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {}
        });

        printCheck = (CheckedTextView) findViewById(R.id.ctv_print);
        if (printCheck != null)
            printCheck.setOnClickListener(v -> onPrintToggled(v));

        saveDownloadsCheck = (CheckedTextView) findViewById(R.id.ctv_save_downloads);
        if (saveDownloadsCheck != null)
        {
            // Restores the saved choice; below Android 10 a saved true goes through the permission
            // request again here.
            updateSaveDownloads(saveDownloadsCheck, UtilsConverter.isTrueString(App.getUserData(KEY_SAVE_DOWNLOADS)));
            saveDownloadsCheck.setOnClickListener(view -> onSaveDownloadsToggled(view));
        }

        // This order fixes the indexes that returnResult uses to turn spinner positions back into
        // stores.
        stores.addAll(Stream.of(UtilsNetwork.getStoreMap().values()).sorted(LibSort.storeNameAscending).toList());
        final ArrayList storeNames = new ArrayList(Stream.of(stores)
                .map(store -> storeName((CstObjStore) store)).toList());

        // The price spinner gets the plain names; "all stores" is inserted afterwards so only the
        // qty spinner shows it.
        fillSpinner(storePriceSpinner, (String[]) storeNames.toArray(new String[storeNames.size()]));
        storeNames.add(0, getString(R.string.lbl_all_stores));
        fillSpinner(storeQtySpinner, (String[]) storeNames.toArray(new String[storeNames.size()]));

        // Bundled types are available at once; the server request later rebuilds the lists and
        // refills the type spinner.
        loadTypesAndTemplates();
        fetchPricelistTypes();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.m_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Cancelling sends no extras back to the caller.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.ac_help:
                final Intent intent = new Intent(asActBase(), ActHelp.class);
                // ActHelp receives the string resource id of the text to show.
                intent.putExtra("ARG.id", R.string.lbl_info_get_pricelist);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(final View view)
    {
        // A null view maps to 0, which matches no case and does nothing.
        switch (view != null ? view.getId() : 0)
        {
            case R.id.btn_download:
                returnResult();
                break;
            default:
        }
    }

    private void returnResult()
    {
        final Intent resultIntent = new Intent();
        final JSONObject priceTag;

        // The same spinner position indexes both lists; a null template is sent as the string
        // "null" through String.valueOf.
        priceTag = (JSONObject) priceTagTemplates.get(typeSpinner.getSelectedItemPosition());
        resultIntent.putExtra(KEY_NAME, (String) typeNames.get(typeSpinner.getSelectedItemPosition()));
        resultIntent.putExtra(KEY_LABEL, String.valueOf(priceTag));
        resultIntent.putExtra(KEY_CHECK_QTY, qtyCheck.isChecked());

        // Position 0 is "all stores" and is sent as an empty id; otherwise the position is shifted
        // by one, so qty position 1 gives stores.get(0).
        if (storeQtySpinner.getSelectedItemPosition() == 0)
            resultIntent.putExtra(KEY_STORE_QTY, "");
        else
            resultIntent.putExtra(KEY_STORE_QTY, ((CstObjStore) stores.get(storeQtySpinner.getSelectedItemPosition()-1)).getId());

        resultIntent.putExtra(KEY_CHECK_PRICE, priceCheck.isChecked());

        // -1 is the spinner's invalid position, seen when it has no selection, such as when there
        // are no stores; an empty id is sent then.
        if (storePriceSpinner.getSelectedItemPosition() == -1)
            resultIntent.putExtra(KEY_STORE_PRICE, "");
        else
            resultIntent.putExtra(KEY_STORE_PRICE, ((CstObjStore) stores.get(storePriceSpinner.getSelectedItemPosition())).getId());

        resultIntent.putExtra(KEY_CHECK_PRINT, printCheck.isChecked());
        resultIntent.putExtra(KEY_SAVE_DOWNLOADS, saveDownloadsCheck.isChecked());

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private static void onPrintToggled(final View view)
    {
        ((CheckedTextView) view).toggle();
    }

    private void onQtyToggled(final View v)
    {
        final CheckedTextView checkedView = (CheckedTextView) v;
        checkedView.toggle();

        // In document mode only the check changes; the qty store spinner stays hidden.
        if (argConfig.equals("ARG.product"))
        {
            storeQtySpinner.setVisibility(checkedView.isChecked() ? View.VISIBLE : View.GONE);
        }
    }

    private void onPriceToggled(final View v)
    {
        final CheckedTextView checkedView = (CheckedTextView) v;
        checkedView.toggle();
        storePriceSpinner.setVisibility(checkedView.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void onSaveDownloadsToggled(final View v) {
        // Passes the opposite of the current state as the wanted state; the check itself changes
        // only in updateSaveDownloads or in the grant callback.
        updateSaveDownloads((CheckedTextView) v, !((CheckedTextView) v).isChecked());
    }

    private void updateSaveDownloads(final CheckedTextView view, final boolean isChecked)
    {
        // From Android 10 on no storage permission is asked, so the state is applied and stored at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            view.setChecked(isChecked);
            App.setUserData(KEY_SAVE_DOWNLOADS, UtilsConverter.booleanToString(view.isChecked()));
            UtilsLog.logVerbose("CTV", "1 ctv >> " + view.isChecked());
            UtilsLog.logVerbose("CTV", "1 getUserData >> " + App.getUserData(KEY_SAVE_DOWNLOADS));

        } else {

            // Enabling below Android 10 waits for WRITE_EXTERNAL_STORAGE; the check stays unticked
            // until the grant callback runs.
            if (isChecked) {

                // Kept in the inherited field so the base activity can deliver the permission result
                permissionChecker = UtilsPermissionChecker.createFor(this);
                permissionChecker.setPermissionCallback(index -> onStoragePermissionGranted(view, index));
                permissionChecker.setPermissionCancel(() -> onStoragePermissionDenied());
                permissionChecker.checkAndRequestPermissions(REQ_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

            } else {

                // Turning the option off needs no permission and is stored right away.
                view.setChecked(false);
                App.setUserData(KEY_SAVE_DOWNLOADS, UtilsConverter.booleanToString(false));
                UtilsLog.logVerbose("CTV", "3 ctv >> " + view.isChecked());
                UtilsLog.logVerbose("CTV", "3 getUserData >> " + App.getUserData(KEY_SAVE_DOWNLOADS));

            }

        }

    }

    /**
     * Grant callback: ticks the check and stores true; the index argument is not used.
     */
    private static void onStoragePermissionGranted(final CheckedTextView view, final int index) {
        view.setChecked(true);
        App.setUserData(KEY_SAVE_DOWNLOADS, UtilsConverter.booleanToString(true));
        UtilsLog.logVerbose("CTV", "2 ctv >> " + view.isChecked());
        UtilsLog.logVerbose("CTV", "2 getUserData >> " + App.getUserData(KEY_SAVE_DOWNLOADS));
    }

    /**
     * On denial the check and the stored value are left as they were.
     */
    private static void onStoragePermissionDenied() {
    }

    private void loadTypesAndTemplates()
    {
        // Rebuilds both lists from resources, so a later call drops any server templates appended
        // before it.
        typeNames = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.arr_type_pricelist)));
        priceTagTemplates = new ArrayList<>();
        final String jsonTemplates[] = App.getAppResources().getStringArray(R.array.arr_price_tag_standart);
        JSONObject jsonObject;

        for(int i = 0; i < jsonTemplates.length; ++i)
        {
            try
            {
                jsonObject =  new JSONObject(jsonTemplates[i]);
                priceTagTemplates.add(jsonObject);
            }
            catch(JSONException ex)
            {
                // A null placeholder keeps this template at the same index as its type name.
                priceTagTemplates.add(null);
            }
        }
    }

    private void fillSpinner(final Spinner spinner, final String[] list)
    {
        // Standard one-line item and drop-down layouts; the spinner position equals the array
        // index.
        final ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void fetchPricelistTypes() {
        UtilsHttpHelper.getPricelistTemplate(TAG, new UtilsHttpHelper.ResponseJSON() {

            @Override
            public void onSuccess(final JSONObject body) {
                // Only a body with a true "status" and a "data" array changes the lists.
                if (body != null && body.optBoolean("status", false)) {
                    {
                        final JSONArray json = body.optJSONArray("data");

                        if (json != null) {

                            // Resets to the bundled entries before appending, so server types
                            // follow them without duplicates; 3 bundled plus 2 from the server
                            // gives 5 entries, with the server ones at positions 3 and 4.
                            loadTypesAndTemplates();

                            for (int i = 0; i < json.length(); i++) {
                                final JSONObject jsonObject = json.optJSONObject(i);
                                typeNames.add(jsonObject.optString("name"));
                                try
                                {
                                    // A fresh JSONObject is built from the entry's text, so the
                                    // stored template does not share the response object.
                                    priceTagTemplates.add(new JSONObject(jsonObject.toString()));
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // The type spinner is refilled only after a good response; on failure
                            // it keeps its current entries.
                            fillSpinner(typeSpinner , (String[]) typeNames.toArray(new String[typeNames.size()]));

                        }
                    }

                } else {
                    // Logs 0 when the body is null or has no "error" field.
                    final int errorCode = body != null ? body.optInt("error", 0) : 0;

                    UtilsLog.log(Log.ERROR, errorCode + "");
                }
            }

            @Override
            public void onError(final String errorMessage) {
                UtilsLog.log(Log.ERROR, errorMessage);
            }
        });
    }

    private void loadPreviewImage(final String image, final int position)
    {
        // An empty preview address sends no request and leaves the current image showing.
        if (!TextUtils.isEmpty(image)) {
            UtilsHttpHelper.getImage(image, 800, 800, new UtilsHttpHelper.ResponseImage() {
                @Override
                public void onSuccess(final File file) {
                    // The download finishes later; if the user has moved to another type by then,
                    // the image is dropped so it cannot replace the newer choice.
                    if (typeSpinner.getSelectedItemPosition() == position) {
                        final Bitmap bitmap = UtilsStatic.decodeSampledBitmap(file.getPath(), 800, 800);

                        // A failed decode leaves the previous image in place.
                        if (bitmap != null) {
                            templateImage.setImageBitmap(bitmap);
                        }
                    }
                }

                @Override
                public void onError(final String errorMessage) {
                }
            });
        }
    }

    // Helpers

    private static String storeName(final CstObjStore store)
    {
        // Used as the label in both store spinners, in the order set by
        // LibSort.storeNameAscending.
        return store.getName();
    }

}
