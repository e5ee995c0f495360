/*
 * Shows the company's country in the title, or an edit prompt with the inactive icon tint when
 * none is set. The country code is first turned into a name by a static lookup. Failing that, it
 * is looked up in a list fetched from the network and cached in a map. Until that list arrives the
 * raw code is shown; a successful response fills the map and redraws, and the redraw then finds
 * the name.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdtViewCompanyCountry extends EdtViewCompany {

    /**
     * Maps country value codes to display names from the fetched list. It stays empty until a
     * response with at least one entry that has both fields arrives.
     */
    private HashMap countries;

    public EdtViewCompanyCountry(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.countries = new HashMap();
    }

    private String translateCountry(String key) {

        // load the country list once; until it is loaded the code itself is returned
        if (countries.isEmpty()) {
            // A request starts on every call while the map is empty, so several lookups before the
            // first answer each fetch the list. The raw key is returned right away.
            UtilsHttpHelper.getCountries("CountriesList",
                    new UtilsHttpHelper.ResponseString() {
                @Override
                public void onError(String error) {
                    UtilsLog.error("CountriesList", error);
                }

                @Override
                public void onSuccess(String response) {
                    UtilsLog.info("CountriesList", "list countries -> "
                            + response);

                    try {
                        JSONArray jsa = new JSONArray(response);

                        for (int i = 0, leni = jsa.length(); i < leni; i++) {
                            JSONObject c  = jsa.optJSONObject(i);

                            String name  = c.optString("name");
                            String value = c.optString("value");

                            // Entries lacking either a value or a name are skipped and never enter
                            // the map.
                            if (! TextUtils.isEmpty(value) && ! TextUtils.isEmpty(name)) {
                                countries.put(value, name);
                            }
                        }

                        // The redraw goes back into translateCountry, now with a filled map, so
                        // the title switches from the code to its name. If nothing was added, no
                        // redraw happens and the next lookup fetches again.
                        if (! countries.isEmpty()) {
                            updateView();
                        }
                    } catch (JSONException e) {
                        UtilsLog.error("CountriesList", e.toString());
                    }
                }
            });
        } else {
            // A code not found in the loaded list falls through and is shown as it is.
            if (countries.get(key) != null) {
                return (String) (countries.get(key));
            }
        }

        return key;
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(GONE);

        Context context = getContext();

        // TextUtils.isEmpty treats null and "" alike, so both show the edit prompt.
        if (TextUtils.isEmpty(company.getCountry())) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(R.string.dtl_country_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));

            if (title != null) {
                String code = company.getCountry();
                // The remote list is used only when this static lookup gives null or an empty
                // name.
                String translation = UtilsStatic.getCountryName(code);

                if (TextUtils.isEmpty(translation)) {
                    translation = translateCountry(code);
                }

                title.setText(String.format("%s %s",
                        App.getAppResources().getString(R.string.dtl_country_on), translation));
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Re-applies a company held before inflation; the base setter copies it again before the
        // redraw.
        if (company != null) {
            setCompany(company);
        }
    }

    @Override
    public void setCompany(CstObjCompany company) {
        super.setCompany(company);
        this.updateView();
    }
}
