/*
 * Picks the product group to move products into. ARG.id lists the products/groups being moved (they
 * are not offered), ARG.id_group is the group checked at the start. A row opens its group, its check
 * mark selects it; the toolbar's done item returns the checked group as ARG.id_group ("0" = top level).
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.adapters.AdapterProductListGroup;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.HashSet;

public class ActListGroup extends ActBase {

	private RecyclerView recyclerView;
	private AdapterProductListGroup adapter;
	private HashSet<String> excluded = new HashSet<>();
	private ArrayList<CstObjProduct> path = new ArrayList<>();
	private String selected = "0";

	/** Shows the groups inside the last group of the path, the path itself as the header rows. */
	private void showGroups() {
		if (adapter != null) selected = adapter.getSelectedCode();
		String parentId = path.isEmpty() ? "0" : path.get(path.size() - 1).getId();
		ArrayList<CstObjProduct> groups = new ArrayList<>();
		for (Object o : UtilsNetwork.getProducts().values()) {
			CstObjProduct p = (CstObjProduct) o;
			String idGroup = p.getIdGroup() == null || p.getIdGroup().isEmpty() ? "0" : p.getIdGroup();
			if (p.isGroup() && !p.isDeleted() && idGroup.equals(parentId) && !excluded.contains(p.getId())) groups.add(p);
		}
		adapter = new AdapterProductListGroup(groups, (view, position, item) -> openGroup((String) item));
		for (CstObjProduct p : path) adapter.addProduct(p);
		adapter.sortGroupItems(LibSort.productNameAscending);
		adapter.setSelectedCode(selected);
		recyclerView.setAdapter(adapter);
	}

	private void openGroup(String id) {
		CstObjProduct group = (CstObjProduct) UtilsNetwork.getProducts().get(id);
		if (group == null) return;
		path.add(group);
		showGroups();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.screens_done)
				.setIcon(android.R.drawable.ic_menu_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			String id = adapter.getSelectedCode();
			setResult(RESULT_OK, new Intent().putExtra("ARG.id_group", id == null || id.isEmpty() ? "0" : id));
			finish();
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (path.isEmpty()) {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
			return;
		}
		path.remove(path.size() - 1);
		showGroups();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_list_group);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_list_group);

		ArrayList<String> ids = getIntent().getStringArrayListExtra("ARG.id");
		if (ids != null) excluded.addAll(ids);
		String idGroup = getIntent().getStringExtra("ARG.id_group");
		if (idGroup != null && !idGroup.isEmpty()) selected = idGroup;
		recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		showGroups();
	}
}
