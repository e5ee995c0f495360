/*
 * Binds a product's excisable flag to a switch and reports each switch change to the parent's
 * listener with event code 1. onFinishInflate looks the switch up before replaying setProduct,
 * which needs it. setProduct sets the switch state with its listener detached, so that change
 * raises no event, and then reattaches the listener. The switch is disabled while the row is
 * blocked.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;

public class EdtViewProductExcisable extends EdtViewProduct {

    private SwitchCompat excisableSwitch;
    /**
     * Mirror of the product's flag as read back in setExcisable; the switch is set from this
     * field.
     */
    private Boolean excisable = false;

    public EdtViewProductExcisable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //////////////////////////
    // LISTENERS
    /////////////////////////

    private void onExcisableChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The new state is not written into the product here; only the listener is told.
        listener.onEvent(1);
    }


    //////////////////////////
    // PUBLIC METHODS
    /////////////////////////

    public void updateSwitch(){
        // Checks the switch opposite to the stored flag; with the listener attached, a resulting
        // change raises the event.
        excisableSwitch.setChecked(!excisable);
    }

    //////////////////////////
    // CST OVERRRIDES
    /////////////////////////

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must be found before setProduct runs, because setProduct uses the switch without a null
        // check.
        excisableSwitch = findViewById(R.id.sw_excisable);
        if(product!=null) setProduct(product);
        excisableSwitch.setEnabled(!blocked);
    }

    @Override
    public void setBlockedSwitched(boolean blocked) {
        super.setBlockedSwitched(blocked);
        excisableSwitch.setEnabled(!this.blocked);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    public void setExcisable(Boolean excisable){

        if(product!=null) {
            product.setExcisable(excisable);
            this.excisable = product.getExcisable();
        }
    }

    @Override
    public void setProduct(CstObjProduct product){

        this.product = new CstObjProduct((product==null)?new CstObjProduct():product);
        setExcisable(this.product.getExcisable());

        // Detaching first keeps the setChecked below from reaching onExcisableChanged.
        excisableSwitch.setOnCheckedChangeListener(null);
        excisableSwitch.setChecked(excisable);
        excisableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            EdtViewProductExcisable.this.onExcisableChanged(buttonView,isChecked);
        });

    }
}
