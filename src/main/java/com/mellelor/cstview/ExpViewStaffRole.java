/*
 * Expandable row for choosing a staff member's role among cashier, storeman and manager, using
 * three radio buttons. setStaff works on a new copy of the given staff: it tints the icon, fills
 * the summary from the role, checks the matching button and passes a blocked flag to the base
 * class. saveData writes the checked role into that copy and notifies the saved listener, while
 * getRole reads the current choice without saving it. Each toggle reapplies the stored staff, so
 * unsaved radio changes are reset.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeStaff;

public class ExpViewStaffRole extends ExpViewStaff {

    private ImageView       icon;
    private TextView        description;

    private RadioButton      cashierButton;
    private RadioButton      storemanButton;
    private RadioButton      managerButton;


    public ExpViewStaffRole(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reruns after the open layout is added so the radio buttons get bound; the null checks
     * elsewhere depend on this.
     */
    private void initViews(){

        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        cashierButton = findViewById(R.id.rb_cashier);
        storemanButton = findViewById(R.id.rb_storeman);
        managerButton = findViewById(R.id.rb_manager);

        initButtons();
    }

    /**
     * Checks the buttons in a fixed order and returns the first checked role. With none checked,
     * or the buttons unbound, it falls back to the role already stored on the staff copy, so staff
     * must be set first.
     */
    public TypeStaff getRole(){

        if(cashierButton != null && cashierButton.isChecked())
            return  new TypeStaff(Enums.Staff.CASHIER);

        if(storemanButton != null && storemanButton.isChecked())
            return  new TypeStaff(Enums.Staff.STOREMAN);

        if(managerButton != null && managerButton.isChecked())
            return  new TypeStaff(Enums.Staff.MANAGER);

        return staff.getType();
    }

    @Override
    protected void saveData(){

        // Saves only when all three buttons are bound; if none is checked, the stored role stays
        // as it was.
        if(cashierButton != null && storemanButton != null && managerButton != null) {
            if (cashierButton.isChecked())
                staff.setType(new TypeStaff(Enums.Staff.CASHIER));
            else if (storemanButton.isChecked())
                staff.setType(new TypeStaff(Enums.Staff.STOREMAN));
            else if (managerButton.isChecked())
                staff.setType(new TypeStaff(Enums.Staff.MANAGER));
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded(){

        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_staff_role_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        // Rerendering from the stored copy before toggling discards a radio choice that was never
        // saved.
        setStaff(staff);

        super.toggleExpanded();

        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        // staff is non-null here only if setStaff ran before inflation finished; otherwise
        // rendering waits for a later setStaff call.
        if(staff != null)
            setStaff(staff);
    }

    @Override
    public void setStaff(CstObjStaff staff) {

        // setType in saveData then acts on this new object, not on the one passed in.
        this.staff = new CstObjStaff(staff);
        if(icon != null)
        {
            if(this.staff.getType().getRole() != Enums.Staff.NONE)
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            else
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
        }

        if(description != null)
        {
            if(this.staff.getType().getRole() != Enums.Staff.NONE)
            {
                description.setText(this.staff.getType().getLabel());
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
            else {
                description.setText(App.getAppResources().getString(R.string.dtl_role_edit));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }


        // The base class gets a blocked flag when the staff is an owner or is stopped. For
        // example, an owner gives true and an active cashier gives false.
        setBlockedSwitched(this.staff.getType().getRole() == Enums.Staff.OWNER || this.staff.isStopped());

        if(cashierButton != null && managerButton != null && storemanButton != null)
        {
            // Exactly one button is checked for cashier, storeman or manager; any other role, such
            // as owner or none, clears all three.
            switch (this.staff.getType().getRole()){
                case CASHIER:
                    cashierButton.setChecked(true);
                    storemanButton.setChecked(false);
                    managerButton.setChecked(false);
                    break;
                case STOREMAN:
                    cashierButton.setChecked(false);
                    storemanButton.setChecked(true);
                    managerButton.setChecked(false);
                    break;
                case MANAGER:
                    cashierButton.setChecked(false);
                    storemanButton.setChecked(false);
                    managerButton.setChecked(true);
                    break;
                default:
                    cashierButton.setChecked(false);
                    storemanButton.setChecked(false);
                    managerButton.setChecked(false);
                    break;
            }
        }
    }


}
