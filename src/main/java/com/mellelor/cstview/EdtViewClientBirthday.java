/*
 * Shows a client's birthday as the row title, or an edit prompt with the inactive icon tint when
 * there is none. setClient copies the client and takes the birthday from the copy; setDate then
 * writes any new date back into that copy, so getClient returns the edited state. A static helper
 * limits a date picker to birthdays no more than 100 years old and no later than today.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.utils.UtilsConverter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class EdtViewClientBirthday extends EdtViewClient {

    /**
     * Null means no birthday and selects the prompt; a set value is multiplied by 1000 before
     * formatting, e.g. 86400 is passed as 86400000.
     */
    private Long date;

    public EdtViewClientBirthday(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateView() {
        // The content area is emptied and hidden every time; only the icon tint and title carry
        // the state.
        content.removeAllViews();
        content.setVisibility(GONE);

        Context context = getContext();

        if (date == null) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(R.string.dtl_birthday_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));

            if (title != null) {
                // The title is the localized prefix, a space, then the date formatted with style
                // 1.
                title.setText(String.format("%s %s",
                        // birthday string will be shown on the edit-view
                        App.getAppResources().getString(R.string.dtl_birthday_on),
                        // date to be shown in specified format
                        UtilsConverter.formatDate(1, date * 1000)));
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    public static void setBirthdayDateRange(DatePickerDialog dialog) {

        Calendar past = Calendar.getInstance();
        Calendar futr = Calendar.getInstance();

        // 100 years in the past
        past.add(Calendar.YEAR, -100);

        // Both calendars start at the current time, so the range runs from exactly 100 years ago
        // up to now.
        dialog.setMinDate(past);
        dialog.setMaxDate(futr);
    }

    public Long getDate() {
        return date;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Re-applies a client already held so the icon and title show it; this makes one more copy
        // of it.
        if (client != null) {
            setClient(client);
        }
    }

    @Override
    public void setClient(CstObjClient client) {
        // Copies the client, so later setDate calls change only this view's copy and not the
        // caller's object.
        this.client = new CstObjClient(client);
        // setDate stores the same birthday back into the copy and redraws, so the next line
        // repeats that redraw.
        setDate(this.client.getBirthday());
        this.updateView();
    }

    public void setDate(Long date) {
        this.date = date;

        // Keeps the held client's birthday in step with the shown date; while no client is held,
        // only the field changes.
        if (client != null)
            client.setBirthday(date);

        this.updateView();
    }
}
