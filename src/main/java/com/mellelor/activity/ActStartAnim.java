/*
 * Runs the start screen where a user either logs in or registers, and animates between the two
 * forms. onCreate takes the form mode, promo code and visit id from saved state or from intent
 * extras. It then fetches the allowed timezone offsets and, when no visit id is known yet, starts
 * a hidden WebView to obtain one. initViews wires the inputs, and RxJava combineLatest streams
 * enable each submit button only while its fields pass a fill check. The first window focus either
 * opens a language picker or starts the intro and the entry animation. Submitting passes a
 * credentials Bundle through submitRequest to loginUser or signUp; a sign-up that succeeds, or
 * fails with error 600, continues into loginUser, and a successful login stores the account and
 * profile, then finishes with RESULT_OK.
 */
package com.mellelor.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.BubbleService;
import com.mellelor.BuildConfig;
import com.mellelor.accounts.CShAccount;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibPhoneInputFilter;
import com.mellelor.observables.RxEditTextChangeObservable;
import com.mellelor.types.TypeWhiteLabel;
import com.mellelor.utils.LocaleManager;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTextWatcher;
import com.mellelor.utils.UtilsValidator;
import com.mellelor.utils.UtilsWidget;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared mutable state, read and written by view listeners, Rx
 * subscriptions and asynchronous HTTP and WebView callbacks.
 */
public class ActStartAnim extends ActBase {
    public static final String TAG = ActStartAnim.class.getSimpleName();

    /**
     * These keys are used both for launch extras and for saved instance state, so onCreate
     * restores the same way on first launch and after recreation.
     */
    private static final String ARG_CONFIG = "ARG.config";
    private static final String ARG_ROISTAT = "ARG.roistat";
    private static final String ARG_PROMO = "ARG.promo";

    private ViewGroup regContainer;
    private ViewGroup loginContainer;
    private ViewGroup switchContainer;
    private View switchOnRegView;
    private View switchOnLoginView;
    private AppCompatEditText loginEmailInput;
    private AppCompatEditText loginPasswordInput;
    private AppCompatEditText regPhoneInput;
    private AppCompatEditText regPasswordInput;
    private AppCompatEditText regEmailInput;
    private AppCompatEditText regCountryInput;
    private Button loginButton;
    private Button regButton;
    private TextInputLayout loginEmailLayout;
    private TextInputLayout loginPasswordLayout;
    private TextInputLayout regEmailLayout;
    private TextInputLayout regPasswordLayout;
    private TextInputLayout regPhoneLayout;
    private TextInputLayout regCountryLayout;
    private ImageView logoImage;
    private ImageView titleImage;
    private ImageView serverSettingsIcon;

    /**
     * Screen-level mode (0 or 1). It is separate from the request codes 101 and 102 that
     * submitRequest and validateCredentials take.
     */
    private int configMode = 0;     // 0 - login, 1 - sign up
    /**
     * Filled from the getTimezones response. signUp sends the device offset in seconds only when
     * this set contains it, so while the set is empty no timezone is sent.
     */
    private HashSet<Integer> timezoneOffsets = new HashSet<>();
    /**
     * -1 means no visit id is known. loadRoistatVisit replaces it only when the cookie value
     * parses, and signUp leaves it out of the request while it is -1.
     */
    private int roistatVisit = -1;
    /**
     * Kept across recreation by onSaveInstanceState. applyPromoCode sets it from the dialog before
     * the server check runs.
     */
    String promoCode = "";

    /**
     * Set only by startIntroAnimation. While it stays false, for example after the language sheet
     * or the intro activity is shown instead, every focus gain re-runs the checks in
     * onWindowFocusChanged.
     */
    private boolean introStarted = false;

    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity reaches STARTED.
     */
    ActivityResultLauncher countryPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start_anim);
        UtilsLog.logCaller();

        // Views are bound before the state is read, so every field used by later callbacks exists
        // before any request can finish.
        initViews();
        progressView = findViewById(R.id.frame);
        contentView = findViewById(R.id.progress);
        // Saved state takes priority over the launch extras, so a recreated screen keeps the
        // user's current mode and promo code rather than the values it was launched with.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            configMode = bundle.getInt(ARG_CONFIG, 0);
            roistatVisit = bundle.getInt(ARG_ROISTAT, -1);
            promoCode = bundle.getString(ARG_PROMO, "");
        }

        // A visit id carried in through the bundle skips the WebView round trip, so recreation
        // after a successful lookup does not load the page again.
        if (roistatVisit == -1) {
            loadRoistatVisit((WebView) findViewById(R.id.wv_empty));
        }

        // Asynchronous request. The response is expected to be a JSON array of objects, and each
        // object's "offset" is added to timezoneOffsets.
        UtilsHttpHelper.getTimezones(TAG, new UtilsHttpHelper.ResponseString() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray offsetArray = new JSONArray(response);
                    int offsetArrayLength = offsetArray.length();
                    // Cleared before refilling, so a repeated response replaces the earlier
                    // offsets instead of merging with them.
                    timezoneOffsets.clear();
                    for (int i = 0; i < offsetArrayLength; i++) {
                        // optJSONObject returns null for an entry that is not an object, and the
                        // resulting NullPointerException skips just that entry. An object without
                        // "offset" adds 0, because optInt defaults to 0.
                        try {
                            timezoneOffsets.add(offsetArray.optJSONObject(i).optInt("offset"));
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (JSONException e1) {
                    // If the whole response is not a valid array, the set keeps its previous
                    // contents, which is empty on the first load.
                    UtilsLog.error(TAG, e1.toString());
                }
            }

            @Override
            public void onError(String error) {
                UtilsLog.error(TAG, error);
            }
        });

        stopService(new Intent(this, BubbleService.class));
        // The lambda forwards every picker result to onCountryResult, which acts only on
        // RESULT_OK.
        countryPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.onCountryResult(result));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the three values that onCreate reads back under the same keys.
        outState.putInt(ARG_CONFIG, configMode);
        outState.putInt(ARG_ROISTAT, roistatVisit);
        outState.putString(ARG_PROMO, promoCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The language check runs first. Returning without starting the intro leaves introStarted
        // false, so the next focus gain checks the language again; changeLanguage recreates the
        // activity in any case.
        if (hasFocus && !introStarted) {
            if (!LocaleManager.isSupportedLanguage(App.getContext())) {
                showLanguageSheet(R.id.ll_bs_set_language);
                return;
            }
            // The thread is created on every pass but started only when the "intro" preference is
            // true, and an unset preference counts as true. Otherwise the entry animation starts
            // right away.
            Thread thread = new Thread(this::showIntroIfNeeded);
            SharedPreferences settingsPref = App.getPrefs();
            if (settingsPref.getBoolean("intro", true)) {
                thread.start();
            } else {
                startIntroAnimation();
            }
            hideKeyboard();
            // The superclass is notified only inside this branch, so focus losses and later focus
            // gains after the intro has started are not passed to it.
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Binds every view and listener, pre-fills inputs from stored accounts and preferences, and
     * sets the country field up as either a picker or a fixed value.
     */
    protected void initViews() {
        logoImage = findViewById(R.id.img_logo);
        titleImage = findViewById(R.id.img_title);

        serverSettingsIcon = findViewById(R.id.img_server_settings);
        // BuildConfig.SHOW_SERVER_SETTINGS decides whether the server settings icon is shown.
        serverSettingsIcon.setVisibility(BuildConfig.SHOW_SERVER_SETTINGS ? View.VISIBLE : View.GONE);
        serverSettingsIcon.setOnClickListener(this::onServerSettingsClick);

        regContainer = findViewById(R.id.container_reg);

        loginContainer = findViewById(R.id.container_login);

        switchContainer = findViewById(R.id.ll_switch);
        switchContainer.setOnClickListener(this::onSwitchClick);
        switchOnRegView = findViewById(R.id.tv_switch_on_reg);
        switchOnLoginView = findViewById(R.id.tv_switch_on_login);

        regEmailLayout = findViewById(R.id.til_email_reg);
        regEmailInput = findViewById(R.id.et_email_reg);
        regEmailInput.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(regEmailLayout));

        regPasswordLayout = findViewById(R.id.til_password_reg);
        regPasswordInput = findViewById(R.id.et_password_reg);
        regPasswordInput.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(regPasswordLayout));
        // Shows the minimum-length hint as soon as the registration password field gains focus;
        // see validatePasswordFocus.
        regPasswordInput.setOnFocusChangeListener(this::validatePasswordFocus);

        regPhoneLayout = findViewById(R.id.til_phone_reg);
        regPhoneInput = findViewById(R.id.et_phone_reg);
        // Replaces any filters from the layout with the phone filter alone.
        regPhoneInput.setFilters(new InputFilter[]{new LibPhoneInputFilter()});
        regPhoneInput.setOnEditorActionListener(this::onPhoneEditorAction);

        regCountryLayout = findViewById(R.id.til_country_reg);
        regCountryInput = findViewById(R.id.et_country_reg);

        regButton = findViewById(R.id.btn_accept_reg);
        regButton.setOnClickListener(this::onRegisterClick);
        // Starts disabled. combineLatest emits nothing until each of its sources has emitted at
        // least once, so the button stays disabled until then.
        setButtonEnabled(regButton, false);

        Button btnSetPromocode = findViewById(R.id.btn_set_promocode);
        btnSetPromocode.setOnClickListener(this::onPromocodeClick);

        // The button is enabled only while email and country are non-empty and the password has at
        // least 4 characters. For example "a@b", "abcd", "France" gives true, and "abc" as the
        // password gives false.
        Observable.combineLatest(
                RxEditTextChangeObservable.create(regEmailInput),
                RxEditTextChangeObservable.create(regPasswordInput),
                RxEditTextChangeObservable.create(regCountryInput),
                ActStartAnim::areRegFieldsFilled
        ).subscribe(this::setRegisterButtonEnabled);

        // Without a white-label country, the field opens the country picker and is pre-filled from
        // the server location lookup. With one, it shows that code's display name: Locale("",
        // "FR") gives "France" in an English locale.
        if (App.whiteLabel.getCountry() == null) {
            regCountryInput.setClickable(true);
            regCountryInput.setOnClickListener(this::onCountryClick);
            loadCountryFromServer();
        } else {
            regCountryLayout.setEndIconDrawable(null);
            regCountryInput.setClickable(false);
            regCountryInput.setText(new Locale("", App.whiteLabel.getCountry()).getDisplayCountry());
        }

        try {
            // Each Google-type account overwrites the email field, so the last one in the returned
            // array wins. Any exception, such as one from a missing accounts permission, is
            // printed and the field stays as it was.
            Account[] accounts = App.getAccountManager().getAccounts();
            for (Account account : accounts) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    regEmailInput.setText(account.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loginEmailInput = findViewById(R.id.et_email_login);
        loginEmailLayout = findViewById(R.id.til_email_login);
        loginPasswordInput = findViewById(R.id.et_password_login);
        // The keyboard Done or Next action on the login password field submits, just as the button
        // does.
        loginPasswordInput.setOnEditorActionListener(this::onPasswordEditorAction);
        loginPasswordLayout = findViewById(R.id.til_password_login);
        loginPasswordInput.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(loginPasswordLayout));
        loginEmailInput.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(loginEmailLayout));
        loginButton = findViewById(R.id.btn_accept_login);
        loginButton.setOnClickListener(this::onLoginClick);
        setButtonEnabled(loginButton, false);
        findViewById(R.id.btn_forgot_password).setOnClickListener(this::onForgotPasswordClick);

        // Same gating for login: both fields must be non-empty and no minimum length applies.
        Observable.combineLatest(
                RxEditTextChangeObservable.create(loginEmailInput),
                RxEditTextChangeObservable.create(loginPasswordInput),
                ActStartAnim::areLoginFieldsFilled
        ).subscribe(this::setLoginButtonEnabled);

        SharedPreferences settingsPref = App.getPrefs();
        // Pre-fills the login from values stored under these keys, with empty strings when they
        // are absent.
        loginEmailInput.setText(settingsPref.getString("last_valid_login", ""));
        loginPasswordInput.setText(settingsPref.getString("last_valid_password", ""));

        String apiServerSettings = "";
        if (!TextUtils.isEmpty(apiServerSettings)) {
            loginPasswordInput.setText("");
            serverSettingsIcon.setVisibility(View.VISIBLE);
        }
    }

    private void onServerSettingsClick(View v) {
        showServerSettings(R.id.ll_bs_server_setting);
    }

    /**
     * Consumes Done and Next. It submits only if the login button is enabled and otherwise just
     * hides the keyboard. Other actions return false so the default handling runs.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            if (loginButton.isEnabled()) {
                submitLogin();
            } else {
                hideKeyboard();
            }
            return true;
        }
        return false;
    }

    private void onLoginClick(View view) {
        submitLogin();
    }

    private void onForgotPasswordClick(View view) {
        showRestorePasswordDialog();
    }

    /**
     * No trimming is done, so an email of only spaces counts as filled. The trimmed value is
     * checked later by validateCredentials.
     */
    private static Boolean areLoginFieldsFilled(String email, String password) {
        return !email.isEmpty() && !password.isEmpty();
    }

    private void setLoginButtonEnabled(Boolean enabled) {
        setButtonEnabled(loginButton, enabled);
    }

    /**
     * Flips between 0 (login) and 1 (sign up), then animates the forms to match the new mode.
     */
    private void onSwitchClick(View v) {
        if (configMode == 0) {
            configMode = 1;
        } else {
            configMode = 0;
        }
        toggleAuthSwitch();
    }

    /**
     * On focus the min-length hint is always shown. On focus loss it is cleared when the field is
     * empty or has 4 or more characters. For example "abc" keeps the error, while "" and "abcd"
     * clear it.
     */
    private void validatePasswordFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            regPasswordLayout.setError(getString(R.string.error_min_length));
        } else {
            if (TextUtils.isEmpty(regPasswordInput.getText()) || regPasswordInput.getText().toString().length() > 3) {
                regPasswordLayout.setError(null);
            } else {
                regPasswordLayout.setError(getString(R.string.error_min_length));
            }
        }
    }

    /**
     * Registration counterpart of onPasswordEditorAction: it submits only when the register button
     * is enabled.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            if (regButton.isEnabled()) {
                submitRegistration();
            } else {
                hideKeyboard();
            }
            return true;
        }
        return false;
    }

    private void onRegisterClick(View view) {
        submitRegistration();
    }

    private void onPromocodeClick(View view) {
        showPromocodeDialog();
    }

    /**
     * The phone number plays no part here, so registration can be submitted with an empty phone.
     */
    private static Boolean areRegFieldsFilled(String email, String password, String country) {
        return !email.isEmpty() && password.length() > 3 && !country.isEmpty();
    }

    private void setRegisterButtonEnabled(Boolean enabled) {
        setButtonEnabled(regButton, enabled);
    }

    private void onCountryClick(View view) {
        // Opens the country picker. The result comes back through countryPickerLauncher to
        // onCountryResult.
        countryPickerLauncher.launch(new Intent(getBaseContext(), ActSelectCountry.class));
    }

    private void onCountryResult(ActivityResult result) {
        // A cancelled picker leaves the field and the stored country unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            saveCountryFromIntent(result.getData());
        }
    }

    /**
     * Runs on the thread started in onWindowFocusChanged and reads the "intro" preference again
     * before opening the intro activity.
     */
    private void showIntroIfNeeded() {
        SharedPreferences settingsPref = App.getPrefs();
        if (settingsPref.getBoolean("intro", true)) {
            startActivity(new Intent(this, ActIntro.class));
        }
    }

    /**
     * Show listener for the server settings sheet. On tablets it sets the window to wrap-content
     * width and full height; on phones it leaves the window as it is.
     */
    private static void onLanguageSheetShow(BottomSheetDialog bottomSheetDialog, DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = bottomSheetDialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Maps the clicked row to an index into R.array.arr_lang, for example the French row to index
     * 5 and Kazakh to index 8. A null view maps to id 0, which matches no case, so the language
     * stays unchanged. The sheet is dismissed in every case.
     */
    private void onLanguageSelected(BottomSheetDialog bottomSheetDialog, View bottomSheetContentView) {
        switch (bottomSheetContentView != null ? bottomSheetContentView.getId() : 0) {
            case R.id.ll_bsLangRussion:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[0]);
                break;
            case R.id.ll_bsLangEnglish:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[1]);
                break;
            case R.id.ll_bsLangUkranian:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[2]);
                break;
            case R.id.ll_bsLangAzerbaijan:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[3]);
                break;
            case R.id.ll_bsLangChinese:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[4]);
                break;
            case R.id.ll_bsLangFrench:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[5]);
                break;
            case R.id.ll_bsLangTurkish:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[6]);
                break;
            case R.id.ll_bsLangUzbek:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[7]);
                break;
            case R.id.ll_bsLangKazakh:
                changeLanguage(getResources().getStringArray(R.array.arr_lang)[8]);
                break;
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Show listener for the language sheet, with the same tablet sizing as onLanguageSheetShow.
     */
    private static void onLanguageSheetShowAgain(BottomSheetDialog bottomSheetDialog, DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = bottomSheetDialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void applyPromoCode(EditText promocodeInput, AlertDialog dialog, View v) {
        // The field is updated before any check. Empty input therefore clears a previously entered
        // code and closes the dialog without a request.
        promoCode = promocodeInput.getText().toString().trim();
        if (promoCode.isEmpty()) {
            dialog.dismiss();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("promo_code", promoCode);
        } catch (JSONException ignored) {
        }
        // The dialog stays open here, because the OK button's default dismiss was replaced in
        // showPromocodeDialog. The dialog is passed along with the request.
        UtilsHttpHelper.checkPromoCode(TAG, jsonObject, new ActStartAnimClosure7(this, dialog));
    }

    /**
     * Validates the credentials as a login (101), then logs in. Every failure path calls
     * showProgress(false) to undo submitRequest's progress state. signUp marks calls from the
     * registration flow, and justRegistered is stored as "yes" or "" under "just_registered".
     */
    private void loginUser(Bundle bundle, boolean signUp, boolean justRegistered) {
        // Called before validation, so it runs even when the credentials are then rejected.
        App.prepareLogin();
        String userEmail = bundle.getString("login", "");
        String userPassword = bundle.getString("password", "");
        if (validateCredentials(101, bundle)) {
            UtilsHttpHelper.login(TAG, userEmail, userPassword, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject response) {
                    UtilsLog.info(TAG, "User profile -> " + response);
                    if (response != null && response.optBoolean("status", false)) {
                        // The account is created from the bundle's login and password. A null
                        // result means it could not be added, and the error shown is
                        // error_create_account.
                        Account userAccount = App.addAccount(
                                new Account(bundle.getString("login", ""), CShAccount.accountType),
                                bundle.getString("password", ""));
                        if (userAccount != null) {
                            try {
                                // If the profile cannot be read, the account just added is removed
                                // again, so a failed profile read leaves no stored account.
                                UtilsStatic.readProfile(response);
                            } catch (CantReadResponseException e) {
                                App.removeAccount();
                                showProgress(false);
                                LibErrors.showError(asActBase(), getString(R.string.er_profile_read));
                                return;
                            }
                            App.putValue("just_registered", justRegistered ? "yes" : "");
                            App.saveLogin(bundle.getString("login", ""));
                            // RESULT_OK and finish() are reached only after the account is added
                            // and the profile is read.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showProgress(false);
                            LibErrors.showError(asActBase(), getString(R.string.error_create_account));
                        }
                    } else if (response == null || !signUp || response.optInt("error", 0) != 501) {
                        LibErrors.handleError(response != null ? response.optInt("error", 0) : 0, null);
                        showProgress(false);
                    } else {
                        LibErrors.showErrorCode(asActBase(), 600);
                        showProgress(false);
                    }
                }

                @Override
                public void onError(String error) {
                    showProgress(false);
                    UtilsLog.log(Log.ERROR, error);
                    LibErrors.showError(asActBase(), error);
                }
            });
        } else {
            showProgress(false);
        }
    }

    /**
     * Expects a serializable HashMap under "ARG.data" with String "name" and "value" entries. The
     * name is shown, and the value is stored under the "country" preference.
     */
    private void saveCountryFromIntent(Intent data) {
        if (data != null) {
            try {
                HashMap<?, ?> country = (HashMap<?, ?>) data.getSerializableExtra("ARG.data");
                setCountryText((String) country.get("name"));
                final String countryCode = (String) country.get("value");
                SharedPreferences settingsPref = App.getPrefs();
                Objects.requireNonNull(settingsPref).edit().putString("country", countryCode).apply();
            } catch (Exception e) {
                Log.e(TAG, "saveCountryToSharedPrefs: ", e);
            }
        }
    }

    /**
     * Loads a page in a hidden WebView and reads the visit id from the cookie it sets. The stored
     * "referrer" preference, or a default string when it is empty, is appended as the query.
     */
    private void loadRoistatVisit(WebView wvEmpty) {
        try {
            String referrer = UtilsStatic.getPref("referrer", "");
            if (referrer.isEmpty()) {
                referrer = "roistat=google-play_new";
            }
            final String url = String.format("http://install.main-api.example/get_visit.html?%s/", referrer);
            final WebView webView = findViewById(R.id.wv_empty);
            webView.setVisibility(View.GONE);
            // JavaScript is enabled for this page load. The result is taken from cookies rather
            // than from the page content.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    // Runs on every page finish. Each run overwrites roistatVisit, with -1 when
                    // the "roistat_visit" cookie key is missing or does not parse.
                    try {
                        String cookies = CookieManager.getInstance().getCookie(url);
                        roistatVisit = UtilsStatic.parseInt(UtilsStatic.getKeyValue(cookies, "roistat_visit"), -1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the language bottom sheet. Only the ll_bs_set_language id inflates content; any other
     * id shows nothing.
     */
    private void showLanguageSheet(int layoutId) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View.OnClickListener onClickListener = view -> onLanguageSelected(bottomSheetDialog, view);
        LayoutInflater inflater = getLayoutInflater();
        View bottomSheetContentView = null;
        if (layoutId == R.id.ll_bs_set_language) {
            bottomSheetContentView = inflater.inflate(R.layout.bottom_sheet_set_language, null, false);
            bottomSheetContentView.findViewById(R.id.ll_bsLangRussion).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangEnglish).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangUkranian).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangAzerbaijan).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangFrench).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangChinese).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangTurkish).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangUzbek).setOnClickListener(onClickListener);
            bottomSheetContentView.findViewById(R.id.ll_bsLangKazakh).setOnClickListener(onClickListener);
        }

        if (bottomSheetContentView != null) {
            bottomSheetDialog.setContentView(bottomSheetContentView);
            BottomSheetBehavior.from((View) bottomSheetContentView.getParent()).setHideable(true);
            // Setting the peek height to the full display height makes the sheet open at its full
            // content height instead of half-collapsed.
            BottomSheetBehavior.from((View) bottomSheetContentView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            bottomSheetDialog.setOnShowListener(dialogInterface -> onLanguageSheetShowAgain(bottomSheetDialog, dialogInterface));
            // Clears the background of the material sheet container, so only the inflated layout's
            // own background shows.
            bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            bottomSheetDialog.show();
        }
    }

    /**
     * The restore dialog starts with the current login email. A blank entry lets the Send button
     * close the dialog without sending anything.
     */
    private void showRestorePasswordDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.content_view_accept_dialog, null);
        final EditText emailInput = customView.findViewById(R.id.et_email);
        emailInput.setText(loginEmailInput.getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.title_dlg_restore_password);
        builder.setView(customView);
        builder.setPositiveButton(R.string.btn_dlg_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!emailInput.getText().toString().trim().isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The email is trimmed and lower-cased before sending, so " Ann@Mail " is
                        // sent as "ann@mail".
                        jsonObject.put("email", emailInput.getText().toString().trim().toLowerCase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UtilsHttpHelper.restorePassword(TAG, 1, jsonObject, new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Any response without a true "status", null included, shows the
                            // restore error dialog rather than a success message.
                            if (response != null && response.optBoolean("status", false)) {
                                LibErrors.showErrorMessageDialog(asActBase(),
                                        getString(R.string.title_dlg_restore_send),
                                        getString(R.string.msg_pass_restore));
                            } else {
                                LibErrors.showErrorMessageDialog(asActBase(),
                                        getString(R.string.title_dlg_warning),
                                        getString(R.string.msg_pass_restore_error));
                            }
                        }

                        @Override
                        public void onError(String error) {
                            UtilsLog.error(TAG, error);
                            LibErrors.showError(asActBase(), error);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.btn_dlg_cancel, null);
        builder.show();
    }

    private void showPromocodeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.content_view_set_promocode, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.title_dlg_set_promocode);
        builder.setView(customView);
        EditText promocodeInput = customView.findViewById(R.id.et_promocode);
        promocodeInput.setText(promoCode);
        // The builder gets a null positive listener, so the button exists, and the real listener
        // is attached after show().
        builder.setPositiveButton(R.string.btn_dlg_ok, null);
        builder.setNegativeButton(R.string.btn_dlg_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons only when it is shown, so getButton must come after
        // show(). A listener set here also replaces the default dismiss on click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> applyPromoCode(promocodeInput, dialog, v)
        );
    }

    /**
     * Validates as sign-up (102), builds the registration JSON and sends it. Optional fields are
     * added only when they are non-empty or known. A JSONException stops adding fields, but the
     * request is still sent with the fields added so far.
     */
    private void signUp(Bundle bundle) {
        String userEmail = bundle.getString("login", "");
        String userPassword = bundle.getString("password", "");
        String userPhone = bundle.getString("phone", "");
        String userNick = bundle.getString("name", "");
        if (validateCredentials(102, bundle)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", userEmail);
                jsonObject.put("password", userPassword);
                jsonObject.put("phone", userPhone);
                jsonObject.put("name", userNick);

                String pushToken = App.getPrefs().getString("fcm_token", "");
                if (!TextUtils.isEmpty(pushToken)) {
                    jsonObject.put("fcm_token", pushToken);
                }

                String referrer = UtilsStatic.getPref("referrer", "");
                if (!TextUtils.isEmpty(referrer)) {
                    jsonObject.put("referrer", referrer);
                }

                // The white-label currency takes priority; otherwise the device currency from
                // UtilsStatic is used.
                String currencyCode = App.whiteLabel.getCurrency() == null ?
                        UtilsStatic.getCurrencyIso() :
                        App.whiteLabel.getCurrency();
                if (!TextUtils.isEmpty(currencyCode)) {
                    jsonObject.put("currency", currencyCode);
                }

                // A white-label country is sent as "country_" plus its code, for example
                // "country_FR". Otherwise the value from UtilsStatic.getCountryCode() is sent.
                String countryCode = App.whiteLabel.getCountry() == null ?
                        UtilsStatic.getCountryCode() :
                        "country_" + App.whiteLabel.getCountry();
                if (!TextUtils.isEmpty(countryCode)) {
                    jsonObject.put("country", countryCode);
                }

                jsonObject.put("whitelabel", getWhitelabelLabel(countryCode));

                String appId = App.whiteLabel.getAppId();
                if (appId != null) {
                    jsonObject.put("_partner", appId);
                }

                // getRawOffset is in milliseconds and ignores daylight saving, so UTC+3 gives
                // 10800000 / 1000 = 10800 seconds. It is sent only if that value is among the
                // fetched offsets.
                if (timezoneOffsets.contains(TimeZone.getDefault().getRawOffset() / 1000)) {
                    jsonObject.put("timezone", TimeZone.getDefault().getRawOffset() / 1000);
                }

                if (!TextUtils.isEmpty(promoCode)) {
                    jsonObject.put("promo_code", promoCode);
                }

                if (roistatVisit != -1) {
                    jsonObject.put("roistat", roistatVisit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The quoted password is replaced in the logged JSON: for password abc, the text "abc"
            // (with quotes) becomes "***".
            UtilsLog.debug(TAG, "signup: " + jsonObject.toString().replace(JSONObject.quote(userPassword), "\"***\""));
            UtilsHttpHelper.signUp(TAG, jsonObject, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onSuccess(JSONObject response) {
                    UtilsLog.info(TAG, "REGISTRATION response -> " + response);
                    // A missing or false status with error 600 goes on to loginUser as a sign-up
                    // login that is not fresh. Any other failure is passed to handleError, with
                    // code 0 for a null response.
                    if (response == null || !response.optBoolean("status", false)) {
                        if (response == null || response.optInt("error", 0) != 600) {
                            LibErrors.handleError(response != null ? response.optInt("error", 0) : 0, null);
                            showProgress(false);
                            return;
                        }
                        loginUser(bundle, true, false);
                        return;
                    }
                    // A success needs a "data" object. Its _user and _client values go into the
                    // bundle, a sign_up analytics event is logged, and the login runs with
                    // justRegistered set to true.
                    JSONObject jsonObject = response.optJSONObject("data");
                    if (jsonObject != null) {
                        bundle.putString("_user", jsonObject.optString("_user", ""));
                        bundle.putString("_client", jsonObject.optString("_client", ""));
                        Bundle params = new Bundle();
                        params.putString("method", "email");
                        App.getAnalytics().logEvent("sign_up", params);
                        loginUser(bundle, true, true);
                        return;
                    }
                    showProgress(false);
                    LibErrors.showError(asActBase(), getString(R.string.error_reading_server_response));
                }

                @Override
                public void onError(String error) {
                    showProgress(false);
                    UtilsLog.log(Log.ERROR, error);
                    LibErrors.showError(asActBase(), error);
                }
            });
        } else {
            showProgress(false);
        }
    }

    /**
     * With zero duration and no delay, this sets an absolute Y offset at once, placing the
     * inactive form off-screen before any fade.
     */
    private void translateIn(final View v, final float fromY) {
        ViewCompat.animate(v).translationY(fromY).setStartDelay(0).setDuration(0).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Fades in after an 800 ms delay over 300 ms, which lets the 1000 ms logo movement in
     * startIntroAnimation run first.
     */
    private void fadeIn(View v) {
        ViewCompat.animate(v).alpha(1.0f).setStartDelay(800).setDuration(300).setInterpolator(new DecelerateInterpolator(0.5f)).start();
    }

    /**
     * Moves to an absolute translationY and alpha over 1000 ms. translateAndHide and showView are
     * both built on it.
     */
    private void translateAndFade(View v, float toY, float alpha) {
        ViewCompat.animate(v).translationY(toY).alpha(alpha).setStartDelay(0).setDuration(1000).setInterpolator(new DecelerateInterpolator(1.2f)).start();
    }

    private void translateAndHide(View v, float fromY) {
        translateAndFade(v, fromY, 0.0f);
    }

    private void showView(View v) {
        translateAndFade(v, 0.0f, 1.0f);
    }

    /**
     * In login mode the registration form and its switch label move 500 dp up and fade out; in
     * sign-up mode the login form moves 500 dp down. Multiplying by density turns dp into pixels,
     * so density 2 gives 1000 px. These offsets match the ones set in startIntroAnimation.
     */
    private void toggleAuthSwitch() {
        if (configMode == 0) {
            showView(loginContainer);
            showView(switchOnRegView);
            translateAndHide(regContainer, -500.0f * App.getDisplayMetrics().density);
            translateAndHide(switchOnLoginView, -500.0f * App.getDisplayMetrics().density);
        } else {
            showView(regContainer);
            showView(switchOnLoginView);
            translateAndHide(loginContainer, 500.0f * App.getDisplayMetrics().density);
            translateAndHide(switchOnRegView, 500.0f * App.getDisplayMetrics().density);
        }
    }

    /**
     * The configMode parameter (101 or 102) hides the field of the same name. Each failing check
     * sets its error, and all checks run, so every problem is shown at once. The result is true
     * only when both pass.
     */
    private boolean validateCredentials(int configMode, Bundle data) {
        boolean valid = true;
        String userEmail = data.getString("login", "");
        String userPassword = data.getString("password", "");
        String userNick = data.getString("name", "");

        // validate fields here
        if (!UtilsValidator.isValidEmail(userEmail)) {
            if (configMode == 102) {
                regEmailLayout.setError(getString(R.string.error_invalid_email));
            } else {
                loginEmailLayout.setError(getString(R.string.error_invalid_email));
            }
            valid = false;
        }

        // The 4-character minimum matches areRegFieldsFilled. The login password error is set in
        // both modes; the registration one only for 102.
        if (userPassword.length() < 4) {
            if (configMode == 102) {
                regPasswordLayout.setError(getString(R.string.error_length_password));
            }
            loginPasswordLayout.setError(getString(R.string.error_length_password));
            valid = false;
        }
        return valid;
    }

    // 101 - login, 102 - sign up
    private void submitRequest(int configMode, Bundle data) {
        UtilsLog.logCaller();
        switch (configMode) {
            case 101:
                UtilsWidget.hideKeyboard(asActBase());
                showProgress(true);
                loginUser(data, false, false);
                break;
            case 102:
                UtilsWidget.hideKeyboard(asActBase());
                showProgress(true);
                signUp(data);
                break;
        }
    }

    private void submitLogin() {
        // The email is trimmed but the password is not, so spaces around the password are sent as
        // part of it.
        String password = Objects.requireNonNull(loginPasswordInput.getText()).toString();
        String email = Objects.requireNonNull(loginEmailInput.getText()).toString().trim();
        // Checking the enabled state here puts button clicks and the keyboard action behind the
        // same fill check.
        if (loginButton.isEnabled()) {
            Bundle data = new Bundle();
            data.putString("login", email);
            data.putString("password", password);
            submitRequest(101, data);
        }
    }

    private void submitRegistration() {
        String password = Objects.requireNonNull(regPasswordInput.getText()).toString();
        String email = Objects.requireNonNull(regEmailInput.getText()).toString().trim();
        String phone = Objects.requireNonNull(regPhoneInput.getText()).toString().trim();
        // The local part of the email becomes the name. "ann@mail" gives "ann", "ann" or "ann@"
        // gives "NONAME" because split drops trailing empty strings, and "@mail" gives "" because
        // the leading empty string is kept.
        String[] nameSplit = email.split("@");
        String name = nameSplit.length > 1 ? nameSplit[0] : "NONAME";
        if (regButton.isEnabled()) {
            Bundle data = new Bundle();
            data.putString("login", email);
            data.putString("password", password);
            data.putString("phone", phone);
            data.putString("name", name);
            submitRequest(102, data);
        }
    }

    /**
     * The flag is set first, because translationYBy is relative: running this again would move the
     * logo and title a further 240 dp. The inactive form is placed 500 dp away at once, and the
     * active one fades in.
     */
    private void startIntroAnimation() {
        introStarted = true;
        ViewCompat.animate(logoImage).translationYBy(-240.0f * App.getDisplayMetrics().density).setStartDelay(0).setDuration(1000).setInterpolator(new DecelerateInterpolator(1.2f)).start();

        ViewCompat.animate(titleImage).translationYBy(-240.0f * App.getDisplayMetrics().density).alpha(1.0f).setStartDelay(0).setDuration(1000).setInterpolator(new DecelerateInterpolator(1.2f)).start();

        // The server settings icon fades in only after the logo movement ends, one second in.
        ViewCompat.animate(serverSettingsIcon).alpha(1.0f).setStartDelay(1000).setDuration(1000).setInterpolator(new DecelerateInterpolator(1.2f)).start();

        fadeIn(switchContainer);
        if (configMode == 1) {
            fadeIn(regContainer);
            fadeIn(switchOnLoginView);
            translateIn(loginContainer, App.getDisplayMetrics().density * 500.0f);
            translateIn(switchOnRegView, App.getDisplayMetrics().density * 500.0f);
        } else {
            fadeIn(loginContainer);
            fadeIn(switchOnRegView);
            translateIn(regContainer, -500.0f * App.getDisplayMetrics().density);
            translateIn(switchOnLoginView, -500.0f * App.getDisplayMetrics().density);
        }
    }

    /**
     * Null-safe wrapper that keeps the text color in step with the enabled state.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setTextColor(enabled ? ContextCompat.getColor(this, R.color.clTextButtonEnable) : ContextCompat.getColor(this, R.color.clTextButtonDisable));
        }
    }

    /**
     * Fills the country field from the server location lookup and stores "country_" plus the code.
     * When the white label has no currency, a non-empty currency code is also stored under
     * "currencyISO". Errors are only logged.
     */
    private void loadCountryFromServer() {
        UtilsHttpHelper.getLocation(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Each level is checked with optJSONObject, so a response without location or
                // country skips the country update but still reaches the currency step.
                JSONObject location = jsonObject.optJSONObject("location");
                if (location != null) {
                    JSONObject country = location.optJSONObject("country");
                    if (country != null) {
                        String code = country.optString("code");
                        Locale loc = new Locale("", code);
                        UtilsLog.debug(TAG, "onResponseJSON: " + code);
                        setCountryText(loc.getDisplayCountry());
                        SharedPreferences settingsPref = App.getPrefs();
                        Objects.requireNonNull(settingsPref).edit().putString("country", "country_" + code).apply();
                    }
                }
                if (App.whiteLabel.getCurrency() == null) {
                    JSONObject currency = jsonObject.optJSONObject("currency");
                    if (currency != null) {
                        String code = currency.optString("code");
                        if (!code.isEmpty()) {
                            SharedPreferences settingsPref = App.getPrefs();
                            settingsPref.edit().putString("currencyISO", code).apply();
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                UtilsLog.log(Log.ERROR, error);
            }
        });
    }

    /**
     * Removes everything up to the first "_" when the code is longer than 2 characters, so
     * "country_FR" becomes "FR" and "FR" stays as it is. A longer code without "_" is kept whole,
     * since indexOf returns -1 and the substring starts at 0.
     */
    private String getWhitelabelLabel(String countryCode) {
        String whitelabelCountry = countryCode;

        if (countryCode.length() > 2) {
            whitelabelCountry = countryCode.substring(countryCode.indexOf("_") + 1);
        }

        TypeWhiteLabel whiteLabel = App.whiteLabel;

        String whitelabelSuffix = "";
        // The white-label code gets "_" plus the resolved value only when resolveCountry returns
        // something non-empty; otherwise the code alone is returned.
        if (!whiteLabel.resolveCountry(whitelabelCountry).isEmpty()) {
            whitelabelSuffix = "_" + whiteLabel.resolveCountry(whitelabelCountry);
        }

        Log.d(TAG, "getWhitelabelRegistrationLabel: " + whiteLabel.getCode() + whitelabelSuffix);

        return whiteLabel.getCode() + whitelabelSuffix;
    }

    /**
     * A null name clears the field and shows the search icon; any name shows it with the edit
     * icon.
     */
    private void setCountryText(String countryName) {
        if (countryName == null) {
            regCountryInput.setText("");
            regCountryLayout.setEndIconDrawable(R.drawable.ab_search);
        } else {
            regCountryInput.setText(countryName);
            regCountryLayout.setEndIconDrawable(R.drawable.popup_edit);
        }
    }

    /**
     * Each of the three rows stores a different server host under "api_server_setting", applies it
     * through App.applyServerSetting, and closes the sheet.
     */
    public void showServerSettings(int layoutId) {

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View bottomSheetContentView = null;
        if (layoutId == R.id.ll_bs_server_setting) {
            bottomSheetContentView = inflater.inflate(R.layout.bottom_sheet_server_setting, null, false);
            bottomSheetContentView.findViewById(R.id.ll_bs_ainur).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getPrefs().edit().putString("api_server_setting", "partner-api.example").apply();
                    App.applyServerSetting();
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetContentView.findViewById(R.id.ll_bs_mellelor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getPrefs().edit().putString("api_server_setting", "main-api.example").apply();
                    App.applyServerSetting();
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetContentView.findViewById(R.id.ll_bs_proxy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getPrefs().edit().putString("api_server_setting", "stage.main-api.example").apply();
                    App.applyServerSetting();
                    bottomSheetDialog.dismiss();
                }
            });
        }
        if (bottomSheetContentView != null) {
            bottomSheetDialog.setContentView(bottomSheetContentView);
            BottomSheetBehavior.from((View) bottomSheetContentView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) bottomSheetContentView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            // Uses the same tablet sizing as the language sheet.
            bottomSheetDialog.setOnShowListener(dialogInterface -> onLanguageSheetShow(bottomSheetDialog, dialogInterface));
            bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            bottomSheetDialog.show();
        }
    }

    /**
     * Does nothing when the language is already set. Otherwise it stores the "change_lang" flag,
     * sets the locale and recreates the activity, which keeps mode, promo code and visit id
     * through onSaveInstanceState.
     */
    public void changeLanguage(String lang) {
        if (!LocaleManager.isLanguage(App.getContext(), lang)) {
            App.getPrefs().edit().putBoolean("change_lang", true).apply();
            LocaleManager.setLanguage(App.getContext(), lang);
            recreate();
        }
    }
}
