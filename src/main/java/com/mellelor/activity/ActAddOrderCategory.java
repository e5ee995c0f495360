/*
 * Lets the user pick or create a debit or credit order category and returns it to the caller as an
 * ARG.select extra. onCreate reads the order type, builds a deduplicated list of matching sources
 * from App.getOrderSources(), and wires up the name field, the list and an "add" header row. Each
 * text change re-runs filterSources, which rebuilds filteredSources in place for the shared
 * SourcesAdapter and shows the header only for a non-empty name that matches no existing category.
 * Clicking a row returns that source, and clicking the header returns a new source with an id one
 * above the highest existing one. An edit-text dialog result renames a source locally and sends
 * the change to the server.
 */
package com.mellelor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.EditTextDialog;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ActAddOrderCategory extends ActBase
        implements TextWatcher {

    /**
     * Used both as the log tag and as the request tag passed to UtilsHttpHelper.
     */
    private static final String TAG = ActAddOrderCategory.class.getSimpleName();

    private ListView listView;
    private View headerView;
    private TextView headerTextView;

    /**
     * Categories of the current order type, built once in onCreate; stays null if onCreate
     * finishes early for an unsupported type, which is why filterSources checks for null.
     */
    private ArrayList<TypeOrderSource> sources;
    /**
     * Visible subset backing the adapter; the same list object is used for the activity's whole
     * life, so filterSources must clear and refill it rather than replace it.
     */
    private ArrayList<TypeOrderSource> filteredSources = new ArrayList<>();
    private SourcesAdapter adapter;
    private EditText nameEdit;
    private TypeOrder typeOrder;


    // METHODS
    private void filterSources(String filterString) {
        // Matching is a case-insensitive substring test, so an empty filter keeps every source,
        // while sameName records a case-insensitive exact match. Example: with Rent and Rental,
        // typing "rent" shows both and sets sameName, so no add header appears; typing "ren" shows
        // both and offers "Add: ren".
        filteredSources.clear();

        boolean sameName = false;
        if (sources != null) {
            for (TypeOrderSource source : sources) {
                if (source.getName().toLowerCase().indexOf(filterString.toLowerCase()) != -1) {
                    filteredSources.add(source);
                }
                if (source.getName().equalsIgnoreCase(filterString)) {
                    sameName = true;
                }
            }
        }

        // Offer an "add" header only when the typed name is not an existing category
        if (!filterString.isEmpty() && !sameName) {
            // The guard keeps the header from being added twice, since this runs on every
            // keystroke.
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(headerView);
            }
            headerTextView.setText(App.getContext().getString(R.string.btn_dlg_add) + ": " + filterString);
        } else {
            listView.removeHeaderView(headerView);
        }

        // The adapter is created late in onCreate, so this check covers any filter run made before
        // it exists.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable which) {
        // Trimmed so that leading or trailing spaces neither hide matches nor count as a new
        // category name.
        filterSources(which.toString().trim());
    }

    // DIALOGS RESULT


    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle args) {
        // Substituting an empty Bundle lets the lookups below fall back to their defaults instead
        // of failing on null.
        if (args == null) {
            args = new Bundle();
        }

        switch (requestCode) {
            case R.id.dlg_edit_text:
                switch (resultCode) {
                    case Dialog.BUTTON_POSITIVE:
                        // The edit-text dialog returns the new title under ARG.message and the
                        // category id under ARG.number; an id of 0 means none was passed, and
                        // nothing is changed.
                        final String newCategoryName = args.getString("ARG.message", "");
                        final int newCategoryId = args.getInt("ARG.number", 0);
                        if (newCategoryId != 0) {
                            for (TypeOrderSource source : sources) {
                                if (source.getNumber() == newCategoryId) {
                                    source.setName(newCategoryName);
                                    // Re-filters with the current query so the renamed entry shows
                                    // its new name and the add header is re-evaluated against it.
                                    filterSources(nameEdit.getText().toString().trim());
                                    break;
                                }
                            }

                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("id", newCategoryId);
                                // The type follows the id ranges used when creating categories:
                                // 1001 is sent as debit, 2001 as credit.
                                jo.put("type", newCategoryId < 2000 ? "debit" : "credit");
                                jo.put("title", newCategoryName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On success the shared sources list is reloaded through
                            // UtilsStatic.loadSourcesList(). On failure the message is logged and
                            // dispatched, and the local rename made above is left in place.
                            UtilsHttpHelper.getSourcesWithBody(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
                                @Override
                                public void onError(String message) {
                                    UtilsLog.logError(TAG, message);
                                    LibErrors.dispatchErrorMessage(message, null);
                                }

                                @Override
                                public void onSuccess(JSONObject jo) {
                                    UtilsLog.logVerbose(TAG, "JO SOURCES -> " + jo);
                                    UtilsStatic.loadSourcesList();
                                }
                            });
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onDialogAction(int id, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        args.putInt("dialog_id", id);

        DialogFragment fragment;
        // The id doubles as the fragment tag. If a fragment with that tag is already attached, the
        // new one is not shown, so repeated calls do not stack duplicate dialogs.
        String tag = String.valueOf(id);

        switch (id) {
            case R.id.dlg_alert:
                fragment = CSAlertDialog.newInstance(args);
                break;
            case R.id.dlg_edit_text:
                fragment = EditTextDialog.newInstance(args);
                break;
            default:
                // Any id other than the two dialogs handled here throws, so a call with an unknown
                // dialog id fails loudly.
                throw new RuntimeException("Был вызван метод openDialog," +
                        " но id диалога (" + id + ") не был обработан в switch.");
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            fragment.show(fm, tag);
        }
    }

    // OVERRIDE
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_add_order_category);

        setupToolbar();

        // Saved state takes priority over the launching intent, so after recreation typeOrder
        // comes from onSaveInstanceState rather than from the original extras.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getIntent().getExtras();
        }

        if (args != null) {
            typeOrder = (TypeOrder) args.getSerializable("ARG.type");
        }

        // A missing type becomes NONE, which the switch below treats as unsupported.
        if (typeOrder == null) {
            typeOrder = new TypeOrder(Enums.Order.NONE);
        }


        switch (typeOrder.getOrder()) {
            case DEBIT:
                setTitle(R.string.lbl_category_debit);
                sources = new ArrayList<>();
                HashSet<Integer> set = new HashSet<>();
                for (TypeOrderSource orderSource : App.getOrderSources()) {
                    // Skips numbers 102 to 105 and any non-debit source. The set keeps only the
                    // first source seen for each number, so duplicates in App.getOrderSources()
                    // appear once.
                    if ((orderSource.getNumber() >= 102 && orderSource.getNumber() <= 105)
                            || orderSource.getSource() != Enums.Source.DEBIT) {
                        continue;
                    }
                    if (!set.contains(orderSource.getNumber())) {
                        set.add(orderSource.getNumber());
                        sources.add(new TypeOrderSource(orderSource));
                    }
                }
                break;
            case CREDIT:
                setTitle(R.string.lbl_category_credit);
                sources = new ArrayList<>();
                set = new HashSet<>();
                for (TypeOrderSource orderSource : App.getOrderSources()) {
                    // Same filtering as the debit case, but it excludes 202 to 205 and keeps only
                    // credit sources.
                    if ((orderSource.getNumber() >= 202 && orderSource.getNumber() <= 205)
                            || orderSource.getSource() != Enums.Source.CREDIT) {
                        continue;
                    }
                    if (!set.contains(orderSource.getNumber())) {
                        set.add(orderSource.getNumber());
                        sources.add(new TypeOrderSource(orderSource));
                    }
                }
                break;
            default:
                // Any other order type cancels and returns before the views are set up, so none of
                // the listeners below are registered.
                setResult(RESULT_CANCELED);
                finish();
                return;
        }

        nameEdit = findViewById(R.id.et_name);
        nameEdit.addTextChangedListener(this);

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // getItemAtPosition accounts for the header row, so the position maps to the right
                // entry of filteredSources. The header itself is handled by its own click
                // listener.
                TypeOrderSource orderSource = (TypeOrderSource) parent.getItemAtPosition(position);
                result.putExtra("ARG.select", orderSource);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        headerView = getLayoutInflater().inflate(R.layout.cst_list_item_1line, null);
        // Added with isSelectable false, so the ListView item click does not fire for it here;
        // filterSources later removes and re-adds it as the query changes.
        listView.addHeaderView(headerView, null, false);
        headerTextView = headerView.findViewById(R.id.tv_name);
        headerTextView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.size_dp48)));
        headerTextView.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(this,
                R.drawable.vector_ic_add_black_24dp), null, null, null);
        headerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ОБРАБАТЫВАЕМ БЛОК НА ДОБАВЛЕНИЕ КАТЕГОРИИ

                int newCategoryId = 0;
                // The new id is one above the highest existing number. Debit starts at 1000 and
                // considers only debit sources; credit starts at 2000 and considers every source.
                // Example: debit numbers 1000 and 1004 give 1005, and with none at or above 1000
                // the result is 1001.
                switch (typeOrder.getOrder()) {
                    case DEBIT:
                        newCategoryId = 1000;
                        for (TypeOrderSource source : App.getOrderSources()) {
                            if (source.getSource() == Enums.Source.DEBIT && source.getNumber() >= newCategoryId) {
                                newCategoryId = source.getNumber();
                            }
                        }
                        // If the highest is 1999 it is lowered to 1998, so after the increment the
                        // new id is 1999 rather than 2000, which the id-range check in
                        // onDialogResult would read as credit.
                        if (newCategoryId == 1999) {
                            newCategoryId--;
                        }

                        break;
                    case CREDIT:
                        newCategoryId = 2000;
                        for (TypeOrderSource source : App.getOrderSources()) {
                            if (source.getNumber() >= newCategoryId) {
                                newCategoryId = source.getNumber();
                            }
                        }

                        // The same cap applies to credit: a highest number of 2999 yields a new id
                        // of 2999.
                        if (newCategoryId == 2999) {
                            newCategoryId--;
                        }
                        break;
                    default:
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                }

                // The name is the trimmed text of the name field. The new source is only handed
                // back to the caller here; it is not sent to the server.
                final TypeOrderSource newTypeOrderSource = new TypeOrderSource(
                        ++newCategoryId,
                        nameEdit.getText().toString().trim(),
                        typeOrder.getOrder() == Enums.Order.DEBIT ?
                                Enums.Source.DEBIT :
                                Enums.Source.CREDIT);

                Intent result = new Intent();
                result.putExtra("ARG.select", newTypeOrderSource);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The adapter wraps filteredSources directly, so notifyDataSetChanged in filterSources is
        // all it takes to refresh the list.
        adapter = new SourcesAdapter(this, filteredSources);
        listView.setAdapter(adapter);

        // This first pass fills filteredSources before any typing; it filters by the header's
        // current text, not by nameEdit.
        filterSources(headerTextView.getText().toString().trim());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is mapped to id 0, so it falls through to the superclass.
        int id = item != null ? item.getItemId() : 0;

        if (id == android.R.id.home) {
            // Up navigation returns RESULT_CANCELED with no selection.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreate reads from the intent extras, so restoring needs no
        // separate case.
        outState.putSerializable("ARG.type", typeOrder);
        super.onSaveInstanceState(outState);
    }


    // ADAPTER
    private class SourcesAdapter extends ArrayAdapter<TypeOrderSource> {
        /**
         * The inflater and the tag icon are fetched once per adapter and reused for every row.
         */
        private LayoutInflater inflater;
        private Drawable iconDrawable;

        public SourcesAdapter(Context context, ArrayList<TypeOrderSource> orderSources) {
            super(context, R.layout.cst_list_item_1line, orderSources);

            inflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            iconDrawable = UtilsStatic.getVectorDrawable(context, R.drawable.vector_ic_local_offer_black_24dp);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions; TypeOrderSource numbers are not used as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and the icon and text are set on every call so no values
            // from a previous item remain.
            if (view == null) {
                view = inflater.inflate(R.layout.cst_list_item_1line, parent, false);
            }

            TextView nameTextView = view.findViewById(R.id.tv_name);
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

            TypeOrderSource orderSource = getItem(position);
            nameTextView.setText(orderSource.getName());

            return view;
        }
    }
}
