/*
 * Shows the logged-in user's clients as a searchable, sorted list with one selected client, and
 * reports that selection to the host through listener. loadClients copies the client map from
 * UtilsNetwork into allClients. updateList then filters that set by searchQuery, sorts it into
 * displayedClients (which the adapter shares) and calls validateSelection, so the selection is
 * always a shown row or empty. A broadcast receiver registered in onCreate patches allClients from
 * job events or reloads it. The barcode menu item asks for the camera permission and starts a
 * scanner activity, and a code found under scan_card in preferences on resume becomes the search
 * query.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.activity.ActBarcodeAddClient;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActHmsBCAddClient;
import com.mellelor.adapters.AdapterClientListSwipe;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;

import static com.mellelor.types.Enums.Selects.CLIENT;

/**
 * Besides search callbacks it handles row clicks from the adapter, where the position value
 * selects a mode rather than a row index.
 */
public class FrgListClient extends FrgParent implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, IntrOnRecyclerItemClickListener {
	public static final String TAG = "FrgListClient";

	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private AdapterClientListSwipe clientAdapter;
	/**
	 * Unfiltered clients from the last load plus broadcast changes; the raw list is cast to
	 * CstObjClient wherever it is read.
	 */
	private ArrayList allClients;
	/**
	 * The same instance is handed to the adapter, so updateList clears and refills it in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList displayedClients;
	/**
	 * Its name is compared with client ids, so it identifies a client by id.
	 */
	protected TypeSelect selectedItem = null;
	private SwipeRefreshLayout swipeRefresh;
	private View emptyView;
	private TextView emptyText;
	private ImageView emptyImage;
	protected SearchView searchView;
	private String searchQuery = "";
	/**
	 * Restored from saved state and passed to the adapter through setSelectedIds; saved again in
	 * onSaveInstanceState.
	 */
	private HashSet containSet;

	public FrgListClient() {
		// Required empty public constructor
	}

	public static FrgListClient newInstance() {
		return new FrgListClient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Get Arguments from savedInstanceState if not present get from
		// getArguments();
		if (savedInstanceState == null) {
			// Without saved state, the creation arguments supply the starting query instead.
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString("ARG.search_query", "");
		}

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.mi_client);
		}

		// Only intents whose key_type is 2 are handled; a missing extra reads as 0 and is ignored.
		// This relies on allClients and clientAdapter, which onViewCreated creates.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int typeJob = intent.getIntExtra("key_type", 0);
				int statusJob = intent.getIntExtra("key_status", 0);
				int actionJob = intent.getIntExtra("key_action", 0);

				if (typeJob != 2) {
					return;
				}

				// The utils action reloads the whole list without the date check; a jobs action
				// carries a single client in key_object instead.
				if (intent.getAction().equals("com.mellelor.utils")) {
					loadClients(false);

				} else {

					CstObjClient newClient = null;
					// A failed cast is caught and leaves newClient null, so the broadcast is
					// dropped.
					try {
						newClient = (CstObjClient) intent.getSerializableExtra("key_object");
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (newClient == null) {
						return;
					}

					// Only status 2 changes the list: action 2 replaces the entry with the same
					// id, action 1 appends, action 3 removes.
					if (statusJob == 2) {

						// This runs before the list changes, so a client arriving as default
						// clears the flag on every loaded client first.
						updateClientState(newClient);

						// Update client on list
						if (actionJob == 2) {
							// Only the first entry with a matching id is replaced, followed by a
							// single refresh.
							for (int i = 0; i < allClients.size(); i++) {
								if (((CstObjClient) allClients.get(i)).getId().equals(newClient.getId())) {
									allClients.set(i, newClient);
									updateList();
									break;
								}
							}

							// Insert client on list
						} else if (actionJob == 1) {
							allClients.add(newClient);
							updateList();

							UtilsNetwork.getClientMapLogged(true);

						} else if (actionJob == 3) {

							UtilsNetwork.getClientMapLogged(true);

							for (int i = 0; i < allClients.size(); i++) {
								if (((CstObjClient) allClients.get(i)).getId().equals(newClient.getId())) {
									allClients.remove(i);
									// As in loadClients, the shown rows are refreshed only while
									// the adapter has no selection, so a removal can stay visible
									// until the next update.
									if (!clientAdapter.hasSelection())
										updateList();
									break;
								}
							}
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.mellelor.jobs");
		IntentFilter filter2 = new IntentFilter("com.mellelor.utils");
		// The flags overload with RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			getContext().registerReceiver(receiver, filter2, Context.RECEIVER_NOT_EXPORTED);

		} else {
			getContext().registerReceiver(receiver, filter);
			getContext().registerReceiver(receiver, filter2);
		}
	}

	/**
	 * A scanned code is put in the search field and submitted.
	 */
	protected void applyScannedCode(String scannedCode) {
		setSearchQuery(scannedCode, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		root = inflater.inflate(R.layout.frg_list_with_add, container, false);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.m_list_search_scan, menu);

		MenuItem searchItem = menu.findItem(R.id.ac_search);
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);

				// A query restored in onCreate, or set before the menu existed, is written into
				// the new SearchView without submitting.
				if (!TextUtils.isEmpty(searchQuery)) {
					setSearchQuery(searchQuery, false);
				}
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Set each time the learn sheet is built and read in onSheetItemClick.
	 */
	SwitchCompat disableSwitch;

	/**
	 * A null view gives id 0, which matches no case, so the sheet is just dismissed. The
	 * ll_disable case stores the switch state as it was before its flip under
	 * screen_learning_list_client and returns, so the sheet stays open. The sw_disable case flips
	 * the switch once more and then continues into those same steps. The person and legal rows
	 * pass their view id to listener.onFragmentAction and then dismiss the sheet.
	 */
	private void onSheetItemClick(BottomSheetDialog dialog, View view) {
		int id;
		if (view != null) {
			id = view.getId();
		} else {
			id = 0;
		}
		switch (id) {
			case (R.id.sw_disable): {
				disableSwitch.setChecked(!disableSwitch.isChecked());
			}
			case (R.id.ll_disable): {
				boolean isDisplay = disableSwitch.isChecked();
				disableSwitch.setChecked(!isDisplay);
				SharedPreferences pref = App.getPreferences();
				pref.edit().putBoolean("screen_learning_list_client", isDisplay).apply();
				return;
			}
			case R.id.ll_bsClientPerson:
			case R.id.ll_bsClientLegal: {

				if (listener != null) {
					listener.onFragmentAction(id);
				}
				break;
			}
		}
		dialog.dismiss();
	}

	/**
	 * On large screens the sheet window takes its content's width and the full height.
	 */
	private static void onSheetShow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
		if (App.isLargeScreen()) {
			Window win = dialog.getWindow();
			if (win != null) {
				win.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Used as the cancel callback of the camera permission request.
	 */
	private static void doNothing() {

	}

	/**
	 * Also picks the empty-state message. If 5 clients are loaded and the query matches none, it
	 * shows empty_result with the results image. With no clients loaded at all, it shows the
	 * empty-client title and the clients image.
	 */
	public void updateList() {

		// RecyclerView should have an Adapter set, but if an empty adapter
		// happens set a message upper list
		displayedClients.clear();
		displayedClients.addAll(Stream.of((ArrayList<CstObjClient>) allClients).filter(this::matchesSearch).sorted(LibSort.clientNameAscending).toList());
		clientAdapter.notifyDataSetChanged();
		// Runs after the rows are rebuilt, so the selection is checked against what is now shown.
		validateSelection();

		if (displayedClients.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			if (emptyView != null) {
				if (emptyText != null) {
					emptyText.setText((allClients.isEmpty() ? R.string.title_empty_list_client : R.string.empty_result));
				}
				if (emptyImage != null) {
					emptyImage.setImageResource((allClients.isEmpty() ? R.drawable.nd_clients_new : R.drawable.mpt_results));
				}
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	private boolean matchesSearch(CstObjClient client) {
		return client.matchesSearch(searchQuery);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (recyclerView != null) {
			// Removes the scroll listener added in onViewCreated.
			recyclerView.clearOnScrollListeners();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item is treated as id 0 and left to the superclass.
		int itemId = item != null ? item.getItemId() : 0;
		if (itemId == R.id.ac_bc) {
			requestCameraScan();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.v("AAA", "onPause()>>");
		// The adapter selection is dropped on pause, as it is on scroll and on focus change.
		if (recyclerView != null && clientAdapter.hasSelection()) {
			clientAdapter.removeSelected();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()>>");

		SharedPreferences pref = App.getPreferences();
		if (pref != null) {
			// A non-empty code is applied as a search and then overwritten with an empty string,
			// so it is used only once.
			String scanCode = pref.getString("scan_card", "");
			if (!scanCode.isEmpty()) {
				applyScannedCode(scanCode);
				pref.edit().putString("scan_card", "").apply();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Save the search
		bundle.putSerializable("ARG.search_query", searchQuery);
		// onViewCreated reads these back, and onCreate reads the query, each falling back to the
		// creation arguments.
		bundle.putSerializable("ARG.select", selectedItem);
		bundle.putSerializable("ARG.contain", containSet);

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get Arguments from savedInstanceState if not present get from
		// getArguments();
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			// Restored before the adapter is built, so setSelectedIds and setFilter below see the
			// restored values.
			selectedItem = (TypeSelect) savedInstanceState.getSerializable("ARG.select");
			containSet = (HashSet) savedInstanceState.getSerializable("ARG.contain");
		}

		//regular button
		View fab = view.findViewById(R.id.fab);
		fab.setOnClickListener(this::onFabClick);

		emptyView = view.findViewById(R.id.lay_empty);
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
			emptyText = emptyView.findViewById(R.id.tv_empty);
			emptyImage = emptyView.findViewById(R.id.iv_empty);
		}

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = view.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(App.getAppContext());
		recyclerView.setLayoutManager(layoutManager);

		// specify an adapter
		allClients = new ArrayList();
		displayedClients = new ArrayList();
		clientAdapter = new AdapterClientListSwipe(displayedClients, this);
		clientAdapter.setSelectedIds(containSet);
		recyclerView.setAdapter(clientAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Any change of scroll state clears the adapter selection.
				clientAdapter.removeSelected();
			}
		});

		recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (recyclerView != null && clientAdapter.hasSelection()) {
					clientAdapter.removeSelected();
				}
			}
		});

		// A restored selection is reported with code 107 and filters the adapter by its id;
		// otherwise an empty CLIENT selection is reported.
		if (selectedItem != null) {
			if (listener != null) {
				listener.onTypeSelected(107, selectedItem);
			}
			clientAdapter.setFilter(selectedItem.getName());
		} else {
			if (listener != null) {
				listener.onTypeSelected(107, new TypeSelect(CLIENT, null));
			}
		}

		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadClients(true);
			}
		};
		swipeRefresh.setOnRefreshListener(refreshListener);

		// The first load uses the date check, as pull-to-refresh does.
		loadClients(true);

		SharedPreferences pref = App.getPreferences();
		// The learn sheet is shown only when this preference is true; it defaults to false.
		boolean isDisplay = pref.getBoolean("screen_learning_list_client", false);
		if (isDisplay) {
			showBottomSheet(R.id.ll_bs_display_learn);
		}
	}

	private void onFabClick(View v) {
		showBottomSheet(R.id.ll_bs_create_client);
	}

	/**
	 * Builds the sheet for the given id. Any other id leaves view null, so nothing is shown. This
	 * needs an attached activity.
	 */
	private void showBottomSheet(int bottomSheet) {
		Activity c = getActivity();
		if (c != null) {
			LayoutInflater inflater = c.getLayoutInflater();
			BottomSheetDialog sheetDialog = new BottomSheetDialog(getContext());
			View.OnClickListener sheetClickListener = v -> onSheetItemClick(sheetDialog, v);
			View view = null;

			switch (bottomSheet) {
				case (R.id.ll_bs_display_learn): {
					view = inflater.inflate(R.layout.bottom_sheet_display_learn, null, false);
					View disable = view.findViewById(R.id.ll_disable);
					disable.setOnClickListener(sheetClickListener);
					disableSwitch = view.findViewById(R.id.sw_disable);
					disableSwitch.setChecked(false);
					disableSwitch.setOnClickListener(sheetClickListener);

				}
				break;
				case (R.id.ll_bs_create_client): {
					view = inflater.inflate(R.layout.bottom_sheet_create_client, null, false);
					view.findViewById(R.id.ll_bsClientPerson).setOnClickListener(sheetClickListener);
					view.findViewById(R.id.ll_bsClientLegal).setOnClickListener(sheetClickListener);
				}
				break;
			}

			if (view != null) {
				sheetDialog.setContentView(view);
				// After setContentView the view's parent is the sheet container, whose behavior
				// becomes hideable. A peek height of the full display height opens the sheet
				// fully.
				BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
				BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);

				sheetDialog.setOnShowListener(dialogInterface -> onSheetShow(sheetDialog, dialogInterface));

				// The design_bottom_sheet container is made transparent so only the inflated
				// layout's own background shows.
				View parentLayout = sheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
				parentLayout.setBackgroundResource(android.R.color.transparent);

				sheetDialog.show();
			}
		}
	}

	/**
	 * With the GMS library, the scanner starts only if Play services report SUCCESS; otherwise a
	 * snackbar is shown. Without it, the HMS scanner activity is used. Both scanners receive
	 * scan_card as ARG.data.
	 */
	private void startScanner(int requestCode) {
		if (UtilsStatic.isGmsLibrary()) {
			int googlePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
			if (googlePlayServices == ConnectionResult.SUCCESS) {
				Intent i = new Intent(getActivity(), ActBarcodeAddClient.class);
				i.putExtra("ARG.data", "scan_card");
				startActivityForResult(i, requestCode);

			} else {
				LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, searchView);
			}
		} else {
			Intent i = new Intent(getActivity(), ActHmsBCAddClient.class);
			i.putExtra("ARG.data", "scan_card");
			startActivityForResult(i, requestCode);
		}

	}

	/**
	 * Needs the host to be an ActBase. A new permission checker is created on each call and asks
	 * for CAMERA with code 114, calling startScanner on grant and doNothing on cancel. Without
	 * camera hardware, only a snackbar is shown.
	 */
	private void requestCameraScan() {

		ActBase activity = getActivity() instanceof ActBase ? ((ActBase) getActivity()) : null;
		if (activity == null) {
			return;
		}

		if (UtilsStatic.hasCamera()) {
			activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
			activity.permissionChecker.setPermissionCallback(this::startScanner);
			activity.permissionChecker.setPermissionCancel(FrgListClient::doNothing);
			activity.permissionChecker.checkAndRequestPermissions(114, new String[]{Manifest.permission.CAMERA});
		} else {
			LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, searchView);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with code 114 is used: the returned client becomes the selection and
		// is reported with code 105.
		if (requestCode == 114 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				CstObjClient client = (CstObjClient) data.getSerializableExtra("ARG.client");
				if (client != null) {
					selectedItem = new TypeSelect(CLIENT, client);
					if (listener != null) {
						listener.onTypeSelected(105, selectedItem);
					}
				}
			}

		}
	}

	@Override
	public void onItemClick(View view, int position, Object o) {
		/*
		 * First click is to select In mode isSelect is active, if true and click
		 * in the same id has to "unselect" if not click in same item must
		 * select new item Second click will add new item to list of selected
		 */

		if (o instanceof CstObjClient) {
			// A negative position clears the selection only when the clicked client is the
			// selected one. Position 0 selects a client only when none is selected yet, and
			// reports it with 107. Any positive position, for example 3, always replaces the
			// selection and reports it with 105, without touching the adapter filter.
			if (position < 0) {
				// reset list remove selected item
				if (selectedItem != null && selectedItem.getName().equals(((CstObjClient) o).getId())) {
					selectedItem = null;
					if (listener != null) {
						listener.onTypeSelected(107, new TypeSelect(CLIENT, null));
					}
				}

			} else if (position == 0) {
				if (selectedItem == null) {
					selectedItem = new TypeSelect(CLIENT, (CstObjClient) o);
					clientAdapter.setFilter(selectedItem.getName());
					if (listener != null) {
						listener.onTypeSelected(107, selectedItem);
					}
				}

			} else {
				selectedItem = new TypeSelect(CLIENT, (CstObjClient) o);
				if (listener != null) {
					listener.onTypeSelected(105, selectedItem);
				}
			}
		}

		// A null object always reports an empty CLIENT selection.
		if (o == null) {
			if (listener != null) {
				listener.onTypeSelected(107, new TypeSelect(CLIENT, null));
			}
		}
	}

	/**
	 * checkDate is passed straight to UtilsNetwork.getClientMapLogged. The refresh spinner is
	 * stopped, and the rows are rebuilt only when the adapter has no selection.
	 */
	public void loadClients(boolean checkDate) {
		allClients.clear();
		allClients.addAll(UtilsNetwork.getClientMapLogged(checkDate).values());
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}

		// Update list
		if (!clientAdapter.hasSelection()) {
			updateList();
		}
	}

	/**
	 * Clears the default flag on every loaded client when the incoming one is default, so the
	 * incoming client, once added or swapped in, is the one left marked.
	 */
	public void updateClientState(CstObjClient client) {
		if (client.isDefault()) {
			for (CstObjClient item : (ArrayList<CstObjClient>) allClients) {
				item.setDefault(false);
			}
		}
	}

	/**
	 * An existing selection is kept, and nothing is reported, if its name matches a shown client's
	 * id. Otherwise the first shown row is chosen, filtered and reported with 107, or an empty
	 * selection is reported when no rows are shown. Example: if the shown rows are A then B after
	 * sorting and the selected client is filtered out, the selection becomes a copy of A.
	 */
	public void validateSelection() {
		if (selectedItem != null) {
			boolean exist = false;
			for (CstObjClient item : (ArrayList<CstObjClient>) displayedClients) {
				if (item.getId().equals(selectedItem.getName())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				selectedItem = null;
			}
		}

		if (selectedItem == null) {
			if (!displayedClients.isEmpty()) {
				// A copy is stored, so later changes to the list entry do not reach the selection.
				CstObjClient client = new CstObjClient((CstObjClient) displayedClients.get(0));
				selectedItem = new TypeSelect(CLIENT, client);
				clientAdapter.setFilter(selectedItem.getName());
				if (listener != null) {
					listener.onTypeSelected(107, selectedItem);
				}
			} else {
				if (listener != null) {
					listener.onTypeSelected(107, new TypeSelect(CLIENT, null));
				}
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		onQueryChanged(query);
		// Returning false leaves the SearchView's default handling in place; the list is
		// re-filtered on every keystroke as well as on submit.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		onQueryChanged(newText);
		return false;
	}

	protected void onQueryChanged(String query) {
		this.searchQuery = query;
		updateList();
	}

	@Override
	public boolean onClose() {
		// Closing the search clears the query, so the next updateList applies an empty query.
		onQueryChanged("");
		return false;
	}

	/**
	 * The list is not refreshed here. It changes through the query listener callbacks that
	 * setQuery triggers. Without a SearchView, only the query is stored, and onCreateOptionsMenu
	 * applies it later.
	 */
	public void setSearchQuery(String query, boolean submit) {
		this.searchQuery = query;
		if (searchView != null) {
			searchView.setIconified(false);
			searchView.setActivated(true);
			searchView.setQuery(query, submit);
		}
	}

}
