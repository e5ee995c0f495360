/*
 * Shows one staff member's profile (name, email, phone, password, role, stores, stop/restore state
 * and photo) and sends each edit to the server as soon as that field is saved. onCreateView takes
 * the staff from saved state or the fragment arguments, makes a new CstObjStaff from it, and then
 * bindViews gives every expandable field a save listener that writes into that shared staff
 * object. Name, email, phone, password and photo changes go through updateProfile, which uses the
 * profile endpoint when the staff is the logged-in user and a SaveStaffJob otherwise; role, store
 * and stop changes always start a SaveStaffJob. Photo changes run from the photo bottom sheet,
 * through the camera (request 105, after the CAMERA permission) or the gallery (request 110), into
 * onActivityResult, which rescales the image into photoFile and calls updatePhoto(true) to upload
 * it.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBase;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewStaffDelete;
import com.mellelor.cstview.ExpViewStaffPassword;
import com.mellelor.cstview.ExpViewStaffRole;
import com.mellelor.cstview.ExpViewStaffStore;
import com.mellelor.cstview.ExpViewUserEmail;
import com.mellelor.cstview.ExpViewUserName;
import com.mellelor.cstview.ExpViewUserPhone;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveStaffJob;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgDetailStaffDetail extends FrgParent implements IntrSoftKeyboardListener {

    /**
     * Besides showing the image, its tag holds a Boolean: true while a real photo is shown, false
     * while the add-photo placeholder is shown.
     */
    private ImageView photoView;
    private ExpViewUserName nameView;
    private ExpViewUserEmail emailView;
    private ExpViewUserPhone phoneView;
    private ExpViewStaffPassword passwordView;
    private ExpViewStaffRole roleView;
    private ExpViewStaffStore storeView;
    private ExpViewStaffDelete deleteView;
    /**
     * The last field whose save succeeded; on the next success that earlier view is set expanded
     * again before being replaced, and any failed save clears it.
     */
    private ExpView focusedView = null;
    /**
     * Working copy made in onCreateView; every save listener mutates it, and onSaveInstanceState
     * stores it so edits survive recreation.
     */
    private CstObjStaff staff;
    /**
     * photoFile is the scaled local image that is displayed and uploaded; tempPhotoFile receives
     * the raw camera output before scaling; both paths are kept across recreation.
     */
    private File photoFile, tempPhotoFile;
    public static final String TAG = "FrgDetailStaffDetail";

    /**
     * With setupWorkers false this only redraws the view; with true it also pushes the change: a
     * readable file is uploaded and its URL saved as "pic", while a missing file sends an empty
     * "pic".
     */
    private void updatePhoto(boolean setupWorkers) {
        UtilsLog.trace(TAG);
        if (photoView != null) {
            // The file must both exist and be readable; otherwise the placeholder branch runs,
            // which with setupWorkers also clears the staff's photo URL.
            if (photoFile != null && photoFile.exists() && photoFile.canRead()) {
                int photoWidth = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
                int photoHeight = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_height);
                // Decoded at the add-photo button's pixel size, so the bitmap matches the view
                // rather than the full image.
                Bitmap bitmap = UtilsStatic.decodeScaledBitmap(photoFile.getPath(), photoWidth, photoHeight);
                photoView.setImageBitmap(bitmap);
                photoView.setColorFilter(null);
                photoView.setTag(true);
                if (setupWorkers) {
                    // The indefinite snackbar stays up during the upload and is reused below to
                    // show the outcome with LENGTH_LONG.
                    final Snackbar snackbar = Snackbar.make(photoView, R.string.toast_wait_image_upload, Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    UtilsHttpHelper.uploadImage(TAG, photoFile, new UtilsHttpHelper.ResponseJSON() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            UtilsLog.debug(TAG, "Response: " + jObj);
                            // Success needs a non-null body with status true; a missing "url"
                            // yields "", which is then stored as the photo.
                            if (jObj != null && jObj.optBoolean("status", false)) {
                                String photoUrl = jObj.optString("url", "");
                                staff.setPhoto(photoUrl);
                                // Stored under key "pic", so updateProfile picks the profile
                                // endpoint or a SaveStaffJob depending on whose profile this is.
                                updateProfile("pic", staff.getPhoto());
                            } else {
                                // Without a response body the error code falls back to 0.
                                int errorCode = jObj != null ? jObj.optInt("error", 0) : 0;
                                LibErrors.showErrorCode(errorCode, null);
                            }
                            // Status is checked again here only to pick the completion or error
                            // message.
                            snackbar.setText(jObj != null && jObj.optBoolean("status", false) ? R.string.toast_complete_image_upload : R.string.toast_error_image_upload);
                            snackbar.setDuration(Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }

                        @Override
                        public void onFailure(String str) {
                            UtilsLog.error(TAG, str);
                            snackbar.setText(R.string.toast_error_image_upload);
                            snackbar.setDuration(Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
                }
            } else {
                // Placeholder image tinted with translucent white.
                photoView.setImageResource(R.mipmap.add_photo);
                photoView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clWhiteTrans_38));
                photoView.setTag(false);
                if (setupWorkers) {
                    staff.setPhoto("");
                    updateProfile("pic", staff.getPhoto());
                }
            }
        }
    }

    /**
     * Builds a one-key JSON body and routes it by comparing the staff id with the logged-in
     * "user_id"; getId must not be null, since equals is called on it.
     */
    private void updateProfile(String key, String value) {
        UtilsLog.trace(TAG);
        if (staff.getId().equals(App.getUserField("user_id"))) {
            JSONObject rawBody = new JSONObject();
            try {
                rawBody.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UtilsLog.debug(TAG, "updateProfile rawBody: " + rawBody);
            UtilsHttpHelper.updateProfile(TAG, rawBody, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onResponse(JSONObject jObj) {
                    UtilsLog.debug(TAG, "updateProfile Response: " + jObj);
                    if (jObj != null && jObj.optBoolean("status", false)) {
                        // On success the same key and value are cached in the app's user fields,
                        // so for example a name edit also updates the local user record.
                        App.setUserField(key, value);
                        SharedPreferences.Editor editor = App.getPrefs().edit();
                        // last_valid_login prefers the email and falls back to the phone; when
                        // both are empty the stored value is left as it was.
                        if (!App.getUserField("email").isEmpty()) {
                            editor.putString("last_valid_login", App.getUserField("email"));
                        } else if (!App.getUserField("phone").isEmpty()) {
                            editor.putString("last_valid_login", App.getUserField("phone"));
                        }
                        editor.apply();
                        LibErrors.showMessage(App.getAppResources().getString(R.string.toast_changed_data), photoView);
                    } else {
                        int errorCode = jObj != null ? jObj.optInt("error", 0) : 0;
                        LibErrors.showErrorCode(errorCode, photoView);
                    }
                }

                @Override
                public void onFailure(String str) {
                    UtilsLog.error(TAG, str);
                    LibErrors.showError(str, photoView);
                }
            });
        } else {
            // Another staff member: the same one-key body goes to a SaveStaffJob, and no result is
            // handled here.
            JSONObject rawBody = new JSONObject();
            try {
                rawBody.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SaveStaffJob saveStaffJob = new SaveStaffJob(getContext(), staff, rawBody);
            saveStaffJob.start();
        }
    }


    /**
     * Only R.id.ll_bs_photo_product is handled; any other id leaves dialogView null and no sheet
     * is shown.
     */
    private void showPhotoSheet(final int viewID) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        // The lambda captures the dialog so the item handler can dismiss it after any choice.
        View.OnClickListener onClickListener = clickedView -> onPhotoSheetItemClicked(dialog, clickedView);
        LayoutInflater inflater = activity.getLayoutInflater();
        int windowHeight = App.getDisplayMetrics().heightPixels;
        View dialogView = null;
        switch (viewID) {
            case R.id.ll_bs_photo_product:
                dialogView = inflater.inflate(R.layout.bottom_sheet_photo_product, null, false);
                dialogView.findViewById(R.id.ll_bsPhoto).setOnClickListener(onClickListener);
                dialogView.findViewById(R.id.ll_bsLibrary).setOnClickListener(onClickListener);
                dialogView.findViewById(R.id.ll_bsClear).setOnClickListener(onClickListener);
                break;
        }
        if (dialogView != null) {
            dialog.setContentView(dialogView);
            // The content's parent is the sheet container; making it hideable with a peek height
            // equal to the screen height shows the whole sheet at once.
            BottomSheetBehavior.from((View) dialogView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) dialogView.getParent()).setPeekHeight(windowHeight);
            // Width is adjusted only once the window exists, which is why it runs in the show
            // listener.
            dialog.setOnShowListener(dialogInterface -> fixSheetWidth(dialog, dialogInterface));
            // Clears the standard sheet container's background so only the inflated layout's own
            // background shows.
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * Only on tablets the sheet window is set to WRAP_CONTENT width and MATCH_PARENT height; the
     * dialogInterface argument is not used.
     */
    private static void fixSheetWidth(BottomSheetDialog sheetDialog, final DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window bottomSheetWindow = sheetDialog.getWindow();
            if (bottomSheetWindow != null) {
                bottomSheetWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * A null view maps to id 0, which matches no case, so the sheet is just dismissed; every click
     * ends in dismiss.
     */
    private void onPhotoSheetItemClicked(BottomSheetDialog dialog, View view) {
        int bottomSheetViewId = view != null ? view.getId() : 0;
        switch (bottomSheetViewId) {
            case R.id.ll_bsPhoto: {
                try {
                    // An empty temp file is created first and turned into a content Uri; the field
                    // keeps it so that request 105 can read the captured image back from it.
                    tempPhotoFile = File.createTempFile("tempImg", null, UtilsHttpHelper.getImageCacheDir());
                    if (tempPhotoFile != null && tempPhotoFile.exists()) {
                        Uri photoUri = UtilsStatic.getUriForFile(getActivity(), tempPhotoFile);
                        requestCameraPhoto(photoUri);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.ll_bsLibrary:
                pickImageFromGallery();
                break;
            case R.id.ll_bsClear:
                // Clearing deletes the local file; updatePhoto(true) then finds no file, shows the
                // placeholder and sends an empty "pic".
                if (photoFile != null && photoFile.exists()) {
                    boolean deleted = photoFile.delete();
                    if (!(deleted)) {
                        UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                    }
                }
                updatePhoto(true);
                break;
        }
        dialog.dismiss();
    }

    /**
     * The host activity must be an ActBase because its permissionChecker field holds the checker;
     * otherwise this returns silently. Each call replaces any earlier checker.
     */
    private void requestCameraPhoto(final Uri uri) {
        if (uri == null) return;

        final ActBase act;
        if (getActivity() instanceof ActBase) act = (ActBase) getActivity();
        else act = null;


        if (act == null) return;
        if (UtilsStatic.hasCamera()) {
            act.permissionChecker = UtilsPermissionChecker.createFor(act);
            // The granted request code (105 from the call below) is passed to launchCamera, so the
            // camera result comes back as 105.
            act.permissionChecker.setPermissionCallback(requestCode -> launchCamera(uri, requestCode));
            act.permissionChecker.setPermissionCancel(FrgDetailStaffDetail::doNothing);
            act.permissionChecker.checkAndRequestPermissions(105, new String[]{"android.permission.CAMERA"});
        } else {
            // Without camera hardware only a snackbar is shown and nothing is launched.
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_photo, photoView);
        }

    }

    private static void doNothing() {
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image into the temp file behind the Uri,
     * instead of returning a thumbnail.
     */
    private void launchCamera(final Uri uri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity able to handle the intent gets read and write access to the Uri, so
        // whichever camera app runs can write the file.
        if (resInfoList != null && !resInfoList.isEmpty()) {
            for (ResolveInfo resInfo : resInfoList) {
                String packageName = resInfo.activityInfo.packageName;
                getActivity().grantUriPermission(
                        packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        try {
            // Started on the activity, so the platform delivers the result to the activity's
            // onActivityResult; this fragment's handler sees 105 only when the activity passes it
            // on.
            ActivityCompat.startActivityForResult(getActivity(), intent, requestCode, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attached to the photo view only when the staff is not stopped.
     */
    private void onAddPhotoClicked(View v) {
        showPhotoSheet(R.id.ll_bs_photo_product);
    }

    /**
     * Opens a chooser for any openable image; the pick comes back as request 110 with the content
     * Uri in the result data.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ActivityCompat.startActivityForResult(this.getActivity(), Intent.createChooser(intent, getString(R.string.bs_act_photo_library)), 110, null);
    }


    @Override
    public void onKeyboardShown() {

    }

    /**
     * Hiding the keyboard on any field also drops the soft input of whatever view now has focus.
     */
    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    /**
     * The staff is serialized under "ARG.data", the same key onSaveInstanceState uses, so
     * onCreateView reads arguments and saved state alike.
     */
    public static FrgDetailStaffDetail newInstance(CstObjStaff staff) {
        UtilsLog.trace(TAG);
        FrgDetailStaffDetail instance = new FrgDetailStaffDetail();
        Bundle arguments = new Bundle();
        arguments.putSerializable("ARG.data", staff);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        UtilsLog.trace(TAG);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UtilsLog.trace(TAG);
        UtilsLog.debug("CCC", "requestCode>>" + requestCode + "      , resultCode>>" + resultCode);
        // 110: image picked from the library, 105: photo taken with the camera
        switch (requestCode) {
            // A cancelled pick leaves the current photo and server state untouched.
            case 110:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The previous local photo is removed before the new one is built.
                if (photoFile != null && photoFile.exists()) {
                    boolean deleted = photoFile.delete();
                    if (!deleted) UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                }
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        try {
                            // This local temp file is separate from the tempPhotoFile field; it
                            // receives the raw bytes copied from the content resolver.
                            File tempPhotoFile = File.createTempFile("tempImg", null, UtilsHttpHelper.getImageCacheDir());
                            if (tempPhotoFile != null && tempPhotoFile.exists() && tempPhotoFile.canWrite()) {
                                InputStream inStream = getActivity().getContentResolver().openInputStream(selectedImage);
                                OutputStream outStream = new FileOutputStream(tempPhotoFile);
                                UtilsStatic.copyStream(inStream, outStream);
                            }
                            String tempPhotoPath = tempPhotoFile.getPath();
                            // The copy is reloaded as a bitmap and saved to a fresh "TempPhoto"
                            // file, which becomes photoFile for display and upload.
                            Bitmap scaledImage = UtilsStatic.loadBitmap(tempPhotoPath, true);
                            photoFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                            UtilsStatic.saveBitmap(scaledImage, photoFile);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // On any exception the switch is left before updatePhoto, so nothing
                            // is uploaded.
                            break;
                        }
                    }
                }

                updatePhoto(true);
                break;
            // The camera wrote into the tempPhotoFile field, set when the sheet item was chosen or
            // restored from "ARG.file_temp_path" after recreation.
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoFile != null && photoFile.exists()) {
                        boolean deleted = photoFile.delete();
                        if (!deleted) UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                    }

                    try {
                        String photoFilePath = tempPhotoFile.getPath();
                        Bitmap scaledImage = UtilsStatic.loadBitmap(photoFilePath, true);
                        photoFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                        UtilsStatic.saveBitmap(scaledImage, photoFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }

                // Only a successful capture uploads; a cancelled one just redraws from the current
                // photoFile.
                updatePhoto(resultCode == Activity.RESULT_OK);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UtilsLog.trace(TAG);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.trace(TAG);
        View view = inflater.inflate(R.layout.frg_detail_staff_detail, container, false);
        // Saved state wins over arguments; both carry "ARG.data", but only saved state can carry
        // the two file paths.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // staff must be set here, since bindViews and the lines below read it.
            staff = new CstObjStaff((CstObjStaff) savedInstanceState.getSerializable("ARG.data"));
            String photoPath = savedInstanceState.getString("ARG.file_path", "");
            if (!TextUtils.isEmpty(photoPath)) {
                photoFile = new File(photoPath);
            }
            String tempPhotoPath = savedInstanceState.getString("ARG.file_temp_path", "");
            if (!TextUtils.isEmpty(tempPhotoPath)) {
                tempPhotoFile = new File(tempPhotoPath);
            }
        }
        bindViews(view);
        if (nameView != null) nameView.setNameOnView(staff.getName());
        if (emailView != null) emailView.setEmailOnView(staff.getEmail());
        // A null or empty phone is shown as "".
        if (phoneView != null) phoneView.setPhoneOnView(!TextUtils.isEmpty(staff.getPhone()) ? staff.getPhone() : "");
        // Password inputs always start blank; no password is ever prefilled.
        if (passwordView != null) passwordView.clearInputs();
        if (roleView != null) roleView.setStaff(staff);
        if (storeView != null) storeView.setStaff(staff);
        if (deleteView != null) deleteView.setStaff(staff);
        return view;
    }


    @Override
    public void onPause() {
        UtilsLog.trace(TAG);
        super.onPause();
    }

    @Override
    public void onResume() {
        UtilsLog.trace(TAG);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        UtilsLog.trace(TAG);
        outState.putSerializable("ARG.data", staff);
        // A path is saved only for a file that exists, so onCreateView restores only files that
        // existed at save time.
        if (photoFile != null && photoFile.exists()) {
            outState.putString("ARG.file_path", photoFile.getPath());
        }
        if (tempPhotoFile != null && tempPhotoFile.exists()) {
            outState.putString("ARG.file_temp_path", tempPhotoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing when no view has focus; getActivity must not be null when this runs.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Every field view is optional and null-checked, and each is blocked when the staff is
     * stopped. Each listener follows one pattern: onSaveStarted writes the value into staff and
     * sends it, onSaveSucceeded re-expands the previous focusedView and records this one, and
     * onSaveFailed clears focusedView.
     */
    protected void bindViews(View view) {
        UtilsLog.trace(TAG);
        nameView = view.findViewById(R.id.ev_name);
        if (nameView != null) {
            nameView.setBlockedSwitched(staff.isStopped());
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The value read from the view is stored on the staff and written back, so the
                    // field shows what the staff object now holds.
                    staff.setName(nameView.getNameFromView());
                    nameView.setNameOnView(staff.getName());
                    updateProfile("name", staff.getName());
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = nameView;
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            nameView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        emailView = view.findViewById(R.id.ev_email);
        if (emailView != null) {
            emailView.setBlockedSwitched(staff.isStopped());
            emailView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    staff.setEmail(emailView.getEmailFromView());
                    emailView.setEmailOnView(staff.getEmail());
                    updateProfile("email", staff.getEmail());
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = emailView;
                    // After a successful save, a new SaveStaffJob carrying only the email is
                    // passed to the email field's validator to restart its network validation.
                    emailView.getFieldsValidator().restartNetworkValidation(new SaveStaffJob(requireContext(), staff, buildJsonBody("email", staff.getEmail())));
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            emailView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        phoneView = view.findViewById(R.id.ev_phone);
        if (phoneView != null) {
            phoneView.setBlockedSwitched(staff.isStopped());
            phoneView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    staff.setPhone(phoneView.getPhoneFromView());
                    phoneView.setPhoneOnView(TextUtils.isEmpty(staff.getPhone()) ? "" : staff.getPhone());
                    // An empty or null phone is both shown and sent as "".
                    updateProfile("phone", !TextUtils.isEmpty(staff.getPhone()) ? staff.getPhone() : "");
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = phoneView;
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            phoneView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        passwordView = view.findViewById(R.id.ev_password);
        if (passwordView != null) {
            passwordView.setBlockedSwitched(staff.isStopped());
            passwordView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The new password is only sent, never kept on the staff object.
                    String newPas = passwordView.getNewPas();
                    updateProfile("password", newPas);
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = passwordView;
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            passwordView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        roleView = view.findViewById(R.id.ev_role);
        if (roleView != null) {
            roleView.setBlockedSwitched(staff.isStopped());
            roleView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the type is taken from the role view's staff; the view is then pointed
                    // back at the shared staff.
                    staff.setType(roleView.getStaff().getType());
                    roleView.setStaff(staff);

                    JSONObject rawBody = new JSONObject();
                    try {
                        rawBody.put("type", staff.getType().getCode());
                        // Roles other than CASHIER and STOREMAN lose all stores: the list is
                        // cleared, an empty array is sent and the store view is hidden. For
                        // example, changing a cashier to another role sends {"type": code,
                        // "stores": []}.
                        if (staff.getType().getRole() != Enums.Staff.CASHIER && staff.getType().getRole() != Enums.Staff.STOREMAN) {
                            staff.getStores().clear();
                            rawBody.put("stores", new JSONArray());
                            if (storeView != null) {
                                storeView.setStaff(staff);
                                storeView.setVisibility(View.GONE);
                            }
                        } else {
                            if(storeView != null) {
                                storeView.setStaff(staff);
                                storeView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Role changes always use a SaveStaffJob, even for the logged-in user, unlike
                    // the fields that go through updateProfile.
                    SaveStaffJob saveStaffJob = new SaveStaffJob(getContext(), staff, rawBody);
                    saveStaffJob.start();
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = roleView;
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            roleView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        storeView = view.findViewById(R.id.ev_store);
        if (storeView != null) {
            storeView.setBlockedSwitched(staff.isStopped());
            // Same visibility rule as the role change: the store picker shows only for CASHIER and
            // STOREMAN.
            storeView.setVisibility(staff.getType().getRole() == Enums.Staff.CASHIER ||
                    staff.getType().getRole() == Enums.Staff.STOREMAN ? View.VISIBLE : View.GONE);
                storeView.setOnSavedListener(new IntrSavedListener() {
                    @Override
                    public void onSaveStarted() {
                        staff.setStores(storeView.getStoreIDs());
                        storeView.setStaff(staff);

                        JSONObject rawBody = new JSONObject();
                        try {
                            // Each store id is added in order, so the body becomes {"stores":
                            // [id1, id2, ...]}; an empty selection sends an empty array.
                            JSONArray jsonArray = new JSONArray();
                            for (String store : (Iterable<String>) staff.getStores())
                                jsonArray.put(store);
                            rawBody.put("stores", jsonArray);

                            SaveStaffJob saveStaffJob = new SaveStaffJob(getContext(), staff, rawBody);
                            saveStaffJob.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSaveSucceeded() {
                        if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                        FrgDetailStaffDetail.this.focusedView = storeView;
                    }

                    @Override
                    public void onSaveFailed() {
                        FrgDetailStaffDetail.this.focusedView = null;
                    }
                });
                storeView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }

        photoView = view.findViewById(R.id.iv_addPhoto1);
        if (photoView != null) {
            // For a stopped staff member no click listener is set, so the photo cannot be changed.
            photoView.setOnClickListener(staff.isStopped() ? null : this::onAddPhotoClicked);
            // Draws any restored local file first; only when no usable file exists is a 200 by 200
            // copy downloaded, and it is then drawn without uploading.
            updatePhoto(false);
            if(photoFile == null || !photoFile.exists()) {
                UtilsHttpHelper.downloadImage(staff.getPhotoUrl(), 200, 200, new UtilsHttpHelper.ResponseImage() {
                    @Override
                    public void onResponse(File file) {
                        photoFile = file;
                        updatePhoto(false);
                    }

                    @Override
                    public void onFailure(String str) {
                        UtilsLog.error(TAG, str);
                    }
                });
            }
        }

        deleteView = view.findViewById(R.id.ev_delete);
        if (deleteView != null) {
            // The delete view is hidden for the OWNER role, so owners cannot be stopped from here.
            deleteView.setVisibility(staff.getType().getRole() == Enums.Staff.OWNER ? View.GONE : View.VISIBLE);
            deleteView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    JSONObject rawBody = new JSONObject();
                    try {
                        // Toggles the stopped state: a stopped staff member is restored by sending
                        // null, any other is stopped by sending the current time in seconds.
                        rawBody.put("stopped", staff.isStopped() ? JSONObject.NULL : UtilsTimeProvider.getNowSeconds());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SaveStaffJob saveStaffJob = new SaveStaffJob(getContext(), staff, rawBody);
                    saveStaffJob.start();
                    // The listener is told with code 132 right after the job starts, without
                    // waiting for the job's result.
                    if (listener != null) listener.onFragmentResult(132, new Bundle());
                }

                @Override
                public void onSaveSucceeded() {
                    if (FrgDetailStaffDetail.this.focusedView != null) FrgDetailStaffDetail.this.focusedView.setExpanded(true);
                    FrgDetailStaffDetail.this.focusedView = deleteView;
                }

                @Override
                public void onSaveFailed() {
                    FrgDetailStaffDetail.this.focusedView = null;
                }
            });
            deleteView.setOnSoftKeyboardListener(FrgDetailStaffDetail.this);
        }
    }

    /**
     * Builds the same one-key body as updateProfile; if the put fails, an empty object is
     * returned.
     */
    private JSONObject buildJsonBody(String key, String value) {
        JSONObject rawBody = new JSONObject();
        try {
            rawBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rawBody;
    }
}
