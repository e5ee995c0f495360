/*
 * Shows one product's details as a photo carousel above a tab pager, with a detail tab and, for
 * non-cashier users when history is enabled, a statistics tab. onCreateView reads the product and
 * flags from saved state or arguments, then builds a placeholder carousel page, the toolbar and
 * the tabs. Photos are filled by a chain in loadPhoto that tries a .tmp path from filePaths, then
 * a disk cache file, then a download, storing each hit in photoFiles and rebuilding the carousel.
 * The actions menu opens a bottom sheet for clone and delete. Every activity result is forwarded
 * to the detail tab, and the host calls restoreState with a bundle to replace paths and update or
 * delete photos.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActFullPhoto;
import com.mellelor.activity.ActProduct;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.adapters.AdapterImageCarousel;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstview.WrapViewPager;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.UpdateProductJob;
import com.mellelor.lib.LibMD5;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FrgDetailProduct extends FrgDialogListener implements IntrSoftKeyboardListener {
    public static final String logTag = "FrgDetailProduct";
    private FrameLayout pagerFrame;
    private WrapViewPager carouselPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    private CstObjProduct product;
    private ArrayList downloadedNames;//Имена загруженных изображений
    private ArrayList filePaths;//Временные файлы изображений (.tmp)
    private ArrayList photoFiles;//Файлы изображений, показываемые в карусели
      /**
       * When true, onCreateOptionsMenu and onCreateView add no actions menu, and setupPagerAdapter
       * builds the detail tab read-only.
       */
      private boolean showOnly = false;
    private boolean showHistory = true;

    /**
     * Returns the filePaths entry at this index only when it is non-null, exists and its path
     * contains ".tmp" anywhere. An index outside the list is logged and yields null, as does any
     * other path.
     */
    private File getCachedFile(int indexPhoto)   {
        try {
            File result = (File)filePaths.get(indexPhoto);
            if (result!=null && result.exists()) {
                String path = result.getPath();
                if (path.contains(".tmp")) {
                    return result;
                }
            }
        } catch (IndexOutOfBoundsException e){
            UtilsLog.logError(logTag,e.getMessage());
            return null;
        }
        return null;
    }
    /**
     * The name is the MD5 of the picture id, then "_" and the screen size, so a 1080x1920 screen
     * looks for "<md5>_1080x1920.jpg" in the image cache dir. The same picture is cached once per
     * screen size. Returns null when there is no product or the file is absent.
     */
    private File getPhotoCacheFile(int indexPhoto) {
        if (product==null) return null;
        String photoId = product.getPic(indexPhoto);
        String fileName = LibMD5.md5(photoId)+"_"+App.getDisplayMetrics().widthPixels+"x"+App.getDisplayMetrics().heightPixels+".jpg";
        File photoFile = new File(UtilsHttpHelper.getImageCacheDir(), fileName);
        if (photoFile.exists()) {
            return photoFile;
        } else {
            return null;
        }
    }
    private void refreshCarousel() {
        if ((getActivity()==null)) return;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        populateCarousel(inflater);
    }
    /**
     * When photoFiles is empty, starts the load chain at index 0 if there are temp paths or the
     * product has pictures. Hits found on disk fill photoFiles before the loop below. Downloads
     * report through their callback, which calls refreshCarousel again.
     */
    private void populateCarousel(LayoutInflater inflater) {
        ArrayList<View> pages = new ArrayList<>();
        if (photoFiles.isEmpty()) {
            if (filePaths.isEmpty()) {
                if (product!=null) {
                    if (!product.getPics().isEmpty()) {
                        loadPhoto(0,true);
                    }
                }
            } else {
                loadPhoto(0,true);
            }
        }

        int index = 0;
        // Page position equals the photoFiles index, and createPhotoPage uses it for the tag and
        // for the full-photo screen.
        for (File file : (ArrayList<File>)photoFiles) {
            View imageLayout = createPhotoPage(index, file, inflater);
            pages.add(imageLayout);
            index++;
        }
        // --- загрузка фона для пустой страницы в зависимости от типа товара
        if (pages.isEmpty()) {
            int drawableID = R.drawable.ic_goods_inventory_back;
            // Needs a non-null product. Set products and services get their own backgrounds, and
            // every other kind keeps the inventory one.
            switch (product.getProductType().getKind()) {
                case SET:
                    drawableID = R.drawable.ic_goods_set_back;
                    break;
                case SERVICE:
                    drawableID = R.drawable.ic_goods_service_back;
                    break;
        };
            View imageLayout = inflater.inflate(R.layout.layout_photo_pager, pagerFrame, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            imageView.setImageResource(drawableID);
            pages.add(imageLayout);
        }

        // A new adapter is built on each refresh from the pages collected above.
        if (carouselPager !=null) {
            carouselPager.setAdapter(new AdapterImageCarousel(pages));
        }
    }

    /**
     * Two-pane mode is detected by the list fragment container frg_list being present in the
     * activity. Without an activity this returns false.
     */
    private boolean isSingleScreen() {
        Activity activity = getActivity();
        if (activity!= null) {
            View v = activity.findViewById(R.id.frg_list);// наличие фрагмента слева по экрану
            return (v == null);
        } else {
            return false;
        }
    }
    /**
     * Request code 110 is the one onActivityResult handles to swap in a refreshed cache file.
     */
    private void openFullPhoto(int index, File filePath, View v) {
        Intent showFullPhotoIntent = new Intent(getActivity(), ActFullPhoto.class);
        showFullPhotoIntent.putExtra("ARG.name", product.getName());
        showFullPhotoIntent.putExtra("ARG.data", product.getPic(index));
        showFullPhotoIntent.putExtra("ARG.number", index);
        showFullPhotoIntent.putExtra("ARG.file_path",filePath.getPath());
        ActivityCompat.startActivityForResult(getActivity(), showFullPhotoIntent, 110,null);

    }
    /**
     * Marks the copy held here as deleted, saves it through UpdateProductJob, then reports result
     * code 126 with the product id to the listener inherited from FrgDialogListener.
     */
    private void deleteProduct(DialogInterface dlg, int which) {
        product.setDeleted(true);
        new UpdateProductJob(App.getAppContext(), product).execute();

        if (listener!=null){
            Bundle bundle = new Bundle();
            bundle.putString("_id", product.getId());
            listener.onFragmentResult(126,bundle);
        }
    }
    /**
     * Assigned only when the display-learn sheet is built, and read in onSheetItemClick for the
     * sw_disable and ll_disable ids.
     */
    SwitchCompat disableSwitch;
    /**
     * A null view gives id 0, which matches no case and only dismisses the dialog. Cases that end
     * in break also reach dismiss.
     */
    private void onSheetItemClick(final BottomSheetDialog dialog, View view) {
        int id = 0;
        if (view!=null) id = view.getId();
        boolean state;
        switch (id) {
            case R.id.ll_bsClone: {
                // Without the "catalog=>create" permission, a snackbar is shown and the sheet is
                // dismissed.
                if (!UtilsStatic.isMenuAllowed("catalog=>create")) {
                    Snackbar.make(pagerFrame,R.string.lbl_access_deny,
                            Snackbar.LENGTH_LONG).show();
                    break;
                }
                Intent intent = new Intent(getActivity(),ActProduct.class);
                // The clone copies the product, then clears its id, components and stock before
                // opening ActProduct with request code 108.
                CstObjProduct tmp = new CstObjProduct(product);
                tmp.setId("");
                tmp.setComponents(new HashMap<>());
                tmp.setStock(new HashMap<>());

                intent.putExtra("ARG.data",tmp);
                intent.putExtra("ARG.id_group",tmp.getIdGroup());
                intent.putExtra("ARG.type",tmp.getProductType());
                ActivityCompat.startActivityForResult(getActivity(),intent,108,null);
                break;
            } case R.id.ll_bsDelete: {
                if (!UtilsStatic.isMenuAllowed("catalog=>delete")) {
                    Snackbar.make(pagerFrame,R.string.lbl_access_deny,
                            Snackbar.LENGTH_LONG).show();
                    break;
                }
                // Deletion runs only from the positive button of this confirmation dialog. Cancel
                // does nothing.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.title_dlg_warning);
                alert.setMessage(R.string.msg_del_accept);
                alert.setPositiveButton(android.R.string.yes, (dlg, which) -> deleteProduct(dlg,which));
                alert.setNegativeButton(android.R.string.cancel,null);
                alert.create().show();
                break;
            } case R.id.sw_disable: {
                disableSwitch.setChecked(!disableSwitch.isChecked());
            } case R.id.ll_disable: {
                // Reads the checked value, flips the switch, and stores the value read before the
                // flip under "screen_learning_list_product". The return skips dismiss, so the
                // sheet stays open.
                state = disableSwitch.isChecked();
                disableSwitch.setChecked(!state);
                App.getPreferences().edit().putBoolean("screen_learning_list_product",state).apply();
                return;
            }

        }
        dialog.dismiss();

    }

    /**
     * Only on tablets, the sheet window wraps its width and fills the height. The dialog argument
     * d is not used.
     */
    private static void applySheetLayout(BottomSheetDialog dialog, DialogInterface d) {
        if (App.isTablet()){
            Window win = dialog.getWindow();
            if (win!=null) {
                win.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Only the product is stored, so onCreateView applies the defaults: showOnly false and
     * showHistory true.
     */
    public static FrgDetailProduct newInstance(CstObjProduct product) {
        FrgDetailProduct fragDetail = new FrgDetailProduct();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG.data",product);
        fragDetail.setArguments(bundle);
        return fragDetail;
    }
    public static FrgDetailProduct newInstanceWithOptions(CstObjProduct product, boolean showOnly, boolean showHistory) {
        FrgDetailProduct fragDetail = new FrgDetailProduct();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG.data",product);
        bundle.putSerializable("ARG.show_only", showOnly);
        bundle.putSerializable("ARG.show_history", showHistory);
        fragDetail.setArguments(bundle);
        return fragDetail;
    }

    private ViewPager viewPager;

    /**
     * Tags the image with the downloadedNames entry at the same index when one exists. Otherwise
     * the image is left untagged.
     */
    private View createPhotoPage(final int indexPage, final File filePath, LayoutInflater inflater)  {
        View imageLayout = inflater.inflate(R.layout.layout_photo_pager, pagerFrame, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        Uri uri = Uri.fromFile(filePath);
        imageView.setImageURI(uri);

        try {
            imageView.setTag(downloadedNames.get(indexPage));
        } catch (IndexOutOfBoundsException ignored){}

        imageView.setOnClickListener(v -> openFullPhoto(indexPage, filePath, v));

        return imageLayout;
    }


    /**
     * The detail tab is always added first at index 0, which onActivityResult and refreshDetailTab
     * rely on. It is read-only when showOnly is set or "catalog=>edit" is not allowed. The history
     * tab follows only for non-cashiers with showHistory. Without a product, no adapter is set.
     */
    private void setupPagerAdapter(ViewPager viewPager) {
        AdapterDinamicViewPager adapter
                = new AdapterDinamicViewPager(getActivity().getSupportFragmentManager());
        if (product!=null) {
            adapter.addFragment(FrgDetailProductDetail.newInstance(product,showOnly
                    || !UtilsStatic.isMenuAllowed("catalog=>edit")),
                    App.getAppResources().getString(R.string.title_tab_detail));

            if ((!UtilsStatic.isCashier()) && (showHistory)) {
                adapter.addFragment(FrgDetailProductStatistic.newInstance(product),
                        App.getAppResources().getString(R.string.title_tab_history));
            }

            viewPager.setAdapter(adapter);
        }
    }
    /**
     * The mode picks the sheet layout. Any other mode leaves sheetView null, and nothing is shown.
     */
    private void showBottomSheet(int mode) {
        Activity activity = getActivity();
        if (activity==null) return;
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View.OnClickListener clickListener = view -> onSheetItemClick(dialog,view);
        View sheetView = null;
        LayoutInflater inflater = activity.getLayoutInflater();

        switch (mode) {
            case R.id.ll_bs_detail_product:
                sheetView = inflater.inflate(R.layout.bottom_sheet_detail_product, null,false);
                sheetView.findViewById(R.id.ll_bsClone).setOnClickListener(clickListener);
                sheetView.findViewById(R.id.ll_bsDelete).setOnClickListener(clickListener);

                break;
            case R.id.ll_bs_display_learn:
                sheetView = inflater.inflate(R.layout.bottom_sheet_display_learn, null,false);
                View disableLayout = sheetView.findViewById(R.id.ll_disable);
                disableLayout.setOnClickListener(clickListener);
                disableSwitch = sheetView.findViewById(R.id.sw_disable);
                disableSwitch.setChecked(false);
                disableSwitch.setOnClickListener(clickListener);
                break;
        }

        if (sheetView!=null) {
            dialog.setContentView(sheetView);
            ((BottomSheetBehavior) BottomSheetBehavior.from((View) sheetView.getParent())).setHideable(true);   // Hide
            ((BottomSheetBehavior) BottomSheetBehavior.from((View) sheetView.getParent())).setPeekHeight(App.getDisplayMetrics().heightPixels);// Peek Height
            dialog.setOnShowListener(d -> applySheetLayout(dialog, d));
            // Clears the sheet container's background so only the inflated layout's own background
            // is drawn.
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).
                    setBackgroundResource(android.R.color.transparent);

            dialog.show();
        }
    }
    /**
     * Reloads the photo at "ARG.number" with the disk cache skipped, so only a .tmp path or a
     * download can supply it.
     */
    private void loadPhotoFromBundle(Bundle args) {
        int index = args.getInt("ARG.number");
        loadPhoto(index,false);
    }
    /**
     * Replaces the entry at index when it exists, otherwise appends. For example, with one photo
     * and index 3, the file lands at position 1.
     */
    private void putPhoto(int index, File file) {
        if (index < photoFiles.size()) {
            photoFiles.set(index, file);
        } else {
            photoFiles.add(file);
        }
    }
    /**
     * Each hit recurses to index+1, so one call walks the pictures in order. The sources are tried
     * in this order: a .tmp path, then the disk cache (only when useCache is set), then a
     * download. The chain stops at the first index with no local hit that is 4 or more, or that
     * has an empty picture id.
     */
    private void loadPhoto(final int index, boolean useCache)  {
        File cachedFile = getCachedFile(index);
        if (cachedFile!=null && cachedFile.exists()) {
            putPhoto(index, cachedFile);
            loadPhoto(index+1, true);
            return;
        }
        if (useCache) {
            File cacheFile = getPhotoCacheFile(index);
            if (cacheFile != null && cacheFile.exists()) {
                putPhoto(index, cacheFile);
                loadPhoto(index + 1, true);
                return;
            }
        }
        // Downloads happen only for indices 0 to 3, requested at 640x480. An error skips to the
        // next index. A success stores the file, rebuilds the carousel, then continues the chain.
        if (index<4) {
            if (TextUtils.isEmpty(product.getPic(index))) return;
            UtilsHttpHelper.getImage(product.getPic(index), 640, 480, new UtilsHttpHelper.ResponseImage() {
                @Override
                public void onError(String message) {
                    UtilsLog.logError(logTag,message);
                    loadPhoto(index + 1, true);
                }
                @Override
                public void onSuccess(File imageFile) {
                    putPhoto(index, imageFile);
                    refreshCarousel();
                    loadPhoto(index + 1, true);
                }
            });
        }
    }
    @Override
    public void onKeyboardShown() {

    }

    /**
     * Needs an attached activity, and acts only when a view in it has focus.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Creates the WrapViewPager in code inside fl_pager with one placeholder page chosen by
     * product kind. populateCarousel later replaces this adapter with real photo pages. The
     * product must already be set.
     */
    protected void initPagerFrame(View v, LayoutInflater inflater) {
        pagerFrame = (FrameLayout)v.findViewById(R.id.fl_pager);
        ArrayList<View> pages = new ArrayList<>();

        int drawableID = R.drawable.ic_goods_inventory_back;
        View imageLayout = inflater.inflate(R.layout.layout_photo_pager, pagerFrame, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        switch (product.getProductType().getKind()) {
            case SET:
                drawableID = R.drawable.ic_goods_set_back;
                break;
            case SERVICE:
                drawableID = R.drawable.ic_goods_service_back;
                break;
        };
        imageView.setImageResource(drawableID);
        pages.add(imageLayout);

        carouselPager = new WrapViewPager(getActivity());
        carouselPager.setAdapter(new AdapterImageCarousel(pages));
        pagerFrame.addView(carouselPager);
    }

    @Override
    public void onKeyboardHidden() {
        hideSoftKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the full-photo result, finds the returned path in photoFiles. If a cache file exists
        // for that index, it deletes the shown file when that is a different file, then swaps the
        // cache file in and rebuilds the carousel.
        if (requestCode==110) {
            if (resultCode==Activity.RESULT_OK) {
                if (data == null) return;
                Bundle args = data.getExtras();
                if (args!=null) {
                    String filePath = args.getString("ARG.file_path");
                    File tmp = new File(filePath);
                    int number = photoFiles.indexOf(tmp);
                    File cacheFile = getPhotoCacheFile(number);
                    if (cacheFile!=null && cacheFile.exists()) {
                        File photo = (File)photoFiles.get(number);
                        if (!cacheFile.getAbsolutePath().equals(photo.getAbsolutePath())){
                            if (photo.exists()) photo.delete();
                        }
                        photoFiles.set(number, cacheFile);
                        refreshCarousel();
                    }
                }
            }
        }
        // Every result, not only 110, is passed on to the detail tab at adapter index 0.
        if (viewPager.getAdapter().getCount()>0) {
            FrgDetailProductDetail tmp = (FrgDetailProductDetail) ((AdapterDinamicViewPager) viewPager.getAdapter()).getItem(0);
            tmp.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The photo lists start empty on each creation. onSaveInstanceState does not save them, so
        // the load chain rebuilds them.
        downloadedNames = new ArrayList<>();
        filePaths = new ArrayList<>();
        photoFiles = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is added here only in single-screen mode. In two-pane mode, onCreateView
        // inflates it into the toolbar instead.
        if (!showOnly) {
            if (isSingleScreen()) {
                inflater.inflate(R.menu.frg_detail_product, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.v(logTag, "onCreateView()>>");
        View view;
        // Saved state wins over arguments. The product is copied, so edits here do not touch the
        // passed object.
        Bundle args = savedInstanceState;
        if (args==null) args = getArguments();
        if (args!=null) {
            product = new CstObjProduct((CstObjProduct)args.getSerializable("ARG.data"));
            showOnly = args.getBoolean("ARG.show_only", false);
            showHistory = args.getBoolean("ARG.show_history", true);
        }

        // Uses the same rule as setupPagerAdapter for the history tab, picking the layout with
        // tabs only when that tab will exist.
        if ((!UtilsStatic.isCashier()) && (showHistory)) {
            view = inflater.inflate(R.layout.frg_detail_product_new, container, false);
         } else {
            view = inflater.inflate(R.layout.frg_detail_product_withouttabs, container, false);
        }
        initPagerFrame(view,inflater);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar_detail);
        if (toolbar != null) {
            toolbar.setTitle(product.getName());
            // In single-screen mode, the toolbar becomes the action bar with an up button.
            // Otherwise it keeps its own menu, routed to onOptionsItemSelected.
            if (isSingleScreen()) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                if (!showOnly) {
                    toolbar.inflateMenu(R.menu.frg_detail_product);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return onOptionsItemSelected(item);
                        }
                    });
                }
            }

        }

        viewPager = (ViewPager) view.findViewById(R.id.pager);

        setupPagerAdapter(viewPager);

            // The tabless layout may have no tabs view, so it is checked for null.
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        return view;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = 0;
        if (item!=null) id = item.getItemId();
        switch (id) {
            // The actions item opens the clone and delete sheet.
            case R.id.ac_actions: {
                showBottomSheet(R.id.ll_bs_detail_product);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        UtilsLog.logVerbose(logTag, "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same three keys that onCreateView reads back.
        outState.putSerializable("ARG.data",product);
        outState.putSerializable("ARG.show_only", showOnly);
        outState.putSerializable("ARG.show_history", showHistory);

    }
    /**
     * Replaces filePaths and downloadedNames from the string lists "ARG.file_path" and
     * "ARG.list_downloaded". Only the first of the keys "ARG.photo_is_update" and
     * "ARG.photo_delete" that is present is acted on, and each ends the method with a refresh.
     * Otherwise "ARG.photo_update_all" empties photoFiles, so refreshCarousel restarts the load
     * chain.
     */
    public void restoreState(Bundle args) {
        filePaths.clear();
        downloadedNames.clear();
        if (args.containsKey("ARG.file_path")) {
            ArrayList<String> paths = args.getStringArrayList("ARG.file_path");
            for (String path : paths) {
                File temp = new File(path);
                filePaths.add(temp);
            }
        }
        if (args.containsKey("ARG.list_downloaded")) {
            ArrayList<String> paths = args.getStringArrayList("ARG.list_downloaded");
            for (String path : paths) {
                downloadedNames.add(path);
            }
        }
        if (args.containsKey("ARG.photo_is_update")) {
            loadPhotoFromBundle(args);
            refreshCarousel();
            return;
        }
        if (args.containsKey("ARG.photo_delete")) {
            // A failure here, such as an index out of range, is logged, and execution falls
            // through to the later steps and a refresh.
            try {
                File photoCacheFile;
                File photoFile;
                photoFile = (File) photoFiles.get(args.getInt("ARG.number"));
                photoCacheFile= getPhotoCacheFile(args.getInt("ARG.number"));
                if (photoFile!=null && photoFile.exists()) {
                    photoFile.delete();
                }
                if (photoCacheFile!=null && photoCacheFile.exists()) {
                    photoCacheFile.delete();
                }
                // getInt returns an int, so this removes by position, and later photos shift down
                // one index.
                photoFiles.remove(args.getInt("ARG.number"));
                refreshCarousel();
                return;
            } catch (Exception e) {
                UtilsLog.logError(logTag,e.getMessage());
            }
        }
        if (args.containsKey("ARG.photo_update_all")) {
            photoFiles.clear();
        }
        refreshCarousel();
    }
    /**
     * Asks the detail tab at index 0 to save its kit container. Needs onCreateView to have set
     * viewPager and its adapter.
     */
    public void refreshDetailTab() {
        if (viewPager.getAdapter().getCount()>0) {
            FrgDetailProductDetail tmp = (FrgDetailProductDetail) ((AdapterDinamicViewPager) viewPager.getAdapter()).getItem(0);
            tmp.saveKitContainer();
        }
    }
}
