/*
 * Invites a staff member: name, e-mail (the login), phone and role, saved through SaveStaffJob.
 * ARG.data may carry a CstObjStaff to start from (ActList passes a fresh cashier, a failed save's
 * notification passes the staff back). The result is RESULT_OK with the staff in ARG.data.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.jobs.SaveStaffJob;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeStaff;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ActStaff extends ActBase {

	private static final Enums.Staff[] ROLES = {Enums.Staff.CASHIER, Enums.Staff.STOREMAN, Enums.Staff.MANAGER};

	private CstObjStaff staff;
	private EditText nameEdit;
	private EditText emailEdit;
	private EditText phoneEdit;
	private Spinner roleSpinner;

	private void save() {
		String name = nameEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();
		if (name.isEmpty()) {
			nameEdit.setError(getString(R.string.screens_error_name));
			nameEdit.requestFocus();
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailEdit.setError(getString(R.string.screens_error_email));
			emailEdit.requestFocus();
			return;
		}
		staff.setName(name);
		staff.setEmail(email);
		staff.setPhone(phoneEdit.getText().toString().trim());
		staff.setType(new TypeStaff(ROLES[roleSpinner.getSelectedItemPosition()]));
		JSONObject request = new JSONObject();
		try {
			request.put("name", staff.getName());
			request.put("email", staff.getEmail());
			request.put("phone", staff.getPhone());
			request.put("type", staff.getType().getKey());
		} catch (JSONException ignored) {
		}
		new SaveStaffJob(this, staff, request).start();
		hideKeyboard();
		setResult(RESULT_OK, new Intent().putExtra("ARG.data", staff));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.screens_invite)
				.setIcon(android.R.drawable.ic_menu_send)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
				save();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_staff);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_staff);

		staff = (CstObjStaff) getIntent().getSerializableExtra("ARG.data");
		if (staff == null) staff = new CstObjStaff("", "", new TypeStaff(Enums.Staff.CASHIER));
		nameEdit = findViewById(R.id.et_name);
		emailEdit = findViewById(R.id.et_email);
		phoneEdit = findViewById(R.id.et_phone);
		roleSpinner = findViewById(R.id.sp_role);
		ArrayList<String> labels = new ArrayList<>();
		int selected = 0;
		for (int i = 0; i < ROLES.length; i++) {
			labels.add(new TypeStaff(ROLES[i]).getLabel());
			if (staff.getType() != null && staff.getType().getRole() == ROLES[i]) selected = i;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roleSpinner.setAdapter(adapter);
		roleSpinner.setSelection(selected);
		if (savedInstanceState == null) {
			nameEdit.setText(staff.getName());
			emailEdit.setText(staff.getEmail());
			phoneEdit.setText(staff.getPhone());
		}
	}
}
