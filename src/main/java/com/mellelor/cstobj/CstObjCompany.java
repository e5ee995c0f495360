/*
 * Models a company record: legal names, addresses, tax number, currency, timezone, contacts, and
 * legal and bank details. It converts the record to and from JSON. fromJson starts from the
 * two-argument constructor, which fills every field with empty strings, zero, false or empty
 * collections. It then parses leniently, skipping bad array elements instead of abandoning a whole
 * list. toJson writes the descriptive fields back, with the tax number under both "tax_number" and
 * "inn", and it adds an empty "contacts" array when the company has no id. Setters store strings,
 * lists and maps as given, while the constructors copy the collections.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjCompany extends CstObjCntr {
    /**
     * Most fields have no initializer; they get their values from the full constructor, which
     * every other constructor reaches.
     */
    private String actualAddress;
    private String headPosition = "";
    private String headName = "";
    private String accountantName = "";
    private LinkedHashMap bankDetails;
    private String country;
    private String currency;
    private String currencyIso;
    private String description;
    private LinkedHashMap details;
    private ArrayList emails;
    private boolean dailyEmailReport;
    /**
     * Set from the "deleted" key in fromJson, whereas CstObjClient passes that key to setDeleted
     * instead.
     */
    private boolean companyDeleted;
    private String legalAddress;
    private String legalFullName;
    private String legalName;
    private ArrayList phones;
    private String taxNumber;
    /**
     * Read with optInt, so a missing or non-numeric value gives 0; toJson does not write it.
     */
    private int timezone;
    private String web;
    private boolean isDefault;

    public String getLegalName() {
        return this.legalName;
    }

    public ArrayList<String> getPhones() {
        return this.phones;
    }

    public String getTaxNumber() {
        return this.taxNumber;
    }

    public int getTimezone() {
        return this.timezone;
    }

    public CstObjCompany() {
        this("");
    }

    public CstObjCompany(String companyName) {
        this("", companyName);
    }

    public CstObjCompany(String companyId, String companyName) {
        // Supplies the COMPANY type and, in the full constructor's order, empty strings, a
        // timezone of 0, false flags and empty collections.
        this(companyId, companyName, new TypeCntr(Enums.Cntrs.COMPANY), "", "", "", "", 0, false, new ArrayList(), new ArrayList(), new LinkedHashMap(), new LinkedHashMap(), false, false, "", "", "", "", "", "", "", "", "");
    }

    /**
     * Has the same effect as setWeb.
     */
    public void setWebsite(String web) {
        this.web = web;
    }

    /** The filled-in company fields, one per line. */
    public ArrayList<String> getInfoList() {
        ArrayList<String> info = new ArrayList<>();
        // The order is fixed: name, legal name, full legal name, tax number, legal address, actual
        // address, web, description. Null or empty values are skipped, so a company with only a
        // name and a web address gives [name, web]. Head, accountant, currency and country never
        // appear.
        for (String value : new String[]{getName(), legalName, legalFullName, taxNumber, legalAddress, actualAddress, web, description})
            if (value != null && !value.isEmpty()) info.add(value);
        return info;
    }

    public String getWeb() {
        return this.web;
    }

    public boolean isDailyEmailReport() {
        return this.dailyEmailReport;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public void setAccountantName(String accountantName) {
        this.accountantName = accountantName;
    }

    public void setActualAddress(String actualAddress) {
        this.actualAddress = actualAddress;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show up here; setDetails,
     * setEmails and setPhones behave the same way.
     */
    public void setBankDetails(LinkedHashMap bankDetails) {
        this.bankDetails = bankDetails;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyIso(String currencyIso) {
        this.currencyIso = currencyIso;
    }

    public void setDailyEmailReport(boolean dailyEmailReport) {
        this.dailyEmailReport = dailyEmailReport;
    }

    public void setDefault(boolean value) {
        this.isDefault = value;
    }

    public void setCompanyDeleted(boolean companyDeleted) {
        this.companyDeleted = companyDeleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetails(LinkedHashMap details) {
        this.details = details;
    }

    public void setEmails(ArrayList emails) {
        this.emails = emails;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public void setHeadPosition(String headPosition) {
        this.headPosition = headPosition;
    }

    public void setLegalAddress(String legalAddress) {
        this.legalAddress = legalAddress;
    }

    public void setLegalFullName(String legalFullName) {
        this.legalFullName = legalFullName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public void setPhones(ArrayList phones) {
        this.phones = phones;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    /**
     * Passes the source's fields in the full constructor's order; the four collections are copied
     * there, and all other values are shared with the source.
     */
    public CstObjCompany(CstObjCompany value) {
        this(value.id, value.name, value.cntrType, value.actualAddress, value.legalAddress, value.web, value.description, value.timezone, value.dailyEmailReport, value.phones, value.emails, value.details, value.bankDetails, value.companyDeleted, value.isDefault, value.legalName, value.legalFullName, value.headPosition, value.headName, value.accountantName, value.currency, value.currencyIso, value.country, value.taxNumber);
    }

    /**
     * Assigns each parameter directly except phones, emails, details and bank details, which are
     * copied into new containers. A null collection therefore makes its copy throw a
     * NullPointerException.
     */
    public CstObjCompany(String companyId, String companyName, TypeCntr cntrType, String actualAddress, String legalAddress, String webAddress, String companyDescription, int timezone, boolean dailyEmailReport, ArrayList companyPhones, ArrayList companyEmails, LinkedHashMap companyDetails, LinkedHashMap bankDetails, boolean deleted, boolean defaultCompany, String legalName, String legalFullName, String headPosition, String headName, String accountantName, String currency, String currencyIso, String country, String taxNumber) {
        super(companyId, companyName, cntrType);
        this.actualAddress = actualAddress;
        this.legalAddress = legalAddress;
        this.web = webAddress;
        this.description = companyDescription;
        this.timezone = timezone;
        this.dailyEmailReport = dailyEmailReport;
        this.phones = new ArrayList(companyPhones);
        this.emails = new ArrayList(companyEmails);
        this.details = new LinkedHashMap(companyDetails);
        this.bankDetails = new LinkedHashMap(bankDetails);
        this.companyDeleted = deleted;
        this.isDefault = defaultCompany;
        this.legalName = legalName;
        this.legalFullName = legalFullName;
        this.headPosition = headPosition;
        this.headName = headName;
        this.accountantName = accountantName;
        this.currency = currency;
        this.currencyIso = currencyIso;
        this.country = country;
        this.taxNumber = taxNumber;
    }

    public String getAccountantName() {
        return this.accountantName;
    }

    public String getActualAddress() {
        return this.actualAddress;
    }

    public LinkedHashMap<String, String> getBankDetails() {
        return this.bankDetails;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getCurrencyIso() {
        return this.currencyIso;
    }

    public String getDescription() {
        return this.description;
    }

    public LinkedHashMap<String, String> getDetails() {
        return this.details;
    }

    public ArrayList<String> getEmails() {
        return this.emails;
    }

    public String getHeadName() {
        return this.headName;
    }

    public String getHeadPosition() {
        return this.headPosition;
    }

    public String getLegalAddress() {
        return this.legalAddress;
    }

    public String getLegalFullName() {
        return this.legalFullName;
    }

    /**
     * Returns null when UtilsValidator.hasIdAndName rejects the object; otherwise it always
     * returns a company.
     */
    public static CstObjCompany fromJson(JSONObject json) {
        if (!UtilsValidator.hasIdAndName(json)) {
            return null;
        }
        CstObjCompany company = new CstObjCompany(json.optString("_id", ""), json.optString("name", ""));
        // optJSONObject yields null for a missing, null or non-object "address", which leaves both
        // addresses at the constructor's "".
        JSONObject address = json.optJSONObject("address");
        if (address != null) {
            company.setActualAddress(address.isNull("actual") ? "" : address.optString("actual", ""));
            company.setLegalAddress(address.isNull("legal") ? "" : address.optString("legal", ""));
        }
        // The isNull guards keep a JSON null from turning into the text "null" through optString.
        company.setLegalName(json.isNull("legal_name") ? "" : json.optString("legal_name", ""));
        company.setLegalFullName(json.isNull("legal_full_name") ? "" : json.optString("legal_full_name", ""));
        company.setHeadPosition(json.isNull("head_position") ? "" : json.optString("head_position", ""));
        company.setHeadName(json.isNull("head_name") ? "" : json.optString("head_name", ""));
        company.setAccountantName(json.isNull("accountant_name") ? "" : json.optString("accountant_name", ""));
        company.setCurrency(json.isNull("currency") ? "" : json.optString("currency", ""));
        company.setCurrencyIso(json.isNull("currency_iso") ? "" : json.optString("currency_iso", ""));
        company.setCountry(json.isNull("country") ? "" : json.optString("country", ""));
        company.setCompanyDeleted(json.optBoolean("deleted", false));
        company.setCntrType(new TypeCntr(Enums.Cntrs.COMPANY));
        company.setTimezone(json.optInt("timezone", 0));
        company.setDailyEmailReport(json.optBoolean("daily_email_report", false));
        company.setWeb(json.isNull("web") ? "" : json.optString("web", ""));
        company.setDescription(json.isNull("description") ? "" : json.optString("description", ""));
        company.setDefault(json.optBoolean("default", false));
        // Prefers "inn" and falls back to "tax_number" only when "inn" is missing or empty.
        // Example: {"inn": "", "tax_number": "123"} gives "123".
        company.setTaxNumber(TextUtils.isEmpty(json.optString("inn", "")) ? json.optString("tax_number", "") : json.optString("inn", ""));
        // Elements are read one at a time and empty strings are dropped, so a missing "phones"
        // gives an empty list and ["", "555"] gives ["555"]. A bad element does not discard the
        // others; emails are handled the same way.
        JSONArray phones = json.optJSONArray("phones");
        ArrayList phonesList = new ArrayList();
        if (phones != null) {
            int n = phones.length();
            for (int i = 0; i < n; i++) {
                String p = phones.optString(i, "");
                if (!p.isEmpty()) {
                    phonesList.add(p);
                }
            }
        }
        company.setPhones(phonesList);
        JSONArray emails = json.optJSONArray("emails");
        ArrayList emailList = new ArrayList();
        if (emails != null) {
            int n = emails.length();
            for (int i = 0; i < n; i++) {
                String p = emails.optString(i, "");
                if (!p.isEmpty()) {
                    emailList.add(p);
                }
            }
        }
        company.setEmails(emailList);
        // Non-object elements are skipped, and a missing "key" or "value" becomes "". An entry
        // with an empty key is kept in the map, but toJson leaves it out. A repeated key keeps its
        // first position and its last value; bank details follow the same rules.
        JSONArray detailsJson = json.optJSONArray("details");
        LinkedHashMap details = new LinkedHashMap();
        if (detailsJson != null) {
            int n = detailsJson.length();
            for (int i = 0; i < n; i++) {
                JSONObject detail = detailsJson.optJSONObject(i);
                if (detail != null) {
                    details.put(detail.optString("key", ""), detail.optString("value", ""));
                }
            }
        }
        company.setDetails(details);
        JSONArray bankDetailsJson = json.optJSONArray("bank_details");
        LinkedHashMap bankDetails = new LinkedHashMap();
        if (bankDetailsJson != null) {
            int n = bankDetailsJson.length();
            for (int i = 0; i < n; i++) {
                JSONObject detail = bankDetailsJson.optJSONObject(i);
                if (detail != null) {
                    bankDetails.put(detail.optString("key", ""), detail.optString("value", ""));
                }
            }
        }
        company.setBankDetails(bankDetails);
        return company;
    }

    /**
     * Builds a new JSONObject; on a JSONException it prints the stack trace and returns null.
     * Timezone, daily report, default and deleted flags are not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            // The currency and country values are written straight from the fields; a null one is
            // dropped from the output, since JSONObject.put removes a key whose value is null.
            json.put("currency", this.currency);
            json.put("currency_iso", this.currencyIso);
            json.put("country", this.country);
            JSONObject addresses = new JSONObject();
            addresses.put("actual", getActualAddress());
            addresses.put("legal", getLegalAddress());
            json.put("address", addresses);
            // Empty phone and email strings are skipped, matching the filter that fromJson applies
            // on input.
            JSONArray phonesJson = new JSONArray();
            Iterator phoneIt = getPhones().iterator();
            while (phoneIt.hasNext()) {
                String phone = (String) phoneIt.next();
                if (!phone.isEmpty()) {
                    phonesJson.put(phone);
                }
            }
            json.put("phones", phonesJson);
            JSONArray emailsJson = new JSONArray();
            Iterator emailIt = getEmails().iterator();
            while (emailIt.hasNext()) {
                String email = (String) emailIt.next();
                if (!email.isEmpty()) {
                    emailsJson.put(email);
                }
            }
            json.put("emails", emailsJson);
            json.put("legal_name", getLegalName());
            json.put("legal_full_name", getLegalFullName());
            // Each detail becomes a {"key", "value"} object in insertion order, skipping empty
            // keys; bank details below follow the same rule.
            JSONArray detailsJson = new JSONArray();
            Map details = getDetails();
            for (Object rawKey : details.keySet()) {
                String key = (String) rawKey;
                if (!key.isEmpty()) {
                    JSONObject detailJson = new JSONObject();
                    detailJson.put("key", key);
                    String value = (String) details.get(key);
                    detailJson.put("value", value);
                    detailsJson.put(detailJson);
                }
            }
            json.put("details", detailsJson);
            // Written under both keys, and fromJson reads "inn" first, then "tax_number".
            json.put("tax_number", getTaxNumber());
            json.put("inn", getTaxNumber());
            json.put("head_position", getHeadPosition());
            json.put("head_name", getHeadName());
            json.put("accountant_name", getAccountantName());
            JSONArray bankDetailsJson = new JSONArray();
            Map bankDetails = getBankDetails();
            for (Object rawBankKey : bankDetails.keySet()) {
                String bankKey = (String) rawBankKey;
                if (!bankKey.isEmpty()) {
                    JSONObject bankDetailJson = new JSONObject();
                    bankDetailJson.put("key", bankKey);
                    String bankValue = (String) bankDetails.get(bankKey);
                    bankDetailJson.put("value", bankValue);
                    bankDetailsJson.put(bankDetailJson);
                }
            }
            json.put("bank_details", bankDetailsJson);
            json.put("web", getWeb());
            json.put("description", getDescription());
            // A company without an id is new and is sent with an empty contact list.
            if (TextUtils.isEmpty(getId())) {
                json.put("contacts", new JSONArray());
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
