/*
 * Edits a company profile across two tabs and returns the edited object to the caller. The company
 * comes from saved state or intent extras under "ARG.data", and the screen closes as cancelled
 * without it. A profile request then refreshes the company and pushes it into both tab fragments.
 * Saving, by Home or a tap on the root layout, copies the fragments' fields back and requires a
 * non-empty name. Only then does it return the company with RESULT_OK.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.fragment.FrgCompanyBase;
import com.mellelor.fragment.FrgCompanyRequisites;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ActCompany extends ActBase implements IntrSoftKeyboardListener {
	public static final String TAG = "ActCompany";
	
	private Toolbar toolbar;
	private ViewPager pager;
	private TabLayout tabLayout;
	/**
	 * Working copy returned as the result. Fragment edits reach it only through readPageData.
	 */
	private CstObjCompany company;
	
	/**
	 * Closes only when validation passes. Otherwise the warning dialog stays on screen and editing
	 * continues.
	 */
	private void saveAndFinish() {
		if (validate()) {
			Intent result = new Intent();
			result.putExtra("ARG.data", company);
			setResult(RESULT_OK, result);
			finish();
		}
	}
	private void setupPager(ViewPager pager) {
		// Tab order matters: loadCompany and readPageData cast index 0 to FrgCompanyBase and index
		// 1 to FrgCompanyRequisites.
		AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(asActBase().getSupportFragmentManager());
		adapter.addFragment(FrgCompanyBase.newInstance(company), App.getResContext().getString(R.string.title_tab_basic));
		adapter.addFragment(FrgCompanyRequisites.newInstance(company), App.getResContext().getString(R.string.title_tab_requisites));
		pager.setAdapter(adapter);
	}
	private void loadCompany() {
		// The request is tagged with TAG so onStop can cancel it.
		UtilsHttpHelper.getProfileDefault(TAG, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String error) {
				UtilsLog.logError(TAG, error);
			}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// Responses without a true "status" are ignored, which leaves the current company
				// unchanged.
				if (jsonObject != null && jsonObject.optBoolean("status", false)) {
					try {
						// A failure to apply the profile is only printed, and the company is still
						// read afterwards.
						UtilsStatic.applyProfile(jsonObject);
					} catch (CantReadResponseException e) {
						e.printStackTrace();
					}
					JSONObject jsCompany;
					try {
						if ((jsCompany = UtilsStatic.getCompany()) == null) return;
						// The stored client id is written as "_id" before parsing.
						jsCompany.put("_id", App.getSetting("client_id"));
						CstObjCompany comp = CstObjCompany.fromJson(jsCompany);
						if (comp == null) return;
						// Replaces the field with a copy, so both fragments and later saves use
						// the same new instance.
						company = new CstObjCompany(comp);
						if (pager.getAdapter().getCount()>0) {
							((FrgCompanyBase) ((AdapterDinamicViewPager) pager.getAdapter()).getItem(0)).setCompany(company);
						}
						if (pager.getAdapter().getCount()>1) {
							((FrgCompanyRequisites) ((AdapterDinamicViewPager) pager.getAdapter()).getItem(1)).setCompany(company);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Copies only the listed fields from each tab's company into the working copy. A tab whose
	 * company is null leaves those fields as they were.
	 */
	private void readPageData() {
		Fragment frg;
		if (pager.getAdapter().getCount()>0) {
			frg = ((AdapterDinamicViewPager) pager.getAdapter()).getItem(0);
			CstObjCompany current = ((FrgCompanyBase) frg).getCompany();
			if(current != null) {
				company.setName(                                         current.getName());
				company.setCountry(                                      current.getCountry());
				company.setCurrency(                                     current.getCurrency());
				company.setCurrencyIso(                                  current.getCurrencyIso());
				company.setPhones(                                       current.getPhones());
				company.setEmails(                                       current.getEmails());
				company.setWeb(                                          current.getWeb());
				company.setDescription(                                  current.getDescription());
			}
		}
		if (pager.getAdapter().getCount()>1) {
			frg = ((AdapterDinamicViewPager) pager.getAdapter()).getItem(1);
			CstObjCompany current = ((FrgCompanyRequisites) frg).getCompany();
			if(current != null) {
				company.setLegalName(                                    current.getLegalName());
				company.setLegalFullName(                                current.getLegalFullName());
				company.setActualAddress(                                current.getActualAddress());
				company.setLegalAddress(                                 current.getLegalAddress());
				company.setDetails(                                      current.getDetails());
				company.setBankDetails(                                  current.getBankDetails());
				company.setHeadPosition(                                 current.getHeadPosition());
				company.setHeadName(                                     current.getHeadName());
				company.setAccountantName(                               current.getAccountantName());
			}
		}
	}
	
	@Override
	public void onKeyboardShown() {
	}
	
	@Override
	public void hideKeyboard() {
		// Nothing is hidden when no view has focus, because there is then no window token.
		if (asActBase().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) asActBase().getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(asActBase().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public void onKeyboardHidden() {
		hideKeyboard();
	}
	
	protected boolean validate() {
		// Page data is read first, so the name check sees what the user typed.
		readPageData();
		if(TextUtils.isEmpty(company.getName())) {
			Bundle bundle = new Bundle();
			bundle.putString("ARG.title", getString(R.string.title_dlg_warning));
			bundle.putString("ARG.message", getString(R.string.er_name_empty));
			onDialogAction(R.id.dlg_alert, bundle);
			return false;
		}
		return true;
	}
	
	@Override
	public void onDialogAction(int dlgId, Bundle arg) {
		if (arg == null) arg = new Bundle();
		// The dialog id is stored in the arguments so the dialog can report which action it
		// belongs to.
		arg.putInt("dialog_id", dlgId);
		FragmentManager fragmentManager;
		// The dialog id doubles as the fragment tag, so a second request is dropped while the same
		// dialog is showing.
		String TAG_FRGDLG = String.valueOf(dlgId);
		DialogFragment dlgFrag;
		switch (dlgId) {
			case R.id.dlg_alert:
				dlgFrag = CSAlertDialog.newInstance(arg);
				fragmentManager = getSupportFragmentManager();
				if (fragmentManager.findFragmentByTag(TAG_FRGDLG) == null) dlgFrag.show(fragmentManager, TAG_FRGDLG);
				break;
			default:
				// Any id other than dlg_alert throws.
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dlgId + ") не был обработан в switch.");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_company);
		UtilsLog.logCaller();
		if (savedInstanceState == null) {
			// On a fresh start, the intent extras are read as if they were saved state.
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			// A failed read leaves company null, which closes the screen below.
			try {
				company = (CstObjCompany) savedInstanceState.getSerializable("ARG.data");
			}  catch(Exception e) {
				e.printStackTrace();
			}
		}
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(company == null) {
			UtilsLog.logError(TAG, "mCompany == null");
			// The original intent is returned with RESULT_CANCELED.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}
		// A tap on the root layout saves, the same as pressing Home.
		findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveAndFinish();
			}
		});
		
		pager = findViewById(R.id.pager);
		setupPager(pager);
		
		tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(pager);
		
		// Runs after the pager is set up, because its success handler reaches into the pager's
		// fragments.
		loadCompany();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item != null ? item.getItemId() : 0;
		if (itemId == android.R.id.home) {
			saveAndFinish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putSerializable("ARG.data", company);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any pending profile request so its callback does not run after the screen stops.
		UtilsHttpHelper.cancelRequests(TAG);
	}
	
}
