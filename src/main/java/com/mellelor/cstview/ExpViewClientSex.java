/*
 * Shows and edits a client's sex in an expandable card with three icon choices. The sex field
 * holds the pending choice: "male", "female", or the empty string for unisex. Icon clicks change
 * only that field and recolour the icons; the stored client changes only in saveData. setClient
 * redraws the collapsed header from the client's value and resets the pending choice to it, so an
 * unsaved pick is lost on toggle. The expanded layout is inflated on the first toggle and bound by
 * initSexViews.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;

public class ExpViewClientSex extends ExpViewClient {
    /**
     * Starts as the empty string, the same value the unisex icon selects.
     */
    private String sex = "";
    private ImageView sexIcon;
    private ImageView maleIcon;
    private ImageView unisexIcon;
    private ImageView femaleIcon;
    private TextView sexDescription;

    public ExpViewClientSex(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The icon ids exist only in the expanded layout, and the header ids only in the collapsed
     * one, so each lookup is null-guarded.
     */
    private void initSexViews() {
        sexIcon = findViewById(R.id.col_iv_icon);
        sexDescription = findViewById(R.id.col_tv_description);
        maleIcon = findViewById(R.id.col_iv_male);
        if (maleIcon != null) {
            maleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sex = "male";
                    updateSexIcons();
                }
            });
        }
        unisexIcon = findViewById(R.id.col_iv_unisex);
        if (unisexIcon != null) {
            unisexIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unisex is stored as the empty string, which matches the default switch case
                    // in setClient and the isEmpty check in updateSexIcons.
                    sex = "";
                    updateSexIcons();
                }
            });
        }
        femaleIcon = findViewById(R.id.col_iv_female);
        if (femaleIcon != null) {
            femaleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sex = "female";
                    updateSexIcons();
                }
            });
        }
        initButtons();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initSexViews();
        if (client != null) {
            setClient(client);
        }
    }

    public String getSex() {
        return sex;
    }

    @Override
    public void setClient(CstObjClient client) {
        this.client = new CstObjClient(client);

        // Any value other than "male" or "female", including the empty string, falls to the
        // default case: inactive icon and a plain faded prompt.
        switch (this.client.getSex()) {
            case "male": {
                if (sexIcon != null) {
                    sexIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorActiveBlue));
                }
                if (sexDescription != null) {
                    // Builds the header as the prompt, a colon and the localized label for the
                    // stored value.
                    sexDescription.setText(App.getAppContext().getString(R.string.dtl_sex_edit) + ": " + App.getAppContext().getString(R.string.dtl_sex_male));
                    sexDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                }
                break;
            }
            case "female": {
                if (sexIcon != null) {
                    sexIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorActiveBlue));
                }
                if (sexDescription != null) {
                    sexDescription.setText(App.getAppContext().getString(R.string.dtl_sex_edit) + ": " + App.getAppContext().getString(R.string.dtl_sex_female));
                    sexDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                }
                break;
            }
            default: {
                if (sexIcon != null) {
                    sexIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorUnactive));
                }
                if (sexDescription != null) {
                    sexDescription.setText(App.getAppContext().getString(R.string.dtl_sex_edit));
                    sexDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
                }
            }
        }
        // The pending choice is reset to the stored value after the header is drawn, so the icons
        // show the saved state, not an earlier unsaved pick.
        sex = this.client.getSex();
        updateSexIcons();
    }

    @Override
    protected void saveData() {
        // No validation is needed, because each of the three icons can only produce one of the
        // accepted values.
        client.setSex(getSex());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the expanded layout only while the container is empty; initSexViews must follow
        // so the icon listeners attach to the new views.
        if (expandedLayout.getChildCount() == 0) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            View inflated = inflater.inflate(R.layout.exp_v_client_sex_open, expandedLayout, false);
            expandedLayout.addView(inflated);

            initSexViews();
        }
        setClient(client);
        super.toggleExpanded();
        return expanded;
    }

    /**
     * Exactly one icon lights for each accepted value: "male" lights male, "" lights unisex and
     * "female" lights female; any other string leaves all three inactive.
     */
    public void updateSexIcons() {
        if (maleIcon != null) {
            maleIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), getSex().equals("male") ? R.color.clIndicatorActiveBlue : R.color.clIndicatorUnactive));
        }
        if (unisexIcon != null) {
            unisexIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), getSex().isEmpty() ? R.color.clIndicatorActiveBlue : R.color.clIndicatorUnactive));
        }
        if (femaleIcon != null) {
            femaleIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), getSex().equals("female") ? R.color.clIndicatorActiveBlue : R.color.clIndicatorUnactive));
        }
    }
}
