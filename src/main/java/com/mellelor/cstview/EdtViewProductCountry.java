/*
 * Shows a product's country in the row title after a fixed label, or a prompt in inactive colours
 * when no country is set. The display name comes first from UtilsStatic.getCountryName. When that
 * gives nothing, resolveCountryName looks the code up in a map filled from a country list
 * requested over the network, and returns the raw code until the list arrives. A successful load
 * fills the map and calls updateCountryView again, which then finds the name. setProduct stores a
 * new product built from the argument and redraws.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdtViewProductCountry extends EdtViewProduct {

    /**
     * Raw map from a country's value code to its display name; it stays empty until a response
     * with at least one entry having both fields has been parsed.
     */
    private HashMap countryNames = new HashMap();

    public EdtViewProductCountry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Loads the country list on first use and refreshes the view once it arrives
    private String resolveCountryName(String value){
        // While the map is empty, each call starts a new request, so every redraw before the first
        // successful load issues another fetch.
        if(countryNames.isEmpty()){

            UtilsHttpHelper.getCountries("CountriesList", new UtilsHttpHelper.ResponseString() {
                @Override
                public void onSuccess(String responseString) {

                    UtilsLog.logVerbose("CountriesList","list countries -> " + responseString);

                    try {
                        JSONArray jsonArray = new JSONArray(responseString);
                        int len = jsonArray.length();

                        for(int i=0;i<len;i++){
                            JSONObject obj = jsonArray.optJSONObject(i);
                            String name = obj.optString("name");
                            String id = obj.optString("value");

                            // Entries lacking either the value or the name are skipped.
                            if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) countryNames.put(id,name);
                        }
                        // Redraw only when something was loaded; with the map still empty, a
                        // redraw would call back into resolveCountryName and start another
                        // request.
                        if(!countryNames.isEmpty()) updateCountryView();
                    } catch (JSONException exception) {
                        UtilsLog.logError("CountriesList", exception.toString());
                    }
                }

                @Override
                public void onError(String errorString) {
                    UtilsLog.logError("CountriesList",errorString);
                }
            });

            // The caller gets the unresolved code for now, and the name appears on the redraw
            // triggered from the callback.
            return value;
        }else{

            if(countryNames.get(value)!=null){
                return (String)countryNames.get(value);
            }else{
                // Codes absent from the loaded list fall back to the code itself.
                return value;
            }
        }
    }

    private void updateCountryView(){

        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        if(TextUtils.isEmpty(product.getCountry())){

            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_country_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else{

            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {

                String countryName = UtilsStatic.getCountryName(product.getCountry());

                title.setText(App.getAppResources().getString(R.string.dtl_country_on)+" "+(TextUtils.isEmpty(countryName)?resolveCountryName(product.getCountry()):countryName));
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(product!=null) setProduct(product);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct(product);
        updateCountryView();
    }
}
