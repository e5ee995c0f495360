/*
 * Expandable row for firing or re-hiring a staff member. Its open panel is inflated only on the
 * first toggle. The button and description then switch between the fire and re-fire strings
 * according to the fired flag, which setStaff takes from the staff object's stopped state. Saving
 * only notifies the saved listener and collapses the row; the flag itself is not changed here.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStaff;

public class ExpViewStaffDelete extends ExpViewStaff {

    private Button      deleteButton;
    private TextView    firedDescription;

    /**
     * Stays false until setStaff receives a non-null staff, so the fire wording is shown by
     * default.
     */
    private boolean     fired = false;


    public ExpViewStaffDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs from onFinishInflate and again after the open panel is added, so lookups that were null
     * the first time get bound then. Each view it finds is labelled from the current fired flag.
     */
    private void initViews(){

        deleteButton = findViewById(R.id.col_btn_delete);
        if(deleteButton != null)
        {
            deleteButton.setText(fired ? R.string.dtl_refire : R.string.dtl_fire);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button only toggles the row; no data changes from this click.
                    toggleExpanded();
                }
            });
        }

        firedDescription = findViewById(R.id.tv_fired_description);
        if(firedDescription != null)
        {
            firedDescription.setText(fired ? R.string.dtl_refire_staff : R.string.dtl_fire_staff);
        }

        initButtons();

        Button saveButton = findViewById(R.id.btn_save);
        if(saveButton != null)
        {
            saveButton.setText(App.getAppResources().getString(R.string.btn_dlg_ok));
        }
    }

    @Override
    protected void saveData(){
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded(){

        // An empty container means the open layout was never added. Inflating it once and
        // rerunning initViews binds the new button and description.
        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_staff_delete_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    @Override
    public void setStaff(CstObjStaff staff){
        // A null staff leaves the previous fired value in place, and the labels below are still
        // refreshed from it.
        if (staff != null)
            fired = staff.isStopped();

        if(deleteButton != null)
            deleteButton.setText(fired ? R.string.dtl_refire : R.string.dtl_fire);

        if(firedDescription != null)
            firedDescription.setText(fired ? R.string.dtl_refire_staff : R.string.dtl_fire_staff);
    }

}
