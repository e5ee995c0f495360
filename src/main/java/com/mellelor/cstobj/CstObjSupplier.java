/*
 * Models a supplier counterparty and maps it to and from a JSON shape with a nested address
 * object, string arrays for phones and emails, and key/value object arrays for details and bank
 * details. fromJson starts from a blank supplier made by the two-argument constructor and loads
 * each section in its own try block, so a missing or malformed section keeps its default while the
 * others still load. Collections are copied on the way in, and getters hand out the live ones.
 * Bank details pass through setBankDetails on every path, which drops blank keys and empty values.
 * toJson writes most fields back but leaves out id, deleted, timezone and the daily report flag.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums.Cntrs;
import com.mellelor.types.TypeCntr;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Объект Поставщик
 */
public class CstObjSupplier extends CstObjCntr {

    protected String actualAddress = "";
    protected String legalAddress = "";
    protected String web = "";
    protected String description = "";
    protected boolean isDefault = false;
    protected int timezone = 0;
    protected boolean dailyEmailReport = false;
    protected ArrayList phones = new ArrayList<String>();
    protected ArrayList emails = new ArrayList<String>();
    /**
     * Insertion-ordered, so details keep the order of the JSON array they were read from and are
     * written back in that order.
     */
    protected LinkedHashMap details = new LinkedHashMap<String, String>();
    protected LinkedHashMap bankDetails = new LinkedHashMap<String, String>();
    private String accountNumber = "";
    protected ArrayList contacts = new ArrayList<CstObjContact>();

    private String legalName = "";
    private String legalFullName = "";
    private String headPosition = "";
    private String headName = "";
    private String accountantName = "";

    private String taxNumber = "";

    public static CstObjSupplier fromJson(JSONObject jsonObject) {
        CstObjSupplier cstObjSupplier;
        if (!UtilsValidator.isValid(jsonObject)) return null;

        cstObjSupplier = new CstObjSupplier(
                jsonObject.optString("_id", ""),
                jsonObject.optString("name", "")
        );
        cstObjSupplier.setDeleted(jsonObject.optBoolean("deleted", false));
        cstObjSupplier.setDefault(jsonObject.optBoolean("default", false));

        // адреса
        try {
            // isNull is true both for a missing key and for JSON null, and either case gives empty
            // addresses. A non-object address throws, is caught, and leaves both addresses empty.
            JSONObject jsonObjectAddress = jsonObject.isNull("address") ? new JSONObject() : jsonObject.getJSONObject("address");
            cstObjSupplier.setActualAddress(jsonObjectAddress.isNull("actual") ? "" : jsonObjectAddress.optString("actual",""));
            cstObjSupplier.setLegalAddress(jsonObjectAddress.isNull("legal") ? "" : jsonObjectAddress.optString("legal", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cstObjSupplier.setLegalName(jsonObject.isNull("legal_name") ? "" : jsonObject.optString("legal_name", ""));
        cstObjSupplier.setLegalFullName(jsonObject.isNull("legal_full_name") ? "" : jsonObject.optString("legal_full_name", ""));
        cstObjSupplier.setHeadPosition(jsonObject.isNull("head_position") ? "" : jsonObject.optString("head_position", ""));
        cstObjSupplier.setHeadName(jsonObject.isNull("head_name") ? "" : jsonObject.optString("head_name", ""));
        cstObjSupplier.setAccountantName(jsonObject.isNull("accountant_name") ? "" : jsonObject.optString("accountant_name", ""));

        // телефоны
        try {
            // A missing "phones" key makes getJSONArray throw, and the empty catch keeps the
            // default empty list. Because setPhones runs only after the loop, a bad element
            // discards the whole section rather than leaving it half filled.
            JSONArray jsonArrayPhones = jsonObject.getJSONArray("phones");
            ArrayList arrayPhones = new ArrayList<String>(jsonArrayPhones.length());
            for(int i = 0, l = jsonArrayPhones.length(); i < l; i += 1) {
                arrayPhones.add(jsonArrayPhones.getString(i));
            }
            cstObjSupplier.setPhones(arrayPhones);
        } catch (JSONException e) {
        }

        // имейлы
        try {
            JSONArray jsonArrayEmails = jsonObject.getJSONArray("emails");
            ArrayList arrayEmails = new ArrayList<String>(jsonArrayEmails.length());
            for(int i = 0, l = jsonArrayEmails.length(); i < l; i += 1) {
                arrayEmails.add(jsonArrayEmails.getString(i));
            }
            cstObjSupplier.setEmails(arrayEmails);
        } catch (JSONException e) {
        }

        // контакты
        try {
            JSONArray jsonArrayContacts = jsonObject.getJSONArray("contacts");
            ArrayList arrayContacts = new ArrayList<CstObjContact>();
            for(int i = 0, l = jsonArrayContacts.length(); i < l; i += 1) {
                // Any element that is not a JSON object aborts the section, so no contacts are
                // kept from that array.
                arrayContacts.add(CstObjContact.fromJson(jsonArrayContacts.getJSONObject(i)));
            }
            cstObjSupplier.setContacts(arrayContacts);
        } catch (JSONException e) {
        }

        // детали
        try {
            JSONArray jsonArrayDetails = jsonObject.getJSONArray("details");
            LinkedHashMap maDetails = new LinkedHashMap<String, String>();
            JSONObject jsonObjectDetail;
            for(int i = 0, l = jsonArrayDetails.length(); i < l; i += 1) {
                jsonObjectDetail = jsonArrayDetails.getJSONObject(i);
                // Each element needs both "key" and "value", or the whole details section is
                // dropped. On a repeated key the later value wins but the first position stays:
                // [a=1, b=2, a=3] gives a=3, b=2 in that order.
                maDetails.put(jsonObjectDetail.getString("key"), jsonObjectDetail.getString("value"));
            }
            cstObjSupplier.setDetails(maDetails);
        } catch (JSONException e) {
        }

        cstObjSupplier.setAccountNumber(jsonObject.isNull("account_number") ? "" : jsonObject.optString("account_number", ""));
        // банковские детали
        try {
            JSONArray jsonArrayBankDetails = jsonObject.getJSONArray("bank_details");
            LinkedHashMap maBankDetails = new LinkedHashMap<String, String>();
            JSONObject jsonObjectBanKDetail;
            for(int i = 0, l = jsonArrayBankDetails.length(); i < l; i += 1) {
                jsonObjectBanKDetail = jsonArrayBankDetails.getJSONObject(i);
                maBankDetails.put(jsonObjectBanKDetail.getString("key"), jsonObjectBanKDetail.getString("value"));
            }
            // Goes through setBankDetails, so blank keys and empty values read here are filtered
            // out.
            cstObjSupplier.setBankDetails(maBankDetails);
        } catch (JSONException e) {
        }

        cstObjSupplier.setTimezone(jsonObject.optInt("timezone", 0));
        cstObjSupplier.setDailyEmailReport(jsonObject.optBoolean("daily_email_report", false));

        cstObjSupplier.setWeb(jsonObject.isNull("web") ? "" : jsonObject.optString("web", ""));
        cstObjSupplier.setDescription(jsonObject.isNull("description") ? "" : jsonObject.optString("description", ""));

        cstObjSupplier.setTaxNumber(jsonObject.optString("tax_number", ""));

        return cstObjSupplier;
    }

    public CstObjSupplier () {
        this("");
    }

    public CstObjSupplier (String pName) {
        this("", pName);
    }

    public CstObjSupplier (String pId, String pName) {
        // Blank supplier: SUPPLIER type, empty strings, timezone 0, no daily report, empty
        // collections, not default.
        this(pId, pName, new TypeCntr(Cntrs.SUPPLIER), "", "", "", "",
                0, false, new ArrayList(), new ArrayList(), new LinkedHashMap(), new LinkedHashMap(), new ArrayList(),
                false, "", "",
                "", "", "", "",
                "");
    }

    /**
     * Lists and the details map are copied, so the caller's containers are not kept. Bank details
     * are rebuilt through the filtering setter, so the blank-entry rule also holds for objects
     * built here and for copies.
     */
    public CstObjSupplier (String id,
                           String name,
                           TypeCntr cntrType,
                           String actualAddress,
                           String legalAddress,
                           String web,
                           String description,
                           int timezone,
                           boolean dailyEmailReport,
                           ArrayList phones,
                           ArrayList emails,
                           LinkedHashMap details,
                           LinkedHashMap bankDetails,
                           ArrayList contacts,
                           boolean isDefault,
                           String legalName,
                           String legalFullName,
                           String headPosition,
                           String headName,
                           String accountantName,
                           String accountNumber,
                           String taxNumber) {
        super(id, name, cntrType);
        this.actualAddress = actualAddress;
        this.legalAddress = legalAddress;
        this.web = web;
        this.description = description;
        this.timezone = timezone;
        this.dailyEmailReport = dailyEmailReport;
        this.phones = new ArrayList(phones);
        this.emails = new ArrayList(emails);
        this.details = new LinkedHashMap(details);
        this.setBankDetails(bankDetails);
        this.contacts = new ArrayList(contacts);
        this.isDefault = isDefault;
        this.legalName = legalName;
        this.legalFullName = legalFullName;
        this.headPosition = headPosition;
        this.headName = headName;
        this.accountantName = accountantName;
        this.accountNumber = accountNumber;
        this.taxNumber = taxNumber;
    }

    /**
     * Copy constructor. Containers are duplicated, but the TypeCntr and the contact objects are
     * the same references as in the source.
     */
    public CstObjSupplier (CstObjSupplier pFromSupplier) {
        this(pFromSupplier.id, pFromSupplier.name, pFromSupplier.cntrType, pFromSupplier.actualAddress, pFromSupplier.legalAddress,
                pFromSupplier.web, pFromSupplier.description, pFromSupplier.timezone, pFromSupplier.dailyEmailReport,
                pFromSupplier.phones, pFromSupplier.emails, pFromSupplier.details, pFromSupplier.bankDetails, pFromSupplier.contacts,
                pFromSupplier.isDefault, pFromSupplier.legalName, pFromSupplier.legalFullName,
                pFromSupplier.headPosition, pFromSupplier.headName, pFromSupplier.accountantName, pFromSupplier.accountNumber,
                pFromSupplier.taxNumber);
    }

    public String getActualAddress() {
        return this.actualAddress;
    }

    public String getLegalAddress() {
        return this.legalAddress;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getLegalFullName() {
        return legalFullName;
    }

    public String getHeadPosition() {
        return headPosition;
    }

    public String getHeadName() {
        return headName;
    }

    public String getAccountantName() {
        return accountantName;
    }

    /**
     * Returns the live list, so edits through it change this supplier.
     */
    public ArrayList<String> getPhones() {
        return this.phones;
    }

    public ArrayList<String> getEmails() {
        return this.emails;
    }

    public LinkedHashMap<String, String> getDetails() {
        return this.details;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public LinkedHashMap<String, String> getBankDetails() {
        return this.bankDetails;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getWeb() {
        return web;
    }

    public void setActualAddress(String pActualAddress) {
        this.actualAddress = pActualAddress;
    }

    public void setLegalAddress(String pLegalAddress) {
        this.legalAddress = pLegalAddress;
    }

    public void setLegalName(String pLegalName) {
        this.legalName = pLegalName;
    }

    public void setLegalFullName(String pLegalFullName) {
        this.legalFullName = pLegalFullName;
    }

    /**
     * Alias of getWeb.
     */
    public String getWebsite() {
        return getWeb();
    }

    /**
     * Alias of setHeadPosition.
     */
    public void setHeadPost(String post) {
        setHeadPosition(post);
    }

    public void setHeadPosition(String pHeadPosition) {
        this.headPosition = pHeadPosition;
    }

    public void setHeadName(String pHeadName) {
        this.headName = pHeadName;
    }

    public void setAccountantName(String pAccountantName) {
        this.accountantName = pAccountantName;
    }

    public void setPhones(ArrayList v) {
        this.phones = new ArrayList(v);
    }

    public void setEmails(ArrayList v) {
        this.emails = new ArrayList(v);
    }

    public void setDetails(LinkedHashMap details) {
        this.details = new LinkedHashMap(details);
    }

    public void setTaxNumber(String v) {
        this.taxNumber = v;
    }

    /**
     * Rebuilds the map, skipping null or whitespace-only keys and null or empty values. Keys and
     * values must be Strings, or the casts throw. Example: {" "="x", "BIK"="", "Bank"="Y"} keeps
     * only Bank=Y; a value of "  " would be kept.
     */
    public void setBankDetails(LinkedHashMap bankDetails) {
        this.bankDetails = new LinkedHashMap();
        for(String key : (Set<String>) bankDetails.keySet()) {
            if (key == null || key.trim().isEmpty() ||
                    TextUtils.isEmpty((CharSequence) bankDetails.get(key))) continue;
            this.bankDetails.put(key, (String) bankDetails.get(key));
        }
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setDailyEmailReport(boolean dailyEmailReport) {
        this.dailyEmailReport = dailyEmailReport;
    }

    public void setContacts(ArrayList contacts) {
        this.contacts = new ArrayList(contacts);
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null both when details is null and when the key is absent.
     */
    public String getDetail(String key) {
        return (this.details != null) ? (String)this.details.get(key) : null;
    }

    public void putDetail(String key, String val) {
        // Creates the map on first use if it is null.
        if (this.details == null) this.details = new LinkedHashMap<String, String>();
        this.details.put(key, val);
    }

    /**
     * Returns null if any put throws JSONException.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.getName());
            jsonObject.put("default", this.isDefault());
            jsonObject.put("legal_name", this.getLegalName());
            jsonObject.put("legal_full_name", this.getLegalFullName());
            jsonObject.put("head_position", this.getHeadPosition());
            jsonObject.put("head_name", this.getHeadName());
            jsonObject.put("accountant_name", this.getAccountantName());

            JSONObject jsonObjectAddress = new JSONObject();
            jsonObjectAddress.put("actual", this.getActualAddress());
            jsonObjectAddress.put("legal", this.getLegalAddress());
            jsonObject.put("address", jsonObjectAddress);

            JSONArray arrayPhones = new JSONArray();
            for(String phone : (ArrayList<String>) this.getPhones()) {
                // Empty phones are skipped, so an empty string in the list is not written back.
                if (phone.isEmpty()) continue;
                arrayPhones.put(phone);
            }
            jsonObject.put("phones", arrayPhones);

            JSONArray arrayEmails = new JSONArray();
            for(String email : (ArrayList<String>) this.getEmails()) {
                if (email.isEmpty()) continue;
                arrayEmails.put(email);
            }
            jsonObject.put("emails", arrayEmails);

            JSONArray jsonArrayDetails = new JSONArray();
            String detailVal;
            Map mDetails = this.getDetails();
            for(Object key : mDetails.keySet()) {
                // Entries with an empty key are skipped; values are written as they are, even when
                // empty.
                if (((String)key).isEmpty()) continue;
                JSONObject jsonObjectDetail = new JSONObject();
                jsonObjectDetail.put("key", key);
                detailVal = (String) mDetails.get(key);
                jsonObjectDetail.put("value", detailVal);
                jsonArrayDetails.put(jsonObjectDetail);
            }
            jsonObject.put("details", jsonArrayDetails);

            jsonObject.put("tax_number", this.getTaxNumber());

            jsonObject.put("account_number", this.getAccountNumber());

            JSONArray jsonArrayBankDetails = new JSONArray();
            Map mBankDetails = this.getBankDetails();
            for(Object bank : mBankDetails.keySet()) {
                if (((String)bank).isEmpty()) continue;
                JSONObject jsonObjectBankDetail = new JSONObject();
                jsonObjectBankDetail.put("key", bank);
                detailVal = (String) mBankDetails.get(bank);
                jsonObjectBankDetail.put("value", detailVal);
                jsonArrayBankDetails.put(jsonObjectBankDetail);
            }
            jsonObject.put("bank_details", jsonArrayBankDetails);

            jsonObject.put("web", this.getWeb());
            jsonObject.put("description", this.getDescription());
            // "contacts" is written only for a supplier without an id, and then always as an empty
            // array; a supplier that has an id gets no contacts key.
            if (TextUtils.isEmpty(this.getId())) {
                jsonObject.put("contacts", new JSONArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A null or empty query matches everything. Otherwise it is a case-insensitive substring test
     * on name, then actual address, then legal address, stopping at the first hit; for example
     * "main" matches a legal address "12 Main St". Phones, emails and details are not searched.
     */
    public boolean matchesQuery(final String query) {
        boolean found = false;
        if (TextUtils.isEmpty(query)) return true;
        if (this.name.toLowerCase().indexOf(query.toLowerCase()) != -1) found = true;
        else if (this.actualAddress.toLowerCase().indexOf(query.toLowerCase()) != -1) found = true;
        else if (this.legalAddress.toLowerCase().indexOf(query.toLowerCase()) != -1) found = true;
        return found;
    }

}
