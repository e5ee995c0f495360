/*
 * Shows and edits a client's list of phone numbers in an expandable card. In the collapsed view,
 * the first number fills a header with a coloured icon and each further number gets its own
 * tappable row. The expanded form mirrors the numbers as edit fields, and an add button appends
 * blank fields. refreshPhones rebuilds both containers and the phoneEdits and phoneLayouts lists
 * from the stored client every time setClient runs. Tapping a number hands it to
 * ShowActionsOnClick with the phone actions from ActionIntents, and saveData validates the fields
 * before storing the non-blank trimmed numbers.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.mellelor.utils.UtilsTextWatcher;
import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpViewClientPhone extends ExpViewClient implements ShowActionsOnClick {

    private ArrayList pendingPhones = new ArrayList();
    protected LinearLayout phoneListContainer;
    protected LinearLayout phoneEditContainer;
    private ImageView phoneIcon;
    private TextView phoneDescription;
    private EditText phoneEdit;
    private TextInputLayout phoneLayout;
    private ImageButton addPhoneButton;
    /**
     * phoneEdits holds every phone field that getPhones reads, starting with the main field;
     * phoneLayouts holds their input layouts, filled in the same order.
     */
    protected ArrayList phoneEdits;
    protected ArrayList phoneLayouts;

    public ExpViewClientPhone(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        phoneEdits = new ArrayList();
        phoneLayouts = new ArrayList();
    }

    /**
     * Binds the phone views present in the current layout; the main field gets PHONE validation,
     * the shared editor action listener and the error text watcher from UtilsTextWatcher.
     */
    private void initPhoneViews() {
        phoneListContainer = findViewById(R.id.col_ll_list);
        phoneEditContainer = findViewById(R.id.exp_ll_list);
        phoneIcon = findViewById(R.id.col_iv_icon);
        phoneDescription = findViewById(R.id.col_tv_description);
        phoneEdit = findViewById(R.id.exp_et_phone);
        phoneLayout = findViewById(R.id.exp_til_phone);
        if (phoneEdit != null && phoneLayout != null) {
            getFieldsValidator().addValidation(phoneEdit, phoneLayout, ValidationType.PHONE);
            phoneEdit.setOnEditorActionListener(getOnEditorActionListener());
            phoneEdit.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(phoneLayout));
        }
        addPhoneButton = findViewById(R.id.btn_add);
        if (addPhoneButton != null) {
            addPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap inflates one blank row and registers it in both lists and with the
                    // validator, so it is validated and read like a loaded row; it reaches the
                    // client only through saveData, and the next refreshPhones drops it.
                    if (phoneEditContainer != null) {
                        final View oneLineEditLayout = LayoutInflater.from(getContext()).inflate(R.layout.lay_single_et_oneline, phoneEditContainer, false);
                        final AppCompatEditText phoneEdit = oneLineEditLayout.findViewById(R.id.et_single);
                        final TextInputLayout phoneLayout = oneLineEditLayout.findViewById(R.id.til_single);
                        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                        phoneLayout.setHint(R.string.dtl_phone_edit);

                        phoneEdit.setOnEditorActionListener(getOnEditorActionListener());
                        phoneEdit.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(phoneLayout));

                        phoneEdits.add(phoneEdit);
                        phoneLayouts.add(phoneLayout);

                        getFieldsValidator().addValidation(phoneEdit, phoneLayout, ValidationType.PHONE);

                        phoneEditContainer.addView(oneLineEditLayout);
                    }
                }
            });
        }
        initButtons();
    }

    private void refreshPhones() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // Starts by emptying both lists and both containers so fields from an earlier refresh
        // cannot leak into getPhones.
        phoneEdits.clear();
        phoneLayouts.clear();
        if (phoneListContainer != null) {
            phoneListContainer.removeAllViews();
        }
        if (phoneEditContainer != null) {
            phoneEditContainer.removeAllViews();
        }

        // With no phones the header shows the faded prompt, and tapping it expands the card; the
        // main field is emptied but still tracked, so a number typed there is saved.
        if(client.getPhones().isEmpty()) {
            if (phoneIcon != null) {
                phoneIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorUnactive));
            }
            if (phoneDescription != null) {
                phoneDescription.setText(R.string.dtl_phone_edit);
                phoneDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleExpanded();
                    }
                });
                phoneDescription.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.clBlackTrans_12));
            }
            if(phoneEdit != null) {
                phoneEdit.setText("");
                phoneEdits.add(phoneEdit);
            }
            if(phoneLayout != null) {
                phoneLayouts.add(phoneLayout);
            }
            return;
        }

        // The first phone fills the header and the main field; the others get their own rows.
        boolean main = true;
        // Example: ["111","222","333"] puts 111 in the header and main field, then gives 222 and
        // 333 each a collapsed row and an expanded edit row, leaving three fields in phoneEdits.
        for (final String phone : (List<String>) client.getPhones()) {
            if (main) {
                if (phoneIcon != null) {
                    // An empty first entry is shown like an empty list, with an inactive icon and
                    // the prompt, but any further numbers still get rows.
                    if (phone.isEmpty()) {
                        phoneIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorUnactive));
                    } else {
                        phoneIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorActiveBlue));
                    }
                }
                if (phoneDescription != null) {
                    if (phone.isEmpty()) {
                        phoneDescription.setText(R.string.dtl_phone_edit);
                        phoneDescription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleExpanded();
                            }
                        });
                        phoneDescription.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.clBlackTrans_12));
                    } else {
                        phoneDescription.setText(phone);
                        phoneDescription.setTag(phone);
                        phoneDescription.setOnClickListener(v -> onPhoneTextClick(phone, v));
                        phoneDescription.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.clTextSecondaryDark));
                    }
                }
                if(phoneEdit != null) {
                    phoneEdit.setText(phone);
                    phoneEdits.add(phoneEdit);
                }
                if(phoneLayout != null) {
                    phoneLayouts.add(phoneLayout);
                }
                main = false;
                // Skips the row inflation below, because the first number is already shown in the
                // fixed header and field.
                continue;
            }

            if (phoneListContainer != null) {
                final View oneLineLayout = inflater.inflate(R.layout.lay_single_tv_oneline, phoneListContainer, false);
                TextView phoneView = oneLineLayout.findViewById(R.id.tv_single);
                phoneView.setText(phone);
                phoneView.setTag(phone);
                phoneView.setOnClickListener(v -> onPhoneItemClick(phone, v));

                phoneListContainer.addView(oneLineLayout);
            }

            if (phoneEditContainer != null) {
                final View oneLineEditLayout = inflater.inflate(R.layout.lay_single_et_oneline, phoneEditContainer, false);
                final AppCompatEditText phoneEdit = oneLineEditLayout.findViewById(R.id.et_single);
                TextInputLayout phoneLayout = oneLineEditLayout.findViewById(R.id.til_single);
                phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

                phoneEdit.setText(phone);
                phoneEdit.setOnEditorActionListener(getOnEditorActionListener());
                phoneEdit.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(phoneLayout));
                phoneLayout.setHint(R.string.dtl_phone_edit);

                phoneEdits.add(phoneEdit);
                phoneLayouts.add(phoneLayout);

                phoneEditContainer.addView(oneLineEditLayout);
            }
        }
    }

    /**
     * Both tap handlers ignore the view and pass their captured number to dialPhone.
     */
    private void onPhoneTextClick(@NonNull String number, @NonNull View v) {
        dialPhone(getContext(), number);
    }

    private void onPhoneItemClick(@NonNull String number, @NonNull View v) {
        dialPhone(getContext(), number);
    }

    /**
     * ShowActionsOnClick callback that builds the phone actions offered for a tapped number
     * through ActionIntents.
     */
    @Override
    @NonNull
    public List getActions(@NonNull String value) {
        return ActionIntents.createPhoneIntents(value);
    }

    /**
     * Does not dial by itself; it passes this view as the ShowActionsOnClick provider, together
     * with the number, to ShowActionsOnClick.show.
     */
    public void dialPhone(@NonNull Context context, @NonNull String phone) {
        ShowActionsOnClick.show(this, context, phone);
    }

    /**
     * Reads the fields in display order, trims each one and skips blanks, so "  555 ", "" and
     * "777" give ["555", "777"]; when every field is blank the result is an empty list.
     */
    @NonNull
    public ArrayList<String> getPhones() {
        ArrayList<String> phones = new ArrayList<>();
        for (EditText et: (ArrayList<EditText>)phoneEdits) {
            String phone = et.getText().toString().trim();
            if (!phone.isEmpty()) {
                phones.add(phone);
            }
        }
        return phones;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initPhoneViews();
        if (client != null) {
            setClient(client);
        }
    }

    @Override
    public void setClient(CstObjClient client) {
        // Each call rebuilds every row from the new client, discarding rows added or edited but
        // not saved.
        this.client = new CstObjClient(client);
        pendingPhones.clear();
        refreshPhones();
    }

    @Override
    protected void saveData() {
        // Nothing is stored or toggled unless every field registered with the validator passes.
        if(!getFieldsValidator().validateAll()) {
            return;
        }
        client.setPhones(getPhones());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The expanded layout is inflated and bound once; setClient then rebuilds all rows from
        // the stored client, so reopening shows saved numbers only.
        if (expandedLayout.getChildCount() == 0) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            View inflated = inflater.inflate(R.layout.exp_v_client_phone_open, expandedLayout, false);
            expandedLayout.addView(inflated);

            initPhoneViews();
        }
        setClient(client);

        super.toggleExpanded();
        return expanded;
    }
}
