/*
 * Drives the main dashboard screen: a swipeable pager of period summaries, a line chart of one
 * index for a chosen period and store, stock totals and alert flags, a list of planned orders for
 * the next 30 days grouped by day, and a notification panel. onViewCreated wires every view and
 * then calls reloadAll, which starts separate HTTP requests whose callbacks each fill their own
 * views. Results stay in reportCache and in the pager's per-page caches until the next reload
 * clears them. The chart path runs loadChartData, then applyReportData, then rebuildChartEntries,
 * then updateChart, and a change of period, store or index re-enters that path at the cheapest
 * step. Bottom sheets built in showBottomSheet and showMainActionsSheet route their clicks either
 * through onBottomSheetItemClick or through an action switch that opens other screens.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBarcodeAddProduct;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActCompany;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActGetStarted;
import com.mellelor.activity.ActHmsBCAddProduct;
import com.mellelor.activity.ActMainActionsSettings;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActRegister;
import com.mellelor.activity.ActStaff;
import com.mellelor.activity.ActStore;
import com.mellelor.activity.ActSupplier;
import com.mellelor.activity.ActWebPromo;
import com.mellelor.animations.ProgressBarValueAnimation;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjReportAny;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstview.CustomMarkerView;
import com.mellelor.cstview.WrapViewPager;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.exception.UserFiredException;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeProduct;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose host must be an AppCompatActivity, because onViewCreated casts it to read the
 * action bar. The inherited listener receives the actions this screen does not handle itself, such
 * as firm settings, the create-client and create-account choices, and the request with code 131
 * sent when the server reports the user as fired.
 */
public class FrgMain extends FrgDialogListener {
    ////////////
    // FLAGS //
    //////////

    public static final String TAG = "FrgMain";

    boolean showTrialHint = false;
    boolean showPaidHint = false;

    boolean userStarted = false;

    //////////
    // DATA //
    ////////

    private CstObjCompany company;
    /**
     * Planned orders shown in planList. loadOrders refills the list, onSaveInstanceState stores it
     * under "ARG.list" and onViewCreated restores it from there. The list may hold null entries,
     * which refreshPlanList skips.
     */
    private final ArrayList orders = new ArrayList();

    /**
     * Chart period. It is set from the saved tab index in onViewCreated before the first load, and
     * it forms part of every reportCache key.
     */
    private Enums.ChartPeriod chartPeriod;

    /**
     * Built in buildReportPager during onCreateView, so it is still null only if reloadAll runs
     * before the view exists; reloadAll checks for that case.
     */
    private ReportAdapter reportAdapter;

    // for notify tab
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private ArrayList notifyItems = new ArrayList();

    //////////
    // VIEW //
    ////////

    private View billInfoLayout;
    private TextView billInfoText;
    private Button billInfoButton;

    /**
     * Text view of the count badge. It exists only after onCreateOptionsMenu has inflated the
     * menu, so updateBadge checks it for null and the counter may change earlier without showing
     * anything.
     */
    private TextView notifyCountBadge;

    /**
     * Overlay panel holding the notification list. toggleNotifyPanel switches it between VISIBLE
     * and GONE, and its visibility is the only record of whether the panel is open.
     */
    private View notifyContainer;
    private ListView notifyList;
    private NotifyAdapter notifyAdapter;

    /**
     * Created in code rather than inflated, and added to fl_reportPagerParent by buildReportPager.
     */
    private WrapViewPager reportPager;
    private SwipeRefreshLayout mainRefresh;
    private LineChart chart;

    private Button companyButton;

    private TextView indexLabel;
    private TextView storeLabel;
    private TextView valueSumText;

    private TabLayout periodTabs;

    private View promoBlock;

    private SwitchCompat displayLearnSwitch;

    private ImageButton attentionButton;
    private TextView prodCountText, prodPriceText, prodCostText;
    private ExpandableListView planList;
    private TextView emptyPlanText;
    private OrderAdapter orderAdapter;

    private View fab;

    ///////////////
    // VAR ////

    private long lastPlanClickTime;
    /**
     * Value the chart plots and sums; only the index bottom sheet changes it, and each change
     * triggers rebuildChartEntries with no network request.
     */
    private Enums.ChartIndex chartIndex = Enums.ChartIndex.REV;
    /**
     * Chart slots keyed by storeFilterId joined with the period's string form, so every store and
     * period pair is cached separately. reloadAll clears the whole map before it loads again.
     */
    private Map reportCache = new HashMap();
    /**
     * Store id sent as "store_id" with chart requests. The empty string means all stores, so no
     * store_id is sent and the key is the period's string alone.
     */
    private String storeFilterId = "";

    ///////////////
    // Factory //
    /////////////

    public static FrgMain newInstance() {
        return new FrgMain();
    }

    ///////////////
    // LIFECYCLE //
    /////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles only request code 103, the company screen started from companyButton; any other code
     * is ignored after the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With no result data, or with no company object in it, the company is fetched again from
        // the profile so that the button label never stays stale.
        switch (requestCode) {
            case 103: // company select
                if (data != null) {
                    CstObjCompany entityCut;

                    // The "ARG.contain" flag means the company object was passed through the
                    // shared LibCons.DATA_TRANSFER bundle and not as an intent extra, so it is
                    // read from there.
                    if (data.getBooleanExtra("ARG.contain", false))
                        entityCut = (CstObjCompany) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                    else
                        entityCut = (CstObjCompany) data.getSerializableExtra("ARG.data");

                    // The object's info lines are only written to the debug log before it is used.
                    if (entityCut != null) {
                        for (String info : (ArrayList<String>) entityCut.getInfoList())
                            UtilsLog.debug(TAG, info);

                        // Keeps a new CstObjCompany built from the returned one, and not the
                        // returned object itself, then shows its name or the default label.
                        this.company = new CstObjCompany(entityCut);
                        String companyName = company.getName();
                        if (!TextUtils.isEmpty(companyName))
                            companyButton.setText(companyName);
                        else
                            companyButton.setText(R.string.lbl_my_company);
                    } else
                        loadCompany();
                } else
                    loadCompany();
                break;
        }
    }

    /**
     * setHasOptionsMenu must be called here so that onCreateOptionsMenu runs and the notification
     * action view with its badge is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Runs before the menu exists, so it only resets the counter; the badge is synced later in
        // onCreateOptionsMenu.
        setBadgeCount(0);
    }

    /**
     * Picks the "started" menu while the get-started flow is neither done nor skipped. Both menus
     * must contain ac_notify, because its action view is used without a null check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!UtilsStatic.isGetStartedDone() && !UtilsStatic.isGetStartedSkipped()) {
            inflater.inflate(R.menu.frg_main_started, menu);
        } else {
            inflater.inflate(R.menu.frg_main, menu);

        }

        // The custom action view carries the click handler and the count badge; tapping it opens
        // or closes the notification panel, just like selecting the menu item.
        final View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.ac_notify));

        // the action view may come without a width, so fall back to a fixed size
        actionView.post(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams iconLP = actionView.getLayoutParams();

                if (iconLP != null) {
                    // The width is checked after a post, once the view has layout parameters; a
                    // zero or negative width is replaced by the size_dp48 dimension.
                    if (iconLP.width <= 0) {
                        final int actionBarHeight = App.getRes().getDimensionPixelSize(R.dimen.size_dp48);

                        iconLP.width = actionBarHeight;
                        actionView.setLayoutParams(iconLP);
                    }
                }
            }
        });

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotifyPanel();
            }
        });

        // The badge is found again on every menu inflation, which replaces the reference used by
        // updateBadge.
        notifyCountBadge = (TextView) actionView.findViewById(R.id.tv_count);
        notifyCountBadge.setText(String.valueOf(pendingCount.get()));

        // Hidden when the counter is zero or negative, the same rule that updateBadge applies.
        if (pendingCount.get() <= 0) {
            notifyCountBadge.setVisibility(View.GONE);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The pager is built here, before onViewCreated, so that reportAdapter exists when
     * onViewCreated calls reloadAll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_main, container, false);

        buildReportPager(inflater, (ViewGroup) view.findViewById(R.id.fl_reportPagerParent));

        return view;
    }

    /**
     * Both the notify item and the get-started item are handled here and consume the event; any
     * other item goes to the super implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UtilsLog.info(TAG, "menu click");

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.ac_notify:
                toggleNotifyPanel();

                return true;

            case R.id.ac_started:
                // открыть активити "Начало работы с программой"

                Intent intent = new Intent(getActivity(), ActGetStarted.class);
                // Started through the host activity with request code 150, so the result reaches
                // the activity and not this fragment's onActivityResult.
                ActivityCompat.startActivityForResult(getActivity(),
                        intent, 150, null);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears both refresh spinners, so none is left spinning for a request whose callback might
     * never update it.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopRefreshing();
    }

    /**
     * Saves the company and the order list; onViewCreated reads both back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (company != null)
            outState.putSerializable("ARG.data", company);

        outState.putSerializable("ARG.list", orders);

        super.onSaveInstanceState(outState);
    }

    /**
     * Only an owner gets the profile request, so only an owner can see the billing banner or the
     * paid-end dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (UtilsStatic.isOwner()) {
            loadProfile();
        }
    }

    /**
     * Cancels the pending requests that were started with this fragment's TAG.
     */
    @Override
    public void onStop() {
        super.onStop();

        UtilsHttpHelper.cancel(TAG);
    }

    /**
     * Wires every view, restores state and ends with reloadAll. The fields used by the load
     * callbacks (mainRefresh, chart, attentionButton, the stock texts and planList) must be
     * assigned before that call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no saved state, the fragment arguments are used as the source, so a company and an
        // order list passed at creation are restored the same way.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mi_main);
        }

        // The company may come back null; the button then keeps the preference name until
        // loadCompany answers.
        if (savedInstanceState != null) {
            company = (CstObjCompany) savedInstanceState.getSerializable("ARG.data");

            ArrayList dataList = (ArrayList) savedInstanceState.getSerializable("ARG.list");
            if (dataList != null) {
                this.orders.clear();
                this.orders.addAll(dataList);
            }
        }

        //region ~~~Swipe Refresher~~~

        mainRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mainRefresh.setRefreshing(false);
        // Pull-to-refresh sets the spinner explicitly and reloads every section. reloadAll also
        // schedules a forced stop one second later.
        mainRefresh.setOnRefreshListener(() -> {
            // запустить загрузку данных
            mainRefresh.setRefreshing(true);

            // reload all
            reloadAll();
        });
        //endregion -------- Swipe Refresher ----------

        //region ~~~Notify list~~~

        notifyContainer = view.findViewById(R.id.notify_container);
        notifyList = (ListView) view.findViewById(R.id.lv_notify);
        // Kept in a field declared further down; the callbacks of loadNotifications and
        // toggleNotifyPanel use it with null checks.
        notifyRefresh = (SwipeRefreshLayout) view.findViewById(R.id.notify_refresh_layout);

        notifyRefresh.setOnRefreshListener(() -> onNotifyRefresh());

        // Starts empty; loadNotifications fills it from the server each time the panel opens or is
        // pulled.
        notifyAdapter = new NotifyAdapter(getActivity(), new ArrayList());
        notifyList.setAdapter(notifyAdapter);

        view.findViewById(R.id.notify_closer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleNotifyPanel();
            }
        });
        //endregion ------ Notify list ------------

        //region ~~~FAB~~~

        fab = view.findViewById(R.id.fab);
        // Without the "btn_dashboard" access the action button is hidden and gets no click
        // handler, so the main actions sheet cannot be opened from here.
        if (UtilsStatic.hasAccess("btn_dashboard")) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMainActionsSheet();
                }
            });
        }
        else {
            fab.setVisibility(View.GONE);
        }
        //endregion ------- FAB -----------------

        //region ~~~Bill Info~~~

        billInfoLayout = view.findViewById(R.id.ll_billInfo);
        // Hidden until loadProfile finds a bill info of type "trial_end" or "paid_end"; the close
        // button only hides it again.
        billInfoLayout.setVisibility(View.GONE);
        billInfoText = (TextView) view.findViewById(R.id.tv_billInfoText);
        billInfoButton = (Button) view.findViewById(R.id.btn_billInfoAction);
        billInfoButton.setOnClickListener(v -> onBillInfoAction(v));
        view.findViewById(R.id.btn_billInfoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billInfoLayout.setVisibility(View.GONE);
            }
        });
        //endregion -------------- Bill Info ----------------------------

        //region ~~~...~~~
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_content);
        // Scrolls to the top after the first layout pass, so the screen starts at the top even
        // when nested lists have pushed the scroll position down.
        view.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        promoBlock = view.findViewById(R.id.ll_promoBlock);
        view.findViewById(R.id.ll_startedBlock).setOnClickListener(v -> openGetStarted(v));
        view.findViewById(R.id.ll_webBlock).setOnClickListener(v -> openWebPromo(v));

        // firm name
        String fullName = App.getPrefString("company_name");
        companyButton = (Button) view.findViewById(R.id.btn_firm);
        // Shows the cached "company_name" preference at once, and the default label when it is
        // empty, before the profile request answers.
        if (!fullName.isEmpty())
            companyButton.setText(fullName);
        else
            companyButton.setText(R.string.lbl_my_company);
        companyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The company screen needs the loaded company object; before loadCompany succeeds
                // a tap shows only an error toast.
                if (company != null) {
                    Intent intent = new Intent(getActivity(), ActCompany.class);
                    intent.putExtra("ARG.data", company);

                    startActivityForResult(intent, 103);
                } else
                    try {
                        Toast.makeText(getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });
        view.findViewById(R.id.iv_firm_settings).setOnClickListener(v -> openFirmSettings(v));
        // A restored company name takes precedence over the preference value set above.
        if (company != null) {
            String fullName1 = company.getName();
            if (!TextUtils.isEmpty(fullName1))
                companyButton.setText(fullName1);
        }

        //region ~~~CHART ONLY SETTINGS~~~

        indexLabel = (TextView) view.findViewById(R.id.tv_index);
        storeLabel = (TextView) view.findViewById(R.id.tv_choose_store);
        valueSumText = (TextView) view.findViewById(R.id.tv_value_sum);

        view.findViewById(R.id.ll_index).setOnClickListener(v -> showChartIndexSheet(v));
        view.findViewById(R.id.ll_choose_store).setOnClickListener(v -> showChooseStoreSheet(v));

        periodTabs = (TabLayout) view.findViewById(R.id.tab_period);

        // Tab positions map as day 0, week 1, month 2, quarter 3, year 4, and the default
        // preference is 1. Any value with no case, such as 2 or an out-of-range number, selects
        // the month tab.
        int tabIndex = App.getPrefs().getInt("main_chart_period", 1);
        switch (tabIndex) {
            // day 0, week 1, month 2, quarter 3, year 4

            case 0:
                periodTabs.getTabAt(0).select();
                chartPeriod = Enums.ChartPeriod.DAY;
                break;
            case 1:
                periodTabs.getTabAt(1).select();
                chartPeriod = Enums.ChartPeriod.WEEK;
                break;
            case 3:
                periodTabs.getTabAt(3).select();
                chartPeriod = Enums.ChartPeriod.QUARTER;
                break;
            case 4:
                periodTabs.getTabAt(4).select();
                chartPeriod = Enums.ChartPeriod.YEAR;
                break;
            default:
                periodTabs.getTabAt(2).select();
                chartPeriod = Enums.ChartPeriod.MONTH;
        }


        // Add change listener
        periodTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Persists the new position first, so the next start of the screen selects the
                // same period.
                App.getPrefs().edit().putInt("main_chart_period", periodTabs.getSelectedTabPosition()).apply();

                // day 0, week 1, month 2, quarter 3, year 4
                switch (periodTabs.getSelectedTabPosition()) {
                    case 0:
                        chartPeriod = Enums.ChartPeriod.DAY;
                        loadChartData();
                        break;
                    case 1:
                        chartPeriod = Enums.ChartPeriod.WEEK;
                        loadChartData();
                        break;
                    case 2:
                        chartPeriod = Enums.ChartPeriod.MONTH;
                        loadChartData();
                        break;
                    case 3:
                        chartPeriod = Enums.ChartPeriod.QUARTER;
                        loadChartData();
                        break;
                    case 4:
                        chartPeriod = Enums.ChartPeriod.YEAR;
                        loadChartData();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // chart

        chart = (LineChart) view.findViewById(R.id.chart);
        // Chart styling is done once here; updateChart later supplies only the data, the axis
        // labels and the dataset style.
        chart.setBackgroundColor(Color.WHITE);

        // no description text
        chart.getDescription().setEnabled(false);

        chart.setDrawGridBackground(false);
        chart.setDrawMarkers(true);
        chart.setMarker(new CustomMarkerView(getActivity(), R.layout.cst_chart_label));

        Legend l = chart.getLegend();
        l.setEnabled(false);

        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Six labels are requested on the X axis even when a period has more slots, such as 30
        // days in a month.
        xAxis.setLabelCount(6);

        YAxis leftAxis = chart.getAxisLeft();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // Draws a horizontal line at zero on the left axis so that negative values, such as a loss
        // in the profit index, stand out.
        LimitLine llLowBound2 = new LimitLine(0f);
        llLowBound2.setLineWidth(2f);
        // Masking keeps the black RGB and sets alpha to 0x66, giving the color 0x66000000.
        llLowBound2.setLineColor(Color.BLACK & 0x66FFFFFF);

        leftAxis.addLimitLine(llLowBound2);

        //endregion CHART ONLY SETTINGS

        //~~~ATTENTION~~~
        attentionButton = (ImageButton) view.findViewById(R.id.btn_attention_store);

        // Shown only after loadAlerts finds expired products or products below their minimum
        // quantity.
        attentionButton.setOnClickListener(v -> showAttentionStockSheet(v));
        //endregion ATTENTION

        //~~~Plan~~~

        prodCountText = (TextView) view.findViewById(R.id.tv_prodCount);
        prodPriceText = (TextView) view.findViewById(R.id.tv_prodPrice);
        prodCostText = (TextView) view.findViewById(R.id.tv_prodCost);
        emptyPlanText = (TextView) view.findViewById(R.id.tv_emptyPlan);
        planList = (ExpandableListView) view.findViewById(R.id.lv_plan);

        // Both are hidden until refreshPlanList shows one of them according to whether orders
        // exist.
        emptyPlanText.setVisibility(View.GONE);
        planList.setVisibility(View.GONE);

        planList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Taps closer than 1000 ms to the last opened order are ignored; the check uses
                // the absolute difference, so a clock moved backwards within that window also
                // blocks.
                if (Math.abs(UtilsTimeProvider.now() - lastPlanClickTime) <= 1000)
                    return false;


                CstObjOrder entity = orderAdapter.getChild(groupPosition, childPosition);

                if (entity != null) {
                    Intent intent;

                    intent = new Intent(getActivity(), ActFrame.class);
                    intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                            "com.mellelor.activity.ActFrame.FRAME_ORDER");

                    intent.putExtra("ARG.data", entity);
                    startActivity(intent);

                    lastPlanClickTime = UtilsTimeProvider.now();

                    return true;
                }

                return false;
            }
        });

        // On touch down the parent is told not to intercept, so the nested list can scroll inside
        // the outer ScrollView; touch up hands scrolling back to the parent.
        planList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The listener forwards the event to the list itself and returns true, so the list
                // still scrolls and handles child clicks.
                v.performClick();

                return true;
            }
        });
        //endregion Plan

        reloadAll();
    }

    //////////////////////
    // PUBLIC FUNCTIONS //
    /////////////////////

    public int addBadgeCount(int incrementValue) {
        // Adds atomically and returns the new total; a negative increment lowers the count, and a
        // result of zero or less hides the badge.
        int count = pendingCount.addAndGet(incrementValue);

        updateBadge();

        return count;
    }

    /**
     * Expands every date group so all planned orders are visible at once. It needs orderAdapter,
     * which exists only after refreshPlanList has run with a non-empty order list.
     */
    public void expandAllGroups() {
        int groupCount = orderAdapter.getGroupCount();

        for (int groupPosition = 0; groupPosition < groupCount; groupPosition++)
            planList.expandGroup(groupPosition);
    }

    /**
     * Replaces the counter and refreshes the badge if it exists.
     */
    public void setBadgeCount(int count) {
        pendingCount.set(count);

        updateBadge();
    }

    //////////////////////
    // PRIVATE FUNCTIONS //
    /////////////////////

    // get data
    private void applyReportData(Map data) {
        // Turns the server's reports, keyed by slot time, into one slot per day, week or month of
        // the current period, filling gaps with empty reports, then caches the list and redraws.
        ArrayList chartDataList = new ArrayList();

        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();

        // The Calendar field stepped per slot: days for DAY, WEEK and MONTH, weeks for QUARTER and
        // months for YEAR.
        int useField = Calendar.DAY_OF_YEAR;

        // DAY covers the start of yesterday to the end of today, so it makes two slots: yesterday
        // and today.
        switch (chartPeriod) {
            case DAY:
                cStart.setTimeInMillis(UtilsTimeProvider.dayStart(-1));
                cEnd.setTimeInMillis(UtilsTimeProvider.todayEnd());
                useField = Calendar.DAY_OF_YEAR;
                break;
            case WEEK:
                cStart.setTimeInMillis(UtilsTimeProvider.weekStart());
                cEnd.setTimeInMillis(UtilsTimeProvider.weekEnd());
                useField = Calendar.DAY_OF_YEAR;
                break;
            case MONTH:
                cStart.setTimeInMillis(UtilsTimeProvider.monthStart());
                cEnd.setTimeInMillis(UtilsTimeProvider.monthEnd());
                useField = Calendar.DAY_OF_YEAR;
                break;
            case QUARTER:
                // The first quarter slot is moved back to the start of the week holding the
                // quarter start, so week slots line up with week starts and not with the first day
                // of the quarter.
                cStart.setTimeInMillis(UtilsTimeProvider.getWeekStartOf(UtilsTimeProvider.quarterStart()));
                cEnd.setTimeInMillis(UtilsTimeProvider.quarterEnd());
                useField = Calendar.WEEK_OF_YEAR;
                break;
            case YEAR:
                cStart.setTimeInMillis(UtilsTimeProvider.yearStart());
                cEnd.setTimeInMillis(UtilsTimeProvider.yearEnd());
                useField = Calendar.MONTH;
                break;
        }

        // A do-while, so at least one slot exists even if the end is before the start. A server
        // report is used only if its date equals the slot time exactly in milliseconds. Example: a
        // week runs 7 iterations, one for each day start up to weekEnd.
        do {
            if (data.containsKey(cStart.getTimeInMillis()))
                chartDataList.add((CstObjReportAny) data.get(cStart.getTimeInMillis()));
            else
                chartDataList.add(new CstObjReportAny(cStart.getTimeInMillis()));

            cStart.add(useField, 1);
        } while (cStart.getTimeInMillis() <= cEnd.getTimeInMillis());

        // The key uses the values of storeFilterId and chartPeriod at the time the response is
        // applied, not at the time the request was made.
        reportCache.put(storeFilterId + chartPeriod,
                chartDataList);

        rebuildChartEntries();
    }

    /**
     * Uses the cached slots when the key for the current store and period exists; otherwise it
     * asks the server for that range in seconds with a grouping that matches the slot size, and
     * applyReportData builds and caches the slots.
     */
    private void loadChartData() {
        // for find cached data
        if (reportCache.containsKey(storeFilterId + chartPeriod)) {
            rebuildChartEntries();
        } else {
            // The spinner stops in each callback, and also in updateChart.
            mainRefresh.setRefreshing(true);

            JSONObject jb = new JSONObject();

            try {
                // The bounds match the ones used by applyReportData, except that QUARTER starts at
                // the quarter start itself here; the week-aligned first slot gets data only if a
                // server date equals it.
                switch (chartPeriod) {
                    case DAY:
                        jb.put("start",
                                UtilsTimeProvider.dayStart(-1) / 1000);
                        jb.put("end", UtilsTimeProvider.todayEnd() / 1000);
                        jb.put("group", "day");
                        break;
                    case WEEK:
                        jb.put("start",
                                UtilsTimeProvider.weekStart() / 1000);
                        jb.put("end", UtilsTimeProvider.weekEnd() / 1000);
                        jb.put("group", "day");
                        break;

                    case MONTH:
                        jb.put("start", UtilsTimeProvider.monthStart() / 1000);
                        jb.put("end", UtilsTimeProvider.monthEnd() / 1000);
                        jb.put("group", "day");
                        break;

                    case QUARTER:
                        jb.put("start", UtilsTimeProvider.quarterStart() / 1000);
                        jb.put("end", UtilsTimeProvider.quarterEnd() / 1000);
                        jb.put("group", "week");
                        break;

                    case YEAR:
                        jb.put("start", UtilsTimeProvider.yearStart() / 1000);
                        jb.put("end", UtilsTimeProvider.yearEnd() / 1000);
                        jb.put("group", "month");
                        break;

                    default:
                        break;
                }

                // The store filter is added only for a specific store; an empty id asks for all
                // stores.
                if (!TextUtils.isEmpty(storeFilterId))
                    jb.put("store_id", storeFilterId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            UtilsHttpHelper.getChartReport(TAG, jb, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String errorMessage) {
                    UtilsLog.error(TAG, errorMessage);
                    LibErrors.showError(errorMessage, null);

                    if (mainRefresh != null)
                        mainRefresh.setRefreshing(false);

                    // After a failure the chart is still rebuilt. With no cache entry for the key,
                    // rebuildChartEntries draws an empty chart.
                    rebuildChartEntries();
                }

                @Override
                public void onSuccess(final JSONObject jo_response) {
                    if (mainRefresh != null)
                        mainRefresh.setRefreshing(false);

                    // Success needs "status" true; any other answer shows the error for its code,
                    // or for 0 when the response is null.
                    if (jo_response != null && jo_response.optBoolean("status", false)) {
                        JSONArray data = jo_response.optJSONArray("data");

                        Map reportData = new HashMap();
                        if (data != null) {
                            final int size = data.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject item = data.optJSONObject(i);

                                // Items that fail to parse are dropped; each parsed report is
                                // stored under its date, and a later item with the same date
                                // replaces an earlier one.
                                CstObjReportAny parsed = CstObjReportAny.fromJson3(item);

                                if (parsed != null)
                                    reportData.put(parsed.getDate(), parsed);
                            }
                        }

                        applyReportData(reportData);
                    } else {
                        int errorCode = 0;
                        if (jo_response != null)
                            errorCode = jo_response.optInt("error", 0);

                        LibErrors.showErrorCode(errorCode, null);

                        rebuildChartEntries();
                    }
                }
            });
        }
    }

    /**
     * Builds one chart entry per cached slot for the current index and sums the shown values into
     * valueSumText. With no cache entry it draws an empty chart and leaves the sum text unchanged.
     */
    private void rebuildChartEntries() {
        float value = 0;

        double sum = 0;
        int count = 0;
        int iterator = 0;

        String chartLabel = "";

        ArrayList entryList = new ArrayList();
        ArrayList entryLabelList = new ArrayList();

        // A missing key, for example after a failed first request, yields an empty chart and not
        // an exception.
        if (reportCache.get(storeFilterId + chartPeriod) == null) {
            updateChart(entryList, entryLabelList);
            return;
        }

        for (CstObjReportAny reportAny : (ArrayList<CstObjReportAny>) reportCache.get(storeFilterId + chartPeriod)) {
            switch (chartIndex) {
                case REV:
                    value = (float) reportAny.getRevenue();

                    // For DAY, the first slot (yesterday) is plotted but left out of the sum, so
                    // the total covers today only. Example: yesterday 500 and today 300 in revenue
                    // show 300.
                    if (chartPeriod != Enums.ChartPeriod.DAY || iterator != 0) {
                        sum += reportAny.getRevenue();
                    }
                    break;
                case COST:
                    value = (float) reportAny.getCost();
                    if (chartPeriod != Enums.ChartPeriod.DAY || iterator != 0) {
                        sum += reportAny.getCost();
                    }
                    break;
                case PROF:
                    value = (float) reportAny.getProfit();
                    if (chartPeriod != Enums.ChartPeriod.DAY || iterator != 0) {
                        sum += reportAny.getProfit();
                    }
                    break;
                // The average index plots each slot's own average, but the total is summed revenue
                // divided by summed count. Example: 300 over 3 sales and 100 over 1 give 400 / 4 =
                // 100; a count of zero shows 0.
                case AVER:
                    value = (float) reportAny.getAverage();
                    if (chartPeriod != Enums.ChartPeriod.DAY || iterator != 0) {
                        sum += reportAny.getRevenue();
                        count += reportAny.getCount();
                    }
                    break;
                default:
                    value = 0;
                    break;
            }

            // The marker label is "day month name" for daily slots, a week label for the quarter
            // and the month name for the year; the axis label comes from
            // UtilsConverter.toAxisLabel.
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTimeInMillis(reportAny.getDate());

            switch (chartPeriod) {

                case DAY:
                case WEEK:
                case MONTH:
                    chartLabel = c.get(Calendar.DAY_OF_MONTH) + " " + UtilsTimeProvider.monthName(c.getTimeInMillis());
                    break;

                case QUARTER:
                    chartLabel = UtilsTimeProvider.weekLabel(c.getTimeInMillis());
                    break;

                case YEAR:
                    chartLabel = UtilsTimeProvider.monthName(c.getTimeInMillis());
                    break;
            }

            // The X value is the slot index, which the IndexAxisValueFormatter in updateChart
            // turns back into the label at the same position.
            entryList.add(new Entry(iterator, value, chartLabel));
            entryLabelList.add(UtilsConverter.toAxisLabel(c));

            iterator++;
        }

        valueSumText.setText(
                UtilsConverter.formatMoney(chartIndex != Enums.ChartIndex.AVER ? sum : (count > 0 ? sum / count : 0)));

        updateChart(entryList, entryLabelList);
    }

    /**
     * Builds one page per entry of arr_report_periods and stores each page's start and end times
     * in a 2 × N array: row 0 holds starts and row 1 holds ends. The pager opens on the last page.
     */
    private void buildReportPager(LayoutInflater inflater, ViewGroup parentView) {
        //region build adapter
        Resources res = App.getRes();
        // Two-digit day and month with the year pattern "y"; the range pattern puts an em dash
        // between the start and the end.
        Format formatter = new SimpleDateFormat("dd.MM.y", Locale.getDefault());
        String rangePattern = "%s " + res.getString(R.string.smb_em_dash) + " %s";
        View[] pages;
        long[][] dates;

        String[] periods = res.getStringArray(R.array.arr_report_periods);

        pages = new View[periods.length];

        // Columns 0 to 5 are year, quarter, month, week, yesterday and today. The array has as
        // many columns as there are period strings, so the string array needs at least six entries
        // for these writes.
        dates = new long[2][periods.length];
        dates[0][0] = UtilsTimeProvider.yearStart();
        dates[1][0] = UtilsTimeProvider.yearEnd();
        dates[0][1] = UtilsTimeProvider.quarterStart();
        dates[1][1] = UtilsTimeProvider.quarterEnd();
        dates[0][2] = UtilsTimeProvider.monthStart();
        dates[1][2] = UtilsTimeProvider.monthEnd();
        dates[0][3] = UtilsTimeProvider.weekStart();
        dates[1][3] = UtilsTimeProvider.weekEnd();
        // Yesterday's bounds come from dayStart(-1) and dayEnd(-1), today's from todayStart and
        // todayEnd.
        dates[0][4] = UtilsTimeProvider.dayStart(-1);
        dates[1][4] = UtilsTimeProvider.dayEnd(-1);
        dates[0][5] = UtilsTimeProvider.todayStart();
        dates[1][5] = UtilsTimeProvider.todayEnd();

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportPager.setCurrentItem(Integer.parseInt(String.valueOf(view.getTag(R.id.tag_position))), true);
            }
        };

        // Each arrow button stores its target page in the tag_position tag; the shared listener
        // reads that tag and scrolls there smoothly.
        for (int page = 0; page < periods.length; page++) {
            pages[page] = inflater.inflate(R.layout.cst_elem_main_report, parentView, false);

            // The first page has its left arrow disabled and the last page its right arrow; middle
            // pages link both ways.
            if (page == 0) {
                pages[page].findViewById(R.id.btn_left).setEnabled(false);
                pages[page].findViewById(R.id.btn_right).setTag(R.id.tag_position, page + 1);
                pages[page].findViewById(R.id.btn_right).setOnClickListener(onClick);
            } else if (page == periods.length - 1) {
                pages[page].findViewById(R.id.btn_right).setEnabled(false);
                pages[page].findViewById(R.id.btn_left).setTag(R.id.tag_position, page - 1);
                pages[page].findViewById(R.id.btn_left).setOnClickListener(onClick);
            } else {
                pages[page].findViewById(R.id.btn_left).setTag(R.id.tag_position, page - 1);
                pages[page].findViewById(R.id.btn_left).setOnClickListener(onClick);
                pages[page].findViewById(R.id.btn_right).setTag(R.id.tag_position, page + 1);
                pages[page].findViewById(R.id.btn_right).setOnClickListener(onClick);
            }

            ((TextView) pages[page].findViewById(R.id.tv_period)).setText(periods[page]);

            TextView dateTextView = (TextView) pages[page].findViewById(R.id.tv_date);
            // Pages 0 to 3 show a start to end range; the day pages from 4 on show only the start
            // date.
            if (page < 4)
                dateTextView.setText(String.format(rangePattern,
                        formatter.format(dates[0][page]),
                        formatter.format(dates[1][page])));
            else
                dateTextView.setText(formatter.format(dates[0][page]));
        }

        reportAdapter = new ReportAdapter(pages, dates);
        //endregion build adapter

        reportPager = new WrapViewPager(getActivity());
        reportPager.setAdapter(reportAdapter);
        // Opens on the last page, which with the arrays above is today.
        reportPager.setCurrentItem(periods.length - 1, false);

        parentView.addView(reportPager);
    }

    private void onNotifyRefresh() {
        loadNotifications();
    }

    /**
     * Acts only for an owner with a stored "last_valid_login". Every tag value, trial end, paid
     * end or anything else, opens the same billing URL.
     */
    private void onBillInfoAction(View view) {
        if (UtilsStatic.isOwner() && App.getPrefs().contains("last_valid_login")) {
            String tag = String.valueOf(view.getTag());
            if (tag.equals("trial_end")) {
                UtilsStatic.openUrl(getContext(),
                        UtilsHttpHelper.getBillingUrl());
            } else if (tag.equals("paid_end")) {
                UtilsStatic.openUrl(getContext(),
                        UtilsHttpHelper.getBillingUrl());
            } else {
                UtilsStatic.openUrl(getContext(),
                        UtilsHttpHelper.getBillingUrl());
            }
        }
    }

    /**
     * Started through the host activity with request code 150, the same way as the menu item.
     */
    private void openGetStarted(View view) {
        ActivityCompat.startActivityForResult(getActivity(),
                new Intent(getActivity(), ActGetStarted.class), 150, null);
    }

    private void openWebPromo(View view) {
        ContextCompat.startActivity(
                getActivity(), new Intent(getActivity(), ActWebPromo.class), null);
    }

    /**
     * Passes the settings icon id to the inherited listener, which decides what to open.
     */
    private void openFirmSettings(View view) {
        listener.onAction(R.id.iv_firm_settings);
    }

    private void showChartIndexSheet(View view) {
        showBottomSheet(R.id.ll_bs_set_chart_index);
    }

    private void showChooseStoreSheet(View view) {
        showBottomSheet(R.id.ll_bs_set_chart_stores);
    }

    private void showAttentionStockSheet(View view) {
        showBottomSheet(R.id.ll_bs_attention_stock);
    }

    /**
     * Fills the grid with the first columns × rows − 1 actions plus a final "more" cell. Example:
     * 4 columns and 2 rows give 7 actions and "more". The actions list needs at least that many
     * entries.
     */
    private void fillMainActions(final GridLayout rootView, ArrayList actions, View.OnClickListener onClick) {
        Resources res = App.getRes();
        // Reads the laid-out width of the grid, which is why postMainActions calls this through
        // post; before layout the width is 0 and every cell would get width 0.
        final int columnWidth = rootView.getWidth() / rootView.getColumnCount();
        final int displayItemsCount = (res.getInteger(R.integer.bs_main_actions_column_count)
                * res.getInteger(R.integer.bs_main_actions_row_count)) - 1;
        Activity activity = getActivity();

        // When the fragment is detached nothing is added and the grid stays empty.
        if (activity != null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            View aMain;

            for (int i = 0; i < displayItemsCount; i++) {

                String actionId = (String) actions.get(i);

                aMain = inflater.inflate(R.layout.cst_elem_main_action, rootView, false);

                aMain.setTag(R.id.tag_object, actionId);
                aMain.setOnClickListener(onClick);

                ViewGroup.LayoutParams lp = aMain.getLayoutParams();
                lp.width = columnWidth;
                aMain.setLayoutParams(lp);

                ((ImageView) aMain.findViewById(R.id.iv_icon))
                        .setImageResource(UtilsStatic.getActionIcon(actionId));
                ((TextView) aMain.findViewById(R.id.tv_name))
                        .setText(UtilsStatic.getActionName(actionId));

                rootView.addView(aMain);
            }

            // last is "more"
            aMain = inflater.inflate(R.layout.cst_elem_main_action, rootView, false);

            // The "more" cell is tagged like the others so the same click switch handles it, and
            // it opens the action settings screen.
            aMain.setTag(R.id.tag_object, "more_actions");
            aMain.setOnClickListener(onClick);

            ViewGroup.LayoutParams lp = aMain.getLayoutParams();
            lp.width = columnWidth;
            aMain.setLayoutParams(lp);

            ((ImageView) aMain.findViewById(R.id.iv_icon))
                    .setImageResource(UtilsStatic.getActionIcon("more_actions"));
            ((TextView) aMain.findViewById(R.id.tv_name))
                    .setText(UtilsStatic.getActionName("more_actions"));

            rootView.addView(aMain);
        }
    }

    /**
     * Central click handler for the sheets of showBottomSheet; the clicked view's id selects the
     * case. Most cases end by dismissing the sheet, the learning switch cases return first and
     * leave it open.
     */
    private void onBottomSheetItemClick(final BottomSheetDialog dialog, View bottomSheet) {
        // A null view maps to id 0, which matches no case, so the sheet is simply dismissed.
        @IdRes int actionId = bottomSheet != null ?
                bottomSheet.getId() : 0;

        switch (actionId) {
            case R.id.ll_bsAllStores:
                storeLabel.setText(R.string.lbl_all_stores);

                // Choosing all stores empties the filter, which removes store_id from the request
                // and changes the cache key.
                storeFilterId = "";

                loadChartData();
                break;

            case R.id.ll_bsIndexAverage:
                indexLabel.setText(R.string.report_index_average);

                chartIndex = Enums.ChartIndex.AVER;

                rebuildChartEntries();
                break;

            case R.id.ll_bsIndexCost:
                indexLabel.setText(R.string.report_index_sales_cost);

                chartIndex = Enums.ChartIndex.COST;

                rebuildChartEntries();
                break;

            case R.id.ll_bsIndexProfit:
                indexLabel.setText(R.string.report_index_profit_just);

                chartIndex = Enums.ChartIndex.PROF;

                rebuildChartEntries();
                break;

            case R.id.ll_bsIndexRevenue:
                indexLabel.setText(R.string.report_index_revenue);

                chartIndex = Enums.ChartIndex.REV;

                rebuildChartEntries();
                break;

            // Each store row carries its name and id as tags set in showBottomSheet; the id
            // becomes the filter and the chart reloads, from cache if that key is already filled.
            case R.id.selectable:
                String name = (String) bottomSheet.getTag(R.id.tag_name);
                String id = (String) bottomSheet.getTag(R.id.tag_id);

                storeLabel.setText(name);

                storeFilterId = id;

                loadChartData();
                break;

            // A click on the switch flips it here and then falls into the row case, which reads
            // the state and flips it again.
            case R.id.sw_disable:
                // Свитч "Отключить" на нижней панели пункта меню: "Отображение обучения"
                displayLearnSwitch.setChecked(!displayLearnSwitch.isChecked());
                // no break - fall down to next case

            case R.id.ll_disable:
                // Пункт меню "Отключить"
                boolean isLearnSwitchChecked = displayLearnSwitch.isChecked();
                // The saved preference is the state read before this flip.
                displayLearnSwitch.setChecked(!isLearnSwitchChecked);

                App.getPrefs().edit().putBoolean("screen_learning_list_client", isLearnSwitchChecked).apply();

                // the sheet stays open
                return;

            case R.id.ll_bsClientLegal:
                // no break - fall down to next case

            case R.id.ll_bsClientPerson:
                // no break - fall down to next case

            case R.id.ll_bsStoreExp:
                // no break - fall down to next case

            case R.id.ll_bsStoreMinQty:
                // no break - fall down to next case

            case R.id.ll_bsAccountBank:
                // no break - fall down to next case

            case R.id.ll_bsAccountCard:
                // no break - fall down to next case

            case R.id.ll_bsAccountWallet:
                // The create-client, stock-alert and create-account choices are handed to the
                // inherited listener with the clicked id.
                if (listener != null) {
                    listener.onAction(actionId);
                }
                break;
        }

        dialog.dismiss();
    }

    /**
     * On tablets the dialog window is set to wrap its width (-2 is WRAP_CONTENT) and to fill the
     * height (-1 is MATCH_PARENT).
     */
    private static void onSheetShow(final BottomSheetDialog dialog, DialogInterface dialogInterface) {
        // For sw600dp
        if (App.isTablet()) {
            Window window = dialog
                    .getWindow();

            if (window != null) {
                final int widthDp = -2;
                window.setLayout(widthDp, -1);
            }
        }
    }


    /**
     * Chosen by build flavor: the GMS flavor needs Play services to be available and opens
     * ActBarcodeAddProduct, otherwise a snackbar reports their absence; other flavors open
     * ActHmsBCAddProduct. The granted-permission value is not used.
     */
    private void onBarcodeScanResult(int hasPermission) {
        if (UtilsStatic.isGmsFlavor()) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

            int resultCode = availability.isGooglePlayServicesAvailable(getContext());

            if (resultCode != ConnectionResult.SUCCESS) {
                LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, companyButton);

            } else {
                startActivity(new Intent(getActivity(), ActBarcodeAddProduct.class));
            }
        } else {
            startActivity(new Intent(getActivity(), ActHmsBCAddProduct.class));
        }
    }

    /**
     * Used as the callback for a denied camera permission, so a denial has no effect on this
     * screen.
     */
    private static void doNothing() {
    }

    /**
     * Applies new labels and entries, reusing the existing dataset when the chart already has one
     * so its styling is kept and the change animates over 200 ms; on the first call it creates and
     * styles the dataset.
     */
    private void updateChart(ArrayList entryList, ArrayList entryLabelList) {
        // Every chart update ends the main spinner, including the empty chart drawn after a failed
        // request.
        mainRefresh.setRefreshing(false);

        XAxis xAxis = chart.getXAxis();

        xAxis.setValueFormatter(
                new IndexAxisValueFormatter(entryLabelList));

        // The first dataset is the only one this fragment ever creates, so index 0 is the one to
        // update.
        if (chart.getData() != null &&
                ((LineData) chart.getData()).getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);
            set1.setValues(entryList);
            set1.notifyDataSetChanged();
            ((LineData) chart.getData()).notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.animateX(200);
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(entryList, "DataSet 1");

            set1.setDrawIcons(false);
            // The RGB value is given full alpha by the second argument.
            set1.setColor(0xFF8800, 255);

            set1.setCircleRadius(4f);
            set1.setDrawCircles(false);
            set1.setCubicIntensity(0.05f);

            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            set1.setDrawValues(false);

            set1.setValueTextSize(9f);
            set1.setDrawHorizontalHighlightIndicator(false);

            set1.setDrawFilled(true);
            // Fills from the line down to the left axis minimum and not to zero, so the fill still
            // spans the whole area when all values are above zero.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet iLineDataSet, LineDataProvider lineDataProvider) {
                    return chart.getAxisLeft().getAxisMinimum();
                }
            });
            // If loading the gradient drawable fails, the exception is swallowed and the chart is
            // drawn without it.
            set1.setFillAlpha(30);

            try {
                set1.setFillDrawable(
                        ContextCompat.getDrawable(App.getAppContext(), R.drawable.chart_background_gradient));
            } catch (Exception e) {
                // the chart is drawn without the gradient fill
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);

            // On first creation the chart only redraws, without the animation used for later
            // updates.
            chart.invalidate();
        }
    } // end updateChart

    /**
     * Clears the grid at once, then fills it after a post so that the grid has its measured width.
     */
    private void postMainActions(final GridLayout rootView, View.OnClickListener onClickListener) {
        final ArrayList actions = UtilsStatic.getMainActions();

        rootView.removeAllViews();

        // wait for the layout so that the grid width is known
        rootView.post(() -> fillMainActions(rootView, actions, onClickListener));
    }

    /**
     * Groups the orders into day groups sorted by date, with children sorted by
     * LibSort.orderMapAscending, and installs a new adapter each call. With no orders only the
     * empty text is shown and the old adapter stays.
     */
    private void refreshPlanList() {
        emptyPlanText.setVisibility(View.GONE);

        if (!orders.isEmpty()) {
            planList.setVisibility(View.VISIBLE);
        } else {
            emptyPlanText.setVisibility(View.VISIBLE);
            planList.setVisibility(View.GONE);
            return;
        }

        // Group titles use the default locale's FULL date format of each day start.
        Format f = DateFormat.getDateInstance(DateFormat.FULL);

        ArrayList<Map<String, String>> parrentAlist = new ArrayList<>();
        List<Long> listParentRef = new ArrayList<>();
        ArrayList<List<Map<String, CstObjOrder>>> childAlist = new ArrayList<>();
        Map<String, String> parrentMap;

        String ARG = "ARG.name";
        String ARG_data = "ARG.data";

        String[] groupFrom = new String[]{ARG};
        String[] childFrom = new String[]{ARG_data};

        int[] groupTo = new int[]{R.id.tv_name};
        int[] childTo = new int[]{R.id.tv_name};

        // groups
        for (CstObjOrder order : (ArrayList<CstObjOrder>) this.orders) {
            if(order == null)
                continue;

            // Orders with date 0 are skipped and appear in no group. Dates are in seconds and are
            // multiplied by 1000 before being cut to the day start.
            if (order.getDate() != 0L) {
                long date = UtilsConverter.toDayStart(order.getDate() * 1000L);

                // Adds one group per distinct day; the child list is appended at the same time, so
                // both lists keep the same length.
                if (!listParentRef.contains(date)) {
                    listParentRef.add(date);
                    childAlist.add(new ArrayList<>());
                }
            }
        }

        // The days are sorted after the empty child lists were added. This is harmless because the
        // child lists are filled only below, by looking up each day's index in the sorted list.
        Collections.sort((List) listParentRef, LibSort.longAscending);

        for (Long date : listParentRef) {
            parrentMap = new LinkedHashMap<>();
            parrentMap.put(ARG, f.format(date));

            parrentAlist.add(parrentMap);
        }


        // childs
        for (CstObjOrder order : (ArrayList<CstObjOrder>) this.orders) {
            if(order == null)
                continue;

            if (order.getDate() != 0L) {
                long date = UtilsConverter.toDayStart(order.getDate() * 1000L);

                // Each child is a single-entry map holding the order under "ARG.data", which
                // OrderAdapter.getChild reads back.
                if (listParentRef.contains(date)) {
                    List<Map<String, CstObjOrder>> arrayList = childAlist.get(listParentRef.indexOf(date));

                    Map<String, CstObjOrder> map = new LinkedHashMap<>();
                    map.put(ARG_data, (CstObjOrder) order);

                    arrayList.add(map);
                }
            }
        }

        // SORT CHILD LISTS
        for (int j = 0; j < childAlist.size(); j++) {
            Collections.sort((List) childAlist.get(j), LibSort.orderMapAscending);
        }

        // Falls back to the application context when the fragment is detached, so a late order
        // response can still build the adapter.
        Context ctx = getActivity();
        if(ctx == null) {
            ctx = App.getAppContext();
        }

        orderAdapter = new OrderAdapter(ctx,
                parrentAlist,
                groupFrom,
                groupTo,
                childAlist,
                childFrom,
                childTo);
        planList.setAdapter(orderAdapter);

        expandAllGroups();
    }

    /**
     * Builds the sheet for the given id and attaches onBottomSheetItemClick to each choice. An
     * unknown id leaves bottomSheet null, so no dialog is shown.
     */
    private void showBottomSheet(@IdRes int layout) {
        final Activity activity = getActivity();
        if(activity == null) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());

        final LayoutInflater inflater = activity.getLayoutInflater();
        // Every choice in a sheet shares one listener bound to this dialog, so the handler can
        // dismiss the right sheet.
        final View.OnClickListener onClickListener = view -> onBottomSheetItemClick(dialog, view);

        View bottomSheet = null;
        switch (layout) {
            case R.id.ll_bs_create_client:
                // client creation choices

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_create_client, null, false);
                bottomSheet.findViewById(R.id.ll_bsClientPerson)
                        .setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsClientLegal)
                        .setOnClickListener(onClickListener);
                break;

            case R.id.ll_bs_attention_stock:
                // stock warnings

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_attention_stock, null, false);
                bottomSheet.findViewById(R.id.ll_bsStoreExp)
                        .setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsStoreMinQty)
                        .setOnClickListener(onClickListener);
                break;

            case R.id.ll_bs_set_chart_stores:
                // store filter for the chart

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_set_chart_stores, null, false);
                bottomSheet.findViewById(R.id.ll_bsAllStores)
                        .setOnClickListener(onClickListener);
                final LinearLayout container = (LinearLayout) bottomSheet.findViewById(R.id.content);
                View parrentView;

                // Stores are copied from the map values and sorted by their own ordering, then
                // each store gets a clickable row tagged with its name and id.
                final ArrayList parrentsList = new ArrayList(UtilsNetwork.getStores().values());
                Collections.sort(parrentsList);

                for (Object item : parrentsList) {
                    // Each value is cast to CstObjStore and used through the CstObjParrent type
                    // for its name and id.
                    CstObjParrent parrent = (CstObjStore) item;
                    parrentView = inflater.inflate(R.layout.lay_bs_item, null, false);
                    LinearLayout ll = (LinearLayout) parrentView.findViewById(R.id.selectable);
                    ll.setOnClickListener(onClickListener);

                    ll.setTag(R.id.tag_name, parrent.getName());
                    ll.setTag(R.id.tag_id, parrent.getId());

                    ((TextView) parrentView.findViewById(R.id.text))
                            .setText(parrent.getName());

                    container.addView(parrentView);
                }

                break;

            case R.id.ll_bs_set_chart_index:
                // chart index choices

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_set_chart_index, null, false);
                bottomSheet.findViewById(R.id.ll_bsIndexRevenue)
                        .setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsIndexCost)
                        .setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsIndexProfit)
                        .setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsIndexAverage)
                        .setOnClickListener(onClickListener);
                break;

            case R.id.ll_bs_create_account3:
                // Bottom sheet for create account

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_create_account, null, false);
                bottomSheet.findViewById(R.id.ll_bsAccountBank).setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsAccountCard).setOnClickListener(onClickListener);
                bottomSheet.findViewById(R.id.ll_bsAccountWallet).setOnClickListener(onClickListener);
                break;

            case R.id.ll_bs_display_learn:
                // learning hints settings

                bottomSheet = inflater.inflate(R.layout.bottom_sheet_display_learn, null, false);

                bottomSheet.findViewById(R.id.ll_disable)
                        .setOnClickListener(onClickListener);

                // The switch is kept in a field so that onBottomSheetItemClick can read and flip
                // it later; it always starts unchecked, whatever value is saved.
                displayLearnSwitch = (SwitchCompat) bottomSheet.findViewById(R.id.sw_disable);

                displayLearnSwitch.setChecked(false);
                displayLearnSwitch.setOnClickListener(onClickListener);
                break;
        }

        if (bottomSheet != null) {
            dialog.setContentView(bottomSheet);

            // The behavior belongs to the sheet's parent container, which exists only after
            // setContentView.
            BottomSheetBehavior
                    .from((View) bottomSheet.getParent())
                    .setHideable(true);
            // Setting the peek height to the full screen height makes the sheet open at its full
            // content height instead of half.
            BottomSheetBehavior
                    .from((View) bottomSheet.getParent())
                    .setPeekHeight(
                            App.getMetrics()
                                    .heightPixels);

            // The show listener applies the tablet window size from onSheetShow.
            dialog.setOnShowListener(dialogInterface -> onSheetShow(dialog, dialogInterface));

            // remove white
            dialog
                    .getWindow()
                    .findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);

            // The design bottom sheet background is made transparent before showing, so the
            // layout's own background is what shows.
            dialog.show();
        }
    }

    /**
     * Shows the grid of main actions. The grid is filled in the show listener, since it needs a
     * measured width, and every tap runs the action switch and then dismisses the sheet.
     */
    private void showMainActionsSheet() {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.bottom_sheet_main_actions, null, false);
        final BottomSheetDialog b = new BottomSheetDialog(activity);
        b.setContentView(view);

        // The switch key is the action id stored in tag_object by fillMainActions. Document
        // actions use ARG.config 3 and are started for result 118 through the host activity; order
        // actions use ARG.config 4 and are started without a result.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                switch (String.valueOf(view.getTag(R.id.tag_object))) {
                    case "more_actions":
                        Intent intent = new Intent(activity, ActMainActionsSettings.class);

                        startActivity(intent);
                        break;

                    // A new document of the chosen type, with the author set from the "name"
                    // preference, is passed to the operation screen as "ARG.data".
                    case "sale":
                        CstObjDoc sale = new CstObjDoc(new TypeDoc(Enums.Docs.SALE));
                        sale.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", sale);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    // Credit, debit and move orders differ only in their TypeOrder; the author
                    // name also comes from the "name" preference.
                    case "credit":
                        CstObjOrder credit = new CstObjOrder(new TypeOrder(Enums.Order.CREDIT));
                        credit.setAuthorName(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 4);
                        intent.putExtra("ARG.data", credit);

                        startActivity(intent);
                        break;

                    case "debit":
                        CstObjOrder debit = new CstObjOrder(new TypeOrder(Enums.Order.DEBIT));
                        debit.setAuthorName(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 4);
                        intent.putExtra("ARG.data", debit);

                        startActivity(intent);
                        break;

                    case "move":
                        CstObjOrder move = new CstObjOrder(new TypeOrder(Enums.Order.MOVE));
                        move.setAuthorName(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 4);
                        intent.putExtra("ARG.data", move);

                        startActivity(intent);
                        break;

                    case "return_sale":
                        CstObjDoc retSale = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_SALE));
                        retSale.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", retSale);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "purchase":
                        CstObjDoc purchase = new CstObjDoc(new TypeDoc(Enums.Docs.PURCHASE));
                        purchase.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", purchase);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "return_purchase":
                        CstObjDoc reqPurchase = new CstObjDoc(new TypeDoc(Enums.Docs.RETURN_PURCHASE));
                        reqPurchase.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", reqPurchase);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "service":
                        // Catalog item creation needs "catalog=>create" access; without it a
                        // snackbar anchored to the action button explains the denial and the sheet
                        // still closes.
                        if(UtilsStatic.hasAccess("catalog=>create")) {
                            intent = new Intent(activity, ActProduct.class);
                            intent.putExtra("ARG.type", new TypeProduct(Enums.Products.SERVICE));

                            startActivity(intent);
                        }
                        else {
                            Snackbar.make(fab, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    case "set":
                        if(UtilsStatic.hasAccess("catalog=>create")) {
                            intent = new Intent(activity, ActProduct.class);
                            intent.putExtra("ARG.type", new TypeProduct(Enums.Products.SET));

                            startActivity(intent);
                        }
                        else {
                            Snackbar.make(fab, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    case "inventory":
                        if(UtilsStatic.hasAccess("catalog=>create")) {
                            intent = new Intent(activity, ActProduct.class);
                            intent.putExtra("ARG.type", new TypeProduct(Enums.Products.INVENTORY));

                            startActivity(intent);
                        }
                        else {
                            Snackbar.make(fab, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    // The barcode path also checks the camera hardware and the camera permission
                    // in startBarcodeScan.
                    case "inventory_bc":
                        if(UtilsStatic.hasAccess("catalog=>create")) {
                            startBarcodeScan();
                        }
                        else {
                            Snackbar.make(fab, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    case "group":
                        if(UtilsStatic.hasAccess("catalog=>create")) {
                            intent = new Intent(activity, ActProduct.class);
                            intent.putExtra("ARG.type", new TypeProduct(Enums.Products.GROUP));

                            startActivity(intent);
                        }
                        else {
                            Snackbar.make(fab, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    case "store":
                        startActivity(new Intent(activity, ActStore.class));
                        break;

                    // Recycling and capitalization are both CHANGE documents and differ by
                    // sub-type "out" or "in"; recycling also fixes store prices and an internal
                    // out type.
                    case "recycling":
                        CstObjDoc docRecycling = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
                        docRecycling.setName(App.getRes().getString(R.string.lbl_out_change));
                        docRecycling.setSubType("out");
                        docRecycling.setPriceType("store");
                        docRecycling.setOutType("internal");
                        docRecycling.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", docRecycling);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);

                        break;

                    case "capitalization":
                        CstObjDoc doc = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
                        doc.setName(App.getRes().getString(R.string.lbl_in_change));
                        doc.setSubType("in");
                        doc.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", doc);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "movement":
                        CstObjDoc movement = new CstObjDoc(new TypeDoc(Enums.Docs.MOVEMENT));
                        movement.setAuthor(App.getPrefString("name"));

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", movement);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "change":
                        CstObjDoc change = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
                        change.setName(App.getRes().getString(R.string.lbl_inventory2));
                        change.setSubType("inventory");
                        change.setPriceType("price");
                        change.setAuthor(App.getPrefString("name"));
                        // The inventory document is marked not editable before the operation
                        // screen opens.
                        change.setEditable(false);

                        intent = new Intent(activity, ActOperationFrame.class);
                        intent.putExtra("ARG.config", 3);
                        intent.putExtra("ARG.data", change);

                        ActivityCompat.startActivityForResult(activity,
                                intent,
                                118,
                                null);
                        break;

                    case "supplier":
                        startActivity(new Intent(activity, ActSupplier.class));
                        break;

                    case "register":
                        startActivity(new Intent(activity, ActRegister.class));
                        break;

                    // Account and client creation open a second sheet and do not start an activity
                    // directly.
                    case "account":
                        showBottomSheet(R.id.ll_bs_create_account3);
                        break;

                    case "client":
                        showBottomSheet(R.id.ll_bs_create_client);
                        break;

                    case "staff":
                        startActivity(new Intent(activity, ActStaff.class));
                        break;
                }

                // Runs for every tag, including one that matches no case, so any tap closes the
                // sheet.
                b.dismiss();
            }
        };

        // The content view was set above, so its parent container is available to
        // BottomSheetBehavior.
        BottomSheetBehavior
                .from((View) view.getParent())
                .setHideable(true);

        b.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // For sw600dp
                if (App.isTablet()) {
                    Window window = b.getWindow();

                    if (window != null)
                        window.setLayout(-2, -1);
                }

                // The grid is built on show, when the sheet's views are attached, and
                // postMainActions then waits one more layout pass for the width.
                postMainActions((GridLayout) view, onClickListener);

            }
        });

        // remove white
        b.getWindow()
                .findViewById(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent);

        // The background is cleared before showing, the same way as in showBottomSheet.
        b.show();
    }

    /**
     * Opening the panel reloads the list and cancels the posted notifications with ids 101, 102
     * and 103; closing it also stops the panel's spinner. Nothing happens before the view exists.
     */
    private void toggleNotifyPanel() {
        if (notifyContainer != null) {
            if (notifyContainer.getVisibility() == View.VISIBLE) {
                notifyRefresh.setRefreshing(false);
                notifyContainer.setVisibility(View.GONE);
            } else {
                notifyContainer.setVisibility(View.VISIBLE);

                // Every opening reloads from the server; there is no cache for the notification
                // list.
                loadNotifications();

                UtilsNotification.cancel(101);
                UtilsNotification.cancel(102);
                UtilsNotification.cancel(103);
            }
        }
    }

    /**
     * Needs an ActBase host, whose permissionChecker is replaced on each call. It requests the
     * camera permission with code 114 only when the device has a camera, and otherwise shows a
     * snackbar.
     */
    private void startBarcodeScan() {
        ActBase activity = this.getActivity() instanceof ActBase
                ? ((ActBase) getActivity()) : null;
        if (activity == null)
            return;

        if (!UtilsStatic.hasCamera()) {
            // отобразить уведомление о том, что нет камеры

            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, companyButton);
        } else {
            // The host keeps the checker, so the permission result delivered to the activity can
            // reach these callbacks.
            activity.permissionChecker = UtilsPermissionChecker.create(activity);

            activity.permissionChecker.setOnGranted(this::onBarcodeScanResult);
            activity.permissionChecker.setOnDenied(FrgMain::doNothing);

            activity.permissionChecker.request(
                    114,
                    new String[]{Manifest.permission.CAMERA});
        }
    }

    /**
     * Refreshes the saved profile, then uses the tariff and bill info derived from it to hide the
     * promo block and to show the billing banner, plus the paid-end dialog.
     */
    private void loadProfile() {
        // The banner is hidden first, so a bill state that no longer applies disappears even when
        // the request fails.
        if (billInfoLayout != null)
            billInfoLayout.setVisibility(View.GONE);

        UtilsLog.info("WWW", "getProfile -> ");
        UtilsHttpHelper.getProfile(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                UtilsLog.info("WWW", "getProfile jo -> " + jo_response);
                if (jo_response != null && jo_response.optBoolean("status", false)) {
                    try {
                        // A profile that cannot be read is only logged; the tariff and bill info
                        // below are still read from whatever UtilsStatic holds.
                        UtilsStatic.saveProfile(jo_response);
                    } catch (CantReadResponseException e) {
                        e.printStackTrace();
                    }

                    JSONObject promo = UtilsStatic.getTariff();
                    if (promo != null) {
                        // The promo block is hidden only when the tariff price is above zero; a
                        // free or missing tariff keeps it.
                        if (promo.optInt("price", 0) > 0 && promoBlock != null)
                            promoBlock.setVisibility(View.GONE); // hide promo block
                    }

                    JSONObject bilInfo = UtilsStatic.getBillInfo();

                    UtilsLog.info("WWW", "bilInfo is -> " + bilInfo);

                    // No bill info means no banner, which stays hidden from the start of this
                    // method.
                    if (bilInfo == null) return;

                    if (bilInfo.optBoolean("status", false)) {
                        UtilsLog.info("WWW", "bilInfo status true -> ");
                        String type = bilInfo.optString("type", "");

                        // Only "trial_end" and "paid_end" show the banner; any other type leaves
                        // it hidden. Both types also hide the promo block.
                        switch (type) {
                            case "trial_end":
                                int days = bilInfo.optInt("days", 0);
                                if (billInfoLayout != null) {
                                    billInfoLayout.setVisibility(View.VISIBLE);

                                    // A positive day count uses the formatted message with that
                                    // number; zero or a missing count uses the plain trial-end
                                    // text.
                                    if (days > 0) {
                                        billInfoText.setText(
                                                getString(R.string.fmt_msg_bill_info_trial_end,
                                                        String.valueOf(days)));
                                    } else
                                        billInfoText.setText(getString(R.string.lbl_msg_bill_info_trial_end));

                                    billInfoButton.setText(R.string.lbl_bill_info_select);
                                    // The type is stored in the button's tag, and onBillInfoAction
                                    // reads it back.
                                    billInfoButton.setTag(type);
                                }

                                if (promoBlock != null)
                                    promoBlock.setVisibility(View.GONE); // hide promo block

                                break;

                            case "paid_end":
                                if (billInfoLayout != null) {
                                    billInfoLayout.setVisibility(View.VISIBLE);
                                    billInfoText.setText(getString(R.string.fmt_msg_bill_info_paid_end));
                                    billInfoButton.setText(R.string.lbl_bill_info_paid);
                                    billInfoButton.setTag(type);

                                    Bundle args = new Bundle();
                                    args.putString("ARG.title", getString(R.string.title_dlg_warning));
                                    args.putString("ARG.message", getString(R.string.msg_dlg_paid_end));
                                    args.putString("ARG.button_ok", getString(R.string.lbl_bill_info_paid));
                                    args.putString("ARG.button_cancel", getString(R.string.btn_dlg_cancel));

                                    // The paid-end case also asks for a warning dialog through
                                    // dispatchDialogAction, with a pay button and a cancel button.
                                    dispatchDialogAction(R.id.dlg_paid_end, args);
                                }

                                if (promoBlock != null)
                                    promoBlock.setVisibility(View.GONE);
                                break;
                        }
                    }
                } else {
                    try {
                        int errorCode = 0;
                        if (jo_response != null)
                            errorCode = jo_response.optInt("error", 0);

                        // handleServerError may throw UserFiredException, which is turned into
                        // request 131 to the inherited listener.
                        LibErrors.handleServerError(errorCode, null);
                    } catch (UserFiredException e) {
                        if(listener != null) {
                            listener.onRequest(131, new Bundle());
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the same profile as loadProfile but uses it to rebuild the company object and the
     * button label; it runs for every user, not only owners.
     */
    private void loadCompany() {
        UtilsHttpHelper.getProfile(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                if (jo_response != null && jo_response.optBoolean("status", false)) {
                    try {
                        UtilsStatic.saveProfile(jo_response);
                    } catch (CantReadResponseException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject J_company = UtilsStatic.getCompany();

                        if (J_company != null) {
                            // The stored client id is written into the company JSON as "_id"
                            // before parsing, so the company object carries that id.
                            J_company.put("_id", App.getPrefString("client_id"));

                            company = CstObjCompany.fromJson(J_company);

                            // A successful company load also resets the notification counter to
                            // zero.
                            setBadgeCount(0);

                            // When parsing fails, an object with the client id and an empty name
                            // is used, so the button shows the default label and taps open the
                            // company screen.
                            if (company == null)
                                company = new CstObjCompany(App.getPrefString("client_id"), "");

                            String fullName = company.getName();
                            if (!TextUtils.isEmpty(fullName))
                                companyButton.setText(fullName);
                            else
                                companyButton.setText(R.string.lbl_my_company);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        int errorCode = 0;
                        if (jo_response != null)
                            errorCode = jo_response.optInt("error", 0);

                        LibErrors.handleServerError(errorCode, null);
                    } catch (UserFiredException e) {
                        if(listener != null) {
                            listener.onRequest(131, new Bundle());
                        }
                    }
                }
            }
        });
    }

    /**
     * Restarts every section: the pager summaries, company, alerts, the chart with an empty cache,
     * and planned orders. The pager moves to 0, then 5, then back to its position, so pages around
     * each spot are destroyed and instantiated again and rebound against the caches emptied just
     * before.
     */
    private void reloadAll() {
        if (reportAdapter != null) {
            reportAdapter.notifyDataSetChanged();

            int currentPosition = reportPager.getCurrentItem();

            reportPager.setCurrentItem(0, false);
            reportPager.setCurrentItem(5, false);
            reportPager.setCurrentItem(currentPosition, false);
        }

        loadCompany();
        loadAlerts();

        // The chart cache is cleared before loadChartData, so it cannot answer from old slots.
        reportCache.clear();
        loadChartData();

        loadOrders();

        // Stops the spinner after one second whatever the pending requests are doing; the chart
        // callback may stop it earlier.
        if (mainRefresh != null)
            mainRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainRefresh != null)
                        mainRefresh.setRefreshing(false);
                }
            }, 1000);
    }

    private void loadNotifications() {
        if (notifyRefresh != null)
            notifyRefresh.setRefreshing(true);

        // sync
        setBadgeCount(0);

        // The badge was reset to zero just above, before the request, so it reads zero even if the
        // request fails.
        UtilsHttpHelper.getNotifications(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);

                if (notifyRefresh != null)
                    notifyRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                if (notifyRefresh != null)
                    notifyRefresh.setRefreshing(false);

                // The old items are cleared on every successful callback, so a response without
                // "status" true leaves the list empty.
                notifyAdapter.clear();

                if (jo_response != null && jo_response.optBoolean("status", false)) {
                    JSONArray result = jo_response.optJSONArray("data");

                    ArrayList items = new ArrayList();

                    if (result != null) {
                        final int size = result.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = result.optJSONObject(i);
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }

                    notifyAdapter.addAll(items);
                }
            }
        });
    }

    /**
     * Public so the host can stop both spinners; onPause calls it as well.
     */
    public void stopRefreshing() {
        if (mainRefresh != null)
            mainRefresh.setRefreshing(false);
        if (notifyRefresh != null)
            notifyRefresh.setRefreshing(false);
    }

    /**
     * Assigned in onViewCreated; each use is null-checked, since the panel callbacks may run
     * before that.
     */
    private SwipeRefreshLayout notifyRefresh;

    /**
     * Shows the badge, then hides it again when the count is zero or less.
     */
    private void updateBadge() {
        if (notifyCountBadge != null) {
            int count = pendingCount.get();

            notifyCountBadge.setVisibility(View.VISIBLE);
            // Counts above 999 are shown as "1K", so the badge never holds more than four
            // characters.
            notifyCountBadge.setText(count > 999 ? "1K" : String.valueOf(count));
            if (count <= 0)
                notifyCountBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Requests up to 100 orders, from the start of today to 30 days after the end of today, both
     * in seconds, and replaces the order list only on success before rebuilding planList.
     */
    private void loadOrders() {
        Calendar nextMonthDate = Calendar.getInstance();
        nextMonthDate.setTimeInMillis(UtilsTimeProvider.todayEnd());
        // Example: if today ends on day 1 of a 31-day month, the window ends at the end of day 31
        // of that month.
        nextMonthDate.add(Calendar.DAY_OF_MONTH, 30);

        JSONObject jb = new JSONObject();

        try {
            jb.put("start", UtilsTimeProvider.todayStart() / 1000);
            jb.put("end", UtilsConverter.toSeconds(nextMonthDate.getTimeInMillis()));
            // "status" false and "sort" 1 are sent unchanged with every request.
            jb.put("status", false);
            jb.put("sort", 1);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        UtilsHttpHelper.getOrders(jb, 0, 100, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                if (jo_response != null && jo_response.optBoolean("status", false)) {

                    JSONArray data;
                    try {
                        data = jo_response.getJSONArray("data");
                        int count = data.length();
                        CstObjOrder entity;

                        // The list is cleared only once the data array has been read; a missing
                        // array throws first and keeps the old orders.
                        orders.clear();

                        for (int i = 0; i < count; i++) {
                            entity = CstObjOrder.fromJson(
                                    data.getJSONObject(i));
                            if (entity != null) {
                                orders.add(entity);
                            }
                        }

                        // A JSON error in the middle of the loop skips this call, so the list may
                        // hold some new orders without the view being rebuilt.
                        refreshPlanList();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    int errorCode = 0;
                    if (jo_response != null)
                        errorCode = jo_response.optInt("error", 0);

                    LibErrors.showErrorCode(errorCode, null);
                }
            }
        });
    }

    /**
     * Hides the attention button, then sends two alert checks (expired products and minimum
     * quantities) and a stock totals request. Either check with a positive "count" shows the
     * button, and neither check hides it again.
     */
    private void loadAlerts() {
        // hide attention button
        attentionButton.setVisibility(View.GONE);

        // checks expired products
        UtilsHttpHelper.getExpired(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                UtilsLog.debug(TAG, "getExpired Response: " + jo_response);
                if (jo_response != null && jo_response.optBoolean("status", false)) {
                    try {
                        JSONObject data = jo_response.getJSONObject("data");
                        // The button only ever becomes visible here, so one positive check is
                        // enough whatever the other returns.
                        if (data.getInt("count") > 0) {
                            attentionButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    int errorCode = 0;
                    if (jo_response != null)
                        errorCode = jo_response.optInt("error", 0);

                    LibErrors.showErrorCode(errorCode, null);
                }
            }
        });

        // checks min quantities
        UtilsHttpHelper.getMinQty(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                UtilsLog.debug(TAG, "getMinQty Response: " + jo_response);
                if (jo_response != null && jo_response.optBoolean("status", false)) {
                    try {
                        JSONObject data = jo_response.getJSONObject("data");
                        if (data.getInt("count") > 0) {
                            attentionButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    int errorCode = 0;
                    if (jo_response != null)
                        errorCode = jo_response.optInt("error", 0);

                    LibErrors.showErrorCode(errorCode, null);
                }
            }
        });

        // stock totals
        UtilsHttpHelper.getStock(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String errorMessage) {
                UtilsLog.error(TAG, errorMessage);
                LibErrors.showError(errorMessage, null);
            }

            @Override
            public void onSuccess(final JSONObject jo_response) {
                UtilsLog.debug(TAG, "getStock Response: " + jo_response);
                // The stock response is ignored once any of the three text views is missing.
                if (prodCountText != null &&
                        prodPriceText != null &&
                        prodCostText != null) {

                    if (jo_response != null && jo_response.optBoolean("status", false)) {
                        try {
                            JSONObject data = jo_response.getJSONObject("data");
                            double itemCount = 0;
                            double stockPrice = 0;
                            double stockCost = 0;

                            JSONObject o;

                            // Sums count, cost and price over every named entry of the data
                            // object. An entry missing one of these fields throws, and the loop
                            // stops without setting the texts.
                            for (int i = 0; data.names() != null && i < data.names().length(); i++) {
                                o = data.getJSONObject(data.names().getString(i));
                                itemCount += o.getDouble("count");
                                stockCost += o.getDouble("cost");
                                stockPrice += o.getDouble("price");
                            }

                            prodCountText.setText(UtilsConverter.formatNumber(itemCount, 3, getString(R.string.unit_pcs)));
                            prodPriceText.setText(UtilsConverter.formatDecimal(stockPrice, 2));
                            prodCostText.setText(UtilsConverter.formatDecimal(stockCost, 2));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        int errorCode = 0;
                        if (jo_response != null)
                            errorCode = jo_response.optInt("error", 0);

                        LibErrors.showErrorCode(errorCode, null);
                    }
                }
            }
        });
    }

    //////////////////
    // INNER CLASSES //
    /////////////////

    private class ReportAdapter extends PagerAdapter {
        /**
         * Server responses per page position for the summary and for the debit/credit block. A
         * filled cache binds at once without a request; notifyDataSetChanged empties both.
         */
        private SparseArray saleCache;
        private SparseArray debitCreditCache;
        private View[] pages;
        private Resources resources;
        /**
         * Row 0 holds start and row 1 end times in milliseconds, indexed by page position, as
         * built in buildReportPager.
         */
        private long[][] periodBounds;

        ReportAdapter(View[] pages, long[][] periodBounds) {
            this.pages = pages;
            this.periodBounds = periodBounds;

            saleCache = new SparseArray(pages.length);
            debitCreditCache = new SparseArray(pages.length);
            resources = App.getRes();
        }

        /**
         * Resets every field to a dash, then sums revenue, profit, sale counts and return sales
         * across all items of "data". When the content or its data array is missing, the dashes
         * stay.
         */
        private void bindSummary(View page, JSONObject content) {
            TextView saleCount = (TextView) page.findViewById(R.id.tv_saleCount);
            TextView returnSaleCount = (TextView) page.findViewById(R.id.tv_returnCount);
            TextView revenue = (TextView) page.findViewById(R.id.tv_revenue);
            TextView sales = (TextView) page.findViewById(R.id.tv_returnSum);
            TextView profit = (TextView) page.findViewById(R.id.tv_profit);

            saleCount.setText(R.string.smb_em_dash);
            returnSaleCount.setText(R.string.smb_em_dash);
            revenue.setText(R.string.smb_em_dash);
            sales.setText(R.string.smb_em_dash);
            profit.setText(R.string.smb_em_dash);

            if (content == null) return;

            JSONArray data = content.optJSONArray("data");
            if (data == null) return;

            final int size = data.length();

            int saleCountValue = 0;
            int returnSaleCountValue = 0;
            double revenueValue = 0;
            double salesValue = 0;
            double profitValue = 0;

            for (int i = 0; i < size; i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) continue;

                revenueValue += item.optDouble("revenue", 0);
                profitValue += item.optDouble("profit", 0);

                JSONObject sale = item.optJSONObject("sales");
                if (sale != null) {
                    saleCountValue += sale.optInt("count", 0);
                }

                // The return sum goes into the tv_returnSum view, which this method stores in the
                // variable named sales.
                JSONObject returnSale = item.optJSONObject("return_sales");
                if (returnSale != null) {
                    returnSaleCountValue += returnSale.optInt("count", 0);
                    salesValue += returnSale.optDouble("sum", 0);
                }
            }


            // set a values
            saleCount.setText(UtilsConverter.formatNumber(saleCountValue, 0, ""));
            returnSaleCount.setText(UtilsConverter.formatNumber(returnSaleCountValue, 0, ""));
            revenue.setText(UtilsConverter.formatMoney(revenueValue));
            sales.setText(UtilsConverter.formatMoney(salesValue));
            profit.setText(UtilsConverter.formatMoney(profitValue));
        }

        /**
         * Sums "total" for debit and credit orders, with the type taken from each item's "_id".
         * Other types are logged, and both bars animate against the combined sum.
         */
        private void bindDebitCredit(View page, JSONObject content) {
            ProgressBar debitIndex = (ProgressBar) page.findViewById(R.id.pb_debit);
            ProgressBar creditIndex = (ProgressBar) page.findViewById(R.id.pb_credit);
            TextView debitSum = (TextView) page.findViewById(R.id.tv_debit);
            TextView creditSum = (TextView) page.findViewById(R.id.tv_credit);

            debitSum.setText(R.string.smb_em_dash);
            creditSum.setText(R.string.smb_em_dash);

            if (content == null) return;

            JSONArray data = content.optJSONArray("data");
            if (data == null) return;

            final int size = data.length();

            double debitSumValue = 0;
            double creditSumValue = 0;

            for (int i = 0; i < size; i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) continue;

                TypeOrder type = new TypeOrder(item.optString("_id", ""));

                switch (type.getValue()) {
                    case DEBIT:
                        debitSumValue += item.optDouble("total", 0);
                        break;
                    case CREDIT:
                        creditSumValue += item.optDouble("total", 0);
                        break;
                    default:
                        UtilsLog.error(TAG, "default: " + type.toString());
                }
            }

            // Both totals are rounded before the bar maximum is derived. Example: debit 150.4 and
            // credit 49.6 give a maximum of 200, and each bar animates to its own value.
            debitSumValue = UtilsConverter.roundMoney(debitSumValue);
            creditSumValue = UtilsConverter.roundMoney(creditSumValue);
            double indexSum = debitSumValue + creditSumValue;

            debitIndex.setMax((int) Math.round(indexSum));
            creditIndex.setMax((int) Math.round(indexSum));

            // Each animation runs for 1000 ms and writes the value with 2 decimals into its text
            // view while the bar moves.
            debitIndex.startAnimation(new ProgressBarValueAnimation(debitIndex, debitSum, 2, debitSumValue, 1000L));
            creditIndex.startAnimation(new ProgressBarValueAnimation(creditIndex, creditSum, 2, creditSumValue, 1000L));
        }

        /**
         * Binds both blocks of a page, each either from its cache or by requesting the page's
         * period in seconds. The responses bind into the same page view and are cached only when
         * "status" is true.
         */
        private void bindPage(View view, int position) {
            //region --- LOAD SALES ---

            JSONObject jo = (JSONObject) saleCache.get(position);
            if (jo != null) {
                bindSummary(view, jo);
            } else {
                JSONObject jb = new JSONObject();

                try {
                    jb.put("start", periodBounds[0][position] / 1000);
                    jb.put("end", periodBounds[1][position] / 1000);
                    jb.put("group", "month");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The summary request always groups by month, whatever the length of the page
                // period.
                UtilsHttpHelper.getSalesReport(TAG, jb, 0, 12, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String errorMessage) {
                        UtilsLog.error(TAG, errorMessage);
                        LibErrors.showError(errorMessage, null);
                    }

                    @Override
                    public void onSuccess(final JSONObject jo_response) {
                        UtilsLog.debug(TAG, "Response: " + jo_response);
                        if (jo_response != null && jo_response.optBoolean("status", false)) {
                            saleCache.put(position, jo_response);
                            bindSummary(view, jo_response);
                        } else {
                            int errorCode = 0;
                            if (jo_response != null)
                                errorCode = jo_response.optInt("error", 0);

                            LibErrors.showErrorCode(errorCode, null);
                        }
                    }
                });
            }

            //endregion ------- LOAD SALES ----------

            //region --- LOAD DEBIT/CREDIT ---

            jo = (JSONObject) debitCreditCache.get(position);
            if (jo != null) {
                bindDebitCredit(view, jo);
            } else {
                // Boxed copies of the bounds in seconds, passed to the orders total request.
                Long dateStartLong = periodBounds[0][position] / 1000;
                Long dateStopLong = periodBounds[1][position] / 1000;

                UtilsHttpHelper.getOrdersTotal(TAG, dateStartLong, dateStopLong, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String errorMessage) {
                        UtilsLog.error(TAG, errorMessage);
                        LibErrors.showError(errorMessage, null);
                    }

                    @Override
                    public void onSuccess(final JSONObject jo_response) {
                        if (jo_response != null && jo_response.optBoolean("status", false)) {
                            debitCreditCache.put(position, jo_response);
                            bindDebitCredit(view, jo_response);
                        } else {
                            int errorCode = 0;
                            if (jo_response != null)
                                errorCode = jo_response.optInt("error", 0);

                            LibErrors.showErrorCode(errorCode, null);
                        }
                    }
                });
            }

            //endregion ------- LOAD DEBIT/CREDIT ----------
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        /**
         * Pages are built once in buildReportPager and reused here instead of being inflated
         * again. Every instantiation rebinds the page, which uses the caches when they are filled.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages[position];

            bindPage(view, position);

            // Added at index 0; the pager places pages by their position and not by child order.
            container.addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Clearing both caches before the super call makes the next instantiation of each page
         * request its data again.
         */
        @Override
        public void notifyDataSetChanged() {
            saleCache.clear();
            debitCreditCache.clear();

            super.notifyDataSetChanged();
        }
    }

    /**
     * Renders notification JSON objects from the server into rows with an icon by HTTP method, a
     * date, a "who did what" line and an info line.
     */
    private static class NotifyAdapter extends ArrayAdapter<JSONObject> {

        private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        private DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * One calendar and formatter set is shared by every row; they are used only inside getView
         * on the UI thread.
         */
        private Calendar calendar = Calendar.getInstance();

        NotifyAdapter(Context context, List<JSONObject> list) {
            super(context, android.R.layout.simple_list_item_1, list);
        }

        /**
         * Reuses rows through a ViewHolder stored in the view tag, clears all fields first, then
         * binds each part from the JSON item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cst_list_item_notification, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Clearing first matters because a reused row would otherwise keep the icon of an
            // earlier item whose method matches none of the three cases.
            holder.resetViews();

            JSONObject jo = getItem(position);

            String resource;
            String method;
            JSONObject data;
            String user;
            long epochDate;

            if (jo != null) {
                UtilsLog.info("NOTIF", "item [" + position + "] >> " + jo);
                resource = jo.optString("resource", "");
                method = jo.optString("method", "");
                data = jo.optJSONObject("data");
                // A missing "_user" yields the empty string, which finds no staff entry, so the
                // name line is left blank.
                user = jo.optString("_user");
                epochDate = jo.optLong("date", 0);

                UtilsLog.info("NOTIF", "resource [" + resource + "]");
                bindIcon(holder, method);
                bindDate(holder, epochDate);
                bindAction(holder, method, resource, user);
                bindInfo(holder, resource, data);
            }

            return convertView;
        }

        private void bindIcon(ViewHolder holder, String method) {
            if (holder != null && holder.iconView != null) {
                switch (method) {
                    case "PUT":
                        holder.iconView.setImageResource(R.drawable.notify_update);
                        break;
                    case "DELETE":
                        holder.iconView.setImageResource(R.drawable.notify_delete);
                        break;
                    case "POST":
                        holder.iconView.setImageResource(R.drawable.notify_add);
                        break;
                }
            }
        }

        /**
         * The date is in seconds and is multiplied by 1000. Example: 86400 is shown as 2 January
         * in the default time zone, followed by the short time.
         */
        private void bindDate(ViewHolder holder, long epochDateSec) {
            if (holder != null && holder.dateView != null) {
                calendar.setTimeInMillis(epochDateSec  * 1000);
                Date date = calendar.getTime();
                holder.dateView.setText(
                        dateFormatter.format(date) + " - " + timeFormatter.format(date));
            }
        }

        /**
         * Builds "staff name", a line break, then "method resource:", with the method and resource
         * translated to string resources; unknown values become empty strings.
         */
        private void bindAction(ViewHolder holder, String method, String resource, String user) {
            if (holder != null && holder.actionView != null) {
                String result = "";

                CstObjStaff staff = (CstObjStaff) UtilsNetwork.getStaff().get(user);

                // The labeled blocks only scope the local name variables; nothing breaks out of
                // them.
                method:
                {
                    String methodName = "";

                    switch (method) {
                        case "PUT":
                            methodName = App.getRes().getString(R.string.notif_method_put);
                            break;

                        case "POST":
                            methodName = App.getRes().getString(R.string.notif_method_post);
                            break;

                        case "DELETE":
                            methodName = App.getRes().getString(R.string.notif_method_delete);
                            break;
                    }

                    method = methodName;
                }

                resource:
                {
                    String resourceName = "";

                    switch (resource) {
                        case "accounts":
                            resourceName = App.getRes().getString(R.string.notif_res_accounts);
                            break;

                        case "stores":
                            resourceName = App.getRes().getString(R.string.notif_res_stores);
                            break;

                        case "movements":
                        case "sales":
                        case "purchases":
                        case "return_sales":
                        case "return_purchases":
                        case "changes":
                            resourceName = App.getRes().getString(R.string.notif_res_doc);
                            break;

                        case "register":
                            resourceName = App.getRes().getString(R.string.notif_res_register);
                            break;

                        case "clients":
                            resourceName = App.getRes().getString(R.string.notif_res_client);
                            break;

                        case "suppliers":
                            resourceName = App.getRes().getString(R.string.notif_res_supplier);
                            break;

                        case "catalog":
                            resourceName = App.getRes().getString(R.string.notif_res_catalog);
                            break;
                    }

                    resource = resourceName;
                }

                result = new StringBuilder()
                        .append(staff != null ? staff.getName() : "").append("\n")
                        .append(method).append(" ").append(resource).append(":").toString();

                holder.actionView.setText(result);
            }
        }

        /**
         * For catalog, suppliers, stores and clients it shows the item name or, when that is
         * empty, a summary of counts. Document resources show a number, sum and currency line;
         * anything else shows the name.
         */
        private void bindInfo(ViewHolder holder, String resource, JSONObject data) {
            if (holder != null && holder.infoView != null) {
                String result = "";

                switch (resource) {
                    // info in "name"
                    case "catalog":
                    case "suppliers":
                    case "stores":
                    case "clients":
                        result = data != null ? data.optString("name", "") : "";

                        // Only positive counts are listed. Example: created 2 and deleted 1 give
                        // the created label followed by " 2. ", then the deleted label followed by
                        // " 1. ".
                        if (TextUtils.isEmpty(result) && data != null) {
                            final int created = data.optInt("created", 0);
                            final int updated = data.optInt("updated", 0);
                            final int deleted = data.optInt("deleted", 0);

                            StringBuilder builder = new StringBuilder();

                            if (created > 0) {
                                builder.append(App.getRes().getString(R.string.notif_method_created));
                                builder.append(" " + created + ". ");
                            }

                            if (updated > 0) {
                                builder.append(App.getRes().getString(R.string.notif_method_updated));
                                builder.append(" " + updated + ". ");
                            }

                            if (deleted > 0) {
                                builder.append(App.getRes().getString(R.string.notif_method_deleted));
                                builder.append(" " + deleted + ". ");
                            }

                            result = builder.toString();
                        }
                        break;

                    // compose info
                    case "movements":
                        result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_movements), data);
                        break;

                    case "sales":
                        result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_sales), data);
                        break;

                    case "purchases":
                        result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_purchases), data);
                        break;

                    case "return_sales":
                        result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_return_sales), data);
                        break;

                    case "return_purchases":
                        result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_return_purchases), data);
                        break;

                    // Changes are labelled by their sub-type: inventory, out, in, or the generic
                    // change label for any other value or for missing data.
                    case "changes":
                        switch (data != null ? data.optString("sub_type", "") : "") {
                            case "inventory":
                                result = buildInfoSuffix(App.getRes().getString(R.string.lbl_inventory2), data);
                                break;

                            case "out":
                                result = buildInfoSuffix(App.getRes().getString(R.string.lbl_out_change), data);
                                break;

                            case "in":
                                result = buildInfoSuffix(App.getRes().getString(R.string.lbl_in_change), data);
                                break;

                            default:
                                result = buildInfoSuffix(App.getRes().getString(R.string.notif_info_changes), data);
                        }
                        break;

                    default:
                        if (data != null)
                            result = data.optString("name", "");
                        break;
                }

                holder.infoView.setText(result);
            }
        }

        /**
         * Builds "label #number sum-label sum currency" from the data fields, each missing field
         * becoming empty; with null data only the label is returned.
         */
        private String buildInfoSuffix(String resource, JSONObject data) {
            if (data != null) {
                return new StringBuilder(resource)
                        .append(" #").append(data.optString("number", ""))
                        .append(" ").append(App.getRes().getString(R.string.notif_info_sum)).append(" ").append(data.optString("sum", ""))
                        .append(" ").append(data.optString("currency", "")).toString();
            }

            return resource;
        }

        /**
         * Holds the four row views so getView does not look them up again on every bind.
         */
        private static class ViewHolder {
            private ImageView iconView;
            private TextView actionView;
            private TextView infoView;
            private TextView dateView;

            public ViewHolder(View convertView) {
                iconView = (ImageView) convertView.findViewById(R.id.iv_img);
                actionView = (TextView) convertView.findViewById(R.id.tv_action);
                infoView = (TextView) convertView.findViewById(R.id.tv_info);
                dateView = (TextView) convertView.findViewById(R.id.tv_date);
            }

            public void resetViews() {
                iconView.setImageBitmap(null);
                actionView.setText(null);
                infoView.setText(null);
                dateView.setText(null);
            }
        }
    }

    /**
     * Expandable adapter for the plan list: groups use the default mapping of "ARG.name" to the
     * title, and children are drawn by getChildView from the order stored under "ARG.data".
     */
    private static class OrderAdapter extends SimpleExpandableListAdapter {
        private LayoutInflater inflater;

        OrderAdapter(Context context,
                     List<? extends Map<String, ?>> groupData,
                     String[] groupFrom,
                     int[] groupTo,
                     List<? extends List<? extends Map<String, ?>>> childData,
                     String[] childFrom,
                     int[] childTo) {
            super(context,
                    groupData,
                    R.layout.cst_elem_parentlist_planned_abc, groupFrom, groupTo,
                    childData,
                    R.layout.cst_elem_main_plan, childFrom, childTo);

            // The inflater is taken from the given context, which may be the application context
            // when the fragment is detached.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns null for positions out of range or for an empty child, and so protects the click
         * handler in onViewCreated.
         */
        @Override
        public CstObjOrder getChild(int groupPosition, int childPosition) {
            if (groupPosition < getGroupCount()
                    && childPosition < getChildrenCount(groupPosition)) {
                Object o = super.getChild(groupPosition, childPosition);

                // The child maps built in refreshPlanList are LinkedHashMap instances, which this
                // HashMap cast accepts.
                if (o != null)
                    return (CstObjOrder) ((HashMap) o).get("ARG.data");
            }

            return null;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            CstObjOrder entity = this.getChild(groupPosition, childPosition);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cst_elem_main_plan, parent, false);
            }

            ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
            TextView cntrTV = (TextView) convertView.findViewById(R.id.tv_cntr);
            TextView sumTV = (TextView) convertView.findViewById(R.id.tv_sum);

            // Debit and credit orders get their cash icons; every other type shows no icon.
            switch (entity.getType().getValue()) {
                case DEBIT:
                    iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_in_order));
                    break;
                case CREDIT:
                    iconView.setImageDrawable(UtilsStatic.getDrawable(R.drawable.choose_icon_cash_out_order));
                    break;
                default:
                    iconView.setImageBitmap(null);
                    break;
            }

            // The row shows "name #number", the contractor's name and the sum with 2 decimals.
            nameView.setText(entity.getName() + " #" + entity.getNumber());
            cntrTV.setText(entity.getContractor().getName());
            sumTV.setText(UtilsConverter.formatDecimal(entity.getSum().doubleValue(), 2));

            return convertView;
        }
    }
}
