/*
 * Shows and edits one product's detail card. The product comes from the arguments or the saved
 * state and is bound into many field views. Each view's save or button callback writes the edited
 * values back into the shared `product` and starts an `UpdateProductJob`. Choices made in other
 * screens (group, supplier, category, country, kit contents, camera, gallery, barcode) are started
 * for a result and finished in `onActivityResult` by request code. Up to four photo slots are
 * backed by `photoFiles`, and `selectedPhotoIndex` names the slot the current action targets.
 * `refreshPhotoViews` redraws the slots and reports photo paths to the listener. Unless the
 * product is a set, a fresh server copy is fetched on creation and replaces the local one.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBarcode;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActCategory;
import com.mellelor.activity.ActFullPhoto;
import com.mellelor.activity.ActHmsBCIntoPref;
import com.mellelor.activity.ActListFrame;
import com.mellelor.activity.ActListGroup;
import com.mellelor.activity.ActSelect;
import com.mellelor.activity.ActSelectCountry;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.cstview.EdtViewProductCategory;
import com.mellelor.cstview.EdtViewProductCountry;
import com.mellelor.cstview.EdtViewProductDescription;
import com.mellelor.cstview.EdtViewProductDiscount;
import com.mellelor.cstview.EdtViewProductEnterpriceUkr;
import com.mellelor.cstview.EdtViewProductExcisable;
import com.mellelor.cstview.EdtViewProductExpiration;
import com.mellelor.cstview.EdtViewProductGroup;
import com.mellelor.cstview.EdtViewProductMarkingType;
import com.mellelor.cstview.EdtViewProductMarkingTypeKz;
import com.mellelor.cstview.EdtViewProductMarkingTypeUa;
import com.mellelor.cstview.EdtViewProductMarkingTypeUkr;
import com.mellelor.cstview.EdtViewProductSNO;
import com.mellelor.cstview.EdtViewProductSupplier;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewProductMinqty;
import com.mellelor.cstview.ExpViewProductName;
import com.mellelor.cstview.ExpViewProductPrice;
import com.mellelor.cstview.ExpViewProductPriceStores;
import com.mellelor.cstview.ExpViewProductShowroom;
import com.mellelor.cstview.ExpViewProductStock;
import com.mellelor.cstview.ExpViewProductUnit;
import com.mellelor.cstview.ExtViewProductConsist;
import com.mellelor.cstview.ExtViewProductProperty;
import com.mellelor.cstview.HintExtendedEditText;
import com.mellelor.cstview.StaticViewProductContain;
import com.mellelor.dialogs.BSInnerMarkingType;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveDocsListJob;
import com.mellelor.jobs.SaveProductJob;
import com.mellelor.jobs.UpdateProductJob;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeDoc;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgDetailProductDetail extends FrgDialogListener implements View.OnClickListener, IntrSoftKeyboardListener {
    public static final String TAG = "FrgDetailProductDetail";
    /**
     * Working copy of the product that every handler mutates and then re-sends.
     * `loadProductFromServer` replaces it wholesale, so views must be re-bound afterwards rather
     * than keeping their own references.
     */
    private CstObjProduct product;
    private LinkedHashMap lookupMap;
    private ExpViewProductName nameView;
    private EdtViewProductGroup groupView;
    private ExpViewProductPrice priceView;
    private ExpViewProductPriceStores storesView;
    private EdtViewProductDiscount discountView;
    private EdtViewProductSNO snoView;
    private EdtViewProductExcisable excisableView;
    private EdtViewProductMarkingType markingTypeView;
    private EdtViewProductMarkingTypeKz markingTypeKzView;
    private EdtViewProductMarkingTypeUa markingTypeUaView;
    private EdtViewProductMarkingTypeUkr markingTypeUkrView;
    private EdtViewProductEnterpriceUkr enterpriseUkrView;
    private ExpViewProductShowroom showroomView;
    private EdtViewProductExpiration expirationView;
    private ExpViewProductMinqty minqtyView;
    private EdtViewProductDescription descriptionView;
    private ExpViewProductUnit unitView;
    private EdtViewProductSupplier supplierView;
    private ExpViewProductStock stockView;
    private ExtViewProductConsist consistView;
    private ExtViewProductProperty propertyView;
    private EdtViewProductCategory categoryView;
    private EdtViewProductCountry countryView;
    private StaticViewProductContain containView;
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;
    /**
     * Read-only mode. It is passed to `setBlockedSwitched` on each field view and hides the photo
     * block. It also stops `showEditQtyDialog` from opening the quantity editor.
     */
    private boolean showOnly = false;
    /**
     * The field view whose save last succeeded. On the next successful save that view is expanded
     * again before this field is replaced. A failed save clears it.
     */
    private ExpView activeSaveView;
    /**
     * Assigned only when the display-learn sheet is built. The `sw_disable` and `ll_disable`
     * branches of `onPhotoOptionClick` read it, so those ids must only come from that sheet.
     */
    SwitchCompat displayLearnSwitch;
    /**
     * Photo slot targeted by the current photo action: 0 to 3 for the four slots, -1 for none.
     * `onClick` sets it, and it is reset to -1 after a clear, a gallery result or a camera result.
     * During a multi-image gallery result it advances once per stored image.
     */
    private int selectedPhotoIndex = -1;
    /**
     * Camera output file, created before the capture intent is launched. It is saved in the
     * instance state so it survives recreation while the camera app is in front, and it is read
     * back when result 105 arrives.
     */
    private File tempPhotoFile;
    /**
     * Local image files in slot order. Position n is drawn into slot n + 1. The list is filled by
     * `downloadPhotos`, by restored paths and by new camera or gallery images.
     */
    private ArrayList photoFiles;
    /**
     * Taxes parsed in `initViews` with deleted entries skipped. This list decides both which rows
     * the tax sheet shows and which selected ids `saveTaxes` keeps.
     */
    private ArrayList taxList;
    /**
     * Per-store stock as of the last stock save, keyed by store id. The stock view's save compares
     * against it to decide which stores get a change document, then replaces it with the new
     * stock.
     */
    private Map storeStockSnapshot;
    /**
     * Extras collected by photo operations (slot number, update or delete flags).
     * `refreshPhotoViews` sends them to the listener with code 129 and then starts a fresh bundle.
     */
    private Bundle pendingArgs = new Bundle();

    /**
     * The picked content is copied into a temp file in the image cache, decoded with
     * `loadDefaultBitmap`, and re-encoded as JPEG into a second temp file. The JPEG fills the
     * selected slot: it replaces the entry when the index is inside the list and is appended
     * otherwise. For example, with two files an index of 0 replaces the first file, while an index
     * of 2 appends a third. Any exception is only printed, and the slot list then stays unchanged.
     */
    private void savePhotoFromUri(Uri avatarFile) {
        File newFile = null;
        if (null != avatarFile) {
            try {
                File cacheDir =
                        UtilsHttpHelper.getImageCacheDir();
                File file = File.createTempFile("tempImg", null, cacheDir);
                // The stream copy is skipped when the temp file is not writable. Decoding still
                // runs on whatever the file holds.
                if (null != file && file.exists() && file.canWrite()) {
                    InputStream fileIS = getActivity().getContentResolver().openInputStream(avatarFile);
                    FileOutputStream fileOS = new FileOutputStream(file);
                    UtilsStatic.copyStream(fileIS, fileOS);
                }
                Bitmap selectedBitmap = UtilsStatic.loadDefaultBitmap(file.getPath(), true);
                newFile = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                UtilsStatic.saveBitmapAsJpeg(selectedBitmap, newFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only a written JPEG changes the slot list. A null uri, or a failure in any step above,
        // leaves `photoFiles` and `pendingArgs` untouched.
        if (null != newFile && newFile.exists() && newFile.canWrite()) {
            if (selectedPhotoIndex < photoFiles.size()) {
                photoFiles.set(selectedPhotoIndex, newFile);
            } else {
                photoFiles.add(newFile);
            }
            // The slot number and update flag reach the listener through `refreshPhotoViews`.
            // Passing `true` there also starts a `SaveProductJob` for this slot.
            pendingArgs.putInt("ARG.number", selectedPhotoIndex);
            pendingArgs.putBoolean("ARG.photo_is_update", true);
            refreshPhotoViews(selectedPhotoIndex, true);
        }
    }

    /*
        open system gallery
     */
    private void openGalleryPicker() {
        // Asks for openable images with multiple selection allowed. The result arrives under
        // request 110, where a single pick comes in the intent data and several picks come as
        // `ClipData`. The request is started on the host activity.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent = intent.addCategory(Intent.CATEGORY_OPENABLE);

        ActivityCompat.startActivityForResult(FrgDetailProductDetail.this.getActivity(),
                Intent.createChooser(intent,
                        getString(R.string.bs_act_photo_library)),
                110,
                null);
    }


    /**
     * Does nothing without an output uri or an `ActBase` host. When the device has a camera, a new
     * permission checker replaces any earlier one on the activity. Once CAMERA is granted, the
     * checker launches the capture with the request code it hands back. Camera results are handled
     * in `onActivityResult` under 105, the code given to the checker here. A denial runs
     * `doNothing`.
     */
    private void startCameraCapture(final Uri photoUri) {
        if (null == photoUri) {
            return;
        }
        ActBase actBase = (getActivity() instanceof ActBase) ? (ActBase) getActivity() : null;
        if (null == actBase) {
            return;
        }
        if (UtilsStatic.hasCamera()) {
            actBase.permissionChecker =
                    UtilsPermissionChecker.createFor(actBase);
            actBase.permissionChecker.setPermissionCallback(requestCode -> launchCameraIntent(photoUri, requestCode));
            actBase.permissionChecker.setPermissionCancel(() -> doNothing());
            actBase.permissionChecker.checkAndRequestPermissions(105,
                    new String[]{Manifest.permission.CAMERA});
        } else {
            LibErrors.showError(R.string.toast_not_found_camera_hardware_photo, photoView1);
        }
    }

    private void launchCameraIntent(final Uri photoUri, final int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Every activity that can take the capture intent is granted read and write access to the
        // output uri, because the camera app writes the photo straight into that file.
        List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList != null && !resInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // Launch failures are only printed, so the slot keeps its old content.
        try {
            ActivityCompat.startActivityForResult(FrgDetailProductDetail.this.getActivity(),
                    intent,
                    requestCode,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void doNothing() {
    }

    /**
     * Only keys present in the product's kit containers open the quantity dialog, and never in
     * read-only mode. The kit entry itself is passed under "ARG.product" to `dlg_edit_qty`.
     */
    private void showEditQtyDialog(String key) {
        UtilsLog.logDebug(TAG, "onBtnClick() id>>" + key);
        if (product.getContainers().containsKey(key))
            if (!showOnly) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("ARG.product", (Serializable) product.getContainers().get(key));
                dispatchDialogAction(R.id.dlg_edit_qty, bundle);
            }
    }

    /**
     * Reacts only to the keyboard's Next or Done action. An empty field stores 0, which the
     * enterprise-id sheet treats as not set. Returning `true` consumes the action; other actions
     * return `false` and get the default handling.
     */
    private boolean onEnterpriseIdEditorAction(AppCompatEditText etEnterpriseId, BottomSheetDialog dialog, TextView textview, int i, KeyEvent keyevent) {
        if ((EditorInfo.IME_ACTION_NEXT == i) || (EditorInfo.IME_ACTION_DONE == i)) {
            product.setUaEnterpriseId(TextUtils.isEmpty(etEnterpriseId.getText().toString()) ? 0 : Long.parseLong(etEnterpriseId.getText().toString()));
            enterpriseUkrView.setProduct(product);
            UpdateProductJob jobSI = new UpdateProductJob(getActivity(), product);
            jobSI.execute();
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The OK button does the same as the keyboard action: it stores the id (0 when empty),
     * re-binds the view, sends the update and closes the sheet.
     */
    private void onEnterpriseIdOkClick(AppCompatEditText etEnterpriseId, BottomSheetDialog dialog, View arg1) {
        product.setUaEnterpriseId(TextUtils.isEmpty(etEnterpriseId.getText().toString()) ? 0 : Long.parseLong(etEnterpriseId.getText().toString()));
        enterpriseUkrView.setProduct(product);
        UpdateProductJob jobSI = new UpdateProductJob(getActivity(), product);
        jobSI.execute();
        dialog.dismiss();
    }

    /**
     * The description is stored exactly as typed, including an empty string.
     */
    private void onDescriptionOkClick(AppCompatEditText et_desc, BottomSheetDialog dialog, View arg1) {
        product.setDescription(et_desc.getText().toString());
        descriptionView.setProduct(product);
        UpdateProductJob jobSI = new UpdateProductJob(getActivity(), product);
        jobSI.execute();
        dialog.dismiss();
    }

    /**
     * A click on the tax-free row flips its switch. That in turn fires `applyTaxFreeState` through
     * the switch's change listener.
     */
    private static void toggleSwitch(SwitchCompat swTaxFree, View v) {
        swTaxFree.setChecked(!swTaxFree.isChecked());
    }

    /**
     * Turning tax-free on clears every selected tax id and unchecks and disables each tax row.
     * Turning it off only re-enables the rows; earlier checks are not restored.
     */
    private static void applyTaxFreeState(HashSet hsSelectedTaxes, ArrayList alCheckedViews, CompoundButton compoundbutton, boolean isChecked) {
        if (isChecked)
            hsSelectedTaxes.clear();
        for (CheckedTextView tempView : (ArrayList<CheckedTextView>) alCheckedViews) {
            if (isChecked)
                tempView.setChecked(false);
            tempView.setEnabled(!isChecked);
        }
    }

    /**
     * The id set is the only selection state that `saveTaxes` reads. The row's checkmark is kept
     * in step with it here.
     */
    private static void toggleTaxSelection(HashSet hsSelectedTaxes, V4ItemTax tax, CheckedTextView ctvTaxItem, View view) {
        if (hsSelectedTaxes.contains(tax.getId())) {
            ctvTaxItem.setChecked(false);
            hsSelectedTaxes.remove(tax.getId());
        } else {
            ctvTaxItem.setChecked(true);
            hsSelectedTaxes.add(tax.getId());
        }
    }

    /**
     * Rebuilds the product's tax list from `taxList` in `taxList` order, keeping only selected
     * ids. A selected id not found in `taxList` is dropped. Only `priceView` is re-bound here and
     * no update job is started. The final call hands the OK button to the shared sheet handler,
     * whose switch has no case for that id, so it just dismisses the sheet.
     */
    private void saveTaxes(SwitchCompat swTaxFree, HashSet hsSelectedTaxes, View.OnClickListener onPhotoOptionClick, View view) {
        product.getTaxes().clear();
        product.setTaxFree(swTaxFree.isChecked());
        for (Iterator iterator = taxList.iterator(); iterator.hasNext(); ) {
            V4ItemTax next = (V4ItemTax)iterator.next();
            if (hsSelectedTaxes.contains(next.getId())) {
                product.getTaxes().add(next);
            }
        }
        priceView.setProduct(product);
        onPhotoOptionClick.onClick(view);
    }

    /**
     * On tablets the sheet window wraps its content in width and fills the height. Elsewhere the
     * default window size is kept.
     */
    private static void adjustDialogWindow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        if (App.isTablet() && null != dialog.getWindow()) {
            dialog.getWindow()
                    .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Only the positive button applies the choice. The chosen text (default "") goes into the
     * marking field that matches the "country" setting: RU sets the marking type, KZ the KZ
     * marking type, and UA the UA2 marking type. Any other country changes nothing and sends no
     * update.
     */
    private void onCountryChosen(int i, Bundle args) {
        if (DialogInterface.BUTTON_POSITIVE == i) {
            if (App.getSetting("country").equals("country_RU")) {
                product.setMarkingType(args.getString("choosen_text", ""));
                markingTypeView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
            }
            if (App.getSetting("country").equals("country_KZ")) {
                product.setKzMarkingType(args.getString("choosen_text", ""));
                markingTypeKzView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
            }
            if (App.getSetting("country").equals("country_UA")) {
                product.setUa2MarkingType(args.getString("choosen_text", ""));
                markingTypeUaView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
            }
        }
    }

    /**
     * Shared click handler for the photo, tax-system and display-learn sheets, chosen by the
     * clicked view's id. A null view maps to 0 and takes the default branch. Every branch except
     * the display-learn ones ends by dismissing the sheet.
     */
    private void onPhotoOptionClick(BottomSheetDialog dialog, View view) {
        File deleteFile = null;
        switch (view != null ? view.getId() : 0) {
            case R.id.sw_disable:
                displayLearnSwitch.setChecked(!displayLearnSwitch.isChecked());
                // falls through to store the flag the same way as a click on the row
            case R.id.ll_disable:
                // The preference receives the state read before the switch is inverted. The
                // `return` skips `dialog.dismiss()`, so the display-learn sheet stays open after
                // this click.
                boolean isSwFlagChecked = displayLearnSwitch.isChecked();
                displayLearnSwitch.setChecked(!isSwFlagChecked);
                App.getPrefs().edit()
                        .putBoolean("screen_learning_list_product", isSwFlagChecked)
                        .apply();
                return;

            // Clears the selected slot. The slot's file is deleted, then the entry at the same
            // index is removed from both `photoFiles` and the product's picture list. Each step
            // ignores an out-of-range index, so clearing an empty slot removes nothing but still
            // sends the update.
            case R.id.ll_bsClear:
                try {
                    deleteFile = (File)photoFiles.get(selectedPhotoIndex);
                } catch (IndexOutOfBoundsException indexoutofboundsexception1) { }
                if (null != deleteFile && deleteFile.exists() && !deleteFile.delete() ) {
                    UtilsLog.logWarn(TAG, "Файл не удалился: " + deleteFile.getAbsolutePath());
                }

                try {
                    photoFiles.remove(selectedPhotoIndex);
                }
                catch (IndexOutOfBoundsException indexoutofboundsexception2) {
                }

                try {
                    product.getPics().remove(selectedPhotoIndex);
                }
                catch (IndexOutOfBoundsException indexoutofboundsexception3) {
                }
                UpdateProductJob updateProductJob = new UpdateProductJob(getActivity(), product);
                updateProductJob.execute();

                // A new bundle is used so leftover update flags are not sent along with the delete
                // notice.
                pendingArgs = new Bundle();
                pendingArgs.putBoolean("ARG.photo_delete", true);
                pendingArgs.putInt("ARG.number", selectedPhotoIndex);
                refreshPhotoViews(0, false);
                selectedPhotoIndex = -1;
                break;

            // The full-screen viewer gets the product's picture entry and name for the slot. The
            // local file path is added only when that slot has a readable file.
            case R.id.ll_bsView:
                Intent intent = new Intent(getActivity(), ActFullPhoto.class);
                intent.putExtra(
                        "ARG.data",
                        product.getPic(selectedPhotoIndex));
                intent.putExtra(
                        "ARG.name",
                        product.getName());
                if (selectedPhotoIndex < photoFiles.size()) {
                    deleteFile = (File)photoFiles.get(selectedPhotoIndex);
                    if (null != deleteFile && deleteFile.exists() && deleteFile.canRead()) {
                        intent.putExtra(
                                "ARG.file_path",
                                deleteFile.getPath());
                    }
                }
                ContextCompat.startActivity(getActivity(), intent, null);
                break;

            // A fresh temp file in the image cache becomes the camera's output target. It is kept
            // in `tempPhotoFile` so result 105 can read it after the camera returns.
            case R.id.ll_bsPhoto:
                try {
                    tempPhotoFile = File.createTempFile(
                            "TempPhoto",
                            null,
                            UtilsHttpHelper.getImageCacheDir());
                    if (null != tempPhotoFile && tempPhotoFile.exists()) {
                        startCameraCapture(
                                UtilsStatic.getFileUri(getActivity(), tempPhotoFile)
                        );
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;

            case R.id.ll_bsLibrary:
                openGalleryPicker();
                break;

            // Each tax-system row stores a fixed code: rows 01 to 05 store "01" to "05". The "not"
            // row stores an empty string.
            case R.id.ll_bs_sno_01:
                product.setRuTaxSystem("01");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            case R.id.ll_bs_sno_02:
                product.setRuTaxSystem("02");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            case R.id.ll_bs_sno_03:
                product.setRuTaxSystem("03");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            case R.id.ll_bs_sno_04:
                product.setRuTaxSystem("04");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            case R.id.ll_bs_sno_05:
                product.setRuTaxSystem("05");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            case R.id.ll_bs_sno_not:
                product.setRuTaxSystem("");
                snoView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
                break;

            default:
                break;
        }
        dialog.dismiss();
    }

    /**
     * Reacts only to Next or Done. The text is parsed with 0.0 as the fallback and stored in
     * `discountView`, and the product takes the discount back from that view's product. The
     * listener passed in is the sheet's shared handler, and the editor's id matches none of its
     * cases, so calling it only dismisses the sheet.
     */
    private boolean onDiscountEditorAction(HintExtendedEditText etPercent, View.OnClickListener onVatOptionClick, TextView v, int actionId, KeyEvent keyevent) {
        if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
            discountView.setDiscount(UtilsStatic.parseDouble(String.valueOf(etPercent.getText()), 0.0D));
            product.setDiscount(discountView.getProduct().getDiscount());
            UpdateProductJob jobSI = new UpdateProductJob(getActivity(), product);
            jobSI.execute();
            onVatOptionClick.onClick(v);
            return true;
        }
        return false;
    }

    /**
     * The OK button does the same as the keyboard action: it parses with a 0.0 fallback, stores,
     * sends the update and dismisses through the shared handler.
     */
    private void onDiscountOkClick(HintExtendedEditText hextetPercent, View.OnClickListener onVatOptionClick, View view) {
        discountView.setDiscount(UtilsStatic.parseDouble(String.valueOf(hextetPercent.getText()), 0.0D));
        product.setDiscount(discountView.getProduct().getDiscount());
        UpdateProductJob jobSI = new UpdateProductJob(getActivity(), product);
        jobSI.execute();
        onVatOptionClick.onClick(view);
    }

    /**
     * Preset buttons carry their percentage as a `Double` tag, set from the "discounts" setting.
     * The value is written with two decimals and selected, so typing replaces it instead of
     * appending.
     */
    private static void applyDefaultDiscount(HintExtendedEditText etPercent, View view) {
        etPercent.setText(
                UtilsConverter.formatFixed(
                        ((Double)view.getTag()).doubleValue(),
                        2));
        etPercent.selectAll();
    }

    /**
     * Reacts only to Next or Done. The free-text code is stored unchanged in the UA marking field
     * and the sheet is closed.
     */
    private boolean onMarkingEditorAction(AppCompatEditText aceCode, BottomSheetDialog dialog, TextView v, int actionId, KeyEvent keyevent) {
        if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
            product.setUaMarkingType(aceCode.getText().toString());
            markingTypeUkrView.setProduct(product);
            UpdateProductJob sbujob = new UpdateProductJob(getActivity(), product);
            sbujob.execute();
            dialog.dismiss();
            return true;
        }
        return false;
    }

    private void onMarkingOkClick(AppCompatEditText aceCode, BottomSheetDialog dialog, View v) {
        product.setUaMarkingType(aceCode.getText().toString());
        markingTypeUkrView.setProduct(product);
        UpdateProductJob sbujob = new UpdateProductJob(getActivity(), product);
        sbujob.execute();
        dialog.dismiss();
    }

    /**
     * When the build uses the Google library, the scanner starts only if Play services report
     * `SUCCESS`; otherwise an error is shown. Other builds start `ActHmsBCIntoPref`.
     * `onActivityResult` has no case for this request; `onResume` instead copies a "scan_bc"
     * preference into the name view.
     */
    private void startBarcodeScan(final int requestCode) {
        if (UtilsStatic.isGmsLibrary()) {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            int result = googleApi.isGooglePlayServicesAvailable(getContext());
            if (result != ConnectionResult.SUCCESS) {
                LibErrors.showError(R.string.toast_not_found_google_services, nameView);
            } else {
                Intent intent = new Intent(getActivity(), ActBarcode.class);
                intent.putExtra("ARG.data", "scan_bc");
                ActivityCompat.startActivityForResult(FrgDetailProductDetail.this.getActivity(), intent, requestCode, null);
            }
        } else {
            Intent intent = new Intent(getActivity(), ActHmsBCIntoPref.class);
            intent.putExtra("ARG.data", "scan_bc");
            ActivityCompat.startActivityForResult(FrgDetailProductDetail.this.getActivity(), intent, requestCode, null);
        }
    }

    private static void doNothingStatic() {
    }

    /**
     * The product is replaced only when the response has "status" true and its "data" parses into
     * a product. It is then copied, `App` is notified of the id, and the field views are re-bound.
     * Photo slots are not re-downloaded. Failures log the message or the "error" code at level 6,
     * which is Android's error priority.
     */
    private void loadProductFromServer() {
        UtilsHttpHelper.getProduct(TAG, product.getId(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public final void onError(String errorMessage) {
                UtilsLog.log(6, errorMessage);
            }

            @Override
            public void onSuccess(final JSONObject jo) {
                UtilsLog.logVerbose(TAG, "jo -> " + jo);
                boolean success = false;
                if (jo != null) {
                    success = jo.optBoolean("status", false);
                }
                if (success) {
                    JSONObject dataJson = jo.optJSONObject("data");
                    if (dataJson != null) {
                        CstObjProduct object = CstObjProduct.fromJson(dataJson);
                        if (object != null) {
                            FrgDetailProductDetail.this.product = new CstObjProduct(object);
                            App.onProductLoaded(product.getId());
                            refreshViews();
                        }
                    }
                } else {
                    int error = 0;
                    if (jo != null) {
                        error = jo.optInt("error", 0);
                    }
                    UtilsLog.log(6, "" + error);
                }
            }
        });
    }

    /**
     * `onCreateView` reads both values back from these arguments, and it dereferences the product
     * without a check. Creating the fragment without this factory therefore leaves it with no
     * product.
     */
    public static FrgDetailProductDetail newInstance(CstObjProduct product, boolean showOnly) {
        UtilsLog.logCaller();
        FrgDetailProductDetail fr = new FrgDetailProductDetail();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", product);
        args.putSerializable("ARG.show_only", showOnly);
        fr.setArguments(args);
        return fr;
    }

    /**
     * A group id that is not a key in `UtilsNetwork.getProducts()` is reset to "0" before binding,
     * so an unknown group shows as none. The null checks let layouts omit any of these views.
     */
    private void refreshViews() {
        if (null == UtilsNetwork.getProducts().get(product.getIdGroup())) {
            product.setIdGroup("0");
        }
        if (null != nameView) {
            nameView.setProduct(product);
        }
        if (null != groupView) {
            groupView.setProduct(product);
        }
        if (null != priceView) {
            priceView.setProduct(product);
        }
        if (null != storesView) {
            storesView.setProduct(product);
        }
        if (null != discountView) {
            discountView.setProduct(product);
        }
        if (null != snoView) {
            snoView.setProduct(product);
        }
        if (null != excisableView) {
            excisableView.setProduct(product);
        }
        if (null != markingTypeView) {
            markingTypeView.setProduct(product);
        }
        if (null != markingTypeKzView) {
            markingTypeKzView.setProduct(product);
        }
        if (null != markingTypeUaView) {
            markingTypeUaView.setProduct(product);
        }
        if (null != markingTypeUkrView) {
            markingTypeUkrView.setProduct(product);
        }
        if (null != enterpriseUkrView) {
            enterpriseUkrView.setProduct(product);
        }
        if (null != showroomView) {
            showroomView.setProduct(product);
        }
        if (null != expirationView) {
            expirationView.setProduct(product);
        }
        if (null != minqtyView) {
            minqtyView.setProduct(product);
        }
        if (null != descriptionView) {
            descriptionView.setProduct(product);
        }
        if (null != unitView) {
            unitView.setProduct(product);
        }
        if (null != supplierView) {
            supplierView.setProduct(product);
        }
        if (null != stockView) {
            stockView.setProduct(product);
        }
        if (null != consistView) {
            consistView.setProduct(product);
        }
        if (null != propertyView) {
            propertyView.setProduct(product);
        }
        if (null != categoryView) {
            categoryView.setProduct(product);
        }
        if (null != countryView) {
            countryView.setProduct(product);
        }
        if (null != containView) {
            containView.setProduct(product);
        }
    }

    /**
     * Builds one bottom sheet, chosen by id. It returns early without an activity, and an id with
     * no case leaves `view` null, so nothing is shown. The listeners capture `dialog`, which lets
     * each sheet close itself.
     */
    private void showBottomSheet(int bs_id) {
        Activity templateActivity = getActivity();
        if (null == templateActivity) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BSDialogStyle);
        View.OnClickListener onPhotoOptionClick = v -> onPhotoOptionClick(dialog, v);
        View view = null;
        switch (bs_id) {
            default:
                break;

            case R.id.ll_bs_photo_product_add_only:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_photo_product_add_only, null, false);
                view.findViewById(R.id.ll_bsPhoto).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bsLibrary).setOnClickListener(onPhotoOptionClick);
                break;

            case R.id.ll_bs_photo_product_view:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_photo_product_view, null, false);
                view.findViewById(R.id.ll_bsView).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bsPhoto).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bsLibrary).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bsClear).setOnClickListener(onPhotoOptionClick);
                break;
            // The switch always starts unchecked, whatever the stored preference holds.
            case R.id.ll_bs_display_learn:

                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_display_learn, null, false);
                view.findViewById(R.id.ll_disable).setOnClickListener(onPhotoOptionClick);
                displayLearnSwitch = (SwitchCompat)view.findViewById(R.id.sw_disable);
                displayLearnSwitch.setChecked(false);
                displayLearnSwitch.setOnClickListener(onPhotoOptionClick);

                break;
            case R.id.ll_bs_product_desc:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_product_desc, null, false);
                AppCompatEditText et_desc = (AppCompatEditText) view.findViewById(R.id.et_desc);
                et_desc.setText(product.getDescription());
                view.findViewById(R.id.btn_ok).setOnClickListener( v -> onDescriptionOkClick(et_desc, dialog, v));
                break;
            // All five preset buttons start hidden. One button is then shown per entry of the
            // "discounts" setting's JSON array, and entries after the fifth are ignored. For
            // example, "[5,10]" shows the first two buttons with tags 5.0 and 10.0 and a percent
            // label. A malformed array is printed and leaves all presets hidden.
            case R.id.ll_bs_product_discount_percent:
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_product_discount_percent, null, false);
                HintExtendedEditText hextetPercent = (HintExtendedEditText)view.findViewById(R.id.et_discount_percent);
                if (null != hextetPercent) {
                    // The hint repeats the current discount, so it stays visible if the field is
                    // cleared.
                    hextetPercent.setText(UtilsConverter.formatFixed(discountView.getProduct().getDiscount(), 2));
                    hextetPercent.setHint(UtilsConverter.formatFixed(discountView.getProduct().getDiscount(), 2));
                    hextetPercent.setOnEditorActionListener(
                            (textview, i, keyevent) -> onDiscountEditorAction(hextetPercent, onPhotoOptionClick, textview, i, keyevent));
                }
                view.findViewById(R.id.btn_ok)
                        .setOnClickListener(v -> onDiscountOkClick(hextetPercent, onPhotoOptionClick, v));
                View.OnClickListener onVatOptionClick = v -> applyDefaultDiscount(hextetPercent, v);
                ArrayList<Button> vatBtns = new ArrayList<>();
                Button vatBtn = (Button)view.findViewById(R.id.btn_dis_default1);
                if (null != vatBtn) {
                    vatBtn.setVisibility(View.GONE);
                    vatBtn.setOnClickListener(onVatOptionClick);
                    vatBtns.add(vatBtn);
                }
                vatBtn = (Button)view.findViewById(R.id.btn_dis_default2);
                if (null != vatBtn) {
                    vatBtn.setVisibility(View.GONE);
                    vatBtn.setOnClickListener(onVatOptionClick);
                    vatBtns.add(vatBtn);
                }
                vatBtn = (Button)view.findViewById(R.id.btn_dis_default3);
                if (null != vatBtn) {
                    vatBtn.setVisibility(View.GONE);
                    vatBtn.setOnClickListener(onVatOptionClick);
                    vatBtns.add(vatBtn);
                }
                vatBtn = (Button)view.findViewById(R.id.btn_dis_default4);
                if (null != vatBtn) {
                    vatBtn.setVisibility(View.GONE);
                    vatBtn.setOnClickListener(onVatOptionClick);
                    vatBtns.add(vatBtn);
                }
                vatBtn = (Button)view.findViewById(R.id.btn_dis_default5);
                if (null != vatBtn) {
                    vatBtn.setVisibility(View.GONE);
                    vatBtn.setOnClickListener(onVatOptionClick);
                    vatBtns.add(vatBtn);
                }
                String sVatRates = App.getSetting("discounts");
                if (!TextUtils.isEmpty(sVatRates)) {
                    try {
                        JSONArray json = new JSONArray(sVatRates);
                        int length = json.length();
                        int size = vatBtns.size();
                        for (int lenght = 0; lenght < length; ++lenght) {
                            if (lenght < size) {
                                Button button = (Button)vatBtns.get(lenght);
                                button.setVisibility(View.VISIBLE);
                                button.setTag(json.optDouble(lenght, 0.0));
                                button.setText(UtilsConverter.formatNumberWithUnit(json.optDouble(lenght, 0.0), 2, "%"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ll_bs_product_marking_type_ukr:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_product_marking_type_ukr, null, false);
                AppCompatEditText aceCode = (AppCompatEditText)view.findViewById(R.id.et_marking);
                aceCode.setText(product.getUaMarkingType());
                aceCode.setOnEditorActionListener(
                        (textview, i, keyevent) -> onMarkingEditorAction(aceCode, dialog, textview, i, keyevent));
                view.findViewById(R.id.btn_ok)
                        .setOnClickListener(v -> onMarkingOkClick(aceCode, dialog, v));
                break;
            case R.id.ll_bs_product_sno:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_product_sno, null, false);
                view.findViewById(R.id.ll_bs_sno_not).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bs_sno_01).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bs_sno_02).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bs_sno_03).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bs_sno_04).setOnClickListener(onPhotoOptionClick);
                view.findViewById(R.id.ll_bs_sno_05).setOnClickListener(onPhotoOptionClick);
                break;
            // A stored id of 0 means not set, and the field is left empty for it.
            case R.id.ll_bs_product_ua_enterprise_id:
                view = templateActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_product_ua_enterprise_id, null, false);
                AppCompatEditText etEnterpriseId = (AppCompatEditText)view.findViewById(R.id.et_enterprise_id);
                if (0 != product.getUaEnterpriseId()) {
                    etEnterpriseId.setText(String.valueOf(product.getUaEnterpriseId()));
                }
                etEnterpriseId.setOnEditorActionListener(
                        (textview, i, keyevent) -> onEnterpriseIdEditorAction(etEnterpriseId, dialog, textview, i, keyevent));
                view.findViewById(R.id.btn_ok)
                        .setOnClickListener(v -> onEnterpriseIdOkClick(etEnterpriseId, dialog, v));
                break;
            // Selected ids are seeded from the product's current taxes. Clicks change only this
            // set and the checkmarks until OK calls `saveTaxes`, so closing the sheet another way
            // discards them.
            case R.id.ll_bs_taxes_list:
                HashSet hsSelectedTaxes = new HashSet();
                for (Iterator iterator = product.getTaxes().iterator(); iterator.hasNext(); ) {
                    V4ItemTax tax = (V4ItemTax) iterator.next();
                    hsSelectedTaxes.add(tax.getId());
                }

                view = getLayoutInflater().inflate(R.layout.bottom_sheet_taxes_list, null, false);
				TextView tvInfo = (TextView)view.findViewById(R.id.tv_info);
				if (null != tvInfo) {
				    tvInfo.setText(R.string.dtl_taxes_info_goods);
					tvInfo.setCompoundDrawablesWithIntrinsicBounds(
						UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
				}
                ViewGroup vgList = (LinearLayout)view.findViewById(R.id.ll_list);
                ArrayList alCheckedViews = new ArrayList();
                View tempView;

                // The first row is the tax-free switch. Each following row is a checkable tax
                // labelled "name / rate%", and it starts disabled while the product is tax-free.
                tempView = getLayoutInflater().inflate(R.layout.cst_elem_switcher, vgList, false);
                SwitchCompat swTaxFree = (SwitchCompat)tempView.findViewById(R.id.sw_tax_free);
                swTaxFree.setChecked(product.isTaxFree());
                tempView.setOnClickListener(v -> toggleSwitch(swTaxFree, v));
                swTaxFree.setOnCheckedChangeListener((compoundbutton, isChecked) -> applyTaxFreeState(hsSelectedTaxes, alCheckedViews, compoundbutton, isChecked));
                vgList.addView(tempView);

                for (Iterator iterator1 = taxList.iterator(); iterator1.hasNext(); ) {
                    final V4ItemTax tax = (V4ItemTax)iterator1.next();
                    tempView = getLayoutInflater().inflate(R.layout.cst_list_item_multi_select, vgList, false);
                    CheckedTextView ctvTaxItem = (CheckedTextView) tempView.findViewById(R.id.tv_name);
                    alCheckedViews.add(ctvTaxItem);
                    ctvTaxItem.setEnabled(!product.isTaxFree());
                    ctvTaxItem.setOnClickListener(v -> toggleTaxSelection(hsSelectedTaxes, tax, ctvTaxItem, v));
                    ctvTaxItem.setText((new StringBuilder()).append(tax.getName()).append(" / ").append(UtilsConverter.formatNumberWithUnit(tax.getRate(), 2, "%")).toString());
                    if (hsSelectedTaxes.contains(tax.getId())) {
                        ctvTaxItem.setChecked(true);
                    }
                    vgList.addView(tempView);
                }
                view.findViewById(R.id.btn_ok).setOnClickListener(v -> saveTaxes(swTaxFree, hsSelectedTaxes, onPhotoOptionClick, v));
                break;
        }
        // The sheet is hideable, and its peek height is the full display height, so it opens fully
        // expanded. The framework's bottom-sheet container is made transparent so the layout's own
        // background shows.
        if (null != view) {
            dialog.setContentView(view);
            BottomSheetBehavior<View> bsBehavior = BottomSheetBehavior.from((View)view.getParent());
            bsBehavior.setHideable(true);
            BottomSheetBehavior<View> bsBehavior2 = BottomSheetBehavior.from((View)view.getParent());
            bsBehavior2.setPeekHeight(App.getDisplayMetrics().heightPixels);
            dialog.setOnShowListener(v -> adjustDialogWindow(dialog, v));
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * Camera permission is requested under 114 on a new checker attached to the `ActBase` host.
     * When it is granted, `startBarcodeScan` runs with the request code the checker returns.
     * Devices without a camera get an error on the name view.
     */
    private void checkCameraAndScan() {
	    ActBase actBase = (getActivity() instanceof ActBase) ? (ActBase) getActivity() : null;
		if (null == actBase) {
			return;
		}
		if (UtilsStatic.hasCamera()) {
			actBase.permissionChecker =
				UtilsPermissionChecker.createFor(actBase);
			actBase.permissionChecker.setPermissionCallback(
					requestCode -> startBarcodeScan(requestCode));
			actBase.permissionChecker.setPermissionCancel(
					FrgDetailProductDetail::doNothingStatic);
			actBase.permissionChecker.checkAndRequestPermissions(
					114,
					new String[]{Manifest.permission.CAMERA});
		} else {
			LibErrors.showError(R.string.toast_not_found_camera_hardware_scan, nameView);
		}
    }

    /**
     * Slot n shows photo file n when one exists. An empty slot shows the add icon with a
     * translucent tint and is tagged `false`. Empty slots two to four are visible only when the
     * slot before them holds a photo. For example, with two files, slots one and two show photos,
     * slot three shows the add icon and slot four is gone. `onClick` reads the tag to choose
     * between the view sheet and the add-only sheet.
     */
    private void refreshPhotoViews(int photoIndex, boolean needSavePhoto) {
        if (null != photoView1) {
            if (photoFiles.size() > 0) {
                photoView1.setVisibility(View.VISIBLE);
                File file = (File) photoFiles.get(0);
                // An entry whose file is missing or unreadable keeps the slot visible but leaves
                // its old image and tag.
                if (null != file && file.exists() && file.canRead()) {
                    // Images are decoded down to the add-photo button size, so thumbnails never
                    // load at full resolution.
                    int dstWidth = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
                    int dstHeight = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_height);
                    Bitmap bitmap = UtilsStatic.decodeScaledBitmap(
                            file.getPath(),
                            dstWidth,
                            dstHeight
                    );
                    photoView1.setImageBitmap(bitmap);
                    photoView1.setColorFilter(null);
                    photoView1.setTag(true);
                }
            } else {

                photoView1.setImageResource(R.mipmap.add_photo);
                photoView1.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clWhiteTrans_38));
                photoView1.setTag(false);
            }
        }
        if (null != photoView2) {
            if (photoFiles.size() > 1) {
                photoView2.setVisibility(View.VISIBLE);
                File file = (File) photoFiles.get(1);
                if (null != file && file.exists() && file.canRead()) {
                    int dstWidth = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
                    int dstHeight = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_height);
                    Bitmap bitmap = UtilsStatic.decodeScaledBitmap(
                            file.getPath(),
                            dstWidth,
                            dstHeight
                    );
                    photoView2.setImageBitmap(bitmap);
                    photoView2.setColorFilter(null);
                    photoView2.setTag(true);
                }
            } else {

                photoView2.setImageResource(R.mipmap.add_photo);
                photoView2.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clWhiteTrans_38));
                photoView2.setTag(false);
                photoView2
                    .setVisibility(
                        null != photoView1 && (Boolean) photoView1.getTag()
                            ? View.VISIBLE
                            : View.GONE
                    );
            }
        }
        if (null != photoView3) {
            if (photoFiles.size() > 2) {
                photoView3.setVisibility(View.VISIBLE);
                File file = (File) photoFiles.get(2);
                if (null != file && file.exists() && file.canRead()) {
                    int dstWidth = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
                    int dstHeight = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_height);
                    Bitmap bitmap = UtilsStatic.decodeScaledBitmap(
                            file.getPath(),
                            dstWidth,
                            dstHeight
                    );
                    photoView3.setImageBitmap(bitmap);
                    photoView3.setColorFilter(null);
                    photoView3.setTag(true);
                }
            } else {

                photoView3.setImageResource(R.mipmap.add_photo);
                photoView3.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clWhiteTrans_38));
                photoView3.setTag(false);
                photoView3
                        .setVisibility(
                                null != photoView2 && (Boolean) photoView2.getTag()
                                        ? View.VISIBLE
                                        : View.GONE
                        );
            }
        }
        if (null != photoView4) {
            if (photoFiles.size() > 3) {
                photoView4.setVisibility(View.VISIBLE);
                File file = (File) photoFiles.get(3);
                if (null != file && file.exists() && file.canRead()) {
                    int dstWidth = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
                    int dstHeight = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_height);
                    Bitmap bitmap = UtilsStatic.decodeScaledBitmap(
                            file.getPath(),
                            dstWidth,
                            dstHeight
                    );
                    photoView4.setImageBitmap(bitmap);
                    photoView4.setColorFilter(null);
                    photoView4.setTag(true);
                }
            } else {

                photoView4.setImageResource(R.mipmap.add_photo);
                photoView4.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clWhiteTrans_38));
                photoView4.setTag(false);
                photoView4
                        .setVisibility(
                                null != photoView3 && (Boolean) photoView3.getTag()
                                        ? View.VISIBLE
                                        : View.GONE
                        );
            }
        }
        // With `needSavePhoto` set, the file in slot `photoIndex` is handed to a `SaveProductJob`
        // along with the product. An index outside the list skips the save without error.
        if (needSavePhoto) {
            try {
                SaveProductJob job = new SaveProductJob(
                        getContext(),
                        product,
                        (File) photoFiles.get(photoIndex),
                        photoIndex
                );
                job.start();
            } catch (IndexOutOfBoundsException e) {
            }
        }

        // The listener receives the paths of readable local files and the product. It also
        // receives the picture list with the just-saved slot blanked, which is built only when a
        // photo was saved and is otherwise empty. For example, pictures ["a","b","c"] with index 1
        // saved give ["a","","c"]. The payload goes out under code 129, and then `pendingArgs`
        // starts over.
        if (null != listener) {
            ArrayList<String> alPaths = new ArrayList<>();
            for (File tempFile : (ArrayList<File>) photoFiles) {
                if (null != tempFile && tempFile.exists() && tempFile.canRead()) {
                    alPaths.add(tempFile.getPath());
                }
            }
            pendingArgs.putStringArrayList("ARG.file_path", alPaths);
            alPaths = new ArrayList<>();
            for (int i = 0; i < product.getPics().size(); ++i) {
                if (needSavePhoto) {
                    if (i == photoIndex) {
                        alPaths.add("");
                    } else {
                        alPaths.add(product.getPic(i));
                    }
                }
            }
            pendingArgs.putStringArrayList("ARG.list_downloaded", alPaths);
            pendingArgs.putSerializable("ARG.product", product);
            listener.onFragmentResult(129, pendingArgs);
            pendingArgs = new Bundle();
        }
    }

    /**
     * Fetches 200×200 images one after another, recursing from slot 0. It stops at index 4 or at
     * the first empty picture entry, then redraws the slots. Successes are appended in order and
     * failures are skipped. If picture 1 fails, the files for pictures 0 and 2 end up at positions
     * 0 and 1.
     */
    private void downloadPhotos(final int index) {
        if (index < 4 && !TextUtils.isEmpty(product.getPic(index))) {
            UtilsHttpHelper.getImage(product.getPicUrl(index), 200, 200, new UtilsHttpHelper.ResponseImage() {
                @Override
                public void onError(String errorMessage) {
                    UtilsLog.logError(TAG, errorMessage);
                    downloadPhotos(index + 1);
                }

                @Override
                public void onSuccess(File file) {
                    photoFiles.add(file);
                    downloadPhotos(index + 1);
                }
            });
        } else {
            refreshPhotoViews(0, false);
        }
    }

    @Override
    public void onKeyboardShown() {

    }


    /**
     * Hides the keyboard only when a view has focus, because the window token comes from that
     * view.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Builds `taxList` first, because the tax sheet and `saveTaxes` depend on it. It then finds
     * each field view, applies read-only mode and wires its callbacks. A missing view is skipped.
     * Savable views all follow one pattern: copy the edited fields from the view's product into
     * `product`, re-bind the view, and start an `UpdateProductJob`.
     */
    protected void initViews(View rootView) {
        try {
            taxList = new ArrayList();
            // A malformed tax JSON is printed and leaves `taxList` with the entries parsed before
            // the error, possibly none.
            JSONArray pricesJson = new JSONArray(UtilsStatic.getTaxesRates());
            for (int i = 0; i < pricesJson.length(); i++) {
                V4Parent parent = V4ItemTax.Companion.fromJson(pricesJson.optJSONObject(i));
                if (!parent.isDeleted()) {
                    taxList.add(parent);
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        nameView = (ExpViewProductName) rootView.findViewById(R.id.ev_name);
        if (null != nameView) {
            nameView.setBlockedSwitched(showOnly);
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Name, barcode, SKU and code are taken together from the view, so one save
                    // updates all four.
                    product.setName(nameView.getProduct().getName());
                    product.setBarcode(nameView.getProduct().getBarcode());
                    product.setSku(nameView.getProduct().getSku());
                    product.setCode(nameView.getProduct().getCode());

                    nameView.setProduct(product);

                    UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    // After a successful save, the previously saved view is expanded again and
                    // this view becomes `activeSaveView`. The other savable views below do the
                    // same with their own reference.
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = nameView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            nameView.setOnSoftKeyboardListener(this);
            nameView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    // Only the barcode button starts a scan, and it goes through the camera
                    // permission check first.
                    if (id == R.id.exp_et_bc)
                        checkCameraAndScan();
                }

                @Override
                public void onButtonReset() {
                }
            });
        }


        groupView = (EdtViewProductGroup) rootView.findViewById(R.id.ev_group);
        if (null != groupView) {
            groupView.setBlockedSwitched(showOnly);
            groupView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    // The group list gets this product's id as a one-element list plus the current
                    // group id. The picked group comes back under 144.
                    Intent intent = new Intent(getActivity(),
                            ActListGroup.class);
                    intent.putStringArrayListExtra(
                            "ARG.id",
                            new ArrayList(Arrays.asList(new String[]{product.getId()}))
                    );
                    intent.putExtra(
                            "ARG.id_group",
                            groupView.getProduct().getIdGroup());
                    startActivityForResult(intent, 144);
                }
            });
        }

        priceView = (ExpViewProductPrice) rootView.findViewById(R.id.ev_price);
        if (null != priceView) {
            priceView.setBlockedSwitched(showOnly);
            priceView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Price, purchase price, free-price flag, tax-free flag and taxes are copied
                    // together from the price view.
                    product.setPrice(priceView.getProduct().getPrice());
                    product.setPurchase(priceView.getProduct().getPurchase());
                    product.setFreePrice(priceView.getProduct().isFreePrice());
                    product.setTaxFree(priceView.getProduct().isTaxFree());
                    product.setTaxes(priceView.getProduct().getTaxes());

                    priceView.setProduct(product);

                    UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = priceView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            priceView.setOnSoftKeyboardListener(this);

            // The VAT button opens the tax sheet. Choices made there are written into `product`
            // and re-bound into this view.
            priceView.setOnButtonVatClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomSheet(R.id.ll_bs_taxes_list);
                    }
                }
            );
        }

        storesView = (ExpViewProductPriceStores) rootView.findViewById(R.id.ev_price_stores);
        if (null != storesView) {
            storesView.setBlockedSwitched(showOnly);
            storesView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Per-store prices are replaced as a whole map taken from the view.
                    product.setStorePrices(storesView.getProduct().getStorePricesMap());

                    storesView.setProduct(product);

                    UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = storesView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            storesView.setOnSoftKeyboardListener(this);
        }

        discountView = (EdtViewProductDiscount) rootView.findViewById(R.id.ev_discount);
        if (null != discountView) {
            discountView.setBlockedSwitched(showOnly);
            discountView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    showBottomSheet(R.id.ll_bs_product_discount_percent);
                }
            });
        }

        snoView = (EdtViewProductSNO) rootView.findViewById(R.id.ev_sno);
        if (null != snoView) {
            // The tax-system field is made visible only for the RU country setting. Otherwise its
            // layout visibility is kept.
            if (App.getSetting("country").equals("country_RU")) {
                snoView.setVisibility(View.VISIBLE);
            }
            snoView.setBlockedSwitched(showOnly);
            snoView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    showBottomSheet(R.id.ll_bs_product_sno);
                }
            });
        }

        excisableView = (EdtViewProductExcisable) rootView.findViewById(R.id.ev_excisable);
        if (null != excisableView) {
            // Shown only for inventory products, and then hidden again unless the country is RU.
            excisableView.setVisibility(product.isInventory() ? View.VISIBLE : View.GONE);
            if (!App.getSetting("country").equals("country_RU")) {
                excisableView.setVisibility(View.GONE);
            }
            excisableView.setBlockedSwitched(showOnly);
            excisableView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    // The button flips the excisable flag, shows it and saves it immediately. The
                    // reset callback only asks the view to redraw its switch.
                    product.setExcisable(!product.getExcisable());
                    excisableView.setExcisable(product.getExcisable());
                    new UpdateProductJob(getActivity(), product).execute();
                }

                @Override
                public void onButtonReset() {
                    excisableView.updateSwitch();
                }
            });
        }

        markingTypeView = (EdtViewProductMarkingType) rootView.findViewById(R.id.ev_marking_type);
        if (null != markingTypeView) {
            if (App.getSetting("country").equals("country_RU")) {
                markingTypeView.setVisibility(View.VISIBLE);
            }
            markingTypeView.setBlockedSwitched(showOnly);
            markingTypeView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    // The marking picker gets the current value and the RU choice list.
                    // `onCountryChosen` writes the answer back into the field that matches the
                    // country setting.
                    Bundle args = new Bundle();
                    args.putString("choosen_text", markingTypeView.getProduct().getMarkingType());
                    args.putInt("array_content", R.array.arr_marking_type_ru);
                    openMarkingTypeDialog(R.id.dlg_bs_marking_type, args);
                }
            });
        }

        markingTypeKzView = (EdtViewProductMarkingTypeKz) rootView.findViewById(R.id.ev_marking_type_kz);
        if (null != markingTypeKzView) {
            if (App.getSetting("country").equals("country_KZ")) {
                markingTypeKzView.setVisibility(View.VISIBLE);
            }
            markingTypeKzView.setBlockedSwitched(showOnly);
            markingTypeKzView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    Bundle args = new Bundle();
                    args.putString("choosen_text", markingTypeKzView.getProduct().getMarkingType());
                    args.putInt("array_content", R.array.arr_marking_type_kz);
                    openMarkingTypeDialog(R.id.dlg_bs_marking_type, args);
                }
            });
        }

        markingTypeUaView = (EdtViewProductMarkingTypeUa) rootView.findViewById(R.id.ev_marking_type_ua);
        if (null != markingTypeUaView) {
            if (App.getSetting("country").equals("country_UA")) {
                markingTypeUaView.setVisibility(View.VISIBLE);
            }
            markingTypeUaView.setBlockedSwitched(showOnly);
            markingTypeUaView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    Bundle args = new Bundle();
                    args.putString("choosen_text", markingTypeUaView.getProduct().getMarkingType());
                    args.putInt("array_content", R.array.arr_marking_type_ua);
                    openMarkingTypeDialog(R.id.dlg_bs_marking_type, args);
                }
            });
        }

        markingTypeUkrView = (EdtViewProductMarkingTypeUkr) rootView.findViewById(R.id.ev_marking_type_ukr);
        if (null != markingTypeUkrView) {
            // With the UA setting, both the list-based UA marking and this free-text marking are
            // shown. This one is edited in its own bottom sheet.
            if (App.getSetting("country").equals("country_UA")) {
                markingTypeUkrView.setVisibility(View.VISIBLE);
            }
            markingTypeUkrView.setBlockedSwitched(showOnly);
            markingTypeUkrView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    showBottomSheet(R.id.ll_bs_product_marking_type_ukr);
                }
            });
        }

        enterpriseUkrView = (EdtViewProductEnterpriceUkr) rootView.findViewById(R.id.ev_ua_enterprise_id);
        if (null != enterpriseUkrView) {
            if (App.getSetting("country").equals("country_UA")) {
                enterpriseUkrView.setVisibility(View.VISIBLE);
            }
            enterpriseUkrView.setBlockedSwitched(showOnly);
            enterpriseUkrView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    showBottomSheet(R.id.ll_bs_product_ua_enterprise_id);
                }
            });
        }

        showroomView = (ExpViewProductShowroom) rootView.findViewById(R.id.ev_showroom);
        if (null != showroomView) {
            // The showroom field is always hidden in this screen.
            showroomView.setVisibility(View.GONE);
        }

        expirationView = (EdtViewProductExpiration) rootView.findViewById(R.id.ev_expiration);
        if (null != expirationView) {
            expirationView.setBlockedSwitched(showOnly);
            // Sets have no expiration field.
            if (product.getProductType().getType() == Enums.Products.SET) {
                expirationView.setVisibility(View.GONE);
            }
            expirationView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    // The picker opens at today's date. Its cancel button is labelled as clear,
                    // and cancelling erases the expiration date and saves that. A chosen date is
                    // handled by `dateSetListener`.
                    Calendar now = Calendar.getInstance();
                    DatePickerDialog dpd =
                        DatePickerDialog.newInstance(
                            dateSetListener,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH)
                        );
                    dpd.setOkText(R.string.lbl_setup);
                    dpd.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    dpd.setCancelText(R.string.lbl_clear);
                    dpd.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                    dpd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                expirationView.setDate(null);
                                product.setExpirationDate(expirationView.getDate());
                                UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                                job.execute();
                            }
                        }
                    );
                    dpd.show(getActivity().getSupportFragmentManager(), "");
                }
            });
        }

        minqtyView = (ExpViewProductMinqty) rootView.findViewById(R.id.ev_minqty);
        if (null != minqtyView) {
            minqtyView.setBlockedSwitched(showOnly);
            // Services have no minimum-quantity field.
            if (product.getProductType().getType() == Enums.Products.SERVICE) {
                minqtyView.setVisibility(View.GONE);
            }
            minqtyView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    product.setMinQty(minqtyView.getProduct().getMinQty());

                    minqtyView.setProduct(product);

                    UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = minqtyView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            minqtyView.setOnSoftKeyboardListener(this);
        }

        descriptionView = (EdtViewProductDescription) rootView.findViewById(R.id.ev_desc);
        if (null != descriptionView) {
            descriptionView.setBlockedSwitched(showOnly);
            descriptionView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    showBottomSheet(R.id.ll_bs_product_desc);
                }
            });
        }

        unitView = (ExpViewProductUnit) rootView.findViewById(R.id.ev_unit);
        if (null != unitView) {
            unitView.setBlockedSwitched(showOnly);
            unitView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    product.setUnit(unitView.getProduct().getUnit());
                    product.setWeighed(unitView.getProduct().isWeighed());
                    // A product that is not weighed loses its PLU code on save.
                    if (!product.isWeighed()) {
                        product.setPluCode("");
                    }
                    product.setPacks(unitView.getProduct().getPacks());

                    unitView.setProduct(product);

                    UpdateProductJob job = new UpdateProductJob(getActivity(), product);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = unitView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            unitView.setOnSoftKeyboardListener(this);
        }

        supplierView = (EdtViewProductSupplier) rootView.findViewById(R.id.ev_supplier);
        if (null != supplierView) {
            // The supplier field is shown only for inventory products. Its button opens the
            // selector with mask 1, and the pick returns under 140.
            supplierView.setVisibility(
                    product.getProductType().getType() == Enums.Products.INVENTORY
                            ? View.VISIBLE
                            : View.GONE
            );
            supplierView.setBlockedSwitched(showOnly);
            supplierView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent intent = new Intent(getActivity(),
                            ActSelect.class);
                    intent.putExtra(
                            "ARG.mask",
                            1);
                    startActivityForResult(intent, 140);
                }
            });
        }

        stockView = (ExpViewProductStock) rootView.findViewById(R.id.ev_stock);
        if (null != stockView) {
            stockView.setBlockedSwitched(showOnly);
            // The stock field is hidden when the "catalog=>fields=>stock" menu is not allowed. For
            // non-inventory products, sets show stock read-only and all others hide it.
            if (!UtilsStatic.isMenuAllowed("catalog=>fields=>stock")) {
                stockView.setVisibility(View.GONE);
            }
            if (!product.isInventory()) {
                if (product.isSet()) {
                    stockView.setBlockedSwitched(true);
                } else {
                    stockView.setVisibility(View.GONE);
                }
            }
            stockView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    Map oldStock = new HashMap(storeStockSnapshot);

                    product.setStock(stockView.getProduct().getStock());
                    // The store total is recomputed from the per-store map before the view is
                    // re-bound.
                    product.computeStockTotal();

                    stockView.setProduct(product);

                    // one stock change document per store whose quantity differs from the snapshot
                    ArrayList<CstObjDoc> docs = new ArrayList<>();
                    Iterator storeIterator = UtilsNetwork.getStores().values().iterator();
                    do {
                        if (!storeIterator.hasNext()) {
                            break;
                        }
                        CstObjStore store = (CstObjStore) storeIterator.next();
                        Double newValue = (Double)product.getStock().get(store.getId());
                        Double oldValue = (Double)storeStockSnapshot.get(store.getId());
                        double delta = 0.0;
                        boolean needDoc = false;
                        // Both present and different gives the difference; new only gives the new
                        // value when it is non-zero; absent from the new map gives no document.
                        // For example, snapshot {s1: 10} and new stock {s1: 7, s2: 3} produce
                        // documents of -3 for s1 and +3 for s2.
                        if (newValue != null && oldValue != null && newValue.doubleValue() != oldValue.doubleValue()) {
                            delta = newValue - oldValue;
                            needDoc = true;
                        } else if (newValue != null && oldValue == null) {
                            delta = newValue;
                            needDoc = delta != 0.0D;
                        }
                        if (needDoc) {
                            // Each document is a CHANGE document for one store. It holds a single
                            // line with the product, quantity equal to the delta and price 0, and
                            // its sum is set to the same delta.
                            CstObjDoc doc = new CstObjDoc(new TypeDoc(Enums.Docs.CHANGE));
                            doc.setStore(store);
                            CstObjProductToDoc productToDoc = new CstObjProductToDoc(product);
                            productToDoc.setQuantity(delta);
                            productToDoc.setPrice(0.0D);
                            doc.getProducts().add(productToDoc);
                            doc.setSum(delta);
                            docs.add(doc);
                        }
                    } while(true);
                    SaveDocsListJob docsListJob = new SaveDocsListJob(getActivity(), docs);
                    docsListJob.saveAll();
                    // The snapshot moves to the saved stock, so the next save only documents
                    // changes made after this one.
                    storeStockSnapshot = new HashMap(product.getStock());
                }

                @Override
                public void onSaveSucceeded() {
                    if (activeSaveView != null) {
                        activeSaveView.setExpanded(true);
                    }
                    activeSaveView = stockView;
                }

                @Override
                public void onSaveFailed() {
                    activeSaveView = null;
                }
            });
            stockView.setOnSoftKeyboardListener(this);
        }

        consistView = (ExtViewProductConsist) rootView.findViewById(R.id.ev_consist);

        propertyView = (ExtViewProductProperty) rootView.findViewById(R.id.ev_property);

        categoryView = (EdtViewProductCategory) rootView.findViewById(R.id.ev_category);
        if (null != categoryView) {
            categoryView.setBlockedSwitched(showOnly);
            categoryView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                }

                @Override
                public void onButtonReset() {
                    // The product's whole category collection is added as a single element of the
                    // list passed to the category screen. The result returns under 106.
                    Intent j = new Intent(getActivity(), ActCategory.class);
                    ArrayList ids = new ArrayList();
                    ids.add(product.getCategories());
                    j.putExtra("ARG.category", ids);
                    startActivityForResult(j, 106);
                }
            });
        }

        countryView = (EdtViewProductCountry) rootView.findViewById(R.id.ev_country);
        if (null != countryView) {
            countryView.setBlockedSwitched(showOnly);
            // Groups and sets have no country field. The country screen opens with "ARG.local"
            // true, and the pick returns under 147.
            countryView.setVisibility(
                    (product.getProductType().getType() != Enums.Products.GROUP &&
                            product.getProductType().getType() != Enums.Products.SET)
                            ? View.VISIBLE
                            : View.GONE
            );
            countryView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Intent j = new Intent(getActivity(), ActSelectCountry.class);
                    j.putExtra("ARG.local", true);
                    startActivityForResult(j, 147);
                }
            });
        }

        containView = (StaticViewProductContain) rootView.findViewById(R.id.ev_contain);
        if (null != containView) {
            // Kit contents are shown only for sets.
            containView.setVisibility(
                    product.isSet() ? View.VISIBLE : View.GONE
            );
            containView.setBlockedSwitched(showOnly);
            containView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);
                    if (id == R.id.btn_add) {
                        Intent i = new Intent(getActivity(), ActListFrame.class);
                        i.putExtra(
                                "ARG.config",
                                2
                        );
                        i.putExtra(
                                "ARG.product",
                                product
                        );
                        // The current kit entries are wrapped as PRODUCT_KIT selections keyed by
                        // entry id. They travel through the shared `LibCons.DATA_TRANSFER` bundle,
                        // not the intent. The edited set returns under 116.
                        HashMap<String, TypeSelect> hm = new HashMap<>();
                        for (Object tempValue : containView.getProduct().getContainers().values()) {
                            CstObjProductToKit ptk = (CstObjProductToKit) tempValue;
                            hm.put(
                                ptk.getId(),
                                new TypeSelect(Enums.Selects.PRODUCT_KIT, ptk)
                            );
                        }
                        LibCons.DATA_TRANSFER.bundle.putSerializable(
                                "ARG.contain",
                                hm
                        );
                        startActivityForResult(i, 116);
                    }
                }

                @Override
                public void onButtonReset() {
                    UtilsLog.logDebug(TAG, "onBtnClick()");
                }
            });
            containView.setOnProductClickListener(id -> showEditQtyDialog(id));
        }
        // Each slot starts tagged `false` (empty) and routes clicks to `onClick`. In read-only
        // mode the whole photo block is hidden.
        photoView1 = (ImageView) rootView.findViewById(R.id.iv_addPhoto1);
        if (null != photoView1) {
            if (showOnly) {
                rootView.findViewById(R.id.ev_photo).setVisibility(View.GONE);
            }
            photoView1.setTag(false);
            photoView1.setOnClickListener(this);
        }
        photoView2 = (ImageView) rootView.findViewById(R.id.iv_addPhoto2);
        if (null != photoView2) {

            photoView2.setTag(false);
            photoView2.setOnClickListener(this);
        }
        photoView3 = (ImageView) rootView.findViewById(R.id.iv_addPhoto3);
        if (null != photoView3) {

            photoView3.setTag(false);
            photoView3.setOnClickListener(this);
        }
        photoView4 = (ImageView) rootView.findViewById(R.id.iv_addPhoto4);
        if (null != photoView4) {

            photoView4.setTag(false);
            photoView4.setOnClickListener(this);
        }

        // Restored files are drawn first. The downloads then append server images and redraw when
        // they finish.
        refreshPhotoViews(0, false);
        downloadPhotos(0);
    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Results are dispatched by the request code used when the screen was started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v(TAG, (new StringBuilder()).append("onActivityResult requestCode>>").append(requestCode).toString());
        Log.v(TAG, (new StringBuilder()).append("onActivityResult resultCode>>").append(resultCode).toString());
        Log.v(TAG, (new StringBuilder()).append("onActivityResult intent>>").append(intent).toString());
        Bundle args;
        File deleteInd;
        switch (requestCode) {
            default:
                break;
            // Gallery result. The file already in the selected slot is deleted first. A single
            // pick fills that slot. Several picks fill consecutive slots from there, and each item
            // past the fourth slot only shows an error. For example, starting at slot index 1 with
            // three images fills indexes 1, 2 and 3, and a fourth image is refused.
            case 110:
                getActivity();
                deleteInd = null;
                if (resultCode == Activity.RESULT_OK && intent != null) {

                    try {
                        deleteInd = (File) photoFiles.get(selectedPhotoIndex);
                    } catch (IndexOutOfBoundsException iobe) {
                        /*Ignore*/
                    }
                    if (null != deleteInd && deleteInd.exists() && !deleteInd.delete()) {
                        UtilsLog.logWarn(TAG,
                            "Файл не удалился: " + deleteInd.getAbsolutePath());
                    }

                    Uri uri = intent.getData();
                    if (null != uri) {
                        savePhotoFromUri(uri);
                    }
                    ClipData clipData = intent.getClipData();
                    if (null != clipData) {
                        for (int i_uri = 0;
                             i_uri < clipData.getItemCount();
                             ++i_uri) {
                            if (selectedPhotoIndex < 4) {
                                uri = clipData.getItemAt(i_uri).getUri();
                                savePhotoFromUri(uri);
                                ++selectedPhotoIndex;
                            } else {
                                LibErrors.showError(R.string.er_product_max_pictures_count, getView());
                            }
                        }
                    }
                    selectedPhotoIndex = -1;
                }
            break;

            // Camera result. The old file in the slot is deleted, the captured `tempPhotoFile` is
            // re-encoded as JPEG into a new temp file, and that file replaces or extends the slot
            // like a gallery pick. A cancelled capture changes nothing.
            case 105:
                getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    deleteInd = null;
                    try {
                        deleteInd = (File) photoFiles.get(selectedPhotoIndex);
                    } catch (IndexOutOfBoundsException indexoutofboundsexception1) { }
                    if (null != deleteInd && deleteInd.exists() && !deleteInd.delete()) {
                        UtilsLog.logWarn(TAG, "Файл не удалился: " + deleteInd.getAbsolutePath());
                    }

                    try {
                        Bitmap selectedBitmap = UtilsStatic.loadDefaultBitmap(tempPhotoFile.getPath(), true);
                        deleteInd = File.createTempFile("TempPhoto", null, UtilsHttpHelper.getImageCacheDir());
                        UtilsStatic.saveBitmapAsJpeg(selectedBitmap, deleteInd);
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                    }
                    if (null != deleteInd && deleteInd.exists() && deleteInd.canWrite()) {

                        if (selectedPhotoIndex < photoFiles.size()) {
                            photoFiles.set(selectedPhotoIndex, deleteInd);
                        }
                        else {
                            photoFiles.add(deleteInd);
                        }
                        pendingArgs.putInt("ARG.number", selectedPhotoIndex);
                        pendingArgs.putBoolean("ARG.photo_is_update", true);
                        refreshPhotoViews(selectedPhotoIndex, true);
                    }
                    selectedPhotoIndex = -1;
                }
                break;

            // The returned map holds category id → flag. Current categories are merged with ids
            // flagged 1, then only ids that are keys of the returned map are kept. The `TreeSet`
            // sorts the ids and removes duplicates. For example, current {a, c} with {a: 0, b: 1}
            // merge to {a, b, c} and end as [a, b].
            case 106:
                if (resultCode == Activity.RESULT_OK) {

                    Map categoriesMap = (Map)intent.getSerializableExtra("ARG.category");
                    TreeSet alCategoryIds = new TreeSet(product.getCategories());
                    ArrayList finalCategories = new ArrayList();
                    Map.Entry category;
                    for (Iterator iterator1 = categoriesMap.entrySet().iterator(); iterator1.hasNext(); ) {
                        category = (Map.Entry)iterator1.next();
                        if (((Integer)category.getValue()).intValue() == 1) {
                            alCategoryIds.add((String) category.getKey());
                        }
                    }

                    String categoryId;
                    for (Iterator iterator2 = alCategoryIds.iterator(); iterator2.hasNext(); ) {
                        categoryId = (String)iterator2.next();
                        if (categoriesMap.containsKey(categoryId)) {
                            finalCategories.add(categoryId);
                        }
                    }
                    product.setCategories(finalCategories);

                    categoryView.setProduct(product);
                    new UpdateProductJob(getActivity(), product).execute();
                }

                break;

            case 116:
                if (resultCode != Activity.RESULT_OK)
                    break;
                HashMap productToKitHM = (HashMap)intent.getSerializableExtra("ARG.contain");
                if (null == productToKitHM) {
                    break;
                }

                // An empty kit for a set is refused with a warning. The view is re-bound to the
                // unchanged product and nothing is saved.
                if (product.getProductType().getType() == Enums.Products.SET &&
                        productToKitHM.isEmpty()) {
                    args = new Bundle();
                    args.putString("ARG.title", getString(R.string.title_dlg_warning));
                    args.putString("ARG.message", getString(R.string.er_kit_container_empty_not_save));
                    dispatchDialogAction(R.id.dlg_alert, args);
                    if (null != containView) {
                        containView.setProduct(product);
                    }
                    break;
                }

                // The previous kit is copied before clearing so the update job can compare old and
                // new contents. Only PRODUCT_KIT selections are copied into the product.
                HashMap hmOldContainers = new HashMap(product.getContainers());
                product.getContainers().clear();
                for (Iterator iterator = productToKitHM.values().iterator(); iterator.hasNext(); ) {
                    TypeSelect productToKitTS = (TypeSelect)iterator.next();
                    if (productToKitTS.getType() == Enums.Selects.PRODUCT_KIT) {
                        product.getContainers().put((
                                (CstObjProductToKit)productToKitTS.getValue()).getId(),
                                new CstObjProductToKit((CstObjProductToKit)productToKitTS.getValue())
                        );
                    }
                }
                if (null != containView) {
                    containView.setProduct(product);
                }
                // The update payload is the product name plus a "container" array of each kit
                // entry's JSON. A JSON error is printed and the job still runs with whatever was
                // built.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("name", product.getName());
                    JSONArray ja = new JSONArray();
                    for (Iterator iter = product.getContainers().values().iterator(); iter.hasNext(); ) {
                        CstObjProductToKit temPTK = (CstObjProductToKit)iter.next();
                        ja.put(temPTK.toJson());
                    }
                    jo.put("container", ja);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                UpdateProductJob job = new UpdateProductJob(getActivity(), product, hmOldContainers, jo);
                job.execute();
            break;

            case 147:
                if (resultCode != Activity.RESULT_OK
                        || intent == null)
                    break;

                // Only the country's "name" entry is stored on the product.
                HashMap selectedCountry = (HashMap<String, String>) intent.getSerializableExtra("ARG.data");

                String countryTitle = (String) selectedCountry.get("name");
                String countryValue = (String) selectedCountry.get("value");
                product.setCountry(countryTitle);

                countryView.setProduct(product);
                new UpdateProductJob(getActivity(), product).execute();
            break;

            case 140:
                if (resultCode != Activity.RESULT_OK
                        || intent == null)
                    break;
                // A missing selection is replaced by a new `CstObjCntr`, and that object's id is
                // then stored as the supplier.
                CstObjCntr selectedCntr = (CstObjCntr)intent.getSerializableExtra("ARG.select");
                if (null == selectedCntr) {
                    selectedCntr = new CstObjCntr();
                }
                product.setSupplier(selectedCntr.getId());
                if (null != supplierView) {
                    supplierView.setSupplier(selectedCntr);
                    supplierView.setProduct(product);
                }
                UpdateProductJob updateProductJob = new UpdateProductJob(getActivity(), product);
                updateProductJob.execute();
            break;

            case 144:
                if (resultCode != Activity.RESULT_OK)
                    break;
                // A missing group id is stored as an empty string.
                String idGroup = intent.getStringExtra("ARG.id_group");
                if (null == idGroup) {
                    idGroup = "";
                }
                product.setIdGroup(idGroup);
                if (null != groupView) {
                    groupView.setProduct(product);
                }
                new UpdateProductJob(getActivity(), product).execute();
            break;
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        UtilsLog.logCaller();
    }

    /**
     * Maps the four slot views to indexes 0 to 3; any other view gives -1. For a slot, the
     * listener is told the slot number under 136. A tag of `true` opens the view-or-edit sheet,
     * and `false` opens the add-only sheet. Without a listener, no sheet opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_addPhoto1:
                selectedPhotoIndex = 0;
                break;

            case R.id.iv_addPhoto2:
                selectedPhotoIndex = 1;
                break;

            case R.id.iv_addPhoto3:
                selectedPhotoIndex = 2;
                break;

            case R.id.iv_addPhoto4:
                selectedPhotoIndex = 3;
                break;

            default:
                selectedPhotoIndex = -1;
                break;
        }

        if (selectedPhotoIndex >= 0 && null != listener) {
            Bundle args = new Bundle();
            args.putInt("ARG.number", selectedPhotoIndex);
            listener.onFragmentResult(136, args);
            showBottomSheet((Boolean)v.getTag()
                    ? R.id.ll_bs_photo_product_view
                    : R.id.ll_bs_photo_product_add_only);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests an options menu. The map created below is not read by the code shown here.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        lookupMap = UtilsStatic.createLinkedMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View rootView = inflater.inflate(R.layout.frg_detail_product_detail, container, false);

        photoFiles = new ArrayList();

        // Saved state takes priority over the factory arguments. Both store the product under
        // "ARG.data", so the same reads work for either.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            product = new CstObjProduct(
                    (CstObjProduct)savedInstanceState.getSerializable("ARG.data")
            );
            showOnly = savedInstanceState.getBoolean("ARG.show_only", false);
            selectedPhotoIndex = savedInstanceState.getInt("ARG.number", -1);
            // Slot paths are read from "ARG.file_path0" to "ARG.file_path3". Empty ones are
            // skipped, so gaps close up and later files move to lower slots.
            for (int i = 0; i < 4; ++i) {
                String tempPath = savedInstanceState.getString("ARG.file_path" + i, "");
                if (!TextUtils.isEmpty(tempPath)) {
                    photoFiles.add(new File(tempPath));
                }
            }
            String fileTMPPath = savedInstanceState.getString("ARG.file_temp_path", "");
            if (!TextUtils.isEmpty(fileTMPPath)) {
                tempPhotoFile = new File(fileTMPPath);
            }
        }

        // The snapshot starts from the product's current stock, or from an empty map when there is
        // none, so the first stock save is compared against this.
        if (null != product.getStock()) {
            storeStockSnapshot = new HashMap(product.getStock());
        } else {
            storeStockSnapshot = new HashMap();
        }

        // Views are wired before `refreshViews` binds them, because binding skips views that are
        // still null. The server reload is skipped for sets.
        initViews(rootView);
        refreshViews();
        if (!product.isSet()) {
            loadProductFromServer();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences shPref = App.getPrefs();
        if (null != shPref) {
            // A barcode left in the "scan_bc" preference is copied into the name view and then
            // cleared, so it is applied only once.
            String tempStr = shPref.getString("scan_bc", "");
            if (!tempStr.isEmpty()) {
                if (null != nameView) {
                    nameView.setTvBC(tempStr);
                }
                shPref.edit()
                        .putString("scan_bc", "" )
                        .apply();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable("ARG.data", product);
        outState.putInt("ARG.number", selectedPhotoIndex);
        outState.putBoolean("ARG.show_only", showOnly);
        if (null != tempPhotoFile && tempPhotoFile.exists()) {
            outState.putString("ARG.file_temp_path", tempPhotoFile.getPath());
        }
        // `index` advances for every list entry, so each saved key matches the file's list
        // position even when an unreadable file is skipped.
        int index = 0;
        for (File file : (ArrayList<File>)photoFiles)
        {
            if (null != file && file.exists() && file.canRead()) {
                outState.putString("ARG.file_path" + index, file.getPath());
            }
            ++index;
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only `dlg_bs_marking_type` is supported; any other id throws a `RuntimeException`. The id is
     * added to the args and used as the fragment tag. The dialog is not shown again while one with
     * that tag exists, and its answer goes to `onCountryChosen`.
     */
    public void openMarkingTypeDialog(int dialog_id, Bundle args) {
        if (args == null)
            args = new Bundle();
        args.putInt("dialog_id", dialog_id);
        String dialog_tag = String.valueOf(dialog_id);

        switch (dialog_id) {
            default:
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dialog_id + ") не был обработан в switch.");

            case R.id.dlg_bs_marking_type:
                DialogFragment result =
                    BSInnerMarkingType.newInstance(
                        args,
                        (i, data) -> onCountryChosen(i, data)
                    );
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.findFragmentByTag(dialog_tag) == null) {
                    result.show(fm, dialog_tag);
                }
                break;
        }
    }
    /**
     * save kit container
     */
    public void saveKitContainer() {
        if (null != containView) {
            HashMap hmOldContainers = new HashMap(product.getContainers());
            containView.setProduct(product);
            product.getContainers().clear();
            for (Iterator<String> iter = containView.getHmData().keySet().iterator(); iter.hasNext(); ) {
                String tempKey = iter.next();
                product.getContainers().put(
                        tempKey, (CstObjProductToKit)containView.getHmData().get(tempKey));
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("name", product.getName());
                JSONArray ja = new JSONArray();
                for (Iterator iter = product.getContainers().values().iterator(); iter.hasNext(); ) {
                    CstObjProductToKit temPTK = (CstObjProductToKit)iter.next();
                    ja.put(temPTK.toJson());
                }
                jo.put("container", ja);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            UpdateProductJob job = new UpdateProductJob(getActivity(), product, hmOldContainers, jo);
            job.execute();
        }
    }

    public DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The chosen year, month and day are combined with the current time of day.
                // `monthOfYear` is zero-based, which matches what `Calendar.set` expects. The time
                // is converted to seconds before being stored as the expiration date and saved.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                c.set(
                        year,
                        monthOfYear,
                        dayOfMonth,
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        c.get(Calendar.SECOND)
                );
                expirationView.setDate(
                        UtilsConverter.millisToSeconds(c.getTimeInMillis()));
                product.setExpirationDate(expirationView.getDate());
                UpdateProductJob updateProductJob = new UpdateProductJob(getActivity(), product);
                updateProductJob.execute();
            }
        };
}
