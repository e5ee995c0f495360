/*
 * Picks one counterparty, store, account, staff member or register. ARG.mask names the kinds shown
 * (bits 1 supplier, 2 client, 4 account, 8 staff, 16 store, 32 bank account, 64 register), ARG.registerId
 * limits accounts to a register's, ARG.hide_fab=false offers to create a supplier/client. The result
 * carries FrgListCnrt's choice: ARG.select (the object), ARG.type (its kind bit), ARG.discount (clients).
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.fragment.FrgListCnrt;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeClient;
import com.mellelor.types.TypeSelect;

import java.util.ArrayList;

public class ActSelect extends ActBase {

	private int mask;

	private FrgListCnrt getList() {
		Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame);
		return frg instanceof FrgListCnrt ? (FrgListCnrt) frg : null;
	}

	private void onCreateClick(View v) {
		if ((mask & 1) != 0) {
			startActivity(new Intent(this, ActSupplier.class));
		} else {
			CstObjClient client = new CstObjClient();
			client.setClientType(new TypeClient(Enums.Clients.PERSON));
			LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", new TypeSelect(Enums.Selects.CLIENT, client));
			startActivity(new Intent(this, ActDetail.class).putExtra("ARG.contain", true));
		}
	}

	@Override
	public void onFragmentResult(int requestId, Bundle args) {
		if (requestId == 105 && args != null) {
			setResult(RESULT_OK, new Intent().putExtras(args));
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.screens_search);
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		SearchView search = new SearchView(this);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				FrgListCnrt list = getList();
				if (list != null) list.filterList(query);
				return true;
			}
		});
		item.setActionView(search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_select);

		mask = getIntent().getIntExtra("ARG.mask", 0);
		String registerId = getIntent().getStringExtra("ARG.registerId");
		FloatingActionButton fab = findViewById(R.id.fab);
		boolean canCreate = !getIntent().getBooleanExtra("ARG.hide_fab", true) && (mask & 3) != 0;
		fab.setVisibility(canCreate ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(this::onCreateClick);

		if (savedInstanceState == null) {
			ArrayList<Integer> types = new ArrayList<>();
			for (int bit = 1; bit <= 64; bit <<= 1) {
				if ((mask & bit) != 0) types.add(bit);
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame, FrgListCnrt.newInstanceForTypes(types, registerId == null ? "" : registerId))
					.commit();
		}
	}
}
