/*
 * Hosts one detail screen chosen by an intent extra, remembers the object it shows, and deletes
 * that object when a delete dialog is confirmed. onCreate makes the root view cancel and close the
 * screen, then on first creation openFrame reads KEY_FRAME and "ARG.data" to build the fragment
 * and fill selection. Fragments ask for dialogs through onFragmentResult, which passes the id to
 * onDialogAction. The dialogs answer through onDialogResult, which uses selection's type to mark
 * an order or document deleted, save it, and return it to the caller with result code 117.
 * openFrame must therefore set selection before any delete confirmation arrives.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.dialogs.CSDialogDocDeleteConfirm;
import com.mellelor.fragment.FrgDetailClient;
import com.mellelor.fragment.FrgDetailDoc;
import com.mellelor.fragment.FrgDetailOrder;
import com.mellelor.fragment.FrgDetailRegister;
import com.mellelor.fragment.FrgDetailShift;
import com.mellelor.fragment.FrgListValueStore;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsLog;

import java.util.HashSet;

public class ActFrame extends ActBase {
    public static final String TAG = ActFrame.class.getSimpleName();

    /**
     * Запрошенный фрейм.
     */
    public static final String KEY_FRAME = "com.mellelor.activity.ActFrame.KEY_FRAME";

    /**
     * Значение запрошеного поля не установлено.
     */
    private static final String FRAME_NONE           = "com.mellelor.activity.ActFrame.FRAME_NONE";
    /**
     * Значение запрошеного поля - клиент
     */
    private static final String FRAME_CLIENT         = "com.mellelor.activity.ActFrame.FRAME_CLIENT";
    /**
     * Значение запрошенного поля - смена
     */
    private static final String FRAME_SHIFT          = "com.mellelor.activity.ActFrame.FRAME_SHIFT";
    /**
     * Значение запрошеного поля - kacca
     */
    private static final String FRAME_REGISTER       = "com.mellelor.activity.ActFrame.FRAME_REGISTER";
    /**
     * Значение запрошеного поля - заказ
     */
    private static final String FRAME_ORDER          = "com.mellelor.activity.ActFrame.FRAME_ORDER";
    /**
     * Значение запрошеного поля - Документ
     */
    private static final String FRAME_DOCUMENT       = "com.mellelor.activity.ActFrame.FRAME_DOCUMENT";
    /**
     * Значение запрошеного поля - список значений характеристик.
     */
    private static final String FRAME_VALUE_STORE    = "com.mellelor.activity.ActFrame.FRAME_VALUE_STORE";

    /**
     * Holds the type and object of the opened frame. onDialogResult uses its type to choose the
     * delete path and its value as the object to delete. It stays null when KEY_FRAME is missing
     * or unmatched. restoreSelection fills it from the extras, through openFrame on first creation
     * and alone after recreation.
     */
    private TypeSelect selection;

    /**
     * Назначает View для закрытия слушатель клика, завершающий актвити.
     * @param view искомое View.
     */
    private void bindCloseListener(final View view) {
        // A layout without R.id.ll_root gets no listener, and nothing else fails.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_CANCELED tells the caller that nothing changed; only the delete paths
                    // in onDialogResult set code 117.
                    ActFrame.this.setResult(Activity.RESULT_CANCELED);
                    ActFrame.this.finish();
                }
            });
        }
    }

    /**
     * Открывает запрошеный фрейм.
     * @param arguments аргументы.
     */
    private void openFrame(Bundle arguments) {
        // Without extras there is nothing to show, so the activity closes as cancelled instead of
        // staying empty.
        if (arguments == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        restoreSelection(arguments);
        // A missing key falls back to FRAME_NONE, which matches no case, so no fragment is added
        // and selection stays null.
        String frame = arguments.getString(KEY_FRAME, FRAME_NONE);
        switch (frame) {
            case FRAME_ORDER:
                // Both selection and the fragment factory read "ARG.data", so they describe the
                // same order. The cast throws ClassCastException if the extra holds another type.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, FrgDetailOrder.newInstance((CstObjOrder) arguments.getSerializable("ARG.data")))
                        .commit();
                break;
            case FRAME_REGISTER:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, FrgDetailRegister.newInstanceForRegister((CstObjRegister)arguments.getSerializable("ARG.data")))
                        .commit();
                break;
            case FRAME_SHIFT:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, FrgDetailShift.newInstanceWithShift((CstObjShift) arguments.getSerializable("ARG.data")))
                        .commit();
                break;
            case FRAME_DOCUMENT:
                CstObjDoc      doc;
                // When "ARG.contain" is true, the document is taken from the shared
                // LibCons.DATA_TRANSFER bundle under that same key instead of from the intent, so
                // that bundle must be filled before this activity starts.
                if (arguments.getBoolean("ARG.contain", false)){
                    doc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                } else {
                    doc  = (CstObjDoc) arguments.getSerializable("ARG.data");
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.content, FrgDetailDoc.newInstance(doc)).commit();
                break;
            case FRAME_VALUE_STORE:
                // Logs the size of the set before the set is passed, together with the
                // "info_subgroup" flag, to FrgListValueStore.
                UtilsLog.logInfo(TAG, String.valueOf(((HashSet)arguments.getSerializable("ARG.data")).size()));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, FrgListValueStore.newInstance(
                                (HashSet) arguments.getSerializable("ARG.data"),
                                arguments.getBoolean("info_subgroup")))
                        .commit();
                break;
            case FRAME_CLIENT:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, FrgDetailClient.newInstance((CstObjClient) arguments.getSerializable("ARG.data")))
                        .commit();
                break;
        }
    }

    /**
     * Sets selection from the extras that openFrame reads, without adding a fragment: openFrame
     * calls it first, and onCreate calls it alone after a recreation.
     * @param arguments аргументы.
     */
    private void restoreSelection(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        switch (arguments.getString(KEY_FRAME, FRAME_NONE)) {
            case FRAME_ORDER:
                selection = new TypeSelect(Enums.Selects.ORDER, arguments.getSerializable("ARG.data"));
                break;
            case FRAME_REGISTER:
                selection = new TypeSelect(Enums.Selects.REGISTER, arguments.getSerializable("ARG.data"));
                break;
            case FRAME_SHIFT:
                selection = new TypeSelect(Enums.Selects.SHIFT, arguments.getSerializable("ARG.data"));
                break;
            case FRAME_DOCUMENT:
                if (arguments.getBoolean("ARG.contain", false)) {
                    selection = new TypeSelect(Enums.Selects.DOC, LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain"));
                } else {
                    selection = new TypeSelect(Enums.Selects.DOC, arguments.getSerializable("ARG.data"));
                }
                break;
            case FRAME_VALUE_STORE:
                // This frame has no single object, so selection gets an empty CstObjProduct.
                // PRODUCT has no branch in onDialogResult, so a confirmed delete here changes
                // nothing.
                selection = new TypeSelect(Enums.Selects.PRODUCT, new CstObjProduct());
                break;
            case FRAME_CLIENT:
                selection = new TypeSelect(Enums.Selects.CLIENT, arguments.getSerializable("ARG.data"));
                break;
        }
    }

    /**
     * Слушатель действий фрагмента
     * @param action действие
     */
    @Override
    public void onFragmentAction(int action){
        // Fragment actions are only logged, and none of them changes this activity.
        UtilsLog.logCaller();
    }

    /**
     * Слушатель результата из фраметов
     * @param requestCode код запроса
     * @param arguments аргументы
     */
    @Override
    public void onFragmentResult(int requestCode, Bundle arguments) {
        UtilsLog.logCaller();
        switch (requestCode) {
            // Запрос на открытие диалога
            case 108:
                // A missing or zero "ARG.id" opens nothing. Any other id goes to onDialogAction,
                // which throws for ids it does not handle.
                int dialogId = arguments.getInt("ARG.id", 0);
                if (dialogId != 0) {
                    onDialogAction(dialogId, arguments);
                }
                break;
            // Запрос на закрытие
            case 126:
                // Closes without calling setResult, so the caller gets whatever result was set
                // last, which is RESULT_CANCELED by default.
                finish();
                break;
        }
    }

    /**
     * Слушатель результата диалогов
     * @param dialogId ид диалога
     * @param resultCode код результата
     * @param arguments аргументы
     */
    @Override
    public void onDialogResult(
            @IdRes int dialogId,
            int resultCode,
            Bundle arguments) {
        // A null bundle is replaced so that the DOC branch can read its keys without null checks.
        if (arguments == null) {
            arguments = new Bundle();
        }
        switch (dialogId) {
            case R.id.dlg_del_alert:
            case R.id.dlg_del_doc:
                // Only the positive button deletes; a negative or dismissed result falls out of
                // both switches with no effect.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    switch (selection.getType()) {
                        case ORDER:
                            CstObjOrder order = ((CstObjOrder) selection.getValue());
                            // The order is not removed. It is flagged deleted, saved through
                            // SaveOrderJob, then sent back under "ARG.data" with result 117.
                            order.setDeleted(true);
                            SaveOrderJob saveOrderJob = new SaveOrderJob(this,order);
                            saveOrderJob.save();
                            Intent intentOrderDel = new Intent();
                            intentOrderDel.putExtra("ARG.data", order);
                            setResult(117, intentOrderDel);
                            finish();
                            break;
                        case DOC:
                            // The document dialog can return "ARG.check_flag"; when it is true,
                            // each order in the document is also flagged deleted and saved before
                            // the document itself.
                            boolean flag = arguments.getBoolean("ARG.check_flag", false);
                            UtilsLog.logInfo(TAG, "flag is " + flag);
                            CstObjDoc doc = null;
                            // A dialog may send back its own copy of the document. A failed read
                            // or cast is swallowed, and the copy in selection is used instead.
                            try {
                                doc = (CstObjDoc) arguments.getSerializable("ARG.data");
                            }catch (Exception e) {}
                            if (doc == null) {
                                doc = (CstObjDoc) selection.getValue();
                            }
                            if (flag) {
                                for (CstObjOrder orderInDoc : doc.getOrders()) {
                                    orderInDoc.setDeleted(true);
                                    SaveOrderJob saveOrderJobInDoc = new SaveOrderJob(this, orderInDoc);
                                    saveOrderJobInDoc.save();
                                }
                            }

                            // The document is saved after its orders, so when the flag is set
                            // every order is already marked before the document save runs.
                            doc.setDeleted(true);
                            SaveDocJob saveDocJob = new SaveDocJob(this, doc);
                            saveDocJob.save();
                            Intent intentDocDel = new Intent();
                            intentDocDel.putExtra("ARG.data", doc);
                            setResult(117, intentDocDel);
                            finish();
                            break;
                    }
                }
        }
    }

    /**
     * Слушатель запроса диагов
     * @param dialogId ид диалога
     * @param arguments аргументы
     */
    @Override
    public void onDialogAction(@IdRes int dialogId, Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        // The dialog receives its own id under "dialog_id", and the same id as a string becomes
        // its fragment tag.
        arguments.putInt("dialog_id", dialogId);
        String tag = String.valueOf(dialogId);
        DialogFragment dialog = null;
        switch (dialogId) {
            case R.id.dlg_alert:
                dialog = CSAlertDialog.newInstance(arguments);
                break;
            case R.id.dlg_del_alert:
                dialog = CSQuestionDialog.newDoubleButtonInstance(arguments);
                break;
            case R.id.dlg_del_doc:
                dialog = CSDialogDocDeleteConfirm.newDocDeleteInstance(arguments);
                break;
            default:
                // Ids outside the three cases stop the app with a RuntimeException instead of
                // being ignored.
                throw new RuntimeException("Был вызван метод openDialog, но id диалога (" + dialogId + ") не был обработан в switch.");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag lookup prevents a second dialog with the same id while one is already attached.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            dialog.show(fragmentManager, tag);
        }
    }

    /**
     * Type selections have no effect on this screen.
     */
    @Override
    public void onTypeSelected(int requestCode, TypeSelect data) {

    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.act_frame);
        bindCloseListener(findViewById(R.id.ll_root));

        // Если необходимо, открывает запрошеный фрейм.
        if (inState == null) {
            // After recreation the fragment manager restores the shown fragment on its own, so
            // openFrame is skipped, and selection is refilled by restoreSelection.
            openFrame(getIntent().getExtras());
        } else {
            restoreSelection(getIntent().getExtras());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up button acts like the root close listener: it sets a cancelled
            // result and then finishes.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
