/*
 * Shows and edits a client's website in an expandable card. setClient stores a new client built
 * from the given one and fills the header icon, the description and the edit field from its web
 * value. An empty value shows an inactive icon and the site prompt. Done or Next on the keyboard
 * calls saveData, which stores the trimmed field text, notifies the saved listener and toggles the
 * card. The expanded layout is inflated on the first toggle and bound by initWebViews.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;

public class ExpViewClientWeb extends ExpViewClient {

    private ImageView websiteIcon;
    private TextView websiteDescription;
    private AppCompatEditText websiteEdit;

    public ExpViewClientWeb(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void initWebViews() {
        websiteIcon = findViewById(R.id.col_iv_icon);
        websiteDescription = findViewById(R.id.col_tv_description);
        websiteEdit = findViewById(R.id.exp_et_website);
        if (websiteEdit != null) {
            websiteEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done or Next saves without any format check, so an empty field stores an
                    // empty website.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }
        initButtons();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initWebViews();
        if (client != null) {
            setClient(client);
        }
    }

    /**
     * Returns the trimmed field text, or "" when the expanded field has not been inflated yet.
     */
    public String getWebsite() {
        if (websiteEdit != null) {
            return websiteEdit.getText().toString().trim();
        }
        return "";
    }

    @Override
    public void setClient(CstObjClient client) {
        this.client = new CstObjClient(client);

        if (websiteIcon != null) {
            // TextUtils.isEmpty treats null and "" alike, so both give the inactive icon and the
            // prompt text.
            if (!TextUtils.isEmpty(this.client.getWeb())) {
                websiteIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorActiveBlue));
            } else {
                websiteIcon.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.clIndicatorUnactive));
            }
        }
        if (websiteDescription != null) {
            if (!TextUtils.isEmpty(this.client.getWeb())) {
                websiteDescription.setText(this.client.getWeb());
                websiteDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                websiteDescription.setText(App.getAppContext().getString(R.string.dtl_site));
                websiteDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (websiteEdit != null) {
            websiteEdit.setText(this.client.getWeb());
        }
    }

    @Override
    protected void saveData() {
        client.setWeb(getWebsite());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the expanded layout only while the container is empty; initWebViews must follow
        // so setClient can fill the new edit field.
        if (expandedLayout.getChildCount() == 0) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            View inflated = inflater.inflate(R.layout.exp_v_client_web_open, expandedLayout, false);
            expandedLayout.addView(inflated);

            initWebViews();
        }
        setClient(client);
        // Drops focus from the edit field so it does not keep the cursor across the toggle.
        if (websiteEdit != null) {
            websiteEdit.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }
}
