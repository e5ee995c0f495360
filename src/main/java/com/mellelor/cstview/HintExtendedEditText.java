/*
 * Numeric EditText that moves its current value into the hint while focused, so typing starts
 * empty. On focus loss it puts back a formatted number if nothing was typed. Styled attributes set
 * the default value, decimal precision, prefix, suffix and whether a sign is allowed.
 * onFinishInflate installs the focus listener, the prefix, the suffix and a LibInputFilter built
 * from the precision and sign.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.mellelor.R;
import com.mellelor.lib.LibInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

public class HintExtendedEditText extends ExtendedEditText {

    protected double defaultValue = 0;
    protected int decimalPrecision = 2;
    protected String prefix = "";
    protected String suffix = "";
    protected boolean signAllowed = false;

    @SuppressWarnings("unused")
    public HintExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HintExtendedEditText, 0, 0);
        // Styleable indexes: 1 is the default value, 0 the precision (2 when absent), 4 the
        // suffix, 2 the prefix and 3 the sign flag.
        defaultValue = array.getFloat(1, 0);
        decimalPrecision = array.getInt(0, 2);

        // The suffix may be a string resource or a literal. A resource id is resolved; otherwise
        // the raw string is used if present.
        int resourceId = array.getResourceId(4, 0);
        if (resourceId == 0) {
            String _suffix = array.getNonResourceString(4);
            if (_suffix != null) suffix = _suffix;
        } else suffix = getResources().getString(resourceId);


        resourceId = array.getResourceId(2, 0);
        if (resourceId == 0) {
            String _prefix = array.getNonResourceString(2);
            if (_prefix != null) prefix = _prefix;
        } else prefix = getResources().getString(resourceId);

        signAllowed = array.getBoolean(3, false);

        array.recycle();
    }

    private void onFocusChanged(View v, boolean hasFocus) {

        if (v != null && v instanceof HintExtendedEditText) {

            String bufferValue;
            HintExtendedEditText editText = (HintExtendedEditText) v;
            bufferValue = editText.getText().toString().trim();

            // On gaining focus, text "12.50" becomes the hint and the text is cleared. On losing
            // focus with nothing typed, the hint is parsed back (defaultValue if it does not
            // parse) and formatted to decimalPrecision. Typed text is kept as is. The hint is
            // cleared either way.
            if (hasFocus) {
                editText.setText("");
                editText.setHint(bufferValue); // TEMPORARILY
            } else {
                if (TextUtils.isEmpty(bufferValue))
                    editText.setText( UtilsConverter.formatMoney(UtilsStatic.parseDouble(String.valueOf(editText.getHint()), defaultValue), decimalPrecision) );
                editText.setHint("");
            }
        }
    }

    public String getValue() {

        if (!TextUtils.isEmpty( this.getText() )) return this.getText().toString();
        // While the field is focused and nothing has been typed, the previous value sits in the
        // hint, so it is still returned.
        if (!TextUtils.isEmpty( this.getHint() )) return this.getHint().toString();

        return "";
    }

    OnFocusChangeListener focusListener = this::onFocusChanged;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnFocusChangeListener(focusListener);
        if ( !TextUtils.isEmpty(suffix) ) setSuffix(suffix);
        if ( !TextUtils.isEmpty(prefix) ) setPrefix(prefix);
        LibInputFilter inputFilter = new LibInputFilter();
        inputFilter.setAllowNegative(signAllowed);
        inputFilter.setMaxDecimals(decimalPrecision);
        // setFilters replaces every filter on the field, so each setter below rebuilds the filter
        // from both the current precision and the current sign.
        setFilters( new InputFilter[] {inputFilter} );

    }

    public void setDecimalPrecision(int _precision) {
        this.decimalPrecision = _precision;

        LibInputFilter inputFilter = new LibInputFilter();
        inputFilter.setAllowNegative(signAllowed);
        inputFilter.setMaxDecimals(this.decimalPrecision);
        setFilters( new InputFilter[] {inputFilter} );
    }

    public void setDefaultHint(Double _defaultValue) {
        // Used only as the fallback when the hint does not parse on focus loss.
        this.defaultValue = _defaultValue;
    }

    public void setSign(boolean _signAllowed) {
        this.signAllowed = _signAllowed;

        LibInputFilter inputFilter = new LibInputFilter();
        inputFilter.setAllowNegative(this.signAllowed);
        inputFilter.setMaxDecimals(decimalPrecision);
        setFilters( new InputFilter[] {inputFilter} );
    }

}
