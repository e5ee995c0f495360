/*
 * Maps a white-label code to its Enums.WhiteLabel constant plus the market data set for it: a
 * fixed country and currency, an app id, or a list of allowed countries. resolveCountry() combines
 * the fixed country or allowed list with a caller's fallback. Fields a case does not set stay
 * null, and the default case sets none of them.
 */
package com.mellelor.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TypeWhiteLabel implements Serializable {

    private String code;
    private Enums.WhiteLabel whiteLabel;
    private String country;
    private String currency;
    private List<String> countries;
    private String appId;

    /**
     * Codes are matched exactly, and anything unrecognised becomes MELLELOR with country, currency
     * and appId all null. A null code throws NullPointerException at the switch.
     */
    public TypeWhiteLabel(String code){
        this.code = code;
        switch (code){
            case "posshop":{
                whiteLabel = Enums.WhiteLabel.POSSHOP;
                country = "AZ";
                currency = "AZN";
                break;
            }
            case "posservice":{
                whiteLabel = Enums.WhiteLabel.POSSERVICE;
                country = "KG";
                currency = "KGS";
                break;
            }
            case "eva":{
                whiteLabel = Enums.WhiteLabel.EVA;
                country = "UA";
                currency = "UAH";
                appId = "YOUR_EVA_APP_ID";
                break;
            }
            case "drs":{
                whiteLabel = Enums.WhiteLabel.DIGITAL_RETAIL_SOLUTION;
                country = "UA";
                currency = "UAH";
                appId = "YOUR_DRS_APP_ID";
                break;
            }
            // This label has no fixed country or currency; resolveCountry() checks a caller's
            // country against this list.
            case "ainur":{
                whiteLabel = Enums.WhiteLabel.AINUR;
                countries = Arrays.asList("IN", "UA", "KZ");
                break;
            }
            default:{
                whiteLabel = Enums.WhiteLabel.MELLELOR;
            }
        }
    }

    public String getCountry(){
        return country;
    }

    // A fixed country wins; otherwise the given one is used only if this label allows it.
    public String resolveCountry(String defaultCountry){
        // Examples: "posservice" always returns "kg"; "ainur" with "KZ" returns "kz", but with
        // "kz" returns "" because the list check is case-sensitive. The default label has neither
        // field set, so it always returns "".
        if(country!=null){
            return country.toLowerCase();
        }else if(countries!=null && countries.contains(defaultCountry)){
            return defaultCountry.toLowerCase();
        }
        return "";
    }

    public String getCurrency(){
        return currency;
    }

    /**
     * Set only for "eva" and "drs"; null for every other code.
     */
    public String getAppId() {
        return appId;
    }

    public Enums.WhiteLabel getWhiteLabel(){
        return whiteLabel;
    }

    public String getCode(){
        return code;
    }
}
