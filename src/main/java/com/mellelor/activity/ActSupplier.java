/*
 * Screen for creating or editing a supplier: it takes a supplier and a local-action object from
 * the launching intent, fills a name field, a default checkbox and a set of expandable section
 * views from that supplier, and writes edits back into the same supplier object. Each section
 * reports saves through a listener that copies its values into the shared supplier and records the
 * last saved section in currentExpView. Two helper screens, started for result, can prefill
 * company or bank data. The OK action gathers remaining values, validates, starts a background
 * save job and returns the supplier name, while back and home ask for confirmation before leaving.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewSupplierAddress;
import com.mellelor.cstview.ExpViewSupplierBank;
import com.mellelor.cstview.ExpViewSupplierCompany;
import com.mellelor.cstview.ExpViewSupplierDescription;
import com.mellelor.cstview.ExpViewSupplierEmail;
import com.mellelor.cstview.ExpViewSupplierPhone;
import com.mellelor.cstview.ExpViewSupplierWeb;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveSupplierJob;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.FieldsValidator;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActSupplier extends ActBase implements View.OnClickListener, IntrSoftKeyboardListener {

	/**
	 * The two request codes must differ so onActivityResult can tell which helper screen answered.
	 */
	private static final int REQUEST_CODE_CREATE_MASTER_SUPPLIERS = 125;
	private static final int REQUEST_CODE_CREATE_MASTER_BANK_BY_BIC= 126;

	/**
	 * Created in onCreate before initViews, which registers the name field and the phone section
	 * on it; saveSupplier depends on it through validateAll.
	 */
	private FieldsValidator validator;

	/**
	 * Both are read from the intent in onCreate, then restored by Bridge, so after recreation the
	 * saved copies replace the intent values.
	 */
	@State CstObjLocal local;
	/**
	 * The single supplier object every section edits; sections receive this instance through
	 * setSupplier and copy their changes into it.
	 */
	@State CstObjSupplier supplier;

	private Toolbar toolbar;

	private View contentView;

	private TextInputLayout nameLayout;

	private AppCompatEditText nameEdit;
	private CheckedTextView defaultCheck;

	private Button searchByTinButton;

	private ExpViewSupplierAddress addressView;
	private ExpViewSupplierPhone phoneView;

	private ExpViewSupplierEmail emailView;
	private ExpViewSupplierCompany companyView;
	private ExpViewSupplierBank bankView;
	private ExpViewSupplierWeb websiteView;
	private ExpViewSupplierDescription descriptionView;
	/**
	 * Last section whose save succeeded; when another section saves, this one gets
	 * setExpanded(true) before being replaced, and a failed save clears it to null.
	 */
	private ExpView currentExpView;

	/**
	 * Takes a View so it fits View.OnClickListener as a method reference in initViews; the result
	 * comes back in onActivityResult under REQUEST_CODE_CREATE_MASTER_SUPPLIERS.
	 */
	private void openSupplierMaster(View v) {
		Intent i = new Intent(ActSupplier.this, ActCreateSupplierMaster.class);
		ActivityCompat.startActivityForResult(ActSupplier.this, i, REQUEST_CODE_CREATE_MASTER_SUPPLIERS, null);
	}

	/**
	 * Wired in onCreate through setOnSearchBankByBicListener; the result comes back under
	 * REQUEST_CODE_CREATE_MASTER_BANK_BY_BIC.
	 */
	private void openBankMaster(View v){
		Intent i = new Intent(ActSupplier.this, ActCreateBankMaster.class);
		ActivityCompat.startActivityForResult(ActSupplier.this, i, REQUEST_CODE_CREATE_MASTER_BANK_BY_BIC, null);
	}

	/**
	 * Собрать данные поставщика из полей
	 */
	private void collectSupplierData() {
		// Leading and trailing spaces are dropped from the stored name.
		supplier.setName(nameEdit.getText().toString().trim());
		supplier.setDefault(defaultCheck.isChecked());
		// адреса
		if (!this.addressView.isExpanded()) {
			supplier.setActualAddress(this.addressView.getAddressActual());
			supplier.setLegalAddress(this.addressView.getAddressLegal());
		}
		//site
		if (!this.websiteView.isExpanded()) {
			supplier.setWeb(this.websiteView.getWebsite());
		}
		//description
		if (!this.descriptionView.isExpanded()) {
			supplier.setDescription(this.descriptionView.getDescription());
		}

		// телефоны
		if (!this.phoneView.isExpanded()) {
			supplier.setPhones(this.phoneView.getPhones());
		}
		// emails
		if (!this.emailView.isExpanded()) {
			supplier.setEmails(this.emailView.getEmails());
		}
		// юр данные
		if (!this.companyView.isExpanded()) {
			supplier.setDetails(this.companyView.getDetails());
		}
		// банковский счет
		if (!this.bankView.isExpanded()) {
			// Account number and bank details are copied together from the same section.
			supplier.setAccountNumber(this.bankView.getAccountNumber());
			supplier.setBankDetails(this.bankView.getBankDetails());
		}
	}

	@Override
	public void onKeyboardShown() {

	}

	@Override
	public void onFragmentAction(int id) {
		UtilsLog.logCaller();
	}

	// результат на диалоги
	@Override
	public void onDialogResult(int id, int code, Bundle args) {
		// A null bundle is replaced so cases can read from it without null checks.
		if (args == null) args = new Bundle();
		// Only the leave-confirmation dialog is handled; results from any other id have no effect.
		switch (id) {
			case R.id.dlg_breake_alert:
				// они хотят уйти с экрана без сохранения
				if (code == Dialog.BUTTON_POSITIVE){
					// Closes the screen without saving or setting a result.
					this.finish();
				}
				break;
		}
	}

	/**
	 * Looks up each view, registers validation and wires each section's save listener; it needs
	 * validator already created, and the listeners and checkbox handler dereference supplier when
	 * they fire.
	 */
	protected void initViews() {
		// Title
		nameLayout = (TextInputLayout) findViewById(R.id.exp_til_name);
		nameEdit = (AppCompatEditText) findViewById(R.id.exp_et_name);
		validator.addValidation(nameEdit, nameLayout, ValidationType.EMPTY);


		defaultCheck = (CheckedTextView) findViewById(R.id.exp_default);
		if (defaultCheck != null) {
			// Reads the theme's multiple-choice indicator so the CheckedTextView shows a checkbox
			// mark; getResourceId yields 0 if the attribute is absent, and the TypedArray is
			// recycled right after reading.
			final TypedArray a = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
			final int listChoiceIndicatorMultiple = a.getResourceId(0, 0);
			a.recycle();
			defaultCheck.setClickable(true);
			defaultCheck.setCheckMarkDrawable(listChoiceIndicatorMultiple);
			defaultCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckedTextView cb = (CheckedTextView) view;
					// CheckedTextView does not toggle itself on click, so it is toggled here and
					// the new state goes straight into supplier.
					cb.toggle();
					supplier.setDefault(cb.isChecked());
				}
			});
		}

		searchByTinButton = (Button) findViewById(R.id.btn_searchByTin);
		if (searchByTinButton != null) {
			// поиск по ИНН доступен только в MELLELOR
			if (!App.isWhiteLabel(Enums.WhiteLabel.MELLELOR)) {
				// The button is hidden outside that one white-label build, though its click
				// listener is still attached below.
				searchByTinButton.setVisibility(View.GONE);
			}
			searchByTinButton.setOnClickListener(this::openSupplierMaster);
		}

		addressView = (ExpViewSupplierAddress) findViewById(R.id.ev_address);
		if (addressView != null) {
			addressView.setVisibleButtons(false);
			addressView.setSavedWithSwitched(true);
			addressView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					// Copies the addresses edited in the view's own supplier into the shared
					// supplier, then hands the shared supplier back to the view so both refer to
					// one object.
					supplier.setActualAddress(addressView.getSupplier().getActualAddress());
					supplier.setLegalAddress(addressView.getSupplier().getLegalAddress());

					addressView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					// Example: saving phones after addresses calls addressView.setExpanded(true),
					// then makes phoneView current.
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = addressView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			addressView.setOnSoftKeyboardListener(this);
		}

		phoneView = (ExpViewSupplierPhone) findViewById(R.id.ev_phone);
		if (phoneView != null) {
			phoneView.setVisibleButtons(false);
			phoneView.setSavedWithSwitched(true);
			phoneView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					supplier.setPhones(phoneView.getSupplier().getPhones());
					phoneView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = phoneView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			phoneView.setOnSoftKeyboardListener(this);
			// Of all the sections, only the phone section is registered with the validator, so
			// validateAll checks it along with the name field.
			validator.addValidatedField(phoneView);
		}

		emailView = (ExpViewSupplierEmail) findViewById(R.id.ev_email);
		if (emailView != null) {
			emailView.setVisibleButtons(false);
			emailView.setSavedWithSwitched(true);
			emailView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					supplier.setEmails(emailView.getSupplier().getEmails());
					emailView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = emailView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			emailView.setOnSoftKeyboardListener(this);
		}

		companyView = (ExpViewSupplierCompany) findViewById(R.id.ev_company);
		if (companyView != null) {
			companyView.setVisibleButtons(false);
			companyView.setSavedWithSwitched(true);
			companyView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					supplier.setDetails(companyView.getSupplier().getDetails());
					companyView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = companyView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			companyView.setOnSoftKeyboardListener(this);
		}

		bankView = (ExpViewSupplierBank) findViewById(R.id.ev_bank);
		if (bankView != null) {
			bankView.setVisibleButtons(false);
			bankView.setSavedWithSwitched(true);
			bankView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					// The account number is read from the view directly, while bank details come
					// from the view's supplier.
					supplier.setAccountNumber(bankView.getAccountNumber());
					supplier.setBankDetails(bankView.getSupplier().getBankDetails());
					bankView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = bankView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			bankView.setOnSoftKeyboardListener(this);
		}

		websiteView = (ExpViewSupplierWeb) findViewById(R.id.ev_website);
		if (websiteView != null) {
			websiteView.setVisibleButtons(false);
			websiteView.setSavedWithSwitched(true);
			websiteView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					supplier.setWeb(websiteView.getSupplier().getWeb());
					websiteView.setSupplier(supplier);
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = websiteView;
				}

				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			websiteView.setOnSoftKeyboardListener(this);
		}

		descriptionView = (ExpViewSupplierDescription) findViewById(R.id.ev_desc);
		if (descriptionView != null) {
			descriptionView.setVisibleButtons(false);
			descriptionView.setSavedWithSwitched(true);
			descriptionView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					supplier.setDescription(descriptionView.getSupplier().getDescription());
					descriptionView.setSupplier(supplier);
					// The description section also hides the keyboard when its save starts.
					hideKeyboard();
				}

				@Override
				public void onSaveSucceeded() {
					if (currentExpView != null) currentExpView.setExpanded(true);
					currentExpView = descriptionView;
				}


				@Override
				public void onSaveFailed() {
					currentExpView = null;
				}
			});
			descriptionView.setOnSoftKeyboardListener(this);
		}
	}

	// создаем и вызываем диалог
	@Override
	public void onDialogAction(int id, Bundle arg) {
		if (arg == null) arg = new Bundle();
		// The id travels in the bundle as "dialog_id" and, as a string, serves as the fragment
		// tag.
		arg.putInt("dialog_id", id);
		String tag = String.valueOf(id);

		DialogFragment dlg;
		switch (id){
			case R.id.dlg_alert:
				dlg  = CSAlertDialog.newInstance(arg);
				break;
			case R.id.dlg_breake_alert:
				dlg = CSQuestionDialog.newInstance(arg);
				break;
			default:
				// Any id not listed fails fast with an exception.
				throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + id + ") не был обработан в switch.");
		}
		FragmentManager fm = getSupportFragmentManager();
		// If a dialog with this tag is already attached, the new instance is not shown, so
		// repeated back presses do not stack dialogs.
		if (fm.findFragmentByTag(tag) == null) {
			dlg.show(fm, tag);
		}
	}

	@Override
	public void onFragmentResult(int id, Bundle arg) {
		UtilsLog.logCaller();
	}

	@Override
	public void onTypeSelected(int id, TypeSelect selectedType) {

	}

	protected boolean saveSupplier(){
		// Values must be collected before validation so the supplier holds current field contents;
		// if validation fails the method returns false and nothing is saved.
		collectSupplierData();

		if (!validator.validateAll()) return false;

		// The local object is published through App.setLocal before the save job starts.
		App.setLocal(local);

		SaveSupplierJob job = new SaveSupplierJob(this, supplier);
		// Returns true once the job is started, not when it finishes.
		job.start();

		return true;
	}

	@Override
	public void onKeyboardHidden() {
		hideKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CREATE_MASTER_SUPPLIERS) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Uses the same "ARG.supllier" key as the launching intent. Only the name, legal
				// names, legal address, details and head position and name are copied; actual
				// address, phones, emails, bank data and the default flag stay unchanged.
				CstObjSupplier sup = (CstObjSupplier) data.getSerializableExtra("ARG.supllier");
				if (sup != null) {
					supplier.setName(sup.getName());
					supplier.setLegalFullName(sup.getLegalFullName());
					supplier.setLegalName(sup.getLegalName());
					supplier.setLegalAddress(sup.getLegalAddress());
					supplier.setDetails(sup.getDetails());
					supplier.setHeadPosition(sup.getHeadPosition());
					supplier.setHeadName(sup.getHeadName());

					// Only the views whose data could change here are refreshed.
					if (nameEdit != null) nameEdit.setText(supplier.getName());
					if (defaultCheck != null) defaultCheck.setChecked(supplier.isDefault());
					if (addressView != null) addressView.setSupplier(supplier);
					if (companyView != null) companyView.setSupplier(supplier);
				}
			}
		}

		if (requestCode == REQUEST_CODE_CREATE_MASTER_BANK_BY_BIC){
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Values are read by fixed keys, and only non-empty ones go into a new
				// insertion-ordered map. Example: a result with a name and a BIC but no
				// correspondent account yields a two-entry map.
				HashMap<String, String> bankdetails = (HashMap<String, String>) data.getSerializableExtra("ARG.bank_details");
				String name = bankdetails.get("Наименование");
				String address = bankdetails.get("Адрес");
				String bik = bankdetails.get("БИК");
				String swift = bankdetails.get("SWIFT");
				String corrAccount = bankdetails.get("Кор/Сч");
				String corrAccountOwn = bankdetails.get("Кор/Сч в");


				LinkedHashMap<String, Object> details = new LinkedHashMap<>();

				if (!TextUtils.isEmpty(name)) {
					details.put("Наименование", name);
				}
				if (!TextUtils.isEmpty(address)) {
					details.put("Адрес", address);
				}
				if (!TextUtils.isEmpty(bik)) {
					details.put("БИК", bik);
				}
				if (!TextUtils.isEmpty(swift)) {
					details.put("SWIFT", swift);
				}
				if (!TextUtils.isEmpty(corrAccount)) {
					details.put("Кор/Сч", corrAccount);
					// The second correspondent-account entry is kept only when the first one is
					// present.
					if (!TextUtils.isEmpty(corrAccountOwn)) {
						details.put("Кор/Сч в", corrAccountOwn);
					}
				}

				// Bank details are replaced wholesale, so entries the supplier held before are
				// dropped.
				supplier.setBankDetails(details);
				bankView.setSupplier(supplier);
				// After refreshing the section, focus moves to the value stored under the key
				// passed to focusValueForKey.
				bankView.focusValueForKey("Р/Сч");
			}
		}
	}

	// при нажатии на системную кнопку назад
	@Override
	public void onBackPressed(){
		// Back opens the same confirmation dialog as the home button instead of calling the
		// superclass, so leaving needs the positive button.
		Bundle args = new Bundle();
		args.putString("ARG.title", getString(R.string.title_dlg_warning));
		args.putString("ARG.message", getString(R.string.er_operation_breake_alert));
		onDialogAction(R.id.dlg_breake_alert, args);
	}

	@Override
	public void onClick(View view) {
		if (view != null) view.getId();
	}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_supplier);
		UtilsLog.logCaller();

		// Must exist before initViews, which registers fields on it.
		validator = new FieldsValidator();

		contentView = findViewById(R.id.content);
        // progressView is inherited from ActBase.
        progressView = findViewById(R.id.progress);

		// intents
		local = (CstObjLocal) getIntent().getSerializableExtra("ARG.local");
		supplier = (CstObjSupplier) getIntent().getSerializableExtra("ARG.supllier");
		// Without a supplier in the intent, a blank one is created, so later code can assume
		// supplier is non-null.
		if (supplier == null){
			supplier = new CstObjSupplier();
		}

        // Runs after the intent reads so that, when saved state exists, restored values win.
        Bridge.restoreInstanceState(this, savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
			this.toolbar = toolbar;


			if (local != null) {
				String actionTitle = "";
				// With a local object, the subtitle names its action type; a type outside these
				// three leaves actionTitle empty.
				switch (local.getAction().getType()) {
					case CREATE:
						actionTitle = getString(R.string.title_activity_local_create);
						break;
					case EDIT:
						actionTitle = getString(R.string.title_activity_local_update);
						break;
					case DELETE:
						actionTitle = getString(R.string.title_activity_local_delete);
						break;
				}
				toolbar.setSubtitle(getString(R.string.title_activity_local_object, actionTitle));
				toolbar.setTitle(R.string.title_activity_supplier);
			} else {
				toolbar.setTitle(R.string.title_activity_new_supplier);
			}

			setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }


		// Runs after supplier is set, and the views are filled from supplier only after initViews
		// has found them.
		initViews();

		if (nameEdit != null) nameEdit.setText(supplier.getName());
		if (defaultCheck != null) defaultCheck.setChecked(supplier.isDefault());
		if (addressView != null) addressView.setSupplier(supplier);
		if (phoneView != null) phoneView.setSupplier(supplier);
		if (emailView != null) emailView.setSupplier(supplier);
		if (companyView != null) companyView.setSupplier(supplier);
		if (bankView != null) {
			bankView.setSupplier(supplier);
			bankView.setOnSearchBankByBicListener(this::openBankMaster);
		}

		if (websiteView != null) websiteView.setSupplier(supplier);
		if (descriptionView != null) descriptionView.setSupplier(supplier);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_add_new, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

		switch (id){
			case R.id.ac_ok:
				// The screen closes only when saveSupplier returns true; otherwise it stays open
				// with the validation errors.
				if (saveSupplier()) {
					Intent i = new Intent();
					// The result carries a CstObjParrent built from an empty string and the
					// supplier name.
					i.putExtra("ARG.data", new CstObjParrent("", supplier.getName()));
					this.setResult(RESULT_OK, i);
					finish();
				}
				break;

			case android.R.id.home:


				Bundle arg = new Bundle();
				arg.putString("ARG.title", getString(R.string.title_dlg_warning));
				arg.putString("ARG.message", getString(R.string.er_operation_breake_alert));
				// Home goes through the same confirmation dialog as the back button.
				onDialogAction(R.id.dlg_breake_alert, arg);

				break;

			default: return super.onOptionsItemSelected(item);
		}

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bridge stores the @State fields here so onCreate can restore them after recreation.
		Bridge.saveInstanceState(this, outState);
	}
}
