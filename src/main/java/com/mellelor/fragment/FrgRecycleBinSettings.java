/*
 * Builds a recycle bin filter screen with four collapsible sections, for products, suppliers,
 * clients and stores, and opens ActRecycleBin for the chosen section and range. Each section has a
 * date range spinner, a period text and an apply button. Each period TextView stores its range as
 * two millisecond Long tags, tag_date_from and tag_date_to. setupViews seeds these tags with
 * today, the spinner listeners and the date picker callback rewrite them, and the apply methods
 * read them. getRangeStart and getRangeEnd turn a spinner position and those tags into bounds,
 * which the apply methods convert to seconds and send as extras with a type code of 0 to 3.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.posservice.app.R;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.mellelor.App;
import com.mellelor.activity.ActRecycleBin;
import com.mellelor.adapters.AdapterSimpleSpinnerDropDown;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FrgRecycleBinSettings extends Fragment {

    /**
     * Requests registered under this tag are cancelled in onStop.
     */
    public static final String TAG = "FrgRecycleBinSettings";
    private Spinner spinnerProds;
    private Spinner spinnerSuppliers;
    private Spinner spinnerClients;
    private Spinner spinnerStores;
    private Button btnApplyProds;
    private Button btnApplySuppliers;
    private Button btnApplyClients;
    private Button btnApplyStores;
    private TextView tvPeriodProds;
    private TextView tvPeriodSuppliers;
    private TextView tvPeriodClients;
    private TextView tvPeriodStores;

    /**
     * Display labels resolved in onCreate; the list is raw-typed but is filled only with String
     * values.
     */
    private ArrayList dateRangeNames;
    /**
     * One adapter instance is shared by all four spinners, so each spinner lists the same ranges
     * at the same positions.
     */
    private AdapterSimpleSpinnerDropDown dateRangeAdapter;

    /**
     * Formats the millisecond tags for the period texts as day number, full month name and
     * four-digit year in the device locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

    /**
     * Opens a range picker preset from the current from and to tags of tv, and routes the chosen
     * range, with the same tv and spinner, to onDateSet. The casts unbox Long tags, so they throw
     * if setupViews has not seeded the tags yet. The dialog is shown on the activity's framework
     * FragmentManager, not on the support manager this fragment belongs to.
     */
    private void showDatePicker(TextView tv, Spinner sp) {
        Calendar minCal = Calendar.getInstance(Locale.getDefault());
        Calendar curCal = Calendar.getInstance(Locale.getDefault());
        minCal.setTimeInMillis((long)tv.getTag(R.id.tag_date_from));
        curCal.setTimeInMillis((long)tv.getTag(R.id.tag_date_to));

        final DatePickerDialog picker = DatePickerDialog
                .newInstance((view, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd) -> {
                    onDateSet(tv, sp, view, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd);
                },
                minCal.get(Calendar.YEAR),
                minCal.get(Calendar.MONTH),
                minCal.get(Calendar.DAY_OF_MONTH),
                curCal.get(Calendar.YEAR),
                curCal.get(Calendar.MONTH),
                curCal.get(Calendar.DAY_OF_MONTH));
        picker.setAutoHighlight(true);
        picker.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Stores the two values in ascending order so that from never exceeds to, whatever order they
     * arrive in. For example, from 5000 and to 2000 are stored as from 2000 and to 5000. Equal
     * values fall to the else branch and are stored unchanged.
     */
    private void setDateRangeTag(TextView tv, long dateMillisFrom, long dateMillisTo) {
        if (dateMillisFrom < dateMillisTo) {
            tv.setTag(R.id.tag_date_from, dateMillisFrom);
            tv.setTag(R.id.tag_date_to, dateMillisTo);
        } else {
            tv.setTag(R.id.tag_date_from, dateMillisTo);
            tv.setTag(R.id.tag_date_to, dateMillisFrom);
        }
    }

    /**
     * Launches the recycle bin for clients (type 2) over the range chosen in the clients section.
     * The button is disabled first, so the enabled check in the click listener ignores repeat taps
     * until onStart or onResume enables it again.
     */
    private void applyClientsFilter() {
        btnApplyClients.setEnabled(false);

        //Clients time range
        int rgSpinnerP = spinnerClients.getSelectedItemPosition();
        long openedAtP = (long) tvPeriodClients.getTag(R.id.tag_date_from);
        long endedAtP = (long) tvPeriodClients.getTag(R.id.tag_date_to);
        long startAmount = 0;
        long endAmount = 0;

        // Only position 7 reads the tag passed as the second argument. The third argument, always
        // 0 here, is returned only for positions above 7.
        long startRangeClients = getRangeStart(rgSpinnerP, openedAtP, startAmount);
        long endRangeClients = getRangeEnd(rgSpinnerP, endedAtP, endAmount);

        // Converts milliseconds to seconds for the extras: 86_400_000 ms becomes 86_400 s, and
        // integer division truncates toward zero. For position 0 the value from getRangeStart is
        // divided once more, giving -Long.MAX_VALUE / 1_000_000.
        startRangeClients = startRangeClients / 1000;
        endRangeClients = endRangeClients / 1000;

        /* Fill extras and call activity recycle bin */

        Context ctx = getActivity();
        Intent intent = new Intent(ctx, ActRecycleBin.class);
        // The four apply methods send type codes 0 for products, 1 for suppliers, 2 for clients
        // and 3 for stores, each with a start and end in seconds.
        intent.putExtra("ARG.type", 2);
        intent.putExtra("ARG.time_start", startRangeClients);
        intent.putExtra("ARG.time_end", endRangeClients);
        ctx.startActivity(intent);

    }

    /**
     * Same flow as applyClientsFilter, driven by the products spinner and period text and sending
     * type 0.
     */
    private void applyProdsFilter() {
        btnApplyProds.setEnabled(false);

        //Prods time range
        int rgSpinnerP = spinnerProds.getSelectedItemPosition();
        long openedAtP = (long) tvPeriodProds.getTag(R.id.tag_date_from);
        long endedAtP = (long) tvPeriodProds.getTag(R.id.tag_date_to);
        long startAmount = 0;
        long endAmount = 0;

        long startRangeProd = getRangeStart(rgSpinnerP, openedAtP, startAmount);
        long endRangeProd = getRangeEnd(rgSpinnerP, endedAtP, endAmount);

        startRangeProd = startRangeProd / 1000;
        endRangeProd = endRangeProd / 1000;

        /* Fill extras and call activity recycle bin */

        Context ctx = getActivity();
        Intent intent = new Intent(ctx, ActRecycleBin.class);
        intent.putExtra("ARG.type", 0);
        intent.putExtra("ARG.time_start", startRangeProd);
        intent.putExtra("ARG.time_end", endRangeProd);
        ctx.startActivity(intent);

    }

    /**
     * Same flow as applyClientsFilter, driven by the stores spinner and period text and sending
     * type 3.
     */
    private void applyStoresFilter() {
        btnApplyStores.setEnabled(false);

        //Stores time range
        int rgSpinnerP = spinnerStores.getSelectedItemPosition();
        long openedAtP = (long) tvPeriodStores.getTag(R.id.tag_date_from);
        long endedAtP = (long) tvPeriodStores.getTag(R.id.tag_date_to);
        long startAmount = 0;
        long endAmount = 0;

        long startRangeProd = getRangeStart(rgSpinnerP, openedAtP, startAmount);
        long endRangeProd = getRangeEnd(rgSpinnerP, endedAtP, endAmount);

        startRangeProd = startRangeProd / 1000;
        endRangeProd = endRangeProd / 1000;

        /* Fill extras and call activity recycle bin */

        Context ctx = getActivity();
        Intent intent = new Intent(ctx, ActRecycleBin.class);
        intent.putExtra("ARG.type", 3);
        intent.putExtra("ARG.time_start", startRangeProd);
        intent.putExtra("ARG.time_end", endRangeProd);
        ctx.startActivity(intent);

    }

    /**
     * Same flow as applyClientsFilter, driven by the suppliers spinner and period text and sending
     * type 1.
     */
    private void applySuppliersFilter() {
        btnApplySuppliers.setEnabled(false);

        //Suppliers time range
        int rgSpinnerP = spinnerSuppliers.getSelectedItemPosition();
        long openedAtP = (long) tvPeriodSuppliers.getTag(R.id.tag_date_from);
        long endedAtP = (long) tvPeriodSuppliers.getTag(R.id.tag_date_to);
        long startAmount = 0;
        long endAmount = 0;

        long startRangeProd = getRangeStart(rgSpinnerP, openedAtP, startAmount);
        long endRangeProd = getRangeEnd(rgSpinnerP, endedAtP, endAmount);

        startRangeProd = startRangeProd / 1000;
        endRangeProd = endRangeProd / 1000;

        /* Fill extras and call activity recycle bin */

        Context ctx = getActivity();
        Intent intent = new Intent(ctx, ActRecycleBin.class);
        intent.putExtra("ARG.type", 1);
        intent.putExtra("ARG.time_start", startRangeProd);
        intent.putExtra("ARG.time_end", endRangeProd);
        ctx.startActivity(intent);
    }

    /**
     * Maps a spinner position to the end of its range in milliseconds. Position 0 gives a
     * far-future bound, positions 1 to 6 delegate to UtilsTimeProvider end helpers, and position 7
     * passes customStart to getDayEndOf. Any other position returns customEnd unchanged. Callers
     * pass the to tag as customStart, so for position 7 the end comes from the stored to value.
     * The boxed Long is unboxed by every caller.
     */
    private Long getRangeEnd(int selectedItemPosition, long customStart, long customEnd) {
        switch (selectedItemPosition) {
            case 0:
                return Long.MAX_VALUE / 1000; //Unbounded range
            case 1:
                return UtilsTimeProvider.getDayEnd();
            case 2:
                return UtilsTimeProvider.getDayEndAt(-1);
            case 3:
                return UtilsTimeProvider.getWeekEndNow();
            case 4:
                return UtilsTimeProvider.getWeekEnd(-1);
            case 5:
                return UtilsTimeProvider.getMonthEndNow();
            case 6:
                return UtilsTimeProvider.getMonthEndAt(-1);
            case 7:
                return UtilsTimeProvider.getDayEndOf(customStart);
            default:
                return customEnd;
        }
    }

    /**
     * Start-bound counterpart of getRangeEnd. Position 0 negates MAX_VALUE rather than using
     * MIN_VALUE, so the start is the exact negative of the end bound. Positions 1 to 6 use the
     * matching start helpers, and position 7 passes customStart to getDayStartOf. The positions
     * must stay paired with getRangeEnd and with the order of R.array.arr_filter_date_range.
     */
    private Long getRangeStart(int selectedItemPosition, long customStart, long customEnd) {
        switch (selectedItemPosition) {
            case 0:
                return (-Long.MAX_VALUE) / 1000; //Unbounded range
            case 1:
                return UtilsTimeProvider.getDayStart();
            case 2:
                return UtilsTimeProvider.getDayStartAt(-1);
            case 3:
                return UtilsTimeProvider.getWeekStartNow();
            case 4:
                return UtilsTimeProvider.getWeekStart(-1);
            case 5:
                return UtilsTimeProvider.getMonthStartNow();
            case 6:
                return UtilsTimeProvider.getMonthStart(-1);
            case 7:
                return UtilsTimeProvider.getDayStartOf(customStart);
            default:
                return customEnd;
        }
    }

    /**
     * Finds and wires every widget in the layout. It runs from onViewCreated, so the buttons it
     * assigns exist before onStart enables them. Each period tag is seeded before any listener
     * that reads the tags is attached.
     */
    private void setupViews(View view) {

        getActivity();

        int[] linearLayoutIds = {
                R.id.ll_blockProds,
                R.id.ll_blockSuppliers,
                R.id.ll_blockClients,
                R.id.ll_blockStores};

        View[] linearLayouts = new View[linearLayoutIds.length];

        // All four section blocks are made visible; the body inside each is collapsed further
        // down.
        for (int i = 0; i < linearLayoutIds.length; i++) {
            linearLayouts[i] = view.findViewById(linearLayoutIds[i]);
            linearLayouts[i].setVisibility(View.VISIBLE);
        }

        // These are the collapsible bodies of each section, opened and closed by taps on their
        // header texts.
        final View llProdHeader = view.findViewById(R.id.ll_prods);
        final View llSuppliersHeader = view.findViewById(R.id.ll_suppliers);
        final View llClientsHeader = view.findViewById(R.id.ll_clients);
        final View llStoresHeader = view.findViewById(R.id.ll_stores);

        // One drawable instance serves as the trailing icon on all four headers.
        Drawable dlExpandMore = UtilsStatic.getVectorDrawable(getContext(), R.drawable.vector_ic_expand_more_black_24dp);

        TextView tvProdHeader = view.findViewById(R.id.tv_prods);
        tvProdHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, dlExpandMore, null);

        TextView tvSuppliersHeader = view.findViewById(R.id.tv_suppliers);
        tvSuppliersHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, dlExpandMore, null);

        TextView tvClientsHeader = view.findViewById(R.id.tv_clients);
        tvClientsHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, dlExpandMore, null);

        TextView tvStoresHeader = view.findViewById(R.id.tv_stores);
        tvStoresHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, dlExpandMore, null);

        // One handler serves the four apply buttons and the four section headers, dispatched by
        // view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_applyProd: {
                        // Skips the launch while the button is still disabled from a previous tap.
                        if (btnApplyProds.isEnabled()) {
                            applyProdsFilter();
                        }
                        break;
                    }
                    case R.id.btn_applySuppliers: {
                        if (btnApplySuppliers.isEnabled()) {
                            applySuppliersFilter();
                        }
                        break;
                    }
                    case R.id.btn_applyClients: {
                        if (btnApplyClients.isEnabled()) {
                            applyClientsFilter();
                        }
                        break;
                    }
                    case R.id.btn_applyStores: {
                        if (btnApplyStores.isEnabled()) {
                            applyStoresFilter();
                        }
                        break;
                    }
                    // Accordion rule: tapping a collapsed section opens it and hides the other
                    // three, and tapping the open one hides all four. Starting from all hidden, at
                    // most one body is ever visible.
                    case R.id.tv_prods: {
                        if (llProdHeader.getVisibility() != View.VISIBLE) {
                            llProdHeader.setVisibility(View.VISIBLE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        } else {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case R.id.tv_suppliers: {
                        if (llSuppliersHeader.getVisibility() != View.VISIBLE) {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.VISIBLE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        } else {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case R.id.tv_clients: {
                        if (llClientsHeader.getVisibility() != View.VISIBLE) {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.VISIBLE);
                            llStoresHeader.setVisibility(View.GONE);
                        } else {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case R.id.tv_stores: {
                        if (llStoresHeader.getVisibility() != View.VISIBLE) {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.VISIBLE);
                        } else {
                            llProdHeader.setVisibility(View.GONE);
                            llSuppliersHeader.setVisibility(View.GONE);
                            llClientsHeader.setVisibility(View.GONE);
                            llStoresHeader.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
        };

        // Every body starts collapsed, which the accordion rule relies on to keep at most one
        // open.
        llProdHeader.setVisibility(View.GONE);
        llSuppliersHeader.setVisibility(View.GONE);
        llClientsHeader.setVisibility(View.GONE);
        llStoresHeader.setVisibility(View.GONE);

        tvProdHeader.setOnClickListener(clickListener);
        tvSuppliersHeader.setOnClickListener(clickListener);
        tvClientsHeader.setOnClickListener(clickListener);
        tvStoresHeader.setOnClickListener(clickListener);

        // Today's bounds, in milliseconds, seed all four ranges, so the tags are set before a
        // spinner, the picker or an apply button reads them.
        long startDayMillisTime = UtilsTimeProvider.getDayStart();
        long endDayMillisTime = UtilsTimeProvider.getDayEnd();

        tvPeriodProds = view.findViewById(R.id.tv_periodProd);
        tvPeriodProds.setTag(R.id.tag_date_from, startDayMillisTime);
        tvPeriodProds.setTag(R.id.tag_date_to, endDayMillisTime);
        // The format string takes the formatted from date and to date as its two arguments.
        tvPeriodProds.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                dateFormat.format(startDayMillisTime),
                dateFormat.format(endDayMillisTime)));

        tvPeriodSuppliers = view.findViewById(R.id.tv_periodSuppliers);
        tvPeriodSuppliers.setTag(R.id.tag_date_from, startDayMillisTime);
        tvPeriodSuppliers.setTag(R.id.tag_date_to, endDayMillisTime);
        tvPeriodSuppliers.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                dateFormat.format(startDayMillisTime),
                dateFormat.format(endDayMillisTime)));

        tvPeriodClients = view.findViewById(R.id.tv_periodClients);
        tvPeriodClients.setTag(R.id.tag_date_from, startDayMillisTime);
        tvPeriodClients.setTag(R.id.tag_date_to, endDayMillisTime);
        tvPeriodClients.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                dateFormat.format(startDayMillisTime),
                dateFormat.format(endDayMillisTime)));

        tvPeriodStores = view.findViewById(R.id.tv_periodStores);
        tvPeriodStores.setTag(R.id.tag_date_from, startDayMillisTime);
        tvPeriodStores.setTag(R.id.tag_date_to, endDayMillisTime);
        tvPeriodStores.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                dateFormat.format(startDayMillisTime),
                dateFormat.format(endDayMillisTime)));

        // Tapping a period text opens the range picker for that section.
        tvPeriodProds.setOnClickListener(v -> onProdsPeriodClick(v));
        tvPeriodSuppliers.setOnClickListener(v -> onSuppliersPeriodClick(v));
        tvPeriodClients.setOnClickListener(v -> onClientsPeriodClick(v));
        tvPeriodStores.setOnClickListener(v -> onStoresPeriodClick(v));

        spinnerProds = view.findViewById(R.id.sp_dateProd);
        spinnerSuppliers = view.findViewById(R.id.sp_dateSuppliers);
        spinnerClients = view.findViewById(R.id.sp_dateClients);
        spinnerStores = view.findViewById(R.id.sp_dateStores);

        btnApplyProds = view.findViewById(R.id.btn_applyProd);
        btnApplySuppliers = view.findViewById(R.id.btn_applySuppliers);
        btnApplyClients = view.findViewById(R.id.btn_applyClients);
        btnApplyStores = view.findViewById(R.id.btn_applyStores);

        // Position 0 hides the period text. Any higher position shows it and recomputes the tags
        // from their current values. Positions 1 to 6 replace the stored range with a preset,
        // while position 7 passes the stored from and to values through the custom branch.
        spinnerProds.setAdapter(dateRangeAdapter);
        spinnerProds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hidden first, so that for position 0 the text stays hidden and its tags are left
                // as they were.
                tvPeriodProds.setVisibility(View.GONE);
                if(position > 0) {
                    tvPeriodProds.setVisibility(View.VISIBLE);

                    // Both tags are read before either is overwritten. The 0 argument would only
                    // be returned for positions above 7.
                    long openedAt = getRangeStart(position, (long)tvPeriodProds.getTag(R.id.tag_date_from), 0);
                    long endedAt = getRangeEnd(position, (long)tvPeriodProds.getTag(R.id.tag_date_to), 0);

                    tvPeriodProds.setTag(R.id.tag_date_from, openedAt);
                    tvPeriodProds.setTag(R.id.tag_date_to, endedAt);

                    tvPeriodProds.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                            dateFormat.format(openedAt),
                            dateFormat.format(endedAt)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Same behaviour as the products spinner, applied to the suppliers period text.
        spinnerSuppliers.setAdapter(dateRangeAdapter);
        spinnerSuppliers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tvPeriodSuppliers.setVisibility(View.GONE);
                if(position > 0) {
                    tvPeriodSuppliers.setVisibility(View.VISIBLE);

                    long openedAt = getRangeStart(position, (long)tvPeriodSuppliers.getTag(R.id.tag_date_from), 0);
                    long endedAt = getRangeEnd(position, (long)tvPeriodSuppliers.getTag(R.id.tag_date_to), 0);

                    tvPeriodSuppliers.setTag(R.id.tag_date_from, openedAt);
                    tvPeriodSuppliers.setTag(R.id.tag_date_to, endedAt);

                    tvPeriodSuppliers.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                            dateFormat.format(openedAt),
                            dateFormat.format(endedAt)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Same behaviour as the products spinner, applied to the clients period text.
        spinnerClients.setAdapter(dateRangeAdapter);
        spinnerClients.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tvPeriodClients.setVisibility(View.GONE);
                if(position > 0) {
                    tvPeriodClients.setVisibility(View.VISIBLE);

                    long openedAt = getRangeStart(position, (long)tvPeriodClients.getTag(R.id.tag_date_from), 0);
                    long endedAt = getRangeEnd(position, (long)tvPeriodClients.getTag(R.id.tag_date_to), 0);

                    tvPeriodClients.setTag(R.id.tag_date_from, openedAt);
                    tvPeriodClients.setTag(R.id.tag_date_to, endedAt);

                    tvPeriodClients.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                            dateFormat.format(openedAt),
                            dateFormat.format(endedAt)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Same behaviour as the products spinner, applied to the stores period text.
        spinnerStores.setAdapter(dateRangeAdapter);
        spinnerStores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tvPeriodStores.setVisibility(View.GONE);
                if(position > 0) {
                    tvPeriodStores.setVisibility(View.VISIBLE);

                    long openedAt = getRangeStart(position, (long)tvPeriodStores.getTag(R.id.tag_date_from), 0);
                    long endedAt = getRangeEnd(position, (long)tvPeriodStores.getTag(R.id.tag_date_to), 0);

                    tvPeriodStores.setTag(R.id.tag_date_from, openedAt);
                    tvPeriodStores.setTag(R.id.tag_date_to, endedAt);

                    tvPeriodStores.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                            dateFormat.format(openedAt),
                            dateFormat.format(endedAt)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The apply buttons share the header handler, which tells them apart by id.
        btnApplyProds.setOnClickListener(clickListener);
        btnApplySuppliers.setOnClickListener(clickListener);
        btnApplyClients.setOnClickListener(clickListener);
        btnApplyStores.setOnClickListener(clickListener);
    }

    /**
     * Each period click handler opens the picker for its own text and spinner pair; the clicked
     * view argument is not read.
     */
    private void onProdsPeriodClick(View v) {
        showDatePicker(tvPeriodProds, spinnerProds);
    }

    private void onSuppliersPeriodClick(View v) {
        showDatePicker(tvPeriodSuppliers, spinnerSuppliers);
    }

    private void onClientsPeriodClick(View v) {
        showDatePicker(tvPeriodClients, spinnerClients);
    }

    private void onStoresPeriodClick(View v) {
        showDatePicker(tvPeriodStores, spinnerStores);
    }

    /**
     * Receives the picker's range, stores it in order, passes it through position 7 of
     * getRangeStart and getRangeEnd, and shows the result. Calendar.set changes only year, month
     * and day, so the raw values keep the current time of day until those helpers process them.
     */
    private void onDateSet(TextView tv, Spinner sp, DatePickerDialog datePickerDialog, int year, int month, int day, int yearEnd, int monthEnd, int dayEnd) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        // Months go to Calendar.set unchanged, matching the Calendar.MONTH values the picker was
        // opened with.
        c.set(year, month, day);
        long dateMillisFrom = c.getTimeInMillis();
        c.set(yearEnd, monthEnd, dayEnd);
        long dateMillisTo = c.getTimeInMillis();

        // Ordering first makes the from tag read next the earlier of the two picks.
        setDateRangeTag(tv, dateMillisFrom, dateMillisTo);

        //Position 7 is the custom range
        long openedAtLong = getRangeStart(7, (long)tv.getTag(R.id.tag_date_from), 0);
        long endedAtLong = getRangeEnd(7, (long)tv.getTag(R.id.tag_date_to), 0);

        tv.setTag(R.id.tag_date_from, openedAtLong);
        tv.setTag(R.id.tag_date_to, endedAtLong);

        tv.setText(App.getContext().getString(R.string.fmt_key_value_smb_em_dash,
                dateFormat.format(openedAtLong),
                dateFormat.format(endedAtLong)));

        // Moves the spinner to the custom entry. If this changes the selection, the spinner
        // listener runs again for position 7 on the tags just written.
        sp.setSelection(7);
    }

    /**
     * Creates the fragment with no arguments; all state is built in onCreate and setupViews.
     */
    public static FrgRecycleBinSettings newInstance() {
        FrgRecycleBinSettings fragment = new FrgRecycleBinSettings();
        return fragment;
    }

    /**
     * Requests the options menu, then sets the action bar title; the cast requires the host to be
     * an AppCompatActivity. The string array holds resource names, and each is resolved through
     * getIdentifier in the app package before loading. A name with no matching string yields id 0,
     * and getString then throws. An entry's index is the position the range switches interpret.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        FragmentActivity act = getActivity();
        Resources res = getResources();
        ActionBar actionBar = ((AppCompatActivity)act).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.mi_recycle_bin);
        }

        dateRangeNames = new ArrayList();
        String[] dateRangeNamesArr = res.getStringArray(R.array.arr_filter_date_range);
        for (String dateRangeName : dateRangeNamesArr) {
            dateRangeNames.add(res.getString(res.getIdentifier(dateRangeName, "string", App.getAppPackageName())));
        }
        dateRangeAdapter = new AdapterSimpleSpinnerDropDown(act, dateRangeNames);
    }

    /**
     * Adds this screen's menu items ahead of the superclass call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_recycle_bin, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates without attaching; the fragment manager adds the view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.frg_recycle_bin_settings, container, false);
    }

    /**
     * Re-enables every apply button that a launch disabled, so each section can be applied again
     * after returning from the recycle bin.
     */
    @Override
    public void onResume() {
        super.onResume();
        btnApplyProds.setEnabled(true);
        btnApplySuppliers.setEnabled(true);
        btnApplyClients.setEnabled(true);
        btnApplyStores.setEnabled(true);
    }

    /**
     * Also re-enables the buttons here; the buttons already exist because setupViews ran in
     * onViewCreated.
     */
    @Override
    public void onStart() {
        super.onStart();
        btnApplyProds.setEnabled(true);
        btnApplySuppliers.setEnabled(true);
        btnApplyClients.setEnabled(true);
        btnApplyStores.setEnabled(true);
    }

    /**
     * Cancels pending HTTP requests registered under TAG once the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        UtilsHttpHelper.cancelRequests(TAG);
    }

    /**
     * All widget lookup and wiring happens here, once the inflated view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

    }

}
