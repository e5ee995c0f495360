/*
 * Shows one photo full screen and can save the original to the public Downloads folder. onCreate
 * reads the URL, local file path, name and number from the bundle, shows the local file at once if
 * there is one, then loads a display-sized image from the URL to replace it and sets RESULT_OK.
 * The download button fetches the image again. Below API 29 it first asks for
 * WRITE_EXTERNAL_STORAGE and copies the file into the folder directly; from API 29 on it inserts
 * the file through MediaStore. Both loads show and hide the same progress view through
 * showProgress.
 */
package com.mellelor.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ActFullPhoto class - отображение фотографии в полном размере
 */
public class ActFullPhoto extends ActBase {
    public static final String TAG = ActFullPhoto.class.getSimpleName();

    /**
     * The defaults are empty strings and -1, so later code can call isEmpty and build file names
     * without null checks.
     */
    private String photoUrl = "";
    private String filePath = "";
    private String photoName = "";
    /**
     * This number is appended to the saved file name. It is -1 when the extra is absent, which
     * gives a name such as "Chair_photo_-1.jpg".
     */
    private int photoNumber = -1;

    /**
     * This is kept as a field because the image callback sets the loaded picture on it after
     * onCreate returns.
     */
    private ImageView photoView;

    private void requestStoragePermission() {

        // Uses request code 1000. A grant starts downloadPhoto; a denial does nothing, so the
        // button press has no result.
        permissionChecker = UtilsPermissionChecker.createFor(asActBase());
        permissionChecker.setPermissionCallback(this::onPermissionGranted);
        permissionChecker.setPermissionCancel(ActFullPhoto::onPermissionDenied);
        permissionChecker.checkAndRequestPermissions(
                1000,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
        );

    }

    private void downloadPhoto() {
        showProgress(true);
        // Unlike the load in onCreate, which passes the display width and height, this call passes
        // 0 and 0.
        UtilsHttpHelper.getImage(photoUrl, 0, 0, new UtilsHttpHelper.ResponseImage() {

            @Override
            public void onError(String error) {

                UtilsLog.logError(TAG, error);

                showProgress(false);
                Toast.makeText(ActFullPhoto.this, getString(R.string.error_download_photo), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(File image) {
                showProgress(false);
                // The name is built before the file checks. For example, photoName "Chair" and
                // photoNumber 2 give "Chair_photo_2.jpg", and saving again reuses that name.
                String fileName = photoName + "_photo_" + photoNumber + ".jpg";
                // Сохранение в Downloads
                if (image == null || !image.exists() || !image.canRead()) {
                    // An unreadable or missing result ends here with no toast, after the progress
                    // view has been hidden.
                    return;
                }

                // Below API 29 the code writes into the public folder itself, which needs the
                // permission requested in onDownloadClick. API 29 and above use MediaStore, which
                // needs no such permission.
                if (Build.VERSION.SDK_INT < 29) {
                    try{
                        // Для Android < 10
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!downloadsDir.exists()) {
                            downloadsDir.mkdirs();
                        }

                        File outputFile = new File(downloadsDir, fileName);
                        // An existing file with the same name is deleted first, so a new download
                        // replaces it instead of failing or sitting beside it.
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }

                        // Копируем файл
                        try (FileInputStream inputStream = new FileInputStream(image);
                             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                            UtilsStatic.copyStream(inputStream, outputStream);
                        }

                        // Добавляем в DownloadManager
                        DownloadManager downloadManager =
                                (DownloadManager) asActBase().getSystemService(DOWNLOAD_SERVICE);
                        // Registering the copy lists it in the system downloads, and the last
                        // argument true shows a completion notification.
                        downloadManager.addCompletedDownload(
                                fileName,
                                "Загружено",
                                true,
                                "image/jpeg",
                                outputFile.getAbsolutePath(),
                                0L, // Длина файла
                                true
                        );

                        Toast.makeText(ActFullPhoto.this, getString(R.string.lbl_downloaded_in) + " " + downloadsDir.getName(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Any failure while copying or registering is logged and shown in a toast
                        // with the exception message appended.
                        UtilsLog.logError(TAG, "Error saving image: " + e.getMessage());
                        Toast.makeText(ActFullPhoto.this, getString(R.string.error_save_file) + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Для Android 10+
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "image/jpeg");
                    // While IS_PENDING is 1 the new entry stays hidden from other apps as the
                    // bytes are written; it is set back to 0 after the copy.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);

                    // If insert returns null, the entry could not be created, and nothing is
                    // written and no message is shown.
                    Uri uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    if (uri != null) {
                        try (InputStream inputStream = new FileInputStream(image);
                             OutputStream outputStream = resolver.openOutputStream(uri)) {

                            UtilsStatic.copyStream(inputStream, outputStream);

                        } catch (IOException e) {
                            resolver.delete(uri, null, null);
                            UtilsLog.logError(TAG, "Error saving image: " + e.getMessage());
                            Toast.makeText(ActFullPhoto.this, getString(R.string.error_save_file) + e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Завершаем операцию
                        values.clear();
                        values.put(MediaStore.Downloads.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);

                        // The toast shows the parent segment of the content URI's path, not a file
                        // system folder. For example, a path ending in /downloads/57 shows
                        // "downloads".
                        if (uri.getPath() != null) {
                            File p =  new File(uri.getPath()).getParentFile();
                            if (p != null) {
                                Toast.makeText(ActFullPhoto.this, getString(R.string.lbl_downloaded_in) + " " + p.getName(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The request code is ignored, because only code 1000 is ever requested here.
     */
    private void onPermissionGranted(int requestCode) {
        downloadPhoto();
    }
    private static void onPermissionDenied() {
        // Ничего не делаем
    }

    private void onDownloadClick(View view) {
        // The permission is asked for only on versions where downloadPhoto writes to the folder
        // directly.
        if (Build.VERSION.SDK_INT < 29) {
            requestStoragePermission();
        } else {
            downloadPhoto();
        }
    }
    @Override
    protected void showProgress(final boolean show) {
        // Индикатор может отсутствовать.
        if (contentView == null) return;

        // The fade uses the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The end listener applies the same visibility again once the fade finishes.
        contentView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with code 1000 and RESULT_OK also starts the download; this is the same code
        // that requestStoragePermission uses.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            downloadPhoto();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.act_full_photo);

        // The same keys are read whether the bundle comes from saved state or from the launch
        // extras.
        if (inState == null) {
            inState = getIntent().getExtras();
        }

        if (inState != null) {
            photoUrl = inState.getString("ARG.data", "");
            filePath = inState.getString("ARG.file_path", "");
            photoName = inState.getString("ARG.name", "");
            photoNumber = inState.getInt("ARG.number", -1);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(photoName);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // contentView is the progress indicator, and showProgress returns early when the layout
        // lacks it.
        contentView = findViewById(R.id.progress);


        AppCompatButton downloadButton = findViewById(R.id.btn_download_original);
        if (downloadButton != null) {
            // Without a URL there is nothing to download, so the button is hidden.
            downloadButton.setVisibility(photoUrl.isEmpty() ? View.GONE : View.VISIBLE);
            downloadButton.setOnClickListener(this::onDownloadClick);
        }

        photoView  = findViewById(R.id.iv_photo );
        // With no image view there is nothing to show, so the network load is skipped as well.
        if (photoView == null) return;

        // A local copy, if one exists, is shown at once while the full image loads.
        if (!TextUtils.isEmpty(filePath)) {
            photoView.setImageURI(Uri.fromFile(new File(filePath)));
        }

        showProgress(true);

        // Requests the image sized to the screen's width and height in pixels.
        UtilsHttpHelper.getImage(photoUrl, App.getDisplayMetrics().widthPixels, App.getDisplayMetrics().heightPixels, new UtilsHttpHelper.ResponseImage() {

            @Override
            public void onError(String error) {

                UtilsLog.logError(TAG, error);

                showProgress(false);

                // On error the local file is shown again if there is one; otherwise the image view
                // is hidden.
                if (!TextUtils.isEmpty(filePath)) {
                    photoView.setImageURI(Uri.fromFile(new File(filePath)));
                } else {
                    photoView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(File image) {
                showProgress(false);
                // An unusable file leaves both the current image and the result unchanged.
                if (photoView == null || image == null || !image.exists() || !image.canRead()) {
                    return;
                }
                // RESULT_OK is set only after a successful load, so leaving earlier returns the
                // default cancelled result.
                photoView.setImageURI(Uri.fromFile(image));
                // Результат передаём обратно.
                setResult(RESULT_OK, getIntent());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is treated as id 0, which matches nothing and goes to the superclass.
        int itemId = item != null ? item.getItemId() : 0;

        if (itemId == android.R.id.home)
        {
            // Up closes without setting a result, so the caller gets RESULT_OK only if the image
            // loaded before this.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        UtilsLog.logCaller();
        // The URL, path, name and number are written before super saves the view state.
        outState.putString("ARG.data", photoUrl);
        outState.putString("ARG.file_path", filePath);
        outState.putString("ARG.name", photoName);
        outState.putInt("ARG.number", photoNumber);
        super.onSaveInstanceState(outState);
    }
}
