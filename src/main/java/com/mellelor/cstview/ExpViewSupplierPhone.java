/*
 * Shows a supplier's phone numbers: the first in a collapsed summary row with an icon and a
 * description, the rest as extra rows, and all of them as editable phone fields in an expanded
 * form, each registered with the fields validator. setSupplier takes a new supplier object and
 * rebuildPhoneViews recreates every row from its phone list, keeping phoneInputs and
 * phoneInputLayouts in the same order as the fields on screen. The add button appends an empty
 * field to those lists; saveData reads every non-empty trimmed input back into the supplier,
 * notifies savedListener and toggles the form. Tapping a non-empty number opens an action sheet
 * built from ActionIntents phone intents.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpViewSupplierPhone extends ExpViewSupplier implements ShowActionsOnClick {


    /**
     * phoneListLayout holds the collapsed rows for the second and later numbers; phoneEditLayout
     * holds their editable fields.
     */
    protected LinearLayout phoneListLayout, phoneEditLayout;

    private ImageButton addPhoneButton;

    private ArrayList<String> phoneTexts = new ArrayList<>();
    private OnSendSmsListener smsListener;
    private OnPhoneCallListener callListener;
    /**
     * Every editable phone field on screen, with the main field first; getPhones reads only from
     * this list, so a field that is not added here is never saved.
     */
    protected ArrayList<EditText> phoneInputs = new ArrayList<>();
    /**
     * Layouts of those fields, added in step with phoneInputs.
     */
    protected ArrayList<TextInputLayout> phoneInputLayouts = new ArrayList<>();
    private TextInputLayout phoneLayout;
    private EditText phoneEdit;
    private TextView phoneDescription;
    private ImageView phoneIcon;
    private boolean rebuilding = false;
    /**
     * Reads the number from the clicked view's tag and asks smsListener to send an empty message
     * to it; it does nothing when no listener is set.
     */
    private OnClickListener smsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (smsListener != null) {
                smsListener.onSendSms(String.valueOf(view.getTag()), "");
            }
        }
    };
    /**
     * Reads the number from the clicked view's tag and passes it to callListener; it does nothing
     * when no listener is set.
     */
    private OnClickListener callClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callListener != null) {
                callListener.onPhoneCall(String.valueOf(view.getTag()));
            }
        }
    };

    public ExpViewSupplierPhone(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears both tracking lists and both row containers before refilling them, so repeated
     * rebuilds do not stack rows; the main edit field is reused and tracked again rather than
     * recreated.
     */
    private void rebuildPhoneViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // dropped rows stay in the validator; empty them so they no longer fail validateAll
        for (EditText et : phoneInputs)
            if (et != phoneEdit)
                et.setText("");
        phoneInputs.clear();
        phoneInputLayouts.clear();

        if (phoneListLayout != null)
            phoneListLayout.removeAllViews();

        if (phoneEditLayout != null)
            phoneEditLayout.removeAllViews();

        // With no phones, the summary shows a grey prompt that expands the form when tapped, and
        // only the emptied main field is tracked.
        if (supplier.getPhones().isEmpty()) {

            if (phoneIcon != null)
                phoneIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));

            if (phoneDescription != null) {
                phoneDescription.setText(R.string.dtl_phone_edit);
                phoneDescription.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleExpanded();
                    }
                });
                phoneDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }

            if (phoneEdit != null) {
                phoneEdit.setText("");
                phoneInputs.add(phoneEdit);
            }

            if (phoneLayout != null) {
                phoneLayout.setHint(R.string.dtl_phone_edit);
                phoneInputLayouts.add(phoneLayout);
            }

            return;
        }

        // The first number fills the summary row and the main field; each later number gets one
        // collapsed row and one editable row. For example, phones ["111","222","333"] put "111" in
        // the main field and add two list rows and two extra edit fields, so phoneInputs ends with
        // three entries.
        boolean firstStop = true;
        for (final String phone :
                (List<String>) supplier.getPhones()) {

            if (firstStop) {
                if (phoneIcon != null) {
                    // An empty first number is shown like no number at all: grey icon and the
                    // prompt text.
                    if (phone.isEmpty())
                        phoneIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                    else
                        phoneIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
                }
                if (phoneDescription != null) {
                    if (phone.isEmpty()) {
                        phoneDescription.setText(R.string.dtl_phone_edit);
                        phoneDescription.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleExpanded();
                            }
                        });
                        phoneDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                    } else {
                        phoneDescription.setText(phone);
                        phoneDescription.setTag(phone);
                        // Tapping the description opens the action sheet for that number.
                        phoneDescription.setOnClickListener(view -> onPhoneFieldClick(phone, view));
                        phoneDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    }
                }

                if (phoneEdit != null) {
                    phoneEdit.setText(phone);
                    phoneInputs.add(phoneEdit);
                }

                if (phoneLayout != null) {
                    phoneLayout.setHint(R.string.dtl_phone_edit);
                    phoneInputLayouts.add(phoneLayout);
                }

                firstStop = false;
            } else {
                if (phoneListLayout != null) {
                    View row = inflater.inflate(R.layout.lay_single_tv_oneline, phoneListLayout, false);
                    TextView singleET = (TextView) row.findViewById(R.id.tv_single);
                    singleET.setText(phone);
                    singleET.setTag(phone);
                    singleET.setOnClickListener(view -> onPhoneItemClick(phone, view));
                    phoneListLayout.addView(row);
                }

                if (phoneEditLayout != null) {
                    View row = inflater.inflate(R.layout.lay_single_et_oneline, phoneEditLayout, false);
                    AppCompatEditText singleET = (AppCompatEditText) row.findViewById(R.id.et_single);
                    TextInputLayout singleLayout = (TextInputLayout) row.findViewById(R.id.til_single);
                    // Phone input type brings up the phone keypad for this field.
                    singleET.setInputType(InputType.TYPE_CLASS_PHONE);
                    singleET.setText(phone);
                    singleET.setOnEditorActionListener(getOnEditorActionListener());

                    singleLayout.setHint(R.string.dtl_phone_edit);
                    phoneInputs.add(singleET);
                    phoneInputLayouts.add(singleLayout);
                    // Each extra field is registered for PHONE validation against its own layout.
                    getFieldsValidator().addValidation(singleET, singleLayout, ValidationType.PHONE);

                    phoneEditLayout.addView(row);
                }

            }
        }
    }

    /**
     * Binds the summary and form views, registers the main field for PHONE validation and wires
     * the add button; this runs again after the form is inflated.
     */
    private void bindViews() {

        phoneListLayout = findViewById(R.id.col_ll_list);
        phoneEditLayout = findViewById(R.id.exp_ll_list);

        phoneIcon = findViewById(R.id.col_iv_icon);
        phoneDescription = findViewById(R.id.col_tv_description);

        phoneLayout = findViewById(R.id.exp_til_phone);
        phoneEdit = findViewById(R.id.exp_et_phone);
        if (phoneEdit != null) {
            phoneEdit.setOnEditorActionListener(getOnEditorActionListener());
            getFieldsValidator().addValidation(phoneEdit, phoneLayout, ValidationType.PHONE);
        }
        addPhoneButton = findViewById(R.id.btn_add);
        // Each tap appends one empty phone field that is registered with the validator and tracked
        // in phoneInputs, so saveData picks it up; nothing reaches the supplier until a save.
        if (addPhoneButton != null) {
            addPhoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneEditLayout != null) {

                        LayoutInflater inflater = LayoutInflater.from(getContext());

                        View row = inflater.inflate(R.layout.lay_single_et_oneline, phoneEditLayout, false);
                        TextInputLayout layout = (TextInputLayout) row.findViewById(R.id.til_single);
                        AppCompatEditText singleET = (AppCompatEditText) row.findViewById(R.id.et_single);
                        singleET.setInputType(InputType.TYPE_CLASS_PHONE);

                        singleET.setOnEditorActionListener(getOnEditorActionListener());
                        layout.setHint(R.string.dtl_phone_edit);

                        phoneInputLayouts.add(layout);
                        phoneInputs.add(singleET);
                        getFieldsValidator().addValidation(singleET, layout, ValidationType.PHONE);

                        phoneEditLayout.addView(row);
                    }
                }
            });
        }
        initButtons();
    }


    /**
     * Empty numbers open nothing; otherwise the action sheet opens for the summary number.
     */
    private void onPhoneFieldClick(String clickedPhone, View view) {
        if (clickedPhone.isEmpty())
            return;

        showActions(this.getContext(), clickedPhone);
    }

    /**
     * Same as onPhoneFieldClick, for the rows of the second and later numbers.
     */
    private void onPhoneItemClick(String clickedPhone, View view) {
        if (clickedPhone.isEmpty())
            return;

        showActions(this.getContext(), clickedPhone);
    }

    /**
     * Supplies the action list that ShowActionsOnClick shows for a number.
     */
    @Override
    public List getActions(String phone) {
        return ActionIntents.createPhoneIntents(phone);
    }

    /**
     * Gets the on phone call listener.
     */
    public OnPhoneCallListener getOnPhoneCallListener() {
        return callListener;
    }

    /**
     * Gets the on send sms listener.
     */
    public OnSendSmsListener getOnSendSmsListener() {
        return smsListener;
    }

    /**
     * Collects the trimmed text of each tracked field in order and skips empty ones; for example,
     * fields " 555 ", "" and "777" give ["555","777"].
     */
    public ArrayList<String> getPhones() {
        ArrayList<String> input = new ArrayList<>();
        for (EditText et :
                phoneInputs) {
            String s = et.getText().toString().trim();
            if (!s.isEmpty())
                input.add(s);
        }
        return input;
    }

    /**
     * Saves with no validation step in this method; the collected list goes to the supplier before
     * savedListener is told.
     */
    @Override
    protected void saveData() {

        supplier.setPhones(getPhones());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the form only while the container is empty, then binds its views and its add
        // button.
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View expandedView = inflater.inflate(
                    R.layout.exp_v_supplier_phone_open,
                    expandedLayout, false);

            expandedLayout.addView(expandedView);
            bindViews();
        }
        // Rebuilds every row from the supplier on each toggle, so fields added but not saved are
        // dropped.
        setSupplier(supplier);

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        // Binds the views from the XML-inflated layout; a supplier set before inflation finished
        // is rebuilt into them now.
        super.onFinishInflate();
        bindViews();
        if (supplier != null) {
            setSupplier(supplier);
        }
    }

    public void setOnPhoneCallListener(OnPhoneCallListener listener) {
        this.callListener = listener;
    }

    public void setOnSendSmsListener(OnSendSmsListener listener) {
        this.smsListener = listener;
    }

    /**
     * Keeps a new supplier object built from item, clears phoneTexts and recreates every phone row
     * from the new object.
     */
    @Override
    public void setSupplier(CstObjSupplier item) {
        supplier = new CstObjSupplier(item);
        phoneTexts.clear();
        rebuildPhoneViews();
    }

    /**
     * Shows the action sheet for the given phone.
     */
    public void showActions(Context context, String phone) {
        // Delegates to ShowActionsOnClick.show with this view as the source of getActions.
        ShowActionsOnClick.show(this, context, phone);
    }

    // -----------------------------------------
    // Interface OnPhoneCallListener
    // -----------------------------------------

    /**
     * Interface definition for a callback to be invoked when a call should be
     * initiated.
     */
    public interface OnPhoneCallListener {

        void onPhoneCall(String phone);

    }

    // -----------------------------------------
    // Interface OnSendSmsListener
    // -----------------------------------------

    /**
     * Interface definition for a callback to be invoked when a sms should be
     * initiated.
     */
    public interface OnSendSmsListener {

        public void onSendSms(String phone, String message);
    }
}
