/*
 * Shows the product catalog as a list with folder-style group navigation, search, filters, sort
 * tabs and multi-selection, and runs bulk edits on the selected products. reloadProducts fills
 * productMap from UtilsNetwork. refreshList then filters that map by the current group, the search
 * words and the filters into the products list the adapter shows, and restores the single
 * selection. A long press starts multi-select into selectedIds. Bottom sheets, dialogs and
 * activities started for a result then collect a value, and each setter-style method turns the
 * flattened selection into one JSON array that sendGroupAction posts and tracks with
 * notifications. When a document is passed in, the same list picks products for it, including
 * weighed PLU barcodes from scans.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBarcodeAddProduct;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActCategory;
import com.mellelor.activity.ActEditPrice;
import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActGetPricelist;
import com.mellelor.activity.ActHmsBCAddProduct;
import com.mellelor.activity.ActListGroup;
import com.mellelor.activity.ActProduct;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActSelectCountry;
import com.mellelor.activity.ActWebPromo;
import com.mellelor.activity.ActWork;
import com.mellelor.adapters.AdapterProductListSwipe;
import com.mellelor.adapters.AdapterProductListSwipeAdd;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDCategories;
import com.mellelor.cstobj.CstObjFilterDExp;
import com.mellelor.cstobj.CstObjFilterDPrice;
import com.mellelor.cstobj.CstObjFilterDProductType;
import com.mellelor.cstobj.CstObjFilterDStores;
import com.mellelor.cstobj.CstObjFilterDZeroBalance;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjFilterValidator;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjTabSort;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.dialogs.BSInnerMarkingType;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrGroupAction;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemCountListener;
import com.mellelor.interfaces.IntrOnRecyclerItemLongClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemSwipeListener;
import com.mellelor.interfaces.IntrQtyByProduct;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.mellelor.utils.WeakHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see FrgDialogListener
 */
public class FrgListProduct extends FrgDialogListener
implements IntrFilters, SearchView.OnQueryTextListener, SearchView.OnCloseListener, IntrOnRecyclerItemClickListener, IntrOnRecyclerItemLongClickListener, IntrGroupAction, IntrOnRecyclerItemSwipeListener, IntrOnRecyclerItemCountListener, Handler.Callback {
	/**
	 * Used as the log tag and as the tag handed to UtilsHttpHelper.cancelRequests when a pricelist
	 * download is cancelled.
	 */
	public static final String TAG = "FrgListProduct";
	protected SearchView searchView;
	/**
	 * Its getName() is compared with product ids everywhere in this class, and it is saved and
	 * restored under ARG.select.
	 */
	protected TypeSelect selection = null; //Выделенный элемент

	private View filterLayout;
	private View emptyView;
	private TextView emptyText;
	private ImageView emptyImage;
	private TextView countText;
	private ImageView filterButton;
	private ImageButton infoButton;
	SwitchCompat learnSwitch;
	private ImageButton syncButton;
	private ImageButton allButton;
	private ImageView displayModeButton;
	private AppBarLayout appBar;
	AdapterProductListSwipe adapter;
	RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private SwipeRefreshLayout refreshLayout;
	private CstObjTabSort tabSort;
	private TabLayout sortTabs;
	/**
	 * reloadProducts calls collectSetMembers on it and skips every id in its set members. A
	 * non-null value also relabels the back button.
	 */
	private CstObjProduct selectedProduct; //Товар, комплектующие которого не показываются в списке
	/**
	 * Rows currently shown. refreshList clears and refills this same list object, which is the one
	 * given to the adapter constructor.
	 */
	private ArrayList products;
	/**
	 * Product id to product for everything reloadProducts accepted: only kinds in visibleTypes,
	 * minus the members of selectedProduct's set. collectGroupChildren walks only this map, so
	 * products of hidden kinds are never collected into a bulk action.
	 */
	private HashMap productMap;
	/**
	 * Null outside multi-select unless a container came in through ARG.contain.
	 * setSelectionMode(true) sets it back to null and onItemLongClick creates it on demand. The
	 * adapter is given this same set through setSelectedIds.
	 */
	HashSet selectedIds; //Ид выделенных в группу элементов
	/**
	 * List of CstObjFilterParent objects. refreshList wraps it in a CstObjFilterValidator, and the
	 * filter button passes each one on, keyed by its type.
	 */
	private ArrayList filters;
	private HashSet visibleTypes; //Для каких типов товаров показываем
	/**
	 * Non-null when picking products for a document. It enables the add-all button, drops the
	 * stores filter, gives the sort tabs a document type, supplies per-document stock and price,
	 * and is required before a PLU scan is added.
	 */
	private CstObjDoc document;
	/**
	 * Latest query text. The delayed search in handleMessage runs only when the queued text still
	 * equals this field.
	 */
	private String searchQuery = "";
	/**
	 * Chooses the adapter in onViewCreated: the ADD key builds AdapterProductListSwipeAdd and any
	 * other value builds the plain swipe adapter. The info button is shown only for the default
	 * key.
	 */
	private String adapterKey;
	private LinkedHashMap settingsMap;
	/**
	 * Id of the group being browsed. Both "0" and the empty string are treated as the root
	 * wherever the path is built or shown.
	 */
	private String groupId = "0";
	/**
	 * Delivers the delayed search messages to handleMessage, since this fragment is passed to it
	 * and implements Handler.Callback.
	 */
	private WeakHandler uiHandler;
	private HorizontalScrollView pathScroll;
	/**
	 * Each child of pathLayout is one crumb whose tag holds a group id. Child 0 is the root crumb
	 * and the last child is the group being shown.
	 */
	private LinearLayout pathLayout;
	private Drawable arrowIcon;
	/**
	 * Cleared while multi-select is active, so refreshList keeps the path hidden until
	 * setSelectionMode(true) restores it.
	 */
	private boolean pathVisible = true; //Показывать ли путь?
	/**
	 * Holds the last thread started when request code 118 returns RESULT_OK.
	 */
	private Thread refreshThread = null;

	/**
	 * Guards onSyncClick against repeated taps. reloadProducts resets it at its end.
	 */
	private Boolean loading = Boolean.FALSE;
	/**
	 * True shows one group level with its subgroups. False shows a flat list of all non-group
	 * products. A non-empty search switches it off.
	 */
	private boolean groupMode = true;
	/**
	 * Both flags are read only from the bundle in onCreate and are fixed for the life of the view.
	 */
	private boolean hideFab = false;
	private boolean hideBack = true;
	/**
	 * Листенер на выбор даты окончания действия товара
	 */
	public DatePickerDialog.OnDateSetListener dateListener = (dialog, year, month, day) -> onExpirationDatePicked(dialog, year, month, day);

	/**
	 * Fragments need a public no-argument constructor for re-creation. Arguments are passed
	 * through the newInstance factories instead.
	 */
	public FrgListProduct() {
	}

	/**
	 * A null bundle becomes an empty one, so getArguments is never null for instances made here.
	 */
	public static FrgListProduct newInstance(Bundle bundle) {
		FrgListProduct frgList = new FrgListProduct();
		if (bundle == null) bundle = new Bundle();
		frgList.setArguments(bundle);
		return frgList;
	}

	/** The filters that the list starts with, all off; the stores' one only outside a document. */
	public static ArrayList defaultFilters(boolean withStores) {
		ArrayList filters = new ArrayList();
		filters.add(new CstObjFilterDProductType());
		filters.add(new CstObjFilterDCategories());
		if (withStores) //При добавлении в документы - не добавляем фильтр со списком кладовых
			filters.add(new CstObjFilterDStores());
		filters.add(new CstObjFilterDPrice());
		filters.add(new CstObjFilterDZeroBalance());
		filters.add(new CstObjFilterDExp());
		return filters;
	}

	/**
	 * Filters are stored only when the list is non-empty. Otherwise onViewCreated builds its
	 * default filter set.
	 */
	public static FrgListProduct newInstanceWithFilters(ArrayList filters) {
		Bundle bundle = new Bundle();
		if (filters != null) {
			if (!filters.isEmpty()) {
				bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
			}
		}
		return newInstance(bundle);
	}

	/**
	 * @param idSet Контейнер, в который добавляем в группу элементы
	 * @return Фрагмент
	 */
	public static FrgListProduct newInstanceWithContain(HashSet idSet) {
		// The set goes under ARG.contain, which onViewCreated reads into selectedIds and gives to
		// the adapter as its selected-id container.
		FrgListProduct frgList = new FrgListProduct();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARG.contain", idSet);
		frgList.setArguments(bundle);
		return frgList;
	}

	/**
	 * Для подбора товаров в документе
	 * @param idSet Контейнер, в который добавляем в группу элементы
	 * @return Фрагмент
	 */
	public static FrgListProduct newInstanceForDocument(HashSet idSet, HashSet types, CstObjDoc document) {
		// Also passes the visible product kinds and the document. With a document present, the
		// default filters leave out the stores filter and the add-all button appears.
		FrgListProduct frgList = new FrgListProduct();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ARG.contain", idSet);
		bundle.putSerializable("ARG.visible_types", types);
		bundle.putSerializable("ARG.document", document);
		frgList.setArguments(bundle);
		return frgList;
	}

	/**
	 * Reads the saved state when present and the arguments otherwise, never both, so any key
	 * needed after recreation must also be written in onSaveInstanceState. Then it registers one
	 * receiver for two actions and creates the handler used for the delayed search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		settingsMap = UtilsStatic.getVatRatesMap();
		// Default used when neither bundle exists.
		adapterKey = "com.mellelor.fragment.FrgListProduct.ADAPTER_DEFAULT";

		Bundle arguments = savedInstanceState;
		if (arguments == null) arguments = getArguments();
		if (arguments != null) {
			searchQuery = arguments.getString("ARG.search_query", "");
			hideFab = arguments.getBoolean("ARG.hide_fab", false);
			hideBack = arguments.getBoolean("ARG.hide_back", true);
			groupMode = arguments.getBoolean("ARG.group_mode", true);
			//Ключ адаптера
			adapterKey = arguments.getString("com.mellelor.fragment.FrgListProduct.KEY_ADAPTER", "com.mellelor.fragment.FrgListProduct.ADAPTER_DEFAULT");
		}
		//Если возможно - инициализация actionBar
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.mi_product);
		}
		//Динамический прием широковещательного сообщения
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only key_type 5 is handled. key_status, key_action and key_object decide what
				// happens to productMap.
				int typeId = intent.getIntExtra("key_type", 0);
				int status = intent.getIntExtra("key_status", 0);
				int action = intent.getIntExtra("key_action", 0);
				switch (typeId) {
					case 5:
						// A broadcast on the com.mellelor.utils action reloads everything and
						// reads no other extras. On the jobs action, the product in key_object is
						// applied.
						if (intent.getAction().equals("com.mellelor.utils")) {
							reloadProducts(false);
						} else {
							CstObjProduct object = null;
							// A missing extra or one that is not a product leaves object null, and
							// the broadcast is ignored.
							try {
								object = (CstObjProduct) intent.getSerializableExtra("key_object");
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (object == null) break;
							// Only status 2 is acted on. Actions 2, 1, 4 and 3 each change
							// productMap in their own way, and any other action value does
							// nothing.
							if (status == 2) {
								if (action == 2) {
									// Stores the product, then jumps to its group and rebuilds the
									// crumb trail from the root down to that group.
									productMap.put(object.getId(), object);
									//Переходим в группу товара и строим путь до нее
									if (null != pathLayout) {
										pathLayout.removeAllViews();
									}
									groupId = object.getIdGroup();
									if (!groupId.isEmpty() && !groupId.equals("0")) {
										// Walks parent links upward through
										// UtilsNetwork.getProducts(), inserting each parent at the
										// front. Example: a product in G3, G3's parent is G2, G2's
										// parent is "0". The list becomes [G2], then ["0", G2],
										// and the loop stops at the root. The crumbs are added in
										// that order and reloadPath appends G3. An unknown group
										// throws in requireNonNull; that is caught and ends the
										// walk with an empty-id crumb.
										ArrayList<String> groupHierarchy = new ArrayList<>();
										String currentGroupId = groupId;
										while (true) {
											try {
												CstObjProduct group = (CstObjProduct) UtilsNetwork.getProducts().get(currentGroupId);
												Objects.requireNonNull(group);
												currentGroupId = group.getIdGroup();
											} catch (NullPointerException npe) {
												currentGroupId = "";
											}
											groupHierarchy.add(0, currentGroupId);
											if (currentGroupId.isEmpty() || currentGroupId.equals("0"))
												break;
										}
										for (String id : groupHierarchy) {
											addPathItem(id);
										}
									}
									reloadPath();
									refreshList();
									adapter.notifyDataSetChanged();
									UtilsNetwork.getProductsLogged(true);
								} else if (action == 1) {
									// Adds or replaces the product and refreshes in place without
									// moving to its group.
									productMap.put(object.getId(), object);
									refreshList();
									UtilsNetwork.getProductsLogged(true);
								} else if (action == 4) {
									// Action 4 reloads the whole map from UtilsNetwork.
									reloadProducts(true);
								} else if (action == 3) {
									// Removes the product. The list is rebuilt now only when no
									// swipe menu is open; otherwise the removal shows at the next
									// refresh.
									productMap.remove(object.getId());
									UtilsNetwork.getProductsLogged(true);
									if (!adapter.isMenuOpen())
										refreshList();
								}
							}
						}
				}
			}
		};
		// Both filters feed the same receiver. From API 26, where the flags overload of
		// registerReceiver exists, it is registered with RECEIVER_NOT_EXPORTED.
		IntentFilter filterWork = new IntentFilter("com.mellelor.jobs");
		IntentFilter filterMain = new IntentFilter("com.mellelor.utils");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getContext().registerReceiver(receiver, filterWork, Context.RECEIVER_NOT_EXPORTED);
			getContext().registerReceiver(receiver, filterMain, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(receiver, filterWork);
			getContext().registerReceiver(receiver, filterMain);
		}
		//Обработчик отложенных сообщений в UI потоке
		uiHandler = new WeakHandler(this);
		UtilsLog.logVerbose(TAG, "Start");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_list_product, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu and its search view are rebuilt on each inflation, so the listeners are
		// attached again and a kept query is put back without being submitted.
		inflater.inflate(R.menu.m_list_search_scan, menu);
		MenuItem searchItem = menu.findItem(R.id.ac_search);
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				//Восстанавливаем сохраненную строку поиска
				if (!TextUtils.isEmpty(searchQuery))
					this.setSearchQuery(searchQuery, false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds the screen in a fixed order: restore state, default filters and kinds, toolbar
	 * buttons, path bar, sort tabs, adapter, selection, then the first load. reloadProducts and
	 * refreshList use adapter, tabSort, countText and recyclerView, so the first load must stay
	 * last.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// As in onCreate, saved state takes precedence over the arguments.
		Bundle arguments = savedInstanceState;
		if (arguments == null) arguments = getArguments();
		if (arguments != null) {
			selection = (TypeSelect) arguments.getSerializable("ARG.select"); //Выделенный элемент
			selectedIds = (HashSet) arguments.getSerializable("ARG.contain");
			filters = (ArrayList) arguments.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
			visibleTypes = (HashSet) arguments.getSerializable("ARG.visible_types");
			document = (CstObjDoc) arguments.getSerializable("ARG.document");
			selectedProduct = (CstObjProduct) arguments.getSerializable("ARG.product");
		}
		//Если фильтры не установлены, выставить фильтры по умолчанию
		if (null == filters) {
			filters = defaultFilters(document == null);
		}
		//Если типы для показа не заданы, задаем по умолчанию
		if (null == visibleTypes) {
			visibleTypes = new HashSet();
			visibleTypes.add(Enums.Products.GROUP);
			visibleTypes.add(Enums.Products.INVENTORY);
			visibleTypes.add(Enums.Products.SERVICE);
			visibleTypes.add(Enums.Products.SET);
		}
		appBar = (AppBarLayout) view.findViewById(R.id.appbarLayout);
		// Shown only when the caller did not hide it and the catalog=>create permission is
		// allowed.
		if (!hideFab && UtilsStatic.isMenuAllowed("catalog=>create")) {
			view.findViewById(R.id.fab).setOnClickListener(clickedView -> onFabClick(clickedView));
		} else {
			view.findViewById(R.id.fab).setVisibility(View.GONE);
		}
		// hideBack defaults to true, so the back row appears only when a caller passes
		// ARG.hide_back false. A product being edited changes its label.
		if (hideBack) {
			view.findViewById(R.id.back).setVisibility(View.GONE);
		} else {
			if (selectedProduct != null) {
				TextView textView = view.findViewById(R.id.tv_back);
				textView.setText(R.string.btn_back_to_detail);
			}
			view.findViewById(R.id.back).setOnClickListener(clickedView -> onBackClick(clickedView));
		}
		filterLayout = view.findViewById(R.id.ll_filter);
		countText = view.findViewById(R.id.tv_count);
		// Выставляем начальные значения
		countText.setText(App.getAppResources().getString(R.string.fmt_list_item_count, "0"));
		infoButton = view.findViewById(R.id.btn_info);
		// Visible only to the owner and only with the default adapter key.
		infoButton.setVisibility(UtilsStatic.isOwner() && adapterKey.equalsIgnoreCase("com.mellelor.fragment.FrgListProduct.ADAPTER_DEFAULT")
				? View.VISIBLE
				: View.GONE
		);
		infoButton.setOnClickListener(clickedView -> onInfoClick(clickedView));
		syncButton = view.findViewById(R.id.btn_sync);
		syncButton.setVisibility(View.VISIBLE);
		syncButton.setOnClickListener(clickedView -> onSyncClick(clickedView));
		allButton = view.findViewById(R.id.btn_all);
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only non-group rows of the current list are collected, so subgroups shown in
				// group mode are never added. On confirmation, the list goes out under ARG.list
				// with result code 121.
				ArrayList updateItems = new ArrayList();
				if (products != null) {
					if (!products.isEmpty()) {
						for (Object object : products) {
							if (((CstObjProduct) object).getProductType().getKind() != Enums.Products.GROUP) {
								updateItems.add(object);
							}
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.title_dlg_add);
				builder.setMessage(getString(R.string.fmt_msg_add_to_doc_count, String.valueOf(updateItems.size())));
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(R.string.btn_dlg_yes, (dialog, which) -> addAllToDocument(updateItems, dialog, which));
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}

			private void addAllToDocument(ArrayList updateItems, DialogInterface dialog, int which) {
				if (listener != null) {
					Bundle args = new Bundle();
					args.putSerializable("ARG.list", updateItems);
					listener.onFragmentResult(121, args);
				}
			}
		});
		// The add-all button exists only while picking for a document.
		if (document == null) {
			allButton.setVisibility(View.GONE);
		} else {
			allButton.setVisibility(View.VISIBLE);
		}
		displayModeButton = (ImageButton) view.findViewById(R.id.btn_display_mode);
		displayModeButton.setVisibility(View.VISIBLE);
		// The list icon is shown in group mode and the group icon in flat mode, the same pairing
		// onSearchTextChanged uses.
		displayModeButton.setImageResource(groupMode ? R.drawable.display_mode_list : R.drawable.display_mode_group);
		displayModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching mode always returns to the root. reloadPath then clears the crumbs in
				// flat mode, or appends a root crumb in group mode.
				groupMode = !groupMode;
				displayModeButton.setImageResource(groupMode ? R.drawable.display_mode_list : R.drawable.display_mode_group);
				groupId = "0";
				reloadPath();
				refreshList();
			}
		});
		filterButton = view.findViewById(R.id.iv_filter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					Bundle args = new Bundle();
					// Each filter goes under the key for its type, and a type not listed here is
					// not passed. The bundle is sent with result code 104.
					for (Object filter : filters) {
						switch (((CstObjFilterParent) filter).getFilter().getType()) {
							case PRODUCT_TYPE:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_PRODUCT_TYPE", (Serializable) filter);
								break;
							case CATEGORY:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_CATEGORIES", (Serializable) filter);
								break;
							case STORES:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORES", (Serializable) filter);
								break;
							case DIAP_PRICE:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_PRICE", (Serializable) filter);
								break;
							case ZERO_BALANCE:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_ZERO_BALANCE", (Serializable) filter);
								break;
							case EXP:
								args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_EXP", (Serializable) filter);
								break;
						}
					}
					listener.onFragmentResult(104, args);
				}
			}
		});

		// Выставляем начальные значения
		filterButton.setImageResource(R.drawable.filter);
		// Starts from the plain icon and switches to the active one at the first enabled filter.
		// setFilters repeats the same rule.
		if (null != filters) {
			for (Object filter : filters) {
				//Достаточно найти первый включенный фильтр, чтобы поставить другую иконку
				if (((CstObjFilterParent) filter).isEnabled()) {
					filterButton.setImageResource(R.drawable.filter_active);
					break;
				}
			}
		}
		pathScroll = view.findViewById(R.id.sv_path);
		pathLayout = view.findViewById(R.id.ll_path);
		// Tinted once here and reused as the separator on every non-root crumb, so it must exist
		// before any crumb is added.
		arrowIcon = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(getContext(), R.drawable.nd_arrow_drop_right));
		DrawableCompat.setTint(arrowIcon, ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
		DrawableCompat.setTintMode(arrowIcon, PorterDuff.Mode.SRC_IN);
		// Adds the crumb for the current group before the list is filled.
		reloadPath();
		sortTabs = view.findViewById(R.id.tab_sort);
		sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting a tab changes the sort key, and tapping the selected tab again
				// reverses the direction. Either way the adapter re-sorts with tabSort's
				// comparator.
				tabSort.selectSortFromTab();
				adapter.sortBy(tabSort.getComparator());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				tabSort.toggleDirection();
				adapter.sortBy(tabSort.getComparator());
			}
		});
		// Built from the tabs and, when present, the document type. refreshList sorts through it,
		// so it must exist before the first load.
		tabSort = new CstObjTabSort(sortTabs, document != null ? document.getDocType() : null);
		emptyView = view.findViewById(R.id.lay_empty);
		// The empty view is optional in the layout. Its text and image fields stay null without
		// it, and refreshList checks for that.
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
			emptyText = (TextView) emptyView.findViewById(R.id.tv_empty);
			emptyImage = (ImageView) emptyView.findViewById(R.id.iv_empty);
		}
		//RecyclerView
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		//layoutManager of recyclerView
		layoutManager = new LinearLayoutManager(App.getAppContext());
		recyclerView.setLayoutManager(layoutManager);
		// Fresh containers on every view creation. reloadProducts fills the map and refreshList
		// fills the list.
		productMap = new HashMap();
		products = new ArrayList();
		switch (adapterKey) {
			case "com.mellelor.fragment.FrgListProduct.ADAPTER_ADD":
				// The host activity is passed only when it implements IntrQtyByProduct; otherwise
				// the adapter gets null.
				FragmentActivity activity = getActivity();
				IntrQtyByProduct parent = null;
				if (activity != null) {
					if (activity instanceof IntrQtyByProduct) {
						parent = (IntrQtyByProduct) activity;
					}
				}
				adapter = new AdapterProductListSwipeAdd(parent, products, this, this, document, this, this);
				break;
			default:
				// The adapter receives whether catalog=>delete is allowed.
				adapter = new AdapterProductListSwipe(products, this, this, document, UtilsStatic.isMenuAllowed("catalog=>delete"));
		}
		adapter.setSelectedIds(selectedIds); //Внедряем контейнер с выделенными товарами
		recyclerView.setAdapter(adapter);
		//Слушатель движения (чтобы закрывать меню по свайпу)
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				adapter.closeMenus();
			}
		});
		recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (null != recyclerView) {
					if (adapter.isMenuOpen()) {
						adapter.closeMenus();
					}
				}
			}
		});
		//Восстанавливаем выделение (если установлено)
		if (selection != null) {
			// A restored selection is reported with code 107 and its id is marked in the adapter.
			// Without one, 107 goes out with an empty product selection.
			if (listener != null) listener.onTypeSelected(107, selection);
			adapter.setSelectedId(selection.getName());
		} else {
			if (listener != null) listener.onTypeSelected(107, new TypeSelect(Enums.Selects.PRODUCT, null));
		}
		//SwipeRefreshLayout
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//Перезагрузка продуктов
				reloadProducts(true);
			}
		});
		//Загрузка продуктов
		reloadProducts(true);
		//Если нужно показать подсказку, показываем ее
		if (App.getPreferences().getBoolean("screen_learning_list_product", false)) {
			// The hint sheet is shown while screen_learning_list_product is true, and the switch
			// on that sheet rewrites the preference in onBottomSheetClick.
			showBottomSheet(R.id.ll_bs_display_learn);
		}
	} //OnViewCreated

	/**
	 * Сделать отметку о получении результата
	 *
	 * @param buttonId    Код результата диалога
	 * @param chosenArray Выбранное значение
	 */
	private void onChosenTextResult(int buttonId, Bundle chosenArray) {
		// Only RESULT_OK applies the chosen text. The country preference picks the field:
		// country_RU writes marking_type, country_KZ writes kz_marking_type, and country_UA writes
		// ua2_marking_type. Any other country changes nothing.
		String method = null;
		switch (buttonId) {
			case Activity.RESULT_OK:
				method = chosenArray.getString("choosen_text", "");
				//Тип маркировки зависит от страны
				if (App.getPreferenceString("country").equals("country_RU")) {
					setMarkingType(method);
				}
				if (App.getPreferenceString("country").equals("country_KZ")) {
					setKzMarkingType(method);
				}
				if (App.getPreferenceString("country").equals("country_UA")) {
					setUaMarkingType(method);
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				break;
		}
	}

	/**
	 * Ловим клики на выпадашке
	 *
	 * @param v      Нажатый элемент
	 * @param dialog См. {@link BottomSheetDialog}
	 */
	private void onBottomSheetClick(BottomSheetDialog dialog, View v) {
		// Every case that breaks ends at dialog.dismiss(). Only the learning-switch cases return
		// early and leave the sheet open. A null view maps to id 0, which matches no case and just
		// dismisses.
		int id = 0;
		if (v != null)
			id = v.getId();
		UtilsLog.logVerbose("BBB", "click on -> " + id);
		switch (id) {
			//Выбор
			case R.id.ll_bsProductInventory:
			case R.id.ll_bsProductService:
			case R.id.ll_bsProductSet:
			case R.id.ll_bsProductGroup:
			case R.id.ll_bsProductBarcode:
				// Creation choices are forwarded unchanged as the clicked view id.
				if (listener != null)
					listener.onFragmentAction(id);
				break;
			//Отдаем свойствами активити
			case R.id.ll_bsOperationSale:
			case R.id.ll_bsOperationPurchase:
			case R.id.ll_bsOperationReturnSale:
			case R.id.ll_bsOperationReturnPurchase:
			case R.id.ll_bsOperationCapitalization:
			case R.id.ll_bsOperationRecycling:
			case R.id.ll_bsOperationInventory:
			case R.id.ll_bsOperationMovement:
				// Sends the clicked id and the selection flattened to product ids (groups replaced
				// by the items inside them) with result code 109.
				Bundle args = new Bundle();
				args.putInt("ARG.id", id);
				args.putSerializable("ARG.list", collectSelectedProductIds());
				if (listener != null) listener.onFragmentResult(109, args);
				break;
			case R.id.ll_bsProductImport:
				// Opens ActWebPromo with the four mipmap images passed as an int array.
				Intent intent = new Intent(getActivity(), ActWebPromo.class);
				intent.putExtra("ARG.data", new int[]{
						R.mipmap.web_based_c,
						R.mipmap.web_based_a,
						R.mipmap.web_based_b,
						R.mipmap.web_based_d,
				});
				ContextCompat.startActivity(getActivity(), intent, null);
				break;
			// ==========================================
			//Информационное-обучение (диалог не закрывается)
			case R.id.sw_disable:
				//Нажатие на сам переключатель уже переключило его, возвращаем состояние
				learnSwitch.setChecked(!learnSwitch.isChecked());
			// The switch case falls through to here. The stored value is the state before this
			// toggle. Example: the switch is unchecked and the user taps it, so it becomes
			// checked. The switch case reverts it to unchecked, this case reads false, checks it
			// again and stores false, so the hint is not shown next time.
			case R.id.ll_disable:
				boolean isChecked = learnSwitch.isChecked();
				learnSwitch.setChecked(!isChecked);
				App.getPreferences().edit().putBoolean("screen_learning_list_product", isChecked).apply();
				return;
			// ==========================================
			//Действия над группой
			case R.id.ll_bs_ga_operation:
			// These go straight to isGroupItemSelected without the edit permission check; its
			// pricelist and stock branches check their own access there.
			case R.id.ll_bs_ga_pricelist:
			case R.id.ll_bs_ga_value_store:
				isGroupItemSelected(id);
				break;
			case R.id.ll_bs_ga_categories:
			case R.id.ll_bs_ga_expclear:
			case R.id.ll_bs_ga_weight:
			case R.id.ll_bs_ga_barcode:
			case R.id.ll_bs_ga_discount:
			case R.id.ll_bs_ga_move:
			case R.id.ll_bs_ga_price:
			case R.id.ll_bs_ga_vat:
			case R.id.ll_bs_ga_sno:
			case R.id.ll_bs_ga_marking:
			case R.id.ll_bs_ga_marking_kz:
			case R.id.ll_bs_ga_marking_ua:
			case R.id.ll_bs_ga_marking_ukr:
			case R.id.ll_bs_ga_country:
			case R.id.ll_bs_ga_excisable:
			case R.id.ll_bs_ga_supplier:
			case R.id.ll_bs_ga_min_qty:
			case R.id.ll_bs_ga_ua_enterprise_id:
				// All field edits need catalog=>edit; without it, only a snackbar is shown and the
				// sheet closes.
				if (!UtilsStatic.isMenuAllowed("catalog=>edit")) {
					Snackbar.make(recyclerView, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
				} else {
					isGroupItemSelected(id);
				}
				break;
			//==========================================
			//Действия над группой товаров (редактирование)
			case R.id.ll_bsGroupEdit:
				if (!UtilsStatic.isMenuAllowed("catalog=>edit")) {
					Snackbar.make(recyclerView, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
					break;
				}
				// The product whose row menu is open is edited in ActProduct under request code
				// 108, which onActivityResult handles.
				CstObjProduct product = null;
				if (null != recyclerView) {
					product = adapter.getLastClickedProduct();
				}
				if (product != null) {
					Intent editIntent = new Intent(getActivity(), ActProduct.class);
					editIntent.putExtra("ARG.data", product);
					editIntent.putExtra("ARG.id_group", product.getIdGroup());
					editIntent.putExtra("ARG.type", product.getProductType());
					ActivityCompat.startActivityForResult(getActivity(), editIntent, 108, null);
				}
				break;
			//Действия над группой товаров (удаление)
			case R.id.ll_bsGroupDelete:
				if (!UtilsStatic.isMenuAllowed("catalog=>delete")) {
					Snackbar.make(recyclerView, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
					break;
				}
				// On confirmation, the group whose menu is open is marked as deleted,
				// together with everything nested in it.
				final CstObjProduct menuProduct = adapter.getLastClickedProduct();
				AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getContext());
				deleteBuilder.setTitle(R.string.title_dlg_warning);
				deleteBuilder.setMessage(R.string.msg_delete_group);
				deleteBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteMenuProduct(menuProduct);
					}
				});
				deleteBuilder.setNegativeButton(android.R.string.cancel, null);
				AlertDialog deleteDialog = deleteBuilder.create();
				deleteDialog.show();
				break;
			//Установка системы налогообложения
			case R.id.ll_bs_sno_01:
				setTaxSystem("01");
				break;
			case R.id.ll_bs_sno_02:
				setTaxSystem("02");
				break;
			case R.id.ll_bs_sno_03:
				setTaxSystem("03");
				break;
			case R.id.ll_bs_sno_04:
				setTaxSystem("04");
				break;
			case R.id.ll_bs_sno_05:
				setTaxSystem("05");
				break;
			case R.id.ll_bs_sno_not:
				setTaxSystem("");
				break;
		}
		// Reached by every case that breaks, including ids with no case.
		dialog.dismiss();
	} //onBottomSheetClick

	/**
	 * Вызов меню
	 *
	 * @param view Нажатая кнопка ({@link R.id#fab})
	 */
	private void onFabClick(android.view.View view) {
		//Для этих документов - только товар со склада
		if (document != null && (document.isPurchase() || document.isCapitalization())) {
			listener.onFragmentAction(R.id.ll_bsProductInventory);
		} else {
			// Any other context shows the creation sheet, whose choices are handled in
			// onBottomSheetClick.
			showBottomSheet(R.id.ll_bs_create_product);
		}
	}

	/**
	 * Закрытие в случае открытия в дополнении
	 *
	 * @param view Нажатая кнопка ({@link R.id#back})
	 */
	private void onBackClick(android.view.View view) {
		listener.onFragmentAction(R.id.back);
	}

	/**
	 * Вход в остатки на кладовой
	 *
	 * @param view Нажатая кнопка ({@link R.id#btn_info})
	 */
	private void onInfoClick(android.view.View view) {
		// Only inventory rows of the current list are sent, so groups and services are left out.
		// The group-action path to the same screen sends info_subgroup true and collects ids from
		// the selection instead.
		HashSet inventoryIds = new HashSet();
		if (products != null) {
			if (!products.isEmpty()) {
				for (Object object : products) {
					if (((CstObjProduct) object).getProductType().getKind() == Enums.Products.INVENTORY) {
						inventoryIds.add(((CstObjProduct) object).getId());
					}
				}
			}
		}
		Intent intent = new Intent(getActivity(), ActFrame.class);
		intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_VALUE_STORE");
		intent.putExtra("ARG.data", inventoryIds);
		intent.putExtra("info_subgroup", false);
		startActivityForResult(intent, 145);
	}

	/**
	 * Запуск синхронизации (защита от множественного нажатия)
	 *
	 * @param view Нажатая кнопка ({@link R.id#btn_sync})
	 */
	private void onSyncClick(android.view.View view) {
		// loading stays true until reloadProducts runs, so further taps do nothing while the
		// refresh indicator is showing.
		if (!loading) {
			loading = Boolean.TRUE;
			if (null != refreshLayout) {
				refreshLayout.setRefreshing(true);
			}
			App.runJob(201);
		}
	}

	/**
	 * Добавить в путь текущую группу
	 */
	private void reloadPath() {
		// Appends a crumb for groupId without clearing older ones. Callers that jump to an
		// unrelated group clear pathLayout first, or trim it the way navigateUp does.
		addPathItem(groupId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 108:
				// After the product editor returns a product, the view jumps to that product's
				// group and rebuilds the crumbs from the root, the same walk the receiver does.
				if (resultCode != 0 && resultCode == Activity.RESULT_OK && data != null) {
					Serializable result = data.getSerializableExtra("ARG.data");
					if (result instanceof CstObjProduct) {
						if (null != pathLayout)
							pathLayout.removeAllViews();
						groupId = ((CstObjProduct) result).getIdGroup();
						if (!groupId.isEmpty() && !groupId.equals("0")) {
							ArrayList<String> groupHierarchy = new ArrayList<>();
							String currentGroupId = groupId;
							while (true) {
								try {
									CstObjProduct group = (CstObjProduct) UtilsNetwork.getProducts().get(currentGroupId);
									Objects.requireNonNull(group);
									currentGroupId = group.getIdGroup();
								} catch (NullPointerException npe) {
									currentGroupId = "";
								}
								groupHierarchy.add(0, currentGroupId);
								if (currentGroupId.isEmpty() || currentGroupId.equals("0"))
									break;
							}
							for (String id : groupHierarchy) {
								addPathItem(id);
							}
						}
						reloadPath();
						refreshList();
					}
				}
				break;
			case 114:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// A product returned from the scanner under request code 114 becomes the
					// selection and is reported with code 105.
					CstObjProduct item = (CstObjProduct) data.getSerializableExtra("ARG.product");
					if (item != null) {
						selection = new TypeSelect(Enums.Selects.PRODUCT, item);
						if (listener != null)
							listener.onTypeSelected(105, selection);
					}
				}
				break;
			case 118:
				// On success a background thread waits five seconds and then calls
				// UtilsNetwork.getProductsLogged(true). It does not rebuild the list itself.
				if (resultCode == Activity.RESULT_OK) {
					(refreshThread = new Thread(() -> waitAndRefresh())).start();
				}
				break;
			case 129:
				// A missing map is replaced with an empty one, so editCategories always receives a
				// map.
				if (resultCode != Activity.RESULT_OK) break;
				HashMap map = null;
				if (data != null) {
					map = (HashMap) data.getSerializableExtra("ARG.category");
				}
				if (null == map) {
					map = new HashMap();
				}
				editCategories(map);
				break;
			case 144:
				if (resultCode == Activity.RESULT_OK) {
					// The chosen group becomes groupId before moveToGroup, which writes it into
					// each selected product and the request. A missing extra means the root "0".
					// The crumbs are then rebuilt, so the list shows the destination group.
					groupId = data.getStringExtra("ARG.id_group");
					if (groupId == null) groupId = "0";
					moveToGroup();
					if (null != pathLayout)
						pathLayout.removeAllViews();
					if (!groupId.isEmpty() && !groupId.equals("0")) {
						ArrayList<String> groupHierarchy = new ArrayList<>();
						String currentGroupId = groupId;
						while (true) {
							try {
								CstObjProduct group = (CstObjProduct) UtilsNetwork.getProducts().get(currentGroupId);
								Objects.requireNonNull(group);
								currentGroupId = group.getIdGroup();
							} catch (NullPointerException npe) {
								currentGroupId = "";
							}
							groupHierarchy.add(0, currentGroupId);
							if (currentGroupId.isEmpty() || currentGroupId.equals("0"))
								break;
						}
						for (String id : groupHierarchy) {
							addPathItem(id);
						}
					}
					//Обновить путь
					reloadPath();
					refreshList();
				}
				break;
			case 130:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// The extras from ActGetPricelist carry the label, the check boxes and the
						// chosen stores.
						printPricelist(data);
					}
				}
				break;
			case 140:
				if (resultCode == Activity.RESULT_OK && data != null) {
					CstObjCntr supplier = (CstObjCntr) data.getSerializableExtra("ARG.select");
					// With no supplier returned, a new CstObjCntr is used and its id is sent.
					if (supplier == null) supplier = new CstObjCntr();
					setSupplier(supplier);
				}
				break;
			//Групповое изменение цены
			case 131:
				// The result code picks the price mode. 100 sets a fixed price, 101 changes the
				// current price, 102 prices from cost by percent or amount, and 103 prices from
				// cost with a margin. Any other code does nothing.
				switch (resultCode) {
					case 100:
						applyStorePrice(
								data.getDoubleExtra("ARG.data", 0d),
								data.getBooleanExtra("ARG.price_basic", false),
								(ArrayList) data.getSerializableExtra("ARG.stores"));
						break;
					case 101:
						applyStorePriceMarkup(
								data.getDoubleExtra("ARG.data", 0d),
								data.getBooleanExtra("ARG.type", false),
								data.getDoubleExtra("ARG.round", 0d),
								data.getBooleanExtra("ARG.price_basic", false),
								(ArrayList) data.getSerializableExtra("ARG.stores"));
						break;
					case 102:
						applyDiscountPrice(
								data.getDoubleExtra("ARG.data", 0d),
								data.getBooleanExtra("ARG.type", false),
								data.getDoubleExtra("ARG.round", 0d),
								data.getBooleanExtra("ARG.price_basic", false),
								(ArrayList) data.getSerializableExtra("ARG.stores"));
						break;
					case 103:
						applyMarkupPrice(
								data.getDoubleExtra("ARG.data", 0d),
								data.getDoubleExtra("ARG.round", 0d),
								data.getBooleanExtra("ARG.price_basic", false),
								(ArrayList) data.getSerializableExtra("ARG.stores"));
						break;
					default:
						break;
				}
				break;
			case 147:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Only the name entry of the returned map is written to the products.
					HashMap country = (HashMap) data.getSerializableExtra("ARG.data");
					String name = (String) country.get("name");
					String value = (String) country.get("value");
					setCountry(name);
				}
				break;
		}
	}

	/**
	 * Сохранение состояния
	 *
	 * @param outState См. {@link Bundle}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read in onCreate and onViewCreated. The current group id and the
		// loaded products are not saved, so a recreated view starts at the root and loads again.
		outState.putSerializable("ARG.search_query", searchQuery);
		outState.putSerializable("ARG.select", selection);
		outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
		outState.putSerializable("ARG.visible_types", visibleTypes);
		outState.putSerializable("ARG.contain", selectedIds);
		outState.putSerializable("ARG.document", document);
		outState.putSerializable("ARG.product", selectedProduct);
		outState.putString("com.mellelor.fragment.FrgListProduct.KEY_ADAPTER", adapterKey);
		outState.putBoolean("ARG.group_mode", groupMode);
		outState.putBoolean("ARG.hide_fab", hideFab);
		outState.putBoolean("ARG.hide_back", hideBack);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		UtilsLog.logDebug(TAG, "onResume()>>");
		SharedPreferences sharedPreferences = App.getPreferences();
		if (sharedPreferences != null) {
			String search = sharedPreferences.getString("scan_search", "");
			//Если есть результат сканирования
			if (!search.isEmpty()) {
				//Сбрасываем значение сразу
				sharedPreferences.edit().putString("scan_search", "").apply();
				// A 13-character code whose parsed PLU has a positive weight and a known barcode,
				// while a document is open, adds that weighed product. Every other scan goes into
				// the search field and is submitted. Example: a 12-character code always goes to
				// search.
				String searchPlu = UtilsStatic.parsePluCode(search);
				Double searchWeightOfPlu = UtilsStatic.parsePluWeight(search);
				if (TextUtils.isEmpty(searchPlu) || searchWeightOfPlu <= 0d || search.length() != 13 || document == null || !UtilsNetwork.hasProductBarcode(searchPlu)) {
					applyScanSearch(search);
				} else {
					addScannedProduct(searchPlu, searchWeightOfPlu);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (recyclerView != null) {
			//при паузе закрываем все открытые меню
			if (adapter.isMenuOpen()) {
				adapter.closeMenus();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the scan item is handled here; everything else goes to the superclass.
		switch (item.getItemId()) {
			case R.id.ac_bc:
				startBarcodeScan();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keeps the current time of day and replaces only the date with the picked one. It then passes
	 * the result through UtilsConverter.millisToSeconds to setExpirationDate.
	 */
	private void onExpirationDatePicked(DatePickerDialog dialog, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		setExpirationDate(UtilsConverter.millisToSeconds(calendar.getTimeInMillis()));
	}

	/**
	 * Item 0 is the weight entry added first in showWeightDialog, so it sets is_weighed true. Item
	 * 1, the piece entry, sets false.
	 */
	private void onWeightChosen(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which != 0) {
			setWeighed(false);
		} else {
			setWeighed(true);
		}
	}

	/**
	 * Cancelling the date picker sends a null date, which setExpirationDate writes as JSON null
	 * for every selected product.
	 */
	private void onExpirationCleared(DialogInterface dialog) {
		setExpirationDate(null);
		UtilsLog.logVerbose("BBB", "cancel");
	}

	private static void onExpirationDialogDismissed(DialogInterface dialog) {
		UtilsLog.logVerbose("BBB", "dismiss");
	}

	/**
	 * Empty cancel callback for the camera permission request.
	 */
	private static void doNothing() {
	}

	/**
	 * Empty cancel callback for the storage permission request made before the pricelist screen.
	 */
	private static void doNothingStorage() {
	}

	/**
	 * Needs an ActBase host, whose permissionChecker field is replaced on each call. With a
	 * camera, startScanActivity runs from the permission callback; without one, a snackbar is
	 * shown on the search view.
	 */
	private void startBarcodeScan() {
		ActBase baseCompatActivity = null;
		if (getActivity() instanceof ActBase) {
			baseCompatActivity = (ActBase) getActivity();
		}
		if (baseCompatActivity == null) return;
		if (UtilsStatic.hasCamera()) {
			(baseCompatActivity.permissionChecker = UtilsPermissionChecker.createFor(baseCompatActivity)).setPermissionCallback(this::startScanActivity);
			baseCompatActivity.permissionChecker.setPermissionCancel(FrgListProduct::doNothing);
			baseCompatActivity.permissionChecker.checkAndRequestPermissions(114, new String[]{"android.permission.CAMERA"});
		} else {
			LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, searchView);
		}
	}

	/**
	 * When UtilsStatic.isGmsLibrary() is true, the Google scanner activity is used only if Play
	 * services report 0 (success); otherwise a snackbar is shown. Without that library,
	 * ActHmsBCAddProduct is used. Both get the current group and the string scan_search, the same
	 * preference key onResume reads and clears.
	 */
	private void startScanActivity(int callbackId) {
		if (UtilsStatic.isGmsLibrary()) {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(getContext());
			if (result != 0) {
				LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, searchView);
			} else {
				Intent intent = new Intent(getContext(), ActBarcodeAddProduct.class);
				intent.setAction("com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE");
				intent.putExtra("ARG.data", "scan_search");
				intent.putExtra("ARG.id_group", groupId);
				startActivityForResult(intent, callbackId);
			}
		} else {
			Intent intent = new Intent(getContext(), ActHmsBCAddProduct.class);
			intent.setAction("com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE");
			intent.putExtra("ARG.data", "scan_search");
			intent.putExtra("ARG.id_group", groupId);
			startActivityForResult(intent, callbackId);
		}
	}

	/**
	 * Ignores callbackId and always uses request code 130, which onActivityResult routes to
	 * printPricelist.
	 */
	private void startPricelistActivity(int callbackId) {
		startActivityForResult(new Intent(getContext(), ActGetPricelist.class).putExtra("ARG.config", "ARG.product"), 130);
	}

	/**
	 * Builds one JSON request from the selection, downloads the rendered PDF into a file, then
	 * offers it to a viewer or a share target. The store ids are read only when their check boxes
	 * are set; otherwise both stay empty.
	 */
	private void printPricelist(Intent data) {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();

		boolean qtyChecked = data.getBooleanExtra("check_qty", false);
		boolean priceChecked = data.getBooleanExtra("check_price", false);
		boolean printChecked = data.getBooleanExtra("check_print", false);
		boolean downloadsChecked = data.getBooleanExtra("save_downloads", false);
		String qtyStoreId = "";
		if (qtyChecked) {
			qtyStoreId = data.getStringExtra("store_qty");
		}
		String priceStoreId = "";
		if (priceChecked) {
			priceStoreId = data.getStringExtra("store_price");
		}

		try {
			// A label extra that is not valid JSON throws here, before the list is built. The
			// catch below then leaves the request with neither list nor label_per_page.
			object.put("label", new JSONObject(data.getStringExtra("label")));

			// Groups in the selection are replaced by the products inside them, so the list holds
			// only non-group items.
			Iterator iterator = collectSelectedProductIds().iterator();
			while (iterator.hasNext()) {
				JSONObject item = null;
				String itemId = (String) iterator.next();
				CstObjProduct product = (CstObjProduct) productMap.get(itemId);
				try {
					item = new JSONObject();
					item.put("_app", "MAPP");
					item.put("_id", itemId);
					item.put("name", product.getName());
					item.put("type", product.getType());
					item.put("description", product.getDescription());
					item.put("categories", new JSONArray());
					item.put("barcode", product.getBarcode());
					item.put("code", product.getCode());
					item.put("country", product.getCountry());
					item.put("sku", product.getSku());
					// With check_price the price comes from the chosen store; otherwise it is the
					// base price.
					item.put("price", priceChecked ? product.getStorePrice(priceStoreId) : product.getPrice().doubleValue());
					item.put("discount", product.getDiscount());
					item.put("unit", product.getUnit());
					item.put("cost", 5);
					item.put("purchase", 5);
					item.put("expiration_date", product.getExpirationDate());
					item.put("min_qty", JSONObject.NULL);
					if (qtyChecked) {
						// Added only with check_qty. An empty store id uses the total stock, and
						// any other id uses the stock in that store.
						item.put("repeat", qtyStoreId.isEmpty() ? product.getStoreTotal().doubleValue() : product.getStockFor(qtyStoreId));
					}
					JSONArray picArray = new JSONArray();
					picArray.put(product.getPic(0));
					item.put("pic", picArray);
					array.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			object.put("list", array);
			object.put("label_per_page", printChecked);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The PDF name and the job subject share one formatted timestamp, so both refer to the
		// same run.
		String fileDate = UtilsTimeProvider.formatDateTimeShort(UtilsTimeProvider.now());
		String excelJobName = data.getStringExtra("name") + "(" + fileDate + ")";
		String pdfFileName = "pricelist_" + fileDate;

		boolean hasExternalDir;
		// The app-specific external directory is preferred. Without it the cache directory is used
		// and hasExternalDir becomes false; SaveDocPdfJob receives that value as useFileUri.
		File file = getContext().getExternalFilesDir(null);
		hasExternalDir = file != null;
		if (file == null) {
			file = App.getAppContext().getCacheDir();
		}
		file = new File(file, pdfFileName + ".pdf");

		SaveDocPdfJob job = new SaveDocPdfJob(getContext(), file, pdfFileName, excelJobName, hasExternalDir);
		job.setStage(1);

		View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_download_doc_pdf, null, false);
		TextView statusText = dialogLayout.findViewById(R.id.tv_process);
		statusText.setText(R.string.job_save_doc_pdf_preparing);

		AlertDialog.Builder builderPdf = new AlertDialog.Builder(getContext());
		// The dialog cannot be dismissed by the back key or an outside tap. Its cancel button
		// cancels the requests tagged with TAG.
		builderPdf.setCancelable(false);
		builderPdf.setView(dialogLayout);
		builderPdf.setNegativeButton(android.R.string.cancel, FrgListProduct::onPdfDialogCancel);

		AlertDialog dialog = builderPdf.create();
		dialog.show();

		String methodParams = "";
		try {
			// The JSON is URL-encoded as UTF-8 and sent as data=<encoded JSON>. Every Java
			// platform supports UTF-8, so the empty fallback is not expected to be used.
			methodParams = URLEncoder.encode(object.toString(), "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
		}
		// Holds the save_downloads choice so the callback below can read it.
		boolean orientationAlbum = downloadsChecked;
		UtilsHttpHelper.printLabels("data=" + methodParams, file, new UtilsHttpHelper.ResponseFile() {
			@Override
			public void onError(String message) {
				// On failure, the progress dialog closes, the job's notification and requests are
				// cancelled, and the message is logged and dispatched.
				dialog.dismiss();
				job.cancelJob();
				UtilsLog.logError(TAG, message);
				LibErrors.dispatchErrorMessage(message, null);
			}

			@Override
			public void onSuccess(File responseFile) {
				dialog.dismiss();
				job.setStage(3);
				// The file written by printLabels must exist before anything is saved or shown.
				if (responseFile.exists()) {
					Uri saveUri = null;

					// With save_downloads, the PDF is copied to Downloads. The temporary file is
					// deleted only when that copy returned a URI; otherwise the code falls back to
					// a URI of the temporary file.
					if (orientationAlbum) {
						String downloadsFileName = pdfFileName + ".pdf";
						saveUri = UtilsStatic.saveToDownloads(getContext(), responseFile, downloadsFileName);
						if (saveUri != null) {
							Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_file_saved_in_downloads), Toast.LENGTH_LONG).show();
							responseFile.delete();
						}
					} else {
						Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_file_saved_in) + ": " + responseFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
					}
					// From API 24 a content URI from UtilsStatic.getFileUri is used, because the
					// platform rejects file URIs passed to other apps there. Earlier versions use
					// a plain file URI.
					if (saveUri == null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							saveUri = UtilsStatic.getFileUri(getContext(), responseFile);
						} else {
							saveUri = Uri.fromFile(responseFile);
						}
					}
					if (job.isReady()) {
						job.showResult();
					} else {
						Intent chooser; Intent shareIntent;
						// Opens a chooser for any PDF viewer. If none resolves, it falls back to a
						// text/plain send intent that carries the file as EXTRA_STREAM.
						shareIntent = new Intent(Intent.ACTION_VIEW);
						shareIntent.setDataAndType(saveUri, "application/pdf");
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (shareIntent.resolveActivity(getContext().getPackageManager()) != null) {
							chooser = Intent.createChooser(shareIntent, App.getAppResources().getString(R.string.title_dlg_select));
							startActivity(chooser);
						} else {
							Context context = getContext();
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							PackageManager packageManager = context.getPackageManager();
							List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
							// Each app that can receive the send intent is granted read and write
							// access to the URI, from API 24 only.
							if (null != resInfoList && !resInfoList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								for (ResolveInfo resolveInfo : resInfoList) {
									context.grantUriPermission(resolveInfo.activityInfo.packageName, saveUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								}
							}
							share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
							share.putExtra(Intent.EXTRA_SUBJECT, pdfFileName);
							share.putExtra(Intent.EXTRA_TEXT, "");
							share.putExtra(Intent.EXTRA_STREAM, saveUri);
							chooser = Intent.createChooser(share, App.getAppResources().getString(R.string.title_send_doc));
							startActivity(chooser);
						}
					}
				} else {
					// A missing response file cancels the job and shows the expected path in a
					// toast.
					job.cancelJob();
					try {
						Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_error_file_saved_in) + ": " + responseFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Установить строку поиска в поле поиска
	 *
	 * @param query   Строка поиска
	 * @param iconify Отправить ли запрос сразу
	 */
	public void setSearchQuery(String query, boolean iconify) {
		// The field is set even before the menu exists, so onCreateOptionsMenu can put the query
		// back later. The second argument is passed to SearchView.setQuery as its submit flag.
		this.searchQuery = query;
		if (searchView != null) {
			searchView.setIconified(false);
			searchView.setActivated(true);
			searchView.setQuery(query, iconify);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Records the query and posts it to uiHandler from a new thread with an 800 ms delay.
		// handleMessage filters only if no newer query replaced it by then. Returns false.
		this.searchQuery = query;
		new Thread(() -> sendSearchDelayed(query)).start();
		return false;
	}

	private void sendSearchDelayed(String query) {
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("search", query);
			msg.setData(bundle);
			uiHandler.sendMessageDelayed(msg, 800L);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// With auto-search off, every text change filters at once. With it on, only the delayed
		// path in handleMessage filters.
		if (!UtilsStatic.isAutoSearchEnabled()) {
			onSearchTextChanged(newText);
		}
		return false;
	}

	protected void onSearchTextChanged(String newText) {
		// A non-empty query forces flat mode at the root and hides the filter bar, and onClose
		// shows the bar again. Clearing the text keeps the current mode.
		this.searchQuery = newText;
		//При поиске переходим в плоский список
		if (!TextUtils.isEmpty(searchQuery)) {
			groupMode = false;
			displayModeButton.setImageResource(R.drawable.display_mode_group);
			groupId = "0";
			reloadPath();
			filterLayout.setVisibility(View.GONE);
		}
		refreshList();
	}

	/**
	 * Сброс выделенных элементов
	 *
	 * @param on Выйти ли из режима множественного выделения
	 */
	@Override
	public void setSelectionMode(boolean on) {
		// Always empties the current set. With on true it also leaves multi-select, drops the set
		// reference and shows the path (for a non-root group) and the filter bar again.
		if (selectedIds != null) {
			selectedIds.clear();
		}
		//Выключаем режим множественного выделения
		if (on) {
			this.selectedIds = null;
			adapter.setMultiSelect(false);
			//Возвращаем путь и фильтры
			pathVisible = true;
			if (null != pathScroll) {
				if (!groupId.isEmpty() && !groupId.equals("0")) {
					pathScroll.setVisibility(android.view.View.VISIBLE);
				}
			}
			if (null != filterLayout) {
				filterLayout.setVisibility(android.view.View.VISIBLE);
			}
		}
		adapter.setSelectedIds(selectedIds);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void applyFilters(ArrayList newFilters) {
		// A null argument keeps the current filters, but the icon and the list are still
		// refreshed.
		if (newFilters != null) {
			filters = newFilters;
		}
		if (filterButton != null) {
			filterButton.setImageResource(R.drawable.filter);
			if (filters != null) {
				for (Object filter : filters) {
					if (((CstObjFilterParent) filter).isEnabled()) {
						filterButton.setImageResource(R.drawable.filter_active);
						break;
					}
				}
			}
		}
		refreshList();
	}

	/**
	 * Выделить все элементы списка
	 */
	@Override
	public void clearGroup() {
		// Adds every row currently listed, groups included, to the selection, and pushes the whole
		// set to the adapter for each one. Nothing happens while selectedIds is null.
		for (Object selectable : products) {
			selectProduct(((CstObjProduct) selectable).getId());
		}
	}

	/**
	 * Перейти на уровень выше по пути
	 */
	public void navigateUp() {
		// Needs at least two crumbs, so the root crumb is never removed. Example: crumbs [root,
		// G2, G3] become [root, G2], and the list shows G2.
		if (pathLayout != null && pathLayout.getChildCount() > 1) {
			pathLayout.removeViewAt(pathLayout.getChildCount() - 1);
			groupId = (String) pathLayout.getChildAt(pathLayout.getChildCount() - 1).getTag();
			refreshList();
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Перезагрузить товары и показать результаты в списке
	 *
	 * @param ok Передается в {@link UtilsNetwork#getProductsLogged(boolean)}
	 */
	public void reloadProducts(boolean ok) {
		// Set members are collected first so that the loop below can skip them.
		if (null != selectedProduct) {
			selectedProduct.collectSetMembers(selectedProduct.getId());
		}
		try {
			// The source map's values are copied into a list before productMap is refilled under
			// its own lock. If the copy throws ConcurrentModificationException, productMap is left
			// as it was and the method carries on.
			ArrayList p = new ArrayList(UtilsNetwork.getProductsLogged(ok).values());
			synchronized (productMap) {
				productMap.clear();
				for (Object o : p) {
					if (selectedProduct != null && selectedProduct.getSetMembers().contains(((CstObjProduct) o).getId()))
						continue; //Не добавлять комплектующие текущего набора
					// Kinds not in visibleTypes never enter productMap, so they cannot appear in
					// the list or in any group walk.
					if (visibleTypes.contains(((CstObjProduct) o).getProductType().getKind())) {
						productMap.put(((CstObjProduct) o).getId(), (CstObjProduct) o);
					}
				}
			}
		} catch (ConcurrentModificationException cme) {
		}
		if (null != refreshLayout) {
			refreshLayout.setRefreshing(false);
		}
		// The list is rebuilt only when no swipe menu is open. loading is cleared either way, so
		// the sync button works again.
		if (!adapter.isMenuOpen()) {
			refreshList();
		}
		loading = Boolean.FALSE;
	}

	// Производим фильтрацию
	public void refreshList() {
		// A complete PLU code typed or pasted while a document is open is added to the document
		// directly. The search view is collapsed and the list is left unchanged.
		String searchPlu = UtilsStatic.parsePluCode(searchQuery);
		Double searchWeightOfPlu = UtilsStatic.parsePluWeight(searchQuery);
		if (!TextUtils.isEmpty(searchPlu) && searchWeightOfPlu > 0d && searchQuery.length() == 13 && document != null && UtilsNetwork.hasProductBarcode(searchPlu)) {
			if (searchView != null) {
				searchView.setIconified(true);
			}
			addScannedProduct(searchPlu, searchWeightOfPlu);
			return;
		}
		// The list is refilled in place. The query is split on single whitespace characters and
		// plus signs; for example, "milk+2 l" gives ["milk", "2", "l"], and each product's
		// matchesSearch receives these words.
		products.clear();

		//Разбиваем фразу на слова
		final String[] words = Pattern.compile("[\\s+]").split(searchQuery);

		//Все возможные фильтры
		CstObjFilterValidator validator = new CstObjFilterValidator(filters);
		// Iterates a snapshot of the map's values. Each product first gets its stock for the
		// current document, or with no document, whatever getCostForDoc returns for null.
		for (CstObjProduct parent : new ArrayList<CstObjProduct>(productMap.values())) {
			parent.setStockTotal(parent.getCostForDoc(document));
			// In group mode, a group row is listed when its parent is the current group, with no
			// search or filter check. A non-group row must also pass the filters and the search.
			// Flat mode drops groups and lists every product that passes, whatever its group.
			if (groupMode) {
				if (parent.getProductType().getKind() == Enums.Products.GROUP) {
					if (parent.getIdGroup().equals(groupId)) {
						products.add(parent);
					}
					continue;
				}
			}
			if (groupMode) {
				//Проверяем ключ поиска, фильтры и текущую группу
				if (validator.matches(parent) && parent.matchesSearch(words) && parent.getIdGroup().equals(groupId))
					products.add(parent);
			} else {
				if (parent.getProductType().getKind() == Enums.Products.GROUP) continue;
				if (validator.matches(parent) && parent.matchesSearch(words)) {
					products.add(parent);
				}
			}
		}
		// Сортировка
		adapter.sortBy(tabSort.getComparator());
		// Runs after sorting, so when the old selection is gone, the first non-group row in sorted
		// order becomes the new selection.
		restoreSelection();
		// An empty productMap means nothing is loaded and gets the empty-catalog text and icon. An
		// empty result from a non-empty map gets the no-results text.
		if (products.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			if (emptyView != null) {
				if (emptyText != null)
					emptyText.setText(productMap.isEmpty() ? R.string.title_empty_list_product : R.string.empty_result);
				if (emptyImage != null)
					emptyImage.setImageResource(productMap.isEmpty() ? R.drawable.nd_goods : R.drawable.mpt_results);
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		}
		// Groups are not counted. Example: two subgroups and five products listed show a count of
		// 5.
		int count = 0;
		//Считаем элементы без групп
		for (Object o: products) {
			if (((CstObjProduct) o).getProductType().getKind() != Enums.Products.GROUP) {
				count++;
			}
		}
		countText.setText(App.getAppResources().getString(R.string.fmt_list_item_count, String.valueOf(count)));
		// While multi-select hides the path it stays hidden. Otherwise it shows only in group mode
		// below the root.
		if (null != pathScroll) {
			if (!pathVisible) {
				pathScroll.setVisibility(android.view.View.GONE);
			} else {
				if (groupMode && !groupId.isEmpty() && !groupId.equals("0")) {
					pathScroll.setVisibility(android.view.View.VISIBLE);
				} else {
					pathScroll.setVisibility(android.view.View.GONE);
				}
			}
		}
		//Открываем шапку если список пустой
		if (appBar != null) {
			if (products.isEmpty())
				appBar.setExpanded(true);
		}
	} //Конец функции наполнения списка

	@Override
	public void onItemSwipe(android.view.View pItem, int what, Object pData) {
		// A swipe on a product row is passed on as code 116. Data of any other type is ignored.
		if (pData instanceof CstObjProduct) {
			//Формируем сообщение и передаем активити для обработки
			TypeSelect message = new TypeSelect(Enums.Selects.PRODUCT, pData);
			if (listener != null) listener.onTypeSelected(116, message);
		}
	}

	@Override
	public void onItemCount(android.view.View pItem, int what, Object pData) {
		// Same message with code 122, the code onPluSheetClick also uses for a weighed item.
		if (pData instanceof CstObjProduct) {
			//Формируем сообщение и передаем активити для обработки
			TypeSelect message = new TypeSelect(Enums.Selects.PRODUCT, pData);
			if (listener != null) listener.onTypeSelected(122, message);
		}
	}

	/**
	 * Долгое нажатие: включает групповое выделение и переключает выделение элемента
	 *
	 * @param pData Данные элемента
	 */
	@Override
	public void onItemLongClick(android.view.View pItem, int what, Object pData) {
		// The first long press turns on multi-select and hides the path and filters, and each
		// press then toggles the item. selectedIds is created here because addSelection and
		// removeSelection do nothing while it is null.
		if (pData != null) {
			if (pData instanceof CstObjProduct) {
				if (adapter != null) {
					adapter.setMultiSelect(true);
					//Убираем путь и фильтры
					pathVisible = false;
					if (null != pathScroll) {
						pathScroll.setVisibility(android.view.View.GONE);
					}
					if (null != filterLayout) {
						filterLayout.setVisibility(android.view.View.GONE);
					}
				}
				if (selectedIds == null) selectedIds = new HashSet();
				String identifier = ((CstObjProduct) pData).getId();
				if (isSelected(identifier)) {
					deselectProduct(identifier);
				} else {
					selectProduct(identifier);
				}
			}
		}
	}

	@Override
	public void onItemClick(android.view.View pItem, int what, Object pData) {
		if (pData instanceof CstObjProduct) {
			// The adapter's what value picks the case. Positive reports the product with code 105.
			// Otherwise, a group opens the group menu sheet; negative clears the selection when it
			// is this product; zero selects the product only if nothing is selected yet.
			if (what > 0) {
				//Формируем сообщение об изменении выделения и передаем активити для обработки
				TypeSelect message = selection = new TypeSelect(Enums.Selects.PRODUCT, (CstObjProduct) pData);
				if (listener != null) listener.onTypeSelected(105, message);
			} else {
				//Для группы показываем меню группы
				if (((CstObjProduct) pData).getProductType().getKind() == Enums.Products.GROUP) {
					showBottomSheet(R.id.ll_bs_menu_group);
					return;
				} else if (what < 0) {
					if (selection != null) {
						if (selection.getName().equals(((CstObjProduct) pData).getId())) {
							//Снимаем выделение
							selection = null;
							if (listener != null)
								listener.onTypeSelected(107, new TypeSelect(Enums.Selects.PRODUCT, null));
						}
					}
				} else if (what == 0) {
					if (selection == null) {
						TypeSelect message = selection = new TypeSelect(Enums.Selects.PRODUCT, (CstObjProduct) pData);
						adapter.setSelectedId(message.getName());
						if (listener != null) listener.onTypeSelected(107, selection);
					}
				}
			}
		}
		//В случае NULL оповещаем активити о том, что ничего не выбрано
		if (pData == null) {
			// A click with no data reports an empty selection with code 107.
			if (listener != null) listener.onTypeSelected(107, new TypeSelect(Enums.Selects.PRODUCT, null));
		}
	}

	private void editCategories(HashMap categories) {
		// Updates each flattened product's categories locally and collects one JSON object per
		// product for a single request.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		ArrayList<String> strings;
		String id;
		CstObjProduct product;
		JSONObject object;
		for (Object o : collectSelectedProductIds()) {
			id = (String) o;
			product = (CstObjProduct) productMap.get(id);
			updItems.add(product);
			//Избегаем дублирования
			TreeSet<String> cats = new TreeSet(product.getCategories());
			//Добавляем отмеченные категории
			for (Map.Entry entry : (Set<Map.Entry>) categories.entrySet()) {
				// Entries with value 1 are added, and then only categories that appear as keys of
				// the map are kept. Example: product {A, B} and map {A:0, C:1} give {A, C},
				// because B is not a key.
				if ((int) entry.getValue() == 1) {
					cats.add((String) entry.getKey());
				}
			}
			//Оставляем только категории, которые есть в результате
			product.getCategories().clear();
			for (String string : cats) {
				if (categories.containsKey(string)) {
					product.getCategories().add(string);
				}
			}
			object = new JSONObject();
			strings = product.getCategories();
			// Passing through a HashSet means the sent array is not in the sorted order of the
			// TreeSet.
			HashSet categoriesJson = new HashSet();
			for (String string : strings) {
				categoriesJson.add(string);
			}
			JSONArray categoriesJsonArray = new JSONArray();
			for (Object string: categoriesJson) {
				categoriesJsonArray.put((String) string);
			}
			try {
				object.put("_id", id);
				object.put("categories", categoriesJsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_edit_category));
	}

	private void generateBarcodes() {
		// Only products without a barcode get one from UtilsStatic.generateBarcode on their code
		// and go into the request. Every selected product is still listed in updItems for the
		// failure notification.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		CstObjProduct product;
		JSONObject object;
		HashSet longs = new HashSet();
		for (Object o: collectSelectedProductIds()) {
			String key = (String) o;
			product = (CstObjProduct) productMap.get(key);
			updItems.add(product);
			if (TextUtils.isEmpty(product.getBarcode())) {
				Long barcode = product.getCreatedMs();
				//Гарантируем уникальность ключа
				while (longs.contains(barcode)) barcode++;
				longs.add(barcode);
				// The barcode is also set on the local product before the request, so it shows
				// even before the reload.
				product.setBarcode(UtilsStatic.generateBarcode(product.getCode()));
				object = new JSONObject();
				try {
					object.put("_id", key);
					object.put("barcode", product.getBarcode());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(object);
			}
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_generate_barcode));
	}

	private HashSet collectSelectedIds() {
		// Flattens the selection with groups kept: each selected id plus, for a group, all nested
		// groups and items. Example: group A holding item x and subgroup B with item y gives {A,
		// x, B, y}. Deletion, the kit warning and the stock view use this form.
		HashSet linearList = new HashSet();
		String id;
		CstObjProduct product;
		for (Object o: selectedIds) {
			id = (String) o;
			product = (CstObjProduct) productMap.get(id);
			linearList.add(product.getId());
			if (product.getProductType().getKind() == Enums.Products.GROUP) {
				linearList.addAll(collectGroupChildren(product.getId(), false, true, true));
			}
		}
		return linearList;
	}

	private HashSet collectSelectedProductIds() {
		// Same walk but keeping only non-group items, so the example above gives {x, y}. Most bulk
		// edits use this form, so a selected group itself is never sent in them.
		HashSet linearList = new HashSet();
		String id;
		CstObjProduct product;
		for (Object o : selectedIds) {
			id = (String) o;
			product = (CstObjProduct) productMap.get(id);
			if (product.getProductType().getKind() == Enums.Products.GROUP) {
				linearList.addAll(collectGroupChildren(product.getId(), false, false, true));
			} else {
				linearList.add(product.getId());
			}
		}
		return linearList;
	}

	private HashSet collectGroupChildren(String uid, boolean inventory, boolean addGroups, boolean addItems) {
		// Scans productMap for children of uid, and recurses into child groups unless inventory is
		// true. addGroups and addItems choose which kinds end up in the result.
		HashSet linearList = new HashSet();
		ArrayList allItems = new ArrayList(productMap.values());
		CstObjProduct product;
		for (Object o: allItems) {
			product = (CstObjProduct) o;
			if (!product.getIdGroup().equals(uid)) {
				continue;
			}
			if (product.getProductType().getKind() == Enums.Products.GROUP) {
				if (addGroups) {
					linearList.add(product.getId());
				}
				if (!inventory) {
					linearList.addAll(collectGroupChildren(product.getId(), inventory, addGroups, addItems));
				}
			} else {
				if (addItems) {
					linearList.add(product.getId());
				}
			}
		}
		return linearList;
	}

	private void moveToGroup() {
		// Moves the selected ids as they are, without flattening, so items inside a moved group
		// keep their own parent link to it. Each product's group is set locally before the
		// request.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		CstObjProduct product;
		JSONObject object;
		for (Object o: selectedIds) {
			id = (String) o;
			product = (CstObjProduct) productMap.get(id);
			product.setIdGroup(groupId);
			updItems.add(product);
			object = new JSONObject();
			try {
				// The root is sent as the number 0, any other group as its id string.
				object.put("_id", id);
				//0 означает корень
				object.put("id_group", getCurrentGroupId().equals("0") ? Integer.valueOf(0) : getCurrentGroupId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_move_to_group));
	}

	final void deleteSelected() {
		// Marks every id from collectSelectedIds as deleted, including groups and nested groups,
		// in one request.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("deleted", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.btn_menu_delete));
	}

	private void deleteMenuProduct(CstObjProduct menuProduct) {
		if (menuProduct == null) return;
		HashSet previous = selectedIds;
		selectedIds = new HashSet();
		selectedIds.add(menuProduct.getId());
		try {
			deleteSelected();
		} finally {
			selectedIds = previous;
		}
	}

	private void setCountry(String value) {
		// Writes the country name chosen in ActSelectCountry to every flattened selected product.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("country", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_country));
	}

	private void setMarkingType(String value) {
		// Sends the text chosen from the marking list as marking_type, used when the country
		// preference is country_RU.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("marking_type", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_marking));
	}

	private void setKzMarkingType(String value) {
		// Same as setMarkingType, but the field is kz_marking_type.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("kz_marking_type", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_marking));
	}

	private void setUaMarkingType(String value) {
		// Same as setMarkingType, but the field is ua2_marking_type, filled from the marking list.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("ua2_marking_type", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_marking));
	}

	private void setUkrMarkingType(String value) {
		// Writes ua_marking_type from the free text typed in its own sheet, unlike the list-based
		// setUaMarkingType.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("ua_marking_type", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_marking));
	}

	private void setTaxSystem(String value) {
		// Each code from the tax-system sheet is sent unchanged for every flattened product.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("ru_tax_system", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_sno));
	}

	private void setSupplier(CstObjCntr supplier) {
		// Only the supplier's id is sent; the rest of the CstObjCntr is not used.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("supplier", supplier.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_supplier));
	}

	private void setEnterpriseId(String value) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		// Empty text sends 0; otherwise the text must parse as a long, or nothing is sent. The
		// parsed number is sent, not the text.
		long enterpriseId;
		try {
			enterpriseId = TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
		} catch (NumberFormatException e) {
			Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_error_ga), Toast.LENGTH_LONG).show();
			return;
		}
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("ua_enterprise_id", enterpriseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.dtl_edrpou_ua));
	}

	private void setWeighed(boolean value) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		CstObjProduct p;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			p = (CstObjProduct) productMap.get(id);
			// Наборы пропускаем
			if (p != null) {
				// Sets are skipped. A product id not found in productMap is not skipped and is
				// still sent.
				if (p.getProductType().getKind() == Enums.Products.SET)
					continue;
			}
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("is_weighed", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_weight));
	}

	private void setExcisable(Boolean value) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		CstObjProduct product;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			// Only inventory products are included; every other kind is skipped.
			product = (CstObjProduct) productMap.get(id);
			// Только товары со склада
			if (product.getProductType().getKind() != Enums.Products.INVENTORY) continue;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("excisable", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add(product);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_excisable));
	}

	private void setDiscount(int value) {
		// Callers clamp the value to 0..100 before it arrives here.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("discount", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_discount));
	}

	private void setMinQty(int value) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		CstObjProduct p;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			p = (CstObjProduct) productMap.get(id);
			// Услуги пропускаем
			if (p != null) {
				// Services are skipped. A product id not found in productMap is still sent.
				if (p.getProductType().getKind() == Enums.Products.SERVICE)
					continue;
			}
			object = new JSONObject();
			try {
				object.put("_id", id);
				// A negative value sends JSON null. onMinQtyConfirm passes -1 for empty or
				// non-numeric input, so such input sends null.
				object.put("min_qty", value < 0 ? JSONObject.NULL : Integer.valueOf(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_set_min_qty));
	}

	private void setTaxes(Boolean nds, JSONArray ids) {
		// Every product gets the same tax_free flag and the same array of tax ids. Switching
		// tax-free on clears the chosen ids and disables the rows, so that case sends an empty
		// array.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("tax_free", nds);
				object.put("taxes", ids);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.dtl_taxes_set));
	}

	private void setExpirationDate(Long timestamp) {
		// A null timestamp is sent as JSON null. The same label is used whether a date is set or
		// cleared.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		String id;
		JSONObject object;
		for (Object o: collectSelectedProductIds()) {
			id = (String) o;
			object = new JSONObject();
			try {
				object.put("_id", id);
				object.put("expiration_date", timestamp == null ? JSONObject.NULL : timestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
			updItems.add((CstObjProduct) productMap.get(id));
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_expclear));
	}

	/**
	 * Изменение цены от текущей цены (процент или сумма)
	 */
	private void applyStorePriceMarkup(double value, boolean percent, double round, boolean basicPrice, ArrayList stores) {
		// Changes each chosen store's current price by a percent or an amount, clamping at 0, and
		// optionally the base price too. Example: a store price of 200 with value 10 and percent
		// true gives 220. A price of 200 with value -250 and percent false gives -50, which
		// becomes 0. The result goes through UtilsStatic.roundTo with the round argument.
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		for (Object o : collectSelectedProductIds()) {
			String id = (String) o;
			CstObjProduct product = (CstObjProduct) productMap.get(id);
			updItems.add(product);
			HashMap storePrices = product.getStorePrices();
			if (storePrices == null) {
				storePrices = new HashMap();
			}
			double basePrice = 0d;
			if (stores != null) {
				Iterator iterator = stores.iterator();
				while (iterator.hasNext()) {
					CstObjParrent store = (CstObjStore) iterator.next();
					double storePrice = product.getStorePrice(store.getId());
					// Each store starts from its own price, so stores with different prices move
					// by different amounts in percent mode.
					double newPrice = UtilsStatic.roundTo(percent ? storePrice + storePrice * value / 100.0 : storePrice + value, round);
					if (newPrice < 0d) {
						newPrice = 0d;
					}
					storePrices.put(store.getId(), newPrice);
				}
			}
			product.setStorePrices(storePrices);
			if (basicPrice) {
				double price = product.getPrice();
				// A negative result leaves basePrice at 0, so the base price is set to 0 rather
				// than kept.
				double newPrice = UtilsStatic.roundTo(percent ? price + price * value / 100.0 : price + value, round);
				if (!(newPrice < 0d)) {
					basePrice = newPrice;
				}
				product.setPrice(basePrice);
			}
			JSONObject object = new JSONObject();
			try {
				object.put("_id", id);
				if (basicPrice) {
					object.put("price", product.getPrice());
				}
				if (stores != null) {
					JSONObject pricesJson = new JSONObject();
					for (Map.Entry entry : (Set<Map.Entry>) storePrices.entrySet()) {
						pricesJson.put((String) entry.getKey(), entry.getValue());
					}
					object.put("store_prices", pricesJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_edit_price));
	}

	/**
	 * Установка фиксированной цены
	 */
	private void applyStorePrice(double value, boolean basicPrice, ArrayList stores) {
		// Example: a value of -5 becomes 0 before anything is written.
		if (value < 0d) {
			value = 0d;
		}
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		for (Object o : collectSelectedProductIds()) {
			String id = (String) o;
			CstObjProduct product = (CstObjProduct) productMap.get(id);
			updItems.add(product);
			if (basicPrice) {
				product.setPrice(value);
			}
			HashMap storePrices = product.getStorePrices();
			if (storePrices == null) {
				storePrices = new HashMap();
			}
			if (stores != null) {
				// Every chosen store gets the same value. Prices for other stores already in the
				// map are kept and sent too.
				for (Object store : stores) {
					storePrices.put(((CstObjStore) store).getId(), value);
				}
				product.setStorePrices(storePrices);
			}
			JSONObject object = new JSONObject();
			try {
				object.put("_id", id);
				if (basicPrice) {
					object.put("price", product.getPrice());
				}
				if (stores != null) {
					JSONObject pricesJson = new JSONObject();
					for (Map.Entry entry : (Set<Map.Entry>) storePrices.entrySet()) {
						pricesJson.put((String) entry.getKey(), entry.getValue());
					}
					object.put("store_prices", pricesJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_edit_price));
	}

	/**
	 * Цена от себестоимости с заданной маржой
	 */
	public void applyMarkupPrice(double margin, double round, boolean basicPrice, ArrayList stores) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		// Products with zero cost are skipped but still listed in updItems, and noCost triggers a
		// message after the request.
		int noCost = 0;
		for (Object o : collectSelectedProductIds()) {
			String id = (String) o;
			CstObjProduct product = (CstObjProduct) productMap.get(id);
			updItems.add(product);
			double cost = product.getCostPrice();
			if (cost == 0d) {
				noCost = 1;
				continue;
			}
			// Example: cost 100 and margin 20 give 1/20 = 0.05, then 0.05 - 0.01 = 0.04, then
			// times 100 = 4, so 100/4 = 25 and the price is 125 before roundTo.
			double newPrice = UtilsStatic.roundTo(cost + cost / ((1.0 / margin - 0.01) * 100.0), round);
			if (basicPrice) {
				product.setPrice(newPrice);
			}
			HashMap storePrices = product.getStorePrices();
			if (storePrices == null) {
				storePrices = new HashMap();
			}
			if (stores != null) {
				for (Object store : stores) {
					storePrices.put(((CstObjStore) store).getId(), newPrice);
				}
			}
			product.setStorePrices(storePrices);
			JSONObject object = new JSONObject();
			try {
				object.put("_id", id);
				if (basicPrice) {
					object.put("price", product.getPrice());
				}
				if (stores != null) {
					JSONObject pricesJson = new JSONObject();
					for (Map.Entry entry : (Set<Map.Entry>) storePrices.entrySet()) {
						pricesJson.put((String) entry.getKey(), entry.getValue());
					}
					object.put("store_prices", pricesJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_edit_price));
		if (noCost != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getString(R.string.msg_ga_prod_no_price));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	}

	/**
	 * Цена от себестоимости с наценкой (процент или сумма)
	 */
	public void applyDiscountPrice(double value, boolean percent, double round, boolean basicPrice, ArrayList stores) {
		ArrayList updItems = new ArrayList();
		JSONArray jsonArray = new JSONArray();
		// Works like applyMarkupPrice but adds a percent or an amount to the cost; zero-cost
		// products are skipped the same way.
		int noCost = 0;
		for (Object o : collectSelectedProductIds()) {
			String id = (String) o;
			CstObjProduct product = (CstObjProduct) productMap.get(id);
			updItems.add(product);
			double cost = product.getCostPrice();
			if (cost == 0d) {
				noCost = 1;
				continue;
			}
			double newPrice;
			// Example: cost 80 with value 25 in percent mode gives 80 + 20 = 100. In amount mode
			// it gives 105.
			if (percent) {
				newPrice = UtilsStatic.roundTo(cost + cost * value / 100.0, round);
			} else {
				newPrice = UtilsStatic.roundTo(cost + value, round);
			}
			if (basicPrice) {
				product.setPrice(newPrice);
			}
			HashMap storePrices = product.getStorePrices();
			if (storePrices == null) {
				storePrices = new HashMap();
			}
			if (stores != null) {
				for (Object store : stores) {
					storePrices.put(((CstObjStore) store).getId(), newPrice);
				}
			}
			product.setStorePrices(storePrices);
			JSONObject object = new JSONObject();
			try {
				object.put("_id", id);
				if (basicPrice) {
					object.put("price", product.getPrice());
				}
				if (stores != null) {
					JSONObject pricesJson = new JSONObject();
					for (Map.Entry entry : (Set<Map.Entry>) storePrices.entrySet()) {
						pricesJson.put((String) entry.getKey(), entry.getValue());
					}
					object.put("store_prices", pricesJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(object);
		}
		sendGroupAction(jsonArray, updItems, getString(R.string.lbl_edit_price));
		// The message about products without cost comes after the request for the others has been
		// sent.
		if (noCost != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getString(R.string.msg_ga_prod_no_price));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	}

	private void onDiscountConfirm(AppCompatEditText editText, DialogInterface dialog, int id) {
		// Non-numeric input leaves 0, and the value is clamped to 0..100. Example: "150" becomes
		// 100, "abc" becomes 0.
		int percent = 0;
		try {
			percent = Integer.parseInt(editText.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		setDiscount(percent);
	}

	private void onMinQtyConfirm(AppCompatEditText editText, DialogInterface dialog, int id) {
		// Empty or non-numeric input becomes -1, which setMinQty sends as null.
		int value;
		try {
			value = Integer.parseInt(editText.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
			value = -1;
		}
		setMinQty(value);
	}

	private void onDiscountPresetClick(AlertDialog dialog, View v) {
		// The button tag holds the preset text set in isGroupItemSelected. It is parsed and
		// clamped like typed input.
		dialog.dismiss();
		int percent = 0;
		try {
			percent = Integer.parseInt(String.valueOf(v.getTag()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		setDiscount(percent);
	}

	/**
	 * Отложенный поиск: выполняется, если строка поиска не изменилась
	 *
	 * @param message Сообщение со строкой поиска
	 * @return true
	 */
	@Override
	public boolean handleMessage(Message message) {
		// Runs the search only for the newest query. Example: queries "ab" then "abc" within 800
		// ms: the "ab" message finds searchQuery "abc" and does nothing, and the "abc" message
		// filters. A message without the key falls back to searchQuery and always matches.
		BaseBundle bundle;
		String key;
		bundle = message.getData();
		if (bundle != null) {
			key = bundle.getString("search", searchQuery);
			if (searchQuery.equals(key)) {
				if (UtilsStatic.isAutoSearchEnabled()) {
					onSearchTextChanged(searchQuery);
				}
			}
		}
		return true;
	}

	/**
	 * Same value as getGroupId; moveToGroup reads this one.
	 */
	public String getCurrentGroupId() {
		return groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * Appends one crumb for the opened group, so callers must open groups one level at a time for
	 * the trail to stay a chain.
	 */
	public void openGroup(String groupId) {
		//Устанавливаем идентификатор текущей группы
		this.groupId = groupId;
		//Добавляем в путь этот элемент
		reloadPath();
		refreshList();
		recyclerView.scrollToPosition(0);
	}

	public void restoreSelection() {
		// Keeps the selection only if its id is among the rows now listed.
		if (selection != null) {
			int size = products.size(), i;
			for (i = 0; i < size; i++) {
				if (((CstObjProduct) products.get(i)).getId().equals(selection.getName())) {
					break; //Выделенный элемент есть в списке
				}
			}
			if (!(i < size)) {
				//Выделенного элемента нет в списке
				selection = null;
			}
		}
		// With no selection left, the first non-group row is wrapped in a new CstObjProduct and
		// reported with code 107. With none at all, an empty selection is reported.
		if (selection == null) {
			//Выбираем первый товар (не группу)
			if (!products.isEmpty()) {
				for (Object o : products) {
					if (((CstObjProduct) o).getProductType().getKind() != Enums.Products.GROUP) {
						TypeSelect message = selection = new TypeSelect(Enums.Selects.PRODUCT, new CstObjProduct((CstObjProduct) o));
						adapter.setSelectedId(message.getName());
						if (listener != null) listener.onTypeSelected(107, selection);
						return;
					}
				}
			}
			if (listener != null) listener.onTypeSelected(107, new TypeSelect(Enums.Selects.PRODUCT, null));
		}
	}

	/**
	 * Returns false while multi-select is off, since the set is then null.
	 */
	public boolean isSelected(String identifier) {
		return selectedIds != null && selectedIds.contains(identifier);
	}

	public void selectProduct(String identifier) {
		addSelection(identifier, true);
	}

	public void deselectProduct(String identifier) {
		removeSelection(identifier, true);
	}

	@Override
	public void addToGroup(Object obj) {
		if (obj instanceof CstObjProduct) selectProduct(((CstObjProduct) obj).getId());
	}

	/**
	 * Пометить элемент по идентификатору
	 *
	 * @param identifier Ид элемента в списке
	 * @param hard       Обновить ли весь список
	 */
	public void addSelection(String identifier, boolean hard) {
		// With hard true the whole set is pushed to the adapter again; otherwise only this id is
		// notified. A null set means multi-select is off, and the call does nothing.
		if (selectedIds == null) {
			return;
		} else {
			selectedIds.add(identifier);
		}
		if (hard) {
			adapter.setSelectedIds(selectedIds);
		} else {
			adapter.notifySelected(identifier);
		}
	}

	@Override
	public int getGroupSize() {
		// Returns 0 while multi-select is off.
		return selectedIds != null ? selectedIds.size() : 0;
	}

	public boolean isMultiSelect() {
		return adapter.isMultiSelect();
	}

	public boolean hasActivePath() {
		// True only below the root and outside multi-select.
		return !groupId.isEmpty() && !groupId.equals("0") && !adapter.isMultiSelect();
	}

	public void removeSelection(String identifier, boolean hard) {
		// Mirrors addSelection: a null set does nothing, and hard pushes the whole set.
		if (selectedIds == null) {
			return;
		} else {
			selectedIds.remove(identifier);
		}
		if (hard) {
			adapter.setSelectedIds(selectedIds);
		} else {
			adapter.notifyDeselected(identifier);
		}
	}

	public void addPathItem(String crumbGroupId) {
		// In flat mode it clears the path and adds nothing. In group mode it appends one crumb
		// whose tag is the group id.
		if (null != pathLayout) {
			if (!groupMode) {
				pathLayout.removeAllViews();
			} else {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				View inflatable = inflater.inflate(R.layout.lay_path_single_tv, pathLayout, false);
				//Элемент хранит идентификатор группы, к которой приведет нажатие
				inflatable.setTag(crumbGroupId);
				inflatable.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a crumb trims every later crumb. Example: crumbs [root, G2, G3,
						// G4] and a tap on G2 remove G4 and G3 and stop at G2. Index 0 is never
						// removed, so tapping the root leaves only the root crumb.
						groupId = (String) v.getTag();
						//Удаляем элементы пути после выбранного
						for (int j = pathLayout.getChildCount() - 1; j > 0; j--) {
							if (((String) pathLayout.getChildAt(j).getTag()).equals(groupId))
								break; //Дошли до нужного элемента
							pathLayout.removeViewAt(j); //Иначе удаляем
						}
						refreshList();
						recyclerView.scrollToPosition(0);
					}
				});
				TextView textView = (TextView) inflatable.findViewById(R.id.tv);
				// Non-root crumbs show the arrow and the group's name from
				// UtilsNetwork.getProducts(), or empty text when the group is not found. The root
				// gets a tinted home icon and no text.
				if (!crumbGroupId.isEmpty() && !crumbGroupId.equals("0")) {
					textView.setCompoundDrawablesWithIntrinsicBounds(arrowIcon, null, null, null);
					try {
						CstObjParrent group = (CstObjProduct) UtilsNetwork.getProducts().get(crumbGroupId);
						Objects.requireNonNull(group);
						textView.setText(group.getName());
					} catch (NullPointerException npe) {
						textView.setText("");
					}
				} else {
					Drawable drawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(getContext(), R.drawable.ic_home_black_24dp));
					DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
					DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
					textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				}
				pathLayout.addView(inflatable);
				if (null != pathScroll) {
					//Прокрутка с задержкой, пока новый элемент получит размеры
					pathScroll.postDelayed(new Runnable() {
						@Override
						public void run() {
							pathScroll.fullScroll(android.view.View.FOCUS_RIGHT);
						}
					}, 100L);
				}
			}
		}
	}

	/**
	 * Toggles the switch when its whole row is tapped. The row's own value is read only when OK is
	 * pressed.
	 */
	private static void toggleSwitch(SwitchCompat switchCompat, View v) {
		switchCompat.setChecked(!switchCompat.isChecked());
	}

	/**
	 * Открыть диалог поверх списка
	 *
	 * @param dialogId Идентификатор диалога
	 * @param args     Ключи для формирования диалогового окна
	 */
	public void openDialog(int dialogId, Bundle args) {
		// Only the marking-type dialog is known, and any other id throws. The dialog id is also
		// the fragment tag, so a second call while one is showing does nothing.
		if (args == null) args = new Bundle();
		args.putInt("dialog_id", dialogId);
		String tag = String.valueOf(dialogId);
		DialogFragment bsInnerMenu;
		switch (dialogId) {
			case R.id.dlg_bs_marking_type:
				//МАРКИРОВКА ТОВАРА
				bsInnerMenu = BSInnerMarkingType.newInstance(args, (requestCode, data) -> onChosenTextResult(requestCode, data));
				break;
			default:
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dialogId + ") не был обработан в switch.");
		}
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag(tag) == null)
			bsInnerMenu.show(fragmentManager, tag);
	}

	/**
	 * Being protected and non-final, this lets a subclass change how a non-PLU scan is applied.
	 * Here it fills the search view and submits it.
	 */
	protected void applyScanSearch(String search) {
		setSearchQuery(search, true);
	}

	@Override
	public boolean onClose() {
		// Returning false lets the search view close as usual.
		filterLayout.setVisibility(android.view.View.VISIBLE);
		return false;
	}

	private void waitAndRefresh() {
		// Runs on its own thread, so the five-second sleep does not block the UI. Any exception is
		// ignored.
		try {
			Thread.sleep(1000 * 5L);
			UtilsNetwork.getProductsLogged(true);
		} catch (Exception e) {
		}
	}

	private void addScannedProduct(String searchPlu, double searchWeightOfPlu) {
		// The PLU part of the scan is looked up as a barcode. An unknown code only shows a
		// snackbar.
		CstObjProduct product = UtilsNetwork.getProductByBarcode(searchPlu);
		if (product != null) {
			// Change, movement, purchase and return-purchase documents reject services and sets.
			// Other document types accept any kind.
			switch (document.getDocType().getOperation()) {
				case CHANGE:
				case MOVEMENT:
				case PURCHASE:
				case RETURN_PURCHASE:
					if (product.isService() || product.isSet()) {
						Snackbar.make(recyclerView, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT).show();
						return;
					}
					break;
				default:
					break;
			}
			CstObjProductToDoc item = new CstObjProductToDoc(product);
			item.setQty(searchWeightOfPlu);
			item.setOriginalQty(searchWeightOfPlu);
			item.setPrice(product.getPriceForDoc(document));
			// For an inventory document the scanned weight is the maximum, and the quantity is the
			// difference from the stock. Example: a weight of 1.25 with stock 0.75 gives a
			// quantity of 0.5.
			if (document.isInventory()) {
				item.setMaxQty(searchWeightOfPlu);
				item.setQty(searchWeightOfPlu - product.getCostForDoc(document));
			} else if (document.isSale() || document.isMovement() || document.isRecycling() || document.isReturnPurchase()) {
				// Sale, movement, recycling and return-purchase documents cap the quantity at the
				// product's stock. Other documents have no cap.
				item.setMaxQty(product.getCostForDoc(document));
			} else {
				item.setMaxQty(Double.MAX_VALUE);
			}
			// A sale uses the larger of the document and product discounts. Example: a document
			// discount of 5 and a product discount of 10 give 10.
			if (document.isSale())
				item.setDiscount(document.getDiscount().doubleValue() > product.getDiscount().doubleValue() ? document.getDiscount() : product.getDiscount());
			showOperationPluSheet(R.id.ll_bs_operation_plu, item);
		} else {
			Snackbar.make(recyclerView, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Cancels every request tagged with TAG, including the pricelist download.
	 */
	private static void onPdfDialogCancel(DialogInterface dialog, int i) {
		UtilsHttpHelper.cancelRequests(TAG);
	}

	/**
	 * Групповое действие над выделенными элементами
	 *
	 * @param id Идентификатор действия
	 * @return Обработано ли действие
	 */
	@Override
	public boolean isGroupItemSelected(int id) {
		// Every action needs a non-empty selection; without one, a toast is shown and false is
		// returned. An unknown id with a selection returns false without the toast.
		if (selectedIds != null && !selectedIds.isEmpty()) {
			String kitWarning = "";
			switch (id) {
				case R.id.ab_delete: {
					if (!UtilsStatic.isMenuAllowed("catalog=>delete")) {
						Snackbar.make(recyclerView, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
						return true;
					}
					// Counts only non-group items among the deleted ids, nested ones included.
					// Example: one selected group holding three items gives 3. Any item with kits
					// adds the kit warning in front of the message.
					long count = 0L;
					for (Object o : collectSelectedIds()) {
						CstObjProduct product = (CstObjProduct) productMap.get(o);
						if (!product.getKits().isEmpty()) {
							kitWarning = getString(R.string.msg_ga_prod_kit_component) + " ";
						}
						if (((CstObjProduct) productMap.get(o)).getProductType().getKind() != Enums.Products.GROUP) {
							count += 1L;
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.title_dlg_warning);
					builder.setMessage(kitWarning + App.getAppResources().getString(R.string.msg_ga_was_deleted, String.valueOf(count)));
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSelected();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.create().show();
					return true;
				}
				case R.id.ab_more:
					showBottomSheet(R.id.ll_bs_group_action);
					return true;
				case R.id.ll_bs_ga_barcode: {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.title_dlg_warning);
					builder.setMessage(R.string.msg_generate_bc);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							generateBarcodes();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.create().show();
					return true;
				}
				case R.id.ll_bs_ga_categories: {
					// Sends one category list per flattened product to ActCategory. The answer
					// comes back under request code 129.
					ArrayList categories = new ArrayList();
					for (Object o : collectSelectedProductIds()) {
						categories.add(((CstObjProduct) productMap.get(o)).getCategories());
					}
					Intent intent = new Intent(getContext(), ActCategory.class);
					intent.putExtra("ARG.category", categories);
					startActivityForResult(intent, 129);
					return true;
				}
				case R.id.ll_bs_ga_country: {
					Intent intent = new Intent(getActivity(), ActSelectCountry.class);
					intent.putExtra("ARG.local", true);
					startActivityForResult(intent, 147);
					return true;
				}
				case R.id.ll_bs_ga_discount: {
					Context context = getContext();
					View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_ga_dlg_discount, null, false);
					AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.et_discount);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.btn_menu_set_discount);
					builder.setView(view);
					builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onDiscountConfirm(editText, dialog, which));
					builder.setNegativeButton(android.R.string.cancel, null);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					View.OnClickListener presetListener = v -> onDiscountPresetClick(alertDialog, v);
					ArrayList<Button> presets = new ArrayList<>();
					presets.add((Button) view.findViewById(R.id.btn_dis1));
					presets.add((Button) view.findViewById(R.id.btn_dis2));
					presets.add((Button) view.findViewById(R.id.btn_dis3));
					presets.add((Button) view.findViewById(R.id.btn_dis4));
					presets.add((Button) view.findViewById(R.id.btn_dis5));
					for (View button : presets) {
						button.setVisibility(View.GONE);
						button.setOnClickListener(presetListener);
					}
					//Показываем кнопки с предустановленными скидками
					try {
						// Shows one button per preset, up to five; extra presets are ignored and
						// unused buttons stay hidden. Example: presets ["5","10","15"] show "5%",
						// "10%" and "15%" on the first three buttons.
						JSONArray array = new JSONArray(UtilsStatic.getDiscountPresets());
						int length = array.length();
						int size = presets.size();
						int buttonIndex = 0;
						for (int i = 0; i < length && buttonIndex < size; i++, buttonIndex++) {
							String discount = array.optString(i, "0");
							Button button = presets.get(buttonIndex);
							button.setVisibility(View.VISIBLE);
							button.setTag(discount);
							button.setText(discount + "%");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				case R.id.ll_bs_ga_excisable:
					showBottomSheet(R.id.ll_bs_product_excisable);
					return true;
				case R.id.ll_bs_ga_expclear: {
					// A picked date goes through dateListener to onExpirationDatePicked.
					// Cancelling the picker clears the date.
					DatePickerDialog datePicker = DatePickerDialog.newInstance(dateListener);
					datePicker.setOkText(R.string.lbl_setup);
					datePicker.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
					datePicker.setCancelText(R.string.lbl_clear);
					datePicker.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
					//Отмена выбора даты очищает срок годности
					datePicker.setOnCancelListener(dialogInterface -> onExpirationCleared(dialogInterface));
					datePicker.setOnDismissListener(dialogInterface -> onExpirationDialogDismissed(dialogInterface));
					datePicker.show(getActivity().getSupportFragmentManager(), "");
					return true;
				}
				case R.id.ll_bs_ga_marking: {
					Bundle args = new Bundle();
					// Each country passes its own string array to the same marking dialog, and
					// onChosenTextResult picks the field by country.
					args.putInt("array_content", R.array.arr_marking_type_ru);
					openDialog(R.id.dlg_bs_marking_type, args);
					return true;
				}
				case R.id.ll_bs_ga_marking_kz: {
					Bundle args = new Bundle();
					args.putInt("array_content", R.array.arr_marking_type_kz);
					openDialog(R.id.dlg_bs_marking_type, args);
					return true;
				}
				case R.id.ll_bs_ga_marking_ua: {
					Bundle args = new Bundle();
					args.putInt("array_content", R.array.arr_marking_type_ua);
					openDialog(R.id.dlg_bs_marking_type, args);
					return true;
				}
				case R.id.ll_bs_ga_marking_ukr:
					showBottomSheet(R.id.ll_bs_product_marking_type_ukr);
					return true;
				case R.id.ll_bs_ga_min_qty: {
					Context context = getContext();
					View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_ga_dlg_min_qty, null, false);
					AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.et_min_qty);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.dtl_min_qty_edit);
					builder.setView(view);
					builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onMinQtyConfirm(editText, dialog, which));
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.create().show();
					return true;
				}
				case R.id.ll_bs_ga_move: {
					// Passes the selected ids unflattened and the current group. The chosen
					// destination returns under request code 144.
					Intent intent = new Intent(getActivity(), ActListGroup.class);
					intent.putStringArrayListExtra("ARG.id", new ArrayList<>(selectedIds));
					intent.putExtra("ARG.id_group", groupId);
					startActivityForResult(intent, 144);
					return true;
				}
				case R.id.ll_bs_ga_operation:
					showBottomSheet(R.id.ll_bs_create_doc);
					return true;
				case R.id.ll_bs_ga_price:
					startActivityForResult(new Intent(getContext(), ActEditPrice.class), 131);
					return true;
				case R.id.ll_bs_ga_pricelist:
					if (!UtilsStatic.isMenuAllowed("catalog=>price_labels")) {
						Snackbar.make(sortTabs, R.string.lbl_access_deny, Snackbar.LENGTH_LONG).show();
						return true;
					}
					// Needs an ActBase host. Up to Build.VERSION_CODES.P the
					// WRITE_EXTERNAL_STORAGE permission is requested first, and
					// startPricelistActivity runs from its callback. Later versions open
					// ActGetPricelist directly. Both paths end in request code 130.
					if (getActivity() instanceof ActBase) {
						ActBase baseCompatActivity = (ActBase) getActivity();
						//До Android 10 нужно разрешение на запись
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
							(baseCompatActivity.permissionChecker = UtilsPermissionChecker.createFor(baseCompatActivity)).setPermissionCallback(this::startPricelistActivity);
							baseCompatActivity.permissionChecker.setPermissionCancel(FrgListProduct::doNothingStorage);
							baseCompatActivity.permissionChecker.checkAndRequestPermissions(146, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
						} else {
							Intent i = new Intent(getContext(), ActGetPricelist.class).putExtra("ARG.config", "ARG.product");
							startActivityForResult(i, 130);
						}
					}
					return true;
				case R.id.ll_bs_ga_sno:
					showBottomSheet(R.id.ll_bs_product_sno);
					return true;
				case R.id.ll_bs_ga_supplier: {
					Intent intent = new Intent(getActivity(), ActSelect.class);
					intent.putExtra("ARG.mask", 1);
					startActivityForResult(intent, 140);
					return true;
				}
				case R.id.ll_bs_ga_ua_enterprise_id:
					showBottomSheet(R.id.ll_bs_product_ua_enterprise_id);
					return true;
				case R.id.ll_bs_ga_value_store: {
					// Collects inventory items from the selection, nested ones included. Only
					// owners may open the stock screen; others get a warning instead.
					HashSet inventoryIds = new HashSet();
					for (Object o : collectSelectedIds()) {
						if (((CstObjProduct) productMap.get(o)).getProductType().getKind() == Enums.Products.INVENTORY) {
							inventoryIds.add(o);
						}
					}
					if (!UtilsStatic.isOwner()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.title_dlg_warning);
						builder.setMessage(R.string.msg_owner_functional);
						builder.create().show();
						return true;
					}
					Intent intent = new Intent(getActivity(), ActFrame.class);
					intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_VALUE_STORE");
					intent.putExtra("ARG.data", inventoryIds);
					intent.putExtra("info_subgroup", true);
					startActivityForResult(intent, 145);
					return true;
				}
				case R.id.ll_bs_ga_vat:
					showBottomSheet(R.id.ll_bs_taxes_list);
					return true;
				case R.id.ll_bs_ga_weight:
					showWeightDialog();
					return true;
				default:
					return false;
			}
		}
		try {
			Toast.makeText(getContext(), App.getAppResources().getString(R.string.toast_error_ga), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Выбор весового/штучного товара для выделенных элементов
	 */
	private void showWeightDialog() {
		// The order of the two entries defines the item index that onWeightChosen turns into true
		// or false.
		ArrayList<String> items = new ArrayList<>();
		items.add(App.getAppResources().getString(R.string.weight));
		items.add(App.getAppResources().getString(R.string.piece));
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.btn_menu_weight);
		builder.setItems(items.toArray(new String[items.size()]), (dialog, which) -> onWeightChosen(dialog, which));
		builder.setNegativeButton(R.string.lbl_cancel, null);
		builder.show();
	}

	/**
	 * Показать выпадашку по идентификатору
	 *
	 * @param id Идентификатор выпадашки
	 */
	private void showBottomSheet(int id) {
		// Inflates the layout for the requested sheet and routes its rows to onBottomSheetClick
		// through one listener; some sheets wire their own buttons. Unknown ids inflate nothing
		// and show no dialog. The peek height is the screen height, except for the group-action
		// sheet.
		Activity activity = getActivity();
		if (null == activity)
			return;
		else {
			BottomSheetDialog dialog = new BottomSheetDialog(getContext());
			View.OnClickListener listener = v -> onBottomSheetClick(dialog, v);
			LayoutInflater inflater = activity.getLayoutInflater();
			int peekHeight = App.getDisplayMetrics().heightPixels; //Высота экрана в пикселях
			View view = null;
			switch (id) {
				case R.id.ll_bs_create_product:
					view = inflater.inflate(R.layout.bottom_sheet_create_product, null, false);
					view.findViewById(R.id.ll_bsProductGroup).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsProductInventory).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsProductService).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsProductSet).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsProductBarcode).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsProductImport).setOnClickListener(listener);
					break;
				case R.id.ll_bs_create_doc:
					view = inflater.inflate(R.layout.bottom_sheet_create_doc, null, false);
					view.findViewById(R.id.ll_bsOperationSale).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationPurchase).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationReturnSale).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationReturnPurchase).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationCapitalization).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationRecycling).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationInventory).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsOperationMovement).setOnClickListener(listener);
					break;
				case R.id.ll_bs_group_action:
					view = inflater.inflate(R.layout.bottom_sheet_group_action, null, false);
					view.findViewById(R.id.ll_bs_ga_categories).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_price).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_discount).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_barcode).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_pricelist).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_expclear).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_vat).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_move).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_operation).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_value_store).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_weight).setOnClickListener(listener);
					// Country-specific rows get a listener and are made visible only when the
					// country preference matches.
					if (App.getPreferenceString("country").equals("country_RU")) {
						view.findViewById(R.id.ll_bs_ga_sno).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_sno).setOnClickListener(listener);
						view.findViewById(R.id.ll_bs_ga_marking).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_marking).setOnClickListener(listener);
						view.findViewById(R.id.ll_bs_ga_excisable).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_excisable).setOnClickListener(listener);
					}
					if (App.getPreferenceString("country").equals("country_KZ")) {
						view.findViewById(R.id.ll_bs_ga_marking_kz).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_marking_kz).setOnClickListener(listener);
					}
					if (App.getPreferenceString("country").equals("country_UA")) {
						view.findViewById(R.id.ll_bs_ga_marking_ua).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_marking_ua).setOnClickListener(listener);
						view.findViewById(R.id.ll_bs_ga_marking_ukr).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_marking_ukr).setOnClickListener(listener);
						view.findViewById(R.id.ll_bs_ga_ua_enterprise_id).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ll_bs_ga_ua_enterprise_id).setOnClickListener(listener);
					}
					view.findViewById(R.id.ll_bs_ga_country).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_supplier).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_ga_min_qty).setOnClickListener(listener);
					peekHeight = getResources().getDimensionPixelSize(R.dimen.bs_operation_actions_height);
					break;
				case R.id.ll_bs_import_excel:
					view = inflater.inflate(R.layout.bottom_sheet_import_excel, null, false);
					break;
				case R.id.ll_bs_menu_group:
					view = inflater.inflate(R.layout.bottom_sheet_menu_group, null, false);
					view.findViewById(R.id.ll_bsGroupEdit).setOnClickListener(listener);
					view.findViewById(R.id.ll_bsGroupDelete).setOnClickListener(listener);
					break;
				case R.id.ll_bs_taxes_list: {
					// IDS holds the tax ids ticked in this sheet and starts empty. The rows
					// therefore open unticked, and products get only what is chosen now.
					final HashSet IDS = new HashSet();
					final ArrayList<V4ItemTax> TAXS = new ArrayList<>();
					try {
						JSONArray taxRates = new JSONArray(UtilsStatic.getTaxesRates());
						for (int i = 0; i < taxRates.length(); i++) {
							V4Parent parent = V4ItemTax.PARSER.fromJson(taxRates.optJSONObject(i));
							// Deleted tax rates are not offered.
							if (parent.isDeleted()) continue;
							TAXS.add((V4ItemTax) parent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					view = getLayoutInflater().inflate(R.layout.bottom_sheet_taxes_list, null, false);
					TextView info = view.findViewById(R.id.tv_info);
					if (null != info) {
						info.setText(R.string.dtl_taxes_info_goods);
						info.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
					}
					ViewGroup parent = view.findViewById(R.id.ll_list);
					final ArrayList<CheckedTextView> textViews = new ArrayList<>();
					//Добавляем элемент без налога (если включен, остальные недоступны)
					View switchView = getLayoutInflater().inflate(R.layout.cst_elem_switcher, parent, false);
					// The tax-free switch comes first. Switching it on clears the chosen ids and
					// disables every tax row.
					SwitchCompat switchCompat = switchView.findViewById(R.id.sw_tax_free);
					switchCompat.setChecked(false);
					switchView.setOnClickListener(v -> toggleTaxFree(switchCompat, v));
					switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> onTaxFreeChanged(IDS, textViews, buttonView, isChecked));
					parent.addView(switchView);
					//Добавляем перечень налогов
					for (V4ItemTax taxPrefItem: TAXS) {
						View taxView = getLayoutInflater().inflate(R.layout.cst_list_item_multi_select, parent, false);
						CheckedTextView taxTextView = taxView.findViewById(R.id.tv_name);
						textViews.add(taxTextView);
						taxTextView.setEnabled(true);
						taxTextView.setOnClickListener(v -> toggleTax(IDS, taxPrefItem, taxTextView, v));
						// Each row shows the tax name and its rate formatted by UtilsConverter
						// with the percent unit.
						taxTextView.setText(taxPrefItem.getName() + " / " + UtilsConverter.formatNumberWithUnit(taxPrefItem.getRate(), 2, "%"));
						if (IDS.contains(taxPrefItem.getId())) {
							taxTextView.setChecked(true);
						}
						parent.addView(taxView);
					}
					// OK sends the switch state and the ticked ids to setTaxes and closes the
					// sheet.
					view.findViewById(R.id.btn_ok).setOnClickListener(v -> onTaxesConfirm(switchCompat, IDS, dialog, v));
					break;
				}
				case R.id.ll_bs_display_learn:
					view = inflater.inflate(R.layout.bottom_sheet_display_learn, null, false);
					view.findViewById(R.id.ll_disable).setOnClickListener(listener);
					// Starts unchecked every time the sheet opens. Both the row and the switch go
					// to onBottomSheetClick.
					learnSwitch = view.findViewById(R.id.sw_disable);
					learnSwitch.setChecked(false);
					learnSwitch.setOnClickListener(listener);
					break;
				case R.id.ll_bs_product_excisable: {
					view = inflater.inflate(R.layout.bottom_sheet_product_excisable, null, false);
					SwitchCompat switchCompat = view.findViewById(R.id.sw_excisable);
					switchCompat.setChecked(false);
					// Tapping the row toggles the switch, and OK sends its state to setExcisable.
					view.findViewById(R.id.ll_bsExcisable).setOnClickListener(v -> toggleSwitch(switchCompat, v));
					view.findViewById(R.id.btn_ok).setOnClickListener(v -> onExcisableConfirm(switchCompat, dialog, v));
					break;
				}
				case R.id.ll_bs_product_sno:
					view = inflater.inflate(R.layout.bottom_sheet_product_sno, null, false);
					view.findViewById(R.id.ll_bs_sno_not).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_sno_01).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_sno_02).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_sno_03).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_sno_04).setOnClickListener(listener);
					view.findViewById(R.id.ll_bs_sno_05).setOnClickListener(listener);
					break;
				case R.id.ll_bs_product_marking_type_ukr: {
					view = inflater.inflate(R.layout.bottom_sheet_product_marking_type_ukr, null, false);
					AppCompatEditText editText = view.findViewById(R.id.et_marking);
					// The keyboard action and the OK button both send the typed text to
					// setUkrMarkingType.
					editText.setOnEditorActionListener((v, actionId, event) -> onMarkingEditorAction(editText, dialog, v, actionId, event));
					view.findViewById(R.id.btn_ok).setOnClickListener(v -> onMarkingConfirm(editText, dialog, v));
					break;
				}
				case R.id.ll_bs_product_ua_enterprise_id: {
					view = inflater.inflate(R.layout.bottom_sheet_product_ua_enterprise_id, null, false);
					AppCompatEditText editTextEid = view.findViewById(R.id.et_enterprise_id);
					editTextEid.setOnEditorActionListener((v, actionId, event) -> onEnterpriseIdEditorAction(editTextEid, dialog, v, actionId, event));
					view.findViewById(R.id.btn_ok).setOnClickListener(v -> onEnterpriseIdConfirm(editTextEid, dialog, v));
					break;
				}
				default:
					break;
			}
			if (view != null) {
				dialog.setContentView(view);
				// The sheet can be dragged away, and its peek height is the value chosen in the
				// switch above.
				BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
				BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(peekHeight);
				// On tablets the sheet window is made content-wide once the dialog is shown.
				dialog.setOnShowListener(dialogInterface -> setSheetWidth(dialog, dialogInterface));
				//Убираем фон контейнера BottomSheet
				dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
				dialog.show();
			}
		}
	} //showBottomSheet()

	/**
	 * Sends the switch state to setExcisable and closes the sheet.
	 */
	private void onExcisableConfirm(SwitchCompat switchCompat, BottomSheetDialog dialog, View v) {
		setExcisable(switchCompat.isChecked());
		dialog.dismiss();
	}

	/**
	 * Returning true for these actions consumes them; other actions return false and are left to
	 * the system.
	 */
	private boolean onMarkingEditorAction(AppCompatEditText editText, BottomSheetDialog dialog, TextView v, int actionId, KeyEvent event) {
		//Только действия "Далее" и "Готово"
		if (actionId != 5 && actionId != 6) {
			return false;
		}
		setUkrMarkingType(editText.getText().toString());
		dialog.dismiss();
		return true;
	}

	private void onMarkingConfirm(AppCompatEditText editText, BottomSheetDialog dialog, View v) {
		setUkrMarkingType(editText.getText().toString());
		dialog.dismiss();
	}

	/**
	 * Same handling as onMarkingEditorAction, but it sends the text to setEnterpriseId.
	 */
	private boolean onEnterpriseIdEditorAction(AppCompatEditText editText, BottomSheetDialog dialog, TextView v, int actionId, KeyEvent event) {
		//Только действия "Далее" и "Готово"
		if (actionId != 5 && actionId != 6) {
			return false;
		}
		setEnterpriseId(editText.getText().toString());
		dialog.dismiss();
		return true;
	}

	private void onEnterpriseIdConfirm(AppCompatEditText editText, BottomSheetDialog dialog, View v) {
		setEnterpriseId(editText.getText().toString());
		dialog.dismiss();
	}

	/**
	 * Switching on clears the chosen ids and unticks and disables all rows. Switching off only
	 * enables them again and leaves them unticked.
	 */
	private static void onTaxFreeChanged(HashSet ids, ArrayList textViews, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			ids.clear();
		}
		for (CheckedTextView textView : (ArrayList<CheckedTextView>) textViews) {
			if (isChecked) {
				textView.setChecked(false);
			}
			textView.setEnabled(!isChecked);
		}
	}

	/**
	 * The ids set decides the state, and the check mark is set to match it.
	 */
	private static void toggleTax(HashSet ids, V4ItemTax tax, CheckedTextView textView, View v) {
		if (ids.contains(tax.getId())) {
			textView.setChecked(false);
			ids.remove(tax.getId());
		} else {
			textView.setChecked(true);
			ids.add(tax.getId());
		}
	}

	/**
	 * The ticked ids are copied into a JSONArray, so later changes to the set do not affect the
	 * request.
	 */
	private void onTaxesConfirm(SwitchCompat switchCompat, HashSet ids, BottomSheetDialog dialog, View v) {
		setTaxes(switchCompat.isChecked(), new JSONArray(ids));
		dialog.dismiss();
	}

	/**
	 * Выпадашка с подтверждением добавления весового товара в документ
	 *
	 * @param id   Идентификатор выпадашки
	 * @param item Товар для документа
	 */
	private void showOperationPluSheet(int id, CstObjProductToDoc item) {
		// Shows the product name and the parsed quantity with three decimals and the item's unit
		// before anything is added.
		BottomSheetDialog dialog = new BottomSheetDialog(getContext());
		View.OnClickListener listener = v -> onPluSheetClick(item, dialog, v);
		View view = null;
		if (id == R.id.ll_bs_operation_plu) {
			view = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_plu, null, false);
			view.findViewById(R.id.btn_ok).setOnClickListener(listener);
			((TextView) view.findViewById(R.id.tv_name)).setText(item.getProduct().getName());
			TextView qtyText = (TextView) view.findViewById(R.id.tv_qty);
			if (qtyText != null) {
				qtyText.setText(UtilsConverter.formatNumberWithUnit(item.getQty().doubleValue(), 3, item.getUnit()));
			}
		}
		if (view != null) {
			dialog.setContentView(view);
			BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
			BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
			dialog.setOnShowListener(dialogInterface -> setPluSheetWidth(dialog, dialogInterface));
			dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
			dialog.show();
		}
	}

	/**
	 * Only OK sends the item with code 122. Any other tap just closes the sheet.
	 */
	private void onPluSheetClick(CstObjProductToDoc item, BottomSheetDialog dialog, View v) {
		if ((v != null ? v.getId() : 0) == R.id.btn_ok) {
			TypeSelect select = new TypeSelect(Enums.Selects.PRODUCT_DOC, item);
			if (listener != null) listener.onTypeSelected(122, select);
		}
		dialog.dismiss();
	}

	/**
	 * Called from the show listener because the window layout can be changed only once the dialog
	 * is shown.
	 */
	private static void setSheetWidth(BottomSheetDialog dialog, DialogInterface dialogInterface) {
		//Меняем ширину BottomSheet на планшете
		if (App.isTablet()) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Same width rule as setSheetWidth, for the PLU sheet.
	 */
	private static void setPluSheetWidth(BottomSheetDialog dialog, DialogInterface dialogInterface) {
		//Меняем ширину BottomSheet на планшете
		if (App.isTablet()) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	private static void toggleTaxFree(SwitchCompat switchCompat, View v) {
		switchCompat.setChecked(!switchCompat.isChecked());
	}

	/**
	 * Starts the progress notification, sends the whole array in one request through
	 * UtilsHttpHelper.importProductsDefault, and reports the outcome with a toast and a
	 * notification under the same id. The result label also marks deletions, so a delete is
	 * recognised only when it matches the btn_menu_delete text.
	 */
	private void sendGroupAction(JSONArray jsonArray, ArrayList items, String result) {
		//Уведомление о ходе выполнения
		Context context = getContext();
		// One builder and one notification id are shared by the start and success notifications.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
		final int notificationId = UtilsNotification.nextNotificationId();

		showGaStartNotification(builder, notificationId, result);

		UtilsHttpHelper.importProductsDefault(jsonArray.toString(), new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onSuccess(JSONObject object) {
				// Success needs a non-null response whose status is true; anything else is treated
				// as a failure.
				if (object != null && object.optBoolean("status", false)) {
					Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_ga_correct), Toast.LENGTH_LONG).show();
					reloadProducts(true);
					//После удаления сбрасываем выделение
					if (result.equals(getString(R.string.btn_menu_delete))) {
						// After a delete the selection is emptied and the host gets code 130 with
						// an empty bundle.
						if (selectedIds != null) {
							selectedIds.clear();
						}
						if (listener != null)
							listener.onFragmentResult(130, new Bundle());
					}
					showGaSuccessNotification(builder, notificationId, result);
				} else {
					Toast.makeText(App.getAppContext(), App.getAppResources().getString(R.string.toast_error_ga), Toast.LENGTH_LONG).show();
					// The failure notification carries the products from this request.
					showGaFailNotification(notificationId, items, result);
				}
			}

			@Override
			public void onError(String error) {
				UtilsLog.logError(TAG, error);
				LibErrors.dispatchErrorMessage(error, null);
				showGaFailNotification(notificationId, items, result);
			}
		});
	}

	/**
	 * Posts the in-progress notification through UtilsNotification. The builder and id are kept
	 * and reused by the success notification.
	 */
	private void showGaStartNotification(NotificationCompat.Builder builder, int notificationId, String message) {
		Context context = getContext();
		Resources resources = getResources();

		String contentTitle = resources.getString(R.string.job_ga_start);
		String tickerText = resources.getString(R.string.job_ga_start);

		Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.notify_large_icon);
		Bitmap bitmapImage = UtilsConverter.drawableToBitmap(drawable);

		builder.setContentTitle(contentTitle)
				.setContentText(message)
				.setCategory("progress")
				.setAutoCancel(true)
				.setTicker(tickerText)
				.setProgress(0, 0, true)
				.setPriority(1)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setLargeIcon(bitmapImage);
		UtilsNotification.notifyWithChannel(notificationId, builder.build());
	}

	/**
	 * Fills the same builder with the success title and the result label, then posts it under the
	 * same id.
	 */
	private void showGaSuccessNotification(NotificationCompat.Builder builder, int notificationId, String message) {
		Context context = getContext();
		Resources resources = getResources();

		String contentTitle = resources.getString(R.string.job_ga_success);
		String tickerText = resources.getString(R.string.job_ga_success);

		Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.notify_large_icon);
		Bitmap bitmapImage = UtilsConverter.drawableToBitmap(drawable);

		builder.setContentTitle(contentTitle)
				.setContentText(message)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setPriority(-2)
				.setLargeIcon(bitmapImage)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setProgress(0, 0, false);
		UtilsNotification.notifyWithChannel(notificationId, builder.build());

		// The success notification is cancelled five seconds after it is posted.
		UtilsNotification.cancelNotificationDelayed(notificationId, 5 * 1000L);
	}

	/**
	 * Uses a new builder. Tapping the notification opens ActWork with the product menu id and the
	 * items that were in the failed request.
	 */
	private void showGaFailNotification(int notificationId, ArrayList products, String message) {
		Context context = getContext();
		Resources resources = getResources();

		Intent clickIntent = new Intent(context, ActWork.class);
		clickIntent.putExtra("ARG.ga_menu_id", R.id.mi_product);
		clickIntent.putExtra("ARG.ga_list", products);
		//Уникальное действие, чтобы PendingIntent не переиспользовал старые экстры
		clickIntent.setAction(UUID.randomUUID().toString());
		// Request code 0 is shared with other PendingIntents, so the unique action set above keeps
		// this intent's extras apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, clickIntent, UtilsStatic.getPendingIntentFlags());

		String contentTitle = resources.getString(R.string.job_ga_fail);
		String tickerText = resources.getString(R.string.job_ga_fail);

		Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.notify_large_icon);
		Bitmap bitmapImage = UtilsConverter.drawableToBitmap(drawable);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
		builder.setContentTitle(contentTitle)
				.setContentText(message)
				.setTicker(tickerText)
				.setCategory("err")
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setPriority(2)
				.setOnlyAlertOnce(true)
				.setSmallIcon(R.mipmap.notify_small_icon_products)
				.setLargeIcon(bitmapImage);
		UtilsNotification.notifyWithChannel(notificationId, builder.build());
	}

	/**
	 * Carries what is needed to present a downloaded PDF: the file, its names and how to build its
	 * URI. useFileUri true builds a file URI and grants nothing; false builds one with
	 * UtilsStatic.getFileUri and grants access to the apps that can open it.
	 */
	private class SaveDocPdfJob {
		private int notificationId;
		private int stage;
		private Context context;
		private File file;
		private String docName;
		private String subject;
		private boolean ready;
		private boolean useFileUri;

		public SaveDocPdfJob(Context context, File file, String docName, String subject, boolean useFileUri) {
			this.context = context;
			this.file = file;
			this.docName = docName;
			this.subject = subject;
			this.ready = false;
			this.useFileUri = useFileUri;
		}

		/**
		 * Cancels this job's notification and every request tagged with TAG.
		 */
		public void cancelJob() {
			UtilsNotification.cancelNotification(notificationId);
			UtilsHttpHelper.cancelRequests(TAG);
		}

		public boolean isReady() {
			return ready;
		}

		public void setStage(int stage) {
			this.stage = stage;
		}

		/**
		 * Prefers a viewer for the file's MIME type. When none resolves, it falls back to a
		 * text/plain send intent carrying the file as a stream. The intent is put into a
		 * notification rather than started directly.
		 */
		public void showResult() {
			Resources resources = context.getResources();
			String contentTitle;
			String tickerText;
			Uri uri;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The URI kind follows useFileUri, which printPricelist sets from whether the external
			// files directory was available.
			if (useFileUri) uri = Uri.fromFile(file);
			else uri = UtilsStatic.getFileUri(getContext(), file);
			intent.setDataAndType(uri, UtilsStatic.getMimeType(file.getName()));
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// URI permissions are granted to each matching viewer only for content URIs.
			if (null != resInfoList && !resInfoList.isEmpty()) {
				if (!useFileUri)
					for (ResolveInfo resolveInfo : resInfoList)
						context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				//Нет приложения для просмотра - предлагаем отправить
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> sendResInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (null != sendResInfoList && !sendResInfoList.isEmpty() && !useFileUri)
					for (ResolveInfo resolveInfo : sendResInfoList)
						context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, "");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			// Request code 0 with the flags from UtilsStatic.getPendingIntentFlags.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, UtilsStatic.getPendingIntentFlags());
			contentTitle = resources.getString(R.string.job_save_doc_pdf_done);
			tickerText = resources.getString(R.string.job_fmt_save_doc_pdf_done, subject);
			Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.notify_large_icon);
			Bitmap bitmapImage = UtilsConverter.drawableToBitmap(drawable);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_location");
			builder.setContentTitle(contentTitle)
					.setContentText(subject)
					.setTicker(tickerText)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true)
					.setContentIntent(contentIntent)
					.setPriority(2)
					.setSmallIcon(R.mipmap.notify_small_icon_pdf)
					.setLargeIcon(bitmapImage);
			UtilsNotification.notifyWithChannel(notificationId, builder.build());
		}
	}
}
