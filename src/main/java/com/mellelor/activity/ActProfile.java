/*
 * Profile screen: shows the user's name, email, phone, password editors and avatar, and sends each
 * edit to the server through UtilsHttpHelper, writing to the App user cache only after a response
 * whose "status" is true. The avatar starts at a bottom-sheet choice (camera, gallery or clear).
 * onActivityResult re-encodes the chosen image into a temp JPEG held in photoFile.
 * refreshPhotoView then shows and uploads it, and uploadProfilePic stores the returned URL as
 * "pic". photoFile is shared by all these steps and survives recreation under "ARG.file_path".
 * Account deletion asks for the password in a second bottom sheet and, on success, logs out and
 * finishes.
 */
package com.mellelor.activity;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewUser;
import com.mellelor.cstview.ExpViewUserEmail;
import com.mellelor.cstview.ExpViewUserName;
import com.mellelor.cstview.ExpViewUserPassword;
import com.mellelor.cstview.ExpViewUserPhone;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is its own click listener for the delete button, the avatar and the progress overlay, and its
 * own soft-keyboard listener for all four editors.
 */
public class ActProfile extends ActBase implements View.OnClickListener, IntrSoftKeyboardListener {
    /**
     * Used as the log tag and as the tag on every HTTP request made here, which lets onStop cancel
     * them as a group.
     */
    public static final String TAG = "ActProfile";

    /**
     * Avatar view; its tag holds Boolean true when a real photo is shown and false for the
     * placeholder.
     */
    private ImageView photoView;
    private ExpViewUserName nameView;
    private ExpViewUserEmail emailView;
    private ExpViewUserPhone phoneView;
    private ExpViewUserPassword passwordView;
    private Button deleteButton;
    private View progressView2;
    private Toolbar toolbar;
    private View contentView5;
    /**
     * Current avatar file: the camera's target file, a re-encoded JPEG, or the file downloaded for
     * "pic". Code here treats it as a photo only while it exists.
     */
    private File photoFile;

    /**
     * Editor that last reported a successful save; the next successful save in any editor
     * collapses this one first, and a failed save clears it.
     */
    private ExpView activeView;

    /**
     * Starts a chooser for openable images; the result comes back to onActivityResult under code
     * 110, where the content URI is copied into a local file.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ActivityCompat.startActivityForResult(this, Intent.createChooser(intent, getString(R.string.bs_act_photo_library)), 110, null);
    }

    /**
     * Запрашивает разрешение CAMERA.
     */
    private void requestCameraPermission(final Uri destUri) {
        // With no URI to write to, no camera is started and no message is shown.
        if (destUri == null) return;
        // The code is given to the permission checker, which hands a code to launchCamera;
        // onActivityResult treats 105 as the camera result.
        final int requestCode = 105;
        if (UtilsStatic.hasCamera()) {
            // у устройства есть камера
            final UtilsPermissionChecker permissionChecker = UtilsPermissionChecker.create(asActBase());
            // обработчик получения разрешения на камеру
            permissionChecker.setOnGrantedListener(grantedCode -> launchCamera(destUri, grantedCode));
            // обработчик отказа в разрешении на камеру
            permissionChecker.setOnDeniedListener(() -> onCameraPermissionDenied());
            // запросить разрешение на камеру
            permissionChecker.request(requestCode, new String[]{"android.permission.CAMERA"});
        } else {
            // Devices without camera hardware get a snackbar anchored to the name editor instead
            // of a permission prompt.
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_photo, nameView);
        }
    }

    private void launchCamera(final Uri destUri, final int requestCode) {
        // EXTRA_OUTPUT makes the camera write the full image into destUri, so the result intent
        // carries no bitmap and onActivityResult reads photoFile instead.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
// Камера сохраняет снимок по переданному URI, а не возвращает миниатюру.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);

// Обработчикам Intent выдаются права на чтение и запись URI:
        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity that can take the capture intent gets read and write rights on destUri,
        // because the camera app must write into this app's file.
        if (resInfoList != null && !resInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, destUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // If the launch throws, for example because no activity handles ACTION_IMAGE_CAPTURE, the
        // prepared temp file is deleted and the same no-camera snackbar appears.
        try {
            ActivityCompat.startActivityForResult(asActBase(), captureIntent, requestCode, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (photoFile != null && photoFile.exists() && !photoFile.delete())
                UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_photo, nameView);
        }
    }

    /**
     * Вызывается {@link UtilsPermissionChecker}, если пользователь отклоняет
     * разрешение.
     */
    private static void onCameraPermissionDenied() {
    }

    /**
     * Handles a row tap in the photo sheet by view id. A null view maps to 0, which matches no
     * case, and the dialog is dismissed in every case.
     */
    private void onBottomSheetItemClick(BottomSheetDialog bsCardDialog, View view) {
        int id = view != null ? view.getId() : 0;
        switch (id) {
            case R.id.ll_bsPhoto:
                // фото с камеры
                try {
                    // Creates an empty temp file in the image cache first, so the camera has an
                    // existing target; any exception here means no camera is started.
                    photoFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                    if (photoFile != null && photoFile.exists()) {
                        requestCameraPermission(UtilsStatic.getFileUri(
                                asActBase(), photoFile));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_bsLibrary:
                // фото из галереи
                openGallery();
                break;
            // Deletes the current photo, then refreshPhotoView(true) finds no file, shows the
            // placeholder and sends an empty "pic" to the server.
            case R.id.ll_bsClear:
                if (photoFile != null && photoFile.exists() && !photoFile.delete())
                    UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                refreshPhotoView(true);
                break;
            case R.id.btn_del:
                if (photoFile != null && photoFile.exists() && !photoFile.delete())
                    UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                refreshPhotoView(true);
                break;
        }
        // Dismissed after every choice, including ids no case handles.
        bsCardDialog.dismiss();
    }

    /**
     * Turns Next or Done on the password keyboard into a tap on the delete button, which runs
     * onDeleteConfirmClick; returning true consumes the action, and any other action id is left to
     * the default handling.
     */
    private static boolean onPasswordEditorAction(Button deleteButton,
                                                  TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            deleteButton.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Closes the sheet before the request starts. The password is trimmed, so "  abc " is sent as
     * "abc", and an empty field is still sent.
     */
    private void onDeleteConfirmClick(BottomSheetDialog bsCardDialog, AppCompatEditText passwordBSDPE, View btnOk) {
        bsCardDialog.dismiss();
        String password = passwordBSDPE.getText().toString().trim();
        deleteAccount(password);
    }

    /**
     * Called from the dialog's show listener. Only wide layouts change the window, to content
     * width and full height; otherwise the default size stays.
     */
    private static void applyDialogWidth(BottomSheetDialog bsCardDialog, DialogInterface bsdInterface) {
        if (App.isWideLayout()) {
            Window window = bsCardDialog.getWindow();
            if (window != null) window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Remembers the login for later sign-in: email wins over phone. For example, with an empty
     * email and a set phone, the phone is stored; if both are empty, nothing is written.
     */
    private void saveLastValidLogin() {
        SharedPreferences.Editor editor = App.getPrefs().edit();
        if (!App.getUserValue("email").isEmpty()) {
            editor.putString("last_valid_login", App.getUserValue("email"));
        } else if (!App.getUserValue("phone").isEmpty()) {
            editor.putString("last_valid_login", App.getUserValue("phone"));
        }
        editor.apply();
    }

    /**
     * Отображение нижнего листа (фото или удаление профиля). Диалоговое окно BottomSheetDialog.
     */
    private void showPhotoBottomSheet(int paramsId) {
        // asActBase() may return null; in that case no sheet is built.
        Activity activity = asActBase();
        if (activity == null) return;
        final BottomSheetDialog bsCardDialog = new BottomSheetDialog(this, R.style.BSDialogStyle);
        final View.OnClickListener clickListener = v -> onBottomSheetItemClick(bsCardDialog, v);
        LayoutInflater li = activity.getLayoutInflater();
        View contentView = null;
        // The full screen height is used as the peek height so the sheet opens fully expanded
        // rather than partly peeking.
        int maxHeight = App.getDisplayMetrics().heightPixels;
        // paramsId picks the layout. The photo sheet wires three rows to the shared row handler,
        // and the delete sheet wires the password field and its button. Any other id leaves
        // contentView null and nothing is shown.
        switch (paramsId) {
            case R.id.ll_bs_photo_product:
                contentView = li.inflate(R.layout.bottom_sheet_photo_product, null, false);
                final View btnPhoto = contentView.findViewById(R.id.ll_bsPhoto);
                btnPhoto.setOnClickListener(clickListener);
                final View btnLibrary = contentView.findViewById(R.id.ll_bsLibrary);
                btnLibrary.setOnClickListener(clickListener);
                final View btnClear = contentView.findViewById(R.id.ll_bsClear);
                btnClear.setOnClickListener(clickListener);
                break;
            case R.id.ll_bs_profile_delete:
                contentView = li.inflate(R.layout.bottom_sheet_profile_delete, null, false);
                final Button btnDel = contentView.findViewById(R.id.btn_del);
                final AppCompatEditText passwordBSDPE = contentView.findViewById(R.id.et_password);
                passwordBSDPE.setOnEditorActionListener((v, actionId, event) ->
                        onPasswordEditorAction(btnDel, v, actionId, event));
                btnDel.setOnClickListener(v -> onDeleteConfirmClick(bsCardDialog, passwordBSDPE, v));
                break;
        }
        if (contentView != null) {
            bsCardDialog.setContentView(contentView);
            // After setContentView the inflated view's parent is the sheet container, which is
            // what BottomSheetBehavior attaches to.
            BottomSheetBehavior.from((View) contentView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(maxHeight);
            bsCardDialog.setOnShowListener(bsdInterface -> applyDialogWidth(bsCardDialog, bsdInterface));
            // Clears the sheet container's default background so only the inflated layout's own
            // background shows.
            bsCardDialog.getWindow().findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);
            bsCardDialog.show();
        }
    }

    /**
     * Shows the progress overlay for the request; both callbacks hide it before reporting.
     */
    private void deleteAccount(String password) {
        showProgress(true);
        UtilsHttpHelper.deleteProfile(TAG, password,
                new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String content) {
                        showProgress(false);
                        UtilsLog.error(TAG, content);
                        LibErrors.showResponseError(content, deleteButton);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        // Only a status of true counts as deleted: the session is cleared and the
                        // screen closes. A null response or a missing "error" reports error code
                        // 0.
                        if ((response != null && response.optBoolean("status", false))) {
                            App.logout();
                            // <---- Нет профиля, закрываем ActProfile
                            finish();
                        } else {
                            int errorCode = response != null ? response.optInt("error", 0) : 0;
                            LibErrors.showErrorCode(errorCode, deleteButton);
                        }
                    }
                });
    }

    /**
     * upload is false when only displaying (start-up, restored or downloaded file) and true after
     * the user changes the photo, so a server update happens only for user changes.
     */
    private void refreshPhotoView(boolean upload) {
        if (photoView != null) {
            // A photo counts as present only if the file exists and can be read; otherwise the
            // placeholder branch runs.
            if (photoFile != null && photoFile.exists() && photoFile.canRead()) {
                // если есть фото
                final int width = getResources().getDimensionPixelSize(
                        R.dimen.btn_add_photo_width);
                final int height = getResources().getDimensionPixelSize(
                        R.dimen.btn_add_photo_height);
                Bitmap imageBitmap = UtilsStatic.decodeSampledBitmap(photoFile.getPath(), width, height);
                photoView.setImageBitmap(imageBitmap);
                photoView.setColorFilter(null);
                photoView.setTag(true);
                // обновляем фото на сервере
                if (upload) {
                    // Stays up with no timeout until a callback replaces its text and switches it
                    // to LENGTH_LONG.
                    final Snackbar  snackbar = Snackbar.make(photoView, R.string.toast_wait_image_upload, Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    UtilsHttpHelper.uploadImage(TAG, photoFile,
                            new UtilsHttpHelper.ResponseJSON() {
                                @Override
                                public void onError(String content) {
                                    UtilsLog.error(TAG, content);
                                    snackbar.setText(R.string.toast_error_image_upload);
                                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    UtilsLog.debug(TAG, "Response: " + response);
                                    if ((response != null && response.optBoolean("status", false))) {
                                        // A missing "url" gives "", which uploadProfilePic stores
                                        // as the avatar. The success text is set here without
                                        // waiting for that second request.
                                        String url = response.optString("url", "");
                                        uploadProfilePic(url);
                                        snackbar.setText(R.string.toast_complete_image_upload);
                                    } else {
                                        int errorCode = response != null ? response.optInt("error", 0) : 0;
                                        LibErrors.showErrorCode(errorCode, null);
                                        snackbar.setText(R.string.toast_error_image_upload);
                                    }
                                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            });
                }
            } else {
                // Placeholder icon with a translucent white tint; the tag false marks it as no
                // photo.
                photoView.setImageResource(R.mipmap.add_photo);
                photoView.setColorFilter(ContextCompat.getColor(this, R.color.clWhiteTrans_38));
                photoView.setTag(false);
                // Uploading with no file means the user cleared the photo, so the profile's "pic"
                // is set to an empty string.
                if (upload) {
                    uploadProfilePic("");
                }
            }
        }
    }

    /**
     * Sends {"pic": url} as a profile update. JSONObject.put with a String key and value throws
     * only for a null key, so the catch is not reached with this literal key.
     */
    private void uploadProfilePic(String url) {
        JSONObject request = new JSONObject();
        try {
            request.put("pic", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.updateProfile(TAG, request,
                new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String content) {
                        UtilsLog.error(TAG, content);
                        LibErrors.showResponseError(content, null);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        UtilsLog.info(TAG, "updateProfile Response: " + response);
                        // On success the remembered login is refreshed the same way as in
                        // saveLastValidLogin and the URL is cached as "pic"; failures only show an
                        // error code.
                        if ((response != null && response.optBoolean("status", false))) {
                            SharedPreferences.Editor editor = App.getPrefs().edit();
                            if (!App.getUserValue("email").isEmpty()) {
                                editor.putString("last_valid_login", App.getUserValue("email"));
                            } else if (!App.getUserValue("phone").isEmpty()) {
                                editor.putString("last_valid_login", App.getUserValue("phone"));
                            }
                            editor.apply();
                            App.setUserValue("pic", url);
                        } else {
                            int errorCode = response != null ? response.optInt("error", 0) : 0;
                            LibErrors.showErrorCode(errorCode, null);
                        }
                    }
                });
    }

    /**
     * Sends one field ("name", "email" or "phone") as {key: value}. The App cache is written only
     * on success, so on any failure the editor is collapsed and refilled from the cache, reverting
     * the user's input.
     */
    private void updateProfileField(final String key, final String value, final ExpViewUser view) {
        JSONObject request = new JSONObject();
        try {
            request.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.updateProfile(TAG, request,
                new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String content) {
                        view.collapse(false);
                        switch (key) {
                            case "name":
                                view.setName(App.getUserValue(key));
                                break;
                            case "email":
                                view.setEmail(App.getUserValue(key));
                                break;
                            case "phone":
                                view.setPhone(App.getUserValue(key));
                                break;
                        }
                        UtilsLog.error(TAG, content);
                        LibErrors.showResponseError(content, view);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        UtilsLog.info(TAG, "updateProfile Response: " + response);
                        if ((response != null && response.optBoolean("status", false))) {
                            // The cache is updated before saveLastValidLogin, so a changed email
                            // immediately becomes the remembered login.
                            App.setUserValue(key, value);
                            saveLastValidLogin();
                            LibErrors.showMessage(App.getContext().getString(R.string.toast_changed_data), view);
                        } else {
                            view.collapse(false);
                            switch (key) {
                                case "name":
                                    view.setName(App.getUserValue(key));
                                    break;
                                case "email":
                                    view.setEmail(App.getUserValue(key));
                                    break;
                                case "phone":
                                    view.setPhone(App.getUserValue(key));
                                    break;
                            }
                            int errorCode = response != null ? response.optInt("error", 0) : 0;
                            LibErrors.showErrorCode(errorCode, view);
                        }
                    }
                });
    }

    /**
     * Controls only this screen's progress overlay; a missing overlay makes this a no-op.
     */
    @Override
    protected void showProgress(boolean show) {
        if (progressView2 != null) {
            progressView2.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void initViews() {
// Слой прогресса
        progressView2 = findViewById(R.id.progress_layout);
        // A click listener makes the overlay clickable, so taps while it is visible do not reach
        // views below it; onClick has no case for its id.
        if (progressView2 != null) progressView2.setOnClickListener(this);
        showProgress(false);
        deleteButton = (Button) findViewById(R.id.col_btn_delete);
        if (deleteButton != null) {
            // Only owners can delete the account; for others the button is hidden and gets no
            // listener.
            if (UtilsStatic.isOwner()) {
                deleteButton.setOnClickListener(this);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
// NAME
        nameView = (ExpViewUserName) findViewById(R.id.ev_name);
        if (nameView != null) {
            // Each editor follows the same contract: onSaveStarted sends the request, and
            // onSaveSucceeded or onSaveFailed only updates which editor is tracked as active.
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    updateProfileField("name", nameView.getName(), nameView);
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.collapse(true);
                    activeView = nameView;
                }

                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            // Registering this activity means onKeyboardHidden hides the input method when the
            // editor reports the keyboard gone.
            nameView.setOnSoftKeyboardListener(this);
        }
// EMAIL
        emailView = (ExpViewUserEmail) findViewById(R.id.ev_email);
        if (emailView != null) {
            emailView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    updateProfileField("email", emailView.getEmail(), emailView);
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.collapse(true);
                    activeView = emailView;
                }

                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            emailView.setOnSoftKeyboardListener(this);
        }
// PHONE
        phoneView = (ExpViewUserPhone) findViewById(R.id.ev_phone);
        if (phoneView != null) {
            phoneView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    updateProfileField("phone", phoneView.getPhone(), phoneView);
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.collapse(true);
                    activeView = phoneView;
                }

                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            phoneView.setOnSoftKeyboardListener(this);
        }
// PASSWORD
        passwordView = (ExpViewUserPassword) findViewById(R.id.ev_password);
        if (passwordView != null) {
            passwordView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The password change takes two steps. First the profile is fetched with the
                    // current login and the old password, where status true means the old password
                    // is right. Only then is the new password sent, and App.setPassword runs only
                    // after that update succeeds, so the stored credential keeps matching the
                    // server's.
                    final String oldPas = passwordView.getOldPas();
                    final String newPas = passwordView.getNewPas();
                    UtilsHttpHelper.getProfileWithKeys(TAG, App.getLogin(), oldPas,
                            new UtilsHttpHelper.ResponseJSON() {
                                @Override
                                public void onError(String content) {
                                    UtilsLog.error(TAG, content);
                                    LibErrors.showResponseError(content, passwordView);
                                }

                                @Override
                                public void onResponse(final JSONObject response) {
                                    if (response.optBoolean("status", false)) {
                                        JSONObject request = new JSONObject();
                                        try {
                                            request.put("password", newPas);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        UtilsHttpHelper.updateProfile(TAG, request,
                                                new UtilsHttpHelper.ResponseJSON() {
                                                    @Override
                                                    public void onError(String content) {
                                                        UtilsLog.error(TAG, content);
                                                        LibErrors.showResponseError(content, passwordView);
                                                    }

                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        if ((response != null && response.optBoolean("status", false))) {
                                                            LibErrors.showMessage(App.getContext().getString(R.string.toast_changed_password), passwordView);
                                                            App.setPassword(newPas);
                                                        } else {
                                                            int errorCode = response != null ? response.optInt("error", 0) : 0;
                                                            LibErrors.showErrorCode(errorCode, passwordView);
                                                        }
                                                    }
                                                });
                                    } else {
                                        // A wrong old password shows a message and collapses the
                                        // editor without sending the new password.
                                        LibErrors.showMessage(App.getContext().getString(R.string.toast_error_old_pass), passwordView);
                                        passwordView.collapse(false);
                                    }
                                }
                            });
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.collapse(true);
                    activeView = passwordView;
                }

                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            passwordView.setOnSoftKeyboardListener(this);
        }
// PHOTO1
        photoView = (ImageView) findViewById(R.id.iv_addPhoto1);
        if (photoView != null) {
            photoView.setOnClickListener(this);
            // Shows a restored file if there is one, or the placeholder, before any download.
            refreshPhotoView(false);
            if (photoFile == null || !photoFile.exists()) {
                // With no local file, the cached "pic" URL is fetched with an "?s=200,200" size
                // query. The downloaded file becomes photoFile and is shown without upload,
                // because it already is the server's picture.
                UtilsHttpHelper.getImage(App.getUserValue("pic") + "?s=200,200", 200, 200,
                        new UtilsHttpHelper.ResponseImage() {
                            @Override
                            public void onError(String content) {
                                UtilsLog.error(TAG, content);
                            }

                            @Override
                            public void onImage(final File imageFile) {
                                photoFile = imageFile;
                                refreshPhotoView(false);
                            }
                        });
            }
        }
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
        // Hides the input method when the custom editor reports the keyboard hidden.
        hideKeyboard();
    }

    @Override
    public void hideKeyboard() {
        // With no focused view there is no window token to use, so nothing is hidden.
        if (asActBase().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    asActBase().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(asActBase().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results with other request codes, or with a result other than RESULT_OK, are ignored
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 105:
                if (resultCode == RESULT_OK) {
                    // <---- фото сделано c камеры
                    try {
                        // Decodes the camera's file and re-saves it as JPEG into a new temp file
                        // that photoFile now points to; the camera's file is not deleted here.
                        Bitmap curBitmap = UtilsStatic.loadDefaultBitmap(photoFile.getPath(), true);
                        photoFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                        UtilsStatic.saveBitmapAsJpeg(curBitmap, photoFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even if re-encoding threw, so whatever photoFile points to at that
                    // moment is shown and uploaded.
                    refreshPhotoView(true);
                }
                break;
            case 110:
                if (resultCode == RESULT_OK) {
                    // фото выбрано из галереи
                    if (photoFile != null && photoFile.exists()) if (!photoFile.delete())
                        UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                    if (data != null) {
                        Uri uri = data.getData();// Получаем Uri изображения.
                        if (uri != null) {
                            try {
                                // The picked content URI is copied into a local temp file first,
                                // then decoded and re-saved as JPEG like a camera photo.
                                File file = File.createTempFile("tempImg", null, UtilsHttpHelper.getImageCacheDir());
                                if (file != null && file.exists() && file.canWrite()) {
                                    InputStream inputStream = getContentResolver().openInputStream(uri);
                                    OutputStream outputStream = new FileOutputStream(file);
                                    UtilsStatic.copyStream(inputStream, outputStream);
                                }
                                Bitmap curBitmap = UtilsStatic.loadDefaultBitmap(file.getPath(), true);
                                photoFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                                UtilsStatic.saveBitmapAsJpeg(curBitmap, photoFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On any exception the refresh and upload are skipped, so the view
                                // keeps its current image.
                                break;
                            }
                        }
                    }
                    // If the result has no data or no URI, photoFile was already deleted above, so
                    // this shows the placeholder and sends an empty "pic".
                    refreshPhotoView(true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        UtilsLog.logCaller();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0 and does nothing; the overlay's id also falls through.
        int id = view != null ? view.getId() : 0;
        switch (id) {
            case R.id.col_btn_delete:
                showPhotoBottomSheet(R.id.ll_bs_profile_delete);
                break;
            case R.id.iv_addPhoto1:
                showPhotoBottomSheet(R.id.ll_bs_photo_product);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.act_profile);
        UtilsLog.logCaller();
        // Saved state wins over launch extras; both are read with the same "ARG.file_path" key.
        Bundle bundle = savedState != null ? savedState : getIntent().getExtras();
        if (bundle != null) {
// получение сохраненного состояния
            String curPathFile = bundle.getString("ARG.file_path", "");
            // An empty or missing path leaves photoFile null, so initViews will download the
            // avatar.
            if (!TextUtils.isEmpty(curPathFile)) photoFile = new File(curPathFile);
        }
// Находим представление содержимого!
        contentView5 = findViewById(R.id.content);
// ПРОГРЕСС
        contentView = findViewById(R.id.progress);
// панель инструментов оформления
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // Listeners are attached before the fields are filled from the App cache; the password
        // editor always starts empty.
        initViews();
        if (nameView != null) nameView.setNameOnView(App.getUserValue("name"));
        if (emailView != null) emailView.setEmailOnView(App.getUserValue("email"));
        if (phoneView != null) phoneView.setPhoneOnView(App.getUserValue("phone"));
        if (passwordView != null) passwordView.clearFields();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item != null ? item.getItemId() : 0;
        switch (id) {
            // Up navigation deletes the current photo file, whether a temp image or the downloaded
            // copy, before closing.
            case android.R.id.home:
                // удаляем временный файл фото
                if (photoFile != null && photoFile.exists()) {
                    if (!photoFile.delete())
                        UtilsLog.warn(TAG, "Файл не удалился: " + photoFile.getAbsolutePath());
                    photoFile = null;
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // сохранить путь к фото, если оно есть
        if (photoFile != null && photoFile.exists()) {
            // Saves the path only for an existing file; onCreate restores it under the same key.
            outState.putString("ARG.file_path", photoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks UtilsHttpHelper to cancel every request started with TAG once the screen is no
        // longer visible.
        UtilsHttpHelper.cancelRequests(TAG); // отмена HTTP-запросов с этим тегом
    }
}
